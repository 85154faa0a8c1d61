/*
 * Keeps only pump messages whose type equals the application id, parses their bytes as JSON text
 * and calls the listener added for the value of the "Message" field; a message of another type, or
 * one whose command has no listener, is dropped.
 */
package com.lanlarex.common.messagepump;

import com.dallelor.system.SystemMsg;

import java.util.HashMap;
import java.util.Json;

/**
 * Hands each message of one application id to the listener registered for its "Message" command.
 */
public class MessagePumpAppHandler implements MessagePumpListener {

    private final int _appId;
    private final HashMap<String, MessagePumpAppMessageListener> _commandListeners = new HashMap<>();

    public MessagePumpAppHandler(int appId) {
        _appId = appId;
    }

    public MessagePumpAppHandler addCommandListener(String command, MessagePumpAppMessageListener listener) {
        // A second listener for the same command replaces the first; returning this lets calls
        // chain.
        _commandListeners.put(command, listener);
        return this;
    }

    @Override
    public void messageReceived(SystemMsg msg) throws Throwable {
        if (_appId != msg.type)
            return;
        Json json = new Json(new String(msg.msg));
        MessagePumpAppMessageListener listener = _commandListeners.get(json.getString("Message"));
        if (null != listener)
            listener.applicationMessageReceived(json);
    }
}
