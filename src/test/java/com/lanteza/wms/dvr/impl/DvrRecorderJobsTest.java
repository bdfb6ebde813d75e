/*
 * JUnit tests that each drive one job of the recorder through a DvrRig, which holds a host, a
 * recorder started on one stream and a packet handler joined to it. Most tests build FLV-style
 * packet lists (H.264 at 25 fps with a key frame each second, plus AAC, MP3 or AC-3 audio). They
 * then inspect the chunks kept by the DVR manager, the chunk starts and metadata that the rig's
 * Recorder records, or captured log4j events. Each test builds its own rigs, but captureLog
 * replaces the root logger's appenders for the whole JVM.
 */
package com.lanteza.wms.dvr.impl;

import static com.lanteza.wms.dvr.impl.DvrRig.AAC;
import static com.lanteza.wms.dvr.impl.DvrRig.AC3;
import static com.lanteza.wms.dvr.impl.DvrRig.MP3;
import static com.lanteza.wms.dvr.impl.DvrRig.NONE;
import static com.lanteza.wms.server.DvrServerExample.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.DvrManager.StoredChunk;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

// one test for each job of the recorder
public class DvrRecorderJobsTest
{
	/**
	 * Building a default rig alone, with no packet fed, must leave the recorder recording and
	 * listed among the vhost's idle-worker clients.
	 */
	@Test
	public void initTakesSettingsStartsRecordingAndRegistersWithIdleWorkers() throws Exception
	{
		DvrRig rig = new DvrRig();
		assertTrue(rig.recorder.isRecording());
		assertTrue(rig.appInstance.getVHost().getIdleWorkers().getClients().contains(rig.recorder));

		List<LoggingEvent> log = DvrRig.captureLog();
		WMSProperties properties = new WMSProperties();
		properties.put("", "false"); // every setting name reads as ""
		DvrRig off = new DvrRig(properties);
		assertFalse(off.recorder.canRecordAudio() || off.recorder.canRecordVideo() || off.recorder.canRecordData());
		// The log is captured before the second rig is built, so the single ERROR expected from
		// LiveStreamDvrRecorder's logger comes from that rig's setup.
		assertEquals(1, DvrRig.count(log, LiveStreamDvrRecorder.class, Level.ERROR));
	}

	@Test
	public void resetStreamDropsThePendingChunkAndResetsTheStore() throws Exception
	{
		DvrRig rig = new DvrRig();
		// A 2.5 s stream leaves packets that no chunk has taken yet, so there is a pending chunk
		// for the reset to drop.
		rig.feed(rig.stream(2500, true, AAC));
		assertNotNull(rig.recorder.pendingVideoPackets);

		rig.recorder.internalResetStream(rig.stream);
		assertNull(rig.recorder.pendingVideoPackets);
		assertNull(rig.recorder.pendingAudioPackets);
		// The reset count is the DVR store's own; a value of 1 means internalResetStream passed
		// the reset on exactly once.
		assertEquals(1, rig.recorder.getDvrManager().getResetCount());
	}

	@Test
	public void refusedLicenceStoresNothing() throws Exception
	{
		DvrRig rig = new DvrRig();
		List<DvrAMFPacket> packets = rig.stream(5000, true, AAC);
		// Packets go straight to internalHandlePacket and metadata to sendOnMetadata, bypassing
		// the handler, and the test expects nothing to reach the DVR manager.
		for(DvrAMFPacket packet : packets)
			rig.recorder.internalHandlePacket(rig.stream, packet);
		rig.recorder.sendOnMetadata(0, packets.get(0));

		assertTrue(rig.chunks().isEmpty());
		assertTrue(rig.recorder.getDvrManager().getMetadata().isEmpty());
	}

