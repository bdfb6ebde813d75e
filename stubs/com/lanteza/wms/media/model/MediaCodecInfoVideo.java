// Stand-in for the media server's video codec description.
package com.lanteza.wms.media.model;

import java.util.Arrays;

public class MediaCodecInfoVideo extends MediaCodecInfo
{
	private int videoProfile = -1;
	private int videoLevel = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private double frameRate = -1;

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

	@Override
	public String toString()
	{
		return "{codec:" + getCodecId() + " profile:" + videoProfile + " level:" + videoLevel + " size:" + videoWidth + "x" + videoHeight
				+ " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + " config:" + Arrays.toString(getCodecConfig()) + "}";
	}
}
