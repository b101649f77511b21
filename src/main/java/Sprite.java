/**
 * Simulates one moving object in a six-column tile map, using world coordinates with 8 fractional
 * bits whose integer part is cached in the tile fields. The constructor calls configure, which
 * sets size, bounds, starting velocity, state and a kind-specific stats array. update is then
 * called once per tick and dispatches on kind to a routine that runs a state machine, moves the
 * sprite with one of three movers and reacts to the tile under it. The static map arrays are
 * shared by every sprite: loadMap must run before any tile lookup, and backupMap before
 * clearBottomArea or copyTopToBottom, whose row shuffle reads mapBackup. Tile reads go through
 * tileAt, which turns a point into a byte index, and tileType, which folds raw codes into the
 * categories that the movers, isSolid and the update routines switch on.
 */
public final class Sprite
{
	/**
	 * World-space position: tile units shifted left 8 bits, so 256 equals one tile unit.
	 */
	public int			posX;
	public int			posY;
	public int			posZ;
	/**
	 * Integer parts of the position, written only by updateTiles; the two box movers refresh them
	 * after every axis step, moveSimple does not.
	 */
	public int			tileX;
	public int			tileY;
	public int			tileZ;
	/**
	 * Box size in tile units, measured from the tile corner; overlaps and the bounds checks use
	 * it.
	 */
	public int			width;
	public int			height;
	public int			depth;
	/**
	 * Axis-aligned box, in tile units, that the movers keep the sprite inside; configure sets X
	 * from -48 to 48, matching the six 16-unit columns tileAt reads.
	 */
	public int			boundsMinX;
	public int			boundsMinY;
	public int			boundsMinZ;
	public int			boundsWidth;
	public int			boundsHeight;
	public int			boundsDepth;
	/**
	 * Sprites tested for overlap by moveWithCollision; starts empty, so no peer blocks movement
	 * unless the array is replaced.
	 */
	public Sprite[]		peers;
	/**
	 * Velocities in world units per tick, so 256 moves one tile unit per tick.
	 */
	public int			velX;
	public int			velY;
	public int			velZ;
	/**
	 * Added to velocity only by moveBouncing and moveSimple; the -128 Z default is also the
	 * divisor in the flight timing of updatePlayer state 9.
	 */
	public int			accelX;
	public int			accelY;
	public int			accelZ = -128;
	/**
	 * Per-kind counters and flags indexed by position; its length depends on kind, and kinds 3 and
	 * 5 get none from configure.
	 */
	public int[]		stats;
	public int			kind;
	public int			variant;
	public int			state;
	public boolean		grounded;
	/**
	 * Ticks since the last setState; setStateResetTicks can change state without clearing it.
	 */
	public int			ticks;
	public int			timeLimit;
	/**
	 * Set by the timed and off-range checks; this class never clears it.
	 */
	public boolean		expired;
	public Sprite		target;
	public Animator		animator;
	/**
	 * Map bytes after the 2-byte header, six per row in row order; a point maps to index y/16*6 +
	 * (x+48)/16.
	 */
	public static byte[]	mapData;
	/**
	 * Copy made by backupMap; shuffleRows reads 60-byte blocks from it.
	 */
	public static byte[]	mapBackup;
	/**
	 * Row count used to bound the collectible scan in loadMap.
	 */
	public static int		mapRows;


	/**
	 * configure runs while variant is still 0, and peers is set first so it is never null.
	 */
	public Sprite(int kind)
	{
		this.kind = kind;
		this.peers = new Sprite[0];
		configure();
	}


	/**
	 * Resets the bounds box to its defaults, then sets size, starting velocity, state and stats by
	 * kind; kinds outside 1 to 4 get only the bounds. Position, velocity and ticks are not
	 * cleared.
	 */
	public final void configure()
	{
		this.boundsMinX = -48;
		this.boundsMinY = -100;
		this.boundsMinZ = 0;
		this.boundsWidth = 96;
		this.boundsHeight = 10000;
		this.boundsDepth = 1000;
		if (this.kind == 1)
		{
			setSize(10, 10, 24);
			this.velY = -560;
			this.state = 8;
			// stats[8] -1 means no deadline is running, since applyGravity only acts on values
			// above 0.
			this.stats = new int[13];
			this.stats[4] = 1000;
			this.stats[8] = -1;

			this.stats[0] = 2;
			this.stats[1] = 2;
			this.stats[2] = 2;
			this.stats[3] = 2;
			// From the constructor variant is 0, so these branches apply only when configure is
			// called again after variant is set; they trade stats[3], which scales tile slowdown,
			// against stats[2], which scales jump speed.
			if (this.variant == 1)
			{

				this.stats[2] = 3;
				this.stats[3] = 0;
			}
			else if (this.variant == 2)
			{

				this.stats[2] = 1;
				this.stats[3] = 4;
			}
		}
		else if (this.kind == 4)
		{
			setSize(10, 10, 24);
			this.velY = -560;
			this.state = 1;
			// Five entries: updateGuard and gravityLight read stats 0 to 4.
			this.stats = new int[5];
			this.stats[4] = 1000;

			this.stats[0] = 2;
			this.stats[1] = 2;
			this.stats[2] = 2;
			this.stats[3] = 2;
		}
		else if (this.kind == 2)
		{

			setSize(14, 40, 20);
			// The chaser's box reaches 1000 units below its start on Y instead of 100.
			this.boundsMinY = -1000;
			this.velY = -1100;
			this.state = 1;
			this.stats = new int[2];
			// stats[0] is the velY the chaser is pulled toward; stats[1] is a countdown that
			// suspends its pacing while positive.
			this.stats[0] = -1100;
			this.stats[1] = 0;
		}
		else if (this.kind == 3)
		{
			setSize(10, 10, 15);
			// Kind 3 expires once ticks exceeds 60 in updateCharger.
			this.timeLimit = 60;
		}
	}


	/**
	 * Takes tile units and stores world units, e.g. x 3 stores 768; the tile fields stay stale
	 * until updateTiles.
	 */
	public final void setPosition(int x, int y, int z)
	{
		this.posX = toWorld(x);
		this.posY = toWorld(y);
		this.posZ = toWorld(z);
	}


	private void setSize(int width, int height, int depth)
	{
		this.width = width;
		this.height = height;
		this.depth = depth;
		updateTiles();
	}


	public final void setState(int state)
	{
		this.state = state;
		this.ticks = 0;
	}


