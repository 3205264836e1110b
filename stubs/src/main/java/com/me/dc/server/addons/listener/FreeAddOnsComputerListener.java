// Stand-in for the host framework's listener of changes to the free add-on computers.
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resourceIds);
}
