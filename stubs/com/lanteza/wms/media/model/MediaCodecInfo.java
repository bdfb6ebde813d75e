// Stand-in for the media server's codec description: the codec id and configuration bytes of a track;
// equal to another of its class when all its values, as toString lists them, are.
package com.lanteza.wms.media.model;

public abstract class MediaCodecInfo implements IMediaCodecInfo
{
	private int codecId = -1;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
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
	public boolean equals(Object other)
	{
		return other != null && other.getClass() == getClass() && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
