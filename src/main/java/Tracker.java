/** Marker object created by TextButton. */
public final class Tracker {
}
