/*
 * Downloads the news answer with an HTTP GET, parses it with a kXML pull parser into NewsItem
 * objects, and passes the whole vector to GameThread.engine.addNews. load catches every exception
 * and only logs it, so a failed download or parse hands nothing to the engine. parse requires
 * strict element order: one news root holding only item children.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the news service's answer and hands the parsed items to the updater. The answer is
 * <pre>
 * &lt;news&gt;&lt;item id="7" title=".." url=".." image=".." buy_label=".." buy_link=".."
 *   demo_label=".." demo_link=".." icon="..#.png" icons="2"&gt;text&lt;/item&gt;...&lt;/news&gt;
 * </pre>
 * items oldest first. Any error leaves the stored news as they are.
 */
public final class NewsLoader {

    public static void load(String url, boolean initialSync) {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            // The third argument asks the connection to throw on timeout rather than wait without
            // limit.
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            conn.setRequestMethod(HttpConnection.GET);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                // A non-200 status becomes an exception, so the catch below logs it with the URL
                // and addNews is skipped.
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            in = conn.openInputStream();
            Vector items = parse(in);
            GameThread.instance.logMessage("NewsLoader: " + items.size() + " items" + (initialSync ? " (initial)" : ""));
            // Reached only after the whole answer parsed, so a partial list never reaches the
            // engine.
            GameThread.engine.addNews(items);
        } catch (Exception e) {
            GameThread.instance.logMessage("NewsLoader::load " + url + ": " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Parses a news answer; a malformed one throws PositionedException. */
    public static Vector parse(InputStream in) throws PositionedException {
        KXmlParser parser = new KXmlParser();
        Vector items = new Vector();
        try {
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "news");
            // nextTag skips whitespace and returns END_TAG at the closing news tag, which ends the
            // loop; stray text between items makes it throw.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "item");
                NewsItem item = new NewsItem();
                // A missing or non-numeric id throws NumberFormatException, which the catch below
                // rewraps.
                item.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                // Always set, e.g. id 7 gives "News 7", so any item with a positive id passes
                // NewsItem.isValid.
                item.fallbackTitle = "News " + item.id;
                item.title = parser.getAttributeValue(null, "title");
                if (item.title == null) {
                    item.title = item.fallbackTitle;
                }
                item.url = parser.getAttributeValue(null, "url");
                item.imagePath = parser.getAttributeValue(null, "image");
                // Cache keys come from the id: id 7 gives "nimg7" here and "nico7_#" below, with
                // '#' standing for the icon number.
                item.imageActivePath = "nimg" + item.id;
                item.buyLabel = parser.getAttributeValue(null, "buy_label");
                item.buyLink = parser.getAttributeValue(null, "buy_link");
                item.demoLabel = parser.getAttributeValue(null, "demo_label");
                item.demoLink = parser.getAttributeValue(null, "demo_link");
                item.iconPath = parser.getAttributeValue(null, "icon");
                item.iconActivePath = "nico" + item.id + "_#";
                String icons = parser.getAttributeValue(null, "icons");
                item.iconCount = icons == null ? 0 : Integer.parseInt(icons);
                // nextText leaves the parser on the item's END_TAG, which the next line checks;
                // nested elements make it throw.
                item.text = parser.nextText();
                parser.require(XmlPullParser.END_TAG, null, "item");
                items.addElement(item);
            }
            parser.require(XmlPullParser.END_TAG, null, "news");
        } catch (Exception e) {
            throw new PositionedException("malformed news answer", parser, e);
        }
        return items;
    }
}
