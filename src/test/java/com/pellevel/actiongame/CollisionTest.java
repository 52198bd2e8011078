package com.pellevel.actiongame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameScreen's collision helpers. */
public class CollisionTest {
	// A 10x10 sprite with one body box at its position
	static Sprite sprite(int x, int y, int dx, int dy) {
		final Sprite s = new Sprite();
		s.bounds = new int[] { 0, 0, 10, 10, 5 };
		s.setPosition(x, y);
		s.moveX = dx;
		s.moveY = dy;
		return s;
	}

	@Test
	public void boxesOverlapOnHalfOpenIntervals() {
		assertTrue(GameScreen.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
		assertFalse(GameScreen.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(GameScreen.overlaps(0, 0, 10, 10, 0, 10, 5, 5));
	}

	@Test
	public void segmentSideNamesTheEdgeAMovingBoxHits() {
		// A block at 20..40 both ways, hit by a 10x10 box
		assertEquals(0, GameScreen.segmentSide(0, 4, 25, 12, 10, 10, 20, 20, 20, 20));
		assertEquals(1, GameScreen.segmentSide(0, -4, 25, 38, 10, 10, 20, 20, 20, 20));
		assertEquals(2, GameScreen.segmentSide(4, 0, 12, 25, 10, 10, 20, 20, 20, 20));
		assertEquals(3, GameScreen.segmentSide(-4, 0, 38, 25, 10, 10, 20, 20, 20, 20));
		assertEquals(-1, GameScreen.segmentSide(4, 4, 0, 0, 10, 10, 20, 20, 20, 20));
	}

	@Test
	public void platformsCatchAFallingSpriteAndCarryOneStandingOnThem() {
		// Fallen 4 px past the top of a platform at y 50: it lands on it
		final Sprite falling = sprite(0, 44, 0, 4);
		assertEquals(1, GameScreen.moveVertical(falling, 0, 50, 40, 8));
		assertEquals(40, falling.getY());
		// Already standing: 2, and nothing below: 0
		final Sprite standing = sprite(0, 40, 0, 0);
		assertEquals(2, GameScreen.moveVertical(standing, 0, 50, 40, 8));
		assertEquals(0, GameScreen.moveVertical(sprite(0, 20, 0, 0), 0, 50, 40, 8));

		// A platform moving 3 right carries the sprite resting on it
		final Sprite rider = sprite(5, 40, 0, 0);
		assertEquals(2, GameScreen.moveHorizontal(rider, 3, 0, 0, 50, 40, 8));
		assertEquals(8, rider.getX());
		assertEquals(3, rider.pendingX);
		assertEquals(1, rider.getFlag(12));
	}

	@Test
	public void solidBlocksStopASpriteAndSupportIt() {
		final int[] floorAndWall = { 0, 50, 100, 10, 3, 60, 0, 10, 50, 3 };
		final Sprite landing = sprite(10, 43, 0, 4);
		GameScreen.resolveCollisions(landing, floorAndWall);
		assertEquals(40, landing.getY());
		assertEquals(1, landing.getFlag(8));
		assertEquals(0, landing.getFlag(16));

		final Sprite walking = sprite(52, 40, 4, 0);
		GameScreen.resolveCollisions(walking, floorAndWall);
		assertEquals(50, walking.getX());
		assertEquals(1, walking.getFlag(10));

		// Nothing under it: airborne
		final Sprite above = sprite(10, 20, 0, 0);
		GameScreen.resolveCollisions(above, floorAndWall);
		assertEquals(1, above.getFlag(16));
	}
}
