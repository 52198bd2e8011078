/*
 * Checks boss damage, the projectile math and path, and stage endings by calling game methods
 * directly on objects, once the emulator has reached the title menu and the loop no longer
 * updates. The damage test builds contacts by hand and calls takeDamage. The path test ticks one
 * projectile through its whole table. The last test calls finishStage once per stage and reads the
 * MainCanvas statics it sets. Every test shares MainCanvas.player and the static fields, so each
 * one resets the values it reads before it acts.
 */
package app.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boss damage, the projectiles' fixed-point helpers and path, and how each stage's fight ends. */
public class BossRulesTest {
	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
		// The loop keeps painting but no longer updates: these tests drive the game's objects
		MainCanvas.paused = true;
		MainCanvas.stage = 1;
		MK3Midlet.canvas.loadAssets();
	}

	@Test
	public void bossesTakeDamageByTheFirstContactsKindAndItsComboIndex() {
		// The assertions below take this boss's starting health to be 300.
		final Boss boss = new Boss(7, 100, 50, 81, 0, 11);
		MainCanvas.player.resetProjectiles(true);
		final EffectSprite shot = new EffectSprite(MainCanvas.player, 2, 0, 0, 0, 8);
		// A new tick's contacts
		boss.contactCount = -1;
		// Flag 17 is raised before the contacts are added, and takeDamage is expected to clear it
		// again.
		boss.setFlag(17, 1);
		boss.addContact(MainCanvas.player, 5, 1, 0, 5);
		// The damage comes from the attacker's comboIndex at the moment takeDamage runs. It is put
		// back to 0 at once because the player is shared with the other tests.
		MainCanvas.player.comboIndex = 4;
		boss.takeDamage();
		MainCanvas.player.comboIndex = 0;
		// For example, with comboIndex 4 the health is 300 - comboDamage[4], and damageDealt grows
		// by the same amount.
		assertEquals(300 - GameTables.comboDamage[4], boss.health);
		assertEquals(GameTables.comboDamage[4], boss.damageDealt);
		assertEquals(0, boss.getFlag(17));

		// Every contact counts as the first one's kind
		boss.contactCount = -1;
		boss.setFlag(17, 1);
		// The shot (effect kind 2) is added first, so the player's contact after it is also
		// charged effectDamage[2]. Health therefore drops by 2 * effectDamage[2] on top of the
		// earlier loss.
		boss.addContact(shot, 0, 1, 0, 5);
		boss.addContact(MainCanvas.player, 5, 1, 0, 5);
		boss.takeDamage();
		assertEquals(300 - GameTables.comboDamage[4] - 2 * GameTables.effectDamage[2], boss.health);

		// Below zero it dies: the death animation
		boss.health = 1;
		boss.contactCount = -1;
		boss.setFlag(17, 1);
		boss.addContact(MainCanvas.player, 5, 1, 0, 5);
		boss.takeDamage();
		assertEquals(0, boss.health);
		assertEquals(14, boss.animState);
	}

	@Test
	public void fixedPointDivisionAndSquareRoot() {
		// fixedDiv gives its result with 8 fraction bits: 512 / 256 is 2, stored as 512. Dividing
		// by zero saturates to MAX_VALUE or MIN_VALUE, following the sign of the numerator.
		assertEquals(512, EffectSprite.fixedDiv(512, 256));
		assertEquals(Integer.MAX_VALUE, EffectSprite.fixedDiv(3, 0));
		assertEquals(Integer.MIN_VALUE, EffectSprite.fixedDiv(-3, 0));
		// The square root of 25 comes back as 80, which is 5 with 4 fraction bits. Callers shift
		// right by 4 to get a whole length, as the 3-4-5 check does. An input of 1 is expected to
		// return 1.
		assertEquals(80, EffectSprite.fixedSqrt(25));
		assertEquals(5, EffectSprite.fixedSqrt(3 * 3 + 4 * 4) >> 4);
		assertEquals(1, EffectSprite.fixedSqrt(1));
	}

	@Test
	public void aThrownWeaponFollowsItsPathThenReturnsToItsMountedOwner() {
		final Fighter owner = new Fighter();
		owner.setKind(2);
		owner.setPosition(100, 100);
		owner.mounted = true;
		// Facing right mirrors the path's x
		final EffectSprite weapon = new EffectSprite(owner, 1, 140, 105, (1 << 16) | 1, 6);
		// The path is stored as triples of tick count, x step and y step. The first onTick reads
		// step 0, so moveX is path[1] with its sign flipped, and moveY is path[2].
		final byte[] path = EffectSprite.attackPaths[1];
		weapon.onTick();
		assertEquals(-path[1], weapon.moveX);
		assertEquals(path[2], weapon.moveY);
		// Each step of n ticks moves for n - 1 of them
		for (int i = 0; i < path.length / 3; ++i) {
			for (int t = 0; t < path[i * 3]; ++t) {
				weapon.onTick();
			}
		}
		// Placed 100 px to the right of the owner. The return speed is capped, so moveX is -12 and
		// not -100.
		weapon.setPosition(200, 105);
		weapon.onTick();
		assertEquals("back toward the owner, at most 12 a tick", -12, weapon.moveX);

		// On reaching the owner, the weapon raises flag 5, the owner is no longer mounted, and the
		// owner enters state 74 (the catch).
		weapon.setPosition(owner.getX(), owner.getY());
		weapon.onTick();
		assertEquals(1, weapon.getFlag(5));
		assertTrue(!owner.mounted);
		assertEquals(74, owner.state);

		// Unmounted, a weapon is gone at once
		final EffectSprite loose = new EffectSprite(owner, 1, 140, 105, 1, 6);
		loose.onTick();
		assertEquals(1, loose.getFlag(5));
	}

	@Test
	public void finishingAStageSetsItsBitAndEndsItsWay() {
		final Fighter fighter = new Fighter();
		// Each pass resets the four statics, so every stage starts from the same state. Only bit 1
		// << stage is then expected in collectedMask.
		for (int stage = 0; stage < 7; ++stage) {
			MainCanvas.stage = stage;
			MainCanvas.collectedMask = 0;
			MainCanvas.levelDone = false;
			MainCanvas.state = 6;
			fighter.finishStage();
			assertEquals(1 << stage, MainCanvas.collectedMask);
			assertEquals("the walk-off", stage == 0, MainCanvas.levelDone);
			// Stages 2, 4 and 5 switch to state 12 and load the time limit for scripts 1, 2 and 3.
			// For example, stage 4 gives timeLimit = stageTimeLimits[2]. Every other stage leaves
			// the state at 6.
			final int script = stage == 2 ? 1 : stage == 4 ? 2 : stage == 5 ? 3 : -1;
			if (script < 0) {
				assertEquals(6, MainCanvas.state);
			} else {
				assertEquals(12, MainCanvas.state);
				assertEquals(MainCanvas.stageTimeLimits[script], MK3Midlet.canvas.timeLimit);
			}
		}
	}
}
