// Stand-in for the media server's property list: values by name, read with a default (also for a value that is not a number).
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			Object value = get(name);
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}
}
