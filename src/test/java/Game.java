import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game once in MicroEmulator's headless device (each test class runs in a JVM of its
 * own) and drives it as a user does: device key codes into the Canvas, then waits for the loop
 * thread to show the result.
 */
final class Game {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Game() {
    }

    // Starts the MIDlet with descriptor jad and waits for the startup sound question.
    static void start(String jad) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "AppHost"});
        waitFor(() -> isForm(89));
    }

    // Starts the game, answers the sound question with No and waits for the main menu.
    static void startToMenu(String jad) throws Exception {
        start(jad);
        press(SOFT_RIGHT);
        waitFor(() -> isForm(81) && GameController.instance.mode == 2);
    }

    /**
     * Presses and releases a device key on the game's Canvas, as MicroEmulator's event thread does
     * (called directly: that thread can sit on a queued key until the next event arrives), and
     * waits until the loop thread has handled it.
     */
    static void press(int keyCode) {
        try {
            Object canvas = Display.getDisplay(AppHost.midlet).getCurrent();
            Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
            pressed.setAccessible(true);
            released.setAccessible(true);
            pressed.invoke(canvas, keyCode);
            released.invoke(canvas, keyCode);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        sync();
    }

    static void press(int keyCode, BooleanSupplier then) {
        press(keyCode);
        waitFor(then);
    }

    /**
     * Waits until the loop thread has run everything queued so far: event 14, which does nothing,
     * is queued behind it, and the queue is run in order. After Exit nothing runs it any more.
     */
    static void sync() {
        Object marker = new Object();
        AppHost.requestState(14, marker);
        Vector queue = (Vector) value(AppHost.class, "queue");
        waitFor(() -> {
            synchronized (queue) {
                if (value(AppHost.class, "loop") == null) {
                    return true;
                }
                for (int i = 0; i < queue.size(); i++) {
                    if (((Object[]) queue.elementAt(i))[1] == marker) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; screen " + AppHost.current() + ", mode " + TrackRenderer.mode + ", queue "
                        + TrackRenderer.queueCount + ", dialog " + value("dialogState"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail();
            }
        }
    }

    static Form form() {
        return AppHost.current() instanceof Form ? (Form) AppHost.current() : null;
    }

    // The first line of item i of the current form.
    static String item(int i) {
        return form().getItem(i).screen.lines[0];
    }

    // True when the current screen is the form that Form.createScreen(id) builds.
    static boolean isForm(int id) {
        Form f = form();
        return f != null && f.mode == id - 81;
    }

    static boolean onCanvas(int mode) {
        return AppHost.current() == GameController.gameCanvas && TrackRenderer.mode == mode;
    }

    // Moves the cursor of the current form to the item with text and chooses it.
    static void choose(String text) {
        Form f = form();
        for (int i = 0; i < f.getItemCount(); i++) {
            if (f.getItem(i).screen.lines.length > 0 && f.getItem(i).screen.lines[0].equals(text)) {
                while (f.selection != i) {
                    int before = f.selection;
                    press(DOWN, () -> f.selection != before);
                }
                press(FIRE);
                return;
            }
        }
        fail("no item " + text);
    }

    /**
     * Closes the notices a canvas screen shows one after another, a fire press each, until the
     * screen settles with none left.
     */
    static void readNotices() {
        while (true) {
            waitFor(() -> AppHost.current() == GameController.gameCanvas && TrackRenderer.mode != 0
                    && (get("dialogState") != 0 || TrackRenderer.queueCount == 0));
            if (get("dialogState") == 0) {
                return;
            }
            press(FIRE);
        }
    }

    // From the garage through the map and the opponents into the race.
    static void toRace() {
        readNotices();
        press(SOFT_LEFT, () -> onCanvas(8));
        press(FIRE, () -> onCanvas(4));
        readNotices();
        press(FIRE, () -> onCanvas(1));
    }

    // Reads a field of TrackRenderer that the game keeps to itself.
    static int get(String name) {
        return ((Number) value(name)).intValue();
    }

    static Object value(String name) {
        return value(TrackRenderer.class, name);
    }

    static Object value(Class owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = TrackRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Takes the race away from the loop thread (nothing is current), so the test runs its frames
     * itself, 50 ms each, for at most frames or until the race leaves mode 1. With steer, it
     * steers back towards the middle of the road as a player would. Once the race has left mode
     * 1, the loop thread shows the canvas again and this leaves it there.
     */
    static void drive(int frames, boolean steer) {
        TrackRenderer race = GameController.gameCanvas;
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int i = 0; i < frames && TrackRenderer.mode == 1; i++) {
            // sync waits out a frame that the loop thread was running
            if (AppHost.current() != null) {
                AppHost.show(null, false);
                sync();
            }
            if (steer) {
                int x = get("playerX");
                key(3, x > 8192);
                key(4, x < -8192);
            }
            race.advance(50);
            race.render(g);
        }
    }

    // Holds (down) or releases a game key of the detached race.
    static void key(int key, boolean down) {
        if (down) {
            GameController.gameCanvas.handleKey(key);
        } else {
            GameController.gameCanvas.onKeyReleased(key);
        }
    }
}
