import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of MenuItems. As a screen (createScreen) it is one of the menus, painted through
 * GameController.paintMenu; inside TrackRenderer it is a list that TrackRenderer draws with draw
 * and steers itself.
 */
public final class Form extends BaseScreen {
    public static GameController controller;
    public int mode;
    public int selection;
    public int scrollOffset;
    /**
     * What the right soft key does on a menu screen, by kind: a form id to open, or minus the
     * button id to send. Kind 15 quits (see handleKey).
     */
    private static final byte[] backs = {-7, 81, 81, 85, 81, 83, 85, 85, -5, 81, 81, 81, -23, 81, 81, 0};
    // The form id createScreen built the form from, so clear() can put its items back. 0 = none.
    private int id;
    private Vector items = new Vector();
    private Screen title;
    private int[] properties = new int[16];
    private String[] softKeys = new String[2];
    // The button ids the soft keys send (addOption), -1 where a key has none.
    private int[] options = {-1, -1};
    // advance moves scrollOffset towards this a few pixels a frame
    private int scrollTarget;

    public static Form createScreen(int id) {
        Form f = new Form();
        f.id = id;
        f.mode = id - 81;
        f.setProperty(12, 160);
        // clear() puts the items in; buildMenu clears most kinds again and then edits them
        f.clear();
        GameController.buildMenu(f, f.mode);
        return f;
    }

