import java.util.Hashtable;

/** Listener for named component events; args hold the event under "ARG_MSG". */
public interface ParseListener {
    /**
     * Receives the component that raised the event and its argument table.
     */
    void handleMessage(Component component, Hashtable args);
}
