package com.pellevel.actiongame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActionTrackTest {
	// Two steps: one of 2 ticks, one of 1 tick
	static final int[] STEPS = { 0x0102, 0x0201, 0x00020000, 2, 0xFE, 0x0300, 0, 1 };

	@Test
	public void stepsLastTheirTicksThenTheTrackEndsAndStartsAfresh() {
		final ActionTrack track = new ActionTrack(STEPS);
		assertNull(track.current);

		assertTrue(track.next());
		assertArrayEquals(new int[] { 0x0102, 0x0201, 0x00020000, 2 }, track.current);
		assertFalse(track.next());
		assertTrue(track.next());
		assertArrayEquals(new int[] { 0xFE, 0x0300, 0, 1 }, track.current);
		assertFalse(track.finished);

		// The last step has run: no step this tick, finished until the first step comes again
		assertFalse(track.next());
		assertTrue(track.finished);
		assertNull(track.current);
		assertTrue(track.next());
		assertFalse(track.finished);
		assertArrayEquals(new int[] { 0x0102, 0x0201, 0x00020000, 2 }, track.current);
		// The shared steps are never written
		assertArrayEquals(new int[] { 0x0102, 0x0201, 0x00020000, 2, 0xFE, 0x0300, 0, 1 }, STEPS);
	}

	@Test
	public void resetRewindsToTheFirstStep() {
		final ActionTrack track = new ActionTrack(STEPS);
		track.next();
		track.next();
		track.next();
		track.reset();
		assertNull(track.current);
		assertTrue(track.next());
		assertArrayEquals(new int[] { 0x0102, 0x0201, 0x00020000, 2 }, track.current);
	}
}
