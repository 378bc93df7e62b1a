/** The surface that holds scenes and sends them events (SceneCanvas). */
public interface SceneHost {
}
