package com.nokia.mid.ui;

/** Stand-in for the phone's Nokia UI API (not served by any registry):
 *  pixel access in the 4444 ARGB format, see DirectUtils.
 */
public interface DirectGraphics {
	int TYPE_USHORT_4444_ARGB = 4444;

	void setARGBColor(int argbColor);

	/**
	 * Only the short[] form here; Nokia's interface also has int[] and byte[] overloads.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength,
			int x, int y, int width, int height, int format);
}
