package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.DvrServerExample;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livedvr.DvrManager.StoredChunk;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

// the stand-in host, a recorder loaded on it and a packet handler joined to the recorder as the recorder joins its own
class DvrRig
{
	// AVC configuration records made by ffmpeg: 160x96 baseline at 25 fps, and 160x90 main (cropped from 160x96)
	static final int[] AVCC_96 = {1, 66, -64, 30, -1, -31, 0, 23, 103, 66, -64, 30, -39, 2, -115, -80, 17, 0, 0, 3, 0, 1, 0, 0, 3, 0, 50, 15, 22, 46, 72, 1, 0, 4, 104, -53, -116, -78};
	static final int[] AVCC_90 = {1, 77, 64, 11, -1, -31, 0, 23, 103, 77, 64, 11, -20, -95, 70, -4, -104, 8, -128, 0, 0, 3, 0, -128, 0, 0, 25, 7, -118, 20, -53, 1, 0, 5, 104, -21, -29, -53, 32};
	static final int AAC = 10, MP3 = 2, AC3 = 1, NONE = -1;

	static class Recorder extends LiveStreamDvrRecorder
	{
		final List<String> chunkStarts = new ArrayList<String>(); // chunk type/video codec/audio codec
		final List<AMFPacket> metadata = new ArrayList<AMFPacket>();

		Recorder() throws LicensingException
		{
		}

		@Override
		public void startChunk(int chunkType, int videoCodec, int audioCodec, long timecode, long utc)
		{
			chunkStarts.add(chunkType + "/" + videoCodec + "/" + audioCodec);
			super.startChunk(chunkType, videoCodec, audioCodec, timecode, utc);
		}

		@Override
		public void sendOnMetadata(long timecode, AMFPacket packet)
		{
			metadata.add(packet);
			super.sendOnMetadata(timecode, packet);
		}

		void writerRecordsAudio(boolean record)
		{
			canRecordAudio = record;
		}
	}

	final IApplicationInstance appInstance = DvrServerExample.createAppInstance();
	final MediaStream stream = DvrServerExample.createStream(appInstance);
	final Recorder recorder;
	final DvrPacketHandler handler;
	private final long[] lastTimecodes = new long[19];
	int videoOffset; // the composition time offset of the stream's video frames

	DvrRig() throws Exception
	{
		this(new WMSProperties());
	}

	DvrRig(WMSProperties properties) throws Exception
	{
		recorder = DvrServerExample.initRecorder(new Recorder(), appInstance, properties);
		recorder.internalStartStream(stream);
		handler = DvrServerExample.joinHandler(recorder, stream);
	}

	static byte[] bytes(int... values)
	{
		byte[] bytes = new byte[values.length];
		for(int i = 0; i < values.length; i++)
			bytes[i] = (byte)values[i];
		return bytes;
	}

