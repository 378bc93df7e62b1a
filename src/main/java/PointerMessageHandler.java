import java.util.Hashtable;

final class PointerMessageHandler implements MessageHandler
{
	PointerMessageHandler(Dispatcher dispatcher){}
	
	public final void handleMessage(Component component, Hashtable args){
		Message msg;
		// Only messages with visible equal to 2 are forwarded as clicks.
		if ((msg = (Message)args.get("ARG_MSG")).visible == 2){
		  ((Clickable)component).onClick(msg.posX, msg.posY);
		}
	}
}
