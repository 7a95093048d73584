/*
 * Drives the game through GameHarness and the MicroEmulator headless launcher, then checks its
 * internal fields by name. Each test starts the midlet, fires host or key events, and polls for a
 * state number or field value under a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

	@Test
	public void splashLogoAndSoundQuestionLeadToTheMenuWithMusic() {
		GameHarness.start();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForState(4, 5000);
		// The array is read once, so the lambda polls whichever Player later fills slot 0.
		Player[] players = (Player[]) GameHarness.get("Game", "players");
		GameHarness.waitFor(() -> players[0] != null && players[0].getState() == Player.STARTED, 5000);
		assertEquals(0, GameHarness.get("Game", "currentSound"));
	}

	@Test
	public void pauseAndResumeDuringTheSplashLetItGoOnToTheSoundQuestion() throws Exception {
		Headless.main(new String[] {"CMidlet"});
		GameHarness.awaitMidlet();
		// A null canvas shows that the pause lands before the canvas exists.
		assertEquals(null, GameHarness.get("CMidlet", "canvas"));
		MIDletBridge.getMIDletAccess(GameHarness.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		GameHarness.waitForState(15, 20000);
	}

	@Test
	public void pauseAndResumeByTheHostKeepThePainting() throws Exception {
		GameHarness.startToMenu(false);
		MIDletBridge.getMIDletAccess(GameHarness.midlet).pauseApp();
		// The counter is sampled only after a delay, once pausing has had time to stop frames.
		GameHarness.sleep(300);
		int paused = (Integer) GameHarness.get("Game", "frameCounter");
		GameHarness.sleep(300);
		assertEquals(paused, GameHarness.get("Game", "frameCounter"));
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		GameHarness.sleep(1000);
		// Five more frames within a second shows that painting restarted.
		assertTrue((Integer) GameHarness.get("Game", "frameCounter") > paused + 5);
	}
}
