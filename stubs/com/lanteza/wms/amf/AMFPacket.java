// Stand-in for the media server's packet: an FLV tag body with its type (8 audio, 9 video, 18 data),
// absolute timecode and relative timecode (the time since the previous packet of its kind).
package com.lanteza.wms.amf;

public class AMFPacket
{
	private final int type;
	private final long absTimecode;
	private final long timecode;
	private final byte[] data;

	public AMFPacket(int type, long absTimecode, long timecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.timecode = timecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}

	public int getFirstByte()
	{
		return getSize() > 0 ? data[0] & 0xff : -1;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:" + type + " abs:" + absTimecode + " rel:" + timecode + " size:" + getSize() + "]";
	}
}
