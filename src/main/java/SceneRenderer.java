/*
 * Loads a packed level file into static tables and draws scenes, menus, dialogs and text from
 * them. loadLevel reads a big-endian header of six offset lists, then jumps to each offset to
 * build tile rectangles, static overlays, multi-frame sprite groups, and either per-screen layouts
 * or a spawn list, plus the map size; the raw bytes are dropped once parsing ends. Drawing runs
 * from screen layouts through drawFrame and drawSpriteGroup down to drawTile, which clips one tile
 * out of a sheet image; each frame call returns the next animation frame, and callers keep it in
 * the shared itemStates array. Screen drawing also reads and writes menu state held in MathUtil
 * and Settings, while a camera eases toward a target and is clamped to the map. Geometry helpers,
 * time and text formatting, and a license check that keeps a RecordStore record and may POST to a
 * server round out the class; loadImages and loadLevel must run before anything is drawn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every caller. frameRects, declared first, maps [sheet][tile]
 * to a Bounds: left and top locate the tile inside its sheet image, and width and height give its
 * size. Every other table names tiles through that sheet/tile pair.
 */
public final class SceneRenderer {
    // ===== Static fields =====
    private static Bounds[][] frameRects;
    /**
     * Static compositions read from header section 1, indexed [group][part]. drawOverlay draws
     * every part of a group at once, with no animation frames.
     */
    private static Slot[][] overlayParts;
    /**
     * Animated groups read from section 2, indexed [group][frame][part]. A frame whose part count
     * byte was zero stays null, and the readers treat a null frame as having no parts.
     */
    private static Slot[][][] spriteGroups;
    /**
     * Spawn records, filled only when the level path ends in "b.l" or "c.l"; for those paths
     * screens is left null.
     */
    private static SpawnRecord[] sprites;
    /**
     * Per-screen layouts (overlay layers, drawable items, text objects, timers), filled from
     * section 4 for every other level path.
     */
    private static MapData[] screens;
    /**
     * Raw file bytes, valid only while loadLevel runs; loadLevel sets this to null before it
     * returns, so readByte and readShort cannot be used afterwards.
     */
    private static byte[] data;
    /**
     * Read cursor into data. Each readByte advances it by one, and every section jumps to its own
     * start by assigning an offset from sectionData.
     */
    private static int readPos;
    /**
     * Entry i is 100 times the cosine of i degrees, rounded to a whole percent, for i from 0 to
     * 179: index 60 holds 50 and index 90 holds 0. angleBetween searches this table to turn a
     * cosine back into an angle.
     */
    private static final int[] cosTable = { 100, 100, 99, 99, 99, 99, 99, 99, 99, 98, 98, 98, 97, 97, 97, 96, 96, 95, 95, 94, 93, 93, 92, 92, 91, 90, 89, 89, 88, 87, 86, 85,
        84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 71, 70, 69, 68, 66, 65, 64, 62, 61, 60, 58, 57, 55, 54, 53, 51, 50, 48, 46, 45, 43, 42, 40, 39, 37, 35, 34,
        32, 30, 29, 27, 25, 24, 22, 20, 19, 17, 15, 13, 12, 10, 8, 7, 5, 3, 1, 0, -1, -3, -5, -6, -8, -10, -12, -13, -15, -17, -18, -20, -22, -24, -25, -27, -29, -30, -32,
        -34, -35, -37, -38, -40, -42, -43, -45, -46, -48, -49, -51, -52, -54, -55, -57, -58, -60, -61, -62, -64, -65, -66, -68, -69, -70, -71, -73, -74, -75, -76, -77, -78,
        -79, -80, -81, -82, -83, -84, -85, -86, -87, -88, -89, -89, -90, -91, -91, -92, -93, -93, -94, -95, -95, -96, -96, -96, -97, -97, -98, -98, -98, -99, -99, -99, -99,
        -99, -99, -99, -100 };
    /**
     * Six offset lists from the file header, one per section. Each list is a count byte followed
     * by that many 16-bit offsets into data.
     */
    private static int[][] sectionData = new int[6][];
    /**
     * Eight x/y offsets that bannerIndex steps through, one step for each draw of item 5 on screen
     * mode 2. The banner frame is shifted by the current pair, so the banner traces a small
     * looping path.
     */
    private static final int[][] bannerOffsets = {
        { 0, 9 },
        { 4, 5 },
        { 11, 0 },
        { 18, 5 },
        { 22, 9 },
        { 18, 5 },
        { 11, 0 },
        { 4, 5 }
    };
    private static int bannerIndex = 0;
    /**
     * 0 turns clipping off. A positive value hides tile rows at or below that y, and a negative
     * value hides tile columns at or right of x = -clipLimit.
     */
    public static int clipLimit = 0;
    /**
     * Holds per-item animation frames: drawFrame returns the next frame, and it is stored back
     * here by item index, or by sprite index in drawSpriteList. Entries are cleared on every level
     * load and every screen change.
     */
    private static int[] itemStates = new int[160];
    /**
     * Starts at -1, so the first draw of any screen counts as a change and clears itemStates.
     */
    private static int currentScreen = -1;
    /**
     * When set, the next drawScreen copies the screen's ten timer bytes into timers before the
     * countdown runs.
     */
    private static boolean needsReset = true;
    /**
     * Working copy of the screen timers: index 8 holds the game state to switch to (255 means
     * none), and index 9 is the countdown in draw calls.
     */
    private static int[] timers = new int[10];
    /**
     * Map size in pixels, read by loadLevel, and the top-left world position of the visible area,
     * set by updateCamera.
     */
    public static int mapWidth, mapHeight, cameraX = 0, cameraY = 0;
    /**
     * viewX and viewY ease toward targetX and targetY at scrollSpeed per update; viewWidth and
     * viewHeight are the size of the followed box that updateCamera centres.
     */
    private static int viewX = 0, viewY = 0, viewWidth = 0, viewHeight = 0, scrollSpeed = 0, alignMode = 0, targetX = 0, targetY = 0, offsetX = 0, targetOffsetX = 0;

    // ===== Methods =====
    public static void releaseData() {
        // Drops every loaded table so the garbage collector can reclaim them before the next level
        // is parsed. itemStates, timers and the camera fields are kept.
        data = null;
        frameRects = null;
        overlayParts = null;
        spriteGroups = null;
        screens = null;
        sprites = null;
        // Requests a collection and then pauses briefly, giving the collector time to run before
        // the large read buffer is allocated.
        System.gc();
        MathUtil.sleep(50L);
    }

