/*
 * Draws single-line text from sprite glyphs and splits character arrays into wrapped lines. read
 * builds a lookup array from a stream and binds the glyph sprite set named by its first entry.
 * charAdvance binary-searches that array for each character, and drawString and drawChars run it
 * over the text, shift the start point for the anchor, then draw each glyph. The glyph buffer and
 * metric scratch arrays are static and shared by every instance, so one draw must finish before
 * the next starts. wrapText and wrapTextSkipChar work separately, measuring with a MIDP Font and
 * writing (start, length) pairs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  SpriteFrames glyphs;
  /**
   * Scratch array filled by computeBounds; element 2 is read as a glyph's advance and element 3 as
   * the line height.
   */
  private static int[] metrics = new int[4];
  /**
   * Layout: [0] index of the glyph sprite set, [1] count n of mapped characters, [2..n+1] those
   * characters in ascending order for the binary search, [n+2..2n+1] the glyph index for each.
   */
  char[] charMap;
  private int lineHeight;
  /**
   * Pairs of (glyph index, advance), one pair per character; 64 entries fit 32 characters, and
   * longer text replaces it with a larger array that is then kept.
   */
  private static short[] glyphData = new short[64];
  private static int glyphCount;
  /**
   * glyphIndex and advance are side outputs of charAdvance, read by the draw loops right after
   * each call.
   */
  private static int glyphIndex;
  private static int advance;

  public static TextLayout read(DataInputStream stream, SpriteFrames[] frames)
      throws IOException {
    int count;
    // The count is read unsigned; zero yields no layout.
    if ((count = stream.readShort() & 0xFFFF) <= 0) {
      return null;
    }
    TextLayout layout;
    (layout = new TextLayout()).charMap = new char[count];
    for (int i = 0; i < count; i++) {
      layout.charMap[i] = (char) stream.readShort();
    }
    // A font is bound only when charMap[0] names an existing, non-null entry; otherwise setFont
    // must be called before drawing.
    if (frames != null && layout.charMap[0] < frames.length
        && frames[layout.charMap[0]] != null) {
      layout.setFont(frames[layout.charMap[0]]);
    }
    return layout;
  }

  public final void setFont(SpriteFrames font) {
    this.glyphs = font;
    // Line height comes from the bounds of glyph 0, so glyph 0 sets the vertical shift for every
    // anchor.
    this.glyphs.computeBounds(metrics, 0);
    lineHeight = metrics[3];
  }

  private int charAdvance(char ch) {
    int low = 2;
    // The first character is tested directly because the loop below never probes index low itself,
    // so a match at index 2 would otherwise be missed.
    if (charMap[2] == ch) {
      glyphIndex = charMap[2 + charMap[1]];
    } else {
      int high = 2 + charMap[1];
      // For n=4 the characters sit at 2..5: searching for the one at 4 starts with mid=(6+2)>>1=4,
      // finds it at once and takes charMap[8]. A character not in the table ends when mid meets
      // low and falls back to glyph 0.
      int mid = high + low >> 1;
      glyphIndex = 0;
      while (mid != low) {
        char probe;
        if ((probe = charMap[mid]) > ch) {
          high = mid;
        } else {
          if (probe >= ch) {
            glyphIndex = charMap[mid + charMap[1]];
            break;
          }
          low = mid;
        }
        mid = low + high >> 1;
      }
    }
    glyphs.computeBounds(metrics, glyphIndex);
    return advance = metrics[2];
  }

  public final void drawString(String s, Graphics g, int x, int y, int anchor) {
    int totalWidth = 0;
    int i = 0;
    int length = s.length();
    glyphCount = 0;
    // The buffer is only replaced above 32 characters; a grown buffer stays, and any length up to
    // 32 fits the initial 64 entries.
    if (length > 32) {
      glyphData = new short[length << 1];
    }
    for (; i < length; i++) {
      totalWidth += charAdvance(s.charAt(i));
      glyphData[glyphCount++] = (short) glyphIndex;
      glyphData[glyphCount++] = (short) advance;
    }
    int idx = 0;
    // With total width 50, HCENTER starts at x-25 and RIGHT at x-50; VCENTER and BOTTOM shift y by
    // half or all of lineHeight, and any other anchor leaves the point as given.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= totalWidth >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= totalWidth;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= lineHeight >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    }
    // Second pass draws each stored glyph and moves x by its stored advance.
    for (int k = 0; k < length; k++) {
      glyphs.drawLayer(g, glyphData[idx++], x, y, false);
      x += glyphData[idx++];
    }
  }

  /**
   * Same two passes as drawString, over chars[offset..offset+count).
   */
  public final void drawChars(char[] chars, int offset, int count,
      Graphics g, int x, int y, int anchor) {
    int pos = offset;
    int width = 0;
    glyphCount = 0;
    if (count > 32) {
      glyphData = new short[count << 1];
    }
    int end = count + pos;
    for (; pos < end; pos++) {
      width += charAdvance(chars[pos]);
      glyphData[glyphCount++] = (short) glyphIndex;
      glyphData[glyphCount++] = (short) advance;
    }
    int ei = 0;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= lineHeight >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    }
    int limit = count + offset;
    for (int j = offset; j < limit; j++) {
      glyphs.drawLayer(g, glyphData[ei++], x, y, false);
      x += glyphData[ei++];
    }
  }

  /**
   * Writes one (start, length) pair per line from outPos, with starts as absolute positions in
   * chars, and returns the line count.
   */
  public static int wrapText(Font font, int maxWidth, char[] chars,
      int pos, int count, char[] out, int outPos) {
    int end = pos + count;
    int o = outPos;
    int lineStart = pos;
    int lineWidth = 0;
    int lastSpace = -1;
    // The first start is written up front; each break then writes the finished length and the next
    // start, so the entry count stays odd until the final length.
    out[o++] = (char) lineStart;
    while (pos < end) {
      char ch = chars[pos];
      if (ch == '\r' || ch == '\n') {
        out[o++] = (char) (pos - lineStart);
        // \r\n is one break, while a lone \r or \n is one break each, so \n\n gives an empty line.
        if (++pos < end && chars[pos] == '\n' && ch != '\n') {
          pos++;
        }
        lineStart = pos;
        out[o++] = (char) lineStart;
        lineWidth = 0;
        lastSpace = -1;
      } else {
        int charWidth = font.charWidth(ch);
        lineWidth += charWidth;
        if (ch == ' ') {
          lastSpace = pos;
        }
        if (lineWidth > maxWidth) {
          if (lastSpace >= lineStart) {
            out[o++] = (char) (lastSpace - lineStart);
            pos = lastSpace + 1;
            while (pos < end && chars[pos] == ' ') {
              pos++;
            }
            lineStart = pos;
            out[o++] = (char) lineStart;
            lineWidth = 0;
            lastSpace = -1;
          } else {
            // With no space, the line breaks before this char, which opens the next line; a single
            // char wider than maxWidth at a line start stays alone on its line.
            if (pos > lineStart) {
              out[o++] = (char) (pos - lineStart);
              lineStart = pos;
              out[o++] = (char) lineStart;
              lineWidth = charWidth;
              lastSpace = -1;
              pos++;
            } else {
              pos++;
            }
          }
        } else {
          pos++;
        }
      }
    }
    // Closes the last line with its length up to end, so a trailing newline yields a final empty
    // line.
    if ((o - outPos & 1) != 0) {
      out[o++] = (char) (end - lineStart);
    }
    return o - outPos >> 1;
  }

  /**
   * Same as wrapText, except that skip also forces a break and, like the line breaks, is left out
   * of every line; skip followed by \n counts as one break.
   */
  public static int wrapTextSkipChar(Font font, int maxWidth, char skip,
      char[] chars, int pos, int count, char[] out, int outPos) {
    int end = pos + count;
    int o = outPos;
    int lineStart = pos;
    int lineWidth = 0;
    int lastSpace = -1;
    out[o++] = (char) lineStart;
    while (pos < end) {
      char ch = chars[pos];
      if (ch == skip || ch == '\r' || ch == '\n') {
        out[o++] = (char) (pos - lineStart);
        if (++pos < end && chars[pos] == '\n' && ch != '\n') {
          pos++;
        }
        lineStart = pos;
        out[o++] = (char) lineStart;
        lineWidth = 0;
        lastSpace = -1;
      } else {
        int charWidth = font.charWidth(ch);
        lineWidth += charWidth;
        if (ch == ' ') {
          lastSpace = pos;
        }
        if (lineWidth > maxWidth) {
          if (lastSpace >= lineStart) {
            out[o++] = (char) (lastSpace - lineStart);
            pos = lastSpace + 1;
            while (pos < end && chars[pos] == ' ') {
              pos++;
            }
            lineStart = pos;
            out[o++] = (char) lineStart;
            lineWidth = 0;
            lastSpace = -1;
          } else {
            if (pos > lineStart) {
              out[o++] = (char) (pos - lineStart);
              lineStart = pos;
              out[o++] = (char) lineStart;
              lineWidth = charWidth;
              lastSpace = -1;
              pos++;
            } else {
              pos++;
            }
          }
        } else {
          pos++;
        }
      }
    }
    if ((o - outPos & 1) != 0) {
      out[o++] = (char) (end - lineStart);
    }
    return o - outPos >> 1;
  }
}
