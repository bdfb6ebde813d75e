// Stand-in for the decoder's MPEG audio frame header values.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version;			// 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
	public int h_layer;				// 1, 2 or 3
	public int h_sample_frequency;	// index into the sample rates of the version
	public int h_mode;				// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
}
