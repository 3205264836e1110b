package com.me.bmp.server.agent.message;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Runs the method that MessageHandler named in the message's "methodName" on the processor,
 * handing it the whole message.
 */
public abstract class AbstractMessageProcessor {

    public void updateMessageData(JSONObject message) throws Exception {
        try {
            getClass().getMethod(message.getString("methodName"), JSONObject.class).invoke(this, message);
        } catch (InvocationTargetException e) {
            throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        }
    }
}
