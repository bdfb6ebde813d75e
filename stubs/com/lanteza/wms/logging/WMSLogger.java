// Stand-in for the media server's logger: writes through a log4j (reload4j) logger.
package com.lanteza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WMSLogger
{
	private final Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void log(Level level, String message)
	{
		logger.log(level, message);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void warn(String message)
	{
		logger.warn(message);
	}

	public void error(String message)
	{
		logger.error(message);
	}

	public void error(String message, Throwable t)
	{
		logger.error(message, t);
	}
}
