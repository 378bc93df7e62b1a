import java.util.Hashtable;

/**
 * Plain value holder; the reserved arguments and parent and component are accepted but not stored.
 */
public final class EntityData {

	public EntityData ( Frame parent , Component component , Frame frame , boolean visible , int health , int posX , int posY , int reserved ) {
		this( parent , component , frame , visible , health , posX , posY , 0 , 0 , 0 );
	}

	public EntityData ( Frame parent , Component component , Frame frame , boolean visible , int health , int posX , int posY , int reserved , int reserved1 , int reserved2 ) {
		this.frame = frame;
		this.visible = visible;
		this.health = health;
		this.posX = posX;
		this.posY = posY;
	}

	public int                  health			= 0;
	public int                  posY;
	public int                  posX;
	public boolean              visible;
	/**
	 * Never set by the constructors, so it stays null until assigned elsewhere.
	 */
	public Hashtable            properties		= null;
	public Frame                frame;
}
