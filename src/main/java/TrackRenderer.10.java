import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen {
	public static final int MAX_SPEED_INDEX;
	public static byte mode;
	public static byte mode2;
	public static byte phase;
	public static byte gameMode;
	public static int[] choices;
	public static int bonus3;
	public static boolean braking;
	public static boolean busy;
	public static int frameCounter2;
	private static boolean buyPromptShown;
	private static int[] angleTable;
	private static short[] labelOffsets;
	private static short[] altTileIds;
	private static int[] rowHeights;
	private static int[] colWidths;
	private static int[] colOffsets;
	public static int activeCount;
	private static final int[][] difficultyTable;
	private static int budget;
	private static final short[][] buttonFrames;
	private static short[][][] bodyFrames;
	private static long lastTickMillis;
	public static boolean dirty;
	private static int[] gridCounts;
	private static short storedId;
	public static int levelIndex;
	public static int careerLevel;
	public static final short[] slotIds;
	private static final short[] slotNameIds;
	private static short[][] levelSprites;
	private static short[][] clearedSprites;
	public static short[] extraItems;
	public static final short[] upgradeIds;
	public static final short[] basePrices;
	public static final byte[] rewardPercents;
	public static boolean pendingNotice;
	public static boolean layoutDirty;
	public static boolean careerComplete;
	public static int elapsedTicks;
	private static int coins;
	private static byte[][] blockPattern;
	private static byte[] activeSlots;
	private static boolean[] blockFilled;
	private static byte[][] defaultPatterns;
	private static final short[] bonusIds;
	private static final int[][] comboScores;
	private static final short[] alertIds;
	private static byte[][] levelOpponents;
	private static final short[][] opponentInfo;
	public static final short[] bonusIds2;
	public static final byte[] bonusCounts;
	public static final short[][] levelTextIds;
	public static final byte[][] levelTextStyles;
	private static final short[] levelTitleIds;
	private static final byte[] textBlockCounts;
	private static int[] finishTimes;
	public static byte defaultSlot;
	public static byte activeSlot;
	private static byte upgradeIndex;
	public static boolean[] slotEnabled;
	private static byte popupState;
	private static byte[] rowTypes;
	private static int availableHeight;
	private static int itemHeight;
	private static int contentTop;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int listHeight;
	private static int detailHeight;
	private static int headerHeight;
	private static boolean layoutFits;
	private static byte cursorIndex;
	private static int centerOffset;
	private static int padding;
	private static Screen currentScreen;
	private static Screen[] textBlocks;
	private static Screen[] buttonPanels;
	private static Form[] menus;
	public static int[] clockParts;
	private static int bonus2;
	public static int distanceTraveled;

	public final void setupScreen() {
		elapsedTicks = 0;

		Object object = null;

		// One title per group of four levels. Modes from 2 upward index alertIds and
		// textBlockCounts at mode - 2.
		if (mode == 0x6)
			object = Resources.getString(levelTitleIds[levelIndex >> 2]);
		else if (mode == 0x8)
			object = Resources.getString(GameController.levelCodes[levelIndex]);
		else
			object = Resources.getString(alertIds[mode - 2]);
		currentScreen = new Screen(((String) (object)),
				mode != 2 ? 168 : 132);
		currentScreen.font = Font.getFont(64, 1, 8);
		padding = 1;
		padding = 5;

		headerHeight = 1 + currentScreen.textHeight;
		// The header is the title height, but never less than 24.
		if (currentScreen.textHeight > 24) {
			headerHeight = currentScreen.textHeight;
		} else {
			headerHeight = 24;
		}
		contentTop = headerHeight;

		listHeight = 100;
		detailHeight = 70;
		itemHeight = 60;
		for (int i1 = 0; i1 < 2; i1++) {
			menus[i1].reset();
		}

		menus[0].placeItem(11, headerHeight);
		cursorIndex = 0;

		textBlocks = null;
		buttonPanels = null;
		rowTypes = null;

		// For example, footer 190, header 24 and padding 5 give 190 - 24 - 10 = 156.
		availableHeight = getFooterY() - headerHeight - (padding << 1);
		buttonPanels = new Screen[2];
		textBlocks = new Screen[textBlockCounts[mode - 2]];

		for (int i1 = 0; i1 < textBlocks.length; i1++)
			textBlocks[i1] = null;

		for (int i1 = 0; i1 < buttonPanels.length; i1++)
			buttonPanels[i1] = null;
		popupState = 0;

		menus[1].placeItem(12, 154);
		switch (mode) {
			// Mode 2 notifies the host, then shares mode 3's setup.
			case 2: // '\002'
				AppHost.notifyHost(27, this);
				// falls through

			case 3: // '\003'
				menus[0].placeItem(12, 154);
				if (gameMode == 1)
					drawLaneMarks(163, 12);
				else if (mode == 3) {
					// Starting at -1 with a pre-increment tests index 0 first. At least one
					// non-negative entry must exist, or the scan runs off the array.
					for (defaultSlot = -1; slotIds[++defaultSlot] < 0;)
						;
					if (gameMode == 2) {
						validateSlots();
						for (int i1 = 0; i1 < activeSlots.length; i1++)
							blockPattern[defaultSlot][i1] = activeSlots[i1];

						if (choices[0] == -1)
							drawLaneMarks(160, 12);
						else
							drawLaneMarks(161, 12);
					} else if (levelIndex == 0) {
						drawLaneMarks(169, 15);
						drawLaneMarks(84, 15);
					}
				} else if (mode == 2) {
					switch (levelIndex) {
						case 0: // '\0'
							drawLaneMarks(85, 12);
							drawLaneMarks(122, 12);
							break;

						case 4: // '\004'
							drawLaneMarks(120, 13);
							break;

						case 8: // '\b'
							drawLaneMarks(121, 14);
							break;
					}
				}
				break;

			case 4: // '\004'
			case 5: // '\005'
				// With padding 5 the items sit at 10 and 166, mirrored on the 176-pixel width.
				menus[0].placeItem(14, padding << 1);
				menus[0].placeItem(12, 176 - (padding << 1));
				if (mode == 4) {
					if (gameMode == 0)
						if (levelIndex == 0)
							drawLaneMarks(168, 12);
						else if (levelIndex == 3)
							drawLaneMarks(166, 12);

					String lines[] = new String[levelOpponents[levelIndex].length];
					short icons[] = new short[levelOpponents[levelIndex].length];
					int faces[] = { 64, 64 };
					int styles[] = { 1, 0 };
					int sizes[] = { 8, 8 };
					rowTypes = new byte[lines.length];

					for (int i1 = 0; i1 < lines.length; i1++) {
						lines[i1] = (new StringBuffer()).append("").append(i1 + 1).append(". ")
								.append(Resources.getString(opponentInfo[levelOpponents[levelIndex][i1]][0]))
								.toString();
						lines[i1] = (new StringBuffer()).append(lines[i1]).append("\n")
								.append(Resources.getString(opponentInfo[levelOpponents[levelIndex][i1]][1]))
								.toString();
						icons[i1] = opponentInfo[levelOpponents[levelIndex][i1]][2];
						rowTypes[i1] = 1;
					}

					showMenu(0, lines, icons, false,
							(int[][]) null, true, faces, styles, sizes, 0);

					break;
				}
				// Returning here skips scrollSelection and the layoutDirty reset at the end.
				if (GameController.demoMode) {
					buyPromptShown = true;

					System.out.println((new StringBuffer()).append("Demo over Text >>>>>>>>>:")
							.append(Resources.getString(181)).toString());

					drawLaneMarks(181, 15);
					return;

				} else {
					GameController.levelLoaded = false;
					String rows[];
					int times[];
					if (gameMode != 2) {
						if (activeCount == 0) {
							if (gameMode == 0) {
								switch (levelIndex) {
									case 7: // '\007'
										drawLaneMarks(139, 12);
										break;
									default:
										drawLaneMarks(157, 12);
										break;
								}
							} else
								drawLaneMarks(157, 12);
						} else {
							drawLaneMarks(95, 12);
							if (careerLevel > 0 && pendingNotice) {
								pendingNotice = false;
								drawLaneMarks(167, 12);
							}
						}

						// A set dirty flag adds one row for the player beside the opponents.
						if (dirty)
							rows = new String[levelOpponents[levelIndex].length + 1];
						else
							rows = new String[levelOpponents[levelIndex].length];

						times = new int[levelOpponents[levelIndex].length];

						for (int i1 = 0; i1 < times.length; i1++)
							times[i1] = finishTimes[i1];
					} else {
						// The first mode-2 run stores budget in choices[0]. The next run stores it
						// in choices[1] and shows both.
						if (choices[0] == -1) {
							choices[0] = budget;

							rows = new String[1];

							drawLaneMarks(162, 12);
						} else {
							choices[1] = budget;

							rows = new String[2];
						}
						times = new int[rows.length];
						for (int i1 = 0; i1 < times.length; i1++)
							times[i1] = choices[i1];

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
						int end = activeCount;
						// Pass 0 covers opponents ahead of the player (indices 1 to
						// activeCount-1). Pass 1 covers those from activeCount up to the
						// second-to-last entry.
						for (int pass = 0; pass < 2; pass++) {
							for (int index = start; index < end; index++) {

								if ((index >= activeCount && sortedTimes[index] <= budget + 100)
										|| (index > 0 && sortedTimes[index] <= sortedTimes[index - 1] + 100)) {
									int time;

									if (pass == 0 && index < activeCount) {
										// (nextRandom() & 0xff) is 0..255, so the "% 1000" offsets
										// below add at most 255. For example, previous 1000,
										// budget 2000, two slots left: 1100 + rand % 450, giving
										// 1100..1355, capped at budget-100.
										time = (sortedTimes[index - 1] + 100)
												+ ((nextRandom() & 0xff) % ((budget - 100 - sortedTimes[index - 1]) / (activeCount - index)));
										if (time >= budget - 100)
											time = budget - 100;
									} else if (index == activeCount)
										time = budget + 100
												+ ((nextRandom() & 0xff) % 1000);
									else
										time = (sortedTimes[index - 1] + 100)
												+ ((nextRandom() & 0xff) % 1000);
									// Only the first equal entry in the unsorted array is
									// rewritten, so duplicate times are moved one at a time.
									for (int j = 0; j < times.length; j++)
										if (times[j] == sortedTimes[index]) {
											times[j] = time;
											break;
										}

									sortedTimes[index] = time;
								}
							}
							start = activeCount;
							end = rows.length - 1;
						}

						// When the player ranks last, the player's time is pushed 100..355 behind
						// the slowest opponent so the order on screen matches.
						if (activeCount == rows.length - 1)
							if (budget < sortedTimes[rows.length - 2])
								budget = (sortedTimes[rows.length - 2] + 100)
										+ (nextRandom() & 0xff) % 1000;
					}
					// In modes other than 2, row activeCount is the player's row. Every other row
					// takes the next ranked time in order.
					for (int row = 0, source = -1; row < rows.length; row++) {
						int time;
						String name;
						if (gameMode == 2 || activeCount != row) {
							for (int j = 0; j < times.length; j++)
								if (sortedTimes[ranked] == times[j]) {
									source = j;
									break;
								}

							time = times[source];
							// Marking the used entry -1 makes equal times resolve to different
							// sources on later rows.
							times[source] = -1;
							if (gameMode != 2) {
								name = Resources.getString(opponentInfo[levelOpponents[levelIndex][source]][0]);
								rowTypes[row] = 1;
								rowIcons[row] = opponentInfo[levelOpponents[levelIndex][source]][2];

							} else {
								if (source == 0)
									name = Resources.getString(102);
								else
									name = Resources.getString(103);
								rowIcons[row] = 822;
							}
							rowColors[row] = (new int[] { 0xffffff, 0xffffff, 0xffff00 });
							ranked++;
						} else {
							time = budget;
							name = Resources.getString(104);
							rowTypes[row] = 2;
							rowIcons[row] = 822;
							rowColors[row] = (new int[] { 0xffffff, 0xffffff, 0xffff00 });
						}
						// setGear fills clockParts, which are printed as two-digit fields
						// separated by colons.
						setGear(time);
						rows[row] = (new StringBuffer()).append("").append(row + 1).append(". ").append(name).append("\n")
								.append(clockParts[0] < 10 ? "0" : "").append(clockParts[0]).append(":")
								.append(clockParts[1] < 10 ? "0" : "").append(clockParts[1])
								.append(":")
								.append(clockParts[2] < 10 ? "0" : "").append(clockParts[2]).toString();

						// One base price serves each group of four levels. For example, base 2000
						// at 50% pays 1000.
						int reward = basePrices[levelIndex / 4];

						reward = reward * rewardPercents[row] / 100;
						// The last-row check runs first, so a player finishing last gets 0 even
						// through the player formula.
						if (row == rows.length - 1)
							reward = 0;
						else if (activeCount == row) {
							// For example, base 2000, bonus2 0, percent 50, activeSlots[3] 2: 2000
							// * 60 / 100 = 1200.
							reward = (basePrices[levelIndex / 4] + bonus2)
									* (rewardPercents[activeCount] + 5 * activeSlots[3])
									/ 100;

							if (bonus2 > distanceTraveled)
								distanceTraveled = bonus2;
						}

						if (gameMode == 0) {
							// Winning the final career level pays a fixed 1000000.
							if (row == 0)
								if (careerLevel == GameController.levelCodes.length - 1)
									reward = 1000000;
							rows[row] = (new StringBuffer()).append(rows[row]).append("\n + $").append(reward)
									.toString();
						} else if (gameMode == 1) {
							// Mode 1 pays half the reward.
							reward >>= 1;
							rows[row] = (new StringBuffer()).append(rows[row]).append("\n + $").append(reward)
									.toString();
						}
						if (gameMode != 2)
							if (activeCount == row) {
								// Only the player's own row changes coins. The opponents' rewards
								// are display only.
								coins += reward;

								for (int j = 0; j < blockFilled.length; j++)
									blockFilled[j] = true;
							}
					}
					System.out.println((new StringBuffer()).append("Demo over Text >>>>>>>>>:")
							.append(Resources.getString(181)).toString());
					showMenu(0, rows, rowIcons, false,
							rowColors, true, faces, styles, sizes, 0);
					// The career advances only on a first place with dirty set. Clearing dirty
					// keeps a redraw from advancing it twice.
					if (gameMode == 0)
						if (activeCount == 0 && dirty) {
							System.out.println("sm_levelCareer++;");
							careerLevel++;
							dirty = false;
							// Finishing the last career level enables slot 3 and copies the
							// current upgrades into that slot's pattern.
							if (careerLevel == GameController.levelCodes.length) {
								slotEnabled[3] = true;
								careerComplete = true;
								for (int l2 = 0; l2 < activeSlots.length; l2++)
									blockPattern[defaultSlot][l2] = activeSlots[l2];

							}
							levelIndex = careerLevel;

						}
					AppHost.notifyHost(27, this);
				}
				break;

			case 6: // '\006'
				for (int j = 0; j < levelTextIds[levelIndex].length; j++)
					if (levelTextIds[levelIndex][j] > -1)
						drawLaneMarks(levelTextIds[levelIndex][j],
								levelTextStyles[levelIndex][j]);

				break;

			case 7: // '\007'
				for (int k = 0; k < bonusIds2.length; k++)
					if (bonusIds2[k] > -1)
						drawLaneMarks(bonusIds2[k], (bonusCounts[k]));
				break;
		}
		// Step 0 rebuilds the detail text for the current selection without moving it.
		scrollSelection(0);
		layoutDirty = false;
	}

	// ascending insertion sort into a new array
	private static int[] sortCopy(int[] values) {
		int sorted[] = new int[values.length];
		for (int i4 = 0; i4 < sorted.length; i4++)
			sorted[i4] = -1;
		for (int i1 = 0; i1 < values.length; i1++) {
			int value = values[i1];
			int pos = 0;

			for (; pos < sorted.length; pos++) {
				if (sorted[pos] == -1) {
					sorted[pos] = value;
					break;
				}

				if (value < sorted[pos]) {
					for (int k1 = sorted.length - 1; k1 > pos; k1--)
						sorted[k1] = sorted[k1 - 1];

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
			upgradeIndex += step;

			if (upgradeIndex > upgradeIds.length - 1)
				upgradeIndex = 0;
			else if (upgradeIndex < 0)
				upgradeIndex = (byte) (upgradeIds.length - 1);

			// second pass runs with the list height shrunk to fit above the footer
			for (int attempt = 0; attempt < 2; attempt++) {
				if (layoutFits) {
					if (extraItems != null)
						width = 116;
					else
						width = 139;
				}

				String price = null;
				// Below level 4 a price is shown. At level 4 string 159 is shown instead.
				if (activeSlots[upgradeIndex] < 4)
					price = (new StringBuffer()).append("").append(comboScores[upgradeIndex][activeSlots[upgradeIndex]]).toString();
				textBlocks[0] = new Screen((new StringBuffer()).append(Resources.getString(bonusIds[upgradeIndex])).append(activeSlots[upgradeIndex] >= 4 ? "\n"
						+ Resources.getString(159) : (new StringBuffer()).append(" ").append(price).append("$.")
						.append(blockFilled[upgradeIndex] ? "" : (new StringBuffer()).append("\n")
								.append(Resources.getString(159)).toString()).toString())
						.toString(), width);
				int top = headerHeight + computeListTop(true);
				int footerY = getFooterY();
				// Stops at the first attempt whose list fits above the footer. Otherwise the list
				// is shrunk once and retried.
				if (top + listHeight <= footerY)
					break;
				listHeight = footerY - top;
				if (top + listHeight > footerY)
					layoutFits = false;
			}
		} else if (mode == 3) {
			if (gameMode == 2 && activeSlot == -1)
				activeSlot = defaultSlot;
			// Wraps within 0..3 and skips slots with negative ids. A step of 0 keeps a valid
			// current slot. At least one id must be non-negative, or this never ends.
			do {
				defaultSlot += step;
				if (defaultSlot < 0)
					defaultSlot = 3;
				else if (defaultSlot > 3)
					defaultSlot = 0;
			} while (slotIds[defaultSlot] < 0);

			gridCounts[2] = defaultSlot;
			String name = null;
			name = slotEnabled[defaultSlot] ? Resources
					.getString(slotNameIds[defaultSlot]) : Resources
					.getString(158);
			int textWidth;
			if ((textWidth = Screen.defaultFont.stringWidth(name)) > 164)
				textWidth = 164;

			textBlocks[0] = new Screen(name, textWidth);
			if (headerHeight + listHeight + computeListTop(false) > getFooterY())
				listHeight = (getFooterY() - headerHeight)
						- computeListTop(false);
		}
		// This centres a short list within 100 pixels. For example, listHeight 80 gives an offset
		// of 10.
		if (100 > listHeight)
			centerOffset = (100 - listHeight) >> 1;
	}

	private void drawGrass(Graphics g) {
		clearScreen(g);
		drawTitle(g);

		// This centres the 160-pixel-tall map between the header and the footer.
		int y = headerHeight + ((getFooterY() - headerHeight - 160) >> 1);

		g.setClip(0, headerHeight, 176, getFooterY() - headerHeight);

		Resources.drawImage(88, y, 624, g);
		// Every level before careerLevel has all its sprites drawn as cleared.
		for (int j = 0; j < careerLevel; j++)
			for (int jj = 0; jj < clearedSprites[j].length; jj++)
				Resources.drawImage(88, y, clearedSprites[j][jj], g);
		// the last sprite of the current level blinks
		for (int j = 0; j < levelSprites[levelIndex].length; j++)
			if (j < levelSprites[levelIndex].length - 1 || (elapsedTicks >> 9) % 2 == 1)
				Resources.drawImage(88, y, levelSprites[levelIndex][j], g);

		drawPopupLabels(g, true, 11, 6);

	}

	private void drawRoad(Graphics g) {
		clearScreen(g);
		drawItemSlot(g);
		drawTitle(g);
		byte gnats[] = defaultPatterns[defaultSlot];
		// A stored pattern replaces the default only when slot 3 is enabled or the game is in mode
		// 2, and only if some entry is positive.
		if (slotEnabled[3] || gameMode == 2)
			for (int i = 0; i < blockPattern[defaultSlot].length; i++)
				if (blockPattern[defaultSlot][i] > 0) {
					gnats = blockPattern[defaultSlot];
					break;
				}

		drawSkillBars(g, gnats, false);
		drawGameOver(g);
		drawItemList(g, -1, false);
		drawPopupLabels(g, true, 11, -1);

	}

	private void drawCar(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawPopupLabels(g, true, 11, -1);
	}


	private void drawHud(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		Resources.drawImage(88, headerHeight, 63, g);
		drawPopupLabels(g, true, 11, -1);
	}

	private void drawMeter(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawMenu(0, g);
		drawPopupLabels(g, true, 11,
				popupState != 0 ? -1 : 6);
	}

	private void drawTimer(Graphics g) {
		clearScreen(g);
		drawTitle(g);
		drawMenu(0, g);
		// In demo mode the labels come from strings 179 and 182 instead of the usual pair.
		if (GameController.demoMode) {
			drawPopupLabels(g, false, 179, 182);
		} else
			drawPopupLabels(g, true, 11, -1);

	}

	private void drawPanel(Graphics g) {
		clearScreen(g);
		drawItemSlot(g);
		drawTitle(g);
		drawSkillBars(g, activeSlots, true);
		drawGameOver(g);
		drawItemList(g, -1, true);
		drawPopupLabels(g, true, 11, -1);
	}

	/**
	 * Intersects the requested rectangle with the stored clip. For example, clip 0,0,100,100 with
	 * x -10 and w 50 gives x 0, w 40.
	 */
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
		// Tiles step 8 pixels. The clip set above trims the last column and row when w or h is not
		// a multiple of 8.
		for (int tileX = x; tileX < x + w; tileX += 8)
			for (int tileY = y; tileY < y + h; tileY += 8)
				Resources.drawImage(tileX, tileY, 672, g);

	}

}