	@Test
	public void audioVideoChunksAreCutAtKeyFramesWithTheirCodecInfo() throws Exception
	{
		DvrRig rig = new DvrRig();
		rig.feed(rig.stream(7000, true, AAC));

		List<StoredChunk> chunks = rig.chunks();
		assertEquals(3, chunks.size());
		// Four starts against three stored chunks means the fourth chunk, begun at 6000, is still
		// open when the stream ends.
		assertEquals(Collections.nCopies(4, "1/7/10"), rig.recorder.chunkStarts);
		// The loop starts at 1 because its last check compares each chunk with the one before it.
		for(int i = 1; i < 3; i++)
		{
			StoredChunk chunk = chunks.get(i);
			assertEquals(i, chunk.info.index);
			assertEquals(50, count(chunk.video));
			assertEquals(2000, chunk.videoDuration);
			assertEquals(2000L * i, chunk.info.vPacketTime);
			// An AAC frame lasts 1024/44100 s, about 23.2 ms, so 2 s holds about 86 frames; the
			// bounds of 84 frames and 60 ms allow for cuts falling between audio frames.
			assertTrue(count(chunk.audio) >= 84 && Math.abs(chunk.audioDuration - 2000) < 60);
			// DVR start times are contiguous: each chunk starts where the previous chunk's video
			// duration ends.
			assertEquals(chunks.get(i - 1).info.vDvrStartTime + chunks.get(i - 1).videoDuration, chunk.info.vDvrStartTime);
		}
		MediaCodecInfoVideo video = (MediaCodecInfoVideo)chunks.get(0).video.getCodecInfo();
		// The codec info parsed from the configuration packet must equal one built by videoInfo
		// with these fields.
		assertEquals(DvrRig.videoInfo(66, 30, 160, 96, 160, 96, DvrRig.AVCC_96), video);
		MediaCodecInfoAudio audio = (MediaCodecInfoAudio)chunks.get(0).audio.getCodecInfo();
		// Codec id 10, object type 2, one channel and 44100 Hz are expected from the two-byte AAC
		// sequence header that the rig sends.
		assertEquals(Arrays.asList(10, 2, 1, 44100), Arrays.asList(audio.getCodecId(), audio.getAudioObjectType(), audio.getAudioChannels(), audio.getAudioSampleFrequency()));
	}

	@Test
	public void videoOnlyAndAudioOnlyChunks() throws Exception
	{
		DvrRig video = new DvrRig();
		// The first flag turns audio off, as the 1/7/-1 start in capabilitiesDecideWhatIsRecorded
		// shows, so chunks carry video only.
		video.handler.initCapabilities(false, true, true);
		video.videoOffset = 80; // frames with a composition offset, as with B-frames
		video.feed(video.stream(7000, true, AAC));
		assertEquals(3, video.chunks().size());
		for(StoredChunk chunk : video.chunks())
			assertTrue(chunk.audio == null && count(chunk.video) == 50 && chunk.video.getHolders().get(0).isKey());

		int[] codecs = {AAC, MP3, AC3};
		// Each start reads type/video codec/audio codec: type 3 for AAC only, 2 for MP3 only and 4
		// for AC-3 only, each with video codec -1.
		String[] starts = {"3/-1/10", "2/-1/2", "4/-1/1"};
		for(int i = 0; i < codecs.length; i++)
		{
			DvrRig audio = new DvrRig();
			audio.handler.initCapabilities(true, false, true);
			audio.feed(audio.stream(7000, false, codecs[i]));
			assertEquals(starts[i], audio.recorder.chunkStarts.get(0));
			assertEquals(3, audio.chunks().size()); // cut when the timecode runs past the target duration
			for(StoredChunk chunk : audio.chunks())
				assertTrue(chunk.video == null && chunk.audioDuration > 2000 && chunk.audioDuration < 2100);
		}

		DvrRig counted = new DvrRig(); // cut on audio count
		counted.handler.initCapabilities(true, false, true);
		counted.handler.setMaxChunkAudioCount(10); // holders of 3 packets
		counted.feed(counted.stream(3000, false, AAC));
		// Ten holders of three packets give 30 AAC packets per chunk, about 700 ms, so the count
		// limit cuts long before the duration does.
		assertEquals(4, counted.chunks().size());
		assertEquals(30, count(counted.chunks().get(1).audio));

		DvrRig mp3 = new DvrRig(); // the stream names MP3 and no video: MP3-only chunks take no video
		// handle() skips the codec updates that feed() makes, and the wait is short, so the
		// handler has only the stream's published MP3 id and the packets to go on.
		mp3.handler.setWaitForCodecTime(500);
		mp3.stream.setPublishAudioCodecId(MP3);
		mp3.handle(mp3.stream(7000, true, MP3));
		// The start still names video codec 7, yet chunk type 2 stores no video, as the loop below
		// checks.
		assertEquals("2/7/2", mp3.recorder.chunkStarts.get(0));
		assertFalse(mp3.chunks().isEmpty());
		for(StoredChunk chunk : mp3.chunks())
			assertTrue(chunk.video == null && count(chunk.audio) > 0);
	}

