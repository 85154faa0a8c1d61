/*
 * Integer codes for platform system message types, plus a lookup that turns a code into a readable
 * name for logging.
 */
package com.lanlarex.common.messagepump;

public class SystemMsgTypes {
	public static final int SM_SHUTDOWN = 1;
	public static final int SM_PROBE = 2;
	public static final int SM_GCRUN = 0x10;
	public static final int SM_WATCHDOG = 0x11;
	public static final int SM_SYSLOG = 0x12;
	public static final int SM_REGUPDATE = 0x40;
	public static final int SM_WEBSTARTUP = 0x60;
	public static final int SM_WEBSHUTDOWN = 0x61;
	public static final int SM_PROTCMDMSG = 0x70;
	public static final int SM_PROTCMDRESP = 0x71;
	public static final int SM_PIPEOPEN = 0x80;
	public static final int SM_PIPECLOSE = 0x81;
	/**
	 * Codes from here upward are reported as user defined.
	 */
	public static final int SM_USER = 1024;

	/**
	 * Named codes match first, e.g. 0x70 (112) gives "Protocol Command Message". Any other code of
	 * 1024 or more is user defined, so 1500 gives "User Defined Type 1500", while 5 gives "Unknown
	 * Type 5".
	 */
	public static String getMessageNameByType(int type) {
		switch (type) {
			case SM_SHUTDOWN:
				return "Shutdown";
			case SM_GCRUN:
				return "GC Run";
			case SM_WATCHDOG:
				return "Watchdog";
			case SM_SYSLOG:
				return "Syslog";
			case SM_PROBE:
				return "Probe";
			case SM_REGUPDATE:
				return "Registry Update";
			case SM_WEBSTARTUP:
				return "Web Server Startup";
			case SM_WEBSHUTDOWN:
				return "Web Server Shutdown";
			case SM_PROTCMDMSG:
				return "Protocol Command Message";
			case SM_PROTCMDRESP:
				return "Protocol Command Reesponse";
			case SM_PIPEOPEN:
				return "Pipe Opened";
			case SM_PIPECLOSE:
				return "Pipe Closed";
			default:
				return type >= SM_USER ? "User Defined Type " + String.valueOf(type) : "Unknown Type " + String.valueOf(type);
		}
	}

}
