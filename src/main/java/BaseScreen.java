import javax.microedition.lcdui.Graphics;

/**
 * A full 176 by 220 screen that AppHost shows: TrackRenderer, Form and LoadScreen. AppHost's loop
 * thread calls handleKey, onKeyReleased and advance; render runs wherever the Canvas is painted.
 */
public abstract class BaseScreen {
    protected BaseScreen() {
    }

    public abstract void render(Graphics g);

    // key is a game key: 1 to 4 the arrows, 5 and 6 the soft keys, 7 fire, 10 + n the digit n
    public abstract void handleKey(int key);

    public void onKeyReleased(int key) {
    }

    // deltaMs is the time since the last frame
    public abstract void advance(int deltaMs);
}
