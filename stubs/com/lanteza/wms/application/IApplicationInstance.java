// Stand-in for the media server's application instance, as the recorder uses it.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.VHost;

public interface IApplicationInstance
{
	String getName();

	Application getApplication();

	VHost getVHost();
}
