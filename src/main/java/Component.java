import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget element (scenes, screens, buttons, list entries): size, placement record
 * {@code layout}, parent, the canvas it lives on, named children and a table of event listeners.
 */
public class Component {

    /** A placed child with its id. */
    public static final class Child {
        public String id;
        public Component component;
    }

    /** Event name to listeners. */
    public static final class Events {
        private Hashtable table = new Hashtable();

        /**
         * Listeners keep the order they were added in, and fire() calls them in that order.
         */
        public final void addListener(String name, ParseListener listener) {
            Vector v = (Vector) table.get(name);
            if (v == null) {
                // The list is created with its first listener, so no name maps to an empty list.
                table.put(name, v = new Vector());
            }
            v.addElement(listener);
        }

        public final void fire(String name, Component source, Hashtable args) {
            Vector v = (Vector) table.get(name);
            // An event with no listeners does nothing.
            for (int i = 0; v != null && i < v.size(); i++) {
                ((ParseListener) v.elementAt(i)).handleMessage(source, args);
            }
        }
    }

    public int width;
    public int height;
    public int contentHeight;
    public Component parent;
    public SceneCanvas canvas;
    public Events events = new Events();
    public Placement layout = new Placement(this, 0, 0);
    private Vector children = new Vector();

    public Component() {
    }

    /** Sets the size directly; subclasses' setSize is not called. */
    public Component(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final void setWidth(int w) {
        setSize(w, height);
    }

    public void layout(int w, int h) {
        setSize(w, h);
    }

    public final void setPosition(int x, int y) {
        layout.x = layout.originX = x;
        layout.y = layout.originY = y;
    }

    /** align uses WrappedText's flags: 4 right, 16 bottom, 32/64 centre; x and y are margins. */
    public final void setPosition(int x, int y, int align) {
        // Without a canvas the screen counts as 0 x 0, so right or bottom alignment yields
        // negative positions, e.g. x = 0 - width - margin.
        int w = canvas == null ? 0 : canvas.getWidth();
        int h = canvas == null ? 0 : canvas.getHeight();
        // Right wins over centre when both flags are set; bottom wins over middle the same way.
        if ((align & 4) != 0) {
            x = w - width - x;
        } else if ((align & 32) != 0) {
            // Example: a canvas 240 wide, a width of 100 and a margin of 10 give x = 70 + 10 = 80.
            x = (w - width) / 2 + x;
        }
        if ((align & 16) != 0) {
            y = h - height - y;
        } else if ((align & 64) != 0) {
            y = (h - height) / 2 + y;
        }
        setPosition(x, y);
    }

    public final void setActive(boolean active) {
        layout.active = active;
    }

    public final void setVisible(boolean visible) {
        layout.visible = visible;
    }

    /** Back to the idle state: not active (pressed/focused). */
    public final void resetState() {
        layout.active = false;
    }

    public final void refresh() {
        // Passes the current size back through setSize so that a subclass override runs again.
        setSize(width, height);
    }

    public void onEnter() {
        layout.visible = true;
    }

    public void onExit() {
        layout.visible = false;
    }

    public void onShow(boolean pushTransition) {
        layout.visible = true;
        layout.active = true;
    }

    public void onHide() {
        layout.visible = false;
        layout.active = false;
    }

    public void onSizeChanged(int w, int h) {
    }

    /** Returns true when the component took the scroll itself. */
    public boolean scrollBy(int dy) {
        return false;
    }

    /** Draws this component at its position, then its children, each under the caller's clip. */
    public void render(Graphics g, int layer) {
        // The caller's clip is kept so paint() and the children cannot narrow it for later
        // siblings or the caller.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.translate(layout.x, layout.y);
        if (this instanceof Paintable) {
            ((Paintable) this).paint(g);
            // Restores the caller's clip after paint(), shifted into this component's translated
            // coordinates, before any child draws.
            g.setClip(cx - layout.x, cy - layout.y, cw, ch);
        }
        // Children draw in the order they were placed, so later ones paint over earlier ones.
        for (int i = 0; i < children.size(); i++) {
            Component c = ((Child) children.elementAt(i)).component;
            if (c.layout.visible) {
                c.render(g, layer);
            }
        }
        g.translate(-layout.x, -layout.y);
        // Resets both translation and clip exactly as they were on entry.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * eventType 1 (press): m.frame becomes the topmost visible child under the point (or this);
     * eventType 2 (release): fires "CLICK" on m.frame with the position made relative to it.
     */
    public void handleEvent(EntityData m) {
        if (m.eventType == 1) {
            // Press coordinates are relative to this component. The hit is remembered for the
            // release.
            m.frame = hit(m.posX, m.posY);
        } else if (m.eventType == 2 && m.frame != null) {
            Component target = m.frame;
            int x = m.posX;
            int y = m.posY;
            // Subtracts the offsets of the target and each ancestor up to, but not including, this
            // component, which turns the position into one relative to the target.
            for (Component c = target; c != null && c != this; c = c.parent) {
                x -= c.layout.x;
                y -= c.layout.y;
            }
            Hashtable args = new Hashtable();
            args.put("ARG_MSG", new EntityData(canvas, target, target, m.visible, 2, x, y, 0));
            target.events.fire("CLICK", target, args);
        }
    }

    private Component hit(int x, int y) {
        // Searched last to first, the reverse of the drawing order, so the child painted on top
        // gets the press.
        for (int i = children.size() - 1; i >= 0; i--) {
            Component c = ((Child) children.elementAt(i)).component;
            if (c.layout.visible && WrappedText.isInRect(x, y, c.layout.x, c.layout.y, c.width, c.height)) {
                // Recurses in the child's coordinates. Invisible children are skipped even when
                // they lie under the point.
                return c.hit(x - c.layout.x, y - c.layout.y);
            }
        }
        // When no child is hit, this component itself takes the press.
        return this;
    }

    public final Child findComponent(String id) {
        for (int i = 0; i < children.size(); i++) {
            Child child = (Child) children.elementAt(i);
            // The first match is the only one, because place() keeps ids unique.
            if (child.id.equals(id)) {
                return child;
            }
        }
        return null;
    }

    /** Adds c as child id at x, y, replacing a child of the same id. */
    public final void place(String id, Component c, int x, int y) {
        // A second place() with the same id drops the old child. The new one goes to the end and
        // is drawn on top.
        removeChild(id);
        Child child = new Child();
        child.id = id;
        child.component = c;
        c.parent = this;
        // The canvas is copied only at placement. Setting the parent's canvas later does not reach
        // children that are already placed.
        c.canvas = canvas;
        // Uses the two-argument setPosition, so no alignment is applied and the origin is set too.
        c.setPosition(x, y);
        children.addElement(child);
    }

    /** Removes the child id. */
    public final void removeChild(String id) {
        Child child = findComponent(id);
        if (child != null) {
            children.removeElement(child);
        }
    }

    /** The nearest Screen up the parent chain. */
    public final Screen getScreen() {
        Component c = this;
        // This component counts if it is a Screen itself. The result is null when no Screen is up
        // the chain.
        while (c != null && !(c instanceof Screen)) {
            c = c.parent;
        }
        return (Screen) c;
    }
}
