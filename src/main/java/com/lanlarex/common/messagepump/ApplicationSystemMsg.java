package com.lanlarex.common.messagepump;

import com.dallelor.system.SystemMsg;

import java.util.Json;

/**
 * An application's message on the pump: a Json object whose "Message" names it, sent as JSON text
 * under the application's message type.
 */
public class ApplicationSystemMsg extends Json {

    private final int _type;

    public ApplicationSystemMsg(int type, String message) {
        _type = type;
        put("Message", message);
    }

    public SystemMsg build() {
        SystemMsg systemMsg = new SystemMsg();
        systemMsg.type = _type;
        // getBytes uses the platform charset, and MessagePumpAppHandler decodes with new String,
        // which uses the same default.
        systemMsg.msg = toString().getBytes();
        return systemMsg;
    }
}
