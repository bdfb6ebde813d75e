/*
 * Wraps either one packet or, when built without a packet, a group of child holders, so that audio
 * can be handed on in batches and groups can nest. Packet count and duration recurse through the
 * children. Timecodes, type, codec, key flag and codec info are per-holder fields that the caller
 * fills in. A group's duration depends on its children's packet timecodes being set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

// one packet, or (without a packet) a group of holders
public class DvrPacketHolder
{
	/**
	 * A null packet marks a group, and isGroup reads only this final field, so a holder can never
	 * switch between being a packet and being a group.
	 */
	private final AMFPacket packet;
	private final boolean codecConfig;
	private final List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
	private int type = -1;
	private int codec = -1;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private boolean key = false;
	private IMediaCodecInfo codecInfo = null;

	public DvrPacketHolder()
	{
		this(null, -1, -1, false, -1, -1);
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
	}

	public boolean isGroup()
	{
		return packet == null;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		holders.add(holder);
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	/**
	 * A leaf counts as 1 and a group sums its children recursively, so an empty group counts 0 and
	 * nested groups count only their leaves.
	 */
	public int getPacketCount()
	{
		if(!isGroup())
			return 1;
		int count = 0;
		for(DvrPacketHolder holder : holders)
			count += holder.getPacketCount();
		return count;
	}

	// a packet's duration is its relative timecode; a group's runs from its first holder's start to its last holder's end
	public long getDuration()
	{
		if(!isGroup())
			return packet.getTimecode();
		if(holders.isEmpty())
			return 0;
		DvrPacketHolder last = holders.get(holders.size() - 1);
		// For example, children at 100, 120 and 140 that each last 20 give 140 + 20 - 100 = 60. A
		// leaf's duration is its packet's relative timecode, the gap since the previous packet,
		// not an end time.
		return last.getPacketTimecode() + last.getDuration() - holders.get(0).getPacketTimecode();
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