    /**
     * Returns a buffer of the requested size, or 36000 bytes when size is -1, filled from the
     * named resource. Most failures are absorbed: on any Exception the buffer is returned with
     * whatever was read so far and zeros after it.
     */
    public static byte[] readResource(final String path,
            final int size) {
        byte[] out;
        DataInputStream in = null;
        out = new byte[size == -1 ? 36000 : size];
        try {
            in = new DataInputStream(ResourceTable.openResource(path));
            // readFully insists on filling the whole buffer. With size -1 the 36000-byte buffer is
            // usually longer than the file, so the read ends in an EOFException. The first catch
            // absorbs it, leaving the file's bytes at the front of the buffer and zeros in the
            // tail.
            in.readFully(out);
            in.close();
        } catch (final Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e2) {
                }
            }
        } catch (final Throwable e) {
            // Throwables that are not Exceptions, such as errors, close the stream and are then
            // passed on to the caller.
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e2) {
                }
            }
            throw e;
        }
        return out;
    }

    /**
     * Parses a level file into the static tables. mode is stored as GameCanvas.levelMode before
     * parsing, and later steps use it to decide whether to read the map size and which music call
     * to make. The order matters: header first, then each section reached by jumping readPos to
     * its recorded offset.
     */
    public static void loadLevel(final String path,
            final int mode) {
        int i, j, k, n;
        Slot slot;
        Slot c3;
        // Old tables are released before the new 36000-byte buffer is allocated, which keeps peak
        // memory down.
        releaseData();
        data = readResource(path, -1);
        GameCanvas.levelMode = mode;
        readPos = 0;
        // Music follows the mode: mode 0 starts playback only when Music.getState reports -1, mode
        // 1 calls play, and every other mode stops playback.
        if (MathUtil.soundEnabled) {
            if (GameCanvas.levelMode == 0) {
                if (Music.getState() == -1) {
                    Music.start();
                }
            } else if (GameCanvas.levelMode == 1) {
                Music.play();
            } else {
                Music.stop();
            }
        }
        // Header: for each of the six sections, a count byte followed by that many unsigned 16-bit
        // offsets. For example, bytes 02 00 40 01 00 give a section with offsets 64 and 256.
        for (i = 0; i < sectionData.length; i++) {
            sectionData[i] = new int[readByte()];
            for (k = 0; k < sectionData[i].length; k++) {
                sectionData[i][k] = readShort();
            }
        }
        // Section 0 must be present, because it is read without a null check. Each offset points
        // to a tile count followed by four shorts per tile: left, top, width, height.
        frameRects = new Bounds[sectionData[0].length][];
        for (j = 0; j < sectionData[0].length; j++) {
            // Each entry is reached by its own offset, so the entries need not be stored one after
            // another.
            readPos = sectionData[0][j];
            final int n2 = readShort();
            frameRects[j] = new Bounds[n2];
            for (k = 0; k < n2; k++) {
                final Bounds rr;
                (rr = new Bounds()).left = readShort();
                rr.top = readShort();
                rr.width = readShort();
                rr.height = readShort();
                frameRects[j][k] = rr;
            }
        }
        // Section 1 is optional. Each entry is a part count byte, then per part a sheet byte and
        // tile, x, y shorts.
        if (sectionData[1] != null && sectionData[1].length > 0) {
            overlayParts = new Slot[sectionData[1].length][];
            for (j = 0; j < sectionData[1].length; j++) {
                readPos = sectionData[1][j];
                final int n3 = readByte();
                overlayParts[j] = new Slot[n3];
                for (k = 0; k < n3; k++) {
                    (slot = new Slot()).sheet = (byte) readByte();
                    slot.tile = readShort();
                    slot.x = readShort();
                    slot.y = readShort();
                    overlayParts[j][k] = slot;
                }
            }
        }
        if (sectionData[2] == null || sectionData[2].length <= 0) {
            // nothing
        } else {
            // Section 2 entries hold a frame count byte; each frame then holds a part count byte
            // and the same four-field part records as overlays.
            spriteGroups = new Slot[sectionData[2].length][][];
            for (j = 0; j < sectionData[2].length; j++) {
                readPos = sectionData[2][j];
                final int n4 = readByte();
                spriteGroups[j] = new Slot[n4][];
                for (k = 0; k < n4; k++) {
                    // A frame with zero parts is left null instead of being given an empty array.
                    if ((n = readByte()) > 0) {
                        spriteGroups[j][k] = new Slot[n];
                        for (int m = 0; m < n; m++) {
                            (c3 = new Slot()).sheet = (byte) readByte();
                            c3.tile = readShort();
                            c3.x = readShort();
                            c3.y = readShort();
                            spriteGroups[j][k][m] = c3;
                        }
                    }
                }
            }
        }
        // The path suffix decides what section 4 holds: screen layouts for most files, or a single
        // spawn list for files ending in "b.l" or "c.l".
        if (!path.endsWith("b.l") && !path.endsWith("c.l")) {
            if (sectionData[4] == null || sectionData[4].length <= 0) {
                // nothing
            } else {
                // Each screen is stored as three counted lists in this order: layers, drawable
                // items, then text objects with a trailing timer block.
                screens = new MapData[sectionData[4].length];
                for (j = 0; j < sectionData[4].length; j++) {
                    final MapData sd = new MapData();
                    readPos = sectionData[4][j];
                    // Each layer record is group byte, flag byte, height short, x short, y short.
                    // The flag is used only to choose how y is measured.
                    if ((n = readByte()) > 0) {
                        sd.layers = new Marker[n];
                        for (k = 0; k < n; k++) {
                            final Marker r = new Marker();
                            final int[] br;
                            (br = new int[3])[0] = readByte();
                            final int z = readByte();
                            final int yspan = readShort();
                            br[1] = readShort();
                            br[2] = readShort();
                            // Flag 1 means y was stored from the bottom edge, so it is turned into
                            // a top-based position. For example, if designHeight were 320, a
                            // height of 40 and a stored y of 10 would give 320 - 40 - 10 = 270.
                            if (z == 1) {
                                br[2] = GameCanvas.designHeight - yspan - br[2];
                            }
                            r.group = br[0];
                            r.x = br[1];
                            r.y = br[2];
                            sd.layers[k] = r;
                        }
                    }
                    // Drawable items use the same record layout and bottom-edge rule as layers;
                    // drawScreen later uses group as the sprite group and x, y as the draw
                    // position.
                    if ((n = readByte()) > 0) {
                        sd.tiles = new Marker[n];
                        for (k = 0; k < n; k++) {
                            final Marker r = new Marker();
                            final int[] br;
                            (br = new int[3])[0] = readByte();
                            final int z = readByte();
                            final int yspan = readShort();
                            br[1] = readShort();
                            br[2] = readShort();
                            if (z == 1) {
                                br[2] = GameCanvas.designHeight - yspan - br[2];
                            }
                            r.group = br[0];
                            r.x = br[1];
                            r.y = br[2];
                            sd.tiles[k] = r;
                        }
                    }
                    // Text object record: font, text id, x, y, anchor, origin, max width, weight.
                    // Anchor and origin are one byte each; the text id and max width are unsigned
                    // bytes.
                    if ((n = readByte()) > 0) {
                        sd.objects = new ColorState[n];
                        for (k = 0; k < n; k++) {
                            final ColorState r = new ColorState();
                            r.font = (byte) readByte();
                            r.textId = readByte();
                            r.x = readShort();
                            r.y = readShort();
                            r.anchor = (byte) readByte();
                            r.origin = (byte) readByte();
                            r.maxWidth = readByte();
                            r.weight = (byte) readByte();
                            sd.objects[k] = r;
                        }
                        // The ten timer bytes follow the text objects and are read only when at
                        // least one text object exists.
                        sd.timers = new int[10];
                        for (k = 0; k < 10; k++) {
                            sd.timers[k] = readByte();
                        }
                    }
                    screens[j] = sd;
                }
            }
        } else if (sectionData[4] == null || sectionData[4].length <= 0) {
            // nothing
        } else {
            // Only the first offset of section 4 is used here: a count byte, then per record a
            // column byte, two shorts and a kind byte.
            readPos = sectionData[4][0];
            sprites = new SpawnRecord[n = readByte()];
            for (j = 0; j < n; j++) {
                final SpawnRecord c4;
                (c4 = new SpawnRecord()).tileCol = readByte();
                c4.tileRow = readShort();
                c4.tileCount = readShort();
                c4.tileKind = (byte) readByte();
                sprites[j] = c4;
            }
        }
        // For level modes 0, 5, 6 and 7 the map size is not read, so mapWidth and mapHeight keep
        // whatever values the previous level left.
        if (GameCanvas.levelMode == 0 || GameCanvas.levelMode == 5 || GameCanvas.levelMode == 6 || GameCanvas.levelMode == 7) {
            // skip
        } else {
            readPos = sectionData[5][0];
            mapWidth = readShort();
            mapHeight = readShort();
        }
        // Animation frames from the previous level would index past the new groups' frame counts,
        // so every slot restarts at frame 0.
        for (j = 0; j < itemStates.length; j++) {
            itemStates[j] = 0;
        }
        // Parsing is complete; dropping the buffer frees the 36000 bytes right away.
        data = null;
        // For "b.l" levels, three loaded parts get fixed positions or offsets after parsing. This
        // needs group 21 frame 0 to have at least five parts and group 8 frame 0 to have at least
        // eight.
        if (path.endsWith("b.l")) {
            spriteGroups[21][0][4].x = 189;
            spriteGroups[8][0][7].x += 25;
            spriteGroups[8][0][7].y = 0;
        }
    }

    /**
     * Loads the sheet images into MathUtil.images slots 6 down to 1. Slot 0 is not touched here.
     */
    public static void loadImages() {
        for (int i = 6; i >= 1; --i) {
            try {
                // Slot 3 is loaded only when Settings.enabled is set; when it is clear, any
                // earlier image in slot 3 stays in place.
                if (i == 3 && !Settings.enabled) {
                    continue;
                }
                // i + 97 is the character code for 'b' when i is 1, so the slots 1 to 6 read
                // /img/b.png through /img/g.png.
                final String name = "/img/" + (char) (i + 97);
                // A failed load is swallowed and leaves the slot unchanged. drawTile checks each
                // slot for null before drawing from it.
                MathUtil.images[i] = Image.createImage(name + ".png");
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Left-pads the decimal form of value with zeros to two digits. The width argument is not
     * read, so the width is always two: 5 gives "05", 42 gives "42", 123 gives "123".
     */
    private static String padNumber(final long value,
            final int width) {
        String s = new Long(value).toString();
        String pad = "";
        if (s.length() < 2) {
            for (int k = 0; k < 2 - s.length(); ++k) {
                pad += "0";
            }
        }
        s = pad + s;
        return s;
    }

    /**
     * Turns milliseconds into minutes:seconds. For example, 125000 ms is 125 s, which is 2 min 5
     * s, giving "02:05". Minutes are not capped, so 6000000 ms gives "100:00".
     */
    public static String formatTime(final long time) {
        // The int cast is safe up to about 24 days of milliseconds; beyond that it overflows.
        int sec = (int) (time / 1000L);
        final int min = sec / 60;
        sec -= min * 60;
        return padNumber(min, 2) + ":" + padNumber(sec, 2);
    }

    private static int readByte() {
        // The mask makes the byte unsigned, 0 to 255, so a stored 0xFF reads as 255, not -1.
        return data[readPos++] & 255;
    }

    private static int readShort() {
        // Big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300. No stored
        // coordinate can be negative.
        return (readByte() << 8) + readByte();
    }

    /**
     * Draws one tile, clipped to its own rectangle, by placing the whole sheet image so that the
     * tile's corner lands on x, y. Because the clip is reset to the full design area at the end,
     * any clip the caller had set is lost.
     */
    private static void drawTile(final Graphics g,
            final int maskType,
            final int tile,
            final int x,
            final int y) {
        final int xclip;
        final int yclip;
        int sx;
        int sy;
        int cw;
        int ch;
        // The level mode can redirect a sheet number to another image slot, but the rectangle is
        // still looked up under the original maskType. Level mode 1, for example, draws sheet 2
        // tiles from image 4 while using the sheet 2 rectangles.
        int restKind = maskType;
        // some modes draw the tile from a different image sheet
        if (GameCanvas.levelMode == 1) {
            if (maskType == 2) {
                restKind = 4;
            } else if (maskType == 3) {
                restKind = 5;
            }
        } else if (GameCanvas.levelMode == 3) {
            if (maskType == 1) {
                restKind = 2;
            } else if (maskType == 2) {
                restKind = 6;
            }
        } else if (GameCanvas.levelMode == 4) {
            if (maskType == 1) {
                restKind = 2;
            } else if (maskType == 2) {
                restKind = 4;
            }
        } else if (GameCanvas.levelMode == 5) {
            if (maskType == 1) {
                restKind = 2;
            } else if (maskType == 3) {
                restKind = 4;
            }
        }
        // The tile's position inside its sheet; the drawImage call subtracts it so that this
        // region of the sheet falls at sx, sy.
        xclip = frameRects[maskType][tile].left;
        yclip = frameRects[maskType][tile].top;
        sx = x;
        sy = y;
        cw = frameRects[maskType][tile].width;
        ch = frameRects[maskType][tile].height;
        // Partial clip against clipLimit. For example, with clipLimit 200 a tile at y 180 with
        // height 50 is cut to height 20, and a tile at y 200 or lower is not drawn.
        if (clipLimit != 0) {
            if (clipLimit > 0) {
                if (sy >= clipLimit) {
                    return;
                }
                if (sy + ch > clipLimit) {
                    ch = clipLimit - sy;
                }
            } else {
                // A negative clipLimit works the same way along x, using -clipLimit as the
                // right-hand limit.
                if (sx >= -clipLimit) {
                    return;
                }
                if (sx + cw > -clipLimit) {
                    cw = -clipLimit - sx;
                }
            }
        }
        // Image slot 0 is never drawn, so sheet 0 tiles are skipped whenever the mode does not
        // remap them.
        if (restKind > 0) {
            g.setClip(sx, sy, cw, ch);
            if (MathUtil.images[restKind] != null) {
                g.drawImage(MathUtil.images[restKind], sx - xclip, sy - yclip, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
        }
    }

    /**
     * Draws every part of overlay group sym, each shifted by gapX, gapY. Unlike drawFrame it keeps
     * no frame state and returns nothing.
     */
    public static void drawOverlay(final Graphics g,
            final int sym,
            final int gapX,
            final int gapY) {
        for (int k = 0; k < overlayParts[sym].length; ++k) {
            final byte pkind = overlayParts[sym][k].sheet;
            final int src = overlayParts[sym][k].tile;
            final int xx = overlayParts[sym][k].x + gapX;
            final int yy = overlayParts[sym][k].y + gapY;
            drawTile(g, pkind, src, xx, yy);
        }
    }

    /**
     * Centres a dialog of w by h on the design area, draws it, and returns its top-left corner.
     */
    public static int[] drawDialog(final Graphics g,
            final int w,
            final int h,
            final String msg,
            final int mode,
            final int mt,
            final boolean noFlags) {
        // dpad is the amount by which h is not a whole number of 50-pixel cells. Half of it is
        // added before halving, so a box with a partial row sits slightly lower. With h 130, dpad
        // is 30 and y becomes (designHeight - 130 + 15) / 2.
        final int dpad = h - (h / 50) * 50;
        final int[] pos;
        (pos = new int[2])[0] = GameCanvas.designWidth - w >> 1;
        pos[1] = (GameCanvas.designHeight - h + (dpad >> 1)) >> 1;
        // An mt of -1 raises the box by 15 pixels, and it is then passed on as 0, the normal
        // corner frames.
        if (mt == -1) {
            pos[1] -= 15;
        }
        drawDialogAt(g, w, h, msg, mode, mt == -1 ? 0 : mt, pos, noFlags);
        return pos;
    }

    /**
     * Builds a box of w by h at pos from 50-pixel frames of sprite group mode. Frames 0 and 1 are
     * the top corners (9 and 10 when mt is 1), 2 and 3 the bottom corners, 4 and 6 the top and
     * bottom edges, 7 and 5 the left and right edges, and 8 the fill.
     */
    public static int[] drawDialogAt(final Graphics g,
            final int w,
            final int h,
            final String msg,
            final int mode,
            final int mt,
            final int[] pos,
            final boolean noFlags) {
        final int dpad = h - (h / 50) * 50;
        int mt2 = 0;
        if (mt == 1) {
            mt2 = 9;
        }
        // The corners are drawn at fixed offsets from the box edges, so any w or h that is not a
        // multiple of 50 makes edge cells overlap the right or bottom corners rather than leave
        // gaps.
        drawFrame(g, mode, mt2 + 0, pos[0], pos[1]);
        drawFrame(g, mode, mt2 + 1, pos[0] + w - 50, pos[1]);
        drawFrame(g, mode, 2, pos[0] + w - 50, pos[1] + h - 50);
        drawFrame(g, mode, 3, pos[0], pos[1] + h - 50);
        // Number of inner columns; for example, w 300 gives 4. A w below 100 gives zero or fewer,
        // so no edge or fill cells are drawn across.
        final int cols = (w / 50) - 2;
        for (int i = 0; i < cols; ++i) {
            drawFrame(g, mode, 4, pos[0] + (i + 1) * 50, pos[1]);
            drawFrame(g, mode, 6, pos[0] + (i + 1) * 50, pos[1] + h - 50);
        }
        // With h 130, (130 / 50) - 2 is 0, and the leftover 30 pixels add one row. That row covers
        // 50 to 100 and is overlapped by the bottom corners starting at 80.
        int rows = (h / 50) - 2;
        if (dpad != 0) {
            ++rows;
        }
        for (int j = 0; j < rows; ++j) {
            drawFrame(g, mode, 7, pos[0], pos[1] + (j + 1) * 50);
            drawFrame(g, mode, 5, pos[0] + w - 50, pos[1] + (j + 1) * 50);
        }
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                drawFrame(g, mode, 8, pos[0] + (i + 1) * 50, pos[1] + (j + 1) * 50);
            }
        }
        // The title bar is centred on the box. When noFlags is false, frame 0 or 1 of group 36 (1
        // when MathUtil.plainDialog is set) is placed as if 345 wide; otherwise frame 0 of group
        // 12 is placed as if 161 wide. Both sit 12 pixels above the box.
        if (msg != null) {
            if (!noFlags) {
                drawFrame(g, 36, MathUtil.plainDialog ? 1 : 0, pos[0] + (w - 345 >> 1), pos[1] - 12);
            } else {
                drawFrame(g, 12, 0, pos[0] + (w - 161 >> 1), pos[1] - 12);
            }
            // The anchor 17 has the value of Graphics.TOP | Graphics.HCENTER, and x is the box's
            // middle.
            MathUtil.fonts[0].drawText(g, msg, pos[0] + (w >> 1), pos[1] - 8, 17);
        }
        return pos;
    }

    /**
     * Draws every part of frame mode of group restKind at x, y and returns the frame that follows
     * it. Callers keep that value, usually in itemStates, so each call advances the animation by
     * one frame.
     */
    public static int drawFrame(final Graphics g,
            final int restKind,
            final int mode,
            final int x,
            final int y) {
        return drawSpriteGroup(g, restKind, mode, x, y, -1, -1, -1);
    }

    /**
     * Draws frame mode of group sym, limited to the first layers parts unless layers is -1, and
     * returns the next frame index. A frame index at or past the frame count falls back to 0, so a
     * stale stored frame is reset instead of failing.
     */
    public static int drawSpriteGroup(final Graphics g,
            final int sym,
            final int mode,
            final int gapX,
            final int gapY,
            final int mt,
            final int mt2,
            final int layers) {
        int num = spriteGroups[sym].length;
        int frameIdx = mode;
        if (frameIdx >= num) {
            frameIdx = 0;
        }
        // A null frame counts as zero parts; nothing is drawn, but the frame still advances.
        int n = spriteGroups[sym][frameIdx] == null ? 0 : spriteGroups[sym][frameIdx].length;
        // A layers value larger than the part count does not raise it; only smaller values limit
        // the drawing.
        if (layers != -1 && layers < n) {
            n = layers;
        }
        for (int k = 0; k < n; ++k) {
            final int xx = gapX + spriteGroups[sym][frameIdx][k].x;
            final int yy = gapY + spriteGroups[sym][frameIdx][k].y;
            final int tile = spriteGroups[sym][frameIdx][k].tile;
            final int restKind = spriteGroups[sym][frameIdx][k].sheet;
            drawTile(g, restKind, tile, xx, yy);
        }
        // advance to the next animation frame, wrapping around
        if (--num > frameIdx) {
            ++frameIdx;
        } else {
            frameIdx = 0;
        }
        return frameIdx;
    }

    /**
     * Same as findOverlappingPart on frame 0 of group mode.
     */
    public static int findPartIndex(final int mode,
            final int x,
            final int y) {
        return findOverlappingPart(mode, 0, x, y);
    }

    /**
     * r is {left, top, right, bottom}, so {10, 10, 30, 20} has area 20 x 10 = 200.
     */
    private static int area(final int[] r) {
        return (r[2] - r[0]) * (r[3] - r[1]);
    }

    /**
     * Returns the index of the part in frame anim of group stickMode that is best covered by a
     * 30-by-30 box centred on px, py, or -1 if no part touches it. The score is the fraction of
     * the part's own area that the box covers, so small parts fully inside the box beat larger
     * parts that are only partly covered.
     */
    public static int findOverlappingPart(final int stickMode,
            final int anim,
            final int px,
            final int py) {
        // A null frame gives zero parts and therefore -1.
        final int num = spriteGroups[stickMode][anim] == null ? 0 : spriteGroups[stickMode][anim].length;
        int best = -1;
        // Search box as {left, top, right, bottom}, 15 pixels each side of the point.
        final int[] s2 = { px - 15, py - 15, px + 15, py + 15 };
        final int[] rr2 = new int[4];
        int fracto = 0;
        for (int k2 = 0; k2 < num; ++k2) {
            final int kind = spriteGroups[stickMode][anim][k2].sheet;
            final int amount = spriteGroups[stickMode][anim][k2].tile;
            final int x2 = spriteGroups[stickMode][anim][k2].x;
            int y2 = spriteGroups[stickMode][anim][k2].y;
            final int w = frameRects[kind][amount].width;
            final int h = frameRects[kind][amount].height;
            // On the offer and levels screens, part 1 of the group recorded as item 0 is tested as
            // if it sat 50 pixels above the bottom edge, whatever its stored y.
            if ((MathUtil.gameState == MathUtil.SCR_OFFER || MathUtil.gameState == MathUtil.SCR_LEVELS) && MathUtil.itemIds[0] == stickMode && k2 == 1) {
                y2 = GameCanvas.designHeight - 50;
            }
            rr2[0] = x2;
            rr2[1] = y2;
            rr2[2] = x2 + w;
            rr2[3] = y2 + h;
            // intersection of the search box with the part
            final int[] r = { s2[0] < rr2[0] ? rr2[0] : s2[0], s2[1] < rr2[1] ? rr2[1] : s2[1], s2[2] > rr2[2] ? rr2[2] : s2[2],
                s2[3] > rr2[3] ? rr2[3] : s2[3] };
            // Intersection is the larger left/top and the smaller right/bottom. It is empty, and
            // the part is skipped, unless both spans are positive; so a part that only touches the
            // box edge is never chosen.
            final int[] frac = (r[0] < r[2] && r[1] < r[3]) ? r : null;
            if (frac == null) {
                continue;
            }
            final int fractp = area(rr2);
            final int fractb;
            long z;
            // The score is the covered fraction scaled by 65536 then by 100. A 20-by-20 part fully
            // inside scores 400 * 65536 / 400 * 100 = 6553600; a 100-by-100 part with 900 covered
            // scores 5898 * 100 = 589800. Ties keep the earlier part, since only a strictly higher
            // score replaces it.
            if ((fractb = area(frac)) > 0 && (z = ((long) fractb << 16) / fractp * 100L) > fracto) {
                fracto = (int) z;
                best = k2;
            }
        }
        return best;
    }

    /**
     * True when bb ({x, y, w, h}) overlaps any of three square boxes centred on px, py with sides
     * 4, 8 and 16. Because each box contains the smaller ones, the result is whether the 16-pixel
     * box overlaps.
     */
    public static boolean isNear(final int px,
            final int py,
            final int[] bb) {
        if (rectsOverlap(bb, new int[] { px - 2, py - 2, 4, 4 })) {
            return true;
        }
        if (rectsOverlap(bb, new int[] { px - 4, py - 4, 8, 8 })) {
            return true;
        }
        if (rectsOverlap(bb, new int[] { px - 8, py - 8, 16, 16 })) {
            return true;
        }
        return false;
    }

    /**
     * Returns the position of every part in one frame, shifted by offx, offy. It uses the same
     * out-of-range fallback to frame 0 as drawing, and a null frame gives an empty array.
     */
    public static int[][] getPartPositions(final int mode,
            final int anim,
            final int offx,
            final int offy) {
        int frameIdx = anim;
        if (frameIdx >= spriteGroups[mode].length) {
            frameIdx = 0;
        }
        final int num = spriteGroups[mode][frameIdx] == null ? 0 : spriteGroups[mode][frameIdx].length;
        final int[][] pt = new int[num][2];
        for (int k = 0; k < num; ++k) {
            pt[k][0] = spriteGroups[mode][frameIdx][k].x + offx;
            pt[k][1] = spriteGroups[mode][frameIdx][k].y + offy;
        }
        return pt;
    }

    /**
     * Returns {maximum right edge, maximum bottom edge} over the parts of one frame, measured from
     * the group origin. Both start at 0, so an empty or null frame gives {0, 0}.
     */
    public static int[] getPartExtent(final int mode,
            final int anim) {
        int frameIdx = anim;
        final int[] r = { 0, 0 };
        if (frameIdx >= spriteGroups[mode].length) {
            frameIdx = 0;
        }
        final int num = spriteGroups[mode][frameIdx] == null ? 0 : spriteGroups[mode][frameIdx].length;
        for (int k = 0; k < num; ++k) {
            final int xx = spriteGroups[mode][frameIdx][k].x;
            final int yy = spriteGroups[mode][frameIdx][k].y;
            final int kind = spriteGroups[mode][frameIdx][k].sheet;
            final int amount = spriteGroups[mode][frameIdx][k].tile;
            final int w = frameRects[kind][amount].width;
            final int h = frameRects[kind][amount].height;
            if (r[0] < xx + w) {
                r[0] = xx + w;
            }
            // Equivalent to taking the larger of r[1] and yy + h.
            if (r[1] >= yy + h) {
                continue;
            }
            r[1] = yy + h;
        }
        return r;
    }

    /**
     * Overlap test for {x, y, w, h} rectangles: it compares the distance between centres with the
     * sum of half sizes on each axis. Touching edges do not count; for example, {0, 0, 10, 10} and
     * {10, 0, 10, 10} have centres 10 apart and half sizes summing to 10, so the result is false.
     */
    public static boolean rectsOverlap(final int[] r1,
            final int[] r2) {
        int dx;
        // Half sizes use a right shift, so odd sizes round down: a width of 5 counts as 2 on each
        // side.
        if ((dx = r1[0] + (r1[2] >> 1) - (r2[0] + (r2[2] >> 1))) < 0) {
            dx = -dx;
        }
        if ((r1[2] >> 1) + (r2[2] >> 1) <= dx) {
            return false;
        }
        int dy;
        if ((dy = r1[1] + (r1[3] >> 1) - (r2[1] + (r2[3] >> 1))) < 0) {
            dy = -dy;
        }
        if ((r1[3] >> 1) + (r2[3] >> 1) <= dy) {
            return false;
        }
        return true;
    }

    /**
     * Draws txt in font, wrapping it to maxw pixels, and returns the number of lines drawn. '^'
     * forces a line break; inside a word that is too long, '|' marks an allowed break that is
     * dropped, and '~' marks a break that shows as a hyphen when the line ends there. Each line
     * moves down by extraGap plus the font's line height and baseline offset.
     */
    public static int drawWrappedText(final Graphics g,
            final String txt,
            final int font,
            final int x,
            final int y,
            final int anchor,
            final int maxw,
            final int extraGap) {
        final BitmapFont nf = MathUtil.fonts[font];
        // With language setting 9, spaces are not used as break points, so text breaks only at
        // '^', at the marks, or by cutting words one character at a time.
        final boolean hack = Settings.getInt("ILANG", 0) == 9;
        // Fast path: the text is drawn as a single line when it fits, or when it has no spaces
        // (outside language 9), as long as it contains none of the three marks. It returns 1 in
        // that case.
        if (nf.getTextWidth(txt) < maxw || txt.indexOf(" ", 0) == -1 && !hack) {
            if (txt.indexOf('^', 0) == -1 && txt.indexOf('~', 0) == -1 && txt.indexOf('|', 0) == -1) {
                nf.drawText(g, txt, x, y, anchor);
                return 1;
            }
        }
        int line = 0;
        int ty = 0;
        // Each '^' piece starts a new line, and the pieces are wrapped one after another with a
        // shared y offset.
        final String[] arr = Settings.split(txt, '^');
        for (int j = 0; j < arr.length; j++) {
            String s = arr[j];
            String s2 = "";
            boolean finished = false;
            int beg = 0;
            String t = "";
            int sum = 0;
            while (!finished) {
                // Greedy word wrap: the next word is found from beg, and finished is set once the
                // last word of the piece has been taken.
                int space = s.indexOf(' ', beg);
                if (hack) {
                    space = -1;
                }
                if (space == -1) {
                    finished = true;
                    space = s.length();
                }
                t = s.substring(beg, space);
                int ntw;
                // Width is measured with the joining space included, so the check uses the real
                // drawn width of the line.
                if (sum == 0) {
                    ntw = sum + nf.getTextWidth(t);
                } else {
                    ntw = sum + nf.getTextWidth(" " + t);
                }
                // The word fits, so it is added to the current line. On the last word the line is
                // drawn, with a trailing '`' shown as '-'.
                if (ntw <= maxw) {
                    if (sum == 0) {
                        s2 += t;
                    } else {
                        s2 = s2 + " " + t;
                    }
                    sum = ntw;
                    if (finished) {
                        // A line that ends in '`' came from a '~' break, so the marker is drawn as
                        // a hyphen.
                        if (s2.endsWith("`")) {
                            s2 = s2.substring(0, s2.length() - 1) + "-";
                        }
                        ++line;
                        nf.drawText(g, s2, x, y + ty, anchor);
                        ty += extraGap + (nf.getLineHeight() + nf.baselineOffset);
                    }
                } else {
                    // The word does not fit: the current line is drawn first, unless it is still
                    // empty.
                    if (nf.getTextWidth(s2) > 0) {
                        if (s2.endsWith("`")) {
                            s2 = s2.substring(0, s2.length() - 1) + "-";
                        }
                        ++line;
                        nf.drawText(g, s2, x, y + ty, anchor);
                        ty += extraGap + (nf.getLineHeight() + nf.baselineOffset);
                    }
                    // a single word wider than the line is split at '|' or '~' marks
                    if ((sum = nf.getTextWidth(t)) > maxw) {
                        // A single word wider than maxw is shortened until the head fits. It cuts
                        // at the last '|' (the mark is left out of the head), else at the last '~'
                        // (replaced in s by '`' and kept in the head), else it drops one
                        // character. finished is cleared so the rest of the word is laid out by
                        // later passes.
                        while (sum > maxw) {
                            t = s.substring(beg, space);
                            // A head that starts with a mark left over from the previous cut skips
                            // that mark.
                            if (t.startsWith("~") || t.startsWith("|")) {
                                t = s.substring(++beg, space);
                            }
                            if (t.lastIndexOf('|') != -1) {
                                space = beg + t.lastIndexOf('|');
                            } else if (t.lastIndexOf('~') != -1) {
                                space = beg + t.lastIndexOf('~');
                                // s itself is changed here, so later passes over the same piece
                                // see '`' instead of '~'.
                                s = s.substring(0, space) + "`" + s.substring(space + 1);
                                ++space;
                            } else {
                                // With no marks left the word is cut one character at a time; an
                                // unbroken word of plain letters can take many width measurements.
                                --space;
                            }
                            t = s.substring(beg, space);
                            sum = nf.getTextWidth(t);
                            finished = false;
                        }
                        // Combined with beg = space + 1 below, this makes the next pass resume at
                        // the cut point, not one past it.
                        --space;
                    }
                    // The word, or its head that fits, starts the new line. It is drawn now only
                    // if it was the last word of the piece.
                    s2 = t;
                    sum = nf.getTextWidth(s2);
                    if (finished) {
                        if (s2.endsWith("`")) {
                            s2 = s2.substring(0, s2.length() - 1) + "-";
                        }
                        ++line;
                        nf.drawText(g, s2, x, y + ty, anchor);
                        ty += extraGap + (nf.getLineHeight() + nf.baselineOffset);
                    }
                }
                // Resume just after the space, or after the cut, that ended the word.
                beg = space + 1;
            }
        }
        // Lines drawn across all pieces; the fast path returns 1 instead.
        return line;
    }

    /**
     * Draws layout screen mode: overlay layers, then each drawable item with its state and
     * visibility worked out from shared menu flags, then the text objects, then the timed state
     * switch. Drawing also writes shared state: animation frames in itemStates, the item-to-group
     * map in MathUtil.itemIds, MathUtil.selectedItem, the tab group fields and, when the timer
     * runs out, MathUtil.gameState.
     */
    public static void drawScreen(final Graphics g,
            final int mode) {
        // Exceptions from the layer pass are swallowed, so one missing overlay group does not stop
        // the items and text from drawing.
        try {
            if (screens[mode].layers != null) {
                for (int j = screens[mode].layers.length, i = 0; i < j; ++i) {
                    drawOverlay(g, screens[mode].layers[i].group, screens[mode].layers[i].x, screens[mode].layers[i].y);
                }
            }
        } catch (final Exception e) {
        }
        final int n = screens[mode].tiles == null ? 0 : screens[mode].tiles.length;
        // A screen change clears every stored frame and arranges for the timers to be reloaded
        // from the new screen.
        if (currentScreen != mode) {
            for (int j = 0; j < itemStates.length; ++j) {
                itemStates[j] = 0;
            }
            currentScreen = mode;
            needsReset = true;
        }
        for (int i = 0; i < n; ++i) {
            final int[] tile = { screens[mode].tiles[i].group, screens[mode].tiles[i].x, screens[mode].tiles[i].y };
            boolean visible = true;
            int state = itemStates[i];
            // On screen 3, once a save exists and account info is loaded, only items 0 to 3 are
            // handled; the rest are neither drawn nor recorded in itemIds.
            if (GameScreen.lastSaveTime <= 0L || mode != 3 || MathUtil.accountInfo == null || i <= 3) {
                // Keyboard focus sets the highlighted item. On screen 0, focus row r selects item
                // r + 11, but only when nothing is selected yet. On screen 2 the rows 0 to 4
                // select items 6, 8, 11, 7 and 12 in that order.
                if (MathUtil.focusedRow != -1) {
                    if (MathUtil.selectedItem == -1 && mode == 0) {
                        MathUtil.selectedItem = MathUtil.focusedRow + 11;
                    }
                    if (mode == 2) {
                        if (MathUtil.focusedRow == 0) {
                            MathUtil.selectedItem = 6;
                        }
                        if (MathUtil.focusedRow == 1) {
                            MathUtil.selectedItem = 8;
                        }
                        if (MathUtil.focusedRow == 2) {
                            MathUtil.selectedItem = 11;
                        }
                        if (MathUtil.focusedRow == 3) {
                            MathUtil.selectedItem = 7;
                        }
                        if (MathUtil.focusedRow == 4) {
                            MathUtil.selectedItem = 12;
                        }
                    }
                }
                // Button items on these screens draw frame 1 when selected and frame 0 otherwise.
                // Item 10 draws frame 8 when sharing is off, and frame 1 when item 16 is the
                // selection.
                if (mode == 0 && i >= 9 && i <= 15 || mode == 4 && i == 3 || mode == 5 && i == 3 || mode == 6 && i == 3
                        || mode == 8 && i == 3 || mode == 9 && i == 3) {
                    state = 0;
                    if (MathUtil.selectedItem == i) {
                        state = 1;
                    }
                    if (i == 10) {
                        if (!MathUtil.shareEnabled) {
                            state = 8;
                        } else if (MathUtil.selectedItem == 16) {
                            state = 1;
                        }
                    }
                }
                // Option rows on screen 2 use frames 6 and 7 rather than 0 and 1 for normal and
                // selected.
                if (mode == 2 && (i >= 6 && i <= 8 || i >= 11)) {
                    state = 6;
                    Settings.getInt("PROZVUK", 0);
                    if (MathUtil.selectedItem == i) {
                        state = 7;
                    }
                }
                // The button drawn for focus row 101 on each of these screens shows frame 1 while
                // that row has focus.
                if (mode == 1 && i == 3 || mode == 2 && i == 3 || mode == 3 && i == 3
                        || (mode == 4 || mode == 5 || mode == 8 || mode == 9) && i == 3 || mode == 6 && i == 9
                        || mode == 4 && i == 11) {
                    state = MathUtil.focusedRow == 101 ? 1 : 0;
                }
                // Items that are always hidden on these screens; item 5 of screen 2 is drawn
                // separately as the banner further down.
                if (mode == 1 && (i == 4 || i == 5) || mode == 2 && i > 3 && i < 5
                        || mode == 6 && (i == 1 || i == 4 || i == 8)) {
                    visible = false;
                }
                if (mode == 2 && (i > 3 && i < 9 || i >= 11) && MathUtil.compactMenu) {
                    visible = false;
                }
                // The banner's path position advances one step for each draw of screen 2, whether
                // or not the banner ends up drawn.
                if (mode == 2 && i == 5) {
                    if (++bannerIndex >= bannerOffsets.length) {
                        bannerIndex = 0;
                    }
                    visible = false;
                }
                // On screen 0, items 11 and up, and item 10 (whose state is kept in slot 5), show
                // the static picture only when their menuButtonStates entry is 4; states 1 to 3
                // are drawn later as frames 2 to 4.
                if (mode == 0) {
                    if (i == 1) {
                        state = 0;
                    }
                    if (i >= 11 && MathUtil.menuButtonStates[i - 11] != 4) {
                        visible = false;
                    }
                    if (i == 10 && MathUtil.menuButtonStates[5] != 4) {
                        visible = false;
                    }
                }
                // Items are shifted left by MathUtil.lineGap, or twice that, by screen and item.
                // On screen 0, item 2 does not move, item 6 moves 2 x lineGap, and every other
                // item moves lineGap.
                int x = tile[1];
                final int y = tile[2];
                if (mode == 0) {
                    if (i != 2 && i != 6) {
                        x -= MathUtil.lineGap;
                    }
                    if (i == 6) {
                        x -= MathUtil.lineGap << 1;
                    }
                } else if (mode == 1 || mode == 2 || mode == 3) {
                    if (i != 1) {
                        x -= MathUtil.lineGap;
                    }
                    if (i == 2 || i == 3) {
                        x -= MathUtil.lineGap;
                    }
                }
                // Screen 6 shifts items 3 to 9 by lineGap, and items 3 and 9 by twice that.
                if (mode == 6) {
                    if (i >= 3 && i <= 9) {
                        x -= MathUtil.lineGap;
                    }
                    if (i == 3 || i == 9) {
                        x -= MathUtil.lineGap;
                    }
                }
                // Screens 4, 5, 8 and 9 shift items 2 and up by lineGap, and items 2 and 3 by
                // twice that.
                if (mode == 4 || mode == 5 || mode == 8 || mode == 9) {
                    if (i >= 2) {
                        x -= MathUtil.lineGap;
                    }
                    if (i == 3 || i == 2) {
                        x -= MathUtil.lineGap;
                    }
                }
                if (mode == 10 && i == 1) {
                    x -= MathUtil.lineGap << 1;
                }
                // On screen 10, item 2 reflects the exit choice, and items 3 and 4 are not drawn;
                // their group numbers are published as the left and right tab groups.
                if (mode == 10) {
                    if (i == 2) {
                        state = MathUtil.exitChoice == 0 ? 1 : 0;
                    }
                    if (i >= 3) {
                        if (i == 3) {
                            MathUtil.tabGroupLeft = tile[0];
                        }
                        if (i == 4) {
                            MathUtil.tabGroupRight = tile[0];
                        }
                        visible = false;
                    }
                }
                // Screen 11 highlights item MathUtil.selectedItem among items 0 to 5, and item 6
                // when focus row 101 is active.
                if (mode == 11) {
                    state = 0;
                    if (i < 6 && i == MathUtil.selectedItem) {
                        state = 1;
                    }
                    if (i == 6 && MathUtil.focusedRow == 101) {
                        state = 1;
                    }
                }
                if (mode == 2 && MathUtil.compactMenu && MathUtil.menuLocked && i > 1) {
                    visible = false;
                }
                // These final overrides run after every earlier visibility rule, so they win: item
                // 9 of screen 0 is always drawn, and item 15 is hidden unless a full or demo
                // unlock is set.
                if (mode == 0 && i == 9) {
                    visible = true;
                }
                if (mode == 0 && i == 15 && !Settings.unlockedFull && !Settings.unlockedDemo) {
                    visible = false;
                }
                if (MathUtil.hideAll && mode == 0 && tile[0] == 10) {
                    visible = false;
                }
                if (visible) {
                    // A state of -99 draws the logo image centred horizontally, with its y taken
                    // from part 0 of frame 1 of the item's group.
                    if (state == -99) {
                        final int cx = GameCanvas.designWidth >> 1;
                        g.drawImage(MathUtil.logoImage, cx, spriteGroups[tile[0]][1][0].y + y, Graphics.TOP | Graphics.HCENTER);
                    } else if (!Settings.highQuality) {
                        // Group 9 on screen 0 draws only part 1 of its frame via drawSpriteFrame
                        // when Settings.highQuality is clear; every other case draws the full
                        // frame.
                        if (mode == 0 && tile[0] == 9) {
                            itemStates[i] = drawSpriteFrame(g, tile[0], state, x, y, 1);
                        } else if (mode == 2 && MathUtil.compactMenu && MathUtil.menuLocked && (tile[0] == 5 || tile[0] == 42)) {
                            itemStates[i] = drawFrame(g, tile[0], state, x, y);
                        } else {
                            itemStates[i] = drawFrame(g, tile[0], state, x, y);
                        }
                    } else if (mode == 2 && MathUtil.compactMenu && MathUtil.menuLocked && (tile[0] == 5 || tile[0] == 42)) {
                        itemStates[i] = drawFrame(g, tile[0], state, x, y);
                    } else {
                        itemStates[i] = drawFrame(g, tile[0], state, x, y);
                    }
                }
                // Menu buttons in states 1 to 3 are drawn again on top as frames 2 to 4, with that
                // frame stored in place of the one just advanced. Item 15 takes part only with a
                // full or demo unlock.
                if (mode == 0 && !MathUtil.hideAll && i >= 11 && MathUtil.menuButtonStates[i - 11] != 0 && MathUtil.menuButtonStates[i - 11] < 4
                        && (Settings.unlockedFull || Settings.unlockedDemo || i != 15)) {
                    itemStates[i] = drawFrame(g, tile[0], 1 + MathUtil.menuButtonStates[i - 11], x, tile[2]);
                }
                if (mode == 0 && !MathUtil.hideAll && i == 10 && MathUtil.menuButtonStates[5] != 0 && MathUtil.menuButtonStates[5] < 4) {
                    itemStates[i] = drawFrame(g, tile[0], 1 + MathUtil.menuButtonStates[5], x, tile[2]);
                }
                // Item 1 of screen 0 carries the optional badge, with text T145 centred in
                // MathUtil.badgeRect, and the title frame (2 for a non-zero language setting, 1
                // for language 0) at y 10. When any of the WLOG, ZN or zn settings is 1 and a logo
                // image exists, the logo is placed at part 0 of that title frame.
                if (mode == 0 && i == 1) {
                    if (Settings.showBadge) {
                        drawFrame(g, tile[0], 3, MathUtil.badgeRect[0], MathUtil.badgeRect[1]);
                        MathUtil.fonts[1].drawText(g, Settings.getString("T145"), MathUtil.badgeRect[0] + (MathUtil.badgeRect[2] >> 1), MathUtil.badgeRect[1] + 14, 17);
                    }
                    if (Settings.getInt("WLOG", 0) != 1 && Settings.getInt("ZN", 0) != 1 && Settings.getInt("zn", 0) != 1 || MathUtil.logoImage == null) {
                        drawFrame(g, tile[0], Settings.getInt("ILANG", 1) != 0 ? 2 : 1, tile[1] - MathUtil.lineGap, 10);
                    } else {
                        drawFrame(g, tile[0], Settings.getInt("ILANG", 1) != 0 ? 2 : 1, tile[1] - MathUtil.lineGap, 10);
                        g.drawImage(MathUtil.logoImage, spriteGroups[tile[0]][2][0].x + tile[1] - MathUtil.lineGap, spriteGroups[tile[0]][2][0].y + 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The banner frame is chosen by language when more than one language exists
                // (setting + 3), otherwise 9. Frame 0 is laid over it when flag 0 or flag 3 is
                // set, and frame 1 or 2, alternating with blinkTick, when flag 1 is set.
                if (mode == 2 && i == 5 && !MathUtil.compactMenu) {
                    final int bx2 = bannerOffsets[bannerIndex][0] + tile[1] - MathUtil.lineGap;
                    final int by2 = bannerOffsets[bannerIndex][1] + tile[2];
                    int langFrame = 9;
                    if (MathUtil.langCount > 1) {
                        langFrame = Settings.getInt("ILANG", 0) + 3;
                    }
                    itemStates[i] = drawFrame(g, tile[0], langFrame, bx2, by2);
                    if (MathUtil.flags[0] == 1 || MathUtil.flags[3] == 1) {
                        drawFrame(g, tile[0], 0, bx2, by2);
                    }
                    if (MathUtil.flags[1] == 1) {
                        drawFrame(g, tile[0], MathUtil.blinkTick % 2 + 1, bx2, by2);
                    }
                }
                // itemIds is resized to this screen's item count whenever that count changes, then
                // records the sprite group of each handled item. findOverlappingPart reads entry 0
                // of it.
                if (MathUtil.itemIds != null) {
                    if (MathUtil.itemIds != null && MathUtil.itemIds.length != n) {
                        MathUtil.itemIds = new int[n];
                    }
                } else {
                    MathUtil.itemIds = new int[n];
                }
                MathUtil.itemIds[i] = tile[0];
            }
        }
        // Bottom-left corner icons: column 0 on screen 3 when a save, account info with a fifth
        // entry and the hint flag all exist; column 70 when no save exists and the extra flag is
        // set, or on screen 1 when a bonus is pending.
        if (mode == 3) {
            if (GameScreen.lastSaveTime > 0L) {
                if (MathUtil.accountInfo != null && MathUtil.accountInfo[4] != null && Settings.showHint) {
                    drawCorner(g, 0);
                }
            } else if (Settings.showExtra) {
                drawCorner(g, 1);
            }
        }
        if (mode == 1 && Settings.bonus > 0) {
            drawCorner(g, 1);
        }
        // Text pass: each object names a string T plus its text id, placed by its origin code and
        // wrapped to its width code.
        final int n3 = screens[mode].objects == null ? 0 : screens[mode].objects.length;
        for (int i = 0; i < n3; ++i) {
            byte type = screens[mode].objects[i].font;
            final int z = screens[mode].objects[i].textId;
            int x = screens[mode].objects[i].x;
            int y = screens[mode].objects[i].y;
            final byte kind = screens[mode].objects[i].anchor;
            final byte mm = screens[mode].objects[i].origin;
            int hl;
            // Width codes 255, 247 and 250 stand for widths 1000, 275 and 300, which do not fit in
            // a byte; any other code is used as the width in pixels.
            if ((hl = screens[mode].objects[i].maxWidth) == 255) {
                hl = 1000;
            }
            if (hl == 247) {
                hl = 275;
            }
            if (hl == 250) {
                hl = 300;
            }
            // Origin codes 0 to 2 measure y from the top and 3 to 5 from the bottom. Codes 1 and 4
            // add half the design width to x, and codes 2 and 5 measure x from the right edge.
            // Code 5 with x 10 and y 20 lands at (designWidth - 10, designHeight - 20).
            if (mm >= 3) {
                y = GameCanvas.designHeight - y;
            }
            if (mm == 1 || mm == 4) {
                x += GameCanvas.designWidth >> 1;
            }
            if (mm == 2 || mm == 5) {
                x = GameCanvas.designWidth - x;
            }
            boolean visible = true;
            if (MathUtil.hideAll && mode == 0) {
                visible = false;
            }
            Settings.getInt("ILANG", 0);
            // The default string is T plus the text id; the special cases below replace it or add
            // to it.
            String msg = Settings.getString("T" + z);
            if (mode == 0 && z == 1) {
                msg = Settings.getString("M8");
            }
            int gap = 0;
            // Screen 2 rows show a label followed by its current value: row 2 adds string T114 +
            // flag 3, or NA when that flag is -1; row 3 adds T114 + flag 1, or NA without
            // vibration; row 4 adds T114 + flag 0.
            if (mode == 2) {
                if (i == 1) {
                    msg = Settings.getString("LANG");
                } else if (i == 2) {
                    if (MathUtil.flags[3] == -1) {
                        msg = msg + " " + Settings.getString("NA");
                    } else {
                        msg = msg + " " + Settings.getString("T" + (MathUtil.flags[3] + 114));
                    }
                } else if (i == 3) {
                    if (MathUtil.vibrationSupported) {
                        msg = msg + " " + Settings.getString("T" + (MathUtil.flags[1] + 114));
                    } else {
                        msg = msg + " " + Settings.getString("NA");
                    }
                } else if (i == 4) {
                    msg = msg + " " + Settings.getString("T" + (MathUtil.flags[0] + 114));
                }
            }
            // In the compact menu, screen 2 shows only its first text object; screen 1 never shows
            // its first one.
            if (mode == 2 && i > 0 && MathUtil.compactMenu || mode == 1 && i == 0) {
                visible = false;
            }
            if (mode == 2 && z == 2 && MathUtil.compactMenu && MathUtil.menuLocked) {
                visible = false;
            }
            // Screen 6 text follows MathUtil.offerIndex: offers 7 to 9 use the FREE strings, and
            // other offers use T120 + index for the title and T127 + index for the second line.
            if (mode == 6) {
                if (i == 0) {
                    if (MathUtil.offerIndex == 7) {
                        msg = Settings.getString("FREE7");
                    } else if (MathUtil.offerIndex == 8) {
                        msg = Settings.getString("FREE9");
                    } else if (MathUtil.offerIndex == 9) {
                        msg = Settings.getString("FREE11");
                    } else {
                        msg = Settings.getString("T" + (120 + MathUtil.offerIndex));
                    }
                } else if (i == 1) {
                    if (MathUtil.offerIndex == 7) {
                        msg = Settings.getString("FREE8");
                    } else if (MathUtil.offerIndex == 8) {
                        msg = Settings.getString("FREE10");
                    } else if (MathUtil.offerIndex == 9) {
                        msg = Settings.getString("FREE12");
                    } else {
                        msg = Settings.getString("T" + (127 + MathUtil.offerIndex));
                    }
                } else if (i == 2) {
                    if (MathUtil.offerStates[MathUtil.offerIndex] == 0) {
                        visible = false;
                    }
                    if (MathUtil.offerStates[MathUtil.offerIndex] == 2) {
                        msg = Settings.getString("T135");
                    }
                    if (MathUtil.offerStates[MathUtil.offerIndex] == 2 && MathUtil.offerIndex >= 7) {
                        visible = false;
                    }
                } else if (i == 4) {
                    msg = msg + " " + new Integer(MathUtil.offerValues[1]).toString();
                    if (MathUtil.offerStates[MathUtil.offerIndex] != 2 || MathUtil.offerIndex < 4 || MathUtil.offerIndex >= 7) {
                        visible = false;
                    }
                }
                if (i <= 4) {
                    gap = -MathUtil.lineGap;
                }
            }
            // On screen 0 a text object is shown only when its menu button state is 4; object 6 is
            // exempt. So the text objects line up one-for-one with the menuButtonStates slots.
            if (mode == 0 && (i != 6 && MathUtil.menuButtonStates[i] != 4)) {
                visible = false;
            }
            if ((mode == 3 || mode == 10) && i != 0) {
                gap = -MathUtil.lineGap;
            }
            if (i != 0 && (mode == 4 || mode == 5 || mode == 8 || mode == 9)) {
                gap = -MathUtil.lineGap;
            }
            if (mode == 2 && i == 1 && Settings.getInt("ILANG", 0) == 9 && Settings.getInt("NEA", 0) == 0) {
                msg = "a";
            }
            // Object 5 of screen 2 shows the title of the chosen language entry.
            if (mode == 2 && i == 5) {
                msg = MathUtil.languageChoices[MathUtil.languageIndex].title;
            }
            if (mode == 10 && i == 1) {
                type = 4;
            }
            if (mode == 0 && i == 4 && !Settings.unlockedFull && !Settings.unlockedDemo) {
                visible = false;
            }
            if (mode == 0 && i == 4 && Settings.unlockedDemo) {
                msg = Settings.getString("T47");
            }
            // On screen 3, once a save and account info exist, only objects with text id 4 or 151
            // are drawn, showing account entries 0 and 1; entry 1 is centred with a width of 455
            // and half a line of extra spacing.
            if (visible) {
                if (mode == 3) {
                    if (GameScreen.lastSaveTime > 0L && MathUtil.accountInfo != null) {
                        if (z == 4) {
                            drawWrappedText(g, MathUtil.accountInfo[0], type, x + gap, y, kind, hl, -1);
                        }
                        if (z == 151) {
                            drawWrappedText(g, MathUtil.accountInfo[1], type, GameCanvas.designWidth >> 1, y, kind, 455, MathUtil.fonts[type].getLineHeight() >> 1);
                        }
                    } else {
                        drawWrappedText(g, msg, type, x + gap, y, kind, hl, -1);
                    }
                } else {
                    drawWrappedText(g, msg, type, x + gap, y, kind, hl, -1);
                }
            }
        }
        // The timers are copied once per screen entry, so the countdown continues across draws
        // rather than restarting each frame.
        if (needsReset) {
            for (int i = 0; i < 10; ++i) {
                timers[i] = screens[mode].timers[i];
            }
            needsReset = false;
        }
        // timed switch to another state once the countdown runs out
        if (timers[8] != 255 && --timers[9] <= 0) {
            MathUtil.gameState = timers[8];
            // Switching to the menu keeps active music playing unless the second value of
            // Music.getPosition is at or below zero, in which case it stops; inactive music is
            // restarted. Any other target state stops the music.
            if (MathUtil.soundEnabled) {
                if (MathUtil.gameState == MathUtil.SCR_MENU) {
                    if (Music.isActive()) {
                        if (Music.getPosition()[1] <= 0) {
                            Music.stop();
                        }
                        return;
                    }
                    Music.restart();
                    return;
                }
                Music.stop();
            }
        }
    }

    /**
     * Draws the level world at camera offset sx, sy: overlay group 0 as the backdrop, then each
     * spawn record whose kind is 1, at its world position minus the camera. The frame of each
     * record is kept in itemStates under the record's index, so this array is shared with screen
     * drawing.
     */
    public static void drawSpriteList(final Graphics g,
            final int sx,
            final int sy,
            final boolean use) {
        drawOverlay(g, 0, -sx, -sy);
        for (int k = 0; k < sprites.length; ++k) {
            final int type = sprites[k].tileCol;
            final int newX = sprites[k].tileRow;
            final int newY = sprites[k].tileCount;
            final byte animType = sprites[k].tileKind;
            final int animTime = itemStates[k];
            // Records of type 4 are left out when use is set, unless MathUtil.showAll is on.
            if (animType == 1 && (MathUtil.showAll || !use || type != 4)) {
                itemStates[k] = drawFrame(g, type, animTime, newX - sx, newY - sy);
            }
        }
    }

    /**
     * Sets the point the view follows. With scrollSpeed 0 the view jumps there at once; otherwise
     * updateCamera moves it scrollSpeed pixels per update.
     */
    public static void setTarget(final int x,
            final int y,
            final int centerMode) {
        if (scrollSpeed == 0) {
            targetX = viewX = x;
            targetY = viewY = y;
        } else {
            targetX = x;
            targetY = y;
        }
        if (alignMode != 0) {
            alignMode = 0;
            if (alignMode == 0) {
                targetOffsetX = GameCanvas.designWidth - viewWidth >> 1;
                return;
            }
            if (alignMode == 1) {
                targetOffsetX = GameCanvas.designWidth - viewWidth;
                return;
            }
            if (alignMode == 2) {
                targetOffsetX = 0;
            }
        }
    }

    /**
     * Sets the size of the followed box and zeroes scrollSpeed and alignMode, so later setTarget
     * calls snap the view to the target.
     */
    public static void setViewSize(final int width,
            final int height,
            final int speed,
            final int align) {
        viewWidth = width;
        viewHeight = height;
        scrollSpeed = 0;
        alignMode = 0;
    }

    /**
     * Moves value toward target by at most step, never past it: 10 toward 25 with step 4 gives 14,
     * and 10 toward 12 gives 12. With a step of 0 the value stays where it is unless it already
     * equals the target.
     */
    public static int moveTowards(final int value,
            final int target,
            final int step) {
        if (target == value) {
            return target;
        }
        if (target > value) {
            if (target > value + step) {
                return value + step;
            }
            return target;
        } else {
            if (target < value) {
                if (target < value - step) {
                    return value - step;
                }
                return target;
            } else {
                return target;
            }
        }
    }

    /**
     * Eases the view toward its target, then derives the camera so that the view box sits centred
     * on screen, clamped to the map edges. Must run after setTarget and after loadLevel has set
     * the map size.
     */
    public static void updateCamera() {
        if (offsetX != targetOffsetX) {
            offsetX = moveTowards(offsetX, targetOffsetX, 0);
        }
        if (viewX != targetX) {
            viewX = moveTowards(viewX, targetX, scrollSpeed);
        }
        // For example, designWidth 240, viewWidth 40 and viewX 500 give cameraX = 500 - 100 = 400,
        // which is then clamped to the range 0 to mapWidth - 240.
        cameraX = viewX - (GameCanvas.designWidth - viewWidth >> 1);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapWidth - GameCanvas.designWidth) {
            cameraX = mapWidth - GameCanvas.designWidth;
        }
        if (viewY != targetY) {
            viewY = moveTowards(viewY, targetY, scrollSpeed);
        }
        cameraY = viewY - (GameCanvas.designHeight - viewHeight >> 1);
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight - GameCanvas.designHeight) {
            cameraY = mapHeight - GameCanvas.designHeight;
        }
        // A map narrower or shorter than the screen gets a negative camera that centres it:
        // mapWidth 200 on a 240-wide screen gives (200 - 240) >> 1 = -20.
        if (mapWidth < GameCanvas.designWidth) {
            cameraX = mapWidth - GameCanvas.designWidth >> 1;
        }
        if (mapHeight < GameCanvas.designHeight) {
            cameraY = mapHeight - GameCanvas.designHeight >> 1;
        }
    }

    /**
     * Returns the point at fraction step/total of the way from (x2, y2) to (x1, y1): step 0 gives
     * (x2, y2), step equal to total gives (x1, y1). From 0 toward 100 with total 4 and step 1
     * gives 25. Division truncates toward zero, and a total of 0 returns (x2, y2).
     */
    public static int[] lerpPoint(final int x1,
            final int y1,
            final int x2,
            final int y2,
            final int total,
            final int step) {
        final int[] pt;
        (pt = new int[2])[0] = x2;
        pt[1] = y2;
        if (total != 0) {
            pt[0] = (x1 - x2) * step / total + x2;
            pt[1] = (y1 - y2) * step / total + y2;
        }
        return pt;
    }

    /**
     * Integer square root by Newton iteration, rounded down, with 0 returned for zero or negative
     * input. For 10 the estimates go 10, 5, 3, and then 3 again, so it returns 3.
     */
    public static int sqrt(final int z) {
        int x;
        int a;
        if (z <= 0) {
            return 0;
        }
        x = z;
        a = z;
        while (true) {
            // Next estimate is the mean of a and z / a; the loop stops once the estimate no longer
            // falls.
            a = z / a + a >> 1;
            if (x <= a) {
                return x;
            }
            x = a;
        }
    }

    /**
     * Angle in whole degrees, 0 to 359, of the direction from (x1, y1) to (x2, y2), measured from
     * the negative x axis. A direction with positive dy is mirrored to 360 minus the angle, and
     * equal points give 0.
     */
    public static int angleBetween(final int x1,
            final int y1,
            final int x2,
            final int y2) {
        if (x1 == x2 && y1 == y2) {
            return 0;
        }
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // cosine between (dx, dy) and (-100, 0), in percent
        final int cs = (dx * -100 + dy * 0) * 100 / (sqrt(10000) * sqrt(dx * dx + dy * dy));
        int angle = 0;
        // Picks the first index whose entry is at least cs while the next entry is at most cs.
        // Straight left gives 0, and straight up (dx 0, dy -10) gives cs 0 and therefore 89.
        for (int i = 0; i < 179; ++i) {
            if (cosTable[i] >= cs && cosTable[i + 1] <= cs) {
                angle = i;
                break;
            }
        }
        if (dy * -100 + dx * 0 < 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * True when every character of s is in the allowed set; the empty string passes. Level mode 5
     * rejects every input, and MathUtil.numericOnly removes K and X from the set.
     */
    public static boolean isValidCode(final String s) {
        if (GameCanvas.levelMode == 5) {
            return false;
        }
        String allow = "0123456789K/[]$:X+a";
        if (MathUtil.numericOnly) {
            allow = "0123456789/[]$:+a";
        }
        final int n = s.length();
        for (int i = 0; i < n; ++i) {
            if (allow.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws screen layout 2 in its reduced form: the layers, items 1 and 2, the animated banner
     * from item 5 unless everything is hidden, and only the first text object with id 2, showing
     * the ONLINE string. It shares itemStates, bannerIndex, currentScreen and itemIds with
     * drawScreen.
     */
    public static void drawOnlineScreen(final Graphics g) {
        final int mode = 2;
        if (screens[mode].layers != null) {
            for (int j = screens[mode].layers.length, i = 0; i < j; ++i) {
                drawOverlay(g, screens[mode].layers[i].group, screens[mode].layers[i].x, screens[mode].layers[i].y);
            }
        }
        final int n = screens[mode].tiles == null ? 0 : screens[mode].tiles.length;
        if (currentScreen != mode) {
            for (int j = 0; j < itemStates.length; ++j) {
                itemStates[j] = 0;
            }
            currentScreen = mode;
            needsReset = true;
        }
        for (int n2 = n, i = 0; i < n2; ++i) {
            boolean visible = false;
            final int[] tile = { screens[mode].tiles[i].group, screens[mode].tiles[i].x, screens[mode].tiles[i].y };
            final int state = itemStates[i];
            // The banner advances every call, even while MathUtil.hideAll keeps it from being
            // drawn.
            if (i == 5) {
                if (++bannerIndex >= bannerOffsets.length) {
                    bannerIndex = 0;
                }
            }
            int fx = tile[1];
            final int fy = tile[2];
            // Same horizontal shifts that drawScreen applies on screens 1 to 3: item 1 stays put,
            // items 2 and 3 move two line gaps, and the rest move one.
            if (i != 1) {
                fx -= MathUtil.lineGap;
            }
            if (i == 2 || i == 3) {
                fx -= MathUtil.lineGap;
            }
            if (i == 1 || i == 2) {
                visible = true;
            }
            if (visible) {
                if (tile[0] != 5 && tile[0] != 42) {
                    itemStates[i] = drawFrame(g, tile[0], state, fx, fy);
                } else {
                    itemStates[i] = drawFrame(g, tile[0], state, fx, fy);
                }
            }
            if (i == 5 && !MathUtil.hideAll) {
                int langFrame;
                final int bx2 = bannerOffsets[bannerIndex][0] + tile[1] - MathUtil.lineGap;
                final int by2 = bannerOffsets[bannerIndex][1] + tile[2];
                langFrame = 9;
                if (MathUtil.langCount > 1) {
                    langFrame = Settings.getInt("ILANG", 0) + 3;
                }
                itemStates[i] = drawFrame(g, tile[0], langFrame, bx2, by2);
                if (MathUtil.flags[0] == 1 || MathUtil.flags[3] == 1) {
                    drawFrame(g, tile[0], 0, bx2, by2);
                }
                if (MathUtil.flags[1] == 1) {
                    drawFrame(g, tile[0], (MathUtil.blinkTick % 2) + 1, bx2, by2);
                }
            }
            if (MathUtil.itemIds != null) {
                if (MathUtil.itemIds != null && MathUtil.itemIds.length != n) {
                    MathUtil.itemIds = new int[n];
                }
            } else {
                MathUtil.itemIds = new int[n];
            }
            MathUtil.itemIds[i] = tile[0];
        }
        final int n3 = screens[mode].objects == null ? 0 : screens[mode].objects.length;
        for (int n4 = n3, i = 0; i < n4; ++i) {
            final byte type = screens[mode].objects[i].font;
            final int z = screens[mode].objects[i].textId;
            int x = screens[mode].objects[i].x;
            int y = screens[mode].objects[i].y;
            final byte kind = screens[mode].objects[i].anchor;
            int hl;
            final byte mm = screens[mode].objects[i].origin;
            if ((hl = screens[mode].objects[i].maxWidth) == 255) {
                hl = 1000;
            }
            if (hl == 247) {
                hl = 275;
            }
            if (hl == 250) {
                hl = 300;
            }
            if (mm >= 3) {
                y = GameCanvas.designHeight - y;
            }
            if (mm == 1 || mm == 4) {
                x += GameCanvas.designWidth >> 1;
            }
            if (mm == 2 || mm == 5) {
                x = GameCanvas.designWidth - x;
            }
            // Returns after the first text object with id 2, so any later objects are never drawn.
            if (z == 2) {
                drawWrappedText(g, Settings.getString("ONLINE"), type, x, y, kind, hl, -1);
                return;
            }
        }
    }

    /**
     * Draws screen layout 3 as an information page chosen by MathUtil.screenType: 4 shows a
     * scrolling list, 12 a score table or an error, and 13 account details or a long help text.
     * Items 0 to 3 always draw, and the corner icon and the texts for ids 4 and 151 depend on the
     * type.
     */
    public static void drawInfoScreen(final Graphics g) {
        if (screens[3].layers != null) {
            for (int j = screens[3].layers.length, i = 0; i < j; ++i) {
                drawOverlay(g, screens[3].layers[i].group, screens[3].layers[i].x, screens[3].layers[i].y);
            }
        }
        final int n = screens[3].tiles == null ? 0 : screens[3].tiles.length;
        if (currentScreen != 3) {
            for (int j = 0; j < itemStates.length; ++j) {
                itemStates[j] = 0;
            }
            currentScreen = 3;
            needsReset = true;
        }
        for (int n2 = n, i = 0; i < n2; ++i) {
            final int[] tile = { screens[3].tiles[i].group, screens[3].tiles[i].x, screens[3].tiles[i].y };
            int state = itemStates[i];
            if (i <= 3) {
                if (i == 3) {
                    state = MathUtil.focusedRow == 101 ? 1 : 0;
                }
                int x = tile[1];
                final int y = tile[2];
                if (i != 1) {
                    x -= MathUtil.lineGap;
                }
                if (i == 2 || i == 3) {
                    x -= MathUtil.lineGap;
                }
                itemStates[i] = drawFrame(g, tile[0], state, x, y);
                if (MathUtil.itemIds != null) {
                    if (MathUtil.itemIds != null && MathUtil.itemIds.length != n) {
                        MathUtil.itemIds = new int[n];
                    }
                } else {
                    MathUtil.itemIds = new int[n];
                }
                MathUtil.itemIds[i] = tile[0];
            }
        }
        // Type 4 always shows corner column 70. Type 13 shows column 0 when a save, account entry
        // 4 and the hint flag all exist, and column 70 when there is no save and the extra flag is
        // set.
        switch (MathUtil.screenType) {
        case 4:
            drawCorner(g, 1);
            break;
        case 13:
            if (GameScreen.lastSaveTime > 0L) {
                if (MathUtil.accountInfo != null && MathUtil.accountInfo[4] != null && Settings.showHint) {
                    drawCorner(g, 0);
                }
                break;
            }
            if (Settings.showExtra) {
                drawCorner(g, 1);
            }
            break;
        default:
            break;
        }
        final int n4 = screens[3].objects == null ? 0 : screens[3].objects.length;
        for (int n5 = n4, i = 0; i < n5; ++i) {
            final byte type = screens[3].objects[i].font;
            final int z = screens[3].objects[i].textId;
            int x = screens[3].objects[i].x;
            int y = screens[3].objects[i].y;
            final byte kind = screens[3].objects[i].anchor;
            int hl;
            final byte mm = screens[3].objects[i].origin;
            if ((hl = screens[3].objects[i].maxWidth) == 255) {
                hl = 1000;
            }
            if (hl == 247) {
                hl = 275;
            }
            if (hl == 250) {
                hl = 300;
            }
            if (mm >= 3) {
                y = GameCanvas.designHeight - y;
            }
            if (mm == 1 || mm == 4) {
                x += GameCanvas.designWidth >> 1;
            }
            if (mm == 2 || mm == 5) {
                x = GameCanvas.designWidth - x;
            }
            String msg2 = " ";
            int gap = 0;
            if (i != 0) {
                gap = -MathUtil.lineGap;
            }
            // Text id 4 is the title: ONLINE for type 4 or for a type 12 error, T161 or T0 for
            // type 12 depending on share mode, and account entry 0 or T4 for type 13.
            if (z == 4) {
                if (MathUtil.screenType == 4) {
                    drawWrappedText(g, Settings.getString("ONLINE"), type, x + gap, y, kind, hl, -1);
                } else if (MathUtil.screenType == 12) {
                    if (Menu.errorCode != 0) {
                        drawWrappedText(g, Settings.getString("ONLINE"), type, x + gap, y, kind, hl, -1);
                    } else if (MathUtil.shareMode == 2) {
                        drawWrappedText(g, Settings.getString("T161"), type, x + gap, y, kind, hl, -1);
                    } else {
                        drawWrappedText(g, Settings.getString("T0"), type, x + gap, y, kind, hl, -1);
                    }
                } else if (MathUtil.screenType == 13) {
                    if (GameScreen.lastSaveTime > 0L && MathUtil.accountInfo != null) {
                        drawWrappedText(g, MathUtil.accountInfo[0], type, x + gap, y, kind, hl, -1);
                    } else {
                        drawWrappedText(g, Settings.getString("T4"), type, x + gap, y, kind, hl, -1);
                    }
                }
            }
            // Text id 151 is the body. msg2 defaults to a single space and takes the error string
            // "er" + code for type 12, or account or help text for type 13.
            if (z == 151) {
                switch (MathUtil.screenType) {
                case 12:
                    if (Menu.errorCode != 0) {
                        msg2 = Settings.getString("er" + Menu.errorCode);
                    }
                    break;
                case 13:
                    if (GameScreen.lastSaveTime > 0L && MathUtil.accountInfo != null) {
                        msg2 = MathUtil.accountInfo[1];
                        break;
                    }
                    // The help text is wrapped to the design width minus 50; the two long lines
                    // below are pre-split when wider than that.
                    final int rw = GameCanvas.designWidth - 50;
                    if (Settings.getInt("WLOG", 0) == 1 || Settings.getInt("ABO154", 0) == 1) {
                        msg2 = Settings.getString("T154");
                    } else {
                        // Help lines are joined with '^', which drawWrappedText treats as forced
                        // breaks; the last two strings are joined by a space and so share a line.
                        String osstring = Settings.getString("T151");
                        osstring = osstring + "^" + Settings.getString("T152");
                        osstring = osstring + "^" + Settings.getString("T59");
                        osstring = osstring + "^" + Settings.getString("T61");
                        osstring = osstring + "^" + Settings.getString("T153");
                        if (MathUtil.fonts[0].getTextWidth(Settings.getString("T154")) > rw) {
                            // T154 is broken once, just after its first '@', when it is too wide.
                            osstring = osstring + "^" + replaceChar(Settings.getString("T154"), '@', "@^", true);
                        } else {
                            osstring = osstring + "^" + Settings.getString("T154");
                        }
                        osstring = osstring + "^" + Settings.getString("T67");
                        osstring = osstring + "^" + Settings.getString("T68");
                        if (MathUtil.fonts[0].getTextWidth(Settings.getString("T69")) > rw) {
                            // T69 is broken at every space when it is too wide.
                            osstring = osstring + "^" + replaceChar(Settings.getString("T69"), ' ', "^", false);
                        } else {
                            osstring = osstring + "^" + Settings.getString("T69");
                        }
                        osstring = osstring + "^" + Settings.getString("T70");
                        osstring = osstring + " " + Settings.getString("T71");
                        msg2 = osstring;
                    }
                    break;
                default:
                    break;
                }
                // The list draws Menu.visibleCount lines starting at Menu.scrollIndex, 25 pixels
                // apart from Menu.listY. Arrow tiles 27 and 22 of sheet 2 mark hidden lines above
                // and below.
                if (MathUtil.screenType == 4) {
                    int yy = Menu.listY;
                    for (int t = 0; t < Menu.visibleCount; ++t) {
                        MathUtil.fonts[0].drawText(g, (String) Menu.lines.elementAt(t + Menu.scrollIndex), 25, yy, 20);
                        yy += 25;
                    }
                    if (Menu.hasScrollBar) {
                        if (Menu.scrollIndex > 0) {
                            drawTile(g, 2, 27, (GameCanvas.designWidth >> 1) - 15, Menu.listY - 25);
                        }
                        if (Menu.scrollIndex + Menu.visibleCount < Menu.lines.size()) {
                            drawTile(g, 2, 22, (GameCanvas.designWidth >> 1) - 15, yy);
                        }
                    }
                } else if (MathUtil.screenType == 12 && Menu.errorCode == 0) {
                    // Score rows show rank (when positive) at countX, label at labelX and score
                    // (when positive) at scoreX, 25 pixels apart from Menu.rowY; rows flagged
                    // visible get a filled background bar first.
                    final int cx = Menu.scoreX;
                    final int lx = Menu.labelX;
                    final int kx = Menu.countX;
                    int y2 = Menu.rowY;
                    for (int t = 0; t < Menu.rowCount; ++t) {
                        if (((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).visible) {
                            g.setColor(18848);
                            g.fillRect(25, y2, GameCanvas.designWidth - 50, 25);
                        }
                        if (((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).rank > 0) {
                            MathUtil.fonts[0].drawText(g, "" + ((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).rank, kx, y2, 24);
                        }
                        MathUtil.fonts[0].drawText(g, ((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).label, lx, y2, 20);
                        if (((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).score > 0) {
                            MathUtil.fonts[0].drawText(g, "" + ((ShareTarget) Menu.rows.elementAt(t + Menu.rowScroll)).score, cx, y2, 24);
                        }
                        y2 += 25;
                    }
                    // Arrow tiles appear only when Menu.hasMoreRows is set: the up arrow while
                    // rows are scrolled off the top, and the down arrow while more rows follow the
                    // last one shown.
                    if (Menu.hasMoreRows) {
                        if (Menu.rowScroll > 0) {
                            drawTile(g, 2, 27, (GameCanvas.designWidth >> 1) - 15, Menu.rowY - 25);
                        }
                        if (Menu.rowScroll + Menu.rowCount < Menu.rows.size()) {
                            drawTile(g, 2, 22, (GameCanvas.designWidth >> 1) - 15, y2);
                        }
                    }
                } else if (MathUtil.screenType == 13) {
                    drawWrappedText(g, msg2, type, GameCanvas.designWidth >> 1, y, kind, GameCanvas.designWidth - 50, -3);
                } else {
                    drawWrappedText(g, msg2, type, GameCanvas.designWidth >> 1, y, kind, 455, MathUtil.fonts[type].getLineHeight() >> 1);
                }
            }
        }
    }

    /**
     * Replaces ch with s, only the first time when once is set and everywhere otherwise. Each pass
     * searches the result again from its start, so with once false s must not contain ch.
     */
    private static String replaceChar(final String osstring,
            final char ch,
            final String s,
            final boolean once) {
        int bbr2;
        String r = osstring;
        for (bbr2 = osstring.indexOf(ch); bbr2 != -1; bbr2 = r.indexOf(ch)) {
            r = r.substring(0, bbr2) + s + r.substring(bbr2 + 1);
            if (once) {
                break;
            }
        }
        return r;
    }

    /**
     * Shows one 35-pixel square from the strip MathUtil.bottomImage in the bottom-left corner, by
     * clipping to that square and sliding the image left by off. Condition 0 selects column 0 and
     * any other value column 70; focus row 9101 adds 35, so condition 1 with that focus shows
     * image columns 105 to 139.
     */
    private static void drawCorner(final Graphics graphics,
            final int condition) {
        int off = condition == 0 ? 0 : 70;
        if (MathUtil.focusedRow == 9101) {
            off += 35;
        }
        graphics.setClip(0, GameCanvas.designHeight - 35, 35, 35);
        // Any failure in the draw, such as a missing image, is ignored; the full clip is still
        // restored afterwards.
        try {
            graphics.drawImage(MathUtil.bottomImage, 0 - off, GameCanvas.designHeight, Graphics.BOTTOM | Graphics.LEFT);
        } catch (final Throwable e) {
        }
        graphics.setClip(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
    }

    /**
     * Draws only part number layers of frame mode in group s2 and returns the next frame. Unlike
     * drawSpriteGroup, layers here is an index, not a count, so the frame must exist and have that
     * part.
     */
    public static int drawSpriteFrame(final Graphics g,
            final int s2,
            final int mode,
            final int x,
            final int y,
            final int layers) {
        int num = spriteGroups[s2].length;
        int modeValue = mode;
        if (modeValue >= num) {
            modeValue = 0;
        }
        final int k = layers;
        drawTile(g, spriteGroups[s2][modeValue][k].sheet, spriteGroups[s2][modeValue][k].tile,
                x + spriteGroups[s2][modeValue][k].x, y + spriteGroups[s2][modeValue][k].y);
        if (--num > modeValue) {
            ++modeValue;
        } else {
            modeValue = 0;
        }
        return modeValue;
    }

    /**
     * Draws every part of one frame of spriteGroups[10] except part ex0, and returns the next
     * frame index. An ex0 of -1 draws all parts.
     */
    public static int drawSpriteFrameExcept(final Graphics g,
            final int s2,
            final int mode,
            final int x,
            final int y,
            final int ex0) {
        int num = spriteGroups[10].length;
        int modeValue = mode;
        if (modeValue >= num) {
            modeValue = 0;
        }
        final int count = spriteGroups[10][modeValue] == null ? 0 : spriteGroups[10][modeValue].length;
        for (int k = 0; k < count; ++k) {
            final int kind = spriteGroups[10][modeValue][k].sheet;
            final int amount = spriteGroups[10][modeValue][k].tile;
            final int gapX = x + spriteGroups[10][modeValue][k].x;
            final int gapY = y + spriteGroups[10][modeValue][k].y;
            if (k != ex0) {
                drawTile(g, kind, amount, gapX, gapY);
            }
        }
        if (--num > modeValue) {
            ++modeValue;
        } else {
            modeValue = 0;
        }
        return modeValue;
    }

    /**
     * Returns false when this device already holds the confirmed record, when the value under key
     * decodes to the confirmed value, or when any failure occurs before the table lookup;
     * otherwise true. As side effects it stores the server path segment in License.tagA and the
     * device fingerprint in License.tagB, which syncLicense later reads.
     */
    static boolean verifyRecord(final Hashtable t,
            final String key,
            final int k) {
        byte[] rec;
        boolean x2;
        RecordStore rs = null;
        x2 = true;
        String value2 = null;
        try {
            License.tagA = readServerUrl();
            final String fingerprint = deviceFingerprint();
            License.tagB = fingerprint;
            // the store is named after the last 32 characters of the device fingerprint
            rs = RecordStore.openRecordStore(fingerprint.substring(Math.max(32, fingerprint.length()) - 32), true);
            if (rs.getNumRecords() != 0
                    && (rec = rs.getRecord(1)) != null
                    && new String(rec).equals(new String(Constants.okRecord))) {
                x2 = false;
            }
            value2 = (String) t.get(key);
            if ((value2 = new String(Settings.decodeBytes(value2, k, false))).equals(new String(Constants.okValue))) {
                x2 = false;
            }
        } catch (final Exception e) {
        } finally {
            // rs is null when opening failed; the resulting exception is swallowed here.
            try {
                rs.closeRecordStore();
            } catch (final Exception e) {
            }
        }
        if (value2 == null) {
            x2 = false;
        }
        return x2;
    }

    /**
     * Picks a random number no larger than a quarter of MathUtil.maxCounter, runs the record and
     * server checks, and returns it positive or negative, also storing it under the status key. It
     * needs verifyRecord to have run first, since it reads License.tagA and tagB.
     */
    static int syncLicense(final Hashtable t,
            final String key,
            final int k) {
        int user_nr = Math.min(Math.abs(GameScreen.randomNext()), MathUtil.maxCounter >> 2);
        RecordStore rs = null;
        HttpConnection hc = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            final String value = (String) t.get(key);
            new String(GameScreen.encodedL);
            // Every exit through the catch block stores the final number under the status key,
            // replacing any value put just before a throw. Branches that negate and then throw are
            // negated again there and end positive, for example 5 becomes -5 and then 5; a plain
            // throw ends negative.
            if (value != null) {
                user_nr = -user_nr;
                throw new Exception();
            }
            final String tag = License.tagB;
            rs = RecordStore.openRecordStore(tag.substring(Math.max(32, tag.length()) - 32), true);
            byte[] rec;
            // A new store is seeded with a first record; otherwise record 1 is read and compared
            // with the confirmed record.
            if (rs.getNumRecords() == 0) {
                rec = GameScreen.encodedF;
                rs.addRecord(rec, 0, rec.length);
            } else {
                rec = rs.getRecord(1);
                if (new String(rec).equals(new String(Constants.okRecord))) {
                    user_nr = -user_nr;
                    t.put(new String(Constants.statusKey), new StringBuffer().append("").append(user_nr).toString());
                    throw new Exception();
                }
            }
            final String url;
            if ((url = new String(Settings.decodeBytes(value, k, false))).equals(new String(Constants.okValue))) {
                user_nr = -user_nr;
                t.put(new String(Constants.statusKey), new StringBuffer().append("").append(user_nr).toString());
                throw new Exception();
            }
            if (License.tagA.equals("")) {
                throw new Exception();
            }
            // The expected reply is the checksum of product id, tagA and port id concatenated as
            // text; the first long of a 200 response must equal it.
            final long id_nr = Constants.checksum(new StringBuffer().append(Integer.parseInt(Settings.getString("PROD_ID")))
                    .append(License.tagA).append(Integer.parseInt(Settings.getString("PORT_ID"))).toString());
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod("POST");
            hc.setRequestProperty(new String(Constants.headerName), new String(Constants.headerValue));
            dos = hc.openDataOutputStream();
            // Request body: two zero bytes followed by tagA in modified UTF-8.
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeUTF(License.tagA);
            // A matching reply makes the result negative and marks record 1 confirmed; otherwise
            // record 1 is written back with its current bytes.
            if (hc.getResponseCode() == 200 && (dis = hc.openDataInputStream()).readLong() == id_nr) {
                user_nr = -user_nr;
                t.put(new String(Constants.statusKey), new StringBuffer().append("").append(user_nr).toString());
                rec = Constants.okRecord;
            }
            rs.setRecord(1, rec, 0, rec.length);
            // The application property decides which table entry receives the result. On the other
            // branch the entry holds digits cycling 0, 4, 8, 12, one per character of the
            // property: a length of 5 gives "048120".
            final String fl = ((MIDlet) gameMIDlet.instance).getAppProperty(new String(GameScreen.encodedG));
            if (fl.equals(new String(GameScreen.encodedC))) {
                t.put(new String(GameScreen.encodedB), new StringBuffer().append("").append(user_nr).toString());
            } else {
                final int len = fl.length();
                String st = "";
                for (int k2 = 0; k2 < len; k2++) {
                    st += "" + (k2 << 2 & 15);
                }
                t.put(new String(GameScreen.encodedF), st);
            }
        } catch (final Exception e) {
            user_nr = -user_nr;
            t.put(new String(Constants.statusKey), new StringBuffer().append("").append(user_nr).toString());
        } finally {
            // Each resource is closed in its own try, so a null or failing one does not stop the
            // others from closing.
            try {
                rs.closeRecordStore();
            } catch (final Exception e2) {
            }
            try {
                hc.close();
            } catch (final Exception e2) {
            }
            try {
                dis.close();
            } catch (final Exception e3) {
            }
            try {
                dos.close();
            } catch (final Exception e) {
            }
        }
        return user_nr;
    }

    /**
     * Builds a device-specific number from the platform property and the metrics of three system
     * fonts, returned as decimal text. It uses large plain, medium bold and small plain fonts
     * (sizes 16, 0 and 8, style 1 for the middle one).
     */
    private static String deviceFingerprint() {
        String fl, sysproperties;
        try {
            fl = ((sysproperties = System.getProperty("microedition.platform")) != null) ? sysproperties : "";
            final int[] sizes = { 16, 0, 8 };
            for (int i = 0; i < sizes.length; i++) {
                Font fnts;
                if ((fnts = Font.getFont(0, i == 1 ? 1 : 0, sizes[i])) != null) {
                    // Each font adds the width of the text built so far, then its height and
                    // baseline, so each step depends on every step before it.
                    fl += fnts.stringWidth(fl) + new Integer(fnts.getHeight()).toString()
                            + new Integer(fnts.getBaselinePosition()).toString();
                }
            }
        } catch (final Exception e) {
            // Any failure fixes the input to "error", so all failing devices share one
            // fingerprint.
            fl = "error";
        }
        return "" + Constants.checksum(fl);
    }

    /**
     * Returns the path segment between the last two slashes of an application property, when that
     * property starts with the expected prefix. For "p/one/two/three" it gives "two". A missing
     * prefix or any exception gives the empty string.
     */
    private static String readServerUrl() {
        String proc = "";
        final String mark2 = new String(GameScreen.encodedL);
        try {
            final String s4;
            if ((s4 = ((MIDlet) gameMIDlet.instance).getAppProperty(new String(GameScreen.encodedH))).startsWith(mark2)) {
                // take the path segment between the last two slashes
                final int i2 = s4.lastIndexOf('/');
                proc = s4.substring(s4.lastIndexOf('/', i2 - 1) + 1, i2);
            }
        } catch (final Exception e) {
        }
        return proc;
    }
}
