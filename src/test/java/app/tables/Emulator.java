package app.tables;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MK3Midlet in MicroEmulator without a window, presses its keys and waits for the game. */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet as the README does, headless, with the record store in memory. */
	static void start() throws InterruptedException {
		launch();
		waitFor("the main canvas", 30, () -> MK3Midlet.canvas != null);
	}

	static void launch() {
		Headless.main(new String[] { "--appclassloader", "system", "app.tables.MK3Midlet", "--propertiesjad", "MK3.jad" });
	}

	/** Starts, skips the splash and the intro, and waits for the title menu. */
	static void toTitle() throws InterruptedException {
		start();
		waitFor("the intro", 60, () -> MainCanvas.state == 11);
		waitFor("a second of the intro", 10, () -> MainCanvas.stageTime > 10);
		press('5');
		waitFor("the title menu", 10, () -> MainCanvas.state == 2);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MK3Midlet.instance).getDisplayAccess();
	}

	static void press(final int key) {
		display().keyPressed(key);
		display().keyReleased(key);
	}

	static void waitFor(final String what, final int seconds, final BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for n more game ticks. */
	static void ticks(final int n) throws InterruptedException {
		final int end = MainCanvas.tickCount + n;
		waitFor(n + " ticks", 5 + n / 5, () -> MainCanvas.tickCount >= end);
	}
}
