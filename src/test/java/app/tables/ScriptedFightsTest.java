/*
 * Plays each stage's scripted fight in the running emulator, in name order, from stage 0 through
 * the ending credits. Most tests load a save with Emulator.continueAt, then defeat the fight's
 * enemy or boss with strike. strike keeps the player's health full and walks, jumps or attacks on
 * each tick. The tests then wait for the script state, the cartoon or the next stage card, and
 * leaveCard checks the stage number and returns to the title menu. b carries on from where a's
 * fight ends, and g from f's walk right. Several tests set an opponent's health to 1 so a single
 * hit ends the fight.
 */
package app.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.actiongame.GameScreen;

/** Each stage's scripted fight and what follows it, to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedFightsTest {
	static final Fighter player() {
		return MainCanvas.player;
	}

	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
	}

	/** Walks to the target and strikes it, jumping for one out of reach, until done. */
	static void strike(Fighter target, BooleanSupplier done) throws InterruptedException {
		// Some 30 s at 27 ticks a second
		final int end = MainCanvas.tickCount + 810;
		while (!done.getAsBoolean()) {
			assertTrue("the fight lasts too long", MainCanvas.tickCount < end);
			// The health is refilled on every pass, so the player cannot lose during the fight.
			player().health = Fighter.maxHealth;
			final int gap = target.centerX() - player().centerX();
			// Acts only in play while standing. In any other state it just waits a tick.
			if (MainCanvas.state == 6 && player().state == 0) {
				// The strike reaches 16 px past the body; closer, a boss's own box knocks the player back
				if (Math.abs(gap) > 40 || (gap > 0) != (player().facing == 1)) {
					Emulator.hold(gap > 0 ? Emulator.RIGHT : Emulator.LEFT, 1);
				} else if (target.getY() + target.bounds[1] + target.bounds[3] < 147) {
					Emulator.press('2');
					Emulator.ticks(3);
					Emulator.press('5');
				} else {
					Emulator.press('5');
				}
			}
			Emulator.ticks(1);
		}
	}

	/** From a stage card, into play and back to the title menu. */
	static void leaveCard(int stage) throws Exception {
		// Checks that the card is for the expected stage before play starts.
		Emulator.waitFor("the stage card", 20, () -> MainCanvas.state == 8);
		assertEquals(stage, MainCanvas.stage);
		Emulator.playFromCard();
		Emulator.backToTitle();
	}

	static void killFrenzied() throws InterruptedException {
		// Every world-layer entry is treated as a Fighter and set to 1 health. The fight for each
		// one also stops if the game leaves play.
		for (int i = 0; i < GameScreen.worldLayer.size(); ++i) {
			final Fighter enemy = (Fighter)GameScreen.worldLayer.get(i);
			enemy.health = 1;
			strike(enemy, () -> enemy.health <= 0 || MainCanvas.state != 6);
		}
	}

	@Test
	public void a_theScriptedFightSavesOnEntryShowsTheBarAndSetsTheStageBit() throws Exception {
		Emulator.continueAt(0, 4, 1, 1);
		// The room's enemies out of the way, over the spikes to the zone to room 5
		for (int i = 0; i < GameScreen.worldLayer.size(); ++i) {
			((Fighter)GameScreen.worldLayer.get(i)).setFlag(5, 1);
		}
		Emulator.display().keyPressed(Emulator.RIGHT);
		// Walks past x 270 and then jumps with '3' once standing, before walking on into substage
		// 5.
		Emulator.waitFor("the spikes near", 5, () -> player().getX() > 270);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.waitFor("standing", 2, () -> player().state == 0);
		Emulator.press('3');
		Emulator.waitFor("a jump", 2, () -> player().state == 2);
		Emulator.waitFor("a landing", 3, () -> player().state == 0);
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("the scripted room", 5, () -> MainCanvas.substage == 5 && MainCanvas.state == 6);
		Emulator.display().keyReleased(Emulator.RIGHT);
		// Entering the room sets Fighter.scripted and saves substage 5 in the record.
		assertTrue(Fighter.scripted);
		assertArrayEquals(new byte[] { 0, 4, 1, 5 }, Emulator.saved());

		final Fighter enemy = (Fighter)GameScreen.worldLayer.get(0);
		assertTrue(enemy.frenzied);
		Emulator.ticks(2);
		// Two ticks after entry, the bar's maximum and value both equal the frenzied enemy's
		// health. After the first hit, the bar tracks that health.
		assertEquals(enemy.health, MainCanvas.barMax);
		assertEquals(MainCanvas.barMax, MainCanvas.barValue);
		strike(enemy, () -> MainCanvas.barValue < MainCanvas.barMax);
		assertEquals(enemy.health, MainCanvas.barValue);
		strike(enemy, () -> enemy.health <= 0);
		// Winning sets bit 0 for stage 0.
		Emulator.waitFor("the stage's bit", 5, () -> MainCanvas.collectedMask == 1);
	}

	@Test
	public void b_stage0TheEnemyWalksOffThePlayerFollowsThenItsCartoonAndStage1() throws Exception {
		final Fighter npc = (Fighter)GameScreen.worldLayer.get(0);
		Emulator.waitFor("the walk-off", 10, () -> MainCanvas.levelDone);
		// The enemy walks off to x 384 with the player following to 364. Then the cartoon with
		// mapId 4 plays and the stage 1 card appears.
		Emulator.waitFor("the enemy at 384", 10, () -> npc.getX() == 384);
		Emulator.waitFor("the cartoon", 10, () -> MainCanvas.state == 10);
		assertEquals(364, player().getX());
		assertEquals(4, MK3Midlet.canvas.mapId);
		leaveCard(1);
	}

	@Test
	public void c_stage1BossActsDiesToScript0AndZone251Leaves() throws Exception {
		Emulator.continueAt(1, 4, 1, 5);
		final Boss boss = (Boss)GameScreen.worldLayer.get(0);
		final java.util.Set<Integer> anims = new java.util.HashSet<Integer>();
		final int end = MainCanvas.tickCount + 540;
		// Loops until the boss has shown animations 2, 6, 8, 10 and 12 and at least one kind-4
		// projectile exists, within 540 ticks.
		while (!(anims.contains(2) && anims.contains(6) && anims.contains(8) && anims.contains(10) && anims.contains(12)
			&& Emulator.count(GameScreen.worldLayer, EffectSprite.class, 4) > 0)) {
			assertTrue("the boss's moves so far: " + anims, MainCanvas.tickCount < end);
			// Clearing the low bit folds odd animation indices onto the even one below, e.g. 7
			// counts as 6.
			anims.add(boss.animIndex & ~1);
			player().health = Fighter.maxHealth;
			Emulator.ticks(1);
		}

		boss.health = 1;
		strike(boss, () -> boss.health <= 0);
		Emulator.waitFor("script 0", 10, () -> MainCanvas.state == 12);
		// assertSame shows that triggers is the very table for script 0, not a copy.
		assertSame(MainCanvas.stageTriggerTables[0], MK3Midlet.canvas.triggers);
		Emulator.waitFor("play again", 10, () -> MainCanvas.state == 6);
		// Stage 1's bit: 1 << 1 is 2.
		assertEquals(2, MainCanvas.collectedMask);
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("stage 2's card", 10, () -> MainCanvas.state == 8);
		Emulator.display().keyReleased(Emulator.RIGHT);
		leaveCard(2);
	}

	@Test
	public void d_stage3BossPatternHelpersBurstThenTheWalkOffItsCartoonAndStage4() throws Exception {
		Emulator.continueAt(3, 4, 1, 5);
		final Boss boss = (Boss)GameScreen.worldLayer.get(0);
		final int x = boss.getX(), y = boss.getY();
		// Waits for more than one ActionSprite in the world layer, counting the helpers.
		Emulator.waitFor("helpers called at a turn", 15, () -> Emulator.count(GameScreen.worldLayer, ActionSprite.class, 0) > 1);
		assertTrue("it follows its pattern", boss.getX() != x || boss.getY() != y);
		// It stands still while it turns at step 2: a pass ends where it began, so each pass turns there
		final int[][] turns = new int[2][];
		for (int i = 0; i < 2; ++i) {
			// Waits for any turn in progress to end first, so the next wait catches the start of a
			// fresh turn.
			Emulator.waitFor("the end of a turn", 15, () -> boss.stepIndex != 2);
			Emulator.waitFor("the turn at step 2", 15, () -> {
				// The helpers would wear the player down meanwhile
				player().health = Fighter.maxHealth;
				return boss.patternState == 1 && boss.stepIndex == 2 && !boss.animDone();
			});
			turns[i] = new int[] { boss.getX(), boss.getY() };
		}
		assertArrayEquals(turns[0], turns[1]);
		// Enough damage since the last burst (over 25 and a tenth of its health): one at the pattern's end
		boss.damageDealt = 40;
		Emulator.waitFor("a burst", 15, () -> Emulator.count(GameScreen.worldLayer, EffectSprite.class, 5) > 0);

		boss.health = 1;
		// Waits for patternState 3 instead of checking health.
		strike(boss, () -> boss.patternState == 3);
		Emulator.waitFor("the walk-off", 5, () -> MainCanvas.levelDone);
		Emulator.waitFor("the cartoon", 15, () -> MainCanvas.state == 10);
		// The walk-off leaves the boss at 16, 85 and the player at x 90. The cartoon shown uses
		// mapId 5.
		assertEquals(16, boss.getX());
		assertEquals(85, boss.getY());
		assertEquals(90, player().getX());
		assertEquals(5, MK3Midlet.canvas.mapId);
		leaveCard(4);
	}

	@Test
	public void e_stages2To5EndInTheirScriptsAndStage5sEnemyBecomesTheDarkDouble() throws Exception {
		// Stage 2: killing its frenzied enemies runs script 1 and leads to stage 3's card. Stage 4
		// runs script 2 and then walks right to stage 5's card.
		Emulator.continueAt(2, 4, 1, 6);
		killFrenzied();
		Emulator.waitFor("script 1", 10, () -> MainCanvas.state == 12);
		assertSame(MainCanvas.stageTriggerTables[1], MK3Midlet.canvas.triggers);
		leaveCard(3);

		Emulator.continueAt(4, 4, 1, 6);
		killFrenzied();
		Emulator.waitFor("script 2", 10, () -> MainCanvas.state == 12);
		assertSame(MainCanvas.stageTriggerTables[2], MK3Midlet.canvas.triggers);
		Emulator.waitFor("play again", 10, () -> MainCanvas.state == 6);
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("zone 251: stage 5's card", 10, () -> MainCanvas.state == 8);
		Emulator.display().keyReleased(Emulator.RIGHT);
		leaveCard(5);

		Emulator.continueAt(5, 4, 1, 6);
		final Fighter enemy = (Fighter)GameScreen.worldLayer.get(0);
		enemy.health = 1;
		strike(enemy, () -> MainCanvas.state == 12);
		assertSame(MainCanvas.stageTriggerTables[3], MK3Midlet.canvas.triggers);
		// The dying enemy took the player's form with the all-dark art
		assertEquals(0, enemy.kind);
		final java.lang.reflect.Field parts = com.pellevel.actiongame.Drawable.class.getDeclaredField("parts");
		parts.setAccessible(true);
		assertSame(MainCanvas.sharedActorData.objects, parts.get(enemy));
		final int[] rgb = new int[1];
		((javax.microedition.lcdui.Image)MainCanvas.sharedActorData.objects[0]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0, rgb[0] & 0xFFFFFF);
		leaveCard(6);
	}

	@Test
	public void f_stage6BossPartsRingThenScript4AndTheWalkRight() throws Exception {
		// Stage 6 starts with the boss at world index 2 and one projectile each of kinds 6 and 7.
		// The ring is made of kind-3 projectiles.
		Emulator.continueAt(6, 4, 1, 0);
		final Boss boss = (Boss)GameScreen.worldLayer.get(2);
		assertEquals(1, Emulator.count(GameScreen.worldLayer, EffectSprite.class, 6));
		assertEquals(1, Emulator.count(GameScreen.worldLayer, EffectSprite.class, 7));
		Emulator.waitFor("the ring", 15, () -> Emulator.count(GameScreen.worldLayer, EffectSprite.class, 3) > 0);

		boss.health = 1;
		strike(boss, () -> boss.health <= 0);
		Emulator.waitFor("script 4", 10, () -> MainCanvas.state == 12);
		assertSame(MainCanvas.stageTriggerTables[4], MK3Midlet.canvas.triggers);
		// While levelDone is true, the player walks right on its own past x 165. Control comes
		// back once it clears.
		Emulator.waitFor("the walk right", 10, () -> MainCanvas.state == 6 && MainCanvas.levelDone);
		Emulator.waitFor("past 165 on its own", 10, () -> player().getX() > 165);
		Emulator.waitFor("control again", 2, () -> !MainCanvas.levelDone);
	}

	@Test
	public void g_theEndingCartoonResetsProgressRollsTheCreditsAndReturnsToTheTitle() throws Exception {
		// Carries on from f's room. Walking right leads to the ending cartoon (mapId 8) and then
		// the credits (state 13).
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("the ending cartoon", 10, () -> MainCanvas.state == 10);
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals(8, MK3Midlet.canvas.mapId);
		Emulator.waitFor("the credits", 10, () -> MainCanvas.state == 13);
		// By the credits, the record is reset to stage 0, level 4, mask 1, substage 0.
		assertArrayEquals(new byte[] { 0, 4, 1, 0 }, Emulator.saved());
		assertEquals(0, MainCanvas.stage);
		// At the scale of 27000 for about 27 ticks a second, 200000 runs about 200 a second, which
		// speeds up the credits.
		MK3Midlet.canvas.setFps(200000);
		Emulator.waitFor("the title menu", 20, () -> MainCanvas.state == 2);
		// The title menu returns only after creditsTimer reaches at least 650.
		assertTrue(MK3Midlet.canvas.creditsTimer >= 650);
	}
}
