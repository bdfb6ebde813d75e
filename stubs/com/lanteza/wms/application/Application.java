// Stand-in for the media server's application: only its name is used.
package com.lanteza.wms.application;

public class Application
{
	private final String name;

	public Application(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
