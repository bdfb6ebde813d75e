// Stand-in for the media server's AAC helpers: reads an AudioSpecificConfig with jaad's parser (bundled in jcodec).
package com.lanteza.wms.media.aac;

import net.sourceforge.jaad.aac.AACDecoderConfig;

import java.util.Arrays;

public class AACUtils
{
	// the AudioSpecificConfig from offset to the end: null when it is not a valid one
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		try
		{
			AACDecoderConfig config = AACDecoderConfig.parseMP4DecoderSpecificInfo(Arrays.copyOfRange(data, offset, data.length));
			int extendedObjectType = config.getExtObjectType() == null ? 0 : config.getExtObjectType().getIndex();
			return new AACFrame(config.getProfile().getIndex(), extendedObjectType, config.isSmallFrameUsed() ? 960 : 1024,
					config.getChannelConfiguration().getChannelCount(), config.getSampleFrequency().getFrequency());
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