	/**
	 * Keeping ticks lets deadlines compared against ticks, such as stats[8], keep counting across
	 * the change.
	 */
	private void setStateResetTicks(int state, boolean resetTicks)
	{
		this.state = state;
		if (resetTicks) this.ticks = 0;
	}


	/**
	 * Moves one axis at a time, X then Y then Z, undoing only the axis that collided, so a blocked
	 * diagonal still slides along the free axis. Each check runs after updateTiles so it sees the
	 * trial position.
	 */
	private void moveWithCollision()
	{
		int collisionX = 0;
		int blockedX = 0;
		int collisionZ = 0;
		int collisionY = 0;
		int prevX = this.posX;
		int prevY = this.posY;
		int prevZ = this.posZ;

		this.posX += this.velX;
		updateTiles();

		// The far edge must stay strictly below boundsMinX + boundsWidth: width 10 fits up to
		// tileX 37, since 38 + 10 reaches 48.
		if ((this.tileX < this.boundsMinX) || (this.tileX + this.width >= this.boundsMinX + this.boundsWidth)) collisionX = 1;

		// The OR accumulates, so one overlapping peer is enough; a sprite already overlapping a
		// peer has every axis undone.
		for (int i = 0; i < this.peers.length; i++)
			collisionX = (collisionX != 0) || (overlaps(this, this.peers[i])) ? 1 : 0;

		// A single probe at the middle of the box's low-Y edge decides tile blocking for X and for
		// Y.
		if (tileType(this.tileX + (this.width >> 1), this.tileY) == 1) blockedX = 1;

		if ((collisionX != 0) || (blockedX != 0))
		{
			this.posX = prevX;
			updateTiles();
		}

		this.posY += this.velY;
		updateTiles();

		if ((this.tileY < this.boundsMinY) || (this.tileY + this.height >= this.boundsMinY + this.boundsHeight)) collisionY = 1;

		// Computed before any undo, so grounded below records whether the attempted Y step hit a
		// type-1 tile.
		boolean blockedY = tileType(this.tileX + (this.width >> 1), this.tileY) == 1;

		// Lets the sprite pass raw tile 19 only while every term holds, including the stats[12]
		// flag set at launch from state 6 when the tiles ahead were open.
		if ((this.kind == 1) && (this.state == 2) && ((this.stats[9] & 0x200) != 0) && (tileAt(this.tileX + (this.width >> 1), this.tileY) == 19) && (this.tileZ > 20) && (this.stats[12] == 1)) blockedY = false;

		for (int i = 0; i < this.peers.length; i++)
			collisionY = (collisionY != 0) || (overlaps(this, this.peers[i])) ? 1 : 0;

		if ((collisionY != 0) || (blockedY))
		{
			this.posY = prevY;
			updateTiles();
		}

		this.posZ += this.velZ;
		updateTiles();

		// Z has no tile test; only the bounds box and peers stop it.
		if ((this.tileZ < this.boundsMinZ) || (this.tileZ + this.depth >= this.boundsMinZ + this.boundsDepth)) collisionZ = 1;

		for (int i = 0; i < this.peers.length; i++)
			collisionZ = (collisionZ != 0) || (overlaps(this, this.peers[i])) ? 1 : 0;

		if (collisionZ != 0)
		{
			this.posZ = prevZ;
			updateTiles();
		}

		this.grounded = blockedY;

		// Each loop step moves one tile unit (256 world units) and stops once the two edge tests
		// agree, so a box solid at both edges stays put.
		if (this.kind == 1)
		{
			// push the sprite out of sloped/solid tiles sideways
			while ((isSolid(this.tileX, this.tileY)) && (!isSolid(this.tileX + this.width, this.tileY)))
			{
				this.posX += 256;
				updateTiles();
			}
			while ((isSolid(this.tileX + this.width, this.tileY)) && (!isSolid(this.tileX, this.tileY)))
			{
				this.posX -= 256;
				updateTiles();
			}
		}
	}


	/**
	 * Applies acceleration first, then moves each axis against the bounds box only, with no tiles
	 * or peers. An X or Y hit reverses and halves that component, e.g. velX 300 becomes -150; a Z
	 * hit keeps three quarters of all three components, e.g. velZ -1000 becomes -750.
	 */
	private void moveBouncing()
	{
		int collisionX = 0;
		int collisionY = 0;
		int collisionZ = 0;
		int prevX = this.posX;
		int prevY = this.posY;
		int prevZ = this.posZ;
		this.velX += this.accelX;
		this.velY += this.accelY;
		this.velZ += this.accelZ;

		this.posX += this.velX;
		updateTiles();
		if ((this.tileX < this.boundsMinX) || (this.tileX + this.width >= this.boundsMinX + this.boundsWidth)) collisionX = 1;
		if (collisionX != 0)
		{
			this.posX = prevX;
			this.velX /= -2;
			updateTiles();
		}

		this.posY += this.velY;
		updateTiles();
		if ((this.tileY < this.boundsMinY) || (this.tileY + this.height >= this.boundsMinY + this.boundsHeight)) collisionY = 1;
		if (collisionY != 0)
		{
			this.posY = prevY;
			this.velY /= -2;
			updateTiles();
		}

		this.posZ += this.velZ;
		updateTiles();
		if ((this.tileZ < this.boundsMinZ) || (this.tileZ + this.depth >= this.boundsMinZ + this.boundsDepth)) collisionZ = 1;
		if (collisionZ != 0)
		{
			this.posZ = prevZ;
			// The arithmetic shift rounds toward negative infinity, so velZ -1001 becomes -751.
			this.velZ = (3 * this.velZ >> 2);
			this.velX = (3 * this.velX >> 2);
			this.velY = (3 * this.velY >> 2);
			updateTiles();
		}

		// grounded is always false after this mover.
		this.grounded = false;
	}


