/*
 * Base logger that formats each level with its own prefix and prints it to a PrintStream supplied
 * by a subclass through setPrintStream. Errors carrying a Throwable are also passed on to AppLog,
 * which records the stack trace.
 */
package com.lanlarex.common.logging;

import java.io.PrintStream;

public abstract class Logger
{
    protected PrintStream _printStream;
	protected boolean _finalized = false;
	
	protected void setPrintStream(PrintStream printStream)
	{
		_printStream = printStream;
	}
    
    public PrintStream getPrintStream()
    {
    	return _printStream;
    }
    
    /**
     * The base version ignores the size and returns this, so it can be chained after creating a
     * logger.
     */
    public Logger setMaxSizeKB(int maxSizeKB)
    {
    	return this;
    }
	
	public void vital(String vitalString)
	{
		println(String.format("## %s", vitalString));
	}
	
	public void info(String infoString)
	{
		println(infoString);
	}
	
	public void debug(String debugString)
	{
		println(String.format("?? %s", debugString));
	}
	
	public void warn(String warningString)
	{
		println(String.format(" * %s", warningString));
	}
	
	public void error(String errorString, Throwable ex)
	{
		// A null throwable falls back to the plain error line; a throwable with no message is
		// shown by its class name instead of "null".
		if (null != ex)
		{
			String exceptionMessage = ex.getMessage();
			if (null == exceptionMessage)
			{
				exceptionMessage = ex.getClass().getName();
			}
			
			println(String.format("** %s: %s", errorString, exceptionMessage));
			AppLog.error(errorString, ex);
		}
		else
		{
			error(errorString);
		}
	}
    
    public void error(String errorString)
    {
        if (null != errorString)
        {
            println(String.format("** %s", errorString));
        }
    }

	public void error(Throwable ex)	{
		println(String.format("** %s", ex.getMessage()));
		AppLog.error(ex);
	}
	
	public void fatal(String fatalString)
	{
		println(String.format("*** %s", fatalString));
	}

	/**
	 * Synchronised on the logger so concurrent callers print whole lines one at a time.
	 */
	protected synchronized void println(String s) {
		_printStream.println(s);
	}

	protected synchronized void print(String s) {
		_printStream.print(s);
	}

	public synchronized void writeln(String s) {
		_printStream.println(s);
	}

	protected abstract void flush();
}
