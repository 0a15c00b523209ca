/*
 * Checks the main menu's options, records, help and About screens in one running game. The tests
 * run in name order, and each starts on the form the previous one left. toOptions opens the
 * options form only when it is not already showing, and several tests first return to the main
 * menu with the right soft key. Some game fields are set directly to stage records, a kept career
 * or unlocks before the menus act on them.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The main menu's own jobs: options (sound, units, language, the resets), records, help and About,
 * and More games, which this descriptor leaves off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("target/racer.jad");
    }

    private static void toOptions() {
        if (!Game.isForm(85)) {
            Game.choose("Options");
            Game.waitFor(() -> Game.isForm(85));
        }
    }

    @Test
    public void a_soundSwitchesOnAndOffWithItsLabel() {
        toOptions();
        Game.choose("Sound: off");
        // Item 3's label shows the current state, so the item is chosen first by its off label and
        // then by its on label.
        Game.waitFor(() -> Game.isForm(85) && Sound.isSoundOn());
        assertEquals("Sound: on", Game.item(3));
        Game.choose("Sound: on");
        Game.waitFor(() -> !Sound.isSoundOn());
        assertEquals("Sound: off", Game.item(3));
    }

    @Test
    public void b_unitsSwitchAndAreSavedWithoutKeepingAGame() {
        toOptions();
        assertTrue(TrackRenderer.metricUnits);
        Game.choose("Units: km/h");
        Game.waitFor(() -> !TrackRenderer.metricUnits);
        assertEquals("Units: mph", Game.item(2));
        assertFalse(GameController.keepState);
        // The flag in memory is put back before loadProgress, which shows that the mph choice was
        // written to the save even with no game kept.
        TrackRenderer.metricUnits = true;
        TrackRenderer.loadProgress();
        assertFalse("read back from the save", TrackRenderer.metricUnits);
        Game.choose("Units: mph");
        Game.waitFor(() -> TrackRenderer.metricUnits);
    }

    @Test
    public void c_languageListReturnsToTheOptions() {
        toOptions();
        Game.choose("Language");
        Game.waitFor(() -> Game.isForm(84));
        Game.choose("English");
        Game.waitFor(() -> Game.isForm(85));
        assertEquals("Erase data", Game.item(0));
    }

    @Test
    public void d_recordsListTheBestTimes() {
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        // 83450 ms is 1 min 23.45 s, which the records list as 01:23:45 under the first track.
        TrackRenderer.bestTimes[0] = 83450;
        TrackRenderer.bestScore = 1234;
        Game.choose("Records");
        Game.waitFor(() -> Game.isForm(94));
        assertEquals("Best race score: -", Game.item(0));
        assertEquals("Best drift: 1234", Game.item(1));
        assertArrayEquals(new String[] {"1. Harbour Run", "01:23:45"}, Game.form().getItem(2).screen.lines);
        assertEquals("-", Game.form().getItem(3).screen.lines[1]);
        assertEquals(14, Game.form().getItemCount());
    }

    @Test
    public void e_eraseDataAsksThenClearsRecordsAndTheCareer() {
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        GameController.keepState = true;
        TrackRenderer.careerLevel = 4;
        toOptions();
        Game.choose("Erase data");
        Game.waitFor(() -> Game.isForm(87));
        // On the erase question, the right soft key keeps everything and the left one clears the
        // records and the career.
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(85));
        assertEquals("No keeps it all", 83450, TrackRenderer.bestTimes[0]);
        Game.choose("Erase data");
        Game.waitFor(() -> Game.isForm(87));
        Game.press(Game.SOFT_LEFT, () -> Game.isForm(85));
        assertEquals(0, TrackRenderer.bestTimes[0]);
        assertEquals(0, TrackRenderer.careerLevel);
        assertFalse(GameController.keepState);
        assertFalse("nothing left to erase", Game.form().getItem(0).enabled);
    }

    @Test
    public void f_resetUnlocksLocksTheBonusCarAgain() {
        // This test goes on from the options form that e_ left, without toOptions.
        TrackRenderer.careerComplete = true;
        TrackRenderer.slotEnabled[3] = true;
        Game.choose("Reset unlocks");
        Game.waitFor(() -> Game.isForm(88));
        Game.press(Game.SOFT_LEFT, () -> Game.isForm(85));
        assertFalse(TrackRenderer.careerComplete);
        assertFalse(TrackRenderer.slotEnabled[3]);
    }

    @Test
    public void g_helpAndAboutShowTheirPages() {
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        Game.choose("Help");
        Game.waitFor(() -> Game.isForm(90));
        assertTrue(Game.form().getItemCount() > 0);
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        Game.choose("About");
        Game.waitFor(() -> Game.isForm(91));
        // About's version is on the second line of its first item.
        assertEquals("Version 1.0.0", Game.form().getItem(0).screen.lines[1]);
    }

    @Test
    public void h_moreGamesIsLeftOffWithoutItsAttribute() {
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        // This descriptor has no More games attribute, so no main menu item may carry that text.
        for (int i = 0; i < Game.form().getItemCount(); i++) {
            assertNotEquals("More games", Game.item(i));
        }
    }
}
