// Stand-in for the media server's audio codec description.
package com.lanteza.wms.media.model;

import java.util.Arrays;

public class MediaCodecInfoAudio extends MediaCodecInfo
{
	private int audioObjectType = -1;
	private int audioExtendedObjectType = -1;
	private int audioSamplesPerFrame = -1;
	private int audioChannels = -1;
	private int audioSampleFrequency = -1;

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

	@Override
	public String toString()
	{
		return "{codec:" + getCodecId() + " objectType:" + audioObjectType + " extendedObjectType:" + audioExtendedObjectType
				+ " samplesPerFrame:" + audioSamplesPerFrame + " channels:" + audioChannels + " sampleFrequency:" + audioSampleFrequency
				+ " config:" + Arrays.toString(getCodecConfig()) + "}";
	}
}
