/*
 * Holds the stream parameters that Macdecode.init derives from a stream header: header length,
 * channel count, sample rate, bit rate, the two per-frame buffer sizes, profile and reference
 * frame interval. Values come in through the constructor or setStMpaceInfo and are read back
 * through getters, with no checks on any value.
 */
package com.ralnenix.mac;

public class MacInfo {
	private  int iHeadSize = 0;
	private  int iNumChannels = 0;
	private  int iSmpRate = 0;
	private  int iBsRate = 0;
	private  int iMacBufSize = 0;
	private  int iPcmBufSize = 0;
	private  int iProfile = 0;
	private  int iRef_frame_interval = 0;

	/**
	 * Argument order matches setStMpaceInfo.
	 */
	protected MacInfo(int headerSize, int NumChannels, int SmpRate, int BsRate,
			int MacBufSize, int PcmBufSize, int Profile,int Ref_frame_interval) {
		this.iHeadSize = headerSize;
		this.iNumChannels = NumChannels;
		this.iSmpRate = SmpRate;
		this.iBsRate = BsRate;
		this.iMacBufSize = MacBufSize;
		this.iPcmBufSize = PcmBufSize;
		this.iProfile = Profile;
		this.iRef_frame_interval  = Ref_frame_interval;
	}

	/**
	 * All-zero instance, which Macdecode.init returns when the stream ends before a full header,
	 * so a zero channel count marks a missing header.
	 */
	protected MacInfo() {

		this.iHeadSize = 0;
		this.iNumChannels = 0;
		this.iSmpRate = 0;
		this.iBsRate = 0;
		this.iMacBufSize = 0;
		this.iPcmBufSize = 0;
		this.iProfile = 0;
		this.iRef_frame_interval = 0;
	}
	
	/**
	 * Overwrites every field at once.
	 */
	public void setStMpaceInfo(int headerSize,int NumChannels, int SmpRate, int BsRate, int MacBufSize, int PcmBufSize,int Profile,int Ref_frame_interval)
	{
		this.iHeadSize = headerSize;
		this.iNumChannels = NumChannels;
		this.iSmpRate = SmpRate;
		this.iBsRate = BsRate;
		this.iMacBufSize = MacBufSize;
		this.iPcmBufSize =PcmBufSize;
		this.iProfile = Profile;
		this.iRef_frame_interval  = Ref_frame_interval;
	}

	public int getNumChannels() {
		return iNumChannels;
	}

	public int getSmpRate() {
	
		return iSmpRate;
	}

	public int getBsRate() {
		return iBsRate;
	}

	public int getMacBufSize() {
		return iMacBufSize;
	}
	
	/**
	 * Bytes for one decoded frame of 16-bit samples, for example 2 channels times 4096 samples
	 * times 2 gives 16384.
	 */
	public int getPcmBufSize() {
		return iPcmBufSize;
	}
	
   public int getProfile() {
		return iProfile;
	}
   
   public int getRef_frame_interval() {
		return iRef_frame_interval;
	}
	
	public int  getHeadSize(){
	     return iHeadSize;	
	}	
}