	/**
	 * Same steps as moveBouncing but tests only the position point, not the box, and never calls
	 * updateTiles; updateTimed converts the position itself.
	 */
	private void moveSimple()
	{
		int collisionX = 0;
		int collisionY = 0;
		int collisionZ = 0;
		int prevX = this.posX;
		int prevY = this.posY;
		int prevZ = this.posZ;
		this.velX += this.accelX;
		this.velY += this.accelY;
		this.velZ += this.accelZ;

		this.posX += this.velX;
		if ((toTile(this.posX) < this.boundsMinX) || (toTile(this.posX) >= this.boundsMinX + this.boundsWidth)) collisionX = 1;
		if (collisionX != 0)
		{
			this.posX = prevX;
			this.velX /= -2;
		}

		this.posY += this.velY;
		if ((toTile(this.posY) < this.boundsMinY) || (toTile(this.posY) >= this.boundsMinY + this.boundsHeight)) collisionY = 1;
		if (collisionY != 0)
		{
			this.posY = prevY;
			this.velY /= -2;
		}

		this.posZ += this.velZ;
		if ((toTile(this.posZ) < this.boundsMinZ) || (toTile(this.posZ) >= this.boundsMinZ + this.boundsDepth)) collisionZ = 1;
		if (collisionZ != 0)
		{
			this.posZ = prevZ;
			this.velZ = (3 * this.velZ >> 2);
			this.velX = (3 * this.velX >> 2);
			this.velY = (3 * this.velY >> 2);
		}
	}


	/**
	 * A kind outside 1 to 5 does nothing per tick.
	 */
	public final void update()
	{
		if (this.kind == 1)
		{
			updatePlayer();
			return;
		}
		if (this.kind == 4)
		{
			updateGuard();
			return;
		}
		if (this.kind == 2)
		{
			updateChaser();
			return;
		}
		if (this.kind == 3)
		{
			updateCharger();
			return;
		}
		if (this.kind == 5) updateTimed();
	}


	/**
	 * The arithmetic shift floors, so posX -1 gives tileX -1, not 0.
	 */
	public final void updateTiles()
	{
		this.tileX = toTile(this.posX);
		this.tileY = toTile(this.posY);
		this.tileZ = toTile(this.posZ);
	}