    public void setTitle(String title, int align) {
        this.title = new Screen(title, 168);
        this.title.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.title.align = align;
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public void insertItem(MenuItem item, int index) {
        items.insertElementAt(item, index);
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
    }

    /**
     * Makes soft key k (0 left, 1 right) send buttonId, shown as label. The icon is not used.
     */
    public void addOption(int k, String label, int buttonId, int icon, boolean enabled) {
        softKeys[k] = label;
        options[k] = enabled ? buttonId : -1;
    }

    public MenuItem getItem(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    // the selected item, or null when it cannot be chosen
    public MenuItem selectedItem() {
        if (selection < items.size() && getItem(selection).enabled) {
            return getItem(selection);
        }
        return null;
    }

    // TrackRenderer gives the item it leaves its own colour back; the new one is drawn white.
    public void select(int index) {
        selection = index;
        getItem(index).setStyle(12, 0xFFFFFF);
    }

    /**
     * Removes all items, puts the ones of the form id back (createScreen) and resets the cursor,
     * the scroll and the soft-key buttons. Title and properties stay.
     */
    public void clear() {
        items.removeAllElements();
        selection = 0;
        scrollOffset = 0;
        scrollTarget = 0;
        options[0] = -1;
        options[1] = -1;
        switch (id) {
            case 81:
                // main menu: buildMenu removes Continue without a game in progress and More games
                // when it is off, and in the demo disables Play and Records
                add(10, 12);
                add(12, 23);
                add(25, 94);
                add(26, 85);
                add(27, 13);
                add(28, 92);
                add(29, 26);
                if (GameController.demoMode) {
                    add(30, 28);
                }
                add(5, 7);
                break;
            case 83:
                // play menu: buildMenu keeps item 1 for gameMode 2, item 2 for gameMode 1, and
                // item 0 only with a kept career
                setTitle(Resources.getText(12), -1);
                add(33, 21);
                add(34, 12);
                add(35, 12);
                add(36, 24);
                add(32, 19);
                add(31, 18);
                break;
            case 84:
                setTitle(Resources.getText(42), -1);
                add(44, 2);
                add(45, 3);
                break;
            case 85:
                // options: buildMenu sets the texts of units and sound and disables item 0
                // without a kept career
                setTitle(Resources.getText(26), -1);
                add(41, 87);
                add(42, 84);
                add(51, 17);
                add(48, 0);
                add(43, 88);
                break;
            case 86:
                question(36, 47, 20);
                break;
            case 87:
                question(41, 52, 11);
                break;
            case 88:
                question(43, 53, 22);
                break;
            case 89:
                // The startup question draws its own soft keys (render).
                question(46, 54, 4);
                setSoftKey(Resources.getText(9), 1);
                break;
            case 90:
                setTitle(Resources.getText(27), -1);
                for (int i = 55; i <= 58; i++) {
                    add(i, -1);
                }
                break;
            case 91:
                // buildMenu puts the version into item 0
                setTitle(Resources.getText(29), -1);
                add(59, -1);
                break;
            case 92:
                // buildMenu keeps item 0 for "static" and item 1 with a Yes key for "wap"
                setTitle(Resources.getText(28), -1);
                add(61, -1);
                add(62, -1);
                break;
            case 93:
                // buildMenu sets the title by game type, but only after it has placed the list
                // under the title, so the title is set here too
                setTitle(Resources.getText(32), -1);
                for (int i = 0; i < GameController.levelNameIds.length; i++) {
                    add(GameController.levelNameIds[i], 9);
                }
                break;
            case 94:
                setTitle(Resources.getText(25), -1);
                break;
            case 96:
                setTitle(Resources.getText(30), -1);
                add(63, -1);
                break;
            default:
                break;
        }
    }

    // appends an item with text textId that does action when chosen
    private void add(int textId, int action) {
        MenuItem item = new MenuItem(Resources.getText(textId), -1, this);
        item.action = action;
        addItem(item);
    }

    // a yes/no form: the left soft key (Yes) sends buttonId, the right one goes back
    private void question(int titleId, int textId, int buttonId) {
        setTitle(Resources.getText(titleId), -1);
        add(textId, -1);
        getItem(0).screen.align = 2;
        addOption(0, Resources.getText(8), buttonId, -1, true);
    }

    /**
     * Properties: 7 title y in the header, 11 gap above the list, 12 list width (the width the
     * items wrap to), 13 visible list height, 14 gap after each item.
     */
    public void setProperty(int key, int value) {
        properties[key] = value;
    }

    public int getProperty(int key) {
        return properties[key];
    }

    // the height of the title
    public int titleHeight() {
        return title != null ? title.height : 0;
    }

    public int getTotalHeight() {
        int h = 0;
        for (int i = 0; i < items.size(); i++) {
            h += getItem(i).getHeight() + properties[14];
        }
        return h;
    }

    // the height the list takes on screen: all of it, or property 13 when it is taller
    public int getVisibleHeight() {
        int h = getTotalHeight();
        return h < properties[13] ? h : properties[13];
    }

    // the widest item
    public int getItemWidth() {
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            if (getItem(i).width() > w) {
                w = getItem(i).width();
            }
        }
        return w;
    }

    // the width of the panel behind each menu item: the widest item plus 10, at most 176
    public int panelWidth() {
        return Math.min(getItemWidth() + 10, 176);
    }

    // after TrackRenderer's showMenu: the cursor goes to the first option row (layout flag 16)
    public void selectFirstOption() {
        selection = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            if ((getItem(i).layoutFlags & 16) != 0) {
                selection = i;
            }
        }
    }

    /**
     * Draws the items from (x, y) for TrackRenderer. A list taller than the visible height is
     * moved down by half the overflow, as drawMenu does with the panel behind it, and clipped
     * to the visible height.
     */
    public void draw(Graphics g, int x, int y) {
        int visible = getVisibleHeight();
        y += getTotalHeight() - visible >> 1;
        g.setClip(0, y, 176, visible);
        drawItems(g, x, y - scrollOffset, getItemWidth(), false, false);
        g.setClip(0, 0, 176, 220);
    }

