// Stand-in for the media server's DVR store: keeps each stored chunk, numbers it and keeps each track's
// DVR timeline (the sum of its stored durations); keeps the metadata and counts the stream resets.
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * storeChunks numbers each chunk by its position in the list and advances each present track's
 * timeline by its duration, with negatives counted as zero; a call with no holders stores nothing
 * and returns an unfilled info. Every method is synchronized, and the getters hand out copies of
 * the lists.
 */
public class DvrManager
{
	public static class StoredChunk
	{
		public final DvrChunkStorageInfo info;
		public final int videoDuration, audioDuration, dataDuration;
		public final DvrPacketHolder video, audio, data;

		StoredChunk(DvrChunkStorageInfo info, int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
		{
			this.info = info;
			this.videoDuration = videoDuration;
			this.video = video;
			this.audioDuration = audioDuration;
			this.audio = audio;
			this.dataDuration = dataDuration;
			this.data = data;
		}
	}

	private final List<StoredChunk> chunks = new ArrayList<StoredChunk>();
	private final List<AMFPacket> metadata = new ArrayList<AMFPacket>();
	private long audioTimeline = 0;
	private long videoTimeline = 0;
	private long dataTimeline = 0;
	private int resetCount = 0;

	public synchronized DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
	{
		DvrChunkStorageInfo info = new DvrChunkStorageInfo();
		if(video == null && audio == null && data == null)
			return info;

		info.index = chunks.size();
		if(audio != null)
		{
			info.aDvrStartTime = audioTimeline;
			info.aPacketTime = audio.getPacketTimecode();
			audioTimeline += Math.max(audioDuration, 0);
		}
		if(video != null)
		{
			info.vDvrStartTime = videoTimeline;
			info.vPacketTime = video.getPacketTimecode();
			videoTimeline += Math.max(videoDuration, 0);
		}
		if(data != null)
		{
			info.dDvrStartTime = dataTimeline;
			info.dPacketTime = data.getPacketTimecode();
			dataTimeline += Math.max(dataDuration, 0);
		}
		chunks.add(new StoredChunk(info, videoDuration, video, audioDuration, audio, dataDuration, data));
		return info;
	}

	public synchronized void storeOnMetadata(long timecode, long now, AMFPacket packet)
	{
		metadata.add(packet);
	}

	public synchronized void resetStream()
	{
		resetCount++;
	}

	public synchronized List<StoredChunk> getChunks()
	{
		return new ArrayList<StoredChunk>(chunks);
	}

	public synchronized List<AMFPacket> getMetadata()
	{
		return new ArrayList<AMFPacket>(metadata);
	}

	public synchronized int getResetCount()
	{
		return resetCount;
	}
}
