package app.tables;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.pellevel.logo.SplashCanvas;

public class MK3Midlet extends MIDlet implements Runnable {

	public static MainCanvas canvas;
	public Display display;

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
	}

	public final void run() {
		final SplashCanvas splashCanvas;
		display.setCurrent(splashCanvas = new SplashCanvas());
		// The splash runs on this thread, so the main canvas is built only after every splash
		// image is done
		splashCanvas.run();

		MK3Midlet.canvas = new MainCanvas();
		display.setCurrent(MK3Midlet.canvas);
		MK3Midlet.canvas.runGameLoop(display);
	}

	protected final void startApp() {
		// A null instance marks the first start; later calls only show the canvas again, and while
		// the splash still runs (no canvas yet) the splash stays on screen
		if (instance == null) {
			MK3Midlet.instance = this;
			display = Display.getDisplay(this);
			new Thread(this).start();
			return;
		}
		display.setCurrent(canvas);
	}

	public MK3Midlet() {
	}

	public static boolean destroyed = false;
	public static MK3Midlet instance;
}
