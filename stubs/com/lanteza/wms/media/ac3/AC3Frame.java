// Stand-in for the media server's AC-3 sync frame description.
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	int fscod, frmsizecod, bsid, bsmod, acmod, lfeon;
	int samplesPerFrame, channels, sampleRate;

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
}
