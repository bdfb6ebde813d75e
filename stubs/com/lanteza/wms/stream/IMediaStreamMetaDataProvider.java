// Stand-in for the media server's metadata source of a stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
