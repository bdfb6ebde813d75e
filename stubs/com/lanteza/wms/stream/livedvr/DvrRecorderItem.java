// Stand-in for the media server's DVR recorder entry: the recorder's settings and whether it records from startup.
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private final WMSProperties properties;
	private final boolean startRecordingOnStartup;

	public DvrRecorderItem(WMSProperties properties, boolean startRecordingOnStartup)
	{
		this.properties = properties;
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}
}
