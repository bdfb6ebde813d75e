// Stand-in for the buffered MP3 decoder's header functions: checks and reads the 4-byte MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	// the header word when the 4 bytes are a valid MPEG audio frame header, else 0
	public static int syncHeader(byte syncMode, byte[] headerBytes, MP3HeaderData header)
	{
		int word = (headerBytes[0] & 0xff) << 24 | (headerBytes[1] & 0xff) << 16 | (headerBytes[2] & 0xff) << 8 | (headerBytes[3] & 0xff);
		boolean valid = (word >>> 21) == 0x7ff			// frame sync
				&& ((word >>> 19) & 3) != 1				// reserved version
				&& ((word >>> 17) & 3) != 0				// reserved layer
				&& ((word >>> 12) & 15) != 15			// bad bit rate
				&& ((word >>> 10) & 3) != 3;			// reserved sample rate
		return valid ? word : 0;
	}

	public static void decodeHeader(int headerWord, int offset, MP3HeaderData header)
	{
		header.h_version = (headerWord >>> 19) & 3;
		header.h_layer = 4 - ((headerWord >>> 17) & 3);
		header.h_sample_frequency = (headerWord >>> 10) & 3;
		header.h_mode = (headerWord >>> 6) & 3;
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if(header.h_layer == 1)
			return 384;
		return header.h_layer == 3 && header.h_version != 3 ? 576 : 1152;
	}

	public static int frequency(MP3HeaderData header)
	{
		int frequency = FREQUENCIES[header.h_sample_frequency];
		return header.h_version == 3 ? frequency : header.h_version == 2 ? frequency / 2 : frequency / 4;
	}
}
