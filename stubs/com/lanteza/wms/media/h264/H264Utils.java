// Stand-in for the media server's H.264 helpers: reads an AVC decoder configuration record and its first SPS with jcodec.
package com.lanteza.wms.media.h264;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.nio.ByteBuffer;

public class H264Utils
{
	// the AVC decoder configuration record at offset: null when it is not one or holds no readable SPS
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		try
		{
			ByteBuffer avcc = ByteBuffer.wrap(data, offset, data.length - offset);
			if(avcc.remaining() < 8 || avcc.get() != 1)
				return null;
			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = avcc.get() & 0xff;
			avcc.get(); // profile compatibility
			info.levelIDC = avcc.get() & 0xff;
			avcc.get(); // NAL length size
			if((avcc.get() & 0x1f) == 0)
				return null;
			int spsLength = avcc.getShort() & 0xffff;
			if(spsLength < 2 || spsLength > avcc.remaining())
				return null;
			byte[] nal = new byte[spsLength - 1];
			avcc.get(); // NAL header
			avcc.get(nal);
			ByteBuffer rbsp = ByteBuffer.wrap(nal);
			org.jcodec.codecs.h264.H264Utils.unescapeNAL(rbsp);
			SeqParameterSet sps = SeqParameterSet.read(rbsp);
			info.width = (sps.picWidthInMbsMinus1 + 1) * 16;
			info.height = (2 - (sps.frameMbsOnlyFlag ? 1 : 0)) * (sps.picHeightInMapUnitsMinus1 + 1) * 16;
			info.displayWidth = info.width;
			info.displayHeight = info.height;
			if(sps.frameCroppingFlag) // crop units of 4:2:0
			{
				info.displayWidth -= 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset);
				info.displayHeight -= 2 * (2 - (sps.frameMbsOnlyFlag ? 1 : 0)) * (sps.frameCropTopOffset + sps.frameCropBottomOffset);
			}
			if(sps.vuiParams != null && sps.vuiParams.timingInfoPresentFlag && sps.vuiParams.numUnitsInTick > 0)
				info.frameRate = sps.vuiParams.timeScale / (2.0 * sps.vuiParams.numUnitsInTick);
			return info;
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}
}
