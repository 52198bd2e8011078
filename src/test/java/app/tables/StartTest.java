/*
 * Launches the MIDlet headless and follows it from the splash images through loading and the intro
 * to the title menu. Pressing 0 on each of four splash images checks that keys cut them short, and
 * a pause and resume during the splash checks that only one game loop thread ends up running.
 * After loading, the intro must ignore 5 during its first second and accept it afterwards.
 */
package app.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.pellevel.logo.SplashCanvas;

public class StartTest {
	@Test
	public void splashImagesCutShortByKeysThenLoadingTheIntroAndTheTitleMenu() throws Exception {
		Emulator.launch();
		Emulator.waitFor("the splash", 10, () -> Emulator.display().getCurrent() instanceof SplashCanvas);
		final SplashCanvas splash = (SplashCanvas)Emulator.display().getCurrent();
		// Paused and resumed while the splash runs, before the main canvas exists
		final MIDletAccess access = MIDletBridge.getMIDletAccess(MK3Midlet.instance);
		access.pauseApp();
		access.startApp();
		for (int i = 1; i <= 4; ++i) {
			final int next = i;
			// Shown, and its second started counting
			Emulator.waitFor("splash image " + i, 5, () -> splash.image != null && splash.imageIndex == next && splash.tick == 1);
			Emulator.press('0');
			// Cut short, its tick jumps past 100 and the next image follows; uncut, it counts on to 5
			Emulator.waitFor("the image cut short or counting on", 5, () -> splash.tick >= 100 || splash.tick == 4 || splash.imageIndex > next);
			// Seeing tick 4 while still on the same image would mean the 0 was ignored.
			assertTrue("cut short before its tick reached 4", splash.tick != 4 || splash.imageIndex > next);
		}

		Emulator.waitFor("the main canvas on screen", 30, () -> Emulator.display().getCurrent() == MK3Midlet.canvas);
		// Counts live threads with MK3Midlet.run on their stack; a second one would mean the
		// resume started the loop again.
		assertEquals("one start, one game loop", 1, Thread.getAllStackTraces().values().stream()
			.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(MK3Midlet.class.getName()) && f.getMethodName().equals("run"))).count());
		Emulator.waitFor("the intro", 30, () -> MainCanvas.state == 11);
		// Every loading step ran, so the bar filled
		assertEquals(15, MainCanvas.loadStep);
		Emulator.ticks(3);
		final int line = MK3Midlet.canvas.storyScreen.frame;
		Emulator.press('5');
		Emulator.ticks(3);
		assertEquals("5 does not skip the intro's first second", 11, MainCanvas.state);
		assertTrue("the story scrolls", MK3Midlet.canvas.storyScreen.frame > line);
		// Waits past the first second, after which 5 does skip the intro.
		Emulator.waitFor("a second of the intro", 10, () -> MainCanvas.stageTime > 10);
		Emulator.press('5');
		Emulator.waitFor("the title menu", 5, () -> MainCanvas.state == 2);
	}
}
