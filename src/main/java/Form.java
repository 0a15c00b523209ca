import javax.microedition.lcdui.Graphics;

public final class Form extends BaseScreen {
    public static GameController controller;
    public int mode;
    public int selection;
    public int scrollOffset;

    public static Form createScreen(int id) {
        return new Form();
    }

    public void setTitle(String title, int align) {
    }

    public void addItem(MenuItem item) {
    }

    public void insertItem(MenuItem item, int index) {
    }

    public void removeItem(int index) {
    }

    public void addOption(int k, String label, int buttonId, int icon, boolean enabled) {
    }

    public MenuItem getItem(int index) {
        return null;
    }

    public int getItemCount() {
        return 0;
    }

    public MenuItem selectedItem() {
        return null;
    }

    public void select(int index) {
    }

    public void clear() {
    }

    public void setProperty(int key, int value) {
    }

    public int getProperty(int key) {
        return 0;
    }

    public int contentHeight() {
        return 0;
    }

    public int getTotalHeight() {
        return 0;
    }

    public int getVisibleHeight() {
        return 0;
    }

    public int getItemWidth() {
        return 0;
    }

    public void refresh() {
    }

    public void draw(Graphics g, int x, int y) {
    }

    public void setSoftKey(String label, int side) {
    }

    public void render(Graphics g) {
    }

    public void handleKey(int key) {
    }

    public void advance(int deltaMs) {
    }
}
