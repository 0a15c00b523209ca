import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen
{
	public static final int CONFIG_VALUE;
	public static byte mode;
	public static byte subMode;
	public static byte nextMode;
	public static byte gameState;
	public static int counter;
	public static boolean enabled;
	public static boolean paused;
	public static int frameCounter2;
	private static int frameTick;
	private static int[] sineTable;
	private static int[] baseXOffsets;
	private static int[] altXOffsets;
	private static int[] sliceAngles;
	private static int[] angleTable;
	private static int[] sliceWidths;
	private static short[] curveOffsets;
	private static short[] labelOffsets;
	private static short[] depths;
	private static byte[] sliceLevels;
	private static boolean levelsReady;
	private static int curveStep;
	private static int baseSpeed;
	private static int curveDelta;
	private static int[] laneTable;
	private static int[] segmentTable;
	private static int[] colOffsets;
	private static int scrollSpeed;
	private static int scrollPos;
	private static int angle;
	private static int checkpointCount;
	public static int activeCount;
	private static int playerX;
	private static int scrollOffset;
	private static int energy;
	private static int boost;
	private static int boostStart;
	private static int bonus;
	private static int bitOne;
	private static int bitTwo;
	private static int difficultyBonus;
	private static int gearRatio;
	private static int collisions;
	private static int lateralGain;
	private static int brakeForce;
	private static int dragRange;
	private static boolean autoAdjust;
	private static int budget;
	public static int[] bestTimes;
	private static boolean crashed;
	private static int crashTimer;
	private static int frameTicks;
	private static int curveIndex;
	private static int boostTimer;
	private static int slowTimer;
	private static int lockTimer;
	private static int boostTimer2;
	private static int ammo;
	private static int collisionFlags;
	private static int blinkTimer;
	private static int bannerTimer;
	private static int flashTimer;
	private static int flags;
	private static boolean hitLeftWall;
	private static boolean hitRightWall;
	private static int elapsed;
	private static final int[] powersOfTen;
	private static byte[] curveTable;
	private static byte[] carTypes;
	private static int[] carY;
	private static boolean[] channelPaused;
	private static int carCount;
	private static int targetCar;
	private static int[] curveLookup;
	private static int checkpointStart;
	public static int levelIndex;
	private static int phase;
	public static short[] itemIds;
	public static short[] itemIconIds;
	private static byte[][] levelLineTable;
	private static int[] finishTimes;
	private static byte overlayMode;
	private static int backdropOffset;
	private static int focusOffset;
	private static int backdropWidth;
	public static int autoAimOn;
	private static int pauseTimer;
	private static byte[] particleTypes;
	private static byte[] particleIndices;
	private static int particleCount;

	private static final void advance2(int ticks)
	{
		frameTick += ticks;
		if (pauseTimer > 0)
			pauseTimer -= ticks;
		scrollPos -= ticks * scrollSpeed;
		if (scrollPos < -262144)
			scrollPos += 524288;
		if (bannerTimer > 0)
		{
			bannerTimer -= ticks;
			return;
		}
		if (flashTimer > 0)
			flashTimer -= ticks;
		if (phase == 1 && gameState != 2)
			blinkTimer += ticks;
		if (!autoAdjust)
			budget += ticks;
		if (boostTimer > 0)
			boostTimer -= ticks;
		if (slowTimer > 0)
			slowTimer -= ticks;
		if (lockTimer > 0)
			lockTimer -= ticks;
		if (boostTimer2 > 0)
			boostTimer2 -= ticks;
		if (elapsed >= 15000)
			autoAdjust = true;
		if (blinkTimer >= 5000 && !autoAdjust)
		{
			if (carY[0] < 0)
			{
				activeCount = 0;
				finishTimes[0] = budget + 10;
				if (bestTimes[levelIndex] == 0 || bestTimes[levelIndex] > budget)
					bestTimes[levelIndex] = budget;
			}
			else
			{
				activeCount = 1;
				finishTimes[0] = budget - 10;
			}
			autoAdjust = true;
		}
		if (autoAdjust && energy == 0)
		{
			int max = budget;
			for (int i = 0; i < carCount; i++)
			{
				if (max < finishTimes[i])
					max = finishTimes[i];
			}
			// Cars without a time finish one after another behind the slowest one
			for (int i = 0; i < carCount; i++)
			{
				if (finishTimes[i] == 0)
				{
					finishTimes[i] = max + (nextRandom() & 0xfff) + 123;
					max = finishTimes[i];
				}
			}
			changeState((byte)5, false, false);
		}
		// frameTicks runs from 200 at energy 0 down to 100 at energy 256, so these effects fire
		// more often at speed.
		frameTicks = 200 - (energy * 100 >> 8);
		int hit = 0;
		// hit is 1 only when frameTick crosses a multiple of frameTicks during this step. For
		// example, with frameTicks 100, going from 195 to 215 sets it.
		if ((frameTick - ticks) / frameTicks != frameTick / frameTicks)
			hit = 1;
		if (hit == 1 && flashTimer > 0)
			spawnParticles(flags);
		if (hit == 1 && boostTimer > 0)
			spawnRoadside(false);
		if ((frameCounter2 & 2) == 0 && !autoAdjust)
		{
			if (crashTimer == 0)
			{
				int accel = ticks << 8;
				int step;
				if ((energy * gearRatio >> 8) < 50)
					step = accel << 2;
				else if (boostTimer > 0)
					step = accel << 2;
				else
					step = accel << 1;
				if ((frameCounter2 & 4) != 0 || (frameCounter2 & 8) != 0)
					step >>= 1;
				boost += step;
				if (boost > boostStart)
					boost = boostStart;
			}
		}
		else
		{
			// The integer division by gearRatio happens before the multiply, so gearRatio must be
			// nonzero and small ratios round the drain down.
			int drain = boostStart / gearRatio * 50 * ticks / 1000;
			if (hit == 1 && energy > 128)
				spawnRoadside(false);
			boost -= drain;
			if (boost < 0)
				boost = 0;
		}
		// Energy is boost on a 0..256 scale of boostStart, so boostStart must be at least 256. A
		// boost timer adds a fifth on top.
		energy = boost / (boostStart >> 8);
		if (boostTimer > 0)
			energy += energy / 5;
		int speed = energy * gearRatio >> 8;
		// collisions still holds last frame's speed here (it is overwritten below), so type-5
		// particles are cleared only when speed falls from at least 100 to below it.
		if (collisions >= 100 && speed < 100)
		{
			for (int i = 0; i < particleCount; i++)
			{
				int index = particleIndices[i] & 0xff;
				if (particleTypes[index] == 5)
					particleTypes[index] = 0;
			}
		}
		else if (speed >= 100 && boostTimer > 0)
		{
			int count = 64;
			if (collisions >= 100)
				count = (speed - 100 >> 2) + 1;
			for (int i = 0; i < count; i++)
				spawnParticle((byte)5, nextRandom() % 2047, -(nextRandom() & 0x7ff), nextRandom() % 2806 + 2806, -1000, 0);
		}
		collisions = speed;
		int dx = 0;
		if (!autoAdjust)
		{
			int dir = 0;
			if (crashTimer == 0)
			{
				if ((frameCounter2 & 4) != 0)
				{
					if ((bonus & bitTwo) == 0)
						dir = -ticks;
				}
				else if ((frameCounter2 & 8) != 0 && (bonus & bitOne) == 0)
				{
					dir = ticks;
				}
				if (dir == 0)
				{
					if (brakeForce > 0)
					{
						brakeForce -= ticks << 1;
						if (brakeForce < 0)
							brakeForce = 0;
					}
					else if (brakeForce < 0)
					{
						brakeForce += ticks << 1;
						if (brakeForce > 0)
							brakeForce = 0;
					}
				}
				else
				{
					brakeForce += dir;
					if (brakeForce < -dragRange)
						brakeForce = -dragRange;
					if (brakeForce > dragRange)
						brakeForce = dragRange;
				}
			}
			dx = brakeForce * 64 * ticks / dragRange * energy >> 8;
		}
		int tilt = -sineTable[angle >> 8 & 0x1ff] >> 8;
		int drift = 0;
		// crashTimer 4 blocks drift toward negative tilt and 3 toward positive. The guard below
		// then also drops this frame's steering move.
		if (tilt < -6 && crashTimer != 4 || tilt > 6 && crashTimer != 3)
			drift = ticks * tilt * speed * lateralGain >> 5 >> 5;
		if ((tilt >= -6 || crashTimer != 4) && (tilt <= 6 || crashTimer != 3))
			playerX += dx + drift;
		scrollOffset = playerX;
		int shake = speed << 2;
		if (difficultyBonus < shake)
			difficultyBonus = shake;
		if (difficultyBonus > 0)
		{
			scrollOffset += nextRandom() % difficultyBonus;
			difficultyBonus -= ticks;
		}
		int anglesum = ticks * speed * 16 / 1 >> 8;
		if (speed < 100)
		{
			crashed = false;
			crashTimer = 0;
			setScoreState((byte)0);
		}
		if (hit == 1 && crashTimer != 0)
			spawnRoadside(true);
		drawFlags(ticks, ticks * speed * 16 / 1 >> 8);
		int angleC = sliceAngles[0] - angle;
		for (int i = 0; i < carCount; i++)
		{
			if (carY[i] < 0)
				channelPaused[i] = true;
			else
				channelPaused[i] = false;
		}
		if (angleC > 0)
		{
			int tot;
			// Segments advance in chunks of at most 15 ticks. For example, 40 ticks draws 15, 15
			// and 10.
			for (int i = ticks; i > 0; i -= tot)
			{
				tot = 15;
				if (i < 15)
					tot = i;
				drawSegment(tot, tot * speed * 16 / 1 >> 8);
			}
			drawBackground(0, 16);
		}
		if (pauseTimer <= 0)
		{
			for (int i = 0; i < carCount; i++)
			{
				if ((!channelPaused[i] && carY[i] < 0 || channelPaused[i] && carY[i] >= 0) && (nextRandom() & 0x3f) <= 16)
				{
					pauseTimer = 2000;
					drawLaneMarks(channelPaused[i] ? (int)itemIds[(nextRandom() & 0xff) % itemIds.length] : (int)itemIconIds[(nextRandom() & 0xff) % itemIconIds.length],
							levelLineTable[levelIndex][carTypes[i] != 4 && carTypes[i] != 5 ? 0 : carTypes[i] - 3]);
					playCrashSound();
					break;
				}
			}
		}
		angle += anglesum;
		int offset = curveLookup[curveIndex];
		int center = playerX >> 8;
		int rx = center + (offset >> 5);
		int lx = center - (offset >> 5);
		bonus = 0;
		hitLeftWall = false;
		hitRightWall = false;
		if (isEdgeBlocked(lx, angle >> 8))
			bonus |= bitTwo;
		if (isEdgeBlocked(rx, angle >> 8))
			bonus |= bitOne;
		int iTrk = colOffsets[angle >> 8 & 0x1ff];
		int half = offset >> 5;
		// Flag 0x400000 marks a narrow track whose walls sit at ±128 instead of ±256. The car's
		// half width keeps its edge touching the wall.
		if ((iTrk & 0x400000) != 0)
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
		collectItems();
		if (lx < -320)
			bonus |= bitTwo;
		else if (rx > 320)
			bonus |= bitOne;
		int mt = edgeLimit(iTrk, lx);
		int mr;
		if ((mr = edgeLimit(iTrk, rx)) < mt)
			mt = mr;
		// edgeLimit is out of 256, so 192 caps boost at three quarters of boostStart and 128 at
		// half.
		int maxspeed = boostStart * mt >> 8;
		if (boost > maxspeed)
			boost -= ticks << 9;
		int S_M = dragRange * 3 >> 3;
		// Both edges blocked means the car is wedged, so it is pushed toward the centre and
		// steering is forced that way.
		if (bonus == (bitTwo | bitOne))
		{
			endRound(true);
			if (playerX < 0)
			{
				brakeForce = S_M;
				playerX += ticks << 5;
			}
			else
			{
				brakeForce = -S_M;
				playerX -= ticks << 5;
			}
		}
		else if (bonus != 0)
		{
			endRound(false);
			if (bonus == bitTwo)
				playerX += ticks << 4;
			else
				playerX -= ticks << 4;
			if ((bonus & bitTwo) != 0 && brakeForce < 0 || (bonus & bitOne) != 0 && brakeForce > 0)
			{
				// Bounce off the edge with at least a minimum push
				int brk;
				// For example, with dragRange 64, S_M is 24. A brakeForce of -30 reverses to 20,
				// which is raised to 24.
				if ((brk = -(brakeForce << 1) / 3) < 0 && brk > -S_M)
					brakeForce = -S_M;
				else if (brk > 0 && brk < S_M)
					brakeForce = S_M;
				else
					brakeForce = brk;
			}
		}
		markCheckpoint(angle >> 8);
		if (checkpointStart >= 0 && angle >> 8 > checkpointStart)
		{
			autoAdjust = true;
			if (bestTimes[levelIndex] == 0 || bestTimes[levelIndex] > budget)
				bestTimes[levelIndex] = budget;
		}
		int oldValue = collisionFlags;
		collisionFlags = 0;
		// Firing needs ammo, no cooldown, and either no target or an expired lock with the target
		// out of the 0..11224 range.
		if (ammo > 0 && boostTimer2 <= 0 && (targetCar == -1 || lockTimer <= 0 && (carY[targetCar] >= 11224 || carY[targetCar] <= 0)))
		{
			collisionFlags |= 1;
			if (phase != 1)
			{
				if (levelIndex >= 4)
					collisionFlags |= 2;
				if (levelIndex >= 8)
					collisionFlags |= 4;
			}
		}
		if (oldValue != collisionFlags)
			autoAimOn = 1;
		int newAngle = checkpointCount >> 8;
		int curAngle = angle >> 8;
		// checkpointCount holds the previous frame's angle, so the backdrop scrolls once per whole
		// segment passed.
		for (; newAngle != curAngle; newAngle++)
		{
			int speedFactor = sineTable[newAngle & 0x1ff] >> 4;
			focusOffset -= speedFactor;
			backdropOffset -= speedFactor >> 1;
		}
		int maxLateralDrift = backdropWidth << 8;
		// Keeps focusOffset strictly inside ±backdropWidth<<8. backdropOffset is only kept
		// non-negative.
		while (focusOffset <= -maxLateralDrift)
			focusOffset += maxLateralDrift;
		while (focusOffset >= maxLateralDrift)
			focusOffset -= maxLateralDrift;
		while (backdropOffset < 0)
			backdropOffset += 45056;
		checkpointCount = angle;
		setCameraHeight(ticks);
	}
	
	// Projects the road ahead into 124 screen rows, farthest row first
	private static final void buildSlices()
	{
		int target = angle;
		int cursor = angle;
		int step = 0;
		int height = 0;
		int unused = 0;
		int curviness = 0;
		int slopeSum = 0;
		int worldAngle = baseSpeed;
		int baseWidth = 56064;
		for (int i = 0; i < 124; i++)
		{
			// Row 123 gets the current angle and each later row lies further ahead, so rows fill
			// from the bottom of the screen up.
			int row = 124 - i - 1;
			int slope = 0;
			short depth = depths[cursor >> 8 & 0x1ff];
			// Sums the sine of every segment crossed since the previous row and keeps the depth of
			// the last one.
			for (; target > cursor; cursor += 256)
			{
				int segment = cursor >> 8 & 0x1ff;
				slope += sineTable[segment];
				depth = depths[segment];
			}
			sliceAngles[row] = target;
			baseWidth -= depth;
			labelOffsets[row] = (short)(baseWidth >> 8);
			slopeSum += slope;
			height += curveTable[slope >> 8 & 0xff];
			int randomOffset = (curviness += height) >> 8;
			// The player's offset shifts each row by a factor that grows as the row width shrinks.
			// The road is centred on 88, half the 176-pixel screen.
			int shift = (256 - (worldAngle >> 3)) * (scrollOffset >> 8) >> 8;
			baseXOffsets[row] = 88 - (worldAngle >> 3) + shift + randomOffset;
			altXOffsets[row] = baseXOffsets[row] + (worldAngle >> 2);
			angleTable[row] = worldAngle;
			sliceWidths[row] = worldAngle;
			curveOffsets[row] = (short)(slopeSum >> 12);
			// On narrow segments both edges are pulled in by width/16.
			if ((colOffsets[target >> 8 & 0x1ff] & 0x400000) != 0)
			{
				baseXOffsets[row] += worldAngle >> 4;
				altXOffsets[row] -= worldAngle >> 4;
				angleTable[row] = worldAngle >> 1;
			}
			// step grows by curveStep each row, so the distance between rows grows with height,
			// giving perspective.
			target += step >> 2;
			step += curveStep;
			worldAngle -= curveDelta;
		}
		if (!levelsReady)
		{
			for (int i = 0; i < 124; i++)
				sliceLevels[i] = (byte)levelFor(sliceAngles[i] - angle);
			levelsReady = true;
		}
	}
	
	private static final boolean isEdgeBlocked(int x, int startAngle)
	{
		int lineType = colOffsets[startAngle & 0x1ff];
		// x in [-256, 256) maps to columns 0..3, with floor rounding: x = -300 gives column -1.
		// Narrow tracks allow only columns 1..2.
		int column = (x >> 7) + 2;
		int left = 0;
		int right = 3;
		if ((lineType & 0x400000) != 0)
		{
			left++;
			right--;
		}
		if (column < left)
		{
			// Hard walls set the hit flags that snap the car back. Phase 1 adds extra walls, and
			// the remaining masks block without a snap.
			if ((lineType & 0x4000002) != 0)
			{
				hitLeftWall = true;
				return true;
			}
			if (phase == 1 && (lineType & 0x14) != 0)
			{
				hitLeftWall = true;
				return true;
			}
			if ((lineType & 0x1020550) != 0)
				return true;
		}
		if (column > right)
		{
			if ((lineType & 0x4000002) != 0)
			{
				hitRightWall = true;
				return true;
			}
			if (phase == 1 && (lineType & 0x28) != 0)
			{
				hitRightWall = true;
				return true;
			}
			if ((lineType & 0x2020aa0) != 0)
				return true;
		}
		return false;
	}
	
	private static final int edgeLimit(int iTrk, int x)
	{
		// Returns a speed factor out of 256: 128 beyond ±256, 192 inside flagged outer strips,
		// otherwise 256.
		return (x <= -256 || x >= 256) ? 128 : ((iTrk & 4) != 0 && x > -256 && x < -192 ? 192 : (iTrk & 8) != 0 && x < 256 && x > 192 ? 192 : 256);
	}
	
	private static void drawSpriteRow(int startX, int startY, int value, int digits, short[] group, Graphics g)
	{
		int width = Resources.spriteWidth(group[0], 0);
		--digits;
		// Every position is drawn, so leading zeros appear. value must fit in the given digits or
		// group is indexed past its digit sprites.
		while (digits >= 0)
		{
			int divisor = powersOfTen[digits];
			int digit = value / divisor;
			value -= digit * divisor;
			Resources.drawSprite(startX, startY, group[digit], g);
			startX += width;
			--digits;
		}
	}
	
	public final void render(Graphics g)
	{
		switch (mode)
		{
			case 1:
				drawTrack(g);
				break;
			case 2:
				drawPanel(g);
				break;
			case 3:
				drawRoad(g);
				break;
			case 4:
				drawMeter(g);
				break;
			case 5:
				drawTimer(g);
				break;
			case 6:
				drawCar(g);
				break;
			case 7:
				drawHud(g);
				break;
			case 8:
				drawGrass(g);
				break;
			default:
				// Unknown modes clear the full 176x220 screen to black.
				g.setClip(0, 0, 176, 220);
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				break;
		}
		// Mode 1 draws the menu only while pauseTimer runs; other non-zero modes draw it whenever
		// overlayMode is set.
		if (mode != 1 && mode != 0 && overlayMode != 0 || mode == 1 && pauseTimer > 0)
			drawMenu(1, g);
	}
}
