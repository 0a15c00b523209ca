import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width: titles, menu item texts and soft-key labels.
 */
public final class Screen {
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font font;
    public int width;
    public int height;
    // 2 centres each line in width, any other value puts it at the left
    public int align;
    public String[] lines = new String[0];

    public Screen(String text, int maxWidth) {
        this(text, maxWidth, defaultFont);
    }

    // MenuItem wraps the lines that have their own font with that font.
    Screen(String text, int maxWidth, Font f) {
        font = f;
        Vector v = new Vector();
        int start = 0;
        // '\n' forces a break; each piece between two of them is wrapped on its own
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), maxWidth, v);
            if (end == text.length()) {
                break;
            }
            start = end + 1;
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        for (int i = 0; i < lines.length; i++) {
            if (f.stringWidth(lines[i]) > width) {
                width = f.stringWidth(lines[i]);
            }
        }
        // The height stays the one of this font when the caller sets another font later.
        height = lines.length * f.getHeight();
    }

    private void wrap(String s, int maxWidth, Vector v) {
        while (font.stringWidth(s) > maxWidth) {
            // The longest start that fits, moved back to its last space. A word wider than the
            // line is cut where it fits, but at least one character goes on each line.
            int cut = s.length() - 1;
            while (cut > 1 && font.substringWidth(s, 0, cut) > maxWidth) {
                cut--;
            }
            int space = s.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            v.addElement(s.substring(0, cut));
            while (cut < s.length() && s.charAt(cut) == ' ') {
                cut++;
            }
            s = s.substring(cut);
            if (s.length() == 0) {
                // only spaces were left after the break
                return;
            }
        }
        v.addElement(s);
    }

    public void draw(Graphics g, int x, int y, int color, int restColor) {
        drawRange(g, x, y, color, restColor, 0, lines.length, false);
    }

    /**
     * Draws lines from..to-1: the first of them in color, the others in restColor. They keep the
     * place they have in the whole block, or start at y when atTop is set.
     */
    public void drawRange(Graphics g, int x, int y, int color, int restColor, int from, int to, boolean atTop) {
        g.setFont(font);
        int lineHeight = font.getHeight();
        if (!atTop) {
            y += from * lineHeight;
        }
        for (int i = from; i < to; i++) {
            g.setColor(i == from ? color : restColor);
            int lx = x;
            if (align == 2) {
                lx += width - font.stringWidth(lines[i]) >> 1;
            }
            g.drawString(lines[i], lx, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
