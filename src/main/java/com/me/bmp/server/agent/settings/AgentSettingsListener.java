/*
 * Listens for settings changes and, on each change, fetches the managed resource list from
 * BMPCommandRepository and steps through it.
 */
package com.me.bmp.server.agent.settings;

import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.listeners.SettingsListener;

import java.util.List;

public class AgentSettingsListener implements SettingsListener {
    
    @Override
    public void settingschanged() {
        List managedResourceList=BMPCommandRepository.getInstance().getManagedResourceList();
        for(int i=0; i<managedResourceList.size();i++) {
            
        }
    }
}
