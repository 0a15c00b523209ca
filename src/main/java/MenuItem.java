import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of a Form: an optional icon sprite and a wrapped text.
 */
public final class MenuItem {
    public Form owner;
    public Screen screen;
    public boolean enabled = true;
    public int layoutFlags;
    /**
     * What choosing the item does on a menu screen: a button id sent to the controller, a form
     * id (81 and up) that is opened, or -1 for nothing.
     */
    int action = -1;
    private int icon;
    private int color = 0xFFFFFF;
    private int[] colors;
    private int[] restColors;
    private Font[] fonts;
    // The text lines ('\n') as blocks of their own, when the item has colours or fonts a line.
    private Screen[] parts;

    public MenuItem(String text, int icon, Form owner) {
        this.icon = icon;
        this.owner = owner;
        setText(text, -1);
    }

    public MenuItem(String text, short icon, Form owner, int[] colors, int[] restColors, boolean selectable, int[] faces,
            int[] styles, int[] sizes, int align) {
        this.icon = icon;
        this.owner = owner;
        this.colors = colors;
        this.restColors = restColors;
        enabled = selectable;
        // one font a text line, made from the Font.getFont arguments
        if (faces != null) {
            fonts = new Font[faces.length];
            for (int i = 0; i < faces.length; i++) {
                fonts[i] = Font.getFont(faces[i], styles[i], sizes[i]);
            }
        }
        setText(text, align);
    }

    public void setText(String text, int align) {
        // The text wraps to the list width of the form (property 12) less the icon.
        int w = owner.getProperty(12);
        if (w <= 0) {
            w = 160;
        }
        w -= iconWidth();
        screen = new Screen(text, w);
        screen.align = align;
        parts = null;
        if (colors == null && fonts == null) {
            return;
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; ; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Font f = fonts != null && i < fonts.length ? fonts[i] : Screen.defaultFont;
            Screen part = new Screen(text.substring(start, end), w, f);
            part.align = align;
            v.addElement(part);
            if (end == text.length()) {
                break;
            }
            start = end + 1;
        }
        parts = new Screen[v.size()];
        v.copyInto(parts);
    }

    public int getHeight() {
        int h = textHeight();
        if (icon >= 0 && Resources.spriteInfo(icon, 1) > h) {
            h = Resources.spriteInfo(icon, 1);
        }
        return h;
    }

    public void setStyle(int key, int value) {
        // Key 12 is the text colour, the only style the callers set.
        if (key == 12) {
            color = value;
        }
    }

    // the width of icon and text together
    int width() {
        int w = screen.width;
        if (parts != null) {
            w = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].width > w) {
                    w = parts[i].width;
                }
            }
        }
        return iconWidth() + w;
    }

    /**
     * Draws the item with its top-left at (x, y): the icon centred on the item's height, then
     * the text, also centred on that height. grey draws the text grey (a disabled menu entry).
     */
    void draw(Graphics g, int x, int y, boolean grey) {
        int h = getHeight();
        if (icon >= 0) {
            Resources.drawSprite(x + Resources.spriteInfo(icon, 2),
                    y + (h - Resources.spriteInfo(icon, 1) >> 1) + Resources.spriteInfo(icon, 3), icon, g);
            x += iconWidth();
        }
        y += h - textHeight() >> 1;
        if (parts == null) {
            int c = grey ? 0x808080 : color;
            screen.draw(g, x, y, c, c);
            return;
        }
        int w = width() - iconWidth();
        for (int i = 0; i < parts.length; i++) {
            int c = colors != null && i < colors.length ? colors[i] : color;
            int restColor = restColors != null && i < restColors.length ? restColors[i] : c;
            parts[i].draw(g, parts[i].align == 2 ? x + (w - parts[i].width >> 1) : x, y, c, restColor);
            y += parts[i].height;
        }
    }

    private int textHeight() {
        if (parts == null) {
            return screen.height;
        }
        int h = 0;
        for (int i = 0; i < parts.length; i++) {
            h += parts[i].height;
        }
        return h;
    }

    // the icon's width and a gap of 4 after it, 0 without an icon
    private int iconWidth() {
        int w = icon >= 0 ? Resources.spriteInfo(icon, 0) : 0;
        return w > 0 ? w + 4 : 0;
    }
}
