/** A full-screen scene with soft key slots (not drawn on touch devices). */
public class Screen extends Component {
    /**
     * Public and typed Object, so any value may be put in either slot.
     */
    public Object activeSoftKey;
    public Object idleSoftKey;

    public final void setSoftKeys(Object left, Object right) {
    }
}
