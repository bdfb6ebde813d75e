/*
 * Extends an AMF packet with the wall-clock arrival time, which is set once at construction and
 * read back through getUtcTime.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public class DvrAMFPacket extends AMFPacket
{
	private final long utcTime;

	public DvrAMFPacket(int type, long absTimecode, long timecode, byte[] data, long utcTime)
	{
		super(type, absTimecode, timecode, data);
		this.utcTime = utcTime;
	}

	// the wall-clock time the packet arrived at
	public long getUtcTime()
	{
		return utcTime;
	}
}
