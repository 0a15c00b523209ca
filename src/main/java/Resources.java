import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
    /**
     * Car images by image index. A car image resource holds its index in its first two bytes and
     * puts its Image here while it is loaded.
     */
    public static Image[] imageTable = new Image[8];
    /**
     * Loaded resources by id: the bytes of the jar file /r/<id>.bin, or for 70 the text table of
     * /text/<language>.txt (String[] by text id). A missing file gives an empty byte[].
     */
    private static Object[] loaded = new Object[81];
    private static String languageCode = "en";
    /**
     * Blank placeholder sprites, six values a row: first id, last id, width, height, hotspot x,
     * hotspot y. All art is missing, so they only give the sizes the layout is built on. Ids not
     * listed are 8x8 with the hotspot at the top-left.
     */
    private static final short[] sprites = {
        0, 1, 176, 20, 88, 0,       // title banner at (88, 0): menuHeight 20 - 0 + 4 = 24
        16, 27, 18, 18, 0, 0,       // score popup digits and icon, 18-pixel cells
        102, 117, 5, 5, 0, 0,       // panel edges and corners, laid every 5 pixels
        252, 257, 32, 0, 0, 0,      // skylines: 32 is the tile step; a height of 0 blacks the whole sky
        623, 623, 42, 42, 0, 0,     // radar face, centred in its 42x42 clip
        624, 624, 176, 160, 88, 0,  // map, 160 high below the header
        668, 668, 10, 8, 0, 0,      // empty soft-key box
        670, 670, 176, 196, 88, 0,  // menu backdrop below the header bar
        671, 671, 5, 7, 0, 0,       // list separator, laid every 5 pixels; the text starts 7 below
        672, 672, 8, 8, 0, 0,       // background tile, laid every 8 pixels
        673, 673, 176, 24, 0, 0,    // header bar, 24 high
        690, 713, 6, 8, 0, 0,       // time digits and coin icon, 6-pixel cells
        886, 889, 5, 5, 0, 0        // panel shadows
    };

    public static synchronized Object loadResource(int id) {
        if (loaded[id] == null) {
            if (id == 70) {
                loaded[id] = readTexts(readFile("/text/" + languageCode + ".txt"));
            } else {
                byte[] data = readFile("/r/" + id + ".bin");
                if (isCarImage(id)) {
                    Image image = Image.createImage(data[2] & 255, data[3] & 255);
                    Graphics g = image.getGraphics();
                    g.setColor(data[4] & 255, data[5] & 255, data[6] & 255);
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    imageTable[data[0] << 8 | data[1] & 255] = image;
                }
                loaded[id] = data;
            }
        }
        return loaded[id];
    }

    public static synchronized void unloadResource(int id) {
        if (loaded[id] == null) {
            return;
        }
        if (isCarImage(id)) {
            byte[] data = (byte[]) loaded[id];
            imageTable[data[0] << 8 | data[1] & 255] = null;
        }
        loaded[id] = null;
    }

    public static Object readResource(int id) {
        return loaded[id];
    }

    public static void selectLanguage(int language) {
        // The table of the device's language, English where there is none. The next load of 70
        // reads it.
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.toLowerCase().startsWith("es")) {
            languageCode = "es";
        } else {
            languageCode = "en";
        }
    }

    public static String getText(int id) {
        String[] texts = (String[]) loaded[70];
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    public static String formatText(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "{" + i + "}", args[i]);
        }
        return text;
    }

    public static void drawSprite(int x, int y, int spriteId, Graphics g) {
        // Every sprite is a blank placeholder, so nothing is drawn. A sprite's top-left would be
        // (x - hotspot x, y - hotspot y).
    }

    public static int spriteInfo(int spriteId, int k) {
        for (int i = 0; i < sprites.length; i += 6) {
            if (spriteId >= sprites[i] && spriteId <= sprites[i + 1]) {
                return sprites[i + 2 + k];
            }
        }
        return k < 2 ? 8 : 0;
    }

    /**
     * Whether id is one of the car image resources (TrackRenderer.imageResourceIds). After the
     * index they hold the width, the height and the RGB colour of a flat image, as the art is
     * missing.
     */
    private static boolean isCarImage(int id) {
        for (int i = 0; i < TrackRenderer.imageResourceIds.length; i++) {
            if (TrackRenderer.imageResourceIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    // Reads a file of the jar whole. A missing file gives an empty array.
    private static byte[] readFile(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in != null) {
            try {
                byte[] buffer = new byte[256];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
            } catch (IOException e) {
            }
        }
        return out.toByteArray();
    }

    /**
     * Builds the text table from lines "id<TAB>text" (UTF-8). Lines without a tab are skipped,
     * and the two characters \n in a text stand for a line break.
     */
    private static String[] readTexts(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            all = new String(data);
        }
        String[] texts = new String[0];
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            int tab = line.indexOf('\t');
            if (tab < 0) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, tab).trim());
            if (id >= texts.length) {
                String[] grown = new String[id + 1];
                System.arraycopy(texts, 0, grown, 0, texts.length);
                texts = grown;
            }
            texts[id] = replace(line.substring(tab + 1), "\\n", "\n");
        }
        return texts;
    }

    private static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, at)).append(to);
            start = at + from.length();
        }
        return out.append(text.substring(start)).toString();
    }
}