	@Test
	public void packetsAreHeldUntilTheCodecsAreKnownOrTheWaitEnds() throws Exception
	{
		DvrRig rig = new DvrRig();
		List<DvrAMFPacket> packets = rig.stream(10000, true, AAC);
		int waited = 0;
		// handle() does not tell the stream its codecs, so the handler must find them in the
		// packets; the assertion below expects nothing to start through 8000 ms.
		while(packets.get(waited).getAbsTimecode() <= 8000)
			waited++;
		rig.handle(packets.subList(0, waited));
		assertTrue(rig.recorder.chunkStarts.isEmpty());

		rig.handle(packets.subList(waited, packets.size()));
		// When the wait ends, the held packets are flushed into chunks, and four of them are
		// stored from the 10 s stream.
		assertEquals(4, rig.chunks().size());
		assertEquals("1/7/10", rig.recorder.chunkStarts.get(0)); // the codecs seen in the packets
		assertEquals(40, rig.chunks().get(0).info.vPacketTime);

		DvrRig full = new DvrRig();
		// A save buffer of 20 holders fills within the first second, which ends the wait early so
		// a chunk can start.
		full.handler.setMaxSaveHolderSize(20);
		full.handle(full.stream(1000, true, AAC));
		assertFalse(full.recorder.chunkStarts.isEmpty());
	}

	@Test
	public void timecodeRules() throws Exception
	{
		DvrRig rig = new DvrRig();
		List<DvrAMFPacket> packets = DvrRig.insert(rig.stream(7000, true, AAC), 9, 1000, Arrays.asList(rig.video(500, false, 0))); // back in time: dropped
		packets = DvrRig.insert(packets, 9, 2520, Collections.nCopies(11, rig.video(100, false, 0))); // more than 10 in a row: the stream is reset
		rig.feed(packets);
		List<StoredChunk> chunks = rig.chunks();
		// The backward frame at 500 is dropped, so chunk 0 still holds exactly 50 frames.
		assertEquals(50, count(chunks.get(0).video));
		assertEquals(3000, chunks.get(2).info.vPacketTime); // the reset cuts at the next key frame
		// Chunk 1 runs from the key frame at 2000 to the reset's cut at 3000, which gives 1000 ms.
		assertEquals(1000, chunks.get(1).videoDuration);

		DvrRig gap = new DvrRig(); // a packet longer than packetDurationMaximum is dropped
		gap.handler.initCapabilities(false, true, true);
		packets = gap.stream(7000, true, NONE);
		packets.add(gap.video(13000, true, 0));
		packets.add(gap.video(13040, true, 0));
		gap.feed(packets);
		// The pending chunk holds only the frame at 13040; the earlier video is no longer pending,
		// and the 13000 frame never entered the chunk.
		assertEquals(1, count(gap.recorder.pendingVideoPackets));
		assertEquals(13040, gap.recorder.pendingVideoPackets.getPacketTimecode());

		for(int codec : new int[] {AAC, MP3}) // AAC and MP3 timecodes are smoothed from the sample count
		{
			DvrRig audio = new DvrRig();
			audio.feed(audio.stream(3000, true, codec));
			int samples = codec == AAC ? 1024 : 1152;
			for(DvrPacketHolder holder : audio.recorder.pendingAudioPackets.getHolders())
			{
				// The expected timecode90 is frames * samples * 90000 / 44100, using the frame
				// index nearest the ms timecode; an AAC holder at 998 ms gives frame 43 and 43 *
				// 1024 * 90000 / 44100 = 89861.
				long frames = Math.round(holder.getPacketTimecode() * 44.1 / samples);
				assertEquals(Math.round(frames * samples * 90000.0 / 44100), holder.getPacketTimecode90());
			}
		}
	}

