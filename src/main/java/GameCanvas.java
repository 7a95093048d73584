/*
 * Runs the game loop on its own thread and turns MIDP key and pointer events into bit sets that
 * game code polls. run repaints while the canvas is shown, then yields until frameDelayMs has
 * passed since the frame began. paint does one-time setup over its first two calls; after that,
 * each call folds the frame's key events into the held state and hands drawing to the Game
 * renderer. keyState holds three pairs of 32-bit words, so key codes 0 to 63 map to one bit each.
 * Pointer touches become key codes through hitRegions, and static helpers cover record storage,
 * image loading and screen fills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static int frameDelayMs = 60;
	static boolean running = true;
	private static boolean visible = true;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	private boolean painting = false;
	private int paintState = 0;
	private Game renderer = new Game();
	private static Graphics currentGraphics;
	static Font font;
	/**
	 * Pairs of words: held (0-1), pressed since the last fold (2-3) and released since the last
	 * fold (4-5); a code k lands in word slot + (k >> 5), bit k & 31.
	 */
	private static int[] keyState = new int[6];
	/**
	 * Bits picked by the last consumeKey, one word per half of a pair (index % 2); every frame
	 * fold clears them.
	 */
	private static int[] keyLatched = new int[2];
	/**
	 * Eight groups of two words, filled by setAllowed; a code with 0x8000 set selects a whole
	 * group.
	 */
	private static int[] maskTable = new int[16];
	/**
	 * Seven entries copied from platformTable on the first paint; a code with 0x4000 set is
	 * replaced by the entry its low bits pick.
	 */
	private static byte[] modeTable = new byte[7];
	private static String[] platformNames;
	private static byte[][] platformTable;
	public static int pointerX;
	public static int pointerY;
	/**
	 * Flat records of six shorts: a nibble code, left, top, right, bottom, and the key code a
	 * touch inside reports.
	 */
	public static short[] hitRegions;

	public final void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			int repainted;
			if (visible) {
				repaint();
				repainted = 1;
			} else {
				repainted = 0;
			}
			// Yields until frameDelayMs has passed since frameStart, whether or not a repaint was
			// requested, so the loop never runs faster than one frame per delay.
			while (true) {
				if (repainted != 0) {
					if (System.currentTimeMillis() - frameStart < frameDelayMs) {
						repainted = 0;
						continue;
					}
					break;
				}
				Thread.yield();
				repainted = 1;
			}
		}
		CMidlet.instance.destroyApp(true);
	}

	protected final void hideNotify() {
		visible = false;
	}

	protected final void showNotify() {
		visible = true;
	}

	protected final void paint(Graphics graphics) {
		// A nested call made while a frame is still being drawn returns at once.
		if (painting) {
			return;
		}
		painting = true;
		currentGraphics = graphics;
		switch (paintState) {
			case 0:
				font = graphics.getFont();
				// The Platform app property wins over the microedition.platform system property; a
				// failure in either lookup leaves the name null and index 0.
				int platformIndex = 0;
				String platform = null;
				try {
					if ((platform = CMidlet.instance.getAppProperty("Platform")) == null) {
						platform = System.getProperty("microedition.platform");
					}
				} catch (Exception ignored) {
				}
				if (platform != null) {
					// Case-insensitive prefix match where the first listed name wins, e.g.
					// "SonyEricssonK750" gives index 3; no match falls back to index 0.
					for (platformIndex = 0; platformIndex < platformNames.length; platformIndex++) {
						String candidate = platformNames[platformIndex];
						if (platform.length() >= candidate.length() && platform.substring(0, candidate.length()).equalsIgnoreCase(candidate)) {
							break;
						}
					}
					if (platformIndex == platformNames.length) {
						platformIndex = 0;
					}
				}
				// Row 0 maps each platform index to one of rows 1-3, e.g. index 3 reads
				// platformTable[0][3] = 1 and copies row 1.
				System.arraycopy(platformTable[platformTable[0][platformIndex]], 0, modeTable, 0, 7);
				paintState++;
				break;
			case 1:
				screenWidth = getWidth();
				screenHeight = getHeight();
				centerX = screenWidth >> 1;
				centerY = screenHeight >> 1;
				// Screen size and centre are stored before renderer.init runs, so they are
				// available to it.
				renderer.init();
				clearKeys();
				paintState++;
				break;
			case 2:
				// Per word, pressed bits join held, then any bit released this frame is cleared
				// from held and pressed; a key pressed and released within one frame ends with
				// neither bit set.
				for (int slot = 0; slot < 2; slot++) {
					keyState[slot + 0] |= keyState[slot + 2];
					keyState[slot + 0] &= ~(keyState[slot + 0] & keyState[slot + 4]);
					keyState[slot + 2] &= ~keyState[slot + 4];
					keyState[slot + 4] = 0;
					keyLatched[slot] = 0;
				}
				renderer.render(graphics);
				break;
		}
		painting = false;
	}

	protected final void keyPressed(int keyCode) {
		setKeyBit(2, keyCode);
	}

	protected final void keyReleased(int keyCode) {
		setKeyBit(4, keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		setKeyBit(2, hitTestPointer(x, y));
	}

	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		setKeyBit(2, hitTestPointer(x, y));
	}

	protected final void pointerReleased(int x, int y) {
		// Always releases code 63 (bit 31 of word 5), whatever code the touch pressed; 63 is also
		// what a touch outside every region presses.
		setKeyBit(4, 63);
	}

	/**
	 * With a single code, op 0 becomes an OR of one bit; with a 0x8000 group code, both words of
	 * the pair are overwritten with the group's masks.
	 */
	public static void setKeyBit(int slot, int key) {
		applyKeyOp(keyState, slot, key, 0);
	}

	public static void clearKeys() {
		for (int i = 0; i < 2; i++) {
			keyState[i + 0] = 0;
			keyState[i + 2] = 0;
		}
	}

	/**
	 * Returns whether the bit operation yielded any set bit; negative platform key codes are
	 * negated first. For example, code 37 at index 0 touches word 1, bit 5.
	 */
	private static boolean applyKeyOp(int[] bits, int index, int code, int op) {
		int key = code;
		if (code < 0) {
			key = -key;
		}
		// 0x4000 marks a platform-specific key looked up in the mode table.
		if ((key & 0x4000) != 0) {
			key = modeTable[key & ~0x4000];
		}
		int result = 0;
		// 0x8000 selects a whole group of masks instead of a single bit.
		if ((key & 0x8000) != 0) {
			int base = (key & ~0x8000) << 1;
			for (int k = 0; k < 2; k++) {
				result |= applyBitOp(bits, index + k, maskTable[base + k], op);
			}
		} else {
			result = applyBitOp(bits, index + (key >> 5), 1 << (key & 0x1f), op == 0 ? 3 : op);
		}
		if (result != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Ops: 0 store mask, 1 clear, 3 OR in mask, 4 test, 5 return the whole word, 6 clear latched
	 * bits, 2 latch and test, 7 latch every bit and test; 7 and 2 fall through into 4.
	 */
	private static int applyBitOp(int[] bits, int index, int mask, int op) {
		int result = 0;
		switch (op) {
			case 0:
				bits[index] = mask;
				break;
			case 1:
				bits[index] = 0;
				break;
			case 7:
				mask = -1;
			case 2:
				keyLatched[index % 2] = bits[index] & mask;
			case 4:
				result = bits[index] & mask;
				break;
			case 3:
				bits[index] |= mask;
				break;
			case 5:
				result = bits[index];
				break;
			case 6:
				bits[index] &= ~keyLatched[index % 2];
				break;
		}
		return result;
	}

	public static void offsetRegions(short[][] regions) {
		for (int i = 0; i < regions.length; i++) {
			short[] region = regions[i];
			// The first short packs four nibbles, highest first, that pick what to add to the next
			// four shorts: 1 width, 2 height, 3 centerX, 4 centerY, anything else nothing. For
			// example, 0x1300 adds screenWidth to left and centerX to top; calling this twice adds
			// the offsets twice.
			for (int j = 0; j < region.length; j += 6) {
				for (int k = 0; k < 4; k++) {
					int source;
					int offset;
					switch (source = (region[j] >> (3 - k << 2)) & 0xf) {
						case 1:
							offset = screenWidth;
							break;
						case 2:
							offset = screenHeight;
							break;
						case 3:
							offset = centerX;
							break;
						case 4:
							offset = centerY;
							break;
						default:
							offset = 0;
							break;
					}
					region[j + k + 1] += offset;
				}
			}
		}
	}

	private static int hitTestPointer(int x, int y) {
		if (hitRegions != null) {
			// The first region containing the point wins, and edges count as inside.
			for (int i = 0; i < hitRegions.length; i += 6) {
				if (Geometry.rectContainsPointOffset(hitRegions, i + 1, x, y)) {
					return hitRegions[i + 5];
				}
			}
		}
		return 63;
	}

	public static void setAllowed(int group, int[] keys) {
		int base = group << 1;
		// Clears the group's two words (code 0x8000 with op 1), then ORs in one bit per listed
		// code.
		applyKeyOp(maskTable, base, 32768, 1);
		for (int i = 0; i < keys.length; i++) {
			applyKeyOp(maskTable, base, keys[i], 0);
		}
	}

	public static boolean isKeyDown(int key) {
		return applyKeyOp(keyState, 0, key, 4);
	}

	public static boolean isAnyKeyHeld() {
		// Op 5 returns the raw held words, so any held bit counts, not only keys in a group.
		return applyKeyOp(keyState, 0, 32768, 5);
	}

	public static boolean consumeKey(int key) {
		// Latches the key's held bits, then clears them from held and pressed, so the key reads as
		// not held until it is pressed again.
		boolean held = applyKeyOp(keyState, 0, key, 2);
		applyKeyOp(keyState, 0, key, 6);
		applyKeyOp(keyState, 2, key, 6);
		return held;
	}

	/**
	 * Uses record 1 only. A write adds empty records until one exists, stores data[0..length) and
	 * returns length. A read returns the byte count copied into data, or 0 for an empty store. Any
	 * exception yields 0, or the value already computed if only closing fails.
	 */
	public static int readWriteRecord(String name, boolean write, int reserved, byte[] data, int offset, int length) {
		int result = 0;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			int value;
			if (write) {
				while (store.getNumRecords() < 1) {
					store.addRecord(data, 0, 0);
				}
				store.setRecord(1, data, 0, length);
				value = length;
			} else {
				value = store.getNumRecords() >= 1 ? store.getRecord(1, data, 0) : 0;
			}
			result = value;
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
		return result;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void setClipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void fillScreen(int color) {
		// Draws on the Graphics of the most recent paint call; before the first paint,
		// currentGraphics is null.
		currentGraphics.setColor(color);
		currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	static {
		platformNames = new String[] { "Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6" };
		platformTable = new byte[][] {
			{1, 3, 2, 1, 1, 1, 1, 2},
			{1, 2, 3, 4, 5, 6, 7},
			{1, 6, 2, 5, 20, 21, 22},
			{1, 2, 3, 4, 5, 21, 22}
		};
	}
}
