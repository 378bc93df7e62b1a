import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * State of the online screens and the request that fills it from the game's server: the online
 * text list (screenType 4, lines) and the leaderboard (screenType 12, rows of rank, name and
 * score). errorCode is 0 after a good answer, else 1 (no connection), 2 (the server refused) or 3
 * (unreadable answer), shown as the text "er" + errorCode.
 */
public final class Menu {
    public static String serverUrl = "http://wap.studio.example/game/";

    public static int errorCode = 0;

    public static Vector lines = new Vector();
    public static int listY = 75;
    public static int visibleCount = 0;
    public static int scrollIndex = 0;
    public static boolean hasScrollBar = false;

    /** Leaderboard rows: rank, label = name, score, visible = the player's row. */
    public static Vector rows = new Vector();
    public static int rowY = 75;
    public static int rowCount = 0;
    public static int rowScroll = 0;
    public static boolean hasMoreRows = false;
    public static int countX = 90;
    public static int labelX = 105;
    public static int scoreX = 610;

    private static final int MAX_ROWS = 9;

    /**
     * Fetches the list (type 4) or the leaderboard (type 12); blocks, so call it off the UI
     * thread. The leaderboard request sends the total score and the share counters
     * (ProgressStore.buildSubmitUrl). Returns true when the answer was read.
     */
    public static boolean request(int type) {
        // Without a PROD_ID setting the game id sent is 0.
        int gameId = Settings.getInt("PROD_ID", 0);
        StringBuffer url = new StringBuffer(serverUrl);
        if (type == 12) {
            url.append("top?game_id=").append(gameId).append("&score=").append(MathUtil.totalScore);
            // Whatever buildSubmitUrl returns is appended unchanged after the score; a null adds
            // nothing.
            String stats = ProgressStore.buildSubmitUrl(gameId);
            if (stats != null) {
                url.append(stats);
            }
        } else {
            url.append("list?game_id=").append(gameId);
        }
        url.append("&lang=").append(Settings.language);
        // fetch sets errorCode back to 0 before it starts, so a code left by an earlier request
        // never carries over.
        String[] answer = fetch(url.toString());
        if (type == 12) {
            Vector table = new Vector();
            if (answer != null) {
                // each row reads "rank|name|score|own", own 1 marks the player's row
                try {
                    for (int i = 0; i < answer.length; i++) {
                        // Blank lines, such as one after a trailing newline, are skipped rather
                        // than parsed.
                        if (answer[i].length() == 0) {
                            continue;
                        }
                        String[] f = Settings.split(answer[i], '|');
                        // A row with fewer than three fields, or a non-numeric rank or score,
                        // throws. The catch below then drops the whole table, not only that row.
                        table.addElement(new ShareTarget(Integer.parseInt(f[0].trim()), f[1], Integer.parseInt(f[2].trim()), f.length > 3 && f[3].trim().equals("1")));
                    }
                } catch (Exception e) {
                    // A reply that was fetched but could not be parsed makes request return false.
                    errorCode = 3;
                    table = new Vector();
                }
            }
            // The count is zeroed before the vector is swapped. A paint running between these
            // steps then never uses a count larger than the vector it reads.
            rowScroll = 0;
            rowCount = 0;
            rows = table;
            rowCount = Math.min(table.size(), MAX_ROWS);
            hasMoreRows = table.size() > MAX_ROWS;
        } else {
            Vector text = new Vector();
            // When the fetch fails, the list shows the localized "er" + errorCode text instead,
            // split into lines at '^'.
            String[] shown = answer != null ? answer : Settings.split(Settings.getString("er" + errorCode), '^');
            for (int i = 0; i < shown.length; i++) {
                text.addElement(shown[i]);
            }
            scrollIndex = 0;
            visibleCount = 0;
            lines = text;
            visibleCount = Math.min(text.size(), MAX_ROWS);
            hasScrollBar = text.size() > MAX_ROWS;
        }
        return errorCode == 0;
    }

    /**
     * Scrolls the shown list or leaderboard by dir rows, kept within its length.
     */
    public static void scroll(int type, int dir) {
        if (type == 12) {
            // The offset is kept between 0 and size minus shown rows. For example, 12 rows with 9
            // shown allow 0..3. With fewer rows than fit, it stays 0.
            rowScroll = Math.max(0, Math.min(rowScroll + dir, rows.size() - rowCount));
        } else {
            scrollIndex = Math.max(0, Math.min(scrollIndex + dir, lines.size() - visibleCount));
        }
    }

    /**
     * Scrolls when (x, y) hits the up or down arrow that SceneRenderer.drawInfoScreen draws;
     * returns true on a hit.
     */
    public static boolean scrollAt(int type, int x, int y) {
        int top = type == 12 ? rowY : listY;
        int count = type == 12 ? rowCount : visibleCount;
        // Both arrows sit in a band 60 wide, centred on the design width.
        if (x < (GameCanvas.designWidth >> 1) - 30 || x > (GameCanvas.designWidth >> 1) + 30) {
            return false;
        }
        // The up arrow is the 30 px band just above the first row.
        if (y >= top - 30 && y < top) {
            scroll(type, -1);
            return true;
        }
        // Rows are 25 px high, so the down arrow starts below the last shown row. For example, top
        // 75 and 9 rows give y 300..329.
        if (y >= top + count * 25 && y < top + count * 25 + 30) {
            scroll(type, 1);
            return true;
        }
        return false;
    }

    /**
     * The lines of the answer, or null with errorCode set.
     */
    static String[] fetch(String url) {
        HttpConnection hc = null;
        InputStream in = null;
        errorCode = 0;
        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.GET);
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any status other than 200 counts as a refusal; no body is read.
                errorCode = 2;
                return null;
            }
            in = hc.openInputStream();
            return Settings.readLines(in);
        } catch (Exception e) {
            // Every exception here, including one while reading lines, is reported as no
            // connection (1).
            errorCode = 1;
            return null;
        } finally {
            // Each close has its own catch, so a failing or absent stream still lets the
            // connection close.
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
