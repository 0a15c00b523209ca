import javax.microedition.lcdui.Graphics;

/**
 * A still screen: the loading screen with its busy dots, or a splash of one colour and one sprite.
 */
public final class LoadScreen extends BaseScreen {
    /**
     * The event sent through AppHost.requestState when the delay runs out, -1 for none.
     */
    public int delayEvent = -1;
    private int spriteId;
    private int color;
    private int spriteX;
    private int spriteY;
    private boolean busy;
    private int delay = 0;
    private int time = 0;

    private LoadScreen(int spriteId, int color, int spriteX, int spriteY, boolean busy) {
        this.spriteId = spriteId;
        this.color = color;
        this.spriteX = spriteX;
        this.spriteY = spriteY;
        this.busy = busy;
    }

    public static LoadScreen create(int spriteId) {
        // Black, with the busy dots.
        return new LoadScreen(spriteId, 0, 88, 110, true);
    }

    public static LoadScreen createLogo(int spriteId, int color) {
        return new LoadScreen(spriteId, color, 88, 110, false);
    }

    public static LoadScreen createPlain(int spriteId, int color) {
        // The sprite goes where the menus draw the title banner.
        return new LoadScreen(spriteId, color, 88, 0, false);
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
        if (spriteId >= 0) {
            Resources.drawSprite(spriteX, spriteY, spriteId, g);
        }
        if (busy) {
            // Three dots; the lit one moves on every 300 ms while the loop runs.
            for (int i = 0; i < 3; i++) {
                g.setColor(i == time / 300 ? 0xFFFFFF : 0x404040);
                g.fillRect(73 + i * 12, 150, 6, 6);
            }
        }
    }

    public void handleKey(int key) {
    }

    public void advance(int deltaMs) {
        time = (time + deltaMs) % 900;
        // The event is sent once, on the frame where the delay runs out.
        if (delay > 0) {
            delay -= deltaMs;
            if (delay <= 0 && delayEvent != -1) {
                AppHost.requestState(delayEvent, this);
            }
        }
    }
}
