// Stand-in for the media server's live packet sorter: holds packets for a while and hands them on in timecode order.
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private final List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private final List<Long> arrivals = new ArrayList<Long>();

	public synchronized void addPacket(AMFPacket packet, long now)
	{
		packets.add(packet);
		arrivals.add(now);
	}

	// removes and returns, in absolute timecode order, the packets that have waited at least sortTime ms
	public synchronized List getPackets(long now, int sortTime)
	{
		List<AMFPacket> ready = new ArrayList<AMFPacket>();
		for(int i = 0; i < packets.size();)
		{
			if(now - arrivals.get(i) >= sortTime)
			{
				ready.add(packets.remove(i));
				arrivals.remove(i);
			}
			else
				i++;
		}
		ready.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
		return ready;
	}
}
