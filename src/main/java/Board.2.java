import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board 
{
	//INSTANCE VARIABLES
	public static Board instance;//used for accessing instance from midlet class
	public static DCVacas08 midlet;//used for accessing midlet from board class
	public Graphics graphics;
	
	//HANDLING WINDOW RESIZE
	public static int screenWidth, screenHeight;//width and height of available screen estate
	
	public int cursorIndex, highlight, itemIndex, cursorIndex2, lastFocus, cursor, lastX;
		
	public int blinkTimer;
	public boolean paused;
	
	public Image hudImage;
	
	public int selectedItem = -1, lastTile = -1;
	public int hitCount2;
	
	public int hudY3;
	public String playerName = " ";
	
	public int lastLevel = -1, totalScore;
		
	public int currentLevel;
	public byte[] buffer = new byte[8];
	public int scrollOffset;//vertical offset of the scrolling background
	
	public int animX, animY;
	public boolean done;
	
	public int dragX;
	public int aimOffset;
	public AnimationPool animPool, bulletPool;
	
	public Image tileImage, dotSheet;
	public byte[] tileData, dotData;//tile resource data
	
	//cursor bar simple animations
	public int hitY;//level bar displacement
	public int flashBar;//HUD bar simple displacement
	public int bannerBar = 0;//info banner bar
	
	public int digitCount;

	public Sprite player;
	public Sprite[] enemies;
	public Sprite powerUp;
	public Sprite cursorSprite;
	public Sprite drawTarget;
	
	//eye point
	public int hudX, hudY, lastHudX;
	
	public static Sprite[] sprites;
	public static int spriteCount;
	
	public int animFrame2;
	public int[] bobOffsets;
	public int focusIndex;
	
	public boolean showHelp;
	
	/**
	 * Updates stuff associated with a game session
	 */
	private boolean updateGame()
	{

		aimOffset++;

		updateStage();
		
		if (currentLevel == 9)
			updateEnemies();

		if (animX != 3)
			updateSprites();
		

		//updating for camera purposes
		if (player.state != 7)
		{
			cursorSprite.posX = 0;
			cursorSprite.posY = player.posY;
			cursorSprite.posZ = 0;
			// The camera's posY is held at no less than 90 * 256 = 23040, except on level 9, and
			// on level 0 only once focusIndex is 14.
			if (cursorSprite.posY < 90 * 16 * 16)
				if (currentLevel != 9)
				{
					if(currentLevel != 0 || focusIndex == 14)
						cursorSprite.posY = (int)(90 * 16 * 16);
				}
		
			cursorSprite.updateTiles();
		}
		
		// Phase 0 lasts 41 frames before play starts; phase 1 ends when the player leaves the top
		// of the map, phase 2 hands off after another 41 frames.
		if (animX == 0 && aimOffset > 40)
		{
			animX = 1;
			
			player.setState(1);
			player.animator.setAnimation(0);
			playTrack((currentLevel % 2) == 0 ? 1 : 6, -1);	
		}
		
		if (animX == 1)
		{
			
			if (hitY > 0 && currentLevel != 0)
				hitY -= 4;

			if (flashBar > 0)
				flashBar -= 4;

			if (bannerBar > 0)
				bannerBar -= 2;
			
			if (player.state == 7)
			{
				if (player.ticks > 40)
				{
					if (hasElapsed(4500))
					{
						//finishing the last level takes you to the end screen
						if (currentLevel == 9)
						{
							digitCount = player.stats[6];
							animY = 1;
						}
						else
						{
							animY = 2;
						}
					}
				}
			}
			
			//level completed
			if (player.tileY < -20 && player.state != 7)
			{
				animX = 2;
				aimOffset = 0;
				playTrack(2, 1);
				
				if (player.stats[7] != 0)
				{		
					// Same bounds as the lookup in drawWorld: currentLevel must be from 1 to 8
					// here.
					buffer[currentLevel - 1] = 1;
					showHelp = true;
				}
			}
			
		}

		updateLayers();
	
		if (animX == 2)
		{
			if (hitY > 0)
				hitY -= 4;
			if (flashBar > 0)
				flashBar -= 4;
					
			drawIcon(0);
			
			// The banner grows 2 pixels a frame up to 20 pixels per wrapped line of the message,
			// e.g. 3 lines stop it at 60.
			if (bannerBar < (10 << 1) * (wrapLines(splitLines(80), screenWidth)).length)
				bannerBar += 2;
		
			if (aimOffset > 40)
			{
				digitCount = player.stats[6];
				animY = 1;
            }
		}
		
		//start song
		if (aimOffset == 10 && animX == 0)
			playTrack(4, 1);		

		//valid displacement values related to the horizontal bars
		if (hitY > screenHeight >> 1)
			hitY = screenHeight >> 1;

		if (hitY < 0)
			hitY = 0;//level bar displacement

		if (flashBar > screenHeight >> 1)
			flashBar = screenHeight >> 1;

		if (flashBar < 0)
			flashBar = 0;

		// A non-zero animY asks the caller to leave the session; done is set only while play
		// continues.
		if (animY != 0)
			return true;

		done = true;
		return false;
	}

	/**
	 * Draws the graphical representation of a stage
	 */
	private void drawWorld()
	{
		drawTarget =  cursorSprite;

		//background position, scrolled along with the camera
		int bgY = (drawTarget.tileY + scrollOffset) % 608 + 752;
		// bgX must be taken before bgY is overwritten, since both use the wrapped value.
		int bgX = diff(drawTarget.tileX, bgY);
		bgY = depthOffset(drawTarget.tileX, bgY, drawTarget.tileZ) - ((screenHeight - (17 * 12)) / 6 + 64);

		// lastHudX keeps the previous frame's camera x before it is replaced below.
		lastHudX = hudX;

		hudX = diff(drawTarget.tileX, drawTarget.tileY);
	
		hudY = depthOffset(drawTarget.tileX, drawTarget.tileY, drawTarget.tileZ);
		centerOn(bgX, bgY);

		//draw the background first
		drawBackground(graphics);

		int screenTop, screenBottom, row, col;

		//in order to only draw visible tiles/objects, get top and bottom screen boundaries
		screenTop = cursorSprite.tileY / 16 * 16 - 140;
		screenBottom = cursorSprite.tileY / 16 * 16 + 120;
	
		//draw the floor tiles first, below every sprite
		for (col = 0; col < 6; col++)
		{
			for (row = screenTop; row < screenBottom; row += 16)
			{
				int tileRow;
				byte tileID;
				
				//if row is within map bounds and the tile is not empty
				if ((tileRow = row / 16) >= 0 && tileRow < Sprite.mapRows && (tileID = Sprite.mapData[tileRow * 6 + col]) != 0)
				{
					int tileX = screenX(col * 16 - 48, tileRow * 16);
					int tileY = screenY(col * 16 - 48, tileRow * 16 + 8, 0);
					tileX -= 18;
					tileY -= 43;
					
					//draw current tile
					switch (tileID)
					{
						case 1:
							drawSprite(tileImage, tileX, tileY, 5, tileData);
							break;
						case 2:
							drawSprite(tileImage, tileX, tileY, 4, tileData);
							break;
						case 5:
							drawSprite(tileImage, tileX, tileY, 1, tileData);
							break;
						case 6:
							drawSprite(tileImage, tileX, tileY, 0, tileData);
							break;
						case 15:
							drawSprite(tileImage, tileX, tileY, 16, tileData);
							break;
						case 23:
							drawSprite(tileImage, tileX, tileY, 17, tileData);
							break;
						case 24:
							drawSprite(tileImage, tileX, tileY, 18, tileData);
							break;
						case 25:
							drawSprite(tileImage, tileX, tileY, 19, tileData);
							break;
						default:
							break;
					}
				}
			}
		}
	
		//iterate through the columns and rows again, drawing sprites in order along with the objects
		int spriteIndex = 0;
		for (col = 0; col < 6; col++)
		{
			for (row = screenTop; row < screenBottom; row += 16)
			{
				int tileRow;
				
				//if row according to our calculated boundaries is within bounds
				if ((tileRow = row / 16) >= 0 && tileRow < Sprite.mapRows)
				{
					//for each sprite, draw it if in current column and below current row
					if (spriteIndex < spriteCount)
					{
						// Sprites are consumed strictly in array order and the loop stops at the
						// first one belonging to a later cell, so the depth interleave only comes
						// out right if sprites is ordered by column, then row.
						boolean drawSprites = true;

						while (spriteIndex < spriteCount && drawSprites)
						{
							Sprite sp;
							int spCenterX;
							if ((sp = sprites[spriteIndex]).kind == 5)
								spCenterX = ((sp.posX >> 8) + 48) / 16;
							else
								spCenterX = (sp.tileX + (sp.width >> 1) + 48) / 16;

							//decide wether or not to draw current
							if (spCenterX < col)//current sprite is in LOWER column, so draw
								drawSprites = true;
							else if (spCenterX == col)//current sprite is in SAME column
							{
								int spCenterY;
								if (sp.kind == 5)
									spCenterY = (sp.posY >> 8) / 16;
								else
									spCenterY = (sp.tileY + (sp.height >> 1)) / 16;
								
								drawSprites = spCenterY <= tileRow;
							}
							else//current sprite is in HIGHER COLUMN, so do not draw
								drawSprites = false;
							
							if (drawSprites)
							{
								drawObject(sprites[spriteIndex]);
								spriteIndex++;//and advance sprite index
							}
						}
					}

					//then, if there is an object on this position, on the map, draw it
					byte tileID;
					if ((tileID = Sprite.mapData[tileRow * 6 + col]) != 0)
					{
						// Same projection as screenY with height 0, written out inline; baseX and
						// baseY keep the untranslated point for the bobbing marker.
						int tileY = (screenHeight << 1) / 3 + 20 + ((tileRow * 16 + 8 >> 1) + (col * 16 - 48 >> 1)) - hudY;
						int tileX;
						int baseX = tileX = (screenWidth >> 1) + (col * 16 - 48 - tileRow * 16) - hudX;
						int baseY = tileY;
						
						//local tile coordinates
						tileX -= 18;
						tileY -= 43;
						
						switch (tileID)
						{	
							case 3:
								drawSprite(tileImage, tileX, tileY, 3, tileData);
								break;
							case 4:
								drawSprite(tileImage, tileX, tileY, 2, tileData);
								break;
							case 7:
								drawSprite(tileImage, tileX, tileY, 8, tileData);
								break;
							case 8:
								drawSprite(tileImage, tileX, tileY, 23, tileData);
								if (focusIndex == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 9:
								drawSprite(tileImage, tileX, tileY, 22, tileData);
								if (focusIndex == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 10:
								drawSprite(tileImage, tileX, tileY, 20, tileData);
								if (focusIndex == 4)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 11:
								drawSprite(tileImage, tileX, tileY, 35 + aimOffset % 4, tileData);
								if (focusIndex == 6)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 12:
								//animated while the player is acting on this very tile
								drawSprite(tileImage, tileX, tileY,
										dragX == tileRow * 6 + col && player.state == 5 && player.ticks < 20
										&& (player.tileX + (player.width >> 1) + 48) / 16 == col ? 32 + player.ticks % 3 : 32, tileData);
								break;
							case 13:
								drawSprite(dotSheet, tileX + 5, tileY + 11, 72, dotData);
								if (focusIndex == 9)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 16:
								drawSprite(tileImage, tileX, tileY, 9, tileData);
								break;
							case 17:
								drawSprite(tileImage, tileX, tileY, 10, tileData);
								break;
							case 18:
								drawSprite(tileImage, tileX, tileY, 11, tileData);
								break;
							case 19:
								drawSprite(tileImage, tileX, tileY, 12, tileData);
								break;
							case 20:
								drawSprite(tileImage, tileX, tileY, 13, tileData);
								break;
							case 21:
								drawSprite(tileImage, tileX, tileY, 14, tileData);
								break;
							case 22:
								drawSprite(tileImage, tileX, tileY, 15, tileData);
								break;
							case 26:
								// Tile 26 is hidden once its entry in buffer is set on completing
								// the level; needs currentLevel from 1 to 8, as buffer holds 8
								// entries.
								if (buffer[currentLevel - 1] == 0)
									drawSprite(tileImage, tileX, tileY, 24 + currentLevel - 1, tileData);
								break;
							case 27:
								drawSprite(dotSheet, tileX + 5, tileY + 11 + 28, 73, dotData);
								if (focusIndex == 10)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -34 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							case 28:
							{
								// Tile 28 is removed from the shared map for good on levels above
								// 0 once no enemy is left within 200 vertical units of the player.
								int nearest = nearestSprite(player, enemies);
								
								//no enemies close by, the tile goes away
								if (currentLevel > 0 && (nearest == -1 || Math.abs(player.tileY - enemies[nearest].tileY) > 200))
								{
									Sprite.mapData[tileRow * 6 + col] = 0;
									break;
								}
								drawSprite(tileImage, tileX, tileY, 39 + aimOffset % 4, tileData);
								if (focusIndex == 13)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[animFrame2], 91, 10, dotData);
								}
								break;
							}
							case 29:
								drawSprite(tileImage, tileX, tileY, 21, tileData);
								break;
							default:
								break;
						}
					}
				}
			}	
		}
	
		// Sprites left over after the grid walk, such as those right of column 5, are drawn last,
		// but only if they start above the bottom of the window.
		for (; spriteIndex < spriteCount; spriteIndex++)
			if (sprites[spriteIndex].tileY < screenBottom)
				drawObject(sprites[spriteIndex]);
			
		drawLayers();
		drawHud();		
		drawAimMarkers();

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// A single white frame is flashed at frame 21 of the intro phase.
		if (aimOffset == 21 && animX == 0)
			fillRect(0xffffff, 0, 0, screenWidth, screenHeight);
		
		//draw the level bar
		if (flashBar > 0)
		{
			fillRect(16722208, 0, screenHeight - flashBar, screenWidth, flashBar);
			// Each stripe is drawn only when the bar is tall enough to hold it.
			if (flashBar >= 1)
				fillRect(0, 0, screenHeight - flashBar, screenWidth, 2);

			if (flashBar >= 3)
				fillRect(13369344, 0, screenHeight - flashBar + 1, screenWidth, 2);

			if (flashBar >= 5)
				fillRect(15400982, 0, screenHeight - flashBar + 3, screenWidth, 2);
		}
	
		//draw the level banner
		if (bannerBar > 0)
		{
			int b = (screenHeight - bannerBar) >> 1;
			
			fillRect(16722208, 0, b, screenWidth, bannerBar);
			
			if (bannerBar >= 7)
				fillRect(16734783, 0, b + 5, screenWidth, 2);
			if (bannerBar >= 5)
				fillRect(16741465, 0, b + 3, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, b + 1, screenWidth, 1);
			if (bannerBar >= 1)
				fillRect(0, 0, b, screenWidth, 1);
			if (bannerBar >= 5)
				fillRect(15400982, 0, b + bannerBar - 5, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, b + bannerBar - 3, screenWidth, 2);
			if (bannerBar >= 1)
				fillRect(0, 0, b + bannerBar - 1, screenWidth, 2);

			String[] r = null;
			
			// Text waits until the banner is at least 10 pixels tall.
			if (animX == 0 && bannerBar >= 10)
			{
				if (currentLevel == 9)
					r = splitLines(73);
				else if (currentLevel == 0)
					r = splitLines(78);
				else
					r = new String[] {splitLines(72)[0] + " " + currentLevel};
			}
			if (animX == 2 && bannerBar >= 10)
			{
				drawIcon(0);
				r = splitLines(80);
			}
				
			if (r != null)
			{
				drawIcon(0);
				setTextBounds(0, 0, screenWidth, screenHeight);
				drawLines(r, 0, 0, 0xffffff, 32778);
			}
		}
	}
	
	/**
	 * Horizontal screen offset of a world point, x minus y; depthOffset gives the vertical one, (x
	 * + y) / 2 minus height.
	 */
	private static int diff(int a, int b)
	{
		return a - b;
	}
	
	private static int depthOffset(int tileX, int tileY, int tileZ)
	{
		// Each coordinate is halved separately, so two odd values lose one, e.g. x = 3, y = 5
		// gives 1 + 2 = 3 rather than 4.
		return (tileY >> 1) + (tileX >> 1) - tileZ;
	}
	
	/**
	 * Horizontal origin is the screen centre, shifted by the camera value hudX.
	 */
	private int screenX(int tileX, int tileY)
	{
		return (screenWidth >> 1) + diff(tileX, tileY) - hudX;
	}
	
	/**
	 * Vertical origin sits two thirds down the screen plus 20, shifted by the camera value hudY.
	 */
	private int screenY(int tileX, int tileY, int tileZ)
	{
		return ((screenHeight << 1) / 3 + 20) + depthOffset(tileX, tileY, tileZ) - hudY;
	}
	

	/**
	 * Draws the graphical representation of a single sprite
	 */
	private void drawObject(Sprite sprite)
	{
		switch (sprite.kind)
		{
		case 1:
		case 4:
			drawShadow(sprite, 10);

			if (sprite.state == 4)
			{
				if (sprite.variant == 0)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY), screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 45, 8 + sprite.ticks % 4, dotData);
				
				if (sprite.variant == 1)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 20, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 27, 8 + sprite.ticks % 4, dotData);
				
				if (sprite.variant == 2)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 2, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 48, 8 + sprite.ticks % 4, dotData);
			}
		
			if (sprite.kind == 1 && (sprite.stats[9] & 0x200) != 0)
				drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 5, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 4, 73, dotData);
			else if (sprite.state == 6)
				drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 25, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 19, 72, dotData);

			drawAnimation(sprite);
			return;

		case 2:
			drawAnimation(sprite);

			if (sprite.stats[1] != 0)
			{
				int x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
				int y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + sprite.depth);
				drawSprite(dotSheet, x - 22, y - 47, 48, dotData);
				return;
			}
			break;

		case 3:
		{
			int x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
			int y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + sprite.depth);
			// Frames 56 to 60 advance every 2 ticks and hold at 60 from tick 10 on.
			drawSprite(dotSheet, x - 22, y - 22, 56 + (sprite.ticks >= 10 ? 4 : sprite.ticks >> 1), dotData);
			return;
		}
			
		case 5:
		{
			// Kind 5 sprites keep positions in fixed point with 8 fractional bits, hence the
			// shifts.
			int drawX = screenX(sprite.posX >> 8, sprite.posY >> 8);
			int drawY = screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8);
			
			drawX -= 22;
			drawY -= 22;

			if (sprite.variant != 5 && sprite.variant != 6 && sprite.variant != 7)
				drawShadow(sprite, 6);
			
			switch (sprite.variant)
			{
			   case 0:
			   {
				   //frame follows a parabola over the particle's life
				   int frame = (1600 * sprite.ticks - 20 * (sprite.ticks * sprite.ticks)) / 1600;
				   drawSprite(dotSheet, drawX, drawY, 64 + frame % 4, dotData);
				   return;
			   }
			   case 1:
				   drawSprite(dotSheet, drawX, drawY, 32 + (sprite.ticks >> 1), dotData);
				   return;
			   case 2:
				   drawSprite(dotSheet, drawX, drawY, 40 + sprite.ticks / 3, dotData);
				   return;
			   case 3:
			   case 4:
				   drawSprite(dotSheet, drawX, drawY, sprite.ticks % 4, dotData);
				   return;
			   case 5:
				   drawSprite(dotSheet, drawX, drawY, 16 + (sprite.ticks >> 1), dotData);
				   return;
			   case 6:
				   drawSprite(dotSheet, drawX, drawY, 24 + (sprite.ticks >> 1), dotData);
				   return;
			   case 7:
					graphics.setClip(0, 0, screenWidth, screenHeight);
					setColor(0xffffff);
					graphics.fillRect(screenX(sprite.posX >> 8, sprite.posY >> 8) - 1, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 1, 2, 2);
					return;
			   case 8:
					setTextBounds(screenX(sprite.posX >> 8, sprite.posY >> 8) - 8, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 8, 16, 16);
					drawIcon(0);
					drawText("+1", 0, 0, 0xffffff, 24586);
					return;
			   case 9:
					setTextBounds(screenX(sprite.posX >> 8, sprite.posY >> 8) - 8, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 8, 16, 16);
					drawIcon(0);
					drawText("+5", 0, 0, 0xffffff, 24586);
					return;
			   default:
					return;
			}
		}
		default:
			break;
		}
	}
		
	private void drawShadow(Sprite sprite, int dy)
	{
		int x, y;
		
		if (sprite.kind == 5)
		{
			x = screenX(sprite.posX >> 8, sprite.posY >> 8);
			y = screenY(sprite.posX >> 8, sprite.posY >> 8, 0);
		}
		else
		{
			x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
			y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), 0);
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		setColor(0x000000);
		
		// Ellipse dy wide and dy / 2 high, centred at ground height, e.g. dy = 10 gives 10 by 5.
		graphics.fillArc(x - (dy >> 1), y - (dy >> 2), dy, dy >> 1, 0, 360);
	}
	
	private void drawAnimation(Sprite sprite)
	{
		sprite.animator.x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
		sprite.animator.y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ);
		
		sprite.animator.draw(graphics);
	}
	
	//MISC SPRITE
	
	public static void spawnExplosion(int a, int b)
	{
		Sprite sprite;
		(sprite = new Sprite(3)).setPosition(a, b, -9);
		addSprite(sprite);
	}
	
	private void spawnEnemies(int offsetY, int velY)
	{
		int a;
		
		for (a = 0; a < 3; a++)
		{
			enemies[a] = new Sprite(2);
			
			// The three enemies sit at x = -30, -10 and 10, the middle one 5 units further down.
			enemies[a].setPosition(-(3 * 10) + 20 * a, player.tileY - 20 + offsetY + 5 * (a % 2), 0);
			
			enemies[a].target = player;
			enemies[a].stats[0] = velY;
			enemies[a].velY = velY;
			
			enemies[a].updateTiles();
	
			enemies[a].animator = new Animator(animPool);
			enemies[a].animator.setAnimation(0);
	
			//desynchronize the animations of the group
			for (int b = 0; b < a; b++)
				enemies[a].animator.nextFrame();
		}
	
		//add peers to entities (AI related)
		for (a = 0; a < 3; a++)
		{
			// Each enemy's peers are the other two in index order.
			enemies[a].peers = new Sprite[2];
			
			int b = 0;
			for (int c = 0; c < 3; c++)
				if (c != a)//if this is not a reference to the entity we're affecting
				{
					enemies[a].peers[b] = enemies[c];
					b++;
				}
			
			addSprite(enemies[a]);
		}
	}
	
	private void spawnTurrets()
	{
		int i, j;
		
		// Every cell holding 14 gets its own sprite; powerUp keeps only the last one created.
		for (i = 0; i < 6; i++)
			for (j = 0; j < Sprite.mapRows; j++)
				if (Sprite.mapData[6 * j + i] == 14)
				{
					powerUp = new Sprite(4);

					powerUp.variant = nextRandom(2);
					
					powerUp.animator = new Animator(bulletPool);
		
					powerUp.animator.setAnimation(powerUp.variant == 0 ? 16 : 20);
					
					powerUp.target = player;
					
					// x = i * 16 - 48, the same column placement the map drawing uses.
					powerUp.setPosition(i * 16 - (6 * 16) / 2, j * 16, 0);

					addSprite(powerUp);
				}
		
	}
	
	public static void spawnBurst(int a, int b)
	{
		for (int c = 0; c < 3; c++)
		{
			Sprite sprite;
			(sprite = new Sprite(5)).variant = 0;
			// Three particles: x offsets 0, 5, 0 and heights 1, 1, 6.
			sprite.setPosition(a + 5 * (c % 2), b, 1 + 5 * (c >> 1));
			sprite.timeLimit = 40;
			// These static spawners use instance for random numbers, so instance must be set
			// before they run.
			sprite.velX = instance.nextRandom(2048) - 1024;
			sprite.velY = -instance.nextRandom(1024);
			sprite.velZ = instance.nextRandom(1536);
			addSprite(sprite);
		}
	}
	
	public static void spawnSpark(int a, int b, int c)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = c;
		
		sprite.setPosition(a, b, 1);
		sprite.timeLimit = 12;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 1024;
		addSprite(sprite);
	}
	
	public static void spawnRing(int a, int b)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = 2;
		
		sprite.setPosition(a, b, 1);
		sprite.timeLimit = 22;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		addSprite(sprite);
	}
	
	public static void spawnTrail(Sprite sprite)
	{
		Sprite trail;
		(trail = new Sprite(5)).variant = 4;
		trail.setPosition(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + (sprite.depth >> 1));
		trail.timeLimit = 40;
		trail.velX = sprite.velX;
		trail.velY = sprite.velY;
		
		trail.velZ = 0;
		trail.accelZ = 512;
		addSprite(trail);
	}
	
	public static void spawnPuff(int a, int b, int c, int d)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = d;		
		sprite.setPosition(a, b, c);
		
		sprite.timeLimit = 15;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		sprite.accelZ = 0;
		addSprite(sprite);
	}

	public static void spawnFlash(int a, int b)
	{
		Sprite left;
		(left = new Sprite(5)).variant = 7;
		left.setPosition(a, b, 1);
		left.timeLimit = 10;
		left.velX = -128 - instance.nextRandom(256);
		left.velY = 0;
		left.velZ = 512;
		addSprite(left);

		Sprite right;
		(right = new Sprite(5)).variant = 7;
		right.setPosition(a, b, 1);
		right.timeLimit = 10;
		right.velX = 128 + instance.nextRandom(256);
		right.velY = 0;
		right.velZ = 512;
		addSprite(right);
	}
}
