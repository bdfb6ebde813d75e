package com.lanteza.wms.dvr;

// what the DVR store did with a chunk: its index (-1 when nothing was stored) and, per track,
// the chunk's start on the DVR timeline and its first packet's timecode (-1 for an absent track)
public class DvrChunkStorageInfo
{
	public int index = -1;
	public long aDvrStartTime = -1;
	public long vDvrStartTime = -1;
	public long dDvrStartTime = -1;
	public long aPacketTime = -1;
	public long vPacketTime = -1;
	public long dPacketTime = -1;
}
