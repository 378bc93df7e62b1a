/**
 * A node with list, tree, directional neighbour, layer and focus links, plus position, bounds and
 * display state.
 */
public final class Widget2 {

    // --- LINKS TO OTHER WIDGETS ---
    private Widget2 prev;
    private Widget2 next;
    private Widget2 firstChild;
    private Widget2 lastChild;
    private Widget2 sibling;
    private Widget2 parentNode;
    private Widget2 leftNeighbor;
    private Widget2 rightNeighbor;
    private Widget2 upNeighbor;
    private Widget2 downNeighbor;
    private Widget2 topLayer;
    private Widget2 bottomLayer;
    private Widget2 focusNext;
    private Widget2 focusPrev;

    // --- LOGIC ---
    public Component owner; 
    
    // --- POSITION ---
    public int x;
    public int y;
    public int left, top, right, bottom;

    // --- OTHERS ---
    public boolean visible;
    public String label;
    private int velocityX;
    private int velocityY;
    private boolean flipX;
    public int zOrder;
    /** Scene key, focus flag and absolute position (as placed by Component). */
    public String name;
    public boolean active;
    public int originX, originY;
    public boolean enabled;
    private int depth;

    public Widget2(Component owner, int x, int y) {
        // Initialize links
        this.prev = null;
        this.next = null;
        this.firstChild = null;
        this.lastChild = null;
        this.sibling = null;
        this.parentNode = null;
        this.leftNeighbor = null;
        this.rightNeighbor = null;
        this.upNeighbor = null;
        this.downNeighbor = null;
        this.topLayer = null;
        this.bottomLayer = null;
        this.focusNext = null;
        this.focusPrev = null;
        
        // Initialize fields
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.depth = 0;
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.visible = true;
        this.label = "";
        this.velocityX = 0;
        this.velocityY = 0;
        this.flipX = false;
        // New widgets start visible, enabled and with zOrder -5.
        this.zOrder = -5;
        this.enabled = true;
    }

    // Constructor 2: takes a label; the given position is not used
    public Widget2(Component owner, int x, int y, String label) {
        this.visible = true;
        this.zOrder = -5;
        this.enabled = true;
        this.owner = owner;
        this.label = label;
        this.x = 0;
        this.y = 0;
    }
}
