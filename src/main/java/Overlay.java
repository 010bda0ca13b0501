/**
 * The type of GameScreen.overlay, which nothing reads.
 */
public class Overlay {
}
