import javax.microedition.midlet.MIDlet;

public final class AppHost extends MIDlet {
    public static AppHost midlet;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void show(BaseScreen screen, boolean now) {
    }

    public static BaseScreen current() {
        return null;
    }

    public static void requestState(int id, Object sender) {
    }

    public static void exitApp() {
    }

    public static void setBusy(boolean busy) {
    }
}
