package app.tables;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reveals an image from the top down: each update uncovers step more of
 * total, and the widget is done once all of it shows.
 */
public final class MenuWidget {
	public Image image;
	public int x;
	public int y;
	public int width;
	public int height;
	public int step;
	public int total;
	public int shown;

	public MenuWidget(final Image image, final int x, final int y, final int width, final int height, final int step, final int total) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.step = step;
		this.total = total;
	}

	public final void update() {
		if (!this.isDone()) {
			this.shown += this.step;
		}
	}

	public final boolean isDone() {
		return this.shown >= this.total;
	}

	public final void paint(final Graphics g) {
		// The clip grows with the part shown; the image itself never moves
		g.setClip(this.x, this.y, this.width, this.height * this.shown / this.total);
		g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
	}
}
