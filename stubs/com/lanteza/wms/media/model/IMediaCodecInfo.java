// Stand-in for the media server's codec description of a track.
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
}
