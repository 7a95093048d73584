/*
 * Static integer helpers: bit sets packed 32 to an int, rectangle tests on arrays ordered left,
 * top, right, bottom, a fast distance estimate, and sine, cosine and arctangent taken from tables
 * that loadSineTable must fill first. Angles use a unit where tableSize steps make a quarter turn,
 * and segmentIntersect leaves the y of its crossing point in hitY.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Geometry {

	private static int tableShift;
	private static int tableSize;
	private static int outShift;
	private static int angleShift;
	private static short[] sinTable;
	private static short[] atanTable;
	static int hitY;

	public static int[] readBitSet(DataInputStream stream, int count) throws IOException {
		int wordCount;
		// Rounds up to whole words, e.g. count 33 needs 2 ints.
		int[] bits = new int[wordCount = (count >> 5) + ((count & 0x1f) != 0 ? 1 : 0)];
		for (int i = 0; i < wordCount; i++) {
			bits[i] = stream.readInt();
		}
		return bits;
	}

	public static boolean isBitSet(int[] bits, int index) {
		if ((bits[index >> 5] & 1 << (index & 0x1f)) != 0) {
			return true;
		}
		return false;
	}

	static boolean rectsOverlap(short[] rectA, short[] rectB) {
		// A rectangle whose left equals its right counts as empty; strict comparisons mean
		// rectangles that only share an edge do not overlap.
		if (rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1]) {
			return true;
		}
		return false;
	}

	static boolean rectsIntersect(short[] rectA, short[] rectB) {
		if (rectA[0] == rectA[2] || rectB[0] == rectB[2]) {
			return false;
		}
		if (rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1]) {
			return true;
		}
		return false;
	}

	static void unionRect(int[] dest, int[] src) {
		// A dest with left greater than right is treated as empty and simply takes src.
		if (dest[0] > dest[2]) {
			System.arraycopy(src, 0, dest, 0, 4);
		} else {
			dest[0] = dest[0] < src[0] ? dest[0] : src[0];
			dest[1] = dest[1] < src[1] ? dest[1] : src[1];
			dest[2] = dest[2] > src[2] ? dest[2] : src[2];
			dest[3] = dest[3] > src[3] ? dest[3] : src[3];
		}
	}

	static boolean rectContainsPoint(short[] rect, int x, int y) {
		if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
			return true;
		}
		return false;
	}

	static boolean rectContainsPointInt(int[] rect, int x, int y) {
		if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
			return true;
		}
		return false;
	}

	static boolean rectContainsPointOffset(short[] rect, int offset, int x, int y) {
		if (rect[offset + 0] <= x && rect[offset + 2] >= x && rect[offset + 1] <= y && rect[offset + 3] >= y) {
			return true;
		}
		return false;
	}

	static boolean rectContains(short[] outer, short[] inner) {
		if (outer[2] >= inner[2] && outer[0] <= inner[0] && outer[1] <= inner[1] && outer[3] >= inner[3]) {
			return true;
		}
		return false;
	}

	static boolean rectContainsPointRaw(int left, int top, int right, int bottom, int x, int y) {
		if (left <= x && right >= x && top <= y && bottom >= y) {
			return true;
		}
		return false;
	}

	// Approximates sqrt(x*x + y*y) from the sum of |x| and |y| and the smaller of the two.
	static int distance(int x, int y) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		int sum;
		if (x > y) {
			// Leaves the smaller magnitude in x. For example, (30, 40) gives sum 70, and 70 - 15 -
			// 7 + 3 = 51 against a true 50.
			x = (sum = x + y) - x;
		} else {
			sum = x + y;
		}
		return sum - (x >> 1) - (x >> 2) + (x >> 3);
	}

	public static void loadSineTable(DataInputStream stream) throws IOException {
		// Three header bytes, then tableSize + 1 pairs of shorts read interleaved as sine and
		// arctangent; the extra entry holds the quarter-turn end point.
		tableShift = stream.readByte() & 0xff;
		outShift = stream.readByte() & 0xff;
		angleShift = stream.readByte() & 0xff;
		int count;
		sinTable = new short[count = (tableSize = 1 << tableShift) + 1];
		atanTable = new short[count];
		for (int i = 0; i < count; i++) {
			sinTable[i] = stream.readShort();
			atanTable[i] = stream.readShort();
		}
	}

	static int sinScaled(int scale, int angle) {
		// Wraps by one full turn only, so angles must lie in [-4*tableSize, 4*tableSize).
		if (angle < 0) {
			angle += tableSize << 2;
		}
		int quadrant = angle >> tableShift;
		int index = angle & tableSize - 1;
		// Odd quadrants read the table backwards, and quadrants 2 and 3 negate. For example, with
		// tableSize 64, angle 80 is quadrant 1, index 16, read at 48.
		if ((quadrant & 1) != 0) {
			index = tableSize - index;
		}
		if (quadrant >= 2) {
			scale = -scale;
		}
		return scale * sinTable[index] >> outShift;
	}

	static int cosScaled(int scale, int angle) {
		if (angle < 0) {
			angle += tableSize << 2;
		}
		int quadrant = angle >> tableShift;
		int index = angle & tableSize - 1;
		if ((quadrant & 1) != 0) {
			index = tableSize - index;
		}
		if (quadrant == 1 || quadrant == 2) {
			scale = -scale;
		}
		// Cosine reads the complementary sine entry and is negated in quadrants 1 and 2.
		return scale * sinTable[tableSize - index] >> outShift;
	}

	static int atan2Angle(int x, int y, boolean flag) {
		if (x == 0) {
			if (y == 0) {
				return 0;
			}
			if (y > 0) {
				return tableSize;
			}
			return tableSize * 3;
		}
		int ratio;
		// The ratio |y/x| is scaled by 2^angleShift, the scale in which the arctangent table is
		// searched.
		if ((ratio = (y << angleShift) / x) < 0) {
			ratio = -ratio;
		}
		int lo = 0;
		int hi = tableSize;
		int mid;
		// Binary search that treats the table as ascending; it stops when lo and mid meet or an
		// exact entry is found, then keeps the nearer of hi and mid.
		for (mid = tableSize >> 1; mid != lo; mid = lo + hi >> 1) {
			short value;
			if ((value = atanTable[mid]) > ratio) {
				hi = mid;
			} else if (value >= ratio) {
				break;
			} else {
				lo = mid;
			}
		}
		int best = atanTable[hi] - ratio < ratio - atanTable[mid] ? hi : mid;
		// Moves the first-quadrant angle into the quadrant of (x, y): x < 0 with y >= 0 gives
		// 2*tableSize - best, x < 0 with y < 0 gives best + 2*tableSize, and x >= 0 with y < 0
		// gives a full turn minus best.
		if (x < 0) {
			best = y >= 0 ? (tableSize << 1) - best : best + (tableSize << 1);
		} else if (y < 0) {
			best = (tableSize << 2) - best;
		}
		return best;
	}

	static boolean segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int dx1 = x2 - x1;
		int dy1 = y2 - y1;
		int dx2 = x4 - x3;
		int dy2 = y4 - y3;
		int ex = x3 - x1;
		int ey = y3 - y1;
		int denom;
		// Zero for parallel or collinear segments, which are reported as not crossing.
		if ((denom = -dx1 * dy2 + dy1 * dx2) == 0) {
			return false;
		}
		// tNum / denom is the fraction along the segment from (x3, y3) to (x4, y4), and uNum /
		// denom is the fraction along the first segment; both must fall in [0, 1], with the
		// comparisons flipped when denom is negative.
		int tNum = -ex * dy1 + ey * dx1;
		int uNum = -ex * dy2 + ey * dx2;
		if (denom > 0) {
			if (tNum < 0 || tNum > denom || uNum < 0 || uNum > denom) {
				return false;
			}
		} else if (tNum > 0 || tNum < denom || uNum > 0 || uNum < denom) {
			return false;
		}
		// Integer division rounds the crossing's y toward zero.
		hitY = y3 + (y4 - y3) * tNum / denom;
		return true;
	}
}
