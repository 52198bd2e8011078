/*
 * Checks text wrapping, scrolling text, key mapping and the binary readers against the running
 * game. The file tests write their input with DataOutputStream, which is big-endian, into the
 * classpath root. The game then opens those files by resource paths such as /actor.dat. The text
 * tests build TextWrapper and ScrollingText with the game's font. The paint test records the y of
 * each drawString through a Graphics subclass.
 */
package app.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pellevel.actiongame.LevelData;

/** The rules the start-up rests on: text layout, keys and the data readers, on the running game. */
public class ReadersTest {
	/**
	 * The classpath root directory, set once in toTitle from the resource "/".
	 */
	static File classes;

	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
		classes = new File(ReadersTest.class.getResource("/").toURI());
	}

	/**
	 * Writes each value as a 4-byte int. Parent directories such as res/ are created first.
	 */
	static void write(String name, int... values) throws Exception {
		final File file = new File(classes, name);
		file.getParentFile().mkdirs();
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		for (int value : values) {
			out.writeInt(value);
		}
		out.close();
	}

	@Test
	public void textBreaksAtTildesAndWidthKeepsPunctuationOffLineStartsAndCountsPages() {
		// The tilde forces a line break and is not kept in either line.
		final TextWrapper lines = new TextWrapper("ab~cd", 166, 100, 3, GameFont.font, 0);
		assertArrayEquals(new String[] { "ab", "cd" }, lines.lines);

		// The comma would overflow the line; the break steps back before the letter it follows
		final int width = GameFont.font.stringWidth("aaaa") + 1;
		assertArrayEquals(new String[] { "aaa", "a,b" }, new TextWrapper("aaaa,b", width, 100, 3, GameFont.font, 0).lines);
		// A letter as wide as the box takes a line of its own, in both modes
		assertArrayEquals(new String[] { "a", "b" }, new TextWrapper("ab", 1, 100, 3, GameFont.font, 0).lines);
		assertArrayEquals(new String[] { "a", "b" }, new TextWrapper("ab", 1, 100, 3, GameFont.font, 1).lines);

		final int lineHeight = GameFont.font.getHeight() + 3;
		// The box is exactly two line heights tall (font height plus the spacing of 3), so two
		// lines fit on each page.
		final TextWrapper pages = new TextWrapper("a~b~c~d~e", 166, 2 * lineHeight, 3, GameFont.font, 0);
		assertEquals(2, pages.linesPerPage);
		// Five lines, two a page: the last page's index is 2
		assertEquals(2, pages.lastPageIndex());
	}

	@Test
	public void storyEntersFromBelowAtSpeedEighthsOfAPixel() throws Exception {
		final ScrollingText story = new ScrollingText("a~b", 5, 0, 166, 100, 3, GameFont.font, 0);
		final Field offset = ScrollingText.class.getDeclaredField("offset");
		offset.setAccessible(true);
		// One step at the starting speed moves less than a pixel, so the offset stays at the box
		// height of 100.
		story.step();
		assertEquals(100, offset.getInt(story));
		story.speed = 12;
		for (int i = 0; i < 4; ++i) {
			story.step();
		}
		// Speed is counted in eighths of a pixel. Four steps at 12 move 48 eighths, which is 6 px,
		// leaving the offset at 94.
		assertEquals(100 - (4 * 12 >> 3), offset.getInt(story));
	}

	@Test
	public void storyLinesAreDrawnFromTheTopOfTheirBox() {
		final ScrollingText story = new ScrollingText("a~b", 5, 50, 166, 100, 3, GameFont.font, 0);
		// Scrolled up to the box's top edge
		story.frame = 100;
		story.step();
		final List<Integer> lineYs = new ArrayList<Integer>();
		// Only the four calls paint makes are overridden, and drawString records each line's y.
		story.paint(new Graphics() {
			public void setClip(int x, int y, int width, int height) {}
			public void setFont(Font font) {}
			public void setColor(int rgb) {}
			public void drawString(String text, int x, int y, int anchor) { lineYs.add(y); }
		});
		assertEquals(Arrays.asList(50, 50 + story.layout.lineHeight), lineYs);
	}

	@Test
	public void rawKeyCodesMapToActions() {
		// The arrays are parallel: code i should map to action i. Arrows and number keys share
		// actions, '*' is 10, and '7' and '9' give 999.
		final int[] codes = { -3, '4', -4, '6', -1, '2', -2, '8', '1', '3', -5, '5', '#', -7, -6, '*', '7', '9' };
		final int[] actions = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 10, 999, 999 };
		for (int i = 0; i < codes.length; ++i) {
			assertEquals("key " + codes[i], actions[i], MK3Midlet.canvas.keyToAction(codes[i]));
		}
	}

	@Test
	public void actorDataReadsImagesBoxesAnimationsAndPalettes() throws Exception {
		final File file = new File(classes, "actor.dat");
		// The values are written in the order the reader consumes them. The assertions map them
		// back to level, mode, names, flags, tileGrid, indices, paths and palettes.
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeShort(1);
		out.writeByte(1);
		out.writeUTF("/res/tile0");
		out.write(new byte[] { 2, 0 });
		out.writeShort(4);
		for (int value : new int[] { 0, 0, 8, 8 }) {
			out.writeShort(value);
		}
		out.writeShort(5);
		for (int value : new int[] { 0, 1, 24, 32, 5 }) {
			out.writeInt(value);
		}
		out.writeShort(1);
		out.writeShort(5);
		for (int value : new int[] { 6, 0x101, 0, 0, 0 }) {
			out.writeInt(value);
		}
		out.writeShort(1);
		out.writeShort(2);
		out.writeInt(0x112233);
		out.writeInt(0x445566);
		out.close();

		final LevelData data = new LevelData();
		MainCanvas.loadActorData("/actor.dat", data);
		assertEquals(1, data.level);
		assertEquals(1, data.mode);
		assertEquals("/res/tile0", data.names[0]);
		assertArrayEquals(new byte[] { 2 }, data.flags);
		assertArrayEquals(new short[] { 0, 0, 8, 8 }, data.tileGrid[0]);
		assertArrayEquals(new int[] { 0, 1, 24, 32, 5 }, data.indices);
		assertArrayEquals(new int[] { 6, 0x101, 0, 0, 0 }, data.paths[0]);
		// palettes is a static on LevelData, so this load replaces it for the whole game.
		assertArrayEquals(new int[][] { { 0x112233, 0x445566 } }, LevelData.palettes);
		// Loading image 0 turns the name /res/tile0 into a SpriteSheet in objects[0].
		MainCanvas.loadActorImage(data, 0);
		assertTrue(data.objects[0] instanceof com.pellevel.actiongame.SpriteSheet);
	}

	@Test
	public void cartsReadTimesEventsAndCaptionsAndKeepEffectActors() throws Exception {
		// A cutscene cart whose only actor is an effect (kind 100 and up), then a caption
		write("res/c90.cart", 40, 2, 8, 2, 1, 4, 101, 10, 20, 5, 1, 4, 2, 38, 0, 5);
		// The first int becomes timeLimit (40), followed by a count of 2 and the timestamps 8 and
		// 2. An actor kind of 101 gives a StageSprite.
		MK3Midlet.canvas.loadCart(1, 90);
		assertEquals(40, MK3Midlet.canvas.timeLimit);
		assertArrayEquals(new int[] { 8, 2 }, MK3Midlet.canvas.timeStamps);
		assertTrue(MK3Midlet.canvas.actors[0] instanceof StageSprite);
		assertEquals(3, MK3Midlet.canvas.actorFrames[0]);
		assertArrayEquals(new int[][] { { 2, 38, 0, 5 } }, MK3Midlet.canvas.triggers);

		// In-game carts address the world's sprites: keyframes start after four ints
		write("res/inc90.cart", 30, 2, 0, 2, 1, 8, 0, 0, 16, 139, 5, 6, 0, 3, 0);
		MK3Midlet.canvas.loadCart(0, 90);
		assertEquals(4, MK3Midlet.canvas.actorFrames[0]);
		assertArrayEquals(new int[] { 0, 0, 16, 139, 5, 6, 0, 3 }, MK3Midlet.canvas.eventData[0]);
		// The in-game cart has no captions after its actor, so triggers is empty.
		assertEquals(0, MK3Midlet.canvas.triggers.length);
	}
}
