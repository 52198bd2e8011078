/*
 * Scrolls wrapped text upward inside a clipped box. TextWrapper splits the string into lines, step
 * advances the scroll offset by one frame, and paint draws every line that fits at that offset.
 * Lines can optionally fade in and out near the top and bottom edges.
 */
package app.tables;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
	private int baseY;
	public int height;
	public int speed;
	private boolean fade;
	private int darkColor;
	private int brightColor;
	public int frame;
	public int width;
	public int color;
	public int x;
	public int y;
	public TextWrapper layout;
	private int offset;
	public Font font;

	public ScrollingText(final String s, final int x, final int y, final int width, final int height, final int lineSpacing, final Font font, final int wrapMode) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		this.layout = new TextWrapper(s, width, height, lineSpacing, font, wrapMode);
		// The first offset equals the box height, so the text starts just below the visible area.
		this.baseY = this.height;
		this.speed = 8;
		this.color = 16777215;
	}

	public final void paint(final Graphics g) {
		g.setClip(this.x, this.y, this.width, this.height);
		g.setFont(this.font);

		for (int i = 0; i < this.layout.lines.length; ++i) {
			final int offset = this.offset;
			final int lineY = offset + i * this.layout.lineHeight;

			// Only lines whose top lies above the height minus one line height are drawn.
			if (lineY > -this.layout.lineHeight && lineY < this.height - this.layout.lineHeight) {
				if (this.fade) {
					// When fading is on, lines that sit partly above the top edge are skipped.
					if (lineY >= 0) {
						if (lineY < this.layout.lineHeight) {
							// fade in at the top edge
							final int gray = this.darkColor + (this.brightColor - this.darkColor) * lineY / this.layout.lineHeight;
							g.setColor(gray << 16 | gray << 8 | gray);
							g.drawString(this.layout.lines[i], this.x, this.y + lineY, Graphics.TOP | Graphics.LEFT);
						}
						else if (lineY <= this.height) {
							if (lineY > this.height - (this.layout.lineHeight << 1)) {
								// fade out at the bottom edge
								final int gray = this.brightColor - (this.brightColor - this.darkColor) * (lineY - this.height + (this.layout.lineHeight << 1)) / this.layout.lineHeight;
								g.setColor(gray << 16 | gray << 8 | gray);
								g.drawString(this.layout.lines[i], this.x, this.y + lineY, Graphics.TOP | Graphics.LEFT);
							}
							else {
								g.setColor(this.color);
								g.drawString(this.layout.lines[i], this.x, this.y + lineY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
				else {
					g.setColor(this.color);
					g.drawString(this.layout.lines[i], this.x, this.y + lineY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void setFade(final boolean fade) {
		this.fade = fade;
	}

	/**
	 * Stores the two gray levels in order, so either argument may be the darker one.
	 */
	public final void setFadeRange(final int first, final int second) {
		this.darkColor = ((first > second) ? second : first);
		this.brightColor = ((first < second) ? second : first);
	}

	public final void step() {
		// Speed is measured in eighths of a pixel per frame: speed 8 moves one pixel each step,
		// and speed 4 moves one pixel every other step.
		this.offset = this.baseY - (this.frame * this.speed >> 3);
		++this.frame;
	}
}
