/*
 * Exception whose message joins an optional message, the parser's position description and the
 * cause's text, and which keeps the cause so its trace prints after the header.
 */
import org.xmlpull.v1.XmlPullParser;

public final class PositionedException extends Exception {
    private Throwable cause;

    public PositionedException(String message, XmlPullParser position, Throwable cause) {
        super((message == null ? "" : message + " ") + (position == null ? "" : "(position:" + position.getPositionDescription() + ") ") + (cause == null ? "" : "caused by: " + cause));

        this.cause = cause;
    }

    public final void printStackTrace() {
        if(this.cause == null) {
            super.printStackTrace();
        } else {
            // Locking System.err keeps the header line and the nested trace together when other
            // threads print.
            synchronized(System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                this.cause.printStackTrace();
            }
        }

    }
}
