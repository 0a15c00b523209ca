// Race setup, car table initialisation and the per-step car physics, steering and collision
// handling. Other members of this class are declared in its other source parts.
public final class TrackRenderer extends BaseScreen {
    public static final int SCREEN_ID;
    public static byte raceState;
    public static byte raceSubState;
    public static byte gameMode;
    public static int[] bestTimes;
    public static int trackLength;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int raceScore;
    private static int raceTime;
    private static int lastRaceTime;
    private static int[] curveTable;
    private static short[] roadPalette;
    private static int horizonY;
    private static int roadWidth;
    private static int roadScale;
    private static int[] rowHeights;
    private static byte[] byteTableD;
    private static int[] hillTable;
    private static int[] laneFlags;
    private static byte[] oncomingSpawns;
    private static byte[] trafficSpawns;
    private static int trackPos;
    private static int cameraPos;
    public static int playerRank;
    private static int playerX;
    private static int playerTurn;
    private static int playerSpeed;
    private static int damage;
    private static int lapTime;
    private static int flagRunning;
    private static int flagActive;
    private static int flagStunned;
    private static int flagNormal;
    private static int messageTimer;
    private static int enginePower;
    private static int boostTimer;
    private static int brakePower;
    private static final int[][] upgradeStats;
    private static int playerSteer;
    private static int handling;
    private static boolean finished;
    private static int frameCount;
    public static int[] results;
    private static boolean crashed;
    private static int crashTimer;
    private static int health;
    private static int hitWidthIndex;
    private static int bumpCount;
    private static int spawnDelay;
    private static int escortTimer;
    private static int overtakeCount;
    private static int lives;
    private static int comboCount;
    private static int aloneTimer;
    private static int countdown;
    private static boolean boosting;
    private static int statusTimer;
    private static int statusFlags;
    private static int behindTimer;
    private static byte[] quarterSine;
    private static byte[] sineTable;
    private static long randomSeed;
    private static byte[] carTypes;
    private static int[] carX;
    private static int[] carZ;
    private static boolean[] carOncoming;
    private static boolean[] carHit;
    private static boolean[] carSteered;
    private static int[] carSteer;
    private static int[] carMaxSteer;
    private static int[] carDrift;
    private static int[] carSpeed;
    private static int[] carTopSpeed;
    private static int[] carThrottle;
    private static int[] carSkidTimer;
    private static int[] carSmokeTimer;
    private static byte[] drawOrder;
    private static int opponentCount;
    private static int playerIndex;
    private static int escortIndex;
    private static int escortTarget;
    private static int[] hitWidths;
    private static int elapsed;
    private static final short[] startGrid;
    private static int finishSegment;
    public static int level;
    private static int raceType;
    private static boolean[] trafficLevels;
    private static byte[] opponentsPerLevel;
    private static byte[][] opponentData;
    private static byte[] upgradeLevels;
    private static int[] finishTimes;
    public static byte vehicleType;
    private static final short[] themeIds;
    public static int themeIndex;
    private static int backColor;
    private static int foreColor;

    public static void initRace(int levelIndex) {
        roadWidth = 2200; roadScale = 16;
        hitWidths = new int[]{ 2764, 2150, 1843, 1536, 1843, 2150, 2764 };
        if (raceType == 1) {
            // Integer scaling truncates: 2200 becomes 2640, 16 becomes 19, and a hit width of 2764
            // becomes 2211.
            roadWidth = roadWidth * 120 / 100;
            roadScale = roadScale * 120 / 100;
            for (int i = 0; i < hitWidths.length; i++) hitWidths[i] = hitWidths[i] * 80 / 100;
        }
        finished = false;
        raceTime = 0;
        frameCount = 0;
        trackPos = 0; cameraPos = 0; lapTime = 0; playerX = 0; playerTurn = 0; playerSpeed = 0; boostTimer = 0; playerSteer = 0; damage = 0;
        // Index 3 picks the narrowest, central entry of the symmetric hit-width table.
        health = 100; hitWidthIndex = 3; aloneTimer = behindTimer = 0; countdown = 2000; messageTimer = 0; statusTimer = 0;
        statusFlags = flagActive | flagRunning | flagNormal;
        bumpCount = spawnDelay = escortTimer = overtakeCount = 0; lives = 3; comboCount = 0;
        for (int i = 0; i < finishTimes.length; i++) finishTimes[i] = 0;
        enginePower = upgradeStats[0][upgradeLevels[0]]; handling = upgradeStats[1][upgradeLevels[1]]; brakePower = upgradeStats[2][upgradeLevels[2]];
        // The clamps keep handling and brakePower at least 1 after the penalty.
        if (vehicleType == 3) { enginePower += 80; handling -= 300; brakePower -= 9; if (handling < 1) handling = 1; if (brakePower < 1) brakePower = 1; }
        raceScore = 0; boosting = crashed = false; crashTimer = 0; initCars(levelIndex);
        // This must follow initCars, which sets opponentCount. The player starts ranked last.
        playerRank = opponentCount; resetTrack(); backColor = ThemeData.get(themeIds[themeIndex], 0); foreColor = ThemeData.get(themeIds[themeIndex], 1);
        resetParticles(); resetCamera(); resetHud(); raceState = 1;
    }