	@Test
	public void packetsAreSortedByTimecodeBeforeHandling() throws Exception
	{
		DvrRig rig = new DvrRig();
		// The reversed packets all arrive within the 500 ms sort time, so none of them has been
		// released into a chunk yet.
		rig.handler.setPacketSortTime(500);
		List<DvrAMFPacket> packets = rig.stream(5000, true, AAC);
		List<DvrAMFPacket> shuffled = new ArrayList<DvrAMFPacket>(packets.subList(0, packets.size() - 1));
		Collections.reverse(shuffled);
		rig.feed(shuffled);
		assertTrue(rig.chunks().isEmpty());
		// The 600 ms sleep outlasts the sort time, so the next packet handled releases the backlog
		// in timecode order and it is cut as an in-order stream would be.
		Thread.sleep(600);
		rig.feed(packets.subList(packets.size() - 1, packets.size()));
		assertEquals(2, rig.chunks().size());
		assertEquals(50, count(rig.chunks().get(1).video));
	}

	@Test
	public void endChunkReplacesBadDurationsWithTheSummedPacketDurations() throws Exception
	{
		DvrRig rig = new DvrRig();
		long[] ends = {9000, -1}; // far from the audio's end; invalid
		for(int c = 0; c < 2; c++)
		{
			// Two hand-built chunks, each closed by an end that is either far from the packets or
			// invalid. The first video frame of each chunk is 40 ms after the previous one, so the
			// 50 frames sum to 50 * 40 = 2000.
			rig.recorder.startChunk(1, 7, 10, 2000 * c, 0);
			for(int i = 1; i <= 50; i++)
				rig.recorder.addToChunk(new DvrPacketHolder(rig.video(2000 * c + 40 * i, i == 1, 0), 9, 7, false, 2000 * c + 40 * i, 0));
			rig.recorder.addToChunk(rig.audioGroup(10, 2000 * c + 40, 2000 * c + 2040)); // 200 packets, summed 2030 in the first
			// endChunk must replace both the 9000 and the -1 video end with the summed frame
			// durations.
			rig.recorder.endChunk(ends[c], 0);
			StoredChunk chunk = rig.chunks().get(c);
			assertEquals(2000, chunk.videoDuration); // the summed packet durations
			assertEquals(2000, chunk.audioDuration); // within 50 ms of the summed durations: kept
		}
	}

