// Stand-in for the media server's AC-3 helpers: reads an AC-3 sync frame header (ATSC A/52) with jcodec's bit reader.
package com.lanteza.wms.media.ac3;

import org.jcodec.common.io.BitReader;

import java.nio.ByteBuffer;

public class AC3Utils
{
	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	// the header of the sync frame at offset: null without a sync word or with a reserved sample rate
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int length)
	{
		if(length < 7 || (data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77)
			return null;
		BitReader bits = BitReader.createBitReader(ByteBuffer.wrap(data, offset + 4, length - 4));
		AC3Frame frame = new AC3Frame();
		frame.fscod = bits.readNBit(2);
		if(frame.fscod == 3)
			return null;
		frame.frmsizecod = bits.readNBit(6);
		frame.bsid = bits.readNBit(5);
		frame.bsmod = bits.readNBit(3);
		frame.acmod = bits.readNBit(3);
		if((frame.acmod & 1) != 0 && frame.acmod != 1)
			bits.skip(2); // cmixlev
		if((frame.acmod & 4) != 0)
			bits.skip(2); // surmixlev
		if(frame.acmod == 2)
			bits.skip(2); // dsurmod
		frame.lfeon = bits.read1Bit();
		frame.samplesPerFrame = 1536;
		frame.sampleRate = SAMPLE_RATES[frame.fscod];
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	// the AC-3 specific box payload: fscod, bsid, bsmod, acmod, lfeon, bit rate code and five reserved bits
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int bits = frame.fscod << 22 | frame.bsid << 17 | frame.bsmod << 14 | frame.acmod << 11 | frame.lfeon << 10 | (frame.frmsizecod >> 1) << 5;
		return new byte[] {(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
	}
}
