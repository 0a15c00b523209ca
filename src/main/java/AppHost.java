import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It owns the one full-screen Canvas, the loop thread and the event queue. Queued
 * events, keys, advance and the frame repaint all run on the loop thread.
 */
public final class AppHost extends MIDlet {
    public static AppHost midlet;
    private static Host canvas;
    private static volatile BaseScreen screen = null;
    /**
     * Waiting work for the loop thread, oldest first. Each entry is {int[] {kind, id}, sender}:
     * kind 0 is an event for handleEvent, 1 a key press and 2 a key release.
     */
    private static final Vector queue = new Vector();
    // The loop thread. Cleared by destroyApp, which ends the loop.
    private static volatile Thread loop = null;
    private static volatile boolean paused = false;
    private static volatile boolean leaving = false;

    protected void startApp() {
        // A later call is a resume.
        if (midlet != null) {
            paused = false;
            GameController.instance.handleLifecycle(3);
            return;
        }
        // The controller reads midlet in its constructor.
        midlet = this;
        canvas = new Host();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        new GameController();
        loop = new Thread(canvas);
        loop.start();
        // handleLifecycle(1) waits twice for the loop thread, so it runs on a thread of its own.
        new Thread() {
            public void run() {
                GameController.instance.handleLifecycle(1);
            }
        }.start();
    }

    protected void pauseApp() {
        paused = true;
        GameController.instance.handleLifecycle(2);
    }

    protected void destroyApp(boolean unconditional) {
        // Runs once. MicroEmulator calls it again from notifyDestroyed after exitApp.
        if (loop == null) {
            return;
        }
        loop = null;
        paused = true;
        GameController.instance.handleLifecycle(4);
    }

    public static void show(BaseScreen screen, boolean now) {
        AppHost.screen = screen;
        // Painting at once puts a loading screen up before the load that follows on this thread.
        if (now) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public static BaseScreen current() {
        return screen;
    }

    public static void requestState(int id, Object sender) {
        post(0, id, sender);
    }

    public static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void setBusy(boolean busy) {
        // Set before a platform request: nothing is painted and keys are dropped from then on.
        leaving = busy;
    }

    private static void post(int kind, int id, Object sender) {
        queue.addElement(new Object[] {new int[] {kind, id}, sender});
    }

    private static final class Host extends Canvas implements Runnable {
        protected void paint(Graphics g) {
            BaseScreen s = screen;
            if (s != null && !leaving) {
                s.render(g);
            }
        }

        protected void keyPressed(int keyCode) {
            postKey(1, keyCode);
        }

        protected void keyReleased(int keyCode) {
            postKey(2, keyCode);
        }

        private void postKey(int kind, int keyCode) {
            // Keys are dropped while paused or leaving.
            int key = gameKey(keyCode);
            if (key != 0 && !paused && !leaving) {
                post(kind, key, null);
            }
        }

        private int gameKey(int keyCode) {
            // Digits give 10 + n.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return 10 + keyCode - KEY_NUM0;
            }
            // The soft keys and select have no MIDP constants. These are MicroEmulator's default
            // codes.
            switch (keyCode) {
                case -6:
                    return 5;
                case -7:
                    return 6;
                case -5:
                    return 7;
                default:
                    break;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
                default:
                    return 0;
            }
        }

        public void run() {
            long last = System.currentTimeMillis();
            while (loop != null) {
                if (!paused) {
                    runQueue();
                }
                long now = System.currentTimeMillis();
                BaseScreen s = screen;
                // Nothing advances or paints while paused, after destroyApp, or with no screen.
                if (!paused && s != null) {
                    s.advance((int) (now - last));
                    repaint();
                    serviceRepaints();
                }
                last = now;
                try {
                    Thread.sleep(Math.max(10, now + 50 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                }
            }
        }

        private void runQueue() {
            // Entries added while this runs are run in the same turn.
            while (!paused) {
                Object[] entry;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        return;
                    }
                    entry = (Object[]) queue.firstElement();
                    queue.removeElementAt(0);
                }
                int[] code = (int[]) entry[0];
                BaseScreen s = screen;
                if (code[0] == 0) {
                    GameController.instance.handleEvent(code[1], entry[1]);
                } else if (s != null) {
                    // Keys go to the screen that is current when they are run.
                    if (code[0] == 1) {
                        s.handleKey(code[1]);
                    } else {
                        s.onKeyReleased(code[1]);
                    }
                }
            }
        }
    }
}
