/*
 * Forces an immediate system reboot whenever any application message arrives, whatever its
 * contents; the command runs through a console process and the handler then waits on its prompt.
 */
package com.talviza.cameracounter.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.dallelor.system.ConsoleProcess;

import java.util.Json;

/**
 * MessagePumpAppMessageListener implementation that performs a system reboot when a message is received.
 */
public class RebootEventHandler implements MessagePumpAppMessageListener {

    @Override
    public void applicationMessageReceived(Json commandJson) {
        AppLog.info("Using the console to reboot");
        ConsoleProcess consoleProcess = new ConsoleProcess("reboot -f");
        consoleProcess.waitPrompt();
    }
}
