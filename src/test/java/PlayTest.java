/*
 * Plays level 0 (and once level 7) with key and pointer events, then checks the player's fields,
 * the camera, the coin counter, the "pk1" record store and the screen's pixels. Player fields are
 * read from GameActor.player by reflection. holdUntil is the central driver: it holds keys, pages
 * any dialog that opens and always releases the keys, and walkTo and jump are built on it.
 * playLevel0 gives each test a fresh run that has reached play. healthBarPixels measures the HUD
 * from the emulator's display image, and trickle feeds data files one byte per read to check the
 * loaders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Jobs 7, 8, 11, 12, 13 (intro and loading, play, pause menu, level complete, game over) and the rules under them,
 * played with keys in level 0: start x 136 on ground y 384; embers (hurting) x 64-80 and spikes (deadly) x 0-64 to
 * the left; coins x 160, 176, checkpoint x 200, health x 240; ledge block x 352-416 (top y 288); exit x 648.
 */
public class PlayTest {

	static final int UP = GameHarness.UP, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

	static Object player() {
		return GameHarness.get("GameActor", "player");
	}

	static int p(String field) {
		return (Integer) GameHarness.get(player(), field);
	}

	static int coins() {
		// Slot 0 of the shared counters is the coin count.
		return ((int[]) GameHarness.get("GameActor", "counters"))[0];
	}

	static int warp() {
		// The tests expect 3 once the checkpoint at x 200 has been touched, and -1 at game over
		// when no checkpoint was touched.
		return (Integer) GameHarness.get("GameActor", "warpTarget");
	}

	static int camera(String axis) {
		// Reads the static TileMap field "cameraX" or "cameraY".
		return (Integer) GameHarness.get("TileMap", "camera" + axis);
	}

	/** Start from the main menu: the intro of level 0, then the loading screen, then play. */
	static void playLevel0() {
		GameHarness.startToMenu(false);
		GameHarness.press(FIRE);
		// State 14 is reached first; fire then leads on to play (7).
		GameHarness.waitForState(14, 40000);
		GameHarness.press(FIRE);
		GameHarness.waitForState(7, 40000);
	}

	/** Holds the keys until the condition holds, then lets them go. */
	static void holdUntil(BooleanSupplier until, int... keys) {
		for (int key : keys) {
			// All keys go down together, so UP and RIGHT together make a sideways jump.
			GameHarness.display().keyPressed(key);
		}
		try {
			// a cutscene met on the way is paged through
			GameHarness.waitFor(() -> {
				if ((Boolean) GameHarness.get("Game", "dialogOpen")) {
					// GameHarness.press takes at least 150 ms per poll, so a cutscene is paged
					// through one dialog at a time while the keys stay down.
					GameHarness.press(GameHarness.FIRE);
				}
				return until.getAsBoolean();
			}, 60000);
		} finally {
			for (int key : keys) {
				GameHarness.display().keyReleased(key);
			}
			GameHarness.flushEvents();
			// Flushing and two frames make sure the release has been seen before the caller acts
			// on the player's state.
			GameHarness.awaitFrames(2);
		}
	}

	static void walkTo(int x) {
		// The direction is fixed at the start and the test uses >= or <=, so overshooting still
		// ends the walk: from 136, walkTo(300) holds RIGHT until xPos is 300 or more.
		boolean right = x > p("xPos");
		holdUntil(() -> right ? p("xPos") >= x : p("xPos") <= x, right ? RIGHT : LEFT);
	}

	/** Jumps up and towards the key's side, holding both until the player stands again. */
	static void jump(int key) {
		// Waits for sub-state 2 (in the air) with both keys down, then keeps only the side key
		// held until the player leaves that state.
		holdUntil(() -> p("subState") == 2, UP, key);
		holdUntil(() -> p("subState") != 2, key);
	}

	/** The health bar's length on the screen: the pixels of its colour in a row through the HUD's bar box
	 *  (read until two frames agree: the screen image is drawn while it is read). */
	static int healthBarPixels() {
		// The corners of the HUD bar box: box[0] and box[1] act as x and y, and the bar's colour
		// is sampled one pixel inside that corner.
		short[] box = (short[]) GameHarness.get(GameHarness.get("Game", "screenObject"), "boundsA");
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		int last = -1;
		// At most 20 frames. The count stops once two reads in a row agree; otherwise the last
		// count read is returned, which after the first pass is never -1.
		for (int i = 0; i < 20; i++) {
			GameHarness.awaitFrames(1);
			int n = 0;
			for (int x = 0; x < 88; x++) {
				// Counts the pixels in columns 0 to 87 of that row that match the sampled colour.
				n += screen.getRGB(x, box[1] + 1) == screen.getRGB(box[0] + 1, box[1] + 1) ? 1 : 0;
			}
			if (n == last) {
				break;
			}
			last = n;
		}
		return last;
	}

