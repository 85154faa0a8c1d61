/*
 * Stand-in for the controller runtime's com.dallelor.system.ConsoleProcess. It runs nothing on this
 * machine: the command goes to the stand-in's system log, and "reboot" ends the program's process,
 * as the controller going down would.
 */
package com.dallelor.system;

public class ConsoleProcess {

    public ConsoleProcess(String command) {
        JANOS.syslog("console: " + command);
        if (command.trim().startsWith("reboot"))
            System.exit(0);
    }

    public void waitPrompt() {
        // the stand-in's commands finish at once
    }
}
