import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One news entry as the news service sends it, plus its read flag. */
public final class NewsItem {
    public int id;
    public boolean read;
    public String title;
    public String fallbackTitle;
    public String text;
    public String url;
    /** Image URL and its cache key. */
    public String imagePath;
    public String imageActivePath;
    public String buyLabel;
    public String buyLink;
    public String demoLabel;
    public String demoLink;
    /** Icon URLs and cache keys with '#' for the icon number 1..iconCount. */
    public String iconPath;
    public String iconActivePath;
    public int iconCount;

    /** An item counts (and is stored) when it has an id and something to show. */
    public final boolean isValid() {
        // Items built by NewsLoader always have a fallbackTitle, so for them only id > 0 decides.
        return id > 0 && (title != null || fallbackTitle != null);
    }

    /** True when the item has a page of its own (buy or demo button). */
    public final boolean hasPage() {
        // Labels read back from storage are "" rather than null, hence the length checks.
        return (buyLabel != null && buyLabel.length() > 0) || (demoLabel != null && demoLabel.length() > 0);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeBoolean(read);
        String[] s = strings();
        for (int i = 0; i < s.length; i++) {
            // Nulls are stored as "", so read gives "" where a field was null.
            out.writeUTF(s[i] == null ? "" : s[i]);
        }
        out.writeInt(iconCount);
    }

    public static NewsItem read(DataInputStream in) throws IOException {
        NewsItem item = new NewsItem();
        item.id = in.readInt();
        item.read = in.readBoolean();
        // There are 13 strings: the 12 fields plus the trailing "" from strings(), which is read
        // and discarded. This count and the order must match write.
        String[] s = new String[13];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }
        item.title = s[0];
        item.fallbackTitle = s[1];
        item.text = s[2];
        item.url = s[3];
        item.imagePath = s[4];
        item.imageActivePath = s[5];
        item.buyLabel = s[6];
        item.buyLink = s[7];
        item.demoLabel = s[8];
        item.demoLink = s[9];
        item.iconPath = s[10];
        item.iconActivePath = s[11];
        // iconCount follows the strings in the stored layout.
        item.iconCount = in.readInt();
        return item;
    }

    /**
     * The order of this array is the stored layout; read assigns s[0]..s[11] in the same order.
     */
    private String[] strings() {
        return new String[] { title, fallbackTitle, text, url, imagePath, imageActivePath, buyLabel, buyLink,
                demoLabel, demoLink, iconPath, iconActivePath, "" };
    }
}
