import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen {

    public static final int MAX_SPEED_INDEX;

    public static byte mode2;
    public static byte phase;

    public static int frameCounter2;

    private static int[] baseXOffsets;
    private static int[] altXOffsets;
    private static int[] segmentInfo;
    private static int[] segmentSizes;
    private static short[] altTileIds;
    private static int[] colWidths;
    private static int[] colOffsets;
    private static short[] coords;
    private static int scrollOffset;
    public static int[] bestTimes;
    // Sprite frame ids indexed by [levelIndex >> 2][variant][layer]; a negative id means a plain shape is drawn instead
    private static short[][][] bodyFrames;
    private static short[][] centerSprites;
    private static short[][][] legFrames;
    private static short[][][] armFrames;
    private static short[][][] farSprites;
    public static int levelIndex;
    public static int careerLevel;
    public static boolean freshStart;
    public static boolean careerComplete;
    private static int coins;
    private static byte[][] blockPattern;
    private static byte[] activeSlots;
    private static boolean[] blockFilled;
    public static byte stepIndex;
    public static boolean[] slotEnabled;
    public static int distanceTraveled;
    public static int bestScore;

    /**
     * Draws one roadside bar for a segment, plus its sprites when the slice does not continue into
     * the next segment. Every sprite slot falls back to a plain shape when its table is null or
     * holds a negative frame id.
     */
    private static final void drawRoadSlice(Graphics graphics, int segment, int cell, int layer, int shift, int mask, int mode, int bitShift) {
        int size = segmentSizes[segment];
        int barWidth = 0;
        int barHeight = 0;
        short tile = altTileIds[segment];
        int kind;
        // kind is a 3-bit field of coords[cell] starting at bitShift, and it sets the bar
        // proportions. For size 1024, height by width is 96 by 64 for kind 0, 64 by 64 for kinds
        // 1, 2 and 4, 64 by 80 for kind 3, 128 by 80 for kind 5, and 128 by 64 for kinds 6 and 7.
        switch (kind = coords[cell] >> bitShift & 7) {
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
        int top = tile - barHeight;
        // scrollOffset carries 8 fractional bits, so only its whole-pixel part moves the slice.
        int left = -(scrollOffset >> 8);
        // In mode 0 the bar ends size >> shift before baseXOffsets. In mode 1 it starts size >>
        // shift after altXOffsets. Any other mode leaves the bar at the scroll position alone.
        switch (mode) {
            case 0:
                left += baseXOffsets[segment] - (size >> shift) - barWidth;
                break;
            case 1:
                left += altXOffsets[segment] + (size >> shift);
                break;
            default:
                break;
        }
        // The slice counts as continued only when a following segment exists (index below 124) and
        // that segment's 9-bit field, bits 8 to 16 of segmentInfo, selects a colOffsets entry that
        // shares a bit with mask. In that case only the parts of this bar that reach beyond the
        // next bar are filled, and no decorations are drawn.
        if (++segment < 124 && (mask & colOffsets[segmentInfo[segment] >> 8 & 511]) != 0) {
            int nextSize = segmentSizes[segment];
            short nextTile = altTileIds[segment];
            int nextBarHeight = 0;
            int nextBarWidth = 0;
            // The next bar is sized with this slice's kind, not its own, so the two rectangles
            // differ only through size, tile and offsets.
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
            int nextTop = nextTile - nextBarHeight;
            int nextLeft = -(scrollOffset >> 8);
            switch (mode) {
                case 0:
                    nextLeft += baseXOffsets[segment] - (nextSize >> shift) - nextBarWidth;
                    break;
                case 1:
                    nextLeft += altXOffsets[segment] + (nextSize >> shift);
                    break;
                default:
                    break;
            }
            if (top < nextTop) {
                graphics.fillRect(left, top, barWidth, nextTop - top);
            }
            // At most one horizontal strip is filled, either the part left of the next bar or the
            // part right of it, never both. The early returns keep the right-hand test from
            // running after the left strip is drawn.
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
            // Four consecutive levels share one set of sprites and colours.
            int lane = levelIndex >> 2;
            // segment has already been incremented here, so the last segment, 123, gets its bar
            // but never any decorations.
            if (segment < 124) {
                // colWidths[cell] is read from the low bit upward, and each kind uses its own
                // layout. Kind 0 reads six bits (two leg variants, a body variant, a center flag,
                // a far flag and a far variant). Kinds 1 and 2 read three, kind 3 reads
                // twenty-one, kind 4 eleven, kind 5 twenty-seven, and kinds 6 and 7 twenty-one. A
                // clear flag bit means the item is drawn.
                int bits = colWidths[cell];
                // px and py are in sixteenths of a pixel, the same unit as size. With size 1024
                // the bar is 64 px wide (size >> 4), and an offset of size >> 2 is 256 sixteenths,
                // which is 16 px, a quarter of the bar.
                int px = left << 4;
                int py = top << 4;
                switch (kind) {
                    case 0:
                        {
                // Leg variants 4 and 5 are chosen here, while kinds 3 and 4 use variants 0 to 3.
                // So the second dimension of legFrames must hold at least six entries.
                int sprite = (bits & 1) + 4;
                bits >>= 1;
                int x0 = px + (size >> 2) + (size >> 5);
                int y0 = py + (size >> 2) + (size >> 5);
                if (legFrames != null && legFrames[lane][sprite][layer] >= 0) {
                    SpriteBank.drawFrame(x0 >> 4, y0 >> 4, legFrames[lane][sprite][layer], graphics);
                } else {
                    drawHorizonLine(x0 >> 4, y0 >> 4, size, graphics);
                }
                int y1 = y0 + (size >> 1);
                sprite = (bits & 1) + 4;
                bits >>= 1;
                if (legFrames != null && legFrames[lane][sprite][layer] >= 0) {
                    SpriteBank.drawFrame(x0 >> 4, y1 >> 4, legFrames[lane][sprite][layer], graphics);
                } else {
                    drawHorizonLine(x0 >> 4, y1 >> 4, size, graphics);
                }
                if (armFrames != null && armFrames[lane][0][layer] >= 0) {
                    short s2 = armFrames[lane][0][layer];
                    int farX = px + (barWidth << 4) * 3 / 5;
                    // The whole sum is shifted, because + binds tighter than >>. This gives the
                    // same result as the parenthesised forms on the next lines.
                    SpriteBank.drawFrame(farX >> 4, py + (size >> 2) + (size >> 4) >> 4, s2, graphics);
                    SpriteBank.drawFrame(farX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, s2, graphics);
                    SpriteBank.drawFrame(farX >> 4, (py + (barHeight << 3)) >> 4, s2, graphics);
                }
                int bodyX = px + (barWidth << 4) - (size >> 3);
                int bodyY = py + (size >> 2) + (size >> 5);
                if (bodyFrames != null && bodyFrames[lane][3][layer] >= 0) {
                    SpriteBank.drawFrame(bodyX >> 4, bodyY >> 4, bodyFrames[lane][3][layer], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY >> 4, 3, size, graphics);
                }
                int bodyY2 = bodyY + (size >> 1);
                int sub = bits & 1;
                bits >>= 1;
                if (bodyFrames != null && bodyFrames[lane][sub][layer] >= 0) {
                    SpriteBank.drawFrame(bodyX >> 4, bodyY2 >> 4, bodyFrames[lane][sub][layer], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY2 >> 4, sub, size, graphics);
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[lane][layer] >= 0) {
                        SpriteBank.drawFrame(centerX >> 4, py >> 4, centerSprites[lane][layer], graphics);
                    } else {
                        drawCloud(centerX >> 4, py >> 4, size, graphics);
                    }
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int farX2;
                    if (mode == 0) {
                        // The far item goes just beyond the right edge in mode 0 and just before
                        // the left edge in any other mode.
                        farX2 = px + (barWidth << 4) + (barWidth >> 1);
                    } else {
                        farX2 = px - (barWidth >> 1);
                    }
                    int farY = py + (barHeight << 3);
                    if (farSprites != null && farSprites[lane][bits & 1][layer] >= 0) {
                        SpriteBank.drawFrame(farX2 >> 4, farY >> 4, farSprites[lane][bits & 1][layer], graphics);
                    } else {
                        drawSignPost(farX2 >> 4, farY >> 4, size, graphics);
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
                if (legFrames != null && legFrames[lane][sprite][layer] >= 0) {
                    SpriteBank.drawFrame(x0 >> 4, y0 >> 4, legFrames[lane][sprite][layer], graphics);
                } else {
                    drawHorizonLine(x0 >> 4, y0 >> 4, size, graphics);
                }
                if (armFrames != null && armFrames[lane][0][layer] >= 0) {
                    short s2 = armFrames[lane][0][layer];
                    int farX = px + (barWidth << 4) * 3 / 5;
                    SpriteBank.drawFrame(farX >> 4, py + (size >> 2) + (size >> 4) >> 4, s2, graphics);
                    SpriteBank.drawFrame(farX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, s2, graphics);
                }
                int sub = bits & 1;
                bits >>= 1;
                int bodyX = px + (barWidth << 4) - (size >> 3);
                int bodyY = py + (size >> 2) + (size >> 5);
                if (bodyFrames != null && bodyFrames[lane][sub][layer] >= 0) {
                    SpriteBank.drawFrame(bodyX >> 4, bodyY >> 4, bodyFrames[lane][sub][layer], graphics);
                } else {
                    drawMarker(bodyX >> 4, bodyY >> 4, sub, size, graphics);
                }
                sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[lane][layer] >= 0) {
                        SpriteBank.drawFrame(centerX >> 4, py >> 4, centerSprites[lane][layer], graphics);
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
                    if (legFrames != null && legFrames[lane][sub][layer] >= 0) {
                        SpriteBank.drawFrame(x0 >> 4, y0 >> 4, legFrames[lane][sub][layer], graphics);
                    } else {
                        drawHorizonLine(x0 >> 4, y0 >> 4, size, graphics);
                    }
                    y0 += (size >> 3);
                }
                if (armFrames != null && armFrames[lane][0][layer] >= 0) {
                    short s2 = armFrames[lane][0][layer];
                    int centerX = px + (barWidth << 3);
                    SpriteBank.drawFrame(centerX >> 4, py + (size >> 2) + (size >> 4) >> 4, s2, graphics);
                    SpriteBank.drawFrame(centerX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, s2, graphics);
                    SpriteBank.drawFrame(centerX >> 4, (py + (barHeight << 3)) >> 4, s2, graphics);
                }
                int x1 = px + (barWidth << 4) - (size >> 2) - (size >> 5);
                int y1 = py + (size >> 2);
                for (int k2 = 0; k2 < 5; k2++) {
                    int sub = bits & 3;
                    bits >>= 2;
                    if (legFrames != null && legFrames[lane][sub][layer] >= 0) {
                        SpriteBank.drawFrame(x1 >> 4, y1 >> 4, legFrames[lane][sub][layer], graphics);
                    } else {
                        drawHorizonLine(x1 >> 4, y1 >> 4, size, graphics);
                    }
                    y1 += (size >> 3);
                }
                int sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[lane][layer] >= 0) {
                        SpriteBank.drawFrame(centerX >> 4, py >> 4, centerSprites[lane][layer], graphics);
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
                    if (legFrames != null && legFrames[lane][sub][layer] >= 0) {
                        SpriteBank.drawFrame(x0 >> 4, y0 >> 4, legFrames[lane][sub][layer], graphics);
                    } else {
                        drawHorizonLine(x0 >> 4, y0 >> 4, size, graphics);
                    }
                    y0 += (size >> 3);
                }
                if (armFrames != null && armFrames[lane][0][layer] >= 0) {
                    short s2 = armFrames[lane][0][layer];
                    int sideX = px + (barWidth << 4) - (barWidth >> 2);
                    SpriteBank.drawFrame(sideX >> 4, py + (size >> 2) + (size >> 4) >> 4, s2, graphics);
                    SpriteBank.drawFrame(sideX >> 4, (py + (barHeight << 4) - (size >> 2) - (size >> 4)) >> 4, s2, graphics);
                    SpriteBank.drawFrame(sideX >> 4, (py + (barHeight << 3)) >> 4, s2, graphics);
                }
                int sub = bits & 1;
                bits >>= 1;
                if (sub == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[lane][layer] >= 0) {
                        SpriteBank.drawFrame(centerX >> 4, py >> 4, centerSprites[lane][layer], graphics);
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
                        if (bodyFrames != null && bodyFrames[lane][3][layer] >= 0) {
                            SpriteBank.drawFrame(x0 >> 4, y0 >> 4, bodyFrames[lane][3][layer], graphics);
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
                    // A two-bit value of 3 skips the marker. Each row can therefore show up to two
                    // markers at the same spot, each chosen from variants 0 to 2.
                    if (sub < 3) {
                        if (bodyFrames != null && bodyFrames[lane][sub][layer] >= 0) {
                            SpriteBank.drawFrame(x1 >> 4, y1 >> 4, bodyFrames[lane][sub][layer], graphics);
                        } else {
                            drawMarker(x1 >> 4, y1 >> 4, sub, size, graphics);
                        }
                    }
                    int sub4 = rest & 3;
                    bits = rest >> 2;
                    if (sub4 < 3) {
                        if (bodyFrames != null && bodyFrames[lane][sub4][layer] >= 0) {
                            SpriteBank.drawFrame(x1 >> 4, y1 >> 4, bodyFrames[lane][sub4][layer], graphics);
                        } else {
                            drawMarker(x1 >> 4, y1 >> 4, sub4, size, graphics);
                        }
                    }
                    y1 += (size >> 1) - (size >> 3);
                }
                int sub5 = bits & 1;
                bits >>= 1;
                if (sub5 == 0) {
                    int farX;
                    if (mode == 0) {
                        farX = px + (barWidth << 4) + (barWidth >> 1);
                    } else {
                        farX = px - (barWidth >> 1);
                    }
                    int farY = py + (barHeight << 3);
                    if (farSprites != null && farSprites[lane][bits & 1][layer] >= 0) {
                        SpriteBank.drawFrame(farX >> 4, farY >> 4, farSprites[lane][bits & 1][layer], graphics);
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
                        if (bodyFrames != null && bodyFrames[lane][3][layer] >= 0) {
                            SpriteBank.drawFrame(x0 >> 4, y0 >> 4, bodyFrames[lane][3][layer], graphics);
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
                        if (bodyFrames != null && bodyFrames[lane][sub][layer] >= 0) {
                            SpriteBank.drawFrame(x1 >> 4, y1 >> 4, bodyFrames[lane][sub][layer], graphics);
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
                        if (bodyFrames != null && bodyFrames[lane][3][layer] >= 0) {
                            SpriteBank.drawFrame(x2 >> 4, y2 >> 4, bodyFrames[lane][3][layer], graphics);
                        } else {
                            drawMarker(x2 >> 4, y2 >> 4, 3, size, graphics);
                        }
                    }
                    y2 += (size >> 1) - (size >> 3);
                }
                int sub6 = bits & 1;
                bits >>= 1;
                if (sub6 == 0) {
                    int centerX = px + (barWidth << 3);
                    if (centerSprites != null && centerSprites[lane][layer] >= 0) {
                        SpriteBank.drawFrame(centerX >> 4, py >> 4, centerSprites[lane][layer], graphics);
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

    /**
     * Draws two ticks size >> 7 either side of x. For size 1024 each tick is 12 wide and 21 high,
     * with the gap at 8. Sizes under 80 give zero-width ticks, so nothing shows.
     */
    private static final void drawHorizonLine(int x, int y, int size, Graphics graphics) {
        int lineLevel;
        // Colour groups 0 and 1 each have their own colour, and every higher group shares the
        // third.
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

    /**
     * For size 1024 a marker is 16 wide, or 8 for kind 3, and 21 high. Below size 64 the width is
     * zero and nothing shows.
     */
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

    /**
     * The post starts at x and extends to the right, centred only vertically. For size 1024 it is
     * 8 wide and 64 high.
     */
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

    /**
     * Unlike the other fallback shapes, the cloud uses one colour for every level group.
     */
    private static final void drawCloud(int x, int y, int size, Graphics graphics) {
        graphics.setColor(12400);
        int cloudW = size >> 5;
        int cloudH = size >> 7;
        graphics.fillRect(x - (cloudW >> 1), y - (cloudH >> 1), cloudW, cloudH);
    }

    /**
     * Fills a strip halfB wide on the baseXOffsets side of a segment. When the next segment
     * continues it, only the band where this segment's lower edge (edgeTop + halfA) lies below the
     * next one's is filled. size * scale is an int product and must stay within int range.
     */
    private static final void drawRoadEdge(Graphics graphics, int segment, int shiftA, int shiftB, int scale, int scaleShift, int shiftC, int mask) {
        short tile = altTileIds[segment];
        int size;
        int halfA = (size = segmentSizes[segment]) >> shiftA;
        int halfB = size >> shiftB;
        int edgeTop = tile - (size * scale >> scaleShift);
        int edgeLeft;
        int edgeX = (edgeLeft = -(scrollOffset >> 8)) + baseXOffsets[segment] - (size >> shiftC);
        // Same continuation test as in drawRoadSlice. When the next segment's lower edge is at or
        // below this one's, nothing is drawn.
        if (++segment < 124 && (mask & colOffsets[segmentInfo[segment] >> 8 & 511]) != 0) {
            int nextSize = segmentSizes[segment];
            short nextTile = altTileIds[segment];
            int nextHalfA = nextSize >> shiftA;
            int nextTop = nextTile - (nextSize * scale >> scaleShift);
            int topA = edgeTop + halfA;
            int topB = nextTop + nextHalfA;
            if (topA > topB) {
                int overlap = topA - topB;
                graphics.fillRect(edgeX, topA - overlap, halfB, overlap);
                return;
            }
        } else {
            graphics.fillRect(edgeX, edgeTop, halfB, halfA);
        }
    }

    /**
     * Fills a 176-pixel-wide band for a segment. It returns true only when the full band was drawn
     * because no continuing segment follows, and false whenever only the overlap, or nothing, was
     * filled.
     */
    private static final boolean drawHorizonFill(Graphics graphics, int segment, int shiftA, int scale, int scaleShift, int mask) {
        short tile = altTileIds[segment];
        int size;
        int halfA = (size = segmentSizes[segment]) >> shiftA;
        int top = tile - (size * scale >> scaleShift);
        if (++segment < 124 && (mask & colOffsets[segmentInfo[segment] >> 8 & 511]) != 0) {
            int nextSize = segmentSizes[segment];
            short nextTile = altTileIds[segment];
            int nextHalfA = nextSize >> shiftA;
            int nextTop = nextTile - (nextSize * scale >> scaleShift);
            int topA = top + halfA;
            int topB = nextTop + nextHalfA;
            if (topA > topB) {
                int overlap = topA - topB;
                graphics.fillRect(0, topA - overlap, 176, overlap);
            }
            return false;
        }
        graphics.fillRect(0, top, 176, halfA);
        return true;
    }

    /**
     * The loop bound comes from blockFilled, so activeSlots must be at least that long. Coins
     * restart at MAX_SPEED_INDEX, not at zero.
     */
    public static void resetState() {
        coins = MAX_SPEED_INDEX;
        for (int i = 0; i < blockFilled.length; i += 1) {
            activeSlots[i] = 0;
            blockFilled[i] = true;
        }
        stepIndex = 0;
        careerLevel = 0;
        levelIndex = 0;
        freshStart = true;
    }

    /**
     * Only slot 3 is disabled here, and the other slotEnabled entries keep their values. Each
     * row's own length is used, so rows of blockPattern may differ in size.
     */
    public static void clearSegmentFlags() {
        slotEnabled[3] = false;
        careerComplete = false;
        for (int i = 0; i < blockPattern.length; i += 1) {
            for (int j = 0; j < blockPattern[i].length; j += 1) {
                blockPattern[i][j] = 0;
            }
        }
    }

    /**
     * Zeroes every best time along with distance and best score. Nothing else is reset here.
     */
    public static void clearScores() {
        for (int i = 0; i < bestTimes.length; i += 1) {
            bestTimes[i] = 0;
        }
        distanceTraveled = 0;
        bestScore = 0;
    }

}