	@Test
	public void levelIntroThenLoadingBarThenPlay() {
		GameHarness.startToMenu(false);
		GameHarness.press(FIRE);
		GameHarness.waitForState(14, 40000);
		assertEquals(0, GameHarness.get("Game", "currentLevel"));
		GameHarness.press(FIRE);
		GameHarness.waitForState(5, 40000);
		int early = (Integer) GameHarness.get("Game", "frameCounter");
		// The loading screen (state 5) must last more than 8 frames before play begins.
		GameHarness.waitFor(() -> (Integer) GameHarness.get("Game", "frameCounter") > early + 8, 10000);
		GameHarness.waitForState(7, 40000);
		assertEquals(136, p("xPos"));
		assertEquals(384, p("yPos"));
		assertEquals(10, p("lives"));
	}

	/** A data file read through a stream that hands over one byte a read, as an input stream may. */
	static DataInputStream trickle(String path) {
		return new DataInputStream(new FilterInputStream(GameHarness.type("Game").getResourceAsStream(path)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Only the array read is limited to one byte; DataInputStream's readFully loops
				// over short reads, but a loader reading into a buffer once gets one byte at a
				// time.
				return super.read(b, off, Math.min(len, 1));
			}
		});
	}

	@Test
	public void sheetsAndMapsLoadWholeFromAStreamThatHandsOverOneByteAtATime() throws Exception {
		GameHarness.startToMenu(false);
		Object sheet = GameHarness.type("SpriteFrames").getDeclaredConstructor().newInstance();
		GameHarness.call(sheet, "load", trickle("/res/a"));
		Object loaded = ((Object[]) GameHarness.get("Game", "entities"))[0];
		for (String table : new String[] {"regionData", "frames", "extraData", "layers", "offsets"}) {
			// deepEquals compares nested arrays element by element, so every table must match
			// Game.entities[0] exactly.
			assertTrue(table, Objects.deepEquals(GameHarness.get(loaded, table), GameHarness.get(sheet, table)));
		}
		GameHarness.call("TileMap", "load", new DataInputStream(GameHarness.type("Game").getResourceAsStream("/res/l0")));
		Object whole = GameHarness.get("TileMap", "tileData");
		GameHarness.call("TileMap", "load", trickle("/res/l0"));
		// The same level file, loaded whole and then one byte at a time, must give equal tile
		// data.
		assertTrue(Objects.deepEquals(whole, GameHarness.get("TileMap", "tileData")));
	}

	@Test
	public void playCameraFollowsThePlayerAndTheHudShowsHealthAndCoins() {
		playLevel0();
		int fullBar = healthBarPixels();
		walkTo(300);
		// The camera keeps the player 88 px from the left edge; in y it rests at 384 + 30 - 220 =
		// 194 while the player stands on the ground.
		assertEquals(p("xPos") - 88, camera("X"));
		assertEquals(384 + 30 - 220, camera("Y"));
		// Walking from 136 to 300 passes both coins, at x 160 and 176.
		assertEquals(2, coins());
		// Walking left into the embers at x 64-80 costs one life.
		holdUntil(() -> p("lives") == 9, LEFT);
		int bar = healthBarPixels();
		assertTrue(fullBar + " -> " + bar, bar < fullBar);
		// Near the left edge the camera stops at 0: at x 70, for example, 70 - 88 is below 0, so
		// the camera reads 0.
		assertEquals(Math.max(0, p("xPos") - 88), camera("X"));
	}

	@Test
	public void pauseMenuContinuesRestartsTogglesSoundShowsHelpAndLeavesAfterTheQuestion() {
		playLevel0();
		walkTo(180);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(8, 40000);
		GameHarness.press(FIRE);
		GameHarness.waitForState(7, 40000);
		// Fire on the first pause item goes back to play, and the player keeps the position
		// reached before the pause.
		assertTrue(p("xPos") >= 180);
		// SOFT_RIGHT also opens the pause menu; DOWN and FIRE there restart the level at x 136.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(8, 40000);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitForState(7, 40000);
		assertEquals(136, p("xPos"));
		boolean sound = (Boolean) GameHarness.get("Game", "soundEnabled");
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(8, 40000);
		// Three DOWN presses reach the sound item; fire flips soundEnabled.
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.waitFor(() -> (Boolean) GameHarness.get("Game", "soundEnabled") != sound, 10000);
		// One more DOWN reaches Help (state 9), and SOFT_LEFT returns to the pause menu.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitForState(9, 40000);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(8, 40000);
		// The leave question (state 16) is answered twice; only after the second answer,
		// SOFT_LEFT, does the test wait for the main menu.
		for (int answer : new int[] {GameHarness.SOFT_RIGHT, GameHarness.SOFT_LEFT}) {
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(FIRE);
			GameHarness.waitForState(16, 40000);
			GameHarness.press(answer);
		}
		GameHarness.waitForState(4, 40000);
	}

	@Test
	public void reachingTheExitCompletesTheLevelSavesProgressAndNextStartsLevel1() throws Exception {
		playLevel0();
		// Holding RIGHT from the start reaches the exit at x 648 and the completion screen (state
		// 11).
		holdUntil(() -> GameHarness.state() == 11, RIGHT);
		RecordStore store = RecordStore.openRecordStore("pk1", false);
		// After level 0 is completed, byte 0 of record 1 holds 0.
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(14, 40000);
		assertEquals(1, GameHarness.get("Game", "currentLevel"));
		GameHarness.press(FIRE);
		GameHarness.waitForState(7, 40000);
		// The next level starts with full health.
		assertEquals(10, p("lives"));
	}

	@Test
	public void progressIsReadBackAfterARestartAndTheLastLevelEndsTheGame() throws Exception {
		// A first start is needed so that a record store exists for the write; restart then
		// carries that store into the new run.
		GameHarness.start();
		RecordStore store = RecordStore.openRecordStore("pk1", true);
		store.addRecord(new byte[] {6}, 0, 1);
		store.closeRecordStore();
		GameHarness.restart();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(4, 40000);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitForState(6, 40000);
		// With 6 stored, the level list shows 8 rows, and seven DOWN presses reach the last one,
		// level 7.
		assertEquals(8, GameHarness.get("Game", "menuSize"));
		for (int i = 0; i < 7; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.waitForState(14, 40000);
		assertEquals(7, GameHarness.get("Game", "currentLevel"));
		GameHarness.press(FIRE);
		GameHarness.waitForState(7, 40000);
		holdUntil(() -> GameHarness.state() == 11, RIGHT);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		// On the last level, SOFT_RIGHT on the completion screen leaves the state at 11; the
		// stored byte is now 7.
		assertEquals(11, GameHarness.state());
		store = RecordStore.openRecordStore("pk1", false);
		assertEquals(7, store.getRecord(1)[0]);
		store.closeRecordStore();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(4, 40000);
	}

	@Test
	public void gameOverAfterTheDeathAnimationAsksAndNoReturnsToTheMenu() {
		playLevel0();
		// A jump to the left from x 136 lands on the spikes at x 0-64, which take every life at
		// once; kind becomes 7.
		jump(LEFT);
		assertEquals(0, p("lives"));
		assertEquals(7, p("kind"));
		GameHarness.waitForState(12, 40000);
		assertEquals(-1, warp());
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForState(4, 40000);
	}

	@Test
	public void aTouchedCheckpointIsWhereTheRetryStarts() {
		playLevel0();
		walkTo(196);
		// Stopping at x 196 already touches the checkpoint at x 200.
		assertEquals(3, warp());
		jump(LEFT);
		GameHarness.waitForState(12, 40000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(7, 40000);
		// SOFT_RIGHT at game over retries at the checkpoint, standing on the ground with full
		// health.
		assertEquals(200, p("xPos"));
		assertEquals(384, p("yPos"));
		assertEquals(10, p("lives"));
	}

	@Test
	public void embersHurtAndKnockBackSpikesKillAtFullHealth() {
		playLevel0();
		walkTo(80);
		holdUntil(() -> p("lives") < 10, LEFT);
		assertEquals(9, p("lives"));
		// Kind 8 is the hurt pose; once the player stands again, xPos is to the right of where the
		// hit happened, from the knockback.
		assertEquals(8, p("kind"));
		int hitAt = p("xPos");
		GameHarness.waitFor(() -> p("subState") == 0, 10000);
		assertTrue(p("xPos") > hitAt);
		walkTo(180);
		// Health does not come back by itself: lives stay at 9 before the jump onto the spikes,
		// which still ends with 0.
		GameHarness.waitFor(() -> p("lives") == 9, 10000);
		jump(LEFT);
		assertEquals(0, p("lives"));
		GameHarness.waitForState(12, 40000);
	}

	@Test
	public void coinsCountOnceEachAndTheHealthPickupRefills() {
		playLevel0();
		walkTo(80);
		holdUntil(() -> p("lives") < 10, LEFT);
		GameHarness.waitFor(() -> p("subState") == 0, 10000);
		walkTo(190);
		// The coins are collected on the way back past x 160 and 176, but health stays at 9 until
		// the pickup at x 240.
		assertEquals(2, coins());
		assertEquals(9, p("lives"));
		walkTo(250);
		assertEquals(10, p("lives"));
		walkTo(150);
		// Walking back over the coin spots leaves the count at 2, because each coin counts only
		// once.
		assertEquals(2, coins());
	}

	@Test
	public void playerWalksTurnsJumpsAttacksClimbsALedgeAndAnswersTouch() {
		playLevel0();
		GameHarness.display().keyPressed(RIGHT);
		// Sub-state 1 with kind 1 is the walk, and it must carry the player at least 12 px.
		GameHarness.waitFor(() -> p("subState") == 1 && p("kind") == 1, 10000);
		int x = p("xPos");
		GameHarness.waitFor(() -> p("xPos") >= x + 12, 10000);
		GameHarness.display().keyReleased(RIGHT);
		GameHarness.flushEvents();
		GameHarness.awaitFrames(2);
		// LEFT is held only until the player faces left (mirrored).
		holdUntil(() -> (Boolean) GameHarness.get(player(), "mirrored"), LEFT);
		GameHarness.waitFor(() -> p("subState") == 0, 10000);
		// UP jumps; the player has to rise above y 340 and land again at 384.
		holdUntil(() -> p("yPos") < 340, UP);
		GameHarness.waitFor(() -> p("subState") == 0 && p("yPos") == 384, 10000);
		GameHarness.display().keyPressed(FIRE);
		// The attack (kind 5) is facing left, so element 2 of boundsB lies left of xPos.
		GameHarness.waitFor(() -> p("kind") == 5 && ((short[]) GameHarness.get(player(), "boundsB"))[2] < p("xPos"), 10000);
		GameHarness.display().keyReleased(FIRE);
		walkTo(330);
		// Jumping at the ledge block leaves the player hanging (sub-state 4) at 352 - 6 = 346,
		// with y 288 + 28 = 316; UP then climbs onto the top at y 288.
		holdUntil(() -> p("subState") == 4, UP, RIGHT);
		assertEquals(352 - 6, p("xPos"));
		assertEquals(288 + 28, p("yPos"));
		GameHarness.press(UP);
		GameHarness.waitFor(() -> p("subState") == 0, 10000);
		assertEquals(288, p("yPos"));
		assertTrue(p("xPos") > 352);
		// A touch on the player's body attacks like FIRE, and a touch 40 px to the right walks
		// that way.
		touchUntil(0, () -> p("kind") == 5);
		GameHarness.waitFor(() -> p("subState") == 0, 10000);
		int before = p("xPos");
		touchUntil(40, () -> p("xPos") > before + 4);
	}

	/** Touches the screen at the player's body height, dx pixels beside it (0 = on the body), until the condition. */
	static void touchUntil(int dx, BooleanSupplier until) {
		// Turns world coordinates into screen coordinates by subtracting the camera: xPos 360,
		// cameraX 272 and dx 40 give x 128.
		int x = p("xPos") - camera("X") + dx, y = p("yPos") - camera("Y") - 14;
		GameHarness.display().pointerPressed(x, y);
		try {
			GameHarness.waitFor(until, 10000);
		} finally {
			// The release is in finally, so a timeout still lifts the pointer before the next
			// step.
			GameHarness.display().pointerReleased(x, y);
			GameHarness.flushEvents();
			GameHarness.awaitFrames(2);
		}
	}
}
