/*
 * Returns one shared FileLog per normalised file name, backed by a BakLogOutputStream, and falls
 * back to a console logger if creation fails.
 */
package com.lanlarex.common.logging;

import java.io.FileNotFoundException;

public class BakFileLog extends FileLog
{	
	public static Logger getLogger(String filename)
	{
		try
		{
			// Normalises the name so that different spellings share one cache entry: "MyApp"
			// becomes "/myapp.log".
			if (!filename.endsWith(".log"))
			{
				filename += ".log";
			}
			
			filename = filename.toLowerCase();
			
			if (!filename.startsWith("/"))
			{
				filename = "/" + filename;
			}
			
			// Check and insert happen under one lock so two threads cannot create two logs for one
			// file.
			synchronized(FileLogService.LOGS_CACHE)
			{
				if (!FileLogService.LOGS_CACHE.containsKey(filename))
				{
					System.out.println("bak log file: " + filename);
					FileLog fileLog = new BakFileLog(filename);
					FileLogService.LOGS_CACHE.put(filename, fileLog);
				}
	
				return FileLogService.LOGS_CACHE.get(filename);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return SystemOutLog.getLogger();
		}		
	}
	
	private BakFileLog(String filename) throws FileNotFoundException
	{
		super(filename, new BakLogOutputStream(filename));
	}
	
	@Override
	public void finalize()
	{
		super.finalize();
	}
}
