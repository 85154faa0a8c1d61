package com.lanlarex.common.logging;

import java.io.FileNotFoundException;

/**
 * Before a write would take the log past its maximum size, the log becomes its .bak file,
 * replacing an older one, and the write starts a new log.
 */
public class BakLogOutputStream extends LogOutputStream
{
	public BakLogOutputStream(String filename) throws FileNotFoundException
	{
		super(filename);
	}

	@Override
	protected int preWrite(byte[] b, int off, int len)
	{
		// _file.length() is read before the bytes go out, so a log passes _maxFileSize only when
		// one write alone is larger than it.
		if (_file.length() + len > _maxFileSize)
		{
			// The old .bak is deleted first because File.renameTo may fail where the target
			// already exists.
			_bakFile.delete();
			_file.renameTo(_bakFile);
		}
		return 0;
	}
}
