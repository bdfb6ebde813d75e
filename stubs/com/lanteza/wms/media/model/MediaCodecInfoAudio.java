// Stand-in for the media server's audio codec description; equal when all its values are.
package com.lanteza.wms.media.model;

import java.util.Arrays;

public class MediaCodecInfoAudio implements IMediaCodecInfo
{
	private int codecId = -1;
	private int audioObjectType = -1;
	private int audioExtendedObjectType = -1;
	private int audioSamplesPerFrame = -1;
	private int audioChannels = -1;
	private int audioSampleFrequency = -1;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public void setAudioExtendedObjectType(int audioExtendedObjectType)
	{
		this.audioExtendedObjectType = audioExtendedObjectType;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	@Override
	public String toString()
	{
		return "{codec:" + codecId + " objectType:" + audioObjectType + " extendedObjectType:" + audioExtendedObjectType
				+ " samplesPerFrame:" + audioSamplesPerFrame + " channels:" + audioChannels + " sampleFrequency:" + audioSampleFrequency
				+ " config:" + Arrays.toString(codecConfig) + "}";
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MediaCodecInfoAudio && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
