package com.pellevel.actiongame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprite's animation stepping and active boxes. */
public class SpriteTest {
	// Animation 0: moves 3 right and 2 up a tick; a 2-tick frame with box 0, then a 1-tick frame
	// with boxes 1 and 0 (twice). Animation 1 stands still.
	static final int[][] FRAMES = { { 0xFFFE0003, 0x0002, 0x00000000, 0x0001, 0x0100FF00 }, { 0, 1, 0 } };

	static Sprite sprite() {
		final Sprite s = new Sprite();
		s.setFrames(FRAMES);
		s.bounds = new int[] { 0, 0, 4, 4, 5, 1, 1, 2, 2, 1 };
		return s;
	}

	@Test
	public void framesLastTheirTicksMoveTheSpriteAndEnd() {
		final Sprite s = sprite();
		assertEquals(3, s.moveX);
		assertEquals(-2, s.moveY);
		assertArrayEquals(new int[] { 0 }, s.getEdgeIndices());

		s.advance(0);
		assertEquals(3, s.getX());
		assertEquals(-2, s.getY());
		s.advance(0);
		assertFalse(s.animDone());
		assertArrayEquals(new int[] { 0 }, s.getEdgeIndices());
		// The third tick runs the second frame, which ends the animation; its boxes come without
		// duplicates or unused entries
		s.advance(0);
		assertArrayEquals(new int[] { 5, 0 }, s.getEdgeIndices());
		assertTrue("a non-looping animation ends", s.animDone());
		final int x = s.getX();
		s.advance(0);
		assertEquals("a finished animation no longer moves the sprite", x, s.getX());
	}

	@Test
	public void loopingAnimationsRestart() {
		final Sprite s = sprite();
		s.playAnim(0, true);
		for (int i = 0; i < 7; ++i) {
			s.advance(0);
		}
		assertFalse(s.animDone());
		assertEquals(21, s.getX());
		assertArrayEquals("tick 7 runs the first frame again", new int[] { 0 }, s.getEdgeIndices());
	}

	@Test
	public void partsWithoutAnAnimationPaintNothing() {
		final Sprite s = new Sprite();
		s.setImages(new Object[1]);
		// No part is painted, so no graphics is touched
		s.paint(null);
	}
}