    // items one below the other, each centred in w when centre is set or its text is centred
    private void drawItems(Graphics g, int x, int y, int w, boolean centre, boolean greyDisabled) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = getItem(i);
            int ix = x;
            if (centre || item.screen.align == 2) {
                ix += w - item.width() >> 1;
            }
            item.draw(g, ix, y, greyDisabled && !item.enabled);
            y += item.getHeight() + properties[14];
        }
    }

    public void setSoftKey(String label, int side) {
        softKeys[side] = label;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // paintMenu draws the header, the item panels and the soft keys; the texts are drawn
        // here, with its geometry
        GameController.paintMenu(g, this, properties[13]);
        if (title != null) {
            title.draw(g, 4, properties[7], 0xFFFFFF, 0xFFFFFF);
        }
        int visible = getVisibleHeight();
        int spare = properties[13] - visible;
        if (spare < 0) {
            spare = 0;
        }
        int top = titleHeight() + properties[11] + (spare >> 1);
        int w = panelWidth();
        int x = 176 - w >> 1;
        g.setClip(0, top, 176, visible);
        // Menus centre each entry in its panel; text pages start 5 pixels in.
        if (isList()) {
            drawItems(g, x, top - scrollOffset, w, true, true);
        } else {
            drawItems(g, x + 5, top - scrollOffset, w - 10, false, false);
        }
        g.setClip(0, 0, 176, 220);
        // paintMenu draws nothing until startup is done, and the sound question only shows
        // before that, so its soft keys are drawn here.
        if (mode == 8) {
            g.setFont(Screen.defaultFont);
            g.setColor(0xFFFFFF);
            if (softKeys[0] != null) {
                g.drawString(softKeys[0], 5, 215, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (softKeys[1] != null) {
                g.drawString(softKeys[1], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public void handleKey(int key) {
        if (mode == 15) {
            // as TrackRenderer's buy prompt: the left soft key or fire opens BUY-URI and quits,
            // the right soft key quits
            if (key == 5 || key == 7 || key == 15) {
                try {
                    AppHost.midlet.platformRequest(AppHost.midlet.getAppProperty("BUY-URI"));
                } catch (Exception e) {
                }
                AppHost.exitApp();
            } else if (key == 6) {
                AppHost.exitApp();
            }
            return;
        }
        switch (key) {
            case 1:
            case 12:
                move(-1);
                break;
            case 2:
            case 18:
                move(1);
                break;
            case 5:
            case 7:
            case 15:
                if (options[0] >= 0) {
                    send(options[0], this);
                } else if (isList() && selectedItem() != null) {
                    MenuItem item = selectedItem();
                    if (item.action >= 81) {
                        AppHost.show(createScreen(item.action), true);
                    } else if (item.action >= 0) {
                        send(item.action, item);
                    }
                }
                break;
            case 6:
                if (options[1] >= 0) {
                    send(options[1], this);
                } else if (backs[mode] < 0) {
                    send(-backs[mode], this);
                } else {
                    AppHost.show(createScreen(backs[mode]), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menus move the cursor to the next enabled item that way (round the end) and scroll it into
     * view; text pages scroll by 16 pixels.
     */
    private void move(int step) {
        int visible = getVisibleHeight();
        if (!isList()) {
            scrollTarget = clampScroll(scrollTarget + step * 16);
            return;
        }
        int n = items.size();
        int i = selection;
        for (int k = 0; k < n; k++) {
            i = (i + step + n) % n;
            if (getItem(i).enabled) {
                select(i);
                break;
            }
        }
        int top = 0;
        for (int k = 0; k < selection; k++) {
            top += getItem(k).getHeight() + properties[14];
        }
        int bottom = top + getItem(selection).getHeight();
        if (top < scrollTarget) {
            scrollTarget = top;
        } else if (bottom > scrollTarget + visible) {
            scrollTarget = bottom - visible;
        }
    }

    // y held between 0 and the height of the list that does not fit
    int clampScroll(int y) {
        int max = getTotalHeight() - getVisibleHeight();
        if (y > max) {
            y = max;
        }
        return y < 0 ? 0 : y;
    }

    // The form's handleKey runs on the loop thread, where handleEvent belongs, so the event
    // goes straight to the controller. Before startup sets it, that is GameController.instance.
    private void send(int buttonId, Object sender) {
        (controller != null ? controller : GameController.instance).handleEvent(buttonId, sender);
    }

    // the kinds paintMenu draws as menus, with a panel behind each item
    private boolean isList() {
        return mode == 0 || mode == 2 || mode == 3 || mode == 4 || mode == 12;
    }

    public void advance(int deltaMs) {
        // a pixel for every 4 ms towards the target
        int step = deltaMs / 4 + 1;
        if (scrollOffset < scrollTarget) {
            scrollOffset = Math.min(scrollOffset + step, scrollTarget);
        } else {
            scrollOffset = Math.max(scrollOffset - step, scrollTarget);
        }
    }
}
