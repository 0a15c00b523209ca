/*
 * Starts the game from its very beginning and walks through the first screens, then checks digit
 * keys, a pause and resume such as a phone call causes, and Exit. Tests run in name order on one
 * running game, so each begins on the screen the previous one left.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Starting the game, its keys, a phone call's pause and resume, and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("target/racer.jad");
    }

    @Test
    public void a_soundQuestionThenSplashThenMainMenu() {
        // The right soft key answers the sound question, leaving sound off, and the loading screen
        // then passes to the main menu (form 81).
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> AppHost.current() instanceof LoadScreen);
        Game.waitFor(() -> Game.isForm(81));
        assertFalse(Sound.isSoundOn());
        assertEquals("Play", Game.item(0));
    }

    @Test
    public void b_digitsWorkAsTheArrows() {
        // 8 moves the selection down one item and 2 moves it back up.
        Game.press('8', () -> Game.form().selection == 1);
        Game.press('2', () -> Game.form().selection == 0);
    }

    @Test
    public void c_pauseHidesTheScreenAndResumeBringsItBack() throws Exception {
        Form menu = Game.form();
        MIDletBridge.getMIDletAccess().pauseApp();
        // While paused, no screen is shown.
        assertNull(AppHost.current());
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor(() -> AppHost.current() == menu);
        // a call during the game returns to the main menu, where Continue takes the game back
        Game.choose("Play");
        Game.waitFor(() -> Game.isForm(83));
        Game.choose("New career");
        Game.waitFor(() -> Game.onCanvas(3));
        // Pausing on the pre-race screen and resuming lands on the main menu, not back in the
        // game.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor(() -> Game.isForm(81));
        assertEquals("Continue", Game.item(0));
    }

    @Test
    public void d_exitSavesAndCloses() throws Exception {
        // Cleared first so that finding it true proves Exit set it; a null loop means the host has
        // stopped.
        GameController.keepState = false;
        Game.choose("Exit");
        Game.waitFor(() -> Game.value(AppHost.class, "loop") == null);
        assertTrue("saved on the way out", GameController.keepState);
    }
}
