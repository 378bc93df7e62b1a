/**
 * Licence state of this run: tagA is the token read from the application attributes, tagB the
 * device fingerprint; both are set by SceneRenderer.verifyRecord.
 */
public final class License {
    /**
     * Public and mutable, so any class may read or overwrite them.
     */
    public static String tagA = "";
    public static String tagB = "";
}
