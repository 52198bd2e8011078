/*
 * Shows the logo images /l/0.png to /l/3.png in turn on a black screen, each loaded one for about
 * one second, and returns after the last one. A key press, a tap or the canvas being hidden cuts
 * the current wait short.
 */
package com.pellevel.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.pellevel.ui.BaseCanvas;

public final class SplashCanvas extends BaseCanvas implements Runnable {
	public Image image;
	public int tick;
	public int imageIndex = 0;

	public final void run() {
		do {
			try {
				image = Image.createImage("/l/" + imageIndex++ + ".png");
			} catch (Exception ex) {
			}
			if (image != null) {
				repaint();
				serviceRepaints();
				tick = 0;
			}

			// tick is reset only when an image loads. After an earlier image or a skip it is
			// already past 4, so a missing image waits for a single 200 ms sleep.
			do {
				sleep(200);
			} while (++tick <= 4);
			image = null;
		} while (imageIndex < 4);

	}

	public static final void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	protected final void paint(final Graphics g) {
		if (image != null) {
			g.setColor(0);
			g.fillRect(0, 0, 1000, 1000);
			// HCENTER makes x the image's horizontal centre
			g.drawImage(image, getWidth() / 2, (getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected final void pointerPressed(final int x, final int y) {
		hideNotify();
	}

	protected final void keyPressed(final int keyCode) {
		hideNotify();
	}

	// Pushes the tick past the wait limit so the current image is skipped
	protected final void hideNotify() {
		tick = 100;
	}

	public SplashCanvas() {
		tick = 0;
	}
}
