import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen {

    // ---- member fields ----
    public static final int FIXED_VALUE;
    public static int levelIndex;
    private static int scrollOffset;
    public static int frameCounter2;
    private static int[] angleTable;
    private static int[] intTableH;
    private static int[] intTableJ;
    private static short[] shortTableR;
    public static byte mode2;
    private static short[] altTileIds;
    private static int[] baseXOffsets;
    private static int[] altXOffsets;
    public static byte phase;
    private static int[] colOffsets;
    private static int[] digitBuffer;
    private static final int[] constTableU;
    private static final int[] constTableV;
    private static final int[] constTableW;

    // ---- methods ----

    private static final void drawBarrier(int x1, int y1, int isLeft, int colorIndex, int y2, Graphics g) {
        int postWidth   = digitBuffer[8];
        int postHeight  = digitBuffer[3] - digitBuffer[5];
        int lampWidth   = digitBuffer[5];
        int lampHeight  = digitBuffer[8];
        int indicatorW  = digitBuffer[6];
        int indicatorH  = digitBuffer[8];

        g.setColor(scaleByWidth(colorIndex, 7368816));
        if((isLeft & 0x40) != 0) {
            int px = x1 - digitBuffer[8];
            g.fillRect(px - postWidth, y2 - postHeight, postWidth, postHeight);
            g.fillRect(px - (postWidth >> 1) - (lampWidth >> 1), y2 - postHeight - (lampHeight >> 1), lampWidth, lampHeight);

            g.setColor(0xffffff);
            // The two white indicators mirror each other about the lamp centre: each is offset by
            // lampWidth/4 plus three quarters of indicatorW, one to each side.
            g.fillRect(px - (postWidth >> 1) - (lampWidth >> 2) - (indicatorW >> 1) - (indicatorW >> 2), y2 - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
            g.fillRect(px - (postWidth >> 1) + (lampWidth >> 2) - (indicatorW >> 1) + (indicatorW >> 2), y2 - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
        } else {
            int px = y1 + digitBuffer[8];
            g.fillRect(px, y2 - postHeight, postWidth, postHeight);
            g.fillRect(px + (postWidth >> 1) - (lampWidth >> 1), y2 - postHeight - (lampHeight >> 1), lampWidth, lampHeight);

            g.setColor(0xffffff);
            g.fillRect(px + (postWidth >> 1) - (lampWidth >> 2) - (indicatorW >> 1) - (indicatorW >> 2), y2 - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
            g.fillRect(px + (postWidth >> 1) + (lampWidth >> 2) - (indicatorW >> 1) + (indicatorW >> 2), y2 - postHeight - (lampHeight >> 1) + (indicatorH >> 1), indicatorW, indicatorH);
        }
    }

    /**
     * Bit 0x100 of mode draws the left-hand variant and returns early, so only the right-hand
     * variant draws the three numbers.
     */
    private static final void drawBarrier(int x1, int y1, int mode, int safety, int y2, int centerY, Graphics g) {
        int postWidth  = digitBuffer[8];
        int postHeight = digitBuffer[3] - digitBuffer[5];
        int indicatorW = digitBuffer[4];
        int indicatorH = digitBuffer[8];
        int lampWidth  = digitBuffer[7];
        int lampHeight = digitBuffer[5];

        g.setColor(scaleByWidth(safety, 7368816));
        if((mode & 0x100) != 0) {
            g.fillRect(x1 - postWidth, y2 - postHeight, postWidth, postHeight);
            g.fillRect(x1 - postWidth, y2 - postHeight, indicatorW, indicatorH);

            g.setColor(scaleByWidth(safety, 2105376));
            g.fillRect(x1 - postWidth + indicatorW - lampWidth - (lampWidth >> 2), y2 - postHeight - (lampHeight >> 1), lampWidth, lampHeight);
            return;
        }

        g.fillRect(y1, y2 - postHeight, postWidth, postHeight);
        g.fillRect(y1 + postWidth - indicatorW, y2 - postHeight, indicatorW, indicatorH);
        g.setColor(scaleByWidth(safety, 2105376));
        int lampX = y1 + postWidth - indicatorW + (lampWidth >> 2);
        g.fillRect(lampX, y2 - postHeight - (lampHeight >> 1), lampWidth, lampHeight);
        int lampH = lampHeight;

        // y position kept in quarter units while stepping down the three rows
        int lampY = ((y2 - postHeight - (lampHeight >> 1)) << 2) + lampH;
        int textX  = lampX + (lampWidth >> 1);
        for(int i = 0; i < 3; i++) {
            // shortTableR holds rows of 7 entries and centerY picks the column. Negative entries
            // are skipped.
            short v = shortTableR[0 + (i * 7) + centerY];
            if(v >= 0)
                Resources.drawNumber(textX, lampY >> 2, v, g);
            lampY += lampH;
        }
    }

    private static final void drawSegment(int segHalf, int segIdx, int segLeft, int segmentWidth, int segRight,
                                     int segCurvature, int segDirection, boolean withShadow, Graphics g, int groupSplit) {
    final int y = altTileIds[segIdx];
    int colDepth = 2;
    // Bit 0x400000 of segCurvature deepens the edge from 2 to 3.
    if((segCurvature & 0x400000) != 0) colDepth = 3;

        // The shadow height is intTableJ times 3/32 for levels below 4 and times 1/8 from level 8
        // up. With intTableJ 64 that gives 6 or 8 pixels. Levels 4 to 7 get no shadow.
        if(withShadow && (levelIndex < 4 || levelIndex >= 8)) {
            int num = 3, den = 5;
            if(levelIndex >= 8) { num = 1; den = 3; }
            int dtPx = (intTableJ[segIdx] * num) >> den;
            g.setColor(0);
            g.fillRect(segmentWidth, y - dtPx, segRight - segmentWidth, dtPx);
        }

        // The low 4 bits of segLeft index the palette, so each colour table needs at least 16
        // entries.
        int[] colors = (levelIndex < 4) ? constTableU : ((levelIndex < 8) ? constTableV : constTableW);
        g.setColor(scaleByWidth(segDirection, colors[segLeft & 15]));

        if(segHalf == 0) {
            if(levelIndex < 4) {
                fillSegmentBand(g, segIdx, 3, 5, 6, 16, groupSplit, 0);
            } else if(levelIndex < 8){
                fillSegmentBand(g, segIdx, 1, 5, 6, 16, groupSplit, 0);
                if((segLeft & 15) == 11) {
                    int interest = digitBuffer[1] - digitBuffer[4];
                    // digitBuffer values here are in sixteenths of a pixel. The x is shifted up by
                    // 4, offset, then shifted back.
                    int sx = ((segmentWidth << 4) - digitBuffer[2]) >> 4;
                    int sw = ((digitBuffer[2] + digitBuffer[5]) >> 4);
                    // The width is clamped to 1 so the white marker still shows when the sum
                    // rounds down to 0.
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - interest) >> 4;
                    int sh = (interest >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            } else {
                fillSegmentBand(g, segIdx, 1, 3, 6, 16, groupSplit, 0);

                if((segLeft & 15) == 11) {
                    int interest = (digitBuffer[0] << 1) - digitBuffer[5];
                    int sx = ((segmentWidth << 4) - digitBuffer[2]) >> 4;
                    int sw = ((digitBuffer[2] + digitBuffer[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - interest) >> 4;
                    int sh = (interest >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        } else if(segHalf == 1) {
            if(levelIndex < 4) {
                fillSegmentBand(g, segIdx, 3, 5, 6, 16, groupSplit, 1);
            } else if(levelIndex < 8){
                fillSegmentBand(g, segIdx, 1, 5, 6, 16, groupSplit, 1);

                if((segLeft & 15) == 11) {
                    int interest = digitBuffer[1] - digitBuffer[4];
                    int sx = ((segRight << 4) - digitBuffer[5]) >> 4;
                    int sw = ((digitBuffer[2] + digitBuffer[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - interest) >> 4;
                    int sh = (interest >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            } else {
                fillSegmentBand(g, segIdx, 1, 3, 6, 16, groupSplit, 1);

                if((segLeft & 15) == 11) {
                    int interest = (digitBuffer[0] << 1) - digitBuffer[5];
                    int sx = ((segRight << 4) - digitBuffer[5]) >> 4;
                    int sw = ((digitBuffer[2] + digitBuffer[5]) >> 4);
                    sw = sw <= 0 ? 1 : sw;
                    int sy = ((y << 4) - interest) >> 4;
                    int sh = (interest >> 4);
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        } else {
            if(levelIndex < 4) {
                drawRoadEdge(g, segIdx, 6, colDepth, 3, 5, 16, groupSplit);

                if((segLeft & 15) == 11) {
                    int tx = ((segmentWidth + (angleTable[segIdx] >> 3)) << 4) - digitBuffer[0];
                    tx >>= 4;
                    // This works in eighths of a pixel: three times digitBuffer[2] up, then
                    // digitBuffer[3] back down.
                    int y2 = (y << 3) - (digitBuffer[2] * 3) + digitBuffer[3];
                    y2 >>= 3;
                    g.setColor(0xffffff);
                    g.fillRect(tx, y2, digitBuffer[3], digitBuffer[7]);
                }
            } else if(levelIndex < 8) {
                // nothing is drawn in this range
            } else {
                drawRoadEdge(g, segIdx, 6, colDepth, 1, 3, 16, groupSplit);
            }
        }
    }

    /**
     * The band height is intTableJ*h1 >> h2 and its width is intTableJ >> w2. With intTableJ 64
     * and arguments 3, 5, 6, that gives h 6 and w 1.
     */
    private static final void fillSegmentBand(Graphics g, int segIdx, int h1, int h2, int w2, int x, int groupIdx, int subSeg) {
        final int y = altTileIds[segIdx];
        int h = (intTableJ[segIdx] * h1) >> h2;
        int w = intTableJ[segIdx] >> w2;
        int qy = y - h;
        // scrollOffset carries 8 fractional bits, so only its whole pixels shift the band.
        int qx = -(scrollOffset >> 8);
        // subSeg picks the anchor: 0 is left of baseXOffsets, 1 is right of altXOffsets, 2 is near
        // baseXOffsets. Any other value leaves qx at the scroll shift only.
        switch(subSeg) {
        case 0:
            qx += baseXOffsets[segIdx] - (intTableJ[segIdx] >> x) - w;
            break;
        case 1:
            qx += altXOffsets[segIdx] + (intTableJ[segIdx] >> x);
            break;
        case 2:
            qx += baseXOffsets[segIdx] + (intTableJ[segIdx] >> 3) - (intTableJ[segIdx] >> 7);
            break;
        default:
            break;
        }
        // join the band to the next segment when that one belongs to the same group
        if(segIdx + 1 < 124 && (colOffsets[(intTableH[segIdx + 1] >> 8) & 511] & groupIdx) != 0) {
            int ny = altTileIds[segIdx + 1] - ((intTableJ[segIdx + 1] * h1) >> h2);
            int nx = -(scrollOffset >> 8);

            switch(subSeg) {
            case 0:
                nx += baseXOffsets[segIdx + 1] - (intTableJ[segIdx + 1] >> x) - (intTableJ[segIdx + 1] >> w2);
                break;
            case 1:
                nx += altXOffsets[segIdx + 1] + (intTableJ[segIdx + 1] >> x);
                break;
            case 2:
                nx += baseXOffsets[segIdx + 1] + (intTableJ[segIdx + 1] >> 3) - (intTableJ[segIdx + 1] >> 7);
                break;
            default:
                break;
            }

            // The column stretches down to the next band's top only when that band lies lower.
            if(qy < ny) {
                g.fillRect(qx, qy, w, ny - qy);
            }

            // The row covers either the gap up to the next band's left edge or the overhang past
            // its right edge.
            if(qx < nx) {
                g.fillRect(qx, qy, nx - qx, h);
            } else if((qx + w) > (nx + (intTableJ[segIdx + 1] >> w2))) {
                g.fillRect(nx + (intTableJ[segIdx + 1] >> w2), qy, (qx + w) - (nx + (intTableJ[segIdx + 1] >> w2)), h);
            }
        } else {
            g.fillRect(qx, qy, w, h);
        }
    }
}
