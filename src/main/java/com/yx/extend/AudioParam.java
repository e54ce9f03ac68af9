package com.yx.extend;

/**
 * The format of raw PCM data: sample rate in Hz, AudioFormat channel mask and encoding.
 */
public class AudioParam {

	public int mFrequency;
	public int mChannel;
	public int mSampBit;
}