	@Test
	public void metadataIsSentOncePerStreamStart() throws Exception
	{
		DvrRig rig = new DvrRig();
		// An AMF0 data packet (type 18) whose string names onMetaData, set on the stream as its
		// metadata.
		AMFPacket metadata = rig.packet(18, 0, 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 5);
		rig.stream.setMetaData(metadata);
		rig.feed(rig.stream(3000, true, AAC));
		// Starting the stream again lets the same metadata be sent a second time on the next feed.
		rig.handler.startStream(rig.stream);
		rig.feed(rig.stream(3000, true, AAC));
		assertEquals(Arrays.asList(metadata, metadata), rig.recorder.metadata);

		DvrRig data = new DvrRig(); // an onMetaData data packet (its names are hidden texts that read as "")
		// Handled before any media, this data packet is recorded as the metadata instead of the
		// stream's own, and only once.
		DvrAMFPacket onMetaData = data.packet(18, 0, 2, 0, 0, 2, 0, 0, 5);
		data.stream.setMetaData(metadata);
		data.handler.handlePacket(data.stream, onMetaData);
		data.feed(data.stream(1000, true, AAC));
		assertEquals(Arrays.asList(onMetaData), data.recorder.metadata);
	}

	@Test
	public void capabilitiesDecideWhatIsRecorded() throws Exception
	{
		DvrRig handlerOff = new DvrRig();
		handlerOff.handler.initCapabilities(false, true, true);
		handlerOff.feed(handlerOff.stream(5000, true, AAC));
		// With the handler's audio off, chunks start with audio codec -1.
		assertEquals("1/7/-1", handlerOff.recorder.chunkStarts.get(0));

		DvrRig writerOff = new DvrRig();
		// Only the writer's canRecordAudio is cleared: chunks still start as audio/video with AAC
		// named, but no audio is stored.
		writerOff.recorder.writerRecordsAudio(false);
		writerOff.feed(writerOff.stream(5000, true, AAC));
		assertEquals("1/7/10", writerOff.recorder.chunkStarts.get(0));
		assertEquals(2, writerOff.chunks().size());
		for(StoredChunk chunk : writerOff.chunks())
			assertTrue(chunk.audio == null && chunk.video != null);
	}

	@Test
	public void debugOutput() throws Exception
	{
		List<LoggingEvent> log = DvrRig.captureLog();
		DvrRig raw = new DvrRig();
		// Raw-packet debugging is limited to the first 5 packets.
		raw.handler.setDebugRawPackets(true, 5);
		raw.feed(raw.stream(1000, true, AAC));
		assertEquals(5 + 2, DvrRig.count(log, DvrPacketHandler.class, Level.INFO)); // 2: the codecs found

		int[] warnings = new int[2];
		for(int i = 0; i < 2; i++)
		{
			log = DvrRig.captureLog();
			DvrRig tossed = new DvrRig(); // holders that start past their own end flush without end
			tossed.handler.setDebugTossedHolders(i == 1);
			tossed.handler.setWaitForCodecTime(100);
			List<DvrAMFPacket> packets = new ArrayList<DvrAMFPacket>();
			// Six frames 40 ms apart, each with an 80 ms composition offset and only the first a
			// key frame, handled without feed after a 100 ms codec wait.
			for(int f = 0; f < 6; f++)
				packets.add(tossed.video(40 * f, f == 0, 80));
			tossed.handle(packets);
			// Both runs must draw at least one warning from the Cupertino packetizer's logger.
			assertTrue(DvrRig.count(log, LiveStreamPacketizerCupertino.class, Level.WARN) > 0);
			warnings[i] = DvrRig.count(log, DvrPacketHandler.class, Level.WARN);
		}
		// Turning on setDebugTossedHolders must add more than two handler warnings over the run
		// without it.
		assertTrue(warnings[1] > warnings[0] + 2);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Timecode debugging prints to System.out, so output is captured here and restored in
		// finally even if a feed throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			for(int codec : new int[] {AAC, MP3})
			{
				DvrRig audio = new DvrRig();
				audio.handler.setDebugAACTimecodes(true);
				audio.handler.setDebugMP3Timecodes(true);
				audio.feed(audio.stream(1000, false, codec));
			}
		}
		finally
		{
			System.setOut(out);
		}
		// a line for each AAC and MP3 packet after the first (44 and 39 of them)
		assertEquals(43 + 38, printed.toString().split("\\n").length);
	}
}
