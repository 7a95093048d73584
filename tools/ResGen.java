/*
 * Builds the game's binary resources from text tables in a data directory: a string table, a
 * config record, sprite sheets packed into PNG images, a tile strip, levels, an encrypted splash
 * record and a padded sound bank. main counts the levels and loads every sheet first. writeImages
 * must then run before writeCfg and before the sheets are serialised into file "a", because it
 * assigns each sheet's image index and shifts its regions down to their place in the shared image.
 * Each sheet keeps its parsed parts as lists in file order, with names mapped to list indices so
 * later lines can refer to earlier ones.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (/res/ in the MIDlet jar) from the plain text tables in tools/data.
 * Run by the build: java tools/ResGen.java tools/data target/classes/res
 * Layouts as ../shared/resources.md gives them. Art is placeholder: solid colour rectangles,
 * except the font, whose glyphs are drawn from a standard font.
 */
public class ResGen {

	static final int SHEETS = 27;       // sheet i serves object code i; 26 is the font
	static final int FONT_SHEET = 26;
	static final int TILE_IMAGE = 1;
	static final int IMAGE_BASE = 2;    // the sheets' images are /res/i2.png on, the font's last
	// The splash record: path and key halves, as SplashCanvas decodes them
	static final String SPLASH_PATH = "/res/s";
	static final String KEY1 = "Qz7mK2pa";
	static final String KEY2 = "Vq4nR8xe";

	/**
	 * Set once in main; every reader resolves names under data and every writer under out.
	 */
	static File data;
	static File out;

	/**
	 * args[0] is the data directory and args[1] the output directory.
	 */
	public static void main(String[] args) throws Exception {
		data = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		int levelCount = 0;
		// Levels must be numbered without gaps from 0: with level-0, level-1 and level-3 present,
		// the count stops at 2.
		while (new File(data, "level-" + levelCount + ".txt").exists()) {
			levelCount++;
		}
		writeStrings();
		List<Sheet> sheets = new ArrayList<>();
		for (int i = 0; i < SHEETS; i++) {
			sheets.add(loadSheet(i));
		}
		// Must precede writeCfg and the serialising loop, since it sets each Sheet.image and moves
		// region y values into image coordinates.
		int imageCount = writeImages(sheets);
		writeCfg(sheets, imageCount, levelCount);
		// File "a" is the sheet records back to back in index order, with no count or offsets, so
		// each record's end is found only by parsing it.
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		for (Sheet s : sheets) {
			s.write(new DataOutputStream(a));
		}
		Files.write(new File(out, "a").toPath(), a.toByteArray());
		writeTiles();
		for (int l = 0; l < levelCount; l++) {
			writeLevel(l);
		}
		writeSplash();
		writeSounds();
	}

