import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
    public static Image[] imageTable = new Image[0];

    public static Object loadResource(int id) {
        return null;
    }

    public static void unloadResource(int id) {
    }

    public static Object readResource(int id) {
        return null;
    }

    public static void selectLanguage(int language) {
    }

    public static String getText(int id) {
        return "";
    }

    public static String formatText(int id, String[] args) {
        return "";
    }

    public static void drawSprite(int x, int y, int spriteId, Graphics g) {
    }

    public static int spriteInfo(int spriteId, int k) {
        return 0;
    }
}
