import java.util.Hashtable;

/**
 * Calls onClick with the event position only when the message eventType is 2, i.e. a release.
 */
final class PrimaryMessageHandler
    implements ParseListener
{

    PrimaryMessageHandler(NewsListScreen newsscreen)
    {
    }

    public final void handleMessage(Component parsecontext, Hashtable hashtable)
    {
        EntityData entitydata;
        if((entitydata = (EntityData)hashtable.get("ARG_MSG")).eventType == 2)
            ((Clickable)parsecontext).onClick(entitydata.posX, entitydata.posY);
    }
}
