// Stand-in for the media server's stream list of an application instance.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public class MediaStreams
{
	private final IApplicationInstance appInstance;

	public MediaStreams(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
