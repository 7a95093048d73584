import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 10: the script nodes (code 25) of levels 0-7. Each script is started as a player starts it, by walking into
 * its node's trigger (level 1's runs from the level's start), and watched to its end: the dialogs it opens, paged
 * with fire, in order, then the player back under control.
 */
public class CutsceneTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE;

	static boolean scriptRunning() {
		return (Boolean) GameHarness.get("GameActor", "scriptRunning");
	}

	static boolean dialogOpen() {
		return (Boolean) GameHarness.get("Game", "dialogOpen");
	}

	static int num(String field) {
		return (Integer) GameHarness.get("Game", field);
	}

	/** Starts the program with all levels unlocked (progress saved by an earlier run) and plays level k. */
	static void play(int k) throws Exception {
		// As ActorTest.play, but every press waits for frames (MenuTest.press).
		Thread save = MenuTest.saveAtNextStart(6);
		GameHarness.start();
		save.join();
		// SOFT_LEFT declines sound and reaches the main menu (state 4).
		MenuTest.go(GameHarness.SOFT_LEFT, 4);
		MenuTest.press(DOWN);
		MenuTest.go(FIRE, 6);
		for (int i = 0; i < k; i++) {
			MenuTest.press(DOWN);
		}
		MenuTest.go(FIRE, 14);
		MenuTest.press(FIRE);
		GameHarness.waitForState(7, 15000);
	}

	/** Leaves the level for the main menu and plays level k. */
	static void next(int k) {
		// In play, the pause menu (8) leads through its leave item to the question (16);
		// elsewhere, such as the level complete screen, SOFT_LEFT goes straight to the menu.
		if (GameHarness.state() == 7) {
			MenuTest.go(GameHarness.SOFT_LEFT, 8);
			MenuTest.press(DOWN);
			MenuTest.press(DOWN);
			MenuTest.go(FIRE, 16);
		}
		MenuTest.go(GameHarness.SOFT_LEFT, 4);
		// The menu keeps its last item, so DOWN is pressed until Levels (1) rather than a fixed
		// number of times.
		while (num("menuIndex") != 1) {
			MenuTest.press(DOWN);
		}
		MenuTest.go(FIRE, 6);
		// The list keeps its selection too; DOWN wraps, so k is reached from any row.
		while ((Integer) GameHarness.get(MenuTest.textBox(), "selectedIndex") != k) {
			MenuTest.press(DOWN);
		}
		MenuTest.go(FIRE, 14);
		MenuTest.press(FIRE);
		GameHarness.waitForState(7, 15000);
	}

	/** Puts the player on the ground at x, y while the game is paused: no key path reaches these spots soon. */
	static void place(int x, int y) throws Exception {
		// Moved while paused so the player does nothing between the move and play resuming; FIRE
		// continues.
		MenuTest.go(GameHarness.SOFT_LEFT, 8);
		// Looked up on Sprite, the class that declares the method.
		GameHarness.type("Sprite").getMethod("setPositionPixels", int.class, int.class, boolean.class)
				.invoke(PlayTest.player(), x, y, true);
		MenuTest.go(FIRE, 7);
	}

	/** Holds the key until the script starts. */
	static void walkIn(int key) {
		PlayTest.holdUntil(CutsceneTest::scriptRunning, key);
	}

	/** Pages every dialog with fire until the script ends (or the level is left); returns the dialogs opened. */
	static int[] watch() {
		List<Integer> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		// Also stops when the level is left, as scripts 5 and 2 do.
		while (scriptRunning() && GameHarness.state() == 7) {
			assertTrue("script still running", System.currentTimeMillis() < end);
			if (dialogOpen()) {
				int id = num("dialogId");
				// A dialog paged over several screens keeps its id, so only a change of id is
				// recorded.
				if (seen.isEmpty() || seen.get(seen.size() - 1) != id) {
					seen.add(id);
				}
				MenuTest.press(FIRE);
			} else {
				GameHarness.sleep(20);
			}
		}
		return seen.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The player is back under control: standing, the HUD shown, and a key walks. */
	static void assertControl() {
		assertFalse(scriptRunning());
		assertFalse(dialogOpen());
		GameHarness.waitFor(() -> PlayTest.p("subState") == 0, 2000);
		int x = PlayTest.p("xPos");
		PlayTest.holdUntil(() -> PlayTest.p("xPos") != x, LEFT);
	}

	/** Walks (or is put next to) the trigger of level k's script, watches it, and checks the dialogs it opened. */
	static void runScript(int k, int[] dialogs, int x, int y, int key) throws Exception {
		next(k);
		// x < 0 means the trigger is walked to from the level's start.
		if (x >= 0) {
			place(x, y);
		}
		walkIn(key);
		assertArrayEquals("script " + k, dialogs, watch());
	}

	@Test
	public void eachScriptRunsToItsEndWithItsDialogsInOrder() throws Exception {
		play(0);
		walkIn(RIGHT);
		assertArrayEquals(new int[] {0, 1, 2}, watch());
		assertControl();
		runScript(1, new int[] {3}, -1, 0, RIGHT);
		assertControl();
		runScript(3, new int[] {5, 6}, 1120, 912, RIGHT);
		assertControl();
		runScript(4, new int[] {7}, -1, 0, RIGHT);
		assertControl();
		// script 5 ends with the hero walking off to the right, into the level's exit
		runScript(5, new int[] {8}, 3250, 464, RIGHT);
		GameHarness.waitForState(11, 10000);
		runScript(6, new int[] {9}, -1, 0, RIGHT);
		assertControl();
		runScript(7, new int[] {10, 11, 12}, -1, 0, RIGHT);
		assertControl();
		// script 2 makes the level's exit, and the hero walks into it
		runScript(2, new int[] {4}, 3400, 304, RIGHT);
		GameHarness.waitForState(11, 10000);
	}

	@Test
	public void aDialogPagesWithFireAndTheSoftKeyClosesIt() throws Exception {
		play(1);
		walkIn(RIGHT);
		GameHarness.waitFor(CutsceneTest::dialogOpen, 10000);
		assertEquals(3, num("dialogId"));
		// At most 5 fire presses to move off step 0; step 3 is expected.
		for (int page = 0; page < 5 && num("dialogStep") == 0; page++) {
			MenuTest.press(FIRE);
		}
		assertEquals(3, num("dialogStep"));
		MenuTest.press(GameHarness.SOFT_RIGHT);
		assertFalse(dialogOpen());
		watch();
		assertControl();
	}
}
