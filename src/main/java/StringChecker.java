/*
 * Keeps a text label and, when a parse message arrives, returns early if the label's text is null
 * or empty.
 */
import java.util.Hashtable;

final class StringChecker implements ParseListener {

    private final TextLabel source;

    StringChecker(TextLabel source) {
        this.source = source;
    }

    public final void handleMessage(Component context, Hashtable argv) {
        if(source.text == null) {
            return;
        }
        if(source.text.length() == 0) {
            return;
        }
    }
}
