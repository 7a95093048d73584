import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable
{
	// Delay between frames
	private int frameDelayMs;
	// Total lifetime of the canvas, in ms
	private long durationMs;
	// Time shown so far, in ms
	private long elapsedMs;
	// Parent MIDlet, used to start the game or quit
	public static MIDlet midlet;
	// Used to display the logo
	private Image splashImage;
	// Expected first byte of an encrypted record
	private byte headerTag;
	// RC4 permutation
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	// SHA-1 hash state
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	// Total number of bits processed so far
	private long messageBitLength;
	// Buffered bytes not yet processed
	private int bufferedBytes;
	// Unprocessed bytes in last block
	private byte[] messageBlock;
	// Message schedule
	private int[] wordBuffer;
	// Entry 0 is the splash resource path, entries 1 and 2 are key parts
	private static String[] strings;
	public static int[] decodedKeys = new int[20];
	private int decodedCount = 0;

	static
	{
		SplashCanvas.decodedKeys[0] = 399338438;
		SplashCanvas.decodedKeys[1] = 1072681286;
		SplashCanvas.decodedKeys[2] = -2014624132;
		SplashCanvas.decodedKeys[3] = -371225536;
		SplashCanvas.decodedKeys[4] = -1423293249;
		SplashCanvas.decodedKeys[5] = 909368920;
		SplashCanvas.decodedKeys[6] = 1997864787;
		SplashCanvas.decodedKeys[7] = -221334393;
		SplashCanvas.decodedKeys[8] = 1240524234;
		SplashCanvas.decodedKeys[9] = 909368920;
		SplashCanvas.decodedKeys[10] = -1612430328;
		SplashCanvas.decodedKeys[11] = -1607060514;
		SplashCanvas.decodedKeys[12] = -582356763;
		SplashCanvas.decodedKeys[13] = 1407836044;
		SplashCanvas.decodedKeys[14] = -947152467;
		SplashCanvas.decodedKeys[15] = -1312415690;
		SplashCanvas.decodedKeys[16] = -2014624132;
		SplashCanvas.decodedKeys[17] = -958840849;
		SplashCanvas.decodedKeys[18] = -347702249;
		SplashCanvas.decodedKeys[19] = -827029525;
		final String[] decoded = new String[3];
		// Each entry is XOR-decoded with a repeating five-value key
		char[] chars = "\u0000\u001dZ!\u0019G".toCharArray();
		for (int i = 0; i < chars.length; ++i)
		{
			int key;
			switch (i % 5)
			{
				default:
					{
						key = 53;
						break;
					}
				case 0:
					{
						key = 48;
						break;
					}
				case 1:
					{
						key = 105;
						break;
					}
				case 2:
					{
						key = 50;
						break;
					}
				case 3:
					{
						key = 80;
						break;
					}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		String string = new String(chars);
		System.out.println("good");
		decoded[0] = string;
		chars = "b\u0015\u0004?e\u0008\u001eU".toCharArray();
		for (int i = 0; i < chars.length; ++i)
		{
			int key;
			switch (i % 5)
			{
				default:
					{
						key = 53;
						break;
					}
				case 0:
					{
						key = 48;
						break;
					}
				case 1:
					{
						key = 105;
						break;
					}
				case 2:
					{
						key = 50;
						break;
					}
				case 3:
					{
						key = 80;
						break;
					}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		string = new String(chars);
		System.out.println("good");
		decoded[1] = string;
		chars = "g\u0018\u0005>b\u000e\u0016Q".toCharArray();
		for (int i = 0; i < chars.length; ++i)
		{
			int key;
			switch (i % 5)
			{
				default:
					{
						key = 53;
						break;
					}
				case 0:
					{
						key = 48;
						break;
					}
				case 1:
					{
						key = 105;
						break;
					}
				case 2:
					{
						key = 50;
						break;
					}
				case 3:
					{
						key = 80;
						break;
					}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		string = new String(chars);
		System.out.println("good");
		decoded[2] = string;
		SplashCanvas.strings = decoded;
	}

	private final void initRc4Key(final byte[] key)
	{
		for (int i = 0; i < 256; ++i)
		{
			this.rc4State[i] = (byte)i;
		}
		int k = 0;
		for (int j = 0; j < 256; ++j)
		{
			k = ((k + this.rc4State[j] + key[j % key.length]) & 0xFF);
			final byte tmp = this.rc4State[j];
			this.rc4State[j] = this.rc4State[k];
			this.rc4State[k] = tmp;
		}
		this.rc4J = 0;
		this.rc4I = 0;
	}

	/**
	 * Applies RC4 in place
	 */
	private final void rc4Apply(final byte[] data, final int offset, final int count)
	{
		this.rc4Transform(data, offset, data, offset, count);
	}

	private final void rc4Transform(final byte[] source, final int sourceOffset, final byte[] dest, final int destOffset, final int count)
	{
		int rc4I = this.rc4I;
		int rc4J = this.rc4J;
		for (int i = 0; i < count; ++i)
		{
			rc4I = (rc4I + 1 & 0xFF);
			rc4J = (rc4J + this.rc4State[rc4I] & 0xFF);
			final byte tmp = this.rc4State[rc4I];
			this.rc4State[rc4I] = this.rc4State[rc4J];
			this.rc4State[rc4J] = tmp;
			dest[destOffset + i] = (byte)(source[sourceOffset + i] ^ this.rc4State[this.rc4State[rc4I] + this.rc4State[rc4J] & 0xFF]);
		}
		this.rc4I = rc4I;
		this.rc4J = rc4J;
	}

	private final void resetDigest()
	{
		this.digestA = 1732584193;
		this.digestB = -271733879;
		this.digestC = -1732584194;
		this.digestD = 271733878;
		this.digestE = 0;
		this.messageBitLength = 0L;
		this.bufferedBytes = 0;
		this.digestE = -1009589776;
		this.messageBlock = new byte[64];
		this.wordBuffer = new int[80];
	}

	private final void updateDigest(final byte[] data, int offset, int length)
	{
		if (this.bufferedBytes > 0)
		{
			final int fill = 64 - this.bufferedBytes;
			if (length >= fill)
			{
				System.arraycopy(data, offset, this.messageBlock, this.bufferedBytes, fill);
				this.processBlock(this.messageBlock, 0);
				this.bufferedBytes = 0;
				offset += fill;
				length -= fill;
			}
		}
		while (length >= 64)
		{
			this.processBlock(data, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(data, offset, this.messageBlock, this.bufferedBytes, length);
		this.bufferedBytes += length;
	}

	private final byte[] finishDigest()
	{
		final byte[] digest = new byte[20];
		this.writeDigest(digest, 0);
		return digest;
	}

	private final void writeDigest(final byte[] out, final int offset)
	{
		if (this.messageBlock != null)
		{
			int bufferedBytes = this.bufferedBytes;
			final long messageBitLength = this.messageBitLength + (bufferedBytes << 3);
			this.messageBlock[bufferedBytes++] = -128;
			if (bufferedBytes > 64 - 8)
			{
				while (bufferedBytes < 64)
				{
					this.messageBlock[bufferedBytes++] = 0;
				}
				this.processBlock(this.messageBlock, 0);
				bufferedBytes = 0;
			}
			while (bufferedBytes < 64 - 8)
			{
				this.messageBlock[bufferedBytes++] = 0;
			}
			writeInt(this.messageBlock, 64 - 8, (int)(messageBitLength >> 32));
			writeInt(this.messageBlock, 64 - 4, (int)messageBitLength);
			this.processBlock(this.messageBlock, 0);
			this.messageBlock = null;
			this.wordBuffer = null;
		}
		writeInt(out, offset, this.digestA);
		writeInt(out, offset + 4, this.digestB);
		writeInt(out, offset + 8, this.digestC);
		writeInt(out, offset + 12, this.digestD);
		writeInt(out, offset + 16, this.digestE);
	}

	private final void processBlock(final byte[] block, int offset)
	{
		final int[] wordBuffer = this.wordBuffer;
		for (int i = 0; i < 16; ++i, offset += 4)
		{
			wordBuffer[i] = (block[offset] << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8 | (block[offset + 3] & 0xFF));
		}
		// Expand the 16 block words to 80
		int t = 16;
		while (t < 80)
		{
			final int x = wordBuffer[t - 3] ^ wordBuffer[t - 8] ^ wordBuffer[t - 14] ^ wordBuffer[t - 16];
			wordBuffer[t] = (x << 1 | x >>> 31);
			++t;
		}
		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.digestE;
		int round = 0;
		while (true)
		{
			if (round < 20)
			{
				final int temp = (b & c | ~b & d) + e + wordBuffer[round] + 1518500249;
				e = d;
				d = c;
				c = (b << 30 | b >>> 2);
				b = a;
				a = ((a << 5 | a >>> 27) + temp);
			}
			else if (round < 40)
			{
				final int temp = (b ^ c ^ d) + e + wordBuffer[round] + 1859775393;
				e = d;
				d = c;
				c = (b << 30 | b >>> 2);
				b = a;
				a = ((a << 5 | a >>> 27) + temp);
			}
			else if (round < 60)
			{
				final int temp = (b & c | b & d | c & d) + e + wordBuffer[round] - 1894007588;
				e = d;
				d = c;
				c = (b << 30 | b >>> 2);
				b = a;
				a = ((a << 5 | a >>> 27) + temp);
			}
			else
			{
				if (round >= 80)
				{
					this.digestA += a;
					this.digestB += b;
					this.digestC += c;
					this.digestD += d;
					this.digestE += e;
					this.messageBitLength += 512;
					return;
				}
				final int temp = (b ^ c ^ d) + e + wordBuffer[round] - 899497514;
				e = d;
				d = c;
				c = (b << 30 | b >>> 2);
				b = a;
				a = ((a << 5 | a >>> 27) + temp);
			}
			++round;
		}
	}

	private static void writeInt(final byte[] out, int offset, final int value)
	{
		out[offset++] = (byte)(value >>> 24);
		out[offset++] = (byte)(value >>> 16);
		out[offset++] = (byte)(value >>> 8);
		out[offset] = (byte)value;
	}

	public SplashCanvas()
	{
		this.headerTag = 2;
	}

	public SplashCanvas(final MIDlet midlet)
	{
		this.headerTag = 2;
		this.frameDelayMs = 50;
		this.durationMs = 2000L;
		this.elapsedMs = 0L;
		SplashCanvas.midlet = midlet;
		// Load resource
		this.loadSplash();
		// Make canvas use full screen
		this.setFullScreenMode(true);
		// Make canvas be the current display
		Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
	}

	/**
	 * Returns the current displayable unless it is a splash screen
	 */
	public static Displayable getForeignDisplayable()
	{
		return (Display.getDisplay(SplashCanvas.midlet).getCurrent() == null) ? null : ((Display.getDisplay(SplashCanvas.midlet).getCurrent() instanceof SplashCanvas) ? null : Display.getDisplay(SplashCanvas.midlet).getCurrent());
	}

	/**
	 * Starts the updater thread
	 */
	public final void startThread()
	{
		new Thread(this).start();
	}

	/**
	 * Thread which repaints the canvas until
	 * 	the splash duration has elapsed
	 */
	public final void run()
	{
		while (this.elapsedMs <= this.durationMs)
		{
			// Don't update if screen is not shown
			if (this.isShown())
			{
				// Count frame time
				final long frameStart = System.currentTimeMillis();
				this.decodeNextKey();
				// Repaint the canvas
				this.repaint();
				this.serviceRepaints();
				final int frameTime = (int)(System.currentTimeMillis() - frameStart);
				if (frameTime < this.frameDelayMs)
				{
					try
					{
						Thread.sleep(this.frameDelayMs - frameTime);
					}
					catch (Exception ex)
					{
					}
					this.elapsedMs += this.frameDelayMs;
				}
				else
				{
					this.elapsedMs += this.frameDelayMs;
				}
			}
			else
			{
				// Let the display's change reach this thread
				Thread.yield();
			}
		}
		// Called when the splash duration has elapsed
		this.onStop();
		try
		{
			// Start the game
			this.startMainGame();
		}
		catch (Exception ex2)
		{
		}
	}

	private final void onStop()
	{
	}

	private final void loadSplash()
	{
		try
		{
			final byte[] data = this.decryptResource(xorDecode("").getClass().getResourceAsStream(xorDecode(SplashCanvas.strings[0])));
			this.splashImage = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			SplashCanvas.midlet.notifyDestroyed();
		}
	}

	public final byte[] decryptResource(final InputStream in)
	{
		final byte[] buffer = new byte[1024];
		int read = -1;
		try
		{
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while ((read = in.read(buffer)) > 0)
			{
				byteArrayOutputStream.write(buffer, 0, read);
			}
			in.close();
			final byte[] key = new byte[16];
			System.arraycopy(xorDecode(SplashCanvas.strings[2]).getBytes(), 0, key, 0, 8);
			System.arraycopy(xorDecode(SplashCanvas.strings[1]).getBytes(), 0, key, 8, 8);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			return this.verifyAndDecrypt(key, byteArray);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private final void decodeNextKey()
	{
		if (this.decodedCount < 20)
		{
			SplashCanvas.decodedKeys[this.decodedCount] = xorDecode(new StringBuffer().append("").append((char)SplashCanvas.decodedKeys[this.decodedCount]).toString()).charAt(0);
		}
		++this.decodedCount;
	}

	/**
	 * Called once the splash screen has finished
	 */
	public final void startMainGame() throws Exception
	{
		final CMidlet midlet = (CMidlet)SplashCanvas.midlet;
		midlet.startGame();
		midlet.showGame();
	}

	protected final void paint(final Graphics g)
	{
		// Black background
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Switch to white
		g.setColor(16777215);
		// If image loaded properly
		if (this.splashImage != null)
		{
			// Draw the centered image
			g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Decrypts the given data record with
	 *  the given key data
	 */
	private final byte[] verifyAndDecrypt(final byte[] key, final byte[] record)
	{
		final int length;
		// Minimum record length is 36 bytes
		if ((length = record.length) < 4 + 4 + 20 + 8 || record[0] != this.headerTag)
		{
			throw new IllegalArgumentException();
		}
		this.resetDigest();
		this.updateDigest(record, 1, 4 + 4 - 1);
		this.updateDigest(key, 0, key.length);
		// The RC4 key is the SHA-1 of the record header and the key data
		this.initRc4Key(this.finishDigest());
		final byte[] payload = new byte[length - 4 - 4];
		this.rc4Transform(record, 8, payload, 0, length - 4 - 4);
		this.resetDigest();
		this.updateDigest(record, 0, 4 + 4);
		this.updateDigest(payload, 0, length - 4 - 4 - 20);
		final byte[] digest = this.finishDigest();
		for (int i = 0; i < 20; ++i)
		{
			if (digest[i] != payload[length - 4 - 4 - 20 + i])
			{
				throw new IllegalArgumentException();
			}
		}
		final int dataLength = readInt(payload, 0);
		final int marker = readInt(payload, 4);
		final byte[] result = new byte[dataLength];
		if (marker != -1)
		{
			throw new IllegalArgumentException();
		}
		System.arraycopy(payload, 4 + 4, result, 0, length - 4 - 4 - 20 - 8);
		return result;
	}

	/**
	 * Reads an integer from an array of bytes
	 */
	private static int readInt(final byte[] data, final int offset)
	{
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	public static String xorDecode(final String s)
	{
		final char[] dest = new char[s.length()];
		s.getChars(0, s.length(), dest, 0);
		char counter = '\0';
		for (int i = 0; i < dest.length; ++i)
		{
			dest[i] = (char)(dest[i] - 1 ^ counter);
			++counter;
		}
		return new String(dest);
	}
}
