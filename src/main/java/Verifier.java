/**
 * Activation check of the trial: an activation code is made by the publisher for the device, and
 * the key that makes it is not part of this game, so no code passes here.
 */
public final class Verifier {
    public static boolean verify(String code, String subject) {
        // Returns false for every code and subject, null included.
        return false;
    }
}
