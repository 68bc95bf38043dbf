package com.ralnenix.mp3;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MPEG audio decoder for PlayMp3Engine, frame by frame, backed by the pure-Java JLayer decoder.
 * This class finds the frames; each one is handed whole to JLayer, which keeps the decoding state
 * (such as the Layer III bit reservoir) between frames.
 */
public class MP3 {
	/** Largest PCM output of one frame: 1152 samples, 2 channels, 2 bytes. */
	private static final int PCM_BUF_SIZE = 1152 * 2 * 2;

	private Decoder decoder;
	private Bitstream bitstream;
	/** Gives the bitstream exactly one frame per decode call. */
	private final FrameFeed feed = new FrameFeed();
	/** Header fields of the first frame that every frame must share (see key). */
	private int streamKey;
	private boolean known = false;

	public MP3() {
	}

	/**
	 * Reads the stream parameters from the start of the file and resets the decoder. Never null;
	 * the sample rate is 0 when no MPEG audio frame is found, e.g. for AMR data or an ID3v2 tag
	 * longer than the buffer.
	 */
	public Mp3Info init(byte[] head) {
		known = false;
		feed.set(null, 0, 0);
		decoder = new Decoder();
		bitstream = new Bitstream(feed);
		int start = id3v2Size(head);
		for (int k = start; k + 4 <= head.length; k++) {
			int h = header(head, k);
			int len = frameLength(h);
			if (len > 0 && k + len <= head.length && isFrameAt(head, k, h, len)) {
				streamKey = key(h);
				known = true;
				int v = version(h);
				int layer = layer(h);
				int channels = ((h >>> 6) & 3) == Header.SINGLE_CHANNEL ? 1 : 2;
				return new Mp3Info(k, channels, Header.frequencies[v][(h >>> 10) & 3],
						Header.bitrates[v][layer - 1][(h >>> 12) & 0xF], PCM_BUF_SIZE);
			}
		}
		return new Mp3Info();
	}

	/**
	 * Decodes the first whole frame in "in" into 16-bit little-endian PCM (interleaved when
	 * stereo). Returns {PCM bytes written, input bytes consumed including any junk before the
	 * frame}; consumed is -1 when "in" holds no whole frame.
	 */
	public int[] decode(byte[] in, byte[] pcmOut) {
		int[] rs = { 0, -1 };
		if (!known)
			return rs;
		for (int k = 0; k + 4 <= in.length; k++) {
			int h = header(in, k);
			int len = frameLength(h);
			if (len < 0 || key(h) != streamKey || k + len > in.length || !isFrameAt(in, k, h, len))
				continue;
			rs[0] = decodeFrame(in, k, len, pcmOut);
			rs[1] = k + len;
			return rs;
		}
		return rs;
	}

	private int decodeFrame(byte[] in, int off, int len, byte[] pcmOut) {
		feed.set(in, off, len);
		try {
			Header header = bitstream.readFrame();
			if (header == null)
				return 0;
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			short[] samples = out.getBuffer();
			int n = Math.min(out.getBufferLength(), pcmOut.length / 2);
			for (int i = 0; i < n; i++) {
				pcmOut[2 * i] = (byte) samples[i];
				pcmOut[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			return n * 2;
		} catch (Exception e) {
			// A damaged frame is skipped without sound.
			return 0;
		} finally {
			bitstream.closeFrame();
			feed.set(null, 0, 0);
		}
	}

	/** Size of a leading ID3v2 tag, 0 when there is none. */
	private static int id3v2Size(byte[] b) {
		if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3')
			return 0;
		int size = ((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F);
		// a footer adds another 10 bytes
		return size + 10 + ((b[5] & 0x10) != 0 ? 10 : 0);
	}

	private static int header(byte[] b, int k) {
		return ((b[k] & 0xFF) << 24) | ((b[k + 1] & 0xFF) << 16) | ((b[k + 2] & 0xFF) << 8) | (b[k + 3] & 0xFF);
	}

	/** JLayer's version index: MPEG-1, MPEG-2 or MPEG-2.5. */
	private static int version(int h) {
		int bits = (h >>> 19) & 3;
		return bits == 3 ? Header.MPEG1 : bits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF;
	}

	private static int layer(int h) {
		return 4 - ((h >>> 17) & 3);
	}

	/**
	 * Whole frame length in bytes, header included, computed as JLayer does; -1 when h is not a
	 * valid frame header (free-format bit rate included).
	 */
	private static int frameLength(int h) {
		if ((h & 0xFFE00000) != 0xFFE00000 || ((h >>> 19) & 3) == 1 || ((h >>> 17) & 3) == 0)
			return -1;
		int index = (h >>> 12) & 0xF;
		int sf = (h >>> 10) & 3;
		if (index == 0 || index == 15 || sf == 3 || (h & 3) == 2)
			return -1;
		int v = version(h);
		int layer = layer(h);
		int bitrate = Header.bitrates[v][layer - 1][index];
		int freq = Header.frequencies[v][sf];
		int padding = (h >>> 9) & 1;
		if (layer == 1)
			return (12 * bitrate / freq + padding) * 4;
		int size = 144 * bitrate / freq;
		if (v != Header.MPEG1)
			size >>= 1;
		return size + padding;
	}

	/** Version, layer, sample rate and whether the channel mode is mono. */
	private static int key(int h) {
		return (h & 0xFFFE0C00) | (((h >>> 6) & 3) == Header.SINGLE_CHANNEL ? 1 : 0);
	}

	/**
	 * Whether a frame at k is confirmed by what follows it: another frame header of the same
	 * stream, the zero fill or ID3v1 tag at the end of a file, or the end of the buffer.
	 */
	private static boolean isFrameAt(byte[] b, int k, int h, int len) {
		int next = k + len;
		if (next + 4 > b.length)
			return true;
		int nh = header(b, next);
		if (nh == 0 || (b[next] == 'T' && b[next + 1] == 'A' && b[next + 2] == 'G'))
			return true;
		return frameLength(nh) > 0 && key(nh) == key(h);
	}

	/** An input stream over one frame at a time; it ends after the frame. */
	private static class FrameFeed extends InputStream {
		private byte[] buf;
		private int pos;
		private int end;

		void set(byte[] b, int off, int len) {
			buf = b;
			pos = off;
			end = off + len;
		}

		@Override
		public int read() {
			return buf == null || pos >= end ? -1 : buf[pos++] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0)
				return 0;
			if (buf == null || pos >= end)
				return -1;
			int n = Math.min(len, end - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public int available() {
			return buf == null ? 0 : end - pos;
		}
	}
}
