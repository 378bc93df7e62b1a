import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * "Send to a friend": passes the friend's phone number to the service at the share menu's check
 * URL, which sends the invitation.
 */
public final class CodeValidator {
    /**
     * Requests url with the number added as the "phone" parameter; true when the service answers
     * 200, false on any other answer or error.
     */
    public static boolean check(String phone, String url) {
        HttpConnection hc = null;
        InputStream in = null;
        try {
            StringBuffer request = new StringBuffer(url);
            request.append(url.indexOf('?') == -1 ? '?' : '&').append("phone=");
            for (int i = 0; i < phone.length(); i++) {
                char ch = phone.charAt(i);
                if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
                    request.append(ch);
                } else {
                    request.append('%').append("0123456789ABCDEF".charAt(ch >> 4 & 15)).append("0123456789ABCDEF".charAt(ch & 15));
                }
            }
            hc = (HttpConnection) Connector.open(request.toString());
            hc.setRequestMethod(HttpConnection.GET);
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }
            in = hc.openInputStream();
            while (in.read() != -1) {
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                hc.close();
            } catch (Exception e) {
            }
        }
    }
}
