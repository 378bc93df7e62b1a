/*
 * Shows share buttons over the current canvas, slides them in from below the screen, turns touches
 * into presses and opens a share link, a code-entry dialog or a close for the chosen button. Calls
 * go in order: configure and setTexts set the base URL and texts, buildShareUrl builds the link,
 * share picks ids and loads their images, and init lays the buttons out and starts the slide-in.
 * Each frame, onTouch records pointer events, update consumes them and moves the buttons, and
 * paintButtons draws them. All state is static, so there is a single menu, and release clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ShareMenu {
    private static String baseUrl = null;
    private static String shareUrl;
    private static String title;
    private static String lang;
    private static String checkUrl;
    private static String caption;
    private static String dialogText;
    private static String dialogHeader;
    private static String dialogFooter;
    private static String dialogAction;
    private static String dialogExtra;
    private static boolean enabled;
    private static boolean ready;
    private static boolean loaded;
    /**
     * Normal images at [0, n) and highlighted ones at [n, 2n), where n is shareIds.length; an
     * entry is null when its file failed to load.
     */
    public static Image[] images;
    /**
     * Ids of the loaded buttons in order; with the extra entry the last id is 255, the close
     * button.
     */
    public static int[] shareIds;
    /**
     * Button drawn highlighted, or -1; pressedIndex is the button under the press that started the
     * gesture, or -1.
     */
    private static int selectedIndex;
    private static int pressedIndex;
    private static MIDlet midlet;
    private static Canvas canvas;
    public static boolean hasHighlight;
    // per button: centerX, topY, id, width, height, targetX, targetY
    private static int[][] buttons;
    /**
     * 0 while idle and 1 while the buttons slide; update only reacts to touches while it is 0.
     */
    private static int animState;
    /**
     * Only mode 0, a vertical slide, is handled by startAnimation and update.
     */
    private static int animMode;
    private static boolean animForward;
    private static int animStep;
    private static int animIndex;
    private static int animDir;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean busy;
    /**
     * For each of the first three selection flags, its compacted slot number, or -1 when that flag
     * is '0'.
     */
    public static int[] slotIndex;
    public static int buttonGap;
    public static int[] buttonX;
    public static int[] buttonSize;
    private static char[] hexDigits;

    public static final void share(String selection, String imageDir, boolean flag) {
        if (!enabled) {
            return;
        }
        // Position k of the selection string selects id ids[k], so "10100" selects ids 1 and 3;
        // characters after the fifth are ignored.
        int[] ids = new int[]{1, 2, 3, 4, 5};
        int length = selection.length();
        Vector vector = new Vector();
        for (int idx = 0; idx < length && idx < ids.length; idx++) {
            if (selection.charAt(idx) == '1') {
                vector.addElement(new Integer(ids[idx]));
            }
        }
        // A non-empty checkUrl adds id 0, the code-entry button; checkUrl must be non-null, so
        // setTexts has to run first.
        if (!(checkUrl.equals(""))) {
            vector.addElement(new Integer(0));
        }
        int[] selected = new int[vector.size()];
        for (int idx = 0; idx < selected.length; idx++) {
            selected[idx] = ((Integer) vector.elementAt(idx)).intValue();
        }
        loadImages(selected, imageDir, true);
        // A missing image leaves buttons unset and loaded false: nothing to lay out.
        if (loaded) {
            layoutButtons(selection);
        }
    }

    private static void layoutButtons(String flags) {
        // Reads the first three flags, so the selection needs at least three characters; "101"
        // gives slots 0, -1, 1.
        int slot = 0;
        for (int i = 0; i < 3; i++) {
            if (flags.charAt(i) != '0') {
                slotIndex[i] = slot;
                slot++;
            } else {
                slotIndex[i] = -1;
            }
        }
        buttonSize[0] = buttons[0][3];
        buttonSize[1] = buttons[0][4];
        int screenW = GameCanvas.designWidth;
        // With the design width 640 and a first button 80 wide this gives 640 - 80 - 20 = 540.
        buttonGap = (screenW - buttonSize[0]) - (buttonSize[0] >> 2);
        int topOffset = 40;
        // For a button height of 60: 360 - 90 - 180 = 90, so gap is 22 and buttonX becomes 62, 144
        // and 226, spaced by height plus gap.
        int layoutY = GameCanvas.designHeight - 10 - 30 - 50 - (buttonSize[1] * 3);
        int gap = layoutY >> 2;
        buttonX[0] = gap + topOffset;
        buttonX[1] = buttonX[0] + buttonSize[1] + gap;
        buttonX[2] = buttonX[1] + buttonSize[1] + gap;
    }

    private static void loadImages(int[] ids, String basePath, boolean withExtra) {
        // Set first so that a null ids array counts as loaded; only a missing normal image clears
        // it below.
        loaded = true;
        if (ids == null) {
            return;
        }
        if (withExtra) {
            shareIds = new int[ids.length + 1];
            System.arraycopy(ids, 0, shareIds, 0, ids.length);
            // 255 marks the close button, which update and activate treat apart from the share
            // ids.
            shareIds[shareIds.length - 1] = 255;
        } else {
            shareIds = ids;
        }
        images = new Image[shareIds.length << 1];
        buttons = new int[shareIds.length][];
        for (int idx = 0; idx < shareIds.length; idx++) {
            // Each id loads "sn_<id>" and "sn_<id>_h" under basePath, trying .png and then .jpg.
            images[idx] = loadImage(basePath + "/sn_" + shareIds[idx]);
            images[idx + shareIds.length] = loadImage(basePath + "/sn_" + shareIds[idx] + "_h");
            // A missing highlight image is allowed, but a missing normal image disables the whole
            // menu and stops loading, leaving later rows null.
            if (images[idx] == null) {
                enabled = false;
                loaded = false;
                break;
            } else {
                // indexOf finds the first matching id, which is idx unless ids repeat; the row
                // starts at x 0, y 0 with the image size as width and height.
                buttons[idx] = new int[]{0, 0, shareIds[idx], images[indexOf(shareIds[idx], shareIds)].getWidth(), images[indexOf(shareIds[idx], shareIds)].getHeight(), 0, 0};
            }
        }
        // Checks the normal image of the last entry, the close button when withExtra added it.
        hasHighlight = (withExtra && images[shareIds.length - 1] != null) ? true : false;
    }

    public static final void setTexts(String lang, String checkUrl, String dialogHeader,
            String dialogFooter, String dialogAction, String dialogExtra,
            String caption, String dialogText) {
        // New texts mark the images as not loaded until share loads them again.
        loaded = false;
        ShareMenu.lang = lang;
        ShareMenu.checkUrl = checkUrl;
        ShareMenu.caption = caption;
        ShareMenu.dialogText = dialogText;
        ShareMenu.dialogHeader = dialogHeader;
        ShareMenu.dialogFooter = dialogFooter;
        ShareMenu.dialogAction = dialogAction;
        ShareMenu.dialogExtra = dialogExtra;
    }

    public static final void init(MIDlet midlet, String shareTitle) {
        urlEncode(shareTitle);
        ShareMenu.title = shareTitle;
        MIDlet parentMidlet = midlet;

        // share must have loaded the images first, otherwise init only stores the title.
        if (!loaded || images == null || buttons == null || shareIds == null) {
            return;
        }
        busy = false;
        ShareMenu.midlet = parentMidlet;
        if (ShareMenu.midlet != null) {
            // The current Displayable has to be a Canvas; its size drives the whole layout.
            canvas = (Canvas) Display.getDisplay(ShareMenu.midlet).getCurrent();
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            int totalWidth = 0;
            int totalHeight = 0;
            int maxW = 0;
            int maxH = 0;
            for (int i = 0; i < buttons.length; i++) {
                totalWidth += buttons[i][3];
                totalHeight += buttons[i][4];
                if (buttons[i][3] > maxW) {
                    maxW = buttons[i][3];
                }
                if (buttons[i][4] > maxH) {
                    maxH = buttons[i][4];
                }
            }
            // Landscape lays the buttons in a row centred vertically, portrait in a column centred
            // horizontally.
            if (canvasWidth >= canvasHeight) {
                // The gap starts as a quarter of the widest button and shrinks when the row would
                // not fit, possibly below zero so buttons overlap.
                int gap = maxW >> 2;
                if ((canvasWidth - (totalWidth + gap * (shareIds.length - 1))) >> 1 < 0) {
                    gap = (canvasWidth - totalWidth) / (shareIds.length - 1);
                }
                int centerY = canvasHeight >> 1;
                // On a 640×360 canvas with three buttons 80 wide: gap 20, total 280, startX 180,
                // so the centres are 220, 320 and 420, each with its top at y 180.
                int startX = (canvasWidth - (totalWidth + gap * (shareIds.length - 1))) >> 1;
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i][0] = startX + (buttons[i][3] >> 1);
                    buttons[i][1] = centerY;
                    startX += buttons[i][3] + gap;
                }
            } else {
                int gap = maxH >> 2;
                if ((canvasHeight - (totalHeight + gap * (shareIds.length - 1))) >> 1 < 0) {
                    gap = (canvasHeight - totalHeight) / (shareIds.length - 1);
                }
                int startY = (canvasHeight - (totalHeight + gap * (shareIds.length - 1))) >> 1;
                int centerX = canvasWidth >> 1;
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i][0] = centerX;
                    buttons[i][1] = startY + (buttons[i][4] >> 1);
                    startY += buttons[i][4] + gap;
                }
            }
            // The computed positions become the slide targets, and the buttons are moved below the
            // screen to start from there.
            startAnimation(0, true);
            selectedIndex = hasHighlight ? 0 : -1;
            pressedIndex = -1;
            ready = true;
        }
    }

    public static final void release(boolean forceFull) {
        // After a successful load and without forceFull the images and buttons are kept, so init
        // can show the menu again without reloading.
        if (!loaded || forceFull) {
            shareIds = null;
            images = null;
            buttons = null;
        }
        midlet = null;
        canvas = null;
        System.gc();
        MathUtil.sleep(0L);
        ready = false;
        busy = false;
    }

    public static final void configure(boolean enabled, String baseUrl, String unused) {
        ShareMenu.enabled = enabled;
        ShareMenu.baseUrl = baseUrl;
    }

    public static final void buildShareUrl(int index) {
        // For index 5 and lang "en" this appends "5&lang=en" to baseUrl; configure must set
        // baseUrl first.
        shareUrl = baseUrl + index + ((lang == null) ? "" : "&lang=" + lang);
    }

        /**
         * Returns 2 when the menu is not ready, 1 when the close button has finished, -1
         * otherwise, or whatever activate returns for a pressed button.
         */
        public static final int update() {
        if (!isReady()) {
            return 2;
        }
        int prevDrag = dragState;
        savedX = touchX;
        savedY = touchY;
        // touchState -1 and -2 mean the last event was already consumed; a new 0, 1 or 2 is copied
        // into dragState and then marked consumed, while a drag (2) stays pending.
        if (touchState == -1 || touchState == -2) {
            if (dragState == 0) {
                prevDragState = dragState;
            }
        } else {
            prevDragState = dragState;
            switch (touchState) {
                case 0:
                    dragState = 0;
                    break;
                case 1:
                    dragState = 1;
                    break;
                case 2:
                    dragState = 2;
                    break;
            }
            if (touchState == 0) {
                touchState = -1;
            }
            if (touchState == 1) {
                touchState = -2;
            }
        }
        if (animState == 0) {
            if (dragState == 1) {
                // Press: the button under the point becomes both highlighted and pressed.
                selectedIndex = pressedIndex = hitTest(savedX, savedY);
            } else if (dragState == 2) {
                selectedIndex = hitTest(savedX, savedY);
                // Dragging off the pressed button cancels the press, so a later release there does
                // nothing.
                if (selectedIndex != pressedIndex) {
                    pressedIndex = -1;
                }
            } else if (dragState == 0 && prevDragState != 0) {
                if (pressedIndex != -1 && hitTest(savedX, savedY) == pressedIndex) {
                    selectedIndex = -1;
                    if (buttons[pressedIndex][2] != 255) {
                        return activate();
                    }
                    // The close button first slides everything back down; the animation calls
                    // activate when it ends.
                    startAnimation(animMode, false);
                } else {
                    selectedIndex = -1;
                    pressedIndex = -1;
                }
            } else if (selectedIndex == pressedIndex && selectedIndex != -1) {
                if (buttons[pressedIndex][2] != 255) {
                    return activate();
                }
                startAnimation(animMode, false);
            }
        }
        hasTapped = false;
        hasScrolled = false;
        hasMoved = false;
        if (animState == 1) {
            switch (animMode) {
                default:
                    break;
                case 0:
                    // Both branches move every button by the same animStep per frame: animIndex is
                    // the last button going forward and 0 going back, and the step below clamps it
                    // there.
                    if (animDir > 0) {
                        for (int i = 0; i < animIndex + 1; i++) {
                            buttons[i][1] += animStep;
                            int[] btn = buttons[i];
                            // When moving forward, a button that passes its target is snapped to
                            // it; the first button, the highest target, arrives last and ends the
                            // animation. When moving backward, passing the off-screen target on the
                            // last button ends the animation and activates the press.
                            if (!animForward || (animStep <= 0 || btn[1] <= btn[6]) && (animStep >= 0 || btn[1] >= btn[6])) {
                                if (!animForward && ((animStep < 0 && btn[1] < btn[6]) || (animStep > 0 && btn[1] > btn[6]))) {
                                    if (i == animIndex) {
                                        animState = 0;
                                        canvas.repaint();
                                        return activate();
                                    }
                                }
                            } else {
                                btn[1] = btn[6];
                                if (i == 0) {
                                    animState = 0;
                                }
                            }
                        }
                    } else {
                        for (int i = buttons.length - 1; i >= animIndex; i--) {
                            buttons[i][1] += animStep;
                            int[] btn = buttons[i];
                            if (!animForward || (animStep <= 0 || btn[1] <= btn[6]) && (animStep >= 0 || btn[1] >= btn[6])) {
                                // Going back, each button that passes its off-screen target is
                                // held there; the loop ends with button 0, so reaching it ends the
                                // slide and runs activate.
                                if (!animForward && ((animStep < 0 && btn[1] < btn[6]) || (animStep > 0 && btn[1] > btn[6]))) {
                                    btn[1] = btn[6];
                                    if (i == 0) {
                                        animState = 0;
                                        canvas.repaint();
                                        return activate();
                                    }
                                }
                            } else {
                                // Going forward, a button that has risen past its target is
                                // snapped onto it; button 0, checked first, ends the animation.
                                btn[1] = btn[6];
                                if (i == 0) {
                                    animState = 0;
                                }
                            }
                        }
                    }
                    animIndex += animDir;
                    if (animIndex >= buttons.length) {
                        animIndex = buttons.length - 1;
                        break;
                    } else if (animIndex < 0) {
                        animIndex = 0;
                        break;
                    }
                    break;
            }
        }
        return -1;
    }

        private static final int activate() {
        // The close button closes the menu but keeps the loaded images, and 1 tells the caller it
        // is gone.
        if (pressedIndex != -1 && buttons[pressedIndex][2] == 255) {
            release(false);
            return 1;
        }
        String shareLink = null;
        if (indexOf(0, shareIds) != pressedIndex) {
            // The counter for the service id is raised before its link is built; ids without a
            // case leave shareLink null.
            ProgressStore.increment(buttons[pressedIndex][2]);
            switch (buttons[pressedIndex][2]) {
                default:
                    break;
                case 1:
                    // Links embed shareUrl, so buildShareUrl must have run; the URL is
                    // percent-encoded with urlEncode.
                    shareLink = "http://vkontakte.ru/share.php?url=" + urlEncode(shareUrl);
                    break;
                case 2:
                    shareLink = "http://m.facebook.com/sharer.php?u=" + urlEncode(shareUrl);
                    break;
                case 3:
                    shareLink = buildTwitterUrl();
                    break;
                case 5:
                    shareLink = "http://www.google.com/buzz/post?url=" + urlEncode(shareUrl);
                    break;
                case 4:
                    shareLink = "http://connect.mail.ru/share?url=" + urlEncode(shareUrl);
                    break;
            }
            String shareUrl = shareLink;
            pressedIndex = -1;
            if (shareUrl == null) {
                if (indexOf(7, shareIds) == pressedIndex) {
                    return 7;
                }
                return -1;
            } else if (openUrl(shareUrl)) {
                // The MIDlet ends here without destroyApp, so the share counters are stored first.
                ProgressStore.saveAndClose();
                midlet.notifyDestroyed();
                return -1;
            } else {
                return -1;
            }
        } else {
            // Id 0 opens a text-entry form; a non-null answer is checked against checkUrl and the
            // same form object is rebuilt to show the verdict.
            if (indexOf(0, shareIds) == pressedIndex) {
                ProgressStore.increment(0);
                pressedIndex = -1;
                NumberInputForm form = new NumberInputForm();
                String result = form.showDialog(midlet, new String[]{dialogHeader, dialogAction, dialogExtra, dialogFooter, dialogText, caption});
                if (result != null) {
                    boolean valid = CodeValidator.check(result, checkUrl);
                    form.form = new Form(form.labels[0]);
                    // Command type 4 is Command.OK.
                    form.okCommand = new Command(form.labels[1], 4, 1);
                    try {
                        form.form.append(valid ? form.labels[4] : form.labels[5]);
                        form.form.addCommand(form.okCommand);
                        form.form.setCommandListener(form);
                    } catch (Exception unused) {
                    }
                    form.waitForInput();
                }
            }
        }
        return -1;
    }

    public static final void paintButtons(Graphics graphics) {
        if (!isReady()) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            int[] btn = buttons[i];
            int index = indexOf(btn[2], shareIds);
            if (index == -1) {
                continue;
            }
            // Anchor 17 is HCENTER | TOP, so btn[0] is the centre x and btn[1] the top y, matching
            // hitTest.
            if (selectedIndex == i && images[index + shareIds.length] != null) {
                graphics.drawImage(images[index + shareIds.length], btn[0], btn[1], 17);
            } else {
                graphics.drawImage(images[index], btn[0], btn[1], 17);
            }
        }
    }

    public static final void setButtonsY(int y) {
        // Putting every top at y and restarting the slide makes y the new target, so the buttons
        // rise from below the screen to it.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i][1] = y;
        }
        startAnimation(0, true);
        selectedIndex = hasHighlight ? 0 : -1;
        pressedIndex = -1;
    }

        private static final int hitTest(int x, int y) {
        for (int i = 0; i < buttons.length; i++) {
            int[] btn = buttons[i];
            // The bounds are strict, so a point on an edge misses; the first matching button wins
            // when buttons overlap.
            if (x < btn[0] + (btn[3] >> 1) && btn[0] - (btn[3] >> 1) < x && y < btn[1] + btn[4] && btn[1] < y) {
                return i;
            }
        }
        return -1;
    }

        /**
         * Height of the first button, or 0 before any images are loaded; the argument is not read.
         */
        public static final int getFirstHeight(int unused) {
        if (buttons != null && 0 < buttons.length && buttons[0] != null) {
            return buttons[0][4];
        }
        return 0;
    }

        private static final String buildTwitterUrl() {
        String base = "https://mobile.twitter.com/home?status=";
        String[] hashtags = new String[]{" #gamestudio", " #gaming"};
        int qIdx = shareUrl.indexOf("?");
        // The query part of shareUrl is cut off, so "…/g?id=5" becomes "…/g".
        String cleanUrl = qIdx == -1 ? shareUrl : shareUrl.substring(0, qIdx);
        String message = title + " " + cleanUrl;
        for (int i = 0; i < hashtags.length; i++) {
            // Hashtags are added in order while the message stays at most 136 characters, and
            // adding stops at the first one that does not fit.
            if ((message + hashtags[i]).length() <= 136) {
                message = message + hashtags[i];
            } else {
                break;
            }
        }
        String result;
        return result = base + urlEncode(message);
    }

    /**
     * Span from the leftmost to the rightmost button edge; with centres 220, 320 and 420 and width
     * 80 it is 460 - 180 = 280.
     */
    public static final int getTotalWidth() {
        int endX = 0;
        if (!isReady()) {
            return 0;
        }
        int initStart = -1;
        int initEnd = -1;
        for (int i = 0; i < buttons.length; i++) {
            int j = indexOf(buttons[i][2], shareIds);
            if (j != -1) {
                if (initStart < 0 || initStart > buttons[i][0] - (buttons[i][3] >> 1)) {
                    initStart = buttons[i][0] - (buttons[i][3] >> 1);
                }
                if (initEnd < 0 || initEnd < buttons[i][0] + (buttons[i][3] >> 1)) {
                    initEnd = buttons[i][0] + (buttons[i][3] >> 1);
                }
            }
        }
        if (initStart != -1 && initEnd != -1) {
            endX = initEnd - initStart;
        }
        return endX;
    }

    public static final boolean isReady() {
        // A menu that was disabled, for instance by a missing image, is never ready even after
        // init.
        return !enabled ? false : ready;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    private static final void startAnimation(int mode, boolean forward) {
        animMode = mode;
        animForward = forward;
        // One step is a twentieth of the canvas width: a 640-wide canvas moves buttons 32 pixels
        // per frame, up when going forward and down when going back.
        animStep = -canvasWidth / 20;
        if (!animForward) {
            animStep = -animStep;
        }
        switch (animMode) {
            case 0:
                for (int i = 0; i < buttons.length; i++) {
                    if (animForward) {
                        buttons[i][5] = buttons[i][0];
                        buttons[i][6] = buttons[i][1];
                    } else {
                        buttons[i][5] = buttons[i][0];
                        // Going back the target lies just below the bottom edge, at canvasHeight
                        // plus the button height.
                        buttons[i][6] = canvasHeight + buttons[i][4];
                    }
                    if (animForward) {
                        buttons[i][1] = canvasHeight + buttons[i][4];
                    }
                    if (animForward) {
                        animIndex = buttons.length - 1;
                    } else {
                        animIndex = 0;
                    }
                    // Going back animIndex is 0 and the direction -1; going forward it is the last
                    // index and the direction 1, except with a single button, where it is also -1.
                    animDir = animIndex == 0 ? -1 : 1;
                }
                break;
        }
        animState = 1;
    }

    /**
     * Returns the first position of id in ids, or -1; ids must not be null.
     */
    private static final int indexOf(int id, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (id == ids[i]) {
                return i;
            }
        }
        return -1;
    }

        /**
         * basePath has no extension; .png is tried first and .jpg only if that throws, and null
         * comes back when both fail.
         */
        private static Image loadImage(String basePath) {
        Image img = null;
        try {
            img = Image.createImage(basePath + ".png");
        } catch (Exception e) {
            try {
                img = Image.createImage(basePath + ".jpg");
            } catch (Exception ignored) {
            }
        }
        return img;
    }

    private static boolean openUrl(String url) {
        boolean success = false;
        try {
            success = midlet.platformRequest(url);
        } catch (Exception ignored) {
        }
        return success;
    }

        static String urlEncode(String text) {
        StringBuffer buf = new StringBuffer();
        byte[] utf8 = toUtf8(text);
        int i = 0;
        while (i < utf8.length) {
            byte b = utf8[i++];
            // Letters, digits and . - * _ ! are kept; a space becomes '+', and every other UTF-8
            // byte becomes %XX, so "é" (C3 A9) gives "%C3%A9".
            if ((b < 97 || b > 122) && (b < 65 || b > 90) && (b < 48 || b > 57) && (b != 46 && b != 45 && b != 42 && b != 95 && b != 33)) {
                if (b == 32) {
                    buf.append('+');
                } else {
                    // byte is signed, so bytes 0x80 and above are negative here and are written
                    // one at a time.
                    if (b < 128) {
                        appendHexByte(b, buf);
                    } else if (b < 224) {
                        appendHexByte(b, buf);
                        appendHexByte(utf8[i++], buf);
                    } else if (b < 240) {
                        appendHexByte(b, buf);
                        appendHexByte(utf8[i++], buf);
                        appendHexByte(utf8[i++], buf);
                    }
                }
            } else {
                buf.append((char) b);
            }
        }
        return buf.toString();
    }

    private static void appendHexByte(int b, StringBuffer buf) {
        buf.append('%');
        // The upper and lower four bits pick two uppercase hex digits: 0x2F gives "%2F".
        buf.append(hexDigits[(b & 240) >> 4]);
        buf.append(hexDigits[b & 15]);
    }

        private static byte[] toUtf8(String text) {
        // The first pass sizes the array exactly, with the same length rules as the encoding pass.
        int len = text.length();
        int outLen = 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch >= 1 && ch <= 127) {
                outLen++;
            } else if (ch > 2047) {
                outLen += 3;
            } else {
                outLen += 2;
            }
        }
        byte[] utf8 = new byte[outLen];
        int out = 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch >= 1 && ch <= 127) {
                utf8[out++] = (byte) ch;
            } else if (ch == 0 || ch >= 128 && ch <= 2047) {
                utf8[out++] = (byte) (192 | 31 & (ch >> 6));
                utf8[out++] = (byte) (128 | 63 & ch);
            } else {
                // Characters above 2047 take three bytes; surrogate pairs are encoded half by
                // half.
                utf8[out++] = (byte) (224 | 15 & (ch >> 12));
                utf8[out++] = (byte) (128 | 63 & (ch >> 6));
                utf8[out++] = (byte) (128 | 63 & ch);
            }
        }
        return utf8;
    }

        /**
         * state is 0 for release, 1 for press and 2 for drag; touchState keeps the newest event
         * until update consumes it.
         */
        public static final void onTouch(int x, int y, int state) {
        switch (touchState) {
            case -2:
                // After a consumed press, drags of less than 10 pixels on both axes are dropped so
                // a shaky tap stays a tap.
                if (state == 2) {
                    int dx = x - touchX;
                    int dy = y - touchY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        return;
                    }
                }
                // Press at (100,100), update consumes it, then a drag to (115,100) moves 15 pixels
                // and is stored as a drag.
                touchX = x;
                touchY = y;
                touchState = state;
                return;
            case -1:
                touchX = x;
                touchY = y;
                touchState = state;
                return;
            case 0:
                break;
            case 1:
                // ignore small drags
                if (state == 2) {
                    int dx = x - touchX;
                    int dy = y - touchY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        return;
                    }
                }
                break;
            // A press arriving while a drag is still pending keeps the drag state, only the point
            // moves.
            case 2:
                touchX = x;
                touchY = y;
                if (state == 1) {
                    touchState = 2;
                } else {
                    touchState = state;
                }
                return;
            default:
                return;
        }
        touchX = x;
        touchY = y;
        // A drag arriving before update has seen the press or release is stored as a press, so
        // update still sees the gesture start.
        if (state == 2) {
            touchState = 1;
        } else {
            touchState = state;
        }
    }

    /**
     * Last gesture seen by update: -1 none yet, 0 released, 1 pressed, 2 dragging; prevDragState
     * is the value before the last change.
     */
    private static int dragState;
    private static int prevDragState;
    /**
     * -1 no pending event, -2 press already consumed, 0/1/2 a release, press or drag not yet
     * consumed.
     */
    private static int touchState;
    private static int savedX;
    private static int savedY;
    private static boolean hasMoved;
    private static boolean hasScrolled;
    private static boolean hasTapped;
    private static int touchX;
    private static int touchY;

    static {
        String[] shareHosts = {"", "http://vkontakte.ru/share.php?url=", "http://m.facebook.com/sharer.php?u=",
                "https://mobile.twitter.com/home?status=", "http://connect.mail.ru/share?url=",
                "http://www.google.com/buzz/post?url="};
        String[] titleParams = {"", "&title=", "&t=", "&text=", "&title=", "&message="};
        String[] imageParams = {"", "&image=", "", "", "&imageurl=", "&imageurl="};
        String[] descriptionParams = {"", "&description=", "", "", "&description=", ""};
        String[] achievementParams = {"", "&image=http%3A%2F%2Fwap.studio.example%2Fres%2Fach%2F", "", "", "", ""};
        baseUrl = null;
        title = null;
        checkUrl = null;
        caption = null;
        dialogText = null;
        dialogHeader = null;
        dialogFooter = null;
        dialogAction = null;
        dialogExtra = null;
        enabled = false;
        ready = false;
        loaded = false;
        selectedIndex = -1;
        pressedIndex = -1;
        hasHighlight = false;
        animState = 0;
        animIndex = -1;
        animDir = 0;
        busy = false;
        // No slots are assigned and sizes are zero until share lays the buttons out.
        slotIndex = new int[]{-1, -1, -1};
        buttonGap = 0;
        buttonX = new int[]{0, 0, 0};
        buttonSize = new int[]{0, 0};
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Starting with no pending touch and no gesture makes update do nothing until onTouch
        // reports an event.
        touchState = -1;
        dragState = -1;
    }
}
