// Stand-in for the media server's AAC frame description.
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private final int profileObjectType;
	private final int extendedObjectType;
	private final int sampleCount;
	private final int channels;
	private final int sampleRate;

	public AACFrame(int profileObjectType, int extendedObjectType, int sampleCount, int channels, int sampleRate)
	{
		this.profileObjectType = profileObjectType;
		this.extendedObjectType = extendedObjectType;
		this.sampleCount = sampleCount;
		this.channels = channels;
		this.sampleRate = sampleRate;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getExtendedObjectType()
	{
		return extendedObjectType;
	}

	// samples per frame
	public int getSampleCount()
	{
		return sampleCount;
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
