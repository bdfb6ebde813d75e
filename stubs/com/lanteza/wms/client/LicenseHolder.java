// Stand-in for the media server's licence server: it always refuses.
package com.lanteza.wms.client;

public class LicenseHolder
{
	public boolean isValid()
	{
		return false;
	}
}
