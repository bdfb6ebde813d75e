// Stand-in for the media server's stream, as the recorder uses it.
package com.lanteza.wms.stream;

public interface IMediaStream
{
	String getName();

	String getContextStr();

	MediaStreams getStreams();

	int getPublishAudioCodecId();

	int getPublishVideoCodecId();

	IMediaStreamMetaDataProvider getMetaDataProvider();
}
