/*
 * Imitates Nokia's DirectUtils; createImage drops the alpha byte, giving opaque images, unlike
 * Nokia's ARGB ones.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Stand-in for the phone's Nokia UI API (not served by any registry).
 *  Pixels are read through MicroEmulator's DisplayGraphics, which knows the image it draws on.
 */
public class DirectUtils {
	public static Image createImage(int width, int height, int argbColor) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argbColor & 0xffffff);
		g.fillRect(0, 0, width, height);
		return image;
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argbColor) {
				g.setColor(argbColor & 0xffffff);
				if (g instanceof J2SEDisplayGraphics) {
					((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argbColor, true));
				}
			}

			// Ignores format and manipulation, always reading unflipped 4444 ARGB shorts, unlike
			// Nokia's, which honours both.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12) & 0xf : 0xf;
						argb[row * width + col] = (a << 24 | (p >> 8 & 0xf) << 16 | (p >> 4 & 0xf) << 8 | (p & 0xf)) * 0x11;
					}
				}
				g.drawRGB(argb, 0, width, x, y, width, height, true);
			}

			public void getPixels(short[] pixels, int offset, int scanlength,
					int x, int y, int width, int height, int format) {
				int[] argb = new int[width * height];
				((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int c = argb[row * width + col];
						pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
					}
				}
			}
		};
	}
}
