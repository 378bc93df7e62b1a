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
        // Uses '&' when url already has a query and '?' otherwise. The number is URL-encoded
        // before it is added.
        return Menu.fetch(url + (url.indexOf('?') == -1 ? '?' : '&') + "phone=" + ShareMenu.urlEncode(phone)) != null;
    }
}
