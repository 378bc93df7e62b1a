import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds every frame of one sprite file as a decoded Image, rebuilding each frame as an indexed PNG
 * from its stored palette, transparency and image data so palettes can be recolored later.
 */
public final class SpriteSheet {

    // 1. Sprite Data (Arrays)
    public Image[] images;      // The decoded frames
    private byte[] paletteIndexes;       // Palette index of each frame (negative: no palette)
    private short[] widths;     // Image width of each frame
    private short[] heights;    // Image height of each frame
    private byte[][] palettes;  // Raw palette data (palette swapping)
    private byte[][] paletteCache; // Palette data used when building images (recolored by adjustHue)
    private byte[][] alphaData; // Alpha channel data
    private int imageCount;     // Number of images in the sheet
    private byte[] frameData;   // Buffer for the image data of the frame being built
    private byte[][] imageData; // Image data of each frame, kept to rebuild the frames after adjustHue

    // 2. PNG Headers/Footers (Used for constructing the PNG file on the fly)
    private static final byte[] pngHeader = { -119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,13,0,0,0,13,8,3,0,0,0,0,0,0,0 };
    /**
     * IEND chunk with zero length, its tag and its fixed CRC, appended unchanged to every built
     * PNG.
     */
    private static final byte[] pngFooter = { 0,0,0,0,73,69,78,68,-82,66,96,-126 };

    // 3. Running total of pixels over all loaded sheets
    private static int totalPixels = 0; 

    // Fixed point constants for math
    private static final int half = divFixed( 1 << 16, 2 << 16 );
    /**
     * All these constants are 16.16 fixed point, so one is 65536 and third is 65536 / 3 = 21845.
     */
    private static final int third = divFixed( 1 << 16, 3 << 16 );
    private static final int sixth = divFixed( 1 << 16, 6 << 16 );
    private static final int twoThirds = divFixed( 2 << 16, 3 << 16 );
    private static final int one = 1 << 16;
    private static final int two = 2 << 16;
    private static final int six = 6 << 16;
    private static final int sixty = 60 << 16;
    private static final int oneTwenty = 120 << 16;
    private static final int twoForty = 240 << 16;
    private static final int threeSixty = 360 << 16;

    // CRC Table (for PNG generation)
    private static int[] crcTable;
    /**
     * Tag bytes are fed into the CRC ahead of the palette bytes, as the PNG chunk CRC covers the
     * tag and the data.
     */
    private static final byte[] paletteTag = { 80, 76, 84, 69 }; // "PLTE" chunk tag

    /**
     * Reads palettes and image data from the stream and builds one PNG image per frame.
     */
    public SpriteSheet(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);

            // 1. Check magic header
            if (dis.readInt() != 0x4847494D) {
                // On a bad magic or version the constructor returns early, leaving images and the
                // other arrays null.
                return; // Invalid file
            }

            // 2. Check File Version (Must be 9)
            byte[] header2 = new byte[4];
            // Only the fourth byte is checked for the version; read may return fewer than four
            // bytes without failing.
            dis.read(header2);
            if (header2[3] != 9) {
                return; 
            }

            // 3. Read Palettes
            int paletteCount = readPackedInt(dis);
            // alphaData is indexed by palette, the same as palettes; an entry stays null when its
            // alpha size is zero.
            this.palettes = new byte[paletteCount][];
            this.alphaData = new byte[paletteCount][];
            
            for (int i = 0; i < paletteCount; i++) {
                // Read Color Table
                int paletteSize = readPackedInt(dis);
                this.palettes[i] = new byte[paletteSize];
                // Each stored palette ends with the four CRC bytes of its PLTE chunk, so its
                // colour data is length - 4 bytes.
                dis.readFully(this.palettes[i]);
                
                // Read Alpha Table (if exists)
                int alphaSize = readPackedInt(dis);
                if (alphaSize > 0) {
                    this.alphaData[i] = new byte[alphaSize];
                    dis.readFully(this.alphaData[i]);
                }
            }

            // 4. Read Metadata (Flags, Widths, Heights)
            this.imageCount = readPackedInt(dis);
            this.images = new Image[imageCount];
            this.paletteIndexes = new byte[imageCount];
            this.widths = new short[imageCount];
            this.heights = new short[imageCount];
            
            // One flag byte per frame, read as a block before any width or height.
            dis.readFully(this.paletteIndexes);
            
