/*
 * Loads a map from a resource stream: a background sprite, three groups of positioned sprite
 * entries, and a coarse collision grid built from packed cell layers and rectangles. Call load
 * first, since the other methods read the arrays it creates. load retains the sprite sheets the
 * map references, and unload releases them. drawLayer draws one entry group per call, using the
 * spatial index to pick entries inside the clip and a per-entry bit to hide single entries.
 * testArea and testPoint read a 2-bit cell cache that is rebuilt lazily after a layer flag changes
 * or a listener is added.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TerrainMap {
    /**
     * A cell value of zero means an empty cell. Group and layer flags use zero for shown, and the
     * entry bit uses zero for drawn.
     */
    private static final int TILE_NONE = 0;
    private static final byte GROUP_VISIBLE = 0;
    private static final byte FLAG_VISIBLE = 0;
    private static final byte BIT_OFF = 0;
    private static final byte BIT_ON = 1;

    private static final int SPARK_LINES = 150;

    /**
     * Static, so it is shared by every map. It holds the cell value found by the most recent
     * testArea call, or zero if that call found nothing.
     */
    public static byte lastHit;

    public boolean[] sheetUsed;
    public int entryCount;
    /**
     * Three shorts per entry: x, y, then a sprite id whose high byte is its sheet index.
     */
    public short[] entries;
    /**
     * Group g covers entries from groupOffsets[g] up to, but not including, groupOffsets[g + 1].
     */
    public int[] groupOffsets;
    public byte[] groupStates;
    public boolean hasBackground;
    public short backgroundSprite;
    public short cellWidth;
    public short cellHeight;
    public int[] sparkX = null;
    public int[] sparkY = null;
    public SpatialIndex tileLayer;
    public boolean[] visibleFlags;
    public boolean[] pendingFlags;
    public byte[] bitFlags;
    public short gridWidth;
    public short gridHeight;
    public int pitchX;
    public int pitchY;
    /**
     * Two bytes per layer: the type read from the stream (1 for a packed grid, 2 for a rectangle),
     * then its enable flag.
     */
    public byte[] layerInfo;
    /**
     * Packed 2-bit cells for the whole grid, or null when a rebuild is due.
     */
    public byte[] cellCache;
    public Vector layers;
    public Vector listeners = new Vector();
    public BattleScene renderer;

    public final void load(int mapId) {
        System.gc();
        renderer = BattleScene.instance;
        sheetUsed = new boolean[GameScreen.MAX_SHEETS];
        try {
            DataInputStream stream = new DataInputStream(MusicPlayer.openStream(mapId));
            backgroundSprite = stream.readShort();
            markSheet(backgroundSprite >> 8);
            groupOffsets = new int[4];
            groupStates = new byte[3];
            int i = 0;
            while (i < 3) {
                // The group sizes are summed into running offsets, so entryCount ends as the
                // total. For example, sizes 5, 2 and 4 give offsets 0, 5, 7 and 11.
                groupOffsets[i + 1] = entryCount = groupOffsets[i] + stream.readShort();
                groupStates[i] = GROUP_VISIBLE;
                i++;
            }
            entries = new short[entryCount * 3];
            // Rounds up to whole bytes. For example, 11 entries need 2 bytes of bits.
            bitFlags = new byte[(entryCount + 7) >> 3];
            i = 0;
            while (i < entryCount) {
                entries[(i * 3) + 0] = stream.readShort();
                entries[(i * 3) + 1] = stream.readShort();
                entries[(i * 3) + 2] = stream.readShort();
                markSheet(entries[(i * 3) + 2] >> 8);
                i++;
            }
            gridWidth = stream.readShort();
            gridHeight = stream.readShort();
            pitchX = stream.readInt();
            pitchY = stream.readInt();
            byte layerCount = stream.readByte();
            if (layerCount > 0 && gridWidth > 0 && gridHeight > 0) {
                layerInfo = new byte[(layerCount * 2)];
                layers = new Vector(layerCount);
                i = 0;
                while (i < layerCount) {
                    layerInfo[(i * 2) + 0] = stream.readByte();
                    layerInfo[(i * 2) + 1] = FLAG_VISIBLE;
                    if (layerInfo[(i * 2) + 0] == 1 && gridWidth > 0 && gridHeight > 0) {
                        // Packed grids hold four cells per byte, so a 16 by 8 grid takes 32 bytes.
                        byte[] cache = new byte[((gridWidth * gridHeight) >> 2)];
                        stream.readFully(cache);
                        layers.addElement(cache);
                    }
                    if (layerInfo[(i * 2) + 0] == 2) {
                        short[] box = new short[4];
                        box[0] = stream.readShort();
                        box[1] = stream.readShort();
                        // The stream gives width and height, which are turned into exclusive end
                        // coordinates for fillCells.
                        box[2] = (short) (box[0] + stream.readShort());
                        box[3] = (short) (box[1] + stream.readShort());
                        layers.addElement(box);
                    }
                    i++;
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        // Only sheets marked while reading are retained, which keeps this loop matched with the
        // one in unload.
        for (int i = 0; i < GameScreen.MAX_SHEETS; i++) {
            if (sheetUsed[i]) {
                GameScreen.retainSheet(i);
            }
        }
        System.gc();
        tileLayer = new SpatialIndex();
        tileLayer.build(this, 3, 40, 40);
        visibleFlags = new boolean[entryCount];
        pendingFlags = new boolean[entryCount];
        // With no background sprite, a random point field is drawn instead, using one screen-sized
        // cell.
        if (backgroundSprite != -1) {
            hasBackground = true;
            cellWidth = GameScreen.getSpriteWidth(backgroundSprite);
            cellHeight = GameScreen.getSpriteHeight(backgroundSprite);
        } else {
            initSparks();
            cellWidth = (short) renderer.width;
            cellHeight = (short) renderer.height;
        }
        renderer.pitchX = pitchX;
        renderer.pitchY = pitchY;
    }

    public final void unload() {
        for (int i = 0; i < GameScreen.MAX_SHEETS; i++) {
            if (sheetUsed[i]) {
                GameScreen.releaseSheet(i);
            }
        }
        sparkX = null;
        sparkY = null;
    }

    private void markSheet(int index) {
        if (index >= 0 && index < GameScreen.MAX_SHEETS) {
            sheetUsed[index] = true;
        }
    }

    public final void getEntryBounds(int index, int[] bounds) {
        GameScreen.getSpriteBounds(entries[(index * 3) + 2], entries[(index * 3) + 0], entries[(index * 3) + 1], bounds);
    }

    public final void drawLayer(Graphics g, byte layerType) {
        // Layer types 0, 3 and 4 select groups 0 to 2. Any other type leaves 3, which draws
        // nothing.
        int layer = 3;
        if (layerType == 0) {
            layer = 0;
        } else if (layerType == 3) {
            layer = 1;
        } else if (layerType == 4) {
            layer = 2;
        }
        if (layer == 3 || getGroupState(layer) != 0) {
            return;
        }
        int x0 = g.getClipX();
        int y0 = g.getClipY();
        int x1 = g.getClipWidth() + x0;
        int y1 = g.getClipHeight() + y0;
        int sx, sy;
        if (layer == 0) {
            // Starts at the cell boundary at or before the clip edge. For example, a clip x of -5
            // with 32-pixel cells starts at -32.
            for (sx = GameScreen.floorDivide(x0, cellWidth) * cellWidth; sx < x1; sx += cellWidth) {
                for (sy = GameScreen.floorDivide(y0, cellHeight) * cellHeight; sy < y1; sy += cellHeight) {
                    if (hasBackground) {
                        renderer.queueDraw(g, backgroundSprite, sx, sy, sy);
                    } else if (39 == BattleScene.currentKey && null != sparkX) {
                        drawSparks(g, sx, sy);
                    }
                }
            }
        }
        int startIndex = groupOffsets[layer];
        int endIndex = groupOffsets[layer + 1];
        // pendingFlags is the baseline, so only flags that markItems sets for the current clip are
        // added on top of it.
        System.arraycopy(pendingFlags, 0, visibleFlags, 0, entryCount);
        tileLayer.markItems(layer, x0, y0, x1, y1, visibleFlags);
        for (sx = startIndex; sx < endIndex; sx++) {
            // An entry is drawn only if it was marked and its hide bit is clear.
            if (visibleFlags[sx] && getBit(sx) == BIT_OFF) {
                renderer.queueDraw(g, entries[(sx * 3) + 2], entries[(sx * 3) + 0], entries[(sx * 3) + 1], entries[(sx * 3) + 1]);
            }
        }
    }

    public final boolean testArea(int worldX, int worldY, int extent) {
        lastHit = TILE_NONE;
        if (layers == null) {
            return false;
        }
        if (!isCacheValid()) {
            rebuildCache();
        }
        // Turns the square of half-size extent into a clamped cell range. For example, x 100,
        // extent 10 and pitch 16 give columns 5 to 6.
        int startX = GameScreen.floorDivide(worldX - extent, pitchX);
        int endX = GameScreen.floorDivide(worldX + extent, pitchX);
        int startY = GameScreen.floorDivide(worldY - extent, pitchY);
        int endY = GameScreen.floorDivide(worldY + extent, pitchY);
        if (startX < 0) {
            startX = 0;
        }
        if (endX > gridWidth - 1) {
            endX = gridWidth - 1;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endY > gridHeight - 1) {
            endY = gridHeight - 1;
        }
        int x = startX;
        while (x <= endX) {
            for (int y = startY; y <= endY; y++) {
                // Scans column by column and stops at the first non-empty cell, leaving its value
                // in lastHit.
                lastHit = cellAt(x, y);
                if (TILE_NONE != lastHit) {
                    return true;
                }
            }
            x++;
        }
        return false;
    }

    public final boolean testPoint(int[] point, int[] newPos) {
        // A zero extent tests the single cell under the point, and only cell value 1 counts as a
        // hit.
        if (testArea(point[0], point[1], 0) && 1 == lastHit) {
            if (null != newPos) {
                GameScreen.vec3Copy(newPos, point);
            }
            return true;
        }
        return false;
    }

    public final void setLayerFlag(int layer, byte value) {
        layerInfo[(layer * 2) + 1] = value;
        // Layer flags change which layers feed the cell cache, so the cache is dropped and rebuilt
        // on the next test.
        invalidateCache();
    }

    private byte getLayerFlag(int layer) {
        return layerInfo[(layer * 2) + 1];
    }

    public final void setGroupState(int group, byte value) {
        // Group states affect drawing only, so the cell cache is left alone.
        groupStates[group] = value;
    }

    private byte getGroupState(int group) {
        return groupStates[group];
    }

    public final void setBit(int index, byte value) {
        // Any value other than BIT_ON or BIT_OFF leaves the bit unchanged.
        if (value == BIT_ON) {
            bitFlags[index >> 3] |= (byte) (1 << (index & 7));
        }
        if (value == BIT_OFF) {
            bitFlags[index >> 3] &= (byte) ~(1 << (index & 7));
        }
    }

    private byte getBit(int index) {
        // For example, index 10 reads bit 2 of byte 1.
        return ((bitFlags[index >> 3] >> (index & 7)) & 1) == 1 ? BIT_ON : BIT_OFF;
    }

    public final void addListener(Actor listener) {
        listeners.addElement(listener);
        // Clearing the cache makes the next rebuild call the new listener's paintTile.
        invalidateCache();
    }

    public final void invalidateCache() {
        cellCache = null;
    }

    private boolean isCacheValid() {
        return cellCache != null;
    }

    private void rebuildCache() {
        if (null == layers) {
            return;
        }
        int cacheSize = (gridWidth * gridHeight) >> 2;
        // The cache starts all zero, so the grid is empty unless a layer or listener writes to it.
        cellCache = new byte[cacheSize];
        int i = 0;
        while (i < layers.size()) {
            if (getLayerFlag(i) == 0 && layerInfo[(i * 2) + 0] == 1) {
                // Only the first enabled packed grid is copied. It replaces the whole array, so it
                // must come before the rectangles.
                System.arraycopy((byte[]) layers.elementAt(i), 0, cellCache, 0, cacheSize);
                break;
            }
            i++;
        }
        i = 0;
        while (i < layers.size()) {
            if (getLayerFlag(i) == 0 && layerInfo[(i * 2) + 0] == 2) {
                short[] box = (short[]) layers.elementAt(i);
                fillCells(box[0], box[1], box[2], box[3], (byte) 1);
            }
            i++;
        }
        i = 0;
        // Listeners paint last, so their cells override both grids and rectangles.
        while (i < listeners.size()) {
            ((Actor) listeners.elementAt(i)).paintTile(this);
            i++;
        }
    }

    /**
     * The box is half-open, so x1 and y1 are excluded. cellCache must already exist, and
     * coordinates are not checked against the grid. Only the low two bits of value belong to one
     * cell; higher bits would reach the neighbouring cells in the same byte.
     */
    public final void fillCells(int x0, int y0, int x1, int y1, byte value) {
        int x = x0;
        while (x < x1) {
            int y = y0;
            while (y < y1) {
                int index = x + (y * gridWidth);
                // For example, index 5 lands in byte 1 with shift 4, which is bits 5 and 4. The
                // first cell of each byte uses shift 6.
                int shift = 6 - ((index & 3) << 1);
                cellCache[index >> 2] &= (byte) ~(3 << shift);
                cellCache[index >> 2] |= (byte) (value << shift);
                y++;
            }
            x++;
        }
    }

    // Cells are stored 2 bits each, four to a byte, first cell in the high bits.
    private byte cellAt(int x, int y) {
        if (!isCacheValid()) {
            return TILE_NONE;
        }
        int index = x + (y * gridWidth);
        // Shifting left moves the wanted pair into bits 7 and 6. The 0xff mask drops sign-extended
        // bits before the shift right by 6.
        return (byte) (((cellCache[index >> 2] << ((index & 3) << 1)) & 0xff) >> 6);
    }

    private void initSparks() {
        sparkX = new int[SPARK_LINES];
        sparkY = new int[SPARK_LINES];
        int i = 0;
        while (i < SPARK_LINES) {
            // The points are relative to a screen-sized cell, so drawSparks repeats the same
            // pattern in each cell it fills.
            sparkX[i] = GameScreen.randomBelow(renderer.width);
            sparkY[i] = GameScreen.randomBelow(renderer.height);
            i++;
        }
    }

    private void drawSparks(Graphics g, int x0, int y0) {
        g.setColor(0);
        g.fillRect(x0, y0, cellWidth, cellHeight);
        int i = 0;
        while (i < SPARK_LINES) {
            // The colour changes at points 0, 50 and 100, giving three bands of 50 points each.
            if (0 == i) {
                g.setColor(0xffbfbf);
            } else if (50 == i) {
                g.setColor(0xffffff);
            } else if (100 == i) {
                g.setColor(0xbfbfff);
            }
            // A line whose two ends are the same point draws a single pixel.
            g.drawLine(sparkX[i] + x0, sparkY[i] + y0, sparkX[i] + x0, sparkY[i] + y0);
            i++;
        }
    }
}
