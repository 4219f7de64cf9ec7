/*
 * Loads a sprite description from a .j10 resource into packed short tables and draws its parts
 * through GameCanvas pixel blits. load parses image paths, a table of x/y coordinate pairs that
 * the origin, entry and part fields refer to by pair index, groups of image-cut entries, and
 * frames whose parts point at entry groups; a frame may instead refer to another frame by id.
 * Pixel grids live in a static cache keyed by image path, so sets naming the same image share one
 * grid. Callers address a frame by id and a part by position: findIndex resolves the id, the
 * accessors decode packed fields, and draw combines frame, part and entry flip bits when placing
 * each entry.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {
    /**
     * Shared by every SpriteSet: maps a .png path to the grid returned by
     * GameCanvas.loadShortGrid, so each path is loaded once until clearCache empties it.
     */
    private static Hashtable cache = new Hashtable();
    private String[] imagePaths;
    /**
     * Flat x/y pairs; pair n sits at [2n] and [2n+1], and the other tables store n rather than raw
     * coordinates.
     */
    private short[] coords;
    /**
     * Two pair indices; getCoord reads pair pairIndex[0] as the origin that part positions are
     * measured from.
     */
    private short[] pairIndex = new short[2];
    /**
     * Entry groups with five shorts per entry: mode, image slot, source pair, size pair, offset
     * pair.
     */
    private short[][] entries;
    private short[] extents;
    /**
     * Per frame: [0][0] holds flag, id and referenced id; [1] holds one {flag, byte, position
     * pair, entry group} row per part; [2] holds each part's triples. [1] and [2] stay null for
     * frames that refer to another frame.
     */
    private short[][][][] frames;
    /**
     * Pixel grid per image slot, filled by cacheImages; null where loading that image failed.
     */
    private short[][][] images;

    public static void clearCache() {
        cache.clear();
    }

    public final void load(String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().
                    getResourceAsStream(new StringBuffer("/")
                            .append(name).append(".j10").toString()));
            try {
                // Nine header bytes are skipped; a failure here is only printed and parsing
                // continues.
                stream.skip(9L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            short imageCount = SpriteSet.readByte(stream);
            this.imagePaths = new String[imageCount];
            for (int i = 0; i < imageCount; ++i) {
                String pathName = "";
                // Each name is a length byte, six skipped bytes, then that many 16-bit
                // little-endian characters, turned into "/name.png".
                short nameLength = SpriteSet.readByte(stream);
                stream.skip(6L);

                for (int j = 0; j < nameLength; ++j) {
                    pathName = new StringBuffer(pathName).append(
                            (char) SpriteSet.readShort(stream)).toString();
                }
                String path = new StringBuffer("/").append(pathName).append(
                        ".png").toString();
                this.imagePaths[i] = path;
            }

            // The stored count is of pairs, so 10 pairs give 20 shorts.
            this.coords = new short[SpriteSet.readShort(stream) << 1];
            for (int i = 0; i < this.coords.length; ++i) {
                this.coords[i] = SpriteSet.readShort(stream);
            }
            for (int i = 0; i < this.pairIndex.length; ++i) {
                this.pairIndex[i] = SpriteSet.readShort(stream);
            }

            this.entries = new short[SpriteSet.readShort(stream)][];
            for (int i = 0; i < this.entries.length; ++i) {
                // Each entry on disk is two bytes followed by three pair indices.
                this.entries[i] = new short[SpriteSet.readByte(stream) * 5];
                for (int j = 0; j < (this.entries[i].length / 5); ++j) {
                    this.entries[i][j * 5] = SpriteSet.readByte(stream);
                    this.entries[i][(j * 5) + 1] = SpriteSet.readByte(stream);
                    this.entries[i][(j * 5) + 2] = SpriteSet.readShort(stream);
                    this.entries[i][(j * 5) + 3] = SpriteSet.readShort(stream);
                    this.entries[i][(j * 5) + 4] = SpriteSet.readShort(stream);
                }
            }

            // bounding size of every entry group
            this.extents = new short[this.entries.length << 1];
            for (int i = 0; i < this.entries.length; i++) {
                // Maxima start at 0, so negative offsets cannot shrink an extent below 0. Example:
                // entries at left 0 width 8 and left 4 width 10 give width 14.
                short maxX = 0;
                short maxY = 0;
                for (int j = 0; j < getEntryCount(i); j++) {
                    short left = getEntryValue(i, j, (byte) 7);
                    short top = getEntryValue(i, j, (byte) 8);
                    short width = getEntryValue(i, j, (byte) 5);
                    short height = getEntryValue(i, j, (byte) 6);
                    if (left + width > maxX) {
                        maxX = (short) (left + width);
                    }
                    if (top + height > maxY) {
                        maxY = (short) (top + height);
                    }
                }
                this.extents[i << 1] = maxX;
                this.extents[(i << 1) + 1] = maxY;
            }

            this.frames = new short[SpriteSet.readShort(stream)][3][][];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i][0] = new short[1][3];
                this.frames[i][0][0][0] = SpriteSet.readByte(stream);
                this.frames[i][0][0][1] = SpriteSet.readShort(stream);
                this.frames[i][0][0][2] = SpriteSet.readShort(stream);
                short partCount = SpriteSet.readShort(stream);

                // parts are only stored for frames that do not refer to another frame
                if (this.frames[i][0][0][2] == -1) {
                    this.frames[i][1] = new short[partCount][4];
                    this.frames[i][2] = new short[partCount][];
                    for (int j = 0; j < this.frames[i][1].length; ++j) {
                        this.frames[i][1][j][0] = SpriteSet.readByte(stream);
                        this.frames[i][1][j][1] = SpriteSet.readByte(stream);
                        // Part record order on disk: flag byte, byte, triple-count byte, position
                        // pair, entry group, then the triples; the count is read before the two
                        // shorts even though it sizes [2].
                        this.frames[i][2][j] = new short[SpriteSet.
                                readByte(stream) * 3];
                        this.frames[i][1][j][2] = SpriteSet.readShort(stream);
                        this.frames[i][1][j][3] = SpriteSet.readShort(stream);
                        for (int k = 0; k < (this.frames[i][2][j].length / 3);
                             ++k) {
                            // Each triple is one byte and two pair indices, read back by
                            // getPartValue.
                            this.frames[i][2][j][k * 3] = SpriteSet.readByte(
                                    stream);
                            this.frames[i][2][j][(k * 3) + 1] = SpriteSet.
                                    readShort(stream);
                            this.frames[i][2][j][(k * 3) + 2] = SpriteSet.
                                    readShort(stream);
                        }
                    }
                }
            }

            // Only reached if parsing succeeded; any exception skips it and is printed, and the
            // finally block closes the stream, ignoring failures there too.
            cacheImages();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Part count of the frame the id resolves to, or -1 for an unknown id.
     */
    public final short getPartCount(int id) {
        int index;
        if ((index = findIndex(id)) == (-1))
            return -1;
        return getFrameField(index, (byte) 4);
    }

    /**
     * Reads triple sub of a part: field 1 is its byte, 2 and 3 the x/y of its first pair minus the
     * origin, 4 and 5 the raw x/y of its second pair. Returns -1 for an unknown id, a part out of
     * range, a part with entry group -1, or any other field.
     */
    public final short getPartValue(int id, int part, int sub, byte field) {
        int index;
        if ((index = findIndex(id)) == (-1)
                || getPartField(index, part, (byte) 6)
                == -1) { return -1;
        }

        switch (field) {
            case 1:
                return this.frames[index][2][part][sub * 3];
            case 2:
                return (short) (this.coords[this.frames[index][2][part][(sub * 3)
                                                                        + 1] <<
                                            1] - getCoord((byte) 1));
            case 3:
                return (short) (this.coords[(this.frames[index][2][part][
                                                     (sub * 3) + 1] << 1) + 1] -
                                getCoord((byte) 2));
            case 4:
                return this.coords[this.frames[index][2][part][(sub * 3) + 2] <<
                        1];

            case 5:
                return this.coords[(this.frames[index][2][part][(sub * 3) + 2] <<
                                    1) +
                        1];
        }

        return -1;
    }

    /**
     * Fields 1 and 2 give the part position relative to the origin; fields 3 and 4 give the width
     * and height of the part's entry group from extents, or -1 when it has none.
     */
    private int getOffset(int id, int part, byte field) {
        int index;
        if ((index = findIndex(id)) == (-1)) {
            return -1;
        }
        short entryIndex = getPartField(index, part, (byte) 6);
        switch (field) {
            case 1:

                return getPartField(index, part, (byte) 4) - getCoord((byte) 1);
            case 2:

                return getPartField(index, part, (byte) 5) - getCoord((byte) 2);
            case 3:
                if (entryIndex != -1) {
                    return this.extents[entryIndex << 1];
                }
                break;
            case 4:
                if (entryIndex != -1) {
                    return this.extents[(entryIndex << 1) + 1];
                }
                break;
        }
        return -1;
    }

    /**
     * Draws every entry of the part's entry group. (x, y) is where the frame origin lands: each
     * entry goes to x - (baseX - partX) + left, and likewise for y.
     */
    public final void draw(Graphics graphics, int x, int y, int id, int part) {
        int index;
        if ((index = findIndex(id)) == (-1)
                || getPartField(index, part, (byte) 6)
                == (-1)) { return;
        }
        // The flip flag comes from the frame matching id directly, while parts come from the
        // resolved frame, so a referring frame can show another frame's parts with its own flip.
        short topFlag = getFrameField(findTopIndex(id), (byte) 1);
        short partFlag = getPartField(index, part, (byte) 1);
        short entry = getPartField(index, part, (byte) 6);
        short baseX = getCoord((byte) 1);
        short baseY = getCoord((byte) 2);
        int extentW = getOffset(id, part, (byte) 3);
        int extentH = getOffset(id, part, (byte) 4);
        short entryCount = getEntryCount(entry);
        for (int k = 0; k < entryCount; k++) {

            int partX = getPartField(index, part, (byte) 4);
            int partY = getPartField(index, part, (byte) 5);
            int left = getEntryValue(entry, k, (byte) 7);
            int top = getEntryValue(entry, k, (byte) 8);
            int srcX = getEntryValue(entry, k, (byte) 3);
            int srcY = getEntryValue(entry, k, (byte) 4);
            int width = getEntryValue(entry, k, (byte) 5);
            int height = getEntryValue(entry, k, (byte) 6);
            int mode = getEntryValue(entry, k, (byte) 1);
            short[][] sheet = this.images[getEntryValue(entry, k, (byte) 2)];
            int dx;
            int dy;
            // bit 0 mirrors horizontally, bit 1 vertically
            switch (topFlag ^ partFlag) {
                case 0:
                    dx = (x - (baseX - partX)) + left;
                    dy = (y - (baseY - partY)) + top;
                    break;
                case 1:
                    // Horizontal mirroring reflects the entry inside the group extent: extentW 20,
                    // left 2, width 5 gives an offset of 13.
                    dx = x - (baseX - partX) + (extentW - left - width);
                    dy = (y - (baseY - partY)) + top;
                    break;
                case 2:
                    dx = (x - (baseX - partX)) + left;
                    dy = y - (baseY - partY) + (extentH - top - height);
                    break;
                case 3:
                    dx = x - (baseX - partX) + (extentW - left - width);
                    dy = y - (baseY - partY) + (extentH - top - height);
                    break;
                // Flag combinations above 3 place the entry at 0, 0.
                default:
                    dx = 0;
                    dy = 0;
                    break;
            }
            // The entry's own mode bits are XORed in only for the image flip, not for placement.
            drawFrame(graphics, sheet, srcX, srcY, width, height,
                      topFlag ^
                      partFlag ^ mode, dx, dy);

        }
    }

    /**
     * An unknown id gives a count of -1, so only part -2 then counts as last.
     */
    public final boolean isLastPart(int id, int part) {
        if (part == getPartCount(id) - 1) {
            return true;
        }
        return false;
    }

    private void cacheImages() {
        int idx = 0;
        // A path is loaded only when the cache has no key for it; probe just counts up to
        // cache.size() before the load. A failed load prints the path and stores nothing.
        while (idx < imagePaths.length) {
            int probe = 0;
            while (true) {
                if (probe >= cache.size()) {
                    try {
                        short[][] grid = GameCanvas.loadShortGrid(imagePaths[idx]);
                        cache.put(imagePaths[idx], grid);
                    } catch (Exception e) {
                        System.out.println(imagePaths[idx]);
                    }
                } else if (!cache.containsKey(imagePaths[idx])) {
                    probe++;
                    continue;
                }
                idx++;
                break;
            }
        }
        // Each slot then takes the cached grid for its path; slots whose load failed stay null.
        images = new short[imagePaths.length][][];
        for (int index = 0; index < imagePaths.length; ++index) {
            for (int k = 0; k < cache.size(); k++) {
                if (cache.containsKey(imagePaths[index])) {
                    images[index] = (short[][]) cache.get(imagePaths[index]);
                }
            }
        }
    }

    /**
     * Fields 1 and 2 are the origin pair's x and y, 3 and 4 those of the pair named by
     * pairIndex[1]; other values give -1.
     */
    private short getCoord(byte field) {
        switch (field) {
            case 1:
                return this.coords[this.pairIndex[0] << 1];
            case 2:
                return this.coords[(this.pairIndex[0] << 1) + 1];
            case 3:
                return this.coords[this.pairIndex[1] << 1];
            case 4:
                return this.coords[(this.pairIndex[1] << 1) + 1];
        }
        return -1;
    }

    /**
     * index must come from findIndex, since referring frames have no part rows. A part outside the
     * list gives -1; fields are 1 flag, 2 second byte, 4/5 position x/y, 6 entry group, and any
     * other field gives -1.
     */
    public final short getPartField(int index, int part, byte field) {
        if (part < 0 || part >= this.frames[index][1].length) {
            return -1;
        }
        switch (field) {
            case 1:
                return this.frames[index][1][part][0];
            case 2:
                return this.frames[index][1][part][1];
            case 4:
                return this.coords[this.frames[index][1][part][2] << 1];
            case 5:
                return this.coords[(this.frames[index][1][part][2] << 1) + 1];
            case 6:
                return this.frames[index][1][part][3];
        }
        return -1;
    }

    /**
     * Field 4 reads [1].length, so it needs a frame with its own parts.
     */
    private short getFrameField(int index, byte field) {
        switch (field) {
            case 1:
                return this.frames[index][0][0][0];
            case 2:
                return this.frames[index][0][0][1];
            case 3:
                return this.frames[index][0][0][2];
            case 4:
                return (short) this.frames[index][1].length;
        }
        return -1;
    }

    /**
     * Fields 1 and 2 are the stored mode and image slot; 3 to 8 dereference the source, size and
     * offset pairs, x before y.
     */
    private short getEntryValue(int index, int k, byte field) {
        switch (field) {
            case 1:
                return this.entries[index][k * 5];
            case 2:
                return this.entries[index][(k * 5) + 1];
            case 3:
                return this.coords[this.entries[index][(k * 5) + 2] << 1];
            case 4:
                return this.coords[(this.entries[index][(k * 5) + 2] << 1) + 1];
            case 5:
                return this.coords[this.entries[index][(k * 5) + 3] << 1];
            case 6:
                return this.coords[(this.entries[index][(k * 5) + 3] << 1) + 1];
            case 7:
                return this.coords[this.entries[index][(k * 5) + 4] << 1];
            case 8:
                return this.coords[(this.entries[index][(k * 5) + 4] << 1) + 1];
        }
        return -1;
    }

    /**
     * Returns -1 for an index outside entries, which makes draw's loop run zero times.
     */
    private short getEntryCount(int index) {
        if (index >= this.entries.length || index < 0) {
            return -1;
        }
        return (short) (this.entries[index].length / 5);
    }

    private short getFrameCount() {
        return (short) this.frames.length;
    }

    // follows frame references until a frame with its own parts is reached
    private int findIndex(int id) {
        for (int k = 0; k < getFrameCount(); k++) {
            if (id == getFrameField(k, (byte) 2)) {
                int referencedId;
                // Example: if frame id 7 refers to id 3 and id 3 has referenced id -1,
                // findIndex(7) returns the position of id 3. An id missing anywhere in the chain
                // gives -1.
                if ((referencedId = getFrameField(k, (byte) 3)) == -1) {
                    return k;
                }
                return findIndex(referencedId);
            }
        }
        return -1;
    }

    /**
     * First frame whose id matches, without following references.
     */
    private int findTopIndex(int id) {
        for (int k = 0; k < getFrameCount(); k++) {
            if (id == getFrameField(k, (byte) 2)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Unsigned, so byte fields range 0..255 and never read as -1.
     */
    private static short readByte(DataInputStream stream) throws Exception {
        return (short) stream.readUnsignedByte();
    }

    // little-endian 16-bit value
    private static short readShort(DataInputStream stream) throws EOFException,
            IOException {
        // Bytes 0x34 then 0x12 give 0x1234; the cast makes values from 0x8000 up negative, so FF
        // FF reads as -1, the marker for no reference and no entry group. A missing byte throws
        // EOFException.
        int low = stream.read();
        int high = stream.read();
        if (low != -1 && high != -1) {
            return (short) (low & 0xff | high << 8 & 0xff00);
        }
        throw new EOFException();
    }

    private static void drawFrame(Graphics graphics, short[][] src, int x, int y,
                                  int width, int height, int flips, int destx,
                                  int desty) {
        // The clip confines the blit to the width by height rectangle at the destination; src[1]
        // is passed as pixel data and src[0][0] as the last argument.
        graphics.setClip(destx, desty, width, height);
        // Bits combine the frame, part and entry flips. Value 3 uses ROTATE_180, which equals both
        // flips together. Values outside 0..3 draw nothing.
        switch (flips) {
            case 0:
                GameCanvas.drawPixelsRgb4444(src[1], x, y, width, height, destx, desty,
                                        0, src[0][0]);
                return;
            case 1:
                GameCanvas.drawPixelsRgb4444(src[1], x, y, width, height, destx, desty,
                                        DirectGraphics.FLIP_HORIZONTAL,
                                        src[0][0]);

                return;
            case 2:
                GameCanvas.drawPixelsRgb4444(src[1], x, y, width, height, destx, desty,
                                        DirectGraphics.FLIP_VERTICAL,
                                        src[0][0]);

                return;
            case 3:
                GameCanvas.drawPixelsRgb4444(src[1], x, y, width, height, destx, desty,
                                    DirectGraphics.ROTATE_180,
                                    src[0][0]);

        }
    }
}
