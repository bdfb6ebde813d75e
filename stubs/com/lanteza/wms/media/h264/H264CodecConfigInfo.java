// Stand-in for the media server's H.264 decoder configuration summary.
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = -1;
	public int levelIDC = -1;
	public int width = -1;
	public int height = -1;
	public int displayWidth = -1;
	public int displayHeight = -1;
	public double frameRate = -1;
}
