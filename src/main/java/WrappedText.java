/*
 * Draws text inside a rectangle as lines wrapped to the box's pixel width with a BitmapFont. The
 * lines are computed on the first paint and kept; when they overflow the box they are cut to the
 * lines that fit with an ellipsis, which changes the cached list for later paints. Alignment bits
 * choose vertical and horizontal placement, and static helpers measure wrapped height, find the
 * longest line, test points against rectangles and read streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WrappedText
    implements Paintable
{

    private Vector lines;
    private String text;
    private BitmapFont font;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int width;
    private int height;
    private int alignment;
    private int cachedHeight;

    public static int measureTextHeight(String s, BitmapFont gamefont, int i)
    {
        return gamefont.getLineHeight() * wrapLines(s, gamefont, i).size();
    }

    private static Vector wrapLines(String s, BitmapFont gamefont, int i)
    {
        Vector vector = new Vector();
        String s1 = s;
        while(true)
        {
            String s2 = "";
            int j = 0;
            // Characters are added while the line is still narrower than i, so the character that
            // reaches the width is included; a newline ends the line without being added.
            for(; gamefont.getTextWidth(s2) < i && s1.length() > j && s1.charAt(j) != '\n'; j++)
                s2 = (new StringBuffer()).append(s2).append(s1.charAt(j)).toString();

            // on overflow, step back to the last space or newline
            if(s1.length() > j && j > 4)
            {
                // Back up to a space or newline; with none found the whole chunk is kept. Lines of
                // four characters or fewer are never backed up.
                for(; s1.charAt(j) != ' ' && s1.charAt(j) != '\n' && j != 0; j--);
                if(j == 0)
                    j = s2.length();
            }
            // Only a newline at the break is consumed, e.g. "ab\ncd" gives "ab" then "cd"; text
            // ending in a newline adds a final empty line.
            vector.addElement(s2.substring(0, j));
            if(s1.length() == j)
                return vector;
            if(s1.charAt(j) == '\n')
                j++;
            s1 = s1.substring(j);
        }
    }

    public final void paint(Graphics g)
    {
        if(lines == null)
            lines = wrapLines(text, font, width);
        int i = lines.size();
        int textHeight = i * font.getLineHeight();
        // Example: 6 lines of 12 pixels in a 50-pixel box keep 50 / 12 = 4 lines, and the fourth
        // has its last three characters replaced by "...". A single line is never cut.
        if(textHeight > height && i > 1)
        {
            // keep only the lines that fit and end the last one with an ellipsis
            textHeight = height;
            i = Math.max(1, height / font.getLineHeight());
            lines.setSize(i);
            String s = (String)lines.elementAt(i - 1);
            if(s.length() > 3)
                s = (new StringBuffer()).append(s.substring(0, s.length() - 3)).append("...").toString();
            lines.removeElementAt(i - 1);
            lines.addElement(s);
        }
        int j = top;
        // Bit 8 keeps the top; otherwise bit 16 aligns to the bottom and bit 64 centres, and with
        // none set the text starts at top.
        if((alignment & 8) != 8)
            if((alignment & 0x10) == 16)
                j = bottom - textHeight;
            else
            if((alignment & 0x40) == 64)
                j = top + (height - textHeight) / 2;
        for(int k = 0; k < i; k++)
        {
            String s1 = (String)lines.elementAt(k);
            int l = left;
            // Horizontally, bit 2 keeps the left edge; otherwise bit 4 right-aligns and bit 32
            // centres each line by its own width.
            if((alignment & 2) != 2)
                if((alignment & 4) == 4)
                    l = right - font.getTextWidth(s1);
                else
                if((alignment & 0x20) == 32)
                    l = left + (right - left - font.getTextWidth(s1)) / 2;
            font.drawText(g, s1, l, j + k * font.getLineHeight(), 0);
        }

    }

    public WrappedText(String s, BitmapFont gamefont, int i, int j, int k, int l, int i1)
    {
        lines = null;
        cachedHeight = -1;
        text = s;
        font = gamefont;
        left = i;
        top = j;
        width = k;
        height = l;
        right = i + width;
        bottom = j + height;
        alignment = i1;
    }

    /**
     * Width and height are kept, so the cached lines stay valid.
     */
    public final void setPosition(int i, int j)
    {
        left = i;
        right = i + width;
        top = j;
        bottom = j + height;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getTextHeight()
    {
        // -1 marks the height as not yet measured.
        if(cachedHeight == -1)
            cachedHeight = measureTextHeight(text, font, width);
        return cachedHeight;
    }

    public WrappedText()
    {
    }

    /**
     * Longest is by character count, not pixels; on a tie the earlier line wins, and text without
     * a newline is returned as is.
     */
    public static String longestLine(String s)
    {
        boolean flag = false;
        if(s.indexOf("\n") != -1)
            flag = true;
        if(!flag)
            return s;
        String s2 = "";
        String s3 = "";
        int i = 0;
        int j = 0;
        for(int k = 0; k < s.length(); k++)
            if(s.charAt(k) == '\n')
            {
                if(j > i)
                {
                    i = j;
                    s2 = s3;
                }
                j = 0;
                s3 = "";
            } else
            {
                s3 = (new StringBuffer()).append(s3).append(s.charAt(k)).toString();
                j++;
            }

        if(j > i)
            s2 = s3;
        return s2;
    }

    /**
     * Bounds are half-open: with k 10 and i1 5, x from 10 to 14 is inside and 15 is not.
     */
    public static boolean isInRect(int i, int j, int k, int l, int i1, int j1)
    {
        if(i >= k && j >= l && i < k + i1 && j < l + j1)
            return true;
        else
            return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; closing the stream is left to the caller.
     */
    public static byte[] readStream(InputStream inputstream)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = new byte[1024];
        int i;
        while((i = inputstream.read(abyte0)) != -1) 
            bytearrayoutputstream.write(abyte0, 0, i);
        return bytearrayoutputstream.toByteArray();
    }

    public static InputStream openResource(String s)
    {
        return GameThread.instance.getClass().getResourceAsStream(s);
    }
}
