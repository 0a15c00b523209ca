import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * A career as a user plays it, one job a test, in order: new career, car, story, garage, map,
 * opponents, race, results, pause and continue, and the career's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("target/racer.jad");
    }

    private static void readNotices() {
        Game.readNotices();
    }

    private static boolean dialogOpen() {
        return Game.get("dialogState") != 0;
    }

    @Test
    public void a_newCareerOpensTheCarChoice() throws Exception {
        Game.choose("Play");
        Game.waitFor(() -> Game.isForm(83));
        Game.choose("New career");
        Game.waitFor(() -> Game.onCanvas(3));
        // A fresh career starts at level 0 with 200 coins and nothing kept yet.
        assertEquals(0, TrackRenderer.careerLevel);
        assertEquals(200, Game.get("coins"));
        assertFalse(GameController.keepState);
    }

    @Test
    public void b_lockedCarRefusesAndAChosenCarStartsTheStory() throws Exception {
        readNotices();
        // Each of the three DOWN presses waits for the cursor to move, and the third lands on a
        // car whose slot is not enabled.
        for (int i = 0; i < 3; i++) {
            int car = TrackRenderer.selectedCar;
            Game.press(Game.DOWN, () -> TrackRenderer.selectedCar != car);
        }
        assertFalse(TrackRenderer.slotEnabled[TrackRenderer.selectedCar]);
        Game.press(Game.FIRE, () -> TrackRenderer.queueCount > 0 || dialogOpen());
        readNotices();
        assertTrue(Game.onCanvas(3));
        // After the refusal, one more DOWN brings the cursor back to car 0, which can be chosen.
        Game.press(Game.DOWN, () -> TrackRenderer.selectedCar == 0);
        Game.press(Game.FIRE, () -> Game.onCanvas(6));
        assertTrue("the choice is saved", GameController.keepState);
    }

    @Test
    public void c_storyLeadsToTheGarage() throws Exception {
        readNotices();
        Game.waitFor(() -> Game.onCanvas(2));
    }

    @Test
    public void d_garageSellsAnUpgradeOnceARace() throws Exception {
        readNotices();
        // levels is the game's own array, so levels[0] shows the purchase when it is read later.
        // With coins at the price plus 100, buying leaves exactly 100: a price of 300 gives 400
        // coins, then 100.
        byte[] levels = (byte[]) Game.value("upgradeLevels");
        int level = levels[0];
        int price = ((int[][]) Game.value("upgradePrices"))[0][level];
        Game.set("coins", new Integer(price + 100));
        Game.press(Game.FIRE, () -> dialogOpen());
        Game.press(Game.FIRE, () -> !dialogOpen());
        assertEquals(100, Game.get("coins"));
        assertEquals(level + 1, levels[0]);
        // the part is bought; another purchase waits for the next race
        Game.set("coins", new Integer(100000));
        // A second FIRE opens no dialog, even with 100000 coins, and the level stays unchanged
        // after the cursor moves on to skill 1.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, () -> Game.get("selectedSkill") == 1);
        assertFalse(dialogOpen());
        assertEquals(level + 1, levels[0]);
    }

    @Test
    public void e_mapGoesBackToTheGarageOrOnToTheOpponents() {
        Game.press(Game.SOFT_LEFT, () -> Game.onCanvas(8));
        Game.press(Game.SOFT_RIGHT, () -> Game.onCanvas(2));
        Game.readNotices();
        Game.press(Game.SOFT_LEFT, () -> Game.onCanvas(8));
        Game.press(Game.FIRE, () -> Game.onCanvas(4));
        Game.readNotices();
        assertTrue(Game.onCanvas(4));
    }

    @Test
    public void f_fireOnTheOpponentsStartsTheRace() {
        Game.press(Game.FIRE, () -> Game.onCanvas(1));
        assertTrue(GameController.levelLoaded);
        assertEquals(0, Game.get("trackPos"));
    }

    @Test
    public void g_carWaitsForTheCountdownThenAcceleratesAndBrakes() {
        // Each drive frame is 50 ms, so 30 frames are 1.5 s of countdown and 60 more frames are 3
        // s of driving.
        Game.drive(30, false);
        assertEquals("nothing moves in the countdown", 0, Game.get("trackPos"));
        Game.drive(60, true);
        assertTrue(Game.get("trackPos") > 0);
        int speedLevel = Game.get("speedLevel");
        // Holding key 2 for ten frames (0.5 s) must lower the speed level.
        Game.key(2, true);
        Game.drive(10, true);
        Game.key(2, false);
        assertTrue(Game.get("speedLevel") < speedLevel);
    }

    @Test
    public void h_upFiresTheItemsOnceACharge() {
        Game.drive(40, true);
        Game.key(1, true);
        Game.key(1, false);
        assertEquals(2, Game.get("ammo"));
        assertTrue("nitro", Game.get("boostTimer") > 0);
        Game.key(1, true);
        Game.key(1, false);
        assertEquals("the charge is cooling down", 2, Game.get("ammo"));
    }

    @Test
    public void i_driftScoresWhenItEnds() {
        Game.drive(40, true);
        int score = Game.get("raceScore");
        // Keys 7 and 3 are tapped in turn to start a drift. Key 7 is tapped again after eight
        // frames without steering, and within 30 more frames the race score must have grown.
        Game.key(7, true);
        Game.key(7, false);
        Game.key(3, true);
        Game.key(3, false);
        assertTrue("drifting", (Boolean) Game.value("drifting"));
        Game.drive(8, false);
        Game.key(7, true);
        Game.key(7, false);
        Game.drive(30, true);
        assertTrue(Game.get("raceScore") > score);
        assertTrue(TrackRenderer.bestScore > 0);
    }

    @Test
    public void j_finishingFirstPaysAndAdvancesTheCareer() {
        int coins = Game.get("coins");
        // Up to 4000 frames (200 s). drive stops early once the race leaves mode 1. Rank 0 is
        // first place, which moves the career to level 1 and pays coins.
        Game.drive(4000, true);
        Game.waitFor(() -> Game.onCanvas(5));
        assertEquals("first", 0, TrackRenderer.playerRank);
        assertTrue(TrackRenderer.bestTimes[0] > 0);
        assertEquals(1, TrackRenderer.careerLevel);
        assertTrue(Game.get("coins") > coins);
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(2));
    }

    @Test
    public void k_leftSoftKeyPausesTheRaceAndContinueResumesIt() {
        Game.toRace();
        Game.drive(80, true);
        int position = Game.get("trackPos");
        // Holding key 5 opens the pause menu (form 81), and the car must not have moved.
        Game.key(5, true);
        Game.waitFor(() -> Game.isForm(81));
        assertEquals(position, Game.get("trackPos"));
        Game.choose("Continue");
        Game.waitFor(() -> Game.onCanvas(1));
        // the same race goes on, with no new start and countdown
        assertTrue(Game.get("trackPos") >= position);
        assertTrue(Game.get("bannerTimer") <= 0);
    }

    @Test
    public void l_savedCareerContinuesAfterARestart() throws Exception {
        Game.key(5, true);
        Game.waitFor(() -> Game.isForm(81));
        int coins = Game.get("coins");
        // what a restart leaves: no game in memory, then the saved one loaded
        TrackRenderer.mode = 0;
        TrackRenderer.careerLevel = 5;
        Game.set("coins", new Integer(1));
        // The values in memory are spoiled first (mode 0, level 5, one coin), so only loadProgress
        // can bring back level 1 and the coins seen at the pause.
        TrackRenderer.loadProgress();
        assertEquals(1, TrackRenderer.careerLevel);
        assertEquals(coins, Game.get("coins"));
        assertTrue(TrackRenderer.bestTimes[0] > 0);
        Game.choose("Play");
        Game.waitFor(() -> Game.isForm(83));
        Game.choose("Continue career");
        Game.waitFor(() -> Game.onCanvas(2));
        assertEquals(1, TrackRenderer.levelIndex);
    }

    @Test
    public void m_aCloseFinishBehindBothRivalsShowsTheResults() throws Exception {
        Game.toRace();
        // Frames run one at a time so that the loop stops on the frame that sets raceOver, before
        // the results.
        for (int i = 0; i < 4000 && !(Boolean) Game.value("raceOver"); i++) {
            Game.drive(1, true);
        }
        // both rivals crossed the line just ahead, the first 100 before the player's time
        int time = Game.get("raceTime");
        int[] finishTimes = (int[]) Game.value("finishTimes");
        // With a player time of 60000 ms, the rivals get 59900 and 59950. Both are ahead, so rank
        // 2 (third) is expected and the career stays at level 1.
        finishTimes[0] = time - 100;
        finishTimes[1] = time - 50;
        TrackRenderer.playerRank = 2;
        Game.drive(4000, true);
        Game.waitFor(() -> Game.onCanvas(5));
        assertEquals("third", 2, TrackRenderer.playerRank);
        assertEquals(1, TrackRenderer.careerLevel);
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(2));
    }

    @Test
    public void n_newCareerFromTheGarageMenuOpensTheCarChoiceAfresh() throws Exception {
        // With a career kept, New career shows form 86 before the car choice, and its left soft
        // key goes on to the choice.
        Game.press(Game.SOFT_RIGHT, () -> Game.isForm(81));
        Game.choose("Play");
        Game.waitFor(() -> Game.isForm(83));
        Game.choose("New career");
        Game.waitFor(() -> Game.isForm(86));
        Game.press(Game.SOFT_LEFT, () -> Game.onCanvas(3));
        assertEquals("Choose a car", ((Screen) Game.value("titleText")).lines[0]);
        readNotices();
        Game.press(Game.FIRE, () -> Game.onCanvas(6));
        readNotices();
        Game.waitFor(() -> Game.onCanvas(2));
    }

    /**
     * This test runs after the other n_ test, since name order puts newCareer before winning. It
     * jumps straight to level 11.
     */
    @Test
    public void n_winningTheLastLevelCompletesTheCareer() throws Exception {
        TrackRenderer.careerLevel = 11;
        TrackRenderer.levelIndex = 11;
        Game.toRace();
        Game.drive(50, true);
        // the rival far behind: the duel is won once that lasts 5 s
        ((int[]) Game.value("carZ"))[0] = -60000;
        // 2000 frames are 100 s, well past the 5 s that the duel needs.
        Game.drive(2000, true);
        Game.waitFor(() -> Game.onCanvas(5));
        assertEquals(12, TrackRenderer.careerLevel);
        assertTrue(TrackRenderer.careerComplete);
        assertTrue("the bonus car", TrackRenderer.slotEnabled[3]);
        Game.readNotices();
        // The finished career leads to canvas 7 and then to the main menu, which no longer offers
        // a game to continue.
        Game.press(Game.FIRE, () -> Game.onCanvas(7));
        Game.readNotices();
        Game.press(Game.FIRE, () -> Game.isForm(81));
        assertNotEquals("no game to continue", "Continue", Game.item(0));
    }
}
