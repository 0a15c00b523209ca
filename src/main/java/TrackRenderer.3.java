import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen
{
    public static final int CONFIG_VALUE;
    public static byte mode, mode2, phase, gameType;
    public static int[] choices;
    public static int stageValue;

    public static boolean braking, busy;

    /**
     * Bit field of held keys: 1 up, 2 down, 4 left, 8 right, 0x10 fire. releaseKey clears them.
     */
    public static int collisions;
    private static int tickCount;
    private static boolean buyPromptShown;
    private static int[] sineTable;
    private static int[] trackData;
    private static short[] trackShapes;
    private static short[] trackShades;
    private static int[] obstacleX;
    private static byte[] obstacleState;
    private static int[] trackObjects;
    private static short[] trackSprites;
    private static int[] trackValues;
    private static int angle;
    public static int activeCount;
    private static int playerX;
    private static int energy;
    private static int boost;
    private static int boostMax;
    private static int rightMask;
    private static int leftMask;
    private static int rearMask;
    private static int frontMask;
    private static int shake;
    private static int crashFactor;
    private static int bumpFactor;
    private static int gearRatio;
    private static int speed;
    private static int brakeForce;
    private static int dragRange;
    private static boolean crashed;
    private static int crashTimer;
    private static int steerFrame;
    private static int boostTimer;
    private static int shieldTimer;
    private static int blockerTimer;
    private static int fireCooldown;
    private static int ammo;
    private static int collisionFlags;
    private static int countdown;
    private static boolean countdownKeyUsed;
    private static int flashTimer;
    private static final short[][] steerSprites;
    private static short[] effectSprites;
    private static short[][] effectAnchors;
    private static byte[] carTypes;
    private static int[] carY;
    private static int carCount;
    private static int blockerSlot;
    private static int bestTarget;
    private static int[] steerWidths;
    private static short animFrame;
    public static int careerLevel;
    private static int screenSize;
    public static boolean stateChanged;

    public static boolean careerComplete;

    private static byte[][] blockPattern;
    private static byte[] currentSlots;
    private static byte[] savedSlots;
    private static boolean[] blockFilled;
    private static byte[][] defaultSlots;
    public static final short[][] levelScenes;
    public static byte selectedCar;
    private static byte selectedBlock;

    public static boolean[] slotEnabled;

    private static byte dialogState;
    private static byte scrollDirection;
    private static Menu[] menus;

    public static byte upgradeResult;

    public static int autoAimOn;

    // Spawns spark particles on the sides and ends selected by the mask bits.
    private static final void spawnSparks(int sides)
    {
        // The front bit adds spark positions 0 and 1, and the rear bit adds positions 2 and 3.
        // With neither bit set no sparks spawn.
        int first;
        if((sides & frontMask) == 0)
            first = 2;
        else
            first = 0;
        int last;
        if((sides & rearMask) == 0)
            last = 2;
        else
            last = 4;
        int centre = playerX >> 3;
        if((sides & rightMask) != 0)
        {
            int base = centre + 256;
            for(int index = first; index < last; index++)
            {
                int x;
                int y;
                if(index < 2)
                {
                    x = base + 256 + 128;
                    y = 256;
                } else
                {
                    x = base;
                    y = -512;
                    // The rear sparks shift 512 outward unless the car is on the centre frame 3.
                    if(steerFrame != 3)
                        x += 512;
                }
                // The 80% scale applies to the whole x, centre included. For example, 1000 becomes
                // 800.
                if(screenSize == 1)
                    x = x * 80 / 100;
                spawnParticle((byte)3, x + (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, 512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
        if((sides & leftMask) != 0)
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
                        x += 512;
                }
                if(screenSize == 1)
                    x = x * 80 / 100;
                spawnParticle((byte)3, x - (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
    }

    // Spawns dust particles to both sides of the player.
    private static final void spawnDust(boolean wide)
    {
        // A wide burst uses a fixed 1536 offset plus an inner pair. A narrow one hugs the car,
        // tighter on frame 3.
        int offset = 1536;
        if(!wide)
        {
            if(steerFrame == 3)
                offset = 640;
            else
                offset = 896;
        }
        if(screenSize == 1)
            offset = offset * 80 / 100;
        int centre = playerX >> 3;
        int right = centre + offset;
        for(int index = 0; index < 2; index++)
        {
            spawnParticle((byte)4, right + (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
        }
        int left = centre - offset;
        for(int index = 0; index < 2; index++)
        {
            spawnParticle((byte)4, left - (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
        }
        if(wide)
        {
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
        int segment = angle >> 8;
        // Covers the segments from the current one up to 1726 angle units ahead. From angle 0 that
        // is segments 0 to 6.
        int end = angle + 1726 >> 8;
        int halfWidth = steerWidths[steerFrame];
        for(; segment < end; segment++)
        {
            // Segments wrap onto a ring of 512 obstacle slots.
            int slot = segment & 0x1ff;
            if(obstacleState[slot] == 1)
            {
                int left = playerX - (halfWidth << 3) >> 8;
                // The factor of 8 turns steerWidths into playerX units, and the shift by 8 gives
                // obstacle units. For example, playerX 25600 with halfWidth 100 spans units 96 to
                // 103.
                int right = playerX + (halfWidth << 3) >> 8;
                if(left <= obstacleX[slot] && right >= obstacleX[slot])
                {
                    // Setting -1 retires the obstacle so the same hit is never counted on a later
                    // frame.
                    obstacleState[slot] = -1;
                    if(speed > 50)
                    {
                        int hitSpeed = speed;
                        // obstacleX << 5 equals playerX >> 3 in scale, so debris starts in the
                        // same space as the other particles. Its sideways speed grows with the
                        // distance from the car's centre and with speed.
                        spawnParticle((byte)6, obstacleX[slot] << 5, -256, 3452, (obstacleX[slot] - (playerX >> 8)) * hitSpeed, -512 - (hitSpeed << 2));
                    }
                    // Each hit costs a sixth of energy and boost. For example, energy 120 drops to
                    // 100.
                    energy -= energy / 6;
                    if(energy < 0)
                        energy = 0;
                    boost -= boost / 6;
                    if(boost < 0)
                        boost = 0;
                }
            }
        }
    }

    private static final void crash(boolean hard)
    {
        setScoreState((byte)2);
        int impact;
        if(hard)
        {
            // impact is taken from energy before it is reduced, so the reductions below must stay
            // after it.
            impact = energy * crashFactor >> 8;
            // A hard crash keeps a quarter of energy and boost. A soft one keeps five sixths, so
            // 120 becomes 100.
            energy >>= 2;
            boost >>= 2;
        } else
        {
            impact = energy * bumpFactor >> 8;
            energy -= energy / 6;
            if(energy < 0)
                energy = 0;
            boost -= boost / 6;
            if(boost < 0)
                boost = 0;
        }
        // shake is only ever raised here, so a small bump cannot cut short a larger shake.
        if(shake < impact)
            shake = impact;
        boostTimer = 0;
    }

    private static final void drawCar(Graphics graphics)
    {
        int target;
        if(crashTimer == 0)
        {
            // brakeForce picks one of frames 1 to 5 by bands of width 2*dragRange/5. With
            // dragRange 500 the step is 200 and the limits are -300, -100, 100 and 300. So
            // brakeForce -400 gives frame 1, 0 gives frame 3 and 400 gives frame 5.
            int step = (dragRange << 1) / 5;
            int limit = -dragRange + step;
            target = 1;
            for(; target < 5 && brakeForce >= limit; limit += step, target++) {}
        } else
        if(crashTimer == 3)
        {
            target = 0;
        } else
        {
            target = 6;
        }
        // Move the steering frame one step towards the target frame.
        int frame;
        if((frame = steerFrame) < target)
            frame++;
        else
        if(frame > target)
            frame--;
        steerFrame = frame;
        int x = 88;
        int y = 220;
        y -= 10;
        if(shake > 0)
        {
            // The range is at least 1, so the modulo never divides by zero. A stronger shake
            // jitters the car further from its rest position of 88, 210.
            int range = (shake >> 8) + 1;
            x = 88 + nextRandom() % range;
            y = 210 + nextRandom() % range;
        }
        Resources.drawSprite(x, y, steerSprites[selectedCar][frame], graphics);
        // Each frame owns 6 effect entries: two effects 3 apart, each with 3 boost animation
        // steps. A negative entry means nothing is drawn.
        int effect = frame * 6;
        short[] anchors = effectAnchors[selectedCar];
        if(boost > 0)
        {
            // The boost flicker slows as boost drains. A deficit of 204800 gives a period of 200
            // ticks, and a full boost gives 100.
            int period = (boostMax - boost >> 11) + 100;
            effect += tickCount / period % 3;
        }
        for(int index = 0; index < 2; index++)
        {
            short sprite;
            if((sprite = effectSprites[effect]) >= 0)
            {
                short anchor = anchors[(frame << 1) + index];
                Resources.drawSprite(x - Resources.spriteInfo(anchor, 2), y - Resources.spriteInfo(anchor, 3), sprite, graphics);
            }
            effect += 3;
        }
    }

    private static final void changeState(byte newMode, boolean direct, boolean reset)
    {
        if(newMode != mode)
        {
            dialogState = 0;
        } else
        if(!direct || GameController.session.status == 1 || GameController.session.status == 2)
        {
            return;
        }
        if(reset)
        {
            mode2 = 0;
            phase = 0;
            stateChanged = true;
            gameType = 0;
            resetInput();
            GameController.saveLoaded = false;
        }
        if(direct)
        {
            // In demo mode with the buy prompt pending, a direct change becomes a transition to
            // mode 5.
            if(GameController.demoMode && buyPromptShown)
            {
                changeState((byte)5, false, false);
                return;
            }
            mode = newMode;
            AppHost.showScreen(8, null);
            return;
        }
        // An indirect change goes through mode 0. phase keeps the old mode and mode2 the target,
        // while screen 15 runs the transition.
        stateChanged = true;
        phase = mode;
        mode2 = newMode;
        mode = 0;
        resetInput();
        AppHost.showScreen(15, null);
    }

    private void loadSlots(boolean useDefaults)
    {
        if(useDefaults)
        {
            for(int i = 0; i < currentSlots.length; i++)
            {
                currentSlots[i] = defaultSlots[selectedCar][i];
            }
        } else
        {
            for(int i = 0; i < currentSlots.length; i++)
            {
                // Within each index the old slot is saved before it is overwritten, so gameType 2
                // can restore it later.
                if(gameType == 2)
                    savedSlots[i] = currentSlots[i];
                currentSlots[i] = blockPattern[selectedCar][i];
            }
        }
        // Only gameType 2 enters mode 1 at once. Other types show screen 27 and pass through mode
        // 6 first.
        if(gameType != 2)
        {
            AppHost.showScreen(27, this);
            changeState((byte)6, false, false);
            return;
        }
        GameController.saveLoaded = false;
        changeState((byte)1, false, false);
    }

    public final void handleKey(int key)
    {
        if(buyPromptShown)
        {
            if(key == 5) {
                buyPromptShown = false;
                String s = AppHost.midlet.getAppProperty("BUY-URI");
                try
                {
                    AppHost.midlet.platformRequest(s);
                } catch (Exception exception) {}
                AppHost.quit();
            } else
            if(key == 6) {
                AppHost.quit();
            }
        }
        // Key 6 backs out by re-entering the current mode directly. Mode 1 and the mode 4 and 8
        // menus without a dialog handle it themselves.
        if(mode != 1 && (dialogState != 0 || mode != 4 && mode != 8) && key == 6) {
            changeState(mode, true, false);
            return;
        }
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
                    String s1 = AppHost.midlet.getAppProperty("BUY-URI");
                    try
                    {
                        AppHost.midlet.platformRequest(s1);
                    } catch (Exception exception1) {}
                    AppHost.quit();
                    break;
                }
                confirmUpgrade();
                if(mode == 6)
                    if(upgradeResult == 0)
                        changeState((byte)2, false, false);
                break;

            case 6:
                if(buyPromptShown)
                {
                    System.out.println("Quitting app");
                    AppHost.quit();
                }
                break;

            default:
                break;
            }
        } else
        if(dialogState == 2)
            switch(key)
            {
            // Only items 2 and 3 of this menu can be chosen. Items 0 and 1 are the title and a
            // spacer, so moving off item 3 restyles it before item 2 is selected.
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
                if(mode == 2)
                {
                    confirmUpgrade();
                    break;
                }
                // Item 2 loads the car's default slots, and item 3 loads its block pattern.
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
           	if(key == 5) {
                changeState(mode, true, false);
                break;
            }
            if(countdown <= 0)
            {
                handleGameKey(key);
                break;
            }
            // During the countdown only the first key press counts. An up key pressed in the last
            // 500 units gives the start boost.
            if(countdownKeyUsed)
                break;
            countdownKeyUsed = true;
            if((key == 1 || key == 12) && countdown < 501) {
                boost = 640000;
                energy = 128;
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
                if(blockFilled[selectedBlock])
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
                    drawLaneMarks(158, 12);
                } else
                {
                    // flag is set when the car's block pattern has any positive entry. Only then
                    // is the career choice menu offered.
                    boolean flag = false;
                    for(int i = 0; i < blockPattern[selectedCar].length; i++)
                    {
                        if(blockPattern[selectedCar][i] > 0)
                        {
                            flag = true;
                            break;
                        }
                    }
                    
                    if(gameType == 0)
                    {
                        if(careerComplete && flag)
                        {
                            String as[] = { Resources.getText(164), new String(" "), Resources.getText(8), Resources.getText(9) };
                            showMenu(1, as, new short[] { 807, -1, -1, -1 }, true, (int[][])null, false, null, null, null, 2);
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
                if(mode == 6)
                {
                	changeState((byte)2, false, false);
                } else 
                if(mode == 7)
                {
                	changeState(mode, true, false);
                } else
                if(gameType != 2)
                {
                    if(gameType == 0)
                    {
                        // In career mode the next scene plays only when nothing is active and the
                        // level has a scene. After the last level, mode 7 is shown.
                        if(activeCount != 0)
                        {
                        	changeState((byte)2, false, false);
                        } else
                        if(careerLevel < GameController.levelCodes.length)
                        {
                            if(levelScenes[careerLevel].length > 0)
                            	changeState((byte)6, false, false);
                            else
                            	changeState((byte)2, false, false);
                        } else
                        {
                        	changeState((byte)7, false, false);
                        }
                    } else
                    {
                    	changeState((byte)0, true, true);
                    }
                } else
                if(choices[1] == -1)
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

    private static void handleGameKey(int key)
    {
        // power and tilt gate the lean and the key 7 state. Leaning from rest needs tilt >= 8 and
        // power >= 124, and key 7 needs power >= 100.
        int power = (energy * gearRatio) >> 8;
        int tilt = (-sineTable[(angle >> 8) & 0x1ff]) >> 8;
        if(tilt < 0)
            tilt = -tilt;
        switch(key)
        {
        case 1:
        case 12:
            if(fireCooldown <= 0 && ammo > 0)
            {
                autoAimOn = 1;
                if((collisionFlags & 1) != 0)
                    boostTimer = 5000;
                if((collisionFlags & 2) != 0)
                    shieldTimer = 5000;
                // A blocker fires only when none is active and its slot lies outside 1 to
                // 0x2bd8-1. It then targets the nearest car ahead with the smallest positive carY,
                // skipping types 7 and 8.
                if((collisionFlags & 4) != 0 && blockerTimer <= 0 && (carY[blockerSlot] >= 0x2bd8 || carY[blockerSlot] <= 0))
                {
                    int nearest = 0x5f5e100;
                    bestTarget = -1;
                    for(int car = 0; car < carCount; car++)
                    {
                        if(carTypes[car] != 7 && carTypes[car] != 8 && carY[car] > 0 && carY[car] < nearest)
                        {
                            bestTarget = car;
                            nearest = carY[car];
                        }
                    }

                    if(bestTarget > -1)
                    {
                        System.out.println((new StringBuffer()).append("Game.gameKeyPressed() blocker target:").append(bestTarget).toString());
                        // Parking the blocker slot at 0x2bd8 marks it as launched until
                        // blockerTimer runs down.
                        carY[blockerSlot] = 0x2bd8;
                        blockerTimer = 10000;
                    }
                }
                fireCooldown = 10000;
                ammo--;
            }
            collisions |= 1;
            break;
        case 2:
        case 18:
            collisions |= 2;
            break;
        case 3:
        case 14:
            // crashTimer 3 and 4 are the two lean sides. Pressing the opposite side cancels a
            // lean, and pressing at 0 starts one with half of dragRange as brakeForce.
            if(crashed)
            {
                if(crashTimer == 4)
                {
                    crashed = false;
                	brakeForce = 0;
                    crashTimer = 0;
                    setScoreState((byte)0);
                } else
                if(crashTimer == 0)
                {
                    setScoreState((byte)1);
                    crashTimer = 3;
                	brakeForce = -dragRange >> 1;
                }
            } else
            if(tilt >= 8 && power >= 124)
            {
                crashed = true;
                crashTimer = 3;
            	brakeForce = -dragRange >> 1;
            }
            // The left and right bits exclude each other. Pressing one side clears the other so
            // both are never held.
            collisions |= 4;
            collisions &= 0xfffffff7;
            break;
        case 4:
        case 16:
            if(crashed)
            {
                if(crashTimer == 3)
                {
                    crashed = false;
                	brakeForce = 0;
                    crashTimer = 0;
                    setScoreState((byte)0);
                } else
                if(crashTimer == 0)
                {
                    setScoreState((byte)1);
                    crashTimer = 4;
                	brakeForce = dragRange >> 1;
                }
            } else
            if(tilt >= 8 && power >= 124)
            {
                crashed = true;
                crashTimer = 4;
            	brakeForce = dragRange >> 1;
            }
            collisions |= 8;
            collisions &= 0xfffffffb;
            break;
        case 7:
        case 15:
            // Key 7 toggles the crashed state and always drops any lean.
            crashTimer = 0;
            if(crashed)
            {
                crashed = false;
                setScoreState((byte)0);
            } else
            if(power >= 100)
                crashed = true;
            collisions |= 0x10;
            break;
        case 6:
        case 11:
        default:
            break;
        }
    }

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

    private static final void releaseKey(int key)
    {
        // Clears only the bit set by the matching press in handleGameKey.
        switch(key)
        {
        case 1:
        case 12:
            collisions &= 0xfffffffe;
            break;
        case 2:
        case 18:
            collisions &= 0xfffffffd;
            break;
        case 3:
        case 14:
            collisions &= 0xfffffffb;
            break;
        case 4:
        case 16:
            collisions &= 0xfffffff7;
            break;
        case 7:
        case 15:
            collisions &= 0xffffffef;
            break;

        default:
            break;
        }
    }

    public final void advance(int delta)
    {
        // While braking is set, nothing advances in any mode.
        if(braking)
            return;
        // delta is clamped to 1 to 300, so a long pause cannot jump the simulation and zero cannot
        // stall it.
        if(delta < 1)
            delta = 1;
        if(delta > 300)
            delta = 300;
        switch(mode)
        {
        case 1:
            advance2(delta);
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
}
