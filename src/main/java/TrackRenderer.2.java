import javax.microedition.lcdui.Image;

public final class TrackRenderer extends BaseScreen {
    public static final int MAX_SPEED_INDEX = 200;

    public static byte mode = 0;
    public static byte mode2 = 0;
    public static byte phase = 0;
    public static byte subPhase = 0;

    public static int[] choices = new int[2];
    public static boolean braking = false;
    public static boolean busy = true;
    public static int frameCounter2 = 0;
    private static int horizonBase = 112;

    private static int[] sineTable = new int[512];

    /**
     * These segment arrays are parallel, all sized 124 and indexed together. Resize them together.
     */
    private static int[] baseXOffsets = new int[124];
    private static int[] altXOffsets = new int[124];
    private static int[] rawXOffsets = new int[124];
    private static int[] angleTable = new int[124];
    private static int[] segmentHeights = new int[124];
    private static short[] labelOffsets = new short[124];
    private static short[] altTileIds = new short[124];

    /**
     * depths and the row and column arrays that follow all have 512 entries and share an index.
     */
    private static short[] depths = new short[512];
    private static byte[] segmentFlags = new byte[124];
    private static boolean horizonCrossed = false;
    private static int curveStep = 6;

    private static int[] rowHeights = new int[512];
    private static byte[] rowTypes = new byte[512];
    private static int[] colWidths = new int[512];
    private static int[] colOffsets = new int[512];
    private static short[] coords = new short[512];

    private static byte[] rowSubTypes = new byte[512];
    private static byte[] rowFrames = new byte[512];
    private static byte[] rowFlags = new byte[512];
    private static int[] digitBuffer = new int[10];
    private static int[] countdownStates = new int[4];

    private static int[] edgeBuffer = new int[8];
    private static int[] barPoints = new int[8];
    private static int[] edgeCount = new int[8];
    private static int stepSize = 24;
    private static int stepCounter = 0;

    /**
     * Nine entries mirrored around index 4, so entry i equals entry 8 - i. For example, index 1
     * and index 7 both hold 89.
     */
    private static final int[] baseValues = {128, 89, 64, 38, 25, 38, 64, 89, 128};

    static {
        // colour table that is built but never stored
        int[] unusedColors = {16758025, 16768919, 16768919, 0};
    }

