package com.nokia.mid.sound;

/** Stand-in for the phone's Nokia Sound API (not served by any registry):
 *  the speaker is a device, so this only keeps the gain of the last sound played.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	public static int playedGain = -1;

	private int gain;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		playedGain = gain;
	}
}
