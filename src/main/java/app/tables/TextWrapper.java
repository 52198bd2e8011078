/*
 * Splits a string into lines that fit a pixel width. computeBreaks walks the characters summing
 * font widths, records where each line starts, and adds the string length as a final entry.
 * buildLines then cuts the string between consecutive entries. The line height, total height and
 * lines per page follow from the font height plus the spacing.
 */
package app.tables;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	public int maxWidth;
	public int height;
	public int linesPerPage;
	public int lineSpacing;
	public int lineHeight;
	public int totalHeight;
	public int wrapMode;
	public String[] lines;
	public Font font;
	public Vector breaks;

	public TextWrapper(final String s, final int maxWidth, final int height, final int lineSpacing, final Font font, final int wrapMode) {
		this.maxWidth = maxWidth;
		this.height = height;
		this.lineSpacing = lineSpacing;
		this.wrapMode = wrapMode;
		this.font = font;
		breaks = this.computeBreaks(s);
		// buildLines must run before the heights are computed, since totalHeight uses the line
		// count.
		this.buildLines(s);
		this.lineHeight = this.font.getHeight() + this.lineSpacing;
		this.totalHeight = this.lineHeight * this.lines.length;
		this.linesPerPage = this.height / this.lineHeight;
	}

	// Collects the start offset of every line; '~' forces a line break
	private final Vector computeBreaks(final String s) {
		final Vector<Integer> breaks = new Vector<Integer>();
		int i = 0;
		final int length = s.length();
		final int maxWidth = this.maxWidth;

		while (i < length) {
			breaks.addElement(new Integer(i));
			final int lineStart = i;
			int lineWidth = 0;

			while (lineWidth < maxWidth && i < length && s.charAt(i) != '~') {
				lineWidth += this.font.charWidth(s.charAt(i));
				++i;
			}

			if (lineWidth >= maxWidth) {
				// Mode 0 starts the next line at the character that overflowed; if a punctuation
				// run ends there, it starts at the last character before that run, so punctuation
				// does not open a line. Mode 1 breaks after the last space. Other modes keep the
				// overflowing character on the current line.
				switch (wrapMode) {
				case 0: {
					int j = --i;

					while (j > lineStart && isPunctuation(s.charAt(j))) {
						--j;
					}

					if (j > lineStart) {
						i = j;
					}
					break;
				}
				case 1: {
					int k = --i;

					while (k > lineStart && s.charAt(k) != ' ') {
						--k;
					}

					if (k > lineStart) {
						i = k + 1;
					}
					break;
				}
				}

				// A character as wide as the box keeps a line of its own
				if (i == lineStart) {
					++i;
				}
			}
			else {
				// Steps over the '~', which stays inside this line's range. At the end of the text
				// this pushes i past the length and ends the loop.
				++i;
			}
		}

		breaks.addElement(new Integer(length));
		return breaks;
	}

	/**
	 * Uses integer division: 10 lines of 20 pixels in a box of height 80 give 200 / 80 = 2.
	 */
	public final int lastPageIndex() {
		return this.totalHeight / this.height;
	}

	private final void buildLines(final String s) {
		this.lines = new String[this.breaks.size() - 1];
		int line = this.breaks.size() - 2;

		while (line >= 0) {
			String trimmed = s.substring(((Integer) this.breaks.elementAt(line)).intValue(), ((Integer) this.breaks.elementAt(line + 1)).intValue() - 1);
			final String full = s.substring(((Integer) this.breaks.elementAt(line)).intValue(), ((Integer) this.breaks.elementAt(line + 1)).intValue());

			if (!trimmed.equals(" ")) {
				if (full.endsWith("~")) {
					trimmed = full.substring(0, full.length() - 1);
				}
				else {
					trimmed = full;
				}

				this.lines[line] = trimmed;
			}
			else {
				this.lines[line] = trimmed;
			}
			--line;
		}
	}

	private final boolean isPunctuation(final char c) {
		for (int i = 0; i < TextWrapper.punctuation.length; ++i) {
			if (c == TextWrapper.punctuation[i]) {
				return true;
			}
		}

		return false;
	}

	public static final char[] punctuation;

	static {
		punctuation = new char[] { ',', '.', '?', '!', '，', '．', '？', '！', '”', '。', };
	}
}
