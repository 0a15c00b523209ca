public final class MenuItem {
    public Form owner;
    public Screen screen;
    public boolean enabled = true;
    public int layoutFlags;

    public MenuItem(String text, int icon, Form owner) {
    }

    public MenuItem(String text, short icon, Form owner, int[] colors, int[] colors2, boolean selectable, int[] faces,
            int[] styles, int[] sizes, int align) {
    }

    public void setText(String text, int align) {
    }

    public int getHeight() {
        return 0;
    }

    public void setStyle(int key, int value) {
    }
}
