/*
 * Runs the application's control flow: a startup sequence that loads resources while the user
 * picks a language and a sound setting and the splash screens play, then the menus, pauses and
 * level changes. handleLifecycle(1) does the startup loads on its own thread and waits on loadLock
 * until handleEvent, driven by button ids, has moved loadStep forward. Buttons that start a race
 * break out of the switch into a shared block that picks the level and TrackRenderer.mode.
 * enterLevel then releases and reloads resources, and showLevel picks the music and shows
 * gameCanvas. The static buildMenu and paintMenu lay out and draw menu forms, sharing menuHeight,
 * selectedIndex and fadeMillis.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {
    /**
     * Set to 0 or 1 by loadLanguage. It is also passed to Resources.spriteInfo and drawSprite for
     * the title banner, and it is the sprite id of the last splash screen.
     */
    private static int languageIndex = 0;
    /**
     * Resource loaded by loadCommonResources. It is 50 by default and 51 after loadLanguage reads
     * "es".
     */
    private static int titleResourceId = 50;
    /**
     * Index of the more-games item in the main menu, which buildMenu removes when moreGamesMode is
     * "off". It is 4 instead of 5 once item 0 has been removed ahead of it.
     */
    private static int moreGamesIndex = 5;
    /**
     * Passed to Resources.selectLanguage by the language buttons. handleLifecycle(1) sets it to 0,
     * and nothing else here changes it.
     */
    private static int languageSetting = -1;
    private static int loadPhase = 1;
    private static int loadStep = 1;
    /**
     * Guards the startup handshake between the thread in handleLifecycle(1) and handleEvent. loadStep
     * tracks the user's side: 4 after the language choice, 5 after the sound choice, 6 while the
     * splash runs and 7 when it is done. loadPhase tracks the startup thread: 4 after the first
     * loads, 5 once it waits for the splash.
     */
    private static Object loadLock = new Object();
    /**
     * Position in the splash sequence at the end of handleEvent. The sound choice sets it to -1 or
     * 0, each splash event raises it by one up to 2, and the event after that ends the startup
     * wait.
     */
    private static int splashStep = -1;
    /**
     * Set when a pause arrives while mode is 1. Resume then leaves the screen alone, and showLevel
     * requests state 8 instead of showing the canvas. showMenu clears it.
     */
    private boolean deferred = false;
    /**
     * False between a pause and the next resume. While it is false, showMenu only remembers the
     * menu music and showLevel starts no music.
     */
    private boolean running = true;
    /**
     * Menu music id saved by showMenu while paused, then played and cleared by the resume handler.
     * It is -1 when nothing is pending.
     */
    private int pendingSound = -1;
    /**
     * Screen that was current when the pause came, restored through showMenu on resume. It is null
     * when the pause came in mode 3.
     */
    private BaseScreen savedScreen = null;
    /**
     * 1 while a transition runs, 2 after showMenu and 3 after showLevel has shown the canvas. The
     * pause and resume handlers branch on it.
     */
    public int mode = 1;
    /**
     * Stops showLevel from calling TrackRenderer.initRace again while TrackRenderer.mode is 1.
     * Every new game or level choice that needs a fresh race clears it.
     */
    public static boolean levelLoaded = false;
    public static boolean keepState = false;
    /**
     * Created by the first enterLevel and reused after that. showLevel sets it up and shows it.
     */
    public static TrackRenderer gameCanvas = null;
    public static GameController instance;
    /**
     * Milliseconds since the highlighted menu item changed, capped at 500. paintMenu uses it to
     * fade the highlight in.
     */
    public static int fadeMillis = 0;
    /**
     * Menu item the fade belongs to. When m.selection differs from it, the fade restarts at 0.
     */
    public static int selectedIndex = 0;
    /**
     * Time of the previous highlighted paint. The next paint adds the gap to fadeMillis.
     */
    public static long lastFrameTime = 0L;
    /**
     * Music id last started, or -1. Outside a race, showLevel restarts the music only when the
     * wanted id differs from this one.
     */
    public static short currentSound = -1;
    /**
     * Text ids of the level names. Its length, 12, is the level count used to test whether the
     * career is over and to bound the stats and lock loops.
     */
    public static final short[] levelNameIds = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Header height computed by buildMenu, at least 24. paintMenu draws the banner at menuHeight -
     * 24 and tiles the area below it.
     */
    public static int menuHeight;
    /**
     * buildMenu normalises it to "off", "static" or "wap", and both buildMenu case 11 and
     * paintMenu branch on it.
     */
    public static String moreGamesMode = null;
    /**
     * Read from the "MoreGames_WAP_URI" property. Button 25 opens it with platformRequest.
     */
    public static String moreGamesUri = null;
    /**
     * Demo mode disables some menu items, shows a demo-over screen instead of exiting and keeps
     * resource 74 loaded in releaseResources.
     */
    public static boolean demoMode;
    /**
     * Makes loadSounds load its resources only once.
     */
    private boolean soundsLoaded = false;
    /**
     * Indexed by level here and by trackVariant in trackResourceIds, so levels must stay in 0..11 and
     * trackVariant in 0..8.
     */
    private static final int[] levelDataIds = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static final int[] trackResourceIds = {18, 19, 20, 21, 22, 23, 24, 25, 26};
    /**
     * Level whose data selectLevel loaded last. The value -1 forces the next race level to load,
     * and buttons 20 and 24 reset it to -1.
     */
    private static int lastLevel = -1;
    /**
     * The last entry copies titleResourceId when the class is initialised, which is 50. Later
     * assignments in loadLanguage do not change the array.
     */
    public static final int[] releasableResourceIds = {55, 54, 69, 32, 60, 31, 43, 44, 45, 67, 61, 62, 63, 64, 65, 28, 29, 30, 36, 66,
            35, 27, 57, 58, 33, 68, 56, 59, titleResourceId};
    /**
     * Indexed by TrackRenderer.themeIndex in loadLevelSprites, so themeIndex must be in 0..5.
     */
    private static final short[] themeResourceIds = {43, 44, 45, 46, 47, 48};
    /**
     * Loaded for every race by loadLevelSprites. Every entry is also in releasableResourceIds, so
     * releaseResources unloads them.
     */
    private static final short[] raceResourceIds = {55, 69, 65, 36, 66, 58, 35, 27, 60, 67, 54, 31};
    /**
     * Indexed by TrackRenderer.selectedCar, so selectedCar must be in 0..3.
     */
    private static final short[] carResourceIds = {61, 62, 63, 64};

    public GameController() {
        instance = this;
        // getAppProperty returns null when the property is absent. The NullPointerException from
        // equals is then caught and demoMode stays false.
        try {
            demoMode = AppHost.midlet.getAppProperty("Demo").equals("true");
        } catch (Exception e) {
        }
    }

    /**
     * Reads the language code from text 1 of resource 70 and uses it to pick both the title
     * resource and languageIndex, then loads that title resource.
     */
    private void loadLanguage() {
        Resources.loadResource(70);
        // The comparison ignores case. Any code other than "es" gives index 0 and title resource 50.
        if (Resources.getText(1).toLowerCase().equals("es")) {
            titleResourceId = 51;
            languageIndex = 1;
        } else {
            titleResourceId = 50;
            languageIndex = 0;
        }
        Resources.loadResource(titleResourceId);
    }

    /**
     * Builds the screen shown instead of exiting in demo mode. It has one text item, and its mode
     * of 15 makes buildMenu keep the item and its soft keys and makes paintMenu label the keys 179
     * and 182.
     */
    private Form createDemoOverScreen() {
        Form m = new Form();
        m.setTitle("Demo over!", -1);
        m.addItem(new MenuItem(Resources.getText(181), -1, m));
        m.mode = 15;
        buildMenu(m, 15);
        return m;
    }

    /**
     * Lifecycle codes: 1 runs the startup sequence, 2 pauses, 3 resumes and 4 releases sounds and
     * saves progress.
     */
    public final void handleLifecycle(int event) {
        switch (event) {
            case 1: {
                // Sound stays off until the user's sound choice in handleEvent sets it.
                Sound.setSoundOn(false);
                languageSetting = 0;
                AppHost.requestState(3, this);
                Resources.loadResource(52);
                // The sound choice and this block are ordered by loadLock. If the choice came
                // first, loadStep is 5 or more, splashStep started at -1 and the splash sits on
                // its first screen, which has no delay, so state 6 is requested here. If this
                // block came first, the choice sees loadPhase 4 and starts the splash at the timed
                // logo.
                synchronized (loadLock) {
                    loadPhase = 4;
                    if (loadStep >= 5) {
                        AppHost.requestState(6, this);
                    }
                }
                Resources.loadResource(53);
                Form.controller = this;
                TrackRenderer.restoreCareerSlots();
                TrackRenderer.gameMode = 0;
                TrackRenderer.loadProgress();
                // First load of the common resources, using the default title resource.
                loadCommonResources();
                // wait until the sound choice has been made
                synchronized (loadLock) {
                    // Released when button 4 or 5 sets loadStep to 5. The language buttons notify
                    // but leave loadStep at 4, so the loop only waits again.
                    while (loadStep <= 4) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Sound resources load here only if the user turned sound on. Otherwise button 0
                // loads them later.
                if (Sound.isSoundOn()) {
                    loadSounds();
                }
                // wait until the splash screens have finished
                synchronized (loadLock) {
                    // loadPhase 5 tells the end of the splash sequence to notify. It also sends a
                    // later language change (button 2 or 3) to screen 85 instead of the
                    // sound-choice screen.
                    loadPhase = 5;
                    // If the splash has already finished, loadStep is 7 and the loop is skipped,
                    // so no notify is lost.
                    while (loadStep < 7) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    showMenu(null);
                    // Resource 52 was loaded at the start of this case and is no longer needed
                    // once the menu is shown.
                    Resources.unloadResource(52);
                    // Called again because loadLanguage may have changed titleResourceId since the
                    // first call.
                    loadCommonResources();
                }
                return;
            }
            case 2:
                // pause
                running = false;
                currentSound = -1;
                // During a transition (mode 1) only deferred is set. The transition finishes on
                // its own, and showLevel or showMenu handles the pause.
                if (mode == 1) {
                    deferred = true;
                    return;
                }
                deferred = false;
                // In a race (mode 3) no screen is kept, because the resume handler requests state
                // 8 instead of restoring one.
                if (mode == 3) {
                    savedScreen = null;
                } else {
                    savedScreen = AppHost.current();
                }
                AppHost.show(null, false);
                Sound.stopAll();
                return;
            case 3:
                // resume
                running = true;
                // Music that showMenu remembered during the pause is played even when deferred is
                // set.
                if (pendingSound != -1) {
                    Sound.play(pendingSound, -1);
                    currentSound = (short) pendingSound;
                    pendingSound = -1;
                }
                if (deferred) {
                    return;
                }
                if (mode == 3) {
                    AppHost.requestState(8, this);
                    return;
                }
                // A screen is restored only if none is current. showMenu also plays the menu music
                // and sets mode 2, and a null savedScreen makes it show form 81.
                if (AppHost.current() == null) {
                    showMenu(savedScreen);
                    savedScreen = null;
                    return;
                }
                break;
            case 4:
                Sound.releaseSounds();
                TrackRenderer.saveProgress();
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a button id from a Form or a MenuItem. m is that form or the item's owner, and
     * null for other senders. Cases that return are finished, cases that break out of the switch
     * start a level, and cases that break out of the splash label run the splash sequence at the
     * end.
     */
    public final void handleEvent(int buttonId, Object sender) {
        Form m = null;
        if (sender instanceof Form) {
            m = (Form) sender;
        } else if (sender instanceof MenuItem) {
            m = ((MenuItem) sender).owner;
        }
        splash: {
            switch (buttonId) {
                case 0:
                    // Button 0 flips the sound setting and relabels item 3 with text 48 (on) or 49
                    // (off).
                    Sound.setSoundOn(!Sound.isSoundOn());
                    if (m != null) {
                        MenuItem item = m.getItem(3);
                        item.setText(Resources.getText(Sound.isSoundOn() ? 48 : 49), item.screen.align);
                    }
                    if (Sound.isSoundOn()) {
                        // A loading screen covers loadSounds. After it, the menu music starts and
                        // the form m is shown again.
                        AppHost.show(LoadScreen.create(-1), true);
                        loadSounds();
                        Sound.play(75, -1);
                        currentSound = 75;
                        AppHost.show(m, true);
                        return;
                    }
                    return;
                case 1:
                    return;
                case 2:
                case 3:
                    AppHost.show(LoadScreen.create(-1), true);
                    // selectLanguage has to come before loadLanguage and before resources 71 and
                    // 72 are unloaded and loaded again, so that all of them are read under the
                    // chosen language.
                    Resources.selectLanguage(languageSetting);
                    loadLanguage();
                    Resources.unloadResource(71);
                    Resources.loadResource(71);
                    Resources.unloadResource(72);
                    Resources.loadResource(72);
                    Resources.loadResource(74);
                    // Only a canvas that already exists is marked for a new layout.
                    if (gameCanvas != null) {
                        TrackRenderer.layoutDirty = true;
                    }
                    // A language change after startup (loadPhase 5) returns to screen 85.
                    if (loadPhase == 5) {
                        AppHost.show(Form.createScreen(85), true);
                        return;
                    }
                    // During startup, loadStep ends at 4 and screen 89 follows. The startup thread
                    // keeps waiting until the sound choice sets loadStep to 5.
                    synchronized (loadLock) {
                        loadStep = 3;
                        loadLock.notify();
                        loadStep = 4;
                        AppHost.show(Form.createScreen(89), true);
                    }
                    return;
                case 4:
                case 5:
                    synchronized (loadLock) {
                        // Button 4 turns sound on and button 5 turns it off. If the startup thread
                        // has already reached loadPhase 4, splashStep starts at 0, so the first
                        // splash shown is step 1, the timed logo. Otherwise it starts at -1 and
                        // shows the untimed step 0 first.
                        Sound.setSoundOn(buttonId == 4);
                        loadStep = 5;
                        loadLock.notify();
                        splashStep = loadPhase == 4 ? 0 : -1;
                        break splash;
                    }
                // The timed splash screens set delayEvent to 6, the id that moves the splash
                // sequence on.
                case 6:
                    break splash;
                case 7:
                    if (demoMode) {
                        AppHost.show(createDemoOverScreen(), true);
                        return;
                    }
                    AppHost.exitApp();
                    return;
                case 8:
                    // Button 8 leaves the race. Sounds and level resources are released, the
                    // common resources are reloaded and the menu returns.
                    mode = 1;
                    AppHost.show(LoadScreen.create(-1), true);
                    currentSound = -1;
                    Sound.releaseSounds();
                    releaseResources();
                    loadCommonResources();
                    showMenu(null);
                    return;
                case 9:
                case 12:
                    break;
                case 11:
                    // Button 11 clears the image index, the scores and save "G", drops keepState
                    // and resets all three TrackRenderer modes to 0.
                    AppHost.show(LoadScreen.create(-1), true);
                    TrackRenderer.clearImageIndex();
                    TrackRenderer.clearScores();
                    TrackRenderer.deleteSave("G", true);
                    keepState = false;
                    TrackRenderer.mode = 0;
                    TrackRenderer.prevMode = 0;
                    TrackRenderer.nextMode = 0;
                    AppHost.show(Form.createScreen(85), true);
                    return;
                case 13:
                case 26:
                    AppHost.show(LoadScreen.create(-1), true);
                    // Button 13 opens screen 90 and button 26 opens screen 91.
                    AppHost.show(Form.createScreen(buttonId == 13 ? 90 : 91), true);
                    return;
                case 14:
                    return;
                case 15: {
                    // True when prevMode or nextMode is any of 1, 2, 3, 7 or 8. Only then are sounds and
                    // level resources released and the level entered again.
                    final boolean reloadLevel = !(TrackRenderer.nextMode != 1 && TrackRenderer.prevMode != 1
                            && TrackRenderer.prevMode != 7 && TrackRenderer.nextMode != 7
                            && TrackRenderer.prevMode != 2 && TrackRenderer.nextMode != 2
                            && TrackRenderer.prevMode != 3 && TrackRenderer.nextMode != 3
                            && TrackRenderer.prevMode != 8 && TrackRenderer.nextMode != 8);
                    mode = 1;
                    AppHost.show(LoadScreen.create(-1), true);
                    if (reloadLevel) {
                        currentSound = -1;
                        Sound.releaseSounds();
                        releaseResources();
                    }
                    // nextMode must be copied before enterLevel, because selectLevel and
                    // loadLevelSprites branch on TrackRenderer.mode.
                    TrackRenderer.mode = TrackRenderer.nextMode;
                    if (reloadLevel) {
                        enterLevel(TrackRenderer.levelIndex);
                    }
                    // showLevel runs even without a reload and uses the current levelIndex.
                    showLevel(TrackRenderer.levelIndex);
                    return;
                }
                case 17: {
                    // Button 17 flips the units and relabels item 2 with text 51 (metric) or 50.
                    TrackRenderer.metricUnits = !TrackRenderer.metricUnits;
                    if (m != null) {
                        MenuItem item = m.getItem(2);
                        item.setText(Resources.getText(TrackRenderer.metricUnits ? 51 : 50), item.screen.align);
                    }
                    // keepState is saved and restored, so saveProgress leaves it as it was.
                    boolean savedKeepState = keepState;
                    TrackRenderer.saveProgress();
                    keepState = savedKeepState;
                    return;
                }
                case 18:
                    // Button 18 sets gameMode 2 with both trialTimes entries reset to -1, and
                    // button 19 sets gameMode 1 after restoring the career slots. Both clear
                    // levelLoaded and open screen 93.
                    TrackRenderer.trialTimes[0] = -1;
                    TrackRenderer.trialTimes[1] = -1;
                    levelLoaded = false;
                    TrackRenderer.layoutDirty = true;
                    TrackRenderer.mode = 0;
                    TrackRenderer.flushQueue();
                    TrackRenderer.gameMode = 2;
                    AppHost.show(Form.createScreen(93), true);
                    return;
                case 19:
                    TrackRenderer.restoreCareerSlots();
                    TrackRenderer.gameMode = 1;
                    levelLoaded = false;
                    TrackRenderer.layoutDirty = true;
                    TrackRenderer.mode = 0;
                    TrackRenderer.flushQueue();
                    AppHost.show(Form.createScreen(93), true);
                    return;
                case 24:
                    // With a kept career that is not finished, button 24 goes to screen 86.
                    // Otherwise it falls through into the career reset of button 20.
                    if (keepState && TrackRenderer.careerLevel < levelNameIds.length) {
                        AppHost.show(Form.createScreen(86), true);
                        return;
                    }
                    // no break
                case 20:
                    // Career reset: gameMode 0, queue flushed, lastLevel cleared, image index and
                    // save "G" deleted, progress saved and keepState dropped.
                    TrackRenderer.gameMode = 0;
                    TrackRenderer.flushQueue();
                    lastLevel = -1;
                    TrackRenderer.clearImageIndex();
                    TrackRenderer.deleteSave("G", true);
                    TrackRenderer.saveProgress();
                    keepState = false;
                    // no break
                case 21:
                    // Button 21, and the fall-through from 20 and 24, restores the career slots
                    // and then starts a level below.
                    TrackRenderer.restoreCareerSlots();
                    break;
                case 22: {
                    // Button 22 clears the career unlocks and saves them while keeping keepState,
                    // then returns to screen 85.
                    AppHost.show(LoadScreen.create(-1), true);
                    boolean savedKeepState = keepState;
                    TrackRenderer.clearCareerUnlocks();
                    TrackRenderer.saveProgress();
                    keepState = savedKeepState;
                    AppHost.show(Form.createScreen(85), true);
                    return;
                }
                case 23:
                    // Button 23 sets gameMode 0, flushes the queue and opens screen 83.
                    TrackRenderer.gameMode = 0;
                    TrackRenderer.flushQueue();
                    AppHost.show(Form.createScreen(83), true);
                    return;
                case 25:
                    // Button 25 opens moreGamesUri. The application exits whether or not the
                    // request succeeds.
                    try {
                        AppHost.setBusy(true);
                        AppHost.midlet.platformRequest(moreGamesUri);
                    } catch (Exception e) {
                    }
                    AppHost.exitApp();
                    return;
                case 27:
                    // Button 27 only saves progress, and button 28 opens screen 96.
                    TrackRenderer.saveProgress();
                    return;
                case 28:
                    AppHost.show(Form.createScreen(96), true);
                    return;
                default:
                    return;
            }
            // start the chosen level
            mode = 1;
            int level;
            // Buttons 20 and 24 start at careerLevel in mode 3. Buttons 12 and 21 use levelIndex
            // or careerLevel. Button 9 uses m.selection, with mode 3 for gameMode 2 and mode 2
            // otherwise; for example, item 4 with gameMode 2 gives level 4 in mode 3.
            if (buttonId != 20 && buttonId != 24) {
                if (buttonId != 12 && buttonId != 21) {
                    level = m.selection;
                    if (TrackRenderer.gameMode != 2) {
                        TrackRenderer.mode = 2;
                    } else {
                        TrackRenderer.mode = 3;
                    }
                } else {
                    level = TrackRenderer.levelIndex;
                    if (buttonId == 21) {
                        level = TrackRenderer.careerLevel;
                    }
                    // The mode is chosen again when 21 is pressed with gameMode not 0, or whenever the
                    // mode is 0.
                    if (buttonId == 21 && TrackRenderer.gameMode != 0 || TrackRenderer.mode == 0) {
                        TrackRenderer.gameMode = 0;
                        levelLoaded = false;
                        TrackRenderer.layoutDirty = true;
                        // A careerLevel of 12 or more gives mode 7. A career level with entries in
                        // levelTextIds gives mode 6. Otherwise the mode is 2.
                        if (TrackRenderer.careerLevel >= levelNameIds.length) {
                            TrackRenderer.mode = 7;
                        } else if (TrackRenderer.levelTextIds[TrackRenderer.careerLevel].length > 0) {
                            TrackRenderer.mode = 6;
                        } else {
                            TrackRenderer.mode = 2;
                        }
                    }
                }
            } else {
                levelLoaded = false;
                TrackRenderer.layoutDirty = true;
                TrackRenderer.mode = 3;
                level = TrackRenderer.careerLevel;
            }
            // enterLevel must run first because it creates gameCanvas and loads what showLevel
            // draws.
            enterLevel(level);
            showLevel(level);
            return;
        }
        // splash screen sequence
        if (splashStep < 2) {
            // Marks the splash as running. The value stays above 4, so the wait in handleLifecycle
            // stays released.
            loadStep = 6;
            // Each pass shows the next screen. Step 0 is a plain white screen with sprite -1 and
            // no delay, step 1 is logo sprite 118 on black for 3000 ms, and step 2 is a plain
            // screen with sprite languageIndex for 4000 ms. Only steps 1 and 2 set delayEvent 6.
            splashStep++;
            int[] spriteIds = {-1, 118, languageIndex};
            int[] colors = {0xFFFFFF, 0, 0};
            int[] delays = {0, 3000, 4000};
            LoadScreen scr;
            if (splashStep == 1) {
                scr = LoadScreen.createLogo(spriteIds[splashStep], colors[splashStep]);
            } else {
                scr = LoadScreen.createPlain(spriteIds[splashStep], colors[splashStep]);
            }
            if (splashStep > 0) {
                scr.delayEvent = 6;
                scr.setDelay(delays[splashStep]);
            }
            AppHost.show(scr, true);
            return;
        }
        if (AppHost.current() instanceof LoadScreen) {
            ((LoadScreen) AppHost.current()).delayEvent = -1;
        }
        // loadStep 7 lets the startup thread show the menu. The notify is needed only when that
        // thread is already waiting at loadPhase 5; otherwise it skips its wait loop.
        synchronized (loadLock) {
            loadStep = 7;
            if (loadPhase == 5) {
                loadLock.notify();
            }
        }
    }

    /**
     * Sets a form's header layout from the title banner and then applies the changes for its kind.
     * Kinds 8, 3 and 15 keep their existing items, and kinds 8 and 15 also keep their soft keys.
     */
    public static void buildMenu(Form m, int formKind) {
        if (formKind != 8 && formKind != 3 && formKind != 15) {
            m.clear();
        }
        if (formKind == 0) {
            m.setTitle(" ", -1);
        }
        // The title banner's height below its hotspot plus 4, raised to the title's height if that
        // is taller, and never below 24.
        menuHeight = Resources.spriteInfo(languageIndex, 1) - Resources.spriteInfo(languageIndex, 3) + 4;
        // Example: spriteInfo values of 30 and 12 give 22, a title height of 18 leaves it at 22,
        // and the minimum then raises it to 24.
        if (m.titleHeight() > menuHeight) {
            menuHeight = m.titleHeight();
        }
        if (menuHeight < 24) {
            menuHeight = 24;
        }
        // The title's y: centred in the header.
        m.setProperty(7, menuHeight - m.titleHeight() + 1 >> 1);
        m.setProperty(11, 7);
        // The space from the list top (title height plus property 11) down to the footer goes into
        // property 13.
        int choiceY = m.titleHeight() + m.getProperty(11);
        m.setProperty(13, TrackRenderer.getFooterY() - choiceY);
        m.setProperty(14, 4);
        switch (formKind) {
            case 0:
                // Item 0 of kind 0 stays only while a career is in progress, meaning careerLevel
                // is under 12 and some TrackRenderer mode is nonzero. Removing it moves the
                // more-games item from index 5 to 4.
                if (TrackRenderer.careerLevel < levelNameIds.length
                        && (TrackRenderer.mode != 0 || TrackRenderer.nextMode != 0 || TrackRenderer.prevMode != 0)) {
                    if (demoMode) {
                        m.getItem(2).enabled = false;
                    }
                    moreGamesIndex = 5;
                } else {
                    m.removeItem(0);
                    moreGamesIndex = 4;
                }
                if (demoMode) {
                    m.getItem(1).enabled = false;
                }
                // The property is compared without case. "static" stays as it is. "wap" needs a
                // nonblank URI or becomes "off". "wapstatic" becomes "wap" with a URI and "static"
                // without one, and anything else becomes "off". Example: "WapStatic" with a blank
                // URI gives "static".
                moreGamesMode = AppHost.midlet.getAppProperty("MoreGames_Impl");
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (moreGamesMode.equals("static") || moreGamesMode.equals("wap") || moreGamesMode.equals("wapstatic")) {
                        moreGamesUri = AppHost.midlet.getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                            moreGamesMode = "off";
                        }
                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUri == null || moreGamesUri.trim().equals("")) {
                                moreGamesMode = "static";
                            } else {
                                moreGamesMode = "wap";
                            }
                        }
                    } else {
                        moreGamesMode = "off";
                    }
                }
                if (moreGamesMode.equals("off")) {
                    m.removeItem(moreGamesIndex);
                }
                if (demoMode) {
                    m.getItem(0).setText("Play Demo", -1);
                }
                m.select(0);
                break;
            case 2:
                // Kind 2 removes items by gameMode: two consecutive items at index 1 for gameMode
                // 0, one at index 1 for gameMode 1 and the one at index 2 for gameMode 2. Later
                // indices, including the demo disables below, refer to the list after these
                // removals.
                switch (TrackRenderer.gameMode) {
                    case 0:
                        m.removeItem(1);
                        m.removeItem(1);
                        break;
                    case 1:
                        m.removeItem(1);
                        break;
                    case 2:
                        m.removeItem(2);
                        break;
                    default:
                        break;
                }
                if (!keepState) {
                    m.removeItem(0);
                }
                if (demoMode) {
                    m.getItem(1).enabled = false;
                    m.getItem(2).enabled = false;
                }
                m.select(0);
                break;
            case 4: {
                // Kind 4 relabels the units and sound items to match the current settings and
                // disables item 0 when there is no kept state.
                if (!TrackRenderer.metricUnits) {
                    MenuItem item = m.getItem(2);
                    item.setText(Resources.getText(50), item.screen.align);
                }
                MenuItem item = m.getItem(3);
                item.setText(Resources.getText(Sound.isSoundOn() ? 48 : 49), item.screen.align);
                if (!keepState) {
                    m.getItem(0).enabled = false;
                }
                break;
            }
            case 10: {
                // Kind 10 replaces item 0 with text 59 formatted with the MIDlet-Version property.
                MenuItem item = new MenuItem(Resources.formatText(59, new String[]{AppHost.midlet.getAppProperty("MIDlet-Version")}), -1, m);
                m.removeItem(0);
                m.insertItem(item, 0);
                break;
            }
            case 11:
                // Kind 11 drops item 1 in "static" mode. In the other modes it adds an option that
                // sends button 25 and removes item 0.
                if (!moreGamesMode.equals("static")) {
                    m.addOption(0, Resources.getText(8), 25, -1, true);
                    m.removeItem(0);
                    break;
                }
                m.removeItem(1);
                break;
            case 12:
                // Kind 12 disables the level items from careerLevel onward unless careerComplete
                // is set. gameMode 2 starts at 1, so level 0 stays open even at careerLevel 0.
                // Example: careerLevel 3 disables items 3 to 11.
                switch (TrackRenderer.gameMode) {
                    case 1:
                        m.setTitle(Resources.getText(32), -1);
                        if (!TrackRenderer.careerComplete) {
                            // lock the levels that are not unlocked yet
                            for (int i = TrackRenderer.careerLevel; i < levelNameIds.length; i++) {
                                m.getItem(i).enabled = false;
                            }
                        }
                        break;
                    case 2:
                        m.setTitle(Resources.getText(31), -1);
                        if (!TrackRenderer.careerComplete) {
                            for (int i = TrackRenderer.careerLevel > 0 ? TrackRenderer.careerLevel : 1; i < levelNameIds.length; i++) {
                                m.getItem(i).enabled = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13: {
                // Kind 13 appends the best distance, the best score and then one item per level
                // with its best time. Values that are not above zero show "-".
                String distance = Resources.getText(38) + ": "
                        + (TrackRenderer.bestRaceScore > 0 ? "" + TrackRenderer.bestRaceScore : "-");
                m.addItem(new MenuItem(distance, -1, m));
                String score = Resources.getText(39) + ": "
                        + (TrackRenderer.bestScore > 0 ? "" + TrackRenderer.bestScore : "-");
                m.addItem(new MenuItem(score, -1, m));
                for (int i = 0; i < TrackRenderer.bestTimes.length; i++) {
                    String time;
                    if (TrackRenderer.bestTimes[i] > 0) {
                        // splitTime fills clockParts from the stored value. Each part is padded to
                        // two digits, so 5 shows as "05".
                        TrackRenderer.splitTime(TrackRenderer.bestTimes[i]);
                        time = (TrackRenderer.clockParts[0] < 10 ? "0" : "") + TrackRenderer.clockParts[0] + ":"
                                + (TrackRenderer.clockParts[1] < 10 ? "0" : "") + TrackRenderer.clockParts[1] + ":"
                                + (TrackRenderer.clockParts[2] < 10 ? "0" : "") + TrackRenderer.clockParts[2];
                    } else {
                        time = "-";
                    }
                    // Example item text for the third level: "3. ", the level's name, a newline
                    // and the time such as "01:05:09".
                    String timeText = "" + (i + 1) + ". " + Resources.getText(levelNameIds[i]) + "\n" + time;
                    m.addItem(new MenuItem(timeText, -1, m));
                }
                break;
            }
            default:
                break;
        }
        // Every kind except 8 and 15 gets its two soft keys cleared.
        if (formKind != 8 && formKind != 15) {
            m.setSoftKey(null, 0);
            m.setSoftKey(null, 1);
        }
    }

    /**
     * Draws a menu on the 176 by 220 screen. Until startup ends (loadStep 7 and loadPhase 5), only
     * the clip is set. spare is the height that listHeight leaves unused, and half of it centres
     * the list.
     */
    public static void paintMenu(Graphics g, Form m, int listHeight) {
        g.setClip(0, 0, 176, 220);
        int[] softKeyTextIds = {-1, -1};
        if (loadStep >= 7 && loadPhase >= 5) {
            int totalHeight = m.getTotalHeight();
            int visibleHeight = m.getVisibleHeight();
            int scrollOffset = m.scrollOffset;
            int spare;
            // Example: listHeight 150 and visible height 120 give a spare of 30, which moves the
            // list down by 15.
            if ((spare = listHeight - visibleHeight) < 0) {
                spare = 0;
            }
            Resources.drawSprite(0, menuHeight - 24, 673, g);
            int listTop = m.titleHeight() + m.getProperty(11);
            // When the list fills all the room, the clip starts 5 pixels above the list while its
            // lower edge stays put.
            int clipTop = listTop + (spare >> 1) - (spare > 0 ? 0 : 5);
            int clipHeight = visibleHeight + (spare > 0 ? 0 : 5);
            // Modes 0, 12, 4, 2 and 3 are drawn as item lists with a highlight. The other modes
            // get a tiled area and only soft-key labels: 8 and 9 for modes 6, 7, 5, 1 and for mode
            // 11 in "wap" mode, 179 and 182 for mode 15, and a right key of 6 for the rest.
            if (m.mode != 0 && m.mode != 12 && m.mode != 4 && m.mode != 2 && m.mode != 3) {
                if (m.mode != 6 && m.mode != 7 && m.mode != 5 && m.mode != 1
                        && (m.mode != 11 || !moreGamesMode.equals("wap"))) {
                    if (m.mode == 15) {
                        softKeyTextIds[0] = 179;
                        softKeyTextIds[1] = 182;
                    } else {
                        softKeyTextIds[0] = -1;
                        softKeyTextIds[1] = 6;
                    }
                } else {
                    softKeyTextIds[0] = 8;
                    softKeyTextIds[1] = 9;
                }
                TrackRenderer.fillTiles(0, menuHeight + 1, 176, TrackRenderer.getFooterY() - (menuHeight + 1), g);
            } else {
                // fade in the highlight of a newly selected item
                if (selectedIndex != m.selection) {
                    fadeMillis = 0;
                    selectedIndex = m.selection;
                } else if (fadeMillis < 500) {
                    // A gap that pushes the total over 500, or makes it negative, is clamped to
                    // 500.
                    fadeMillis += (int) (System.currentTimeMillis() - lastFrameTime);
                    if (fadeMillis > 500 || fadeMillis < 0) {
                        fadeMillis = 500;
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                // Mode 0 draws the title banner and labels keys 4 and 5. The other list modes
                // label the left key 4 only when the highlighted item is enabled.
                if (m.mode == 0) {
                    Resources.drawSprite(88, 0, languageIndex, g);
                    softKeyTextIds[0] = 4;
                    softKeyTextIds[1] = 5;
                } else {
                    if (m.getItem(selectedIndex).enabled) {
                        softKeyTextIds[0] = 4;
                    } else {
                        softKeyTextIds[0] = -1;
                    }
                    softKeyTextIds[1] = 6;
                }
                Resources.drawSprite(88, menuHeight, 670, g);
                int panelWidth = m.panelWidth();
                if (spare > 0) {
                    // With spare room, the clip reaches 5 pixels further up at the top scroll
                    // position and 5 further down at the bottom one.
                    if (scrollOffset == 0) {
                        clipTop -= 5;
                        clipHeight += 5;
                    } else if (scrollOffset == totalHeight - visibleHeight) {
                        clipHeight += 5;
                    }
                }
                g.setClip(0, clipTop, 176, clipHeight);
                int panelX = (176 - panelWidth) >> 1;
                // Panels start 2 pixels above the list top, shifted by the scroll offset and half
                // the spare height. Each panel takes the item height plus 4.
                int panelY = listTop - scrollOffset + (spare >> 1) - 2;
                for (int i = 0; i < m.getItemCount(); i++) {
                    MenuItem item = m.getItem(i);
                    // The highlight is three panels: a base panel, a second panel with the value
                    // (500 - fadeMillis) * 100 / 500, which falls from 100 to 0 (250 ms gives 50),
                    // and a style 28 panel on top. The index must also match m.selectedItem(), or
                    // no highlight is drawn.
                    if (i == selectedIndex && item == m.selectedItem()) {
                        TrackRenderer.drawPanel(panelX, panelY, panelWidth, item.getHeight() + 4, (byte) 3, true, 100, 0x1E2A42, false, TrackRenderer.panelTiles, g);
                        TrackRenderer.drawPanel(panelX, panelY, panelWidth, item.getHeight() + 4, (byte) 3, false, (500 - fadeMillis) * 100 / 500, 0x1E2A42, false, TrackRenderer.panelTiles, g);
                        TrackRenderer.drawPanel(panelX, panelY, panelWidth, item.getHeight() + 4, (byte) 28, false, 100, 0x1E2A42, false, TrackRenderer.panelTiles, g);
                    } else {
                        TrackRenderer.drawPanel(panelX, panelY, panelWidth, item.getHeight() + 4, (byte) 31, false, 100, 0x1E2A42, false, TrackRenderer.panelTiles, g);
                    }
                    panelY += item.getHeight() + 4;
                }
            }
            g.setClip(0, 0, 176, 220);
            // Labels are drawn only when at least one key has a label.
            if (softKeyTextIds[0] != -1 || softKeyTextIds[1] != -1) {
                TrackRenderer.drawLabelPair(g, false, softKeyTextIds[0], softKeyTextIds[1]);
            }
        }
    }

    /**
     * Loads the six sound resources 75 to 80, once for the lifetime of this controller.
     */
    private void loadSounds() {
        if (soundsLoaded) {
            return;
        }
        soundsLoaded = true;
        Resources.loadResource(75);
        Resources.loadResource(80);
        Resources.loadResource(78);
        Resources.loadResource(79);
        Resources.loadResource(77);
        Resources.loadResource(76);
    }

    /**
     * Starts or remembers menu music 75 and shows the given screen, or form 81 when it is null. It
     * then sets mode 2 and ends any deferral.
     */
    private void showMenu(BaseScreen screen) {
        // While paused, the music is only remembered, and handleLifecycle(3) starts it on resume.
        if (running) {
            pendingSound = -1;
            Sound.play(75, -1);
            currentSound = 75;
        } else {
            // play the menu music once the application resumes
            pendingSound = 75;
        }
        if (screen == null) {
            AppHost.show(Form.createScreen(81), true);
        } else {
            AppHost.show(screen, true);
        }
        mode = 2;
        deferred = false;
    }

    private void showLevel(int level) {
        // In mode 1, initRace runs once until levelLoaded is cleared. Other modes rebuild the
        // canvas only when layoutDirty is set.
        if (TrackRenderer.mode != 1) {
            if (TrackRenderer.layoutDirty) {
                gameCanvas.setupScreen();
            }
        } else if (!levelLoaded) {
            TrackRenderer.initRace(level);
            levelLoaded = true;
        }
        if (running) {
            int sound;
            if (TrackRenderer.mode == 1) {
                // Race levels 3, 7 and 11 get music 77, because (level + 1) % 4 == 0, and other
                // race levels get 76. Mode 5 plays 79 when playerRank is 0 and 80 otherwise, and
                // every other mode plays 78. Example: level 7 gives 8 % 4 == 0, so 77.
                if ((level + 1) % 4 == 0) {
                    sound = 77;
                } else {
                    sound = 76;
                }
            } else if (TrackRenderer.mode == 5) {
                if (TrackRenderer.playerRank == 0) {
                    sound = 79;
                } else {
                    sound = 80;
                }
            } else {
                sound = 78;
            }
            // In a race the music restarts on every call. Elsewhere it restarts only when the id
            // changes.
            if (TrackRenderer.mode == 1 || currentSound != sound) {
                Sound.play(sound, -1);
                currentSound = (short) sound;
            }
        }
        // After a pause during the transition, the canvas is not shown and mode stays 1. State 8
        // is requested instead.
        if (deferred) {
            AppHost.requestState(8, this);
            return;
        }
        AppHost.show(gameCanvas, true);
        TrackRenderer.popupSlot = 0;
        mode = 3;
    }

    /**
     * The title resource loaded is whichever titleResourceId holds at the time of the call.
     */
    private static void loadCommonResources() {
        Resources.loadResource(71);
        Resources.loadResource(72);
        Resources.loadResource(59);
        Resources.loadResource(58);
        Resources.loadResource(titleResourceId);
    }

    /**
     * Also drops 71 and 72, which loadCommonResources loads back.
     */
    private void releaseAllResources() {
        releaseResources();
        Resources.unloadResource(71);
        Resources.unloadResource(72);
    }

    private static void selectLevel(int levelSelected) {
        TrackRenderer.levelIndex = levelSelected;
        // Nothing is reloaded outside mode 1, or when the same level is chosen again with gameMode
        // not 2. levelIndex is set in every case.
        if (lastLevel == levelSelected && TrackRenderer.gameMode != 2 || TrackRenderer.mode != 1) {
            return;
        }
        // levelSelected picks the level data and trackVariant picks the track. lastLevel remembers
        // the level so that choosing it again skips the reload.
        TrackRenderer.loadLevelData(levelDataIds[levelSelected]);
        TrackRenderer.loadTrack(trackResourceIds[TrackRenderer.trackVariant]);
        lastLevel = levelSelected;
    }

    /**
     * Loads sprite resources by TrackRenderer.mode. Mode 1 loads 33, the car, the race list, the
     * theme and one resource per group of levels: 28 for levels 0 to 2, 29 for 4 to 6, 30 for 8 to
     * 10 and 32 for 3, 7 and 11. Example: level 5 loads 29. Modes 2 and 3 add 57 to the shared 58,
     * 33 and 69, and modes 7 and 8 have their own sets.
     */
    private static void loadLevelSprites(int level) {
        switch (TrackRenderer.mode) {
            case 1:
                Resources.loadResource(33);
                Resources.loadResource(carResourceIds[TrackRenderer.selectedCar]);
                for (int i = 0; i < raceResourceIds.length; i++) {
                    if (raceResourceIds[i] >= 0) {
                        Resources.loadResource(raceResourceIds[i]);
                    }
                }
                Resources.loadResource(themeResourceIds[TrackRenderer.themeIndex]);
                if (level != 3 && level != 7 && level != 11) {
                    if (level < 4) {
                        Resources.loadResource(28);
                        return;
                    }
                    if (level < 8) {
                        Resources.loadResource(29);
                        return;
                    }
                    Resources.loadResource(30);
                    return;
                }
                Resources.loadResource(32);
                return;
            case 2:
            case 3:
                Resources.loadResource(57);
                break;
            case 7:
                Resources.loadResource(68);
                Resources.loadResource(58);
                Resources.loadResource(33);
                return;
            case 8:
                Resources.loadResource(58);
                Resources.loadResource(56);
                return;
            default:
                break;
        }
        Resources.loadResource(58);
        Resources.loadResource(33);
        Resources.loadResource(69);
    }

    /**
     * Unloads 73, the releasable list and every TrackRenderer image resource. Resource 74 stays
     * loaded in demo mode.
     */
    private static void releaseResources() {
        if (!demoMode) {
            Resources.unloadResource(74);
        }
        Resources.unloadResource(73);
        for (int i = 0; i < releasableResourceIds.length; i++) {
            Resources.unloadResource(releasableResourceIds[i]);
        }
        for (int i = 0; i < TrackRenderer.imageResourceIds.length; i++) {
            Resources.unloadResource(TrackRenderer.imageResourceIds[i]);
        }
    }

    /**
     * TrackRenderer.mode must already be set, because the level, sprite and extra loads below
     * depend on it. Mode 1 loads 74 and the other modes load 71 and 73. The level images load
     * last.
     */
    private void enterLevel(int idx) {
        AppHost.show(LoadScreen.create(-1), true);
        Sound.releaseSounds();
        releaseAllResources();
        TrackRenderer.freeCarImages();
        if (gameCanvas == null) {
            gameCanvas = new TrackRenderer();
        }
        selectLevel(idx);
        loadLevelSprites(idx);
        if (TrackRenderer.mode != 1) {
            Resources.loadResource(71);
            Resources.loadResource(73);
        } else {
            Resources.loadResource(74);
        }
        TrackRenderer.loadLevelImages();
    }
}
