import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMidlet in MicroEmulator's headless mode (its own MIDlet class loader, RMS in memory),
 * lets the splash run, and drives the game with keys and taps as MicroEmulator delivers them.
 * The game's classes are reached through the MIDlet's class loader.
 */
final class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;

	/** Starts the MIDlet and waits for the "enable sound?" question (state 15). */
	static void start() {
		Headless.main(new String[] {"CMidlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitForState(15, 20000);
	}

	/** Starts the game and answers the sound question, reaching the main menu. */
	static void startToMenu(boolean sound) {
		start();
		press(sound ? SOFT_RIGHT : SOFT_LEFT);
		waitForState(4, 5000);
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A static field of a game class. */
	static Object get(String className, String name) {
		try {
			return field(type(className), name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a game object. */
	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return (Integer) get("Game", "state");
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(20);
		}
	}

	static void waitForState(int state, long millis) {
		try {
			waitFor(() -> state() == state, millis);
		} catch (AssertionError e) {
			throw new AssertionError("state " + state() + ", expected " + state);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key, holds it over a few frames, releases it. */
	static void press(int key) {
		hold(key, 150);
	}

	static void hold(int key, long millis) {
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
		sleep(100);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		sleep(150);
		display().pointerReleased(x, y);
		sleep(100);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
