// Stand-in for the media server's idle workers: keeps the clients registered with it.
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkers
{
	private final List<Object> clients = new ArrayList<Object>();

	public synchronized void registerIdleClient(Object client)
	{
		if(!clients.contains(client))
			clients.add(client);
	}

	public synchronized List<Object> getClients()
	{
		return new ArrayList<Object>(clients);
	}
}
