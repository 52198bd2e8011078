/*
 * Drives the running game through the emulator to play the first rooms, checking the stage card
 * and world map, moves and what they cost, an enemy fight, pausing, zones and death. Tests run in
 * name order after one trip to the title, and each ends back on the title menu so the next one
 * starts from there. Helpers read pixels of the painted display, walk or jump until a condition
 * holds, and drive a fight tick by tick, all by reading MainCanvas's static state and the player
 * Fighter it holds.
 */
package app.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.actiongame.GameScreen;

/** Playing the first rooms: the stage card, moves, enemies, pause, zones and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	/**
	 * Read afresh on each call rather than cached, so helpers see whichever Fighter MainCanvas
	 * holds at that moment.
	 */
	static final Fighter player() {
		return MainCanvas.player;
	}

	/**
	 * Runs once before all tests; every test relies on starting from the title menu.
	 */
	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
	}

	static int pixel(int[] screen, int x, int y) {
		// Indexes the row-major buffer from screen() with a row width of 176 and drops the alpha
		// byte; for example (3, 2) reads element 2 * 176 + 3 = 355.
		return screen[y * 176 + x] & 0xFFFFFF;
	}

	static int[] screen() {
		// Paints whatever the emulated display shows onto an offscreen 176x208 image, then copies
		// its ARGB pixels row by row with a scan length of 176.
		final Image image = Image.createImage(176, 208);
		Emulator.display().paint(image.getGraphics());
		final int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		return rgb;
	}

	@Test
	public void a_stageCardRevealsTheMapMarksStagesSavesAndLeadsToPlay() throws Exception {
		// Writes a save record and starts from it; entering the stage card must leave the record
		// exactly as written.
		Emulator.save(2, 4, 1, 0);
		Emulator.select(0);
		Emulator.press('5');
		Emulator.waitFor("the stage card", 5, () -> MainCanvas.state == 8);
		assertArrayEquals(new byte[] { 2, 4, 1, 0 }, Emulator.saved());
		// A 5 pressed before the map has finished revealing is ignored, so the state is still 8
		// two ticks later.
		Emulator.press('5');
		Emulator.ticks(2);
		assertEquals("5 waits for the map", 8, MainCanvas.state);
		Emulator.waitFor("the world map revealed", 20, () -> MK3Midlet.canvas.menuWidget != null && MK3Midlet.canvas.menuWidget.isDone());
		Emulator.ticks(1);
		final int[] screen = screen();
		// Stages 0 and 1 are marked cleared; stage 2 blinks
		assertEquals(0x0000FF, pixel(screen, MainCanvas.hudPositions[0] + 3, MainCanvas.hudPositions[1] + 3));
		assertEquals(0x0000FF, pixel(screen, MainCanvas.hudPositions[2] + 3, MainCanvas.hudPositions[3] + 3));
		// hudPositions holds an x, y pair per stage: elements 0 and 1 for stage 0, 2 and 3 for
		// stage 1, 4 and 5 for stage 2. The current stage blinks, so its pixel is red or yellow
		// depending on the tick the screenshot lands on.
		final int current = pixel(screen, MainCanvas.hudPositions[4] + 1, MainCanvas.hudPositions[5] + 1);
		assertTrue(Integer.toHexString(current), current == 0xFF0000 || current == 0xFFFF00);
		Emulator.press('5');
		Emulator.waitFor("play", 20, () -> MainCanvas.state == 6);
		assertEquals(2, MainCanvas.stage);
		// Play starts on the saved stage, whose map is 480 pixels wide.
		assertEquals(480, MK3Midlet.canvas.tileMap.width);
		Emulator.backToTitle();
	}

	/**
	 * Holds the key until the condition is met, releases it, then waits for the player to stand,
	 * so the next step always starts from state 0.
	 */
	static void walkTo(int key, java.util.function.BooleanSupplier there) throws InterruptedException {
		Emulator.display().keyPressed(key);
		Emulator.waitFor("the place", 5, there);
		Emulator.display().keyReleased(key);
		Emulator.waitFor("standing", 2, () -> player().state == 0);
	}

	/**
	 * Waits through both halves of a jump, state 2 and then back to 0, so the landing position can
	 * be checked right after.
	 */
	static void jump(int key) throws InterruptedException {
		Emulator.press(key);
		Emulator.waitFor("a jump", 2, () -> player().state == 2);
		Emulator.waitFor("a landing", 3, () -> player().state == 0);
	}

	@Test
	public void b_walkJumpLandAttackAndTheMovesThatCost() throws Exception {
		Emulator.continueAt(0, 4, 1, 0);
		final Fighter p = player();
		// Jumping straight up lands back on the floor, where the player's y is 139.
		jump('2');
		assertEquals(139, p.getY());

		// Through the help cartoon's zone; a key held when it starts loses its release
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("the help cartoon", 5, () -> MainCanvas.state == 10);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.waitFor("play again", 5, () -> MainCanvas.state == 6);
		Emulator.press(Emulator.RIGHT);
		// The camera keeps the centre of a player facing right at 3/8 of the view
		walkTo(Emulator.RIGHT, () -> p.getX() >= 200);
		Emulator.ticks(2);
		// The view is 176 wide, so 3/8 of it is 66: the camera's x sits 66 left of the player's
		// centre.
		assertEquals(p.centerX() - 66, MK3Midlet.canvas.camera.getX());
		// Under the platform to the block at 300: it stops the player, who jumps onto it
		walkTo(Emulator.RIGHT, () -> p.getX() == 276);
		Emulator.ticks(3);
		// Three more ticks still at 276 show the block really stops the player rather than the
		// walk merely passing 276.
		assertEquals(276, p.getX());
		jump('3');
		// The same 32-pixel offset as on the 130 platform below, so y here is the top of a player
		// standing on a surface.
		assertEquals(139 - 32, p.getY());
		// Back down, and up onto the platform at 220..260, height 130
		walkTo(Emulator.LEFT, () -> p.getX() <= 236 && p.getY() == 139);
		jump('2');
		assertEquals(130 - 32, p.getY());

		Emulator.press('5');
		Emulator.waitFor("an attack", 2, () -> p.state == 50);
		// The attack animation index is 4 plus the facing value.
		assertEquals(4 + p.facing, p.animIndex);
		Emulator.waitFor("standing", 2, () -> p.state == 0);

		// Down, down, fire: the move costs 24 health; the displayed bars trail, the slow one faster
		final int health = p.health;
		// Down, 8 and 5 as separate presses make up the costly move's input.
		Emulator.press(Emulator.DOWN);
		Emulator.press('8');
		Emulator.press('5');
		Emulator.waitFor("the costly move", 2, () -> p.state == 52);
		assertEquals(health - 24, p.health);
		// Checked in this order because the fast bar must still be above the real health once the
		// slow one has arrived.
		Emulator.waitFor("the slow bar caught up", 2, () -> Fighter.healthSlow == p.health);
		assertTrue(Fighter.healthFast > p.health);
		Emulator.waitFor("standing", 2, () -> p.state == 0);

		// The special needs 20 in the meter and empties it
		Emulator.press('*');
		// With the meter below 20 the special is refused: two ticks later the player is still
		// standing.
		Emulator.ticks(2);
		assertEquals(0, p.state);
		// Fills the meter directly, exactly to the threshold.
		Fighter.specialMeter = 20;
		Emulator.press('*');
		Emulator.waitFor("the special", 2, () -> p.state == 52);
		Emulator.waitFor("standing", 2, () -> p.state == 0);
		assertEquals(0, Fighter.specialMeter);
		Emulator.backToTitle();
	}

	/**
	 * Compares by identity, so it finds this very object and not an equal one; used to tell
	 * whether a sprite is still in a layer.
	 */
	static boolean inList(com.pellevel.actiongame.Node list, Object o) {
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i) == o) {
				return true;
			}
		}
		return false;
	}

	/** Walks to the enemy and attacks it whenever standing, until the enemy is gone. */
	static java.util.Set<Integer> fight(ActionSprite enemy) throws InterruptedException {
		// Collects the enemy's state once per tick, so the caller can check which reactions
		// occurred at least once.
		final java.util.Set<Integer> states = new java.util.HashSet<Integer>();
		// Some 30 s at 27 ticks a second
		final int end = MainCanvas.tickCount + 810;
		while (inList(GameScreen.worldLayer, enemy)) {
			assertTrue("the fight lasts too long", MainCanvas.tickCount < end);
			states.add(enemy.state);
			final int gap = enemy.centerX() - player().centerX();
			// More than 30 pixels apart, centre to centre, the player walks one tick toward the
			// enemy; within 30 it attacks, and while busy with a move nothing is pressed. For
			// example a gap of -45 holds LEFT for a tick.
			if (player().state == 0 && Math.abs(gap) > 30) {
				Emulator.hold(gap > 0 ? Emulator.RIGHT : Emulator.LEFT, 1);
			} else if (player().state == 0) {
				Emulator.press('5');
			}
			Emulator.ticks(1);
		}
		return states;
	}

	@Test
	public void c_enemiesPatrolTurnToThePlayerHurtTakeHitsFlinchAreKnockedBackDieAndGo() throws Exception {
		Emulator.continueAt(0, 4, 1, 1);
		final Fighter p = player();
		// The enemy is the first node of the world layer in this room.
		final ActionSprite enemy = (ActionSprite)GameScreen.worldLayer.get(0);
		final int patrol = enemy.getX();
		Emulator.ticks(4);
		// Four ticks are enough for a patrolling enemy to move off its start.
		assertTrue("it patrols", enemy.getX() != patrol);

		walkTo(Emulator.RIGHT, () -> enemy.triggered);
		Emulator.waitFor("it turns to the player", 2, () -> enemy.facing == 0);
		final int health = p.health;
		walkTo(Emulator.RIGHT, () -> enemy.centerX() - p.centerX() < 30);
		Emulator.waitFor("it hurts the player", 10, () -> p.health < health);
		final java.util.Set<Integer> states = fight(enemy);
		// States 5, 6 and 7 are the flinch, knock-back and death named in the message; the set
		// only needs to have seen each once.
		assertTrue("flinched, knocked back and died: " + states, states.contains(5) && states.contains(6) && states.contains(7));
		// Once gone, the enemy is in neither layer.
		assertTrue(!inList(GameScreen.overlayLayer, enemy));
		Emulator.backToTitle();
	}

	@Test
	public void d_pauseFreezesPlayAndResumesOrLeavesHidingPausesToo() throws Exception {
		Emulator.continueAt(0, 4, 1, 0);
		// Measures how long ten ticks of play take in real time, to sleep that long while paused.
		final long start = System.currentTimeMillis();
		Emulator.ticks(10);
		final long tenTicks = System.currentTimeMillis() - start;
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the pause menu", 2, () -> MainCanvas.state == 7);
		final int tick = MainCanvas.tickCount;
		Thread.sleep(tenTicks);
		// Had the loop kept running during the pause, tickCount would have grown during the sleep.
		assertEquals("frozen for as long as ten ticks of play took", tick, MainCanvas.tickCount);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("play", 2, () -> MainCanvas.state == 6);
		Emulator.ticks(2);

		final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(MK3Midlet.instance);
		// Showing another screen hides the canvas, which must pause the game by itself.
		display.setCurrent(new Form("elsewhere"));
		Emulator.waitFor("paused when hidden", 2, () -> MainCanvas.state == 7);
		display.setCurrent(MK3Midlet.canvas);
		Emulator.ticks(2);
		// Returning to the canvas does not resume play on its own.
		assertEquals("the pause menu stays open", 7, MainCanvas.state);
		Emulator.press(Emulator.SOFT_LEFT);
		// Leaving from the pause menu reaches the title, so this test needs no backToTitle.
		Emulator.waitFor("the title menu", 5, () -> MainCanvas.state == 2);
	}

	@Test
	public void e_zonesPushPlayHelpOnceAndLeadToTheNextRoom() throws Exception {
		Emulator.continueAt(0, 4, 1, 0);
		final Fighter p = player();
		// Walking left into the zone at the map's left edge ends with the player pushed out to its
		// right edge, 12.
		Emulator.hold(Emulator.LEFT, 6);
		Emulator.ticks(3);
		assertEquals("pushed out of the zone at 0..12", 12, p.getX());

		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("the help cartoon", 5, () -> MainCanvas.state == 10);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.waitFor("play again", 5, () -> MainCanvas.state == 6);
		Emulator.press(Emulator.RIGHT);
		// Leaving the help zone and walking through it again must not reopen the cartoon.
		walkTo(Emulator.LEFT, () -> p.getX() < 40);
		walkTo(Emulator.RIGHT, () -> p.getX() > 150);
		assertEquals("shown once", 6, MainCanvas.state);

		walkTo(Emulator.RIGHT, () -> p.getX() == 276);
		jump('3');
		Emulator.display().keyPressed(Emulator.RIGHT);
		// Keeps walking right off the block until the next room has loaded and play has resumed.
		Emulator.waitFor("the next room", 5, () -> MainCanvas.substage == 1 && MainCanvas.state == 6);
		Emulator.display().keyReleased(Emulator.RIGHT);
		// From the room's first spawn point, at 16
		assertTrue(p.getX() < 40);
		// The new room has its own enemy at the head of the world layer.
		assertTrue(GameScreen.worldLayer.get(0) instanceof ActionSprite);
		Emulator.backToTitle();
	}

	@Test
	public void f_deathPlaysItsAnimationAndReturnsToTheTitle() throws Exception {
		Emulator.continueAt(0, 4, 1, 1);
		final Fighter p = player();
		// One point of health left, so the first hit kills.
		p.health = 1;
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("a deadly hit", 10, () -> p.health == 0);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.waitFor("dying", 3, () -> p.state == 7);
		// The dying animation plays while the game is still in play, state 6, before it leaves for
		// the title.
		assertEquals(6, MainCanvas.state);
		Emulator.waitFor("the title menu", 5, () -> MainCanvas.state == 2);
	}
}
