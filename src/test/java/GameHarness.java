import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts CMidlet in MicroEmulator's headless mode (its own MIDlet class loader, RMS in memory),
 * lets the splash run, and drives the game with keys and taps as MicroEmulator delivers them.
 * The game's classes are reached through the MIDlet's class loader.
 */
final class GameHarness {

	/**
	 * Key codes as the canvas receives them from MicroEmulator.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The last started instance; awaitMidlet compares with it to tell a new start from the old
	 * one.
	 */
	static MIDlet midlet;

	/** Starts the MIDlet and waits for the "enable sound?" question (state 15). */
	static void start() {
		Headless.main(new String[] {"CMidlet"});
		awaitStart();
	}

	/** Starts the MIDlet again keeping the record stores of the last run, as a phone keeps them. */
	static void restart() {
		// Taken before Headless.main installs a new manager, and put back after.
		RecordStoreManager records = MIDletBridge.getRecordStoreManager();
		Headless.main(new String[] {"CMidlet"});
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
		awaitStart();
	}

	private static void awaitStart() {
		awaitMidlet();
		waitForState(15, 20000);
	}

	/** Waits for the MIDlet that the last Headless.main started. */
	static void awaitMidlet() {
		MIDlet last = midlet;
		// A new CMidlet only: the previous one may still be current just after the call.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != last
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and answers the sound question, reaching the main menu. */
	static void startToMenu(boolean sound) {
		start();
		press(sound ? SOFT_RIGHT : SOFT_LEFT);
		waitForState(4, 5000);
	}

	static Class<?> type(String name) {
		try {
			// Initialized in the MIDlet's own loader, so the statics read are those of the running
			// game, not a second copy.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> c, String name) {
		// getDeclaredField sees only a class's own fields, so superclasses are searched.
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

	/** Calls a method of a game object, or a static one when the target is a class name. */
	static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				// Matched by name and parameter count only; the first such method found wins.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static int state() {
		return (Integer) get("Game", "state");
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// A condition already true returns at once; otherwise it is polled every 20 ms.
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
			// Reports the state actually reached.
			throw new AssertionError("state " + state() + ", expected " + state);
		}
		awaitFrames(1);
	}

	/** Waits (2 s at most) until the game has drawn n more frames: a state change ends by clearing the keys,
	 *  and a key must be held over a frame to be seen, however slowly the frames come. */
	static void awaitFrames(int n) {
		for (int i = 0; i < n; i++) {
			Object seen = get("Game", "frameCounter");
			long end = System.currentTimeMillis() + 2000;
			// Gives up silently after 2 s and goes on to the next frame.
			while (seen.equals(get("Game", "frameCounter")) && System.currentTimeMillis() < end) {
				sleep(5);
			}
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
		// The press must reach the canvas before the hold is timed.
		flushEvents();
		sleep(millis);
		awaitFrames(2);
		display().keyReleased(key);
		flushEvents();
		awaitFrames(1);
	}

	/** Waits until the key and pointer events sent so far have reached the canvas (the display's event queue). */
	static void flushEvents() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it; the wait is capped at 10 s.
		display().getDisplay().callSerially(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		// Timed by sleeps, not by frames as MenuTest.tap is.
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
