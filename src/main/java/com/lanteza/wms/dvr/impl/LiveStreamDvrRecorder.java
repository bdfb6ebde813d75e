/*
 * Records a live stream into DVR chunks. init reads tuning values from the application properties
 * and copies them into a DvrPacketHandler through applyConfiguration. Incoming packets pass from
 * internalHandlePacket to that handler, which calls back into this object as its chunk writer. In
 * that callback, startChunk creates pending audio (type 8), video (type 9) and data (type 18)
 * holders, addToChunk fills them, and endChunk works out durations, corrects them from summed
 * packet durations when needed, stores them through dvrManager and clears them. Metadata goes
 * straight to dvrManager, and the pending holders are shared state that endChunk and resetStream
 * clear under lock.
 */
package com.lanteza.wms.dvr.impl;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Packet handling and metadata are both gated on licenseHolder being valid, and each accepted call
 * refreshes the activity time through touch.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass	= LiveStreamDvrRecorder.class;
	/**
	 * Gates the extra per-call info logging in sendOnMetadata and startChunk.
	 */
	private static boolean debugLogging = false;

	/**
	 * Zero means every stored chunk is logged; otherwise only the first logChunkLimit chunks since
	 * the last resetStream are logged.
	 */
	private int logChunkLimit = 10;
	/**
	 * These defaults are passed to the packet handler unchanged, and each can be overridden by an
	 * integer property in init.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	/**
	 * 60000; a chunk duration above this counts as a chunk break in endChunk.
	 */
	private int maxChunkDuration = 60*1000;
	/**
	 * Largest allowed gap between the audio end time and the video end timecode before endChunk
	 * treats the chunk as broken.
	 */
	private int maxTimecodeDrift = 500;
	/**
	 * A negative value allows unlimited duration corrections, and zero allows none.
	 */
	private int maxAdjustments = 30;
	/**
	 * Counts corrections that actually changed a duration; resetStream does not clear it, so the
	 * cap applies over the recorder's lifetime.
	 */
	private int adjustmentCount = 0;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	/**
	 * Passed to the handler, and logged at init only when it is positive.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh instance in internalResetStream, which drops whatever that handler had
	 * buffered.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	
	private int chunkLogCount = 0;
	/**
	 * The handler writes chunks back into this recorder through the IDvrPacketWriter methods
	 * below.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Null between chunks; startChunk creates them, and endChunk and resetStream set them back to
	 * null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	/**
	 * Makes logCodecInfo run for the first ended chunk only; resetStream does not set it back.
	 */
	private boolean firstChunk = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPTS = true;
	private boolean chunkBreakOnPTSManifest = false;
    
	public LiveStreamDvrRecorder() throws LicensingException{}
	
	@Override
	public void init(String uniqueId, String recorderName, IApplicationInstance appInstance,DvrRecorderItem recorderItem){
		super.init(uniqueId,recorderName, appInstance, recorderItem);
        
        WMSProperties props = getProperties();
        // Each read falls back to the field's current value, so a missing property keeps the
        // default above.
        logChunkLimit = props.getPropertyInt(CodedInputStream$1.split(999 / 186, ""), logChunkLimit);
        packetSortTime = props.getPropertyInt(CodedInputStream$1.split(59 + (79 + (79 + 59)), ""), packetSortTime);
        chunkDurationMinimum = props.getPropertyInt(ByteString$2.subSequence("", 104 + (44 + 104 + 44)), chunkDurationMinimum);
        packetDurationMaximum = props.getPropertyInt(ByteString$2.subSequence("", 41 - 62), packetDurationMaximum);
        chunkTargetDuration = props.getPropertyInt(ByteString$2.subSequence("", 36 - -45), chunkTargetDuration);
        waitForCodecTime = props.getPropertyInt(AbstractMessage$2.toString("", 589 / 168), waitForCodecTime);
        maxSaveHolderSize = props.getPropertyInt(CodedInputStream$1.split(13 * 37, ""), maxSaveHolderSize);
        maxChunkAudioCount = props.getPropertyInt(AbstractParser$1.equals(21 * 29, ""), maxChunkAudioCount);
        maxChunkDuration = props.getPropertyInt(AbstractMessageLite$1.startsWith("", 50 - 53, 13), maxChunkDuration);
        maxTimecodeDrift = props.getPropertyInt(CodedInputStream$1.split(55 * 41, ""), maxTimecodeDrift);
        maxAdjustments = props.getPropertyInt(AbstractParser$1.equals(59 + (28 + (59 + 28)), ""), maxAdjustments);
       
        // The flags live in the base class, and the canRecord accessors used later read them.
        super.canRecordAudio = props.getPropertyBoolean(AbstractParser$1.equals(98 + 80, ""), canRecordAudio);
        super.canRecordVideo = props.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 34 - -18, 119), canRecordVideo);
        super.canRecordData = props.getPropertyBoolean(ByteString$2.subSequence("", 66 - 17), canRecordData);
        // Only logs an error; init carries on with both media types disabled.
        if(!canRecordAudio && !canRecordVideo)
        		WMSLoggerFactory.getLogger(logClass).error(String.format(ByteString$2.subSequence("", 1158 / 172), getContextStr()));
        
        // When a match string is set, raw-packet debugging stays on only for stream ids that
        // matchesPattern accepts.
        String debugStreamNameMatch =  props.getPropertyStr(AbstractMessage$2.toString("", 111 + (111 + 18) + 18),null);
        debugRawPackets = props.getPropertyBoolean(AbstractParser$1.equals(43 + (54 + 43) + 54, ""), debugRawPackets);
        if(debugRawPackets && StringUtils.isNotEmpty(debugStreamNameMatch))
        		debugRawPackets = matchesPattern(uniqueId, debugStreamNameMatch);

        debugRawPacketLimit = props.getPropertyInt(AbstractMessageLite$1.startsWith("", 70 + (44 + (70 + 44)), 88), debugRawPacketLimit);
        debugTossedHolders = props.getPropertyBoolean(AbstractMessage$2.toString("", 62 + (35 + 62) + 35), debugTossedHolders);
		
        chunkBreakOnPTS = props.getPropertyBoolean(AbstractMessage$2.toString("", 29 + 25), chunkBreakOnPTS);
		// The second read uses the first result as its default, so the second property wins when
		// both are set.
		chunkBreakOnPTS = props.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 66 + 72, 91), chunkBreakOnPTS);
		
		chunkBreakOnPTSManifest = super.properties.getPropertyBoolean(AbstractMessageLite$1.startsWith("", -56 - 2, 122), chunkBreakOnPTSManifest);
		
		audioGroupCount = props.getPropertyInt(CodedInputStream$1.split(14 - -13, ""), audioGroupCount);

        // Runs before startRecording, so the handler is configured before any packet can arrive.
        applyConfiguration();
        
		// start recording
        if(shouldStartRecordingOnStartup())
        		startRecording();
        
        // Registers this recorder with the virtual host's idle workers.
        super.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
        
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        if(packetSortTime > 0)
        		logger.info(AbstractParser$1.equals(76 + (48 + 76) + 48, "")+getContextStr()+CodedInputStream$1.split(38 + (38 + 23 + 23), "")+packetSortTime+ByteString$2.subSequence("", 25 + (45 + (45 + 25))));
        logger.info(AbstractMessage$2.toString("", 79 + 126)+getContextStr()+ByteString$2.subSequence("", -24 - -54)+chunkTargetDuration+AbstractMessageLite$1.startsWith("", 295 / 90, 110));
        logger.info(CodedInputStream$1.split(335 / 85, "")+getContextStr()+CodedInputStream$1.split(71 + 24, "")+waitForCodecTime+ByteString$2.subSequence("", 47 * 35));
        logger.info(AbstractParser$1.equals(49 * 25, "")+getContextStr()+CodedInputStream$1.split(97 + (61 + (97 + 61)), "")+canRecordAudio());
        logger.info(AbstractMessage$2.toString("", 30 + (83 + (83 + 30)))+getContextStr()+AbstractMessageLite$1.startsWith("", 594 / 156, 3)+canRecordVideo());
        logger.info(AbstractMessage$2.toString("", 35 - 22)+getContextStr()+AbstractMessage$2.toString("", 34 - 35)+canRecordData());
	}

    /**
     * An empty pattern matches everything. Otherwise the id must equal the pattern exactly or
     * match it as a regular expression, so "cam.*" accepts "cam1". An invalid expression throws
     * inside matches, which is caught, and gives false.
     */
    private final boolean matchesPattern(String uniqueId, String debugStreamNameMatch)
	{
    	if(StringUtils.isEmpty(debugStreamNameMatch))
    		return true;
    	
    	if(debugStreamNameMatch.equals(uniqueId))
    		return true;
    	
    	try
    	{
	    	if(uniqueId.matches(debugStreamNameMatch))
	    		return true;
    	}
    	catch(Exception e) {}

    	return false;
	}

    
	/**
	 * Called from init and again after internalResetStream creates a new handler, so a replacement
	 * handler gets the same settings as the first one.
	 */
	private final void applyConfiguration()
    {
    	try
    	{
	    	packetHandler.setChunkWriter(chunkWriter);
	    	packetHandler.setAudioGroupCount(audioGroupCount);
	    	packetHandler.setWaitForCodecTime(waitForCodecTime);
	    	packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
	    	packetHandler.setChunkTargetDuration(chunkTargetDuration);
	    	packetHandler.setPacketDurationMaximum(packetDurationMaximum);
	    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
	    	packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
	    	packetHandler.setPacketSortTime(packetSortTime);
	    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	    	packetHandler.setChunkBreakOnPTSManifest(chunkBreakOnPTSManifest);
	    	// Uses the flags as finally set in init, after the properties override them.
	    	packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
	    	packetHandler.setContextString(getContextStr());
	    	packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
	    	packetHandler.setDebugTossedHolders(debugTossedHolders);
    	}
    	catch(WMSException e){}
    }

	/**
	 * Logs the stream context and hands the stream to the current handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
    	try
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		logger.info(ByteString$2.subSequence("", 1397 / 224)+stream.getContextStr()+"");
        	packetHandler.startStream(stream);
    	}
    	catch(WMSException e){}
	}

	/**
	 * A new handler is built and configured before resetStream clears the pending holders, so no
	 * packet reaches an unconfigured handler through this path.
	 */
	public void internalResetStream(IMediaStream stream)
    {
    	try
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		logger.info(CodedInputStream$1.split(74 - 19, "")+stream.getContextStr()+"");
    		packetHandler = new DvrPacketHandler();
    		applyConfiguration();
    		resetStream();
    	}
    	catch(WMSException e){}
    }
	
	/**
	 * Runs under lock so it cannot interleave with endChunk's store-and-clear. Resetting
	 * chunkLogCount lets logChunkLimit apply afresh to the new stream.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			chunkLogCount = 0;
			if(dvrManager != null)
				dvrManager.resetStream();
		}
	}

	/**
	 * Packets are dropped silently while the license is invalid. Otherwise touch records the
	 * wall-clock time before the handler processes the packet, and handler errors are logged
	 * instead of passed on.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
    	try
    	{
			if(licenseHolder == null || !licenseHolder.isValid())
				return;

    		touch(System.currentTimeMillis());
    		packetHandler.handlePacket(stream, amfPacket);
    	}
    	catch(WMSException e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error("internalHandlePacket: "+getContextStr(), e);
    	}
	}
	
	@Override
	public void sendOnMetadata(long timecode,AMFPacket amfPacket)
	{
		if(licenseHolder == null || !licenseHolder.isValid())
			return;

		// touch runs before the null check, so even a null metadata packet counts as activity.
		long nowSystemTimecode = System.currentTimeMillis();
		touch(nowSystemTimecode);
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(AbstractMessageLite$1.startsWith("", 53 * 61, 8)+timecode+AbstractMessage$2.toString("", 10 + (10 + (10 + 10)))+amfPacket);
		
		if(amfPacket == null)
			return;

		synchronized(lock)
		{
			if(dvrManager != null)
			{
				// Recording can start lazily here when metadata arrives on a recorder that should
				// record from startup but is not yet recording.
				if(!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if(isRecording())
					dvrManager.storeOnMetadata(timecode, nowSystemTimecode, amfPacket);
			}
		}
	}

	/**
	 * Only null holders are created, so a holder left from an earlier chunk keeps its packets. All
	 * new holders share one wall-clock UTC stamp, and only the audio and video holders get a codec
	 * here.
	 */
	@Override
	public void startChunk(int videoTrackId, int videoCodec, int audioCodec, long timecode, long nowSystemTimecode)
	{
		try
		{
			long nowTimecode = System.currentTimeMillis();
			if(debugLogging)
				WMSLoggerFactory.getLogger(logClass).info(CodedInputStream$1.split(81 + (3 + (81 + 3)), "")+timecode+AbstractParser$1.equals(105 + (20 + 105) + 20, "")+recordingStreamName+ByteString$2.subSequence("", 39 * 43)+videoCodec+CodedInputStream$1.split(1569 / 244, "")+audioCodec);	
			
			if(pendingAudioPackets == null)
			{
				pendingAudioPackets = new DvrPacketHolder();
				pendingAudioPackets.setUtcTimecode(nowTimecode);
				pendingAudioPackets.setType(8);
				pendingAudioPackets.setCodec(audioCodec);
			}
			if(pendingVideoPackets == null)
			{
				pendingVideoPackets = new DvrPacketHolder();
				pendingVideoPackets.setUtcTimecode(nowTimecode);
				pendingVideoPackets.setType(9);
				pendingVideoPackets.setCodec(videoCodec);
			}
			if(pendingDataPackets == null)
			{
				pendingDataPackets = new DvrPacketHolder();
				pendingDataPackets.setUtcTimecode(nowTimecode);
				pendingDataPackets.setType(18);
			}
		}
		catch(WMSException e){}
	}
	
    /**
     * A codec value of -1 marks a missing holder or track. Named codec strings are built only for
     * video codecs 7 or 12 and for audio with codec info. Otherwise the title uses a fallback
     * label plus the codec number.
     */
    private final void logCodecInfo(DvrPacketHolder pendingAudioPackets,DvrPacketHolder pendingVideoPackets)
    {
    	int streamAudioCodec = -1;
		MediaCodecInfoAudio codecInfoAudio = null;
		int streamVideoCodec = -1;
		MediaCodecInfoVideo codecInfoVideo = null;
		if(pendingAudioPackets != null)
		{
			streamAudioCodec = pendingAudioPackets.getCodec();
			codecInfoAudio = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}
		if(pendingVideoPackets != null)
		{
			streamVideoCodec = pendingVideoPackets.getCodec();
			codecInfoVideo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}
    	
 		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String title = ByteString$2.subSequence("", 512 / 78)+getContextStr()+"";
		String videoTitle = title;
		String videoCodecsStr = null;
		String audioTitle = title;
		String audioCodecsStr = null;
		
		String videoCodecInfoStr = codecInfoVideo==null?"":AbstractMessage$2.toString("", 56 - -52)+codecInfoVideo.toString();
		String audioCodecInfoStr = codecInfoAudio==null?"":ByteString$2.subSequence("", 105 + (44 + (105 + 44)))+codecInfoAudio.toString();
		
		if(streamVideoCodec == -1)
		{
			videoTitle += AbstractMessageLite$1.startsWith("", -18 - 22, 65);
			videoCodecsStr = "";
			videoCodecInfoStr = "";
		}
		else
		{
			if((streamVideoCodec == 7 || streamVideoCodec == 12) && codecInfoVideo != null)
				videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
				
			if(videoCodecsStr == null)
				videoCodecsStr = ByteString$2.subSequence("", 51 * 35)+streamVideoCodec;
			
			videoTitle += ""+videoCodecsStr+"";
		}
			
		if(streamAudioCodec == -1)
		{
			audioTitle += CodedInputStream$1.split(14 + (111 + (14 + 111)), "");
			audioCodecsStr = "";
			audioCodecInfoStr = "";
		}
		else
		{
			if(codecInfoAudio != null)
				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
			
			if(audioCodecsStr == null)
				audioCodecsStr = AbstractParser$1.equals(24 + 107, "")+streamAudioCodec;
			
			audioTitle += ""+audioCodecsStr+"";
		}

		// Video codec 7 and audio codecs 10 and 2 get their codec-info text appended to the info
		// line, and other codecs log the title only.
		if(streamVideoCodec == 7)
			logger.info(videoTitle+ByteString$2.subSequence("", 27 + 78)+videoCodecInfoStr);
		else
			logger.info(videoTitle);
			
		if(streamAudioCodec == 10)
			logger.info(audioTitle+AbstractMessage$2.toString("", 27 + (24 + (27 + 24)))+audioCodecInfoStr);
		else if(streamAudioCodec == 2)
			logger.info(audioTitle+AbstractParser$1.equals(52 + 26 + 26 + 52, "")+audioCodecInfoStr);
		else
			logger.info(audioTitle);

		// Codec-specific warnings: audio codec 2 whose object type is not 34, audio codec 10 with
		// more than 2 channels or above 48000 Hz, and video codec 7 with profile above 77 or level
		// above 31.
		if(streamAudioCodec == 2 && codecInfoAudio != null && codecInfoAudio.getAudioObjectType() != 34)
			logger.warn(audioTitle+ByteString$2.subSequence("", 36 + (36 + 22 + 22)));

		if(streamAudioCodec == 10 && codecInfoAudio != null && (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000))
			logger.warn(audioTitle+CodedInputStream$1.split(9 * 19, "")+audioCodecInfoStr);

		if(streamVideoCodec == 7 && codecInfoVideo != null && (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31))
			logger.warn(videoTitle+AbstractMessageLite$1.startsWith("", 298 / 96, 24)+videoCodecInfoStr);

		if(streamVideoCodec != -1 && streamVideoCodec != 7)
			logger.warn(videoTitle+AbstractMessageLite$1.startsWith("", 37 * 21, 89)+videoCodecInfoStr);

		if(streamAudioCodec != -1 && streamAudioCodec != 10 && streamAudioCodec != 2)
			logger.warn(audioTitle+AbstractMessage$2.toString("", 118 + (56 + (118 + 56)))+audioCodecInfoStr);

		// Only one missing-track warning is logged, and missing audio takes precedence over
		// missing video.
		if(streamAudioCodec == -1)
			logger.warn(audioTitle+ByteString$2.subSequence("", 886 / 135));
		else if(streamVideoCodec == -1)
			logger.warn(videoTitle+AbstractMessage$2.toString("", 69 + 6));
    }

	/**
	 * Codec logging happens outside the lock. The audio end time is computed before the lock as
	 * the audio holder's start plus its duration.
	 */
	@Override
	public void endChunk(long timecode,long nowSystemTimecode)
	{
		if(firstChunk)
		{
			logCodecInfo(pendingAudioPackets,pendingVideoPackets);
			firstChunk = false;
		}
		
		long pendingAudioEndTime = getPacketEndTime(nowSystemTimecode, pendingAudioPackets);

		synchronized(lock)
		{
			DvrPacketHolder audioPayload = null;
			DvrPacketHolder videoPayload = null;
			DvrPacketHolder dataPayload = null;
			int audioDuration = -1;
			int videoDuration = -1;
			int dataDuration = -1;

			// A holder that exists but has no packets is treated the same as an absent one, and
			// its duration stays -1.
			boolean hasVideoPendingPackets = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudioPendingPackets = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasDataPendingPackets = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
			// When dvrManager is null nothing is stored, but the holders are still cleared below.
			if(dvrManager != null)
			{
				if(hasVideoPendingPackets)
				{
					videoPayload = pendingVideoPackets;
					// The duration is the chunk end timecode minus the holder's first packet
					// timecode. For example, start 10000 and timecode 12000 give 2000.
					videoDuration = (int)(timecode - pendingVideoPackets.getPacketTimecode());
					boolean chunkBreak = false;
					// A break is flagged for a negative end, a non-positive or overlong duration,
					// an invalid audio end, or audio/video drift. For example, audio end 12600
					// against timecode 12000 is 600 apart, which exceeds the default 500.
					if(timecode < 0 || videoDuration <= 0)
						chunkBreak = true;
					else if(videoDuration > maxChunkDuration)
						chunkBreak = true;
					else if(hasAudioPendingPackets && pendingAudioEndTime < 0)
						chunkBreak = true;
					else if(hasAudioPendingPackets && Math.abs(pendingAudioEndTime - timecode) > maxTimecodeDrift)
						chunkBreak = true;

					// Correction is attempted only while the adjustment cap allows it, and the
					// counter grows only when adjustTimecode returns a different value.
					if(chunkBreak && canAdjustTimecode())
					{
						int videoDurationTmp = videoDuration;
						videoDuration = adjustTimecode(pendingVideoPackets,videoDuration);
						if(videoDuration != videoDurationTmp)
						{
							adjustmentCount++;
							String msg = AbstractParser$1.equals(-28 + 100, "");
							WMSLoggerFactory.getLogger(logClass).warn(String.format(msg, AbstractMessage$2.toString("", 111 + (47 + (111 + 47))),getContextStr(),videoDurationTmp,videoDuration));
						}
					}
				}
				if(hasAudioPendingPackets)
				{
					audioPayload = pendingAudioPackets;
					// Audio duration runs from the holder start to its computed end time, not to
					// the chunk timecode passed in.
					audioDuration = (int)(pendingAudioEndTime - pendingAudioPackets.getPacketTimecode());
					boolean chunkBreak = false;
					if(pendingAudioEndTime < 0 || audioDuration <= 0)
						chunkBreak = true;
					else if(audioDuration > maxChunkDuration)
						chunkBreak = true;
					else if(hasVideoPendingPackets && timecode < 0)
						chunkBreak = true;
					else if(hasVideoPendingPackets && Math.abs(pendingAudioEndTime - timecode) > maxTimecodeDrift)
						chunkBreak = true;
					
					if(chunkBreak && canAdjustTimecode())
					{
						int audioDurationTmp = audioDuration;
						audioDuration = adjustTimecode(pendingAudioPackets,audioDuration);
						if(audioDuration != audioDurationTmp)
						{
							adjustmentCount++;
							String msg = AbstractMessageLite$1.startsWith("", 971 / 167, 72);
							WMSLoggerFactory.getLogger(logClass).warn(String.format(msg, AbstractMessageLite$1.startsWith("", 17 + (17 + 34) + 34, 126),getContextStr(),audioDurationTmp,audioDuration));
						}
					}
				}

				// Data has no duration of its own, so it borrows the video duration, or the audio
				// duration when there is no video, and otherwise stays -1.
				if(hasDataPendingPackets)
				{
					dataPayload	= pendingDataPackets;
					if(hasVideoPendingPackets)
						dataDuration = videoDuration;
					else if(hasAudioPendingPackets)
						dataDuration = audioDuration;
				}
				
				// While not recording or while paused, the chunk is built but discarded when the
				// holders are cleared below.
				if(isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo dvrChunkStorageInfo = dvrManager.storeChunks(
					videoDuration, videoPayload, 
					audioDuration, audioPayload, 
					dataDuration, dataPayload);
					
					// A negative index from storeChunks is logged with the packet counts and
					// durations instead of the storage times.
					if(dvrChunkStorageInfo.index < 0)
					{
						String msg = CodedInputStream$1.split(983 / 231, "");
						WMSLoggerFactory.getLogger(logClass).info(String.format(msg, ByteString$2.subSequence("", 735 / 186), getContextStr(), audioPayload == null ? 0 : audioPayload.getPacketCount(), videoPayload == null ? 0 : videoPayload.getPacketCount(), dataPayload == null ? 0 : dataPayload.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
					else
					{
						if(logChunkLimit == 0 || chunkLogCount < logChunkLimit)
						{
							chunkLogCount++;
							String msg = CodedInputStream$1.split(42 - -38, "");
							WMSLoggerFactory.getLogger(logClass).info(String.format(msg, AbstractMessage$2.toString("", 29 * 51), getContextStr(), dvrChunkStorageInfo.index, audioPayload == null ? 0 : audioPayload.getPacketCount(), videoPayload == null ? 0 : videoPayload.getPacketCount(), dataPayload == null ? 0 : dataPayload.getPacketCount(), audioDuration, videoDuration, dataDuration, dvrChunkStorageInfo.aDvrStartTime, dvrChunkStorageInfo.vDvrStartTime, dvrChunkStorageInfo.dDvrStartTime, dvrChunkStorageInfo.aPacketTime, dvrChunkStorageInfo.vPacketTime, dvrChunkStorageInfo.dPacketTime));
						}
					}
				}
			}

			// Clearing happens whether or not anything was stored, so the next startChunk always
			// starts with empty holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * With the default cap of 30, corrections are allowed while adjustmentCount is 0 to 29. A
	 * value of -1 allows any number, and 0 allows none.
	 */
	private final boolean canAdjustTimecode()
	{
		try
		{
			return maxAdjustments < 0 || adjustmentCount < maxAdjustments;
		}
		catch(WMSException e){}
		
		return false;
	}

	// uses the summed packet durations unless they are within 50 ms of the given duration
	private final int adjustTimecode(DvrPacketHolder pendingPackets, int duration)
	{
		// For example, a duration of 2000 with summed packets of 1970 differs by 30 and keeps
		// 2000, while summed packets of 1900 return 1900.
		int adjustedDuration = getTotalDuration(pendingPackets);		
		if(Math.abs(duration - adjustedDuration) <= 50)
			adjustedDuration = duration;
		return adjustedDuration;
	}
	
	/**
	 * Recurses through grouped holders and adds up only the durations of leaf holders; a group's
	 * own duration is not counted.
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if(holder.isGroup())
		{
			for(DvrPacketHolder dvrPacketHolder : holder.getHolders())
				duration += getTotalDuration(dvrPacketHolder);
		}
		else
		{
			duration += holder.getDuration();
		}
		return duration;
	}

	/**
	 * Relies on startChunk having already created the pending holder for the packet's type.
	 * Packets of other types are ignored.
	 */
	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		try
		{
			long timecode = packetHolder.getPacketTimecode();
			long timecode90 = packetHolder.getPacketTimecode90();
			long fixedTimecode = -1;
					
		    if(packetHolder.getType() == 8)
		    {
	    		// The first codec info and the first codec seen are kept, and later audio packets
	    		// do not replace them.
	    		if(pendingAudioPackets.getCodecInfo() == null)
	        	{
	    			pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
	        	}

	        	if(pendingAudioPackets.getCodec() == -1)
	        	{
	        		pendingAudioPackets.setCodec(packetHolder.getCodec());
	        	}
	        	
	        	// A timecode of 0 is treated as unset, so the first nonzero timecode becomes the
	        	// holder's start.
	        	if(pendingAudioPackets.getPacketTimecode() == -1)
	        	{
	        		if(timecode != 0)
	        			pendingAudioPackets.setPacketTimecode(timecode);
	        	}
	        	
	        	if(pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
	        	{
	        		pendingAudioPackets.setPacketTimecode90(timecode90);
	        		
	        		// timecode90 is compared at 90 ticks per timecode unit. For timecode 1000 and
	        		// timecode90 90200 the gap is 200, and 90200/90 rounds to 1002, which is
	        		// within 3, so both the holder and the packet take 1002. With timecode90 90450
	        		// the rounded value 1005 is 5 away, so the correction is dropped.
	        		if(Math.abs(timecode*90-timecode90) > 90)
	        		{
		        		fixedTimecode = Math.round((timecode90/90.0));

		        		//if timecode was more than 3ms off of predicted value, then assume
		        		//we couldnt find a valid value anywhere and just run with parent
		        		if(Math.abs(timecode-fixedTimecode) > 3)
		        			fixedTimecode = -1;
		        		else
		        		{
		        			pendingAudioPackets.setPacketTimecode(fixedTimecode);
		        			packetHolder.setPacketTimecode(fixedTimecode);
		        		}
	        		}
	        	}
	        	
	        	appendHolder(packetHolder,pendingAudioPackets);
	        	
	        	// Written again after the append, so the corrected value is the holder's start
	        	// once the packet has been added.
	        	if(fixedTimecode != -1)
	        		pendingAudioPackets.setPacketTimecode(fixedTimecode);
		    }
		    else if(packetHolder.getType() == 9)
		    {
		    	// Codec-config video packets are not stored. They only replace the holder's codec
		    	// info, with the latest one winning, unlike audio, and fill the codec if it is
		    	// unset.
		    	boolean isVideoCodecConfig = packetHolder.isCodecConfig();
    	    	if(this.pendingVideoPackets.getPacketTimecode() == -1)
    	    	{
    	    		if(timecode != 0)
    	    			this.pendingVideoPackets.setPacketTimecode(timecode);
    	    	}

    	    	if(this.pendingVideoPackets.getPacketTimecode90() == -1)
    	    	{
    	    		if(timecode90 != 0)
    	    			pendingVideoPackets.setPacketTimecode90(timecode90);
    	    	}

    			if(isVideoCodecConfig)
	        	{
	        		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
	        		this.pendingVideoPackets.setCodecInfo(codecInfo);
	        		if(pendingVideoPackets.getCodec() == -1)
	        			pendingVideoPackets.setCodec(packetHolder.getCodec());
	        	}
    			else
    			{
    				appendHolder(packetHolder,pendingVideoPackets);
    			}
		    }
		    else if(packetHolder.getType() == 18)
		    {
		    	// Data packets are kept only once their timecode reaches the start of the audio or
		    	// the video holder. Data arriving before either track has a start is dropped.
		    	boolean isPastMediaStart = false;
		    	
		    	if(pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0)
		    	{
		    		if(timecode >= pendingAudioPackets.getPacketTimecode())
		    			isPastMediaStart = true;
		    	}
		    	if(pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0)
		    	{
		    		if(timecode >= pendingVideoPackets.getPacketTimecode())
		    			isPastMediaStart = true;
		    	}
		    	
		    	// add the data packet only once it is past the audio or video start
		    	if(isPastMediaStart)
		    	{
		        	if(pendingDataPackets.getPacketTimecode() == -1)
			        {
			        	if(timecode != 0)
			        		pendingDataPackets.setPacketTimecode(timecode);
			        }
		        	
		        	if(pendingDataPackets.getPacketTimecode90() == -1)
		        	{
		        		if(timecode90 != 0)
		        			pendingDataPackets.setPacketTimecode90(timecode90);
		        	}

		        	appendHolder(packetHolder,pendingDataPackets);
		    	}
		    }
		}
		catch(WMSException e){}
	}
    
    /**
     * A group holder is flattened one level, so its children are added individually and the group
     * itself is not. A group with a null list adds nothing.
     */
    private final void appendHolder(DvrPacketHolder fromHolder,DvrPacketHolder toHolder)
	{
		try
		{
			if(fromHolder.isGroup())
			{
				List<DvrPacketHolder> holderList = fromHolder.getHolders();
				if(holderList != null)
				{
					for(DvrPacketHolder holder : holderList)
					{
						toHolder.addHolder(holder);
					}
				}
			}
			else
			{
				toHolder.addHolder(fromHolder);
			}
		}
		catch(WMSException e){}
	}

	/**
	 * Codec info that arrives between chunks, while no audio holder exists, is not kept, though it
	 * still counts as activity.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());
		
		if(pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfo);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		
		if(pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfo);
	}


    /**
     * Returns the holder's first packet timecode plus its duration. For example, start 10000 with
     * duration 2010 gives 12010.
     */
    private final long getPacketEndTime(long timecode, DvrPacketHolder pendingPacket)
    {
    	try
    	{
	    	return pendingPacket.getPacketTimecode()+pendingPacket.getDuration();
    	}
    	catch(WMSException e){}
    	
    	return 0;
    }
    
    /**
     * Exposes the same holder that internalHandlePacket and sendOnMetadata check, so validity
     * changes made through it take effect on the next packet.
     */
    public LicenseHolder getLicenseHolder()
    {
    	return licenseHolder;
    }
}
