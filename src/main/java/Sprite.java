/*
 * Animated object drawn from a SpriteFrames sheet, keeping position and velocity in fixed point
 * (pixels << 8) beside whole-pixel copies that each setter derives by >> 8. A sequence from
 * sheet.layers starts with a byte that indexes four shorts of sheet.offsets (velocity, then dx and
 * dy), followed by pairs of frame and duration bytes. boundsA and boundsB are two boxes in world
 * pixels, rebuilt from sheet.extraData for the current frame and mirrored about xPos. In the
 * flags, 0x3 applies motion, 0xc updates boxes and 0x400 skips work when nothing changes.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	SpriteFrames sheet;
	private byte[] frames;
	int kind;
	private int lastFrame;
	int frameIndex;
	private int frameTick;
	boolean finished;
	boolean mirrored;
	int xFixed;
	int yFixed;
	int velocityXFixed;
	int velocityYFixed;
	int dxFixed;
	int dyFixed;
	int xPos;
	int yPos;
	int velocityX;
	int velocityY;
	private int dx;
	short[] boundsA = new short[4];
	short[] boundsB = new short[4];

	public final void setSequence(int seq, int flags) {
		if ((flags & 0x400) != 0 && seq == kind) {
			return;
		}
		kind = seq;
		frames = sheet.layers[kind];
		finished = false;
		frameIndex = 0;
		frameTick = -1;
		// Number of frame pairs after the leading byte, e.g. a 7-byte sequence has 3.
		lastFrame = frames.length - 1 >> 1;
		int base = (frames[0] & 0xff) << 2;
		if ((flags & 0x3) != 0) {
			setVelocityXFixed(sheet.offsets[base]);
			setVelocityYFixed(sheet.offsets[base + 1]);
			dxFixed = sheet.offsets[base + 2];
			dyFixed = sheet.offsets[base + 3];
			dx = dxFixed >> 8;
		}
		if ((flags & 0xc) != 0) {
			updateBoxes();
		}
		if (mirrored) {
			// Clears 0x400 and the box bits, so only the velocities just read from the sheet get
			// negated; updateBoxes already flips the boxes from mirrored.
			setFacing(mirrored, flags & ~0x40c);
		}
	}

	public final void setFacing(boolean mirror, int flags) {
		if (mirror == mirrored && (flags & 0x400) != 0) {
			return;
		}
		mirrored = mirror;
		if ((flags & 0xc) != 0) {
			short oldA0 = boundsA[0];
			short oldA2 = boundsA[2];
			// Reflects x about xPos: with xPos 50, a box spanning 40..56 becomes 44..60.
			boundsA[0] = (short) ((xPos << 1) - oldA2);
			boundsA[2] = (short) ((xPos << 1) - oldA0);
			short oldB0 = boundsB[0];
			short oldB2 = boundsB[2];
			boundsB[0] = (short) ((xPos << 1) - oldB2);
			boundsB[2] = (short) ((xPos << 1) - oldB0);
		}
		if ((flags & 0x3) != 0) {
			velocityX = -velocityX;
			velocityXFixed = -velocityXFixed;
			dx = -dx;
			dxFixed = -dxFixed;
		}
	}

	public final void paintFrame(Graphics graphics, int x, int y) {
		int frame = frames[1 + (frameIndex << 1)] & 0xff;
		sheet.drawFrame(graphics, frame, x, y, mirrored);
	}

	public final void advanceFrame() {
		int count = frames[2 + (frameIndex << 1)] & 0xff;
		// frameTick starts at -1, so the first frame lasts one call longer: with a duration of 3
		// it advances on the fourth call, and later frames on every third.
		if (++frameTick >= count) {
			// Wrapping back to frame 0 sets finished, which setSequence clears.
			if (++frameIndex >= lastFrame) {
				frameIndex = 0;
				finished = true;
			}
			frameTick = 0;
		}
	}

	public final void drawAndAdvance(Graphics graphics, int offsetX, int offsetY) {
		paintFrame(graphics, xPos + offsetX, yPos + offsetY);
		updateBoxes();
		advanceFrame();
	}

	private void updateBoxes() {
		int frame = frames[1 + (frameIndex << 1)] & 0xff;
		int boxA = (sheet.frames[frame][0] & 0xff) << 2;
		int boxB = (sheet.frames[frame][1] & 0xff) << 2;
		// Coordinates alternate x, y, x, y; x values are flipped when mirrored.
		int horizontal = 1;
		for (int k = 0; k < 4; k++) {
			int origin = horizontal != 0 ? xPos : yPos;
			if (horizontal != 0 && mirrored) {
				boundsA[k] = (short) (-sheet.extraData[boxA + 2 - k] + origin);
				boundsB[k] = (short) (-sheet.extraData[boxB + 2 - k] + origin);
			} else {
				boundsA[k] = (short) (sheet.extraData[boxA + k] + origin);
				boundsB[k] = (short) (sheet.extraData[boxB + k] + origin);
			}
			horizontal = horizontal == 0 ? 1 : 0;
		}
	}

	public final void setPositionPixels(int x, int y, boolean update) {
		setPositionFixed(x << 8, y << 8, update);
	}

	public final void setPositionFixed(int x, int y, boolean update) {
		xFixed = x;
		yFixed = y;
		xPos = xFixed >> 8;
		yPos = yFixed >> 8;
		if (update) {
			updateBoxes();
		}
	}

	public final void shiftPosition(int offsetX, int offsetY, boolean update) {
		setPositionFixed(xFixed + offsetX, yFixed + offsetY, update);
	}

	public final void setVelocityXFixed(int value) {
		velocityXFixed = value;
		velocityX = velocityXFixed >> 8;
	}

	public final void setVelocityYFixed(int value) {
		velocityYFixed = value;
		velocityY = velocityYFixed >> 8;
	}

	public final void setVelocityX(int value) {
		setVelocityXFixed(value << 8);
	}

	public final void setVelocityY(int value) {
		setVelocityYFixed(value << 8);
	}

	public final void centerAt(int x, int y) {
		// Moves the sprite so the centre of boundsA lands on (x, y); boundsA must already match
		// the current position.
		setPositionPixels(xPos - (boundsA[0] + boundsA[2] >> 1) + x, yPos - (boundsA[1] + boundsA[3] >> 1) + y, true);
	}

	public final void turnAround() {
		// Flag 0xf lacks 0x400, so the turn always flips both boxes and motion.
		setFacing(!mirrored, 0xf);
	}
}
