// Stand-in for the media server's HLS packetizer: the handler only names it for a logger.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamPacketizerCupertino
{
}
