/*
 * Stand-in for the controller runtime's com.dallelor.system.SystemMsg: one message of the message
 * pump, with the members the project uses.
 */
package com.dallelor.system;

public class SystemMsg {
    public int type;
    public byte[] msg;
}
