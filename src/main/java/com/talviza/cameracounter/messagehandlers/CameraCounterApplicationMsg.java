package com.talviza.cameracounter.messagehandlers;

import com.lanlarex.common.messagepump.ApplicationSystemMsg;

public class CameraCounterApplicationMsg extends ApplicationSystemMsg {
    protected CameraCounterApplicationMsg(String messageString) {
        // Every camera-counter application message shares this message id and differs only by its
        // message string.
        super(10510, messageString);
    }
}
