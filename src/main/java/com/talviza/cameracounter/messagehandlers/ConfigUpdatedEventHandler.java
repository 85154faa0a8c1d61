package com.talviza.cameracounter.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.common.messagepump.MessagePumpEngine;

import java.io.IOException;
import java.util.Json;

/**
 * MessagePumpAppMessageListener implementation that handles when a configuration event was processed.
 */
public class ConfigUpdatedEventHandler implements MessagePumpAppMessageListener {
    @Override
    public void applicationMessageReceived(Json commandJson) {
        try {
            // a reboot is required to complete the configuration update
            CurrentStateMessage.setRebootNeeded(true);
            CurrentStateMessage currentStateMessage = new CurrentStateMessage();
            MessagePumpEngine.postMessage(currentStateMessage.build());
        } catch (IOException ex) {
            AppLog.error("error reporting current state", ex);
        }
    }
}
