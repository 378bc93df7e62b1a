import java.util.Hashtable;

final class PointerMessageHandler implements ParseListener
{
	PointerMessageHandler(Component dispatcher){}
	
	public final void handleMessage(Component component, Hashtable args){
		EntityData msg;
		// Only messages with eventType equal to 2 are forwarded as clicks.
		if ((msg = (EntityData)args.get("ARG_MSG")).eventType == 2){
		  ((Clickable)component).onClick(msg.posX, msg.posY);
		}
	}
}
