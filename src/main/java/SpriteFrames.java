/*
 * Loads compact sprite tables from a stream and draws frames built from rectangular regions of one
 * image, plus layout helpers that place layers and colour bars inside rectangles. A frame is a
 * list of parts, each naming a region in regionData, a transform bit pair and a signed offset; a
 * layer points at a frame through its byte 1. computeBounds turns a layer into an x, y, width,
 * height box, mergeBounds places a box inside another by Graphics anchor bits, and drawComposite,
 * drawSlot and drawAnchored chain these to lay out and draw. load must run before any draw call,
 * and every instance writes the same static scratch arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {

    int imageIndex;
    private byte[] regionData;   // 4 bytes per region: x, y, width, height
    private int frameCount;
    byte[][] frames;             // 2 header bytes, then 4 bytes per part: attr (2), dx, dy
    byte[] extraData;
    private int layerCount;
    byte[][] layers;             // byte [1] of each record is a frame index
    short[] offsets;

    // scratch buffers shared by the layout and draw methods
    private static int[] lastRegion = new int[32];
    private static int[] splitBounds = new int[4];
    /**
     * Slots 0..3 hold a rectangle and slots 4..5 an optional requested width and height, the
     * layout mergeBounds reads.
     */
    private static int[] anchorBounds = new int[6];
    private static int[] mergedBounds = new int[4];
    private static int[] partRect = new int[4];

    // Reads the sprite tables from the stream.
    public final void load(DataInputStream input) throws IOException {
        // Index into Game.images of the image every region is cut from.
        imageIndex = input.readShort();

        // The stored value is a region count, turned into a byte length at 4 bytes per region: 3
        // regions give 12 bytes.
        int regionWords = input.readShort() << 2;
        regionData = new byte[regionWords];
        input.readFully(regionData);

        frameCount = input.readShort();
        frames = new byte[frameCount][];
        for (int fi = 0; fi < frameCount; fi++) {
            // The unsigned byte is a part count: 2 parts give 2*4+2 = 10 bytes.
            int frameLen = ((input.readByte() & 0xFF) << 2) + 2;
            frames[fi] = new byte[frameLen];
            input.readFully(frames[fi]);
        }

        // Unsigned count of 4-byte records.
        int extraWords = (input.readByte() & 0xFF) << 2;
        extraData = new byte[extraWords];
        input.readFully(extraData);

        layerCount = input.readShort();
        layers = new byte[layerCount][];
        for (int li = 0; li < layerCount; li++) {
            // Record length is count*2+1, so a count of 1 gives 3 bytes and byte [1] exists
            // whenever the count is at least 1.
            int layerLen = ((input.readByte() & 0xFF) << 1) + 1;
            layers[li] = new byte[layerLen];
            input.readFully(layers[li]);
        }

        // Unsigned count times 4 shorts.
        int boundsLen = (input.readByte() & 0xFF) << 2;
        offsets = new short[boundsLen];
        for (int bi = 0; bi < boundsLen; bi++) {
            offsets[bi] = input.readShort();
        }
    }

    // render frame
    // transform: 0:none, 1:TRANS_MIRROR_ROT180, 2:TRANS_MIRROR, 3:TRANS_ROT180
    public final void drawFrame(Graphics g, int frameIndex, int x, int y,
            boolean mirrored) {
        Image image = Game.images[imageIndex];

        byte[] frame = frames[frameIndex];
        int size = frame.length;

        for (int i = 2; i < size; i += 4) {
            // low 14 bits index the region table, bit 15 and bit 14 select the transform
            int attr = (frame[i] & 0xff) | ((frame[i + 1] & 0xff) << 8);
            // Bit 15 alone gives 2 (mirror), bit 14 alone gives 1, both give 3, matching the
            // transform values listed above.
            int flag = 0;
            if ((attr & 0x8000) != 0) {
                flag = 2;
            }
            if ((attr & 0x4000) != 0) {
                flag |= 1;
            }
            int regionOffset = (attr & 0x3fff) << 2;
            int spriteX = regionData[regionOffset] & 0xff;
            int spriteY = regionData[regionOffset + 1] & 0xff;
            int spriteWidth = regionData[regionOffset + 2] & 0xff;
            int spriteHeight = regionData[regionOffset + 3] & 0xff;
            // Offsets are signed bytes, so parts sit from -128 to 127 pixels from the anchor
            // point.
            int offsetX = frame[i + 2];
            int offsetY = frame[i + 3];
            // mirror horizontally around x
            if (mirrored) {
                // XOR with 2 swaps 0 with 2 and 1 with 3, toggling the mirror; a part at offset 5
                // and width 10 spans -15..-5 instead of 5..15.
                flag ^= 2;
                offsetX = -offsetX - spriteWidth;
            }

            g.drawRegion(image, spriteX, spriteY, spriteWidth, spriteHeight,
                    flag, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // dspr layer
    public final void drawLayer(Graphics g, int z, int x, int y, boolean mirrored) {
        // The layer's byte 1 is read unsigned, so frames 0..255 are reachable.
        drawFrame(g, layers[z][1] & 0xff, x, y, mirrored);
    }

    // Copies the pixels of the layer's first region into out; the last slot of
    // out receives the region's attribute word. Returns the pixel count.
    private int grabRegionPixels(int[] out, int layer) {
        int frameId = layers[layer][1] & 0xff;
        // Only the first part of the frame (bytes 2 and 3) is used.
        int j = (frames[frameId][2] & 0xff) | ((frames[frameId][3] & 0xff) << 8);

        out[out.length - 1] = j;
        int i = (j & 0x3fff) << 2;
        int w = regionData[i + 2] & 0xff;
        int h = regionData[i + 3] & 0xff;
        // With scan length w the rows land packed from index 0; the region must hold fewer than
        // out.length pixels, or the pixels reach the attribute slot or past the array.
        Game.images[imageIndex].getRGB(out, 0, w, regionData[i] & 0xff,
                regionData[i + 1] & 0xff, w, h);
        return w * h;
    }

    protected final void computeBounds(int[] bounds, int layer) {
        // 没有 Layer 的时候
        if (layer == -1) {
            // A layer of -1 is an empty slot and yields a zero box.
            bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
            return;
        }
        int i;
        bounds[0] = 0;
        bounds[2] = -1;

        byte[] sprites = frames[layers[layer][1] & 0xff];
        int size = sprites.length;

        for (i = 2; i < size; i += 4) {
            int tbox = ((sprites[i + 1] & 0xff) << 8) | (sprites[i] & 0xff);
            int j = (tbox & 0x3fff) << 2;
            // Each part is expressed as left, top, right, bottom so Geometry.unionRect can merge
            // it into bounds.
            partRect[0] = sprites[i + 2] + (regionData[j] & 0xff);
            partRect[1] = sprites[i + 3] + (regionData[j + 1] & 0xff);
            partRect[2] = partRect[0] + (regionData[j + 2] & 0xff);
            partRect[3] = partRect[1] + (regionData[j + 3] & 0xff);
            Geometry.unionRect(bounds, partRect);
        }
        // Turns right and bottom back into width and height: a union spanning 2..12 gives width
        // 10.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
    }

    // Takes the layer's size off currentBounds: sides 0/1 cut from the start,
    // sides 2/3 from the end.
    private void layoutSlot(int[] currentBounds, int layer, int side) {
        // Side 0 moves x right by the layer width and shrinks the width; side 1 does the same to y
        // and height; sides 2 and 3 only shrink. Example: bounds (0,0,100,50), layer width 8, side
        // 0 gives (8,0,92,50).
        computeBounds(lastRegion, layer);
        if (side < 2) {
            currentBounds[side] += lastRegion[side + 2];
            side += 2;
        }
        currentBounds[side] -= lastRegion[side];
    }

    //show bar
    public final int drawBars(Graphics g, int barLayer, int[] currentBounds,
            boolean horizontal, boolean defaultColor, boolean barPosition) {
        // Each pixel of the bar layer's region becomes the colour of one line; bit 15 of the
        // region's attribute reverses the pixel order.
        int size = grabRegionPixels(lastRegion, barLayer);
        int flip = 0;
        if ((lastRegion[lastRegion.length - 1] & 0x8000) != 0) {
            flip ^= 1;
        }
        int lineLength;
        // Horizontal lines stack down the box, so their count is capped by its height; vertical
        // lines are capped by its width.
        if (horizontal) {
            lineLength = currentBounds[3];
        } else {
            lineLength = currentBounds[2];
        }
        if (lineLength < size) {
            size = lineLength;
        }
        int end = size;

        for (int i = 0; i < size; i++) {
            g.setColor(lastRegion[flip != 0 ? end - 1 - i : i]);
            int lineOffset;
            if (barPosition) {// bar position: true: from start, false: from end
                lineOffset = i;
            } else {
                // Drawing from the end puts the last line at the far edge: length 20 with 6 pixels
                // uses offsets 14..19.
                lineOffset = lineLength - size + i;
            }
            if (horizontal) {
                g.drawLine(currentBounds[0], currentBounds[1] + lineOffset,
                        currentBounds[0] + currentBounds[2], currentBounds[1]
                                + lineOffset);
            } else {
                g.drawLine(currentBounds[0] + lineOffset, currentBounds[1],
                        currentBounds[0] + lineOffset, currentBounds[1]
                                + currentBounds[3]);
            }
        }
        // Returns the number of lines drawn, which callers use as the bar thickness.
        return size;
    }

    /**
     * 显示Bar, 该函数只会用到currentBounds的前四个元素
     */
    public final int drawBarsShort(Graphics g, int barLayer, short[] currentBounds,
            boolean horizontal, boolean defaultColor, boolean barPosition) {
        int size = grabRegionPixels(lastRegion, barLayer);
        int flip = 0;
        if ((lastRegion[lastRegion.length - 1] & 0x8000) != 0) {
            flip ^= 1;
        }
        // Lines always run horizontally and stack from the top of the box, capped by its height.
        if (currentBounds[3] < size) {
            size = currentBounds[3];
        }
        int end = size;

        for (int i = 0; i < size; i++) {
            g.setColor(lastRegion[flip != 0 ? end - 1 - i : i]);
            int lineOffsetY = currentBounds[1] + i;
            g.drawLine(currentBounds[0], lineOffsetY, currentBounds[0]
                    + currentBounds[2], lineOffsetY);
        }
        return size;
    }

    public final void drawComposite(Graphics g, int[] globalBounds, int[] spriteSlots,
            int anchor, int[] scrollbar, int[] finalBounds, int resetFlagIndex) {
        // anchorBounds becomes globalBounds placed by the anchor; zeroing slots 4..5 afterwards
        // lets drawSlot set only the size it needs.
        mergeBounds(globalBounds, anchorBounds, anchor);

        anchorBounds[4] = anchorBounds[5] = 0;

        /*
         * xy坐标的基点
         */
        System.arraycopy(anchorBounds, 0, mergedBounds, 0, 4);

        /*
         * 固定x, y
         */
        if (spriteSlots[1] != -1) {
            // Slot 1 is cut from the top and slot 4 from the bottom of the working box.
            layoutSlot(mergedBounds, spriteSlots[1], 1);
        }

        if (spriteSlots[4] != -1) {
            layoutSlot(mergedBounds, spriteSlots[4], 3);
        }

        // Slots 6 and 7 draw vertical bar lines against the left and right edges before their
        // width is cut, so the bars sit inside the area being removed.
        if (spriteSlots[6] != -1) {
            drawBars(g, spriteSlots[6], mergedBounds, false,
                    false, true);
            layoutSlot(mergedBounds, spriteSlots[6], 0);
        }
        if (spriteSlots[7] != -1) {
            drawBars(g, spriteSlots[7], mergedBounds, false,
                    false, false);
            layoutSlot(mergedBounds, spriteSlots[7], 2);
        }

        // 用该层的第一个像素颜色填充背景
        if (spriteSlots[8] != -1) {
            int layerIndex = spriteSlots[8];
            grabRegionPixels(lastRegion, layerIndex);
            // The first pixel of slot 8's region fills what remains; setColor keeps only the low
            // 24 bits, so alpha is dropped.
            g.setColor(lastRegion[0]);
            g.fillRect(mergedBounds[0], mergedBounds[1], mergedBounds[2],
                    mergedBounds[3]);
        }

        // 画left-top和left-bottom控件
        if (spriteSlots[0] != -1) {
            // drawSlot also reads the two following slots, so slot 0 uses slots 1 and 2, and slot
            // 3 uses slots 4 and 5.
            drawSlot(g, anchorBounds, spriteSlots, 0,
                    Graphics.LEFT | Graphics.TOP, null, null, false, true);
        }

        if (spriteSlots[3] != -1) {
            drawSlot(g, anchorBounds, spriteSlots, 3,
                    Graphics.LEFT | Graphics.BOTTOM, null, null, false, true);
        }

        // finalBounds receives the inner area left after all cuts.
        if (finalBounds != null) {
            System.arraycopy(mergedBounds, 0, finalBounds, 0, 4);
        }
    }

    public final void drawSlot(Graphics g, int[] anchorBounds,
            int[] spriteSlots, int layerIndex, int startPosition,
            int[] lastBounds, int[] currentBounds, boolean updateBounds,
            boolean horizontal) {
        // axis 1 lays the slot out as a horizontal strip, 0 as a vertical one.
        int axis = horizontal ? 1 : 0;

        int layer = spriteSlots[layerIndex];// 从slots中获取layer

        // 设置anchorBounds中显示位置
        computeBounds(lastRegion, layer);

        int oldAnchor = anchorBounds[axis + 4];
        // Temporarily asks mergeBounds for a box as tall (or wide) as the layer, then restores the
        // caller's value so anchorBounds is left unchanged.
        anchorBounds[axis + 4] = lastRegion[axis + 2];
        mergeBounds(anchorBounds, splitBounds, startPosition);
        anchorBounds[axis + 4] = oldAnchor;

        // 根据slots中的layerIndex来显示图层
        drawLayer(g, spriteSlots[layerIndex], splitBounds[0], splitBounds[1],
                false);

        // The drawn layer acts as a cap at the start; its width (or height) is taken off the front
        // of the strip.
        splitBounds[1 - axis] += lastRegion[3 - axis];
        splitBounds[3 - axis] -= lastRegion[3 - axis];

        int icon = spriteSlots[layerIndex + 2];
        computeBounds(lastRegion, icon);
        // The icon's size comes off the end, and the icon is drawn in that freed space.
        splitBounds[3 - axis] -= lastRegion[3 - axis];

        if (horizontal) {
            drawLayer(g, icon, splitBounds[0] + splitBounds[2], splitBounds[1],
                    false);
        } else {
            drawLayer(g, icon, splitBounds[0], splitBounds[1] + splitBounds[3],
                    false);
        }

        int bars = spriteSlots[layerIndex + 1];
        if (bars != -1) {
            // Bars fill the strip from its start unless the slot is bottom-anchored; the strip's
            // thickness becomes the line count drawn.
            splitBounds[axis + 2] = drawBars(g, bars, splitBounds,
                    horizontal, false, (startPosition & Graphics.BOTTOM) == 0);
        }

        if (currentBounds != null) {
            System.arraycopy(splitBounds, 0, currentBounds, 0, 4);
        }
    }

    public final void drawAnchored(Graphics g, int layer, int[] screenData, int startPosition,
            int[] targetBounds) {
        computeBounds(lastRegion, layer);

        // Writes the layer's size into screenData[4..5], so screenData needs six slots and keeps
        // these values afterwards.
        screenData[4] = lastRegion[2];
        screenData[5] = lastRegion[3];

        mergeBounds(screenData, splitBounds, startPosition);
        drawLayer(g, layer, splitBounds[0], splitBounds[1], false);
        if (targetBounds != null) {
            System.arraycopy(splitBounds, 0, targetBounds, 0, 4);
        }
    }

    // Places a box of size srcBounds[4..5] (when positive) inside srcBounds
    // according to the Graphics anchor bits.
    private static void mergeBounds(int[] srcBounds, int[] dstBounds, int startPosition) {
        System.arraycopy(srcBounds, 0, dstBounds, 0, 4);
        // A size of zero or less keeps the source width or height.
        if (srcBounds[4] > 0) {
            dstBounds[2] = srcBounds[4];
        }

        if (srcBounds[5] > 0) {
            dstBounds[3] = srcBounds[5];
        }

        // HCENTER beats RIGHT and VCENTER beats BOTTOM. Example: source (0,0,100,40), size 20x10,
        // HCENTER|VCENTER gives x 40, y 15; RIGHT alone gives x 80.
        if ((startPosition & Graphics.HCENTER) != 0) {
            dstBounds[0] += (srcBounds[2] - dstBounds[2]) >> 1;
        } else if ((startPosition & Graphics.RIGHT) != 0) {
            dstBounds[0] += (srcBounds[2] - dstBounds[2]);
        }

        if ((startPosition & Graphics.VCENTER) != 0) {
            dstBounds[1] = dstBounds[1] + ((srcBounds[3] - dstBounds[3]) >> 1);
            return;
        }

        if ((startPosition & Graphics.BOTTOM) != 0) {
            dstBounds[1] = dstBounds[1] + (srcBounds[3] - dstBounds[3]);
        }
    }
}