	/**
	 * One tick: the state switch steers and moves the sprite and may change state, then stats[4]
	 * is clamped to 0..1000 and, outside state 9, the tile under the sprite is handled. The tile
	 * cases run after the clamp, so a tile-5 pickup can leave stats[4] above 1000 until the next
	 * tick.
	 */
	private void updatePlayer()
	{
		this.ticks += 1;

		switch (this.state)
		{
			case 1:
				if (this.animator.current == 0)
					this.animator.loop();
				else if (this.animator.finished) this.animator.play(0);
				else this.animator.advance();
				// actionX times 512 world units per tick.
				this.velX = (512 * Board.instance.actionX);
				// Launches only when not moving sideways; with stats[2] 2 the launch velZ is 768.
				if ((this.velX == 0) && (Board.instance.action == 2))
				{
					this.velZ = (512 + 128 * this.stats[2]);
					setState(2);
					this.animator.play(1);
				}
				applyGravity();
				moveWithCollision();
				// With stats[1] 2 this drains 3 per tick.
				this.stats[4] -= 5 - this.stats[1];
				// Fires only on the tick actionY turns negative from 0, so holding it does not
				// repeat; each use costs one stats[5].
				if ((this.stats[5] > 0) && (Board.instance.actionY < 0) && (Board.instance.prevActionY == 0))
				{
					this.stats[5] -= 1;
					setState(4);
					this.animator.play(10);
					this.velY = (-1250);
					this.velZ = 64;
					// stats[8] is a tick deadline; state 4 ends once ticks passes it.
					this.stats[8] = 40;
				}
				break;
			case 5:
			case 2:
				// State 5 advances its animation only every other tick.
				if ((this.state == 2) || (this.ticks % 2 == 0)) this.animator.advance();
				this.velX = 0;
				// Z falls 160 per tick with the 0x200 flag in stats[9], otherwise 128.
				if ((this.stats[9] & 0x200) != 0) this.velZ -= 160;
				else this.velZ -= 128;
				moveWithCollision();
				// The else pairs with the grounded test: while flagged and airborne, a spark
				// appears every fourth tick.
				if ((this.stats[9] & 0x200) != 0) if (this.grounded)
				{
					this.stats[9] = 0;
					explode();
				}
				else if (this.ticks % 4 == 0) Board.spawnSpark(this.tileX, this.tileY, 1);
				// With the 0x100 flag, six ticks into state 2 the target's stats[1] becomes 15,
				// pausing a chaser's pacing, and the link is dropped.
				if (((this.stats[9] & 0x100) != 0) && (this.ticks == 6))
				{
					this.target.stats[1] = 15;
					this.target = null;
				}
				// Stays airborne while tileZ is above 3 and the next step keeps posZ at or above
				// 0; posZ 2000 with velZ -2200 falls through to landing.
				if ((this.tileZ > 3) && ((this.velZ >= 0) || (this.posZ >= -this.velZ))) break;
				if ((this.stats[9] & 0x100) != 0) this.stats[9] = 0;
				// The low byte of stats[9] counts remaining hops: 514 returns to state 6 twice
				// before the flag is cleared and state 1 is entered.
				if ((this.stats[9] & 0x200) != 0)
				{
					if ((this.stats[9] & 0xFF) > 0)
					{
						this.stats[9] -= 1;
						this.animator.play(14);
						// ticks is kept, so the stats[8] deadline set on entering state 6 still
						// runs.
						setStateResetTicks(6, false);
					}
					else
					{
						this.stats[9] = 0;
						this.stats[4] = 1000;
						setState(1);
						this.animator.play(0);
					}
				}
				else
				{
					// Plain landings snap to Z 0 so height tests such as tileZ < 20 start from the
					// floor.
					this.posZ = 0;
					updateTiles();
					setState(1);
					this.animator.play(0);
				}
				if ((this.stats[9] & 0x200) != 0) if (this.ticks > this.stats[8]) explode();
				break;
			case 4:
				if (this.animator.current == 10)
				{
					this.animator.advance();
					if (this.animator.finished) this.animator.play(11);
				}
				else
				{
					this.animator.loop();
				}
				this.velX = 0;
				applyGravity();
				moveWithCollision();
				if (this.ticks % 2 == 0)
				{
					Board.spawnPuff(this.tileX + (this.width >> 1), this.tileY + (this.height >> 1),
									this.tileZ + (this.depth >> 1), 5);
				}
				// Ends once ticks exceeds stats[8], 40 when entered from state 1, then falls in
				// state 2 from zero Z speed.
				if (this.ticks <= this.stats[8]) break;
				this.stats[8] = -1;
				setState(2);
				this.animator.play(12);
				this.velZ = 0;
				Board.spawnTrail(this);
				Board.instance.eventFlags |= 4;
				break;
			case 6:
				this.animator.loop();
				// With stats[0] 2 the side speed is 512 per unit of actionX.
				this.velX = ((448 + 32 * this.stats[0]) * Board.instance.actionX);
				if ((this.stats[9] & 0x200) != 0)
				{
					if (Board.instance.action == 2)
					{
						this.velZ = 1280;
						// stats[12] records whether both tiles about 12 and 13 ticks ahead along
						// velY are non-solid; moveWithCollision reads it to allow passing tile 19.
						this.stats[12] = ((tileType(this.tileX + (this.width >> 1),
								this.tileY + (this.velY * 12 >> 8)) != 1)
										&& (tileType(this.tileX + (this.width >> 1), this.tileY + (this.velY * 13 >> 8))
														!= 1) ? 1 : 0);
						// Adds two hops to the low byte that state 2 reads on landing.
						this.stats[9] += 2;
						this.animator.play(15);
						setStateResetTicks(2, false);
					}
					if (this.ticks % 8 == 0) Board.spawnSpark(this.tileX, this.tileY, 1);
				}
				applyGravity();
				moveWithCollision();
				if (((this.stats[9] & 0x200) == 0) && (this.ticks % 2 == 0))
				{
					Board.spawnPuff(this.tileX + (this.width >> 1), this.tileY + this.height, this.tileZ, 5);
				}
				if (this.ticks > this.stats[8]) explode();
				break;
			case 7:
				if (this.ticks % 2 == 0)
				{
					if ((this.animator.current != 3) && (this.animator.finished)) this.animator.play(2);
					else this.animator.advance();
				}
				moveBouncing();
				break;
			case 3:
			default:
				break;
			case 8:
				this.animator.loop();
				break;
			case 9:
				// flight towards the target: remaining ticks derived from the launch velocity
				int currentTravelTime = (this.velZ - this.stats[11]) / this.accelZ;
				if (currentTravelTime < 0) currentTravelTime *= -1;
				int remainingTime = this.stats[10] - currentTravelTime;
				if (remainingTime <= 0)
				{
					// On arrival the sprite sits 16 units above the target and stats[9] gains 1,
					// turning 256 into 257.
					this.posZ = (this.target.posZ + toWorld(16));
					updateTiles();

					this.stats[9] += 1;
					this.stats[8] = 80;
					setState(10);
					this.animator.play(13);
					break;
				}
				// Aims at the target's horizontal middle, 6 units past its tileY.
				int driftY = this.target.tileY + 6 - this.tileY;
				int driftX = this.target.tileX + (this.target.width >> 1) - this.tileX;
				// Steers so the target point is reached when remainingTime hits 0. Example: a
				// driftY of 40 with 10 ticks left adds 1024 on top of the target's velY.
				this.velY = (this.target.velY + (driftY << 8) / remainingTime);
				this.velX = (this.target.velX + (driftX << 8) / remainingTime);
				this.animator.advance();
				moveBouncing();
				break;
			case 10:
				// After the 80-tick stay, and only when currentLevel is positive, the sprite is
				// thrown off; enemies 0 to 2 are indexed here with no null checks.
				if (this.ticks > this.stats[8]) if (Board.instance.currentLevel > 0)
				{
					this.posZ = toWorld(5);
					this.velZ = 1500;
					this.velY = (-1250);
					for (int i = 0; i < 3; i++)
					{
						Board.instance.enemies[i].velY = -512;
						Board.instance.enemies[i].stats[0] = -512;
					}
					this.stats[9] += 1;
					setState(2);
					this.animator.play(7);
					this.stats[4] = 1000;
					this.stats[8] = -1;
					break;
				}
				this.animator.advance();
				// Riding keeps the sprite on the target, lifted to 20 units on every eighth tick.
				this.posZ = (this.target.posZ + toWorld(this.ticks % 8 == 0 ? 20 : 16));
				this.posX = this.target.posX;
				this.posY = (this.target.posY + toWorld(6));
				updateTiles();
				break;
		}
		if (this.stats[4] < 0) this.stats[4] = 0;
		if (this.stats[4] > 1000) this.stats[4] = 1000;
		// State 9 skips tile handling, so a flight picks nothing up.
		if (this.state != 9)
		{
			// Probes the box middle, then width/3 right, then width/3 left; width 10 gives offsets
			// 5, 8 and 2 from tileX. If all three miss, tileMidX returns to the middle.
			int tileMidX = this.tileX + (this.width >> 1);
			int tileMidY = this.tileY + (this.height >> 1);
			int foot = tileType(tileMidX, tileMidY);
			if (foot == 0)
			{
				tileMidX = this.tileX + (this.width >> 1) + this.width / 3;
				foot = tileType(tileMidX, tileMidY);
			}
			if (foot == 0)
			{
				tileMidX = this.tileX + (this.width >> 1) - this.width / 3;
				foot = tileType(tileMidX, tileMidY);
			}
			if (foot == 0) tileMidX = this.tileX + (this.width >> 1);
			switch (foot)
			{
				case 2:
					if ((this.state != 4) && (this.state != 5) && (this.tileZ < 20)
									&& ((((this.stats[9] & 0x200) != 0) && (this.tileZ < 20))
													|| ((this.state != 6) && ((this.stats[9] & 0x200) == 0))))
					{
						// Removes (6 - stats[3])/18 of each component: with stats[3] 2, velX 512
						// loses 2048/18 = 113 and becomes 399.
						this.velX -= (6 - this.stats[3]) * this.velX / 18;
						this.velY -= (6 - this.stats[3]) * this.velY / 18;
					}
					if ((tileAt(tileMidX, tileMidY) == 16) && (this.tileZ < 20) && (this.state != 7))
						Board.spawnRing(tileMidX, tileMidY);
					// The tile is consumed only while the sprite is below 20 Z units.
					if (this.tileZ < 20)
					{
						setTile(tileMidX, tileMidY, (byte) 0);
						Board.instance.playEffect(50);
					}
					if (((this.stats[9] & 0x200) != 0) && (this.state != 2))
					{
						explode();
						return;
					}
					break;
				case 4:
					if ((this.state != 4) && (this.state != 2) && (this.state != 5) && (this.state != 7)
									&& ((this.state != 6) || ((this.state == 6) && ((this.stats[9] & 0x200) != 0))))
					{
						// The bump animation and bumpCount start only from animation 0, so one
						// contact is not counted on every tick.
						if (this.animator.current == 0)
						{
							this.animator.play(9);
							Board.instance.playEffect(20);
							Board.instance.bumpCount++;
						}
						if (this.velX < -512) this.velX = -512;
						if (this.velX > 512) this.velX = 512;
						if (this.velY < -512) this.velY = -512;
						if ((this.stats[9] & 0x200) != 0) explode();
					}
					if ((this.state != 4) && (this.state != 2) && (this.state != 5) && (this.state != 7)
									&& (tileAt(tileMidX, tileMidY) == 23))
					{
						Board.spawnFlash(this.tileX + (this.width >> 1), this.tileY + (this.height >> 1));
						return;
					}
					break;
				case 5:
					if (this.tileZ < 32)
					{
						// setTile picks its effect from the tile's type before overwriting it.
						this.stats[4] += 200;
						setTile(tileMidX, tileMidY, (byte) 0);
						Board.instance.energyPickups++;
						return;
					}
					break;
				case 6:
					// This pickup never raises stats[5] above 1.
					if ((this.tileZ < 32) && (this.stats[5] < 1))
					{
						this.stats[5] += 1;
						setTile(tileMidX, tileMidY, (byte) 0);
						Board.instance.eventFlags |= 1;
						return;
					}
					break;
				case 7:
					if ((this.state != 1) && (this.state != 3))
					{
						if ((this.state == 6) && ((this.stats[9] & 0x200) != 0))
						{
							if (this.velX < -512) this.velX = -512;
							if (this.velX > 512) this.velX = 512;
							if (this.velY < -512) this.velY = -512;
							explode();
							return;
						}
						break;
					}
					this.velZ = 2048;
					setState(5);
					this.animator.play(7);
					Board.instance.playEffect(50);
					// Same index formula as tileAt, so the Board receives the map byte index of
					// the tile that launched the sprite.
					Board.instance.actedTile = tileMidY / 16 * 6 + (tileMidX + 48) / 16;
					return;
				case 8:
					if ((this.state != 1) && (this.state != 3)) break;
					this.stats[8] = 80;
					setState(6);
					this.animator.play(5);
					this.posZ = (this.posZ + toWorld(7));
					this.velY = (-1250);
					setTile(tileMidX, tileMidY, (byte) 0);
					Board.instance.eventFlags |= 8;
					return;
				// Raw 8 adds 1 and raw 9 adds 5 to stats[6], the same weights loadMap uses for
				// totalCollectibles.
				case 11:
					if ((this.state != 2) && (this.state != 5) && (this.state != 7))
					{
						this.stats[6] += 1;
						setTile(tileMidX, tileMidY, (byte) 0);
						return;
					}
					break;
				case 12:
					if ((this.state != 2) && (this.state != 5) && (this.state != 7))
					{
						this.stats[6] += 5;
						setTile(tileMidX, tileMidY, (byte) 0);
						return;
					}
					break;
				case 15:
					// Indexes secretsFound by currentLevel - 1, so this needs a level of 1 or
					// more.
					if ((Board.instance.secretsFound[(Board.instance.currentLevel - 1)] == 0) && (this.state != 2) && (this.state != 5)
									&& (this.state != 7))
					{
						setTile(tileMidX, tileMidY, (byte) 0);
						this.stats[7] = 1;
						return;
					}
					break;
				case 27:
					if ((this.state != 1) && (this.state != 3)) break;
					// 512 sets the 0x200 flag with no extra hops, and stats[8] gives a 96-tick
					// deadline.
					this.stats[9] = 512;
					this.stats[8] = 96;
					setState(6);
					this.animator.play(14);
					this.posZ = (this.posZ + toWorld(3));
					this.velY = (-1250);
					setTile(tileMidX, tileMidY, (byte) 0);
					Board.instance.eventFlags |= 0x10;
					break;
				case 28:
					if ((this.state != 1) && (this.state != 3)) break;
					this.stats[9] = 256;
					setState(9);
					this.animator.play(2);
					// nearestSprite's result is used as an index without a null check, so it must
					// name a non-null chaser.
					int closest = Board.nearestSprite(this, Board.instance.enemies);
					for (int i = 0; i < 3; i++)
					{
						if (Board.instance.enemies[i] == null) continue;
						if (i == closest)
						{
							Board.instance.enemies[i].velY = -1100;
							Board.instance.enemies[i].stats[0] = -1100;
						}
						else
						{
							Board.instance.enemies[i].velY = -900;
							Board.instance.enemies[i].stats[0] = -900;
						}
					}
					this.target = Board.instance.enemies[closest];
					int distX = this.tileX - Board.instance.enemies[closest].tileX;
					int distY = this.tileY - Board.instance.enemies[closest].tileY;
					int dist = distX * distX + distY * distY;
					int distPercent = Board.scaleValue(dist, 20000, 100);
					if (distPercent > 100) distPercent = 100;
					// distPercent is capped at 100, so the launch velZ is at most 3000.
					this.velZ = (1800 + 1200 * distPercent / 100);
					this.stats[11] = this.velZ;
					// Twice the ticks to the top, less 4: launch 3000 gives 3000/128 = 23, then 46
					// - 4 = 42 ticks of flight.
					this.stats[10] = ((-this.velZ / this.accelZ << 1) - 4);
					setTile(tileMidX, tileMidY, (byte) 0);
					Board.instance.eventFlags |= 0x20;
					return;
				default:
					break;
			}
		}
	}


