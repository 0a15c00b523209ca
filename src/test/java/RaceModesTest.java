/*
 * Drives the game through its Play menu, with each test starting where the previous one left off,
 * since tests run in name order. The tests cover a single race at a level the career has reached,
 * a time trial's solo run, its second run against a ghost, and then the menu again. Shared state
 * is the game's own static fields, read directly or by name through Game.value, plus career
 * upgrades planted once before any test.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The races outside the career: a single race (here a duel, lost), and a time trial's two runs
 * against the ghost of the first, in traffic.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceModesTest {
    /**
     * Copy of the upgrade levels planted into the game, kept so the last test can check that the
     * game's array holds these values again.
     */
    private static byte[] careerUpgrades;

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("target/racer.jad");
        // a career at level 4, with its own upgrades
        TrackRenderer.careerLevel = 4;
        careerUpgrades = new byte[] {2, 1, 1, 0};
        // Copies into the game's own array instead of replacing it, so later reads of
        // upgradeLevels see these four values.
        System.arraycopy(careerUpgrades, 0, (byte[]) Game.value("upgradeLevels"), 0, 4);
    }

    /**
     * Counts the cars of each type code in the game's carTypes array; the assertions use index 3
     * for rivals, 1 for traffic and 7 for the ghost, and a code of 9 or more would overrun the
     * nine slots.
     */
    private static int[] carTypes() {
        byte[] types = (byte[]) Game.value("carTypes");
        int[] counts = new int[9];
        for (int i = 0; i < types.length; i++) {
            counts[types[i]]++;
        }
        return counts;
    }

    /**
     * Opens Play, waits for the mode menu (form 83), picks a mode and waits for its level list
     * (form 93).
     */
    private static void fromPlayMenu(String item) {
        Game.choose("Play");
        Game.waitFor(() -> Game.isForm(83));
        Game.choose(item);
        Game.waitFor(() -> Game.isForm(93));
    }

    @Test
    public void a_singleRaceListUnlocksTheLevelsTheCareerHasPassed() {
        fromPlayMenu("Single race");
        Form list = Game.form();
        // With careerLevel 4, exactly items 0 to 3 are enabled, and Dock Duel, picked next, is
        // level index 3.
        for (int i = 0; i < 12; i++) {
            assertEquals("level " + i, i < 4, list.getItem(i).enabled);
        }
        Game.choose("Dock Duel");
        Game.waitFor(() -> Game.onCanvas(2));
        assertEquals(1, TrackRenderer.gameMode);
        assertEquals(3, TrackRenderer.levelIndex);
    }

    @Test
    public void b_duelIsLostWhenTheRivalStaysFarAhead() {
        Game.toRace();
        assertEquals(1, carTypes()[3]);
        // After 50 frames the next line moves car slot 0 to z 60000, far down the track, so the
        // race ends with the player behind.
        Game.drive(50, true);
        ((int[]) Game.value("carZ"))[0] = 60000;
        for (int i = 0; i < 200; i++) {
            Game.drive(1, true);
            assertEquals("no traffic on this level", 0, carTypes()[1]);
        }
        Game.drive(4000, true);
        Game.waitFor(() -> Game.onCanvas(5));
        // playerRank counts from zero, so 1 is second of the two cars.
        assertEquals("second of two", 1, TrackRenderer.playerRank);
        assertEquals("a single race leaves the career", 4, TrackRenderer.careerLevel);
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.isForm(81));
    }

    @Test
    public void c_timeTrialFirstRunIsSoloAndItsTimeIsKept() {
        fromPlayMenu("Time trial");
        // As in the single race list, only items below the career level are enabled: item 3 is,
        // item 4 is not.
        assertTrue(Game.form().getItem(3).enabled);
        assertFalse(Game.form().getItem(4).enabled);
        Game.choose("River Bridge");
        Game.waitFor(() -> Game.onCanvas(3));
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(1));
        // -1 marks a run with no recorded time yet.
        assertEquals(-1, TrackRenderer.trialTimes[0]);
        Game.drive(50, true);
        assertEquals("no rivals", 0, carTypes()[3]);
        boolean traffic = false;
        // Traffic may appear only some frames in, so one frame among the 300 with a traffic car is
        // enough.
        for (int i = 0; i < 300; i++) {
            Game.drive(1, true);
            traffic |= carTypes()[1] > 0;
        }
        assertTrue("traffic on this level", traffic);
        Game.drive(4000, true);
        Game.waitFor(() -> Game.onCanvas(5));
        assertTrue(TrackRenderer.trialTimes[0] > 0);
        assertEquals(-1, TrackRenderer.trialTimes[1]);
    }

    @Test
    public void d_secondRunRacesTheGhostToTheSameFinish() {
        // Begins on the first run's result screen; FIRE leads through the pre-race screen (canvas
        // 3) into the race (canvas 1).
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(3));
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(1));
        Game.drive(50, true);
        assertEquals("the ghost", 1, carTypes()[7]);
        // the ghost's finish is the track's
        Game.drive(4000, true);
        // Read after 4000 frames of driving, so the ghost's run must end on the track's last
        // segment.
        assertEquals(TrackRenderer.trackLength, Game.get("finishSegment"));
        Game.waitFor(() -> Game.onCanvas(5));
        assertTrue(TrackRenderer.trialTimes[1] > 0);
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.isForm(81));
    }

    @Test
    public void e_theCareerGetsItsUpgradesBackAfterTheTimeTrial() {
        fromPlayMenu("Single race");
        // After the time trial, the game's upgrade array must again hold the four values planted
        // in start.
        assertArrayEquals(careerUpgrades, (byte[]) Game.value("upgradeLevels"));
    }
}
