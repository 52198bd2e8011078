/*
 * Keeps a small bold system font in a static field for shared use.
 */
package app.tables;

import javax.microedition.lcdui.Font;

public final class GameFont {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
}
