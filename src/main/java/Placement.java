/**
 * The placement record behind {@code Component.layout}: position in the parent, absolute origin,
 * visibility, active flag and scene key (the links and other fields are never read).
 */
public final class Placement {

    // --- LINKS TO OTHER WIDGETS ---
    private Placement prev;
    private Placement next;
    private Placement firstChild;
    private Placement lastChild;
    private Placement sibling;
    private Placement parentNode;
    private Placement leftNeighbor;
    private Placement rightNeighbor;
    private Placement upNeighbor;
    private Placement downNeighbor;
    private Placement topLayer;
    private Placement bottomLayer;
    private Placement focusNext;
    private Placement focusPrev;

    // --- LOGIC ---
    public Component owner; 
    
    // --- POSITION ---
    public int x;
    public int y;
    /**
     * The edges start at 0 from the first constructor and default to 0 in the second.
     */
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
    /**
     * originX and originY are absolute, while x and y are relative to the parent.
     */
    public int originX, originY;
    public boolean enabled;
    private int depth;

    /**
     * All links start null, and nothing here changes them.
     */
    public Placement(Component owner, int x, int y) {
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
        // This constructor gives label ""; the other stores whatever label is passed, including
        // null.
        this.label = "";
        this.velocityX = 0;
        this.velocityY = 0;
        this.flipX = false;
        // New widgets start visible, enabled and with zOrder -5.
        this.zOrder = -5;
        this.enabled = true;
    }

    // Constructor 2: takes a label; the given position is not used
    public Placement(Component owner, int x, int y, String label) {
        this.visible = true;
        this.zOrder = -5;
        this.enabled = true;
        this.owner = owner;
        this.label = label;
        this.x = 0;
        this.y = 0;
    }
}
