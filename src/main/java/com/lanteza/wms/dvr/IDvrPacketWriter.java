package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// where the packet handler writes the chunks it cuts
public interface IDvrPacketWriter
{
	boolean canRecordAudio();

	boolean canRecordVideo();

	boolean canRecordData();

	void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	void sendOnMetadata(long timecode, AMFPacket amfPacket);

	// chunk type: 1 audio/video, 2 MP3 only, 3 AAC only, 4 AC3 only
	void startChunk(int chunkType, int videoCodec, int audioCodec, long timecode, long utcTimecode);

	void endChunk(long timecode, long utcEnd);

	void addToChunk(DvrPacketHolder packetHolder);
}
