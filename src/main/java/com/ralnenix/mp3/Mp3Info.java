package com.ralnenix.mp3;

/**
 * Stream parameters found by MP3.init. A sample rate of 0 means the data is not decodable.
 */
public class Mp3Info {
	/**
	 * Input buffer size. Streaming starts after one 16 KB download cell, so it must not exceed it.
	 */
	private static final int MAIN_BUF_SIZE = 16 * 1024;
	/**
	 * Undecoded bytes kept before each decode, and the engine's buffering margin. Nearly the whole
	 * input buffer, so a refill never reads past the downloaded part of a streamed file; one byte
	 * less, so a seek clamped to the last full buffer of a file still plays.
	 */
	private static final int MIN_BUF_SIZE = MAIN_BUF_SIZE - 1;
	/**
	 * Bytes dropped when decode finds no frame. decode has then searched the whole buffer, so none
	 * of these can hold the start of a frame.
	 */
	private static final int FIND_FRAME_SKIP_SIZE = 4 * 1024;

	private int iHeadSize = 0;
	private int iNumChannels = 0;
	private int iSmpRate = 0;
	private int iBsRate = 0;
	private int iPcmBufSize = 0;

	protected Mp3Info() {
	}

	protected Mp3Info(int headSize, int numChannels, int smpRate, int bsRate, int pcmBufSize) {
		this.iHeadSize = headSize;
		this.iNumChannels = numChannels;
		this.iSmpRate = smpRate;
		this.iBsRate = bsRate;
		this.iPcmBufSize = pcmBufSize;
	}

	public static int getMainBufSize() {
		return MAIN_BUF_SIZE;
	}

	public static int getMinBufSize() {
		return MIN_BUF_SIZE;
	}

	public static int getFindFramSkipSize() {
		return FIND_FRAME_SKIP_SIZE;
	}

	/** Bytes before the first frame, such as an ID3v2 tag. */
	public int getHeadSize() {
		return iHeadSize;
	}

	public int getNumChannels() {
		return iNumChannels;
	}

	/** Sample rate in Hz, 0 when not decodable. */
	public int getSmpRate() {
		return iSmpRate;
	}

	/** Bit rate of the first frame in bits per second, e.g. 128000. */
	public int getBsRate() {
		return iBsRate;
	}

	/** PCM bytes one decode call may write. */
	public int getPcmBufSize() {
		return iPcmBufSize;
	}
}
