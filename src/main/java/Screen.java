import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Screen {
    public static Font defaultFont;
    public Font font;
    public int width;
    public int height;
    public int align;
    public String[] lines = new String[0];

    public Screen(String text, int maxWidth) {
    }

    public void draw(Graphics g, int x, int y, int color, int color2) {
    }

    public void drawRange(Graphics g, int x, int y, int color, int color2, int from, int to, boolean flag) {
    }
}
