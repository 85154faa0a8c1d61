/*
 * Base output stream for a log file and its companion ".bak" file. Each array write is serialised
 * on the file object and offered first to the subclass's preWrite. Whatever preWrite did not
 * consume is appended to the file. The maximum size is 64 KB unless setMaxSizeKB changes it, and
 * it is kept for subclasses.
 */
package com.lanlarex.common.logging;

import com.lanlarex.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public abstract class LogOutputStream extends OutputStream
{
	protected final String _filename;
	protected final File _file;
	protected final File _bakFile;
	protected final int _clusterSize = 4096; // Bytes
	protected int _maxFileSize = 64 * 1024; // Bytes - default is 64KB

	public LogOutputStream(String filename) throws FileNotFoundException
	{
		_filename = filename;
		_file = new File(filename);
		_bakFile = new File(_file.getPath() + ".bak");
	}

	public LogOutputStream setMaxSizeKB(int maxSizeKB)
	{
		// Converts KB to bytes, e.g. 32 gives 32768, and returns this for chaining.
		_maxFileSize = maxSizeKB * 1024;
		return this;
	}

	/**
	 * Single-byte writes are not supported; use write(byte[], int, int).
	 */
	@Override
	public void write(int b) throws IOException
	{
		throw new RuntimeException("should not call this method");
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		synchronized (_file)
		{
			if (0 != len)
			{
				int numberOfBytesConsumedInPreWrite = preWrite(b, off, len);

				// Only a positive count moves the window. If preWrite reports 10 of 50 bytes
				// written, the remaining 40 starting at off+10 are appended here.
				if (0 < numberOfBytesConsumedInPreWrite)
				{
					off += numberOfBytesConsumedInPreWrite;
					len -= numberOfBytesConsumedInPreWrite;
				}

				FileUtils.appendBytes(_file.getPath(), b, off, len);

				postWrite(len);
			}
		}
	}

	/**
	 * @return int - the number of bytes written out by this method
	 */
	protected abstract int preWrite(byte[] b, int off, int len) throws IOException;

	private void postWrite(int len)
	{
		// does nothing
	}

	@Override
	public void flush()
	{
		// does nothing
	}
}
