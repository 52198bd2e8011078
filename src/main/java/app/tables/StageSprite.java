/*
 * Plays a single animation once, using frame, image and bounds tables that all instances share,
 * and raises flag 5 once it has ended.
 */
package app.tables;

import javax.microedition.lcdui.Image;

import com.pellevel.actiongame.Sprite;

public final class StageSprite extends Sprite {
	/**
	 * images must be assigned before construction. Animations 0 to 3 run at speed 61, and the rest
	 * run at 70.
	 */
	public StageSprite(final int animation, final int x, final int y) {
		this.setFrames(StageSprite.frameData);
		this.setImages(StageSprite.images);
		this.bounds = StageSprite.counters;
		this.setPosition(x, y);
		if (animation <= 3) {
			this.setSpeed(61);
		}
		else {
			this.setSpeed(70);
		}
		this.playAnim(animation, false);
	}

	public final void onTick() {
		// Once the animation is done, flag 5 is set again on every later tick.
		if (this.animDone()) {
			this.setFlag(5, 1);
		}
	}

	public static Image[] images;
	/**
	 * All instances share this one zero-filled bounds array.
	 */
	public static final int[] counters;
	public static final int[][] frameData;

	static {
		counters = new int[] { 0, 0, 0, 0, 0 };
		frameData = new int[][] { { 0, 257, 0, 16728059, 0, 257, 4096, 16682994, 0, }, { 0, 257, 0, 16736253, 0, 257, 4096, 16691189, 0, }, { 0, 257, 8192, 16728061, 0, 257, 12288, 16682997, 0, }, { 0, 257, 8192, 16736251, 0, 257, 12288, 16691186, 0, }, { 0, 257, 61440, 65542, 0, 257, 57344, 90120, 0, }, { 0, 257, 20480, 69630, 0, 257, 16384, 90115, 0, }, { 0, 257, 24576, 16760821, 0, 257, 28672, 16744433, 0, 257, 32768, 16723954, 0, }, { 0, 257, 36864, 69636, 0, 257, 40960, 16728058, 0, 257, 45056, 16703480, 0, 257, 49152, 16699383, 0, 257, 53248, 16715767, 0, } };
	}
}
