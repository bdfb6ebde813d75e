// Stand-in for the media server's live stream: its name, its publish codecs (-1 until known) and its metadata.
// The host's part sets the codecs and the metadata as the publisher sends them.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public class MediaStream implements IMediaStream, IMediaStreamMetaDataProvider
{
	private final String name;
	private final MediaStreams streams;
	private int publishAudioCodecId = -1;
	private int publishVideoCodecId = -1;
	private AMFPacket metaData = null;

	public MediaStream(String name, MediaStreams streams)
	{
		this.name = name;
		this.streams = streams;
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		return streams.getAppInstance().getApplication().getName() + "/" + streams.getAppInstance().getName() + "/" + name;
	}

	public MediaStreams getStreams()
	{
		return streams;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		this.publishAudioCodecId = publishAudioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		this.publishVideoCodecId = publishVideoCodecId;
	}

	public void setMetaData(AMFPacket metaData)
	{
		this.metaData = metaData;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this;
	}

	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode)
	{
		if(metaData != null)
			metaDataPackets.add(metaData);
	}
}
