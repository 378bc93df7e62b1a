/*
 * Routes pointer input to a stack of scenes and paints them in push order under one vertical
 * scroll offset. A press goes to the topmost visible scene under the point and arms the release
 * only if its handler leaves a Component in the event's frame; drags go to the top scene, and a
 * release after a drag is not delivered but records the drag length. lastEvent links these calls:
 * drags need a prior press or drag, and scroll also sets it to a drag.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding a stack of scenes, with vertical scrolling and tap and drag detection. In events,
 * eventType 1 means press, 2 release and 3 drag.
 */
public final class SceneCanvas extends Canvas
    implements SceneHost
{

    public Stack scenes;
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    private int totalDragX;
    private int totalDragY;
    private Component activeItem;
    private EntityData lastEvent;
    private Component currentScene;
    private int scrollX;
    private int scrollY;

    public final void setCurrentScene(Component component)
    {
        currentScene = component;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * The scene gets the vertical delta first; only if its scrollBy returns false does the canvas
     * offset move.
     */
    public final void scroll(int i, int j)
    {
        if(currentScene == null)
            return;
        // Recording a drag-type event here makes a following pointerDragged measure from
        // lastX/lastY and a release take the after-drag branch.
        lastEvent = new EntityData(this, currentScene, null, false, 3, 0, 0, i, j, 0);
        if(currentScene.scrollBy(j))
            return;
        if(j != 0)
        {
            // Example with contentHeight 500 and a 320-pixel screen: scrollY 150 plus 100 gives
            // 250, and 250 + 320 > 500 clamps it to 180.
            scrollY += j;
            if(scrollY < 0)
            {
                scrollY = 0;
                return;
            }
            // Content shorter than the screen does not scroll.
            if(scrollY + getHeight() > currentScene.contentHeight)
                scrollY = Math.max(0, currentScene.contentHeight - getHeight());
        }
    }

    public final void pushScene(Component component)
    {
        scenes.push(component);
    }

    public final void paint(Graphics g)
    {
        paintScenes(g, 0);
    }

    public final void paintScenes(Graphics g, int i)
    {
        // Content is shifted up by scrollY only while a current scene is set, and the shift is
        // undone after drawing so the Graphics origin is restored.
        if(currentScene != null)
            g.translate(0, -scrollY);
        Component component;
        // Scenes are drawn from the bottom of the stack up, so later-pushed scenes cover earlier
        // ones.
        for(Enumeration enumeration = scenes.elements(); enumeration.hasMoreElements();)
        {
            if((component = (Component)enumeration.nextElement()).layout.visible)
                component.render(g, i);
        }

        if(currentScene != null)
            g.translate(0, scrollY);
    }

    /**
     * Searches from the bottom of the stack and returns null when no scene's layout name matches
     * s.
     */
    public final Component findScene(String s)
    {
        Component component;
        for(Enumeration enumeration = scenes.elements(); enumeration.hasMoreElements();)
            if((component = (Component)enumeration.nextElement()).layout.name == s)
                return component;

        return null;
    }

    public final void pointerPressed(int i, int j)
    {
        // Pointer y is turned into content coordinates by adding the scroll offset; the press
        // point stays in screen coordinates, as drag points are.
        int k = j + scrollY;
        pressX = i;
        pressY = j;
        for(int n = scenes.size() - 1; n >= 0; n--)
        {
            Component component;
            // Only the first visible scene, counting from the top of the stack, that contains
            // the point gets the press.
            if((component = (Component)scenes.elementAt(n)).layout.visible && WrappedText.isInRect(i, k, component.layout.originX, component.layout.originY, component.width, component.height))
            {
                // Event coordinates are relative to the scene's origin, with y in content
                // coordinates.
                EntityData eventData = new EntityData(this, component, null, false, 1, i - component.layout.originX, k - component.layout.originY, 0);
                lastEvent = eventData;
                component.handleEvent(eventData);
                // The handler may set frame to a Component; only then is a later release
                // delivered.
                if(eventData.frame instanceof Component)
                    activeItem = eventData.frame;
                return;
            }
        }

    }

    public final void pointerReleased(int i, int j)
    {
        int k = j + scrollY;
        if(lastEvent != null)
        {
            // Without an item armed by the press the release is ignored, and the drag totals are
            // not reset.
            if(activeItem == null)
                return;
            Component component;
            for(int n = scenes.size() - 1; n >= 0; n--)
                if((component = (Component)scenes.elementAt(n)).layout.visible && WrappedText.isInRect(i, k, component.layout.originX, component.layout.originY, component.width, component.height))
                {
                    EntityData eventData = new EntityData(this, component, activeItem, false, 2, i - component.layout.originX, k - component.layout.originY, 0);
                    // After a drag the release is not passed to the scene; instead it carries the
                    // summed drag length, e.g. totals of 30 and 40 give 50.
                    if(lastEvent.eventType != 3)
                        component.handleEvent(eventData);
                    else
                    {
                        eventData.properties = new Hashtable();
                        eventData.properties.put("MSG_OPT_POINTERRELEASEDAFTERDRAG", new Integer((int)Math.sqrt(totalDragX * totalDragX + totalDragY * totalDragY)));
                    }
                    // State is reset only when the release lands inside a visible scene; a release
                    // outside every scene leaves activeItem and the totals unchanged.
                    lastEvent = eventData;
                    activeItem = null;
                    totalDragY = 0;
                    totalDragX = 0;
                    return;
                }

        }
    }

    public final void pointerDragged(int touchX, int touchY)
    {
        if(scenes.empty() || lastEvent == null)
            return;
        Component topScene = (Component)scenes.peek();
        int dx, dy;
        // The first move is measured from the press point, and later moves from the previous drag
        // point. A drag before any event that reached a scene is ignored.
        if(lastEvent.eventType == 1)
        {
            dx = touchX - pressX;
            dy = touchY - pressY;
        } else
        if(lastEvent.eventType == 3)
        {
            dx = touchX - lastX;
            dy = touchY - lastY;
        } else
        {
            return;
        }
        lastX = touchX;
        lastY = touchY;
        // The drag goes to the top scene whichever scene the press hit, with raw screen
        // coordinates and the step deltas.
        EntityData eventData = new EntityData(this, topScene, null, false, 3, touchX, touchY, dx, dy, 0);
        lastEvent = eventData;
        // Totals add absolute steps, so they measure path length: 10 right then 10 left gives
        // totalDragX 20.
        totalDragX += Math.abs(dx);
        totalDragY += Math.abs(dy);
        topScene.handleEvent(eventData);
    }

    public SceneCanvas()
    {
        scenes = new Stack();
        totalDragX = 0;
        totalDragY = 0;
        activeItem = null;
        lastEvent = null;
        currentScene = null;
        scrollX = 0;
        scrollY = 0;
    }
}
