import java.util.Hashtable;

/**
 * Same handling as the primary handler: eventType 2 triggers onClick at the event position.
 */
final class SecondaryMessageHandler
    implements ParseListener
{

    SecondaryMessageHandler(NewsListScreen newsscreen)
    {
    }

    public final void handleMessage(Component parsecontext, Hashtable hashtable)
    {
        EntityData entitydata;
        if((entitydata = (EntityData)hashtable.get("ARG_MSG")).eventType == 2)
            ((Clickable)parsecontext).onClick(entitydata.posX, entitydata.posY);
    }
}