    // Builds the full 256-entry sine table by mirroring the stored quarter wave.
    private static void buildSineTable() {
        // quarterSine needs 65 entries because index 64 is read. It is released afterwards, so
        // this can run only once.
        for (int i = 0; i < 64; i++) {
            sineTable[i] = quarterSine[i];
            sineTable[64 + i] = quarterSine[64 - i];
            sineTable[128 + i] = (byte) -quarterSine[i];
            sineTable[192 + i] = (byte) -quarterSine[64 - i];
        }
        quarterSine = null;
    }

    // 48-bit linear congruential generator.
    private static int nextRandom() {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random, and returns the
        // top 32 of the 48 state bits.
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        return (int)(randomSeed >>> 16);
    }

    private static final void initCars(final int levelIndex) {
        // Slot layout: opponents from 0, then the optional ghost (type 7), the escort (type 8) and
        // the player (type 2). Traffic uses the slots after the player.
        for (int i = 0; i < 16; i++) { carTypes[i] = 0; carSteer[i] = 0; carX[i] = 0; carOncoming[i] = false; carSkidTimer[i] = carSmokeTimer[i] = 0; carMaxSteer[i] = 1500; }
        for (int i = 0; i < 16; i++) drawOrder[i] = (byte)i;
        int count = opponentsPerLevel[levelIndex];
        if (gameMode == 2) count = 0;
        for (int i = 0; i < count; i++) {
            carTypes[i] = (byte)(3 + i);
            carX[i] = startGrid[i << 1]; carZ[i] = startGrid[(i << 1) + 1];
            // opponentData holds 4 bytes per opponent: top speed (unsigned × 16), steering limit
            // (unsigned × 1000 >> 6) and grip. Example: 200 gives 3200, and 64 gives 1000.
            carTopSpeed[i] = (opponentData[levelIndex][i << 2] & 255) * 16 / 1;
            // Half throttle starts opponents at half their top speed.
            carThrottle[i] = 2500; carMaxSteer[i] = (opponentData[levelIndex][(i << 2) + 1] & 255) * 1000 >> 6; carSkidTimer[i] = 2000;
        }
        // ghost car replaying the best time
        if (gameMode == 2 && bestTimes[0] > -1) { carTypes[count] = 7; carMaxSteer[count] = 1; ++count; }
        opponentCount = count;
        if (level >= 8) {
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
            if (carTypes[car] == 1 && carZ[car] > 11224) {
                // Operator precedence makes this ((trackPos + carZ) >> 8) & 511: 256 position
                // units per segment on a 512-segment ring. The same form is used for every segment
                // lookup below.
                final int segment = trackPos + carZ[car] >> 8 & 511;
                final int curve;
                if ((curve = curveTable[segment] >> 6) < -10 || curve > 10) { carTypes[car] = 0; continue; }
            }
            if (carSkidTimer[car] > 0) carSkidTimer[car] -= dt;
            if (carSmokeTimer[car] > 0) carSmokeTimer[car] -= dt;
            // Ghost position follows the best lap in proportion. trackLength * raceTime /
            // bestTimes[0] is the segment the best run had reached, shifted to units and made
            // relative to the player. Example: trackLength 400 at half the best time gives segment
            // 200, so z = 51200 - trackPos.
            if (carTypes[car] == 7) { carZ[car] = (trackLength * raceTime / bestTimes[0] << 8) - trackPos; continue; }
            if (carTypes[car] == 8) {
                if (escortTimer > 0) { carX[escortIndex] = carX[escortTarget]; carSteer[escortIndex] = carSteer[escortTarget]; carSpeed[escortIndex] = 3 * carSpeed[escortTarget] >> 2; }
                else if (carZ[car] < 11224 && carZ[car] > 0) carSpeed[escortIndex] = 3 * enginePower * playerSpeed >> 1;
                else continue;
            }
            int drift;
            if ((drift = carDrift[car]) < 0) drift = -drift;
            if (drift > 64) carThrottle[car] -= dt << 1;
            else { carThrottle[car] += dt;
                if (carThrottle[car] > 5000) carThrottle[car] = 5000;
            }
            // Throttle runs to 5000, which means full top speed. The head-on code drives it
            // negative, and a negative throttle gives reverse speed.
            carSpeed[car] = carThrottle[car] * carTopSpeed[car] / 5000;
            // Car z is kept relative to the player, so the player's advance this step moves every
            // other car back. Drift, steered and hit are rebuilt each step.
            carZ[car] -= advance; carDrift[car] = 0; carSteered[car] = carHit[car] = false;
            final int segment = trackPos + carZ[car] >> 8 & 511;
            int curve;
            if ((curve = -curveTable[segment] >> 6) != 0) {
                byte grip = 16;
                if (car < opponentCount) grip = opponentData[level][(car << 2) + 2];
                int force;
                // Drift force is curve * (speed / 16) * grip >> 12, with a dead zone of ±7.
                // Example: curve 4, speed 3200, grip 16 gives 12800 >> 12 = 3, which is zeroed.
                if ((force = curve * (carSpeed[car] * 1 / 16) * grip >> 12) > -8 && force < 8) force = 0;
                carDrift[car] = force;
            }
            int ahead = segment;
            // Cars look 32 segments along their own direction of travel, so oncoming cars look
            // backwards.
            if (!carOncoming[car]) ahead += 32;
            else ahead -= 32;
            final int aheadSegment = ahead & 511;
            // Maps x to a lane bit in 4096-unit lanes. x -6144 gives -2 + 15 = bit 13, and x 6144
            // gives 1 + 15 = bit 16. Lane flags for a segment therefore occupy bits 13 to 16.
            final int laneBit = (carX[car] >> 12) + 2 + 13;
            int aheadFlags;
            // Bit 22 marks a narrowed road. Adding 73728 (bits 16 and 13) blocks both outer lanes,
            // which matches the ±2048 limits applied when cars move.
            if (((aheadFlags = laneFlags[aheadSegment]) & 4194304) != 0) aheadFlags |= 73728;
            if ((aheadFlags & 1 << laneBit) == 0) continue;
            int flags;
            if (((flags = laneFlags[segment]) & 4194304) != 0) flags |= 73728;
            // lane ahead is blocked: move to a free neighbouring lane
            if (laneBit < 16 && (flags & 1 << laneBit + 1) == 0 && (aheadFlags & 1 << laneBit + 1) == 0) { carSteer[car] += dt; carSteered[car] = true; }
            else if (laneBit > 13 && (flags & 1 << laneBit - 1) == 0 && (aheadFlags & 1 << laneBit - 1) == 0) { carSteer[car] -= dt; carSteered[car] = true; }
        }
        final int speed = (playerSpeed * enginePower >> 8) * 16 / 1;
        carZ[playerIndex] = 0; carX[playerIndex] = playerX >> 3; carSpeed[playerIndex] = speed; carSteer[playerIndex] = playerSteer; carMaxSteer[playerIndex] = handling;
        if (trafficLevels[level]) {
        for (int car = playerIndex + 1; car < 16; car++) {
            if (carTypes[car] != 1) continue;
            int nearest = -1, nearestDist = 1073741824;
            // Scans from the player slot down through escort, ghost and opponents. The ghost, and
            // an escort whose timer has run out, never collide with traffic.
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
                // A car counts as close when it is within 3072 sideways or within 5612 along the
                // road; either one is enough.
                if (dx < 3072) close = 1;
                int dz;
                if ((dz = carZ[nearest] - carZ[car]) < 0) dz = -dz;
                if (dz < 5612) close = 1;
                if (close == 1) {
                    int swerve = dt >> 1;
                    if (carX[nearest] > carX[car]) swerve = -dt >> 1;
                    if (!carSteered[car]) { carSteer[car] += swerve; carSteered[car] = true; }
                    int width = 1536;
                    if (nearest == playerIndex) width = hitWidths[hitWidthIndex];
                    if (!carHit[car] && dx < width && dz < 863) {
                        // Head-on when the two cars travel in opposite directions. Throttles are
                        // set to opposite full values and speeds flipped so the pair separate. A
                        // same-direction hit only halves the struck car.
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
                            if (nearest == playerIndex) { endRound(true); updateTilt(nearest, car); }
                        } else { carSpeed[nearest] = carSpeed[nearest] >> 1; carThrottle[nearest] = carThrottle[nearest] >> 1; carHit[nearest] = true;
                            if (nearest == playerIndex) { endRound(false); statusFlags = flagActive | flagRunning | flagStunned; statusTimer = 400; }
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
            // Traffic behind the player or more than 67344 ahead is freed. The farthest remaining
            // car in each direction gates spawning.
            if ((z = carZ[car]) < 0 || z > 67344) carTypes[car] = 0;
            else { if (carOncoming[car] && maxOncoming < z) maxOncoming = z; else if (!carOncoming[car] && maxTraffic < z) maxTraffic = z; }
        }
        if (spawnDelay <= 0) {
            final int segment = trackPos >> 8 & 511;
            final int oncoming;
            // Spawn counts are unsigned per-segment bytes. A direction spawns only when none of
            // its traffic is beyond 11224.
            if ((oncoming = oncomingSpawns[segment] & 255) > 0 && maxOncoming < 11224) spawnTraffic(true, oncoming);
            final int traffic;
            if ((traffic = trafficSpawns[segment] & 255) > 0 && maxTraffic < 11224) spawnTraffic(false, traffic);
        }
        } int active = opponentCount + (escortIndex > -1 && escortTimer < 0 && carZ[escortIndex] < 11224 && carZ[escortIndex] > 0 ? 1 : 0);
        for (int car = 0; car < active; car++) {
            if (carTypes[car] == 7) continue;
            int nearest = -1, nearestDist = 100000000;
            for (int other = 0; other < 16; other++) {
                if (carTypes[other] == 0 || carTypes[other] == 7 || other == car) continue;
                int dx;
                if ((dx = carX[other] - carX[car]) < 0) dx = -dx;
                if (dx > 4096) continue;
                int dz;
                // Cars more than 863 behind are ignored, so the nearest car is always ahead or
                // alongside.
                if ((dz = carZ[other] - carZ[car]) < -863) continue;
                if (dz < 0) dz = -dz;
                int width = 1536;
                if (other == playerIndex) width = hitWidths[hitWidthIndex];
                if (dx < width && dz < 863) {
                    // Touching the player ends the round only when the opponent is ahead of the
                    // player. Any other touch slows the rear car, or both cars when one is
                    // oncoming.
                    if (other == playerIndex && carZ[car] > 0) { endRound(false); updateTilt(other, car); }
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
                        // Near an edge the car is pushed inward. Otherwise it steers away from the
                        // nearby car's side.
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
            // Opponents behind the player are counted before the ghost check, so the ghost affects
            // rank. The player's rank is the number still ahead, with 0 meaning first.
            if (carZ[car] < 0) behind++;
            if (carTypes[car] != 7) {
                if (raceType == 1) { if (carZ[car] >> 8 > -150 && carZ[car] >> 8 < 150) aloneTimer = 0; }
                else if (carZ[car] < -22448) carZ[car] = -22448; else if (carZ[car] > 22448) carZ[car] = 22448;
                final int segment = trackPos + carZ[car] >> 8;
                // Uses the unmasked segment, so the finish is an absolute position. Each
                // opponent's time is recorded once, and a negative finishSegment disables
                // recording.
                if (finishTimes[car] == 0 && finishSegment >= 0 && segment >= finishSegment) finishTimes[car] = raceTime;
            }
        }
        // Rank is frozen once the player has finished.
        if (!finished) playerRank = opponentCount - behind;
        int anyNear = 0;
        for (int car = 0; car < opponentCount; car++) if (carZ[car] < 21045) { anyNear = 1; break; }
        if (anyNear == 0 && opponentCount > 0 && gameMode != 2 && raceType != 1 && gameMode == 0) behindTimer += dt; else behindTimer = 0;
        for (int car = 0; car < 16; car++) {
        if (carTypes[car] == 0 || carTypes[car] == 7 || carTypes[car] == 2) continue;
        if (carTypes[car] == 8 && (escortIndex == -1 || carZ[escortIndex] >= 11224 || carZ[escortIndex] <= 0)) continue;
        final int maxSteer = carMaxSteer[car];
        if (carSteer[car] < -maxSteer) carSteer[car] = -maxSteer; else if (carSteer[car] > maxSteer) carSteer[car] = maxSteer;
        // Full lock moves 8 * dt sideways regardless of the car's steering limit. Example: dt 20
        // gives 160. The z move is speed * dt >> 8, so speed 3200 at dt 20 gives 250.
        final int move = carSteer[car] * 8 * dt / maxSteer + (carDrift[car] * dt >> 3);
        carZ[car] += carSpeed[car] * dt >> 8; final int newX = carX[car] + move;
        final int segment = trackPos + carZ[car] >> 8 & 511;
        final int lane = (newX >> 12) + 2;
        final int flags = laneFlags[segment];
        // A lane change is allowed only into a lane whose flag bit is clear. Movement within a
        // lane is always allowed.
        if ((newX >> 12) == (carX[car] >> 12) || (flags & 1 << lane + 13) == 0) carX[car] = newX;
        int minX = -6144, maxX = 6144;
        if ((flags & 4194304) != 0) { minX = -2048; maxX = 2048; }
        int hitLeft = 0, hitRight = 0;
        // Traffic (types below 3) stays on its own side. Same-direction traffic is held to
        // 2048..maxX and oncoming traffic to minX..-2048. Opponents use the full width.
        if (carTypes[car] < 3) {
            if (!carOncoming[car]) { if (carX[car] > maxX) { carX[car] = maxX; hitRight = 1; } if (carX[car] < 2048) { carX[car] = 2048; hitLeft = 1; } }
            else { if (carX[car] < minX) { carX[car] = minX; hitLeft = 1; } if (carX[car] > -2048) { carX[car] = -2048; hitRight = 1; } }
        } else { if (carX[car] > maxX) { carX[car] = maxX; hitRight = 1; } if (carX[car] < minX) { carX[car] = minX; hitLeft = 1; } }
        if ((flags & 65536) != 0 && maxX == 6144 && carX[car] >= maxX) hitRight = 1;
        else if ((flags & 8192) != 0 && maxX == -6144 && carX[car] <= minX) hitLeft = 1;
        // Touching a wall unwinds steering toward it at twice the normal rate.
        if (hitLeft == 1) { if (carSteer[car] < 0) carSteer[car] += dt << 1; }
        else if (hitRight == 1 && carSteer[car] > 0) carSteer[car] -= dt << 1;
        if (car < opponentCount) {
        final int steer = carSteer[car];
        final int limit = carMaxSteer[car];
        // Timers are raised to at least 1000 and never shortened, so repeated triggers do not cut
        // an effect short.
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
        // Scans the segments up to 3452 ahead of the car for objects of kind 1. rowHeights holds
        // each object's x in units of 32.
        int from = trackPos + carZ[car] >> 8; final int to = trackPos + carZ[car] + 3452 >> 8;
        for (; from < to; from++) {
           final int seg = from & 511;
           if (byteTableD[seg] == 1) {
            final int left = carX[car] - 2304 >> 5, right = carX[car] + 2304 >> 5;
            if (left <= rowHeights[seg] && right >= rowHeights[seg]) {
              // Setting -1 means an object is struck only once. Each hit costs a sixth of speed
              // and throttle, floored at 0.
              byteTableD[seg] = -1; int impact = carSpeed[car] * 1 / 16; if (impact < 0) impact = -impact;
              if (impact > 50) spawnParticle((byte)6, rowHeights[seg] << 5, -256, carZ[car], (rowHeights[seg] - (carX[car] >> 5)) * impact, -512 - (impact << 2));
              carSpeed[car] -= carSpeed[car] / 6; if (carSpeed[car] < 0) carSpeed[car] = 0;
              carThrottle[car] -= carThrottle[car] / 6; if (carThrottle[car] < 0) carThrottle[car] = 0;
            }
           }
        }
          }
	}
}
