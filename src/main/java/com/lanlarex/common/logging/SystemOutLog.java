/*
 * One Logger over System.out, created with the class and reached only through getLogger.
 */
package com.lanlarex.common.logging;

/**
 * The one Logger that prints to System.out.
 */
public class SystemOutLog extends Logger
{
	private static final SystemOutLog INSTANCE = new SystemOutLog();

	private SystemOutLog()
	{
		setPrintStream(System.out);
	}

	public static Logger getLogger()
	{
		return INSTANCE;
	}

	@Override
	protected void flush()
	{
		_printStream.flush();
	}
}
