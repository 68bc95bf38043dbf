/*
 * Reads a 14-byte header, unpacks big-endian fields and a packed bitfield, derives rates and
 * buffer sizes, returns them as a MacInfo and sets up the native decoder with them. After init,
 * decode hands raw arrays to the native library, and Destroy releases it. The library loads when
 * the class loads.
 */
package com.ralnenix.mac;

import java.io.InputStream;

public class Macdecode {
	
	int mNativeMacdecodeInJavaObj = 0;
	public Macdecode() {
		
	}
	/**
	 * Returns null if an exception occurs before the info is built.
	 */
	public MacInfo init(InputStream iReadStream) {
		MacInfo iStInfo = null;
		byte[] EasfHeadBuf = new byte[14];
		try {
			// A read may return fewer bytes than asked; a stream shorter than the header has none.
			int got = 0, n;
			while (got < EasfHeadBuf.length
					&& (n = iReadStream.read(EasfHeadBuf, got, EasfHeadBuf.length - got)) > 0)
				got += n;
			if (got < EasfHeadBuf.length)
				return new MacInfo();
			int frameLengh = 4096;
			int multeitydata = 0;
			int filelength = 0;
			int headlength = 0;
			
			int i = 4;
			// Bytes 4 to 6 form a 24-bit header length, for example 00 01 20 gives 288.
			for (i = 4; i < 7; i++) {
				headlength <<= 8;
				headlength += EasfHeadBuf[i] & 0xFF;
			}

			// Adding 256 to a negative byte gives its unsigned value.
			for (i = 7; i < 11; i++) {
				filelength <<= 8;
				filelength += (EasfHeadBuf[i] >= 0) ? EasfHeadBuf[i]
						: (EasfHeadBuf[i] + 256);
			}
            
			for (i = 11; i < 14; i++) {
				multeitydata <<= 8;
				multeitydata += EasfHeadBuf[i] & 0xFF;
			}

			// Bitfield layout from the top: profile bits 23-21, interval 20-17, channels 16-14,
			// sample index 13-10, stream type 9-8, bitrate index 7-2.
			int coding_profile = (multeitydata & 0x00E00000) >> 21;//profile
			int Ref_frame_interval = (multeitydata & 0x001E0000) >> 17;//帧间隔
			int NumOfChannels = (multeitydata & 0x0001C000) >> 14;//通道数
			// Capped at two.
			if(NumOfChannels > 2) NumOfChannels = 2;
			
			int sampling_frequency_index = (multeitydata & 0x00003c00);
			sampling_frequency_index >>= 10;
			int bitstream_type = (multeitydata & 0x00000300);
			int bitstreamTypeValue = bitstream_type >> 8;
			int bitrate_index = (multeitydata& 0x000000fc );
			bitrate_index>>=2;
			// Steps of 4000 from 12000, for example index 5 gives 32000.
			int BitRate = 12000 + bitrate_index*4000;
            int SamplingRate;
            // Only index 0 means 48000; every other index falls back to 44100.
            if ( sampling_frequency_index == 0 )
            {
            	 SamplingRate = 48000;
            }
            else
            {
            	SamplingRate = 44100;
            }            
			// Rounds bits per frame up to bytes: 4096 * 32000 / 48000 = 2730 bits, so (2730 + 7) /
			// 8 = 342.
			int MacBufSize = (frameLengh * BitRate / SamplingRate + 7) / 8;//解码Buff
			int PcmBufSize = NumOfChannels * frameLengh * 2;
			
			iStInfo = new MacInfo(headlength, NumOfChannels, SamplingRate, BitRate, 
					MacBufSize, PcmBufSize,coding_profile,Ref_frame_interval);
			
			  // The debug flag is 0, and the returned long is not kept.
			  native_Intialize(NumOfChannels, SamplingRate, BitRate,MacBufSize, coding_profile,0);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception is printed and swallowed, and whatever info exists so far is returned.
			return iStInfo;
		}
		return iStInfo;
	}

	public void Destroy() {
        		 
		native_Destroy();
	}
	public int decode(byte[] pInBuffer,byte[] pOutBuffer) {
		return native_Decode(pInBuffer, pOutBuffer);
	}
	private final native long native_Intialize(int numOfChannel,
			int samplerate, int bitrate, int macBufSize, int profile, int debug);
	private final native void native_Destroy();
	private final native int native_Decode(byte[] pInputData,byte[] pOutputData);
	
     static {
	          // A missing library throws UnsatisfiedLinkError when the class first loads.
	          System.loadLibrary("MacDecode");
          }
	
}
