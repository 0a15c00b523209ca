import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen
{

	// ---------------------------------------------------------------------------------------------
	// RACE HUD STATE
	// ---------------------------------------------------------------------------------------------
	public static final int configValue;
	public static byte mode2;
	public static byte gameMode;
	public static int[] choices;
	/** true: speed in km/h, false: speed converted to mph */
	public static boolean busy;
	public static int frameCounter2;

	// ====================================================================
	// TRACK
	private static int boardHeight;
	private static int[] sineTable;
	private static int[] angleTable;
	private static short[] altTileIds;
	private static short[] depths;
	private static int curveStep;
	private static int baseSpeed;
	private static int curveDelta;
	private static short[] envelopeData;
	private static int[] edgeCount;
	// --------------------------------------------------------------------
	private static int angle;
	public static int activeCount;
	private static int playerX;
	private static int energy;
	private static int gearRatio;

	private static int budget;

	public static int[] bestTimes;
	// --------------------------------------------------------------------
	private static int ammo;
	private static int collisionFlags;
	private static int blinkTimer;
	// --------------------------------------------------------------------
	private static short[] hudSprites;
	private static final short[] activeSprites;
	private static final short[] bestTimeDigits;
	private static final short[] timeDigits;
	private static final short[] bestSprites;
	private static final short[] multiplierDigits;
	private static final short[][] spriteGroups;

	// ====================================================================TRACKCARS:
	private static byte[] trigTable;
	private static byte[] carStates;
	private static int[] carY;
	private static byte[] carOrder;
	private static int carCount;
	/** -1 if none: */
	private static int checkpointStart;
	public static int levelIndex;
	private static int viewMode;
	private static final int starHeightRange;
	private static int[] starX;
	private static int[] starY;
	private static int starScroll;
	private static final int horizon;
	private static int horizonShift;
	public static int[] clockParts;

	// --------------------------------------------------------------------
	public static int autoAimOn;
	// --------------------------------------------------------------------

	private static int pauseTimer;

	private static short[] radarX;
	private static short[] radarY;

	// --------------------------------------------------------------------PARTICLES
	private static short[] digitIcons;
	private static short[] bonusIcons;
	// --------------------------------------------------------------------
	private static byte[] particleTypes;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleZ;
	private static int[] particleVx;
	private static int[] particleVy;
	private static int[] particleLife;
	private static byte[] particleOrder;
	private static int particleCount;
	private static int drawIndex2;

	private static final int[] particleLifetimes;
	// --------------------------------------------------------------------SCORING
	private static int scoreMultiplier;
	private static int pendingScore;
	private static int bonus2;
	private static int scoreStateTime;
	private static int scoreDrainRate;
	private static byte scoreState;
	private static int scoreBoardX;
	private static int scoreBoardY;
	private static int[] popupValues;
	private static int[] popupSpeeds;
	private static int[] popupY;
	private static int frameCounter;
	public static int bestScore;


	// ____________________________________________________________________________
	private final static void drawStarfield( final Graphics gx )
	{
		int start = horizonShift;

		// Blacks out the rows above the horizon.
		int size = horizon - start + 1;
		if ( size > 0 )
		{
			gx.setColor( 0 );
			gx.fillRect( 0, 0, 176, size );
		}

		int x, y;
		// starScroll holds 1/256 pixels.
		int posXoff = ( starScroll >> 8 );
		for ( int a = 0; a < 44; a++ )
		{
			x = ( starX[a] + posXoff ) % 176;
			y = starY[a];
			// Star brightness is between 128 and 255.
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
	public static void splitTime( final int p_value )
	{
		// Splits a millisecond count, e.g. 83456 ms: 83456 / 60000 = 1 minute, 23456 ms left, 23
		// seconds, then (23456 - 23000) / 10 = 45 hundredths. Negative input gives negative parts.
		clockParts[0] = ( p_value / 60000 );
		final int _partialHigherTime = p_value - ( clockParts[0] * 60000 );
		clockParts[1] = ( _partialHigherTime / 1000 );
		clockParts[2] = ( _partialHigherTime - ( clockParts[1] * 1000 ) ) / 10;
	}// ---------------------------------------------------------------------------------------------


	/** Draws a time as mm:ss.cc; sprites[0..9] are the digits, sprites[10] the separator. */
	private static void drawLapTime( int x, int posY, final int timeInMillis, final short[] sprites, final Graphics gx )
	{
		final int sprW = Resources.getSpriteSize( sprites[0], 0 ),
				sepW = Resources.getSpriteSize( sprites[10], 0 );
		// Starts half of six digit widths plus two separator widths to the left, so x is the
		// middle of the readout.
		int i,
				__cx = x - ( ( sprW << 1 ) + sprW + sepW );
		// ----------------------------------------------------------------------------------------
		splitTime( timeInMillis );
		int[] parts = clockParts;
		// Packs the parts as six decimal digits mmsscc, e.g. 1:23.45 becomes 12345 and is drawn as
		// 01 23 45. The loop below reads digits from 100000 down.
		i = ( parts[0] * 10000 ) + ( parts[1] * 100 ) + parts[2];

		// ........................................................................................
		byte charsNumber = 6;
		int h = 100000,
				border = ( sprW >> 1 );

		for ( byte s = 0; s < charsNumber; s++ )
		{
			// A separator goes before the third and fifth digits, giving mm:ss.cc.
			if ( s == 2 || s == 4 )
			{
				__cx += ( sepW >> 1 );
				drawRoadLayer( __cx, posY, sprites[10], gx );
				__cx += border;
			}
			final int digit = ( i / h );
			i -= digit * h;
			h /= 10;
			__cx += border;
			drawRoadLayer( __cx, posY, sprites[digit], gx );
			__cx += border;
		}
		// ........................................................................................
	}// ---------------------------------------------------------------------------------------------


	/** Draws the race HUD. */
	private final static void drawHud2( final Graphics gx )
	{
		// ================================================================---------------
		gx.setClip( 0, 0, 176, 220 );
		int i, posX, posY, x, y, sprID;

		// ================================================================---------------
		drawRoadLayer( 14, 25, 827, gx );
		drawRoadLayer( 14, 14, activeSprites[activeCount], gx );
		drawRoadLayer( 14, 14 + 22, hudSprites[carCount + 1], gx );
		// ================================================================---------------
		int sprW = Resources.getSpriteSize( hudSprites[0], 0 ),
				sprH = Resources.getSpriteSize( hudSprites[0], 1 );

		// --------------------------------
		// speed readout
		posY = ( 220 - sprH ) - 2;
		// Speed readout is (energy * gearRatio >> 8) * 1.5, e.g. 100 gives 150. When busy is false
		// it is scaled by 1000 / 1609, so 150 becomes 93.
		int ii = ( ( energy * gearRatio ) >> 8 );
		i = ii + ( ii >> 1 );

		if ( !busy )
			i = ( i * 1000 ) / 1609;
		drawSpriteRow( 2, posY, i, 3, hudSprites, gx );
		x = 2 + ( sprW * 3 );
		y = posY + sprH;

		// indicators next to the speed readout
		if ( autoAimOn > 0 )
		{
			sprID = 674;
			if ( busy )
				sprID = 278;
			final int iconY = y - Resources.getSpriteSize( sprID, 1 );
			Resources.drawSprite( x, iconY, sprID, gx );
			x += Resources.getSpriteSize( sprID, 0 ) + 3;
			// Maps energy to a level of 1..6, e.g. 128 gives 3 + 1 = 4. Energy 256 or more is
			// capped at 6.
			int level = ( ( energy * 6 ) >> 8 ) + 1;
			if ( level > 6 )
				level = 6;
			Resources.drawSprite( x, posY, hudSprites[level], gx );
			Resources.drawSprite( x + sprW, iconY, 259, gx );
		}

		// --------------------------------
		drawRadarDial( gx );

		// ================================================================---------------
		gx.setClip( 0, 0, 176, 220 );
		if ( autoAimOn > 0 )
		{
			x = 39 + 6 + 6;
			sprID = 855;
			if ( ( collisionFlags & 1 ) != 0 )
				sprID = 854;
			drawRoadLayer( x, 14, sprID, gx );
		}


		// ..............................................
		if ( autoAimOn > 0 )
		{
			if ( ( collisionFlags & 2 ) != 0 )
				sprID = 856;
			else
				sprID = 857;
			x = 39 + 6 + 6 + 26;
			y = 14;
			drawRoadLayer( x, y, sprID, gx );
			// ..............................................
			if ( ( collisionFlags & 4 ) != 0 )
				sprID = 850;
			else
				sprID = 851;
			x = 39 + 6 + 6 + 52;
			y = 14;
			drawRoadLayer( x, y, sprID, gx );
		}


		// ================================================================---------------
		int cx = 6 + 113, cy = 12 + 8;
		if ( autoAimOn > 0 )
			for ( int n = 0; n < 3; n++ )
			{
				if ( n < ammo )
					i = 2;
				else
					i = 3;
				drawRoadLayer( cx, cy, i, gx );
				cy -= 6;
			}
		// ================================================================---------------
		if ( viewMode == 1 && gameMode != 2 )
		{
			// ................
			int _progress = carY[0] >> 8;
			int uitask = 0;
			int uiite = 0;
			int uiblue = 0;
			if ( _progress < 0 )
			{
				_progress = -_progress;
				uiite = 255;
			}
			else
				uitask = 255;
			if ( _progress > 150 )
				_progress = 150;

			// blend from the base color (243, 169, 0) by 0..150/150
			int uicxt = 150 - _progress;
			// Blends the base color (243, 169, 0) toward red when carY[0] is ahead and toward
			// green when it is behind, weighted by 0..150 and divided by 150 below. For example,
			// +75 gives (249, 84, 0).
			int r = ( uitask * _progress ) + ( 243 * uicxt ),
					g = ( uiite * _progress ) + ( 169 * uicxt ),
					b = ( uiblue * _progress ) + ( 0 * uicxt );
			// ................
			posY = 30;
			// frame and color are hidden during part of the blink cycle
			final boolean drawNeedle = ( ( blinkTimer > 0 && blinkTimer % 700 < 250 ) == false );
			// ------------------------------
			gx.setColor( 0 );
			// While the bar is blinking, no frame is drawn and the color stays black, so the fill
			// below is black.
			if ( drawNeedle == true )
			{
				gx.drawRect( 39, posY - 1, 83, 6 );
				gx.setColor( r / 150, g / 150, b / 150 );
			}
			gx.fillRect( 40, posY, 82, 5 );
			// ------------------------------
			posX = carY[0] >> 8;
			final int L = 150;
			if ( posX > L )
				posX = L;
			else if ( posX < -L )
				posX = -L;
			final int lonspH = 41;
			// Maps -150..150 onto the bar: +150 gives x 40 (left end), 0 gives 81, -150 gives 122.
			posX = 81 - ( ( posX * lonspH ) / L );
			gx.setColor( 0 );
			gx.fillRect( posX - 2, posY, 5, 5 );
			gx.setColor( 0xffff00 );
			gx.fillRect( posX - 1, posY + 1, 3, 3 );
		}
		// -------------------------
		// lap time
		sprW = Resources.getSpriteSize( timeDigits[0], 0 ) * 7;
		sprH = Resources.getSpriteSize( timeDigits[0], 1 );
		cx = 176 - ( ( sprW >> 1 ) + 2 + 2 );
		cy = ( 220 - ( sprH << 1 ) );
		--cy;
		drawLapTime( cx, cy, budget, timeDigits, gx );
		// ------------------------------.............................
		if ( autoAimOn > 0 )
		{
			cy += ( ( sprH >> 1 ) + 2 );
			drawRoadLayer( cx, cy, 890, gx );
			// ________________....................... LAP BEST
			cy += ( ( sprH >> 1 ) + 2 );
			posY = 0;
			if ( gameMode == 2 )
			{
				if ( choices[0] >= 0 )
					posY = choices[0];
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
		drawRoadLayer( 153, 23, 623, gx );
		gx.setColor( 0x577BBF );
		int i, m, dx, dy;
		int k, k2;
		k = k2 = ( angle >> 8 );
		// points in 1/1024 pixels: previous and current, behind (p*, po*) and ahead (x0/y0, x/y)
		int px = ( 153 << 10 ), py = ( 30 << 10 );
		int x0 = px, y0 = py;
		int pox = px, poy = py;
		int x = x0, y = y0;
		int s2 = 0, s3 = 0;
		int points = 4;
		final int v = 8;
		for ( i = 0; i < 10; i++ )
		{
			for ( int j = 0; j < v; j++ )
			{
				m = k2++ & 511;
				s2 += sineTable[m];
				// s2 >> 13 indexes the 256-entry trigTable. Adding 0x40, a quarter of that table,
				// gives the other axis.
				x += trigTable[( s2 >> 13 ) & 0xff] << 2;
				y += -( trigTable[( ( s2 >> 13 ) + 0x40 ) & 0xff] << 2 );
				if ( i < 5 )
				{
					m = k--;
					s3 += sineTable[m & 511];
					pox += trigTable[( s3 >> 13 ) & 0xff] << 2;
					poy += trigTable[( ( s3 >> 13 ) + 0x40 ) & 0xff] << 2;
				}
			}
			gx.drawLine( ( x0 >> 10 ), ( y0 >> 10 ), ( x >> 10 ), ( y >> 10 ) );
			if ( i < 5 )
			{
				gx.drawLine( ( px >> 10 ), ( py >> 10 ), ( pox >> 10 ), ( poy >> 10 ) );
			}
			// ________________ checkpoint marker across the track
			if ( checkpointStart >= 0 )
			{
				if ( ( k2 - v ) < checkpointStart && k2 >= checkpointStart )
				{
					dx = ( y - y0 ) >> 8;
					dy = ( x - x0 ) >> 8;
					gx.drawLine( ( x0 >> 10 ) - dx, ( y0 >> 10 ) + dy, ( x0 >> 10 ) + dx, ( y0 >> 10 ) - dy );
				}
				if ( i < 5 && k <= checkpointStart && ( k + v ) > checkpointStart )
				{
					dx = ( poy - py ) >> 8;
					dy = ( pox - px ) >> 8;
					gx.drawLine( ( px >> 10 ) - dx, ( py >> 10 ) + dy, ( px >> 10 ) + dx, ( py >> 10 ) - dy );
				}
			}
			// Track points ahead fill radarX/radarY from index 5 up to 14. Points behind fill 4
			// down to 0. Indices 4 and 5 are both the player position.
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
		// Each radar point covers 2048 units of carY. A car at -10200 or less maps to point 0, the
		// farthest one behind.
		int n = 0;
		// n and limit carry over from car to car, so a car is never placed on a point before the
		// one used for the previous car.
		for ( int c = 15; c >= 0; c-- )
		{
			final byte car = carOrder[c];
			if ( carStates[car] >= 3 && carStates[car] < 8 )
			{
				// advance to the radar point matching this car's position
				for ( ; n < points && carY[car] > limit; limit += 2048, n++ ) {}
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


	private final static void spawnParticle( final byte TYPE, final int ox, final int oy, final int oz, final int vx, final int vy )
	{
		// particleTypes 0 marks a free slot. The first particleCount entries of particleOrder list
		// the live slots in draw order.
		if ( particleCount >= 128 )
			return;
		int i = 0;
		while ( i < 128 && particleTypes[i] != 0x00 )
			i++;
		particleOrder[particleCount++] = ( byte )i;
		particleTypes[i] = TYPE;
		particleX[i] = ox;
		particleY[i] = oy;
		particleZ[i] = oz;
		particleVx[i] = vx;
		particleVy[i] = vy;
		// Each particle lives for its type's base lifetime minus a random 0..511.
		particleLife[i] = ( particleLifetimes[TYPE] - ( nextRandom() & 511 ) );
	}


	private final static void updateParticles( final int dtMs, final int p_incAccel )
	{
		int i;
		for ( int n = 0; n < particleCount; n++ )
		{
			i = particleOrder[n] & 0xff;
			switch ( particleTypes[i] )
			{
			case 2:
			case 4:
				particleZ[i] -= ( p_incAccel >> 2 );
				break;
			case 3:
				particleZ[i] -= ( p_incAccel >> 4 );
				break;
			case 5:
				particleZ[i] -= ( p_incAccel << 1 );
				break;
			case 6:
				// Type 6 gains depth with time, while every other type loses depth each tick.
				particleZ[i] += ( dtMs - ( p_incAccel >> 1 ) );
				break;
			default:
				particleZ[i] -= p_incAccel;
				break;
			}
			particleLife[i] -= dtMs;
			// A particle dies when its depth or its life reaches 0. Its slot is freed right away.
			if ( particleZ[i] > 0 && particleLife[i] > 0 )
			{
				// Type 5 does not move in x/y. Its velocity slots hold its last screen position,
				// set during drawing.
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
		// Swaps dead entries back behind live ones. k only moves forward, so each later live entry
		// is taken once. The loop stops at the first dead entry with no live entry after it.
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
		// particleCount becomes the number of live entries at the front of particleOrder.
		particleCount = i;
		if ( i > 0 )
			sortParticles( 0, i );
	}// /


	/** Sorts the draw order by depth, farthest first. */
	private final static void sortParticles( int lo, int hi )
	{
		// Quicksort over particleOrder[lo, hi) by particleZ. Entries below the pivot are swapped
		// toward hi, so larger depths come first.
		if ( hi <= lo + 1 )
			return;
		final int ck = particleZ[particleOrder[lo] & 0xff];
		int n = lo + 1, _n = hi;
		while ( n < _n )
		{
			if ( particleZ[particleOrder[n] & 0xff] < ck )
			{
				--_n;
				swapParticles( n, _n );
			}
			else
				n++;
		}
		// Puts the pivot between the two parts. The recursive calls leave it out.
		swapParticles( --n, lo );
		sortParticles( lo, n );
		sortParticles( _n, hi );
	}


	private final static void swapParticles( final int a, final int b )
	{
		final byte t = particleOrder[a];
		particleOrder[a] = particleOrder[b];
		particleOrder[b] = t;
	}


	private final static void resetParticleCount()
	{
		drawIndex2 = 0;
	}


	/** Draws the particles whose depth lies between atY and atVanishY, continuing from the last call. */
	private final static void drawParticles(
																					final Graphics gx,
																					final int trackYpar,
																					final int hOffsetCx,
																					final int hOffsetCy,
																					final int atVanishY,
																					final int atY,
																					final int iconFrame )
	{
		final int s = ( trackYpar >> 4 );
		// Carries on from where the previous call stopped this frame. Particles skipped here are
		// not seen again until resetParticleCount runs.
		int i = drawIndex2;
		// Gives a size class of 0..2, e.g. atY 7482 gives 2.
		int size = atY / 3741;
		if ( size > 2 )
			size = 2;
		// Shade falls as atVanishY rises, e.g. 0 gives 1024, capped at 255, and 28672 gives 128.
		int shade = ( ( 8 << 12 ) - atVanishY ) >> 5;
		if ( shade < 0 )
			shade = 0;
		if ( shade > 0xff )
			shade = 0xff;
		int n, adx, ady, m, c;
		for ( ; i < particleCount; i++ )
		{
			n = particleOrder[i] & 0xff;
			if ( particleZ[n] > atVanishY )
				continue;
			// The order is sorted by depth, largest first, so the first particle nearer than atY
			// ends this band.
			if ( particleZ[n] < atY )
				break;
			if ( particleTypes[n] == 5 )
			{
				ady = ( s << 4 ) - ( baseSpeed >> 1 );
				// Type 5 is hidden while this projection scale is 0 or less.
				if ( ady <= 0 )
					continue;
				ady >>= 3;
				adx = hOffsetCx + ( ( particleX[n] * ady ) >> 12 ) + ( ( ( playerX >> 3 ) * s ) >> 12 );
				ady = hOffsetCy + ( ( particleY[n] * ady ) >> 12 );
			}
			else
			{
				adx = hOffsetCx + ( ( particleX[n] * s ) >> 12 );
				ady = hOffsetCy + ( ( particleY[n] * s ) >> 12 );
			}
			switch ( particleTypes[n] )
			{
			case 1:
			case 4:
			{
				// m runs from 6 at a life of 4096 toward 0 as life runs out. It picks the
				// digitIcons frame, offset by the size class.
				m = ( particleLife[n] * 6 ) >> 12;
				if ( digitIcons != null )
				{
					final short spr = digitIcons[size + m];
					if ( spr >= 0 )
						Resources.drawSprite( adx, ady, spr, gx );
					break;
				}
				// Without icons the particle is drawn as a grey square, e.g. life 2048 at size 0
				// gives grey 56 and side (7 - 3) * 3 = 12.
				c = ( ( ( 4096 - particleLife[n] ) * 80 ) >> 12 ) + 16;
				gx.setColor( c, c, c );
				c = ( 7 - m ) * ( 3 - size );
				gx.fillRect( adx - ( c >> 1 ), ady - ( c >> 1 ), c, c );
				break;
			}
			case 2:
			case 3:
			{
				// Odd slots shift one bit more, so their streaks are half as long.
				c = 14 + ( n & 1 );
				m = ( -particleVx[n] * s ) >> c;
				final int py = ( -particleVy[n] * s ) >> c;
				c = particleLife[n] >> 2;
				gx.setColor( c, c, 0 );
				gx.drawLine( adx, ady, adx + m, ady + py );
				break;
			}
			case 5:
			{
				// the velocity slots keep the last screen position to draw a trail
				m = particleVx[n];
				c = particleVy[n];
				particleVx[n] = adx;
				particleVy[n] = ady;
				// A stored x of -1000 or less means there is no earlier position yet, so no trail
				// is drawn this frame. Otherwise the trail runs halfway back to the earlier
				// position.
				if ( m > -1000 )
				{
					gx.setColor( shade, shade, shade );
					gx.drawLine( adx, ady, adx + ( ( m - adx ) >> 1 ), ady + ( ( c - ady ) >> 1 ) );
				}
				break;
			}
			case 6:
			{
				final short spr = bonusIcons[iconFrame];
				if ( spr >= 0 )
					Resources.drawSprite( adx, ady, spr, gx );
				break;
			}
			default:
				break;
			}
		}
		drawIndex2 = i;
	}// /


	// ..................................................................PARTICLES_END
	// ____________________________________________________________________________
	// ..................................................................SCORING
	private static void resetScoring()
	{
		pendingScore = 0;
		bonus2 = 0;
		scoreMultiplier = 1;
		scoreStateTime = 0;
		scoreState = 3;
		for ( int k = 0; k < 2; k++ )
			popupY[k] = -1;
		scoreBoardY = 46;
		scoreBoardX = 174;
	}


	private static void setScoreState( final byte SCORE_STATE )
	{
		if ( gameMode == 2 )
			return;
		if ( SCORE_STATE == scoreState )
			return;

		// State 0 can only be entered from state 1. The check returns before the timer reset
		// below.
		if ( SCORE_STATE == 0 )
			if ( scoreState == 3 || scoreState == 2 )
				return;
		// The timer is reset even when a change to 2 from 3 is then refused.
		scoreStateTime = 0;


		if ( SCORE_STATE == 2 )
			if ( scoreState == 3 )
				return;
		// Going from 0 back to 1 keeps pendingScore and only resets the multiplier.
		if ( SCORE_STATE == 1 )
			if ( scoreState == 0 )
			{
				scoreMultiplier = 1;
				scoreState = SCORE_STATE;
				return;
			}
		scoreState = SCORE_STATE;
		switch ( scoreState )
		{
		case 1:
			pendingScore = 0;
			scoreMultiplier = 1;
			break;

		case 2:
			scoreMultiplier = 1;
			// Draining over 1000 ms, e.g. 51200 pending gives 51 per ms.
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
				// Popup y is held in 1/1024 pixels. It rises 161/1024 pixel per ms, and a popup is
				// hidden once y >> 10 goes negative.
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
				// into bonus2 and shown in popup slot frameCounter, which alternates between 0 and
				// 1.
				popupValues[frameCounter] = ( pendingScore >> 10 );
				bonus2 += popupValues[frameCounter];
				if ( popupValues[frameCounter] > bestScore )
				{
					bestScore = popupValues[frameCounter];
				}
				popupSpeeds[frameCounter] = 161;
				popupY[frameCounter] = 79 << 10;
				frameCounter = ( frameCounter + 1 ) % 2;
				scoreState = 3;
			}
			break;
		// ................................................
		case 1:
			// This adds a fixed amount per call, not per millisecond: multiplier * 2500.
			i = ( scoreMultiplier * 50 ) * 50;
			pendingScore += i;
			if ( scoreMultiplier < 4 )
			{
				// scoreStateTime is not reset, so the multiplier reaches 2 after 3 s, 3 after 6 s
				// and 4 after 9 s. It stops at 4.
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
		int i, n, ky, v, left;
		n = countDigits( bonus2 );
		// Right-aligns bonus2 at scoreBoardX using 6-pixel digits, with the icon 6 pixels further
		// left.
		Resources.drawSprite( ( ( scoreBoardX - ( n * 6 ) ) - 6 ), ( scoreBoardY - 0 ), 713, gx );
		drawSpriteRow( ( scoreBoardX - ( n * 6 ) ), scoreBoardY, bonus2, n, timeDigits, gx );
		if ( pauseTimer > 0 )
			return;
		// ___________ two score popups and the pending score
		for ( i = 0; i < 3; i++ )
		{
			if ( i == 2 )
			{
				if ( scoreState == 3 )
					continue;
				ky = 79;
				v = ( pendingScore >> 10 );
			}
			else
			{
				ky = ( popupY[i] >> 10 );
				if ( ky < 0 )
					continue;
				v = popupValues[i];
			}
			n = countDigits( v );
			// Centers n digits plus one icon cell, 18 pixels each, on x 88. For example, n = 3
			// gives left 52.
			left = 88 - ( ( ( n + 1 ) * 18 ) >> 1 );
			drawSpriteRow( left + 18, ky, v, n, bestSprites, gx );
			Resources.drawSprite( left, ( ky - 2 ), 26, gx );
			if ( i == 2 )
			{
				Resources.drawSprite( left, ( ky - 12 ), 679, gx );
				drawSpriteRow( left + 13, ky - 12, ( scoreMultiplier - 1 ), 1, multiplierDigits, gx );
			}
		}
	}
}
