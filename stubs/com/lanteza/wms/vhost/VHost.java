// Stand-in for the media server's virtual host: it holds the idle workers that recorders register with.
package com.lanteza.wms.vhost;

public class VHost
{
	private final IdleWorkers idleWorkers = new IdleWorkers();

	public IdleWorkers getIdleWorkers()
	{
		return idleWorkers;
	}
}