	static MediaCodecInfoVideo videoInfo(int profile, int level, int width, int height, int displayWidth, int displayHeight, int[] avcc)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoProfile(profile);
		info.setVideoLevel(level);
		info.setVideoWidth(width);
		info.setVideoHeight(height);
		info.setDisplayWidth(displayWidth);
		info.setDisplayHeight(displayHeight);
		info.setFrameRate(25);
		info.setCodecConfig(bytes(avcc));
		return info;
	}

	// relative timecode: the time since the previous packet of its kind
	DvrAMFPacket packet(int type, long timecode, int... bytes)
	{
		DvrAMFPacket packet = new DvrAMFPacket(type, timecode, timecode - lastTimecodes[type], bytes(bytes), 1000000 + timecode);
		lastTimecodes[type] = timecode;
		return packet;
	}

	DvrAMFPacket videoConfig(long timecode, int[] avcc)
	{
		int[] bytes = new int[avcc.length + 5];
		bytes[0] = 0x17;
		System.arraycopy(avcc, 0, bytes, 5, avcc.length);
		return packet(9, timecode, bytes);
	}

	// an H.264 frame with the given composition time offset
	DvrAMFPacket video(long timecode, boolean key, int offset)
	{
		return packet(9, timecode, key ? 0x17 : 0x27, 1, offset >> 16, offset >> 8, offset, 0, 0, 0, 2, 0x65, 0x88);
	}

	// an audio frame; for AAC also the sequence header
	DvrAMFPacket audio(int codec, long timecode, boolean config)
	{
		if(codec == AAC)
			return config ? packet(8, timecode, 0xaf, 0, 0x12, 0x08) : packet(8, timecode, 0xaf, 1, 0x21, 0x10);
		if(codec == MP3) // MPEG-1 layer 3, 128 kbps, 44100 Hz, single channel, as made by ffmpeg
			return packet(8, timecode, 0x2f, 0xff, 0xfb, 0x90, 0xc4, 0, 0);
		// AC-3, 192 kbps, 48000 Hz, stereo, as made by ffmpeg
		return packet(8, timecode, 0x1f, 0x0b, 0x77, 0xfe, 0x95, 0x14, 0x40, 0x43, 0xe1, 0x06);
	}

	// a group of AAC holders, one every frameTime ms from start to end, as the handler groups them
	DvrPacketHolder audioGroup(int frameTime, long start, long end)
	{
		DvrPacketHolder group = new DvrPacketHolder(null, 8, AAC, false, start, start * 90);
		for(long t = start; t < end; t += frameTime)
			group.addHolder(new DvrPacketHolder(packet(8, t, 0xaf, 1, 0x21, 0x10), 8, AAC, false, t, t * 90));
		return group;
	}

	// a stream of the given length: H.264 at 25 fps with a key frame every second and/or audio frames, in timecode order
	List<DvrAMFPacket> stream(long length, boolean withVideo, int audioCodec)
	{
		List<DvrAMFPacket> packets = new ArrayList<DvrAMFPacket>();
		if(withVideo)
			packets.add(videoConfig(0, AVCC_96));
		if(audioCodec == AAC)
			packets.add(audio(AAC, 0, true));
		double frame = audioCodec == AAC ? 1024000 / 44100.0 : audioCodec == MP3 ? 1152000 / 44100.0 : 32;
		int v = withVideo ? 0 : Integer.MAX_VALUE, a = audioCodec == NONE ? Integer.MAX_VALUE : 0;
		while(Math.min(v * 40L, Math.round(a * frame)) < length)
		{
			if(v * 40L <= Math.round(a * frame))
				packets.add(video(40L * v, v++ % 25 == 0, videoOffset));
			else
				packets.add(audio(audioCodec, Math.round(a++ * frame), false));
		}
		return packets;
	}

	// the packets with the extra ones after the packet of the given type and timecode
	static List<DvrAMFPacket> insert(List<DvrAMFPacket> packets, int type, long timecode, List<DvrAMFPacket> extra)
	{
		List<DvrAMFPacket> result = new ArrayList<DvrAMFPacket>();
		for(DvrAMFPacket packet : packets)
		{
			result.add(packet);
			if(packet.getType() == type && packet.getAbsTimecode() == timecode)
				result.addAll(extra);
		}
		return result;
	}

	// hands the packets on, telling the stream its codecs and metadata as the example does
	void feed(List<DvrAMFPacket> packets)
	{
		DvrServerExample.feed(handler, stream, packets);
	}

	void handle(List<DvrAMFPacket> packets)
	{
		for(DvrAMFPacket packet : packets)
			handler.handlePacket(stream, packet);
	}

	List<StoredChunk> chunks()
	{
		return recorder.getDvrManager().getChunks();
	}

	// the log events from now on
	static List<LoggingEvent> captureLog()
	{
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				events.add(event);
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		return events;
	}

	static int count(List<LoggingEvent> events, Class<?> logClass, Level level)
	{
		int count = 0;
		for(LoggingEvent event : events)
			if(event.getLoggerName().equals(logClass.getName()) && event.getLevel() == level)
				count++;
		return count;
	}
}
