/*
 * Turns a live stream's packets of type 8 (audio), 9 (video) and 18 (data) into chunks written
 * through an IDvrPacketWriter. handlePacket can first reorder packets by arrival time through a
 * LiveReceiverPacketSorter. handlePacketSorted then filters each packet by the record flags, drops
 * packets whose timecode goes backwards or that are too long, reads codec details from config
 * packets and derives audio PTS from sample counts. It wraps each packet in a DvrPacketHolder and
 * passes it to handleHolder, which asks handleHolderInternal where chunk boundaries fall. Holders
 * not yet written wait in pendingHolders and are replayed after each chunk break. The writer must
 * be set with setChunkWriter before the first packet arrives, and all state lives in fields that
 * are updated without locking.
 */
package com.lanteza.wms.dvr.impl;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler {

	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static boolean debugLogging;
	
	/**
	 * Result of one handleHolderInternal pass. keepHolder means the holder was not written and
	 * must be queued for a later replay. flushChunk means a chunk boundary was reached or the
	 * codecs were just resolved, so handleHolder must replay its queue.
	 */
	class HandlerHolderResult {
		boolean keepHolder = false;
		boolean flushChunk = false;
		
		@Override
		public String toString() {
			return AbstractParser$1.equals(24 + (24 + 9 + 9), "")+keepHolder+AbstractMessage$2.toString("", 12 + (91 + (12 + 91)))+flushChunk;
		}
	}
	
	/**
	 * Set by resetStream. The next key frame, or the next holder in audio-only mode, treats it as
	 * a codec change and forces a chunk break, then clears it.
	 */
	private boolean resetPending = false;
	/**
	 * True while video is recorded and no key frame has been accepted yet. Until then, video
	 * packets are not turned into holders, so every chunk's video starts on a key frame.
	 */
	private boolean videoKeyPending = true;
	/**
	 * Timecode of the last accepted packet of each type, or -1 if none. A packet with a smaller
	 * timecode is rejected as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Like the fields above, but updated only by packets that are not codec config packets.
	 */
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	
	
	/**
	 * Last decoded AAC config, together with the running sample count and rate used to derive AAC
	 * PTS values. aacConfigFrame goes back to null when a later config packet fails to decode,
	 * which stops the derivation.
	 */
	private AACFrame aacConfigFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleCount = -1;

	/**
	 * Running sample count and rate for MP3, used the same way as the AAC fields to derive PTS.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	
	/**
	 * Collects audio packets into one group holder. The group takes the first packet's timecode
	 * and PTS and is passed on once it holds audioGroupCount packets.
	 */
	private DvrPacketHolder audioHolder = null;
	
	/**
	 * Codec ids read from the stream's publish info, or -1 while still unknown. The fallback ids
	 * come from the header of the first packet of each type and are used by startChunk only while
	 * the publish id is still -1.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int fallbackVideoCodec = -1;
	private int fallbackAudioCodec = -1;
	
	/**
	 * Until this is true, handleHolderInternal queues every holder without writing it. It becomes
	 * true once the needed codec ids are known, or once the wait limits are exceeded.
	 */
	private boolean codecsResolved = false;
	
	/**
	 * Timecode of the first audio or video holder seen while waiting for codecs. It is measured
	 * against waitForCodecTime.
	 */
	private long firstChunkTimecode = -1;
	
	// chunk type handed to the writer: 1 audio/video, 2 MP3 only, 3 AAC only, 4 AC3 only
	private int chunkType = 1;
	/**
	 * Holders kept back by handleHolderInternal, in arrival order. They are replayed whenever a
	 * pass sets flushChunk.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tuning limits. The durations are in milliseconds of media timecode, because timecodes are
	 * multiplied by 90 to give 90 kHz PTS and divided by 1000 in the sample-count maths.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	
	/**
	 * When true, a video holder's chunk timecode gets its composition offset added, so boundaries
	 * follow presentation time. The manifest variant also measures the break test and
	 * nextChunkTimecode from that presentation time.
	 */
	private boolean chunkBreakOnPts = true;
	private boolean chunkBreakOnPtsManifest = false;

	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	/**
	 * Codec info for the current chunk. Each one is sent to the writer at most once per chunk, and
	 * all four fields are cleared when a chunk closes.
	 */
	private MediaCodecInfoAudio audioInfoForChunk = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoInfoForChunk = null;
	private boolean videoInfoSent = false;
	
	/**
	 * Start timecode and end timecode (timecode plus duration) of the last audio holder in the
	 * current chunk. The end is used to measure audio durations and to decide when a pending break
	 * can happen.
	 */
	private long lastAudioStart = -1;
	private long lastAudioEnd = -1;
	
	/**
	 * Set when a qualifying video key frame is found. nextChunkTimecode is that key frame's time;
	 * in audio/video mode, audio keeps going into the old chunk until it passes this time.
	 */
	private long nextChunkTimecode = -1;
	private boolean chunkBreakPending = false;

	/**
	 * Start timecodes of the current chunk, or -1 before its first holder. videoStartTimecode
	 * waits for the first video holder when the video codec is valid.
	 */
	private long chunkStartTimecode = -1;
	private long videoStartTimecode = -1;
	private long utcStartTimecode = -1;
	
	/**
	 * Per-chunk counters that feed the break tests. audioRunCount counts audio holders since the
	 * last video holder.
	 */
	private long videoKeyFrameCount = 0;
	private long audioPacketCount = 0;
	private long audioDurationSum = 0;
	private long audioRunCount = 0;
	
	
	/**
	 * A break sets chunkClosePending, and also sets chunkEndPending if a chunk was started. The
	 * next holder processed then ends the writer's chunk and resets the per-chunk state before it
	 * is handled.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkClosePending = false;
	
	private IDvrPacketWriter chunkWriter = null;
	
	private String contextString = "";

	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	
	private boolean warnAudioOrder = true;
	private boolean warnVideoOrder = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;
	private AMFPacket metadataPacket = null;
	
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	private boolean debugRawPackets = false;	// debug raw input packets
	private int debugRawPacketLimit = 200;		// limit the number of input packets to log, set to zero to disable the limit
	private int debugRawPacketCount = 0;

	private boolean debugTossedHolders = false; // write out the holders removed from the chunk packet queue
	
	/**
	 * A value of zero or less skips the sorter, so packets are handled in arrival order.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * The record flags decide which packet types are dropped at the start, and which codec ids
	 * must be known before codecs count as resolved.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData) {
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		
		videoKeyPending = canRecordVideo();
	}
	
	/**
	 * Sets the log context from the stream when one is given, then clears the per-stream tracking
	 * state.
	 */
	public void startStream(IMediaStream stream) {
		if(stream != null)
			contextString = buildStreamName(stream);
		
		resetState();
		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(CodedInputStream$1.split(767 / 139, "") + getLogPrefix() + "");
	}
	
	/**
	 * Same as startStream, but also sets resetPending so the next qualifying holder starts a new
	 * chunk. handlePacketSorted also calls this after too many out-of-order packets.
	 */
	public void resetStream(IMediaStream stream) {
		
		if(stream != null)
			contextString = buildStreamName(stream);

		resetState();
		
		resetPending = true;
		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(ByteString$2.subSequence("", -52 - 3) + getLogPrefix() + "");
	}

	/**
	 * Clears the order tracking, the metadata flag and the pending queue, and replaces the sorter,
	 * so any holders or packets still waiting there are discarded. Codec ids, codecsResolved,
	 * audioHolder and the per-chunk fields are left as they are.
	 */
	private final void resetState() {
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		
		warnAudioOrder = true;
		warnVideoOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;

		videoKeyPending = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Debug log of one raw input packet, showing the fields of its FLV header that apply to its
	 * type.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String prefix = String.format(ByteString$2.subSequence("", 57 * 35), getLogPrefix());
		int type = packet.getType();
		if(type == 9) // video
		{
			boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecNum = FLVUtils.getVideoCodec(packet.getFirstByte());
			// The composition offset is added to the timecode so the log shows both the decode
			// time and the presentation time.
			long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(ByteString$2.subSequence("", 1014 / 147), 
					prefix, packet.getAbsTimecode(), packet.getAbsTimecode()+videoTimecodeOffset,
					isVideoKeyFrame?ByteString$2.subSequence("", 100 + 67):ByteString$2.subSequence("", 11 + (11 + 126) + 126),
					isVideoCodecConfig?AbstractParser$1.equals(25 + (13 + 25 + 13), ""):CodedInputStream$1.split(45 * 47, ""), videoCodecNum, packet));
		}
		else if(type == 8) // audio
		{
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecNum = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(CodedInputStream$1.split(11 + (21 + (21 + 11)), ""), 
					prefix, packet.getAbsTimecode(),
					isAudioCodecConfig?AbstractMessage$2.toString("", 57 + 123 + 123 + 57):AbstractMessage$2.toString("", 94 + (14 + (94 + 14))), audioCodecNum, packet));
		}
		else if(type == 18) // data
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(ByteString$2.subSequence("", 57 * 9), 
					prefix, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(CodedInputStream$1.split(11 * 13, ""), 
					prefix, packet.getAbsTimecode(), packet));
		}
	}
	
	/**
	 * Entry point for each incoming packet. It logs raw packets up to debugRawPacketLimit, where a
	 * limit of 0 logs without end. With sorting on, each packet is added to the sorter with the
	 * current wall-clock time, and every packet the sorter releases for that time and window is
	 * handled in order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if(debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}
		
		if(packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List packets = packetSorter.getPackets(currentTime, packetSortTime);
			if(packets.size() > 0)
			{
				for(DvrAMFPacket foundPacket : (List<DvrAMFPacket>)packets)
					handlePacketSorted(stream, foundPacket);
			}			
		}
	}
	

	/**
	 * Filters one packet, extracts codec details, and builds holders for handleHolder. Any
	 * exception is logged and the packet is dropped. The out-of-order check at the end runs
	 * whether or not an exception occurred.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet) {
		
		try {

			int type = packet.getType();
			if(shouldIgnorePacket(packet, type))
				return;
			
			long timecode = packet.getAbsTimecode();
			// PTS is in 90 kHz ticks, so a timecode of 1000 ms gives 90000. The audio paths below
			// may replace it with a value derived from sample counts.
			long pts = timecode * 90L;
			
			int packetSize = packet.getSize();
			if(packetSize <= 0)
				return;
			
			boolean isMediaPacket = false;
			boolean isKeyFrame = false;
			boolean isCodecInfo = false;
			
			// Data packets are scanned for a metadata command. A leading zero byte is skipped. If
			// the first AMF string matches one literal it is removed, and if the first string then
			// matches a second literal, the packet is stored as metadataPacket. ensureMetadataSent
			// prefers that stored packet over the stream's provider.
			if(type == 18)
			{			
				try
				{
					byte[] pktData = packet.getData();
					if(pktData != null && pktData.length > 0)
					{
						int start = 0;
						if(pktData[0] == 0)
							start++;
							
						AMFDataList dataList = new AMFDataList(pktData, start, pktData.length-start);
						
						// type 2 is an AMF string
						if(dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							String cmd = dataList.getString(0);
							if(cmd.equals(ByteString$2.subSequence("", 35 - 26)))
								dataList.remove(0);
							
							if(dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(ByteString$2.subSequence("", 584 / 126)))
								metadataPacket = packet;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(CodedInputStream$1.split(3 + 4, "") + getLogPrefix() + ByteString$2.subSequence("", 11 * 19), e);			
				}
			}
			
			// Publish codec ids are read at most once per type and only before resolution. Each is
			// looked up only for a media type that is being recorded.
			if(codecsResolved == false)
			{
				if(videoCodecId == -1 && canRecordVideo())
				{
					int videoCodec = stream.getPublishVideoCodecId();
					if(videoCodec != -1)
					{
						videoCodecId = videoCodec;
						WMSLoggerFactory.getLogger(logClass).info(ByteString$2.subSequence("", 3 + (60 + (3 + 60))) + getLogPrefix() + ByteString$2.subSequence("", 11 * 59) + FLVUtils.videoCodecToString(videoCodec) + AbstractParser$1.equals(43 + (32 + 43 + 32), "") + isValidVideoCodec(videoCodec));
					}
				}
				
				if(audioCodecId == -1 && canRecordAudio())
				{
					int audioCodec = stream.getPublishAudioCodecId();
					if(audioCodec != -1)
					{
						audioCodecId = audioCodec;
						WMSLoggerFactory.getLogger(logClass).info(AbstractMessage$2.toString("", 29 - 4) + getLogPrefix() + ByteString$2.subSequence("", -6 - 62) + FLVUtils.audioCodecToString(audioCodec) + ByteString$2.subSequence("", 48 + (61 + 48) + 61) + isValidAudioCodec(audioCodec));
					}
				}
			}

			int audioCodec = -1;
			int videoCodec = -1;
			if(type == 9) // video
			{
				isMediaPacket = true;
				isCodecInfo = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				// The first codec seen in a packet header is kept in case the publish info never
				// gives one.
				if(fallbackVideoCodec == -1 && videoCodec != -1)
					fallbackVideoCodec = videoCodec;
				
				// codec 7 is H.264
				if(isCodecInfo && videoCodec == 7)
				{
					H264CodecConfigInfo configInfo = null;
					// The AVCC record starts at byte 5, after the FLV video header: one byte for
					// frame type and codec, one for packet type, and three for composition time.
					// Those trailing bytes are copied as the codec config.
					if(packet.getSize() > 5)
						configInfo = H264Utils.decodeAVCC(packet.getData(), 5);

					if(configInfo != null)
					{	
						byte[] avccData = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, avccData, 0, avccData.length);
						
						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(configInfo.levelIDC);
						videoCodecInfo.setVideoProfile(configInfo.profileIDC);
						videoCodecInfo.setVideoWidth(configInfo.width);
						videoCodecInfo.setVideoHeight(configInfo.height);
						videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
						videoCodecInfo.setFrameRate(configInfo.frameRate);
						videoCodecInfo.setCodecConfig(avccData);
					}
				}
				
				// Before the first key frame, non-key video is dropped. A config packet seen in
				// that period is stored in videoConfigPacket.
				if(videoKeyPending)
				{
					if(isKeyFrame)
						videoKeyPending = false;
					else
					{
						isMediaPacket = false;
						if(isCodecInfo)
							videoConfigPacket = packet;
					}
				}
			}
			else if(type == 8) // audio
			{
				isMediaPacket = true;
				isCodecInfo = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if(fallbackAudioCodec == -1 && audioCodec != -1)
					fallbackAudioCodec = audioCodec;
				
				// codec 10 is AAC
				if(isCodecInfo && audioCodec == 10)
				{
					// The AAC config starts at byte 2, after the FLV audio header byte and the AAC
					// packet type byte. If decoding fails, aacConfigFrame stays null and
					// audioCodecInfo keeps its previous value.
					aacConfigFrame = null;
					if(packet.getSize() >= 4)
						aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if(aacConfigFrame != null)
					{
						byte[] aacData = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, aacData, 0, aacData.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
						audioCodecInfo.setAudioExtendedObjectType(aacConfigFrame.getExtendedObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(aacData);							
					}
				}
				
				// codec 1 is AC3, codec 2 is MP3
				if(audioCodec == 1)
				{
					// AC3 codec info is built only when none exists yet, by decoding the frame
					// that follows the one-byte FLV audio header.
					if(audioCodecInfo == null && packet.getSize() >= 9)
					{
						byte[] ac3ConfigData = packet.getData();
						AC3Frame frame = AC3Utils.decodeAC3Frame(ac3ConfigData, 1, packet.getSize()-1);
						if(frame != null)
						{
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(1);
							audioCodecInfo.setAudioObjectType(0);
							audioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							audioCodecInfo.setAudioChannels(frame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
							audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
				else if(audioCodec == 2)
				{
					// MP3 codec info is built only when none exists yet. The four header bytes
					// after the FLV audio byte are synced and decoded, and they also become the
					// codec config.
					if(audioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] mp3ConfigData = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3ConfigData, 0, 4);
						int frameSize = MP3BufferedDecoder.syncHeader((byte)0, mp3ConfigData, header);
						if(frameSize != 0)
						{
							MP3BufferedDecoder.decodeHeader(frameSize, 0, header);
							
							// only mode 3 (single channel) is treated as mono
					    	int channelCount = 2;
					    	switch (header.h_mode){
							case 0:
					        	channelCount = 2;
					        	break;
							case 1:
					        	channelCount = 2;
					        	break;
							case 2:
								channelCount = 2;
					        	break;
							case 3:
								channelCount = 1;
					        	break;
					    	}
					    	
					    	audioCodecInfo = new MediaCodecInfoAudio();
					    	audioCodecInfo.setCodecId(2);
					    	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					    	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					    	audioCodecInfo.setAudioChannels(channelCount);
					    	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					    	audioCodecInfo.setCodecConfig(mp3ConfigData);							
						}
					}
				}
			}
			else if(type == 18) // data
			{
				isMediaPacket = true;
			}
			
			// if the timecodes go backwards etc ignore the packet
			if(isMediaPacket)
			{
				if(type == 9)
				{
					// Backwards video is dropped and counted. The warning is logged once until
					// resetState turns it back on, and the counter goes back to zero on the next
					// accepted video packet.
					if(lastVideoTimecode >= 0 && timecode < lastVideoTimecode) 
					{
						if(warnVideoOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(CodedInputStream$1.split(17 + (17 + 11 + 11), "") + getLogPrefix() + AbstractMessageLite$1.startsWith("", 35 + (17 + 35) + 17, 10) + timecode + "" + lastVideoTimecode);
							warnVideoOrder = false;
						}
						videoOutOfOrderCount++;
						isMediaPacket = false;
					}
					else if(!isCodecInfo && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(AbstractMessage$2.toString("", 91 + 17) + getLogPrefix() + ByteString$2.subSequence("", 9 - 2) + packet);
						isMediaPacket = false;
					}
					else 
					{
						lastVideoTimecode = timecode;
						if(!isCodecInfo)
							lastVideoDataTimecode = timecode;
						videoOutOfOrderCount = 0;
						
    					// Only non-config video becomes a holder. Config packets update
    					// lastVideoTimecode and reach chunks through the videoCodecInfo attached
    					// to later holders.
    					if(isMediaPacket)
    					{
    						ensureMetadataSent(stream, timecode);
    						if(!isCodecInfo)
    						{
        						DvrPacketHolder dvrMediaHolder = new DvrPacketHolder(packet, type, videoCodec, isCodecInfo, timecode, pts);
        	    				dvrMediaHolder.setUtcTimecode(packet.getUtcTime());
        	    				dvrMediaHolder.setKey(isKeyFrame);
        	    				dvrMediaHolder.setCodecInfo(videoCodecInfo);
        	    				handleHolder(dvrMediaHolder);    							
    						}
    					}
					}
				}
				else if(type == 8)
				{
					if(lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if(warnAudioOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(AbstractParser$1.equals(31 * 35, "") + getLogPrefix() + CodedInputStream$1.split(16 + (106 + (16 + 106)), "") + timecode + AbstractParser$1.equals(23 * 17, "") + lastAudioTimecode);
							warnAudioOrder = false;
						}
						audioOutOfOrderCount++;					
						isMediaPacket = false;
					}
					else if(!isCodecInfo && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(AbstractParser$1.equals(665 / 122, "") + getLogPrefix() + ByteString$2.subSequence("", 49 * 55) + packet);
						isMediaPacket = false;
					}
					else 
					{
						lastAudioTimecode = timecode;
						if(!isCodecInfo)
							lastAudioDataTimecode = timecode;
						audioOutOfOrderCount = 0;
						
						// derive pts from the running sample count while it stays in step with the timecode
						if (packetSize >= 5 && audioCodec == 2) {	
							// The header buffer and the parsed header object are made once and
							// reused for every MP3 packet.
							if(mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int headerSize = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if(headerSize != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerSize, 0, mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								// The PTS is derived only while the sample rate stays the same.
								// For example, at 44100 Hz with 1152 samples per frame, a count of
								// 44100 at 1000 ms becomes 45252, giving round(45252000/44100) =
								// 1026 ms. If the packet says 1026, the PTS becomes
								// round(45252*90000/44100) = 92351 instead of 1026*90 = 92340.
								if(mp3SampleRate != -1 && mp3SampleRate == sampleRate)
								{
									long curSampleCount = mp3SampleCount+samplesPerFrame;
									long calculatedTimecode = Math.round((curSampleCount * 1000.0) / mp3SampleRate);
									int timeDiff = (int)Math.abs(calculatedTimecode-timecode);
									if(debugMp3Timecodes)
										System.out.println(CodedInputStream$1.split(83 + 53, "")+timeDiff+AbstractMessage$2.toString("", 1214 / 252)+calculatedTimecode+""+timecode+""+mp3SampleRate);
									if(timeDiff <= 1)
									{
										pts = Math.round((double)(curSampleCount * 90000L) / mp3SampleRate);
										mp3SampleCount = curSampleCount;
									}
									else
									{
										// get sample count based on timecode
										mp3SampleCount = Math.round(timecode * mp3SampleRate / 1000.0);
										if(debugMp3Timecodes)
											System.out.println(CodedInputStream$1.split(52 + (78 + 52) + 78, "")+mp3SampleCount);
									}
								}
								else
								{
									mp3SampleRate = sampleRate;
									mp3SampleCount = Math.round(timecode * mp3SampleRate / 1000.0);
								}
							}								
						}
						else if (!isCodecInfo && audioCodec == 10) {
							if(aacConfigFrame != null)
							{
								int sampleRate = aacConfigFrame.getSampleRate();
								if(audioSampleRate != -1 && audioSampleRate == sampleRate) 
								{
									long curSampleCount = audioSampleCount + aacConfigFrame.getSampleCount();
									long calculatedTimecode = Math.round((curSampleCount * 1000.0) / audioSampleRate);
									int timeDiff = (int)Math.abs(calculatedTimecode-timecode);
									if(debugAacTimecodes)
										System.out.println(AbstractMessageLite$1.startsWith("", 37 - 2, 10)+timeDiff+CodedInputStream$1.split(70 + (26 + (70 + 26)), "")+calculatedTimecode+""+timecode+""+audioSampleRate);
									if(timeDiff <= 1)
									{
										pts = Math.round((double)(curSampleCount * 90000L) / audioSampleRate);
										audioSampleCount = curSampleCount;
									}
									else
									{
										// get sample count based on timecode
										audioSampleCount = Math.round(timecode * audioSampleRate / 1000.0);
										if(debugAacTimecodes)
											System.out.println(CodedInputStream$1.split(-64 - -25, "")+audioSampleCount);
									}
								}
								else
								{
									audioSampleRate = sampleRate;
									audioSampleCount = Math.round(timecode * audioSampleRate / 1000.0);
								}
							}
						}

						if(isMediaPacket)
						{
    						ensureMetadataSent(stream, timecode);
    						// A new group holder has no packet of its own and copies this packet's
    						// timecode, PTS and codec info. Config packets are not added to it,
    						// but they still trigger the count check.
    						if(audioHolder == null)
    						{
								audioHolder = new DvrPacketHolder(null, type, audioCodec, false, timecode, pts);
								audioHolder.setCodecInfo(audioCodecInfo);
        	    				audioHolder.setUtcTimecode(packet.getUtcTime());
    						}
    						
							DvrPacketHolder dvrAudioHolder = new DvrPacketHolder(packet, type, audioCodec, isCodecInfo, timecode, pts);
    						dvrAudioHolder.setCodecInfo(audioCodecInfo);
    	    				dvrAudioHolder.setUtcTimecode(packet.getUtcTime());
    	    				if(!isCodecInfo)
    	    					audioHolder.addHolder(dvrAudioHolder);							
    	    				
	    					// With the default audioGroupCount of 3, every third accepted audio
	    					// packet passes a group of three to handleHolder.
	    					if(audioHolder.getPacketCount() >= audioGroupCount)
	    					{
		    					handleHolder(audioHolder);
		    					audioHolder = null;
	    					}
						}
					}
				}
				else if(type == 18)
				{
					// Backwards data packets are dropped silently and do not count toward a reset.
					if(lastDataTimecode >= 0 && timecode < lastDataTimecode)
						isMediaPacket = false;
					else
					{
						lastDataTimecode = timecode;
						ensureMetadataSent(stream, timecode);
	    				if(isMediaPacket && !isCodecInfo)
	    				{
    						DvrPacketHolder dvrMediaHolder = new DvrPacketHolder(packet, type, -1, isCodecInfo, timecode, pts);
    						dvrMediaHolder.setKey(isKeyFrame);
    	    				dvrMediaHolder.setUtcTimecode(packet.getUtcTime());
    						handleHolder(dvrMediaHolder);
	    				}						
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(ByteString$2.subSequence("", 30 + (12 + (30 + 12))) + getLogPrefix() + "", e);			
		}
		
        // Once either consecutive out-of-order count exceeds 10, so on the 11th rejected packet in
        // a row, both counts are cleared and the stream is reset, which clears the pending queue.
        if((audioOutOfOrderCount > 10) || (videoOutOfOrderCount > 10)) {
            WMSLoggerFactory.getLogger(logClass).warn(AbstractMessage$2.toString("", 55 * 49) + getLogPrefix() + AbstractParser$1.equals(60 - -31, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + AbstractParser$1.equals(481 / 99, ""));
            audioOutOfOrderCount = 0;
            videoOutOfOrderCount = 0;
            resetStream(stream);
        }
	}

	/**
	 * Drops packets of any type whose recording is turned off. Types other than 8, 9 and 18 pass
	 * through.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if(type == 8 && !canRecordAudio())
			return true;
		else if(type == 9 && !canRecordVideo())
			return true;
		else if(type == 18 && !canRecordData())
			return true;

		return false;
	}
	
	/**
	 * Runs before the first holder after each reset. The flag is set even when no metadata is
	 * found, so the provider is asked at most once per reset.
	 */
	private final void ensureMetadataSent(IMediaStream stream, long timecode)
	{
		if(!metadataSent)
		{
			AMFPacket metaDataPacket = null;
			if(metadataPacket != null)
				metaDataPacket = metadataPacket;
			else
				metaDataPacket = getStreamMetadata(stream, timecode);
			
			if(metaDataPacket != null)
				sendOnMetadata(timecode, metaDataPacket);
			
			metadataSent = true;
		}
	}
	
	/**
	 * The stream's metadata provider fills a list for the given start timecode, and only the first
	 * packet in that list is used. Null is returned when there is no stream, no provider, or an
	 * empty list.
	 */
	private final AMFPacket getStreamMetadata(IMediaStream stream, long timecode) {
		if(stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if(metaDataProvider == null)
			return null;
		
		List<AMFPacket> recordedPackets = new ArrayList<AMFPacket>();
		
		metaDataProvider.onStreamStart(recordedPackets, timecode);
		if(recordedPackets.size() <= 0)
			return null;
		
		return recordedPackets.get(0);
	}
	
	/**
	 * Runs one holder through handleHolderInternal, queues it if kept, and replays the queue on a
	 * flush. A holder kept in the same pass is queued before the copy, so it is replayed too.
	 * Errors are logged and not rethrown.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try {

			HandlerHolderResult holderResult = handleHolderInternal(holder, pendingHolders.size());
			
			if(holderResult.keepHolder)
				pendingHolders.add(holder);
			
			if(holderResult.flushChunk)
			{
				List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();
				// Holders kept during the replay collect here. When a replay holder triggers
				// another flush, the collected holders go back to the front of the queue, so they
				// are handled again under the state of the new chunk.
				List<DvrPacketHolder> localPendingHolders = new ArrayList<DvrPacketHolder>();
				int flushCount = 0;
				// A limit on flushes during one replay, ten times the queue size. For example, 4
				// queued holders allow up to 40 flushes before the loop gives up.
				int holderCountLimit = holders.size() * 10;

				while(holders.size() > 0)
				{
					DvrPacketHolder dvrHolder = holders.remove(0);
					// Replayed holders pass a pending count of 0, so the maxSaveHolderSize checks
					// cannot fire during a replay.
					HandlerHolderResult subHolderResult = handleHolderInternal(dvrHolder, 0);
					if(subHolderResult.keepHolder)
						localPendingHolders.add(dvrHolder);
					if(subHolderResult.flushChunk)
					{
						holders.addAll(0, localPendingHolders);
						localPendingHolders.clear();
						
						if(holders.size() <= 0)
							break;
						
						flushCount++;
						// When the limit is passed, the holders still in the queue and those
						// collected locally are discarded. The chunk state is logged, and the
						// discarded holders too if debugTossedHolders is set.
						if(flushCount > holderCountLimit)
						{
							localPendingHolders.clear();
							WMSLoggerFactory.getLogger(logClass).warn(ByteString$2.subSequence("", -1 - -37) + getLogPrefix() + ByteString$2.subSequence("", 66 + 50 + 66 + 50));
							String debugString = "";
							debugString += CodedInputStream$1.split(57 + (57 + 122 + 122), "")+lastAudioEnd;
							debugString += AbstractParser$1.equals(9 * 33, "")+nextChunkTimecode;
							debugString += CodedInputStream$1.split(17 * 29, "")+chunkStartTimecode;
							debugString += AbstractMessageLite$1.startsWith("", 61 + (46 + (46 + 61)), 108)+videoStartTimecode;
							debugString += AbstractMessageLite$1.startsWith("", 41 + 9 + 9 + 41, 59)+chunkBreakPending;
							debugString += ByteString$2.subSequence("", 572 / 123)+audioInfoForChunk;
							debugString += AbstractMessage$2.toString("", 62 - 45)+audioInfoSent;
							debugString += ByteString$2.subSequence("", -36 - 27)+videoInfoForChunk;
							debugString += ByteString$2.subSequence("", 40 + (40 + 19 + 19))+videoInfoSent;
							debugString += ByteString$2.subSequence("", 75 + (8 + (75 + 8)))+videoKeyFrameCount;
							debugString += AbstractMessage$2.toString("", 129 / 32)+audioPacketCount;
							debugString += AbstractParser$1.equals(109 + (17 + (17 + 109)), "")+audioRunCount;
							debugString += ByteString$2.subSequence("", 672 / 98)+audioDurationSum;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(AbstractMessage$2.toString("", 21 * 63) + getLogPrefix() + AbstractMessage$2.toString("", 13 * 27) + debugString);
							
							if(debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(AbstractMessage$2.toString("", 3 + (39 + (3 + 39))) + getLogPrefix() + CodedInputStream$1.split(26 + 118, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", dvrHolder);
								logger.warn(AbstractMessageLite$1.startsWith("", 43 - 36, 11));
								for(DvrPacketHolder holderToDump : holders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holderToDump);
							}
							
							break;
						}
					}
				}
				// Holders still kept after the replay wait for the next flush.
				pendingHolders.addAll(localPendingHolders);
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(AbstractParser$1.equals(41 * 37, "") + getLogPrefix() + "", e);
		}
		
	}
	
	/**
	 * Only codec 7 counts as a valid video codec, so -1 or any other id makes the chunk logic
	 * treat the stream as having no video.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		// H.264
		if(videoCodec == 7)
			return true;
		
		return false;
	}

	public boolean isValidAudioCodec(int audioCodec)
	{
		// AAC, MP3 or AC3
		if(audioCodec == 10)
			return true;		
		else if(audioCodec == 2)
			return true;		
		else if(audioCodec == 1)
			return true;
		return false;
	}
	
	/**
	 * Decides for one holder whether to write it to the current chunk, keep it back, and/or break
	 * the chunk. pendingHolderCount is the size of the queue, or 0 during a replay. The result
	 * tells handleHolder what to do with the holder.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		boolean isKeyFrame = false;
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		long timecode = holder.getPacketTimecode();
		long utcTime = holder.getUtcTimecode();
		// timecode is the decode time. chunkTimecode becomes the presentation time for video when
		// chunkBreakOnPts is set; for other types the two stay equal.
		long chunkTimecode = holder.getPacketTimecode();
		
		int type = holder.getType();
		int codec = holder.getCodec();
		
		long videoTimecodeOffset = 0;
		if(type == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if(chunkBreakOnPts)
			chunkTimecode += videoTimecodeOffset;
		
		long endTimecode = timecode + holder.getDuration();
		
		// While codecs are unresolved, every holder is kept. Data holders stay queued without
		// changing the state. An audio or video holder resolves the codecs when the ids needed by
		// the record flags are known, when more than maxSaveHolderSize holders are queued, or when
		// it lies more than waitForCodecTime ms after the first one. For example, with defaults
		// and no audio id, video at 0 ms and then 8001 ms resolves at 8001.
		if(!codecsResolved)
		{
			boolean skip = false;
			if(type == 18)
			{
				result.keepHolder = true;
				skip = true;
			}
			else
			{
				if(firstChunkTimecode == -1)
					firstChunkTimecode = timecode;
				
				if((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					codecsResolved = true;
					result.keepHolder = true;
					// The resolving holder is kept and a flush is requested, so handleHolder
					// replays the whole queue under the resolved state.
					result.flushChunk = true;
	
					skip = true;
				}
				else if((pendingHolderCount > maxSaveHolderSize) || ((timecode - firstChunkTimecode) > waitForCodecTime))
				{
					codecsResolved = true;
					result.keepHolder = true;
					result.flushChunk = true;
	
					skip = true;
				}
				else
				{
					// still waiting for the codecs, hold on to the packet
					result.keepHolder = true;
					skip = true;
				}
			}

			if(skip)
			{
				if(codecsResolved)
				{
					// The chunk type is chosen once, at resolution. An MP3, AAC or AC3 stream with
					// no video id, or a writer that does not record video, gets an audio-only
					// type; otherwise the default of 1 stays.
					if(audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 2;
					}
					else if(audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 3;
					}
					else if(audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 4;
					}
				}
				
				return result;
			}
		}

		// A holder with an unsupported codec returns with neither flag set, so it is neither
		// written nor queued.
		if(type == 8)
		{
			if(!isValidAudioCodec(codec))
				return result;
		}
		else if(type == 9)
		{
			if(!isValidVideoCodec(codec))
				return result;
			
			// MP3 audio-only chunks do not take video
			if(chunkType == 2) {
				logger.warn(String.format(AbstractParser$1.equals(85 + (16 + (85 + 16)), ""), ByteString$2.subSequence("", 33 + (63 + (63 + 33))), getLogPrefix())); 
				return result; 
			}
		}
		
		// The first holder after a break closes out the old chunk. It ends the writer's chunk if
		// one was started, passing this holder's timecode and lastAudioEnd, then clears all
		// per-chunk state.
		if(chunkEndPending || chunkClosePending)
		{
			if(debugLogging)
				logger.info(String.format(AbstractMessageLite$1.startsWith("", 27 + (77 + (77 + 27)), 64), AbstractMessage$2.toString("", 3 * 41), getLogPrefix(), timecode, lastAudioStart));
			
			if(chunkEndPending)
				endChunk(timecode, lastAudioEnd);
			
			lastAudioStart = -1;
			lastAudioEnd = -1;
			
			nextChunkTimecode = -1;

			chunkStartTimecode = -1;
			videoStartTimecode = -1;
			utcStartTimecode = -1;
			
			chunkBreakPending = false;
			
			audioInfoForChunk = null;
			audioInfoSent = false;
			videoInfoForChunk = null;
			videoInfoSent = false;
				
			videoKeyFrameCount = 0;
			audioPacketCount = 0;
			audioRunCount = 0;
			audioDurationSum = 0;
			
			chunkClosePending = false;
			chunkEndPending = false;
		}


		if(chunkStartTimecode == -1)
			chunkStartTimecode = chunkTimecode;
		
		// With valid video, the video start waits for the first video holder in the chunk;
		// otherwise it takes the first holder's time.
		if(videoStartTimecode == -1)
		{
			if(isValidVideoCodec(videoCodecId))
			{
				if(type == 9)
					videoStartTimecode = chunkTimecode;
			}
			else
				videoStartTimecode = chunkTimecode;
		}
		if(utcStartTimecode == -1)
			utcStartTimecode = utcTime;
		
		boolean doBreak = false;

		// Audio Video
		if(isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			if(type == 9)
			{
				// reset audio run count as soon as we have a video packet
				audioRunCount = 0;
				// new video frame, see if we should try to break
				if(chunkBreakPending)
				{
					// While a break is pending, each video holder is kept for the next chunk. A
					// second key frame in that period forces the break at once.
					result.keepHolder = true;
					isKeyFrame = holder.isKey();
				}
				else if(holder.isKey())
				{
					boolean codecConfigChanged = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if(videoCodecInfo != null)
					{						
						if(videoInfoForChunk != null && !videoInfoForChunk.equals(videoCodecInfo))
							codecConfigChanged = true;
						
						if(videoInfoForChunk == null)
							videoInfoForChunk = videoCodecInfo;
					}
					
					if(resetPending)
					{
						codecConfigChanged = true;
						resetPending = false;
					}
						
					videoKeyFrameCount++;
					if(chunkBreakOnPtsManifest && chunkBreakOnPts)
					{
						if(videoKeyFrameCount > 1 && (codecConfigChanged || videoKeyFrameCount > maxChunkKeyCount || (chunkTimecode < videoStartTimecode || (chunkTimecode - videoStartTimecode) >= chunkDurationMinimum)))
						{
							nextChunkTimecode = chunkTimecode;
							chunkBreakPending = true;
							result.keepHolder = true;
						}
					}
					else
					{
						if(videoKeyFrameCount > 1 && (codecConfigChanged || videoKeyFrameCount > maxChunkKeyCount || (timecode < chunkStartTimecode || (chunkTimecode - videoStartTimecode) >= chunkDurationMinimum)))
						{
							nextChunkTimecode = timecode;
							chunkBreakPending = true;
							result.keepHolder = true;
						}
					}
				}
			}
			else if(type == 8)
			{
				audioRunCount++;
				
				// An audio holder's duration is measured from the previous holder's end, so the
				// first one counts as 0. A negative value is replaced by 47 ms.
				long duration = 0;
				if(lastAudioEnd >= 0)
					duration = endTimecode - lastAudioEnd;
				
				if(duration < 0)
					duration = 47;
				audioDurationSum += duration;
				
				if(audioInfoForChunk == null)
					audioInfoForChunk = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEnd = endTimecode;
				lastAudioStart = timecode;
				audioPacketCount++;
			}
			
			// The chunk breaks after 100 audio holders with no video once the chunk's summed audio
			// duration reaches chunkTargetDuration. When a key-frame break is pending, it breaks
			// once audio passes nextChunkTimecode, once the queue exceeds maxSaveHolderSize, or at
			// a second key frame. An audio holder that causes the break is kept.
			if((audioRunCount >= 100 && audioDurationSum >= chunkTargetDuration) || (chunkBreakPending && (lastAudioEnd > nextChunkTimecode || pendingHolderCount > maxSaveHolderSize || isKeyFrame)))					
			{
				doBreak = true;
				if(type == 8)
					result.keepHolder = true;
			}
		}
		// video only
		else if(isValidVideoCodec(videoCodecId))
		{
			if(holder.isKey())
			{
				boolean codecConfigChanged = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if(videoCodecInfo != null)
				{						
					if(videoInfoForChunk != null && !videoInfoForChunk.equals(videoCodecInfo))
						codecConfigChanged = true;
					
					if(videoInfoForChunk == null)
						videoInfoForChunk = videoCodecInfo;
				}
				
				if(resetPending)
				{
					codecConfigChanged = true;
					resetPending = false;
				}
					
				videoKeyFrameCount++;
				if(chunkBreakOnPtsManifest && chunkBreakOnPts)
				{
					if(codecConfigChanged || pendingHolderCount > maxSaveHolderSize || videoKeyFrameCount > maxChunkKeyCount || chunkTimecode < videoStartTimecode || (chunkTimecode - videoStartTimecode) >= chunkDurationMinimum)
					{
						nextChunkTimecode = chunkTimecode;
						chunkBreakPending = true;
						doBreak = true;
						result.keepHolder = true;
					}
				}
				else
				{
					if(codecConfigChanged || pendingHolderCount > maxSaveHolderSize || videoKeyFrameCount > maxChunkKeyCount || (chunkTimecode < chunkStartTimecode || (chunkTimecode - videoStartTimecode) >= chunkDurationMinimum))
					{
						nextChunkTimecode = timecode;
						chunkBreakPending = true;
						doBreak = true;
						result.keepHolder = true;
					}
				}
			}
		}
		// audio only
		else
		{
			boolean codecConfigChanged = false;
			if(resetPending)
			{
				codecConfigChanged = true;
				resetPending = false;
			}

			audioPacketCount++;
			if(codecConfigChanged || pendingHolderCount > maxSaveHolderSize || (audioPacketCount > maxChunkAudioCount || endTimecode < chunkStartTimecode) || isTimecodeStalled(timecode))
			{
				doBreak = true;
				result.keepHolder = true;
			}
		}
		
		if(!result.keepHolder)
		{
			// The writer's chunk is opened only by the first holder actually written, using the
			// start times recorded when the chunk state was set up.
			if(!chunkStarted)
			{
				if(debugLogging)
					logger.info(AbstractParser$1.equals(31 - -40, "") + getLogPrefix() + AbstractMessageLite$1.startsWith("", 1524 / 241, 115)+chunkStartTimecode+AbstractMessage$2.toString("", 55 + (25 + (25 + 55)))+utcStartTimecode);
				
				startChunk(chunkStartTimecode, utcStartTimecode);
				chunkStarted = true;
			}
			
			if(holder.getType() == 8 && audioInfoForChunk == null)
				audioInfoForChunk = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if(audioInfoForChunk != null && !audioInfoSent)
			{						
				chunkWriter.setCodecInfoAudio(audioInfoForChunk);
				audioInfoSent = true;
			}
			
			if(videoInfoForChunk != null && !videoInfoSent)
			{						
				chunkWriter.setCodecInfoVideo(videoInfoForChunk);
				videoInfoSent = true;
			}
			
			// The writer's own record flags can still refuse a holder that passed the handler's
			// flags. Such a holder is dropped, not queued.
			boolean recordHolder = true;
			switch(holder.getType())
			{
			case 8:
				recordHolder = chunkWriter.canRecordAudio();
				break;
			case 9:
				recordHolder = chunkWriter.canRecordVideo();
				break;
			case 18:
				recordHolder = chunkWriter.canRecordData();
				break;
			}
			if(recordHolder)
				addToChunk(holder);
		}
		
		// A break only sets flags. The old chunk is ended when the next holder arrives, and
		// flushChunk makes handleHolder replay the queue.
		if(doBreak)
		{
			if(chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			chunkClosePending = true;
			result.flushChunk = true;
		}
		
		return result;
	}

	/**
	 * True once the holder lies more than chunkTargetDuration ms after the chunk start. For
	 * example, with a chunk starting at 0, a holder at 2001 counts as stalled under the default of
	 * 2000.
	 */
	private final boolean isTimecodeStalled(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkTargetDuration;
	}

	private final void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if(packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}
	
	/**
	 * Falls back to the codec read from packet headers when the publish info gave no id.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		int audioCodec = audioCodecId != -1 ? audioCodecId : fallbackAudioCodec;
		int videoCodec = videoCodecId != -1 ? videoCodecId : fallbackVideoCodec;
			
		chunkWriter.startChunk(chunkType, videoCodec, audioCodec, timecode, utcTimecode);
	}
	
	private final void endChunk(long timecode, long utcEnd)
	{
		chunkWriter.endChunk(timecode, utcEnd);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	
	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum() {
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum) {
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum() {
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum) {
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration() {
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration) {
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Needed before packets are handled, because metadata, chunk-type selection and writing all
	 * call this writer.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugTimecodes) {
		this.debugAacTimecodes = debugTimecodes;
	}

	public boolean isDebugRawPackets() {
		return debugRawPackets;
	}

	public void setDebugRawPackets(boolean debugRawPackets, int rawPacketLimit) {
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = rawPacketLimit;
	}

	public boolean isDebugTossedHolders() {
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders) {
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugTimecodes) {
		this.debugMp3Timecodes = debugTimecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	

	public boolean canRecordAudio() {
		return recordAudio;
	}

	public boolean canRecordVideo() {
		return recordVideo;
	}

	public boolean canRecordData() {
		return recordData;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Zero or less turns sorting off. The value is read on every handlePacket call.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPts) {
		this.chunkBreakOnPts = chunkBreakOnPts;
	}

	public void setChunkBreakOnPTSManifest(boolean chunkBreakOnPtsManifest) {
		this.chunkBreakOnPtsManifest = chunkBreakOnPtsManifest;
	}
	
	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount) {
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Joins the application name, instance name and stream name. Any exception along the chain
	 * yields an empty string.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName()+""
					+ stream.getStreams().getAppInstance().getName()+""
					+ stream.getName();
		}
		catch(Exception e)
		{}
		return streamName;
	}
	
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}

	private final String getLogPrefix()
	{
		return contextString != null ? contextString : "";
	}
	
}
