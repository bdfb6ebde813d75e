// Stand-in for the media server's MP3 helpers.
package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	// the MPEG-4 audio object type of MPEG audio layer 1, 2 and 3 (32, 33, 34); 0 for any other layer
	public static int layerToObjectType(int layer)
	{
		return layer >= 1 && layer <= 3 ? 31 + layer : 0;
	}
}
