import org.xmlpull.v1.XmlPullParser;

/** Position of an XML parser, for PositionedException. */
public final class ParsePosition {
    private final XmlPullParser parser;

    public ParsePosition(XmlPullParser parser) {
        this.parser = parser;
    }

    public final String getPositionDescription() {
        return parser.getPositionDescription();
    }
}
