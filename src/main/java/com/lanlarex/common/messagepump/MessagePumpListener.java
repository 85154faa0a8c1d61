/*
 * Callback handed each system message; the dispatcher catches anything it throws.
 */
package com.lanlarex.common.messagepump;

import com.dallelor.system.SystemMsg;

public interface MessagePumpListener
{
    void messageReceived(SystemMsg msg) throws Throwable;
}