	/**
	 * Drops the sprite to 5 units up and restarts state 2; airborne it takes velZ equal to -velY,
	 * grounded it gets -512. stats[8] -1 stops applyGravity's deadline branch, which needs a value
	 * above 0.
	 */
	private void explode()
	{
		this.posZ = toWorld(5);
		if (this.grounded) this.velZ = -512;
		else this.velZ = (-this.velY);
		this.animator.play(7);
		this.stats[8] = -1;
		if ((this.stats[9] & 0x200) != 0) this.stats[9] = 0;
		Board.spawnExplosion(this.tileX + (this.width >> 1), this.tileY + (this.height >> 1));
		setState(2);
	}


	/**
	 * Limits velY, not velZ: while airborne velY drops 15 per tick to a floor of -1133 with
	 * stats[0] 2 and stats[4] 1000, or -1250 in states 2, 4, 5 and 6. On the ground velZ is zeroed
	 * and a pending stats[8] deadline ends the state, except in state 6 without the 0x200 flag.
	 */
	private void applyGravity()
	{
		int terminalVelocity = -700 - 50 * this.stats[0] - this.stats[4] / 3;
		if ((this.state == 2) || (this.state == 5)) terminalVelocity = -1250;
		if (this.state == 6) terminalVelocity = -1250;
		if (this.state == 4) terminalVelocity = -1250;
		if (this.grounded)
		{
			this.velZ = 0;
			if (this.stats[8] > 0)
			{
				boolean sticking = false;
				if ((this.stats[9] & 0x200) != 0)
				{
					this.stats[9] = 0;
					sticking = true;
				}
				if ((this.state == 6) && (!sticking)) return;
				this.stats[8] = -1;
				setState(2);
			}
		}
		else
		{
			if (this.velY > terminalVelocity) this.velY -= 15;
			if (this.velY < terminalVelocity) this.velY = terminalVelocity;
		}
	}


