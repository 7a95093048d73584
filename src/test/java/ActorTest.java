import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Job 9: the level actors, met in their levels and driven with keys. Level 0: swing bar x 480, chest x 560;
 * level 1: guard x 528 on the block top; level 2: one-way platform x 208, hand bar x 424 over the first gap,
 * launcher x 992, zipline from x 1172, pole x 1400; level 3: soldier x 96-208, rock thrower x 408; level 4: trap
 * x 160, spiked block x 320, homing flyer x 456; level 5: boss A (arena x 128-320); level 6: boss B (arena x 368-720).
 */
public class ActorTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE;

	/**
	 * Goes through i, so boolean fields such as "mirrored" read as 1 or 0; PlayTest.p casts to
	 * Integer and cannot read them.
	 */
	static int p(String field) {
		return i(PlayTest.player(), field);
	}

	/**
	 * Booleans become 1 or 0 so every field compares as an int; any other non-Integer value fails
	 * with ClassCastException.
	 */
	static int i(Object node, String field) {
		Object v = GameHarness.get(node, field);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
	}

	/** The level objects of a code in the update list, in list order. */
	static java.util.List<Object> actors(int code) {
		java.util.List<Object> list = new java.util.ArrayList<>();
		// The list is read live while the game runs, so two calls may see different nodes.
		for (Object n = GameHarness.get("WidgetNode", "head"); n != null; n = GameHarness.get(n, "next")) {
			if (i(n, "code") == code) {
				list.add(n);
			}
		}
		return list;
	}

	static Object actor(int code) {
		// Fails after 5 s; otherwise returns the first matching node in list order.
		GameHarness.waitFor(() -> !actors(code).isEmpty(), 5000);
		return actors(code).get(0);
	}

	/** Starts the game with all levels unlocked (the record store written before the game reads it), chooses the
	 *  level from the Levels list and waits for play; a cutscene running then is skipped. */
	static void play(int level) throws Exception {
		// Started before the game so the record lands while the splash runs; joined only once the
		// menu is up.
		Thread save = MenuTest.saveAtNextStart(6);
		GameHarness.startToMenu(false);
		save.join();
		// Menu item 1 is Levels, whose fire opens the level list (state 6).
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitForState(6, 2000);
		for (int k = 0; k < level; k++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.waitForState(14, 2000);
		assertEquals(level, GameHarness.get("Game", "currentLevel"));
		GameHarness.press(FIRE);
		// Long wait: the loading screen comes between the intro (14) and play (7).
		GameHarness.waitForState(7, 15000);
		skipScript();
	}

	/** Closes the dialogs of a running cutscene until it gives the control back. */
	static void skipScript() {
		// No time limit: this loops for as long as the script runs.
		while ((Boolean) GameHarness.get("GameActor", "scriptRunning")) {
			if ((Boolean) GameHarness.get("Game", "dialogOpen")) {
				GameHarness.press(GameHarness.SOFT_RIGHT);
			}
			GameHarness.sleep(50);
		}
	}

	/** Holds the keys until the condition holds, letting a cutscene on the way run (and skipping it). */
	static void holdUntil(BooleanSupplier until, long millis, int... keys) {
		long end = System.currentTimeMillis() + millis;
		for (boolean down = false; !until.getAsBoolean(); GameHarness.sleep(5)) {
			boolean script = (Boolean) GameHarness.get("GameActor", "scriptRunning");
			// down records whether the keys are held; they are let go while a script runs and
			// pressed again once it ends, so the hold resumes afterwards.
			if (down == script) {
				for (int key : keys) {
					if (script) {
						GameHarness.display().keyReleased(key);
					} else {
						GameHarness.display().keyPressed(key);
					}
				}
				down = !script;
			}
			skipScript();
			// Time spent in a cutscene counts against millis.
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		for (int key : keys) {
			GameHarness.display().keyReleased(key);
		}
		GameHarness.awaitFrames(2);
	}

	static void walkTo(int x) {
		// The direction is fixed once; the walk ends at the first poll at or past x.
		boolean right = x > p("xPos");
		holdUntil(() -> right ? p("xPos") >= x : p("xPos") <= x, 20000, right ? RIGHT : LEFT);
	}

	/** Jumps up and towards the key's side, holding both until the player is in the air, then the key until it lands. */
	static void jump(int key) {
		holdUntil(() -> p("subState") == 2, 2000, UP, key);
		holdUntil(() -> p("subState") != 2, 3000, key);
	}

	/** A key held over one frame: the game sees one press. */
	static void tap(int key) {
		GameHarness.display().keyPressed(key);
		GameHarness.awaitFrames(1);
		GameHarness.display().keyReleased(key);
		GameHarness.awaitFrames(1);
	}

	/** Fights an enemy with the sword: steps towards it, turns to it and attacks when it is within reach (not while a
	 *  guard holds its shield up), until its lives are gone; returns the sub-states it was seen in. */
	static Set<Integer> fight(Object enemy, long millis) {
		Set<Integer> seen = new HashSet<>();
		long end = System.currentTimeMillis() + millis;
		while (i(enemy, "lives") > 0) {
			assertTrue("the enemy outlived the fight", System.currentTimeMillis() < end);
			assertEquals("the player died", 7, GameHarness.state());
			seen.add(i(enemy, "subState"));
			int dx = i(enemy, "xPos") - p("xPos"), sub = p("subState");
			// Waits while the player is busy (sub-states other than 0, 1 and 22) or while a guard
			// (code 1) is in sub-state 6, its shield up.
			if (sub != 0 && sub != 1 && sub != 22 || i(enemy, "code") == 1 && i(enemy, "subState") == 6) {
				GameHarness.sleep(10);
			} else if (Math.abs(dx) > 30 || (dx < 0) != (p("mirrored") == 1)) {
				tap(dx < 0 ? LEFT : RIGHT);
			} else {
				tap(FIRE);
			}
		}
		return seen;
	}


	@Test
	public void swingBarCarriesThePlayerAndTheChestPaysFiveCoins() throws Exception {
		play(0);
		walkTo(466);
		holdUntil(() -> p("subState") == 8, 2000, UP);
		// Grabbing the bar snaps the player to it.
		assertEquals(480, p("xPos"));
		assertEquals(320, p("yPos"));
		// 51 is Canvas.KEY_NUM3.
		tap(51);
		GameHarness.waitFor(() -> p("kind") == 19, 2000);
		assertTrue(p("xPos") >= 504);
		GameHarness.waitFor(() -> p("subState") == 0, 3000);
		// Stands 24 px on the near side of the chest at 560, then one tap faces it.
		walkTo(p("xPos") < 560 ? 536 : 584);
		int before = PlayTest.coins();
		Object chest = actor(13);
		tap(p("xPos") < 560 ? RIGHT : LEFT);
		tap(FIRE);
		GameHarness.waitFor(() -> PlayTest.coins() == before + 5, 4000);
		GameHarness.waitFor(() -> i(chest, "visible") == 0, 2000);
		// Checked again after half a second: the chest pays only once.
		GameHarness.sleep(500);
		assertEquals(before + 5, PlayTest.coins());
	}

	@Test
	public void guardChasesHurtsRaisesItsGuardAndDiesFromTheCombo() throws Exception {
		play(1);
		walkTo(392);
		Object guard = actor(1);
		// The guard chases (sub-state 1) facing left, towards the player.
		GameHarness.waitFor(() -> i(guard, "subState") == 1 && i(guard, "mirrored") == 1, 3000);
		GameHarness.waitFor(() -> p("lives") < 10, 5000);
		Set<Integer> seen = fight(guard, 40000);
		assertTrue(seen + "", seen.contains(6));
		GameHarness.waitFor(() -> i(guard, "visible") == 0, 3000);
	}

	@Test
	public void platformBarLauncherZiplineAndPoleCarryThePlayer() throws Exception {
		play(2);
		walkTo(240);
		Object platform = actor(8);
		// Waits until the platform is under the player at x 240, within a few pixels.
		GameHarness.waitFor(() -> i(platform, "xPos") >= 226 && i(platform, "xPos") <= 244, 12000);
		holdUntil(() -> p("subState") == 2, 1000, UP);
		GameHarness.waitFor(() -> p("subState") == 0, 3000);
		assertEquals(256, p("yPos"));
		GameHarness.waitFor(() -> p("yPos") == 304 && p("subState") == 0, 8000);
		walkTo(380);
		// 12 and 14 are hanging from the hand bar, at y 252.
		holdUntil(() -> p("subState") == 12 || p("subState") == 14, 2000, UP);
		assertEquals(252, p("yPos"));
		// Holding RIGHT swings until the player lets go and is airborne; it lands past the gap.
		holdUntil(() -> p("subState") == 2, 5000, RIGHT);
		GameHarness.waitFor(() -> p("subState") == 0, 3000);
		assertTrue(p("xPos") > 472);
		walkTo(550);
		jump(RIGHT);
		walkTo(790);
		jump(RIGHT);
		walkTo(950);
		holdUntil(() -> p("subState") == 9, 3000, RIGHT);
		GameHarness.waitFor(() -> p("kind") == 12, 2000);
		GameHarness.waitFor(() -> p("subState") == 0, 4000);
		assertEquals(192, p("yPos"));
		walkTo(1150);
		holdUntil(() -> p("subState") == 16, 3000, RIGHT);
		int x = p("xPos"), y = p("yPos");
		GameHarness.sleep(300);
		// After 300 ms the zipline has moved the player right and down (y grows downwards).
		assertTrue(p("xPos") > x && p("yPos") > y);
		GameHarness.waitFor(() -> p("subState") == 0, 5000);
		assertEquals(304, p("yPos"));
		walkTo(1380);
		holdUntil(() -> p("subState") == 13 || p("subState") == 15, 2000, UP, RIGHT);
		assertEquals(1400, p("xPos"));
		holdUntil(() -> p("yPos") <= 236, 3000, UP);
		GameHarness.waitFor(() -> p("subState") == 13, 1000);
		// A tap sideways leaves the pole from y 236 and lands on y 208.
		tap(RIGHT);
		GameHarness.waitFor(() -> p("subState") == 0, 3000);
		assertEquals(208, p("yPos"));
	}

	@Test
	public void soldierChasesStrikesAndFallsToThreeHitsThrowerLobsRocksAtThePlayer() throws Exception {
		play(3);
		Object soldier = actor(7);
		walkTo(92);
		Set<Integer> seen = fight(soldier, 30000);
		assertTrue(seen + "", seen.contains(1) && seen.contains(2));
		assertTrue(p("lives") < 10);
		GameHarness.waitFor(() -> i(soldier, "visible") == 0, 3000);
		walkTo(344);
		// Waits until no rock is in flight, so the next one is thrown at the player standing
		// still.
		GameHarness.waitFor(() -> p("subState") == 0 && actors(21).isEmpty(), 5000);
		int lives = p("lives");
		GameHarness.waitFor(() -> !actors(21).isEmpty(), 5000);
		int x = p("xPos");
		Object rock = actors(21).get(0);
		int[] last = new int[1];
		GameHarness.waitFor(() -> {
			last[0] = i(rock, "xPos");
			// last keeps the rock's x up to the poll where it leaves sub-state 5 or its node holds
			// another code.
			return i(rock, "subState") != 5 || i(rock, "code") != 21;
		}, 3000);
		// The rock lands within 24 px of where the player stood.
		assertTrue(last[0] + " vs " + x, Math.abs(last[0] - x) < 24);
		GameHarness.waitFor(() -> p("lives") < lives, 3000);
		Object thrower = actor(20);
		fight(thrower, 20000);
		GameHarness.waitFor(() -> i(thrower, "kind") == 7, 3000);
	}

	@Test
	public void trapAndBlockHurtTheFlyerHomesInAndFallsWhenHit() throws Exception {
		play(4);
		walkTo(150);
		Object trap = actor(10);
		GameHarness.waitFor(() -> p("lives") < 10, 4000);
		assertTrue(i(trap, "kind") >= 18 && i(trap, "kind") <= 20);
		GameHarness.waitFor(() -> p("subState") == 0, 2000);
		walkTo(190);
		jump(RIGHT);
		int lives = p("lives");
		holdUntil(() -> p("lives") < lives, 3000, RIGHT);
		// The spiked block hurts before the player reaches its x 320.
		assertTrue(p("xPos") < 312);
		GameHarness.waitFor(() -> p("subState") == 0, 2000);
		jump(RIGHT);
		Object flyer = actor(6);
		int before = p("lives");
		GameHarness.waitFor(() -> p("lives") < before, 8000);
		long end = System.currentTimeMillis() + 15000;
		while (i(flyer, "subState") < 4 && System.currentTimeMillis() < end) {
			int dx = i(flyer, "xPos") - p("xPos");
			// Attacks only within 36 px and when facing the flyer; turns towards it otherwise.
			if (Math.abs(dx) < 36 && (dx < 0) == (p("mirrored") == 1)) {
				tap(FIRE);
			} else if (Math.abs(dx) < 36) {
				tap(dx < 0 ? LEFT : RIGHT);
			}
			GameHarness.sleep(10);
		}
		GameHarness.waitFor(() -> i(flyer, "kind") == 5, 1000);
		GameHarness.waitFor(() -> i(flyer, "kind") == 6, 3000);
		assertEquals(464, i(flyer, "yPos"));
		GameHarness.waitFor(() -> i(flyer, "visible") == 0, 3000);
	}

	@Test
	public void aimAtAnEqualRiseAndRunIsHalfARightAngle() {
		GameHarness.start();
		int rightAngle = (Integer) GameHarness.get("Geometry", "tableSize");
		// For rise and run of 10 each, atan2Angle gives half of tableSize, the right angle in
		// table units.
		assertEquals(rightAngle / 2, GameHarness.call("Geometry", "atan2Angle", 10, 10, true));
	}

	@Test
	public void bossANetsThePlayerWhoBreaksFreeWithFire() throws Exception {
		play(5);
		walkTo(140);
		GameHarness.hold(LEFT, 400);
		assertEquals(134, p("xPos"));
		GameHarness.waitFor(() -> p("subState") == 25, 5000);
		assertEquals(37, p("kind"));
		int netted = (Integer) GameHarness.get("Game", "frameCounter");
		GameHarness.waitFor(() -> p("kind") == 38, 3000);
		while (p("subState") == 25) {
			tap(FIRE);
		}
		assertEquals(39, p("kind"));
		// Fire taps break the net within 60 frames of netting.
		assertTrue((Integer) GameHarness.get("Game", "frameCounter") - netted < 60);
	}

	@Test
	public void bossBStrikesAtThePlayersFeetAndSummonsTwoFlyers() throws Exception {
		play(6);
		walkTo(600);
		Object boss = actor(24);
		GameHarness.waitFor(() -> i(boss, "subState") == 1, 2000);
		assertEquals(1, p("clipped"));
		for (int k = 0; k < 4; k++) {
			// x is read before the strike appears; with no key held the player stays there, where
			// the strike must land.
			int x = p("xPos");
			GameHarness.waitFor(() -> actors(24).size() == 2, 5000);
			// The strike is whichever of the two code-24 nodes is not the boss.
			Object strike = actors(24).get(0) == boss ? actors(24).get(1) : actors(24).get(0);
			assertEquals(8, i(strike, "kind"));
			assertEquals(x, i(strike, "xPos"));
			assertEquals(480, i(strike, "yPos"));
			GameHarness.waitFor(() -> actors(24).size() == 1, 5000);
		}
		GameHarness.waitFor(() -> actors(6).size() == 2, 5000);
		for (Object minion : actors(6)) {
			assertEquals(boss, GameHarness.get(minion, "linkedActor"));
		}
		assertEquals(6, i(boss, "subState"));
	}
}
