/*
 * Plays each form with real key presses in the running emulator, and the tests run in name order.
 * Tests d to g build on the session that c starts, and h continues again for a clean room. Each
 * test loads a save through Emulator.continueAt, moves with walkWhile, hold and press, and waits
 * on player fields or on counts of projectiles in the effect layer. The form helper first brings
 * the player back to form 0, because from another form the chooser key returns to form 0 and does
 * not open the chooser.
 */
package app.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.actiongame.GameScreen;

/** Pickups, the form chooser and what each form does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {
	static final Fighter player() {
		return MainCanvas.player;
	}

	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
	}

	/**
	 * The key stays down while waitFor polls every 20 ms. The walk can therefore run a few ticks
	 * past the moment the condition changed.
	 */
	static void walkWhile(int key, java.util.function.BooleanSupplier going) throws InterruptedException {
		Emulator.display().keyPressed(key);
		Emulator.waitFor("walking", 10, () -> !going.getAsBoolean());
		Emulator.display().keyReleased(key);
	}

	/** Back to form 0 if need be, then opens the chooser and presses a form's key. */
	static void form(int key) throws InterruptedException {
		// Waits for standing first, because these tests only open the chooser from state 0.
		Emulator.waitFor("standing", 3, () -> player().state == 0);
		if (player().kind != 0) {
			Emulator.press('#');
			Emulator.waitFor("form 0", 3, () -> player().kind == 0 && player().state == 0);
		}
		Emulator.press('#');
		Emulator.waitFor("the chooser", 2, () -> player().state == 4);
		Emulator.press(key);
		Emulator.waitFor("the choice", 2, () -> player().state != 4);
	}

	@Test
	public void a_pickupsHealLevelUpAndUnlockFormsTheFirstWithItsScript() throws Exception {
		// The save bytes are stage, level, mask and substage. Mask 0x01 leaves only form 0
		// unlocked.
		Emulator.continueAt(1, 4, 0x01, 0);
		final Fighter p = player();
		// Health is set to 20 so that each heal below gives an exact, known value.
		p.health = 20;
		// The first unlock, at x 80, plays script 5, then shows the slot ring
		walkWhile(Emulator.RIGHT, () -> MainCanvas.state == 6);
		// The first unlock adds bit 1 (0x01 to 0x03) and enters state 12 before the slot ring.
		assertEquals(12, MainCanvas.state);
		assertEquals(0x03, Fighter.unlockedMask);
		Emulator.waitFor("the slot ring", 10, () -> MainCanvas.state == 14);
		Emulator.waitFor("play", 10, () -> MainCanvas.state == 6);

		Emulator.press(Emulator.RIGHT);
		walkWhile(Emulator.RIGHT, () -> p.health == 20);
		// Each heal is a percentage of 96. 5% adds 4 (giving 24), 10% adds 9 (giving 33), and 60%
		// adds 57 (giving 90). The level up then raises maxHealth to 120 and adds the 24
		// difference, giving 114.
		assertEquals(20 + 96 * 5 / 100, p.health);
		walkWhile(Emulator.RIGHT, () -> p.health == 24);
		assertEquals(24 + 96 * 10 / 100, p.health);
		walkWhile(Emulator.RIGHT, () -> p.health == 33);
		assertEquals(33 + 96 * 60 / 100, p.health);
		walkWhile(Emulator.RIGHT, () -> Fighter.level == 4);
		assertEquals(5, Fighter.level);
		assertEquals(120, Fighter.maxHealth);
		assertEquals(90 + 24, p.health);
		Emulator.backToTitle();

		// Later unlocks show the slot ring at once
		Emulator.continueAt(2, 4, 0x03, 0);
		walkWhile(Emulator.RIGHT, () -> MainCanvas.state == 6);
		assertEquals(14, MainCanvas.state);
		assertEquals(0x07, Fighter.unlockedMask);
		Emulator.waitFor("play", 10, () -> MainCanvas.state == 6);
		Emulator.backToTitle();
	}

	@Test
	public void b_theChooserTakesUnlockedFormsOnlyAndHashGoesBack() throws Exception {
		// Mask 0x05 unlocks forms 0 and 2 only. Pressing '1' therefore leaves the chooser open
		// (state 4), while '2' picks kind 2.
		Emulator.continueAt(0, 4, 0x05, 1);
		final Fighter p = player();
		Emulator.press('#');
		Emulator.waitFor("the chooser", 2, () -> p.state == 4);
		Emulator.press('1');
		Emulator.ticks(2);
		assertEquals("form 1 is locked", 4, p.state);
		Emulator.press('2');
		Emulator.waitFor("form 2", 2, () -> p.kind == 2);
		// In another form the chooser key goes back to form 0
		Emulator.waitFor("standing", 3, () -> p.state == 0);
		Emulator.press('#');
		Emulator.waitFor("form 0", 2, () -> p.kind == 0);
		// Pressing '#' inside the chooser leaves the player in form 0.
		form('#');
		assertEquals(0, p.kind);
		Emulator.backToTitle();
	}

	@Test
	public void c_form1JumpsSidewaysAndStompsWhileFalling() throws Exception {
		// Mask 0x7F unlocks forms 0 to 6, which every later test uses.
		Emulator.continueAt(0, 4, 0x7F, 1);
		final Fighter p = player();
		form('1');
		assertEquals(1, p.kind);
		final int x = p.getX();
		Emulator.press('3');
		Emulator.waitFor("the stomp", 3, () -> p.state == 90);
		Emulator.waitFor("the landing", 3, () -> p.state == 0);
		// In form 1, '3' is expected to carry the player more than 40 px to the right by the
		// landing.
		assertTrue(p.getX() > x + 40);
	}

	@Test
	public void d_form2ThrowsAWeaponThatComesBack() throws Exception {
		final Fighter p = player();
		form('2');
		Emulator.press('5');
		Emulator.waitFor("the throw", 2, () -> p.state == 70);
		// While the throw is on, there is exactly one kind-1 projectile and the player is mounted.
		// The catch (state 74) clears mounted.
		assertEquals(1, Emulator.count(GameScreen.effectLayer, EffectSprite.class, 1));
		assertTrue(p.mounted);
		Emulator.waitFor("the catch", 5, () -> p.state == 74);
		assertTrue(!p.mounted);
		Emulator.waitFor("standing", 2, () -> p.state == 0);
	}

	@Test
	public void e_form3FiresThreeShots() throws Exception {
		final Fighter p = player();
		form('3');
		Emulator.press('5');
		Emulator.waitFor("the shooting", 2, () -> p.state == 60);
		// Form 3's attack is expected to leave three kind-0 projectiles in the effect layer.
		Emulator.waitFor("the shots", 3, () -> Emulator.count(GameScreen.effectLayer, EffectSprite.class, 0) == 3);
	}

	@Test
	public void f_form4GuardsWhileHeldAndItsDiveShakesTheScreen() throws Exception {
		final Fighter p = player();
		form('4');
		Emulator.display().keyPressed('5');
		Emulator.waitFor("the guard", 2, () -> p.state == 100);
		Emulator.display().keyReleased('5');
		Emulator.waitFor("standing", 2, () -> p.state == 0);

		// The camera's resting y is recorded so that any change after the dive shows the shake.
		final int rest = MK3Midlet.canvas.camera.getY();
		Emulator.press('2');
		Emulator.waitFor("in the air", 2, () -> p.state == 2);
		Emulator.press('5');
		Emulator.waitFor("the dive", 2, () -> p.state == 103);
		Emulator.waitFor("the landing", 3, () -> p.state == 104);
		Emulator.waitFor("the shake", 2, () -> MK3Midlet.canvas.camera.getY() != rest);
	}

	@Test
	public void g_form5FliesInFourDirections() throws Exception {
		final Fighter p = player();
		form('5');
		final int y = p.getY();
		// After holding up, four more ticks pass with no key down. The player must still be over
		// 12 px above the start.
		Emulator.hold(Emulator.UP, 4);
		Emulator.ticks(4);
		assertTrue("up, and no falling", p.getY() < y - 12);
		final int top = p.getY(), x = p.getX();
		Emulator.hold(Emulator.RIGHT, 3);
		assertTrue(p.getX() > x);
		// '8' moves the flying form down from the highest point it reached.
		Emulator.hold('8', 2);
		assertTrue(p.getY() > top);
		Emulator.press('5');
		Emulator.waitFor("its strike", 2, () -> p.state == 80);
	}

	@Test
	public void h_form6OrbitsShotsThatHomeOnEnemies() throws Exception {
		// Goes back to the title menu and continues again, so the room starts fresh, with an enemy
		// at index 0 of the world layer.
		Emulator.backToTitle();
		Emulator.continueAt(0, 4, 0x7F, 1);
		final Fighter p = player();
		form('6');
		// Choosing form 6 makes three kind-2 shots, and shotCount tracks them.
		Emulator.waitFor("three shots", 3, () -> p.shotCount == 3);
		assertEquals(3, Emulator.count(GameScreen.effectLayer, EffectSprite.class, 2));
		final ActionSprite enemy = (ActionSprite)GameScreen.worldLayer.get(0);
		// Walks until the enemy is within 100 px, then attacks. The hit is expected to spend a
		// shot, so shotCount falls below 3.
		walkWhile(Emulator.RIGHT, () -> enemy.centerX() - p.centerX() > 100);
		final int health = enemy.health;
		Emulator.waitFor("standing", 3, () -> p.state == 0);
		Emulator.press('5');
		Emulator.waitFor("the charge", 2, () -> p.state == 110);
		Emulator.waitFor("a shot hits the nearest enemy", 5, () -> enemy.health < health);
		assertTrue(p.shotCount < 3);
		Emulator.backToTitle();
	}
}
