/*
 * Draws and measures text either with a bitmap font cut from a PNG strip or with a MIDP system
 * font, switching between them through the shared MathUtil.useImageFont flag. load reads the strip
 * image and its .dat glyph table (characters, widths and spacing values) for each page. drawText
 * and getTextWidth look up each character in the pages in order and sum glyph widths, or defer to
 * the system font's own metrics. When the ILANG setting is 9 or more, SceneRenderer.isValidCode
 * decides per string whether the image font may be used, and both drawing and measuring put the
 * flag back afterwards.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font loaded from image pages with glyph metadata, plus a fallback
 * system font. Handles measuring and drawing text with alignment.
 */
public final class BitmapFont {

    /**
     * Shadow and text colours are 0xRRGGBB values: black (0) for the outline and white (16777215)
     * for the text.
     */
    private static int shadowColor = 0;
    private static int textColor = 16777215;
    /**
     * Each of these per-page arrays has one entry per font page, indexed by the same page number.
     */
    private Image[] glyphImages;
    /**
     * For each page, entry j is the x position of glyph j inside the strip image, and the extra
     * last entry is the strip's total glyph width.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    private String[] glyphChars;
    private int letterSpacing = 0;
    private int pageCount = 0;
    /**
     * spaceWidth, letterSpacing and baselineOffset keep these defaults until load reads them from
     * a .dat file.
     */
    private int spaceWidth = 2;
    public int baselineOffset = 2;
    /**
     * Stays null until createDefaultFont runs; callers then fall back to Font.getDefaultFont().
     */
    private static Font defaultFont = null;

    public static void createDefaultFont() {
        // MIDP constants: face 64 is FACE_PROPORTIONAL, style 1 is STYLE_BOLD and size 8 is
        // SIZE_SMALL.
        defaultFont = Font.getFont(64, 1, 8);
    }

