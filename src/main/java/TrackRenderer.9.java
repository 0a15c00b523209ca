import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer extends BaseScreen {

    /**
     * This is exactly half of TRACK_LENGTH.
     */
    private static final int CAMERA_HEIGHT             = 5612;
    private static final int TRACK_LENGTH              = 11224;
    private static final int MAX_STEER                 = 90;
    private static final int STEER_TOLERANCE           = 35;

    public static final int SCREEN_TYPE;

    public static byte mode;

    public static byte spareByteB;

    public static byte spareByteC;

    public static byte gameType;

    public static int[] choices;

    public static int bonus3;

    public static boolean busy;

    public static int frameCounter2;

    private static int[] sineTable;

    private static short[] labelOffsets;

    private static short[] altTileIds;

    private static short[] depths;

    private static byte[] auxBytes;

    private static int[] colWidths;

    private static int sineBase;

    private static int bitOne;

    private static int bitTwo;

    private static int bitFour;

    public static int[] bestTimes;

    private static int flashTimer;

    private static int flags;

    private static long lastTickMillis;

    private static byte[] slotState;

    private static int[] carX;

    private static int[] carY;

    private static boolean[] carFacingLeft;

    private static int[] carSpeed;

    private static int[] carSpeedLimit;

    private static int[] carMass;

    private static int[] carGrip;

    private static byte[] drawOrder;

    private static int focusSlot;

    private static int drawIndex;

    public static boolean debugBounds;

    public static boolean dirty;

    private static int[] gridCounts;

    private static int[] gridScores;

    private static Image[] loadedImages;

    private static byte loadedImageCount;

    private static int stripCount;

    private static byte framesPerLayer;

    private static int frameBase;

    private static int viewAngle;

    private static short altFrameA;

    private static short altFrameB;

    private static int depthStep;

    private static int layerOffset;

    private static int depthFraction;

    private static int depth;

    private static Image currentImage;

    private static int spriteX;

    private static int spriteY;

    private static int sideShift;

    private static int[] anchorX;

    private static int lastBottom;

    private static boolean firstPass;

    private static boolean activeFacingLeft;

    public static byte sideMode;

    private static byte[][] pieceXEnd;

    private static byte[][] pieceYEnd;

    private static byte[][] pieceXStart;

    private static byte[][] pieceYStart;

    private static short[][] digitPatterns;

    public static int[] imageResourceIds;

    private static byte[] imageSlotIndex;

    private static int currentType;

    public static int defaultLevel;

    public static int backType;

    public static int advancedType;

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

    private static byte[] trackSegments;

    private static int cursorA;

    private static int cursorB;

    private static int checkpointStart;

    private static boolean trackActive;

    public static int levelIndex;

    private static boolean reverseOrder;

    private static boolean[] tileEnabled;

    private static byte[] tileCounts;

    private static byte[][] tileData;

    private static final void updateTilt(int source, int slot) {

        if (source == focusSlot) {

            // Only a hit from the focus slot raises all three flags and restarts the 400 flash
            // timer.
            flags = bitTwo | bitOne | bitFour;
            flashTimer = 400;
        }
        int x = carX[slot];

        int halfLimit = carSpeedLimit[slot] >> 1;

        // Sets speed to half the limit, with the sign chosen by lane. Below -6144 or in 0..6144 it
        // is positive; in -6144..-1 or above 6144 it is negative.
        if (x >= -6144) {
            if (x > 6144) {
                carSpeed[slot] = -halfLimit;
                return;
            }

            if (x < 0) {
                carSpeed[slot] = -halfLimit;
                return;
            }
        }
        carSpeed[slot] = halfLimit;
    }

    private static final void spawnSlot(boolean facingLeft, int density) {
        int slot;

        if ((slot = findFreeSlot()) < 0) {
            return;
        }
        // Depth is 16836 plus a non-negative random span that shrinks as density grows. Density 0
        // gives 16836..28016, and density 255 always gives 16836.
        int y = 16836 + (nextRandom() >>> 1) % (((255 - density) * TRACK_LENGTH >> 8) + 1);

        // Precedence makes this ((sineBase + y) >> 8) & 511, which wraps into the 512-entry sine
        // table.
        int index = sineBase + y >> 8 & 511;

        int slope;

        // only spawn where the road is nearly flat
        if ((slope = sineTable[index] >> 6) >= -10
                && slope <= 10) {
            carY[slot] = y;
            slotState[slot] = 1;
            carFacingLeft[slot] = facingLeft;
            carGrip[slot] = 5000;

            if (facingLeft) {

                carMass[slot] = -480;
                // Java's % keeps the dividend's sign. A non-negative random value gives -4096..-1
                // here, and 4096..8191 below.
                carX[slot] = nextRandom() % 4096 - 4096;
                return;
            }

            carMass[slot] = 1120;
            carX[slot] = nextRandom() % 4096 + 4096;
        }
    }

    /**
     * Returns the first of the 16 slots with state 0, or -1 when all are in use.
     */
    private static final int findFreeSlot() {

        for (int b = 0; b < 16; b++) {
            if (slotState[b] == 0) {
                return b;
            }
        }
        return -1;
    }

    /**
     * Makes the next drawSlots call start again from the farthest slot.
     */
    private static final void resetDrawIndex() {
        drawIndex = 0;
    }

    /**
     * Draws the slots whose depth lies in nearDepth..farDepth and resumes where the previous call
     * stopped. A series of calls with nearer and nearer bands draws each slot once, provided
     * drawOrder is sorted by quickSort and resetDrawIndex runs first.
     */
    private static final void drawSlots(Graphics g, int scale, int centerX, int baseY, int baseAngle, int farDepth, int nearDepth) {
        int i;

        for (i = drawIndex; i < 16; i++) {
            byte slot = drawOrder[i];
            byte state = slotState[slot];

            activeFacingLeft = false;

            // State 0 is a free slot. State 2 is never drawn.
            if (state == 0 || state == 2) {
                continue;
            }

            if (state == 1
                    && carFacingLeft[slot]) {
                activeFacingLeft = true;
            }
            depth = carY[slot];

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

            currentType = gridCounts[slotState[slot]];

            // Splits depth 1..TRACK_LENGTH into framesPerLayer bands numbered 0..framesPerLayer-1.
            // For example, framesPerLayer 8 and depth 5613 give 8*5612/11224 = 4.
            frameBase = framesPerLayer * (depth - 1) / TRACK_LENGTH;

            // There are seven patterns per type. 7*(depth-1)/TRACK_LENGTH picks 0..6 by depth, so
            // depth 5613 picks 3.
            int patternIndex = 7 * (currentType + (carFacingLeft[slot] ? 1 : 0)) + 7 * (depth - 1) / TRACK_LENGTH;

            // Distance left to the end of this frame's depth band, from depthStep at the band
            // start down to 1 at its end. With framesPerLayer 8 (depthStep 1403) and depth 5613,
            // frameBase is 4 and the fraction is 1403, so every
            // Start+fraction*(End-Start)/depthStep lerp yields the End value.
            depthFraction = depthStep - (depth - 1 - frameBase * depthStep);

            stripCount = 3;

            int turnOffset = 0;

            if (currentType == defaultLevel
                    && carFacingLeft[slot]) {
                turnOffset = 4;
            }

            int widthFrame = frameBase + 2 * framesPerLayer;
            // The shift applies to the whole lerp, giving twice the interpolated width of part 0
            // of layer 2. It is used only to cull cars off the 176-pixel screen.
            int halfWidth = (layerWidthStart[widthFrame][0] & 0xff) + depthFraction * ((layerWidthEnd[widthFrame][0] & 0xff) - (layerWidthStart[widthFrame][0] & 0xff)) / depthStep << 1;

            byte imageSlot;

            if (spriteX - halfWidth < 176 && spriteX + halfWidth > 0
                    && (imageSlot = imageSlotIndex[currentType]) >= 0) {

                currentImage = loadedImages[imageSlot];

                viewAngle = baseAngle;
                // updateTilt keeps speed at ±half the limit, so this adds ±45 before the doubling.
                viewAngle += carSpeed[slot] * MAX_STEER / carSpeedLimit[slot];
                viewAngle <<= 1;

                if (carY[slot] < CAMERA_HEIGHT) {
                    // Only cars nearer than CAMERA_HEIGHT turn toward or away from the focus car's
                    // lane. The effect grows as the car gets closer and as its lateral gap widens.
                    int drift = MAX_STEER * (TRACK_LENGTH - carY[slot]) * (carX[slot] - carX[focusSlot]) / TRACK_LENGTH >> 12;
                    viewAngle += drift;
                }

                if (carFacingLeft[slot]) {
                    viewAngle *= -1;
                }

                if (viewAngle < -MAX_STEER) {
                    viewAngle = -MAX_STEER;
                } else if (viewAngle > MAX_STEER) {
                    viewAngle = MAX_STEER;
                }
                sideMode = 0;

                // Clearing anchorX makes this car's first drawLayers call a first pass that
                // records fresh anchors.
                layerOffset = 0;
                anchorX = null;

                if (Math.abs(viewAngle) > STEER_TOLERANCE) {
                    // The extra width shrinks with angle and distance. At depth 1 and angle 36 it
                    // is 3 pixels, and at angle 90 it is 0.
                    sideShift = 5 * (TRACK_LENGTH - (depth - 1)) * (MAX_STEER - Math.abs(viewAngle)) / MAX_STEER / TRACK_LENGTH;

                    int shift = 10 * (TRACK_LENGTH - (depth - 1)) * Math.abs(viewAngle) / MAX_STEER / TRACK_LENGTH;

                    spriteX += viewAngle > 0 ? -shift : shift;

                    int side;

                    if ((side = viewAngle < 0 ? 0
                            : 1) == 0) {

                        // The order matters. The first two layers are drawn with sideMode 0, so
                        // they get no skew or sideShift. Layer 4 or 5 also sets layerOffset before
                        // the third layer reads it.
                        drawLayers(g, (byte) side, side
                                * framesPerLayer + frameBase, viewAngle, true);

                        drawLayers(g, (byte) 4, 4
                                * framesPerLayer + frameBase, 0, true);
                        sideMode = 2;

                        drawLayers(g, (byte) 3, frameBase + (3 + turnOffset) * framesPerLayer,
                                0, true);

                        if (currentType != backType) {
                            drawPiece(g, digitPatterns[patternIndex], 1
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

                        if (currentType != backType) {
                            drawPiece(g, digitPatterns[patternIndex], 1
                                    * framesPerLayer + frameBase, 2
                                    * framesPerLayer + frameBase, Math.abs(viewAngle));
                        }
                    }
                } else {

                    drawLayers(g, (byte) 2, frameBase + 2
                            * framesPerLayer, 0, true);

                    drawLayers(g, (byte) 3, frameBase + 3
                            * framesPerLayer, 0, true);

                    if (currentType != backType) {
                        drawPiece(g, digitPatterns[patternIndex], 1
                                * framesPerLayer + frameBase, -1, 0);
                    }
                }
                // drawLayers leaves a narrowed clip, so the full screen is restored before the
                // next car.
                g.setClip(0, 0, 176, 220);
            }
        }
        drawIndex = i;
    }

    private static void drawPiece(Graphics g, short[] pieces, int frame, int blendFrame, int angle) {

        // The blend weight is raised by 15 and capped at 90, so it reaches full strength at 75.
        // Callers pass 0 or a non-negative angle.
        if (angle > 0) {
            angle += 15;

            if (angle > 90) {
                angle = 90;
            }
        }

        // A two-piece pattern takes its positions from three layers further on.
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

            // A blendFrame of -1 means no blend. Otherwise x moves toward the blend frame by
            // angle/90; at angle 45, that is 60/90 of the way.
            if (blendFrame > -1) {
                x += (pieceXStart[blendFrame][k] + depthFraction * (pieceXEnd[blendFrame][k] - pieceXStart[blendFrame][k]) / depthStep - x) * angle / 90;
            }
            ResourceManager.drawSprite(spriteX + x, spriteY + y, pieces[k], g);
        }
    }

    private static void drawLayers(Graphics g, byte layer, int frame, int angle, boolean leftSide) {

        dirty = true;
        // With lastBottom -1, the first part of each layer is never stacked.
        lastBottom = -1;

        if (layerSrcXEnd == null) {
            return;
        }

        if (layerSrcXEnd[frame] == null) {
            return;
        }
        int width = 0;
        int offsetX = 0;

        // Frames with a zero part count are stored as null or empty, and nothing is drawn for
        // them.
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
                // At the nearest band (frameBase 0), every type except defaultLevel takes part 0
                // from one of the two extra frames stored after the eight layers.
                if (currentType != defaultLevel && frameBase == 0) {
                    if (sideMode == 2) {
                        source = altFrameA;
                    } else {
                        source = altFrameB;
                    }
                }

                // The skew is at most about 4 pixels at full angle near the camera and falls to 0
                // at TRACK_LENGTH. Its sign is opposite to viewAngle.
                skew = -viewAngle * 4 * (TRACK_LENGTH - depth) / TRACK_LENGTH / 90;
            }

            int srcX = (layerSrcXStart[source][part] & 0xff) + depthFraction * ((layerSrcXEnd[source][part] & 0xff) - (layerSrcXStart[source][part] & 0xff)) / depthStep;
            int srcY = (layerSrcYStart[source][part] & 0xff) + depthFraction * ((layerSrcYEnd[source][part] & 0xff) - (layerSrcYStart[source][part] & 0xff)) / depthStep;
            width = (layerWidthStart[source][part] & 0xff) + depthFraction * ((layerWidthEnd[source][part] & 0xff) - (layerWidthStart[source][part] & 0xff)) / depthStep;
            int height = (layerHeightStart[source][part] & 0xff) + depthFraction * ((layerHeightEnd[source][part] & 0xff) - (layerHeightStart[source][part] & 0xff)) / depthStep;
            offsetX = layerOffXStart[source][part] + depthFraction * (layerOffXEnd[source][part] - layerOffXStart[source][part]) / depthStep;
            int offsetY = layerOffYStart[source][part] + depthFraction * (layerOffYEnd[source][part] - layerOffYStart[source][part]) / depthStep;

            // The first layer drawn for a car records one edge per part: the right edge on the
            // left side, the left edge otherwise. Later layers are stretched or trimmed so they
            // meet that edge and then record their own, so the layers of one car join without
            // gaps.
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

                // Trims the width so the part ends one pixel past the anchor, then moves the
                // anchor to this part's left edge.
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

                byte fullWidth = layerWidthEnd[frame][part];
                int visibleWidth = width * Math.abs(angle) / 90;
                int sourceStep;

                // Both step sizes are at least 1 so strips never have zero width. With fullWidth
                // 30, width 30 and angle 45, sourceStep is 10 and stripWidth is 5, so each 5-pixel
                // strip advances 10 source pixels.
                if ((sourceStep = fullWidth / stripCount) < 1) {
                    sourceStep = 1;
                }
                int clipX = left;
                int drawX = spriteX - offsetX;
                int stripWidth;

                if ((stripWidth = visibleWidth / stripCount) < 1) {
                    stripWidth = 1;
                }

                // For a negative angle the narrowed image is aligned to the right edge of the
                // part.
                if (angle < 0) {

                    clipX += width - width * Math.abs(angle) / 90;

                    drawX = spriteX - offsetX + (fullWidth - visibleWidth) - (sourceStep - stripWidth);
                }

                int clipEnd = visibleWidth + clipX;

                int strip = 1;

                // draw the rotated layer as narrowed vertical strips
                while (strip < stripCount) {

                    strip++;

                    g.setClip(clipX, top, stripWidth, height);

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(currentImage, drawX - srcX, top - srcY, 20);

                    if (debugBounds) {

                        g.setClip(0, 0, 176, 220);

                        // 16711680 is 0xFF0000, red.
                        g.setColor(16711680);

                        g.drawRect(clipX, top, stripWidth - 1, height - 1);
                    }

                    clipX += stripWidth;
                    drawX -= sourceStep - stripWidth;
                }

                // The last strip runs to clipEnd and absorbs the rounding left over from the
                // stripCount-1 equal strips.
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

        if (firstPass) {
            firstPass = false;
        }

        // Only the last part's width and offset survive the loop. Layers 4 and 5 leave layerOffset
        // for the layers drawn after them on the same car.
        if (layer == 4) {
            layerOffset = offsetX - width;
            return;
        }

        if (layer == 5) {
            layerOffset = -width;
        }
    }

    /**
     * A value of -1 marks a grid entry or type that has no loaded image.
     */
    public static void clearImageIndex() {

        int i;

        for (i = 0; i < gridCounts.length; i++) {
            gridCounts[i] = -1;

            gridScores[i] = -1;
        }

        for (i = 0; i < imageSlotIndex.length; i++) {
            imageSlotIndex[i] = -1;
        }
    }

    public static void loadLevelImages() {
        int i;

        // Images are loaded only in mode 1 and only for a valid levelIndex.
        if (levelIndex < LevelData.levelCodes.length
                && mode == 1) {

            loadedImageCount = 0;

            boolean[] needed = new boolean[imageResourceIds.length];

            for (i = 0; i < needed.length; i++) {
                needed[i] = false;
            }

            for (byte tile = 0; tile < tileCounts[levelIndex]; tile++) {
                byte type;

                // Each tile takes four bytes, and the fourth is its type. Negative or out-of-range
                // types are ignored.
                if ((type = tileData[levelIndex][(tile << 2) + 3]) > -1
                        && type < needed.length) {
                    gridCounts[3 + tile] = type;

                    needed[type] = true;
                }
            }

            if (tileEnabled[levelIndex]) {
                gridCounts[1] = defaultLevel;

                needed[defaultLevel] = true;
            }

            if (gameType == 2 && choices[0] > -1) {
                gridCounts[7] = backType;
                needed[backType] = true;
            }

            if (levelIndex >= 8) {
                gridCounts[8] = advancedType;

                needed[advancedType] = true;
            }

            // Counting first lets loadedImages be sized exactly.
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

                    // The image id comes from the first two bytes of the resource, high byte
                    // first.
                    int imageId = (header = (byte[]) ResourceManager.openResource(imageResourceIds[i]))[0] << 8 | header[1];

                    loadedImages[imageIndex] = ResourceManager.imageTable[imageId];

                    imageSlotIndex[i] = imageIndex++;

                    ResourceManager.closeResource(imageResourceIds[i]);
                }
            }
            loadPieceTables();

            // Resources closed above are opened again only after the piece tables are loaded.
            for (i = 0; i < needed.length; i++) {

                if (needed[i]) {
                    ResourceManager.openResource(imageResourceIds[i]);
                }
            }
        }
    }

    private static void loadPieceTables() {

        ResourceManager.openResource(1);

        byte[] data = (byte[]) ResourceManager.readResource(1);

        int offset = 0;
        offset++;

        framesPerLayer = (byte) (data[0] & 0xff);
        // framesPerLayer 8 gives depthStep 1403. A framesPerLayer of 0 throws ArithmeticException.
        depthStep = TRACK_LENGTH / framesPerLayer;

        int frameCount = 8 * framesPerLayer;

        // Two extra frames follow the 8 layers. With framesPerLayer 8 there are 66 frames, and the
        // extra frames are 64 and 65.
        frameCount += 2;
        altFrameA = (short) (frameCount - 2);

        altFrameB = (short) (frameCount - 1);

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

        ResourceManager.closeResource(1);

        ResourceManager.openResource(2);

        data = (byte[]) ResourceManager.readResource(2);

        // Byte 0 of this resource is skipped, like the header byte of resource 1.
        int offset2 = 1;

        for (byte layer = 6; layer < 8; layer++) {

            offset2 = readPieceFrames(offset2, data, layer * framesPerLayer, (layer + 1) * framesPerLayer);
        }

        ResourceManager.closeResource(2);

        ResourceManager.openResource(3);

        data = (byte[]) ResourceManager.readResource(3);

        int firstAlt;
        int endAlt = (firstAlt = 8 * framesPerLayer) + 2;

        readPieceFrames(1, data, firstAlt, endAlt);

        ResourceManager.closeResource(3);

        ResourceManager.openResource(4);

        data = (byte[]) ResourceManager.readResource(4);

        int pieceFrames;

        pieceXEnd = new byte[pieceFrames = 6 * framesPerLayer][];
        pieceYEnd = new byte[pieceFrames][];
        pieceXStart = new byte[pieceFrames][];
        pieceYStart = new byte[pieceFrames][];

        // Pieces for frames 0..3*framesPerLayer-1 come from resource 4, and the rest of the
        // 6*framesPerLayer frames come from resource 5.
        readPieceSet(0, 3 * framesPerLayer - 1, 1, data);

        ResourceManager.closeResource(4);

        ResourceManager.openResource(5);

        data = (byte[]) ResourceManager.readResource(5);

        readPieceSet(3 * framesPerLayer, pieceFrames - 1, 1, data);

        ResourceManager.closeResource(5);
    }

    /**
     * Reads frames from..to inclusive. Each frame has a count byte and then four bytes per piece:
     * XEnd, YEnd, XStart, YStart. Returns the offset after the last frame.
     */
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

    /**
     * Reads frames in [from, to) with a count byte and twelve bytes per part. A count of 0 leaves
     * the frame null so drawLayers skips it.
     */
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
            int pivot = carY[drawOrder[low]];
            int left = low + 1;
            int right = high;
            while (left < right) {

                if (carY[drawOrder[left]] >= pivot) {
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

        ResourceManager.openResource(resourceId);

        byte[] arr;

        trackSegments = new byte[(arr = (byte[]) ResourceManager.readResource(resourceId)).length];

        // segments are three bytes each; stored reversed unless reverseOrder is set
        for (int segment = 0; segment < arr.length / 3; segment++) {

            int i;

            if (reverseOrder) {
                i = segment * 3;
                trackSegments[i] = arr[i];
                trackSegments[i + 1] = arr[i + 1];

                trackSegments[i + 2] = arr[i + 2];
            } else {

                // Segment s lands s segments from the end. With 9 bytes, segment 0 goes to index
                // 6. Bytes past the last whole segment stay 0.
                i = arr.length - 3 - segment * 3;
                trackSegments[i] = arr[segment * 3];
                trackSegments[i + 1] = arr[segment * 3 + 1];

                trackSegments[i + 2] = arr[segment * 3 + 2];
            }
        }
        ResourceManager.closeResource(resourceId);
    }

    private static void initLevel() {

        trackActive = false;
        checkpointStart = -1;

        cursorA = 0;
        cursorB = 0;
        int i = 0;
        int j = 0;

        // Needs at least three segments. i is the running sum of the first byte of each segment.
        for (int k = 0; k < 3; k++) {
            drawOpponent(i, j);
            i += trackSegments[j];
            j += 3;
        }

        if (gameType == 2 && choices[0] > -1) {
            int l;
            for (l = i = 0; l < trackSegments.length; l += 3) {
                i += trackSegments[l];
            }
            // Twice the total minus the first bytes of the last two segments. With first bytes 10,
            // 20, 30 this gives 120 - 30 - 20 = 70.
            bonus3 = 2 * i - trackSegments[trackSegments.length - 3] - trackSegments[trackSegments.length - 6];
        }

        int j1;

        // colWidths must hold at least 512 entries.
        for (j1 = 0; j1 < 512; j1++) {
            colWidths[j1] = nextRandom();
        }
    }

}