            for (int i = 0; i < imageCount; i++) {
                this.widths[i] = (short) readPackedInt(dis);
                this.heights[i] = (short) readPackedInt(dis);
                // Width and height are read as packed ints and cut to short; the product is added
                // to a static total that grows over every sheet loaded.
                totalPixels += (widths[i] * heights[i]);
            }

            // 5. Read Images (Raw Data)
            // We start with paletteCache = palettes (original colors)
            paletteCache = palettes; 
            imageData = new byte[imageCount][];

            for (int i = 0; i < imageCount; i++) {
                int pngLength = readPackedInt(dis);
                // createPNG reads frameData, so it must be filled before the call; the stored
                // length includes a trailing four byte CRC.
                frameData = imageData[i] = new byte[pngLength];
                dis.readFully(frameData);
                
                // Construct PNG in memory
                images[i] = createPNG(i);
                frameData = null; // Free memory
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a PNG file in memory from the header, the frame's palette and alpha
     * chunks and its image data, and decodes it.
     */
    private Image createPNG(int index) {
        if (index < 0) {
            return null;
        }
        // A negative palette index marks a frame without a palette, which has no PLTE or tRNS chunk.
        int paletteIndex = paletteIndexes[index];
        // Size is 33 header bytes, then 8 bytes of length and tag for each of PLTE, tRNS and IDAT
        // plus their stored data, then 12 for IEND.
        byte[] png = new byte[33
                + (paletteIndex < 0 ? 0 : 8 + (paletteCache[paletteIndex] != null ? paletteCache[paletteIndex].length : 0))
                + (paletteIndex < 0 ? 0 : 8 + (alphaData[paletteIndex] != null ? alphaData[paletteIndex].length : 0))
                + (8 + frameData.length)
                + 12];
        System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);

        // IHDR: width, height and color type (3 = indexed, 6 = RGBA)
        png[18] = (byte) (widths[index] >> 8);
        png[19] = (byte) widths[index];
        png[22] = (byte) (heights[index] >> 8);
        png[23] = (byte) heights[index];
        // Colour type at offset 25 selects indexed colour when a palette is in use, otherwise
        // truecolour with alpha.
        png[25] = (byte) (paletteIndexes[index] >= 0 ? 3 : 6);

        // Computes the IHDR CRC over its tag and 13 data bytes and stores it big endian at offsets
        // 29 to 32.
        int headerCrc = computeCrc(png, 12, 17);
        png[29] = (byte) (headerCrc >>> 24);
        png[30] = (byte) (headerCrc >> 16);
        png[31] = (byte) (headerCrc >> 8);
        png[32] = (byte) headerCrc;

        int pos = 33;
        if (paletteIndexes[index] >= 0) {
            // PLTE chunk (the stored palette already ends with its CRC)
            if (paletteCache[paletteIndex] != null) {
                byte[] palette = paletteCache[paletteIndex];
                // Chunk length excludes the four CRC bytes that end the stored palette.
                png[33] = (byte) ((palette.length - 4) >>> 24);
                png[34] = (byte) ((palette.length - 4) >> 16);
                png[35] = (byte) ((palette.length - 4) >> 8);
                png[36] = (byte) (palette.length - 4);
                png[37] = 80;
                png[38] = 76;
                png[39] = 84;
                png[40] = 69;
                System.arraycopy(palette, 0, png, 41, palette.length);
                pos = 41 + palette.length;
            }
            // tRNS chunk
            if (alphaData[paletteIndex] != null) {
                byte[] alpha = alphaData[paletteIndex];
                // The stored alpha data also ends with its own CRC, so four is subtracted from the
                // length here as well.
                png[pos++] = (byte) ((alpha.length - 4) >>> 24);
                png[pos++] = (byte) ((alpha.length - 4) >> 16);
                png[pos++] = (byte) ((alpha.length - 4) >> 8);
                png[pos++] = (byte) (alpha.length - 4);
                png[pos++] = 116;
                png[pos++] = 82;
                png[pos++] = 78;
                png[pos++] = 83;
                System.arraycopy(alpha, 0, png, pos, alpha.length);
                pos += alpha.length;
            }
        }

        // IDAT chunk
        png[pos++] = (byte) ((frameData.length - 4) >>> 24);
        png[pos++] = (byte) ((frameData.length - 4) >> 16);
        png[pos++] = (byte) ((frameData.length - 4) >> 8);
        png[pos++] = (byte) (frameData.length - 4);
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        System.arraycopy(frameData, 0, png, pos, frameData.length);
        pos += frameData.length;

        // IEND chunk
        System.arraycopy(pngFooter, 0, png, pos, pngFooter.length);
        // Image.createImage decodes the built bytes; a malformed chunk makes it throw instead of
        // returning null.
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Adjusts the hue, saturation, and lightness of the palette.
     */
    final void adjustHue(int targetHue, int saturationFactor, int lightnessFactor, boolean forceHue) {
        paletteCache = new byte[palettes.length][];

        for (int p = 0; p < palettes.length; p++) {
            byte[] paletteData = palettes[p];
            // New palette is same size
            byte[] newPaletteData = new byte[paletteData.length];
            
            // Loop through palette (triplets of R, G, B)
            // Note: The last 4 bytes of each palette hold the CRC of its PLTE chunk
            int limit = paletteData.length - 4;
            
            // Steps through the RGB triplets, stopping before the trailing four CRC bytes.
            for (int i = 0; i < limit; i += 3) {
                // 1. Extract RGB and convert to Fixed Point (0.0 - 1.0)
                int r = (paletteData[i] & 0xFF) << 16;
                // Scales a 0 to 255 channel into 0.0 to 1.0 fixed point, for example 255 becomes
                // 65536.
                r = divFixed(r, 255 << 16);

                int g = (paletteData[i + 1] & 0xFF) << 16;
                g = divFixed(g, 255 << 16);

                int b = (paletteData[i + 2] & 0xFF) << 16;
                b = divFixed(b, 255 << 16);

                // 2. Calculate HSL (Hue, Saturation, Lightness)

                // Max/Min
                int max = r;
                if (r >= g && r >= b) max = r;
                if (g >= r && g >= b) max = g;
                if (b >= r && b >= g) max = b;
                
                int min = r;
                if (r <= g && r <= b) min = r;
                if (g <= r && g <= b) min = g;
                if (b <= r && b <= g) min = b;

                int hue = 0;
                int sat = 0;

                // Hue Calculation
                if (max == min) hue = 0;
                else if (max == r && g >= b) hue = mulFixed(sixty, divFixed(g - b, max - min));
                else if (max == r && g < b) hue = mulFixed(sixty, divFixed(g - b, max - min)) + threeSixty;
                else if (max == g) hue = mulFixed(sixty, divFixed(b - r, max - min)) + oneTwenty;
                else if (max == b) hue = mulFixed(sixty, divFixed(r - g, max - min)) + twoForty;

                // Lightness Calculation
                int light = max + min >> 1;

                // Saturation Calculation
                if (light == 0 || max == min) sat = 0;
                else if (light <= half) sat = divFixed(max - min, light << 1);
                else if (light > half) sat = divFixed(max - min, two - (light << 1));

                // 3. Apply Modifications

                // Set new Hue (Either shift it, or set it to target)
                int newHue = 0;
                int targetHueFixed = targetHue << 16;

                // Without forceHue the target is added as a shift; with it every colour gets the
                // same hue.
                if (!forceHue) newHue = hue + targetHueFixed;
                else newHue = targetHueFixed;

                // Normalize Hue (0-360)
                while (newHue < 0) newHue += threeSixty;
                while (newHue > threeSixty) newHue -= threeSixty;

                // Modify Lightness (percent)
                if (lightnessFactor < 0) light = light + (light * lightnessFactor / 100);
                else light = light + ((one - light) * lightnessFactor / 100);

                // Modify Saturation
                if (!forceHue) {
                    if (saturationFactor < 0) sat = sat + (sat * saturationFactor / 100);
                    else sat = sat + ((one - sat) * saturationFactor / 100);
                } else {
                    // sat + (one - sat) is always one, so the saturation becomes saturationFactor
                    // / 200, for example 100 gives 0.5.
                    sat = (sat + (one - sat)) * saturationFactor / 200;
                }

                // 4. Convert HSL back to RGB

                // Temporary values
                int tempRGB = 0;
                if (light < half) {
                    tempRGB = mulFixed(light, one + sat);
                } else {
                    tempRGB = (light + sat) - mulFixed(light, sat);
                }

                // temp2 is 2 * lightness - tempRGB, the lower bound used when building each
                // channel.
                int temp2 = mulFixed(two, light) - tempRGB;

                // Hue units (Convert 0-360 to 0.0-1.0)
                int h_unit = divFixed(newHue, threeSixty);

                // Calculate temporary RGB
                int tr = normalizeHue(h_unit + third);
                int tg = normalizeHue(h_unit);
                int tb = normalizeHue(h_unit - third);

                // Final RGB calculations
                byte[] rgb = new byte[3];
                // Multiplies by 255 and drops the 16 fraction bits to return each channel to the 0
                // to 255 range.
                rgb[0] = (byte) ((interpolate(tr, tempRGB, temp2) * 255 )>> 16);
                rgb[1] = (byte) ((interpolate(tg, tempRGB, temp2) * 255 )>> 16);
                rgb[2] = (byte) ((interpolate(tb, tempRGB, temp2) * 255 )>> 16);

                // Save to new palette
                newPaletteData[i] = rgb[0];
                newPaletteData[i + 1] = rgb[1];
                newPaletteData[i + 2] = rgb[2];
            }

            // 5. Rebuild PNG Palette Chunk (PLTE)
            // PNG Palette chunks require a valid CRC32 checksum
            
            int chunkDataOffset = limit; // Point to where we stopped writing triplets
            
            // Generate CRC Table if needed
            if (crcTable == null) {
                initCrcTable();
            }

            // Calculate CRC
            int crc = -1;
            int crcEnd = chunkDataOffset + 0;
            
            // The CRC covers the chunk tag followed by the palette bytes
            for (int i = -4; i < crcEnd; i++) {
                int byteToXor;
                if (i < 0) {
                    // Use Tag bytes ("PLTE")
                    byteToXor = paletteTag[i + 4];
                } else {
                    // Use Palette bytes
                    byteToXor = newPaletteData[i];
                }
                crc = (crc >>> 8) ^ crcTable[(crc ^ byteToXor) & 0xFF];
            }
            
            // Invert CRC
            crc = ~crc;

            // Write CRC into the end of the palette array
            newPaletteData[chunkDataOffset] = (byte) (crc >> 24);
            newPaletteData[chunkDataOffset + 1] = (byte) (crc >>> 16);
            newPaletteData[chunkDataOffset + 2] = (byte) (crc >>> 8);
            newPaletteData[chunkDataOffset + 3] = (byte) crc;

            // Save this modified palette
            paletteCache[p] = newPaletteData;
        }

        // Rebuilds every frame with the recolored palettes
        for (int i = 0; i < imageCount; i++) {
            frameData = imageData[i];
            images[i] = createPNG(i);
        }
        frameData = null;
    }

    // Helper to normalize 0.0-1.0 range
    private static int normalizeHue(int hue) {
        while (hue < 0) hue += one;
        while (hue > one) hue -= one;
        return hue;
    }

    // Helper for HSL to RGB logic
    private static int interpolate(int val, int a, int b) {
        // Piecewise channel value from the hue position: rising over the first sixth, flat up to a
        // half, falling up to two thirds, low afterwards.
        if (val < sixth) {
            return b + mulFixed(mulFixed(a - b, six), val);
        } else if (val >= sixth && val < half) {
            return a;
        } else if (val >= half && val < twoThirds) {
            return b + mulFixed(mulFixed(a - b, six), twoThirds - val);
        } else {
            return b;
        }
    }

    // Fixed point math helpers
    private static int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b) >> 16);
    }

    private static int divFixed(int a, int b) {
        // Shifts the dividend up by 32 and the result down by 16 to keep 16 fraction bits; a zero
        // divisor throws ArithmeticException.
        return (int) (((long) a << 32) / (long) b >> 16);
    }

    // --- Helper Methods ---

    private static int readPackedInt(DataInputStream dis) throws IOException {
        // Reads an integer where the sign bit indicates if more bytes follow
        int b = dis.readByte();
        // Low seven bits come first, and each following byte supplies the next seven bits;
        // readByte sign extends, so a single byte without bit 7 set is always 0 to 127.
        if ((b & 0x80) != 0) {
            b = (b & 0x7F) | (readPackedInt(dis) << 7);
        }
        return b;
    }

    private static final void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    // Standard reflected CRC-32 polynomial used for PNG chunks.
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // CRC of the IHDR chunk (tag and data, bytes 12 to 28) of a PNG header
    private static final int computeCrc(byte[] buf, int offset1, int offset2) {
        // The offset arguments are not used; the range is always bytes 12 to 28.
        if (crcTable == null) initCrcTable();
        int crc = 0xFFFFFFFF;
        
        for (int i = 12; i < 12 + 17; i++) {
             crc = (crc >>> 8) ^ crcTable[(crc ^ buf[i]) & 0xFF];
        }
        return ~crc;
    }
}
