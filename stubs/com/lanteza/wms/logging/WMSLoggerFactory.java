// Stand-in for the media server's logger factory: hands out loggers over log4j (reload4j).
package com.lanteza.wms.logging;

import org.apache.log4j.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> logClass)
	{
		return new WMSLogger(Logger.getLogger(logClass));
	}
}
