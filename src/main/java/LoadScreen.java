import javax.microedition.lcdui.Graphics;

public final class LoadScreen extends BaseScreen {
    public int delayMillis = -1;

    public static LoadScreen create(int spriteId) {
        return new LoadScreen();
    }

    public static LoadScreen createLogo(int spriteId, int color) {
        return new LoadScreen();
    }

    public static LoadScreen createPlain(int spriteId, int color) {
        return new LoadScreen();
    }

    public void setDelay(int ms) {
    }

    public void render(Graphics g) {
    }

    public void handleKey(int key) {
    }

    public void advance(int deltaMs) {
    }
}
