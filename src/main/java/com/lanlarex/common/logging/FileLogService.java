package com.lanlarex.common.logging;

import java.util.HashMap;

/**
 * HashMap is not synchronized, so every caller shares this one static map and must hold its lock.
 */
public class FileLogService
{
	/**
	 * filename -> Logger; lock it while reading or filling it.
	 */
	public static final HashMap<String, Logger> LOGS_CACHE = new HashMap<>();
}
