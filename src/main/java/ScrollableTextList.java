import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextList
{
	// Left edge of the list
	private int left;
	// Top edge of the list
	private int top;
	// Full list width, including the scroll bar
	private int width;
	// Visible viewport height in pixels
	private int height;
	// Width reserved for the scroll bar
	private int scrollbarWidth;
	// Total height of all rows
	private int contentHeight;
	// Vertical scroll position
	int scrollOffset;
	// Maximum scroll value
	int maxScroll;
	// Currently selected row index
	int selectedIndex;
	// Whether scroll bar is visible
	private boolean hasScrollbar;
	// Vertical spacing between text lines
	int lineHeight;
	// Anchor used when drawing text
	int alignment;
	private Font font;
	// Layout metrics need recalculating
	private boolean layoutDirty;
	// Wrap mode for new rows: 0 wraps normally, 1 keeps the row on one line,
	// 	anything else is passed to the wrapper
	char wrapMode;
	// Centers content when it is shorter than viewport
	boolean centerWhenShort;
	// Optional page size; when set, the maximum scroll is a whole number of pages
	int pageStep;
	// Row data: [0] height, [1] wrap width, [2] text length,
	// 	[3] and [4] glyph range, [5] wrap mode, then the text
	private char[][] rows;
	private int capacity;
	private int itemCount;
	// Start/length pairs of the wrapped lines
	private char[] lineOffsets = new char[256];
	private int lineOffsetsUsed;
	private int reserved;

	public ScrollableTextList(final int top, final int left, final Font font)
	{
		this.capacity = 20;
		this.rows = new char[this.capacity << 1][];
		this.reserved = 0;
		this.font = font;
		this.lineHeight = font.getHeight() * 11 / 10 + 1;
		this.reset();
	}

	public final void reset()
	{
		this.itemCount = 0;
		this.lineOffsetsUsed = 0;
		this.contentHeight = 0;
		this.scrollOffset = 0;
		this.maxScroll = 0;
		this.pageStep = 0;
		this.alignment = Graphics.TOP | Graphics.LEFT;
		this.layoutDirty = true;
		this.centerWhenShort = true;
		this.wrapMode = 0;
	}

	public final void setBounds(final int left, final int top, final int width, final int height, final int scrollbarWidth)
	{
		this.scrollbarWidth = scrollbarWidth;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final void scrollBy(final int n)
	{
		this.setScrollOffset(this.scrollOffset + n);
	}

	public final void setScrollOffset(final int scrollOffset)
	{
		if (scrollOffset < 0)
		{
			this.scrollOffset = 0;
			return;
		}
		if (scrollOffset > this.maxScroll)
		{
			this.scrollOffset = this.maxScroll;
			return;
		}
		this.scrollOffset = scrollOffset;
	}

	public final void moveSelection(final int n)
	{
		this.selectItem(this.selectedIndex + n, true);
	}

	public final boolean isScrolledToEnd()
	{
		return this.scrollOffset == this.maxScroll;
	}

	/**
	 * Selects a row (-2 selects the last one) and scrolls it into view;
	 *  returns the previously selected index
	 */
	public final int selectItem(final int index, final boolean wrap)
	{
		final int selectedIndex = this.selectedIndex;
		if (this.itemCount == 0)
		{
			this.selectedIndex = -1;
		}
		else if (index == -2)
		{
			this.selectedIndex = this.itemCount - 1;
		}
		else if (index < 0)
		{
			this.selectedIndex = (wrap ? (index + this.itemCount) : 0);
		}
		else if (index >= this.itemCount)
		{
			this.selectedIndex = (wrap ? (index - this.itemCount) : (this.itemCount - 1));
		}
		else
		{
			this.selectedIndex = index;
		}
		if (this.itemCount != 0)
		{
			if (this.selectedIndex == -1)
			{
				this.setScrollOffset(0);
			}
			else
			{
				// Position of the selected row relative to the viewport
				int rowTop = -this.scrollOffset;
				for (int i = 0; i < this.selectedIndex; ++i)
				{
					rowTop += this.rows[i][0];
				}
				final int overflow;
				if (rowTop < 0)
				{
					this.scrollBy(rowTop);
				}
				else if ((overflow = rowTop + (-(this.height - this.rows[this.selectedIndex][0]))) > 0)
				{
					this.scrollBy(overflow);
				}
			}
		}
		return selectedIndex;
	}

	public final int addItem(final String s)
	{
		int stringLength;
		if (s == null)
		{
			stringLength = 0;
		}
		else
		{
			stringLength = s.length();
		}
		int rowLength = stringLength + 6;
		if (rowLength > 256)
		{
			rowLength = 256;
		}
		int slot;
		if (this.itemCount == this.capacity)
		{
			// Full: the last row is overwritten
			slot = this.itemCount - 1;
			this.lineOffsetsUsed = this.rows[slot][3];
		}
		else
		{
			slot = this.itemCount;
			++this.itemCount;
		}
		if (this.rows[slot] == null || this.rows[slot].length < rowLength)
		{
			this.rows[slot] = new char[rowLength];
		}
		final int count = rowLength - 6;
		final char[] row = this.rows[slot];
		row[1] = 0;
		row[0] = 0;
		row[3] = 0;
		row[4] = 0;
		row[5] = this.wrapMode;
		row[2] = (char)count;
		this.layoutDirty = true;
		final int index = this.itemCount - 1;
		if (count > 0)
		{
			s.getChars(0, count, this.rows[index], 6);
		}
		final int wrapWidth = this.width - this.scrollbarWidth;
		final char[] target = this.rows[index];
		target[1] = (char)wrapWidth;
		final char textLength = target[2];
		int lineCount;
		if (target[5] == 0)
		{
			lineCount = TextLayout.wrapText(font, wrapWidth, target, 6, textLength, this.lineOffsets, this.lineOffsetsUsed);
		}
		else if (target[5] == '\u0001')
		{
			this.lineOffsets[this.lineOffsetsUsed] = 0;
			this.lineOffsets[this.lineOffsetsUsed + 1] = (char)textLength;
			lineCount = 1;
		}
		else
		{
			lineCount = TextLayout.wrapTextSkipChar(font, wrapWidth, target[5], target, 6, textLength, this.lineOffsets, this.lineOffsetsUsed);
		}
		target[3] = (char)this.lineOffsetsUsed;
		this.lineOffsetsUsed += lineCount << 1;
		target[4] = (char)this.lineOffsetsUsed;
		target[0] = (char)((target[4] - target[3] >> 1) * ((Game.state == 6 || Game.state == 8) ? 18 : this.lineHeight));
		return index;
	}

	private void recalculateLayout()
	{
		this.contentHeight = 0;
		for (int i = 0; i < this.itemCount; ++i)
		{
			this.contentHeight += this.rows[i][0];
		}
		this.maxScroll = this.contentHeight - this.height;
		if (this.pageStep > 0)
		{
			this.maxScroll = ((this.contentHeight + this.pageStep - 1) / this.pageStep - 1) * this.pageStep;
		}
		if (this.maxScroll < 0)
		{
			this.maxScroll = 0;
		}
		this.setScrollOffset(this.scrollOffset);
		this.hasScrollbar = (this.contentHeight > 0 && this.maxScroll > 0);
		this.layoutDirty = false;
	}

	public final void paintList(final Graphics graphics)
	{
		if (this.layoutDirty)
		{
			this.recalculateLayout();
		}
		graphics.setClip(this.left, this.top, this.width, this.height);
		int x = this.hasScrollbar ? this.left : (this.left + (this.scrollbarWidth >> 1));
		final int textWidth = this.width - this.scrollbarWidth;
		// Horizontal anchor: 1 centers, 8 aligns right
		if ((this.alignment & Graphics.HCENTER) != 0)
		{
			x += textWidth >> 1;
		}
		else if ((this.alignment & Graphics.RIGHT) != 0)
		{
			x += textWidth;
		}
		final int bottom = this.height + this.top;
		int y = this.top - this.scrollOffset;
		if (this.centerWhenShort && this.height > this.contentHeight)
		{
			y += this.height - this.contentHeight >> 1;
		}
		int index = 0;
		while (index < this.itemCount && y < bottom)
		{
			final int rowHeight = this.rows[index][0];
			if (rowHeight + y > this.top)
			{
				final char[] row = this.rows[index];
				int lineY = y;
				for (int glyph = row[3]; glyph < row[4]; glyph += 2, lineY += this.lineHeight)
				{
					if (Game.state != 6 && Game.state != 8)
					{
						graphics.drawChars(row, this.lineOffsets[glyph], this.lineOffsets[glyph + 1], x, lineY, this.alignment);
					}
					else
					{
						Game.fonts[0].drawChars(row, this.lineOffsets[glyph], this.lineOffsets[glyph + 1], graphics, x, lineY, this.alignment);
						if (this.selectedIndex == index)
						{
							graphics.setColor(16711680);
							graphics.drawRect(x - 30, lineY, 60, 15);
						}
					}
				}
			}
			y += rowHeight;
			++index;
		}
		if (this.hasScrollbar && this.scrollbarWidth > 0 && this.contentHeight != 0)
		{
			final int[] box = Game.tmpBox;
			box[0] = this.left + this.width - this.scrollbarWidth;
			box[1] = this.top;
			box[2] = this.scrollbarWidth;
			box[3] = this.height;
			box[4] = 0;
			box[5] = this.height - 8;
			Game.screenObject.sheet.drawSlot(graphics, box, Game.layouts[2], 0, 3, null, box, false, false);
			// Move the thumb along the track
			box[1] += this.scrollOffset * box[3] / this.maxScroll;
			Game.screenObject.sheet.drawAnchored(graphics, Game.layouts[2][3], box, Graphics.TOP | Graphics.HCENTER, null);
		}
	}

	/**
	 * Used to translate touch coordinates to
	 *  an event
	 */
	protected final boolean handlePointer(final int x, final int y)
	{
		if (this.layoutDirty)
		{
			this.recalculateLayout();
		}
		final int right = this.left + (this.width - this.scrollbarWidth);
		final int bottom = this.top + this.height;
		int rowTop = this.top - this.scrollOffset;
		if (this.centerWhenShort && this.height > this.contentHeight)
		{
			rowTop += this.height - this.contentHeight >> 1;
		}
		int index = 0;
		while (index < this.itemCount && rowTop < bottom)
		{
			final int rowHeight = this.rows[index][0];
			if (rowHeight + rowTop > this.top && Geometry.rectContainsPointRaw(this.left, rowTop, right, Math.min(rowTop + rowHeight, this.top + this.height), x, y))
			{
				// True when the tapped row was already selected
				return this.selectItem(index, false) == index;
			}
			rowTop += rowHeight;
			++index;
		}
		if (this.hasScrollbar && this.scrollbarWidth > 0 && this.contentHeight > 0)
		{
			final int[] box = Game.tmpBox;
			box[0] = this.left + (this.width - this.scrollbarWidth);
			box[1] = this.top;
			box[2] = box[0] + this.scrollbarWidth;
			box[3] = this.top + this.height;
			if (Geometry.rectContainsPointInt(box, x, y))
			{
				// Below the thumb moves forward, above it moves back
				final int direction = (y > this.top + 15 + this.scrollOffset * (this.height - 30) / this.maxScroll) ? 1 : -1;
				if (Game.state == 6 || Game.state == 8)
				{
					this.selectItem(direction + this.selectedIndex, false);
				}
				else
				{
					if (direction > 0)
					{
						this.scrollBy(4);
					}
					else
					{
						this.scrollBy(-4);
					}
				}
			}
		}
		return false;
	}
}
