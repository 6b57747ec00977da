package src;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager {
	int screenWidth; // Dimension of the screen
	int screenHeight;
	MapRenderer collision = null;
	
	// Source sprite data
	String[][] spritePaths = {
		{"/constantine.ad", "/const_split.png"},
		{"/halfbreed.ad", "/hb.sbd"},
		{"/demon.ad", "/demon.png"},
		{"/halfbreed.ad", "/hb.sbd"},
	};
	
	GameScreen game = null;
	
	// Arrays with all sprite positions and related
	byte[][] animData = null;
	/**
	 * Slot layout: animData row 0 is the active flag plus type, where a negative byte means active
	 * (type+128), and row 0 of every array belongs to the player.
	 */
	short[][] spritePos = null;	// Sprite positions
	byte[][] pathData = null; // Pathfinding positions
	short[][] spriteExtra = null;
	
	// Array with collision offsets
	int[][] collisionOffsets = {
		{-4, 4, -8, 8},
		{-4, 4, -8, 8},
		{-8, 8, -12, 12},
		{-4, 4, -8, 8}
	};
	
	// Damage each sprite type deals per hit
	int[] attackDamage = {0, 3, 4, 6};
	
	// Here are all loaded sprite data and images
	Image[][] spriteImages = new Image[5][];
	Image reactionImage = null;
	
	// Data to help draw each sprite
	int[] wobbleOffsets = {
		0, -2, -3, -2, 0, 2, 3, 2	
	};
	int frameCounter;
	byte[][][] animFrames = 	new byte[4][][];
	byte[][][][] frameRegions = new byte[4][][][];
	int cameraX, cameraY;
	int[] rowCounts = new int[3];
	int[] visibleBlocks = new int[6];
	Graphics graphics = null;
	
	// Helpers to gather sprites
	int[] tempSlots = null;
	int[][] rowSprites = null;
	
	// Temp variable to ease getting sprites closer to the player
	int searchIndex;
	
	// Boss data
	int bossMode;
	int bossCharges;
	
	// Variables for alerted sprites
	int heldSpriteIndex = -1;
	int bossSprite = -1;
	int lastSprite = -1;
	
	int[] hitCounters = null;
		
	SpriteManager(GameScreen g, int sw, int sh, MapRenderer m) {
		game = g;
		screenWidth = sw;
		screenHeight = sh;
		collision = m;
	}	
	
	/**
	 * Takes the first free slot (a non-negative animData[i][0]) and writes into it, so it does
	 * nothing when every slot is taken. Types 10, 20 and 15 set animData[i][10] and then spawn as
	 * type 1.
	 */
	void spawnSprite(int type, int hits, int speed, int x, int y, int direction, byte[] route) {
		// Iterate over all currently stored sprites to find a free slot		
		for (int i = 0; i < animData.length; i++) {
			if (animData[i][0] < 0) continue;
			
			if (type == 10) {
				animData[i][10] = 15;
				type = 1;
			}			
			if (type == 20) {
				animData[i][10] = -16;
				type = 1;
			}
			if (type == 15) {
				heldSpriteIndex = i;
				animData[i][10] = 15;
				type = 1;
			}
			
			// Prepare boss data
			if (type == 3) {
				bossSprite = i;
				lastSprite = i;
				bossMode = 0;
				bossCharges = 0;
				
				// The boss always appears as alerted
				animData[i][10] = 15;
			}
			
			// Initialize that sprite data
			animData[i][1] = (byte)direction;
			// Adding 128 pushes the stored byte negative, so type 1 is stored as -127, and the low
			// 7 bits give back the type.
			animData[i][0] = (byte)(type + 128);
			animData[i][6] = (byte)hits;
			animData[i][7] = (byte)speed;
			
			spritePos[i][0] = (short)x;
			spritePos[i][1] = (short)y;						
			
			// The route is copied in triples of (tile x, tile y, pause), and aimAtRoutePoint aims the
			// sprite at the first triple.
			if (route != null) {
				pathData[i] = new byte[route.length];
				System.arraycopy(route, 0, pathData[i], 0, route.length);
				aimAtRoutePoint(i, true, true);
			}
			
			computeLayer(i);
			
			// Break out of this loop
			i = animData.length;
		}
	}
	
	void clearSprite(int ref) {
		animData[ref][0] = 0;
	}
	
	void allocateSprites(int maxSprites) {
		System.out.println("Setting up SpriteManager to handle max " + maxSprites + " sprites");
		
		animData = new byte[maxSprites][11];
		spritePos = new short[maxSprites][2];
		pathData = new byte[maxSprites][];
		spriteExtra = new short[maxSprites][8];
		hitCounters = new int[maxSprites];
		
		tempSlots = new int[maxSprites];
		rowSprites = new int[3][maxSprites];
		
		if (reactionImage == null)
			try {
				reactionImage = Image.createImage("/reactions.png");
			} catch (Exception e) {
				System.out.println("Error Loading!");
			}
		
		System.gc();		
	}
	
	/**
	 * Starts at 1, so slot 0 keeps its data across resets.
	 */
	void resetSprites() {		
		for (int i = 1; i < animData.length; i++) {
			for (int j = 0; j < 11; j++)
				animData[i][j] = 0;
			for (int j = 0; j < 2; j++)
				spritePos[i][j] = 0;
			for (int j = 0; j < 8; j++)
				spriteExtra[i][j] = 0;
			pathData[i] = null;
		}
		
		// Clear special behaviors
		heldSpriteIndex = -1;
		bossSprite = -1;
		lastSprite = -1;

		System.out.println("Sprite manager resetted");
	}
	
	void clearImages() {
		for (int i = 0; i < spriteImages.length; i++) {
			spriteImages[i] = null;
		}
	}
	
	void loadSpriteData(int index) {
		System.out.println("Loading sprite data for sprite type: " + index);
		
		try {
			// Data
			InputStream adStream = getClass().getResourceAsStream(spritePaths[index][0]);			
			
			// Retrieve all animations and their frames
			int totalAnims = adStream.read();
			System.out.println("Loading the " + totalAnims + " animation(s)...");
			
			animFrames[index] = new byte[totalAnims][];
			
			for (int i = 0; i < totalAnims; i++) {
				int animDimX = adStream.read();
				int animDimY = adStream.read();
				int animSize = adStream.read();
				// Each animation is stored as [dimX, dimY, size] followed by dimX*dimY region
				// indices. For example, dimX 4 and dimY 2 give 11 bytes.
				animFrames[index][i] = new byte[animDimX*animDimY + 3];
				animFrames[index][i][0] = (byte)animDimX;
				animFrames[index][i][1] = (byte)animDimY;
				animFrames[index][i][2] = (byte)animSize;
				for (int j = 3; j < animDimX*animDimY+3; j++)
					animFrames[index][i][j] = (byte)adStream.read();
			}
				
			// Retrieve the sprite regions data
			int totalRegions = adStream.read();
			System.out.println("Loading regions for " + totalRegions + " image(s)");
			frameRegions[index] = new byte[totalRegions][][];
			
			for (int i = 0; i < totalRegions; i++) {
				int regionLength = adStream.read();
				System.out.println("Loading " + regionLength + " region(s)");
				// Each region is 6 bytes: source x, source y, width, height, anchor x, anchor y
				// (see drawSprite).
				frameRegions[index][i] = new byte[regionLength][6];
					
				for (int j = 0; j < regionLength; j++) {
					for (int k = 0; k < 6; k++)
						frameRegions[index][i][j][k] = (byte)adStream.read();
				}
			}
			adStream.close();
				
			// Retrieve the sprite image
			System.out.println("Loading " + (spritePaths[index].length-1) + " image(s)");
			spriteImages[index] = new Image[spritePaths[index].length-1];
			// Types 1 and 3 take their image from the packed file through the game screen, not
			// from the second path entry.
			if (index == 1 || index  == 3) {
				if (index == 1)
					spriteImages[1][0] = game.loadPackImage("/hb.sbd", 0, 0, true);
				if (index == 3)
					spriteImages[3][0] = game.loadPackImage("/hb.sbd", 0, 1, true);
			} else {
				for (int i = 1; i < spritePaths[index].length; i++) {
					spriteImages[index][i-1] = Image.createImage(spritePaths[index][i]);
				}
			}
		} catch (Exception e) {
			System.out.println("Error Loading!");
		}
	}	
	
	void computeLayer(int ref) {
		// The layer is the 192-pixel chunk index in row-major order. For example, with chunkCols
		// 5, position (400, 200) gives 1*5+2 = 7.
		animData[ref][2] = (byte)(spritePos[ref][1]/192*collision.chunkCols + spritePos[ref][0]/192);
	}
	
	///////////
	// Logic //
	///////////
	void beginFrame(Graphics g, GameScreen gs) {
		// Camera and page indices are copied under the screen lock so that one frame sees a
		// consistent set.
		synchronized (gs) {
			cameraX = gs.cameraX;
			cameraY = gs.cameraY;
			for (int i = 0; i < 6; i++)
				visibleBlocks[i] = gs.visibleBlocks[i];
		}
		graphics = g;
		frameCounter++;
	} 	
	
	/**
	 * For each pair of page indices (0/1, 2/3, 4/5), collects the active sprites in either chunk
	 * and selection-sorts them by Y into rowSprites[pair], so the lower ones draw on top.
	 */
	void gatherSpritesByLayer() {
		// Index of the sprite with the lowest Y position
		int minIndex = 0;
				
		// Arrange layers by Y position and layer number
		for (int i = 0; i < 6; i+=2) {
			// When a pair's first index is negative, that layer's count keeps its previous value.
			if (visibleBlocks[i] >= 0) {
				int sortIndex = 0;
				short minVal = Short.MAX_VALUE;
				for (int j = 0; j < animData.length; j++) {
					if (animData[j][0] < 0 && (animData[j][2] == visibleBlocks[i] ||
							(visibleBlocks[i+1] >= 0 && animData[j][2] == visibleBlocks[i+1]))) {
						tempSlots[sortIndex] = j;
						sortIndex++;
					}
				}
		
				for (int j = 0; j < sortIndex; j++) {
					minVal = Short.MAX_VALUE;
					for (int k = 0; k < sortIndex; k++) {
						if (tempSlots[k] < 0) continue;
		
						if (spritePos[tempSlots[k]][1] < minVal) {
							minVal = spritePos[tempSlots[k]][1];
							minIndex = k;
						}
					}								
					// Finally move it to sorted slots
					rowSprites[i >> 1][j] = tempSlots[minIndex];					
					// Marking an entry -1 removes it from later passes. minIndex keeps its last
					// value when no entry is left.
					tempSlots[minIndex] = -1;					
				}
				
				rowCounts[i >> 1] = sortIndex;
			}				
		}
	}	

	/**
	 * With allTests, only the facing direction is tested: it returns false if blocked, after
	 * nudging 4 px back. Without it, direction -1 falls through all four cases and pushes the
	 * sprite out of every blocked side.
	 */
	public boolean tryMove(int spriteId, boolean allTests) {		
		// Retrieve the direction where we're facing
		byte direction = -1;
		int spriteType = animData[spriteId][0]&127;
		if (allTests) direction = animData[spriteId][1];
		switch (direction) {
			case -1:
			case 0:
				// Offsets per type are {up, down, left, right} probe distances from the sprite
				// origin.
				if (collision.isBlocked(spritePos[spriteId][0], spritePos[spriteId][1] + collisionOffsets[spriteType][0])) {
					spritePos[spriteId][1]+=4;
					if (allTests) return false;
				}
				if (allTests) return true;
			case 1:
				if (collision.isBlocked(spritePos[spriteId][0], spritePos[spriteId][1] + collisionOffsets[spriteType][1])) {
					spritePos[spriteId][1]-=4;
					if (allTests) return false;
				}
				if (allTests) return true;
			case 2:
				if (collision.isBlocked(spritePos[spriteId][0] + collisionOffsets[spriteType][2], spritePos[spriteId][1])) {					
					spritePos[spriteId][0]+=4;
					if (allTests) return false;					
				}
				if (allTests) return true;
			case 3:
				if (collision.isBlocked(spritePos[spriteId][0] + collisionOffsets[spriteType][3], spritePos[spriteId][1])) {
					spritePos[spriteId][0]-=4;
					if (allTests) return false;
				}
				if (allTests) return true;
		}
				
		return true;
	}	
	
	/**
	 * Steps 16 px from (x1,y1) towards (x0,y0) along the major axis, with a scaled minor step, and
	 * fails on the first wall: isWallAt matches the solid tiles below the lava range, so lava
	 * does not block the line. The final partial step is not tested.
	 */
	public boolean hasClearLine(int x0, int y0, int x1, int y1) {
		// Check if the path is clear				
		int diffX = (x0-x1);
		int diffY = (y0-y1);
		
		int stepY;
		int fullSteps;
		int stepX;
		
		if (diffY == 0) {
			if (diffX > 0)
				stepX = 16;
			else
				stepX = -16;
			
			stepY = 0;
			fullSteps = Math.abs(diffX)>>4;			
		} else
		if (diffX == 0) {
			if (diffY > 0)
				stepY = 16;
			else
				stepY = -16;
			
			stepX = 0;
			fullSteps = (Math.abs(diffY)>>4);	
		} else
		if (Math.abs(diffX) > Math.abs(diffY)) {			
			if (diffX > 0)
				stepX = 16;
			else
				stepX = -16;
			
			// For example, diffX 64 and diffY 32 give stepY 512/64 = 8 over 4 steps.
			stepY = (diffY<<4)/Math.abs(diffX);
			fullSteps = Math.abs(diffX)>>4;
		} else {//Do vertical correction!
			if (diffY > 0)
				stepY = 16;
			else
				stepY = -16;
			
			stepX = (diffX<<4)/Math.abs(diffY);
			fullSteps = (Math.abs(diffY)>>4);
		}
		
		// Walk from the second point towards the first one
		for (int i = 0; i < fullSteps; i++) {
			x1+=stepX;
			y1+=stepY;			
			
			if (collision.isWallAt(x1, y1)) {
				return false;
			}
		}
		
		return true;
	}
	
	public void aimAtRoutePoint(int spriteId, boolean setNext, boolean init) {
		if (init) spriteExtra[spriteId][2] = 0;
		// Tile coordinates become pixel centres: tile*16+8.
		spriteExtra[spriteId][3] = (short)((pathData[spriteId][spriteExtra[spriteId][2]*3]<<4)+8);
		spriteExtra[spriteId][4] = (short)((pathData[spriteId][spriteExtra[spriteId][2]*3+1]<<4)+8);	
		
		// Bit 15 (route) makes the short negative, which updateBehavior tests as "follows a
		// route". Bit 0 is active.
		spriteExtra[spriteId][1] |= 0x8001; // Set the active and route flags
	}	
	
	public void applyDamage(int spriteId, int inflictDmg) {
		int[] damageRegions = {2, 1, 4, 3}; // Each direction source receives damage on one of it's regions
		
		// The boss takes damage only in mode 2.
		if (spriteId == bossSprite && bossMode != 2) return;
		
		// Reset move timer to follow the attacker
		hitCounters[spriteId] = -1;
		
		// Verify if the sprite is not already dying
		if (animData[spriteId][8] == 0) {
			// Process damage and check if the sprite is dead
			animData[spriteId][6] -= inflictDmg;
			if (animData[spriteId][6] < 0) animData[spriteId][6] = 0;
			
			// Set the sprite as alerted
			setAlerted(spriteId, true);
					
			if (animData[spriteId][6] <= 0) {
				setAnimation(spriteId, 16 + animData[spriteId][1], true); // Select death animation
				// The region index comes from the player's direction (row 0), which encodes the
				// push direction in the tens digit.
				animData[spriteId][8] = (byte)(40 + damageRegions[animData[0][1]]*10); // Timing and direction to die
			} else {
				// Set our sprite damage zone
				animData[spriteId][8] = (byte)(damageRegions[animData[0][1]]*10-3);
			}
		}
	}

	public void killSprite(int spriteId) {
		// A sprite already in its end-of-death countdown (>=95) is left alone. 90 starts the
		// pushed-back death state.
		if (animData[spriteId][8] < 95) {
			setAnimation(spriteId, 16 + animData[spriteId][1], true); // Select death animation
			animData[spriteId][8] = (byte)90; // Timing and direction to die
			animData[spriteId][6] = -1;
		}	
	}
	
	public void resetAnimations() {
		for (int i = 1; i < animData.length; i++) {
			if (animData[i][0] >= 0) continue;
			
			if (spriteExtra[i][5] > 0) {
				spriteExtra[i][5] = 0;
				setHitTimer(i, 20);
				
				if (pathData[i] != null)
					aimAtRoutePoint(i, true, false);
			}
		}
	}	
	
	public void setAlerted(int spriteId, boolean isAlerted) {
		// The boss is always alerted
		if (spriteId == bossSprite || spriteId == lastSprite) return;
		
		if (animData[spriteId][0] >= 0) return;
		
		if (isAlerted) {
			if (spriteExtra[spriteId][5] == 0) {				
				// Show the exclamation and walk faster
				animData[spriteId][9] = 0; // Also reset pause timer
				spriteExtra[spriteId][5] = 10; // This value is adjusted later in rendering
				
				// When this sprite had low-nibble special flags, alerting it clears the low nibble
				// on every other sprite.
				if ((animData[spriteId][10]&0xF) > 0) {
					for (int i = 1; i < animData.length; i++) {
						animData[i][10] &= 0xF0;
					}
				}
			}
		} else {			
			spriteExtra[spriteId][5] = 0;
		}
	}
	
	public void moveTowards(int spriteId, int x, int y) {
		spriteExtra[spriteId][3] = (short)x;
		spriteExtra[spriteId][4] = (short)y;
		// Clears the route bit and sets active, so the sprite walks once to (x,y) and stops.
		spriteExtra[spriteId][1] = (short)((spriteExtra[spriteId][1]&0x7FFF)|1);
	}
	
	public void beginSearch() {
		searchIndex = 0;
	}
	
	/**
	 * Call beginSearch first. Each call resumes after the last hit and skips slot 0. The bounds
	 * are strict.
	 */
	public int findNext(int x, int y, int areaW, int areaH) {		
		searchIndex++;
		while (searchIndex < animData.length) {
			if (animData[searchIndex][0] < 0) {
				if (spritePos[searchIndex][0] > x && spritePos[searchIndex][0] < x + areaW &&
						spritePos[searchIndex][1] > y && spritePos[searchIndex][1] < y + areaH) {
					// Quit here
					return searchIndex;
				}
			}
			
			searchIndex++;
		}
		
		return -1;
	}
	
	public void toggleFlag(int spriteId) {
		// Bit 64 picks which axis updateWalk tries first.
		if ((spriteExtra[spriteId][1]&64) > 0)
			spriteExtra[spriteId][1] = (short)(spriteExtra[spriteId][1]&0xFFBF);
		else
			spriteExtra[spriteId][1] = (short)(spriteExtra[spriteId][1]|64);
	}

	public int getAttackDamage(int spriteId) {
		return attackDamage[animData[spriteId][0]&127];
	}
	
	public int getDirectionToPlayer(int spriteId) {
		if (spriteExtra[spriteId][5] == 0) return -1;
		
		if (Math.abs(spritePos[spriteId][0] - spritePos[0][0]) <= 20 &&
				Math.abs(spritePos[spriteId][1] - spritePos[0][1]) <= 20) {
			
			// The dominant axis decides the direction: 0 up, 1 down, 2 left, 3 right, matching
			// animData[][1].
			if (Math.abs(spritePos[spriteId][0] - spritePos[0][0]) < Math.abs(spritePos[spriteId][1] - spritePos[0][1])) {// Up or down
				return spritePos[spriteId][1] - spritePos[0][1] > 0? 0:1;
			} else {// Left or right
				return spritePos[spriteId][0] - spritePos[0][0] > 0? 2:3;
			}
		}
		
		return -1;
	}
	
	public boolean canAttack(int spriteId) {
		// Check various conditions
		final int ATTACK_DISTANCE = 128;
		
		// Sprites that are already showing their alert reaction do not attack.
		if (spriteExtra[spriteId][5] > 0) return false;
		
		if ((animData[spriteId][10]&0xF) > 0) return false;
		
		// The player must be in front, within 128 px along the facing axis and 128 px sideways.
		switch (animData[spriteId][1]) {
		case 0:
			if (spritePos[spriteId][1] < spritePos[0][1]) return false;
			
			if (spritePos[spriteId][1] - spritePos[0][1] > ATTACK_DISTANCE) return false;
			
			if (Math.abs(spritePos[spriteId][0] - spritePos[0][0]) > ATTACK_DISTANCE) return false;
			
			break;
		case 1:
			if (spritePos[spriteId][1] > spritePos[0][1]) return false;
			
			if (spritePos[0][1] - spritePos[spriteId][1] > ATTACK_DISTANCE) return false;
			
			if (Math.abs(spritePos[spriteId][0] - spritePos[0][0]) > ATTACK_DISTANCE) return false;
			
			break;
		case 2:
			if (spritePos[spriteId][0] < spritePos[0][0]) return false;
			
			if (spritePos[spriteId][0] - spritePos[0][0] > ATTACK_DISTANCE) return false;
			
			if (Math.abs(spritePos[spriteId][1] - spritePos[0][1]) > ATTACK_DISTANCE) return false;
			
			break;
		case 3:
			if (spritePos[spriteId][0] > spritePos[0][0]) return false;
			
			if (spritePos[0][0] - spritePos[spriteId][0] > ATTACK_DISTANCE) return false;
			
			if (Math.abs(spritePos[spriteId][1] - spritePos[0][1]) > ATTACK_DISTANCE) return false;
			
			break;
		}
		
		// Remains to return true if has clear path
		if (hasClearLine(spritePos[0][0], spritePos[0][1], spritePos[spriteId][0], spritePos[spriteId][1])) {
			setAlerted(spriteId, true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true while the sprite still has a move pending. Bit 5 of the flags marks a
	 * blocked-direction swap already made, so a second block advances the route instead.
	 */
	public boolean updateBehavior(int spriteId) {
		int repeats = 0;		

		// Verify if we're active first
		if ((spriteExtra[spriteId][1]&1)==0) {
			return false;
		}
		
		// Check pause timer
		if ((animData[spriteId][9]&0xFF) > 0) {
			// Masked as unsigned, so pause bytes read from the route can run up to 255 frames.
			animData[spriteId][9] = (byte)((animData[spriteId][9]&0xFF)-1);
			return false;
		}
		
		// Make the boss stay still if in cinematic mode			
		if (spriteId == bossSprite && bossMode == 0) {
			return false;
		}
		
		// In mode 1 the boss moves only while charges last.
		if (spriteId == bossSprite && bossMode == 1) {
			bossCharges--;
			if (bossCharges < 0) {
				return false;
			}
		}
				
		switch (updateWalk(spriteId)) {
		case 0:
			spriteExtra[spriteId][1] &= 0xFFDF; // Clean arrived flag
			break;
		case 1:// Normal move
			if (spriteExtra[spriteId][1] < 0) {
				// The waypoint index wraps, so routes loop.
				spriteExtra[spriteId][2] = (byte)((spriteExtra[spriteId][2] + 1)%(pathData[spriteId].length/3));
				aimAtRoutePoint(spriteId, true, false);
										
				// Also update pause timer
				animData[spriteId][9] = pathData[spriteId][spriteExtra[spriteId][2]*3+2];
			} else {
				// Clean our move bytes
				spriteExtra[spriteId][1] &= 0xFFFE;	
			}
			break;				
		case 2:// Cannot go up
		case 3:// Cannot go down
		case 4:// Cannot go left
		case 5:// Cannot go right
			if ((spriteExtra[spriteId][1]&0x20) == 0) {
				toggleFlag(spriteId);
	
				spriteExtra[spriteId][1] |= 0x20;
				
				// Clean our move bytes
				spriteExtra[spriteId][1] &= 0xFFFE;
			} else {
				if (spriteExtra[spriteId][1] < 0) {//Move towards the final destination
					spriteExtra[spriteId][2] = (byte)((spriteExtra[spriteId][2] + 1)%(pathData[spriteId].length/3));
					aimAtRoutePoint(spriteId, true, false);
				} else {// Means we already moved
					// Clean our move bytes
					spriteExtra[spriteId][1] &= 0xFFFE;	
				}
			}
		}
		
		return (spriteExtra[spriteId][1]&1) > 0; 
	}
	
	public int updateState(int spriteId) {
		// Verify death animation, move the sprite along
		if ((animData[spriteId][8]&0xFF) > 90) {
			animData[spriteId][8]--;
			if ((animData[spriteId][8]&0xFF) < 95) {
				System.out.println("Sprite [" + spriteId + "] Killed!");
				
				// Clean the sprite
				game.enemyTotal--;
				for (int i = 0; i < 11; i++)
					animData[spriteId][i] = 0;
				for (int i = 0; i < 8; i++)
					spriteExtra[spriteId][i] = 0;
				pathData[spriteId] = null;
				
				// Check for remaining enemies
				for (int i = 1; i < animData.length; i++) {
					if (animData[i][0] < 0) {
						return 4;
					}
				}
				
				// No enemies left
				return 5;
			} else {
				return 3;
			}
		}
		
		// Check for damage animation to apply
		if (animData[spriteId][8] > 0) {
			int moveValue = 0;
			byte dirBackup = animData[spriteId][1];

			animData[spriteId][8]--; // Move sprite!
			
			// Slightly move the sprite in an X direction.. totally dirty, but whatever!
			if (animData[spriteId][8]/10 < 4) {
				moveValue = 4;
			} else {
				if (animData[spriteId][8]%10 == 4) {
					// -128 is byte 128 when unsigned, so the death countdown branch takes over on
					// the next tick.
					animData[spriteId][8] = -128;
					return 3;
				}
				else
					moveValue = 6;
			}
			
			// Clean the move
			if (!(animData[spriteId][8] >= 85 && animData[spriteId][8] < 90)) { // Verify if we're not resetting
				if (animData[spriteId][8]/10%4 < 2) {
					moveY(spriteId, animData[spriteId][8]/10%4 == 0? moveValue:-moveValue, true);
				} else {
					moveX(spriteId, animData[spriteId][8]/10%4 == 2? moveValue:-moveValue, true);
				}
			}
			
			// Reset frame for the move
			if (animData[spriteId][8]%10 == 4) {
				animData[spriteId][8] = 0;
			}			
			
			// The move helpers overwrite the facing, so it is put back to keep the sprite facing
			// its attacker.
			animData[spriteId][1] = dirBackup; // Restore direction backup
			
			return moveValue == 4? 1:2;
		}
		
		// Sprite is still alive and kicking..
		tryMove(spriteId, false);
		
		// No updates
		return 0;
	}
	////////////////
	// PATHFINDER //
	////////////////
	
	// Walk automatically towards a location specified in extra bytes (index 3 and 4)
	public int updateWalk(int spriteId) {
		// Returns 1 when already within 4 px of the target, 0 after a step, and 2 to 5 when
		// blocked up, down, left or right.
		int result = 1;
		
		// Set some kind of 4-5 pixels limit to avoid moving the player to affect layers and much more.
		short targetX = spriteExtra[spriteId][3];
		short targetY = spriteExtra[spriteId][4];
		
		if ((spriteExtra[spriteId][1]&0x40) > 0 && Math.abs(spritePos[spriteId][0] - targetX) > 4) {
			if (spritePos[spriteId][0] - targetX > 0) {
				animData[spriteId][1] = 2;
				if (!moveX(spriteId, -animData[spriteId][7], true))
					return 4;
				
				computeLayer(spriteId);
			} else {
				animData[spriteId][1] = 3;
				if (!moveX(spriteId, animData[spriteId][7], true))
					return 5;
				
				computeLayer(spriteId);
			}
			
			result = 0;				
		} else
		if (Math.abs(spritePos[spriteId][1] - targetY) > 4) {
			if (spritePos[spriteId][1] - targetY > 0) {
				animData[spriteId][1] = 0;
				if (!moveY(spriteId, -animData[spriteId][7], true))
					return 2;
				
				computeLayer(spriteId);
			} else {
				animData[spriteId][1] = 1;
				if (!moveY(spriteId, animData[spriteId][7], true))
					return 3;
				
				computeLayer(spriteId);
			}
			
			result = 0;				
		} else 
		if ((spriteExtra[spriteId][1]&0x40) == 0 && Math.abs(spritePos[spriteId][0] - targetX) > 4) {
			if (spritePos[spriteId][0] - targetX > 0) {
				animData[spriteId][1] = 2;
				if (!moveX(spriteId, -animData[spriteId][7], true))
					return 4;
				
				computeLayer(spriteId);
			} else {
				animData[spriteId][1] = 3;
				if (!moveX(spriteId, animData[spriteId][7], true))
					return 5;
				
				computeLayer(spriteId);
			}
			
			result = 0;				
		}		
		
		return result;
	}	
	
	////////////////
	// Movement   //
	////////////////
	public boolean moveX(int spriteId, int moveX, boolean checkCollision) {
		short oldX = spritePos[spriteId][0];
		
		// Alter the sprite direction if requested
		if (checkCollision)
			animData[spriteId][1] = moveX < 0?(byte)2:(byte)3;
		
		spritePos[spriteId][0] += moveX;
		// The move is undone when the probe in the new facing is blocked.
		if (!tryMove(spriteId, true)) {
			spritePos[spriteId][0] = oldX;			
			return false;		
		}			
			
		return true;
	}
	
	public boolean moveY(int spriteId, int moveY, boolean checkCollision) {
		short oldY = spritePos[spriteId][1];
		
		// Alter the sprite direction if requested
		if (checkCollision)
			animData[spriteId][1] = moveY < 0?(byte)0:(byte)1;
		
		spritePos[spriteId][1] += moveY;
		if (!tryMove(spriteId, true)) {
			spritePos[spriteId][1] = oldY;			
			return false;		
		}		
			
		return true;		
	}
	
	////////////////
	// Animations //
	////////////////
	
	// Changes the current sprite animation
	boolean setAnimation(int spriteId, int animId, boolean force) {
		int type = animData[spriteId][0]&127;
		
		if (!force && animData[spriteId][5] > 0) return false;		
		
		animData[spriteId][3] = (byte)animId;
		animData[spriteId][4] = 0;
		// Enable animation flag
		animData[spriteId][5] = 1;
		return true;
	}

	public void setHitTimer(int spriteId, int timer) {
		spriteExtra[spriteId][6] = (short)timer;
	}
	
	public boolean tickHitTimer(int spriteId) {
		if (spriteExtra[spriteId][6] > 0) {
			spriteExtra[spriteId][6]--;
			return true;
		}
		return false;
	}
	
	/////////////////
	// Rendering   //
	/////////////////
	public void drawSprite(int spriteId) {
		// Start actual drawing
		int type = animData[spriteId][0]&127;
		// The frame cursor in animData[][4] advances by the regions drawn per frame until it
		// reaches the end of the list.
		byte regionsPerFrame = animFrames[type][animData[spriteId][3]][1];
		
		int imageIndex = animFrames[type][animData[spriteId][3]][2]-1;
		
		// Sprites with high-nibble flags are advanced but never drawn. Slot 0 is skipped on even
		// frames and drawn otherwise.
		if ((animData[spriteId][10]&0xF0) != 0) {
			if (spriteId == 0 && (frameCounter & 0x1) == 0) {
				if (spriteId == 0) return;
				
				if (animData[spriteId][4] + regionsPerFrame == animFrames[type][animData[spriteId][3]].length-3) {// Verify the animation limits
					animData[spriteId][5] = 0;// Clear flag
				} else
					animData[spriteId][4] += regionsPerFrame;  
				
				return;
			}
			if (spriteId != 0) {
				if (animData[spriteId][4] + regionsPerFrame == animFrames[type][animData[spriteId][3]].length-3) {// Verify the animation limits
					animData[spriteId][5] = 0;// Clear flag
				} else
					animData[spriteId][4] += regionsPerFrame;  
				
				return;
			}
		}
		
		for (int i = 0; i < regionsPerFrame; i++) {
			int posInRegions = animFrames[type][animData[spriteId][3]][animData[spriteId][4]+3+i];
			
			int posX = spritePos[spriteId][0] - frameRegions[type][imageIndex][posInRegions][4] - cameraX;
			int posY = spritePos[spriteId][1] - frameRegions[type][imageIndex][posInRegions][5]- cameraY;
			
			// Clips to the region'regionsPerFrame size at its on-screen spot, then shifts the sheet so that the
			// region lands inside the clip.
			graphics.setClip(posX, posY, frameRegions[type][imageIndex][posInRegions][2], frameRegions[type][imageIndex][posInRegions][3]);
			
			// Adjust to clip
			posX -= frameRegions[type][imageIndex][posInRegions][0]&0xFF;
			posY -= frameRegions[type][imageIndex][posInRegions][1]&0xFF;
			
			graphics.clipRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(spriteImages[type][imageIndex], posX, posY, 0);			
		}
		
		//Next animation byte value
		if (animData[spriteId][4] + regionsPerFrame == animFrames[type][animData[spriteId][3]].length-3) {// Verify the animation limits
			animData[spriteId][5] = 0;// Clear flag
		} else
			animData[spriteId][4] += regionsPerFrame;  
		
		// Show reaction...
		if (spriteExtra[spriteId][5] > 1 && spriteExtra[spriteId][5] < 50) {
			int posX = spritePos[spriteId][0] - cameraX;
			int posY = spritePos[spriteId][1] - cameraY - 58 -wobbleOffsets[frameCounter&7];
			
			graphics.setClip(posX, posY, 5, 12);
			graphics.drawImage(reactionImage , posX, posY, 0);
			spriteExtra[spriteId][5]--;
		} else
		if (spriteExtra[spriteId][6] > 10 && spriteId != heldSpriteIndex) {
			int posX = spritePos[spriteId][0] - cameraX;
			int posY = spritePos[spriteId][1] - cameraY - 58 -wobbleOffsets[frameCounter&7];
			
			graphics.setClip(posX, posY, 6, 12);
			graphics.drawImage(reactionImage , posX-5, posY, 0);
		}
		
		if (spriteExtra[spriteId][5] >= 50) {
			int posX = spritePos[spriteId][0] - cameraX;
			int posY = spritePos[spriteId][1] - cameraY - 58 -wobbleOffsets[frameCounter&7];
			
			graphics.setClip(posX, posY, 5+(spriteExtra[spriteId][5]==60?1:0), 12);
			if (spriteExtra[spriteId][5] == 60)
				graphics.drawImage(reactionImage , posX-5, posY-12, 0);
			else
				graphics.drawImage(reactionImage , posX, posY-12, 0);			
		}
	}	
}
