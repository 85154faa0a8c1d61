/*
 * Prints log lines into a LogOutputStream through an autoflushing PrintStream, passes size limits
 * on to that stream, and closes the print stream on finalize.
 */
package com.lanlarex.common.logging;

import java.io.PrintStream;

/**
 * A Logger that prints to a log file through its LogOutputStream.
 */
public class FileLog extends Logger
{
	protected final String _filename;
	protected final LogOutputStream _logOutputStream;

	public FileLog(String filename, LogOutputStream logOutputStream)
	{
		_filename = filename;
		_logOutputStream = logOutputStream;
		setPrintStream(new PrintStream(logOutputStream, true));
	}

	@Override
	public Logger setMaxSizeKB(int maxSizeKB)
	{
		_logOutputStream.setMaxSizeKB(maxSizeKB);
		return this;
	}

	@Override
	public void flush()
	{
		_printStream.flush();
	}

	@Override
	public void finalize()
	{
		// The _finalized flag keeps a second finalize call from closing the stream again.
		if (!_finalized)
		{
			_finalized = true;
			_printStream.close();
		}
	}
}