	/**
	 * A chaser starts animation 8 here only while this sprite is on animation 0.
	 */
	private void activate()
	{
		if (this.animator.current == 0) this.animator.play(8);
	}


	/**
	 * Only counts ticks while its Y tile is more than 140 below that of Board.instance.player, and
	 * expires once more than 160 above it. State 1 walks toward open ground sensed 8 units ahead
	 * and jumps at type-4 tiles, state 2 falls back to the floor, and state 3 bounces after
	 * touching a chaser.
	 */
	private void updateGuard()
	{
		this.ticks += 1;


		int moveDir = 0;
		int jumpTrigger = 0;
		if (toTile(this.posY) < toTile(Board.instance.player.posY) - 140) return;
		switch (this.state)
		{
			case 1:
				// When both sides 16 units off are open, the right-hand test runs second and wins.
				if ((isSolid(this.tileX + (this.width >> 1), this.tileY - 8))
								&& (!isSolid(this.tileX + (this.width >> 1) - 16, this.tileY - 8))) moveDir = -1;
				if ((isSolid(this.tileX + (this.width >> 1), this.tileY - 8))
								&& (!isSolid(this.tileX + (this.width >> 1) + 16, this.tileY - 8))) moveDir = 1;
				if (tileType(this.tileX + (this.width >> 1), this.tileY - 8) == 4) jumpTrigger = -1;

				// The else pairs with the inner test; nothing happens on every third tick.
				if (this.ticks % 3 != 0) if (this.animator.current != (this.variant == 0 ? 16 : 20))
				{
					if (this.animator.finished) this.animator.play(this.variant == 0 ? 16 : 20);
					else this.animator.advance();
				}
				else this.animator.loop();
				this.velX = (512 * moveDir);
				if (jumpTrigger < 0)
				{
					// With stats[2] 2 the jump velZ is 768.
					this.velZ = (640 + 64 * this.stats[2]);
					setState(2);
					this.animator.play(this.variant == 0 ? 17 : 21);
				}
				gravityLight();
				moveWithCollision();
				break;
			case 2:
				this.animator.advance();
				this.velX = 0;
				this.velZ -= 128;
				moveWithCollision();
				if (this.tileZ <= 3)
				{
					this.posZ = 0;
					updateTiles();
					setState(1);
					this.animator.play(this.variant == 0 ? 16 : 20);
				}
				break;
			case 3:
				if (this.ticks % 2 == 0)
				{
					if ((this.animator.current != 19) && (this.animator.finished))
					{
						this.animator.play(19);
					}
					else
					{
						this.animator.advance();
					}
				}
				moveBouncing();
				break;
			default:
				break;
		}
		this.stats[4] -= 5 - this.stats[1];
		if (this.stats[4] < 0) this.stats[4] = 0;
		if (this.stats[4] > 1000) this.stats[4] = 1000;
		int tileMidX = this.tileX + (this.width >> 1);
		int tileMidY = this.tileY + (this.height >> 1);
		int foot = tileType(tileMidX, tileMidY);

		switch(foot)
		{
			case 2:
				// The same slowdown as for kind 1 but divided by 20, so it is gentler.
				this.velX -= (6 - this.stats[3]) * this.velX / 20;
				this.velY -= (6 - this.stats[3]) * this.velY / 20;

				if (this.tileZ < 32) setTile(tileMidX, tileMidY, (byte) 0);
				break;

			case 4:
				if (this.state != 2) if (this.state != 3)
				{
					if (this.velX < -512) this.velX = -512;
					if (this.velX > 512) this.velX = 512;
					if (this.velY < -512) this.velY = -512;
					if ((this.state != 2) && (this.state != 3) && (tileAt(tileMidX, tileMidY) == 23))
					{
						Board.spawnFlash(this.tileX + (this.width >> 1), this.tileY + (this.height >> 1));
					}
				}
				break;
			default:
				break;
		}
		// check one chaser per tick
		this.target = Board.instance.enemies[(this.ticks % 3)];

		// Enemies 0 to 2 are read in turn, so each entry must be set for overlaps; each chaser is
		// tested every third tick.
		if ((overlaps(this, this.target)) && (this.state != 3))
		{
			setState(3);
			if (this.velY > -512)
			{
				this.animator.play(19);
			}
			else
			{
				this.velY = -1024;
				this.velZ = 2048;
				this.animator.play(this.variant == 0 ? 18 : 22);
			}
		}


		if (toTile(this.posY) > toTile(Board.instance.player.posY) + 160) this.expired = true;
	}


	/**
	 * Same rule as applyGravity with a smaller floor, -256 - 50 - 333 = -639 for the kind 4
	 * defaults; grounded leaves velY alone.
	 */
	private void gravityLight()
	{
		int terminalVelocity = -256 - 25 * this.stats[0] - this.stats[4] / 3;
		if (this.grounded) return;

		if (this.velY > terminalVelocity) this.velY -= 15;
		if (this.velY < terminalVelocity) this.velY = terminalVelocity;
	}


