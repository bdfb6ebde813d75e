// Stand-in for the media server's application instance: a named instance of an application on a vhost.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.VHost;

public class ApplicationInstance implements IApplicationInstance
{
	private final String name;
	private final Application application;
	private final VHost vhost;

	public ApplicationInstance(String name, Application application, VHost vhost)
	{
		this.name = name;
		this.application = application;
		this.vhost = vhost;
	}

	public String getName()
	{
		return name;
	}

	public Application getApplication()
	{
		return application;
	}

	public VHost getVHost()
	{
		return vhost;
	}
}