    // RGB colour bands
    private static final int[] greyStripeColors = {6052956, 5000268, 3947580, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 3947580, 5000268};
    /**
     * Each stripe table has 16 packed 0xRRGGBB values. For example, 1060960 is 0x103060. In the
     * blue tables the first nine entries repeat the base colour, and entries 9 to 13 rise and fall
     * around entry 11.
     */
    private static final int[] blueGreenStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1719351, 2117686, 2254391, 2117686, 1719351, 1060960, 1060960};
    private static final int[] blueRedStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 2956096, 4332354, 5710145, 4332354, 2956096, 1060960, 1060960};
    private static final int[] blueTealStripeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 603988, 608105, 676741, 608105, 603988, 1060960, 1060960};
    private static final int[] greyGreenStripeColors = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 4148784, 4415536, 4617523, 4415536, 4148784, 3158064, 2631720};
    private static final int[] greyRedStripeColors = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 5124154, 6303804, 7550525, 6303804, 5124154, 3158064, 2631720};
    private static final int[] greyBlueStripeColors = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2901579, 3168357, 3302531, 3168357, 2901579, 3158064, 2631720};
    
    private static int playerX = 0;
    private static int scrollOffset = 0;
    private static int boostStart = 1280000;
    /**
     * Each value is a distinct single bit (1, 2, 4, 8), so they can be combined with | and tested
     * with & without overlap. The (int) casts below change nothing.
     */
    private static int bitOne = 1;
    private static int bitTwo = (int) 2;
    private static int bitFour = (int) 4;
    private static int bitEight = (int) 8;
    private static int clearBonusPct = 1500;
    private static int bonusPctLow = 1100;
    /**
     * Three rows of six columns read by the same column index. Row 0 rises by 20, row 1 falls by
     * 150, and row 2 falls. Keep all rows the same length.
     */
    private static final int[][] difficultyTable = {
        {100, 120, 140, 160, 180, 200},
        {1200, 1050, 900, 750, 600, 450},
        {25, 22, 19, 16, 12, 9}
    };
    private static int brakeForce = 0;
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static short[] tileSequence = {918, 917, 916, 915, 914, 913, 912, 932, 931, 930, 929, 928, 927, 926, 904, 903, 902, 901, 900, 899, 898, 911, 910, 909, 908, 907, 906, 905, 925, 924, 923, 922, 921, 920, 919, 897, 896, 895, 894, 893, 892, 891};
    private static short[] digitSprites = {680, 681, 682, 683, 684, 685, 686, 687, 688, 689};
    private static final short[] bannerFrames = {823, 824, 825, 826};
    private static final short[] timerSprites = {690, 691, 692, 693, 694, 695, 696, 697, 698, 699, 700};
    private static final short[] smallTimerSprites = {702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712};
    private static final short[] bestSprites = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27};
    private static final short[] placeSprites = {675, 676, 677, 678, 679};
    private static short[] digitIdsLow = {55, 54, 53, 52, 51, 50, 49};
    private static short[] digitIdsHigh = {62, 61, 60, 59, 58, 57, 56};
    private static final int[] fadeColors = {2235929, 1907222, 1578514, 1249551, 920843, 657671, 328708};
    private static short[] barIcons = {722, 721, 720, 719, 718, 717, 716};

    private static short[] letterIds = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};
    private static short[] iconIdsA = {849, 848, 847, 846, 845, 844, 843};
    private static short[] iconIdsB = {835, 834, 833, 832, 831, 830, 828};
    private static final short[][] iconSets = {iconIdsA, iconIdsB};
    
    private static final short[][] buttonFrames = {
        {726, 725, 724, 723, 727, 728, 729},
        {741, 740, 739, 738, 742, 743, 744},
        {756, 755, 754, 753, 757, 758, 759},
        {771, 770, 769, 768, 772, 773, 774}
    };
    private static final short[] bannerSprites = {261, 823, 824, 825};
    private static short[] frameIds = {
        792, 793, 794, 789, 790, 791, 786, 787, 788, 783, 784, 785,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        800, 799, 798, 797, 796, 795,
        806, 805, 804, 803, 802, 801
    }; 
    private static short[][] bodyPartFrames = {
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
     * Ten entries, ending at 10^9, the largest power of ten that fits in an int. 10^10 would
     * overflow. Ten digits also covers Integer.MAX_VALUE, 2147483647, which matches the ten-slot
     * digitBuffer.
     */
    private static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    /**
     * Indexed [3][6][7]. legFrames shares this shape. armFrames, farSprites and centerSprites keep
     * the same first dimension of 3 and inner rows of 7.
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
    private static short[][] centerSprites = {
        {306, 306, 305, 304, 303, 302, 301},
        {418, 418, 417, 416, 415, 414, 413},
        {537, 537, 536, 535, 534, 533, 532}
    };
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
     * 65 entries cover indexes 0 through 64. Values never decrease and level off at 63, so they
     * fit a signed byte.
     */
    private static byte[] arcTable = {
        0, 1, 3, 4, 6, 7, 9, 10, 12, 14,
        15, 17, 18, 20, 21, 23, 24, 25, 27, 28,
        30, 31, 32, 34, 35, 36, 38, 39, 40, 41,
        42, 44, 45, 46, 47, 48, 49, 50, 51, 52,
        53, 54, 54, 55, 56, 57, 57, 58, 59, 59,
        60, 60, 61, 61, 62, 62, 62, 63, 63, 63,
        63, 63, 63, 63, 63};
    private static byte[] lookupTable = new byte[256];

    /**
     * Captured when the class loads, so the first elapsed-time difference measured from this field
     * counts from class loading.
     */
    private static long lastTickMillis = System.currentTimeMillis();
    /**
     * Per-car state is kept in parallel arrays of 16. An index valid for one is valid for all.
     */
    private static byte[] carStates = new byte[16];

    private static int[] carX = new int[16];
    private static int[] carY = new int[16];
    private static boolean[] carFacingLeft = new boolean[16];
    private static boolean[] carCollided = new boolean[16];
    private static boolean[] carMoved = new boolean[16];
    private static boolean[] channelPaused = new boolean[16];

    private static int[] carSpeed = new int[16];
    private static int[] carSpeedLimit = new int[16];
    private static int[] carSteer = new int[16];
    private static int[] carForce = new int[16];
    private static int[] carMass = new int[16];
    private static int[] carGrip = new int[16];
    private static int[] carTimerA = new int[16];
    private static int[] carTimerB = new int[16];
    private static byte[] carFlags =
            new byte[16];
    private static int activeChannel = 0;
    private static final short[] scaleFactors = {
        0,
        5612,
        4096,
        4489,
        4096,
        1403
    };
    public static boolean debugBounds = false;
    public static boolean dirty = false;
    private static int[] gridCounts = new int[9];
    private static int[] gridScores = new int[9];
    /**
     * Stays null until assigned, so readers must handle null. The cast has no effect.
     */
    private static Image[] cachedImages = (Image[]) null;
    private static int[] anchorX = null;

    public static int defaultLevel = 6;

    public static int backType = 7;
    public static int selectedIndex = 0;

    private static int[] hudBuffer = new int[4];

    /**
     * Single-bit masks: 16 = 1<<4, 32 = 1<<5, 134217728 = 1<<27, 268435456 = 1<<28.
     */
    private static final int[] bitMasks = {16, 32, 134217728, 268435456};

    private static byte[] buttonStates = new byte[4];

    public static int scrollCount = 0;
    public static final short[] modeLabelIds = {
        68,
        67,
        66,
        65
    };
    private static final short[] optionLabelIds = {66, 67, 65, 165};

    /**
     * Rows are 12 in all and hold one or two ids, for example {640} against {625, 634}. Read each
     * row by its own length. rightPieceIds has the same shape.
     */
    private static short[][] leftPieceIds = {{625, 634}, {626, 638}, {627, 639}, {640}, {628, 641}, {629, 642},
        {630, 643}, {644}, {631, 645}, {632, 635}, {633, 636}, {637}};
    private static short[][] rightPieceIds = {{658, 646}, {659, 650}, {660, 651}, {652}, {661, 653}, {662, 654},
        {663, 655}, {656}, {664, 657}, {665, 647}, {666, 648}, {649}};
    public static short[] carSprites = {107, 104, 105, 106, 108, 109, 102, 103};
    public static short[] carShadowSprites = {115, 112, 113, 114, 116, 117, 110, 111};
    private static short[][] playerSpriteSets = {
        {885, 952, 948, 277, 269, 273, 265, 881, 11, 15, 7},
        {884, 951, 947, 276, 268, 272, 264, 880, 10, 14, 6},
        {883, 950, 946, 275, 267, 271, 263, 879, 9, 13, 5},
        {882, 949, 945, 274, 266, 270, 262, 878, 8, 12, 4}
    };
    public static short[] playerMarkers = {938, 940, 942, 944};
    public static short[] playerIcons = {933, 934, 935, 936};
    public static short[] lapSprites = {170, 171, 172, 173};
    public static short[] countSprites = {174, 175, 176, 177, 178};
    public static final short[] playerLabels = {937, 939, 941, 943};
    /**
     * Each step doubles. All values fit in a short, whose maximum is 32767.
     */
    public static final short[] durations = {2000, 4000, 8000};
    /**
     * Halves twice and then drops to 0.
     */
    public static final byte[] percentSteps = {100, 50, 25, 0};
    public static boolean optionEnabled = true;
    public static boolean optionVisible = true;
    public static boolean optionToggled = false;
    private static byte[][] slotGrid = new byte[4][4];
    private static byte[] slotValues = new byte[4];
    private static byte[] slotTargets = new byte[4];
    private static boolean[] slotLocked = new boolean[4];
    /**
     * The first three rows are an identity pattern. The last row is all zero.
     */
    private static byte[][] slotMatrix = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}};
    private static final short[] slotIcons = {86, 87, 88, 89};
    private static final short[][] slotIconFrames = {{68, 69, 70, 71}, {72, 73, 74, 75}, {76, 77, 78, 79}, {80, 81, 82, 83}};
    /**
     * Each row doubles left to right. For example, 3000 becomes 6000, then 12000, then 24000.
     */
    private static final int[][] slotPrizes = {{5000, 10000, 20000, 40000}, {3000, 6000, 12000, 24000},
        {3000, 6000, 12000, 24000}, {3000, 6000, 12000, 24000}};

    private static final short[] alertIds = {60,
        94,
        96,
        97,
        98,
        101
    };
    /**
     * Each of the 12 rows starts with its own index and may list lower indexes of the same group
     * after it, as in {2, 1, 0}.
     */
    private static byte[][] groupIndices = {{0}, {1, 0}, {2, 1, 0}, {3}, {4}, {5, 4}, {6, 5, 4}, {7}, {8}, {9, 8}, {10, 9, 8}, {11}};

    /**
     * 16 rows of three ids. Rows 12 to 15 carry -1 in the middle slot instead of an id.
     */
    private static final short[][] spriteTriples = {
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

    public static final short[] bonusIds2 ={ 155, 156 };

    public static final byte[] bonusCounts = { 12, 15 };

    public static final short[][] extraSpriteIds = {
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
     * Row i here must hold exactly as many entries as row i of extraSpriteIds, which is
     * 1,0,0,1,4,0,0,3,3,2,0,4. A pass over one row that indexes the other reads past the end if
     * the lengths drift.
     */
    public static final byte[][] extraSpriteParams = {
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

    private static final short statusSprites[] = {
        98,
        99,
        100
    };
    private static final byte slotModes[] = { 2, 2, 2, 2, 2, 2, 0 };

    private static int[] finishTimes = new int[4];
    /**
     * -1 lies outside the 0 to 3 range of the four-entry slot arrays, so it cannot be used
     * directly as an index.
     */
    public static byte activeSlot = (byte) -1;

    private static byte slotCursor = 0;

    public static boolean[] slotEnabled = new boolean[]{true, true, true, false};

    private static byte[] savedData = null;
    private static int centerOffset = 0;

    private static Screen currentScreen = null;
    private static Screen[] screens = null;
    private static Screen[] buttonPanels = null;
    private static Form[] menus = new Form[2];

    static {
        // Both menu forms exist from class load onward, so menus never holds null entries.
        menus[0] = new Form();
        menus[1] = new Form();
    }

    public static short fxPositionsX[] = new short[6];
    public static short fxPositionsY[] = new short[6];
    public static short fxSpeeds[] = new short[6];

    /**
     * Java runs static initializers in text order, so this reads horizonBase as already set to 112
     * and yields 108. Moving the horizonBase declaration below this line would make it read 0 and
     * give 220. A later change to horizonBase does not update this final.
     */
    private static final int groundHeight = (220 - horizonBase);

    /**
     * Both arrays hold 44 entries, written as 4 * 11 for stripeY, so they can be walked with one
     * index.
     */
    private static int[] stripeX = new int[44];
    private static int[] stripeY = new int[4 * 11];

    /**
     * Same expression as groundHeight, so both hold 108. Both are computed once at class load.
     */
    private static final int horizon = (220 - horizonBase);
    private static final short[] effectSprites = {
        252,
        253,
        254,
        255,
        256,
        257
    };

    public static int[] clockParts = new int[3];
    private static int pauseTimer = 0;

    private static short[] radarX = new short[32];
    private static short[] radarY = new short[32];
    private static short[] digitIcons = new short[]{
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

    private static short[] bonusIcons = new short[]{
        842,
        841,
        840,
        839,
        838,
        838,
        838
    };

    public static int[] itemIds = {
        37, 38, 39, 40, 41, 42, 34, 49
    };
    /**
     * Sized from itemIds.length, so adding an id also grows the counts and keeps the two arrays
     * the same length.
     */
    private static byte[] itemCounts = new byte[itemIds.length];
    /**
     * The first 42 rows hold three ids and the last 14 hold two, so any loop over a row must use
     * that row's length.
     */
    private static short[][] tileColumns = {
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
     * The particle arrays all hold 128 entries, including the target and state arrays allocated in
     * the static block below.
     */
    private static byte[]    particleTypes         = new byte[128];
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleVelX = new int[128];
    private static int[] particleVelY = new int[128];

    // these fields are declared with the rest of the class
    static {
        // Java allows a static block to assign a field before its declaration is reached in the
        // text. An initializer on that declaration placed further down would run after this block
        // and replace these arrays.
        particleTargetX = new int[128];
        particleTargetY = new int[128];
        particleStates = new byte[128];
        physicsParams = new int[]{0, 4096, 1023, 1023, 4096, 10240, 1024};
        playerScores = new int[2];
        playerLaps = new int[2];
    }

    private static int[] playerRanks = new int[2];

    static {
        // Runs in text order with the other static blocks, so a field initializer placed after
        // this block would override the 0.
        frameCounter = 0;
    }

    /**
     * Every construction calls buildSineTable, which fills the shared static tables again.
     */
    public TrackRenderer(){buildSineTable();}
}