	/**
	 * stats[0] holds a velY the chaser is pulled toward by 64 per tick. State 1 paces behind the
	 * target and may pick a sidestep, states 2 and 3 sidestep at 700 for 10 ticks, and overlap
	 * with the target knocks it into state 7.
	 */
	private void updateChaser()
	{
		this.ticks += 1;


		// The else pairs with the inner test: with the target's stats[9] at 0, a target tileY more
		// than 800 past this one sets -2200, otherwise stats[0] is capped at -1100.
		if (this.target.stats[9] == 0) if (this.target.tileY > this.tileY + 800) this.stats[0] = -2200;
		else if (this.stats[0] > -1100) this.stats[0] = -1100;

		if (this.ticks % 1 == 0) if (this.animator.current == 0)
		{
			if ((Board.instance.currentLevel > 0) || (Board.instance.demoMode)) this.animator.loop();
		}
		else
		{
			this.animator.advance();
			if (this.animator.finished) this.animator.play(0);
		}
		switch (this.state)
		{
			case 1:
				if (this.target.stats[9] > 0) this.velX = (448 * Board.instance.actionX);
				int gap;
				int gapRows;
				if ((Board.instance.currentLevel > 0) && (Board.instance.levelPhase == 1))
				{
					gap = this.tileY - this.target.tileY;
					gapRows = gap / 16;
					// Pacing is skipped while stats[1] counts down and while the target has the
					// 0x100 flag.
					if ((this.stats[1] <= 0) && ((this.target.stats[9] & 0x100) == 0))
					{
						// Under 3 rows (48 units) the chaser is held no faster than -1100.
						if (gapRows < 3)
						{
							this.stats[0] = Math.max(-1100, this.stats[0]);
						}
						else
						{
							int chaseSpeed = Math.min(-1100, this.target.velY);
							int correction = 0;
							if (gapRows > 5)
							{
								// Integer division by chaseSpeed, which is at most -1100 and never
								// zero; gapTicks == 0 is guarded before it is used as a divisor.
								int gapTicks = (80 - gap << 8) / chaseSpeed;
								if (gapTicks == 0) correction = 0;
								else correction = 4 * (80 - gap) << 8 / gapTicks;
							}
							// Kept no faster than -2000, and velY is set straight to it instead of
							// easing.
							this.stats[0] = Math.max(-2000, chaseSpeed + correction);
						}
						this.velY = this.stats[0];
					}
				}
				// Example: velY -900 toward -1100 steps -964, -1028, -1092, -1156, overshooting by
				// less than 64.
				if (this.velY > this.stats[0]) this.velY -= 64;

				moveWithCollision();
				// With the target under 45 units lower in Y and off to one side, sidestep toward
				// it; otherwise look 32 units ahead for solid or raw-15 tiles and step to the open
				// side.
				if ((this.target.stats[9] == 0) && (this.target.tileY > this.tileY - 45) && (this.target.tileY < this.tileY))
				{
					if (this.target.tileX > this.tileX + this.width) setState(3);
					if (this.target.tileX + this.target.width < this.tileX) setState(2);
				}
				else
				{
					int collideLeft = this.tileX + (this.width >> 1) - 16;
					int collideRight = this.tileX + (this.width >> 1) + 16;
					int collideY = this.tileY - 32;
					boolean wallAhead = (isSolid(this.tileX + (this.width >> 1), collideY))
									|| (tileAt(this.tileX + (this.width >> 1), collideY) == 15);
					boolean wallLeft = (isSolid(collideLeft, collideY))
									|| (tileAt(collideLeft, collideY) == 15);
					boolean wallRight = (isSolid(collideRight, collideY))
									|| (tileAt(collideRight, collideY) == 15);

					if ((wallAhead) && (!wallLeft)) setState(2);

					// When both sides are open, this later call wins and the chaser enters state
					// 3.
					if ((wallAhead) && (!wallRight)) setState(3);
				}
				// The else pairs with the random test, so a grounded chaser always sidesteps,
				// picking a side at random.
				if (this.grounded) if (Board.instance.nextRandom(2) == 0) setState(2);
				else setState(3);
				break;
			case 2:
				this.velX = -700;
				moveWithCollision();
				if (this.ticks >= 10) setState(1);
				break;
			case 3:
				this.velX = 700;
				moveWithCollision();
				if (this.ticks >= 10) setState(1);
				break;
			default:
				break;
		}

		// Within 30 units past the target's far Y edge an idle chaser calls activate on the
		// target; within 10 it also plays its own animation 1 or 2.
		if ((this.target.stats[9] == 0) && (this.tileY < this.target.tileY + this.target.height + 30)
						&& (this.tileY > this.target.tileY) && (this.animator.current == 0) && (this.target.state != 7))
			this.target.activate();
		if ((this.target.stats[9] & 0x100) == 0)
		{
			if ((this.tileY < this.target.tileY + this.target.height + 10) && (this.tileY > this.target.tileY)
							&& (this.animator.current == 0) && (this.target.state != 7))
			{
				this.animator.play(Board.instance.nextRandom(2) == 0 ? 2 : 1);
				this.target.activate();
			}

			if ((Board.instance.currentLevel > 0) && (!Board.instance.immunity) && (Board.instance.levelPhase != 2)
							&& (overlaps(this, this.target)) && (this.target.state != 7))
			{
				if (this.target.state == 6) Board.spawnExplosion(this.target.tileX + (this.target.width >> 1),
								this.target.tileY + (this.target.height >> 1));
				// setState resets the target's ticks, and stats[8] -1 cancels any running
				// deadline.
				this.target.setState(7);
				this.target.stats[8] = -1;
				if (this.target.velY > -512) this.target.animator.play(3);
				else
				{
					this.target.velY = -1024;
					this.target.velZ = 2048;
					this.target.animator.play(2);
				}
				Board.instance.playTrack(3, 1);
				Board.instance.playEffect(300);
				Board.instance.resetTimer();
			}
		}
		// Clears type-2 tiles under both low-Y corners as the chaser passes.
		if (tileType(this.tileX, this.tileY) == 2) setTile(this.tileX, this.tileY, (byte) 0);
		if (tileType(this.tileX + this.width, this.tileY) == 2) setTile(this.tileX + this.width, this.tileY, (byte) 0);
		// Counts down the pause set by a charger or by a kind 1 sprite in state 2.
		if (this.stats[1] > 0) this.stats[1] -= 1;
	}


	/**
	 * Moves by moveSimple with no tile or peer checks and expires after timeLimit ticks; variant 3
	 * emits a puff every tick, variant 4 every other tick.
	 */
	private void updateTimed()
	{
		this.ticks += 1;

		moveSimple();
		if (this.ticks > this.timeLimit) this.expired = true;
		if ((this.variant == 3) || ((this.variant == 4) && (this.ticks % 2 == 0))) Board.spawnPuff(toTile(this.posX),
						toTile(this.posY), toTile(this.posZ), 6);
	}


