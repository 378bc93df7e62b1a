/**
 * Pointer input recorded by the host's event thread and latched once per tick by update().
 * After update(): x, y = position, originX/originY = where the press started, offsetX/offsetY =
 * travel from the origin already handled by earlier ticks.
 */
public final class Pointer {
    /** Travel in pixels after which a press becomes a drag. */
    private static final int DRAG_DISTANCE = 8;

    public static int x;
    public static int y;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;

    private static int lastX;
    private static int lastY;
    private static int pressX;
    private static int pressY;
    private static boolean down;
    /**
     * Both pending flags can be set at once when a press and its release arrive between two ticks.
     */
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean pressed;
    private static boolean released;
    private static boolean dragging;
    private static boolean moved;

    /** type: 1 press, 0 release, 2 drag. */
    public static synchronized void record(int px, int py, int type) {
        lastX = px;
        lastY = py;
        if (type == 1) {
            // A second press before the next tick overwrites the origin of the first.
            pressX = px;
            pressY = py;
            down = true;
            pressPending = true;
        } else if (type == 0) {
            down = false;
            releasePending = true;
        }
    }

    /**
     * Shares the class lock with record, so no event lands between reading a pending flag and
     * clearing it.
     */
    public static synchronized void update() {
        pressed = false;
        released = false;
        // Taken before x and y are latched below, so this is the travel up to the previous tick:
        // origin 100 and latched x 130 give offsetX 30.
        offsetX = x - originX;
        offsetY = y - originY;
        if (pressPending) {
            // a release in the same tick waits for the next one
            pressPending = false;
            pressed = true;
            dragging = false;
            moved = false;
            x = originX = pressX;
            y = originY = pressY;
            offsetX = 0;
            offsetY = 0;
            // Returning here leaves releasePending set, so released turns true one tick after
            // pressed.
            return;
        }
        // Compared before latching: true when the newest recorded position differs from last
        // tick's.
        moved = x != lastX || y != lastY;
        x = lastX;
        y = lastY;
        // Per axis and strictly greater: 9 pixels on one axis starts a drag, 8 on both does not.
        // It lasts until a release or a new press.
        if (down && !dragging && (Math.abs(x - originX) > DRAG_DISTANCE || Math.abs(y - originY) > DRAG_DISTANCE)) {
            dragging = true;
        }
        if (releasePending) {
            releasePending = false;
            released = true;
            dragging = false;
        }
    }

    public static boolean isPressed() {
        return pressed;
    }

    public static boolean isReleased() {
        return released;
    }

    /** Pressed and moved past the drag distance. */
    public static boolean isDragging() {
        return dragging;
    }

    /** Dragging and moved during the last tick. */
    public static boolean isScrolling() {
        return dragging && moved;
    }
}
