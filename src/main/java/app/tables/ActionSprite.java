/*
 * Drives a scripted sprite. loadMap reads shared track and parameter tables from a resource, each
 * sprite wraps every track in its own ActionTrack, and onTick steps the selected track. Each
 * step's three words give an animation or state code, a facing condition, and a packed move and
 * speed. checkTrigger moves the sprite from its home track to its goal track when the player comes
 * within a box, and moves it back once the goal track finishes. Kinds below 7 go through Fighter's
 * states and super.onTick; other kinds play animations directly.
 */
package app.tables;

import java.io.DataInputStream;
import java.io.IOException;

import com.pellevel.actiongame.ActionTrack;
import com.pellevel.actiongame.GameScreen;
import com.pellevel.actiongame.LevelData;
import com.pellevel.actiongame.Sprite;

public class ActionSprite extends Fighter {

	/**
	 * Set when the player enters the trigger box and cleared once the goal track has finished, at
	 * which point the sprite also returns to homeIndex.
	 */
	public boolean triggered;
	public boolean reachedGoal;
	public static LevelData stage0, stage1;
	public int actionIndex;
	public ActionTrack[] actions;
	public int homeIndex;

	public boolean fast;
	public int goalIndex;
	public int attackDamage;
	public static int[][] mapTracks;
	public static int[] mapParams;
	/**
	 * Start of this sprite's nine-int parameter set within mapParams.
	 */
	public int dataOffset;

	/**
	 * loadMap must run first, and stage0 or stage1 must be set for kinds 7..59. Each param set is
	 * nine ints: the first five are health, attack damage, trigger x and y ranges, and the goal
	 * action
	 */
	public ActionSprite(final int kind, final int x, final int y, final int speed, final int startAction, final int paramSet) {
		this.triggered = false;
		this.reachedGoal = false;
		this.fast = false;
		// Runs before the kind branches because the 40..59 branch reads actions.
		this.loadActions();
		this.kind = kind;
		this.actionIndex = startAction;
		// Example: param set 2 gives offset 18, so health is mapParams[18], damage is [19], the
		// trigger ranges are [20] and [21], and the goal track is [22].
		this.dataOffset = paramSet * 9;
		this.health = mapParams[this.dataOffset];
		this.attackDamage = mapParams[this.dataOffset + 1];
		this.homeIndex = startAction;
		this.goalIndex = mapParams[this.dataOffset + 4];
		this.setPosition(x, y);
		this.setSpeed(speed);

		if (kind < 7) {
			this.setKind(this.kind);
		}
		else if (kind < 40) {
			this.setFrames(stage0.paths);
			this.bounds = stage0.indices;
			this.setImages(stage0.objects);
		}
		else if (kind < 60) {
			this.setFrames(stage1.paths);
			this.bounds = stage1.indices;
			this.setImages(stage1.objects);
			this.actions[this.actionIndex].next();
			this.playAnim(this.actions[this.actionIndex].current[1] & 0xFF, true);
		}
		else {
			this.setKind(this.kind);
		}

		this.setSize(this.bounds[2], this.bounds[3]);
	}

	public void onTick() {
		boolean b = false;
		// A step whose word 1 has bit 24 set may run even when canAct is false, unless the state
		// is 5, 6, 7 or 51.
		if (this.actions[this.actionIndex].current != null && (this.actions[this.actionIndex].current[1] >> 24 & 0x1) == 0x1 && this.state != 5 && this.state != 6 && this.state != 51 && this.state != 7) {
			b = true;
		}

		// Kinds 20 and above step their track even with no health left.
		if ((this.health > 0 && (this.canAct || b)) || this.kind >= 20) {
			this.executeAction();
		}

		// A zero or negative horizontal range in the param set turns triggering off.
		if (mapParams[this.dataOffset + 2] > 0) {
			this.checkTrigger();
		}

		if (this.kind < 7) {
			super.onTick();
		}
	}

	public final void checkTrigger() {
		//distance
		int distance = mapParams[dataOffset + 2];
		if (this.fast) {
			distance *= 2;
		}
		// The track being left is reset first, and triggered blocks a second switch until the goal
		// track has finished.
		if (isWithinBox(this, MainCanvas.player, distance, mapParams[dataOffset + 3]) && !this.triggered && this.canAct) {
			this.triggered = true;
			this.reachedGoal = false;
			this.actions[this.actionIndex].reset();
			this.actionIndex = this.goalIndex;
		}

		// reachedGoal stays true here and is only cleared by the next trigger.
		if (this.triggered && this.reachedGoal) {
			this.triggered = false;
			this.actionIndex = this.homeIndex;
		}
		
	}

	/**
	 * Turns a condition code into 0 or 1. Code 2 gives 1 when the player's centre is to the right,
	 * 3 gives 1 when it is to the left, 4 gives the opposite of facing and 5 gives facing itself.
	 * Any other code is returned unchanged, so 0 and 1 act as fixed values.
	 */
	public final int resolveCondition(final int condition) {
		int result = condition;

		switch (condition) {
		case 2:
			result = (MainCanvas.player.centerX() > this.centerX()) ? 1 : 0;
			break;

		case 3:
			result = (MainCanvas.player.centerX() < this.centerX()) ? 1 : 0;
			break;

		case 4:
			result = 1 - this.facing;
			break;
		case 5:
			result = this.facing;
			break;
		}

		return result;
	}

