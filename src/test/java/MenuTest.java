/*
 * Drives the game's menus with MicroEmulator key and pointer events and checks the game's static
 * fields, read by reflection, after each step. The helpers build on one another: press and tap
 * keep an event down until two frames are drawn, go adds a wait for the game's state number, and
 * toItem steps the menu cursor. saveAtNextStart writes the "pk1" store from a second thread, so
 * that the next start already finds progress when it reads it. Each test starts its own MIDlet and
 * then moves from screen to screen by the expected state numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2-6 and 14: the main menu, level list, sound, Help/About, Exit and touch, driven as a user does. */
public class MenuTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	/**
	 * The cast means only int fields can be read here, so boolean fields such as soundEnabled are
	 * read with GameHarness.get directly.
	 */
	static int num(String field) {
		return (Integer) GameHarness.get("Game", field);
	}

	/**
	 * The panel that Game currently shows; box and row read from whichever object this returns at
	 * the time of the call.
	 */
	static Object textBox() {
		return GameHarness.get("Game", "textBox");
	}

	static int box(String field) {
		return (Integer) GameHarness.get(textBox(), field);
	}

	/** The text a row of the panel's list holds (ScrollableTextList keeps it from char 6 on). */
	static String row(int i) {
		char[] row = ((char[][]) GameHarness.get(textBox(), "rows"))[i];
		// The length comes from char 2 of the row: for "Row 199" it is 7, so chars 6 to 12 are
		// read.
		return new String(row, 6, row[2]);
	}

	static String text(int i) {
		return ((String[]) GameHarness.get("Game", "texts"))[i];
	}

	/** Waits for n frames drawn. Key and pointer events share MicroEmulator's event queue with the paints, and a
	 * press released before a frame has seen it is lost: so a press lasts until two frames have been drawn. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int frame = num("frameCounter");
			// Each frame may take up to 5 s, and a timeout fails the test; GameHarness.awaitFrames
			// instead gives up silently after 2 s.
			GameHarness.waitFor(() -> num("frameCounter") != frame, 5000);
		}
	}

	static void press(int key) {
		// No flushEvents here: waiting for two frames to pass is what shows that the press has
		// been seen.
		GameHarness.display().keyPressed(key);
		frames(2);
		GameHarness.display().keyReleased(key);
		// The extra frame lets the release land before the next press, so two presses in a row
		// count as two.
		frames(1);
	}

	static void tap(int x, int y) {
		GameHarness.display().pointerPressed(x, y);
		frames(2);
		GameHarness.display().pointerReleased(x, y);
		frames(1);
	}

	static void menu(boolean sound) {
		GameHarness.start();
		// SOFT_RIGHT answers the sound question with sound on and SOFT_LEFT with sound off; either
		// answer leads to state 4.
		go(sound ? SOFT_RIGHT : SOFT_LEFT, 4);
	}

	/** Saves progress in "pk1" as an earlier run of the program would: while the next start shows its splash,
	 * before Game.init reads it. Join the thread once that start has reached the menu. */
	static Thread saveAtNextStart(int level) {
		// Captured before the start so that a MIDlet left over from an earlier test is not taken
		// for the new one; this means the call must come before the start.
		MIDlet before = GameHarness.midlet;
		Thread save = new Thread(() -> {
			GameHarness.waitFor(() -> {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m != null && m != before && m.getClass().getName().equals("CMidlet");
			}, 10000);
			try {
				RecordStore pk1 = RecordStore.openRecordStore("pk1", true);
				// The level goes in as the record's single byte; PlayTest reads progress back as
				// byte 0 of record 1.
				pk1.addRecord(new byte[] {(byte) level}, 0, 1);
				pk1.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		save.start();
		return save;
	}

	/** Presses a key and waits for the screen it leads to. */
	static void go(int key, int state) {
		press(key);
		GameHarness.waitForState(state, 3000);
	}

	static void toItem(int item) {
		// At most six DOWN presses, one for each of the six items; on the wrapping menu that is
		// enough to reach any item from any start, and the assertion reports an item that is never
		// reached.
		for (int i = 0; num("menuIndex") != item && i < 6; i++) press(DOWN);
		assertEquals(item, num("menuIndex"));
	}

	@Test
	public void fireOnEachMenuItemOpensItsScreen() {
		menu(false);
		// The state that fire opens from each item index. Item 2 changes the sound in place and
		// stays in state 4, so no way back is pressed for it; item 5's screen is left with
		// SOFT_RIGHT, the others with SOFT_LEFT.
		int[] opens = {14, 6, 4, 9, 10, 13};
		for (int item = 0; item < 6; item++) {
			toItem(item);
			go(FIRE, opens[item]);
			if (item != 2) go(item == 5 ? SOFT_RIGHT : SOFT_LEFT, 4);
		}
	}

	@Test
	public void aFullListTakesRowAfterRowInItsLastRow() throws Throwable {
		GameHarness.startToMenu(false);
		Object list = GameHarness.type("ScrollableTextList").getDeclaredConstructors()[0]
				.newInstance(20, 0, GameHarness.get("GameCanvas", "font"));
		GameHarness.call(list, "setBounds", 0, 0, 160, 100, 10);
		// a method handle: reflection's generated accessors can't be loaded beside the MIDlet's classes
		MethodHandle addItem = MethodHandles.lookup().unreflect(list.getClass().getMethod("addItem", String.class));
		for (int i = 0; i < 200; i++) {
			addItem.invoke(list, "Row " + i);
		}
		// After 200 additions the list still holds 20 items, and its last row shows the newest
		// item.
		assertEquals(20, GameHarness.get(list, "itemCount"));
		char[] last = ((char[][]) GameHarness.get(list, "rows"))[19];
		assertEquals("Row 199", new String(last, 6, last[2]));
	}

	@Test
	public void soundItemTogglesTheMenuMusic() {
		menu(true);
		Player[] players = (Player[]) GameHarness.get("Game", "players");
		// players[0] must exist and be playing before the toggle; the sound choice at start made
		// it play.
		GameHarness.waitFor(() -> players[0] != null && players[0].getState() == Player.STARTED, 5000);
		toItem(2);
		press(FIRE);
		assertFalse((Boolean) GameHarness.get("Game", "soundEnabled"));
		GameHarness.waitFor(() -> players[0].getState() != Player.STARTED, 3000);
		press(FIRE);
		assertTrue((Boolean) GameHarness.get("Game", "soundEnabled"));
		GameHarness.waitFor(() -> players[0].getState() == Player.STARTED, 3000);
		// After sound is turned back on, sound 0 is the current one again.
		assertEquals(0, num("currentSound"));
	}

	@Test
	public void levelListOpensTheLevelIntroAndGoesBack() {
		menu(false);
		toItem(1);
		go(FIRE, 6);
		go(FIRE, 14);
		assertEquals(0, num("currentLevel"));
		assertEquals(text(40), row(0));
		// Going back from state 14 leads to the list (6), SOFT_RIGHT from the list opens 14 again,
		// and two more backs reach the menu with the cursor still on item 1.
		go(SOFT_LEFT, 6);
		go(SOFT_RIGHT, 14);
		go(SOFT_LEFT, 6);
		go(SOFT_LEFT, 4);
		assertEquals(1, num("menuIndex"));
	}

	@Test
	public void helpScrollsWithTheKeysAndShowsTheScrollBar() {
		menu(false);
		toItem(3);
		go(FIRE, 9);
		assertEquals(text(51), row(0));
		assertTrue((Boolean) GameHarness.get(textBox(), "hasScrollbar"));
		// The key is held rather than pressed, so the list keeps scrolling until it reaches
		// maxScroll; three frames of UP then move it back up.
		GameHarness.display().keyPressed(DOWN);
		GameHarness.waitFor(() -> box("scrollOffset") == box("maxScroll"), 10000);
		GameHarness.display().keyReleased(DOWN);
		GameHarness.display().keyPressed(UP);
		frames(3);
		GameHarness.display().keyReleased(UP);
		assertTrue(box("scrollOffset") < box("maxScroll"));
		go(SOFT_LEFT, 4);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() {
		menu(false);
		toItem(5);
		go(FIRE, 13);
		go(SOFT_RIGHT, 4);
		toItem(5);
		go(FIRE, 13);
		MIDlet game = GameHarness.midlet;
		// Never released, because Yes ends the MIDlet; the test waits for the current MIDlet to
		// change and then checks that the canvas loop has stopped.
		GameHarness.display().keyPressed(SOFT_LEFT);
		GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 3000);
		assertFalse((Boolean) GameHarness.get("GameCanvas", "running"));
	}

	@Test
	public void cornerTapsAreSoftKeysAndATappedRowIsChosen() throws Exception {
		Thread save = saveAtNextStart(2);
		GameHarness.start();
		save.join();
		int w = (Integer) GameHarness.get("GameCanvas", "screenWidth"), h = (Integer) GameHarness.get("GameCanvas", "screenHeight");
		tap(w - 5, h - 5);
		GameHarness.waitForState(4, 3000);
		// A tap right of centre on the bottom row moves the cursor from item 0 to item 1, and a
		// tap in the centre chooses it.
		tap(w / 2 + 50, h - 10);
		assertEquals(1, num("menuIndex"));
		tap(w / 2, h - 10);
		GameHarness.waitForState(6, 3000);
		frames(1);
		// the last row: the first tap selects it, a tap on the selected row chooses it
		int last = num("menuSize") - 1, taps = 0;
		// Row centre as the list lays it out: top, plus half of any free space when the content is
		// shorter than the box, plus 18 px per row, plus 5. For example, top 40, height 100,
		// content 54 and last 2 give 40 + 23 + 36 + 5 = 104.
		int y = box("top") + Math.max(0, box("height") - box("contentHeight")) / 2 + 18 * last + 5;
		while (GameHarness.state() == 6 && taps++ < 3) tap(w / 2, y);
		// Row 0 starts out selected, so one tap chooses it; any other row needs a tap to select it
		// and a second tap to choose it.
		assertEquals(last == 0 ? 1 : 2, taps);
		GameHarness.waitForState(14, 3000);
		assertEquals(last, num("currentLevel"));
		tap(5, h - 5);
		GameHarness.waitForState(6, 3000);
		tap(w - 5, h - 5);
		GameHarness.waitForState(14, 3000);
		tap(5, h - 5);
		GameHarness.waitForState(6, 3000);
		tap(5, h - 5);
		GameHarness.waitForState(4, 3000);
		tap(w / 2 - 50, h - 10);
		// Starting from item 1, two taps left of centre wrap the cursor back to item 5, whose
		// screen is state 13.
		tap(w / 2 - 50, h - 10);
		tap(w / 2, h - 10);
		GameHarness.waitForState(13, 3000);
		tap(w - 5, h - 5);
		GameHarness.waitForState(4, 3000);
	}

	@Test
	public void menuKeysWrapAroundBothWays() {
		menu(false);
		assertEquals(6, num("menuSize"));
		int[] keys = {UP, LEFT, DOWN, RIGHT, RIGHT, DOWN};
		// The trace from item 0: UP wraps to 5, LEFT gives 4, DOWN gives 5, RIGHT wraps to 0, then
		// 1, then 2. So LEFT acts as UP and RIGHT as DOWN.
		int[] items = {5, 4, 5, 0, 1, 2};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(items[i], num("menuIndex"));
		}
	}

	@Test
	public void levelListLengthFollowsTheSavedProgress() throws Exception {
		menu(false);
		toItem(1);
		go(FIRE, 6);
		// With no saved progress, the list holds a single level.
		assertEquals(1, num("menuSize"));
		assertEquals(1, box("itemCount"));
		Thread save = saveAtNextStart(2);
		menu(false);
		save.join();
		assertEquals(2, num("unlockedLevel"));
		toItem(1);
		go(FIRE, 6);
		// The list shows at most four rows; the final press wraps the selection back to 0, as i %
		// rows expects.
		int rows = Math.min(num("levelCount"), 4);
		assertEquals(rows, num("menuSize"));
		assertEquals(rows, box("itemCount"));
		for (int i = 1; i <= rows; i++) {
			press(DOWN);
			assertEquals(i % rows, box("selectedIndex"));
		}
	}

	@Test
	public void helpAndAboutGoBackToTheirMenuItem() {
		menu(false);
		toItem(4);
		go(FIRE, 10);
		assertEquals(text(50), row(0));
		// About is left with FIRE as well as with SOFT_LEFT, and both ways land back on the item
		// that opened it.
		go(FIRE, 4);
		assertEquals(4, num("menuIndex"));
		toItem(3);
		go(FIRE, 9);
		go(SOFT_LEFT, 4);
		assertEquals(3, num("menuIndex"));
		toItem(4);
		go(FIRE, 10);
		go(SOFT_LEFT, 4);
		assertEquals(4, num("menuIndex"));
	}
}
