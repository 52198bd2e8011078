/*
 * EffectSprite is one sprite type whose behaviour is chosen by kind. The constructor picks images,
 * bounds and starting state for that kind, and onTick runs the matching per-tick routine. Kind 0
 * counts down and may blink, kind 1 follows an attack path and then returns to its owner, kind 2
 * circles its owner and homes on a target while the owner charges, kind 3 grows a column from
 * ringRadii, kind 5 plays the shake table once, and kinds 6 and 7 loop orbit tables. Several
 * routines read and write the owner Fighter's state: mounted, orbitPositions, shots and shotCount.
 * The step tables hold (ticks, dx, dy) triples, and the 8.8 fixed-point helpers compute distances
 * for homing.
 */
package app.tables;

import com.pellevel.actiongame.GameScreen;
import com.pellevel.actiongame.Node;
import com.pellevel.actiongame.Element;
import com.pellevel.actiongame.FillPart;
import com.pellevel.actiongame.Sprite;

import javax.microedition.lcdui.Image;

public final class EffectSprite
		extends Sprite {
	/**
	 * colour palette.
	 */
	public static final int[] palette = new int[]{0x000000, 0x60A95D, 0x347F30, 0xCDEECE, 0xFFFFFF};
	/**
	 * x, y offsets of the circular orbit around the owner.
	 */
	public static final byte[] circleOffsets = {
			3, 28,
			7, 28,
			10, 27,
			14, 25,
			16, 22,
			19, 19,
			20, 16,
			21, 12,
			21, 8,
			20, 4,
			19, 1,
			16, -2,
			14, -5,
			10, -7,
			7, -8,
			3, -8,
			-1, -8,
			-4, -7,
			-8, -5,
			-10, -2,
			-13, 1,
			-14, 4,
			-15, 8,
			-15, 12,
			-14, 16,
			-13, 19,
			-10, 22,
			-8, 25,
			-4, 27,
			-1, 28
	};
	/**
	 * Triples of (ticks, dx, dy) read by shake(): eleven steps, each held for ticks + 1 calls
	 * because the move is set before the tick check.
	 */
	public static final int[] shakeSteps = new int[]{3, 0, 5, 9, -15, 0, 2, 0, -15, 18, 15, 0, 2, 0, 15, 18, -15, 0, 2, 0, -15, 18, 15, 0,
			2, 0, 15, 8, -15, 0, 6, 0, -5
	};
	/**
	 * Half-widths of the kind 3 column, one per step: twenty steps of 1, then 24, 35, 35, 35, 24
	 * and a final 1. These 26 entries also set the kind 3 timer.
	 */
	public static final int[] ringRadii = new int[]{
			1, 1, 1, 1, 1,
			1, 1, 1, 1, 1,
			1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 24,
			35, 35, 35, 24, 1
	};
	/**
	 * Row 0 drives kind 6 and row 1 drives kind 7 in orbit(). Each row is a run of (ticks, dx, dy)
	 * triples and is replayed from the start once used up.
	 */
	public static final int[][] orbitSteps = new int[][]{
			{
					4, 0, 0, 8, 0, 10, 4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 8, 0, -10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 5, 0, -10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 5, 0, 10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 5, 0, -10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 6, 0, -10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0, 11, 0, 10,
					4, 0, 0, 6, 10, 0, 6, -10, 0, 4, 0, 0},
			{6, -10, 0, 6, 10, 0, 4, 0, 0, 5, 0, -10,
					4, 0, 0, 6, -10, 0, 6, 10, 0, 4, 0, 0, 5, 0, 10,
					4, 0, 0, 6, -10, 0, 6, 10, 0, 4, 0, 0, 5, 0, -10,
					4, 0, 0, 6, -10, 0, 6, 10, 0, 4, 0, 0, 6, 0, -10,
					4, 0, 0, 6, -10, 0, 6, 10, 0, 4, 0, 0, 11, 0, 10,
					8, 0, 0, 6, -10, 0, 6, 10, 0, 8, 0, 0,
					4, 0, 0, 8, 0, 10, 4, 0, 0, 6, -10, 0, 6, 10, 0, 4, 0, 0, 8, 0, -10,
					4, 0, 0},
	};

	public Sprite target;
	public Sprite owner;
	public int subType;
	public int damage;
	/**
	 * Counts onTick calls; homing compares it with retargetTick.
	 */
	public int tick;
	int stepTick;
	int stepIndex;
	/**
	 * Used by kind 2 only, as an index into the owner's orbitPositions and shots arrays.
	 */
	public int slot;
	public int prevX, prevY;
	/**
	 * The tick at which homeOnTarget next resets its start and goal points, always set 18 ticks
	 * ahead.
	 */
	public int retargetTick;
	public int nextX, nextY;
	public int facing;
	public int timer;
	/**
	 * Shared by two kinds: kind 1 uses it as the step in attackPaths, and kind 2 uses it as the
	 * point in circleOffsets.
	 */
	public int pathIndex;
	public int pathTick;
	int shakeTick;
	int shakeIndex;
	public int kind;
	public int variant;

	/**
	 * direction packs two values. The high 16 bits become facing, and the low 16 bits pick the
	 * variant of kind 0 or the path of kind 1; kind 2 takes the whole value as its slot. Example:
	 * (1 << 16) | 1 gives facing 1 and, for kind 0, the 22-tick variant.
	 */
	public EffectSprite(final Sprite parent, final int kind, final int x, final int y, final int direction, final int damage) {
		owner = parent;
		this.kind = kind;

		setPosition(x, y);
		setFrames(EFFECT_FRAMES[this.kind]);
		playAnim(0, true);
		facing = direction >> 16;
		this.damage = damage;
		switch (this.kind) {
			case 0 -> {
				if ((direction & 0xFFFF) == 1) {
					variant = 0;
					timer = 22;
					bounds = frameLarge;
				} else {
					variant = 1;
					timer = 8;
					bounds = frameSmall;
				}
				setImages(imagesSmall);
				playAnim(direction & 0xFFFF, true);
			}
			case 1 -> {
				subType = direction & 0xFFFF;
				setImages(imagesBullet);
				bounds = frameBullet;
				switch (subType) {
					case 0 -> {
						// Path 0 of kind 1 starts with a fixed horizontal speed of 22 and returns
						// early, so it sets its size here itself.
						moveX = facing == 0 ? -22 : 22;
						setSize(bounds[2], bounds[3]);
						return;
					}
				}
			}
			case 2 -> {
				slot = direction;
				setImages(imagesOrbit);
				bounds = frameOrbit;
				// Wraps backwards: slot 0 gives 2, and slot 1 gives 0.
				final int previousSlot = (slot + 3 - 1) % 3;
				// Starts a third of the circle (60 / 6 = 10 of its 30 points) ahead of the
				// previous slot's current point. Example: previous point 25 gives (10 + 25) % 30 =
				// 5.
				pathIndex = (this.circleOffsets.length / 6 + ((Fighter) owner).orbitPositions[previousSlot]) % (this.circleOffsets.length / 2);
				trackTarget();
			}
			case 3 -> {
				// Gives 26 ticks. onTick counts the timer down and passes step 26 - timer, so
				// steps 1 to 25 follow step 0 here.
				timer = ringRadii.length;
				setupRing(0);
			}
			case 4 -> {
				setImages(imagesAura);
				bounds = frameAura;
				playAnim(facing, true);
			}
			case 5 -> {
				setImages(imagesBurst);
				bounds = frameBurst;
				playAnim(0, true);
			}
			case 6 -> {
				setImages(imagesSpin);
				bounds = frameSpin;
				playAnim(0, true);
			}
			case 7 -> {
				setImages(imagesWave);
				bounds = frameWave;
				playAnim(0, true);
			}
		}
		setSize(bounds[2], bounds[3]);
	}

	@Override
	public final void onTick() {
		// Kind 4 has no branch here and only animates.
		switch (kind) {
			case 0 -> {
				--timer;
				// Only variant 0 blinks. From timer 5 down it shows on even values and stops
				// vertical movement, and at 3 it switches to animation 3.
				if (timer <= 5 && variant == 0) {
					setVisible((timer & 1) == 0);
					moveY = 0;
					bounds = frameFlash;
					if (timer <= 3) {
						playAnim(3, true);
					}
				}
				// Flag 5 is set once timer drops below zero, so variant 0 runs 23 ticks and
				// variant 1 runs 9.
				if (timer < 0) {
					setFlag(5, 1);
				}
			}
			case 1 -> followPath(subType);
			case 2 -> {
				trackTarget();
				checkTrigger();
			}
			case 3 -> {
				--timer;
				if (timer <= 0) {
					setFlag(5, 1);
				} else {
					setupRing(ringRadii.length - timer);
				}
			}
			case 5 -> shake();
			case 6, 7 -> orbit();
		}
		// tick advances after the kind logic, so homing reads the value from before this call.
		++tick;
	}

	/**
	 * Divides two 8.8 fixed-point numbers. Example: 512 (2.0) / 256 (1.0) = (512 << 8) / 256 =
	 * 512. A zero divisor yields the extreme matching the dividend's sign. A large dividend with a
	 * divisor below 1.0 in size saturates to MAX_VALUE, or to MIN_VALUE when the signs differ.
	 */
	public static final int fixedDiv(final int dividend, final int divisor) {
		if (divisor == 0) {
			return dividend >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		}
		// The shift is done only when dividend fits in 24 signed bits, so dividend << 8 cannot
		// overflow.
		return (int) (-8388608 <= dividend && dividend <= 8388607 ? (dividend << 8) / divisor : divisor < 256 && divisor >= -256 ? dividend >= 0 ^ divisor > 0 ? 2147483648L : 2147483647L : dividend / (divisor >> 8));
	}

	/**
	 * Takes an 8.8 square root by eight Newton steps, starting from the average of value and 1.0
	 * (256). Values at or below 1 come back unchanged. Example: 1024 (4.0) goes 640, 524, 512 and
	 * stays at 512 (2.0).
	 */
	public static final int fixedSqrt(final int value) {
		if (value <= 1) {
			return value;
		}
		int initialGuess = value + 256 >> 1;
		for (int iteration = 0; iteration < 8; ++iteration) {
			initialGuess = initialGuess + fixedDiv(value, initialGuess) >> 1;
		}
		return initialGuess;
	}

	// arithmetic sum
	public static final int arithSum(final int first, final int d) {
		// Sums d terms first, first + 2, first + 4, and so on, which equals d * first + d * (d -
		// 1). Example: arithSum(4, 3) = 4 + 6 + 8 = 18.
		int sum = 0;
		for (int n = 0; n < d; ++n) {
			sum += first + n * 2;
		}
		return sum;
	}

	public final void setupRing(final int step) {
		// build the ring column for the given step of the ring animation
		final Element[] pieces = new Element[7];
		// On odd steps up to 20 all seven pieces stay null, so the column shows only on alternate
		// steps while its radius is 1; from step 21 it is drawn every step.
		if (step > 20 || step % 2 == 0) {
			pieces[0] = new FillPart(0xFFFFFF, ringRadii[step] << 1, 208);
			pieces[1] = new FillPart(0xBEEBFF, 2, 208);
			pieces[2] = new FillPart(0x6BC9F6, 2, 208);
			pieces[3] = new FillPart(0x00AEEF, 2, 208);
		}
		setImages(pieces);

		// The column is centred on the owner: x is the owner's centre minus the radius, and y
		// follows the camera.
		setPosition(owner.centerX() - ringRadii[step], MK3Midlet.canvas.camera.getY());
		setFrames(buildEffect(step));
		// Width adds 12 to the diameter; at radius 35 that gives 82.
		setSize((ringRadii[step] << 1) + 12, 208);
		if (step > 20) {
			bounds = new int[]{-6, 0, getWidth(), getHeight(), 0x101};
		} else {
			bounds = new int[]{-6, 0, getWidth(), getHeight(), 0};
		}
	}

	public final void followPath(final int index) {
		// Path dx values are mirrored by facing: facing 0 keeps their sign, and any other facing
		// negates it.
		final int direction = facing == 0 ? 1 : -1;
		if (!((Fighter) owner).mounted) {
			setFlag(5, 1);
		} else {
			// A step with ticks t sets the move on t - 1 calls and advances on the t-th call
			// without touching moveX or moveY. Example: the step 6, -8, 8 moves for five calls.
			if (pathIndex < attackPaths[index].length / 3) {
				if (++pathTick < attackPaths[index][pathIndex * 3]) {
					moveX = attackPaths[index][pathIndex * 3 + 1] * direction;
					moveY = attackPaths[index][pathIndex * 3 + 2];
				} else {
					++pathIndex;
					pathTick = 0;
				}
			} else if (GameScreen.spritesOverlap(this, owner)) {
				setFlag(5, 1);
				((Fighter) owner).mounted = false;
				((Fighter) owner).setState(74, facing, 0);
			} else {
				moveX = offsetX(owner, 12);
				moveY = offsetY(owner, 12);
			}
		}
	}

	public final void orbit() {
		// direction here selects a row of orbitSteps; it is not facing.
		final int direction = kind == 6 ? 0 : 1;
		moveX = orbitSteps[direction][stepIndex * 3 + 1];
		moveY = orbitSteps[direction][stepIndex * 3 + 2];
		// A step with ticks t moves on t + 1 calls, because the move is set above even on the call
		// that advances.
		if (stepTick < orbitSteps[direction][stepIndex * 3]) {
			moveX = orbitSteps[direction][stepIndex * 3 + 1];
			moveY = orbitSteps[direction][stepIndex * 3 + 2];
			++stepTick;
		} else {
			++stepIndex;
			stepTick = 0;
			// At the end of the row the step restarts and the sprite jumps to a fixed start point
			// for its kind, so the motion loops.
			if (stepIndex >= orbitSteps[direction].length / 3) {
				stepIndex = 0;
				if (kind == 6) {
					setPosition(-9, 116);
				} else if (kind == 7) {
					setPosition(138, 115);
				}
			}
		}
	}

	public final void shake() {
		moveX = shakeSteps[shakeIndex * 3 + 1];
		moveY = shakeSteps[shakeIndex * 3 + 2];
		if (shakeTick < shakeSteps[shakeIndex * 3]) {
			++shakeTick;
		} else {
			++shakeIndex;
			shakeTick = 0;
			// After the eleventh step, flag 5 is set instead of looping.
			if (shakeIndex < this.shakeSteps.length / 3) {
				return;
			}
			setFlag(5, 1);
		}
	}

	public final void trackTarget() {
		// orbit action around another sprite or set destination
		if (owner != null) {
			// While the owner is not charging, the sprite circles it. It stores its point in
			// orbitPositions[slot] so the next slot can offset from it.
			if (!((Fighter) owner).charging) {
				posX = owner.getX() + circleOffsets[pathIndex * 2];
				posY = owner.getY() + circleOffsets[pathIndex * 2 + 1];
				++pathIndex;
				if (pathIndex >= circleOffsets.length / 2) {
					pathIndex = 0;
				}
				((Fighter) owner).orbitPositions[slot] = pathIndex;
			} else if (((Fighter) owner).tick > ((Fighter) owner).nextShotTick) {
				release();
			} else {
				homeOnTarget();
			}
		}
	}

	public final void release() {
		setFlag(5, 1);
		if (owner != null) {
			((Fighter) owner).shots[slot] = null;
			--((Fighter) owner).shotCount;
			// Nulling owner makes a second release leave shotCount alone and stops trackTarget.
			owner = null;
		}
	}

	/**
	 * distance is the plain Euclidean length: fixedSqrt of an integer returns 16 times its root,
	 * and >> 4 removes that factor. The position moves from (prevX, prevY) toward the target by
	 * arithSum(4, diff + 1) pixels, which is 4, 10, 18 and so on as diff grows.
	 */
	public final void moveToward(final int prevX, final int prevY, final int targetX, final int targetY, final int diff) {
		final int diffX = targetX - prevX;
		final int diffY = targetY - prevY;
		final int distance;
		if ((distance = fixedSqrt(diffX * diffX + diffY * diffY) >> 4) != 0) {
			// Example: an offset of (30, 40) gives distance 50, so at diff 0 posX = prevX + 4 * 30
			// / 50 = prevX + 2.
			posX = prevX + arithSum(4, diff + 1) * diffX / distance;
			posY = prevY + arithSum(4, diff + 1) * diffY / distance;
		}
	}

	public final void homeOnTarget() {
		// home on a target, picking one if none is set.
		if (target == null || retargetTick <= tick) {
			retargetTick = tick + 18;
			if (target == null) {
				target = findTarget();
			}
			if (target != null) {
				prevX = posX;
				prevY = posY;
				nextX = target.getX();
				nextY = target.getY();
			} else {
				retargetTick = tick + 18;
				// When no target is found, a sprite at rest gets a horizontal drift of 4 in the
				// owner's facing direction.
				if (moveX == 0) {
					moveX = ((Fighter) owner).facing == 0 ? -4 : 4;
				}
			}
		}
		// diff is 0 on the tick of a reset and grows by one per tick, so the step size climbs
		// until the next reset.
		moveToward(prevX, prevY, nextX, nextY, tick - retargetTick + 18);
	}

	public final void checkTrigger() {
		// The loop includes index contactCount itself. A matching entry triggers one release and
		// ends the scan.
		for (int n = 0; n <= contactCount; ++n) {
			// contactData holds four ints per entry.
			if (contactData[(n << 2) + 3] == 1 && contactData[(n << 2) + 1] == 5) {
				release();
				return;
			}
		}
	}

	public final int distSq(final Sprite spriteA, final Sprite spriteB) {
		return (spriteA.getX() - spriteB.getX()) * (spriteA.getX() - spriteB.getX()) + (spriteA.getY() - spriteB.getY()) * (spriteA.getY() - spriteB.getY());
	}

	/**
	 * Returns the centre-to-centre gap clamped to ±radius. With radius 12, a gap of 30 gives 12
	 * and a gap of -5 gives -5.
	 */
	public final int offsetX(final Sprite target, final int radius) {
		final int delta;
		if (GameScreen.abs(delta = target.centerX() - centerX()) <= radius) {
			return delta;
		}
		if (delta >= 0) {
			return radius;
		}
		return -radius;
	}

	/**
	 * Applies the same clamp as offsetX on the vertical axis.
	 */
	public final int offsetY(final Sprite target, final int radius) {
		final int delta;
		if (GameScreen.abs(delta = target.centerY() - centerY()) <= radius) {
			return delta;
		}
		if (delta >= 0) {
			return radius;
		}
		return -radius;
	}

	public final Sprite findTarget() {
		Sprite found = null;
		int distance = Integer.MAX_VALUE;
		// A player's sprite picks the nearest Fighter within range 200 by squared distance,
		// scanning from the layer's last element; on ties the first one found wins. Other owners
		// aim at MainCanvas.player.
		if (((Fighter) owner).player) {
			Node layer = GameScreen.worldLayer;
			int count = layer.size();
			while (count > 0) {
				--count;
				final Sprite sprite = (Sprite) layer.get(count);
				if (ActionSprite.isNear(owner, sprite, 200) && (sprite instanceof Fighter) && distance > distSq(owner, sprite)) {
					distance = distSq(owner, sprite);
					found = sprite;
				}
			}
		} else {
			found = MainCanvas.player;
		}
		return found;
	}

	public final int[][] buildEffect(final int n) {
		// Copies the kind 3 frame row into a new array so the shared table stays unchanged, then
		// adds this step's diameter to entries 11, 13 and 15.
		final int[][] effect = new int[1][EFFECT_FRAMES[3][0].length];
		System.arraycopy(EFFECT_FRAMES[3][0], 0, effect[0], 0, EFFECT_FRAMES[3][0].length);
		effect[0][11] += ringRadii[n] << 1;
		effect[0][13] += ringRadii[n] << 1;
		effect[0][15] += ringRadii[n] << 1;
		return effect;
	}

	/**
	 * attack paths.
	 */
	public static final byte[][] attackPaths = new byte[][]{{
			2, -12, 4, 2, -12, 0, 2, -12, -4, 2, -12, -12, 2, 0, -12, 2, 12, -12, 2, 12, 0, 2, 12, 12
	},
			{
					6, -8, 8, 2, 8, 8, 2, 10, 0, 4, 3, -16
			},
			{
					4, -3, -6, 2, -6, -6, 2, -6, 0, 2, -6, 6, 2, 0, 6, 2, 6, 6
			}
	};

	public static Image[] imagesBullet;
	public static Image[] imagesSpin;
	public static Image[] imagesWave;
	public static Image[] imagesOrbit;
	public static Image[] imagesAura;
	public static Image[] imagesBurst;
	public static Image[] imagesSmall;
	/**
	 * Each bounds array is picked per kind, and its third and fourth values become the sprite's
	 * size through setSize.
	 */
	public static final int[] frameSmall = new int[]{0, 0, 6, 6, 257};
	public static final int[] frameLarge = new int[]{3, 2, 18, 16, 1};
	public static final int[] frameFlash = new int[]{3, 2, 18, 16, 0};
	public static final int[] frameBullet = new int[]{2, 2, 20, 20, 257};
	public static final int[] frameOrbit = new int[]{0, 0, 12, 12, 1};
	public static final int[] frameAura = new int[]{0, 0, 18, 18, 257};
	public static final int[] frameBurst = new int[]{2, 1, 47, 21, 257};
	public static final int[] frameSpin = new int[]{6, 6, 32, 34, 257};
	public static final int[] frameWave = new int[]{9, 6, 32, 34, 257};

	static {
		// Holds one group per kind, indexed by kind in the constructor; kind 3's single row is the
		// template that buildEffect copies.
		EFFECT_FRAMES = new int[][][]{
				{{0xFFF8, 0x101, 0, 0, 0},
						{0xFFFE0000, 0x101, 0x1000, 0, 0,
								0x101, 0x2000, 0, 0},
						{8, 0x101, 0, 0, 0},
						{0, 0x101, 0x3000, 0, 0}},
				{{0, 0x101, 0, 0, 0,
						0x101, 0x1000, 0, 0,
						0x101, 0x2000, 0, 0}},
				{{0, 0x101, 0, 0, 0}},
				{{0, 0x701, 0, 0, 0x1000,
						0xFFE, 0x2000, 0xFFC, 0x3000,
						0xFFA, 0x1000, 0, 0x2000,
						2, 0x3000, 4, 0}},
				{{0xFFF2, 0x101, 0, 0, 0},
						{0xE, 0x101, 0, 0, 0}},
				{{0, 0x101, 0, 0, 0,
						0x101, 0x1000, 0, 0,
						0x101, 0x2000, 0, 0}},
				{{0, 0x101, 0, 0, 0}},
				{{0, 0x101, 0, 0, 0}},
		};
	}

	public static final int[][][] EFFECT_FRAMES;
}
