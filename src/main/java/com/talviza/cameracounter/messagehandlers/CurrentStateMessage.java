/*
 * Builds the "state.update" message that reports the selected type and a reboot-needed flag. The
 * flag is static, so one setRebootNeeded call affects every message built afterwards.
 */
package com.talviza.cameracounter.messagehandlers;

import com.talviza.cameracounter.TypeMonitor;

public class CurrentStateMessage extends CameraCounterApplicationMsg {
    private static boolean _rebootNeeded = false;

    public CurrentStateMessage() {
        super("state.update");
        // A selected type of -1 is reported as text instead of a number.
        if (-1 == TypeMonitor.CurrentSelectedType)
            super.put("SelectedType", "Multiple Inputs Detected");
        else
            super.put("SelectedType", TypeMonitor.CurrentSelectedType);
        super.put("RebootNeeded", _rebootNeeded);
    }

    public static void setRebootNeeded(boolean rebootNeeded) {
       _rebootNeeded = rebootNeeded;
    }
}