    public final void load(String prefix) {
        if (MathUtil.useImageFont) {
            this.pageCount = 0;
            // Only one page is allocated, so only font_0.png and font_0.dat are read.
            int pages = 1;
            this.glyphChars = new String[pages];
            this.glyphImages = new Image[pages];
            this.glyphOffsets = new int[pages][];
            this.glyphWidths = new byte[pages][];
            for (int i = 0; i < this.glyphImages.length; i++) {
                try {
                    this.glyphImages[i] = Image.createImage(new StringBuffer().append(prefix).append("font_").append(i).append(".png").toString());
                    StringBuffer chars = new StringBuffer();
                    DataInputStream dis = new DataInputStream(ResourceTable.openResource(new StringBuffer().append(prefix).append("font_").append(i).append(".dat").toString()));
                    try {
                        // Masking with 255 makes the count 0 to 255; the three values that follow
                        // are read as signed bytes.
                        int numChars = dis.readByte() & 255;
                        this.letterSpacing = dis.readByte();
                        this.spaceWidth = dis.readByte();
                        this.baselineOffset = dis.readByte();
                        this.glyphOffsets[i] = new int[numChars + 1];
                        this.glyphWidths[i] = new byte[numChars + 1];
                        for (int j = 0; j < numChars; j++) {
                            chars.append(dis.readUTF());
                            this.glyphWidths[i][j] = dis.readByte();
                            // Offsets accumulate widths from 0; for widths 5 and 7 the offsets
                            // become 0, 5 and 12.
                            this.glyphOffsets[i][j + 1] = this.glyphOffsets[i][j] + this.glyphWidths[i][j];
                        }
                        dis.close();
                        // pageCount grows only after a page's table is read to the end, and the
                        // glyph lookups only search pages below pageCount.
                        this.pageCount++;
                    } catch (Exception e2) {
                    }
                    // Runs even when reading the table failed partway, so the page keeps whatever
                    // characters were read before the failure.
                    this.glyphChars[i] = chars.toString();
                } catch (Exception e3) {
                }
            }
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (g != null) {
            // Clips drawing to the design-sized area at GameCanvas.offsetX/offsetY, converted into
            // the current translated coordinates.
            g.setClip(GameCanvas.offsetX - g.getTranslateX(), GameCanvas.offsetY - g.getTranslateY(), GameCanvas.designWidth, GameCanvas.designHeight);
            int anchor2 = anchor;
            int y2 = y;
            int x2 = x;
            String text2 = text;
            Graphics g2 = g;
            BitmapFont font = this;
            // In languages 9 and up, the image font is switched on for this call only when the
            // text passes SceneRenderer.isValidCode.
            if (Settings.getInt("ILANG", 0) >= 9 && !MathUtil.useImageFont) {
                MathUtil.useImageFont = SceneRenderer.isValidCode(text2);
            }
            if (!MathUtil.useImageFont) {
                try {
                    // Anchor bits follow MIDP Graphics: 1 is HCENTER, 8 RIGHT, 64 BASELINE and 32
                    // BOTTOM. With the system font, BASELINE moves the text up by half the line
                    // height.
                    if ((anchor2 & 1) == 1) {
                        x2 -= font.getTextWidth(text2) >> 1;
                    }
                    if ((anchor2 & 8) == 8) {
                        x2 -= font.getTextWidth(text2);
                    }
                    if ((anchor2 & 64) == 64) {
                        y2 -= font.getLineHeight() >> 1;
                    }
                    if ((anchor2 & 32) == 32) {
                        y2 -= font.getLineHeight();
                    }
                    if (defaultFont != null) {
                        g2.setFont(defaultFont);
                    }
                    // Four one-pixel offset copies in the shadow colour outline the text before it
                    // is drawn on top in the text colour; 20 is TOP|LEFT.
                    g2.setColor(shadowColor);
                    g2.drawString(text2, x2 - 1, y2, 20);
                    g2.drawString(text2, x2, y2 - 1, 20);
                    g2.drawString(text2, x2 + 1, y2, 20);
                    g2.drawString(text2, x2, y2 + 1, 20);
                    int i = textColor;
                    g2.setColor(i);
                    g2.drawString(text2, x2, y2, 20);
                } catch (Exception e) {
                }
            } else if (MathUtil.useImageFont) {
                int oldClipX = g2.getClipX();
                int oldClipY = g2.getClipY();
                int oldClipW = g2.getClipWidth();
                int oldClipH = g2.getClipHeight();
                if ((anchor2 & 1) == 1) {
                    x2 -= font.getTextWidth(text2) >> 1;
                }
                if ((anchor2 & 8) == 8) {
                    x2 -= font.getTextWidth(text2);
                }
                if ((anchor2 & 64) == 64) {
                    // For the image font, BASELINE moves up by the strip height minus
                    // baselineOffset from the .dat file.
                    y2 -= font.getLineHeight() - font.baselineOffset;
                }
                if ((anchor2 & 32) == 32) {
                    y2 -= font.getLineHeight();
                }
                int x3 = x2;
                for (int j = 0; j < text2.length(); j++) {
                    if (text2.charAt(j) == ' ') {
                        x3 += font.spaceWidth;
                    } else if (text2.charAt(j) != '~' && text2.charAt(j) != '|') {
                        for (int i2 = 0; i2 < font.pageCount; i2++) {
                            int idx;
                            if ((idx = font.glyphChars[i2].indexOf(text2.charAt(j))) != -1) {
                                // Each glyph is drawn by clipping to its own width and drawing the
                                // whole strip shifted left by the glyph's offset, so only that
                                // glyph shows. The clip is restored before the next glyph.
                                g2.clipRect(x3, y2, font.glyphWidths[i2][idx], font.glyphImages[i2].getHeight());
                                g2.drawImage(font.glyphImages[i2], x3 - font.glyphOffsets[i2][idx], y2, 20);
                                g2.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                                x3 += font.glyphWidths[i2][idx] + font.letterSpacing;
                                break;
                            }
                        }
                    }
                }
            }
            // Resets the flag to the language default: image font below language 9, system font
            // from 9 up.
            MathUtil.useImageFont = Settings.getInt("ILANG", 0) < 9;
        }
    }

    public final int getLineHeight() {
        if (!MathUtil.useImageFont) {
            if (defaultFont != null) {
                return defaultFont.getHeight();
            }
            return Font.getDefaultFont().getHeight();
        }
        // The image-font line height is the height of page 0's strip.
        return this.glyphImages[0].getHeight();
    }

    public final int getTextWidth(String text) {
        int width;
        // A flag that drawText set for this text stays set, so the vertical anchoring that follows
        // measures with the same font.
        boolean held = MathUtil.useImageFont;
        if (Settings.getInt("ILANG", 0) >= 9 && !MathUtil.useImageFont) {
            MathUtil.useImageFont = SceneRenderer.isValidCode(text);
        }
        if (!MathUtil.useImageFont) {
            if (defaultFont != null) {
                width = defaultFont.stringWidth(text);
            } else {
                width = Font.getDefaultFont().stringWidth(text);
            }
            // Restores the flag it was called with, or else the language default, so a code check
            // for one string does not carry over.
            MathUtil.useImageFont = held || Settings.getInt("ILANG", 0) < 9;
            return width;
        } else if (MathUtil.useImageFont) {
            int width2 = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    width2 += this.spaceWidth;
                } else if (text.charAt(i) != '~' && text.charAt(i) != '|') {
                    for (int j = 0; j < this.pageCount; j++) {
                        int idx;
                        if ((idx = this.glyphChars[j].indexOf(text.charAt(i))) != -1) {
                            // Adds letterSpacing after every glyph, including the last. '~', '|'
                            // and characters found on no page add nothing. With glyph widths 5 and
                            // 6, spacing 1 and space 2, "a b" measures 5+1+2+6+1 = 15.
                            width2 += this.glyphWidths[j][idx] + this.letterSpacing;
                            break;
                        }
                    }
                }
            }
            MathUtil.useImageFont = held || Settings.getInt("ILANG", 0) < 9;
            return width2;
        } else {
            MathUtil.useImageFont = held || Settings.getInt("ILANG", 0) < 9;
            return 0;
        }
    }
}
