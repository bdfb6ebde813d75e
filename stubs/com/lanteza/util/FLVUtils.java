// Stand-in for the media server's FLV helpers: reads the codec, frame type and composition time of FLV tag bodies.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static final String[] VIDEO_CODECS = {null, null, "H.263", "Screen", "VP6", "VP6A", "Screen2", "H.264", null, null, null, null, "H.265"};
	private static final String[] AUDIO_CODECS = {"PCM", "AC3", "MP3", "PCM-LE", "Nellymoser16", "Nellymoser8", "Nellymoser", "G.711A", "G.711U", null, "AAC", "Speex", null, null, "MP3-8", "Device"};

	// the codec id in the low nibble of the first byte of a video tag, -1 without one
	public static int getVideoCodec(int firstByte)
	{
		return firstByte < 0 ? -1 : firstByte & 0x0f;
	}

	// the codec id in the high nibble of the first byte of an audio tag, -1 without one
	public static int getAudioCodec(int firstByte)
	{
		return firstByte < 0 ? -1 : (firstByte >> 4) & 0x0f;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return ((packet.getFirstByte() >> 4) & 0x0f) == 1;
	}

	// an H.264 sequence header
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte()) == 7 && packet.getSize() > 1 && packet.getData()[1] == 0;
	}

	// an AAC sequence header
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return getAudioCodec(packet.getFirstByte()) == 10 && packet.getSize() > 1 && packet.getData()[1] == 0;
	}

	// the signed 24-bit composition time of an H.264 frame, 0 for any other packet
	public static long getVideoTimecodeOffset(AMFPacket packet)
	{
		if(getVideoCodec(packet.getFirstByte()) != 7 || packet.getSize() < 5)
			return 0;
		byte[] data = packet.getData();
		return data[2] << 16 | (data[3] & 0xff) << 8 | (data[4] & 0xff);
	}

	public static String videoCodecToString(int codec)
	{
		return codec >= 0 && codec < VIDEO_CODECS.length && VIDEO_CODECS[codec] != null ? VIDEO_CODECS[codec] : "Unknown(" + codec + ")";
	}

	public static String audioCodecToString(int codec)
	{
		return codec >= 0 && codec < AUDIO_CODECS.length && AUDIO_CODECS[codec] != null ? AUDIO_CODECS[codec] : "Unknown(" + codec + ")";
	}
}
