package app.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.pellevel.actiongame.Node;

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
		// Three times the pace, about 27 ticks a second
		MK3Midlet.canvas.setFps(27000);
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

	static void select(int item) throws InterruptedException {
		for (int i = 0; i < 5 && MainCanvas.menuSelection != item; ++i) {
			press(RIGHT);
			ticks(1);
		}
		assertEquals(item, MainCanvas.menuSelection);
	}

	static void save(int stage, int level, int mask, int substage) throws Exception {
		final RecordStore store = RecordStore.openRecordStore("mk3", false);
		store.setRecord(1, new byte[] { (byte)stage, (byte)level, (byte)mask, (byte)substage }, 0, 4);
		store.closeRecordStore();
	}

	static byte[] saved() throws Exception {
		return RecordStore.openRecordStore("mk3", false).getRecord(1);
	}

	/** Leaves play for the title menu through the pause menu. */
	static void backToTitle() throws InterruptedException {
		press(SOFT_RIGHT);
		waitFor("the pause menu", 5, () -> MainCanvas.state == 7);
		press(SOFT_LEFT);
		waitFor("the title menu", 5, () -> MainCanvas.state == 2);
	}

	static void playFromCard() throws InterruptedException {
		waitFor("the stage card", 5, () -> MainCanvas.state == 8);
		// setState sets the state before it builds the widget
		waitFor("the world map revealed", 20, () -> MK3Midlet.canvas.menuWidget != null && MK3Midlet.canvas.menuWidget.isDone());
		press('5');
		waitFor("play", 20, () -> MainCanvas.state == 6);
		// The first room of stage 0 starts with its help cartoon
		ticks(3);
		waitFor("play after any help", 20, () -> MainCanvas.state == 6);
	}

	/** From the title menu, continues a saved record and waits for play. */
	static void continueAt(int stage, int level, int mask, int substage) throws Exception {
		save(stage, level, mask, substage);
		select(0);
		press('5');
		playFromCard();
	}

	static void hold(final int key, final int n) throws InterruptedException {
		display().keyPressed(key);
		ticks(n);
		display().keyReleased(key);
	}

	/** Entries of the list of the type; projectiles (EffectSprite) only of the kind. */
	static int count(Node list, Class<?> type, int kind) {
		int n = 0;
		for (int i = 0; i < list.size(); ++i) {
			if (type.isInstance(list.get(i)) && (!(list.get(i) instanceof EffectSprite) || ((EffectSprite)list.get(i)).kind == kind)) {
				++n;
			}
		}
		return n;
	}
}