	/**
	 * Each tick shifts posX one unit left while width grows by 2, so both X edges move out by one;
	 * width 10 reaches 30 after 10 ticks. Any enemy it overlaps moving faster than -512 in Y is
	 * slowed to -512 and paused for 15 ticks.
	 */
	private void updateCharger()
	{
		this.ticks += 1;

		this.posX -= toWorld(1);
		this.width += 2;
		this.height += 2;
		updateTiles();
		if (this.ticks > this.timeLimit) this.expired = true;
		for (int i = 0; i < Board.instance.enemies.length; i++)
			if ((Board.instance.enemies[i] != null) && (overlaps(this, Board.instance.enemies[i])) && (Board.instance.enemies[i].velY < -512))
			{
				Board.instance.enemies[i].velY = -512;
				Board.instance.enemies[i].stats[1] = 15;
			}
	}


	/**
	 * Floors because >> keeps the sign: -1 gives -1.
	 */
	private static int toTile(int world)
	{
		return world >> 8;
	}


	public static int toWorld(int tile)
	{
		return tile << 8;
	}


	/**
	 * Strict comparisons, so boxes that only touch do not overlap: tileX 0 width 10 against tileX
	 * 10 gives false.
	 */
	public static boolean overlaps(Sprite a, Sprite b)
	{
		return ((a.tileX < b.tileX + b.width) && (a.tileX + a.width > b.tileX) && (a.tileY < b.tileY + b.height)
						&& (a.tileY + a.height > b.tileY) && (a.tileZ < b.tileZ + b.depth)
						&& (a.tileZ + a.depth > b.tileZ));
	}


	/**
	 * Drops the first 2 bytes of data, then counts each type-11 tile once and each type-12 tile
	 * five times into totalCollectibles.
	 */
	public static void loadMap(byte[] data)
	{
		mapData = new byte[data.length - 2];
		System.arraycopy(data, 2, mapData, 0, mapData.length);
		mapRows = ((mapData.length - 2) / 6);

		Board.instance.totalCollectibles = 0;
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < mapRows; j++)
			{
				if (tileType(16 * i - 48, 16 * j) == 11) Board.instance.totalCollectibles++;
				if (tileType(16 * i - 48, 16 * j) == 12) Board.instance.totalCollectibles += 5;
			}
	}


	public static void backupMap()
	{
		mapBackup = new byte[mapData.length];
		System.arraycopy(mapData, 0, mapBackup, 0, mapData.length);
	}


	/**
	 * Zeros the 10 rows starting at byte 1140, row 190, then reshuffles rows 0 to 189.
	 */
	public static void clearBottomArea()
	{
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 10; j++)
				mapData[(1140 + 6 * j + i)] = 0;
		shuffleRows();
	}


	/**
	 * Copies rows 0 to 9 into rows 190 to 199 before reshuffling.
	 */
	public static void copyTopToBottom()
	{
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 10; j++)
				mapData[(1140 + 6 * j + i)] = mapData[(0 + 6 * j + i)];
		shuffleRows();
	}


	/**
	 * Fills each of the 19 ten-row blocks covering bytes 0 to 1139 with the mapBackup block at the
	 * index nextRandom(20) returns; block 19, at byte 1140, is never written here. Needs backupMap
	 * to have run.
	 */
	private static void shuffleRows()
	{
		for (int i = 0; i < 19; i++)
		{
			int sourceBlock = Board.instance.nextRandom(20);
			for (int k = 0; k < 6; k++)
				for (int j = 0; j < 10; j++)
					mapData[(6 * i * 10 + 6 * j + k)] = mapBackup[(6 * sourceBlock * 10 + 6 * j + k)];
		}
	}


	/**
	 * Columns are 16 units wide from x -48: x 0, y 32 gives index 2*6 + 3 = 15. Indexes outside
	 * mapData read as 0.
	 */
	private static byte tileAt(int x, int y)
	{
		int tileIndex = y / 16 * 6 + (x + 48) / 16;
		if ((tileIndex < 0) || (tileIndex >= mapData.length)) return 0;
		return mapData[tileIndex];
	}


	/**
	 * Folds raw codes into the categories the rest of the class switches on; a code with no case
	 * gives 0.
	 */
	private static byte tileType(int x, int y)
	{
		switch (tileAt(x, y))
		{
			case 1:
				return 13;
			case 5:
				return 10;
			case 6:
				return 9;
			case 2:
				return 14;
			case 3:
			case 4:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				return 1;
			case 7:
			case 16:
				return 2;
			case 15:
			case 23:
			case 24:
			case 25:
				return 4;
			case 8:
				return 11;
			case 9:
				return 12;
			case 26:
				return 15;
			case 10:
				return 5;
			case 11:
				return 6;
			case 12:
				return 7;
			case 13:
				return 8;
			case 27:
				return 27;
			case 28:
				return 28;
		}
		return 0;
	}


	/**
	 * An index outside mapData leaves the map unchanged and spawns nothing; otherwise a burst or
	 * spark chosen by the current type is spawned before the write.
	 */
	private static void setTile(int x, int y, byte tile)
	{
		int tileIndex = y / 16 * 6 + (x + 48) / 16;
		if (tileIndex >= 0)
		{
			if (tileIndex >= mapData.length) return;
			switch (tileType(x, y))
			{
				case 2:
					Board.spawnBurst(x, y);
					break;
				case 11:
					Board.spawnSpark(x, y, 8);
					break;
				case 12:
					Board.spawnSpark(x, y, 9);
					break;
				default:
					Board.spawnSpark(x, y, 1);
			}
			mapData[tileIndex] = tile;
		}
	}


	/**
	 * Type 1 is solid everywhere; types 13, 14, 9 and 10 are solid on one side of a diagonal,
	 * tested with x and y taken mod 16 inside the tile. Type 14 at local x 3, y 10 is solid since
	 * 3 < 10.
	 */
	public static boolean isSolid(int x, int y)
	{
		byte type = tileType(x, y);
		// Adding 48 makes x mod 16 the offset within the column as tileAt counts it.
		x += 48;
		switch (type)
		{
			case 1:
				return true;
			case 13:
				if (x % 16 > 16 - y % 16) return true;
				return false;
			case 14:
				if (x % 16 < y % 16) return true;
				return false;
			case 9:
				if (x % 16 < 16 - y % 16) return true;
				return false;
			case 10:
				if (x % 16 > y % 16) return true;
				return false;
		}
		return false;
	}

}
