/*
 * Runs a pseudo-3D road race and the career menus around it, all through static state. The host
 * calls advance each frame and render to draw. In mode 1, advance runs updateRace, which moves the
 * player, the other cars, the particles and the score, then buildSlices, which projects the road
 * ahead into 124 screen rows. drawTrack walks those rows from the farthest to the nearest, drawing
 * scenery and pulling cars (drawSlots) and particles (drawParticles) from depth-sorted lists band
 * by band. The track streams from packed three-byte segments into 512-slot ring tables indexed by
 * segment & 511. Modes 2 to 8 are menu screens built by setupScreen and switched by changeState,
 * handleKey and onKeyReleased serve both the race and the menus, and progress is kept in a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The race and the career screens: builds and draws the track, the cars and the HUD, runs the race
 * and the menus around it. Every field is static.
 */
public final class TrackRenderer extends BaseScreen {

    /**
     * This is exactly half of VIEW_DEPTH.
     */
    private static final int HALF_VIEW_DEPTH             = 5612;
    /**
     * Depth window for cars, in track units of 256 per segment, so about 44 segments. drawSlots
     * splits it into framesPerLayer depth bands and loadPieceTables derives depthStep from it.
     * Twice its value, 22448, is where the escort starts and how far opponents may get ahead or
     * behind outside viewMode 1.
     */
    private static final int VIEW_DEPTH              = 11224;
    /**
     * Largest view angle a car is drawn at. viewAngle is clamped to ±90 and other angles are
     * scaled against it, as in width * |angle| / 90 for the narrowed strips of a turned layer.
     */
    private static final int MAX_STEER                 = 90;
    /**
     * Above this view-angle magnitude drawSlots leaves the two-layer front view and uses the side
     * path, with an angled layer, sideShift and a sideways sprite shift.
     */
    private static final int STEER_TOLERANCE           = 35;
    /**
     * Coins a new career starts with; resetState restores it.
     */
    public static final int STARTING_COINS = 200;

    /**
     * Current screen as dispatched by render and advance: 0 blank or in transition, 1 race, 2
     * garage, 3 car select, 4 opponent list, 5 results, 6 level text scene, 7 career end, 8 career
     * map.
     */
    public static byte mode = 0;
    /**
     * Target and previous mode of an indirect changeState, kept while mode sits at 0 and host
     * state 15 runs the switch.
     */
    public static byte nextMode = 0;
    public static byte prevMode = 0;
    /**
     * Kind of race: 0 career, 1 single race with half rewards, 2 time trial with trialTimes and a
     * ghost car. Rewards, messages, opponents, scoring and screen flow all branch on it.
     */
    public static byte gameMode = 0;

    /**
     * Time-trial results in ticks: entry 0 is the first run, entry 1 the second. A value of -1 is
     * read as a run not made yet.
     */
    public static int[] trialTimes = new int[2];
    /**
     * Segments in one full run, both laps minus the two trailing segments. initLevel sets it only
     * for a time trial that already has a first run, and the ghost's position scales with it.
     */
    public static int trackLength;
    /**
     * While true, advance returns at once, so neither the race nor the menus move on.
     */
    public static boolean braking = false;
    /**
     * Chooses the units of the speed readout and of the speed indicator sprite; saved with the
     * progress.
     */
    public static boolean metricUnits = true;
    /**
     * Bitmask of race keys held: 1 up, 2 down, 4 steer toward negative x, 8 steer toward positive
     * x, 0x10 key 7 or 15. handleGameKey sets the bits, releaseKey clears them and updateRace
     * reads them.
     */
    public static int heldKeys = 0;
    /**
     * Race clock in ticks, counting from initRace and running through the countdown. It paces the
     * spark and dust effects, the car-effect flicker and the ghost car.
     */
    private static int frameTick;
    /**
     * Set when a demo ends. While set, key 5 opens the BUY-URI application property and exits, and
     * key 6 exits.
     */
    private static boolean buyPromptShown;
    /**
     * The sky starts 220 - horizonBase rows down, 108, which horizon and starHeightRange both
     * derive from this value.
     */
    private static int horizonBase = 112;

    /**
     * Curve of each ring slot, the segment's signed curve byte times 64 as written by
     * expandSegment. buildSlices sums it for the road's bend, the radar for its heading, and
     * updateRace, handleGameKey and the traffic code read it directly.
     */
    private static int[] segmentCurves = new int[512];

    /**
     * Per-row tables filled by buildSlices, row 0 the farthest and row 123 the nearest. roadLeftX
     * and roadRightX are the screen x of the road edges before drawTrack subtracts scrollOffset >>
     * 8.
     */
    private static int[] roadLeftX = new int[124];
    private static int[] roadRightX = new int[124];
    /**
     * Track position, in trackPos units, that each row shows. Bits 8 to 16 of it give the ring
     * slot whose flags and colours the row uses.
     */
    private static int[] segmentDepths = new int[124];
    /**
     * Road band width times 4, drawn as rowRoadWidths >> 2 pixels. Narrow segments halve it, while
     * rowScales keeps the full width as the row's size for scenery, cars and particles.
     */
    private static int[] rowRoadWidths = new int[124];
    private static int[] rowScales = new int[124];
    /**
     * Accumulated curve up to the row, slopeSum >> 12, handed to drawSlots as the base view angle
     * of the cars drawn with that row.
     */
    private static short[] curveOffsets = new short[124];
    /**
     * Screen y of each row. It mostly climbs from the near row to the far one, but a hill's rise
     * can hold it level or bring it back down, which drawTrack uses to skip rows hidden behind a
     * crest.
     */
    private static short[] rowScreenY = new short[124];

    /**
     * The per-segment ring arrays hold 512 entries each and are indexed by segment & 511.
     */
    private static short[] segmentRises = new short[512];
    /**
     * Depth band 0..6 of each row from depthBand, used as the frame of scaled sprites. Computing
     * it once is enough because each row's distance ahead of trackPos depends only on
     * rowSpacingGrowth and never on trackPos.
     */
    private static byte[] sliceLevels = new byte[124];
    /**
     * Set by the first buildSlices; as a private field nothing else in this class clears it.
     */
    private static boolean levelsReady = false;
    /**
     * Added to the row step after each row. The gap between rows is step >> 2, so with 6 the gaps
     * run 0, 1, 3, 4, 6 and so on, and the 123 gaps add up to exactly 11224, VIEW_DEPTH, the depth
     * of row 0.
     */
    private static int rowSpacingGrowth = 6;
    /**
     * Width of the nearest row in buildSlices' units. Each farther row is roadScale narrower, so
     * 2200 shrinks to 2200 - 123 * 16 = 232 at the far row. initRace sets both and widens them by
     * a fifth in viewMode 1.
     */
    private static int roadWidth;
    private static int roadScale;

    /**
     * Obstacle per ring slot. obstacleX is in road units (playerX >> 8, road edges at ±256), and
     * obstacleState is 1 while the obstacle stands and -1 when there is none or it was knocked
     * away.
     */
    private static int[] obstacleX = new int[512];
    private static byte[] obstacleState = new byte[512];
    /**
     * Random bits per ring slot, refilled by initLevel. Scenery reads them for letter rows, edge
     * sprite offsets and decoration variants, and expandSegment reads bit 0 to pick the obstacle's
     * side.
     */
    private static int[] segmentRandomBits = new int[512];
    /**
     * Feature bits per ring slot set by expandSegment. drawTrack reads them for scenery,
     * isEdgeBlocked and edgeLimit for walls and shoulders, and updateCars for blocked lanes.
     */
    private static int[] segmentFlags = new int[512];
    /**
     * Packed 3-bit scenery kinds, read by drawRoadSlice at the bit offset each caller passes.
     */
    private static short[] segmentKinds = new short[512];

    /**
     * Spawn densities per ring slot, read as unsigned bytes. A non-zero value lets updateCars
     * spawn traffic in that direction there, and higher values make spawnTraffic place it nearer.
     */
    private static byte[] oncomingSpawns = new byte[512];
    private static byte[] trafficSpawns = new byte[512];
    /**
     * Bit 0 flips every four segments (expandSegment) and picks one of two ground shades in
     * drawTrack.
     */
    private static byte[] accentFlags = new byte[512];
    /**
     * The current row's scale shifted right by 0 to 9, each kept at least 1, so the sizes of
     * scenery parts stay in proportion to the row.
     */
    private static int[] scaleShifts = new int[10];
    /**
     * Top of the last wire lamp drawn on the left (entries 0, 1) and right (2, 3), so each lamp
     * can be wired to the previous one. A y of -1 means no lamp yet this frame.
     */
    private static int[] lampPoints = new int[4];

    /**
     * Beam line ends of the last barrier drawn, left side in 0..3 and right side in 4..7, with the
     * same -1 rule as lampPoints.
     */
    private static int[] edgeBuffer = new int[8];
    /**
     * Corners of the current and previous post pair of a gate run. A y of -1000 in prevBarCorners
     * means there is no earlier pair to link to this frame.
     */
    private static int[] prevBarCorners = new int[8];
    private static int[] barCorners = new int[8];
    /**
     * scrollPos falls by 24 per tick and is folded back by 524288 below -262144. drawTrack uses
     * its high bits to slide the board on top of walls.
     */
    private static int scrollSpeed = 24;
    private static int scrollPos = 0;

    /**
     * Heights of the nine posts between gate bands, out of 256 and scaled by scaleShifts[2]. They
     * are low in the middle of the run and high at both ends.
     */
    private static final int[] postHeights = {128, 89, 64, 38, 25, 38, 64, 89, 128};

