import javax.microedition.lcdui.Graphics;

/**
 * A full 176 by 220 screen that AppHost shows: TrackRenderer, Form and LoadScreen.
 */
public abstract class BaseScreen {
    protected BaseScreen() {
    }

    public abstract void render(Graphics g);

    public abstract void handleKey(int key);

    public void onKeyReleased(int key) {
    }

    public abstract void advance(int deltaMs);
}
