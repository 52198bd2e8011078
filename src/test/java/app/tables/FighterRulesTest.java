/*
 * Tests fighter hit handling, facing and direction codes, and the trigger box on newly built
 * sprites, with MainCanvas.player as the attacker or the point of reference. Each test either
 * primes contacts through hit and then calls checkHits, or calls resolveCondition, applyDirection
 * or checkTrigger directly. It then asserts the fields those calls change. The player is shared,
 * so any player field a test changes, such as comboIndex, is set back afterwards.
 */
package app.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Damage, knockback and the enemies' track rules, on fighters built from the loaded data. */
public class FighterRulesTest {
	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
	}

	// A kind-0 enemy on parameter set 1 (health 30, damage 8, trigger 60 by 40, goal track 3)
	static ActionSprite enemy(int x) {
		// Placed 16 px below the player's centre. Only the x offset differs between the enemies in
		// these tests, so they measure distance from the player along x.
		final ActionSprite enemy = new ActionSprite(0, x, MainCanvas.player.centerY() + 16, 81, 1, 1);
		enemy.setState(0, 1, 0);
		return enemy;
	}

	// The player's box at the given offset into its bounds touched the victim's body
	static void hit(Fighter victim, Fighter attacker, int box) {
		// Flag 17 is raised first, and the contact then records the attacker and the box offset.
		victim.setFlag(17, 1);
		victim.addContact(attacker, box, 1, 0, 5);
	}

	@Test
	public void hitsFlinchKnockbackBoxesKnockBackAndDeathKnocksBackToo() {
		final ActionSprite enemy = enemy(100);
		MainCanvas.player.setFlag(16, 0);
		hit(enemy, MainCanvas.player, 5);
		enemy.checkHits();
		assertEquals("a hit from the ground", 30 - GameTables.comboDamage[0], enemy.health);
		assertEquals("flinch", 5, enemy.state);

		// Before each later hit, the state is reset and contactCount set to -1, so the previous
		// contact is not counted again.
		enemy.setState(0, 1, 0);
		enemy.contactCount = -1;
		MainCanvas.player.setFlag(16, 1);
		hit(enemy, MainCanvas.player, 5);
		enemy.checkHits();
		// The health is not reset first, so the air hit's extra 15 is taken from what was left
		// after the ground hit.
		assertEquals("a hit from the air", 30 - GameTables.comboDamage[0] - 15, enemy.health);

		enemy.setState(0, 1, 0);
		enemy.contactCount = -1;
		enemy.health = 30;
		MainCanvas.player.setFlag(16, 0);
		MainCanvas.player.comboIndex = 4;
		hit(enemy, MainCanvas.player, 5);
		enemy.checkHits();
		MainCanvas.player.comboIndex = 0;
		assertEquals("the attacker's combo step", 30 - GameTables.comboDamage[4], enemy.health);
		// Health 10 is left so that the knockback hit which follows does not kill the enemy.
		enemy.health = 10;

		enemy.setState(0, 1, 0);
		enemy.contactCount = -1;
		MainCanvas.player.setFlag(16, 1);
		hit(enemy, MainCanvas.player, 10);
		enemy.checkHits();
		assertEquals("a box typed 257 knocks back", 6, enemy.state);

		enemy.setState(0, 1, 0);
		enemy.contactCount = -1;
		// With 3 health, the hit takes it to 0. Death is then expected to put the enemy in the
		// same state 6 as a knockback.
		enemy.health = 3;
		MainCanvas.player.setFlag(16, 0);
		hit(enemy, MainCanvas.player, 5);
		enemy.checkHits();
		assertEquals(0, enemy.health);
		assertEquals(6, enemy.state);
	}

	@Test
	public void thePlayerTakesTheEnemysDamage() {
		final Fighter player = new Fighter();
		player.player = true;
		player.setKind(0);
		player.health = 50;
		final ActionSprite enemy = enemy(100);
		hit(player, enemy, 5);
		player.checkHits();
		// The enemy's attackDamage is taken from the player's health, e.g. 50 - 8 on parameter set
		// 1.
		assertEquals(50 - enemy.attackDamage, player.health);
	}

	@Test
	public void facingCodesAndDirectionModesFollowThePlayer() {
		final int side = MainCanvas.player.centerX();
		final ActionSprite right = enemy(side + 50), left = enemy(side - 80);
		right.facing = 1;
		// The player is to the left of right, so code 2 gives 0 and code 3 gives 1. Code 4 flips
		// its facing from 1 to 0, and code 5 keeps it at 1. The same code 2 gives 1 for left.
		assertEquals("face the player", 0, right.resolveCondition(2));
		assertEquals("face away", 1, right.resolveCondition(3));
		assertEquals("flip", 0, right.resolveCondition(4));
		assertEquals("keep", 1, right.resolveCondition(5));
		assertEquals("literal", 0, right.resolveCondition(0));
		assertEquals(1, left.resolveCondition(2));

		// Mode 0 returns the value unchanged. Mode 1 negates it for right, since the player lies
		// to its left. Mode 2 returns it unchanged.
		assertEquals("forward", 5, right.applyDirection(5, 0));
		assertEquals("toward the player", -5, right.applyDirection(5, 1));
		assertEquals("as given", 5, left.applyDirection(5, 2));
	}

	@Test
	public void theTriggerBoxSwitchesToTheGoalTrackUntilItEnds() {
		// At 40 px the enemy is inside the trigger box, and at 90 px it is outside.
		final ActionSprite near = enemy(MainCanvas.player.centerX() + 40), far = enemy(MainCanvas.player.centerX() + 90);
		far.checkTrigger();
		assertFalse(far.triggered);
		near.checkTrigger();
		assertTrue(near.triggered);
		assertEquals(3, near.actionIndex);
		// Once the goal is reached, the next check puts the enemy back on track 1, the one it was
		// built with.
		near.reachedGoal = true;
		near.checkTrigger();
		assertEquals("back home", 1, near.actionIndex);
	}
}