	/**
	 * Lines are trimmed before the blank and # checks, so an indented comment is skipped too; each
	 * kept line becomes its whitespace-separated tokens.
	 */
	static List<String[]> lines(String name) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			result.add(t.split("\\s+"));
		}
		return result;
	}

	static int color(String s) {
		// Hex RGB made opaque: "ff8000" gives 0xffff8000.
		return 0xff000000 | Integer.parseInt(s, 16);
	}

	static void png(BufferedImage image, String name) throws IOException {
		ImageIO.write(image, "png", new File(out, name));
	}

	// ---- /res/t: "index text" per line, \n for a line break
	static void writeStrings() throws IOException {
		Map<Integer, String> texts = new LinkedHashMap<>();
		int count = 0;
		for (String line : Files.readAllLines(new File(data, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// The text is everything after the first space, inner spaces included; a later line
			// with the same index replaces the earlier one.
			int space = line.indexOf(' ');
			int index = Integer.parseInt(line.substring(0, space));
			texts.put(index, line.substring(space + 1).replace("\\n", "\n"));
			// count is the highest index plus one; indices with no line are written as empty
			// strings.
			count = Math.max(count, index + 1);
		}
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "t")));
		o.writeShort(count);
		for (int i = 0; i < count; i++) {
			String s = texts.getOrDefault(i, "");
			// Length in UTF-16 chars, then two bytes a char, so "Hi" takes 00 02 00 48 00 69.
			o.writeShort(s.length());
			o.writeChars(s);
		}
		o.close();
	}

	// ---- /res/cfg
	static void writeCfg(List<Sheet> sheets, int imageCount, int levelCount) throws IOException {
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "cfg")));
		o.writeByte(SHEETS);
		o.writeByte(imageCount);
		o.writeByte(levelCount);
		// One bit for each image and level pair, image-major: with 3 levels, bits 3, 4 and 5 mark
		// image 1 (the tiles) as used by levels 0, 1 and 2.
		int[] flags = new int[(imageCount * levelCount + 31) / 32];
		for (int l = 0; l < levelCount; l++) {
			int bit = TILE_IMAGE * levelCount + l;
			flags[bit >> 5] |= 1 << (bit & 31);
		}
		for (int f : flags) {
			o.writeInt(f);
		}
		List<String[]> codes = lines("codes.txt");
		o.writeByte(codes.size());
		for (String[] c : codes) {
			// The first field of each codes.txt line is not written; fields 1 to 3 become bytes,
			// followed by a zero pad byte.
			o.writeByte(Integer.parseInt(c[1]));
			o.writeByte(Integer.parseInt(c[2]));
			o.writeByte(Integer.parseInt(c[3]));
			o.writeByte(0);
		}
		// sine / tangent table: N = 64, sine in 1/256, tangent in 1/256
		o.writeByte(6);
		// 6 and 8 are the powers of two of the comment's N = 64 and 1/256 scale.
		o.writeByte(8);
		o.writeByte(8);
		// 65 entries cover 0 to 90 degrees inclusive; at i = 32 (45 degrees) sine is 181 and
		// tangent 256.
		for (int i = 0; i <= 64; i++) {
			double a = i / 64.0 * Math.PI / 2;
			o.writeShort((int) Math.round(Math.sin(a) * 256));
			// Tangent is infinite at 90 degrees and grows past a short near it, so values are
			// capped at 32767.
			o.writeShort(i == 64 ? 32767 : (int) Math.min(32767, Math.round(Math.tan(a) * 256)));
		}
		// one font: its glyphs are the font sheet's layers
		Sheet font = sheets.get(FONT_SHEET);
		o.writeByte(1);
		int n = font.glyphs.length();
		o.writeShort(2 + 2 * n);
		o.writeShort(FONT_SHEET);
		o.writeShort(n);
		for (int i = 0; i < n; i++) {
			// Character codes 32 to 126, in the same order as the font sheet's layers written
			// next.
			o.writeShort(font.glyphs.charAt(i));
		}
		for (int i = 0; i < n; i++) {
			o.writeShort(i);
		}
		o.close();
	}

	/** Stacks the sheets' regions into shared images of at most 256 x 256 px (Game.loadStep's progress bar takes
	 *  four steps an image and reaches 100 only with at most 22 images); returns the image count. */
	static int writeImages(List<Sheet> sheets) throws IOException {
		// Sheet images start at 2 because image 1 is the tile strip.
		int image = IMAGE_BASE;
		int top = 0;
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (Sheet s : sheets) {
			// Only the font sheet has fontImage set; it gets its own image after the rest.
			if (s.fontImage == null) {
				// A sheet's height is packY + rowHeight; with top = 200 and a 64 px sheet, 264
				// exceeds 256, so the current image is written and a fresh one begun.
				if (top + s.packY + s.rowHeight > 256) {
					png(img, "i" + image++ + ".png");
					img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
					top = 0;
				}
				s.image = image;
				s.draw(img, top);
				top += s.packY + s.rowHeight;
			}
		}
		// The last, partly filled image is written here.
		png(img, "i" + image++ + ".png");
		sheets.get(FONT_SHEET).image = image;
		png(sheets.get(FONT_SHEET).fontImage, "i" + image + ".png");
		// One past the font image's index.
		return image + 1;
	}

	// ---- sheets: tools/data/sheet-N.txt (the syntax in the comments of sheet-18.txt)
	static Sheet loadSheet(int index) throws IOException {
		Sheet s = new Sheet();
		String name = "sheet-" + index + ".txt";
		// The font sheet is generated, never read from a file.
		if (index == FONT_SHEET) {
			s.font();
			return s;
		}
		if (!new File(data, name).exists()) {
			// Object codes with no sheet file each get their own copy of the default sheet.
			name = "sheet-default.txt";
		}
		for (String[] t : lines(name)) {
			s.parse(t);
		}
		return s;
	}

	/**
	 * One object code's graphics: regions of an image, collision boxes, frames that place regions,
	 * motions, and sequences (layers) of frames.
	 */
	static class Sheet {
		int image;
		String glyphs;
		/**
		 * x and y are relative to the sheet until draw adds its offset in the shared image.
		 */
		List<int[]> regions = new ArrayList<>();        // x, y, w, h
		List<int[]> regionColors = new ArrayList<>();
		Map<String, Integer> regionNames = new LinkedHashMap<>();
		List<int[]> boxes = new ArrayList<>();
		Map<String, Integer> boxNames = new LinkedHashMap<>();
		List<byte[]> frames = new ArrayList<>();
		Map<String, Integer> frameNames = new LinkedHashMap<>();
		List<int[]> motions = new ArrayList<>();
		Map<String, Integer> motionNames = new LinkedHashMap<>();
		Map<Integer, byte[]> seqs = new LinkedHashMap<>();
		/**
		 * Shelf-packing cursor: packX is the next free column in the current row, packY that row's
		 * top, rowHeight its tallest region so far.
		 */
		int packX;
		int packY;
		int rowHeight;
		BufferedImage fontImage;

		Sheet() {
			// Box 0 and motion 0 are all-zero entries named "-", so a frame or sequence can write
			// "-" for none.
			boxes.add(new int[4]);
			boxNames.put("-", 0);
			motions.add(new int[4]);
			motionNames.put("-", 0);
		}

		int addRegion(String name, int w, int h, int[] colors) {
			// Regions fill a row left to right and wrap at 256 px: widths 100, 100, 100 with
			// heights 10 and 20 put the third at (0, 20).
			if (packX + w > 256) {
				packX = 0;
				packY += rowHeight;
				rowHeight = 0;
			}
			regions.add(new int[] {packX, packY, w, h});
			regionColors.add(colors);
			packX += w;
			rowHeight = Math.max(rowHeight, h);
			// A repeated name points at the newest region; the older one stays in the list.
			regionNames.put(name, regions.size() - 1);
			return regions.size() - 1;
		}

		static int get(Map<String, Integer> names, String name, String what) {
			Integer i = names.get(name);
			if (i == null) {
				throw new IllegalArgumentException("unknown " + what + ": " + name);
			}
			return i;
		}

		void parse(String[] t) {
			switch (t[0]) {
				case "region": {
					// region NAME W H COLOURS, colours as comma-separated hex cycled over the
					// pixels by draw.
					String[] cs = t[4].split(",");
					int[] colors = new int[cs.length];
					for (int i = 0; i < cs.length; i++) {
						colors[i] = color(cs[i]);
					}
					addRegion(t[1], Integer.parseInt(t[2]), Integer.parseInt(t[3]), colors);
					break;
				}
				case "box":
					// The index is taken before the add, so it is the entry's list position;
					// motion below does the same.
					boxNames.put(t[1], boxes.size());
					boxes.add(new int[] {Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5])});
					break;
				case "frame": {
					// frame NAME BOXA BOXB REGION@DX,DY[/T] ...
					byte[] f = new byte[2 + 4 * (t.length - 4)];
					f[0] = (byte) get(boxNames, t[2], "box");
					f[1] = (byte) get(boxNames, t[3], "box");
					for (int p = 4; p < t.length; p++) {
						String[] rp = t[p].split("[@,/]");
						// Region index in the low 14 bits, optional /T from bit 14 up:
						// "hero@3,-2/1" with hero as region 5 gives 0x4005, stored as bytes 05 40
						// 03 FE.
						int attr = get(regionNames, rp[0], "region") | (rp.length > 3 ? Integer.parseInt(rp[3]) << 14 : 0);
						int k = 2 + 4 * (p - 4);
						f[k] = (byte) attr;
						f[k + 1] = (byte) (attr >> 8);
						// Offsets are signed bytes, so -128 to 127.
						f[k + 2] = (byte) Integer.parseInt(rp[1]);
						f[k + 3] = (byte) Integer.parseInt(rp[2]);
					}
					frameNames.put(t[1], frames.size());
					frames.add(f);
					break;
				}
				case "motion":
					motionNames.put(t[1], motions.size());
					motions.add(new int[] {Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5])});
					break;
				case "seq": {
					// seq INDEX MOTION FRAME:TICKS ...
					byte[] l = new byte[1 + 2 * (t.length - 3)];
					l[0] = (byte) get(motionNames, t[2], "motion");
					for (int p = 3; p < t.length; p++) {
						String[] ft = t[p].split(":");
						l[1 + 2 * (p - 3)] = (byte) get(frameNames, ft[0], "frame");
						l[2 + 2 * (p - 3)] = (byte) Integer.parseInt(ft[1]);
					}
					// The index is the layer number; a repeated index replaces the earlier
					// sequence.
					seqs.put(Integer.parseInt(t[1]), l);
					break;
				}
				default:
					throw new IllegalArgumentException("unknown line: " + String.join(" ", t));
			}
		}

		// The font sheet: one glyph a layer, drawn white from a standard font; layer 0 is the space.
		void font() {
			StringBuilder sb = new StringBuilder();
			for (char c = 32; c < 127; c++) {
				sb.append(c);
			}
			glyphs = sb.toString();
			Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			// The 1 x 1 probe exists only to obtain FontMetrics for sizing the regions.
			FontMetrics fm = probe.createGraphics().getFontMetrics(font);
			int h = fm.getHeight();
			fontImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = fontImage.createGraphics();
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			for (int i = 0; i < glyphs.length(); i++) {
				char c = glyphs.charAt(i);
				// One pixel of spacing after each glyph.
				int w = fm.charWidth(c) + 1;
				int r = addRegion("g" + i, w, h, null);
				int[] reg = regions.get(r);
				// drawString takes the baseline, so the ascent is added to the region's top.
				g.drawString(String.valueOf(c), reg[0], reg[1] + fm.getAscent());
				// No boxes and a single placement of region r at offset 0,0.
				frames.add(new byte[] {0, 0, (byte) r, 0, 0, 0});
				// Motion 0, then frame i for 1 tick; frame i is glyph i because this sheet's frame
				// list starts empty.
				seqs.put(i, new byte[] {0, (byte) i, 1});
			}
		}

		void write(DataOutputStream o) throws IOException {
			o.writeShort(image);
			o.writeShort(regions.size());
			for (int[] r : regions) {
				for (int v : r) {
					// Each of x, y, w and h takes one byte.
					o.writeByte(v);
				}
			}
			o.writeShort(frames.size());
			for (byte[] f : frames) {
				// Placement count, then the frame's own bytes (two boxes and the placements).
				o.writeByte((f.length - 2) / 4);
				o.write(f);
			}
			o.writeByte(boxes.size());
			for (int[] b : boxes) {
				for (int v : b) {
					o.writeByte(v);
				}
			}
			// Layer count is the highest sequence key plus one; missing layers reuse sequence 0,
			// and a gap with no sequence 0 fails with a NullPointerException.
			int layers = 0;
			for (int k : seqs.keySet()) {
				layers = Math.max(layers, k + 1);
			}
			o.writeShort(layers);
			for (int i = 0; i < layers; i++) {
				byte[] l = seqs.getOrDefault(i, seqs.get(0));
				o.writeByte((l.length - 1) / 2);
				o.write(l);
			}
			o.writeByte(motions.size());
			for (int[] m : motions) {
				for (int v : m) {
					o.writeShort(v);
				}
			}
		}

		/** Draws the regions into a shared image, moved down by top. */
		void draw(BufferedImage img, int top) {
			for (int r = 0; r < regions.size(); r++) {
				int[] reg = regions.get(r);
				// Shifts the stored y, so afterwards regions hold image coordinates and write
				// emits those.
				reg[1] += top;
				int[] cs = regionColors.get(r);
				// Pixels are filled row by row with cs[p % cs.length]: two colours A and B on a
				// width of 3 give A B A, then B A B.
				for (int p = 0; p < reg[2] * reg[3]; p++) {
					img.setRGB(reg[0] + p % reg[2], reg[1] + p / reg[2], cs[p % cs.length]);
				}
			}
		}
	}

	// ---- tiles: /res/i1.png, 256 px wide, tile t at ((t & 15) * 16, (t >> 4) * 16)
	static final String TILE_CHARS = ".1237#J89Xab";
	/**
	 * Parallel to TILE_CHARS: 'a' and 'b' give the same codes as '8' and '9' and are set apart
	 * only by the mirror bit in writeLevel.
	 */
	static final int[] TILE_CODES = {0, 1, 2, 3, 7, 10, 11, 8, 9, 14, 8, 9};

	static void writeTiles() throws IOException {
		BufferedImage img = new BufferedImage(256, 16, BufferedImage.TYPE_INT_RGB);
		for (String[] t : lines("tiles.txt")) {
			int tile = Integer.parseInt(t[0]);
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					// Each tiles.txt line "TILE COLOUR" fills the 16 px square at x = tile * 16;
					// the strip is one row, so tiles 0 to 15.
					img.setRGB(tile * 16 + x, y, color(t[1]));
				}
			}
		}
		png(img, "i" + TILE_IMAGE + ".png");
	}

	// ---- /res/lN: tools/data/level-N.txt, "map" rows of TILE_CHARS up to "end", then "obj" lines
	static void writeLevel(int level) throws IOException {
		List<String> rows = new ArrayList<>();
		List<short[]> objects = new ArrayList<>();
		boolean inMap = false;
		for (String line : Files.readAllLines(new File(data, "level-" + level + ".txt").toPath(), StandardCharsets.UTF_8)) {
			String t = line.trim();
			// Every trimmed line between map and end is a row.
			if (inMap) {
				if (t.equals("end")) {
					inMap = false;
				} else {
					rows.add(t);
				}
			} else if (t.equals("map")) {
				inMap = true;
			} else if (t.startsWith("obj")) {
				// obj CODE FLAGS SEQ X Y X0 Y0 X1 Y1; FLAGS letters M mirrored, P pinned at reset, V visible, - none
				String[] f = t.split("\\s+");
				short[] o = new short[8];
				// Flags sit above the code: "obj 5 MV ..." gives 5 | 0x100 | 0x800 = 0x905, so
				// codes must stay below 0x100.
				int flags = (f[2].contains("M") ? 0x100 : 0) | (f[2].contains("P") ? 0x400 : 0) | (f[2].contains("V") ? 0x800 : 0);
				o[0] = (short) (Integer.parseInt(f[1]) | flags);
				for (int k = 1; k < 8; k++) {
					// o[1] to o[7] take SEQ X Y X0 Y0 X1 Y1 from f[3] to f[9].
					o[k] = (short) Integer.parseInt(f[k + 2]);
				}
				objects.add(o);
			}
		}
		// Width comes from the first row; an empty map or a shorter later row throws.
		int w = rows.get(0).length();
		int h = rows.size();
		byte[] collision = new byte[w * h];
		byte[] drawn = new byte[w * h];
		// Two bits a cell, rounded up to whole ints.
		int[] mirror = new int[(w * h * 2 + 31) / 32];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = TILE_CHARS.indexOf(rows.get(y).charAt(x));
				if (c < 0) {
					throw new IllegalArgumentException("level " + level + ": bad tile at " + x + "," + y);
				}
				collision[y * w + x] = (byte) TILE_CODES[c];
				drawn[y * w + x] = (byte) TILE_CODES[c];
				if (c >= 10) {
					// The lower of the cell's two bits: cell (3, 1) in a 20-wide map is cell 23,
					// bit 46, word 1 bit 14.
					int bit = 2 * (y * w + x);
					mirror[bit >> 5] |= 1 << (bit & 31);
				}
			}
		}
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "l" + level)));
		// Two layers follow, each with the tile image, size, one byte a cell row-major, then the
		// mirror words.
		o.writeByte(2);
		for (byte[] layer : new byte[][] {collision, drawn}) {
			o.writeByte(TILE_IMAGE);
			o.writeShort(w);
			o.writeShort(h);
			o.write(layer);
			o.writeInt(mirror.length);
			for (int m : mirror) {
				o.writeInt(m);
			}
		}
		o.writeShort(objects.size());
		for (short[] obj : objects) {
			for (short v : obj) {
				o.writeShort(v);
			}
		}
		o.close();
	}

	// ---- the splash record: byte 2, 7 header bytes, RC4(int length, int -1, PNG, SHA-1)
	static void writeSplash() throws Exception {
		BufferedImage menu = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		Graphics2D m = menu.createGraphics();
		m.setColor(new Color(0x102040));
		m.fillRect(0, 0, 176, 220);
		// The menu background is written as a plain PNG beside the record.
		png(menu, "splash.png");
		BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2050a0));
		g.fillRect(0, 0, 96, 48);
		ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", pngBytes);
		byte[] png = pngBytes.toByteArray();
		byte[] header = {2, 1, 0, 0, 0, 0, 0, 0};
		byte[] key = (KEY2 + KEY1).getBytes(StandardCharsets.ISO_8859_1);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(header, 1, 7);
		// RC4 key is SHA-1 over header bytes 1 to 7 followed by KEY2 then KEY1, giving 20 bytes.
		byte[] rc4Key = sha.digest(key);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(payload);
		p.writeInt(png.length);
		p.writeInt(-1);
		p.write(png);
		// The digest covers the whole 8-byte header and the plaintext payload, and is appended, so
		// body is 8 + PNG length + 20 bytes.
		sha.reset();
		sha.update(header);
		sha.update(payload.toByteArray());
		p.write(sha.digest());
		byte[] body = payload.toByteArray();
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		// RC4 key schedule over the 256-entry state.
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + rc4Key[i % rc4Key.length]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		// RC4 keystream XORed into body in place, from its first byte.
		for (int k = 0, i = 0, j = 0; k < body.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			body[k] ^= s[(s[i] + s[j]) & 0xff];
		}
		// Dropping "/res/" leaves the file name "s".
		FileOutputStream f = new FileOutputStream(new File(out, SPLASH_PATH.substring(5)));
		f.write(header);
		f.write(body);
		f.close();
	}

	// ---- /res/snd: count, int, then four MIDI files padded to Game.soundSizes
	static final int[] SOUND_SIZES = {8192, 435, 86, 2538};

	static void writeSounds() throws IOException {
		List<String[]> sounds = lines("sounds.txt");
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "snd")));
		// Count, then an int 0, then each slot at its fixed size with zero padding.
		o.writeShort(SOUND_SIZES.length);
		o.writeInt(0);
		for (int i = 0; i < SOUND_SIZES.length; i++) {
			// Slots take sounds.txt lines in file order, not by their INDEX field; fewer than four
			// lines throws.
			byte[] midi = midi(sounds.get(i));
			if (midi.length > SOUND_SIZES[i]) {
				throw new IllegalArgumentException("sound " + i + " too long");
			}
			o.write(midi);
			o.write(new byte[SOUND_SIZES[i] - midi.length]);
		}
		o.close();
	}

	// sounds.txt: INDEX PROGRAM TICKS NOTE NOTE ...; a note is a MIDI key, 0 a rest; each lasts TICKS (96 a beat)
	static byte[] midi(String[] t) throws IOException {
		int program = Integer.parseInt(t[1]);
		int ticks = Integer.parseInt(t[2]);
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Delta time 0, then a program change on channel 0.
		track.write(new byte[] {0, (byte) 0xc0, (byte) program});
		int delay = 0;
		for (int k = 3; k < t.length; k++) {
			int note = Integer.parseInt(t[k]);
			if (note == 0) {
				// Rests add their ticks to the delay before the next note-on.
				delay += ticks;
				continue;
			}
			varLen(track, delay);
			// Note on at velocity 100, note off TICKS later.
			track.write(new byte[] {(byte) 0x90, (byte) note, 100});
			varLen(track, ticks);
			track.write(new byte[] {(byte) 0x80, (byte) note, 0});
			delay = 0;
		}
		// Rests after the last note become the delay before end of track.
		varLen(track, delay);
		track.write(new byte[] {(byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(file);
		d.writeBytes("MThd");
		d.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		return file.toByteArray();
	}

	/**
	 * MIDI variable-length number: 200 writes 0x81 then 0x48.
	 */
	static void varLen(ByteArrayOutputStream o, int v) {
		if (v >= 0x80) {
			varLen7(o, v >> 7);
		}
		o.write(v & 0x7f);
	}

	/**
	 * Writes the higher 7-bit groups, each with the continuation bit 0x80 set.
	 */
	static void varLen7(ByteArrayOutputStream o, int v) {
		if (v >= 0x80) {
			varLen7(o, v >> 7);
		}
		o.write(0x80 | (v & 0x7f));
	}
}
