package app.tables;

import org.junit.Test;

public class StartTest {
	@Test
	public void theHostStartsTheMidletThroughTheSplashToTheMainCanvasLoop() throws Exception {
		Emulator.start();
		Emulator.waitFor("the main canvas on screen", 30, () -> Emulator.display().getCurrent() == MK3Midlet.canvas);
		// The game loop runs: its ticks advance
		Emulator.ticks(3);
	}
}
