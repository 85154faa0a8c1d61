/*
 * Static logging front end that lazily creates per-application file logs, writes each line to the
 * matching one, and forwards it to the platform syslog. The main, exception and debug logs are
 * named from the application instance name. Until that name is known nothing reaches a file and
 * only syslog receives messages. A Throwable goes to the main log as its message and to the
 * exception log as a full stack trace.
 */
package com.lanlarex.common.logging;

import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.ExceptionUtils;
import com.dallelor.system.JANOS;

import java.text.QuickDateFormat;

public class AppLog {

	private static final QuickDateFormat DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");

	private static Logger _log;
	private static Logger _exceptionLog;
	private static Logger _debugLog;

	@SuppressWarnings("ThrowableResultIgnored")
	private static synchronized void ensureLogFile() {
		try {
			String appName = Application.getAppInstanceName();

			if ((_log == null) && (appName != null)) {
				_log = BakFileLog.getLogger(appName).setMaxSizeKB(32);
			}
			if ((_exceptionLog == null) && (appName != null)) {
				_exceptionLog = BakFileLog.getLogger(appName + "_exception").setMaxSizeKB(32);
			}
			if ((_debugLog == null) && (appName != null)) {
				_debugLog = BakFileLog.getLogger(appName + "_debug").setMaxSizeKB(32);
			}
		} catch (Exception ex) {
			String stackTrace = ExceptionUtils.getStackTrace(ex);
			// Failures are printed to stderr with a timestamp, since no file log can be relied on
			// here.
			System.err.println(String.format("%s, %s", DATE_FORMAT.format(), stackTrace));
		}
	}

	public static Logger getLog() {
		return _log;
	}

	public static void setAppLog(Logger log) {
		_log = log;
	}

	public static void setAppExceptionLog(Logger log) {
		_exceptionLog = log;
	}

	public static void fatal(String line) {
		ensureLogFile();
		if (_log != null) {
			_log.fatal(line);
		}
		// Unlike the other levels, fatal calls JANOS.syslog directly with level 2 and a third
		// argument of 1, not the 2 that sendToSyslogServer passes.
		JANOS.syslog(line, 2, 1);
	}

	public static void warn(String line) {
		ensureLogFile();
		if (_log != null) {
			_log.warn(line);
		}
		sendToSyslogServer(line, 4);
	}

	public static void error(String error) {
		ensureLogFile();
		if (_log != null) {
			_log.error(error);
		}
		sendToSyslogServer(error, 3);
	}

	public static void error(Throwable ex) {
		String stackTrace = ExceptionUtils.getStackTrace(ex);
		ensureLogFile();
		if (_log != null) {
			_log.error(ex.getMessage());
		}
		if (_exceptionLog != null) {
			_exceptionLog.error(stackTrace);
		} else {
			// With no exception log the stack trace goes to standard output so it is not lost.
			ex.printStackTrace(System.out);
		}
		sendToSyslogServer(ex.toString(), 3);
	}

	public static void error(String description, Throwable ex) {
		String stackTrace = ExceptionUtils.getStackTrace(ex);
		ensureLogFile();
		if (_log != null) {
			_log.error(description + ":" + ex.getMessage());
		}
		if (_exceptionLog != null) {
			_exceptionLog.error(description + ": " + stackTrace);
		} else {
			ex.printStackTrace(System.out);
		}
		sendToSyslogServer(description + ": " + ex.toString(), 3);
	}

	private static void sendToSyslogServer(String message, int level) {
		JANOS.syslog(message, level, 2);
	}

	public static void debug(String line) {
		ensureLogFile();
		// Debug lines go to the separate debug log, not the main one.
		if (_debugLog != null) {
			_debugLog.debug(line);
		}
		sendToSyslogServer(line, 6);
	}

	public static void info(String line) {
		ensureLogFile();
		if (_log != null) {
			_log.info(line);
		}
		sendToSyslogServer(line, 6);
	}

	public static void vital(String line) {
		ensureLogFile();
		if (_log != null) {
			_log.vital(line);
		}
		sendToSyslogServer(line, 6);
	}
}
