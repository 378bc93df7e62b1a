/*
 * Holds one event's values as public fields: frame, visibility, an event type, a position and an
 * offset. The properties table stays null until a caller assigns it.
 */
import java.util.Hashtable;

/**
 * Plain value holder; parent and component are accepted but not stored; dx, dy carry a drag's move.
 */
public final class EntityData {

	public EntityData ( SceneHost parent , Component component , Component frame , boolean visible , int eventType , int posX , int posY , int reserved ) {
		// Forwards with 0 for dx, dy and the second reserved value, so this constructor's own last
		// argument is dropped.
		this( parent , component , frame , visible , eventType , posX , posY , 0 , 0 , 0 );
	}

	/**
	 * The last argument is not stored, like parent and component.
	 */
	public EntityData ( SceneHost parent , Component component , Component frame , boolean visible , int eventType , int posX , int posY , int dx , int dy , int reserved2 ) {
		this.frame = frame;
		this.visible = visible;
		this.eventType = eventType;
		this.posX = posX;
		this.posY = posY;
		this.dx = dx;
		this.dy = dy;
	}

	public int                  eventType			= 0;
	public int                  posY;
	public int                  posX;
	public boolean              visible;
	public Hashtable            properties		= null;
	public Component            frame;
	public int                  dx;
	public int                  dy;
}
