/*
 * Base for application messages: subclasses pass a message string, and the constructor adds the
 * fixed AssemblyInfo application ID.
 */
package com.talviza.cameracounter.messagehandlers;

import com.lanlarex.common.messagepump.ApplicationSystemMsg;
import com.talviza.cameracounter.AssemblyInfo;

public class CameraCounterApplicationMsg extends ApplicationSystemMsg {
    protected CameraCounterApplicationMsg(String messageString) {
        super(AssemblyInfo.APP_ID, messageString);
    }
}
