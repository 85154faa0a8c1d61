/*
 * Answers a state request by building a new CurrentStateMessage and posting it to the message
 * pump; the request contents are used only in the error log.
 */
package com.talviza.cameracounter.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.common.messagepump.MessagePumpEngine;

import java.util.Json;

/**
 * MessagePumpAppMessageListener implementation that handles when a request for the current state is received.
 */
public class GetStateEventHandler implements MessagePumpAppMessageListener {

    @Override
    public void applicationMessageReceived(Json commandJson) {
        try {
            CurrentStateMessage currentStateMessage = new CurrentStateMessage();
            MessagePumpEngine.postMessage(currentStateMessage.build());
        } catch (Throwable ex) {
            // Catching Throwable means any failure while building or posting, errors included, is
            // logged with the request JSON instead of leaving the listener.
            AppLog.error("error processing " + getClass().getName() + ": " + commandJson.toString(), ex);
        }
    }
}