    // RGB colour bands
    private static final int[] stripeColors = {6052956, 5000268, 3947580, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 3947580, 5000268};
    /**
     * Sixteen colours each, indexed by segId & 15. drawSegment picks one of these three tables by
     * level group: levelIndex below 4, below 8, or higher.
     */
    private static final int[] blueGreenStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1719351, 2117686, 2254391, 2117686, 1719351, 1060960, 1060960};
    private static final int[] blueRedStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 2956096, 4332354, 5710145, 4332354, 2956096, 1060960, 1060960};
    private static final int[] blueTealStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 603988, 608105, 676741, 608105, 603988, 1060960, 1060960};
    /**
     * Road surface colours of flag-2 segments for the same three level groups. Entries repeat
     * every 16 segments.
     */
    private static final int[] paletteEarly = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 4148784, 4415536, 4617523, 4415536, 4148784, 3158064, 2631720};
    private static final int[] paletteMid = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 5124154, 6303804, 7550525, 6303804, 5124154, 3158064, 2631720};
    private static final int[] paletteLate = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2901579, 3168357, 3302531, 3168357, 2901579, 3158064, 2631720};
    /**
     * Player's distance along the track, 256 units per segment. trackPos >> 8 & 511 is the ring
     * slot under the car.
     */
    private static int trackPos;
    /**
     * trackPos at the end of the previous updateRace, so the skyline and the stars turn once for
     * each whole segment passed.
     */
    private static int lastTrackPos;
    /**
     * Player's place, 0 for first. updateCars sets it from how many opponents are behind until the
     * race is over.
     */
    public static int playerRank;
    
    /**
     * Player's lateral position. playerX >> 8 gives road units with the edges at ±256, and playerX
     * >> 3 gives the carX scale the other cars use.
     */
    private static int playerX = 0;
    /**
     * playerX plus screen-shake jitter. All drawn road geometry shifts by scrollOffset >> 8.
     */
    private static int scrollOffset = 0;
    /**
     * Speed on a 0..256 scale of maxVelocity, plus a fifth during boost. speedLevel * gearRatio >>
     * 8 is the speed used for distance, effects and the HUD.
     */
    private static int speedLevel;
    /**
     * Raw speed in the range 0..maxVelocity. Acceleration, drag and crashes act on it, and
     * speedLevel is derived from it each frame.
     */
    private static int velocity;
    private static int maxVelocity = 1280000;
    /**
     * Sides (rightBit, leftBit) found blocked this frame. One side gives a soft crash; both
     * together give a hard one.
     */
    private static int blockedSides;
    /**
     * Each value is a distinct single bit (1, 2, 4, 8), so they can be combined with | and tested
     * with & without overlap.
     */
    private static int rightBit = 1;
    private static int leftBit = 2;
    private static int rearBit = 4;
    private static int frontBit = 8;
    /**
     * Jitter amplitude in 1/256 pixels, falling by one per tick. Crashes raise it, and updateRace
     * keeps it at least speed * 4.
     */
    private static int screenShake;
    /**
     * Multipliers turning speedLevel into crash impact for hard and soft hits. At speedLevel 128
     * they give 750 and 550, a shake range of 3 pixels either way.
     */
    private static int crashFactor = 1500;
    private static int bumpFactor = 1100;
    /**
     * Top-speed factor from upgradeStats[0]. The speed is speedLevel * gearRatio >> 8, so full
     * speedLevel 256 with gearRatio 140 gives 140.
     */
    private static int gearRatio;
    /**
     * Speed of the previous frame in those units. updateRace compares it with the new speed before
     * overwriting it, to notice a drop below 100.
     */
    private static int currentSpeed;
    /**
     * Multiplier of the sideways push a curve gives the car, taken from upgradeStats[2]. A smaller
     * value pushes less.
     */
    private static int brakePower;
    /**
     * Rows hold gearRatio, steerLimit and brakePower. The column is the upgrade level of skill 0,
     * 1 or 2; showUpgradeDialog stops at level 4, so the last column is not reached through
     * purchases.
     */
    private static final int[][] upgradeStats = {
        {100, 120, 140, 160, 180, 200},
        {1200, 1050, 900, 750, 600, 450},
        {25, 22, 19, 16, 12, 9}
    };
    /**
     * Current steering in -steerLimit..steerLimit. It returns toward 0 by 2 per tick when no steer
     * key acts, and it picks the player's sprite frame.
     */
    private static int steerAmount = 0;
    private static int steerLimit;
    /**
     * Once set, the player no longer steers or accelerates, the car drains to a stop, and the
     * results open.
     */
    private static boolean raceOver;
    /**
     * Race time in ticks. It starts after the countdown and stops once raceOver is set.
     */
    private static int raceTime;
    /**
     * Best time per level, 0 meaning none yet; twelve entries, one per level.
     */
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * drifting marks a drift. driftSide 0 means free steering, while 3 and 4 are leans toward one
     * side whose steering stays fixed.
     */
    private static boolean drifting;
    private static int driftSide;
    /**
     * Spark and dust cadence in ticks, from 200 at rest down to 100 at full speedLevel.
     */
    private static int effectPeriod;
    /**
     * Player car sprite frame 0..6, 3 being straight. It moves at most one frame per draw toward
     * its target and also picks the car's hit width.
     */
    private static int steerFrame;
    /**
     * boostTimer adds a fifth to speedLevel, slowTimer holds back traffic spawning, and
     * escortTimer keeps the escort locked on its target. Each runs down in ticks.
     */
    private static int boostTimer;
    private static int slowTimer;
    private static int escortTimer;
    /**
     * fireCooldown blocks firing for 10000 ticks after a shot. ammo starts at 3 each race.
     */
    private static int fireCooldown;
    private static int ammo;
    /**
     * Items usable right now, recomputed every frame: 1 sets boostTimer, 2 sets slowTimer, 4
     * launches the escort.
     */
    private static int readyItems;
    /**
     * In viewMode 1, ticks counted while no opponent is within 150 segments. At 5000 the race
     * ends, and it is won if opponent 0 is behind the player.
     */
    private static int blinkTimer;
    /**
     * Start countdown from 2000 ticks. The race does not advance while it runs, and bannerTimer /
     * 501 picks banner sprite 3, 2, 1 and then 0.
     */
    private static int bannerTimer;
    /**
     * Only the first key during the countdown counts toward the start boost.
     */
    private static boolean countdownKeyUsed;
    /**
     * While positive, sparks spawn on the sparkSides at each effect tick.
     */
    private static int flashTimer;
    private static int sparkSides;
    /**
     * Set by isEdgeBlocked when the car meets a hard wall, so updateRace snaps playerX back
     * against it.
     */
    private static boolean hitLeftWall;
    private static boolean hitRightWall;
    /**
     * Ticks during career races with every opponent far ahead. At 15000 the race ends.
     */
    private static int behindTimer;

    private static short[] tileSequence = {918, 917, 916, 915, 914, 913, 912, 932, 931, 930, 929, 928, 927, 926, 904, 903, 902, 901, 900, 899, 898, 911, 910, 909, 908, 907, 906, 905, 925, 924, 923, 922, 921, 920, 919, 897, 896, 895, 894, 893, 892, 891};
    /**
     * Digit sprites 0..9. The HUD also indexes them by the total car count and by a 1..6 speed
     * level.
     */
    private static short[] hudSprites = {680, 681, 682, 683, 684, 685, 686, 687, 688, 689};
    /**
     * Place sprite, indexed by playerRank 0..3.
     */
    private static final short[] rankSprites = {823, 824, 825, 826};
    private static final short[] bestTimeDigits = {690, 691, 692, 693, 694, 695, 696, 697, 698, 699, 700};
    private static final short[] timeDigits = {702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712};
    /**
     * Digit sprites for the coin count and the score popups.
     */
    private static final short[] bestSprites = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27};
    /**
     * Indexed by scoreMultiplier - 1, so entries 0..3 are used.
     */
    private static final short[] multiplierDigits = {675, 676, 677, 678, 679};
    /**
     * Side sprites for viewMode 1, indexed by depth band 0..6.
     */
    private static short[] leftEdgeSprites = {55, 54, 53, 52, 51, 50, 49};
    private static short[] rightEdgeSprites = {62, 61, 60, 59, 58, 57, 56};
    /**
     * Colour of viewMode 1 side bands, by depth band.
     */
    private static final int[] frameColors = {2235929, 1907222, 1578514, 1249551, 920843, 657671, 328708};
    /**
     * Icon drawn beside the top of a triple bar, by depth band.
     */
    private static short[] barIcons = {722, 721, 720, 719, 718, 717, 716};

    /**
     * Three rows of seven depth frames. The row comes from segmentRandomBits and the column is the
     * depth band.
     */
    private static short[] letterIds = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};
    private static short[] iconIdsA = {849, 848, 847, 846, 845, 844, 843};
    private static short[] iconIdsB = {835, 834, 833, 832, 831, 830, 828};
    /**
     * Obstacle sprite rows indexed by obstacleState 0 or 1, with the column picked by depth band.
     * A negative id draws nothing.
     */
    private static final short[][] decorSprites = {iconIdsA, iconIdsB};
    
    /**
     * Player car sprites per selectedCar, seven steering frames each, with index 3 straight.
     */
    private static final short[][] steerSprites = {
        {726, 725, 724, 723, 727, 728, 729},
        {741, 740, 739, 738, 742, 743, 744},
        {756, 755, 754, 753, 757, 758, 759},
        {771, 770, 769, 768, 772, 773, 774}
    };
    /**
     * Countdown banners, indexed by bannerTimer / 501.
     */
    private static final short[] bannerSprites = {261, 823, 824, 825};
    /**
     * Effects drawn over the player car. frame * 6 selects six entries, two effects of three
     * animation steps each; -1 draws nothing.
     */
    private static short[] effectSprites = {
        792, 793, 794, 789, 790, 791, 786, 787, 788, 783, 784, 785,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        800, 799, 798, 797, 796, 795,
        806, 805, 804, 803, 802, 801
    }; 
    /**
     * Per car, two anchor sprites per steering frame at (frame << 1) + index, whose stored offsets
     * place the effects. -1 marks frames without effects.
     */
    private static short[][] effectAnchors = {
        { 735, 731, 734, 730,
        -1, -1, -1, -1, -1, -1,
        736, 732, 737, 733},
        { 750, 746, 749, 745,
        -1, -1, -1, -1, -1, -1,
        751, 747, 752, 748},
        { 765, 761, 764, 760,
        -1, -1, -1, -1, -1, -1,
        766, 762, 767, 763},
        { 780, 776, 779, 775,
        -1, -1, -1, -1, -1, -1,
        781, 777, 782, 778 }
    };
    
    /**
     * Powers of ten from 10^0 to 10^9, the largest that fits in an int.
     */
    private static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    /**
     * Scenery sprites indexed by level group (levelIndex >> 2), then variant, then depth band.
     * When an id is negative, drawRoadSlice draws a plain rectangle instead.
     */
    private static short[][][] bodyFrames = {
        {
            {314, 313, 312, 311, 310, 309, 308},
            {321, 320, 319, 318, 317, 316, 315},
            {328, 327, 326, 325, 324, 323, 322},
            {335, 334, 333, 332, 331, 330, 329},
            {342, 341, 340, 339, 338, 337, 336},
            {349, 348, 347, 346, 345, 344, 343}
        },
        {
            {426, 425, 424, 423, 422, 421, 420},
            {433, 432, 431, 430, 429, 428, 427},
            {440, 439, 438, 437, 436, 435, 434},
            {447, 446, 445, 444, 443, 442, 441},
            {454, 453, 452, 451, 450, 449, 448},
            {461, 460, 459, 458, 457, 456, 455}
        },
        {
            {545, 544, 543, 542, 541, 540, 539},
            {552, 551, 550, 549, 548, 547, 546},
            {559, 558, 557, 556, 555, 554, 553},
            {566, 565, 564, 563, 562, 561, 560},
            {573, 572, 571, 570, 569, 568, 567},
            {580, 579, 578, 577, 576, 575, 574}
        }
    };
    /**
     * Sprite for the top middle of a scenery bar, by level group and depth band.
     */
    private static short[][] centerSprites = {
        {306, 306, 305, 304, 303, 302, 301},
        {418, 418, 417, 416, 415, 414, 413},
        {537, 537, 536, 535, 534, 533, 532}
    };
    /**
     * Side sprites of a scenery bar, by level group, variant and depth band.
     */
    private static short[][][] legFrames = {
        {
            {356, 355, 354, 353, 352, 351, 350},
            {363, 362, 361, 360, 359, 358, 357},
            {370, 369, 368, 367, 366, 365, 364},
            {377, 376, 375, 374, 373, 372, 371},
            {384, 383, 382, 381, 380, 379, 378},
            {391, 390, 389, 388, 387, 386, 385}
        },
        {
            {468, 467, 466, 465, 464, 463, 462},
            {475, 474, 473, 472, 471, 470, 469},
            {482, 481, 480, 479, 478, 477, 476},
            {489, 488, 487, 486, 485, 484, 483},
            {496, 495, 494, 493, 492, 491, 490},
            {503, 502, 501, 500, 499, 498, 497}
        },
        {
            {587, 586, 585, 584, 583, 582, 581},
            {594, 593, 592, 591, 590, 589, 588},
            {601, 600, 599, 598, 597, 596, 595},
            {608, 607, 606, 605, 604, 603, 602},
            {615, 614, 613, 612, 611, 610, 609},
            {622, 621, 620, 619, 618, 617, 616}
        }
    };
    /**
     * Middle sprites of a scenery bar, one variant per level group.
     */
    private static short[][][] armFrames = {
        {
            {286, 285, 284, 283, 282, 281, 280}
        },
        {
            {398, 397, 396, 395, 394, 393, 392}
        },
        {
            {510, 509, 508, 507, 506, 505, 504}
        }
    };
    /**
     * Sprites placed beyond a scenery bar, two variants per level group.
     */
    private static short[][][] farSprites = {
        {
            {300, 299, 298, 297, 296, 295, 294},
            {293, 292, 291, 290, 289, 288, 287}
        },
        {
            {412, 411, 410, 409, 408, 407, 406},
            {405, 404, 403, 402, 401, 400, 399}
        },
        {
            {531, 530, 529, 528, 527, 526, 525},
            {524, 523, 522, 521, 520, 519, 518}
        }
    };
    /**
     * Sine from zero to a quarter turn in 65 steps, peaking at 63. buildSineTable mirrors it into
     * trigTable and then drops it.
     */
    private static byte[] quarterSine = {
        0, 1, 3, 4, 6, 7, 9, 10, 12, 14,
        15, 17, 18, 20, 21, 23, 24, 25, 27, 28,
        30, 31, 32, 34, 35, 36, 38, 39, 40, 41,
        42, 44, 45, 46, 47, 48, 49, 50, 51, 52,
        53, 54, 54, 55, 56, 57, 57, 58, 59, 59,
        60, 60, 61, 61, 62, 62, 62, 63, 63, 63,
        63, 63, 63, 63, 63};
    /**
     * Full sine wave in 256 steps with amplitude 63. Index + 64 gives the cosine, which the radar
     * uses.
     */
    private static byte[] trigTable = new byte[256];

    /**
     * The state of nextRandom, seeded from the clock when the class loads.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Car slot kind: 0 free, 1 traffic, 2 player, 3 and up opponents (3 + slot), 7 ghost, 8
     * escort; 16 slots in all.
     */
    private static byte[] carTypes = new byte[16];

    /**
     * carX is lateral position in playerX >> 3 units, four lanes of 4096 across ±8192. carZ is
     * distance ahead of the player in trackPos units, negative when behind.
     */
    private static int[] carX = new int[16];
    private static int[] carZ = new int[16];
    /**
     * carOncoming marks traffic driving toward the player. carHit and carSteered are per-step
     * flags cleared in each updateCars, and carWasBehind is a snapshot taken before the step.
     */
    private static boolean[] carOncoming = new boolean[16];
    private static boolean[] carHit = new boolean[16];
    private static boolean[] carSteered = new boolean[16];
    private static boolean[] carWasBehind = new boolean[16];

    /**
     * carSteer is steering clamped to ±carMaxSteer, and carDrift is this step's curve push.
     * carSpeed = carThrottle * carTopSpeed / 5000, in the player's speed * 16 units.
     */
    private static int[] carSteer = new int[16];
    private static int[] carMaxSteer = new int[16];
    private static int[] carDrift = new int[16];
    private static int[] carSpeed = new int[16];
    private static int[] carTopSpeed = new int[16];
    private static int[] carThrottle = new int[16];
    /**
     * Timers that keep a car emitting skid and smoke particles.
     */
    private static int[] carSkidTimer = new int[16];
    private static int[] carSmokeTimer = new int[16];
    /**
     * Slot numbers sorted by carZ, farthest first, so drawSlots and the radar can walk the cars by
     * depth.
     */
    private static byte[] drawOrder =
            new byte[16];
    /**
     * Opponents plus the ghost. The escort takes the next slot when present, then the player.
     */
    private static int opponentCount = 0;
    private static int playerIndex;
    private static int escortIndex;
    /**
     * Car the escort locks onto, the nearest racer ahead when it was launched.
     */
    private static int bestTarget;
    /**
     * Half width of the player car per steering frame, in carX units. initRace narrows it in
     * viewMode 1.
     */
    private static int[] hitWidths;
    /**
     * Position in drawOrder where the next drawSlots call resumes this frame.
     */
    private static int drawIndex;
    private static int elapsed;
    /**
     * x, z pairs for up to three opponents; the second starts at x 4096, z 4489, for example.
     */
    private static final short[] startGrid = {
        0,
        5612,
        4096,
        4489,
        4096,
        1403
    };
    public static boolean debugBounds = false;
    /**
     * Set whenever a car layer is drawn. setupScreen reads and clears it when deciding whether the
     * player gets a results row and whether the career advances.
     */
    public static boolean carsDrawn = false;
    /**
     * Model index per carTypes value, -1 when none. It selects the image, the layer parts and the
     * piece pattern of a car.
     */
    private static int[] modelByType = new int[9];
    private static int[] gridScores = new int[9];
    /**
     * Stays null until assigned, so readers must handle null.
     */
    private static Image[] loadedImages = null;
    private static byte loadedImageCount;
    private static int stripCount;
    /**
     * Depth bands per layer, read from piece data. Frames are numbered layer * framesPerLayer +
     * band.
     */
    private static byte framesPerLayer;
    /**
     * Depth band of the car being drawn, 0 the nearest.
     */
    private static int frameBase;
    /**
     * View angle -90..90 of the car being drawn. Its sign picks the side shown.
     */
    private static int viewAngle;
    /**
     * The two extra frames stored after the eight layers, used for part 0 of the nearest side
     * views.
     */
    private static short leftSideFrame;
    private static short rightSideFrame;
    /**
     * Depth span of one band, VIEW_DEPTH / framesPerLayer.
     */
    private static int depthStep;
    /**
     * Offset a side layer hands to the next layer of the same car.
     */
    private static int layerOffset;
    /**
     * Position inside the band, depthStep at its near edge down toward 0 at its far edge, so the
     * Start tables give the far look and the End tables the near one.
     */
    private static int depthFraction;
    private static int depth;
    private static Image currentImage;
    /**
     * Screen anchor of the car being drawn, and the extra width of its side views.
     */
    private static int spriteX;
    private static int spriteY;
    private static int sideShift;
    /**
     * Per-part x edge that the first layer drawn for a car records, so later layers line up with
     * it. drawSlots resets it to null for each car.
     */
    private static int[] anchorX = null;
    /**
     * Bottom of the last part drawn, so the next part stacks under it; -1 at the start of each
     * layer.
     */
    private static int lastBottom;
    private static boolean firstPass;
    private static boolean activeFacingLeft;
    /**
     * 0 in the front view. The side path sets 2 for negative angles and 1 for positive ones, which
     * picks the extra frame and the direction of sideShift.
     */
    public static byte sideMode;
    /**
     * Piece offsets per frame and piece, with Start and End values for interpolation across the
     * band.
     */
    private static byte[][] pieceXEnd;
    private static byte[][] pieceYEnd;
    private static byte[][] pieceXStart;
    private static byte[][] pieceYStart;
    /**
     * Model of the car being drawn.
     */
    private static int currentType;

    /**
     * Model index used for traffic; ghostModel and escortModel play the same part for those cars.
     */
    public static int trafficModel = 6;

    public static int ghostModel = 7;
    public static int escortModel = 0;
    /**
     * Layer part tables per frame: source x and y, size and screen offset, each at the far (Start)
     * and near (End) edge of a band. A null frame draws nothing.
     */
    private static byte[][] layerSrcXEnd;
    private static byte[][] layerSrcYEnd;
    private static byte[][] layerSrcXStart;
    private static byte[][] layerSrcYStart;
    private static byte[][] layerWidthEnd;
    private static byte[][] layerHeightEnd;
    private static byte[][] layerWidthStart;
    private static byte[][] layerHeightStart;
    private static byte[][] layerOffXEnd;
    private static byte[][] layerOffYEnd;
    private static byte[][] layerOffXStart;
    private static byte[][] layerOffYStart;
    /**
     * Packed track: three signed bytes per segment, giving length, curve and hill.
     */
    private static byte[] trackSegments;
    /**
     * Byte offset of the next segment to expand, and the ring position it goes to. finishSegment
     * is the finish position, or -1 until it is known.
     */
    private static int nextSegmentOffset;
    private static int streamEnd;
    private static int finishSegment;
    /**
     * Set when the segment stream wraps, that is, while the second lap is being expanded.
     */
    private static boolean secondLap;

    private static int[] hudBuffer = new int[4];

    private static final int[] bitMasks = {16, 32, 134217728, 268435456};

    private static byte[] buttonStates = new byte[4];
    private static int[] buttonTimes;
    private static byte[] slotTypes;
    private static byte[] slotLevels;
    private static byte[] slotStates;
    /**
     * levelIndex is the level raced now and careerLevel the career's progress, both 0..11.
     */
    public static int levelIndex;
    public static int careerLevel;
    /**
     * Level view mode from the level data. Value 1 gives a wider road, different walls and
     * colours, and the gap race ended by blinkTimer.
     */
    private static int viewMode;
    public static int trackVariant;
    /**
     * When set, loadTrack keeps the segment order; otherwise it reverses it.
     */
    private static boolean reverseOrder;
    /**
     * Per-level settings from loadLevelData: traffic on or off, opponent count, and four bytes per
     * opponent.
     */
    private static boolean[] trafficLevels = new boolean[GameController.levelNameIds.length];
    private static byte[] opponentsPerLevel = new byte[GameController.levelNameIds.length];
    private static byte[][] opponentData = new byte[GameController.levelNameIds.length][];

    public static int scrollCount = 0;
    /**
     * Car sprite per car slot. A negative entry would hide that car from selection.
     */
    public static final short[] slotIds = {
        68,
        67,
        66,
        65
    };
    private static final short[] slotNameIds = {66, 67, 65, 165};

    /**
     * Rows are 12 in all and hold one or two ids, for example {640} against {625, 634}. Read each
     * row by its own length. clearedSprites has the same shape.
     */
    private static short[][] levelSprites = {{625, 634}, {626, 638}, {627, 639}, {640}, {628, 641}, {629, 642},
        {630, 643}, {644}, {631, 645}, {632, 635}, {633, 636}, {637}};
    private static short[][] clearedSprites = {{658, 646}, {659, 650}, {660, 651}, {652}, {661, 653}, {662, 654},
        {663, 655}, {656}, {664, 657}, {665, 647}, {666, 648}, {649}};
    /**
     * Sprites for drawPanel: 0 top, 1 bottom, 2 left, 3 right, 4..7 the corners. altPanelTiles is
     * the second panel style.
     */
    public static short[] panelTiles = {107, 104, 105, 106, 108, 109, 102, 103};
    public static short[] altPanelTiles = {115, 112, 113, 114, 116, 117, 110, 111};
    /**
     * Overlay sprites per car. drawSelectedCar stacks columns chosen by the car's upgrade levels.
     */
    private static short[][] iconGrid = {
        {885, 952, 948, 277, 269, 273, 265, 881, 11, 15, 7},
        {884, 951, 947, 276, 268, 272, 264, 880, 10, 14, 6},
        {883, 950, 946, 275, 267, 271, 263, 879, 9, 13, 5},
        {882, 949, 945, 274, 266, 270, 262, 878, 8, 12, 4}
    };
    public static short[] selectIcons = {938, 940, 942, 944};
    public static short[] largeSkillIcons = {933, 934, 935, 936};
    public static short[] overtakeTextIds = {170, 171, 172, 173};
    public static short[] overtakenTextIds = {174, 175, 176, 177, 178};
    public static final short[] skillIcons = {937, 939, 941, 943};
    /**
     * Each step doubles.
     */
    public static final short[] baseRewards = {2000, 4000, 8000};
    /**
     * Share of the base reward by finishing row. The last row gets nothing.
     */
    public static final byte[] rewardPercents = {100, 50, 25, 0};
    /**
     * Lets the lost-race notice 167 show once, until resetState sets this again.
     */
    public static boolean pendingNotice = true;
    /**
     * Set by mode changes and cleared by setupScreen.
     */
    public static boolean layoutDirty = true;
    /**
     * Set when the last career level is won. It unlocks car 3 and the choice between default and
     * saved tuning.
     */
    public static boolean careerComplete = false;
    /**
     * Menu clock in ticks; the career map blinks from it.
     */
    public static int elapsedTicks;
    /**
     * Money. Rewards add to it and upgrades are paid from it.
     */
    private static int coins;
    /**
     * Saved upgrade levels per car and skill.
     */
    private static byte[][] carUpgrades = new byte[4][4];
    /**
     * Upgrade levels 0..4 of the car in use, for the four skills.
     */
    private static byte[] upgradeLevels = new byte[4];
    private static byte[] savedSlots = new byte[4];
    // True while upgradeLevels hold a time-trial car's tuning and savedSlots the career's.
    private static boolean slotsSaved = false;
    /**
     * A skill can be bought once per payout: buying clears its entry, and a paid results row sets
     * them all back.
     */
    private static boolean[] upgradeAvailable = new boolean[4];
    /**
     * Starting upgrade levels per car; car 3's row is all zero.
     */
    private static byte[][] defaultSlots = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}};
    private static final short[] skillNameIds = {86, 87, 88, 89};
    private static final short[][] upgradeOfferIds = {{68, 69, 70, 71}, {72, 73, 74, 75}, {76, 77, 78, 79}, {80, 81, 82, 83}};
    /**
     * Price by skill and current level 0..3, doubling per level.
     */
    private static final int[][] upgradePrices = {{5000, 10000, 20000, 40000}, {3000, 6000, 12000, 24000},
        {3000, 6000, 12000, 24000}, {3000, 6000, 12000, 24000}};

    /**
     * Titles of modes 2 to 7, indexed by mode - 2. Modes 6 and 8 take their titles from elsewhere
     * in setupScreen.
     */
    private static final short[] screenTitleIds = {60,
        94,
        96,
        97,
        98,
        101
    };
    /**
     * Per level, the opponentInfo rows of its opponents in slot order. Messages also pick their
     * speakers from it.
     */
    private static byte[][] levelOpponents = {{0}, {1, 0}, {2, 1, 0}, {3}, {4}, {5, 4}, {6, 5, 4}, {7}, {8}, {9, 8}, {10, 9, 8}, {11}};

    /**
     * Per person: name text, description text (-1 for none) and face sprite. Rows 12 to 15 only
     * speak.
     */
    private static final short[][] opponentInfo = {
        {106, 124, 808},
        {107, 125, 811},
        {108, 126, 818},
        {109, 152, 817},
        {110, 132, 819},
        {111, 133, 812},
        {112, 134, 814},
        {113, 153, 813},
        {114, 143, 821},
        {115, 146, 820},
        {116, 147, 815},
        {117, 154, 816},
        {105, -1, 807},
        {118, -1, 810},
        {119, -1, 809},
        {104, -1, 822}
    };

    public static final short[] careerEndTextIds ={ 155, 156 };

    public static final byte[] careerEndSpeakers = { 12, 15 };

    /**
     * Text scene per level, played in mode 6 after a career win. An empty row skips the scene.
     */
    public static final short[][] levelTextIds = {
        {123},
        new short[0],
        new short[0],
        {127},
        {128,129,130,131},
        new short[0],
        new short[0],
        {135,136,137},
        {140,141,142},
        {144,145},
        new short[0], 
        {148,149,150,151}
    };
    /**
     * Row i here must hold exactly as many entries as row i of levelTextIds, which is
     * 1,0,0,1,4,0,0,3,3,2,0,4. A pass over one row that indexes the other reads past the end if
     * the lengths drift.
     */
    public static final byte[][] levelTextSpeakers = {
        {12},
        new byte[0],
        new byte[0],
        {3},
        {12,13,15,12},
        new byte[0],
        new byte[0],
        {12,12,15},
        {12,14,12},
        {12,15},
        new byte[0],
        {11,15,11,15}
    };

    /**
     * Title of mode 6 per group of four levels.
     */
    private static final short levelTitleIds[] = {
        98,
        99,
        100
    };
    /**
     * Description texts per mode, indexed by mode - 2.
     */
    private static final byte textBlockCounts[] = { 2, 2, 2, 2, 2, 2, 0 };

    /**
     * Finish time per opponent slot, 0 until that car crosses finishSegment.
     */
    private static int[] finishTimes = new int[4];
    /**
     * Car in use, 0..3.
     */
    public static byte selectedCar;
    /**
     * -1 until the first time trial sets it to the selected car.
     */
    public static byte activeSlot = -1;

    /**
     * Skill under the cursor in the garage, 0..3.
     */
    private static byte selectedSkill = 0;

    /**
     * Whether each car can be chosen. Car 3 opens when the career is complete.
     */
    public static boolean[] slotEnabled = new boolean[]{true, true, true, false};
    /**
     * 0 for no dialog, 1 for a message, 2 for a yes/no menu. menus[1] holds the dialog's rows.
     */
    private static byte dialogState;

    /**
     * Panel style of each row of menu 0, read by drawMenu.
     */
    private static byte[] rowTypes = null;
    /**
     * Most height a menu may take between header and footer.
     */
    private static int menuMaxHeight;
    private static int slotX;
    private static int contentTop;
    /**
     * Clip saved by drawPanel, which setClipBounds intersects with.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int listHeight;
    private static int areaWidth;
    private static int headerHeight;
    private static boolean layoutFits;
    /**
     * Pending scroll step, +1 or -1, applied once by updateMenu.
     */
    private static byte scrollDirection;
    /**
     * Half of how far the list falls short of 100 pixels, used to centre the car picture.
     */
    private static int centerOffset = 0;
    private static int padding;

    /**
     * Title, description and softkey label text blocks of the current screen.
     */
    private static Screen titleText = null;
    private static Screen[] descriptionTexts = null;
    private static Screen[] buttonPanels = null;
    /**
     * Form 0 is the screen's list and form 1 the dialog.
     */
    private static Form[] menus = new Form[2];

    static {
        // Both forms exist from class load, since setupScreen and showMenu clear them without a
        // null check.
        menus[0] = new Form();
        menus[1] = new Form();
    }

    /**
     * Parallel message queue of text id, face sprite and speaker row. Entry 0 is the next one
     * shown.
     */
    public static short messageTextIds[] = new short[6];
    public static short messageIconIds[] = new short[6];
    public static short messageSpeakers[] = new short[6];
    /**
     * The number of queued messages; queueMessage keeps it below the length of the queue.
     */
    public static byte queueCount;

    /**
     * The height of the sky the stars are spread over, 108.
     */
    private static final int starHeightRange = (220 - horizonBase);

    /**
     * The stars' positions, walked together with one index.
     */
    private static int[] starX = new int[44];
    private static int[] starY = new int[44];
    /**
     * Star scroll in 1/256 pixels, kept non-negative by adding 45056, which is 176 * 256, one
     * screen width.
     */
    private static int backdropOffset;

    /**
     * The screen row of the horizon, 108.
     */
    private static final int horizon = (220 - horizonBase);
    /**
     * Skyline scroll in 1/256 pixels, kept within one tile width either way.
     */
    private static int skylineOffset;
    /**
     * Skyline tile sprite by themeIndex.
     */
    private static final short[] themeIds = {
        252,
        253,
        254,
        255,
        256,
        257
    };
    public static int themeIndex;
    /**
     * Width and height of the current skyline tile, read in initRace.
     */
    private static int skylineStep;
    private static int skylineHeight;

    /**
     * Minutes, seconds and hundredths written by splitTime.
     */
    public static int[] clockParts = new int[3];
    /**
     * Non-zero shows the item icons and the extra HUD parts. Set when readyItems changes or a shot
     * fires.
     */
    public static int itemHudShown;
    /**
     * Ticks left of the current in-race message; the next overtake message waits for it.
     */
    private static int messageTimer = 0;

    /**
     * Screen points of the radar path: 0..4 behind, 5 at the player, 6..14 ahead.
     */
    private static short[] radarX = new short[32];
    private static short[] radarY = new short[32];
    /**
     * Smoke frames, indexed by a size class 0..2 plus 0..6 taken from the remaining life.
     */
    private static short[] smokeSprites = new short[]{
        877,
        877,
        876,
        875,
        874,
        873,
        872,
        871,
        871,
        870,
        869,
        868,
        867,
        866,
        865,
        865,
        864,
        863,
        862,
        861,
        860
    };

    /**
     * Debris sprite by depth band.
     */
    private static short[] debrisSprites = new short[]{
        842,
        841,
        840,
        839,
        838,
        838,
        838
    };

    /**
     * Resource holding the image of each model 0..7.
     */
    public static int[] imageResourceIds = {
        37, 38, 39, 40, 41, 42, 34, 49
    };
    /**
     * The index in loadedImages of each entry of imageResourceIds, or -1 when it is not loaded.
     */
    private static byte[] imageSlotIndex = new byte[imageResourceIds.length];
    /**
     * Piece sprites per pattern, seven depth patterns per model, with oncoming traffic reading one
     * model further on. Two-piece rows take their piece frames from the second piece set.
     */
    private static short[][] carPieceSprites = {
        {125, 132, 139}, {124, 131, 138}, {123, 130, 137}, {122, 129, 136}, {121, 128, 135},
        {120, 127, 134}, {119, 126, 133}, {146, 153, 160}, {145, 152, 159}, {144, 151, 158}, {143, 150, 157},
        {142, 149, 156}, {141, 148, 155}, {140, 147, 154}, {168, 175, 182}, {167, 174, 181}, {166, 173, 180},
        {165, 172, 179}, {164, 171, 178}, {163, 170, 177}, {162, 169, 176}, {190, 197, 204}, {189, 196, 203},
        {188, 195, 202}, {187, 194, 201}, {186, 193, 200}, {185, 192, 199}, {184, 191, 198}, {212, 219, 226},
        {211, 218, 225}, {210, 217, 224}, {209, 216, 223}, {208, 215, 222}, {207, 214, 221}, {206, 213, 220},
        {234, 241, 248}, {233, 240, 247}, {232, 239, 246}, {231, 238, 245}, {230, 237, 244}, {229, 236, 243},
        {228, 235, 242}, {76, 83}, {75, 82}, {74, 81}, {73, 80}, {72, 79}, {71, 78}, {70, 77}, {90, 97},
        {89, 96}, {88, 95}, {87, 94}, {86, 93}, {85, 92}, {84, 91}
    };

    /**
     * The particle arrays all hold 128 entries, including those allocated in the static block
     * below.
     */
    private static byte[]    particleTypes         = new byte[128];
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleZ = new int[128];
    private static int[] particleVx = new int[128];

    static {
        // These fields are declared further down with no initializer, so the values set here stay.
        // particleLifetimes is a blank final and must get its value in a static block; it is
        // indexed by particle type 0..6.
        particleVy = new int[128];
        particleLife = new int[128];
        particleOrder = new byte[128];
        particleLifetimes = new int[]{0, 4096, 1023, 1023, 4096, 10240, 1024};
        popupValues = new int[2];
        popupSpeeds = new int[2];
    }
    private static int[] particleVy;
    private static int[] particleLife;
    private static byte[] particleOrder;
    /**
     * Live particles, kept at the front of particleOrder.
     */
    private static int particleCount;
    private static int particleDrawIndex;
    private static final int[] particleLifetimes;
    /**
     * Score multiplier, 1 to 4 while a drift lasts.
     */
    private static int scoreMultiplier;
    /**
     * pendingScore is in 1/1024 points and not yet banked; raceScore is the banked total of this
     * race.
     */
    private static int pendingScore;
    private static int raceScore;
    private static int scoreStateTime;
    private static int scoreDrainRate;
    /**
     * 0 waiting to bank, 1 building during a drift, 2 draining after a crash, 3 idle.
     */
    private static byte scoreState;
    /**
     * Anchor of the race score: its right edge and its y.
     */
    private static int scoreBoardX;
    private static int scoreBoardY;
    /**
     * Two rising popups of banked scores. popupY is in 1/1024 pixels and negative when a popup is
     * idle.
     */
    private static int[] popupValues;
    private static int[] popupSpeeds;

    private static int[] popupY = new int[2];

    public static int popupSlot;
    public static int bestRaceScore;
    public static int bestScore;

    /**
     * Builds trigTable. buildSineTable releases quarterSine, so only one instance may be made.
     */
    public TrackRenderer(){buildSineTable();}

    // Spawns spark particles on the sides and ends selected by the mask bits.
    private static final void spawnSparks(int sides)
    {
        // Indices 0 and 1 are the front pair and 2 and 3 the rear pair: without frontBit the loop
        // starts at 2, and with rearBit it runs to 4. initRace's leftBit | rightBit | frontBit
        // gives indices 0..1, and deflectCar's rear mask gives 2..3.
        int first;
        if((sides & frontBit) == 0)
            first = 2;
        else
            first = 0;
        int last;
        if((sides & rearBit) == 0)
            last = 2;
        else
            last = 4;
        // centre is in the same scale as carX and particle x.
        int centre = playerX >> 3;
        if((sides & rightBit) != 0)
        {
            int base = centre + 256;
            for(int index = first; index < last; index++)
            {
                int x;
                int y;
                if(index < 2)
                {
                    // Front sparks start 640 to the side of centre at y 256. Rear ones start 256
                    // out at y -512, and another 512 out unless the car is straight.
                    x = base + 256 + 128;
                    y = 256;
                } else
                {
                    x = base;
                    y = -512;
                    if(steerFrame != 3)
                        x += 512;
                }
                if(viewMode == 1)
                    x = x * 80 / 100;
                // Type 3 at depth 512, moving outward at 512..767 and upward at 64..127, with up
                // to 255 of random scatter in x and y.
                spawnParticle((byte)3, x + (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, 512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
        if((sides & leftBit) != 0)
        {
            int base = centre - 256;
            for(int index = first; index < last; index++)
            {
                int x;
                int y;
                if(index < 2)
                {
                    x = base - 256 - 128;
                    y = 256;
                } else
                {
                    x = base;
                    y = -512;
                    if(steerFrame != 3)
                        x -= 512;
                }
                if(viewMode == 1)
                    x = x * 80 / 100;
                // Mirror of the right side, moving outward toward negative x.
                spawnParticle((byte)3, x - (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
    }

    // Spawns dust particles to both sides of the player.
    private static final void spawnDust(boolean wide)
    {
        // Dust starts 1536 out during a lean, else 640 when straight or 896 when steered.
        int offset = 1536;
        if(!wide)
        {
            if(steerFrame == 3)
                offset = 640;
            else
                offset = 896;
        }
        if(viewMode == 1)
            offset = offset * 80 / 100;
        int centre = playerX >> 3;
        int right = centre + offset;
        for(int index = 0; index < 2; index++)
        {
            // Type 4 at depth 512, moving outward by 64..191 with a slight rise.
            spawnParticle((byte)4, right + (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
        }
        int left = centre - offset;
        for(int index = 0; index < 2; index++)
        {
            spawnParticle((byte)4, left - (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
        }
        if(wide)
        {
            // A lean adds a second pair 512 out and higher up.
            int innerRight = centre + 512;
            for(int index = 0; index < 2; index++)
            {
                spawnParticle((byte)4, innerRight + (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
            }
            int innerLeft = centre - 512;
            for(int index = 0; index < 2; index++)
            {
                spawnParticle((byte)4, innerLeft - (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
            }
        }
    }

    // Knocks away obstacles in the segments just ahead that the player overlaps.
    private static final void checkObstacles()
    {
        // Slot of the segment under the car.
        int segment = trackPos >> 8;
        // Covers the segments from the current one up to 1726 trackPos units ahead. From trackPos 0 that
        // is segments 0 to 6.
        int end = trackPos + 1726 >> 8;
        // Half width in carX units; << 3 turns it into playerX units.
        int halfWidth = hitWidths[steerFrame];
        for(; segment < end; segment++)
        {
            int slot = segment & 0x1ff;
            // Only standing obstacles (state 1) can be hit.
            if(obstacleState[slot] == 1)
            {
                int left = playerX - (halfWidth << 3) >> 8;
                // The factor of 8 turns hitWidths into playerX units, and the shift by 8 gives
                // obstacle units. For example, playerX 25600 with halfWidth 100 spans units 96 to
                // 103.
                int right = playerX + (halfWidth << 3) >> 8;
                if(left <= obstacleX[slot] && right >= obstacleX[slot])
                {
                    // Marked gone, so it is neither drawn nor hit again.
                    obstacleState[slot] = -1;
                    // Debris flies only above speed 50.
                    if(currentSpeed > 50)
                    {
                        int hitSpeed = currentSpeed;
                        // obstacleX << 5 equals playerX >> 3 in scale, so debris starts in the
                        // same space as the other particles. Its sideways speed grows with the
                        // distance from the car's centre and with currentSpeed.
                        spawnParticle((byte)6, obstacleX[slot] << 5, -256, 3452, (obstacleX[slot] - (playerX >> 8)) * hitSpeed, -512 - (hitSpeed << 2));
                    }
                    // Each hit costs a sixth of speedLevel and velocity. For example, speedLevel 120 drops to
                    // 100.
                    speedLevel -= speedLevel / 6;
                    if(speedLevel < 0)
                        speedLevel = 0;
                    velocity -= velocity / 6;
                    if(velocity < 0)
                        velocity = 0;
                }
            }
        }
    }

    /**
     * Applies a hit to the player: scoring switches to the crash drain, speed is cut, the shake is
     * set from the speed, and any boost ends.
     */
    private static final void crash(boolean hard)
    {
        setScoreState((byte)2);
        int impact;
        if(hard)
        {
            // impact is taken from speedLevel before it is reduced, so the reductions below must stay
            // after it.
            impact = speedLevel * crashFactor >> 8;
            // A hard crash keeps a quarter of speedLevel and velocity. A soft one keeps five sixths, so
            // 120 becomes 100.
            speedLevel >>= 2;
            velocity >>= 2;
        } else
        {
            impact = speedLevel * bumpFactor >> 8;
            speedLevel -= speedLevel / 6;
            if(speedLevel < 0)
                speedLevel = 0;
            velocity -= velocity / 6;
            if(velocity < 0)
                velocity = 0;
        }
        // screenShake only ever rises here, so a small bump cannot cut short a larger shake.
        if(screenShake < impact)
            screenShake = impact;
        boostTimer = 0;
    }

    /**
     * Draws the player car at its fixed screen spot with the steering frame and the animated
     * effects over it.
     */
    private static final void drawPlayerCar(Graphics graphics)
    {
        int target;
        // driftSide 3 forces frame 0 and driftSide 4 forces frame 6.
        if(driftSide == 0)
        {
            // steerAmount picks one of frames 1 to 5 by bands of width 2*steerLimit/5. With
            // steerLimit 500 the step is 200 and the limits are -300, -100, 100 and 300. So
            // steerAmount -400 gives frame 1, 0 gives frame 3 and 400 gives frame 5.
            int step = (steerLimit << 1) / 5;
            int limit = -steerLimit + step;
            target = 1;
            for(; target < 5 && steerAmount >= limit; limit += step, target++) {}
        } else
        if(driftSide == 3)
        {
            target = 0;
        } else
        {
            target = 6;
        }
        // Move the steering frame one step towards the target frame.
        int frame;
        // One step per call keeps frame changes gradual; a change from frame 1 to 5 takes four
        // draws.
        if((frame = steerFrame) < target)
            frame++;
        else
        if(frame > target)
            frame--;
        steerFrame = frame;
        int x = 88;
        int y = 210;
        if(screenShake > 0)
        {
            // The range is at least 1, so the modulo never divides by zero. A stronger screenShake
            // jitters the car further from its rest position of 88, 210.
            int range = (screenShake >> 8) + 1;
            x = 88 + nextRandom() % range;
            y = 210 + nextRandom() % range;
        }
        Resources.drawSprite(x, y, steerSprites[selectedCar][frame], graphics);
        // Each frame owns 6 effect entries: two effects 3 apart, each with 3 animation
        // steps. A negative entry means nothing is drawn.
        int effect = frame * 6;
        short[] anchors = effectAnchors[selectedCar];
        if(velocity > 0)
        {
            // The flicker slows as velocity drains. A deficit of 204800 gives a period of 200
            // ticks, and full velocity gives 100.
            int period = (maxVelocity - velocity >> 11) + 100;
            effect += frameTick / period % 3;
        }
        for(int index = 0; index < 2; index++)
        {
            short sprite;
            if((sprite = effectSprites[effect]) >= 0)
            {
                short anchor = anchors[(frame << 1) + index];
                // Each effect is offset by its anchor's stored offsets, spriteInfo fields 2 and 3.
                Resources.drawSprite(x - Resources.spriteInfo(anchor, 2), y - Resources.spriteInfo(anchor, 3), sprite, graphics);
            }
            effect += 3;
        }
    }

    /**
     * Switches screens. A direct switch sets mode at once and hands control to host state 8. An
     * indirect one goes through mode 0 and host state 15, keeping prevMode and nextMode. reset
     * also clears the loop state and marks the level unloaded.
     */
    private static final void changeState(byte newMode, boolean direct, boolean reset)
    {
        // A new mode closes any dialog. The same mode is only re-entered directly, and not while
        // GameController's mode is 1 or 2.
        if(newMode != mode)
        {
            dialogState = 0;
        } else
        if(!direct || GameController.instance.mode == 1 || GameController.instance.mode == 2)
        {
            return;
        }
        if(reset)
        {
            nextMode = 0;
            prevMode = 0;
            layoutDirty = true;
            gameMode = 0;
            resetInput();
            GameController.levelLoaded = false;
        }
        if(direct)
        {
            // In a demo after the buy prompt, a direct switch becomes an indirect switch to mode
            // 5.
            if(GameController.demoMode && buyPromptShown)
            {
                changeState((byte)5, false, false);
                return;
            }
            mode = newMode;
            AppHost.requestState(8, null);
            return;
        }
        // An indirect change goes through mode 0. prevMode keeps the old mode and nextMode the target,
        // while screen 15 runs the transition.
        layoutDirty = true;
        prevMode = mode;
        nextMode = newMode;
        mode = 0;
        resetInput();
        AppHost.requestState(15, null);
    }

    /**
     * Loads upgradeLevels for the chosen car, from defaultSlots or from its saved carUpgrades,
     * then leaves car select.
     */
    private void loadSlots(boolean useDefaults)
    {
        if(useDefaults)
        {
            for(int i = 0; i < upgradeLevels.length; i++)
            {
                upgradeLevels[i] = defaultSlots[selectedCar][i];
            }
        } else
        {
            for(int i = 0; i < upgradeLevels.length; i++)
            {
                // Within each index the old slot is saved before it is overwritten, so gameMode 2
                // can restore it later.
                if(gameMode == 2)
                    savedSlots[i] = upgradeLevels[i];
                upgradeLevels[i] = carUpgrades[selectedCar][i];
            }
            if(gameMode == 2)
                slotsSaved = true;
        }
        // Only gameMode 2 enters mode 1 at once. Other types show screen 27 and pass through mode
        // 6 first.
        if(gameMode != 2)
        {
            AppHost.requestState(27, this);
            changeState((byte)6, false, false);
            return;
        }
        // A time trial marks the level unloaded and goes straight to the race.
        GameController.levelLoaded = false;
        changeState((byte)1, false, false);
    }

    /**
     * Dispatches a key press by dialog state and mode. Codes 1/12 and 2/18 move the selection or
     * scroll, 5, 7 and 15 confirm, and 6 backs out. In the race, keys after the countdown go to
     * handleGameKey.
     */
    public final void handleKey(int key)
    {
        // The buy prompt acts first; the rest of the handling still runs afterwards.
        if(buyPromptShown)
        {
            if(key == 5) {
                buyPromptShown = false;
                String buyUri = AppHost.midlet.getAppProperty("BUY-URI");
                try
                {
                    AppHost.midlet.platformRequest(buyUri);
                } catch (Exception exception) {}
                AppHost.exitApp();
            } else
            if(key == 6) {
                AppHost.exitApp();
            }
        }
        // Outside the race, key 6 re-enters the current mode directly, except when mode 4 or 8
        // shows with no dialog; those two handle it below.
        if(mode != 1 && (dialogState != 0 || mode != 4 && mode != 8) && key == 6) {
            changeState(mode, true, false);
            return;
        }
        // A message is open: up and down scroll it, and confirm closes it, since confirmUpgrade
        // resets dialogState.
        if(mode != 1 && dialogState == 1)
        {
            switch(key)
            {
            case 1:
            case 12:
                scrollDirection = 1;
                break;
            case 2:
            case 18:
                scrollDirection = -1;
                break;
            case 5:
            case 7:
            case 15:
                if(buyPromptShown)
                {
                    buyPromptShown = false;
                    String buyUri = AppHost.midlet.getAppProperty("BUY-URI");
                    try
                    {
                        AppHost.midlet.platformRequest(buyUri);
                    } catch (Exception exception) {}
                    AppHost.exitApp();
                    break;
                }
                confirmUpgrade();
                // In mode 6 the next step, once the last message is closed, is the garage.
                if(mode == 6)
                    if(queueCount == 0)
                        changeState((byte)2, false, false);
                break;

            case 6:
                if(buyPromptShown)
                {
                    System.out.println("Quitting app");
                    AppHost.exitApp();
                }
                break;

            default:
                break;
            }
        } else
        if(dialogState == 2)
            switch(key)
            {
            // Yes/no dialog: rows 2 and 3 are the choices, and moving off one restyles it.
            case 1:
            case 12:
                if(menus[1].selection == 3)
                {
                    menus[1].getItem(3).setStyle(12, 0x9cbeff);
                    menus[1].select(2);
                } else
                {
                    scrollDirection = 1;
                }
                break;

            case 2:
            case 18:
                if(menus[1].selection == 2)
                {
                    menus[1].getItem(2).setStyle(12, 0x9cbeff);
                    menus[1].select(3);
                }
                scrollDirection = -1;
                break;

            case 5:
            case 7:
            case 15:
                // In the garage the choice confirms the purchase. In car select, row 2 picks the
                // default tuning.
                if(mode == 2)
                {
                    confirmUpgrade();
                    break;
                }
                loadSlots(menus[1].selection == 2);
                break;

            default:
                break;
            }
        else
        switch(mode)
        {
        default:
            break;

        case 1:
           	// Key 5 in the race leaves through a direct re-entry of mode 1, handing control to
           	// host state 8.
           	if(key == 5) {
                changeState(mode, true, false);
                break;
            }
            // After the countdown, keys go to the race.
            if(bannerTimer <= 0)
            {
                handleGameKey(key);
                break;
            }
            // During the bannerTimer only the first key press counts. An up key pressed in the last
            // 500 units gives the start boost.
            if(countdownKeyUsed)
                break;
            countdownKeyUsed = true;
            // velocity 640000 is half of maxVelocity, matching speedLevel 128.
            if((key == 1 || key == 12) && bannerTimer < 501) {
                velocity = 640000;
                speedLevel = 128;
                flashTimer = 1000;
            }
            break;

        case 2:
            switch(key)
            {
            default:
                break;

            case 1:
            case 12:
                // Up and down cycle the skill. Key 5 opens the map, and confirm buys only while
                // the skill is still available.
                scrollSelection(-1);
                break;

            case 2:
            case 18:
                scrollSelection(1);
                break;

            case 5:
            	changeState((byte)8, false, false);
            	break;

            case 7:
            case 15:
                if(upgradeAvailable[selectedSkill])
                    showUpgradeDialog();
                break;
            }
            break;

        case 3:
            switch(key)
            {
            case 1:
            case 12:
                scrollSelection(-1);
                break;

            case 2:
            case 18:
                scrollSelection(1);
                break;
            case 5:
            case 7:
            case 15:
                if(!slotEnabled[selectedCar])
                {
                    queueMessage(158, 12);
                } else
                {
                    // hasUpgrades is set when the car's saved upgrades have any positive entry. Only then
                    // is the career choice menu offered.
                    boolean hasUpgrades = false;
                    for(int i = 0; i < carUpgrades[selectedCar].length; i++)
                    {
                        if(carUpgrades[selectedCar][i] > 0)
                        {
                            hasUpgrades = true;
                            break;
                        }
                    }
                    
                    // Career: a completed career with a tuned car asks which tuning to use,
                    // otherwise the defaults load. Other kinds of race load the saved tuning.
                    if(gameMode == 0)
                    {
                        if(careerComplete && hasUpgrades)
                        {
                            String labels[] = { Resources.getText(164), " ", Resources.getText(8), Resources.getText(9) };
                            showMenu(1, labels, new short[] { 807, -1, -1, -1 }, true, null, false, null, null, null, 2);
                            dialogState = 2;
                            break;
                        }
                        loadSlots(true);
                    } else
                    {
                        loadSlots(false);
                    }
                }
                break;

            default:
                break;
            }
            break;

        case 5:
        case 6:
        case 7:
            switch(key)
            {

            case 1:
            case 12:
                scrollDirection = 1;
                break;

            case 2:
            case 18:
                scrollDirection = -1;
                break;

            default:
                break;

            case 5:
            case 7:
            case 15:
                // Mode 6 leads to the garage and mode 7 re-enters directly. Results (mode 5) lead
                // on according to the kind of race.
                if(mode == 6)
                {
                	changeState((byte)2, false, false);
                } else 
                if(mode == 7)
                {
                	changeState(mode, true, false);
                } else
                if(gameMode != 2)
                {
                    if(gameMode == 0)
                    {
                        // In career mode the next scene plays only after a win (playerRank 0) and when the
                        // level has a scene. After the last level, mode 7 is shown.
                        if(playerRank != 0)
                        {
                        	changeState((byte)2, false, false);
                        } else
                        if(careerLevel < GameController.levelNameIds.length)
                        {
                            if(levelTextIds[careerLevel].length > 0)
                            	changeState((byte)6, false, false);
                            else
                            	changeState((byte)2, false, false);
                        } else
                        {
                        	changeState((byte)7, false, false);
                        }
                    } else
                    {
                    	// A single race ends with a reset back to mode 0.
                    	changeState((byte)0, true, true);
                    }
                } else
                if(trialTimes[1] == -1)
                {
                	changeState((byte)3, false, false);
                } else
                {
                	changeState((byte)0, true, true);
                }
                break;
            }
            break;

        case 4:
        case 8:
            switch(key)
            {
            case 1:
            case 12:
                scrollDirection = 1;
                break;

            default:
                break;

            case 2:
            case 18:
                scrollDirection = -1;
                break;

            case 5:
            case 7:
            case 15:
                // Confirm: the opponent list starts the race and the map shows the opponents.
                // Back: the opponent list returns to the map, and the map to the garage.
                if(mode == 4)
                {
                	changeState((byte)1, false, false);
                } else
                {
                	changeState((byte)4, false, false);
                }
                break;

            case 6:
                if(mode == 4)
                {
                	changeState((byte)8, false, false);
                } else
                {
                	changeState((byte)2, false, false);
                }
                break;
            }
            break;
        }
    }

    /**
     * Race key presses. Firing needs ammo and no cooldown; leaning depends on power, the current
     * speed, and tilt, the curve of the player's segment.
     */
    private static void handleGameKey(int key)
    {
        int power = (speedLevel * gearRatio) >> 8;
        // segmentCurves holds curve << 6, so tilt is the curve byte / 4 in magnitude, and tilt 8
        // needs a curve byte of at least 32.
        int tilt = (-segmentCurves[(trackPos >> 8) & 0x1ff]) >> 8;
        if(tilt < 0)
            tilt = -tilt;
        switch(key)
        {
        case 1:
        case 12:
            if(fireCooldown <= 0 && ammo > 0)
            {
                itemHudShown = 1;
                if((readyItems & 1) != 0)
                    boostTimer = 5000;
                if((readyItems & 2) != 0)
                    slowTimer = 5000;
                // A blocker fires only when none is active and its slot lies outside 1 to
                // VIEW_DEPTH-1. It then targets the nearest car ahead with the smallest positive carZ,
                // skipping types 7 and 8.
                if((readyItems & 4) != 0 && escortTimer <= 0 && (carZ[escortIndex] >= VIEW_DEPTH || carZ[escortIndex] <= 0))
                {
                    // Starts above any carZ a target could have.
                    int nearest = 0x5f5e100;
                    bestTarget = -1;
                    for(int car = 0; car < opponentCount; car++)
                    {
                        if(carTypes[car] != 7 && carTypes[car] != 8 && carZ[car] > 0 && carZ[car] < nearest)
                        {
                            bestTarget = car;
                            nearest = carZ[car];
                        }
                    }

                    if(bestTarget > -1)
                    {
                        System.out.println("Game.gameKeyPressed() blocker target:" + bestTarget);
                        // Parking the blocker slot at VIEW_DEPTH marks it as launched until
                        // escortTimer runs down.
                        carZ[escortIndex] = VIEW_DEPTH;
                        escortTimer = 10000;
                    }
                }
                // Each press with ammo and no cooldown spends one ammo, whatever readyItems holds.
                fireCooldown = 10000;
                ammo--;
            }
            heldKeys |= 1;
            break;
        case 2:
        case 18:
            heldKeys |= 2;
            break;
        case 3:
        case 14:
            // driftSide 3 and 4 are the two lean sides. Pressing the opposite side cancels a
            // lean, and pressing at 0 starts one with half of steerLimit as steerAmount.
            if(drifting)
            {
                if(driftSide == 4)
                {
                    drifting = false;
                	steerAmount = 0;
                    driftSide = 0;
                    setScoreState((byte)0);
                } else
                if(driftSide == 0)
                {
                    setScoreState((byte)1);
                    driftSide = 3;
                	steerAmount = -steerLimit >> 1;
                }
            } else
            if(tilt >= 8 && power >= 124)
            {
                // Without a drift, a lean starts only on a bend with tilt 8 or more and power 124
                // or more.
                drifting = true;
                driftSide = 3;
            	steerAmount = -steerLimit >> 1;
            }
            heldKeys |= 4;
            // The opposite steer bit is cleared, so only one steer direction is held at a time.
            heldKeys &= 0xfffffff7;
            break;
        case 4:
        case 16:
            if(drifting)
            {
                if(driftSide == 3)
                {
                    drifting = false;
                	steerAmount = 0;
                    driftSide = 0;
                    setScoreState((byte)0);
                } else
                if(driftSide == 0)
                {
                    setScoreState((byte)1);
                    driftSide = 4;
                	steerAmount = steerLimit >> 1;
                }
            } else
            if(tilt >= 8 && power >= 124)
            {
                drifting = true;
                driftSide = 4;
            	steerAmount = steerLimit >> 1;
            }
            heldKeys |= 8;
            heldKeys &= 0xfffffffb;
            break;
        case 7:
        case 15:
            // Key 7 toggles drifting and always drops any lean.
            driftSide = 0;
            // Turning a drift on needs power 100 or more; updateRace ends it again below speed
            // 100.
            if(drifting)
            {
                drifting = false;
                setScoreState((byte)0);
            } else
            if(power >= 100)
                drifting = true;
            heldKeys |= 0x10;
            break;
        case 6:
        case 11:
        default:
            break;
        }
    }

    /**
     * Key releases only matter in the race.
     */
    public final void onKeyReleased(int key)
    {
        switch(mode)
        {
        case 1:
            releaseKey(key);
            break;

        default:
            break;
        }
    }

    /**
     * Clears the heldKeys bit that handleGameKey set for the same key.
     */
    private static final void releaseKey(int key)
    {
        switch(key)
        {
        case 1:
        case 12:
            heldKeys &= 0xfffffffe;
            break;
        case 2:
        case 18:
            heldKeys &= 0xfffffffd;
            break;
        case 3:
        case 14:
            heldKeys &= 0xfffffffb;
            break;
        case 4:
        case 16:
            heldKeys &= 0xfffffff7;
            break;
        case 7:
        case 15:
            heldKeys &= 0xffffffef;
            break;

        default:
            break;
        }
    }

    /**
     * Frame step from the host. delta is clamped to 1..300 ticks, so a stalled frame moves the
     * race by at most 300 ticks at once.
     */
    public final void advance(int delta)
    {
        if(braking)
            return;
        if(delta < 1)
            delta = 1;
        if(delta > 300)
            delta = 300;
        switch(mode)
        {
        case 1:
            updateRace(delta);
            // The rows are rebuilt after the move, so the next render matches the new trackPos.
            buildSlices();
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            updateMenu(delta);
            break;

        default:
            break;
        }
    }

	/**
	 * One race step, in this order: timers, finish rules, speed, steering and drift, the other
	 * cars, walls and obstacles, item readiness, track streaming, backdrop scroll and scoring.
	 */
	private static final void updateRace(int ticks)
	{
		frameTick += ticks;
		if (messageTimer > 0)
			messageTimer -= ticks;
		scrollPos -= ticks * scrollSpeed;
		if (scrollPos < -262144)
			scrollPos += 524288;
		// During the countdown only frameTick, messages and scrollPos move.
		if (bannerTimer > 0)
		{
			bannerTimer -= ticks;
			return;
		}
		if (flashTimer > 0)
			flashTimer -= ticks;
		if (viewMode == 1 && gameMode != 2)
			blinkTimer += ticks;
		if (!raceOver)
			raceTime += ticks;
		if (boostTimer > 0)
			boostTimer -= ticks;
		if (slowTimer > 0)
			slowTimer -= ticks;
		if (escortTimer > 0)
			escortTimer -= ticks;
		if (fireCooldown > 0)
			fireCooldown -= ticks;
		if (behindTimer >= 15000)
			raceOver = true;
		// viewMode 1 ends on blinkTimer. Opponent 0's time is set 10 ticks after raceTime on a win
		// and 10 before on a loss, so the results list ranks them that way.
		if (blinkTimer >= 5000 && !raceOver)
		{
			if (carZ[0] < 0)
			{
				playerRank = 0;
				finishTimes[0] = raceTime + 10;
				if (bestTimes[levelIndex] == 0 || bestTimes[levelIndex] > raceTime)
					bestTimes[levelIndex] = raceTime;
			}
			else
			{
				playerRank = 1;
				finishTimes[0] = raceTime - 10;
			}
			raceOver = true;
		}
		// After the race the car coasts to a stop, because the accelerate branch below is skipped,
		// and only then do the results open.
		if (raceOver && speedLevel == 0)
		{
			// max starts at the player's time, so unfinished cars end up behind the player as
			// well.
			int max = raceTime;
			for (int i = 0; i < opponentCount; i++)
			{
				if (max < finishTimes[i])
					max = finishTimes[i];
			}
			// Cars without a time finish one after another behind the slowest one
			for (int i = 0; i < opponentCount; i++)
			{
				if (finishTimes[i] == 0)
				{
					// Each gets 123..4218 ticks after the previous one.
					finishTimes[i] = max + (nextRandom() & 0xfff) + 123;
					max = finishTimes[i];
				}
			}
			changeState((byte)5, false, false);
		}
		// effectPeriod runs from 200 at speedLevel 0 down to 100 at speedLevel 256, so these effects fire
		// more often at speed.
		effectPeriod = 200 - (speedLevel * 100 >> 8);
		int hit = 0;
		// hit is 1 only when frameTick crosses a multiple of effectPeriod during this step. For
		// example, with effectPeriod 100, going from 195 to 215 sets it.
		if ((frameTick - ticks) / effectPeriod != frameTick / effectPeriod)
			hit = 1;
		if (hit == 1 && flashTimer > 0)
			spawnSparks(sparkSides);
		if (hit == 1 && boostTimer > 0)
			spawnDust(false);
		// Accelerate unless the down key is held or the race is over. A lean (driftSide not 0)
		// neither accelerates nor drains.
		if ((heldKeys & 2) == 0 && !raceOver)
		{
			if (driftSide == 0)
			{
				// The base is ticks << 8: four times that below speed 50 or during boost, twice
				// otherwise, halved while a steer key is held. For example, 16 ticks at speed 80
				// without boost add 8192.
				int accel = ticks << 8;
				int step;
				if ((speedLevel * gearRatio >> 8) < 50)
					step = accel << 2;
				else if (boostTimer > 0)
					step = accel << 2;
				else
					step = accel << 1;
				if ((heldKeys & 4) != 0 || (heldKeys & 8) != 0)
					step >>= 1;
				velocity += step;
				if (velocity > maxVelocity)
					velocity = maxVelocity;
			}
		}
		else
		{
			// Drag scales inversely with gearRatio. At 100 it is 12800 * 50 * ticks / 1000, 640
			// per tick, so full velocity drains in 2000 ticks.
			int drain = maxVelocity / gearRatio * 50 * ticks / 1000;
			if (hit == 1 && speedLevel > 128)
				spawnDust(false);
			velocity -= drain;
			if (velocity < 0)
				velocity = 0;
		}
		// speedLevel is velocity on a 0..256 scale of maxVelocity, so maxVelocity must be at least 256. A
		// boost timer adds a fifth on top.
		speedLevel = velocity / (maxVelocity >> 8);
		if (boostTimer > 0)
			speedLevel += speedLevel / 5;
		int speed = speedLevel * gearRatio >> 8;
		// currentSpeed still holds last frame's speed here (it is overwritten below), so type-5
		// particles are cleared only when speed falls from at least 100 to below it.
		if (currentSpeed >= 100 && speed < 100)
		{
			for (int i = 0; i < particleCount; i++)
			{
				int index = particleOrder[i] & 0xff;
				if (particleTypes[index] == 5)
					particleTypes[index] = 0;
			}
		}
		else if (speed >= 100 && boostTimer > 0)
		{
			// The first boosted frame at speed 100 or more spawns 64 streaks; later frames spawn
			// one per four speed points over 100, plus one.
			int count = 64;
			if (currentSpeed >= 100)
				count = (speed - 100 >> 2) + 1;
			for (int i = 0; i < count; i++)
				spawnParticle((byte)5, nextRandom() % 2047, -(nextRandom() & 0x7ff), nextRandom() % 2806 + 2806, -1000, 0);
		}
		currentSpeed = speed;
		int dx = 0;
		if (!raceOver)
		{
			int dir = 0;
			// Steering keys act only without a lean, and never toward a blocked side.
			if (driftSide == 0)
			{
				if ((heldKeys & 4) != 0)
				{
					if ((blockedSides & leftBit) == 0)
						dir = -ticks;
				}
				else if ((heldKeys & 8) != 0 && (blockedSides & rightBit) == 0)
				{
					dir = ticks;
				}
				if (dir == 0)
				{
					if (steerAmount > 0)
					{
						steerAmount -= ticks << 1;
						if (steerAmount < 0)
							steerAmount = 0;
					}
					else if (steerAmount < 0)
					{
						steerAmount += ticks << 1;
						if (steerAmount > 0)
							steerAmount = 0;
					}
				}
				else
				{
					steerAmount += dir;
					if (steerAmount < -steerLimit)
						steerAmount = -steerLimit;
					if (steerAmount > steerLimit)
						steerAmount = steerLimit;
				}
			}
			// The lateral move scales with the steering fraction and speedLevel. steerAmount 500,
			// steerLimit 1200, 16 ticks and speedLevel 128 give 500 * 64 * 16 / 1200 = 426, then
			// 426 * 128 >> 8 = 213.
			dx = steerAmount * 64 * ticks / steerLimit * speedLevel >> 8;
		}
		int tilt = -segmentCurves[trackPos >> 8 & 0x1ff] >> 8;
		int drift = 0;
		// driftSide 4 blocks drift toward negative tilt and 3 toward positive. The guard below
		// then also drops this frame's steering move.
		if (tilt < -6 && driftSide != 4 || tilt > 6 && driftSide != 3)
			drift = ticks * tilt * speed * brakePower >> 5 >> 5;
		if ((tilt >= -6 || driftSide != 4) && (tilt <= 6 || driftSide != 3))
			playerX += dx + drift;
		scrollOffset = playerX;
		// Keeps a shake floor of speed * 4, so the picture jitters more at speed.
		int shake = speed << 2;
		if (screenShake < shake)
			screenShake = shake;
		if (screenShake > 0)
		{
			scrollOffset += nextRandom() % screenShake;
			screenShake -= ticks;
		}
		// At speed 100, 16 ticks advance 100 units.
		int distance = ticks * speed * 16 >> 8;
		// Below speed 100, drifts and leans end and the score stops building.
		if (speed < 100)
		{
			drifting = false;
			driftSide = 0;
			setScoreState((byte)0);
		}
		if (hit == 1 && driftSide != 0)
			spawnDust(true);
		// Particles move with the same distance as the track.
		updateParticles(ticks, ticks * speed * 16 >> 8);
		// Row 0 lies VIEW_DEPTH ahead once buildSlices has run, so the cars update only after the
		// first projection.
		int farRowDepth = segmentDepths[0] - trackPos;
		// Snapshot used to spot overtakes after the car step.
		for (int i = 0; i < opponentCount; i++)
		{
			if (carZ[i] < 0)
				carWasBehind[i] = true;
			else
				carWasBehind[i] = false;
		}
		if (farRowDepth > 0)
		{
			int chunk;
			// Cars step in chunks of at most 15 ticks, so each collision check covers at most 15
			// ticks of motion.
			for (int i = ticks; i > 0; i -= chunk)
			{
				chunk = 15;
				if (i < 15)
					chunk = i;
				updateCars(chunk, chunk * speed * 16 >> 8);
			}
			// Re-sorts all 16 slots by carZ, farthest first, for drawing and the radar.
			quickSort(0, 16);
		}
		if (messageTimer <= 0)
		{
			for (int i = 0; i < opponentCount; i++)
			{
				// A car that crossed the player's line this step triggers a message with chance
				// 17/64, and carWasBehind chooses between the two text sets.
				if ((!carWasBehind[i] && carZ[i] < 0 || carWasBehind[i] && carZ[i] >= 0) && (nextRandom() & 0x3f) <= 16)
				{
					messageTimer = 2000;
					// The speaker is row 0 of the level's opponents, or row carTypes - 3 for types
					// 4 and 5.
					queueMessage(carWasBehind[i] ? (int)overtakeTextIds[(nextRandom() & 0xff) % overtakeTextIds.length] : (int)overtakenTextIds[(nextRandom() & 0xff) % overtakenTextIds.length],
							levelOpponents[levelIndex][carTypes[i] != 4 && carTypes[i] != 5 ? 0 : carTypes[i] - 3]);
					showNextMessage();
					break;
				}
			}
		}
		trackPos += distance;
		// Car edges in road units are hitWidths >> 5 either side, so 1536 gives ±48.
		int halfWidth = hitWidths[steerFrame];
		int center = playerX >> 8;
		int rx = center + (halfWidth >> 5);
		int lx = center - (halfWidth >> 5);
		blockedSides = 0;
		hitLeftWall = false;
		hitRightWall = false;
		if (isEdgeBlocked(lx, trackPos >> 8))
			blockedSides |= leftBit;
		if (isEdgeBlocked(rx, trackPos >> 8))
			blockedSides |= rightBit;
		int segFlags = segmentFlags[trackPos >> 8 & 0x1ff];
		int half = halfWidth >> 5;
		// Walls snap the car back so its edge touches them: at ±128 on narrow segments and at ±256
		// otherwise.
		if ((segFlags & 0x400000) != 0)
		{
			if (hitLeftWall)
				playerX = -128 + half << 8;
			else if (hitRightWall)
				playerX = 128 - half << 8;
		}
		else if (hitLeftWall)
		{
			playerX = -256 + half << 8;
		}
		else if (hitRightWall)
		{
			playerX = 256 - half << 8;
		}
		checkObstacles();
		// Far past the road edge counts as blocked even without a wall.
		if (lx < -320)
			blockedSides |= leftBit;
		else if (rx > 320)
			blockedSides |= rightBit;
		// The lower of the two edges' limits applies.
		int speedLimit = edgeLimit(segFlags, lx);
		int rightLimit;
		if ((rightLimit = edgeLimit(segFlags, rx)) < speedLimit)
			speedLimit = rightLimit;
		// edgeLimit is out of 256, so 192 caps velocity at three quarters of maxVelocity and 128 at
		// half.
		int maxspeed = maxVelocity * speedLimit >> 8;
		// Above the cap, velocity falls by 512 per tick, so the slowdown is gradual.
		if (velocity > maxspeed)
			velocity -= ticks << 9;
		int minPush = steerLimit * 3 >> 3;
		// Blocked on both sides: a hard crash, with the car pushed toward the centre by 32 per
		// tick.
		if (blockedSides == (leftBit | rightBit))
		{
			crash(true);
			if (playerX < 0)
			{
				steerAmount = minPush;
				playerX += ticks << 5;
			}
			else
			{
				steerAmount = -minPush;
				playerX -= ticks << 5;
			}
		}
		else if (blockedSides != 0)
		{
			// Blocked on one side: a soft crash, with the car pushed away from that side by 16 per
			// tick.
			crash(false);
			if (blockedSides == leftBit)
				playerX += ticks << 4;
			else
				playerX -= ticks << 4;
			if ((blockedSides & leftBit) != 0 && steerAmount < 0 || (blockedSides & rightBit) != 0 && steerAmount > 0)
			{
				// Bounce off the edge with at least a minimum push
				int bounce;
				// For example, with steerLimit 64, minPush is 24. A steerAmount of -30 reverses to 20,
				// which is raised to 24.
				if ((bounce = -(steerAmount << 1) / 3) < 0 && bounce > -minPush)
					steerAmount = -minPush;
				else if (bounce > 0 && bounce < minPush)
					steerAmount = minPush;
				else
					steerAmount = bounce;
			}
		}
		fillTrackAhead(trackPos >> 8);
		// Passing the finish ends the race and records a best time.
		if (finishSegment >= 0 && trackPos >> 8 > finishSegment)
		{
			raceOver = true;
			if (bestTimes[levelIndex] == 0 || bestTimes[levelIndex] > raceTime)
				bestTimes[levelIndex] = raceTime;
		}
		// Only bit 1 is offered in viewMode 1; bit 2 needs level 4 or later and bit 4 level 8 or
		// later.
		int oldItems = readyItems;
		readyItems = 0;
		// Firing needs ammo, no cooldown, and either no target or an expired lock with the target
		// out of the 0..VIEW_DEPTH range.
		if (ammo > 0 && fireCooldown <= 0 && (escortIndex == -1 || escortTimer <= 0 && (carZ[escortIndex] >= VIEW_DEPTH || carZ[escortIndex] <= 0)))
		{
			readyItems |= 1;
			if (viewMode != 1)
			{
				if (levelIndex >= 4)
					readyItems |= 2;
				if (levelIndex >= 8)
					readyItems |= 4;
			}
		}
		if (oldItems != readyItems)
			itemHudShown = 1;
		int segment = lastTrackPos >> 8;
		int currentSegment = trackPos >> 8;
		// lastTrackPos holds the previous frame's trackPos, so the backdrop scrolls once per whole
		// segment passed.
		for (; segment != currentSegment; segment++)
		{
			int curve = segmentCurves[segment & 0x1ff] >> 4;
			skylineOffset -= curve;
			backdropOffset -= curve >> 1;
		}
		int maxLateralDrift = skylineStep << 8;
		// Keeps skylineOffset strictly inside ±skylineStep<<8. backdropOffset is only kept
		// non-negative.
		while (skylineOffset <= -maxLateralDrift)
			skylineOffset += maxLateralDrift;
		while (skylineOffset >= maxLateralDrift)
			skylineOffset -= maxLateralDrift;
		while (backdropOffset < 0)
			backdropOffset += 45056;
		lastTrackPos = trackPos;
		tickScore(ticks);
	}
	
	// Projects the road ahead into 124 screen rows, farthest row first
	private static final void buildSlices()
	{
		// target is the track position of the row being built, and cursor walks the segments up to
		// it, so each row covers the segments crossed since the previous row.
		int target = trackPos;
		int cursor = trackPos;
		int step = 0;
		int height = 0;
		int curviness = 0;
		int slopeSum = 0;
		int rowWidth = roadWidth;
		// screenY is in 1/256 pixels; 56064 is row 219, the bottom of the screen.
		int screenY = 56064;
		for (int i = 0; i < 124; i++)
		{
			// Row 123 gets the current trackPos and each later row lies further ahead, so rows fill
			// from the bottom of the screen up.
			int row = 124 - i - 1;
			int slope = 0;
			short rise = segmentRises[cursor >> 8 & 0x1ff];
			// Sums the curve of every segment crossed since the previous row and keeps the rise of
			// the last one.
			for (; target > cursor; cursor += 256)
			{
				int segment = cursor >> 8 & 0x1ff;
				slope += segmentCurves[segment];
				rise = segmentRises[segment];
			}
			segmentDepths[row] = target;
			// Hills change the rise, so rows can bunch up, spread out or even move back down.
			screenY -= rise;
			rowScreenY[row] = (short)(screenY >> 8);
			slopeSum += slope;
			// height integrates the sine of the summed slope and curviness integrates height, so
			// the bend offset grows faster with distance.
			height += trigTable[slope >> 8 & 0xff];
			int curveShift = (curviness += height) >> 8;
			// Together with drawTrack's subtraction of scrollOffset >> 8, a row's net shift is
			// -scroll * (rowWidth >> 3) / 256, so near rows slide more than far ones. With scroll
			// 64 and rowWidth 2200 the shift here is -5, and on screen -69.
			int shift = (256 - (rowWidth >> 3)) * (scrollOffset >> 8) >> 8;
			// The road spans rowWidth >> 2 pixels centred on 88 plus the shifts: 550 pixels at the
			// near row and 58 at the far one.
			roadLeftX[row] = 88 - (rowWidth >> 3) + shift + curveShift;
			roadRightX[row] = roadLeftX[row] + (rowWidth >> 2);
			rowRoadWidths[row] = rowWidth;
			rowScales[row] = rowWidth;
			curveOffsets[row] = (short)(slopeSum >> 12);
			// Narrow segments pull both edges in by a quarter of the band, halving it.
			if ((segmentFlags[target >> 8 & 0x1ff] & 0x400000) != 0)
			{
				roadLeftX[row] += rowWidth >> 4;
				roadRightX[row] -= rowWidth >> 4;
				rowRoadWidths[row] = rowWidth >> 1;
			}
			// step grows by rowSpacingGrowth each row, so the distance between rows grows with height,
			// giving perspective.
			target += step >> 2;
			step += rowSpacingGrowth;
			rowWidth -= roadScale;
		}
		if (!levelsReady)
		{
			for (int i = 0; i < 124; i++)
				sliceLevels[i] = (byte)depthBand(segmentDepths[i] - trackPos);
			levelsReady = true;
		}
	}
	
	/**
	 * Tells whether road-unit x on the given segment lies past a blocked edge, and sets
	 * hitLeftWall or hitRightWall for hard walls.
	 */
	private static final boolean isEdgeBlocked(int x, int segment)
	{
		int flags = segmentFlags[segment & 0x1ff];
		// Columns are 128 road units wide, so -256..255 maps to 0..3; x -300 gives -3 + 2 = -1,
		// left of the road. Narrow segments allow only columns 1..2.
		int column = (x >> 7) + 2;
		int left = 0;
		int right = 3;
		if ((flags & 0x400000) != 0)
		{
			left++;
			right--;
		}
		if (column < left)
		{
			// Hard walls set hitLeftWall or hitRightWall, which snap the car back. viewMode 1 adds extra walls, and
			// the remaining masks block without a snap.
			if ((flags & 0x4000002) != 0)
			{
				hitLeftWall = true;
				return true;
			}
			if (viewMode == 1 && (flags & 0x14) != 0)
			{
				hitLeftWall = true;
				return true;
			}
			if ((flags & 0x1020550) != 0)
				return true;
		}
		if (column > right)
		{
			if ((flags & 0x4000002) != 0)
			{
				hitRightWall = true;
				return true;
			}
			if (viewMode == 1 && (flags & 0x28) != 0)
			{
				hitRightWall = true;
				return true;
			}
			if ((flags & 0x2020aa0) != 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Speed cap out of 256 for an edge at road-unit x: 128 off the road, 192 on a 64-unit shoulder
	 * where flag 4 (left) or flag 8 (right) is set, else 256.
	 */
	private static final int edgeLimit(int flags, int x)
	{
		return (x <= -256 || x >= 256) ? 128 : ((flags & 4) != 0 && x > -256 && x < -192 ? 192 : (flags & 8) != 0 && x < 256 && x > 192 ? 192 : 256);
	}
	
	/**
	 * Draws value as exactly the given number of digits, most significant first, stepping by the
	 * width of digit sprite 0.
	 */
	private static void drawNumber(int startX, int startY, int value, int digits, short[] digitSprites, Graphics g)
	{
		int width = Resources.spriteInfo(digitSprites[0], 0);
		// digits becomes the index of the top power of ten.
		--digits;
		// Every position is drawn, so leading zeros appear. value must fit in the given digits or
		// digitSprites is indexed past its digit sprites.
		while (digits >= 0)
		{
			int divisor = powersOfTen[digits];
			int digit = value / divisor;
			value -= digit * divisor;
			Resources.drawSprite(startX, startY, digitSprites[digit], g);
			startX += width;
			--digits;
		}
	}
	
	/**
	 * Draws the screen for the current mode, then the dialog over it.
	 */
	public final void render(Graphics g)
	{
		switch (mode)
		{
			case 1:
				drawTrack(g);
				break;
			case 2:
				drawGarage(g);
				break;
			case 3:
				drawCarSelect(g);
				break;
			case 4:
				drawOpponents(g);
				break;
			case 5:
				drawResults(g);
				break;
			case 6:
				drawPartIntro(g);
				break;
			case 7:
				drawChampion(g);
				break;
			case 8:
				drawCareerMap(g);
				break;
			default:
				g.setClip(0, 0, 176, 220);
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				break;
		}
		// Mode 1 draws the menu only while messageTimer runs; other non-zero modes draw it whenever
		// dialogState is set.
		if (mode != 1 && mode != 0 && dialogState != 0 || mode == 1 && messageTimer > 0)
			drawMenu(1, g);
	}

   /**
    * Draws the race: sky and skyline, then the road rows far to near with their scenery, cars and
    * particles interleaved by depth, then the player car, the HUD, warnings and the score.
    */
   private static final void drawTrack(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);
      // Cars and particles are drawn from sorted lists in bands, so each frame restarts both from
      // the front.
      TrackRenderer.resetParticleDrawIndex();
      TrackRenderer.resetDrawIndex();
      TrackRenderer.drawStarfield(graphics);
      graphics.setColor(0);
      // Ground fills from the horizon, or from the far row when a hill lifts it higher.
      int clipBottom = horizon;
      if(rowScreenY[0] < clipBottom) {
         clipBottom = rowScreenY[0];
      }

      graphics.fillRect(0, clipBottom, 176, 220 - clipBottom);
      // Nothing past the backdrop is drawn unless the first segment is still ahead of trackPos.
      if(segmentDepths[0] - trackPos > 0) {
         int firstFlags = segmentFlags[segmentDepths[0] >> 8 & 511];
         boolean darkenSides = false;
         // darkenSides applies only to the first visible row; it is cleared after each visible
         // row.
         if((firstFlags & 67108864) != 0 || (firstFlags & 2) != 0 && (levelIndex < 4 || levelIndex >= 8)) {
            darkenSides = true;
         }

         // skyline tiles above the horizon
         graphics.setClip(0, 0, 176, clipBottom);
         // Enough tiles for the screen width plus two, started half the run left of centre and
         // offset by skylineOffset.
         int skylineCount = 176 / skylineStep + 2;
         int skylineX = 88 + (skylineOffset >> 8) - skylineStep * (skylineCount + 1 >> 1);

         for(int tile = 0; tile < skylineCount + 2; ++tile) {
            Resources.drawSprite(skylineX, horizon, themeIds[themeIndex], graphics);
            skylineX += skylineStep;
         }

         graphics.setClip(0, 0, 176, 220);
         // Band limits: cars between the previous row's depth and this row's are drawn with this
         // row, beginning at VIEW_DEPTH.
         int prevDepth = VIEW_DEPTH;
         int prevSegment = -1;
         boolean tunnelOpen = false;
         int lastRowY = -1;
         // Lines link to nothing from the previous frame.
         lampPoints[1] = -1;
         lampPoints[3] = -1;
         edgeBuffer[1] = -1;
         edgeBuffer[3] = -1;
         edgeBuffer[5] = -1;
         edgeBuffer[7] = -1;
         prevBarCorners[1] = -1000;
         prevBarCorners[3] = -1000;
         prevBarCorners[5] = -1000;
         prevBarCorners[7] = -1000;

         for(int seg = 0; seg < 124; ++seg) {
            int left = roadLeftX[seg] - (scrollOffset >> 8);
            int right = roadRightX[seg] - (scrollOffset >> 8);
            int depth = segmentDepths[seg] - trackPos;
            // Bits 8..16 of the depth give the segment id, 0..511, used to index segmentFlags and the
            // other per-segment tables.
            int segId = segmentDepths[seg] >> 8 & 511;
            // Rows whose left edge is not left of the right edge draw nothing.
            if(left < right) {
               int scale = rowScales[seg];
               short y = rowScreenY[seg];
               byte frame = sliceLevels[seg];
               // center is the middle of the road band drawn below, which is rowRoadWidths[seg] >> 2
               // wide.
               int center = left + (rowRoadWidths[seg] >> 3);
               int shade;
               // Shade 16 at the far row, rising to full 64 from row 96, darkens distant rows.
               if((shade = seg + 32 >> 1) > 64) {
                  shade = 64;
               }

               int flags = segmentFlags[segId];

               // scale divided by successive powers of two, at least 1
               for(int step = 0; step < 10; ++step) {
                  scaleShifts[step] = scale >> step;
                  if(scaleShifts[step] < 1) {
                     scaleShifts[step] = 1;
                  }
               }

               // Ground and road fill only when this row is lower on screen than any drawn so far;
               // rows behind a crest are skipped.
               if(lastRowY < y) {
                  lastRowY = y;
                  // Flag 1 fills a full-width ground line whose shade alternates every four
                  // segments.
                  if((flags & 1) != 0) {
                     if((accentFlags[segId] & 1) != 0) {
                        graphics.setColor(shadeColor(shade, 1579032));
                     } else {
                        graphics.setColor(shadeColor(shade, 2631720));
                     }

                     graphics.fillRect(0, y, 176, 1);
                  }

                  // Colour by segment flags: lamp segments use stripeColors, plain road alternates
                  // every two segments, and flag 2 uses the level group's palette.
                  if((flags & 64) != 0 || (flags & 128) != 0) {
                     graphics.setColor(shadeColor(shade, stripeColors[segId & 15]));
                  } else if((flags & 2) == 0) {
                     if(viewMode != 1) {
                        if((segId & 3) < 2) {
                           graphics.setColor(shadeColor(shade, 3158064));
                        } else {
                           graphics.setColor(shadeColor(shade, 2631720));
                        }
                     } else if((segId & 3) < 2) {
                        graphics.setColor(shadeColor(shade, 3158016));
                     } else {
                        graphics.setColor(shadeColor(shade, 2631680));
                     }
                  } else {
                     int[] palette;
                     if(levelIndex < 4) {
                        palette = paletteEarly;
                     } else if(levelIndex < 8) {
                        palette = paletteMid;
                     } else {
                        palette = paletteLate;
                     }

                     graphics.setColor(shadeColor(shade, palette[segId & 15]));
                  }

                  graphics.fillRect(left, y, rowRoadWidths[seg] >> 2, 1);
                  if((flags & 8388608) != 0) {
                     // checkered line across the road
                     graphics.setColor(shadeColor(shade, 16777215));
                     graphics.fillRect(left, y, right - left, 1);
                     // Stripe
                     // positions are kept in 8.8 fixed point, and so is the x step below, so cell
                     // starts stay spread over the full width even when right - left is not a
                     // multiple of ten.
                     int stripeY = y - scaleShifts[4] << 8;

                     // Two rows of ten cells alternate, the second row shifted by one cell.
                     for(int row = 0; row < 2; ++row) {
                        int stripeX = left << 8;

                        for(int col = 0; col < 10; ++col) {
                           if(row == 0 && (col & 1) == 0 || row == 1 && (col & 1) == 1) {
                              graphics.setColor(shadeColor(shade, 16777215));
                           } else {
                              graphics.setColor(0);
                           }

                           graphics.fillRect(stripeX >> 8, stripeY >> 8, (right - left) / 10, scaleShifts[6] / 2);
                           stripeX += (right - left << 8) / 10;
                        }

                        stripeY += scale << 1;
                     }
                  }

                  if((flags & 4096) == 0 && viewMode != 1) {
                     graphics.setColor(shadeColor(shade, 16777215));
                     int markWidth;
                     if((markWidth = scale >> 8) <= 0) {
                        markWidth = 1;
                     }

                     graphics.fillRect(center - (scale >> 9), y, markWidth, 1);
                  }

                  if(viewMode != 1) {
                     if((flags & 4) != 0) {
                        graphics.setColor(shadeColor(shade, 5263440));
                        graphics.fillRect(left, y, scale >> 5, 1);
                     }

                     if((flags & 8) != 0) {
                        graphics.setColor(shadeColor(shade, 5263440));
                        graphics.fillRect(right - (scale >> 5), y, scale >> 5, 1);
                     }
                  }
               }

               if(viewMode == 1) {
                  if(left > 0 && (flags & 4) != 0 && seg + 1 < 124) {
                     int nextLeft = roadLeftX[seg + 1] - (scrollOffset >> 8);
                     if(left < nextLeft) {
                        graphics.setColor(shadeColor(shade, 4206592));
                        graphics.fillRect(left, y, nextLeft - left, 220 - y);
                     }
                  }

                  if(right < 176 && (flags & 8) != 0 && seg + 1 < 124) {
                     int nextRight = roadRightX[seg + 1] - (scrollOffset >> 8);
                     if(right > nextRight) {
                        graphics.setColor(shadeColor(shade, 4206592));
                        graphics.fillRect(nextRight, y, right - nextRight, 220 - y);
                     }
                  }
               }

               if(segId != prevSegment) {
                  byte decor = obstacleState[segId];
                  if(decor != -1) {
                     int decorX = (scale * obstacleX[segId] >> 11) + center;
                     if(decorSprites[decor] == null) {
                        switch(decor) {
                        case 0:
                           graphics.setColor(0);
                           graphics.fillRect(decorX - scaleShifts[7], y, scaleShifts[6], 1);
                           break;
                        case 1:
                           graphics.setColor(16723984);
                           graphics.fillRect(decorX - scaleShifts[7], y - scaleShifts[6], scaleShifts[7], scaleShifts[6]);
                           break;
                        default:
                           break;
                        }
                     } else {
                        short decorSprite;
                        if((decorSprite = decorSprites[decor][frame]) >= 0) {
                           Resources.drawSprite(decorX, y, decorSprite, graphics);
                        }
                     }
                  }
               }

               if(left > 0) {
                  if((flags & 536870912) != 0 && (segId & 15) == 9 && prevSegment != segId) {
                     drawTripleBar(left - scaleShifts[4], y - scaleShifts[4], scaleShifts[1], scaleShifts[4] / 3, shade, frame, graphics);
                  }

                  if((flags & 262144) != 0 && (segId & 7) == 5 && prevSegment != segId) {
                     int letterRow;
                     if((letterRow = segmentRandomBits[segId] & 3) > 2) {
                        letterRow = 2;
                     }

                     Resources.drawSprite(left - scaleShifts[5], y, letterIds[letterRow * 7 + frame], graphics);
                  }

                  if(viewMode == 1) {
                     if((flags & 16) != 0) {
                        graphics.setColor(frameColors[frame]);
                        fillSegmentBand(graphics, seg, 1, 2, 4, 6, 16, 0);
                        if((segId & 3) == 0 && prevSegment != segId) {
                           Resources.drawSprite(left - (scale >> 6) - (scale >> 6 + (segmentRandomBits[segId] & 3)), y, leftEdgeSprites[frame], graphics);
                        }
                     }
                  } else {
                     if((flags & 134217728) != 0) {
                        graphics.setColor(0);
                        drawRoadSlice(graphics, seg, segId, frame, 3, 134217728, 0, 6);
                     }

                     if((flags & 16) != 0) {
                        graphics.setColor(0);
                        drawRoadSlice(graphics, seg, segId, frame, 5, 16, 0, 0);
                     }
                  }

                  if((flags & 2) != 0) {
                     drawSegment(0, seg, segId, left, right, flags, shade, darkenSides, graphics, 2);
                  }

                  if((flags & 67108864) != 0) {
                     graphics.setColor(shadeColor(shade, 5263440));
                     fillSegmentBand(graphics, seg, 3, 5, 6, 16, 67108864, 0);
                  }
               }

               if(right < 176) {
                  if((flags & 1073741824) != 0 && (segId & 15) == 9 && prevSegment != segId) {
                     drawTripleBar(right + scaleShifts[4], y - scaleShifts[4], scaleShifts[1], scaleShifts[4] / 3, shade, frame, graphics);
                  }

                  if((flags & 524288) != 0 && (segId & 7) == 5 && prevSegment != segId) {
                     int letterRow;
                     if((letterRow = 3 - (segmentRandomBits[segId] & 3)) > 2) {
                        letterRow = 2;
                     }

                     Resources.drawSprite(right + scaleShifts[5], y, letterIds[letterRow * 7 + frame], graphics);
                  }

                  if(viewMode == 1) {
                     if((flags & 32) != 0) {
                        graphics.setColor(frameColors[frame]);
                        fillSegmentBand(graphics, seg, 1, 2, 4, 6, 32, 1);
                        if((segId & 3) == 0 && prevSegment != segId) {
                           Resources.drawSprite(right + (scale >> 6) + (scale >> 6 + (segmentRandomBits[segId] & 3)), y, rightEdgeSprites[frame], graphics);
                        }
                     }
                  } else {
                     if((flags & 268435456) != 0) {
                        graphics.setColor(0);
                        drawRoadSlice(graphics, seg, segId, frame, 3, 268435456, 1, 9);
                     }

                     if((flags & 32) != 0) {
                        graphics.setColor(0);
                        drawRoadSlice(graphics, seg, segId, frame, 5, 32, 1, 3);
                     }
                  }

                  if((flags & 2) != 0) {
                     drawSegment(1, seg, segId, left, right, flags, shade, darkenSides, graphics, 2);
                  }

                  if((flags & 67108864) != 0) {
                     graphics.setColor(shadeColor(shade, 5263440));
                     fillSegmentBand(graphics, seg, 3, 5, 6, 16, 67108864, 1);
                  }
               }

               if((flags & 2) != 0) {
                  drawSegment(2, seg, segId, left, right, flags, shade, darkenSides, graphics, 2);
               }

               if((flags & 128) != 0 && (segId & 15) == 0 && prevSegment != segId) {
                  drawLampPost(left, right, 128, shade, y, graphics);
               }

               if((flags & 64) != 0 && (segId & 15) == 0 && prevSegment != segId) {
                  drawLampPost(left, right, 64, shade, y, graphics);
               }

               if((flags & 512) != 0 && prevSegment != segId) {
                  drawLetterPost(left, right, 512, shade, y, frame, graphics);
               }

               if((flags & 256) != 0 && prevSegment != segId) {
                  drawLetterPost(left, right, 256, shade, y, frame, graphics);
               }

               if((flags & 131072) != 0) {
                  // posts every fifth segment, linked by lines to the previous pair
                  boolean linkBars = false;
                  int prevMode;
                  // phase repeats every 50 depth units. On multiples of 5, barIndex 0 opens a
                  // tunnel band, and 1..9 draw a pair of posts whose height is postHeights[barIndex
                  // - 1] scaled by scaleShifts[2].
                  if((prevMode = (segmentDepths[seg] >> 8) % 50) % 5 == 0) {
                     int barIndex = prevMode / 5;
                     graphics.setColor(shadeColor(shade, 8392736));
                     if(barIndex == 0) {
                        tunnelOpen = true;
                        fillSegmentBand(graphics, seg, 1, 2, 7, 16, 131072, 0);
                        fillSegmentBand(graphics, seg, 1, 2, 7, 16, 131072, 1);
                     } else if(prevSegment != segId) {
                        int postWidth = scaleShifts[8];
                        int postHeight = postHeights[barIndex - 1] * scaleShifts[2] >> 8;
                        graphics.fillRect(left - postWidth, y - postHeight, postWidth, postHeight);
                        graphics.fillRect(right, y - postHeight, postWidth, postHeight);
                        barCorners[0] = left - (postWidth >> 1);
                        barCorners[1] = y - postHeight + postWidth;
                        barCorners[2] = right + (postWidth >> 1);
                        barCorners[3] = y - scaleShifts[8];
                        linkBars = true;
                     }
                  } else if(tunnelOpen) {
                     int postWidth = scaleShifts[7];
                     int gateHeight = scaleShifts[2];
                     graphics.setColor(shadeColor(shade, 8392736));
                     tunnelOpen = false;
                     fillSegmentBand(graphics, seg, 1, 2, 7, 16, 0, 0);
                     fillSegmentBand(graphics, seg, 1, 2, 7, 16, 0, 1);
                     int barHeight = scaleShifts[5];
                     int barY = y - gateHeight;
                     graphics.fillRect(left - postWidth, barY, (postWidth << 1) + (rowRoadWidths[seg] >> 2), barHeight);
                     barY += barHeight << 1;
                     graphics.fillRect(left - postWidth, barY, (postWidth << 1) + (rowRoadWidths[seg] >> 2), barHeight);
                     graphics.fillRect(left - postWidth, barY + (barHeight << 1), (postWidth << 1) + (rowRoadWidths[seg] >> 2), barHeight);
                     barCorners[0] = left - (postWidth >> 1);
                     barCorners[1] = y - gateHeight + postWidth;
                     barCorners[2] = right + (postWidth >> 1);
                     barCorners[3] = y - postWidth;
                     linkBars = true;
                  }

                  if(linkBars) {
                     if(prevBarCorners[1] > -1000) {
                        graphics.drawLine(barCorners[0], barCorners[1], prevBarCorners[0], prevBarCorners[1]);
                        graphics.drawLine(barCorners[2], barCorners[1], prevBarCorners[2], prevBarCorners[1]);
                        graphics.drawLine(barCorners[0], barCorners[3], prevBarCorners[0], prevBarCorners[3]);
                        graphics.drawLine(barCorners[2], barCorners[3], prevBarCorners[2], prevBarCorners[3]);
                     }

                     prevBarCorners[0] = barCorners[0];
                     prevBarCorners[1] = barCorners[1];
                     prevBarCorners[2] = barCorners[2];
                     prevBarCorners[3] = barCorners[3];
                  }
               }

               if((flags & 1024) != 0 && (segId & 3) == 1 && prevSegment != segId) {
                  int lampWidth = scaleShifts[9];
                  int lampHeight = scaleShifts[7];
                  if(viewMode == 1 && (segId & 15) == 1) {
                     lampHeight = scaleShifts[6] - scaleShifts[8];
                     lampWidth = scaleShifts[8];
                  }

                  if(viewMode == 1) {
                     graphics.setColor(shadeColor(shade, 8336896));
                  } else {
                     graphics.setColor(shadeColor(shade, 6316128));
                  }

                  if(seg < 123) {
                     graphics.fillRect(left - lampWidth, y - lampHeight, lampWidth, lampHeight);
                  }

                  int lampX = left - (lampWidth >> 1);
                  int lampY = y - scaleShifts[7];
                  if(lampPoints[1] >= 0) {
                     graphics.drawLine(lampX, lampY, lampPoints[0], lampPoints[1]);
                  }

                  lampPoints[0] = lampX;
                  lampPoints[1] = lampY;
               }

               if((flags & 2048) != 0 && (segId & 3) == 1 && prevSegment != segId) {
                  int lampWidth = scaleShifts[9];
                  int lampHeight = scaleShifts[7];
                  if(viewMode == 1 && (segId & 15) == 1) {
                     lampHeight = scaleShifts[6] - scaleShifts[8];
                     lampWidth = scaleShifts[8];
                  }

                  if(viewMode == 1) {
                     graphics.setColor(shadeColor(shade, 8336896));
                  } else {
                     graphics.setColor(shadeColor(shade, 6316128));
                  }

                  graphics.fillRect(right, y - lampHeight, lampWidth, lampHeight);
                  int lampX = right + (lampWidth >> 1);
                  int lampY = y - scaleShifts[7];
                  if(lampPoints[3] >= 0) {
                     graphics.drawLine(lampX, lampY, lampPoints[2], lampPoints[3]);
                  }

                  lampPoints[2] = lampX;
                  lampPoints[3] = lampY;
               }

               if((flags & 16777216) != 0 && (segId & 7) == 3 && prevSegment != segId) {
                  drawBarrier(left, right, 16777216, shade, y, graphics);
               }

               if((flags & 33554432) != 0 && (segId & 7) == 3 && prevSegment != segId) {
                  drawBarrier(left, right, 33554432, shade, y, graphics);
               }

               if((flags & 67108864) != 0) {
                  if(darkenSides) {
                     int wallHeight = rowScales[seg] * 3 >> 5;
                     graphics.setColor(0);
                     graphics.fillRect(left, y - wallHeight, right - left, wallHeight);
                  }

                  graphics.setColor(shadeColor(shade, 6316128));
                  if(fillFullWidthBand(graphics, seg, 7, 3, 5, 67108864) && seg < 123) {
                     // sign board with five groups of yellow bars
                     int boardHeight = scaleShifts[6];
                     int boardWidth = scaleShifts[1];
                     int boardX = center + ((scrollPos >> 8) * scaleShifts[0] >> 8);
                     // The board sits on top of the wall, whose height scaleShifts[0] * 3 >> 5
                     // matches wallHeight above.
                     int boardY = y - (scaleShifts[0] * 3 >> 5) - boardHeight;
                     graphics.setColor(shadeColor(shade, 3158064));
                     graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
                     graphics.setColor(16776960);
                     int letterWidth = scaleShifts[7];
                     int letterHeight = boardHeight - scaleShifts[7];
                     int gap = scaleShifts[7];
                     int letterY = boardY + scaleShifts[8];
                     int letterX = boardX + (gap << 1);

                     // Each group is bars of width w, w, 2w, w, w with one gap after each and two
                     // more before the next. A group therefore advances 6w + 7 gaps, which is 13 *
                     // scaleShifts[7] here.
                     for(int group = 0; group < 5; ++group) {
                        graphics.fillRect(letterX, letterY, letterWidth, letterHeight);
                        letterX += letterWidth + gap;
                        graphics.fillRect(letterX, letterY, letterWidth, letterHeight);
                        letterX += letterWidth + gap;
                        graphics.fillRect(letterX, letterY, letterWidth << 1, letterHeight);
                        letterX += (letterWidth << 1) + gap;
                        graphics.fillRect(letterX, letterY, letterWidth, letterHeight);
                        letterX += letterWidth + gap;
                        graphics.fillRect(letterX, letterY, letterWidth, letterHeight);
                        letterX += letterWidth + gap;
                        letterX += gap << 1;
                     }
                  }
               }

               drawSlots(graphics, scaleShifts[0], center, y, curveOffsets[seg], prevDepth, depth);
               drawParticles(graphics, scaleShifts[0], center, y, prevDepth, depth, frame);
               darkenSides = false;
            }

            // drawPlayerCar runs after segment 122, so it paints over what segments 0..122 drew and
            // under segment 123.
            if(seg == 122) {
               drawPlayerCar(graphics);
            }

            prevSegment = segId;
            prevDepth = depth;
         }

         TrackRenderer.drawRaceHud(graphics);
         // turn warning arrow for the curve ahead
         if(bannerTimer <= 0 && (finishSegment < 0 || trackPos >> 8 < finishSegment)) {
            // A segment id further ahead than the first drawn row. The & 511 keeps it inside the
            // 512-entry table.
            int aheadIndex = trackPos + 11224 + 5612 >> 8;
            int curve;
            if((curve = segmentCurves[aheadIndex & 511]) < -2000 || curve > 2000) {
               int arrowSprite;
               if(curve < -4000) {
                  arrowSprite = 853;
               } else if(curve < -2000) {
                  arrowSprite = 852;
               } else if(curve > 4000) {
                  arrowSprite = 859;
               } else {
                  arrowSprite = 858;
               }

               Resources.drawSprite(88, 55, arrowSprite, graphics);
            }
         }

         if(bannerTimer > 0) {
            int bannerIndex = bannerTimer / 501;
            drawCenteredSprite(88, 110, bannerSprites[bannerIndex], graphics);
         }

         drawScoreBoard(graphics);
         drawLabelPair(graphics, true, -1, -1);
      }
   }

   private static void drawCenteredSprite(int x, int y, int spriteId, Graphics graphics) {
      int width = Resources.spriteInfo(spriteId, 0);
      int height = Resources.spriteInfo(spriteId, 1);
      Resources.drawSprite(x - (width >> 1) + Resources.spriteInfo(spriteId, 2), y - (height >> 1) + Resources.spriteInfo(spriteId, 3), spriteId, graphics);
   }

   // scales each RGB channel by shade / 64
   private static final int shadeColor(int shade, int color) {
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      red = red * shade >> 6;
      green = green * shade >> 6;
      blue = blue * shade >> 6;
      return red << 16 | green << 8 | blue;
   }

   /**
    * The result is distance / 1603, capped at 6: 3206 gives 2, and anything from 9618 up gives 6.
    * Java division truncates, so -1..-1602 gives 0.
    */
   private static final int depthBand(int distance) {
      int level;
      if((level = distance / 1603) > 6) {
         level = 6;
      }

      return level;
   }

   private static final void drawBarrier(int left, int right, int mask, int shade, int y, Graphics graphics) {
      int postWidth = scaleShifts[9];
      int postHeight = scaleShifts[3] - scaleShifts[6];
      int beamWidth = scaleShifts[6];
      int beamHeight = scaleShifts[9];
      graphics.setColor(shadeColor(shade, 7368816));
      if((mask & 16777216) != 0) {
         graphics.fillRect(left - postWidth, y - postHeight, postWidth, postHeight);
         graphics.fillRect(left - (postWidth >> 1) - (beamWidth >> 1), y - postHeight + beamHeight, beamWidth, beamHeight);
         int lineX = left - (postWidth >> 1) - (beamWidth >> 1) + beamHeight;
         int lineY = y - postHeight + beamHeight;
         if(edgeBuffer[1] >= 0) {
            graphics.drawLine(lineX, lineY, edgeBuffer[0], edgeBuffer[1]);
         }

         edgeBuffer[0] = lineX;
         edgeBuffer[1] = lineY;
         int otherX = left - (postWidth >> 1) + (beamWidth >> 1) - beamHeight;
         if(edgeBuffer[3] >= 0) {
            graphics.drawLine(otherX, lineY, edgeBuffer[2], edgeBuffer[3]);
         }

         edgeBuffer[2] = otherX;
         edgeBuffer[3] = lineY;
      } else {
         graphics.fillRect(right, y - postHeight, postWidth, postHeight);
         graphics.fillRect(right + (postWidth >> 1) - (beamWidth >> 1), y - postHeight + beamHeight, beamWidth, beamHeight);
         int lineX = right + (postWidth >> 1) - (beamWidth >> 1) + beamHeight;
         int lineY = y - postHeight + beamHeight;
         if(edgeBuffer[5] >= 0) {
            graphics.drawLine(lineX, lineY, edgeBuffer[4], edgeBuffer[5]);
         }

         edgeBuffer[4] = lineX;
         edgeBuffer[5] = lineY;
         int otherX = right + (postWidth >> 1) + (beamWidth >> 1) - beamHeight;
         if(edgeBuffer[7] >= 0) {
            graphics.drawLine(otherX, lineY, edgeBuffer[6], edgeBuffer[7]);
         }

         edgeBuffer[6] = otherX;
         edgeBuffer[7] = lineY;
      }
   }

    private static final void drawLampPost(int left, int right, int mask, int shade, int y, Graphics g) {
        int postWidth   = scaleShifts[8];
        int postHeight  = scaleShifts[3] - scaleShifts[5];
        int lampWidth   = scaleShifts[5];
        int lampHeight  = scaleShifts[8];
        int indicatorW  = scaleShifts[6];
        int indicatorH  = scaleShifts[8];

        g.setColor(shadeColor(shade, 7368816));
        if((mask & 0x40) != 0) {
            int px = left - scaleShifts[8];
            g.fillRect(px - postWidth, y - postHeight, postWidth, postHeight);
            g.fillRect(px - (postWidth >> 1) - (lampWidth >> 1), y - postHeight - (lampHeight >> 1), lampWidth, lampHeight);

            g.setColor(0xffffff);
            g.fillRect(px - (postWidth >> 1) - (lampWidth >> 2) - (indicatorW >> 1) - (indicatorW >> 2), y - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
            g.fillRect(px - (postWidth >> 1) + (lampWidth >> 2) - (indicatorW >> 1) + (indicatorW >> 2), y - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
        } else {
            int px = right + scaleShifts[8];
            g.fillRect(px, y - postHeight, postWidth, postHeight);
            g.fillRect(px + (postWidth >> 1) - (lampWidth >> 1), y - postHeight - (lampHeight >> 1), lampWidth, lampHeight);

            g.setColor(0xffffff);
            g.fillRect(px + (postWidth >> 1) - (lampWidth >> 2) - (indicatorW >> 1) - (indicatorW >> 2), y - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
            g.fillRect(px + (postWidth >> 1) + (lampWidth >> 2) - (indicatorW >> 1) + (indicatorW >> 2), y - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
        }
    }

    /**
     * Bit 0x100 of mask draws the left-hand variant and returns early, so only the right-hand
     * variant draws the three numbers.
     */
    private static final void drawLetterPost(int left, int right, int mask, int shade, int y, int frame, Graphics g) {
        int postWidth  = scaleShifts[8];
        int postHeight = scaleShifts[3] - scaleShifts[5];
        int indicatorW = scaleShifts[4];
        int indicatorH = scaleShifts[8];
        int lampWidth  = scaleShifts[7];
        int lampHeight = scaleShifts[5];

        g.setColor(shadeColor(shade, 7368816));
        if((mask & 0x100) != 0) {
            g.fillRect(left - postWidth, y - postHeight, postWidth, postHeight);
            g.fillRect(left - postWidth, y - postHeight, indicatorW, indicatorH);

            g.setColor(shadeColor(shade, 2105376));
            g.fillRect(left - postWidth + indicatorW - lampWidth - (lampWidth >> 2), y - postHeight - (lampHeight >> 1), lampWidth, lampHeight);
            return;
        }

        g.fillRect(right, y - postHeight, postWidth, postHeight);
        g.fillRect(right + postWidth - indicatorW, y - postHeight, indicatorW, indicatorH);
        g.setColor(shadeColor(shade, 2105376));
        int lampX = right + postWidth - indicatorW + (lampWidth >> 2);
        g.fillRect(lampX, y - postHeight - (lampHeight >> 1), lampWidth, lampHeight);

        // y position kept in quarter units while stepping down the three rows
        int lampY = ((y - postHeight - (lampHeight >> 1)) << 2) + lampHeight;
        int textX  = lampX + (lampWidth >> 1);
        for(int i = 0; i < 3; i++) {
            // letterIds holds rows of 7 entries and frame picks the column. Negative entries
            // are skipped.
            short v = letterIds[i * 7 + frame];
            if(v >= 0)
                Resources.drawSprite(textX, lampY >> 2, v, g);
            lampY += lampHeight;
        }
    }

    private static final void drawSegment(int side, int segIdx, int segId, int left, int right,
                                     int flags, int shade, boolean withShadow, Graphics g, int mask) {
    final int y = rowScreenY[segIdx];
    int roadWidthShift = 2;
    // On narrow segments (bit 0x400000) the band across the road uses width shift 3, not 2.
    if((flags & 0x400000) != 0) roadWidthShift = 3;

        // The shadow height is rowScales times 3/32 for levels below 4 and times 1/8 from level 8
        // up. With rowScales 64 that gives 6 or 8 pixels. Levels 4 to 7 get no shadow.
        if(withShadow && (levelIndex < 4 || levelIndex >= 8)) {
            int num = 3, shift = 5;
            if(levelIndex >= 8) { num = 1; shift = 3; }
            int shadowHeight = (rowScales[segIdx] * num) >> shift;
            g.setColor(0);
            g.fillRect(left, y - shadowHeight, right - left, shadowHeight);
        }

        // The low 4 bits of segId index the palette, so each colour table needs at least 16
        // entries.
        int[] colors = (levelIndex < 4) ? blueGreenStripeColors : ((levelIndex < 8) ? blueRedStripeColors : blueTealStripeColors);
        g.setColor(shadeColor(shade, colors[segId & 15]));

        if(side == 0) {
            if(levelIndex < 4) {
                fillSegmentBand(g, segIdx, 3, 5, 6, 16, mask, 0);
            } else if(levelIndex < 8){
                fillSegmentBand(g, segIdx, 1, 5, 6, 16, mask, 0);
                if((segId & 15) == 11) {
                    int markHeight = scaleShifts[1] - scaleShifts[4];
                    // scaleShifts values here are in sixteenths of a pixel. The x is shifted up by
                    // 4, offset, then shifted back.
                    int sx = ((left << 4) - scaleShifts[2]) >> 4;
                    int sw = ((scaleShifts[2] + scaleShifts[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - markHeight) >> 4;
                    int sh = (markHeight >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            } else {
                fillSegmentBand(g, segIdx, 1, 3, 6, 16, mask, 0);

                if((segId & 15) == 11) {
                    int markHeight = (scaleShifts[0] << 1) - scaleShifts[5];
                    int sx = ((left << 4) - scaleShifts[2]) >> 4;
                    int sw = ((scaleShifts[2] + scaleShifts[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - markHeight) >> 4;
                    int sh = (markHeight >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        } else if(side == 1) {
            if(levelIndex < 4) {
                fillSegmentBand(g, segIdx, 3, 5, 6, 16, mask, 1);
            } else if(levelIndex < 8){
                fillSegmentBand(g, segIdx, 1, 5, 6, 16, mask, 1);

                if((segId & 15) == 11) {
                    int markHeight = scaleShifts[1] - scaleShifts[4];
                    int sx = ((right << 4) - scaleShifts[5]) >> 4;
                    int sw = ((scaleShifts[2] + scaleShifts[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - markHeight) >> 4;
                    int sh = (markHeight >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            } else {
                fillSegmentBand(g, segIdx, 1, 3, 6, 16, mask, 1);

                if((segId & 15) == 11) {
                    int markHeight = (scaleShifts[0] << 1) - scaleShifts[5];
                    int sx = ((right << 4) - scaleShifts[5]) >> 4;
                    int sw = ((scaleShifts[2] + scaleShifts[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - markHeight) >> 4;
                    int sh = (markHeight >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        } else {
            if(levelIndex < 4) {
                drawRoadEdge(g, segIdx, 6, roadWidthShift, 3, 5, 16, mask);

                if((segId & 15) == 11) {
                    int tx = ((left + (rowRoadWidths[segIdx] >> 3)) << 4) - scaleShifts[0];
                    tx >>= 4;
                    // This works in eighths of a pixel: three times scaleShifts[2] up, then
                    // scaleShifts[3] back down.
                    int y2 = (y << 3) - (scaleShifts[2] * 3) + scaleShifts[3];
                    y2 >>= 3;
                    g.setColor(0xffffff);
                    g.fillRect(tx, y2, scaleShifts[3], scaleShifts[7]);
                }
            } else if(levelIndex < 8) {
                // nothing is drawn in this range
            } else {
                drawRoadEdge(g, segIdx, 6, roadWidthShift, 1, 3, 16, mask);
            }
        }
    }

    /**
     * The band height is rowScales*heightScale >> heightShift and its width is rowScales >> widthShift. With rowScales 64
     * and arguments 3, 5, 6, that gives h 6 and w 1.
     */
    private static final void fillSegmentBand(Graphics g, int segIdx, int heightScale, int heightShift, int widthShift, int gapShift, int mask, int side) {
        final int y = rowScreenY[segIdx];
        int h = (rowScales[segIdx] * heightScale) >> heightShift;
        int w = rowScales[segIdx] >> widthShift;
        int qy = y - h;
        int qx = -(scrollOffset >> 8);
        // side picks the anchor: 0 is left of roadLeftX, 1 is right of roadRightX, 2 is near
        // roadLeftX. Any other value leaves qx at the scroll shift only.
        switch(side) {
        case 0:
            qx += roadLeftX[segIdx] - (rowScales[segIdx] >> gapShift) - w;
            break;
        case 1:
            qx += roadRightX[segIdx] + (rowScales[segIdx] >> gapShift);
            break;
        case 2:
            qx += roadLeftX[segIdx] + (rowScales[segIdx] >> 3) - (rowScales[segIdx] >> 7);
            break;
        default:
            break;
        }
        // join the band to the next segment when that one belongs to the same group
        if(segIdx + 1 < 124 && (segmentFlags[(segmentDepths[segIdx + 1] >> 8) & 511] & mask) != 0) {
            int ny = rowScreenY[segIdx + 1] - ((rowScales[segIdx + 1] * heightScale) >> heightShift);
            int nx = -(scrollOffset >> 8);

            switch(side) {
            case 0:
                nx += roadLeftX[segIdx + 1] - (rowScales[segIdx + 1] >> gapShift) - (rowScales[segIdx + 1] >> widthShift);
                break;
            case 1:
                nx += roadRightX[segIdx + 1] + (rowScales[segIdx + 1] >> gapShift);
                break;
            case 2:
                nx += roadLeftX[segIdx + 1] + (rowScales[segIdx + 1] >> 3) - (rowScales[segIdx + 1] >> 7);
                break;
            default:
                break;
            }

            if(qy < ny) {
                g.fillRect(qx, qy, w, ny - qy);
            }

            if(qx < nx) {
                g.fillRect(qx, qy, nx - qx, h);
            } else if((qx + w) > (nx + (rowScales[segIdx + 1] >> widthShift))) {
                g.fillRect(nx + (rowScales[segIdx + 1] >> widthShift), qy, (qx + w) - (nx + (rowScales[segIdx + 1] >> widthShift)), h);
            }
        } else {
            g.fillRect(qx, qy, w, h);
        }
    }

    private static final void drawRoadSlice(Graphics graphics, int segment, int segId, int frame, int shift, int mask, int side, int bitShift) {
        int size = rowScales[segment];
        int barWidth = 0;
        int barHeight = 0;
        short y = rowScreenY[segment];
        int kind;
        // kind is a 3-bit field of segmentKinds[segId] starting at bitShift, and it sets the bar
        // proportions. For size 1024, height by width is 96 by 64 for kind 0, 64 by 64 for kinds
        // 1, 2 and 4, 64 by 80 for kind 3, 128 by 80 for kind 5, and 128 by 64 for kinds 6 and 7.
        switch (kind = segmentKinds[segId] >> bitShift & 7) {
            case 0:
                barHeight = (size >> 3) - (size >> 5);
                barWidth = size >> 4;
                break;
            case 1:
            case 2:
                barHeight = size >> 4;
                barWidth = size >> 4;
                break;
            case 3:
                barHeight = size >> 4;
                barWidth = (size >> 4) + (size >> 6);
                break;
            case 4:
                barHeight = size >> 4;
                barWidth = size >> 4;
                break;
            case 5:
                barHeight = size >> 3;
                barWidth = (size >> 4) + (size >> 6);
                break;
            case 6:
            case 7:
                barHeight = size >> 3;
                barWidth = size >> 4;
                break;
            default:
                break;
        }
        int top = y - barHeight;
        int left = -(scrollOffset >> 8);
        // In side 0 the bar ends size >> shift before roadLeftX. In side 1 it starts size >>
        // shift after roadRightX. Any other side leaves the bar at the scroll position alone.
        switch (side) {
            case 0:
                left += roadLeftX[segment] - (size >> shift) - barWidth;
                break;
            case 1:
                left += roadRightX[segment] + (size >> shift);
                break;
            default:
                break;
        }
        // The slice counts as continued only when a following segment exists (index below 124) and
        // that segment's 9-bit field, bits 8 to 16 of segmentDepths, selects a segmentFlags entry that
        // shares a bit with mask. In that case only the parts of this bar that reach beyond the
        // next bar are filled, and no decorations are drawn.
        if (++segment < 124 && (mask & segmentFlags[segmentDepths[segment] >> 8 & 511]) != 0) {
            int nextSize = rowScales[segment];
            short nextY = rowScreenY[segment];
            int nextBarHeight = 0;
            int nextBarWidth = 0;
            // The next bar is sized with this slice's kind, not its own, so the two rectangles
            // differ only through size, y and offsets.
            switch (kind) {
                case 0:
                    nextBarHeight = (nextSize >> 3) - (nextSize >> 5);
                    nextBarWidth = nextSize >> 4;
                    break;
                case 1:
                case 2:
                    nextBarHeight = nextSize >> 4;
                    nextBarWidth = nextSize >> 4;
                    break;
                case 3:
                    nextBarHeight = nextSize >> 4;
                    nextBarWidth = (nextSize >> 4) + (nextSize >> 6);
                    break;
                case 4:
                    nextBarHeight = nextSize >> 4;
                    nextBarWidth = nextSize >> 4;
                    break;
                case 5:
                    nextBarHeight = nextSize >> 3;
                    nextBarWidth = (nextSize >> 4) + (nextSize >> 6);
                    break;
                case 6:
                case 7:
                    nextBarHeight = nextSize >> 3;
                    nextBarWidth = nextSize >> 4;
                    break;
                default:
                    break;
            }
            int nextTop = nextY - nextBarHeight;
            int nextLeft = -(scrollOffset >> 8);
            switch (side) {
                case 0:
                    nextLeft += roadLeftX[segment] - (nextSize >> shift) - nextBarWidth;
                    break;
                case 1:
                    nextLeft += roadRightX[segment] + (nextSize >> shift);
                    break;
                default:
                    break;
            }
            if (top < nextTop) {
                graphics.fillRect(left, top, barWidth, nextTop - top);
            }
            if (left < nextLeft) {
                graphics.fillRect(left, top, nextLeft - left, barHeight);
                return;
            }
            if (left + barWidth > nextLeft + nextBarWidth) {
                graphics.fillRect(nextLeft + nextBarWidth, top, left + barWidth - (nextLeft + nextBarWidth), barHeight);
                return;
            }
        } else {
            graphics.fillRect(left, top, barWidth, barHeight);
            int levelGroup = levelIndex >> 2;
            if (segment < 124) {
                // segmentRandomBits[segId] is read from the low bit upward, and each kind uses its own
                // layout. Kind 0 reads six bits (two leg variants, a body variant, a center flag,
                // a far flag and a far variant). Kinds 1 and 2 read three, kind 3 reads
                // twenty-one, kind 4 eleven, kind 5 twenty-seven, and kinds 6 and 7 twenty-one. A
                // clear flag bit means the item is drawn.
                int bits = segmentRandomBits[segId];
                int px = left << 4;
                int py = top << 4;
                switch (kind) {
                    case 0:
                        {
                int sprite = (bits & 1) + 4;
                bits >>= 1;
                int x0 = px + (size >> 2) + (size >> 5);
                int y0 = py + (size >> 2) + (size >> 5);
                if (legFrames != null && legFrames[levelGroup][sprite][frame] >= 0) {
                    Resources.drawSprite(x0 >> 4, y0 >> 4, legFrames[levelGroup][sprite][frame], graphics);
                } else {
                    drawTickPair(x0 >> 4, y0 >> 4, size, graphics);
                }
                int y1 = y0 + (size >> 1);
                sprite = (bits & 1) + 4;
                bits >>= 1;
                if (legFrames != null && legFrames[levelGroup][sprite][frame] >= 0) {
                    Resources.drawSprite(x0 >> 4, y1 >> 4, legFrames[levelGroup][sprite][frame], graphics);
                } else {
                    drawTickPair(x0 >> 4, y1 >> 4, size, graphics);
                }
                if (armFrames != null && armFrames[levelGroup][0][frame] >= 0) {
                    short armSprite = armFrames[levelGroup][0][frame];
                    int farX = px + (barWidth << 4) * 3 / 5;
                    Resources.drawSprite(farX >> 4, (py + (size >> 2) + (size >> 4)) >> 4, armSprite, graphics);
                    Resources.drawSprite(farX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, armSprite, graphics);
                    Resources.drawSprite(farX >> 4, (py + (barHeight << 3)) >> 4, armSprite, graphics);
                }
                int bodyX = px + (barWidth << 4) - (size >> 3);
                int bodyY = py + (size >> 2) + (size >> 5);
                if (bodyFrames != null && bodyFrames[levelGroup][3][frame] >= 0) {
                    Resources.drawSprite(bodyX >> 4, bodyY >> 4, bodyFrames[levelGroup][3][frame], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY >> 4, 3, size, graphics);
                }
                int bodyY2 = bodyY + (size >> 1);
                int sub = bits & 1;
                bits >>= 1;
                if (bodyFrames != null && bodyFrames[levelGroup][sub][frame] >= 0) {
                    Resources.drawSprite(bodyX >> 4, bodyY2 >> 4, bodyFrames[levelGroup][sub][frame], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY2 >> 4, sub, size, graphics);
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[levelGroup][frame] >= 0) {
                        Resources.drawSprite(centerX >> 4, py >> 4, centerSprites[levelGroup][frame], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int farItemX;
                    if (side == 0) {
                        // The far item goes just beyond the right edge in side 0 and just before
                        // the left edge in any other side.
                        farItemX = px + (barWidth << 4) + (barWidth >> 1);
                    } else {
                        farItemX = px - (barWidth >> 1);
                    }
                    int farY = py + (barHeight << 3);
                    if (farSprites != null && farSprites[levelGroup][bits & 1][frame] >= 0) {
                        Resources.drawSprite(farItemX >> 4, farY >> 4, farSprites[levelGroup][bits & 1][frame], graphics);
                    } else {
                        drawSignPost(farItemX >> 4, farY >> 4, size, graphics);
                    }
                }
                break;
                        }
                    case 1:
                    case 2:
                        {
                int sprite = (bits & 1) + 4;
                bits >>= 1;
                int x0 = px + (size >> 2) + (size >> 5);
                int y0 = py + (size >> 2) + (size >> 5);
                if (legFrames != null && legFrames[levelGroup][sprite][frame] >= 0) {
                    Resources.drawSprite(x0 >> 4, y0 >> 4, legFrames[levelGroup][sprite][frame], graphics);
                } else {
                    drawTickPair(x0 >> 4, y0 >> 4, size, graphics);
                }
                if (armFrames != null && armFrames[levelGroup][0][frame] >= 0) {
                    short armSprite = armFrames[levelGroup][0][frame];
                    int farX = px + (barWidth << 4) * 3 / 5;
                    Resources.drawSprite(farX >> 4, py + (size >> 2) + (size >> 4) >> 4, armSprite, graphics);
                    Resources.drawSprite(farX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, armSprite, graphics);
                }
                int sub = bits & 1;
                bits >>= 1;
                int bodyX = px + (barWidth << 4) - (size >> 3);
                int bodyY = py + (size >> 2) + (size >> 5);
                if (bodyFrames != null && bodyFrames[levelGroup][sub][frame] >= 0) {
                    Resources.drawSprite(bodyX >> 4, bodyY >> 4, bodyFrames[levelGroup][sub][frame], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY >> 4, sub, size, graphics);
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[levelGroup][frame] >= 0) {
                        Resources.drawSprite(centerX >> 4, py >> 4, centerSprites[levelGroup][frame], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                break;
                        }
                    case 3:
                        {
                int x0 = px + (size >> 2) + (size >> 5);
                int y0 = py + (size >> 2);
                for (int k = 0; k < 5; k++) {
                    int sub = bits & 3;
                    bits >>= 2;
                    if (legFrames != null && legFrames[levelGroup][sub][frame] >= 0) {
                        Resources.drawSprite(x0 >> 4, y0 >> 4, legFrames[levelGroup][sub][frame], graphics);
                    } else {
                        drawTickPair(x0 >> 4, y0 >> 4, size, graphics);
                    }
                    y0 += (size >> 3);
                }
                if (armFrames != null && armFrames[levelGroup][0][frame] >= 0) {
                    short armSprite = armFrames[levelGroup][0][frame];
                    int centerX = px + (barWidth << 3);
                    Resources.drawSprite(centerX >> 4, py + (size >> 2) + (size >> 4) >> 4, armSprite, graphics);
                    Resources.drawSprite(centerX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, armSprite, graphics);
                    Resources.drawSprite(centerX >> 4, (py + (barHeight << 3)) >> 4, armSprite, graphics);
                }
                int x1 = px + (barWidth << 4) - (size >> 2) - (size >> 5);
                int y1 = py + (size >> 2);
                for (int k2 = 0; k2 < 5; k2++) {
                    int sub = bits & 3;
                    bits >>= 2;
                    if (legFrames != null && legFrames[levelGroup][sub][frame] >= 0) {
                        Resources.drawSprite(x1 >> 4, y1 >> 4, legFrames[levelGroup][sub][frame], graphics);
                    } else {
                        drawTickPair(x1 >> 4, y1 >> 4, size, graphics);
                    }
                    y1 += (size >> 3);
                }
                int sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[levelGroup][frame] >= 0) {
                        Resources.drawSprite(centerX >> 4, py >> 4, centerSprites[levelGroup][frame], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                break;
                        }
                    case 4:
                        {
                int x0 = px + (size >> 2) + (size >> 5);
                int y0 = py + (size >> 2);
                for (int k = 0; k < 5; k++) {
                    int sub = bits & 3;
                    bits >>= 2;
                    if (legFrames != null && legFrames[levelGroup][sub][frame] >= 0) {
                        Resources.drawSprite(x0 >> 4, y0 >> 4, legFrames[levelGroup][sub][frame], graphics);
                    } else {
                        drawTickPair(x0 >> 4, y0 >> 4, size, graphics);
                    }
                    y0 += (size >> 3);
                }
                if (armFrames != null && armFrames[levelGroup][0][frame] >= 0) {
                    short armSprite = armFrames[levelGroup][0][frame];
                    int sideX = px + (barWidth << 4) - (barWidth >> 2);
                    Resources.drawSprite(sideX >> 4, py + (size >> 2) + (size >> 4) >> 4, armSprite, graphics);
                    Resources.drawSprite(sideX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, armSprite, graphics);
                    Resources.drawSprite(sideX >> 4, (py + (barHeight << 3)) >> 4, armSprite, graphics);
                }
                int sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[levelGroup][frame] >= 0) {
                        Resources.drawSprite(centerX >> 4, py >> 4, centerSprites[levelGroup][frame], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                break;
                        }
                    case 5:
                        {
                int x0 = px + (size >> 3);
                int y0 = py + (size >> 2) + (size >> 5);
                for (int k = 0; k < 5; k++) {
                    int sub = bits & 1;
                    bits >>= 1;
                    if (sub == 0) {
                        if (bodyFrames != null && bodyFrames[levelGroup][3][frame] >= 0) {
                            Resources.drawSprite(x0 >> 4, y0 >> 4, bodyFrames[levelGroup][3][frame], graphics);
                        } else {
                            drawMarker(x0 >> 4, y0 >> 4, 3, size, graphics);
                        }
                    }
                    y0 += (size >> 1) - (size >> 3);
                }
                int x1 = px + (barWidth << 4) - (size >> 3);
                int y1 = py + (size >> 2) + (size >> 5);
                for (int k2 = 0; k2 < 5; k2++) {
                    int sub = bits & 3;
                    int rest = bits >> 2;
                    if (sub < 3) {
                        if (bodyFrames != null && bodyFrames[levelGroup][sub][frame] >= 0) {
                            Resources.drawSprite(x1 >> 4, y1 >> 4, bodyFrames[levelGroup][sub][frame], graphics);
                        } else {
                            drawMarker(x1 >> 4, y1 >> 4, sub, size, graphics);
                        }
                    }
                    int secondSub = rest & 3;
                    bits = rest >> 2;
                    if (secondSub < 3) {
                        if (bodyFrames != null && bodyFrames[levelGroup][secondSub][frame] >= 0) {
                            Resources.drawSprite(x1 >> 4, y1 >> 4, bodyFrames[levelGroup][secondSub][frame], graphics);
                        } else {
                            drawMarker(x1 >> 4, y1 >> 4, secondSub, size, graphics);
                        }
                    }
                    y1 += (size >> 1) - (size >> 3);
                }
                int farBit = bits & 1;
                bits >>= 1;
                if (farBit == 0) {
                    int farX;
                    if (side == 0) {
                        farX = px + (barWidth << 4) + (barWidth >> 1);
                    } else {
                        farX = px - (barWidth >> 1);
                    }
                    int farY = py + (barHeight << 3);
                    if (farSprites != null && farSprites[levelGroup][bits & 1][frame] >= 0) {
                        Resources.drawSprite(farX >> 4, farY >> 4, farSprites[levelGroup][bits & 1][frame], graphics);
                    } else {
                        drawSignPost(farX >> 4, farY >> 4, size, graphics);
                    }
                }
                break;
                        }
                    case 6:
                    case 7:
                        {
                int x0 = px + (size >> 3);
                int y0 = py + (size >> 2) + (size >> 5);
                for (int k = 0; k < 5; k++) {
                    int sub = bits & 1;
                    bits >>= 1;
                    if (sub == 0) {
                        if (bodyFrames != null && bodyFrames[levelGroup][3][frame] >= 0) {
                            Resources.drawSprite(x0 >> 4, y0 >> 4, bodyFrames[levelGroup][3][frame], graphics);
                        } else {
                            drawMarker(x0 >> 4, y0 >> 4, 3, size, graphics);
                        }
                    }
                    y0 += (size >> 1) - (size >> 3);
                }
                int x1 = px + (barWidth << 3);
                int y1 = py + (size >> 2);
                for (int k2 = 0; k2 < 5; k2++) {
                    int sub = bits & 3;
                    bits >>= 2;
                    if (sub < 3) {
                        if (bodyFrames != null && bodyFrames[levelGroup][sub][frame] >= 0) {
                            Resources.drawSprite(x1 >> 4, y1 >> 4, bodyFrames[levelGroup][sub][frame], graphics);
                        } else {
                            drawMarker(x1 >> 4, y1 >> 4, sub, size, graphics);
                        }
                    }
                    y1 += (size >> 1) - (size >> 3);
                }
                int x2 = px + (barWidth << 4) - (size >> 3);
                int y2 = py + (size >> 2) + (size >> 5);
                for (int k3 = 0; k3 < 5; k3++) {
                    int sub = bits & 1;
                    bits >>= 1;
                    if (sub == 0) {
                        if (bodyFrames != null && bodyFrames[levelGroup][3][frame] >= 0) {
                            Resources.drawSprite(x2 >> 4, y2 >> 4, bodyFrames[levelGroup][3][frame], graphics);
                        } else {
                            drawMarker(x2 >> 4, y2 >> 4, 3, size, graphics);
                        }
                    }
                    y2 += (size >> 1) - (size >> 3);
                }
                int centerBit = bits & 1;
                bits >>= 1;
                if (centerBit == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[levelGroup][frame] >= 0) {
                        Resources.drawSprite(centerX >> 4, py >> 4, centerSprites[levelGroup][frame], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private static final void drawTickPair(int x, int y, int size, Graphics graphics) {
        int lineLevel;
        if ((lineLevel = levelIndex >> 2) == 0) {
            graphics.setColor(11184810);
        } else if (lineLevel == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int tickW = size / 80;
        int tickH = (size << 1) / 96;
        int tickGap = size >> 7;
        graphics.fillRect(x - tickGap, y - (tickH >> 1), tickW, tickH);
        graphics.fillRect(x + tickGap, y - (tickH >> 1), tickW, tickH);
    }

    private static final void drawMarker(int x, int y, int kind, int size, Graphics graphics) {
        int markerLevel;
        if ((markerLevel = levelIndex >> 2) == 0) {
            graphics.setColor(11184810);
        } else if (markerLevel == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int markerW = size >> 6;
        int markerH = (size << 1) / 96;
        if (kind == 3) {
            markerW >>= 1;
        }
        graphics.fillRect(x - (markerW >> 1), y - (markerH >> 1), markerW, markerH);
    }

    private static final void drawSignPost(int x, int y, int size, Graphics graphics) {
        int postLevel;
        if ((postLevel = levelIndex >> 2) == 0) {
            graphics.setColor(43520);
        } else if (postLevel == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(170);
        }
        int postW = size >> 7;
        int postH = size >> 4;
        graphics.fillRect(x, y - (postH >> 1), postW, postH);
    }

    private static final void drawCloud(int x, int y, int size, Graphics graphics) {
        graphics.setColor(12400);
        int cloudW = size >> 5;
        int cloudH = size >> 7;
        graphics.fillRect(x - (cloudW >> 1), y - (cloudH >> 1), cloudW, cloudH);
    }

    /**
     * Fills a strip edgeWidth wide on the roadLeftX side of a segment. When the next segment
     * continues it, only the band where this segment's lower edge (edgeTop + edgeHeight) lies below the
     * next one's is filled. size * scale is an int product and must stay within int range.
     */
    private static final void drawRoadEdge(Graphics graphics, int segment, int heightShift, int widthShift, int scale, int scaleShift, int insetShift, int mask) {
        short y = rowScreenY[segment];
        int size;
        int edgeHeight = (size = rowScales[segment]) >> heightShift;
        int edgeWidth = size >> widthShift;
        int edgeTop = y - (size * scale >> scaleShift);
        int edgeX = -(scrollOffset >> 8) + roadLeftX[segment] - (size >> insetShift);
        if (++segment < 124 && (mask & segmentFlags[segmentDepths[segment] >> 8 & 511]) != 0) {
            int nextSize = rowScales[segment];
            short nextY = rowScreenY[segment];
            int nextHeight = nextSize >> heightShift;
            int nextTop = nextY - (nextSize * scale >> scaleShift);
            int bottom = edgeTop + edgeHeight;
            int nextBottom = nextTop + nextHeight;
            if (bottom > nextBottom) {
                int overlap = bottom - nextBottom;
                graphics.fillRect(edgeX, bottom - overlap, edgeWidth, overlap);
                return;
            }
        } else {
            graphics.fillRect(edgeX, edgeTop, edgeWidth, edgeHeight);
        }
    }

    private static final boolean fillFullWidthBand(Graphics graphics, int segment, int heightShift, int scale, int scaleShift, int mask) {
        short y = rowScreenY[segment];
        int size;
        int bandHeight = (size = rowScales[segment]) >> heightShift;
        int top = y - (size * scale >> scaleShift);
        if (++segment < 124 && (mask & segmentFlags[segmentDepths[segment] >> 8 & 511]) != 0) {
            int nextSize = rowScales[segment];
            short nextY = rowScreenY[segment];
            int nextHeight = nextSize >> heightShift;
            int nextTop = nextY - (nextSize * scale >> scaleShift);
            int bottom = top + bandHeight;
            int nextBottom = nextTop + nextHeight;
            if (bottom > nextBottom) {
                int overlap = bottom - nextBottom;
                graphics.fillRect(0, bottom - overlap, 176, overlap);
            }
            return false;
        }
        graphics.fillRect(0, top, 176, bandHeight);
        return true;
    }

    /**
     * The loop bound comes from upgradeAvailable, so upgradeLevels must be at least that long. Coins
     * restart at STARTING_COINS, not at zero.
     */
    public static void resetState() {
        coins = STARTING_COINS;
        for (int i = 0; i < upgradeAvailable.length; i += 1) {
            upgradeLevels[i] = 0;
            upgradeAvailable[i] = true;
        }
        selectedCar = 0;
        careerLevel = 0;
        levelIndex = 0;
        pendingNotice = true;
    }

    /**
     * Only slot 3 is disabled here, and the other slotEnabled entries keep their values. Each
     * row's own length is used, so rows of carUpgrades may differ in size.
     */
    public static void clearCareerUnlocks() {
        slotEnabled[3] = false;
        careerComplete = false;
        for (int i = 0; i < carUpgrades.length; i += 1) {
            for (int j = 0; j < carUpgrades[i].length; j += 1) {
                carUpgrades[i][j] = 0;
            }
        }
    }

    public static void clearScores() {
        for (int i = 0; i < bestTimes.length; i += 1) {
            bestTimes[i] = 0;
        }
        bestRaceScore = 0;
        bestScore = 0;
    }

    // Race setup, car table initialisation and the per-step car physics, steering and collision
    // handling.

    public static void initRace(int levelIndex) {
        roadWidth = 2200; roadScale = 16;
        hitWidths = new int[]{ 2764, 2150, 1843, 1536, 1843, 2150, 2764 };
        if (viewMode == 1) {
            roadWidth = roadWidth * 120 / 100;
            roadScale = roadScale * 120 / 100;
            for (int i = 0; i < hitWidths.length; i++) hitWidths[i] = hitWidths[i] * 80 / 100;
        }
        raceOver = false;
        frameTick = 0;
        raceTime = 0;
        trackPos = 0; lastTrackPos = 0; blockedSides = 0; playerX = 0; scrollOffset = 0; speedLevel = 0; currentSpeed = 0; steerAmount = 0; velocity = 0;
        effectPeriod = 100; steerFrame = 3; blinkTimer = behindTimer = 0; bannerTimer = 2000; screenShake = 0; flashTimer = 0;
        sparkSides = leftBit | rightBit | frontBit;
        boostTimer = slowTimer = escortTimer = fireCooldown = 0; ammo = 3; readyItems = 0;
        for (int i = 0; i < finishTimes.length; i++) finishTimes[i] = 0;
        gearRatio = upgradeStats[0][upgradeLevels[0]]; steerLimit = upgradeStats[1][upgradeLevels[1]]; brakePower = upgradeStats[2][upgradeLevels[2]];
        // The clamps keep steerLimit and brakePower at least 1 after the penalty.
        if (selectedCar == 3) { gearRatio += 80; steerLimit -= 300; brakePower -= 9; if (steerLimit < 1) steerLimit = 1; if (brakePower < 1) brakePower = 1; }
        heldKeys = 0; countdownKeyUsed = drifting = false; driftSide = 0; initCars(levelIndex);
        playerRank = opponentCount; initLevel(); skylineStep = Resources.spriteInfo(themeIds[themeIndex], 0); skylineHeight = Resources.spriteInfo(themeIds[themeIndex], 1);
        clearParticles(); initStarfield(); resetScoring(); mode = 1;
    }

    // Builds the full 256-entry sine table by mirroring the stored quarter wave.
    private static void buildSineTable() {
        for (int i = 0; i < 64; i++) {
            trigTable[i] = quarterSine[i];
            trigTable[64 + i] = quarterSine[64 - i];
            trigTable[128 + i] = (byte) -quarterSine[i];
            trigTable[192 + i] = (byte) -quarterSine[64 - i];
        }
        quarterSine = null;
    }

    // 48-bit linear congruential generator.
    private static int nextRandom() {
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        return (int)(randomSeed >>> 16);
    }

    private static final void initCars(final int levelIndex) {
        for (int i = 0; i < 16; i++) { carTypes[i] = 0; carSteer[i] = 0; carX[i] = 0; carOncoming[i] = false; carSkidTimer[i] = carSmokeTimer[i] = 0; carMaxSteer[i] = 1500; }
        for (int i = 0; i < 16; i++) drawOrder[i] = (byte)i;
        int count = opponentsPerLevel[levelIndex];
        if (gameMode == 2) count = 0;
        for (int i = 0; i < count; i++) {
            carTypes[i] = (byte)(3 + i);
            carX[i] = startGrid[i << 1]; carZ[i] = startGrid[(i << 1) + 1];
            carTopSpeed[i] = (opponentData[levelIndex][i << 2] & 255) * 16;
            carThrottle[i] = 2500; carMaxSteer[i] = (opponentData[levelIndex][(i << 2) + 1] & 255) * 1000 >> 6; carSkidTimer[i] = 2000;
        }
        // ghost car replaying the best time
        if (gameMode == 2 && trialTimes[0] > -1) { carTypes[count] = 7; carMaxSteer[count] = 1; ++count; }
        opponentCount = count;
        if (levelIndex >= 8) {
            carTypes[count] = 8; carMaxSteer[count] = 1; carZ[count] = 22448; escortIndex = count; ++count;
        }
        else escortIndex = -1;
        playerIndex = count; carTypes[count] = 2;
    }

    private static final void updateCars(final int dt, final int advance) {
        elapsed += dt;
        for (int car = 0; car < 16; car++) {
            if (carTypes[car] == 0 || carTypes[car] == 2) continue;
            // traffic is removed on sharp curves ahead of the visible range
            if (carTypes[car] == 1 && carZ[car] > VIEW_DEPTH) {
                // 256 position
                // units per segment on a 512-segment ring. The same form is used for every segment
                // lookup below.
                final int segment = trackPos + carZ[car] >> 8 & 511;
                final int curve;
                if ((curve = segmentCurves[segment] >> 6) < -10 || curve > 10) { carTypes[car] = 0; continue; }
            }
            if (carSkidTimer[car] > 0) carSkidTimer[car] -= dt;
            if (carSmokeTimer[car] > 0) carSmokeTimer[car] -= dt;
            // Ghost position follows the best lap in proportion. trackLength * frameTick /
            // trialTimes[0] is the segment the best run had reached, shifted to units and made
            // relative to the player. Example: trackLength 400 at half the best time gives segment
            // 200, so z = 51200 - trackPos.
            if (carTypes[car] == 7) { carZ[car] = (trackLength * frameTick / trialTimes[0] << 8) - trackPos; continue; }
            if (carTypes[car] == 8) {
                if (escortTimer > 0) { carX[escortIndex] = carX[bestTarget]; carSteer[escortIndex] = carSteer[bestTarget]; carSpeed[escortIndex] = 3 * carSpeed[bestTarget] >> 2; }
                else if (carZ[car] < VIEW_DEPTH && carZ[car] > 0) carSpeed[escortIndex] = 3 * gearRatio * speedLevel >> 1;
                else continue;
            }
            int drift;
            if ((drift = carDrift[car]) < 0) drift = -drift;
            if (drift > 64) carThrottle[car] -= dt << 1;
            else { carThrottle[car] += dt;
                if (carThrottle[car] > 5000) carThrottle[car] = 5000;
            }
            carSpeed[car] = carThrottle[car] * carTopSpeed[car] / 5000;
            carZ[car] -= advance; carDrift[car] = 0; carSteered[car] = carHit[car] = false;
            final int segment = trackPos + carZ[car] >> 8 & 511;
            int curve;
            if ((curve = -segmentCurves[segment] >> 6) != 0) {
                byte grip = 16;
                if (car < opponentCount) grip = opponentData[levelIndex][(car << 2) + 2];
                int force;
                if ((force = curve * (carSpeed[car] / 16) * grip >> 12) > -8 && force < 8) force = 0;
                carDrift[car] = force;
            }
            int ahead = segment;
            if (!carOncoming[car]) ahead += 32;
            else ahead -= 32;
            final int aheadSegment = ahead & 511;
            final int laneBit = (carX[car] >> 12) + 2 + 13;
            int aheadFlags;
            if (((aheadFlags = segmentFlags[aheadSegment]) & 4194304) != 0) aheadFlags |= 73728;
            if ((aheadFlags & 1 << laneBit) == 0) continue;
            int flags;
            if (((flags = segmentFlags[segment]) & 4194304) != 0) flags |= 73728;
            // lane ahead is blocked: move to a free neighbouring lane
            if (laneBit < 16 && (flags & 1 << laneBit + 1) == 0 && (aheadFlags & 1 << laneBit + 1) == 0) { carSteer[car] += dt; carSteered[car] = true; }
            else if (laneBit > 13 && (flags & 1 << laneBit - 1) == 0 && (aheadFlags & 1 << laneBit - 1) == 0) { carSteer[car] -= dt; carSteered[car] = true; }
        }
        final int speed = (speedLevel * gearRatio >> 8) * 16;
        carZ[playerIndex] = 0; carX[playerIndex] = playerX >> 3; carSpeed[playerIndex] = speed; carSteer[playerIndex] = steerAmount; carMaxSteer[playerIndex] = steerLimit;
        if (trafficLevels[levelIndex]) {
        for (int car = playerIndex + 1; car < 16; car++) {
            if (carTypes[car] != 1) continue;
            int nearest = -1, nearestDist = 1073741824;
            for (int other = playerIndex; other >= 0; other--) {
                if (carTypes[other] == 7 || (carTypes[other] == 8 && escortTimer <= 0)) continue;
                final int dz = carZ[other] - carZ[car];
                final int dx = carX[other] - carX[car];
                final int dist = dx * dx + dz * dz;
                if (nearestDist > dist) { nearestDist = dist; nearest = other; }
            }
            int close = 0;
            if (nearest >= 0) {
                int dx;
                if ((dx = carX[nearest] - carX[car]) < 0) dx = -dx;
                if (dx < 3072) close = 1;
                int dz;
                if ((dz = carZ[nearest] - carZ[car]) < 0) dz = -dz;
                if (dz < 5612) close = 1;
                if (close == 1) {
                    int swerve = dt >> 1;
                    if (carX[nearest] > carX[car]) swerve = -dt >> 1;
                    if (!carSteered[car]) { carSteer[car] += swerve; carSteered[car] = true; }
                    int width = 1536;
                    if (nearest == playerIndex) width = hitWidths[steerFrame];
                    if (!carHit[car] && dx < width && dz < 863) {
                        if (carOncoming[car] != carOncoming[nearest]) {
                            // head-on: both cars are thrown back
                            if (carOncoming[car]) {
                                carThrottle[car] = -5000; carThrottle[nearest] = 5000;
                                if (carSpeed[car] < 0) carSpeed[car] = -carSpeed[car];
                                if (carSpeed[nearest] > 0) carSpeed[nearest] = -carSpeed[nearest];
                            } else {
                                carThrottle[car] = 5000; carThrottle[nearest] = -5000;
                                if (carSpeed[car] > 0) carSpeed[car] = -carSpeed[car];
                                if (carSpeed[nearest] < 0) carSpeed[nearest] = -carSpeed[nearest];
                            }
                            carHit[car] = true; carHit[nearest] = true;
                            if (nearest == playerIndex) { crash(true); deflectCar(nearest, car); }
                        } else { carSpeed[nearest] = carSpeed[nearest] >> 1; carThrottle[nearest] = carThrottle[nearest] >> 1; carHit[nearest] = true;
                            if (nearest == playerIndex) { crash(false); sparkSides = leftBit | rightBit | rearBit; flashTimer = 400; }
                        }
                    }
                }
            }
            if (close == 0 && !carSteered[car]) {
                if (carDrift[car] < 0) carSteer[car] += dt; else if (carDrift[car] > 0) carSteer[car] -= dt;
                carSteered[car] = true;
            }
        }
        int maxOncoming = -1, maxTraffic = -1;
        for (int car = playerIndex + 1; car < 16; car++) {
            if (carTypes[car] != 1) continue;
            final int z;
            if ((z = carZ[car]) < 0 || z > 67344) carTypes[car] = 0;
            else { if (carOncoming[car] && maxOncoming < z) maxOncoming = z; else if (!carOncoming[car] && maxTraffic < z) maxTraffic = z; }
        }
        if (slowTimer <= 0) {
            final int segment = trackPos >> 8 & 511;
            final int oncoming;
            // Spawn counts are unsigned per-segment bytes. A direction spawns only when none of
            // its traffic is beyond VIEW_DEPTH.
            if ((oncoming = oncomingSpawns[segment] & 255) > 0 && maxOncoming < VIEW_DEPTH) spawnTraffic(true, oncoming);
            final int traffic;
            if ((traffic = trafficSpawns[segment] & 255) > 0 && maxTraffic < VIEW_DEPTH) spawnTraffic(false, traffic);
        }
        } int active = opponentCount + (escortIndex > -1 && escortTimer < 0 && carZ[escortIndex] < VIEW_DEPTH && carZ[escortIndex] > 0 ? 1 : 0);
        for (int car = 0; car < active; car++) {
            if (carTypes[car] == 7) continue;
            int nearest = -1, nearestDist = 100000000;
            for (int other = 0; other < 16; other++) {
                if (carTypes[other] == 0 || carTypes[other] == 7 || other == car) continue;
                int dx;
                if ((dx = carX[other] - carX[car]) < 0) dx = -dx;
                if (dx > 4096) continue;
                int dz;
                if ((dz = carZ[other] - carZ[car]) < -863) continue;
                if (dz < 0) dz = -dz;
                int width = 1536;
                if (other == playerIndex) width = hitWidths[steerFrame];
                if (dx < width && dz < 863) {
                    if (other == playerIndex && carZ[car] > 0) { crash(false); deflectCar(other, car); }
                    else { carHit[car] = true; carHit[other] = true;
                        if (!carOncoming[other]) { if (carZ[other] >= carZ[car]) { carSpeed[car] = carSpeed[car] >> 1; carThrottle[car] = carThrottle[car] >> 1; } else { carSpeed[other] = carSpeed[other] >> 1; carThrottle[other] = carThrottle[other] >> 1; } }
                        else { carSpeed[car] = carSpeed[car] >> 1; carThrottle[car] = carThrottle[car] >> 1; carSpeed[other] = carSpeed[other] >> 1; carThrottle[other] = carThrottle[other] >> 1; }
                    }
                }
                final int dist;
                if ((dist = dx * dx + dz * dz) < nearestDist) { nearestDist = dist; nearest = other; }
             }
            if (!carSteered[car]) {
                if (nearest >= 0) {
                    int dz;
                    if ((dz = carZ[nearest] - carZ[car]) < 0) dz = -dz;
                    if (dz < 5612) {
                        final int x;
                        if ((x = carX[car]) > 6144) carSteer[car] -= dt;
                        else if (x < -6144 || carX[nearest] <= carX[car]) carSteer[car] += dt;
                        else carSteer[car] -= dt;
                        carSteered[car] = true;
                        continue;
                    }
                }
                final int curveForce = carDrift[car];
                int steer = 0;
                if ((curveForce < -8 && carX[car] < 0) || (curveForce > 8 && carX[car] > 0)) { final int steerLevel = carSteer[car] * 8 / carMaxSteer[car];
                    if (curveForce < 0 && steerLevel < -curveForce) steer = dt; else if (curveForce > 0 && steerLevel < -curveForce) steer = -dt;
                } else if (carX[car] < -2048) steer = dt >> 1; else if (carX[car] > 2048) steer = -dt >> 1;
                if (steer != 0) { carSteer[car] += steer; carSteered[car] = true; }
            }
        }
        int behind = 0;
        for (int car = 0; car < opponentCount; car++) {
            if (carZ[car] < 0) behind++;
            if (carTypes[car] != 7) {
                if (viewMode == 1) { if (carZ[car] >> 8 > -150 && carZ[car] >> 8 < 150) blinkTimer = 0; }
                else if (carZ[car] < -22448) carZ[car] = -22448; else if (carZ[car] > 22448) carZ[car] = 22448;
                final int segment = trackPos + carZ[car] >> 8;
                if (finishTimes[car] == 0 && finishSegment >= 0 && segment >= finishSegment) finishTimes[car] = frameTick;
            }
        }
        // Rank is frozen once the player has raceOver.
        if (!raceOver) playerRank = opponentCount - behind;
        int anyNear = 0;
        for (int car = 0; car < opponentCount; car++) if (carZ[car] < 21045) { anyNear = 1; break; }
        if (anyNear == 0 && opponentCount > 0 && gameMode != 2 && viewMode != 1 && gameMode == 0) behindTimer += dt; else behindTimer = 0;
        for (int car = 0; car < 16; car++) {
        if (carTypes[car] == 0 || carTypes[car] == 7 || carTypes[car] == 2) continue;
        if (carTypes[car] == 8 && (escortIndex == -1 || carZ[escortIndex] >= VIEW_DEPTH || carZ[escortIndex] <= 0)) continue;
        final int maxSteer = carMaxSteer[car];
        if (carSteer[car] < -maxSteer) carSteer[car] = -maxSteer; else if (carSteer[car] > maxSteer) carSteer[car] = maxSteer;
        final int move = carSteer[car] * 8 * dt / maxSteer + (carDrift[car] * dt >> 3);
        carZ[car] += carSpeed[car] * dt >> 8; final int newX = carX[car] + move;
        final int segment = trackPos + carZ[car] >> 8 & 511;
        final int lane = (newX >> 12) + 2;
        final int flags = segmentFlags[segment];
        if ((newX >> 12) == (carX[car] >> 12) || (flags & 1 << lane + 13) == 0) carX[car] = newX;
        int minX = -6144, maxX = 6144;
        if ((flags & 4194304) != 0) { minX = -2048; maxX = 2048; }
        int hitLeft = 0, hitRight = 0;
        if (carTypes[car] < 3) {
            if (!carOncoming[car]) { if (carX[car] > maxX) { carX[car] = maxX; hitRight = 1; } if (carX[car] < 2048) { carX[car] = 2048; hitLeft = 1; } }
            else { if (carX[car] < minX) { carX[car] = minX; hitLeft = 1; } if (carX[car] > -2048) { carX[car] = -2048; hitRight = 1; } }
        } else { if (carX[car] > maxX) { carX[car] = maxX; hitRight = 1; } if (carX[car] < minX) { carX[car] = minX; hitLeft = 1; } }
        if ((flags & 65536) != 0 && maxX == 6144 && carX[car] >= maxX) hitRight = 1;
        else if ((flags & 8192) != 0 && maxX == -6144 && carX[car] <= minX) hitLeft = 1;
        if (hitLeft == 1) { if (carSteer[car] < 0) carSteer[car] += dt << 1; }
        else if (hitRight == 1 && carSteer[car] > 0) carSteer[car] -= dt << 1;
        if (car < opponentCount) {
        final int steer = carSteer[car];
        final int limit = carMaxSteer[car];
        if ((steer == limit || steer == -limit) && carSkidTimer[car] < 1000) carSkidTimer[car] = 1000;
         if (carHit[car] && carSmokeTimer[car] < 1000) carSmokeTimer[car] = 1000;
         final int tick = elapsed + (car << 5);
         // emit particles every 200 time units, staggered per car
         if ((tick - dt) / 200 != tick / 200) {
             if (carSkidTimer[car] > 0) {
                 spawnParticle((byte)1, carX[car] - 768 + (nextRandom() & 127), -(nextRandom() & 255), carZ[car] - (nextRandom() & 511), 0, -16);
                 spawnParticle((byte)1, carX[car] + 768 - (nextRandom() & 127), -(nextRandom() & 255), carZ[car] - (nextRandom() & 511), 0, -16);
             }
             if (carSmokeTimer[car] > 0) {
                 spawnParticle((byte)2, carX[car] - 768 + (nextRandom() & 127), -1024 + (nextRandom() & 511), carZ[car] - (nextRandom() & 511), -256 - (nextRandom() >>> 1 & 255), -512);
                 spawnParticle((byte)2, carX[car] + 768 - (nextRandom() & 127), -1024 + (nextRandom() & 511), carZ[car] - (nextRandom() & 511), 256 + (nextRandom() >>> 1 & 255), -512);
             }
         }
        }
        // Scans the segments up to 3452 ahead of the car for objects of kind 1. obstacleX holds
        // each object's x in units of 32.
        int from = trackPos + carZ[car] >> 8; final int to = trackPos + carZ[car] + 3452 >> 8;
        for (; from < to; from++) {
           final int seg = from & 511;
           if (obstacleState[seg] == 1) {
            final int left = carX[car] - 2304 >> 5, right = carX[car] + 2304 >> 5;
            if (left <= obstacleX[seg] && right >= obstacleX[seg]) {
              obstacleState[seg] = -1; int impact = carSpeed[car] / 16; if (impact < 0) impact = -impact;
              if (impact > 50) spawnParticle((byte)6, obstacleX[seg] << 5, -256, carZ[car], (obstacleX[seg] - (carX[car] >> 5)) * impact, -512 - (impact << 2));
              carSpeed[car] -= carSpeed[car] / 6; if (carSpeed[car] < 0) carSpeed[car] = 0;
              carThrottle[car] -= carThrottle[car] / 6; if (carThrottle[car] < 0) carThrottle[car] = 0;
            }
           }
        }
          }
	}

    private static final void deflectCar(int source, int slot) {

        if (source == playerIndex) {

            // Only a hit from the player raises all three sparkSides and restarts the 400 flash
            // timer.
            sparkSides = leftBit | rightBit | rearBit;
            flashTimer = 400;
        }
        int x = carX[slot];

        int halfLimit = carMaxSteer[slot] >> 1;

        // Sets steering to half the limit, with the sign chosen by lane. Below -6144 or in 0..6144 it
        // is positive; in -6144..-1 or above 6144 it is negative.
        if (x >= -6144) {
            if (x > 6144) {
                carSteer[slot] = -halfLimit;
                return;
            }

            if (x < 0) {
                carSteer[slot] = -halfLimit;
                return;
            }
        }
        carSteer[slot] = halfLimit;
    }

    private static final void spawnTraffic(boolean oncoming, int density) {
        int slot;

        if ((slot = findFreeSlot()) < 0) {
            return;
        }
        int z = 16836 + (nextRandom() >>> 1) % (((255 - density) * VIEW_DEPTH >> 8) + 1);

        // Wraps into the 512-entry curve table.
        int segment = trackPos + z >> 8 & 511;

        int curve;

        // only spawn where the road is nearly flat
        if ((curve = segmentCurves[segment] >> 6) >= -10
                && curve <= 10) {
            carZ[slot] = z;
            carTypes[slot] = 1;
            carOncoming[slot] = oncoming;
            carThrottle[slot] = 5000;

            if (oncoming) {

                carTopSpeed[slot] = -480;
                carX[slot] = nextRandom() % 4096 - 4096;
                return;
            }

            carTopSpeed[slot] = 1120;
            carX[slot] = nextRandom() % 4096 + 4096;
        }
    }

    private static final int findFreeSlot() {

        for (int b = 0; b < 16; b++) {
            if (carTypes[b] == 0) {
                return b;
            }
        }
        return -1;
    }

    private static final void resetDrawIndex() {
        drawIndex = 0;
    }

    private static final void drawSlots(Graphics g, int scale, int centerX, int baseY, int baseAngle, int farDepth, int nearDepth) {
        int i;

        for (i = drawIndex; i < 16; i++) {
            byte slot = drawOrder[i];
            byte state = carTypes[slot];

            activeFacingLeft = false;

            if (state == 0 || state == 2) {
                continue;
            }

            if (state == 1
                    && carOncoming[slot]) {
                activeFacingLeft = true;
            }
            depth = carZ[slot];

            if (depth > farDepth) {
                continue;
            }

            // slots are sorted far to near, so everything after this is nearer
            if (depth < nearDepth) {
                break;
            }
            spriteX = centerX
                    + (carX[slot] * scale >> 16);
            spriteY = baseY;

            currentType = modelByType[carTypes[slot]];

            // Splits depth 1..VIEW_DEPTH into framesPerLayer bands numbered 0..framesPerLayer-1.
            // For example, framesPerLayer 8 and depth 5613 give 8*5612/11224 = 4.
            frameBase = framesPerLayer * (depth - 1) / VIEW_DEPTH;

            // There are seven patterns per type. 7*(depth-1)/VIEW_DEPTH picks 0..6 by depth, so
            // depth 5613 picks 3.
            int patternIndex = 7 * (currentType + (carOncoming[slot] ? 1 : 0)) + 7 * (depth - 1) / VIEW_DEPTH;

            depthFraction = depthStep - (depth - 1 - frameBase * depthStep);

            stripCount = 3;

            int turnOffset = 0;

            if (currentType == trafficModel
                    && carOncoming[slot]) {
                turnOffset = 4;
            }

            int widthFrame = frameBase + 2 * framesPerLayer;
            int halfWidth = (layerWidthStart[widthFrame][0] & 0xff) + depthFraction * ((layerWidthEnd[widthFrame][0] & 0xff) - (layerWidthStart[widthFrame][0] & 0xff)) / depthStep << 1;

            byte imageSlot;

            if (spriteX - halfWidth < 176 && spriteX + halfWidth > 0
                    && (imageSlot = imageSlotIndex[currentType]) >= 0) {

                currentImage = loadedImages[imageSlot];

                viewAngle = baseAngle;
                // A car that deflectCar left at ±half its steering limit adds ±45 here before the doubling.
                viewAngle += carSteer[slot] * MAX_STEER / carMaxSteer[slot];
                viewAngle <<= 1;

                if (carZ[slot] < HALF_VIEW_DEPTH) {
                    // Only cars nearer than HALF_VIEW_DEPTH turn toward or away from the focus car's
                    // lane. The effect grows as the car gets closer and as its lateral gap widens.
                    int drift = MAX_STEER * (VIEW_DEPTH - carZ[slot]) * (carX[slot] - carX[playerIndex]) / VIEW_DEPTH >> 12;
                    viewAngle += drift;
                }

                if (carOncoming[slot]) {
                    viewAngle *= -1;
                }

                if (viewAngle < -MAX_STEER) {
                    viewAngle = -MAX_STEER;
                } else if (viewAngle > MAX_STEER) {
                    viewAngle = MAX_STEER;
                }
                sideMode = 0;

                layerOffset = 0;
                anchorX = null;

                if (Math.abs(viewAngle) > STEER_TOLERANCE) {
                    sideShift = 5 * (VIEW_DEPTH - (depth - 1)) * (MAX_STEER - Math.abs(viewAngle)) / MAX_STEER / VIEW_DEPTH;

                    int shift = 10 * (VIEW_DEPTH - (depth - 1)) * Math.abs(viewAngle) / MAX_STEER / VIEW_DEPTH;

                    spriteX += viewAngle > 0 ? -shift : shift;

                    int side;

                    if ((side = viewAngle < 0 ? 0
                            : 1) == 0) {

                        drawLayers(g, (byte) side, side
                                * framesPerLayer + frameBase, viewAngle, true);

                        drawLayers(g, (byte) 4, 4
                                * framesPerLayer + frameBase, 0, true);
                        sideMode = 2;

                        drawLayers(g, (byte) 3, frameBase + (3 + turnOffset) * framesPerLayer,
                                0, true);

                        if (currentType != ghostModel) {
                            drawPiece(g, carPieceSprites[patternIndex], 1
                                    * framesPerLayer + frameBase, 0
                                    * framesPerLayer + frameBase, Math.abs(viewAngle));
                        }
                    } else {
                        drawLayers(g, (byte) side, side
                                * framesPerLayer + frameBase, viewAngle, false);

                        drawLayers(g, (byte) 5, 5
                                * framesPerLayer + frameBase, 0, false);
                        sideMode = 1;

                        drawLayers(g, (byte) 2, frameBase + (2 + turnOffset) * framesPerLayer,
                                0, false);

                        if (currentType != ghostModel) {
                            drawPiece(g, carPieceSprites[patternIndex], 1
                                    * framesPerLayer + frameBase, 2
                                    * framesPerLayer + frameBase, Math.abs(viewAngle));
                        }
                    }
                } else {

                    drawLayers(g, (byte) 2, frameBase + 2
                            * framesPerLayer, 0, true);

                    drawLayers(g, (byte) 3, frameBase + 3
                            * framesPerLayer, 0, true);

                    if (currentType != ghostModel) {
                        drawPiece(g, carPieceSprites[patternIndex], 1
                                * framesPerLayer + frameBase, -1, 0);
                    }
                }
                g.setClip(0, 0, 176, 220);
            }
        }
        drawIndex = i;
    }

    private static void drawPiece(Graphics g, short[] pieces, int frame, int blendFrame, int angle) {

        if (angle > 0) {
            angle += 15;

            if (angle > MAX_STEER) {
                angle = MAX_STEER;
            }
        }

        if (pieces.length == 2) {
            frame += 3 * framesPerLayer;
        }
        g.setClip(0, 0, 176, 220);

        for (int k = 0; k < pieces.length; k++) {
            // interpolate the piece position by depth within the frame
            int x = pieceXStart[frame][k] + depthFraction * (pieceXEnd[frame][k] - pieceXStart[frame][k]) / depthStep;

            int y = pieceYStart[frame][k]
                    + depthFraction * (pieceYEnd[frame][k]
                    - pieceYStart[frame][k])
                    / depthStep;

            if (blendFrame > -1) {
                x += (pieceXStart[blendFrame][k] + depthFraction * (pieceXEnd[blendFrame][k] - pieceXStart[blendFrame][k]) / depthStep - x) * angle / MAX_STEER;
            }
            Resources.drawSprite(spriteX + x, spriteY + y, pieces[k], g);
        }
    }

    private static void drawLayers(Graphics g, byte layer, int frame, int angle, boolean leftSide) {

        carsDrawn = true;
        lastBottom = -1;

        if (layerSrcXEnd == null) {
            return;
        }

        if (layerSrcXEnd[frame] == null) {
            return;
        }
        int width = 0;
        int offsetX = 0;

        if (layerSrcXEnd[frame].length == 0) {
            return;
        }

        if (anchorX == null) {

            firstPass = true;

            anchorX = new int[layerSrcXEnd[frame].length];
        }

        for (int part = 0; part < layerSrcXEnd[frame].length; part++) {
            int skew = 0;

            int source = frame;

            if (part == 0 && stripCount > 1
                    && sideMode != 0) {
                // At the nearest band (frameBase 0), every type except trafficModel takes part 0
                // from one of the two extra frames stored after the eight layers.
                if (currentType != trafficModel && frameBase == 0) {
                    if (sideMode == 2) {
                        source = leftSideFrame;
                    } else {
                        source = rightSideFrame;
                    }
                }

                // The skew is at most about 4 pixels at full angle near the camera and falls to 0
                // at VIEW_DEPTH. Its sign is opposite to viewAngle.
                skew = -viewAngle * 4 * (VIEW_DEPTH - depth) / VIEW_DEPTH / MAX_STEER;
            }

            int srcX = (layerSrcXStart[source][part] & 0xff) + depthFraction * ((layerSrcXEnd[source][part] & 0xff) - (layerSrcXStart[source][part] & 0xff)) / depthStep;
            int srcY = (layerSrcYStart[source][part] & 0xff) + depthFraction * ((layerSrcYEnd[source][part] & 0xff) - (layerSrcYStart[source][part] & 0xff)) / depthStep;
            width = (layerWidthStart[source][part] & 0xff) + depthFraction * ((layerWidthEnd[source][part] & 0xff) - (layerWidthStart[source][part] & 0xff)) / depthStep;
            int height = (layerHeightStart[source][part] & 0xff) + depthFraction * ((layerHeightEnd[source][part] & 0xff) - (layerHeightStart[source][part] & 0xff)) / depthStep;
            offsetX = layerOffXStart[source][part] + depthFraction * (layerOffXEnd[source][part] - layerOffXStart[source][part]) / depthStep;
            int offsetY = layerOffYStart[source][part] + depthFraction * (layerOffYEnd[source][part] - layerOffYStart[source][part]) / depthStep;

            if (firstPass) {

                if (leftSide) {
                    anchorX[part] = spriteX - offsetX
                            + width;
                } else {
                    anchorX[part] = spriteX - offsetX;
                }
            } else if (leftSide) {

                int delta = spriteX - offsetX - anchorX[part];

                width += delta;
                offsetX += delta;

                anchorX[part] = spriteX - offsetX
                        + width;

                srcX -= delta - layerOffset;
            } else {

                width -= spriteX - offsetX + width - anchorX[part] - 1;
                anchorX[part] = spriteX - offsetX;
            }

            if (skew == 0 && sideMode != 0) {

                width += sideShift;

                if (sideMode == 2) {
                    srcX -= sideShift;
                } else {
                    srcX += sideShift;
                }
            }

            // stack this part directly below the previous one
            if (lastBottom > 0) {

                int delta = spriteY - offsetY - lastBottom;
                height += delta;
                offsetY += delta;
                srcY -= delta;
            }

            if (angle != 0) {

                int left = spriteX - offsetX;
                int top = spriteY - offsetY;

                int fullWidth = layerWidthEnd[frame][part] & 0xff;
                int visibleWidth = width * Math.abs(angle) / MAX_STEER;
                int sourceStep;

                if ((sourceStep = fullWidth / stripCount) < 1) {
                    sourceStep = 1;
                }
                int clipX = left;
                int drawX = spriteX - offsetX;
                int stripWidth;

                if ((stripWidth = visibleWidth / stripCount) < 1) {
                    stripWidth = 1;
                }

                if (angle < 0) {

                    clipX += width - width * Math.abs(angle) / MAX_STEER;

                    drawX = spriteX - offsetX + (fullWidth - visibleWidth) - (sourceStep - stripWidth);
                }

                int clipEnd = visibleWidth + clipX;

                int strip = 1;

                // draw the rotated layer as narrowed vertical strips
                while (strip < stripCount) {

                    strip++;

                    g.setClip(clipX, top, stripWidth, height);

                    g.drawImage(currentImage, drawX - srcX, top - srcY, 20);

                    if (debugBounds) {

                        g.setClip(0, 0, 176, 220);

                        g.setColor(16711680);

                        g.drawRect(clipX, top, stripWidth - 1, height - 1);
                    }

                    clipX += stripWidth;
                    drawX -= sourceStep - stripWidth;
                }

                g.setClip(clipX, top, clipEnd - clipX, height);
                g.drawImage(currentImage, drawX - srcX, top - srcY, 20);

                if (debugBounds) {

                    g.setClip(0, 0, 176, 220);

                    g.setColor(16711680);

                    g.drawRect(clipX, top, clipEnd - clipX - 1, height - 1);
                }
            } else {
                int drawX = spriteX - offsetX;
                int top = spriteY - offsetY;
                int clipX = drawX;

                if (skew != 0) {

                    drawX -= skew;
                    if (skew < 0) {
                        clipX -= skew;
                        width += skew;
                    } else {
                        width -= skew;
                    }
                }
                g.setClip(clipX, top, width, height);

                g.drawImage(currentImage, drawX - srcX
                        + ((sideMode == 2) ? layerOffset : 0), top - srcY, 20);

                if (debugBounds) {

                    g.setClip(0, 0, 176, 220);

                    g.setColor(16711680);

                    g.drawRect(clipX, top, width - 1, height - 1);
                }

            }

            lastBottom = spriteY - offsetY + height;
        }

        firstPass = false;

        if (layer == 4) {
            layerOffset = offsetX - width;
            return;
        }

        if (layer == 5) {
            layerOffset = -width;
        }
    }

    public static void clearImageIndex() {

        int i;

        for (i = 0; i < modelByType.length; i++) {
            modelByType[i] = -1;

            gridScores[i] = -1;
        }

        for (i = 0; i < imageSlotIndex.length; i++) {
            imageSlotIndex[i] = -1;
        }
    }

    public static void loadLevelImages() {
        int i;

        if (levelIndex < GameController.levelNameIds.length
                && mode == 1) {

            loadedImageCount = 0;

            boolean[] needed = new boolean[imageResourceIds.length];

            for (byte opponent = 0; opponent < opponentsPerLevel[levelIndex]; opponent++) {
                byte type;

                // Each opponent takes four bytes, and the fourth is its type. Negative or out-of-range
                // types are ignored.
                if ((type = opponentData[levelIndex][(opponent << 2) + 3]) > -1
                        && type < needed.length) {
                    modelByType[3 + opponent] = type;

                    needed[type] = true;
                }
            }

            if (trafficLevels[levelIndex]) {
                modelByType[1] = trafficModel;

                needed[trafficModel] = true;
            }

            if (gameMode == 2 && trialTimes[0] > -1) {
                modelByType[7] = ghostModel;
                needed[ghostModel] = true;
            }

            if (levelIndex >= 8) {
                modelByType[8] = escortModel;

                needed[escortModel] = true;
            }

            for (byte type = 0; type < needed.length; type++) {

                if (needed[type]) {
                    loadedImageCount++;
                }
            }
            loadedImages = new Image[loadedImageCount];

            byte imageIndex = 0;

            for (i = 0; i < needed.length; i++) {

                if (needed[i]) {

                    byte[] header;

                    int imageId = (header = (byte[]) Resources.loadResource(imageResourceIds[i]))[0] << 8 | header[1] & 0xff;

                    loadedImages[imageIndex] = Resources.imageTable[imageId];

                    imageSlotIndex[i] = imageIndex++;

                    Resources.unloadResource(imageResourceIds[i]);
                }
            }
            loadPieceTables();

            for (i = 0; i < needed.length; i++) {

                if (needed[i]) {
                    Resources.loadResource(imageResourceIds[i]);
                }
            }
        }
    }

    private static void loadPieceTables() {

        Resources.loadResource(1);

        byte[] data = (byte[]) Resources.readResource(1);

        int offset = 1;

        framesPerLayer = data[0];
        depthStep = VIEW_DEPTH / framesPerLayer;

        int frameCount = 8 * framesPerLayer;

        frameCount += 2;
        leftSideFrame = (short) (frameCount - 2);

        rightSideFrame = (short) (frameCount - 1);

        layerSrcXEnd = new byte[frameCount][];
        layerSrcYEnd = new byte[frameCount][];
        layerWidthEnd = new byte[frameCount][];
        layerHeightEnd = new byte[frameCount][];
        layerOffXEnd = new byte[frameCount][];
        layerOffYEnd = new byte[frameCount][];
        layerSrcXStart = new byte[frameCount][];
        layerSrcYStart = new byte[frameCount][];
        layerWidthStart = new byte[frameCount][];
        layerHeightStart = new byte[frameCount][];
        layerOffXStart = new byte[frameCount][];
        layerOffYStart = new byte[frameCount][];

        for (byte layer = 0; layer < 6; layer++) {
            offset = readPieceFrames(offset, data, layer * framesPerLayer, (layer + 1) * framesPerLayer);
        }

        Resources.unloadResource(1);

        Resources.loadResource(2);

        data = (byte[]) Resources.readResource(2);

        int offset2 = 1;

        for (byte layer = 6; layer < 8; layer++) {

            offset2 = readPieceFrames(offset2, data, layer * framesPerLayer, (layer + 1) * framesPerLayer);
        }

        Resources.unloadResource(2);

        Resources.loadResource(3);

        data = (byte[]) Resources.readResource(3);

        int firstAlt = 8 * framesPerLayer;
        int endAlt = firstAlt + 2;

        readPieceFrames(1, data, firstAlt, endAlt);

        Resources.unloadResource(3);

        Resources.loadResource(4);

        data = (byte[]) Resources.readResource(4);

        int pieceFrames;

        pieceXEnd = new byte[pieceFrames = 6 * framesPerLayer][];
        pieceYEnd = new byte[pieceFrames][];
        pieceXStart = new byte[pieceFrames][];
        pieceYStart = new byte[pieceFrames][];

        readPieceSet(0, 3 * framesPerLayer - 1, 1, data);

        Resources.unloadResource(4);

        Resources.loadResource(5);

        data = (byte[]) Resources.readResource(5);

        readPieceSet(3 * framesPerLayer, pieceFrames - 1, 1, data);

        Resources.unloadResource(5);
    }

    private static int readPieceSet(int from, int to, int offset, byte[] data) {

        for (int i = from; i <= to; i++) {
            int count = data[offset++] & 0xff;

            pieceXEnd[i] = new byte[count];

            pieceYEnd[i] = new byte[count];

            pieceXStart[i] = new byte[count];

            pieceYStart[i] = new byte[count];

            for (int k = 0; k < count; k++) {

                pieceXEnd[i][k] = data[offset++];

                pieceYEnd[i][k] = data[offset++];
                pieceXStart[i][k] = data[offset++];

                pieceYStart[i][k] = data[offset++];
            }
        }
        return offset;
    }

    private static int readPieceFrames(int offset, byte[] data, int from, int to) {

        for (int k = from; k < to; k++) {
            int count;

            if ((count = data[offset++] & 0xff) == 0) {

                layerSrcXEnd[k] = null;
                layerSrcYEnd[k] = null;
                layerWidthEnd[k] = null;
                layerHeightEnd[k] = null;
                layerOffXEnd[k] = null;
                layerOffYEnd[k] = null;
                layerSrcXStart[k] = null;
                layerSrcYStart[k] = null;
                layerWidthStart[k] = null;
                layerHeightStart[k] = null;
                layerOffXStart[k] = null;
                layerOffYStart[k] = null;
            } else {

                layerSrcXEnd[k] = new byte[count];
                layerSrcYEnd[k] = new byte[count];

                layerWidthEnd[k] = new byte[count];

                layerHeightEnd[k] = new byte[count];

                layerOffXEnd[k] = new byte[count];

                layerOffYEnd[k] = new byte[count];

                layerSrcXStart[k] = new byte[count];
                layerSrcYStart[k] = new byte[count];

                layerWidthStart[k] = new byte[count];

                layerHeightStart[k] = new byte[count];

                layerOffXStart[k] = new byte[count];

                layerOffYStart[k] = new byte[count];

                for (int i = 0; i < count; i++) {

                    layerSrcXEnd[k][i] = data[offset++];

                    layerSrcYEnd[k][i] = data[offset++];

                    layerWidthEnd[k][i] = data[offset++];

                    layerHeightEnd[k][i] = data[offset++];

                    layerOffXEnd[k][i] = data[offset++];

                    layerOffYEnd[k][i] = data[offset++];

                    layerSrcXStart[k][i] = data[offset++];

                    layerSrcYStart[k][i] = data[offset++];

                    layerWidthStart[k][i] = data[offset++];

                    layerHeightStart[k][i] = data[offset++];

                    layerOffXStart[k][i] = data[offset++];
                    layerOffYStart[k][i] = data[offset++];
                }
            }
        }
        return offset;
    }

    // sorts drawOrder[low..high) so that farther slots come first
    private static final void quickSort(int low, int high) {
        if (high > low + 1) {
            int pivot = carZ[drawOrder[low]];
            int left = low + 1;
            int right = high;
            while (left < right) {

                if (carZ[drawOrder[left]] >= pivot) {
                    left++;
                    continue;
                }

                right--;
                swapEntries(left, right);
            }

            left--;
            swapEntries(left, low);
            quickSort(low, left);
            quickSort(right, high);
        }
    }

    private static final void swapEntries(int first, int second) {

        byte entry = drawOrder[first];
        drawOrder[first] = drawOrder[second];

        drawOrder[second] = entry;
    }

    public static void loadTrack(int resourceId) {

        Resources.loadResource(resourceId);

        byte[] data;

        trackSegments = new byte[(data = (byte[]) Resources.readResource(resourceId)).length];

        // segments are three bytes each; stored reversed unless reverseOrder is set
        for (int segment = 0; segment < data.length / 3; segment++) {

            int i;

            if (reverseOrder) {
                i = segment * 3;
                trackSegments[i] = data[i];
                trackSegments[i + 1] = data[i + 1];

                trackSegments[i + 2] = data[i + 2];
            } else {

                i = data.length - 3 - segment * 3;
                trackSegments[i] = data[segment * 3];
                trackSegments[i + 1] = data[segment * 3 + 1];

                trackSegments[i + 2] = data[segment * 3 + 2];
            }
        }
        Resources.unloadResource(resourceId);
    }

    private static void initLevel() {

        secondLap = false;
        finishSegment = -1;

        nextSegmentOffset = 0;
        streamEnd = 0;
        int i = 0;
        int j = 0;

        for (int k = 0; k < 3; k++) {
            expandSegment(i, j);
            i += trackSegments[j];
            j += 3;
        }

        if (gameMode == 2 && trialTimes[0] > -1) {
            int l;
            for (l = i = 0; l < trackSegments.length; l += 3) {
                i += trackSegments[l];
            }
            trackLength = 2 * i - trackSegments[trackSegments.length - 3] - trackSegments[trackSegments.length - 6];
        }

        int segment;

        // segmentRandomBits must hold at least 512 entries.
        for (segment = 0; segment < 512; segment++) {
            segmentRandomBits[segment] = nextRandom();
        }
    }

	public final void setupScreen() {
		elapsedTicks = 0;

		String title;

		// Mode 6 shows one title per group of four levels and mode 8 the level's name. The other
		// modes from 2 upward index screenTitleIds, and all of them textBlockCounts, at mode - 2.
		if (mode == 6)
			title = Resources.getText(levelTitleIds[levelIndex >> 2]);
		else if (mode == 8)
			title = Resources.getText(GameController.levelNameIds[levelIndex]);
		else
			title = Resources.getText(screenTitleIds[mode - 2]);
		titleText = new Screen(title,
				mode != 2 ? 168 : 132);
		titleText.font = Font.getFont(64, 1, 8);
		padding = 5;

		if (titleText.height > 24) {
			headerHeight = titleText.height;
		} else {
			headerHeight = 24;
		}
		contentTop = headerHeight;

		listHeight = 100;
		areaWidth = 70;
		slotX = 60;
		for (int i = 0; i < 2; i++) {
			menus[i].clear();
		}

		menus[0].setProperty(11, headerHeight);
		scrollDirection = 0;

		buttonPanels = null;
		rowTypes = null;

		menuMaxHeight = getFooterY() - headerHeight - (padding << 1);
		buttonPanels = new Screen[2];
		descriptionTexts = new Screen[textBlockCounts[mode - 2]];
		dialogState = 0;

		menus[1].setProperty(12, 154);
		switch (mode) {
			case 2:
				AppHost.requestState(27, this);
				// falls through

			case 3:
				menus[0].setProperty(12, 154);
				if (gameMode == 1)
					queueMessage(163, 12);
				else if (mode == 3) {
					for (selectedCar = -1; slotIds[++selectedCar] < 0;)
						;
					if (gameMode == 2) {
						restoreCareerSlots();
						for (int i = 0; i < upgradeLevels.length; i++)
							carUpgrades[selectedCar][i] = upgradeLevels[i];

						if (trialTimes[0] == -1)
							queueMessage(160, 12);
						else
							queueMessage(161, 12);
					} else if (levelIndex == 0) {
						queueMessage(169, 15);
						queueMessage(84, 15);
					}
				} else if (mode == 2) {
					switch (levelIndex) {
						case 0:
							queueMessage(85, 12);
							queueMessage(122, 12);
							break;

						case 4:
							queueMessage(120, 13);
							break;

						case 8:
							queueMessage(121, 14);
							break;
					}
				}
				break;

			case 4:
			case 5:
				// With padding 5 the items are 10 pixels apart and wrap to 166 pixels.
				menus[0].setProperty(14, padding << 1);
				menus[0].setProperty(12, 176 - (padding << 1));
				if (mode == 4) {
					if (gameMode == 0)
						if (levelIndex == 0)
							queueMessage(168, 12);
						else if (levelIndex == 3)
							queueMessage(166, 12);

					String lines[] = new String[levelOpponents[levelIndex].length];
					short icons[] = new short[levelOpponents[levelIndex].length];
					int faces[] = { 64, 64 };
					int styles[] = { 1, 0 };
					int sizes[] = { 8, 8 };
					rowTypes = new byte[lines.length];

					for (int i = 0; i < lines.length; i++) {
						lines[i] = (i + 1) + ". "
								+ Resources.getText(opponentInfo[levelOpponents[levelIndex][i]][0]);
						lines[i] = lines[i] + "\n"
								+ Resources.getText(opponentInfo[levelOpponents[levelIndex][i]][1]);
						icons[i] = opponentInfo[levelOpponents[levelIndex][i]][2];
						rowTypes[i] = 1;
					}

					showMenu(0, lines, icons, false,
							null, true, faces, styles, sizes, 0);

					break;
				}
				if (GameController.demoMode) {
					buyPromptShown = true;

					System.out.println("Demo over Text >>>>>>>>>:"
							+ Resources.getText(181));

					queueMessage(181, 15);
					return;

				} else {
					GameController.levelLoaded = false;
					String rows[];
					int times[];
					if (gameMode != 2) {
						if (playerRank == 0) {
							if (gameMode == 0) {
								switch (levelIndex) {
									case 7:
										queueMessage(139, 12);
										break;
									default:
										queueMessage(157, 12);
										break;
								}
							} else
								queueMessage(157, 12);
						} else {
							queueMessage(95, 12);
							if (careerLevel > 0 && pendingNotice) {
								pendingNotice = false;
								queueMessage(167, 12);
							}
						}

						// A set carsDrawn flag adds one row for the player beside the opponents.
						if (carsDrawn)
							rows = new String[levelOpponents[levelIndex].length + 1];
						else
							rows = new String[levelOpponents[levelIndex].length];

						times = new int[levelOpponents[levelIndex].length];

						for (int i = 0; i < times.length; i++)
							times[i] = finishTimes[i];
					} else {
						// The first time-trial run stores raceTime in trialTimes[0]. The next run stores it
						// in trialTimes[1] and shows both.
						if (trialTimes[0] == -1) {
							trialTimes[0] = raceTime;

							rows = new String[1];

							queueMessage(162, 12);
						} else {
							trialTimes[1] = raceTime;

							rows = new String[2];
						}
						times = new int[rows.length];
						for (int i = 0; i < times.length; i++)
							times[i] = trialTimes[i];

					}
					int sortedTimes[] = sortCopy(times);

					int ranked = 0;
					short rowIcons[] = new short[rows.length];
					int rowColors[][] = new int[rows.length][];
					int faces[] = { 64, 64, 64 };
					int styles[] = { 1, 2, 1 };
					int sizes[] = { 8, 8, 8 };
					rowTypes = new byte[rows.length];
					if (gameMode != 2) {
						// spread opponent times at least 100 apart and away from the player's time
						int start = 1;
						int end = playerRank;
						// Pass 0 covers opponents ahead of the player (indices 1 to
						// playerRank-1). Pass 1 covers those from playerRank up to the
						// second-to-last entry.
						for (int pass = 0; pass < 2; pass++) {
							for (int index = start; index < end; index++) {

								if ((index >= playerRank && sortedTimes[index] <= raceTime + 100)
										|| (index > 0 && sortedTimes[index] <= sortedTimes[index - 1] + 100)) {
									int time;

									if (pass == 0 && index < playerRank) {
										// (nextRandom() & 0xff) is 0..255, so the "% 1000" offsets
										// below add at most 255. For example, previous 1000,
										// raceTime 2000, two slots left: 1100 + rand % 450, giving
										// 1100..1355, capped at raceTime-100.
										time = (sortedTimes[index - 1] + 100)
												+ ((nextRandom() & 0xff) % Math.max(1, (raceTime - 100 - sortedTimes[index - 1]) / (playerRank - index)));
										if (time >= raceTime - 100)
											time = raceTime - 100;
									} else if (index == playerRank)
										time = raceTime + 100
												+ ((nextRandom() & 0xff) % 1000);
									else
										time = (sortedTimes[index - 1] + 100)
												+ ((nextRandom() & 0xff) % 1000);
									for (int j = 0; j < times.length; j++)
										if (times[j] == sortedTimes[index]) {
											times[j] = time;
											break;
										}

									sortedTimes[index] = time;
								}
							}
							start = playerRank;
							end = rows.length - 1;
						}

						if (playerRank == rows.length - 1)
							if (raceTime < sortedTimes[rows.length - 2])
								raceTime = (sortedTimes[rows.length - 2] + 100)
										+ (nextRandom() & 0xff) % 1000;
					}
					// Outside gameMode 2, row playerRank is the player's row. Every other row
					// takes the next ranked time in order.
					for (int row = 0, source = -1; row < rows.length; row++) {
						int time;
						String name;
						if (gameMode == 2 || playerRank != row) {
							for (int j = 0; j < times.length; j++)
								if (sortedTimes[ranked] == times[j]) {
									source = j;
									break;
								}

							time = times[source];
							times[source] = -1;
							if (gameMode != 2) {
								name = Resources.getText(opponentInfo[levelOpponents[levelIndex][source]][0]);
								rowTypes[row] = 1;
								rowIcons[row] = opponentInfo[levelOpponents[levelIndex][source]][2];

							} else {
								if (source == 0)
									name = Resources.getText(102);
								else
									name = Resources.getText(103);
								rowIcons[row] = 822;
							}
							rowColors[row] = (new int[] { 0xffffff, 0xffffff, 0xffff00 });
							ranked++;
						} else {
							time = raceTime;
							name = Resources.getText(104);
							rowTypes[row] = 2;
							rowIcons[row] = 822;
							rowColors[row] = (new int[] { 0xffffff, 0xffffff, 0xffff00 });
						}
						// splitTime fills clockParts, which are printed as two-digit fields
						// separated by colons.
						splitTime(time);
						rows[row] = (row + 1) + ". " + name + "\n"
								+ (clockParts[0] < 10 ? "0" : "") + clockParts[0] + ":"
								+ (clockParts[1] < 10 ? "0" : "") + clockParts[1]
								+ ":"
								+ (clockParts[2] < 10 ? "0" : "") + clockParts[2];

						int reward = baseRewards[levelIndex / 4];

						reward = reward * rewardPercents[row] / 100;
						if (row == rows.length - 1)
							reward = 0;
						else if (playerRank == row) {
							// For example, base 2000, raceScore 0, percent 50, upgradeLevels[3] 2: 2000
							// * 60 / 100 = 1200.
							reward = (baseRewards[levelIndex / 4] + raceScore)
									* (rewardPercents[playerRank] + 5 * upgradeLevels[3])
									/ 100;

							if (raceScore > bestRaceScore)
								bestRaceScore = raceScore;
						}

						if (gameMode == 0) {
							if (row == 0)
								if (careerLevel == GameController.levelNameIds.length - 1)
									reward = 1000000;
							rows[row] = rows[row] + "\n + $" + reward;
						} else if (gameMode == 1) {
							// A single race (gameMode 1) pays half the reward.
							reward >>= 1;
							rows[row] = rows[row] + "\n + $" + reward;
						}
						if (gameMode != 2)
							if (playerRank == row) {
								coins += reward;

								for (int j = 0; j < upgradeAvailable.length; j++)
									upgradeAvailable[j] = true;
							}
					}
					System.out.println("Demo over Text >>>>>>>>>:"
							+ Resources.getText(181));
					showMenu(0, rows, rowIcons, false,
							rowColors, true, faces, styles, sizes, 0);
					// The career advances only on a first place with carsDrawn set. Clearing carsDrawn
					// keeps a redraw from advancing it twice.
					if (gameMode == 0)
						if (playerRank == 0 && carsDrawn) {
							System.out.println("sm_levelCareer++;");
							careerLevel++;
							carsDrawn = false;
							if (careerLevel == GameController.levelNameIds.length) {
								slotEnabled[3] = true;
								careerComplete = true;
								for (int i = 0; i < upgradeLevels.length; i++)
									carUpgrades[selectedCar][i] = upgradeLevels[i];

							}
							levelIndex = careerLevel;

						}
					AppHost.requestState(27, this);
				}
				break;

			case 6:
				for (int j = 0; j < levelTextIds[levelIndex].length; j++)
					if (levelTextIds[levelIndex][j] > -1)
						queueMessage(levelTextIds[levelIndex][j],
								levelTextSpeakers[levelIndex][j]);

				break;

			case 7:
				for (int k = 0; k < careerEndTextIds.length; k++)
					if (careerEndTextIds[k] > -1)
						queueMessage(careerEndTextIds[k], careerEndSpeakers[k]);
				break;
		}
		scrollSelection(0);
		layoutDirty = false;
	}

	// ascending insertion sort into a new array
	private static int[] sortCopy(int[] values) {
		int sorted[] = new int[values.length];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = -1;
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			int pos = 0;

			for (; pos < sorted.length; pos++) {
				if (sorted[pos] == -1) {
					sorted[pos] = value;
					break;
				}

				if (value < sorted[pos]) {
					for (int k = sorted.length - 1; k > pos; k--)
						sorted[k] = sorted[k - 1];

					sorted[pos] = value;
					break;
				}
			}
		}
		return sorted;
	}


	private void scrollSelection(int step) {
		layoutFits = true;
		int width = 164;
		if (mode == 2) {
			selectedSkill += step;

			if (selectedSkill > skillIcons.length - 1)
				selectedSkill = 0;
			else if (selectedSkill < 0)
				selectedSkill = (byte) (skillIcons.length - 1);

			// second pass runs with the list height shrunk to fit above the footer
			for (int attempt = 0; attempt < 2; attempt++) {
				if (layoutFits) {
					if (largeSkillIcons != null)
						width = 116;
					else
						width = 139;
				}

				String price = null;
				if (upgradeLevels[selectedSkill] < 4)
					price = "" + upgradePrices[selectedSkill][upgradeLevels[selectedSkill]];
				descriptionTexts[0] = new Screen(Resources.getText(skillNameIds[selectedSkill]) + (upgradeLevels[selectedSkill] >= 4 ? "\n"
						+ Resources.getText(159) : " " + price + "$."
						+ (upgradeAvailable[selectedSkill] ? "" : "\n"
								+ Resources.getText(159))), width);
				int top = headerHeight + computeListTop(true);
				int footerY = getFooterY();
				if (top + listHeight <= footerY)
					break;
				listHeight = footerY - top;
				if (top + listHeight > footerY)
					layoutFits = false;
			}
		} else if (mode == 3) {
			if (gameMode == 2 && activeSlot == -1)
				activeSlot = selectedCar;
			do {
				selectedCar += step;
				if (selectedCar < 0)
					selectedCar = 3;
				else if (selectedCar > 3)
					selectedCar = 0;
			} while (slotIds[selectedCar] < 0);

			modelByType[2] = selectedCar;
			String name = slotEnabled[selectedCar] ? Resources
					.getText(slotNameIds[selectedCar]) : Resources
					.getText(158);
			int textWidth;
			if ((textWidth = Screen.defaultFont.stringWidth(name)) > 164)
				textWidth = 164;

			descriptionTexts[0] = new Screen(name, textWidth);
			if (headerHeight + listHeight + computeListTop(false) > getFooterY())
				listHeight = (getFooterY() - headerHeight)
						- computeListTop(false);
		}
		if (100 > listHeight)
			centerOffset = (100 - listHeight) >> 1;
	}

	private void drawCareerMap(Graphics g) {
		clearScreen(g);
		drawTitle(g);

		int y = headerHeight + ((getFooterY() - headerHeight - 160) >> 1);

		g.setClip(0, headerHeight, 176, getFooterY() - headerHeight);

		Resources.drawSprite(88, y, 624, g);
		for (int j = 0; j < careerLevel; j++)
			for (int jj = 0; jj < clearedSprites[j].length; jj++)
				Resources.drawSprite(88, y, clearedSprites[j][jj], g);
		// the last sprite of the current level blinks
		for (int j = 0; j < levelSprites[levelIndex].length; j++)
			if (j < levelSprites[levelIndex].length - 1 || (elapsedTicks >> 9) % 2 == 1)
				Resources.drawSprite(88, y, levelSprites[levelIndex][j], g);

		drawLabelPair(g, true, 11, 6);

	}

	private void drawCarSelect(Graphics g) {
		clearScreen(g);
		drawSelectedCar(g);
		drawTitle(g);
		byte levels[] = defaultSlots[selectedCar];
		if (slotEnabled[3] || gameMode == 2)
			for (int i = 0; i < carUpgrades[selectedCar].length; i++)
				if (carUpgrades[selectedCar][i] > 0) {
					levels = carUpgrades[selectedCar];
					break;
				}

		drawSkillBars(g, levels, false);
		drawScrollArrows(g);
		drawDescription(g, -1, false);
		drawLabelPair(g, true, 11, -1);

	}

	private void drawPartIntro(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawLabelPair(g, true, 11, -1);
	}


	private void drawChampion(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		Resources.drawSprite(88, headerHeight, 63, g);
		drawLabelPair(g, true, 11, -1);
	}

	private void drawOpponents(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawMenu(0, g);
		drawLabelPair(g, true, 11,
				dialogState != 0 ? -1 : 6);
	}

	private void drawResults(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawMenu(0, g);
		if (GameController.demoMode) {
			drawLabelPair(g, false, 179, 182);
		} else
			drawLabelPair(g, true, 11, -1);

	}

	private void drawGarage(Graphics g) {
		clearScreen(g);
		drawSelectedCar(g);
		drawTitle(g);
		drawSkillBars(g, upgradeLevels, true);
		drawScrollArrows(g);
		drawDescription(g, -1, true);
		drawLabelPair(g, true, 11, -1);
	}

	private static void setClipBounds(Graphics g, int x, int y, int w, int h) {
		if (x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if (x + w > clipX + clipW)
			w -= ((x + w) - clipX) - clipW;
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h > clipY + clipH)
			h -= ((y + h) - clipY) - clipH;
		g.setClip(x, y, w, h);
	}

	public static void fillTiles(int x, int y, int w, int h, Graphics g) {
		g.setClip(x, y, w, h);
		for (int tileX = x; tileX < x + w; tileX += 8)
			for (int tileY = y; tileY < y + h; tileY += 8)
				Resources.drawSprite(tileX, tileY, 672, g);

	}

    public static void drawPanel(
        int x,
        int y,
        int w,
        int h,
        byte flags,
        boolean plain,
        int percent,
        int fillColor,
        boolean showShadow,
        short[] sprites,
        Graphics graphics)
    {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        if(clipX > x + w || clipX + clipW < x || clipY > y + h || clipY + clipH < y)
        {
            return;
        }
        int border = 5;
        int flatStyle = 0;
        if(sprites == null)
        {
            flatStyle = 1;
            border = 1;
            if(fillColor == 0x1E2A42)
            {
                graphics.setColor(0x9CBEFF);
            }
            else
            {
                graphics.setColor(0xffff00);
            }
        }
        else
        {
            graphics.setColor(fillColor);
        }
        int fillWidth = (w * percent / 100) >> 1;
        setClipBounds(graphics, x + border, y, w, border);
        // Flag bits: 1 top, 2 bottom, 4 left, 8 right, 0x10 corners. The interior is always filled
        // with fillColor at the end, on top of any edge overlap.
        if((flags & 1) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x + border, y, w - (border << 1), border);
            }
            else
            {
                int offset = 0;
                while(offset < fillWidth)
                {
                    Resources.drawSprite(x + 5 + offset, y, sprites[0], graphics);
                    Resources.drawSprite((x + w) - 10 - offset, y, sprites[0], graphics);
                    offset += 5;
                }
            }
        }
        setClipBounds(graphics, x + border, (y + h) - border, w, border << 1);
        if((flags & 2) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x + border, (y + h) - border, w - (border << 1), border);
            }
            else
            {
                int offset = 0;
                while(offset < fillWidth)
                {
                    if(showShadow)
                    {
                        Resources.drawSprite((x + (border << 1)) + offset, y + h, 889, graphics);
                        Resources.drawSprite((x + w) - border - offset, y + h, 889, graphics);
                    }
                    Resources.drawSprite(x + border + offset, (y + h) - border, sprites[1], graphics);
                    Resources.drawSprite(((x + w) - (border << 1)) - offset, (y + h) - border, sprites[1], graphics);
                    offset += border;
                }
            }
        }
        setClipBounds(graphics, x, y + border, border, h - (border << 1));
        if((flags & 4) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x, y + border, border, h - (border << 1));
            }
            else
            {
                for(int offset = y + border; offset < (y + h) - border; offset += border)
                {
                    Resources.drawSprite(x, offset, sprites[2], graphics);
                }
            }
        }
        setClipBounds(graphics, x + w - border, y + border, border << 1, h - border);
        if((flags & 8) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect((x + w) - border, y + border, border, h - (border << 1));
            }
            else
            {
                for(int offset = y + border; offset < (y + h) - border; offset += border)
                {
                    if(showShadow)
                    {
                        Resources.drawSprite(x + w, offset + border, 889, graphics);
                    }
                    Resources.drawSprite((x + w) - border, offset, sprites[3], graphics);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        if((flags & 0x10) != 0)
        {
            if(showShadow)
            {
                Resources.drawSprite((x + w) - border, (y + h) - border, 889, graphics);
                Resources.drawSprite((x + w) - border, y, 888, graphics);
                Resources.drawSprite(x, (y + h) - border, 886, graphics);
                Resources.drawSprite((x + w) - border, (y + h) - border, 887, graphics);
            }
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x, y, border, border);
                graphics.fillRect((x + w) - border, y, border, border);
                graphics.fillRect(x, (y + h) - border, border, border);
                graphics.fillRect((x + w) - border, (y + h) - border, border, border);
            }
            else
            {
                Resources.drawSprite(x, y, sprites[4], graphics);
                Resources.drawSprite((x + w) - border, y, sprites[5], graphics);
                Resources.drawSprite(x, (y + h) - border, sprites[6], graphics);
                Resources.drawSprite((x + w) - border, (y + h) - border, sprites[7], graphics);
            }
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
    }

    private static void drawScrollArrows(Graphics graphics)
    {
        int x = areaWidth >> 1;
        if(mode == 3)
        {
            x = slotX + 58;
        }
        Resources.drawSprite(x, headerHeight, 669, graphics);
        Resources.drawSprite(x, headerHeight + listHeight, 667, graphics);
    }

    private static void drawSelectedCar(Graphics graphics)
    {
        graphics.setClip(slotX, contentTop, 176 - slotX, listHeight);
        Resources.drawSprite(slotX, contentTop - centerOffset, 258, graphics);
        graphics.setClip(0, 0, 176, 220);
        int y = contentTop - centerOffset;
        // Overlays from iconGrid are stacked in this order, so later draws cover earlier ones.
        // Level 3 in slot 2 swaps columns 3 and 4 for 5 and 6, and any level in slot 1 moves the
        // rest down 1 pixel. When upgradeLevels[3] reaches 4, iconGrid rows need at least 11
        // entries.
        if(slotEnabled[selectedCar])
        {
            if(iconGrid != null)
            {
                Resources.drawSprite(slotX, y, iconGrid[selectedCar][1], graphics);
                Resources.drawSprite(slotX, y, iconGrid[selectedCar][2], graphics);
                int second = 3;
                int third = 4;
                if(upgradeLevels[2] >= 3)
                {
                    second = 5;
                    third = 6;
                }
                Resources.drawSprite(slotX, y, iconGrid[selectedCar][second], graphics);
                Resources.drawSprite(slotX, y, iconGrid[selectedCar][third], graphics);
                if(upgradeLevels[1] >= 1)
                {
                    y++;
                }
            }
            Resources.drawSprite(slotX, y, slotIds[selectedCar], graphics);
            if(iconGrid != null)
            {
                if(upgradeLevels[0] >= 3)
                {
                    Resources.drawSprite(slotX, y, iconGrid[selectedCar][0], graphics);
                }
                if(upgradeLevels[3] >= 1)
                {
                    Resources.drawSprite(slotX, y, iconGrid[selectedCar][7], graphics);
                }
                if(upgradeLevels[3] >= 4)
                {
                    for(int column = 8; column <= 10; column++)
                    {
                        Resources.drawSprite(slotX, y, iconGrid[selectedCar][column], graphics);
                    }
                }
            }
        }
        else
        {
            Resources.drawSprite(slotX, y, 279, graphics);
        }
        graphics.setClip(0, 0, 176, 220);
    }

    public static void drawLabelPair(Graphics graphics, boolean showEmpty, int leftIndex, int rightIndex)
    {
        graphics.setClip(0, 0, 176, 220);
        if(buttonPanels == null)
        {
            buttonPanels = new Screen[2];
        }
        int rightWidth;
        int rightHeight;
        if(rightIndex > -1)
        {
            String label = Resources.getText(rightIndex);
            buttonPanels[1] = new Screen(label, Screen.defaultFont.stringWidth(label) + 1);
            rightWidth = buttonPanels[1].width + 10;
            rightHeight = buttonPanels[1].height + 10;
        }
        else
        {
            rightWidth = 10;
            rightHeight = 8;
        }
        int leftWidth;
        int leftHeight;
        if(leftIndex > -1)
        {
            String label = Resources.getText(leftIndex);
            buttonPanels[0] = new Screen(label, Screen.defaultFont.stringWidth(label) + 1);
            leftWidth = buttonPanels[0].width + 10;
            leftHeight = buttonPanels[0].height + 10;
        }
        else
        {
            leftWidth = 10;
            leftHeight = 8;
        }
        int leftY = 220 - leftHeight;
        int rightY = 220 - rightHeight;
        int rightX = 176 - rightWidth;
        if(showEmpty && leftIndex < 0)
        {
            Resources.drawSprite(0, leftY, 668, graphics);
        }
        else if(leftIndex > -1)
        {
            drawPanel(0, leftY, leftWidth, leftHeight, (byte)0x1f, false, 100, 0x1e2a42, false, panelTiles, graphics);
            buttonPanels[0].draw(graphics, 5, leftY + 5, 0xffffff, 0xffffff);
        }
        if(rightIndex > -1)
        {
            drawPanel(rightX, rightY, rightWidth, rightHeight, (byte)0x1f, false, 100, 0x1e2a42, false, panelTiles, graphics);
            buttonPanels[1].draw(graphics, rightX + 5, rightY + 5, 0xffffff, 0xffffff);
        }
        else if(showEmpty && leftIndex > -1)
        {
            Resources.drawSprite(rightX, rightY, 668, graphics);
        }
        if(rightIndex > -1 || leftIndex > -1)
        {
            int footerY = getFooterY();
            for(int x = 0; x < 176; x += 5)
            {
                Resources.drawSprite(x, footerY, 251, graphics);
            }
        }
    }

    private static int computeListTop(boolean hasHeader)
    {
        int top = descriptionTexts[0].height;
        int extra = -1;
        if(hasHeader)
        {
            extra = 26;
        }
        if(extra > top)
        {
            top = extra;
        }
        return 10 + top;
    }

    public static int getFooterY()
    {
        if(buttonPanels != null)
        {
            if(buttonPanels[1] == null)
            {
                String label = Resources.getText(11);
                buttonPanels[1] = new Screen(label, Screen.defaultFont.stringWidth(label) + 1);
            }
        }
        else
        {
            buttonPanels = new Screen[2];
            String label = Resources.getText(7);
            buttonPanels[1] = new Screen(label, Screen.defaultFont.stringWidth(label) + 1);
        }
        int panelHeight = buttonPanels[1].height + 10;
        int bottom = 220 - panelHeight;
        int footerY;
        if(8 > panelHeight)
        {
            footerY = 207;
        }
        else
        {
            footerY = bottom - 5;
        }
        return footerY;
    }

    private static int countDigits(int value)
    {
        int abs;
        if((abs = Math.abs(value)) < 10)
        {
            return 1;
        }
        int count = 0;
        for(; abs > 0; abs /= 10)
        {
            count++;
        }
        return count;
    }

    private static void showUpgradeDialog()
    {
        // Level 4 is the maximum, so upgradePrices and upgradeOfferIds rows are indexed by levels 0 to 3.
        // State 1 is a plain message and state 2 is a purchase confirmation.
        if(upgradeLevels[selectedSkill] >= 4)
        {
            showMenu(1, new String[] {
                Resources.getText(92)
            }, new short[] {
                807
            }, true, null, false, null, null, null, 2);
            dialogState = 1;
            return;
        }
        if(coins >= upgradePrices[selectedSkill][upgradeLevels[selectedSkill]])
        {
            String[] costText = {
                "" + upgradePrices[selectedSkill][upgradeLevels[selectedSkill]]
            };
            showMenu(1, new String[] {
                Resources.formatText(upgradeOfferIds[selectedSkill][upgradeLevels[selectedSkill]], costText),
                " ",
                Resources.getText(90),
                Resources.getText(91)
            },
            new short[] {
                807, -1, -1, -1
            }, true, null, false, null, null, null, 2);
            dialogState = 2;
            return;
        }
        showMenu(1, new String[] {
            Resources.getText(93)
        }, new short[] {
            807
        }, true, null, false, null, null, null, 2);
        dialogState = 1;
    }

    private static void showMenu(int menuIndex, String[] labels, short[] icons, boolean highlight, int[][] rowColors, boolean selectable, int[] faces, int[] styles, int[] sizes, int align)
    {
        menus[menuIndex].clear();
        for(int row = 0; row < labels.length; row++)
        {
            short icon = -1;
            if(icons != null)
            {
                icon = icons[row];
            }
            MenuItem item = new MenuItem(labels[row], icon, menus[menuIndex], rowColors != null ? rowColors[row] : null, rowColors != null ? rowColors[row] : null, selectable, faces, styles, sizes, align);
            menus[menuIndex].addItem(item);
            if(highlight)
            {
                if(row > 1)
                {
                    item.layoutFlags = 16;
                }
                if(row > 2)
                {
                    menus[menuIndex].getItem(row).setStyle(12, 0x9cbeff);
                }
            }
        }

        int height;
        if((height = menus[menuIndex].getTotalHeight()) > menuMaxHeight)
        {
            height = menuMaxHeight;
        }
        menus[menuIndex].setProperty(13, height);
        menus[menuIndex].selectFirstOption();
    }

    private void confirmUpgrade()
    {
        // The cost is read at the current level before that level is incremented, so these two
        // lines must stay in this order. This only runs while the confirm dialog (state 2) is open
        // and menus[1].selection equals 2. dialogState is reset to 0 on every call, which closes
        // whatever dialog was open.
        if(dialogState == 2 && menus[1].selection == 2)
        {
            coins -= upgradePrices[selectedSkill][upgradeLevels[selectedSkill]];
            upgradeLevels[selectedSkill]++;
            upgradeAvailable[selectedSkill] = false;
            AppHost.requestState(27, this);
            scrollSelection(0);
        }
        dialogState = 0;
    }

    private static void drawMenu(int menuIndex, Graphics graphics)
    {
        if(menuIndex == 0 && dialogState != 0 || menuIndex == 1 && dialogState == 0)
        {
            return;
        }
        int contentHeight = menus[menuIndex].getTotalHeight();
        int itemWidth = menus[menuIndex].getItemWidth();
        int visibleHeight = menus[menuIndex].getVisibleHeight();
        int scrollOffset = menus[menuIndex].scrollOffset;
        int x = (176 - itemWidth) >> 1;
        int y = headerHeight + padding + ((menuMaxHeight - contentHeight) >> 1);
        if(menuIndex == 0)
        {
            y = headerHeight + padding;
        }
        if(mode == 1)
        {
            y = 67 + padding;
        }
        else
        {
            int overflow;
            if((overflow = contentHeight - visibleHeight) < 0)
            {
                overflow = 0;
            }
            int clipTop = y - padding;
            int span = contentHeight + (padding << 1);
            int clipHeight;
            if(overflow > 0)
            {
                if(scrollOffset == 0)
                {
                    clipHeight = span - (padding + (overflow >> 1));
                }
                else if(scrollOffset == contentHeight - visibleHeight)
                {
                    clipTop += padding + (overflow >> 1);
                    clipHeight = span - (padding + (overflow >> 1));
                }
                else
                {
                    clipTop += padding + (overflow >> 1);
                    clipHeight = span - ((padding << 1) + overflow);
                }
            }
            else
            {
                clipHeight = span + padding;
            }
            graphics.setClip(0, clipTop, 176, clipHeight);
            if(menuIndex == 0)
            {
                int rowY = headerHeight - scrollOffset + (overflow >> 1);
                for(int row = 0; row < menus[menuIndex].getItemCount(); row++)
                {
                    int rowHeight = menus[menuIndex].getItem(row).getHeight();
                    // rowTypes must have an entry for every item. Style 1 draws a blue panel,
                    // style 2 a brown panel, and any other value leaves the row bare.
                    if(rowTypes[row] == 1)
                    {
                        drawPanel(0, rowY, 176, rowHeight + (padding << 1), (byte)0x1f, false, 100, 0x1e2a42, false, panelTiles, graphics);
                    }
                    else if(rowTypes[row] == 2)
                    {
                        drawPanel(0, rowY, 176, rowHeight + (padding << 1), (byte)0x1f, false, 100, 0x734500, false, altPanelTiles, graphics);
                    }
                    rowY += rowHeight + menus[menuIndex].getProperty(14);
                }
                x = padding;
                y = headerHeight + padding;
            }
            else if(menus[menuIndex].getItemCount() > 0)
            {
                drawPanel(x - padding, (y - padding - scrollOffset) + (overflow >> 1), itemWidth + (padding << 1), contentHeight + (padding << 1), (byte)0x1f, false, 100, 0x1e2a42, true, panelTiles, graphics);
            }
            else
            {
                graphics.setColor(0x9cbeff);
                graphics.fillRect(x - padding, (y - padding - scrollOffset) + (overflow >> 1), itemWidth + (padding << 1), contentHeight + (padding << 1));
                graphics.setColor(0);
                graphics.fillRect((x - padding) + 1, ((y - padding - scrollOffset) + (overflow >> 1)) + 1, (itemWidth + (padding << 1)) - 2, (contentHeight + (padding << 1)) - 2);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        menus[menuIndex].draw(graphics, x, y);
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void drawTitle(Graphics graphics)
    {
        Resources.drawSprite(0, (titleText.height > 24 ? titleText.height - 24 : 0), 673, graphics);
        int titleY = (headerHeight - titleText.height) >> 1;
        titleText.draw(graphics, 4, titleY, 0xffffff, 0xffffff);
        if(mode != 2 && mode != 3 && mode != 7 && mode != 8)
        {
            fillTiles(0, headerHeight, 176, getFooterY() - headerHeight, graphics);
        }
    }

    private static void drawSkillBars(Graphics graphics, byte[] levels, boolean highlightSlot)
    {
        if(mode == 2)
        {
            int digitCount = countDigits(coins);
            int coinX;
            Resources.drawSprite((coinX = 176 - digitCount * 6 - 13) - 6, 7, 713, graphics);
            drawNumber(coinX, 7, coins, digitCount, bestSprites, graphics);
        }
        int panelHeight = listHeight;
        int panelY = headerHeight;
        if(highlightSlot)
        {
            panelHeight -= 16;
            panelY += 8;
        }
        drawPanel(0, panelY, areaWidth, panelHeight, (byte)0x1f, false, 100, 0x1e2a42, false, panelTiles, graphics);
        // The panel is split into four rows, so upgradeLevels should hold four skills.
        int rowHeight = (panelHeight - 10) >> 2;
        int rowY = panelY + (padding + (rowHeight >> 1));
        int barWidth = areaWidth - 30 - 7 - (padding << 1);
        for(byte skill = 0; skill < upgradeLevels.length; skill++)
        {
            if(highlightSlot && skill == selectedSkill)
            {
                if(selectIcons != null)
                {
                    Resources.drawSprite(15, rowY, selectIcons[skill], graphics);
                }
                else
                {
                    drawPanel(7, rowY - 4, 17, 10, (byte)0x1f, false, 100, 0x734500, false, altPanelTiles, graphics);
                    Resources.drawSprite(15, rowY, skillIcons[skill], graphics);
                }
            }
            else
            {
                Resources.drawSprite(15, rowY, skillIcons[skill], graphics);
            }
            int fill = ((barWidth - 2) * levels[skill]) / 4;
            graphics.setColor(0x191b25);
            graphics.fillRect(33, rowY - 4, barWidth, 8);
            if(mode != 3 && !upgradeAvailable[skill])
            {
                graphics.setColor(0x9cbeff);
            }
            else
            {
                graphics.setColor(0x9cbeff);
            }
            graphics.fillRect(34, (rowY - 4) + 1, fill, 6);
            graphics.setColor(0xbed4ff);
            graphics.fillRect(34, (rowY - 4) + 1, fill, 1);
            if(highlightSlot && skill == selectedSkill && levels[skill] < 4)
            {
                graphics.setColor(0x21417d);
                graphics.fillRect(34 + fill, (rowY - 4) + 1, barWidth / 4, 6);
                graphics.setColor(0x6f84ab);
                graphics.fillRect(34 + fill, (rowY - 4) + 1, barWidth / 4, 1);
            }
            rowY += rowHeight;
        }
    }

    private static void drawDescription(Graphics graphics, int listTop, boolean showPanel)
    {
        int listY;
        if(listTop > -1)
        {
            listY = listTop;
        }
        else
        {
            listY = headerHeight + listHeight;
        }
        for(int x = 0; x < 176; x += 5)
        {
            Resources.drawSprite(x, listY, 671, graphics);
        }
        listY += 7;
        int textX = 88 - (descriptionTexts[0].width >> 1);
        if(showPanel && layoutFits)
        {
            int panelW = 15;
            int panelH = 8;
            if(largeSkillIcons != null)
            {
                panelW = 24;
                panelH = 13;
            }
            int rowY = listY + (panelH >> 2);
            int panelX;
            drawPanel(panelX = panelW >> 2, rowY, panelW + (panelW >> 1), panelH << 1, (byte)3, true, 100, 0x1e2a42, true, panelTiles, graphics);
            drawPanel(panelX, rowY, panelW + (panelW >> 1), panelH << 1, (byte)0x1c, false, 100, 0x1e2a42, false, panelTiles, graphics);
            int iconY = rowY + panelH;
            if(largeSkillIcons == null)
            {
                Resources.drawSprite(panelX + ((panelW + (panelW >> 1)) >> 1), iconY, skillIcons[selectedSkill], graphics);
            }
            else
            {
                Resources.drawSprite(panelX + ((panelW + (panelW >> 1)) >> 1), iconY, largeSkillIcons[selectedSkill], graphics);
            }
            textX = panelW << 1;
            listY = iconY - panelH;
        }
        if(mode == 2 && (!upgradeAvailable[selectedSkill] || upgradeLevels[selectedSkill] >= 4))
        {
            descriptionTexts[0].drawRange(graphics, textX, listY, 0xffffff, 0xffffff, 0, descriptionTexts[0].lines.length - 1, false);
            descriptionTexts[0].drawRange(graphics, textX, listY, 0xd91a1a, 0xd91a1a, descriptionTexts[0].lines.length - 1, descriptionTexts[0].lines.length, false);
            return;
        }
        descriptionTexts[0].draw(graphics, textX, listY, 0xffffff, 0xffffff);
    }

    public static void flushQueue()
    {
        while(queueCount > 0)
        {
            popQueue();
        }
    }

    // Drops the oldest queued message and shifts the rest forward.
    private static void popQueue()
    {
        if(queueCount > 0)
        {
            for(int idx = 1; idx < queueCount; idx++)
            {
                messageTextIds[idx - 1] = messageTextIds[idx];
                messageIconIds[idx - 1] = messageIconIds[idx];
                messageSpeakers[idx - 1] = messageSpeakers[idx];
            }
            queueCount--;
        }
    }

    private static void showNextMessage()
    {
        if(queueCount > 0)
        {
            showMenu(1, new String[] {
            		(messageIconIds[0] > -1 ? "" : Resources.getText(opponentInfo[messageSpeakers[0]][0]) + ": ") + Resources.getText(messageTextIds[0])
            }, new short[] {
            	messageIconIds[0]
            }, true, null, false, null, null, null, 2);
            dialogState = 1;
            popQueue();
        }
    }

    // Queues a message; when the queue is full the last entry is overwritten.
    private static void queueMessage(int textId, int speaker)
    {
        // The three arrays are a parallel queue of text id, icon id and speaker. speaker must
        // be a row of opponentInfo with at least three entries.
        messageTextIds[queueCount] = (short)textId;
        messageIconIds[queueCount] = opponentInfo[speaker][2];
        messageSpeakers[queueCount] = (short)speaker;
        if(queueCount < messageTextIds.length - 1)
        {
            queueCount++;
        }
    }

    // Widths are 8.8 fixed point; x arrives in whole pixels.
    private static final void drawTripleBar(int x, int y, int w, int h, int tint, int iconIndex, Graphics graphics)
    {
        int step = w >> 2;
        int xFixed = x << 8;
        graphics.setColor(shadeColor(tint, 0x473011));
        graphics.fillRect(xFixed >> 8, y, w >> 8, h);
        Resources.drawSprite((xFixed >> 8) + (w >> 8), y, barIcons[iconIndex], graphics);
        int y2 = y + h;
        int x2Fixed = xFixed - step;
        int w2 = w + (step << 1);
        graphics.setColor(shadeColor(tint, 0x392505));
        graphics.fillRect(x2Fixed >> 8, y2, w2 >> 8, h);
        int y3 = y2 + h;
        int x3Fixed = x2Fixed - step;
        int w3 = w2 + (step << 1);
        graphics.setColor(shadeColor(tint, 0x291c06));
        graphics.fillRect(x3Fixed >> 8, y3, w3 >> 8, h);
    }


	// ____________________________________________________________________________
	private final static void drawStarfield( final Graphics gx )
	{
		int size = horizon - skylineHeight + 1;
		if ( size > 0 )
		{
			gx.setColor( 0 );
			gx.fillRect( 0, 0, 176, size );
		}

		int x, y;
		// backdropOffset holds 1/256 pixels.
		int posXoff = ( backdropOffset >> 8 );
		for ( int a = 0; a < 44; a++ )
		{
			x = ( starX[a] + posXoff ) % 176;
			y = starY[a];
			final int c = ( ( x * y ) & 127 ) + 128;
			gx.setColor( c, c, c );
			gx.fillRect( x, horizon - y, 1, 1 );
		}
	}


	private final static void initStarfield()
	{
		for ( int a = 0; a < 44; a++ )
		{
			starX[a] = ( nextRandom() >>> 1 ) % 176;
			starY[a] = ( nextRandom() >>> 1 ) % starHeightRange;
		}
	}


	/** Splits milliseconds into minutes, seconds and hundredths. */
	public static void splitTime( final int millis )
	{
		clockParts[0] = ( millis / 60000 );
		final int remainderMs = millis - ( clockParts[0] * 60000 );
		clockParts[1] = ( remainderMs / 1000 );
		clockParts[2] = ( remainderMs - ( clockParts[1] * 1000 ) ) / 10;
	}// ---------------------------------------------------------------------------------------------


	/** Draws a time as mm:ss.cc; sprites[0..9] are the digits, sprites[10] the separator. */
	private static void drawLapTime( int x, int posY, final int timeInMillis, final short[] sprites, final Graphics gx )
	{
		final int sprW = Resources.spriteInfo( sprites[0], 0 ),
				sepW = Resources.spriteInfo( sprites[10], 0 );
		int packedTime,
				cursorX = x - ( ( sprW << 1 ) + sprW + sepW );
		// ----------------------------------------------------------------------------------------
		splitTime( timeInMillis );
		packedTime = ( clockParts[0] * 10000 ) + ( clockParts[1] * 100 ) + clockParts[2];

		// ........................................................................................
		int divisor = 100000,
				halfDigit = ( sprW >> 1 );

		for ( byte s = 0; s < 6; s++ )
		{
			if ( s == 2 || s == 4 )
			{
				cursorX += ( sepW >> 1 );
				drawCenteredSprite( cursorX, posY, sprites[10], gx );
				cursorX += halfDigit;
			}
			final int digit = ( packedTime / divisor );
			packedTime -= digit * divisor;
			divisor /= 10;
			cursorX += halfDigit;
			drawCenteredSprite( cursorX, posY, sprites[digit], gx );
			cursorX += halfDigit;
		}
		// ........................................................................................
	}// ---------------------------------------------------------------------------------------------


	/** Draws the race HUD. */
	private final static void drawRaceHud( final Graphics gx )
	{
		// ================================================================---------------
		gx.setClip( 0, 0, 176, 220 );
		int i, posX, posY, x, y, sprID;

		// ================================================================---------------
		drawCenteredSprite( 14, 25, 827, gx );
		drawCenteredSprite( 14, 14, rankSprites[playerRank], gx );
		drawCenteredSprite( 14, 14 + 22, hudSprites[opponentCount + 1], gx );
		// ================================================================---------------
		int sprW = Resources.spriteInfo( hudSprites[0], 0 ),
				sprH = Resources.spriteInfo( hudSprites[0], 1 );

		// --------------------------------
		// speed readout
		posY = ( 220 - sprH ) - 2;
		// Speed readout is (speedLevel * gearRatio >> 8) * 1.5, e.g. 100 gives 150. When metricUnits is false
		// it is scaled by 1000 / 1609, so 150 becomes 93.
		int rawSpeed = ( ( speedLevel * gearRatio ) >> 8 );
		i = rawSpeed + ( rawSpeed >> 1 );

		if ( !metricUnits )
			i = ( i * 1000 ) / 1609;
		drawNumber( 2, posY, i, 3, hudSprites, gx );
		x = 2 + ( sprW * 3 );
		y = posY + sprH;

		// indicators next to the speed readout
		if ( itemHudShown > 0 )
		{
			sprID = 674;
			if ( metricUnits )
				sprID = 278;
			final int iconY = y - Resources.spriteInfo( sprID, 1 );
			Resources.drawSprite( x, iconY, sprID, gx );
			x += Resources.spriteInfo( sprID, 0 ) + 3;
			// Maps speedLevel to a level of 1..6, e.g. 128 gives 3 + 1 = 4. speedLevel 256 or more is
			// capped at 6.
			int level = ( ( speedLevel * 6 ) >> 8 ) + 1;
			if ( level > 6 )
				level = 6;
			Resources.drawSprite( x, posY, hudSprites[level], gx );
			Resources.drawSprite( x + sprW, iconY, 259, gx );
		}

		// --------------------------------
		drawRadarDial( gx );

		// ================================================================---------------
		gx.setClip( 0, 0, 176, 220 );
		if ( itemHudShown > 0 )
		{
			x = 39 + 6 + 6;
			sprID = 855;
			if ( ( readyItems & 1 ) != 0 )
				sprID = 854;
			drawCenteredSprite( x, 14, sprID, gx );
		}


		// ..............................................
		if ( itemHudShown > 0 )
		{
			if ( ( readyItems & 2 ) != 0 )
				sprID = 856;
			else
				sprID = 857;
			x = 39 + 6 + 6 + 26;
			y = 14;
			drawCenteredSprite( x, y, sprID, gx );
			// ..............................................
			if ( ( readyItems & 4 ) != 0 )
				sprID = 850;
			else
				sprID = 851;
			x = 39 + 6 + 6 + 52;
			y = 14;
			drawCenteredSprite( x, y, sprID, gx );
		}


		// ================================================================---------------
		int cx = 6 + 113, cy = 12 + 8;
		if ( itemHudShown > 0 )
			for ( int n = 0; n < 3; n++ )
			{
				if ( n < ammo )
					i = 2;
				else
					i = 3;
				drawCenteredSprite( cx, cy, i, gx );
				cy -= 6;
			}
		// ================================================================---------------
		if ( viewMode == 1 && gameMode != 2 )
		{
			// ................
			int gap = carZ[0] >> 8;
			int targetRed = 0;
			int targetGreen = 0;
			if ( gap < 0 )
			{
				gap = -gap;
				targetGreen = 255;
			}
			else
				targetRed = 255;
			if ( gap > 150 )
				gap = 150;

			int baseWeight = 150 - gap;
			// Blends the base color (243, 169, 0) toward red when carZ[0] is ahead and toward
			// green when it is behind, weighted by 0..150 and divided by 150 below. For example,
			// +75 gives (249, 84, 0).
			int r = ( targetRed * gap ) + ( 243 * baseWeight ),
					g = ( targetGreen * gap ) + ( 169 * baseWeight );
			// ................
			posY = 30;
			// frame and color are hidden during part of the blink cycle
			final boolean showFrame = ( ( blinkTimer > 0 && blinkTimer % 700 < 250 ) == false );
			// ------------------------------
			gx.setColor( 0 );
			if ( showFrame == true )
			{
				gx.drawRect( 39, posY - 1, 83, 6 );
				gx.setColor( r / 150, g / 150, 0 );
			}
			gx.fillRect( 40, posY, 82, 5 );
			// ------------------------------
			posX = carZ[0] >> 8;
			final int maxGap = 150;
			if ( posX > maxGap )
				posX = maxGap;
			else if ( posX < -maxGap )
				posX = -maxGap;
			final int halfBarWidth = 41;
			posX = 81 - ( ( posX * halfBarWidth ) / maxGap );
			gx.setColor( 0 );
			gx.fillRect( posX - 2, posY, 5, 5 );
			gx.setColor( 0xffff00 );
			gx.fillRect( posX - 1, posY + 1, 3, 3 );
		}
		// -------------------------
		// lap time
		sprW = Resources.spriteInfo( timeDigits[0], 0 ) * 7;
		sprH = Resources.spriteInfo( timeDigits[0], 1 );
		cx = 176 - ( ( sprW >> 1 ) + 2 + 2 );
		cy = ( 220 - ( sprH << 1 ) );
		--cy;
		drawLapTime( cx, cy, raceTime, timeDigits, gx );
		// ------------------------------.............................
		if ( itemHudShown > 0 )
		{
			cy += ( ( sprH >> 1 ) + 2 );
			drawCenteredSprite( cx, cy, 890, gx );
			// ________________....................... LAP BEST
			cy += ( ( sprH >> 1 ) + 2 );
			posY = 0;
			if ( gameMode == 2 )
			{
				if ( trialTimes[0] >= 0 )
					posY = trialTimes[0];
			}
			else
			{
				posY = bestTimes[levelIndex];
			}
			drawLapTime( cx, cy, posY, bestTimeDigits, gx );
		}
	}



	/**
	 * Draws the radar: the track ahead and behind the player, the checkpoint marker and the
	 * opponent cars.
	 */
	private static void drawRadarDial( final Graphics gx )
	{
		gx.setClip( 132, 2, 42, 42 );
		drawCenteredSprite( 153, 23, 623, gx );
		gx.setColor( 0x577BBF );
		int i, m, dx, dy;
		int behindSlot, aheadSlot;
		behindSlot = aheadSlot = ( trackPos >> 8 );
		// points in 1/1024 pixels: previous and current, behind (p*, po*) and ahead (x0/y0, x/y)
		int px = ( 153 << 10 ), py = ( 30 << 10 );
		int x0 = px, y0 = py;
		int pox = px, poy = py;
		int x = x0, y = y0;
		int headingAhead = 0, headingBehind = 0;
		int points = 4;
		final int slotsPerPoint = 8;
		for ( i = 0; i < 10; i++ )
		{
			for ( int j = 0; j < slotsPerPoint; j++ )
			{
				m = aheadSlot++ & 511;
				headingAhead += segmentCurves[m];
				// headingAhead >> 13 indexes the 256-entry trigTable. Adding 0x40, a quarter of that table,
				// gives the other axis.
				x += trigTable[( headingAhead >> 13 ) & 0xff] << 2;
				y += -( trigTable[( ( headingAhead >> 13 ) + 0x40 ) & 0xff] << 2 );
				if ( i < 5 )
				{
					m = behindSlot--;
					headingBehind += segmentCurves[m & 511];
					pox += trigTable[( headingBehind >> 13 ) & 0xff] << 2;
					poy += trigTable[( ( headingBehind >> 13 ) + 0x40 ) & 0xff] << 2;
				}
			}
			gx.drawLine( ( x0 >> 10 ), ( y0 >> 10 ), ( x >> 10 ), ( y >> 10 ) );
			if ( i < 5 )
			{
				gx.drawLine( ( px >> 10 ), ( py >> 10 ), ( pox >> 10 ), ( poy >> 10 ) );
			}
			// ________________ checkpoint marker across the track
			if ( finishSegment >= 0 )
			{
				if ( ( aheadSlot - slotsPerPoint ) < finishSegment && aheadSlot >= finishSegment )
				{
					dx = ( y - y0 ) >> 8;
					dy = ( x - x0 ) >> 8;
					gx.drawLine( ( x0 >> 10 ) - dx, ( y0 >> 10 ) + dy, ( x0 >> 10 ) + dx, ( y0 >> 10 ) - dy );
				}
				if ( i < 5 && behindSlot <= finishSegment && ( behindSlot + slotsPerPoint ) > finishSegment )
				{
					dx = ( poy - py ) >> 8;
					dy = ( pox - px ) >> 8;
					gx.drawLine( ( px >> 10 ) - dx, ( py >> 10 ) + dy, ( px >> 10 ) + dx, ( py >> 10 ) - dy );
				}
			}
			radarX[i + 5] = ( short )( x0 >> 10 );
			radarY[i + 5] = ( short )( y0 >> 10 );
			points++;
			if ( i < 5 )
			{
				radarX[5 - i - 1] = ( short )( px >> 10 );
				radarY[5 - i - 1] = ( short )( py >> 10 );
			}
			x0 = x;
			y0 = y;
			px = pox;
			py = poy;
		}
		// ---------------- opponent cars
		int limit = -10200;
		// Each radar point covers 2048 units of carZ. A car at -10200 or less maps to point 0, the
		// farthest one behind.
		int n = 0;
		for ( int c = 15; c >= 0; c-- )
		{
			final byte car = drawOrder[c];
			if ( carTypes[car] >= 3 && carTypes[car] < 8 )
			{
				// advance to the radar point matching this car's position
				for ( ; n < points && carZ[car] > limit; limit += 2048, n++ ) {}
				final short sx = radarX[n];
				final short sy = radarY[n];
				gx.setColor( 0 );
				gx.fillRect( sx - 2, sy - 2, 5, 5 );
				gx.setColor( 0xff0000 );
				gx.fillRect( sx - 1, sy - 1, 3, 3 );
			}
		}
		// player
		gx.setColor( 0 );
		gx.fillRect( 151, 28, 5, 5 );
		gx.setColor( 0xffff00 );
		gx.fillRect( 152, 29, 3, 3 );
		gx.setClip( 0, 0, 176, 220 );
	}


	// ____________________________________________________________________________
	// ..................................................................PARTICLES_START
	private final static void clearParticles()
	{
		for ( int i = 0; i < 128; i++ )
			particleTypes[i] = 0x00;
		particleCount = 0;
	}


	private final static void spawnParticle( final byte type, final int ox, final int oy, final int oz, final int vx, final int vy )
	{
		if ( particleCount >= 128 )
			return;
		int i = 0;
		while ( i < 128 && particleTypes[i] != 0x00 )
			i++;
		particleOrder[particleCount++] = ( byte )i;
		particleTypes[i] = type;
		particleX[i] = ox;
		particleY[i] = oy;
		particleZ[i] = oz;
		particleVx[i] = vx;
		particleVy[i] = vy;
		particleLife[i] = ( particleLifetimes[type] - ( nextRandom() & 511 ) );
	}


	private final static void updateParticles( final int dtMs, final int advance )
	{
		int i;
		for ( int n = 0; n < particleCount; n++ )
		{
			i = particleOrder[n] & 0xff;
			switch ( particleTypes[i] )
			{
			case 2:
			case 4:
				particleZ[i] -= ( advance >> 2 );
				break;
			case 3:
				particleZ[i] -= ( advance >> 4 );
				break;
			case 5:
				particleZ[i] -= ( advance << 1 );
				break;
			case 6:
				particleZ[i] += ( dtMs - ( advance >> 1 ) );
				break;
			default:
				particleZ[i] -= advance;
				break;
			}
			particleLife[i] -= dtMs;
			if ( particleZ[i] > 0 && particleLife[i] > 0 )
			{
				if ( particleTypes[i] != 5 )
				{
					particleX[i] += ( particleVx[i] * dtMs ) >> 8;
					particleY[i] += ( particleVy[i] * dtMs ) >> 8;
				}
				switch ( particleTypes[i] )
				{
				case 2:
				case 3:
					particleVy[i] += dtMs;
					break;
				default:
					break;
				}
			}
			else
			{
				particleTypes[i] = 0;
			}
		}
		// ............
		// move dead particles to the end of the draw order
		int n,
				k = 1;
		for ( i = 0; i < particleCount; i++ )
		{
			n = particleOrder[i] & 0xff;
			if ( particleTypes[n] == 0 )
			{
				for ( ; k < particleCount; k++ )
				{
					n = particleOrder[k] & 0xff;
					if ( particleTypes[n] != 0 )
					{
						final byte t = particleOrder[i];
						particleOrder[i] = particleOrder[k];
						particleOrder[k] = t;
						break;
					}
				}
				if ( k >= particleCount )
					break;
			}
			k++;
		}
		particleCount = i;
		if ( i > 0 )
			sortParticles( 0, i );
	}// /


	/** Sorts the draw order by depth, farthest first. */
	private final static void sortParticles( int lo, int hi )
	{
		if ( hi <= lo + 1 )
			return;
		final int pivotZ = particleZ[particleOrder[lo] & 0xff];
		int n = lo + 1, belowStart = hi;
		while ( n < belowStart )
		{
			if ( particleZ[particleOrder[n] & 0xff] < pivotZ )
			{
				--belowStart;
				swapParticles( n, belowStart );
			}
			else
				n++;
		}
		swapParticles( --n, lo );
		sortParticles( lo, n );
		sortParticles( belowStart, hi );
	}


	private final static void swapParticles( final int a, final int b )
	{
		final byte t = particleOrder[a];
		particleOrder[a] = particleOrder[b];
		particleOrder[b] = t;
	}


	private final static void resetParticleDrawIndex()
	{
		particleDrawIndex = 0;
	}


	/** Draws the particles whose depth lies between nearDepth and farDepth, continuing from the last call. */
	private final static void drawParticles(
																					final Graphics gx,
																					final int scale,
																					final int centerX,
																					final int baseY,
																					final int farDepth,
																					final int nearDepth,
																					final int iconFrame )
	{
		final int s = ( scale >> 4 );
		// Carries on from where the previous call stopped this frame. Particles skipped here are
		// not seen again until resetParticleDrawIndex runs.
		int i = particleDrawIndex;
		// Gives a size class of 0..2, e.g. nearDepth 7482 gives 2.
		int size = nearDepth / 3741;
		if ( size > 2 )
			size = 2;
		// Shade falls as farDepth rises, e.g. 0 gives 1024, capped at 255, and 28672 gives 128.
		int shade = ( ( 8 << 12 ) - farDepth ) >> 5;
		if ( shade < 0 )
			shade = 0;
		if ( shade > 0xff )
			shade = 0xff;
		int n, screenX, screenY, m, c;
		for ( ; i < particleCount; i++ )
		{
			n = particleOrder[i] & 0xff;
			if ( particleZ[n] > farDepth )
				continue;
			// The order is sorted by depth, largest first, so the first particle nearer than nearDepth
			// ends this band.
			if ( particleZ[n] < nearDepth )
				break;
			if ( particleTypes[n] == 5 )
			{
				screenY = ( s << 4 ) - ( roadWidth >> 1 );
				if ( screenY <= 0 )
					continue;
				screenY >>= 3;
				screenX = centerX + ( ( particleX[n] * screenY ) >> 12 ) + ( ( ( playerX >> 3 ) * s ) >> 12 );
				screenY = baseY + ( ( particleY[n] * screenY ) >> 12 );
			}
			else
			{
				screenX = centerX + ( ( particleX[n] * s ) >> 12 );
				screenY = baseY + ( ( particleY[n] * s ) >> 12 );
			}
			switch ( particleTypes[n] )
			{
			case 1:
			case 4:
			{
				// m runs from 6 at a life of 4096 toward 0 as life runs out. It picks the
				// smokeSprites frame, offset by the size class.
				m = ( particleLife[n] * 6 ) >> 12;
				if ( smokeSprites != null )
				{
					final short spr = smokeSprites[size + m];
					if ( spr >= 0 )
						Resources.drawSprite( screenX, screenY, spr, gx );
					break;
				}
				c = ( ( ( 4096 - particleLife[n] ) * 80 ) >> 12 ) + 16;
				gx.setColor( c, c, c );
				c = ( 7 - m ) * ( 3 - size );
				gx.fillRect( screenX - ( c >> 1 ), screenY - ( c >> 1 ), c, c );
				break;
			}
			case 2:
			case 3:
			{
				c = 14 + ( n & 1 );
				m = ( -particleVx[n] * s ) >> c;
				final int py = ( -particleVy[n] * s ) >> c;
				c = particleLife[n] >> 2;
				gx.setColor( c, c, 0 );
				gx.drawLine( screenX, screenY, screenX + m, screenY + py );
				break;
			}
			case 5:
			{
				// the velocity slots keep the last screen position to draw a trail
				m = particleVx[n];
				c = particleVy[n];
				particleVx[n] = screenX;
				particleVy[n] = screenY;
				if ( m > -1000 )
				{
					gx.setColor( shade, shade, shade );
					gx.drawLine( screenX, screenY, screenX + ( ( m - screenX ) >> 1 ), screenY + ( ( c - screenY ) >> 1 ) );
				}
				break;
			}
			case 6:
			{
				final short spr = debrisSprites[iconFrame];
				if ( spr >= 0 )
					Resources.drawSprite( screenX, screenY, spr, gx );
				break;
			}
			default:
				break;
			}
		}
		particleDrawIndex = i;
	}// /


	// ..................................................................PARTICLES_END
	// ____________________________________________________________________________
	// ..................................................................SCORING
	private static void resetScoring()
	{
		pendingScore = 0;
		raceScore = 0;
		scoreMultiplier = 1;
		scoreStateTime = 0;
		scoreState = 3;
		for ( int k = 0; k < 2; k++ )
			popupY[k] = -1;
		scoreBoardY = 46;
		scoreBoardX = 174;
	}


	private static void setScoreState( final byte newState )
	{
		if ( gameMode == 2 )
			return;
		if ( newState == scoreState )
			return;

		if ( newState == 0 )
			if ( scoreState == 3 || scoreState == 2 )
				return;
		scoreStateTime = 0;


		if ( newState == 2 )
			if ( scoreState == 3 )
				return;
		if ( newState == 1 )
			if ( scoreState == 0 )
			{
				scoreMultiplier = 1;
				scoreState = newState;
				return;
			}
		scoreState = newState;
		switch ( scoreState )
		{
		case 1:
			pendingScore = 0;
			scoreMultiplier = 1;
			break;

		case 2:
			scoreMultiplier = 1;
			scoreDrainRate = ( pendingScore / 1000 );
			break;
		default:
			break;
		}
	}


	// ________________________________________________
	private static void tickScore( final int dtMs )
	{
		if ( gameMode == 2 )
			return;
		scoreStateTime += dtMs;
		int i,
				n;
		// ________________________________________
		// move the score popups up
		for ( i = 0; i < 2; i++ )
		{
			n = popupY[i] >> 10;
			if ( n >= 0 )
			{
				popupY[i] -= ( dtMs * popupSpeeds[i] );
			}
		}
		// ________________________________________
		switch ( scoreState )
		{
		case 0:
			if ( scoreStateTime > 1000 )
			{
				// pendingScore is held in 1/1024 points. After 1000 ms in state 0 it is banked
				// into raceScore and shown in popup slot popupSlot, which alternates between 0 and
				// 1.
				popupValues[popupSlot] = ( pendingScore >> 10 );
				raceScore += popupValues[popupSlot];
				if ( popupValues[popupSlot] > bestScore )
				{
					bestScore = popupValues[popupSlot];
				}
				popupSpeeds[popupSlot] = 161;
				popupY[popupSlot] = 79 << 10;
				popupSlot = ( popupSlot + 1 ) % 2;
				scoreState = 3;
			}
			break;
		// ................................................
		case 1:
			pendingScore += scoreMultiplier * 50 * 50;
			if ( scoreMultiplier < 4 )
			{
				if ( scoreStateTime > 3000 * scoreMultiplier )
					scoreMultiplier++;
			}
			break;
		// ................................................
		case 2:
			scoreMultiplier = 1;
			if ( scoreStateTime >= 1000 )
			{
				pendingScore = 0;
				scoreState = 3;
			}
			else
				pendingScore -= ( scoreDrainRate * dtMs );
			break;
		default:
			break;
		}
	}


	private static void drawScoreBoard( final Graphics gx )
	{
		if ( gameMode == 2 )
			return;
		int i, n, rowY, v, left;
		n = countDigits( raceScore );
		// Right-aligns raceScore at scoreBoardX using 6-pixel digits, with the icon 6 pixels further
		// left.
		Resources.drawSprite( ( ( scoreBoardX - ( n * 6 ) ) - 6 ), scoreBoardY, 713, gx );
		drawNumber( ( scoreBoardX - ( n * 6 ) ), scoreBoardY, raceScore, n, timeDigits, gx );
		if ( messageTimer > 0 )
			return;
		// ___________ two score popups and the pending score
		for ( i = 0; i < 3; i++ )
		{
			if ( i == 2 )
			{
				if ( scoreState == 3 )
					continue;
				rowY = 79;
				v = ( pendingScore >> 10 );
			}
			else
			{
				rowY = ( popupY[i] >> 10 );
				if ( rowY < 0 )
					continue;
				v = popupValues[i];
			}
			n = countDigits( v );
			left = 88 - ( ( ( n + 1 ) * 18 ) >> 1 );
			drawNumber( left + 18, rowY, v, n, bestSprites, gx );
			Resources.drawSprite( left, ( rowY - 2 ), 26, gx );
			if ( i == 2 )
			{
				Resources.drawSprite( left, ( rowY - 12 ), 679, gx );
				drawNumber( left + 13, rowY - 12, ( scoreMultiplier - 1 ), 1, multiplierDigits, gx );
			}
		}
	}

    /**
     * Saves the game to record store "G": career, money, upgrades, the cars' tunings and locks,
     * the records, the units and keepState, which a save sets. During a time trial the career's
     * upgrades are the ones in savedSlots.
     */
    public static void saveProgress() {
        GameController.keepState = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(careerLevel);
            out.writeInt(coins);
            out.writeByte(selectedCar);
            out.write(slotsSaved ? savedSlots : upgradeLevels);
            for (int i = 0; i < carUpgrades.length; i++) {
                out.write(carUpgrades[i]);
                out.writeBoolean(slotEnabled[i]);
            }
            out.writeBoolean(careerComplete);
            for (int i = 0; i < bestTimes.length; i++) {
                out.writeInt(bestTimes[i]);
            }
            out.writeInt(bestRaceScore);
            out.writeInt(bestScore);
            out.writeBoolean(metricUnits);
            out.writeBoolean(GameController.keepState);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("G", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the saved game at startup. Without one the career starts afresh.
     */
    public static void loadProgress() {
        resetState();
        try {
            RecordStore store = RecordStore.openRecordStore("G", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                careerLevel = in.readInt();
                levelIndex = careerLevel;
                coins = in.readInt();
                selectedCar = in.readByte();
                in.readFully(upgradeLevels);
                for (int i = 0; i < carUpgrades.length; i++) {
                    in.readFully(carUpgrades[i]);
                    slotEnabled[i] = in.readBoolean();
                }
                careerComplete = in.readBoolean();
                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = in.readInt();
                }
                bestRaceScore = in.readInt();
                bestScore = in.readInt();
                metricUnits = in.readBoolean();
                GameController.keepState = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes record store name, so it is made afresh by the next save. With reset the career in
     * memory starts afresh too.
     */
    public static void deleteSave(String name, boolean reset) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (reset) {
            resetState();
            slotsSaved = false;
        }
    }

    // Clears the held keys and a pending scroll when the mode changes.
    private static void resetInput() {
        heldKeys = 0;
        scrollDirection = 0;
    }

    /**
     * Puts the career's upgrades back into upgradeLevels after a time trial ran on a car's own
     * tuning (see loadSlots).
     */
    public static void restoreCareerSlots() {
        if (slotsSaved) {
            System.arraycopy(savedSlots, 0, upgradeLevels, 0, upgradeLevels.length);
            slotsSaved = false;
        }
    }

    // The frame tick of modes 2 to 8: the blink clock, a scroll step of the list or dialog on
    // screen, and the next queued message once no dialog is open.
    private static void updateMenu(int delta) {
        elapsedTicks += delta;
        Form list = menus[dialogState != 0 ? 1 : 0];
        if (scrollDirection != 0) {
            list.scrollOffset = list.clampScroll(list.scrollOffset - scrollDirection * 12);
            scrollDirection = 0;
        }
        if (dialogState == 0 && queueCount > 0) {
            showNextMessage();
        }
    }

    // Frees the last race's car images before the next level loads.
    public static void freeCarImages() {
        loadedImages = null;
        currentImage = null;
        System.gc();
    }

    /**
     * Reads level resource levelResId for levelIndex: trackVariant, viewMode, themeIndex, traffic,
     * then the opponent count and 4 bytes for each opponent.
     */
    public static void loadLevelData(int levelResId) {
        byte[] data = (byte[]) Resources.loadResource(levelResId);
        trackVariant = data[0];
        viewMode = data[1];
        themeIndex = data[2];
        trafficLevels[levelIndex] = data[3] != 0;
        opponentsPerLevel[levelIndex] = data[4];
        opponentData[levelIndex] = new byte[data[4] << 2];
        System.arraycopy(data, 5, opponentData[levelIndex], 0, data[4] << 2);
        Resources.unloadResource(levelResId);
    }

    // Keeps the ring filled 300 slots beyond segment, streaming the track a segment at a time.
    private static void fillTrackAhead(int segment) {
        while (streamEnd < segment + 300) {
            expandSegment(streamEnd, nextSegmentOffset);
        }
    }

    /**
     * Expands the track segment at byte offset of trackSegments (length, curve, hill) into the
     * ring slots from position on, and moves the cursors to the next segment. The track is driven
     * twice: secondLap marks the second lap, whose last two segments lie past the finish.
     */
    private static void expandSegment(int position, int offset) {
        int length = trackSegments[offset];
        int curve = trackSegments[offset + 1];
        int hill = trackSegments[offset + 2];
        if (secondLap && finishSegment < 0 && offset == trackSegments.length - 6) {
            finishSegment = position;
        }
        for (int i = 0; i < length; i++) {
            int slot = position + i & 511;
            // ground and rumble strips everywhere, barriers on bends and lamps on flat straights
            int flags = 13;
            if (curve != 0) {
                flags |= 0x3000000;
            } else if (hill == 0) {
                flags |= 0xc00;
            }
            if (position + i == 0 || position + i == finishSegment) {
                flags |= 0x800000;
            }
            segmentFlags[slot] = flags;
            segmentCurves[slot] = curve << 6;
            // 229 is a flat row step: 124 rows climb from y 219 to the horizon at 108.
            segmentRises[slot] = (short) (229 + (hill << 1));
            accentFlags[slot] = (byte) (position + i >> 2 & 1);
            obstacleState[slot] = -1;
            trafficSpawns[slot] = 0;
            oncomingSpawns[slot] = 0;
            if (curve > -11 && curve < 11 && position + i > 100) {
                if ((slot & 63) == 32) {
                    obstacleState[slot] = 1;
                    obstacleX[slot] = (segmentRandomBits[slot] & 1) == 0 ? -96 : 96;
                }
                if (trafficLevels[levelIndex]) {
                    if ((slot & 15) == 0) {
                        trafficSpawns[slot] = (byte) 128;
                    } else if ((slot & 15) == 8) {
                        oncomingSpawns[slot] = (byte) 128;
                    }
                }
            }
        }
        nextSegmentOffset = offset + 3;
        streamEnd = position + length;
        if (nextSegmentOffset >= trackSegments.length) {
            nextSegmentOffset = 0;
            secondLap = true;
        }
    }
}