	/**
	 * Mode 0 negates the value when facing is 0, mode 1 points it toward the player, and any other
	 * mode leaves it as it is. Example: value 5, mode 1, player to the left gives -5.
	 */
	public final int applyDirection(final int value, final int mode) {
		int result = value;

		switch (mode) {
		case 0:
			result = value * ((this.facing == 0) ? -1 : 1);
			break;

		case 1:
			result = value * ((MainCanvas.player.centerX() > this.centerX()) ? 1 : -1);
			break;

		case 2:
			result = value;
			break;
		}

		return result;
	}

	public final void executeAction() {
		// A step is decoded only when next() returns true, while the goal check below runs on
		// every call.
		if (this.actions[this.actionIndex].next()) {
			if (this.kind < 7) {
				// Word 1 holds the action code in bits 0..7 and the condition in bits 8..15; word
				// 2 holds the variant and, in bits 16..23, the direction mode.
				final int condition = this.resolveCondition(this.actions[this.actionIndex].current[1] >> 8 & 0xFF);
				this.comboIndex = 0;
				// Code 0x32 sets combo index 4, and codes 120 and above change the fighter's kind
				// before setState.
				if ((this.actions[this.actionIndex].current[1] & 0xFF) == 0x32) {
					this.comboIndex = 4;
				}
				else if ((this.actions[this.actionIndex].current[1] & 0xFF) >= 120) {
					this.setKind(this.actions[this.actionIndex].current[1] & 0xFF);
				}
				this.variant = this.actions[this.actionIndex].current[2];
				this.setState(this.actions[this.actionIndex].current[1] & 0xFF, condition, 0);
			}
			else {
				this.playAnim(this.actions[this.actionIndex].current[1] & 0xFF, true);
				// Non-fighter kinds use the resolved condition directly as their facing.
				this.facing = this.resolveCondition(this.actions[this.actionIndex].current[1] >> 8 & 0xFF);
			}
			// the first word packs four signed bytes, lowest byte first
			this.moveX = this.applyDirection(this.actions[this.actionIndex].current[0] << 24 >> 24, this.actions[this.actionIndex].current[2] >> 16 & 0xFF);
			this.moveY = this.actions[this.actionIndex].current[0] << 16 >> 24;
			this.speedX = this.actions[this.actionIndex].current[0] << 8 >> 24;
			// Example: 0x0304FF05 gives moveX 5 before direction, moveY -1, speedX 4 and speedY
			// -3. Each speed takes the sign of moveX or moveY, and zero counts as negative
			this.speedX *= ((this.moveX > 0) ? 1 : -1);
			this.speedY = this.actions[this.actionIndex].current[0] >> 24;
			this.speedY *= ((this.moveY > 0) ? 1 : -1);
		}
		if (this.actionIndex == this.goalIndex && this.actions[this.actionIndex].finished) {
			this.reachedGoal = true;
		}
	}

	public final void loadActions() {
		// Each sprite gets its own ActionTrack objects, so progress along a track is kept per
		// sprite while the int tables stay shared.
		this.actions = new ActionTrack[mapTracks.length];

		for (int i = 0; i < mapTracks.length; ++i) {
			this.actions[i] = new ActionTrack(mapTracks[i]);
		}
	}

	/**
	 * Leaves actions and dataOffset unset, and onTick reads both.
	 */
	public ActionSprite() {
		this.triggered = false;
		this.reachedGoal = false;
		this.fast = false;
	}

	public static final boolean isNear(final Sprite sprite, final Sprite sprite2, final int radius) {
		// Compares the squared distance with the squared radius, inclusive: centres 3 and 4 apart
		// with radius 5 give 25 <= 25, which is true.
		if ((sprite.centerX() - sprite2.centerX()) * (sprite.centerX() - sprite2.centerX()) + (sprite.centerY() - sprite2.centerY()) * (sprite.centerY() - sprite2.centerY()) <= radius * radius) {
			return true;
		}
		return false;
	}

	public static final boolean isWithinBox(final Sprite sprite, final Sprite sprite2, final int rangeX, final int rangeY) {
		// Each axis is tested separately with inclusive limits, so the area is a rectangle of
		// 2*rangeX by 2*rangeY around either centre.
		if (GameScreen.abs(sprite.centerX() - sprite2.centerX()) <= rangeX && GameScreen.abs(sprite.centerY() - sprite2.centerY()) <= rangeY) {
			return true;
		}
		return false;
	}

	public static final void loadMap(final String s) {
		DataInputStream dataInputStream = null;
		try {
			// Resolved against this class, so the path must start with '/'. Layout: short
			// track count; for each track a short length and that many ints; then a short param
			// count and that many ints
			dataInputStream = new DataInputStream(ActionSprite.class.getResourceAsStream(s));
			final short trackCount = dataInputStream.readShort();
			// Each array is assigned before it is filled, so a read failure leaves partly loaded
			// tables in place.
			ActionSprite.mapTracks = new int[trackCount][];
			for (int i = 0; i < trackCount; ++i) {
				final short trackLength = dataInputStream.readShort();
				ActionSprite.mapTracks[i] = new int[trackLength];
				for (int j = 0; j < trackLength; ++j) {
					ActionSprite.mapTracks[i][j] = dataInputStream.readInt();
				}
			}
			final short paramCount = dataInputStream.readShort();
			ActionSprite.mapParams = new int[paramCount];
			for (int i = 0; i < paramCount; ++i) {
				ActionSprite.mapParams[i] = dataInputStream.readInt();
			}
			return;
		}
		catch (IOException ex) {
		}
		finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				}
				catch (IOException ex2) {}
			}
		}
	}
}
