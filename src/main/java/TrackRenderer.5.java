import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen {
   public static final int VARIANT;
   public static byte stateB;
   public static byte stateC;
   public static int frameCounter2;
   private static int[] periods;
   private static int[] baseXOffsets;
   private static int[] altXOffsets;
   private static int[] segmentDepths;
   private static int[] angleTable;
   private static int[] segmentScales;
   private static short[] envelopeLevels;
   private static short[] altTileIds;
   private static short[] segmentData;
   private static byte[] segmentFrames;
   private static int baseSpeed;
   private static int[] rowHeights;
   private static byte[] slideFlags;
   private static int[] colWidths;
   private static int[] flagMasks;
   private static byte[] accentFlags;
   private static int[] digitBuffer;
   private static int[] lampPoints;
   private static int[] edgeBuffer;
   private static int[] barPoints;
   private static int[] edgeCount;
   private static int signOffset;
   private static final int[] baseValues;
   private static final int[] stripeColors;
   private static final int[] paletteEarly;
   private static final int[] paletteMid;
   private static final int[] paletteLate;
   private static int angle;
   private static int scrollOffset;
   private static int bannerTimer;
   private static short[] digitIdsLow;
   private static short[] digitIdsHigh;
   private static final int[] frameColors;
   private static short[] letterIds;
   private static final short[][] decorSprites;
   private static final short[] bannerSprites;
   private static int checkpointStart;
   public static int levelIndex;
   private static int viewMode;
   private static final int horizon;
   private static int focusOffset;
   private static final short[] skylineSprites;
   public static int maxLevel;
   private static int skylineStep;

   private static final void drawTrack(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);
      TrackRenderer.resetParticleCount();
      TrackRenderer.resetDrawIndex();
      TrackRenderer.drawStarfield(graphics);
      graphics.setColor(0);
      // Black fills from the horizon or the first segment's row, whichever is higher, down to the
      // bottom of the 176 x 220 screen before the track is drawn over it.
      int clipBottom = horizon;
      if(altTileIds[0] < clipBottom) {
         clipBottom = altTileIds[0];
      }

      graphics.fillRect(0, clipBottom, 176, 220 - clipBottom);
      // Nothing past the backdrop is drawn unless the first segment is still ahead of angle.
      if(segmentDepths[0] - angle > 0) {
         int firstFlags = flagMasks[segmentDepths[0] >> 8 & 511];
         boolean darkenSides = false;
         // The dark wall applies when the first segment has flag 67108864, or has flag 2 on levels
         // outside 4..7.
         if((firstFlags & 67108864) != 0 || (firstFlags & 2) != 0 && (levelIndex < 4 || levelIndex >= 8)) {
            darkenSides = true;
         }

         // skyline tiles above the horizon
         graphics.setClip(0, 0, 176, clipBottom - 0);
         // The tile count is the screen width in steps plus 2, and the loop draws two more than
         // that. Example: skylineStep 32 gives 7, and nine tiles are drawn at x from shift - 40 to
         // shift + 216.
         int skylineCount = 176 / skylineStep + 2;
         int skylineX = 88 + (focusOffset >> 8) - skylineStep * (skylineCount + 1 >> 1);

         for(int tile = 0; tile < skylineCount + 2; ++tile) {
            Sprites.drawSprite(skylineX, horizon, skylineSprites[maxLevel], graphics);
            skylineX += skylineStep;
         }

         graphics.setClip(0, 0, 176, 220);
         int prevDepth = 11224;
         int prevSegment = -1;
         boolean tunnelOpen = false;
         int lastRowY = -1;
         // Link-line anchors are cleared every frame. A -1 in a y slot means no earlier lamp or
         // barrier on that side, so the first one drawn gets no line back to last frame's
         // position.
         lampPoints[1] = -1;
         lampPoints[3] = -1;
         edgeBuffer[1] = -1;
         edgeBuffer[3] = -1;
         edgeBuffer[5] = -1;
         edgeBuffer[7] = -1;
         // Bar anchors use -1000 rather than -1 to mean no previous post. A post top can lie above
         // the screen and give a negative y that must still be linked, which is why the test below
         // is > -1000.
         barPoints[1] = -1000;
         barPoints[3] = -1000;
         barPoints[5] = -1000;
         barPoints[7] = -1000;

         for(int seg = 0; seg < 124; ++seg) {
            int left = baseXOffsets[seg] - (scrollOffset >> 8);
            int right = altXOffsets[seg] - (scrollOffset >> 8);
            int depth = segmentDepths[seg] - angle;
            // Bits 8..16 of the depth give the segment id, 0..511, used to index flagMasks and the
            // other per-segment tables.
            int segId = segmentDepths[seg] >> 8 & 511;
            // Segments with no width (left >= right) draw nothing, but prevSegment and prevDepth
            // are still updated at the end of the loop.
            if(left < right) {
               int scale = segmentScales[seg];
               short y = altTileIds[seg];
               byte frame = segmentFrames[seg];
               // center is the middle of the road band drawn below, which is angleTable[seg] >> 2
               // wide.
               int center = left + (angleTable[seg] >> 3);
               int shade;
               // Brightness out of 64 rises with segment index. Seg 0 gives 16, seg 40 gives 36,
               // and from seg 96 on it stays at 64.
               if((shade = seg + 32 >> 1) > 64) {
                  shade = 64;
               }

               int flags = flagMasks[segId];

               // scale divided by successive powers of two, at least 1
               for(int step = 0; step < 10; ++step) {
                  // Example: scale 300 gives 300, 150, 75, 37, 18, 9, 4, 2, 1, 1. The floor of 1
                  // keeps every size built from these entries at least one pixel.
                  digitBuffer[step] = scale >> step;
                  if(digitBuffer[step] < 1) {
                     digitBuffer[step] = 1;
                  }
               }

               // Ground, road and line rows are painted only when this y is below every row
               // painted so far this frame. Each screen row is therefore filled at most once, and
               // rows that fold back are skipped, but the object drawing after this block still
               // runs.
               if(lastRowY < y) {
                  lastRowY = y;
                  if((flags & 1) != 0) {
                     if((accentFlags[segId] & 1) != 0) {
                        graphics.setColor(scaleByWidth(shade, 1579032));
                     } else {
                        graphics.setColor(scaleByWidth(shade, 2631720));
                     }

                     graphics.fillRect(0, y, 176, 1);
                  }

                  if((flags & 64) != 0 || (flags & 128) != 0) {
                     graphics.setColor(scaleByWidth(shade, stripeColors[segId & 15]));
                  } else if((flags & 2) == 0) {
                     if(viewMode != 1) {
                        if((segId & 3) < 2) {
                           graphics.setColor(scaleByWidth(shade, 3158064));
                        } else {
                           graphics.setColor(scaleByWidth(shade, 2631720));
                        }
                     } else if((segId & 3) < 2) {
                        graphics.setColor(scaleByWidth(shade, 3158016));
                     } else {
                        graphics.setColor(scaleByWidth(shade, 2631680));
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

                     graphics.setColor(scaleByWidth(shade, palette[segId & 15]));
                  }

                  graphics.fillRect(left, y, angleTable[seg] >> 2, 1);
                  if((flags & 8388608) != 0) {
                     // checkered line across the road
                     graphics.setColor(scaleByWidth(shade, 16777215));
                     graphics.fillRect(left, y, right - left, 1);
                     // Shift binds looser than minus, so this is (y - digitBuffer[4]) << 8. Stripe
                     // positions are kept in 8.8 fixed point, and so is the x step below, so cell
                     // starts stay spread over the full width even when right - left is not a
                     // multiple of ten.
                     int stripeY = y - digitBuffer[4] << 8;

                     for(int row = 0; row < 2; ++row) {
                        int stripeX = left << 8;

                        for(int col = 0; col < 10; ++col) {
                           if(row == 0 && (col & 1) == 0 || row == 1 && (col & 1) == 1) {
                              graphics.setColor(scaleByWidth(shade, 16777215));
                           } else {
                              graphics.setColor(0);
                           }

                           graphics.fillRect(stripeX >> 8, stripeY >> 8, (right - left) / 10, digitBuffer[6] / 2);
                           stripeX += (right - left << 8) / 10;
                        }

                        stripeY += scale << 1;
                     }
                  }

                  if((flags & 4096) == 0 && viewMode != 1) {
                     graphics.setColor(scaleByWidth(shade, 16777215));
                     int markWidth;
                     // The centre mark is scale >> 8 wide, at least 1, and starts half that width
                     // left of center.
                     if((markWidth = scale >> 8) <= 0) {
                        markWidth = 1;
                     }

                     graphics.fillRect(center - (scale >> 9), y, markWidth, 1);
                  }

                  if(viewMode != 1) {
                     if((flags & 4) != 0) {
                        graphics.setColor(scaleByWidth(shade, 5263440));
                        graphics.fillRect(left, y, scale >> 5, 1);
                     }

                     if((flags & 8) != 0) {
                        graphics.setColor(scaleByWidth(shade, 5263440));
                        graphics.fillRect(right - (scale >> 5), y, scale >> 5, 1);
                     }
                  }
               }

               if(viewMode == 1) {
                  // The seg + 1 < 124 test keeps the next-segment read inside the tables.
                  if(left > 0 && (flags & 4) != 0 && seg + 1 < 124) {
                     int nextLeft = baseXOffsets[seg + 1] - (scrollOffset >> 8);
                     if(left < nextLeft) {
                        graphics.setColor(scaleByWidth(shade, 4206592));
                        graphics.fillRect(left, y, nextLeft - left, 220 - y);
                     }
                  }

                  if(right < 176 && (flags & 8) != 0 && seg + 1 < 124) {
                     int nextRight = altXOffsets[seg + 1] - (scrollOffset >> 8);
                     if(right > nextRight) {
                        graphics.setColor(scaleByWidth(shade, 4206592));
                        graphics.fillRect(nextRight, y, right - nextRight, 220 - y);
                     }
                  }
               }

               // Several consecutive segments can carry the same segId. Anything keyed on segId
               // draws only on the first of them, which is why most checks below also test
               // prevSegment != segId.
               if(segId != prevSegment) {
                  byte decor = slideFlags[segId];
                  // A decor value of -1 means none. With no sprite row, ids 0 and 1 draw plain
                  // rectangles and other ids draw nothing, and a negative sprite id for this frame
                  // is skipped.
                  if(decor != -1) {
                     int decorX = (scale * rowHeights[segId] >> 11) + center;
                     if(decorSprites[decor] == null) {
                        switch(decor) {
                        case 0:
                           graphics.setColor(0);
                           graphics.fillRect(decorX - digitBuffer[7], y, digitBuffer[6], 1);
                           break;
                        case 1:
                           graphics.setColor(16723984);
                           graphics.fillRect(decorX - digitBuffer[7], y - digitBuffer[6], digitBuffer[7], digitBuffer[6]);
                           break;
                        default:
                           break;
                        }
                     } else {
                        short decorSprite;
                        if((decorSprite = decorSprites[decor][frame]) >= 0) {
                           Sprites.drawSprite(decorX, y, decorSprite, graphics);
                        }
                     }
                  }
               }

               if(left > 0) {
                  if((flags & 536870912) != 0 && (segId & 15) == 9 && prevSegment != segId) {
                     drawTripleBar(left - digitBuffer[4], y - digitBuffer[4], digitBuffer[1], digitBuffer[4] / 3, shade, frame, graphics);
                  }

                  if((flags & 262144) != 0 && (segId & 7) == 5 && prevSegment != segId) {
                     int letterRow;
                     // Row is clamped to 2 and each row holds seven frames, so letterIds is read
                     // at row * 7 + frame. This relies on frame staying within 0..6.
                     if((letterRow = colWidths[segId] & 3) > 2) {
                        letterRow = 2;
                     }

                     Sprites.drawSprite(left - digitBuffer[5], y, letterIds[letterRow * 7 + frame], graphics);
                  }

                  if(viewMode == 1) {
                     if((flags & 16) != 0) {
                        graphics.setColor(frameColors[frame]);
                        fillSegmentBand(graphics, seg, 1, 2, 4, 6, 16, 0);
                        if((segId & 3) == 0 && prevSegment != segId) {
                           Sprites.drawSprite(left - (scale >> 6) - (scale >> 6 + (colWidths[segId] & 3)), y, digitIdsLow[frame], graphics);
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
                     graphics.setColor(scaleByWidth(shade, 5263440));
                     fillSegmentBand(graphics, seg, 3, 5, 6, 16, 67108864, 0);
                  }
               }

               if(right < 176) {
                  if((flags & 1073741824) != 0 && (segId & 15) == 9 && prevSegment != segId) {
                     drawTripleBar(right + digitBuffer[4], y - digitBuffer[4], digitBuffer[1], digitBuffer[4] / 3, shade, frame, graphics);
                  }

                  if((flags & 524288) != 0 && (segId & 7) == 5 && prevSegment != segId) {
                     int letterRow;
                     // This mirrors the left-hand choice: low bits 0, 1, 2, 3 give rows 2 (clamped
                     // from 3), 2, 1, 0.
                     if((letterRow = 3 - (colWidths[segId] & 3)) > 2) {
                        letterRow = 2;
                     }

                     Sprites.drawSprite(right + digitBuffer[5], y, letterIds[letterRow * 7 + frame], graphics);
                  }

                  if(viewMode == 1) {
                     if((flags & 32) != 0) {
                        graphics.setColor(frameColors[frame]);
                        fillSegmentBand(graphics, seg, 1, 2, 4, 6, 32, 1);
                        if((segId & 3) == 0 && prevSegment != segId) {
                           Sprites.drawSprite(right + (scale >> 6) + (scale >> 6 + (colWidths[segId] & 3)), y, digitIdsHigh[frame], graphics);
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
                     graphics.setColor(scaleByWidth(shade, 5263440));
                     fillSegmentBand(graphics, seg, 3, 5, 6, 16, 67108864, 1);
                  }
               }

               if((flags & 2) != 0) {
                  drawSegment(2, seg, segId, left, right, flags, shade, darkenSides, graphics, 2);
               }

               if((flags & 128) != 0 && (segId & 15) == 0 && prevSegment != segId) {
                  drawCarSprite(left, right, 128, shade, y, graphics);
               }

               if((flags & 64) != 0 && (segId & 15) == 0 && prevSegment != segId) {
                  drawCarSprite(left, right, 64, shade, y, graphics);
               }

               if((flags & 512) != 0 && prevSegment != segId) {
                  drawSideObject(left, right, 512, shade, y, frame, graphics);
               }

               if((flags & 256) != 0 && prevSegment != segId) {
                  drawSideObject(left, right, 256, shade, y, frame, graphics);
               }

               if((flags & 131072) != 0) {
                  // posts every fifth segment, linked by lines to the previous pair
                  boolean linkBars = false;
                  int phase;
                  // phase repeats every 50 depth units. On multiples of 5, barIndex 0 opens a
                  // tunnel band, and 1..9 draw a pair of posts whose height is baseValues[barIndex
                  // - 1] scaled by digitBuffer[2].
                  if((phase = (segmentDepths[seg] >> 8) % 50) % 5 == 0) {
                     int barIndex = phase / 5;
                     graphics.setColor(scaleByWidth(shade, 8392736));
                     if(barIndex == 0) {
                        tunnelOpen = true;
                        fillSegmentBand(graphics, seg, 1, 2, 7, 16, 131072, 0);
                        fillSegmentBand(graphics, seg, 1, 2, 7, 16, 131072, 1);
                     } else if(prevSegment != segId) {
                        int postWidth = digitBuffer[8];
                        int postHeight = baseValues[barIndex - 1] * digitBuffer[2] >> 8;
                        graphics.fillRect(left - postWidth, y - postHeight, postWidth, postHeight);
                        graphics.fillRect(right, y - postHeight, postWidth, postHeight);
                        edgeCount[0] = left - (postWidth >> 1);
                        edgeCount[1] = y - postHeight + postWidth;
                        edgeCount[2] = right + (postWidth >> 1);
                        edgeCount[3] = y - digitBuffer[8];
                        linkBars = true;
                     }
                  } else if(tunnelOpen) {
                     int postWidth = digitBuffer[7];
                     int gateHeight = digitBuffer[2];
                     graphics.setColor(scaleByWidth(shade, 8392736));
                     tunnelOpen = false;
                     fillSegmentBand(graphics, seg, 1, 2, 7, 16, 0, 0);
                     fillSegmentBand(graphics, seg, 1, 2, 7, 16, 0, 1);
                     int barHeight = digitBuffer[5];
                     int barY = y - gateHeight;
                     graphics.fillRect(left - postWidth, barY, (postWidth << 1) + (angleTable[seg] >> 2), barHeight);
                     barY += barHeight << 1;
                     graphics.fillRect(left - postWidth, barY, (postWidth << 1) + (angleTable[seg] >> 2), barHeight);
                     graphics.fillRect(left - postWidth, barY + (barHeight << 1), (postWidth << 1) + (angleTable[seg] >> 2), barHeight);
                     edgeCount[0] = left - (postWidth >> 1);
                     edgeCount[1] = y - gateHeight + postWidth;
                     edgeCount[2] = right + (postWidth >> 1);
                     edgeCount[3] = y - postWidth;
                     linkBars = true;
                  }

                  // Lines join this pair's tops and bottoms to the previous pair, then the current
                  // points become the previous ones for the next post.
                  if(linkBars) {
                     if(barPoints[1] > -1000) {
                        graphics.drawLine(edgeCount[0], edgeCount[1], barPoints[0], barPoints[1]);
                        graphics.drawLine(edgeCount[2], edgeCount[1], barPoints[2], barPoints[1]);
                        graphics.drawLine(edgeCount[0], edgeCount[3], barPoints[0], barPoints[3]);
                        graphics.drawLine(edgeCount[2], edgeCount[3], barPoints[2], barPoints[3]);
                     }

                     barPoints[0] = edgeCount[0];
                     barPoints[1] = edgeCount[1];
                     barPoints[2] = edgeCount[2];
                     barPoints[3] = edgeCount[3];
                  }
               }

               if((flags & 1024) != 0 && (segId & 3) == 1 && prevSegment != segId) {
                  int lampWidth = digitBuffer[9];
                  int lampHeight = digitBuffer[7];
                  if(viewMode == 1 && (segId & 15) == 1) {
                     lampHeight = digitBuffer[6] - digitBuffer[8];
                     lampWidth = digitBuffer[8];
                  }

                  if(viewMode == 1) {
                     graphics.setColor(scaleByWidth(shade, 8336896));
                  } else {
                     graphics.setColor(scaleByWidth(shade, 6316128));
                  }

                  if(seg < 123) {
                     graphics.fillRect(left - lampWidth, y - lampHeight, lampWidth, lampHeight);
                  }

                  int lampX = left - (lampWidth >> 1);
                  int lampY = y - digitBuffer[7];
                  if(lampPoints[1] >= 0) {
                     graphics.drawLine(lampX, lampY, lampPoints[0], lampPoints[1]);
                  }

                  lampPoints[0] = lampX;
                  lampPoints[1] = lampY;
               }

               if((flags & 2048) != 0 && (segId & 3) == 1 && prevSegment != segId) {
                  int lampWidth = digitBuffer[9];
                  int lampHeight = digitBuffer[7];
                  if(viewMode == 1 && (segId & 15) == 1) {
                     lampHeight = digitBuffer[6] - digitBuffer[8];
                     lampWidth = digitBuffer[8];
                  }

                  if(viewMode == 1) {
                     graphics.setColor(scaleByWidth(shade, 8336896));
                  } else {
                     graphics.setColor(scaleByWidth(shade, 6316128));
                  }

                  graphics.fillRect(right, y - lampHeight, lampWidth, lampHeight);
                  int lampX = right + (lampWidth >> 1);
                  int lampY = y - digitBuffer[7];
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
                     int wallHeight = segmentScales[seg] * 3 >> 5;
                     graphics.setColor(0);
                     graphics.fillRect(left, y - wallHeight, right - left, wallHeight);
                  }

                  graphics.setColor(scaleByWidth(shade, 6316128));
                  if(TrackRenderer.isSlotVisible(graphics, seg, 7, 3, 5, 67108864) && seg < 123) {
                     // sign board with five groups of yellow bars
                     int boardHeight = digitBuffer[6];
                     int boardWidth = digitBuffer[1];
                     int boardX = center + (signOffset >> 8) * digitBuffer[0] >> 8;
                     // The board sits on top of the wall, whose height digitBuffer[0] * 3 >> 5
                     // matches wallHeight above.
                     int boardY = y - (digitBuffer[0] * 3 >> 5) - boardHeight;
                     graphics.setColor(scaleByWidth(shade, 3158064));
                     graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
                     graphics.setColor(16776960);
                     int letterWidth = digitBuffer[7];
                     int letterHeight = boardHeight - digitBuffer[7];
                     int gap = digitBuffer[7];
                     int letterY = boardY + digitBuffer[8];
                     int letterX = boardX + (gap << 1);

                     // Each group is bars of width w, w, 2w, w, w with one gap after each and two
                     // more before the next. A group therefore advances 6w + 7 gaps, which is 13 *
                     // digitBuffer[7] here.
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

               // Both car calls get prevDepth and depth, the span between the previous segment and
               // this one.
               TrackRenderer.drawCarBody(graphics, digitBuffer[0], center, y, envelopeLevels[seg], prevDepth, depth);
               TrackRenderer.drawCarShadow(graphics, digitBuffer[0], center, y, prevDepth, depth, frame);
               // Only the first segment drawn this frame gets the dark wall.
               darkenSides = false;
            }

            // drawSky runs after segment 122, so it paints over what segments 0..122 drew and
            // under segment 123.
            if(seg == 122) {
               TrackRenderer.drawSky(graphics);
            }

            prevSegment = segId;
            prevDepth = depth;
         }

         TrackRenderer.drawHud2(graphics);
         // turn warning arrow for the curve ahead
         if(bannerTimer <= 0 && (checkpointStart < 0 || angle >> 8 < checkpointStart)) {
            // Additive operators bind tighter than the shift, so this is (angle + 11224 + 5612) >>
            // 8, a segment id further ahead than the first drawn row. The & 511 keeps it inside
            // the 512-entry table.
            int aheadIndex = angle + 11224 + 5612 >> 8;
            int curve;
            // Only curves beyond ±2000 get an arrow. Beyond ±4000 the other sprite of each pair is
            // used; negatives use 852/853 and positives 858/859.
            if((curve = periods[aheadIndex & 511]) < -2000 || curve > 2000) {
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

               Sprites.drawSprite(88, 55, arrowSprite, graphics);
            }
         }

         if(bannerTimer > 0) {
            // Each 501 units of bannerTimer selects the next banner sprite: 1..500 gives index 0,
            // and 1002 gives 2.
            int bannerIndex = bannerTimer / 501;
            drawCenteredSprite(88, 110, bannerSprites[bannerIndex], graphics);
         }

         drawScoreBoard(graphics);
         drawPopupLabels(graphics, true, -1, -1);
      }
   }

   /**
    * Half of spriteInfo fields 0 and 1 is subtracted and fields 2 and 3 are added, so x, y mark
    * the sprite's middle rather than the point drawSprite uses.
    */
   private static void drawCenteredSprite(int x, int y, int spriteId, Graphics graphics) {
      int width = Sprites.spriteInfo(spriteId, 0);
      int height = Sprites.spriteInfo(spriteId, 1);
      Sprites.drawSprite(x - (width >> 1) + Sprites.spriteInfo(spriteId, 2), y - (height >> 1) + Sprites.spriteInfo(spriteId, 3), spriteId, graphics);
   }

   // scales each RGB channel by shade / 64
   private static final int scaleByWidth(int shade, int color) {
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      // With shade in 0..64 each channel stays within 0..255, so nothing carries into the next
      // channel. For example, 0x303030 at shade 32 becomes 0x181818.
      red = red * shade >> 6;
      green = green * shade >> 6;
      blue = blue * shade >> 6;
      return red << 16 | green << 8 | blue;
   }

   /**
    * The result is value / 1603, capped at 6: 3206 gives 2, and anything from 9618 up gives 6.
    * Java division truncates, so -1..-1602 gives 0.
    */
   private static final int levelFor(int value) {
      int level;
      if((level = value / 1603) > 6) {
         level = 6;
      }

      return level;
   }

   /**
    * Mask 16777216 draws left of left, and any other mask draws right of right. edgeBuffer holds
    * the last barrier's two beam points per side, 0..3 left and 4..7 right, and each new barrier
    * is joined to them by lines.
    */
   private static final void drawBarrier(int left, int right, int mask, int shade, int y, Graphics graphics) {
      int postWidth = digitBuffer[9];
      int postHeight = digitBuffer[3] - digitBuffer[6];
      int beamWidth = digitBuffer[6];
      int beamHeight = digitBuffer[9];
      graphics.setColor(scaleByWidth(shade, 7368816));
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
}
