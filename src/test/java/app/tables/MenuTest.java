/*
 * Drives the title menu with key presses in a single emulator run, with the tests in name order.
 * Each test ends on the title menu so the next one can start there. g comes last because it ends
 * the MIDlet. The items are used as 0 continue, 1 start, 2 help, 3 about and 4 exit.
 */
package app.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu's jobs, in one run of the game; each starts and ends on the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.toTitle();
	}

	@Test
	public void a_leftAndRightCycleTheItemsWithTheArrowPushAndTheParticlesDrift() throws Exception {
		final int first = MainCanvas.menuSelection;
		// The particle is cloned so that the comparison is against the old values and not the live
		// array.
		final int[] particle = MK3Midlet.canvas.particles[0].clone();
		Emulator.press(Emulator.RIGHT);
		// RIGHT and '6' step forward, LEFT and '4' step back, and both directions wrap modulo 5.
		// For example, LEFT from first lands on (first + 4) % 5.
		Emulator.waitFor("the next item", 2, () -> MainCanvas.menuSelection == (first + 1) % 5);
		assertTrue(MK3Midlet.canvas.kickAnim > 1);
		Emulator.press('4');
		Emulator.waitFor("the item before", 2, () -> MainCanvas.menuSelection == first);
		assertTrue(MK3Midlet.canvas.punchAnim > 1);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor("a wrap to the other end", 2, () -> MainCanvas.menuSelection == (first + 4) % 5);
		Emulator.press('6');
		Emulator.waitFor("the item again", 2, () -> MainCanvas.menuSelection == first);
		// Six ticks are enough for the particle to move, and a change in either coordinate passes.
		Emulator.ticks(6);
		assertTrue(particle[0] != MK3Midlet.canvas.particles[0][0] || particle[1] != MK3Midlet.canvas.particles[0][1]);
	}

	@Test
	public void b_helpPagesWithinItsPageCountAndReturnsToItsItem() throws Exception {
		Emulator.select(2);
		final TextWrapper before = MK3Midlet.canvas.textScreen;
		Emulator.press('5');
		// setState sets the state before it builds the text
		Emulator.waitFor("help", 2, () -> MainCanvas.state == 4 && MK3Midlet.canvas.textScreen != before);
		// lastPageIndex is the last page's index: down stops there, up at the first page
		final int last = MK3Midlet.canvas.textScreen.lastPageIndex();
		Emulator.press('8');
		// Math.min covers help that has only one page, where '8' stays on page 0.
		Emulator.waitFor("the next page, if any", 2, () -> MainCanvas.menuIndex == Math.min(1, last));
		// Two presses are made, UP and '2'. From page 1, the first reaches page 0 and the second
		// is stopped there.
		Emulator.press(Emulator.UP);
		Emulator.press('2');
		Emulator.waitFor("the first page", 2, () -> MainCanvas.menuIndex == 0);
		Emulator.press('5');
		Emulator.waitFor("the title menu", 2, () -> MainCanvas.state == 2);
		assertEquals(2, MainCanvas.menuSelection);
	}

	@Test
	public void c_aboutShowsTheBuildNumberInPagesAndReturnsToItsItem() throws Exception {
		Emulator.select(3);
		final TextWrapper before = MK3Midlet.canvas.textScreen;
		Emulator.press('5');
		Emulator.waitFor("about", 2, () -> MainCanvas.state == 5 && MK3Midlet.canvas.textScreen != before);
		final String text = String.join("", MK3Midlet.canvas.textScreen.lines);
		// The about text includes the AppBuildNO property after "BuildNO: ".
		assertTrue(text, text.contains("BuildNO: " + MK3Midlet.instance.getAppProperty("AppBuildNO")));
		final int last = MK3Midlet.canvas.textScreen.lastPageIndex();
		assertTrue(last > 0);
		// last + 1 presses are one more than needed, which shows that DOWN stops at the last page.
		for (int i = 0; i <= last; ++i) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.waitFor("the last page", 2, () -> MainCanvas.menuIndex == last);
		Emulator.press('2');
		Emulator.waitFor("the page before", 2, () -> MainCanvas.menuIndex == last - 1);
		// FIRE leaves the about screen, returning to item 3.
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the title menu", 2, () -> MainCanvas.state == 2);
		assertEquals(3, MainCanvas.menuSelection);
	}

	@Test
	public void d_startWithoutASaveShowsTheFirstStageCard() throws Exception {
		Emulator.select(1);
		Emulator.press('5');
		Emulator.waitFor("the stage card", 2, () -> MainCanvas.state == 8);
		assertEquals(0, MainCanvas.stage);
		Emulator.playFromCard();
		Emulator.backToTitle();
	}

	@Test
	public void e_startWithASaveAsksToClearIt() throws Exception {
		// Record: stage 2, level 5, mask 3, substage 0.
		Emulator.save(2, 5, 3, 0);
		Emulator.select(1);
		Emulator.press('5');
		Emulator.waitFor("the question", 2, () -> MainCanvas.state == 3);
		// SOFT_RIGHT answers no and keeps the record as it was. SOFT_LEFT answers yes and resets
		// it to stage 0, level 4, mask 1, substage 0.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("no: the title menu", 2, () -> MainCanvas.state == 2);
		assertArrayEquals(new byte[] { 2, 5, 3, 0 }, Emulator.saved());

		Emulator.press('5');
		Emulator.waitFor("the question", 2, () -> MainCanvas.state == 3);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("yes: the stage card", 2, () -> MainCanvas.state == 8);
		assertEquals(0, MainCanvas.stage);
		assertArrayEquals(new byte[] { 0, 4, 1, 0 }, Emulator.saved());
		Emulator.playFromCard();
		Emulator.backToTitle();
	}

	@Test
	public void f_continueResumesTheSavedStageAndSubstage() throws Exception {
		// Continue restores all four saved fields: stage and substage on MainCanvas, level and
		// unlockedMask on Fighter.
		Emulator.save(2, 5, 3, 6);
		Emulator.select(0);
		Emulator.press('5');
		Emulator.playFromCard();
		assertEquals(2, MainCanvas.stage);
		assertEquals(6, MainCanvas.substage);
		assertEquals(5, Fighter.level);
		assertEquals(3, Fighter.unlockedMask);
		Emulator.backToTitle();
	}

	@Test
	public void g_exitEndsTheMidlet() throws Exception {
		// Exit sets MK3Midlet.destroyed. Nothing can run after it, so it comes last.
		Emulator.select(4);
		Emulator.press('5');
		Emulator.waitFor("the end", 2, () -> MK3Midlet.destroyed);
		// The emulator dropped the MIDlet's context and shows its own screen
		Emulator.waitFor("the MIDlet gone", 5, () -> MIDletBridge.getMIDletContext(MK3Midlet.instance) == null);
	}
}
