/*
 * Picks a message processor from Message.MessageType and records the processor method to run by
 * adding a methodName key to the message itself. getMessageProcessor runs before
 * updateMessageData, so the processor receives the same object already carrying methodName.
 */
package com.me.bmp.server.agent.message;

import com.me.bmp.server.agent.message.extension.ExtensionMessageProcessor;
import com.me.bmp.server.agent.message.inventory.InventoryMessageProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    
    public void handleMessage(JSONObject message) throws Exception {
        
        AbstractMessageProcessor messageProcessor = getMessageProcessor(message);
        messageProcessor.updateMessageData(message);
    }
    
    public AbstractMessageProcessor getMessageProcessor(JSONObject message) throws JSONException {
        AbstractMessageProcessor messageProcessor = null;
        
        String messageType = message.getJSONObject("Message").getString("MessageType");
        
        // AssetScan and UserActivity both go to InventoryMessageProcessor and differ only in
        // methodName. Any other type leaves the processor null, so handleMessage throws a
        // NullPointerException.
        switch(messageType) {
        case "DisableExtension": 
        	message.put("methodName", "updateDisabledExtension");
        	messageProcessor = new ExtensionMessageProcessor();
        	break;
            
            
        case "AssetScan":
        	message.put("methodName", "updateInventoryData");
        	messageProcessor = new InventoryMessageProcessor();
        	break;
            
        case "UserActivity":
        	message.put("methodName", "updateBrowserHistory");
        	messageProcessor = new InventoryMessageProcessor();
            break;
        }
        return messageProcessor;
    }
}
