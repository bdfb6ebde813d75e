// Stand-in for the media server's HLS helpers: the RFC 6381 codecs strings of a track.
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class LiveStreamPacketizerCupertinoUtils
{
	// avc1.PPCCLL (profile, compatibility flags, level), null without an H.264 configuration record
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int version)
	{
		byte[] config = codecInfo.getCodecConfig();
		if(codecInfo.getCodecId() != 7 || config == null || config.length < 4)
			return null;
		return String.format("avc1.%02x%02x%02x", codecInfo.getVideoProfile(), config[2] & 0xff, codecInfo.getVideoLevel());
	}

	// mp4a.40.N for AAC and MP3 (N the object type), ac-3 for AC-3, else null
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int version)
	{
		int codecId = codecInfo.getCodecId();
		if((codecId == 10 || codecId == 2) && codecInfo.getAudioObjectType() > 0)
			return "mp4a.40." + codecInfo.getAudioObjectType();
		return codecId == 1 ? "ac-3" : null;
	}
}
