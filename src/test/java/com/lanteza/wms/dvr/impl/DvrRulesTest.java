/*
 * JUnit tests, each on a fresh DvrRig, that pin down the rules chunking rests on. They check where
 * cuts fall after a configuration change or a run of backward timecodes, and how audio is grouped.
 * They also check what codec info is read from MP3 and AC-3 frame headers, and how nested holders
 * add up counts and durations.
 */
package com.lanteza.wms.dvr.impl;

import static com.lanteza.wms.dvr.impl.DvrRig.AAC;
import static com.lanteza.wms.dvr.impl.DvrRig.AC3;
import static com.lanteza.wms.dvr.impl.DvrRig.MP3;
import static com.lanteza.wms.server.DvrServerExample.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.stream.livedvr.DvrManager.StoredChunk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// the rules the recorder's jobs rest on
public class DvrRulesTest
{
	@Test
	public void aVideoConfigChangeCutsAtTheNextKeyFrame() throws Exception
	{
		DvrRig rig = new DvrRig();
		// A new configuration at 2530, inside the second chunk, forces a cut at the next key
		// frame, which is 3000.
		rig.feed(DvrRig.insert(rig.stream(7000, true, AAC), 9, 2520, Arrays.asList(rig.videoConfig(2530, DvrRig.AVCC_90))));
		List<StoredChunk> chunks = rig.chunks();
		assertEquals(1000, chunks.get(1).videoDuration); // cut at 3000, short of chunkDurationMinimum
		assertEquals(25, count(chunks.get(1).video));
		// The third chunk carries the new record's info: profile 77, level 11, coded at 160x96 but
		// displayed at 160x90.
		assertEquals(DvrRig.videoInfo(77, 11, 160, 96, 160, 90, DvrRig.AVCC_90), chunks.get(2).video.getCodecInfo());
	}

	@Test
	public void audioIsHandledInGroupsOfAudioGroupCount() throws Exception
	{
		DvrRig rig = new DvrRig();
		// A chunk can take only whole groups of four holders, so each chunk's audio packet count
		// is a multiple of 4.
		rig.handler.setAudioGroupCount(4);
		rig.feed(rig.stream(7000, true, AAC));
		assertEquals(3, rig.chunks().size());
		for(StoredChunk chunk : rig.chunks())
			assertEquals(0, count(chunk.audio) % 4);
	}

	@Test
	public void backwardsAudioIsDroppedAndMoreThanTenResetTheStream() throws Exception
	{
		DvrRig rig = new DvrRig();
		List<DvrAMFPacket> packets = DvrRig.insert(rig.stream(7000, true, AAC), 8, 1022, Arrays.asList(rig.audio(AAC, 500, false)));
		// One backward packet after 1022 is dropped; eleven after 2508 exceed the limit of ten in
		// a row and reset the stream.
		packets = DvrRig.insert(packets, 8, 2508, Collections.nCopies(11, rig.audio(AAC, 100, false)));
		rig.feed(packets);
		assertEquals(87, count(rig.chunks().get(0).audio));
		// The reset moves the third chunk's first video packet to the next key frame, 3000.
		assertEquals(3000, rig.chunks().get(2).info.vPacketTime);
	}

	@Test
	public void mp3AndAc3CodecInfoFromTheirFrameHeaders() throws Exception
	{
		int[] codecs = {MP3, AC3};
		// Codec id, object type, channels and sample rate expected for each codec, with the config
		// bytes expected for each in configs.
		List<List<Integer>> values = Arrays.asList(Arrays.asList(2, 34, 1, 44100), Arrays.asList(1, 0, 2, 48000));
		byte[][] configs = {DvrRig.bytes(0xff, 0xfb, 0x90, 0xc4), DvrRig.bytes(0x10, 0x11, 0x40)};
		for(int i = 0; i < codecs.length; i++)
		{
			DvrRig rig = new DvrRig();
			rig.feed(rig.stream(3000, true, codecs[i]));
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)rig.chunks().get(0).audio.getCodecInfo();
			assertEquals(values.get(i), Arrays.asList(info.getCodecId(), info.getAudioObjectType(), info.getAudioChannels(), info.getAudioSampleFrequency()));
			assertArrayEquals(configs[i], info.getCodecConfig());
		}
	}

	@Test
	public void holderCountsAndDurations() throws Exception
	{
		DvrRig rig = new DvrRig();
		DvrPacketHolder inner = rig.audioGroup(20, 100, 160); // 100, 120, 140
		DvrPacketHolder outer = new DvrPacketHolder();
		outer.addHolder(inner);
		outer.addHolder(new DvrPacketHolder(rig.audio(AAC, 200, false), 8, AAC, false, 200, 18000));
		assertEquals(4, outer.getPacketCount());
		assertEquals(20, inner.getHolders().get(1).getDuration());
		assertEquals(60, inner.getDuration());
		assertEquals(160, outer.getDuration()); // 100 to 200 + 60 since the previous audio packet
		// An empty group returns 0 instead of reading a first or last holder.
		assertEquals(0, new DvrPacketHolder().getDuration());
	}
}
