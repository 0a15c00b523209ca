/*
 * Runs the demo build from its own descriptor, in name order, so each test starts on the screen
 * the previous one left. It goes through the main menu, the More games question and a single race
 * that ends in the buy prompt.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The demo version (Demo: true, More games by "wap"): only Play Demo plays, and the first race ends
 * in the buy prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("target/test-classes/demo.jad");
    }

    @Test
    public void a_mainMenuOffersPlayDemoAndSkipsWhatTheDemoLocks() {
        assertEquals("Play Demo", Game.item(0));
        assertEquals("Records", Game.item(1));
        // Records is disabled, so one DOWN from Play Demo must land straight on item 2.
        assertFalse(Game.form().getItem(1).enabled);
        Game.press(Game.DOWN, () -> Game.form().selection == 2);
    }

    @Test
    public void b_moreGamesAsksBeforeOpeningTheSite() {
        Game.choose("More games");
        Game.waitFor(() -> Game.isForm(92));
        assertEquals(1, Game.form().getItemCount());
        // The question wraps to two lines, which are joined here with a space. The right soft key
        // answers no and returns to the menu.
        assertEquals("Get more games from our website? The game will close.",
                Game.form().getItem(0).screen.lines[0] + " " + Game.form().getItem(0).screen.lines[1]);
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
    }

    @Test
    public void c_firstRaceEndsInTheBuyPrompt() {
        Game.choose("Play Demo");
        Game.waitFor(() -> Game.isForm(83));
        // Item 1 of the play form is disabled in the demo.
        assertFalse("single race", Game.form().getItem(1).enabled);
        Game.choose("New career");
        Game.waitFor(() -> Game.onCanvas(3));
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(6));
        Game.readNotices();
        Game.waitFor(() -> Game.onCanvas(2));
        Game.toRace();
        Game.drive(4000, true);
        Game.waitFor(() -> Game.onCanvas(5) && (Boolean) Game.value("buyPromptShown"));
        // the prompt's right soft key quits
        Game.press(Game.SOFT_RIGHT);
        // A null loop field on AppHost shows that the game loop has stopped.
        assertNull(Game.value(AppHost.class, "loop"));
    }
}
