// Stand-in for the media server's video codec description; equal when all its values are.
package com.lanteza.wms.media.model;

import java.util.Arrays;

public class MediaCodecInfoVideo implements IMediaCodecInfo
{
	private int codecId = -1;
	private int videoProfile = -1;
	private int videoLevel = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private double frameRate = -1;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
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
		return "{codec:" + codecId + " profile:" + videoProfile + " level:" + videoLevel + " size:" + videoWidth + "x" + videoHeight
				+ " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + " config:" + Arrays.toString(codecConfig) + "}";
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MediaCodecInfoVideo && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
