/*
 * Runs the whole game on one full-screen canvas: a thread started by startGame repaints and then
 * updates about ten times a second, and both paint and updateState switch on screenState between
 * the splash, the menu and the level. Key events only store the last key in keyCode; each update
 * method reads it and usually clears it, so most presses act once. A screen change follows one
 * order: clearResources frees what the old state loaded, screenState is switched, then
 * loadResources reads the new state's images from plain PNGs and packed resource files. In a
 * level, MapRenderer and SpriteManager hold the world, while stepScript interprets byte scripts
 * whose operations come from an ops pack and are started by map triggers, and the objective number
 * decides which triggers fire. Progress is kept as one ten-byte record in a record store.
 */
package src;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Canvas size as read when the object is built; the field initialisers below, including the
	 * two helpers created further down, use these values, so their textual order must stay.
	 */
	int screenWidth=getWidth();
	int screenHeight=getHeight();
	int viewWidth=screenWidth;
	/**
	 * Height of the play area: the bottom 21 pixels hold the status bar that drawGame draws at
	 * screenHeight-21.
	 */
	int playHeight=screenHeight-21;
	/**
	 * Shared by all random effects; several callers take nextInt()%n, which is negative about half
	 * the time, and their tests rely on that sign (lightning flashes, portrait blinks, rain start
	 * heights).
	 */
	static Random random=new Random();
	boolean quickStart=false;
	/**
	 * System font set before drawString calls; the bitmap glyphs drawn by drawText do not use it.
	 */
	static Font hudFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	static final int TOPLEFT=Graphics.TOP|Graphics.LEFT;
	
	// State
	boolean running;
	static final int SPLASH=10;
	static final int MENU=11;
	static final int LEVEL=20;
	/**
	 * One of SPLASH, MENU or LEVEL; paint and updateState switch on it, and clearResources and
	 * loadResources act on whichever value it holds when they are called.
	 */
	int screenState;
	boolean soundOn=true;
	/**
	 * Last key pressed, 0 when none; key events write it on the platform's event thread while the
	 * game thread reads and clears it.
	 */
	int keyCode;
	int prevKey=-1;
	
	// Splash
	Image[] fontImages={null,null};
	boolean fontLoaded=false;
	/**
	 * Per glyph: source x in the font strip and glyph width, 80 entries read on the first drawText
	 * call. Of fontImages above, font number 0 draws from index 0 and every other font number from
	 * index 1.
	 */
	byte[][] fontSpec;
	/**
	 * Advances by 8 per update; drawIntro picks one of three splash pages from it and updateIntro
	 * leaves the splash once it passes 985.
	 */
	int introTimer=0;
	Image smokeImage=null;
	Image[] introImages={null,null,null,null,null,null};
	
	// Menu
	int frameCounter;
	/**
	 * Frames left in a lightning flash on the menu; it is decremented both in drawMenu and in
	 * updateMenu.
	 */
	int flashTimer;
	int menuSelection;
	/**
	 * 0 shows the main menu; any DIALOG constant shows that overlay instead and routes keys to
	 * updateMenuDialog.
	 */
	int dialogState;
	static final int DIALOGMESSAGE=1;
	static final int DIALOGCONFIRM=2;
	static final int DIALOGINFO=3;
	static final int DIALOGCREDITS=4;
	static final int DIALOGQUIT=5;
	static final int DIALOGLEVELSELECT=6;
	static final int DIALOGGAMEOVER=7;
	static final int DIALOGWINOVER=8;
	static final int DIALOGFINALCREDITS=9;
	/**
	 * Indexed by menuSelection; entries 2 and 3 name the current sound state, so menu navigation
	 * skips whichever one does not apply.
	 */
	static final String[] menuLabels=new String[]{"NEW GAME","CONTINUE","SOUND ON","SOUND OFF","ARENA MODE","HELP","ABOUT", "EXIT"};
	/**
	 * Resource name prefix per gameMode, 0 for the story and 1 for the arena; map, text and ops
	 * packs are all looked up under it.
	 */
	static final String[] levelPrefixes=new String[]{"/project1", "/arena"};
	int gameMode=0;
	
	Image menuArrow=null;
	Image menuBgB=null;
	Image menuBgA=null;
	Image menuTitle=null;
	
	/* Rain */
	private int[][] rainLines;
	/**
	 * Rain streaks are kept as 25 x,y pairs, built on first use and moved on each draw, so the
	 * menu and the game share one animation.
	 */
	private boolean rainReady=false;
	/**
	 * Paints the win screen stays up before switching to the credits.
	 */
	private int wonTimer=0;
	
	/**
	 * Shown by the arena counter in drawGame; set by setArenaEnemies from the chosen arena.
	 */
	public int enemyTotal=0;
	
	/**
	 * Arena highlighted in the level select, 0 to 3; the arena retry reuses it.
	 */
	private int levelChoice=0;
	
	// Game
	boolean paused=false;
	/**
	 * Active in-game overlay: 1 pause menu, 2 inventory, 3 hint bar, 5 text panel, 6 key prompt, 7
	 * dialogue, 8 destination choice, 9 exorcism, 10 help, 0 none. handleMenus and drawPauseScreen
	 * switch on the same numbers.
	 */
	int pauseState=0;
	boolean unusedFlag=false;
	/**
	 * Type of the trigger under the player after checkTriggers: 1 or 2 makes the fire key run that
	 * trigger's script instead of attacking, and drawGame maps it into column 5 of the player's
	 * spriteExtra.
	 */
	int actionTrigger=0;
	boolean raining=false;
	/**
	 * When set, the next drawGame first draws the map with the full flag, then clears it;
	 * enterLevel sets it for each new map.
	 */
	boolean fullRedraw=true;
	/**
	 * Indices into soundFiles and players; the sixth file has no constant.
	 */
	static final int AUDIOSHOTGUN=0;
	static final int AUDIOMAIN=1;
	static final int AUDIOCLUB=2;
	static final int AUDIODIALOGUE=3;
	static final int AUDIOSPELL=4;
	/**
	 * Highlighted pause entry 0 to 4; it is 255 while a confirm box is up, so no entry is
	 * highlighted.
	 */
	int pauseChoice;
	/**
	 * 0 none, 1 confirm leaving to the main menu, 2 confirm closing the game.
	 */
	int exitConfirm;
	/**
	 * Inventory wheel page: 0 main, 1 weapons, 3 spells; the page also picks the art drawn, as
	 * inventoryImages[inventoryMenu+1].
	 */
	int inventoryMenu;
	/**
	 * Wheel slot picked: 1 up, 2 down, 3 left, 4 right.
	 */
	int inventoryChoice;
	/**
	 * Frames before a picked slot takes effect, so the pick blinks first; updateInventory acts
	 * when it reaches 0.
	 */
	int choiceTimer;
	/**
	 * Story progress number; trigger records carry objective ranges, so changing it decides which
	 * triggers can fire.
	 */
	int objective=24;
	int currentMap=-1;
	boolean mapLoaded;
	boolean needsReposition;
	/**
	 * Built here with the view size, so viewWidth and playHeight above must already be set.
	 */
	MapRenderer tileMap=new MapRenderer(this, viewWidth, playHeight);
	String chapterTitle;
	byte chapterIndex;
	SpriteManager sprites=new SpriteManager(this,screenWidth,screenHeight,tileMap);
	Image spriteSheet=null;
	Image[] inventoryImages={null,null,null,null,null,null};
	Image pauseBackground=null;
	Image spareImage=null;
	Image guiImage=null;
	Image ampuleImage=null;
	int targetCamX;
	int targetCamY;
	int cameraX;
	int cameraY;
	boolean letterbox;
	/**
	 * Health and sanity run from 0 to 40 and are drawn as bars one pixel per point; 12 shells and
	 * 8 ampules are the amounts that refills restore.
	 */
	int ampuleCount=8;
	int health=40;
	int sanity=40;
	/**
	 * 0 bare hands, 1 shotgun, 2 ampules.
	 */
	int weaponMode;
	int shotgunShells=12;
	/**
	 * Sight position in map pixels while sniperMode is on; moveSniper keeps it within 128 pixels
	 * of the player and inside the map.
	 */
	int sniperX;
	int sniperY;
	/**
	 * punchHitDelay counts down to the frame the punch lands; punchTimer keeps the post-punch
	 * stance that handleInput chooses while it is positive.
	 */
	int punchTimer;
	int punchHitDelay;
	/**
	 * Encodes the active spell by range, read in updatePlayer: 21 to 39 shake and stun, 61 to 200
	 * shield, exactly 400 invisibility, any other positive value a plain countdown.
	 */
	int spellTimer;
	int inputDelay;
	/**
	 * Frames until the death trigger at index deathTrigger of chunk 0 runs; updateLevel counts it
	 * down even while paused.
	 */
	int deathTimer;
	int deathTrigger;
	int fireCooldown;
	int invisibleDelay;
	/**
	 * Blink period of the danger light, 6, 4 or 2 as enemies get closer and 0 for none;
	 * nearestDanger gathers the next value over four frames.
	 */
	int dangerLevel;
	int nearestDanger;
	boolean invisible;
	boolean shielded;
	/**
	 * Ampule in flight: position in map pixels, step per frame, steps left (-1 when not flying)
	 * and row in explosionFrames (-1 when nothing is drawn).
	 */
	int projectileX;
	int projectileY;
	int projectileDX;
	int projectileDY;
	int projectileSteps=-1;
	int projectileFrame=-1;
	/**
	 * Sideways throws are lobbed: their collision and blast are checked 32 pixels lower, and
	 * lobOffset grows each step to draw the arc.
	 */
	boolean lobbed=false;
	int lobOffset=0;
	boolean ignoreCollision;
	// Clip data of the ampule frames: source x, source y, width, height, x anchor, y anchor
	int[][] explosionFrames={{0,9,5,6,2,3},{0,0,6,5,2,2},{6,0,5,9,2,6},{11,0,11,16,5,11},
			{22,0,11,15,5,12}};
	boolean idle;
	/**
	 * Status bar lights for the three spells of the spell wheel, refreshed by updatePlayer.
	 */
	boolean[] hudLights={false,false,false};
	/**
	 * Seven unlocks, saved as bits 7 down to 1 of one save byte; index 0 allows any attack, and
	 * the inventory slots check the others.
	 */
	boolean[] unlockedItems={false,false,false,false,false,false,false};
	/**
	 * Frames of flashing on the spell and health bars; odd values draw the bar white.
	 */
	int energyFlash;
	int damageFlash;
	boolean levelFlag=false;
	boolean moveHeld;
	boolean sniperMode;
	/**
	 * Objective to restore after the fight on map 5, where hitArea replaces the objective with 29.
	 */
	int savedObjective;
	boolean chapterSelect=false;
	/**
	 * Shake per frame, read backwards from index 17 during the shake spell: three still frames,
	 * then swings of 4 pixels fading down to 1.
	 */
	int[] shakeOffsets={-1,1,-2,2,-3,3,-4,4,-4,4,-4,4,-4,4,-4,0,0,0,0,0,0,0,0,0,0,0};
	boolean shaking;
	int shakeX;
	int shakeY;
	/**
	 * Frames until the idle animation starts; any key resets it to 80, a started idle cycle or a
	 * hit to 100.
	 */
	int idleTimer=40;
	boolean idleAnimating=false;
	
	// Scripting
	byte[] scriptBytes=null;
	/**
	 * Position in scriptBytes, which holds op indices into the ops pack; it is one past the op
	 * being run and -1 when no script runs.
	 */
	byte scriptPos=-1;
	/**
	 * Frames the script still waits before its next op; game logic is held while it is positive.
	 */
	int scriptWait;
	int textId;
	boolean dialogueMusicOn;
	boolean cutscenePlaying=false;
	int arrowX;
	int arrowY;
	boolean showArrow;
	int dialogScroll;
	/**
	 * Destination choice filled by script op 32: map numbers and the text ids of their labels.
	 */
	int[] choiceMaps;
	int[] choiceTargets;
	int choiceIndex;
	/**
	 * Row of the speaker in speakerNames and in the portrait strip; -1 for lines without a
	 * speaker.
	 */
	int speakerIndex;
	/**
	 * Page of the '~'-separated dialogue text; with a speaker, each step shows two pages at once.
	 */
	int dialogPage;
	boolean dialogHasMore;
	/**
	 * Names are drawn with the bitmap font, so only characters drawText accepts may appear.
	 */
	String[] speakerNames={"PAPA MIDNITE", "CHAZ", "BEEMAN","HENNESSEY",
		"DEVIL","ELLIE","BALTHAZAR", "DEMON", "MR\\ LOPEZ", "DOORMAN",
		"PATRON","HALFbBREED","MS\\ LOPEZ", "PATRON", "BARTENDER", "WOMAN"};
	Image portraits=null;
	
	// Exorcism minigame
	byte[] sequence;
	/**
	 * The pattern in sequence holds hand poses 1 to 4, the same values minigameInput sets. Tension
	 * is the victim's meter, 0 to 100, drawn as a bar that many pixels wide; each round adds or
	 * removes 20.
	 */
	int tension;
	int sequenceIndex;
	int handPose;
	int matchCount;
	int stepTimer;
	/**
	 * Exorcism step, advanced by updateMinigame and shown by drawMinigame: 1 setup, 2 get ready, 3
	 * build pattern, 4 show it, 5 pause, 6 wait for input, 7 show input, 8 correct, 9 wrong, 10
	 * won, 11 lost.
	 */
	int minigameState;
	/**
	 * Bits of pageFlags set by drawWrappedText: lines remain above or below the shown window.
	 */
	static final int MOREABOVE=1;
	static final int MOREBELOW=2;
	int pageFlags;
	boolean dialogHasTitle=false;
	byte[] scratch=new byte[24];
	int idleCounter=0;
	/**
	 * Index of the string held in currentText; menu strings are stored as their index plus 128.
	 */
	int cachedTextIndex=-1;
	String currentText=null;
	/**
	 * Map blocks on screen, computed by drawGame: a left and a right block per block row for three
	 * rows, -1 where none.
	 */
	int[] visibleBlocks=new int[6];
	int firstBlock;
	int blockOffsetX;
	int blockOffsetY;
	/**
	 * loading makes drawGame show only a loading screen; quickLoad picks the small banner instead
	 * of the full picture.
	 */
	boolean loading;
	boolean quickLoad;
	int lastChapter=-1;
	boolean darkMap;
	int musicId;
	Image loadingImage=null;
	/**
	 * Map queued by preloadLevel; updateLevel loads it on its next pass and sets this back to -1.
	 */
	int pendingLevel=-1;
	long loadStartTime=0L;
	boolean reloadResources;
	int flickerTimer;
	/**
	 * Index of the last sound started, which stopSound stops; -1 before any.
	 */
	int currentSound=-1;
	boolean soundsLoaded=false;
	
	/**
	 * One file per AUDIO constant; loadSounds opens the first as WAV and every other entry as
	 * MIDI.
	 */
	String[] soundFiles=new String[]{
			"/shotgun.wav",
			"/constantine.mid",
			"/clubmusic.mid",
			"/dialogue.mid",
			"/spellcast.mid",
			"/phonering.mid"
	};
	Player[] players=null;

	/**
	 * Starts on the splash: its images load before the canvas is shown and the game thread starts,
	 * so the first paint finds them ready.
	 */
	public void startGame()
	{
		System.out.println("\nConstantine Nemesis by Maple Works"+
				"\n------------------------------------------");
		screenState=SPLASH;
		loadResources();
		// Start the game
		running=true;
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		new Thread(this).start(); // Start the game thread
		System.out.println("Thread started");
	}
	
	/**
	 * The game loop forces this through serviceRepaints before every update, so drawing and
	 * updating alternate.
	 */
	public void paint(Graphics g)
	{
		switch (screenState)
		{
		case SPLASH: drawIntro(g); break;
		case MENU: drawMenu(g); break;
		case LEVEL: drawGame(g); break;
		default: break;
		}
	}
	
	/**
	 * Creates one Player per sound file, only once; the two music tracks loop without end. A file
	 * that fails leaves its slot null while the rest still load.
	 */
	public void loadSounds()
	{
		if (soundsLoaded) return;
		players=new Player[soundFiles.length];
		for (int i=0; i<players.length; i++)
		{
			try {
				if (soundFiles[i]!=null)
				{
					InputStream is=getClass().getResourceAsStream(soundFiles[i]);
					// Only index 0 is a WAV file; every other track is MIDI.
					if (i>0) players[i]=Manager.createPlayer(is,"audio/midi");
					else players[i]=Manager.createPlayer(is,"audio/x-wav");
					if (i==AUDIOMAIN || i==AUDIOCLUB) players[i].setLoopCount(-1);
					players[i].realize();
				}
			}
			catch (Exception e) { System.out.println("Error loading sound"+i); }
		}
		soundsLoaded=true;
	}
	
	/**
	 * Only one sound plays at a time: the current one is stopped, then the new one is rewound to 0
	 * and started. With sound off nothing changes, not even currentSound.
	 */
	public void playSound(int soundID)
	{
		if (!soundOn) return;
		// Only the music tracks play on map 5
		if (soundID!=AUDIOCLUB && soundID!=AUDIOMAIN && currentMap==5) return;
		stopSound();
		currentSound=soundID;
	
		try {
			if (players[soundID] != null)
			{
				System.out.println("Trying to play sound: "+soundID);
				players[soundID].prefetch();
				// currentSound equals soundID here, so the same player is rewound and starts from
				// the beginning.
				players[currentSound].setMediaTime(0L);
				players[soundID].start();
			}
		} catch (Exception e) { System.out.println("Error playing sound: "+e); }
	}

	/**
	 * Stops the last started player; currentSound keeps its value on success, so a later stop
	 * targets the same player again.
	 */
	public void stopSound()
	{
		if (currentSound>=0)
		{
			System.out.println("Trying to stop sound: "+currentSound);
			try {
				if (players[currentSound] != null)
					players[currentSound].stop();
				else
					System.out.println("null");
			} catch (Exception e)
			{
				System.out.println("Error stopping sound: "+e);
				currentSound=-1;
			}
		}
	}
	
	/**
	 * The FIRE game action becomes KEY_NUM5, so every handler that reacts to 5 also reacts to the
	 * select key.
	 */
	public void keyPressed(int keyCode)
	{		
		if (getGameAction(keyCode)==FIRE) keyCode=KEY_NUM5;
		this.keyCode=keyCode;
	}
	
	/**
	 * Any release clears the key, so releasing one key while another is held also stops movement.
	 */
	public void keyReleased(int keyCode)
	{
		this.keyCode=0;
	}
	
	/**
	 * When the canvas is hidden the game drops to the pause menu and stops sound; these flags are
	 * only read while a level is shown.
	 */
	protected void hideNotify()
	{
		paused=true;
		keyCode=0;
		pauseState=1;
		if (soundOn) stopSound();
	}
	
	/**
	 * Each pass paints, then updates under the canvas lock, then busy-yields to fill 100ms. The
	 * paint runs outside the lock, since drawGame takes it too. Every frame counter in the game
	 * therefore counts tenths of a second.
	 */
	public void run()
	{		
		while (running)
		{
			long startTime=System.currentTimeMillis();
 
			repaint();		  // Request Screen Update
			serviceRepaints(); // Force Screen Update
			synchronized (this) {
				updateState(); // Update state
			}
 
			// Aim for 100ms per loop
			while (System.currentTimeMillis() - startTime < 100L) Thread.yield();
		}
		CMIDlet.instance.destroyApp(true);
	}
	
	public void updateState()
	{
		switch (screenState)
		{
		case SPLASH: updateIntro(); break;
		case MENU: updateMenu(); break;
		case LEVEL: updateLevel(); break;
		default: break;
		}
	}
	
	/**
	 * Frees what the current screenState loaded, so it has to run before screenState changes;
	 * LEVEL also stops sound and lets the sprite and map helpers drop their data.
	 */
	private void clearResources()
	{
		switch(screenState)
		{
		case SPLASH:
			smokeImage=null;
			for (int i=0; i<introImages.length; i++) introImages[i]=null;
			break;
		case MENU:
			stopSound();
			menuBgA=null;
			menuBgB=null;
			menuArrow=null;
			menuTitle=null;
			break;
		case LEVEL:
			stopSound();				
			spriteSheet=null;
			for (int i=0; i<inventoryImages.length; i++) inventoryImages[i]=null;
			sprites.clearImages();
			tileMap.unloadMap();
			break;
		default: break;
		}
		// Requests a collection and pauses briefly before the caller loads the next screen's
		// images.
		System.gc();
		try { Thread.sleep(50L); } catch (Exception e) {}
	}
	
	/**
	 * Loads what the current screenState needs; sounds load only the first time. One try covers
	 * the whole switch, so a failing resource leaves the later ones of that screen null.
	 */
	private void loadResources()
	{
		byte[] data=null;
		loadSounds();
		
		try {
			switch(screenState)
			{
			case SPLASH:
				// Splash text uses font numbers above 0, which draw from fontImages[1].
				data=loadPackEntry("/game.pf",2);
				fontImages[1]=Image.createImage(data,0,data.length);
				
				smokeImage=Image.createImage("/smoke.png");
				introImages[0]=Image.createImage("/vr_logo.png");
				introImages[1]=Image.createImage("/vr.png");
				introImages[2]=Image.createImage("/wb_logo.png");
				introImages[3]=Image.createImage("/vertigo_mask.png");
				introImages[4]=Image.createImage("/sb.png");
				break;
			case MENU:
				menuBgA=loadPackImage("/menubg.sbd",0,0,false);
				menuBgB=loadPackImage("/menubg.sbd",0,1,false);
				data=loadPackEntry("/menu.pf",2);
				menuArrow=Image.createImage(data,0,data.length);
				data=loadPackEntry("/menu.pf",1);
				menuTitle=Image.createImage(data,0,data.length);
				data=loadPackEntry("/menu.pf",0);
				fontImages[0]=Image.createImage(data,0,data.length);
				
				data=loadPackEntry("/game.pf",2);
				fontImages[1]=Image.createImage(data,0,data.length);
				
				data=loadPackEntry("/game.pf",1);
				pauseBackground=Image.createImage(data,0,data.length);
				
				guiImage=Image.createImage("/gui.png");
				
				// With a save present the menu opens on CONTINUE.
				if (hasSaveGame()) menuSelection=1;
				break;
			case LEVEL:
				// Load the sprite tileset
				data=loadPackEntry("/game.pf",0);
				spriteSheet=Image.createImage(data,0,data.length);
				
				inventoryImages[0]=Image.createImage("/inventory.png");
				inventoryImages[1]=Image.createImage("/inventory_menu.png");
				inventoryImages[2]=Image.createImage("/weapon_menu.png");
				inventoryImages[3]=Image.createImage("/exorcism_menu.png");
				inventoryImages[4]=Image.createImage("/spell_menu.png");
				inventoryImages[5]=Image.createImage("/na.png");
				guiImage=Image.createImage("/gui.png");
				ampuleImage=Image.createImage("/ampule.png");
				
				// Sprite slot 0 is the player throughout this class (spritePos[0], animData[0]);
				// it is spawned here and placed later by a script or by loadGame.
				sprites.allocateSprites(20);
				sprites.loadSpriteData(0);
				sprites.loadSpriteData(1);
				sprites.loadSpriteData(2);
				sprites.spawnSprite(0,40,4,80,400,1,null);
				break;
			default: break;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}
	
	/**
	 * Reads until length bytes have arrived or the stream ends; errors are only printed, so the
	 * buffer may be left partly filled.
	 */
	static void readFully(InputStream stream,byte[]buffer,int start,int length)
	{
		int totalRead=0;
		int r;
		
		try {
			do
			{
				r=stream.read(buffer,start+totalRead,length-totalRead);
				totalRead+=r;
			}
			while (r!=-1 && totalRead<length);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Pack layout read here: one count byte, then four bytes per entry, a two-byte offset and a
	 * two-byte size, high byte first. The offset counts from just past the entry's own record,
	 * because the stream already sits there when it is skipped. Example: entry 2 skips 8 bytes
	 * after the count, reads bytes 9 to 12, then skips the offset from byte 13.
	 */
	byte[] loadPackEntry(String packName,int entry)
	{
		byte[] data=null;
		
		try {
			InputStream packStream=getClass().getResourceAsStream(packName);
			byte fileCount=(byte)packStream.read();
			System.out.println("Opened Pack File: "+packName+"("+fileCount+" files) to read file "+entry);
			packStream.skip(entry<<2);
			int imageOffset=(packStream.read()<<8)+packStream.read();
			int imageSize=(packStream.read()<<8)+packStream.read();
	
			System.out.println("File found at location: "+imageOffset+" with the size: "+imageSize);
			data=new byte[imageSize];
			packStream.skip(imageOffset);
			readFully(packStream,data,0,data.length);
			System.out.println("File Loaded!");
			packStream.close();
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return data;
	}
	
	// With wideSizes the entry count is one byte and every entry size two bytes, else the other way round
	byte[] loadPackArray(String packName,int which,boolean wideSizes)
	{
		int numFiles;
		byte[] entry=null;
		int i;

		int pos=0;
		int arraySize=0;
		
		try {
			InputStream packStream=getClass().getResourceAsStream(packName);
			// The one-byte count is taken as a signed byte, which suits packs of up to 127
			// entries.
			if (wideSizes) numFiles=(byte)packStream.read();
			else numFiles=((0xFF&packStream.read())<<8)+(0xFF&packStream.read());
			// Walks the whole size table: sizes before the wanted entry add up to its offset from
			// the start of the data, its own size is kept, and later sizes are read and dropped so
			// the stream ends at the start of the data. Example without wideSizes: sizes 10, 4 and
			// 7 with which=1 give pos 10 and arraySize 4.
			for (i=0; i<numFiles; i++)
			{
				if (i<which)
				{
					pos+=wideSizes? ((0xFF&packStream.read())<<8)+(0xFF&packStream.read()): (0xFF&packStream.read());
				}
				else if (i==which)
				{
					arraySize=wideSizes? ((0xFF&packStream.read())<<8)+(0xFF&packStream.read()): (0xFF&packStream.read());
				}
				else { if (wideSizes) packStream.read(); packStream.read(); }
			}
	
			// Stays null when an exception occurs before this allocation, and callers then get
			// null.
			entry=new byte[arraySize];
			packStream.skip(pos);
			for (i=0; i<arraySize; i++)
			{
				entry[i]=(byte)packStream.read();
			}
			packStream.close();
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return entry;
	}
	
	// Rebuilds a PNG from the header, palette and image data stored in the pack
	Image loadPackImage(String packName,int which,int palette,boolean transparent)
	{
		Image image=null;
		int offset=0;
		
		try {
			System.out.println("Opening File: "+packName);
			InputStream is=getClass().getResourceAsStream(packName);
			DataInputStream dstream=new DataInputStream(is);
			
			// File header: palette count and image count as ints, then an 8-byte record per
			// palette (location, size) and a 17-byte record per image; pos tracks the absolute
			// stream position from here on, so later skips can reach stored absolute locations.
			int paletteN=dstream.readInt();
			int imageCount=dstream.readInt();
			System.out.println("Found "+imageCount+" Images and "+paletteN+" Palettes");
	
			// Get palette info
			is.skip(palette<<3);
			int palLocation=dstream.readInt();
			int palSize=dstream.readInt();
			System.out.println("Pal size and location: "+palSize+"  "+palLocation);
			// Skips the remaining palette records so the stream sits on the image records.
			is.skip((paletteN-1-palette)<<3);
			// Example: 2 palettes and 3 images put the image records at byte 24 and the shared
			// templates at 8+16+51=75.
			int pos=8+(paletteN<<3);
			
			// Get image info
			byte[] widthBytes=new byte[2];
			byte[] heightBytes=new byte[2];
			byte[] ihdrCrc=new byte[4];
			// Image records are 17 bytes: 2 width, 2 height, 4 IHDR CRC, 1 bit depth, 4 location, 4 size.
			is.skip(which*17);
			widthBytes[0]=dstream.readByte(); widthBytes[1]=dstream.readByte();
			heightBytes[0]=dstream.readByte(); heightBytes[1]=dstream.readByte();
			ihdrCrc[0]=dstream.readByte(); ihdrCrc[1]=dstream.readByte();
			ihdrCrc[2]=dstream.readByte(); ihdrCrc[3]=dstream.readByte();
			byte bitDepth=dstream.readByte();
			int imageLocation=dstream.readInt();
			int imageSize=dstream.readInt();
			System.out.println("Image size and location: "+imageSize+"  "+imageLocation);
			is.skip((imageCount-1-which)*17);
			pos+=imageCount*17;
			// The PNG built is: 33 bytes of signature and IHDR chunk from the template, the
			// palette bytes, an optional 13-byte chunk when transparent is set, the image data,
			// and the 12-byte closing chunk; 45 is 33 plus 12.
			int length=45+(transparent? 13: 0)+palSize+imageSize;
			
			byte[] pdata=new byte[length];
			byte[] trailer=new byte[12];
			byte[] transChunk=new byte[13];
			// Three templates follow the tables: the 33-byte PNG start, the 12-byte closing chunk
			// and the 13-byte chunk used for transparent images; all are read even when unused so
			// pos stays right.
			readFully(is,pdata,0,33);
			offset+=33;
			pos+=33;
			readFully(is,trailer,0,12);
			pos+=12;
			readFully(is,transChunk,0,13);
			pos+=13;
			// Palette and image locations are absolute, so the file must store the palette after
			// the templates and the image data after the palette, as skip only moves forward.
			is.skip(palLocation-pos);
			readFully(is,pdata,offset,palSize);
			offset+=palSize;
			pos+=palLocation-pos+palSize;
			if (transparent)
			{
				System.arraycopy(transChunk,0,pdata,offset,13);
				offset+=13;
			}
			is.skip(imageLocation-pos);
			readFully(is,pdata,offset,imageSize);
			System.arraycopy(trailer,0,pdata,offset+imageSize,12);
			is.close();
			System.gc();
	
			// Patches the IHDR template with this image's values: in the PNG layout bytes 16 to 19
			// hold the width and 20 to 23 the height, so only their low two bytes are written;
			// byte 24 is the bit depth and 29 to 32 the chunk CRC, which has to match the patched
			// bytes.
			pdata[18]=widthBytes[0]; pdata[19]=widthBytes[1];
			pdata[22]=heightBytes[0]; pdata[23]=heightBytes[1];
			pdata[24]=bitDepth;
			pdata[29]=ihdrCrc[0]; pdata[30]=ihdrCrc[1];
			pdata[31]=ihdrCrc[2]; pdata[32]=ihdrCrc[3];
			
			image=Image.createImage(pdata,0,length);
			System.gc();
		}
		catch (Exception e) { e.printStackTrace(); }
		System.out.println("Image Loaded");
		return image;
	}
	
	/**
	 * Draws str in bitmap font number font and returns its width in pixels. Font 0 uses
	 * fontImages[0] with 11-pixel lines and 6-pixel spaces; other numbers use fontImages[1], glyph
	 * row (font-1)*8, 8-pixel lines and 3-pixel spaces. Glyphs are found as c-'A' (plus 34 past
	 * font 0), so only 'A' to 'n', space, '$' and '~' may appear; a character above 'n' ends the
	 * call with 0 before drawing. The clip is left on the last glyph, so callers reset it before
	 * drawing shapes.
	 */
	public int drawText(Graphics g,int font,String str,int x,int y,boolean center)
	{
		int length=0;
		
		// The glyph table is read once, on the first call.
		if (!fontLoaded)
		{
			try {
				System.out.println("Loading font specifications...");
				InputStream is=getClass().getResourceAsStream("/fontspec");
				fontSpec=new byte[80][2];
				for (int i=0; i<80; i++)
				{
					fontSpec[i][0]=(byte)is.read();
					fontSpec[i][1]=(byte)is.read();
				}
				System.out.println("Font specifications loaded");
				is.close();
			}
			catch (Exception e) { e.printStackTrace(); }
			fontLoaded=true;
		}
	
		// Example: font 3 starts at row 16 of the strip, font 2 at row 8 and font 1 at row 0; the
		// y-- lifts the smaller fonts by one pixel.
		int yoffset=font>0? (font-1)<<3: 0;
		if (font>0)
		{
			font=1;
			y--;
		}
		// This first pass only measures, so centred text can be moved left by half its width
		// before any glyph is drawn.
		for (int i=0; i<str.length(); i++)
		{
			if (str.charAt(i)>'n')
			{
				System.out.println("Invalid char: "+str.charAt(i));
				return 0;
			}
			if (str.charAt(i)==' ')
			{
				length+=font==0? 6: 3;
			}
			else if (!(str.charAt(i)=='$' || str.charAt(i)=='~')) // $ and ~ are markers, not glyphs
			{
				length+=fontSpec[str.charAt(i)-'A'+(font==0? 0: 34)][1];
			}
		}
		try {
			
			if (center) x-=length>>1;
			for (int i=0; i<str.length(); i++)
			{
				if (str.charAt(i)==' ')
				{
					x+=font==0? 6: 3;
				}
				else if (str.charAt(i)=='$')
				{
					// $ switches between the normal and highlighted glyph rows
					yoffset= yoffset==0? 8: 0;
				}
				else if (!(str.charAt(i)=='~'))
				{
					// Each glyph is clipped to its own width, and the strip is drawn shifted left
					// by the glyph's source x so just that glyph shows.
					g.setClip(x,y,fontSpec[str.charAt(i)-'A'+(font==0? 0: 34)][1],
						(font==0? 11: 8));	
					g.drawImage(fontImages[font],x-(fontSpec[str.charAt(i)-'A'+(font==0? 0: 34)][0]&0xff),
						(y-yoffset),0);
					x+=fontSpec[str.charAt(i)-'A'+(font==0? 0: 34)][1];
				}
			}
		
		}
		catch (Exception e) { System.out.println("Invalid text "+str+": "+e); }
		
		return length;
	}
	
	/**
	 * Word-wraps str into lines at most right pixels wide, skips the first linesFromStart lines
	 * and draws until height pixels are used, then records in pageFlags whether lines remain above
	 * or below. A '/' forces a break. Line height is 11 for font 0 and 8 otherwise; with center
	 * the lines are centred on the screen and x is not used.
	 */
	public void drawWrappedText(Graphics g,int font,String str,int x,int y,int right,int height,
								int linesFromStart,boolean center)
	{
		int length=0;
		int lineTotal=0;
		int lastString=0;
		int strIndex=0;
		int strLen;
		
		for (int i=0; i<str.length(); i++)
		{
			try {
				if (str.charAt(i)==' ')
				{
					length+=font==0? 6: 3;
				}
				else if (!(str.charAt(i)=='$' || str.charAt(i)=='~'))
				{
					length+=fontSpec[str.charAt(i)-'A'+(font==0? 0: 34)][1];
				}
			}
			catch (Exception e) { System.out.println("Invalid character: "+e); }
			
			// A line ends when it grows past right, at a '/', or at the last character. An
			// over-long line breaks at the last space since the line start; with no such space the
			// cut falls at index i-1.
			if (length>right || str.charAt(i)=='/' || i==str.length()-1)
			{
				if (str.charAt(i)=='/') strLen=i; // explicit new line
				else if (i==str.length()-1) strLen=i+1;
				else
				{
					strLen=str.lastIndexOf(' ',i);
					if (strLen<=lastString) {
						strLen=i-1;
					}
				}

				// Lines before linesFromStart are measured but not drawn; that is how scrolling
				// works, one line per dialogScroll step.
				if (strIndex>=linesFromStart)
				{
					if (lineTotal<height)
					{
						if (center) // Center horizontally
							drawText(g,font,str.substring(lastString,strLen),screenWidth>>1,y,true);
						else drawText(g,font,str.substring(lastString,strLen),x,y,false);

						y+=font==0? 11: 8;
					}
					if (i!=str.length()-1) lineTotal+=font==0? 11: 8;
				}

				length=0;
				lastString=strLen+1;
				i=lastString;
				strIndex++;
			}				
			// Window full with text left: more below is flagged, and more above too when the
			// window was scrolled.
			if (lineTotal>=height && i<str.length())
			{
				pageFlags=MOREBELOW|(linesFromStart==0? 0: MOREABOVE);
				return;
			}
			if (linesFromStart!=0) pageFlags=MOREABOVE;
		}
	}
	
	// Pages of a dialogue text are separated by '~'; returns whether another page follows
	public boolean drawDialogue(Graphics g,String str,int page,boolean withSpeaker)
	{
		// Finds the page by counting '~' separators; when the text has fewer pages, indexOf
		// returns -1, start drops back to 0 and the string becomes three dots, so the box shows an
		// ellipsis.
		int start=0,end=0;
		String dialogueStr;
		int pageCurrent=0;
		boolean hasMore;
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		while (pageCurrent!=page)
		{
			start=str.indexOf('~',start)+1;
			if (start==0) break;
			pageCurrent++;
		}
		// More pages exist when another '~' follows the start of this one; this is the value
		// returned.
		hasMore=str.indexOf('~',start)!=-1;
		
		if (pageCurrent!=page) str="...";
		end=str.indexOf('~',start);
		if (end==-1) end=str.length();
		dialogueStr=str.substring(start,end);
		
		g.setColor(0x000000);
		
		// Speaker form: name and text in a box at the top and a 41-pixel portrait cut from the
		// strip by speaker row; rows 7 and up get no portrait.
		if (withSpeaker)
		{
			// Dialogue with speaker name and portrait
			g.fillRect(24,24,viewWidth-24-4,54);
			g.setColor(0x114444);
			g.drawRect(24,24,viewWidth-24-4,54);
			
			drawText(g,1,speakerNames[speakerIndex],47,29,false);
			drawWrappedText(g,2,dialogueStr,47,38,viewWidth-55,54,0,false);
			
			if (speakerIndex<7)
			{
				g.setClip(2,2,41,45);
				g.drawImage(portraits,2-speakerIndex*41,2,TOPLEFT);
			}
		}
		else
		{
			// Answer box at the bottom
			g.setClip(0,0,screenWidth,screenHeight);
			// Answer form: text in a box above the status bar with MORE or DONE in its corner,
			// plus the player portrait from drawFlicker and a small mark cut from the portrait
			// strip.
			g.fillRect(24,playHeight-7-50,viewWidth-24-4,50);
			g.setColor(0x114444);
			g.drawRect(24,playHeight-7-50,viewWidth-24-4,50);
			drawWrappedText(g,2,dialogueStr,30,playHeight-7-45,viewWidth-35,50,0,false);
			
			if (hasMore) drawText(g,1,"MORE",viewWidth-24-5,playHeight-7-8,false);
			else		drawText(g,1,"DONE",viewWidth-24-5,playHeight-7-8,false);
		
			drawFlicker(g);
			
			g.setClip(40,playHeight-7,7,6);
			g.drawImage(portraits,-247,playHeight-7,TOPLEFT);
		}
		
		return hasMore;
	}
	
	// Exorcism minigame screen
	public void drawMinigame(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x000000);
		g.fillRect(0,0,viewWidth,35);
		g.setColor(0x114444);
		g.drawRect(0,0,viewWidth-1,35);
		g.drawRect(2,2,viewWidth-5,31);
		
		int x=viewWidth>>1;
		int y=playHeight>>1;
		
		g.setColor(0x117722);
		// Tension bar: a 102-pixel frame around a fill tension pixels wide, so 100 fills it; the
		// frame colour's low byte rises with tension.
		g.fillRect(x-51+10,10,102,6);
		g.setColor(0x33FF66);
		g.fillRect(x-50+10,11,tension,4);
		g.setColor(0x114400+(tension<<1));
		g.drawRect(x-51+10,10,102,6);
		
		drawText(g,2,"VICTIMaS",24,8,true);
		drawText(g,2,"HEALTH",24,16,true);
		
		if (minigameState==4)
		{
			drawText(g,2,"WATCH THE PATTERN",x+10,21,true);
		}
		else if (minigameState==6 || minigameState==7)
		{
			drawText(g,2,"REPEAT",x+10,21,true);
		}
		
		// Four hand panels, up, left, right and down, cut from the exorcism strip; a panel uses
		// its upper row when handPose names it (1 up, 3 left, 4 right, 2 down) and the row 45
		// pixels lower otherwise.
		g.setClip(47,63,81,81);
		g.drawImage(inventoryImages[0],47,63,0);
		g.setClip(65,48,45,45);
		g.drawImage(inventoryImages[3],65,48-(handPose==1?0:45),TOPLEFT);
		g.setClip(32,81,45,45);
		g.drawImage(inventoryImages[3],-13,81-(handPose==3?0:45),TOPLEFT);
		g.setClip(98,81,45,45);
		g.drawImage(inventoryImages[3],-37,81-(handPose==4?0:45),TOPLEFT);
		g.setClip(65,114,45,45);
		g.drawImage(inventoryImages[3],-25,114-(handPose==2?0:45),TOPLEFT);
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		// States 2 and 8 to 11 draw a message box over the panels.
		if (minigameState==2 || minigameState>=8)
		{
			g.setColor(0x000000);
			g.fillRect(x-50,y-10,100,24);
			g.setColor(0x114444);
			g.drawRect(x-50,y-10,100,24);
			g.drawRect(x-48,y-8,96,20);
			if (minigameState==2) drawText(g,2,"GET READY",x,y,true);
			if (minigameState==8) drawText(g,2,"CORRECT",x,y,true);
			if (minigameState==9) drawText(g,2,"WRONG",x,y,true);
			if (minigameState==10) drawText(g,2,"DEMON EXORCISED",x,y,true);
			if (minigameState==11) drawText(g,2,"VICTIM DIES",x,y,true);
		}
	}
	
	/**
	 * Moves each streak 5 pixels left and 7 down per call and wraps it into a 176 by 186 area;
	 * adding the width or height before the modulo keeps values from going negative.
	 */
	private void drawRainLines(Graphics g,int col)
	{
		if (!rainReady)
		{
			rainLines=new int[25][2];
			for (int i=0; i<25; i++)
			{
				rainLines[i][0]=i<<3;
				// nextInt()%100 lies in -99 to 99, so start heights spread from -184 to 184 until
				// the first wrap folds them into 0 to 185.
				rainLines[i][1]=random.nextInt()%100*186/100;
			}
			rainReady=true;
		}
		
		g.setColor(col);
		for (int i=0; i<25; i++)
		{
			rainLines[i][1]+=7;
			rainLines[i][0]-=5;
			rainLines[i][1]=(rainLines[i][1]+186)%186;
			// Example: x=2 moves to -3, and (-3+176)%176 gives 173, the right edge.
			rainLines[i][0]=(rainLines[i][0]+176)%176;
			g.drawLine(rainLines[i][0],rainLines[i][1],rainLines[i][0]-7,rainLines[i][1]+13);
		}
	}
	
	/**
	 * Puts player stats, unlocks and pause state back to the values a new game starts with;
	 * objective is left at 0 for callers to overwrite.
	 */
	public void resetGameState()
	{
		for (int i=0; i<unlockedItems.length; i++) unlockedItems[i]=false;
		objective=0;
		dialogState=0;
		ampuleCount=8;
		health=40;
		sanity=40;
		weaponMode=0;
		shotgunShells=12;
		energyFlash=0;
		damageFlash=0;
		sniperMode=false;
		idleTimer=40;
		idleAnimating=false;
		paused=false;
		tileMap.loadedTileSetIndex=-1;
		tileMap.loadedObjectSetIndex=-1;
	}
	
	/**
	 * Open dialogs take the keys; frameCounter drives the menu arrow animation.
	 */
	public void updateMenu()
	{
		if (dialogState==0) updateMainMenu();
		else updateMenuDialog();
		
		frameCounter++;
		if (flashTimer>0) flashTimer--;
	}
	
	public void drawMenu(Graphics g)
	{
		if (dialogState==0)
		{
			g.setColor(0x000000);
			g.fillRect(0,0,screenWidth,screenHeight);

			// Background with random lightning flashes
			if (random.nextInt()%40+32>=0 && flashTimer<=0)
			{
				g.drawImage(menuBgB,29,57,0);
			}
			else
			{
				// nextInt()%40 lies in -39 to 39, so the test above fails for the 7 values below
				// -32, about one paint in eleven, or while a flash runs. A new flash gets 2 or 4
				// (4 in about three cases of four); drawMenu and updateMenu each take one off, so
				// the other background shows for one or two frames.
				if (flashTimer==0) flashTimer=2+(Math.abs(random.nextInt()%4)>0?2:0);
				g.drawImage(menuBgA,29,57,0);
				
				flashTimer--;
			}

			g.drawImage(menuTitle,0,7,0);

			drawRainLines(g,0x204A55);
		
			// Menu text
			int len=drawText(g,0,menuLabels[menuSelection],88,187,true);
			
			// Arrows sit 10 pixels left and 2 pixels right of the centred label, using the width
			// drawText returned; frameCounter&3 switches their 9-pixel frame every two updates.
			g.setClip((176-len>>1)-10,189,9,11);
			g.drawImage(menuArrow,(176-len>>1)-10-((frameCounter&3)<2?0:9),189,0);
			g.setClip((176-len>>1)+len+2,189,9,11);
			g.drawImage(menuArrow,(176-len>>1)+len+2-((frameCounter&3)<2?0:9),189,0);
		}
		else
		{
			switch(dialogState)
			{
			// The new-game instructions are text 10 of the game text pack.
			case DIALOGMESSAGE: textId=10; drawPanel(g,textId,null,true); break; // Instructions
			case DIALOGCONFIRM: drawConfirm(g,"OVERWRITE OLD SAVEGAME^"); break;
			case DIALOGINFO: drawPanel(g,47,"GENERAL CONTROLS",false); break;
			case DIALOGCREDITS: drawPanel(g,48,"CREDITS",false); break;
			case DIALOGQUIT: drawConfirm(g,"EXIT GAME^"); break;
			case DIALOGLEVELSELECT:
				drawLevelSelect(g);
				break;
			case DIALOGGAMEOVER:
				drawGameOver(g);
				break;
			// wonTimer counts paints here, so the win screen stays for 35 paints, about 3.5
			// seconds, before the credits.
			case DIALOGWINOVER:
			case DIALOGFINALCREDITS:
				drawWin(g);
				wonTimer--;
				System.out.println("Won Timer: "+wonTimer);
				if (wonTimer==0) dialogState=DIALOGCREDITS;
				break;
			default: break;
			}
		}
	}
	
	/**
	 * Starts the story at startObjective on map startmap. clearResources must run while
	 * screenState still names the old screen; preloadLevel only queues the map, and the next
	 * updateLevel loads it with the level resources because reload is true. With str null the
	 * chapter title is game text 0.
	 */
	public void startLevel(int startObjective,String str,int startmap)
	{
		stopSound();
		clearResources(); // try to unload everything
		resetGameState();
		objective=startObjective;
		gameMode=0;
		loadText(0);
		if (str!=null) chapterTitle=str;
		else chapterTitle=currentText;
		
		screenState=LEVEL;
		preloadLevel(startmap,true);
		// Lets the first reposition op of the map's script place the player, see op 0 in
		// stepScript.
		needsReposition=true;
	}
	
	// Main menu input
	public void updateMainMenu()
	{					
		// Left and right cycle menuSelection over 0 to 7, skipping CONTINUE without a save and
		// whichever sound label does not match soundOn. Example: sound on and no save, right from
		// 0 goes to 1, on to 2 for lack of a save, and stops; right again goes to 3, then 4
		// because sound is on.
		switch (keyCode)
		{
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			switch (menuSelection)
			{
			case 0: // Start a new game
				// An existing save has to be confirmed before the instructions appear.
				if (hasSaveGame()) { dialogState=DIALOGCONFIRM; break; }
				dialogScroll=0;
				pageFlags=0;
				dialogState=DIALOGMESSAGE;
				break;
			// Continue: unload the menu, switch to LEVEL, load level resources, then loadGame
			// queues the saved map.
			case 1: // Continue from the saved game
				quickStart=true;
				stopSound();
				clearResources(); // try to unload everything
				resetGameState();
				screenState=LEVEL;
				loadResources();
				loadGame(false);
				break;
			case 2:
				soundOn=false; menuSelection=3; stopSound();
				break;
			case 3:
				soundOn=true; menuSelection=2; playSound(AUDIOMAIN);
				break;
			case 4:
				dialogState=DIALOGLEVELSELECT; levelChoice=0;
				break;
			case 5: // Game Controls
				dialogState=DIALOGINFO;
				break;
			case 6: // Credits
				if (soundOn) { stopSound(); playSound(AUDIOCLUB); }
				dialogState=DIALOGCREDITS;
				break;
			case 7:
				dialogState=DIALOGQUIT;
				break;
			default: break;
			}
			break;
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			menuSelection+=1;
			if (menuSelection==1)
			{
				if (!hasSaveGame()) menuSelection=2;
			}
			if (menuSelection==2)
			{
				if (!soundOn) menuSelection=3;
			}
			else if (menuSelection==3)
			{
				if (soundOn) menuSelection=4;
			}
			if (menuSelection>7) menuSelection=0;
			break;
		case KEY_LEFT_ARROW: 
		case KEY_NUM4:
			menuSelection-=1;
			if (menuSelection==2)
			{
				if (!soundOn) menuSelection=1;
			}
			else if (menuSelection==3)
			{
				if (soundOn) menuSelection=2;
			}
			if (menuSelection==1)
			{
				if (!hasSaveGame()) menuSelection=0;
			}
			if (menuSelection<0) menuSelection=7;
			break;
		default: break;
		}			
		// The key is consumed, so holding it does not repeat the action.
		keyCode=0;
	}
	
	public void updateMenuDialog()
	{
		switch (dialogState)
		{
			// updateMessage clears keyCode, so while the message stays open the fall-through into
			// the confirm case finds no key to act on.
			case DIALOGMESSAGE: 
				if (updateMessage()) 
				{
					startLevel(0,null,0);
					break;
				}
			case DIALOGCONFIRM:
				switch (keyCode)
				{
				// Confirming goes on to the instructions, the same path a new game without a save
				// takes.
				case KEY_SOFTKEY2:    // Yes
					dialogState=DIALOGMESSAGE;
					break;
				case KEY_SOFTKEY1:   // No
					dialogState=0;
					break;
				default: break;
				}
				break;
			case DIALOGINFO:
			case DIALOGCREDITS:
				switch (keyCode)
				{
					case KEY_SOFTKEY2: case KEY_SOFTKEY1: case KEY_NUM5: // return
						if (dialogState==DIALOGCREDITS) {
							stopSound();
							playSound(AUDIOMAIN);
						}
						dialogState=0;
						dialogScroll=0;
						pageFlags=0;
						break;
					// Panels with a title scroll 10 lines per press, untitled ones one line;
					// scrolling only happens in a direction drawWrappedText reported lines for.
					case KEY_DOWN_ARROW: case KEY_NUM8: // Down
						if ((pageFlags&MOREBELOW)>0)
						{
							if (!dialogHasTitle) dialogScroll++;
							else dialogScroll+=10;
						}
						break;
					case KEY_UP_ARROW: case KEY_NUM2: // Up
						if ((pageFlags&MOREABOVE)>0)
						{
							if (!dialogHasTitle) dialogScroll--;
							else dialogScroll-=10;
							if (dialogScroll<0) dialogScroll=0;
						}
						break;
					default: break;
				}
				break;
			case DIALOGQUIT:
				switch (keyCode)
				{
					case KEY_SOFTKEY2: // confirm
						CMIDlet.instance.destroyApp(true);
						CMIDlet.instance.notifyDestroyed();
						break;
					case KEY_SOFTKEY1: // no
						dialogState=0;
						break;
					default: break;
				}
				break;
			case DIALOGLEVELSELECT:
				switch (keyCode)
				{
				case KEY_SOFTKEY2: // back
					dialogState=0;
					break;
				case KEY_DOWN_ARROW:
					levelChoice++; if (levelChoice>3) levelChoice=3;
					break;
				case KEY_UP_ARROW:
					levelChoice--; if (levelChoice<0) levelChoice=0;
					break;
				// Arena start: unlocks 0 to 5, gameMode 1 so every pack name uses the arena
				// prefix, the chosen arena as map, and its enemy total for the counter. gameMode
				// is set before preloadLevel, which indexes its tables by it.
				case KEY_NUM5:
					dialogState=0;
					
					quickStart=true;
					stopSound();
					clearResources(); // try to unload everything
					resetGameState();
					unlockedItems[0]=true;
					unlockedItems[1]=true;
					unlockedItems[2]=true;
					unlockedItems[3]=true;
					unlockedItems[4]=true;
					unlockedItems[5]=true;
					objective=0;
					chapterTitle="BATTLE ARENA";
					screenState=LEVEL;
					loadResources();
					gameMode=1;
					preloadLevel(levelChoice,false);
					needsReposition=true;
					setArenaEnemies(levelChoice);
					break;
				default: break;
				}
				break;
			case DIALOGGAMEOVER:
				switch (keyCode)
				{
				case KEY_SOFTKEY2: // retry
					// Compares references: the arena sets chapterTitle to this same interned
					// literal, while story titles are new strings built by loadText.
					if (chapterTitle=="BATTLE ARENA")
					{
						quickStart=true;
						Thread.yield();
						stopSound();
						clearResources(); // try to unload everything
						resetGameState();
						unlockedItems[0]=true;
						unlockedItems[1]=true;
						unlockedItems[2]=true;
						unlockedItems[3]=true;
						unlockedItems[4]=true;
						unlockedItems[5]=true;
						objective=0;
						screenState=LEVEL;
						loadResources();
						gameMode=1;
						preloadLevel(levelChoice,false);
						needsReposition=true;
						setArenaEnemies(levelChoice);
						break;
					}
					
					// Story retry reloads the save, or starts a new story when none exists.
					stopSound();
					clearResources(); // try to unload everything
					resetGameState();
					screenState=LEVEL;
					loadResources();
					loadGame(false);
					break; 
				case KEY_SOFTKEY1: // back to menu
					dialogState=0;
					break;
				default: break;
				}
				break;
			default: break;
		}
		
		keyCode=0;
	}
	
	/**
	 * Three timed pages keyed to introTimer: logos until 240, a mask over smoke until 595, then a
	 * second picture over smoke until 985. The smoke image slides right one pixel per timer unit,
	 * 8 per update, behind its clip window.
	 */
	public void drawIntro(Graphics g)
	{
		// Clear screen
		g.setColor(0x000000); 
		g.fillRect(0,0,screenWidth,screenHeight);
		
		if (introTimer<240)
		{
			g.drawImage(introImages[0],58,16,0);
			g.drawImage(introImages[1],17,71,0);
			g.drawImage(introImages[2],61,98,0);
			drawText(g,3,"TM AND d ACME PICTURES",screenWidth>>1,179,true);
			drawText(g,3,"HOLDINGS LLC",screenWidth>>1,188,true);
		}
		else if (introTimer<595)
		{
			// Smoke scrolls behind the mask
			g.setClip(29,73,119,73);
			g.drawImage(smokeImage,-207+(introTimer-240),68,0);
			g.drawImage(introImages[3],29,73,0);
			drawText(g,3,"TM AND d ACME PRESS geej",screenWidth>>1,174,true);
		}
		else if (introTimer<985)
		{
			g.setClip(11,61,154,85);
			g.drawImage(smokeImage,-225+(introTimer-595),61,0);
			g.drawImage(introImages[4],11,61,0);
		}
	}
	
	/**
	 * introTimer moves in steps of 8 and hits 240 exactly once, after 30 updates, so the theme
	 * starts once; after passing 985, at 124 updates or about 12 seconds, the menu loads.
	 */
	public void updateIntro()
	{		
		introTimer+=8;
		if (introTimer==240) playSound(AUDIOMAIN);
		
		if (introTimer>985)
		{
			clearResources();
			screenState=MENU;
			loadResources();
		}
	}
	
	/**
	 * Queues map and sets the per-map flags from tables indexed by gameMode and map: lava
	 * animation, rain, loading picture and music. The map itself loads on the next updateLevel, so
	 * the frame in between shows the loading screen.
	 */
	public void preloadLevel(int map,boolean reload)
	{
		int[][] loaderIDs={{0,1,1,1,1,2,4,4,4,1,1,1,2,1,1,4,4,3,3,3,3},{1,2,3,4}};
		boolean[][] animateLava={{false,false,false,false,false,false,true,true,true,false,false,false,false,
				false,false,true,true,false,false,false,false},{false,false,false,true}};
		boolean[][] rainingMaps={{false,true,true,false,true,false,false,false,false,true,false,false,false,true,
				false,false,false,false,false,false,false},{true,false,false,false}};
		int[][] musicChoices={{0,1,1,0,1,2,0,1,1,1,3,1,2,1,0,0,1,3,3,3,3},{1,2,3,1}};

		stopSound();
		
		System.out.println("Preloading Level: "+map);
		
		loading=true;
		tileMap.animateLava=animateLava[gameMode][map];
		raining=rainingMaps[gameMode][map];

		try {
			int loaderID=loaderIDs[gameMode][map];
			// Only loading pictures 1 and 4 are used: any other table value becomes 1, and
			// chapters 3 and 6 force 4.
			if (loaderID!=4) loaderID=1;
			if (chapterIndex==3 || chapterIndex==6)
				loaderID=4;

			loadingImage=Image.createImage("/loading"+loaderID+".png");
		} catch (Exception e) { System.out.println("Failed"); }
		
		pendingLevel=map;
		reloadResources=reload;
		// Skip the full loading screen when staying in the same chapter
		quickLoad=(lastChapter==chapterIndex);
		// A reload or a quick start always gets the full loading screen, and quickStart is used up
		// here.
		if (reload || quickStart) { quickLoad=false; quickStart=false; }
		lastChapter=chapterIndex;
		darkMap=tileMap.animateLava;
		musicId=musicChoices[gameMode][map];
		showArrow=false;
	}
	
	/**
	 * Does the deferred work of preloadLevel on the game thread: loads level resources if asked,
	 * reads the map named by prefix and number, resets per-map player state, runs the map's script
	 * and snaps the camera to the player. Example: story map 3 is read from /project1_map3.dat.
	 */
	public void enterLevel(int map)
	{
		loadStartTime=System.currentTimeMillis();
		if (reloadResources)
		{
			loadResources();
			reloadResources=false;
		}
		
		tileMap.loadMap(levelPrefixes[gameMode]+"_map"+map+".dat",objective);
		
		sprites.resetSprites();
		if (map==20) sprites.loadSpriteData(3);
		stopSound();
		currentMap=map;
		actionTrigger=0;
		fullRedraw=true;
		levelFlag=false;
		punchHitDelay=0;
		punchTimer=0;
		dangerLevel=0;
		shielded=false;
		invisible=false;
		spellTimer=0;
		inputDelay=0;
		if (tileMap.script!=null)
		{
			// Marks the player as already placed, so the first reposition op of the map script is
			// skipped unless needsReposition asks for it.
			mapLoaded=true;
			runScript(tileMap.script);
		}
		sprites.computeLayer(0);
		// Computes the target, jumps there directly, then runs a clamping pass so the view starts
		// inside the map.
		updateCamera(true);
		cameraX=targetCamX;
		cameraY=targetCamY;
		updateCamera(false);
		pendingLevel=-1;
		loading=false;
		
		// Keep the loading screen up for at least three seconds
		int delay;
		// Example: a load that took 1200 ms sleeps 1800 more; a load over three seconds gets 50
		// ms.
		if (!quickLoad) delay=3000-(int)(System.currentTimeMillis()-loadStartTime);
		else delay=50;
		System.gc();
		if (delay<0) delay=50;
		try { Thread.sleep(delay); } catch (Exception e) {}
	}
	
	/**
	 * Writes a 10-byte record: objective, map, health, sanity, shells, ampules, player tile x and
	 * y (pixels over 16), unlock bits, chapter. Only one record is kept, since the first existing
	 * one is overwritten. Example: the player at pixel (200, 90) is stored as tile (12, 5).
	 */
	public void saveGame()
	{
		byte[] data=new byte[10];
		data[0]=(byte)objective;
		data[1]=(byte)currentMap;
		data[2]=(byte)health;
		data[3]=(byte)sanity;
		data[4]=(byte)shotgunShells;
		data[5]=(byte)ampuleCount;
		data[6]=(byte)(sprites.spritePos[0][0]>>4);
		data[7]=(byte)(sprites.spritePos[0][1]>>4);
		data[8]=(byte)((unlockedItems[0]?128:0)|(unlockedItems[1]?64:0)|(unlockedItems[2]?32:0)|(unlockedItems[3]?16:0)
				|(unlockedItems[4]?8:0)|(unlockedItems[5]?4:0)|(unlockedItems[6]?2:0));
		data[9]=chapterIndex;
		try {
			RecordStore store=RecordStore.openRecordStore("Z",true);
			RecordEnumeration enumeration=store.enumerateRecords(null,null,false);
			if (enumeration.hasNextElement()) store.setRecord(enumeration.nextRecordId(),data,0,data.length);
			else store.addRecord(data,0,data.length);
			store.closeRecordStore();
		}
		catch (Exception e) { System.out.println("Error saving game"); }
	}
	
	/**
	 * Opening with create set makes an empty store when none exists, so the first run answers
	 * false.
	 */
	public boolean hasSaveGame()
	{
		boolean found=false;
		try {
			RecordStore store=RecordStore.openRecordStore("Z",true);
			found=store.enumerateRecords(null,null,false).hasNextElement();
			store.closeRecordStore();
		}
		catch (Exception e) { System.out.println("Error in cheackForSaveGame"); }
		return found;
	}
	
	/**
	 * Restores the save record, but health, sanity, shells and ampules return to full instead of
	 * their stored values. peekOnly reads progress without moving the player or queueing the map.
	 * Positions come back as tile centres: tile (12, 5) becomes pixel (200, 88).
	 */
	public int loadGame(boolean peekOnly)
	{
		byte[] data=null;
		try {
			RecordStore store=RecordStore.openRecordStore("Z",true);
			RecordEnumeration enumeration=store.enumerateRecords(null,null,false);
			if (enumeration.hasNextElement()) data=store.getRecord(enumeration.nextRecordId());
			store.closeRecordStore();
		}
		catch (Exception e) { System.out.println("Error loading game"); }
		// With no save to read, a retry or continue starts the story over, as a new game does.
		if (data==null)
		{
			if (!peekOnly) startLevel(0,null,0);
			return currentMap;
		}
		
		objective=data[0];
		currentMap=data[1];
		health=40;
		sanity=40;
		shotgunShells=12;
		ampuleCount=8;
		if (!peekOnly)
		{
			sprites.spritePos[0][0]=(short)((data[6]<<4)+8);
			sprites.spritePos[0][1]=(short)((data[7]<<4)+8);
		}
		unlockedItems[0]=(data[8]&0x80)>0;
		unlockedItems[1]=(data[8]&0x40)>0;
		unlockedItems[2]=(data[8]&0x20)>0;
		unlockedItems[3]=(data[8]&0x10)>0;
		unlockedItems[4]=(data[8]&8)>0;
		unlockedItems[5]=(data[8]&4)>0;
		unlockedItems[6]=(data[8]&2)>0;
		chapterIndex=data[9];
		loadText(chapterIndex);
		chapterTitle=currentText;
		// The saved position is kept, so the map script's first reposition op is skipped on entry.
		needsReposition=false;
		mapLoaded=true;
		if (peekOnly) return currentMap;
		System.out.println("CurrentMap: "+currentMap);
		preloadLevel(currentMap,false);
		return currentMap;
	}
	
	/**
	 * Spawns the enemies of ops entry 128 or 129, laid out like script op 8: byte 1 the count,
	 * bytes 2 to 4 passed to every spawn, then from byte 5 one record per enemy of tile x, tile y,
	 * a parameter, a patrol count and three bytes per patrol point. Example: a first record with 2
	 * patrol points spans 4+6 bytes, so the next starts at 15.
	 */
	public void spawnBossWave(int wave)
	{
		int[] waveOps={128,129};
		System.out.println("HBLEADER: Add Enemies");
		byte[] ops=loadPackArray(levelPrefixes[gameMode]+"_ops.dat",waveOps[wave],false);
		int pos=5;
		for (int n=0; n<ops[1]; n++)
		{
			byte[] patrol;
			if (ops[pos+3]!=0)
			{
				patrol=new byte[ops[pos+3]*3];
				System.arraycopy(ops,pos+4,patrol,0,patrol.length);
			}
			else patrol=null;
			sprites.spawnSprite(ops[2],ops[3],ops[4],(ops[pos]<<4)+8,(ops[pos+1]<<4)+8,ops[pos+2],patrol);
			System.out.println("Enemy Added. X: "+(ops[pos]*16)+" Y: "+(ops[pos+1]*16)
					+" Patrol Points: "+ops[pos+3]);
			pos+=ops[pos+3]*3+4;
		}
	}
	
	/**
	 * Drives the boss by objective: at 36 its column 6 value is held at 120, 37 becomes 38, and in
	 * 38 falling values fire events once each. Between 81 and 99 wave 0 spawns and the value drops
	 * to 80, between 41 and 59 wave 1 spawns and it drops to 40, so each band is left right after
	 * its wave; below 20 the end script runs.
	 */
	public void updateBoss()
	{
		int boss=sprites.bossSprite;
		// These bytes become ops 136, 130, 131, 133 and 132 through the &0xff in stepScript.
		byte[] endScript={-120,-126,-125,-123,-124};
		if (boss!=-1)
		{
			if (objective==37)
			{
				sprites.animData[boss][10]=0;
				objective=38;
			}
			if (objective==36)
			{
				sprites.animData[boss][6]=120;
				sprites.spriteExtra[boss][5]=0;
			}
			if (objective==38)
			{
				if (sprites.animData[boss][6]<100 && sprites.animData[boss][6]>80)
				{
					spawnBossWave(0);
					sprites.animData[boss][6]=80;
					sprites.spriteExtra[boss][6]=50;
				}
				if (sprites.animData[boss][6]<60 && sprites.animData[boss][6]>40)
				{
					spawnBossWave(1);
					sprites.animData[boss][6]=40;
					sprites.spriteExtra[boss][6]=80;
				}
				if (sprites.animData[boss][6]<20) runScript(endScript);
			}
		}
	}
	
	/**
	 * Each frame: load a queued map and stop there; otherwise overlay input, then inventory or
	 * exorcism, then, when not paused, the script, with game logic only when no script holds the
	 * frame. frameCounter only advances while unpaused, so timers based on it stand still in
	 * overlays.
	 */
	public void updateLevel()
	{
		if (pendingLevel>=0)
		{
			enterLevel(pendingLevel);
			return;
		}
		if (handleMenus()) return;
		if (pauseState==2) updateInventory();
		else if (pauseState==9) updateMinigame();
		else if (!paused)
		{
			if (stepScript())
			{
				// A script op may have left the level, such as the ending op that returns to the
				// menu.
				if (screenState!=LEVEL) return;
				updatePlayer();
				handleInput();
				updateEnemies();
				updateBoss();
			}
			frameCounter++;
		}
		// Counts down even while paused, which the death handling sets; at 0 the stored death
		// trigger's script runs.
		if (deathTimer>0)
		{
			deathTimer--;
			if (deathTimer==0)
			{
				cutscenePlaying=true;
				tileMap.activeTriggerChunk=0;
				tileMap.activeTriggerIndex=deathTrigger;
				tileMap.loadTriggerScript();
				runScript(tileMap.script);
			}
		}
	}
	
	// Damages (or, with stun, stuns) every sprite in the rectangle; returns whether any was found
	public boolean hitArea(int x,int y,int w,int h,int damage,boolean stun)
	{
		// Stuns spare the boss, the sprite in lastSprite and the held sprite. A sprite in the box
		// counts as hit even without a clear line, though damage needs the line, so a blocked
		// enemy still stops the shotgun's wider tiers. A search result of zero or less ends the
		// loop.
		boolean hit=false;
		sprites.beginSearch();
		int found;
		do
		{
			found=sprites.findNext(x,y,w,h);
			if (found>0 && (!stun || sprites.bossSprite==-1 || found!=sprites.bossSprite)
					&& (!stun || found!=sprites.lastSprite && found!=sprites.heldSpriteIndex))
			{
				// On map 5 the first hit stores the objective and switches to 29; script op 29
				// restores it.
				if (currentMap==5)
				{
					if (objective!=29) savedObjective=objective;
					objective=29;
				}
				hit=true;
				if (sprites.hasClearLine(sprites.spritePos[0][0],sprites.spritePos[0][1],
						sprites.spritePos[found][0],sprites.spritePos[found][1]))
				{
					if (!stun) sprites.applyDamage(found,damage);
					else sprites.killSprite(found);
				}
			}
		}
		while (found>0);
		return hit;
	}
	
	/**
	 * True for the first sprite in the rectangle whose column 6 is positive and whose column 10
	 * has a zero low nibble.
	 */
	public boolean enemyNear(int x,int y,int w,int h)
	{
		sprites.beginSearch();
		int found;
		do
		{
			found=sprites.findNext(x,y,w,h);
			if (found>0 && sprites.animData[found][6]>0 && (sprites.animData[found][10]&0xf)==0) return true;
		}
		while (found>0);
		return false;
	}
	
	public void alertArea(int x,int y,int w,int h)
	{
		sprites.beginSearch();
		int found;
		do
		{
			found=sprites.findNext(x,y,w,h);
			if (found>0) sprites.setAlerted(found,true);
		}
		while (found>0);
	}
	
	/**
	 * Launches from 32 pixels above the player and lowers the target by the same 32. The longer
	 * axis moves 16 pixels per step, the other is scaled to match, and the step count is the
	 * longer distance over 16. Example: player (100, 200), target (180, 140): relative (80, -60),
	 * so dx 16, dy -960/80 = -12, and 5 steps.
	 */
	public void aimProjectile(int projectileTargetX, int projectileTargetY)
	{
		lobOffset=0;
		
		projectileX=sprites.spritePos[0][0];
		projectileY=sprites.spritePos[0][1]-32;
		int relativeX=projectileTargetX-projectileX;
		int relativeY=projectileTargetY-32-projectileY;
		
		if (relativeY==0)
		{
			projectileDX=relativeX>0?16:-16;
			projectileDY=0;
			projectileSteps=Math.abs(relativeX)>>4;
		}
		else if (relativeX==0)
		{
			projectileDX=0;
			projectileDY=relativeY>0?16:-16;
			projectileSteps=Math.abs(relativeY)>>4;
		}
		else if (Math.abs(relativeX)>Math.abs(relativeY))
		{
			projectileDX=relativeX>0?16:-16;
			projectileDY=(relativeY<<4)/Math.abs(relativeX);
			projectileSteps=Math.abs(relativeX)>>4;
		}
		else
		{
			projectileDY=relativeY>0?16:-16;
			projectileDX=(relativeX<<4)/Math.abs(relativeY);
			projectileSteps=Math.abs(relativeY)>>4;
		}
		
		projectileFrame=0;
	}
	
	/**
	 * Per-frame player timers: idle animation, the running spell, the delayed punch hit,
	 * cooldowns, the danger scan and the ampule flight.
	 */
	public void updatePlayer()
	{
		if (idle && weaponMode==0)
		{
			// While the idle cycle runs, animation 21 is requested each frame without restart; the
			// cycle starts as animation 20 when idleTimer runs out.
			if (idleAnimating) sprites.setAnimation(0,21,false);
			idleTimer--;
			if (idleTimer<=0)
			{
				sprites.setAnimation(0,20,true);
				idleTimer=100;
				idleAnimating=true;
				moveHeld=false;
			}
		}
		if (spellTimer>20 && spellTimer<40)
		{
			// Screen shake, then stun everything on screen
			shaking=true;
			// Spell 3 starts at 38, so this runs from 37 down to 21 and reads shakeOffsets from
			// index 17 down; at 20 the stun covers the whole view around the player.
			spellTimer--;
			shakeX=shakeOffsets[spellTimer-20];
			shakeY=shakeOffsets[spellTimer-20];
			if (spellTimer==20)
			{
				spellTimer=0;
				shaking=false;
				shakeY=0;
				shakeX=0;
				hitArea(sprites.spritePos[0][0]-(viewWidth>>1),sprites.spritePos[0][1]-(playHeight>>1),viewWidth,playHeight,0,true);
			}
		}
		else if (spellTimer>60 && spellTimer<=200)
		{
			// Spell 1 starts at 180 and shields for 120 frames, until the count reaches 60.
			spellTimer--;
			shielded=true;
			if (spellTimer==60)
			{
				shielded=false;
				spellTimer=0;
			}
		}
		else if (spellTimer==400)
		{
			// Invisibility drains the spell energy
			if (invisible && frameCounter%3==0) sanity--;
			hudLights[0]=sanity>14 && unlockedItems[3];
			hudLights[1]=sanity>10 && unlockedItems[5];
			hudLights[2]=sanity==40 && unlockedItems[4];
			// Spell 2 stays at 400 until sanity runs out or fire cancels it, and invisibility
			// starts 15 frames after the cast. Example: 40 sanity less the cost of 10 leaves 30,
			// drained one per 3 frames, about 90 frames or 9 seconds.
			if (!invisible && invisibleDelay==0) invisibleDelay=15;
			if (invisibleDelay>0)
			{
				invisibleDelay--;
				if (invisibleDelay==0)
				{
					invisible=true;
					sprites.resetAnimations();
				}
			}
			if (sanity<=0)
			{
				invisible=false;
				spellTimer=0;
				sanity=0;
			}
		}
		else if (spellTimer>0)
		{
			// Spell 0 starts at 18 and counts down; at 0 the high nibble of column 10 is cleared
			// on every sprite.
			spellTimer--;
			if (spellTimer==0)
			{
				for (int i=0; i<sprites.animData.length; i++) sprites.animData[i][10]&=0xf;
			}
		}
		else
		{
			// With no spell running, sanity regains one point every 10 frames, about one per
			// second.
			if (frameCounter%10==0 && sanity<40) sanity++;
			hudLights[0]=sanity>14 && unlockedItems[3];
			hudLights[1]=sanity>10 && unlockedItems[5];
			hudLights[2]=sanity==40 && unlockedItems[4];
		}
		if (punchHitDelay>0)
		{
			punchHitDelay--;
			// The punch lands 3 frames after the press: facing 0 up, 1 down, 2 left or 3 right
			// picks a 32 by 32 box on that side for 4 damage.
			if (punchHitDelay==0)
			{
				switch (sprites.animData[0][1])
				{
				case 0:
					hitArea(sprites.spritePos[0][0]-16,sprites.spritePos[0][1]-32,32,32,4,false);
					break;
				case 1:
					hitArea(sprites.spritePos[0][0]-16,sprites.spritePos[0][1],32,32,4,false);
					break;
				case 2:
					hitArea(sprites.spritePos[0][0]-32,sprites.spritePos[0][1]-16,32,32,4,false);
					break;
				case 3:
					hitArea(sprites.spritePos[0][0],sprites.spritePos[0][1]-16,32,32,4,false);
					break;
				default: break;
				}
			}
		}
		if (punchTimer>0) punchTimer--;
		if (fireCooldown>0) fireCooldown--;
		short px=sprites.spritePos[0][0];
		short py=sprites.spritePos[0][1];
		// Check one enemy radius per frame for the danger indicator
		if ((frameCounter&3)==0)
		{
			// Frame 0 of every four publishes the previous scan; frames 1 to 3 test ever smaller
			// squares, so the nearest match, written last, wins.
			dangerLevel=nearestDanger;
			nearestDanger=0;
		}
		if ((frameCounter&3)==1 && enemyNear(px-128,py-128,256,256)) nearestDanger=6;
		if ((frameCounter&3)==2 && enemyNear(px-80,py-80,160,160)) nearestDanger=4;
		if ((frameCounter&3)==3 && enemyNear(px-48,py-48,96,96)) nearestDanger=2;
		if (projectileSteps!=-1)
		{
			projectileX+=projectileDX;
			projectileY+=projectileDY;
			int lift=lobbed? 32: 0;
			// Flight stops on an enemy or a blocked tile, except for throws from the sight, which
			// ignore both; once steps run out, frame 1 starts the explosion.
			if (!ignoreCollision && (enemyNear(projectileX-16,projectileY-16+lift,32,32) || tileMap.isBlocked(projectileX-16,projectileY+lift)))
			{
				projectileSteps=-1;
			}
			else
			{
				projectileSteps--;
				if (lobbed) lobOffset+=5;
			}
			if (projectileSteps<=0)
			{
				projectileFrame=1;
				projectileSteps=-1;
			}
		}
		else if (projectileFrame!=-1)
		{
			// Explosion frames 1 to 4 are drawn; at 5 a 96 by 96 box around the landing point
			// takes 5 damage.
			projectileFrame++;
			int lift=lobbed? 32: 0;
			if (projectileFrame==5)
			{
				hitArea(projectileX-48,projectileY-48+lift,96,96,5,false);
				projectileFrame=-1;
			}
		}
	}
	
	/**
	 * Runs every slot whose column 0 is negative, from slot 1 since slot 0 is the player, unless
	 * the shake spell is in progress. Each enemy attacks, chases or patrols, resolves a pending
	 * hit on the player, or handles its death and the triggers that depend on it.
	 */
	public void updateEnemies()
	{
		// Offsets as (x, y) pairs picked by slot or side: chase points sit 10 pixels and flank
		// points 64 pixels above, right, below or left of the player, so nearby enemies spread
		// out. Example: slot 2 gives index 4, chase point (0, 10).
		int[] chaseOffsets={0,-10,10,0,0,10,-10,0};
		int[] flankOffsets={0,-64,64,0,0,64,-64,0};
		if (spellTimer<20 || spellTimer>=40)
		{
			for (int i=1; i<sprites.animData.length; i++)
			{
				if (sprites.animData[i][0]<0)
				{
					byte facing=sprites.animData[i][1];
					int status=sprites.updateState(i);
					if (status==0)
					{
						if (!sprites.tickHitTimer(i))
						{
							// Column 7 of spriteExtra is an attack cooldown; the direction test
							// only runs once it reaches 0.
							if (sprites.spriteExtra[i][7]>0) sprites.spriteExtra[i][7]--;
							int attack;
							if (sprites.spriteExtra[i][7]==0) attack=sprites.getDirectionToPlayer(i);
							else attack=-1;
							if (attack!=-1)
							{
								if (sprites.setAnimation(i,8+attack,false))
								{
									// Slots whose column 0 low seven bits equal 2 also step to a
									// flank point and wait 25 frames; every attack sets
									// hitCounters to 2, counted down below before damage lands.
									if ((sprites.animData[i][0]&0x7f)==2)
									{
										int side=i+random.nextInt()%2;
										sprites.moveTowards(i,sprites.spritePos[0][0]+flankOffsets[side<<1&7],sprites.spritePos[0][1]+flankOffsets[(side<<1)+1&7]);
										sprites.spriteExtra[i][7]=25;
										sprites.setHitTimer(i,5);
									}
									else sprites.setHitTimer(i,10);
									sprites.hitCounters[i]=2;
								}
							}
							else
							{
								// Every fourth frame, an enemy for which canAttack holds while the
								// player is visible alerts all enemies in a 256-pixel square.
								if ((frameCounter&3)==0 && !invisible && sprites.canAttack(i))
								{
									System.out.println("Constantine seen!");
									alertArea(sprites.spritePos[0][0]-128,sprites.spritePos[0][1]-128,256,256);
								}
								// Each slot retargets on the one frame in eight where
								// frameCounter&7 equals its slot bits, spreading the work.
								if (sprites.spriteExtra[i][7]==0 && sprites.spriteExtra[i][5]>0 && (frameCounter&7)==(i&7))
								{
									sprites.moveTowards(i,sprites.spritePos[0][0]+chaseOffsets[i<<1&7],sprites.spritePos[0][1]+chaseOffsets[(i<<1)+1&7]);
									if ((frameCounter&0x1f)==(i&7)) sprites.toggleFlag(i);
								}
								boolean moving=sprites.updateBehavior(i);
								sprites.setAnimation(i,(moving?4:0)+sprites.animData[i][1],facing!=sprites.animData[i][1] || !moving);
							}
						}
						else
						{
							// Damage lands once when the counter reaches 0, and -1 prevents
							// repeats; a shield halves it, so 6 becomes 3.
							if (sprites.hitCounters[i]==0)
							{
								sprites.hitCounters[i]=-1;
								health-=shielded? sprites.getAttackDamage(i)>>1: sprites.getAttackDamage(i);
								if (health<0) health=0;
								damageFlash=4;
								// Knock the player back
								if (sprites.animData[i][1]==0) sprites.moveY(0,-4,false);
								else if (sprites.animData[i][1]==1) sprites.moveY(0,4,false);
								else if (sprites.animData[i][1]==2) sprites.moveX(0,-4,false);
								else if (sprites.animData[i][1]==3) sprites.moveX(0,4,false);
								idleTimer=100;
								// At 0 health the death trigger is the type-5 trigger of chunk 0
								// whose objective range covers the current one; it runs 20 frames
								// later.
								if (health<=0 && deathTimer==0)
								{
									for (int t=0; t<tileMap.chunkTriggers[0].length; t++)
									{
										// Trigger records: bits 4 to 6 of byte 2 give the type,
										// bytes 3 and 4 the lowest and highest objective.
										if ((tileMap.chunkTriggers[0][t][2]&0x70)>>4==5 && objective>=(tileMap.chunkTriggers[0][t][3]&0xff)
												&& objective<=(tileMap.chunkTriggers[0][t][4]&0xff))
										{
											deathTrigger=t;
											deathTimer=20;
											paused=true;
										}
									}
								}
							}
							else
							{
								sprites.hitCounters[i]--;
								System.out.println("SpriteHit i="+i+" val="+sprites.hitCounters[i]);
							}
							sprites.setAnimation(i,sprites.animData[i][1],false);
						}
					}
					else
					{
						if (status==1) sprites.setAnimation(i,12+sprites.animData[i][1],true);
						else if (status==3) sprites.setAnimation(i,20,true);
						// Column 6 at 0 marks a death not yet handled; it becomes -1 below, so
						// this runs once per enemy.
						if (sprites.animData[i][6]==0)
						{
							boolean anyAlive=false;
							for (int other=1; other<sprites.animData.length; other++)
							{
								if (sprites.animData[other][6]>0)
								{
									anyAlive=true;
									break;
								}
							}
							// With no enemy left, a type-7 trigger in range runs its script and
							// ends this pass.
							if (!anyAlive)
							{
								for (int t=0; t<tileMap.chunkTriggers[0].length; t++)
								{
									if ((tileMap.chunkTriggers[0][t][2]&0x70)>>4==7 && objective>=(tileMap.chunkTriggers[0][t][3]&0xff)
											&& objective<=(tileMap.chunkTriggers[0][t][4]&0xff))
									{
										keyCode=0;
										System.out.println("All Enemies Dead Trigger triggered");
										tileMap.activeTriggerChunk=0;
										tileMap.activeTriggerIndex=t;
										tileMap.loadTriggerScript();
										runScript(tileMap.script);
										return;
									}
								}
							}
							if (sprites.lastSprite==i) objective=70;
							sprites.animData[i][6]=-1;
						}
						// Status 5 runs a type-3 trigger in range.
						if (status==5)
						{
							for (int t=0; t<tileMap.chunkTriggers[0].length; t++)
							{
								if ((tileMap.chunkTriggers[0][t][2]&0x70)>>4==3 && objective>=tileMap.chunkTriggers[0][t][3]
										&& objective<=(tileMap.chunkTriggers[0][t][4]&0xff))
								{
									tileMap.activeTriggerChunk=0;
									tileMap.activeTriggerIndex=t;
									tileMap.loadTriggerScript();
									runScript(tileMap.script);
									return;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves the sniper sight by dx and dy, turns the player toward it and scrolls the view to keep
	 * it visible, then shows the standing or shotgun pose in the new facing.
	 */
	public void moveSniper(int dx,int dy)
	{
		short px=sprites.spritePos[0][0];
		short py=sprites.spritePos[0][1];
		sniperX+=dx;
		sniperY+=dy;
		// Keep the sight within 128 pixels of the player
		if (Math.abs(px-sniperX)>128)
		{
			if (sniperX<px) sniperX=px-128;
			else sniperX=px+128;
		}
		if (Math.abs(py-sniperY)>128)
		{
			if (sniperY<py) sniperY=py-128;
			else sniperY=py+128;
		}
		if (sniperX<8) sniperX=8;
		else if (sniperX>(tileMap.mapWidth<<4)-8) sniperX=(tileMap.mapWidth<<4)-8;
		if (sniperY<8) sniperY=8;
		else if (sniperY>(tileMap.mapHeight<<4)-8) sniperY=(tileMap.mapHeight<<4)-8;
		// Facing follows the larger distance: 0 up or 1 down when the vertical gap is larger,
		// otherwise 2 left or 3 right.
		int absX=Math.abs(px-sniperX);
		int absY=Math.abs(py-sniperY);
		// Turn the player towards the sight
		if (px-sniperX>0)
		{
			if (py-sniperY<0) sprites.animData[0][1]=(byte)(absY>absX?1:2);
			else sprites.animData[0][1]=(byte)(absY>absX?0:2);
		}
		else if (py-sniperY<0) sprites.animData[0][1]=(byte)(absY>absX?1:3);
		else sprites.animData[0][1]=(byte)(absY>absX?0:3);
		// Scrolls just enough to keep the sight 8 pixels inside the view, then sets the target
		// equal to the camera so updateCamera does not pull back.
		if (sniperX-cameraX-8<0) cameraX=sniperX-8;
		else if (sniperX-cameraX+8>viewWidth) cameraX=sniperX-viewWidth+8;
		if (sniperY-cameraY-8<0) cameraY=sniperY-8;
		else if (sniperY-cameraY+8>playHeight) cameraY=sniperY-playHeight+8;
		targetCamX=cameraX;
		targetCamY=cameraY;
		updateCamera(false);
		sprites.setAnimation(0,sprites.animData[0][1]+(weaponMode==1?4:0),true);
	}
	
	// Player portrait in the status bar, blinking now and then
	public void drawFlicker(Graphics g)
	{
		// nextInt()%100 below -90 (9 of 199 values) shows the blink frame for one paint; otherwise
		// a second draw below -95 (4 of 199) starts a 50-paint alternate frame. While a spell runs
		// a different portrait is shown.
		if (spellTimer==0)
		{
			g.setClip(1,screenHeight-38,36,35);
			g.drawImage(spriteSheet,1,screenHeight-59,0);
			g.setClip(18,screenHeight-23,15,6);
			if (random.nextInt()%100+90<0)
			{
				g.drawImage(spriteSheet,-18,screenHeight-44,0);
			}
			else if (flickerTimer>0)
			{
				flickerTimer--;
				g.drawImage(spriteSheet,-18,screenHeight-50,0);
			}
			else if (random.nextInt()%100+95<0)
			{
				flickerTimer=50;
			}
		}
		else
		{
			g.setClip(1,screenHeight-39,38,36);
			g.drawImage(spriteSheet,-50,screenHeight-60,0);
		}
	}
	
	/**
	 * Draws either the loading screen or a replacing overlay alone; otherwise the map, sprites and
	 * objects in depth order, the ampule, markers, rain, status bar and meters. The flash counters
	 * of the bars advance here, once per paint.
	 */
	public void drawGame(Graphics g)
	{
		int[] drawn={0,0};
		if (loading)
		{
			if (quickLoad)
			{
				g.setColor(0x000000);
				g.fillRect(0,0,screenWidth,30);
				drawText(g,0,"LOADING",screenWidth>>1,10,true);
			}
			else
			{
				g.setColor(0x000000);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage(loadingImage,0,71,0);
				drawText(g,3,chapterTitle,6,63,false);
				drawText(g,3,"LOADING\\\\\\",124,141,false);
			}
			return;
		}
		if (pauseState>0 && pauseState!=9)
		{
			drawPauseScreen(g);
			return;
		}
		// The map is split into 192 pixel blocks; find the ones on screen
		firstBlock=cameraY/192*tileMap.chunkCols+cameraX/192;
		// Example: camera (200, 50) on a map three blocks wide gives block 1 with offsets (-8,
		// -50), so blocks 1, 2, 4 and 5 are visible and 7 and 8 form the row below; ids past the
		// map become -1.
		blockOffsetX=-(cameraX%192);
		blockOffsetY=-(cameraY%192);
		visibleBlocks[0]=firstBlock;
		visibleBlocks[1]=tileMap.chunkCols!=1 && blockOffsetX!=0? visibleBlocks[0]+1: -1;
		visibleBlocks[2]=tileMap.chunkRows!=1 && blockOffsetY!=0? firstBlock+tileMap.chunkCols: -1;
		visibleBlocks[3]=visibleBlocks[1]>=0 && visibleBlocks[2]>=0? visibleBlocks[2]+1: -1;
		visibleBlocks[4]=visibleBlocks[2]<0? visibleBlocks[0]+tileMap.chunkCols: visibleBlocks[2]+tileMap.chunkCols;
		visibleBlocks[5]=visibleBlocks[3]<0? visibleBlocks[1]+tileMap.chunkCols: visibleBlocks[3]+tileMap.chunkCols;
		for (int i=0; i<6; i++)
		{
			if (visibleBlocks[i]>=tileMap.chunkCols*tileMap.chunkRows) visibleBlocks[i]=-1;
		}
		if (fullRedraw)
		{
			tileMap.drawMap(g,cameraX,cameraY,shakeX,shakeY,true);
			fullRedraw=false;
		}
		tileMap.drawMap(g,cameraX,cameraY,shakeX,shakeY,false);
		// The shake is added to the camera only while sprites and objects are drawn; the matching
		// subtraction near the end restores it, so the two blocks must stay paired.
		if (shaking)
		{
			cameraX+=shakeX;
			cameraY+=shakeY;
			blockOffsetX-=shakeX;
			blockOffsetY-=shakeY;
		}
		tileMap.setView(g,this);
		sprites.beginFrame(g,this);
		// Column 10 of the player is -16 while invisible and 0 otherwise, refreshed each paint.
		sprites.animData[0][10]=invisible? (byte)-16: (byte)0;
		if ((deathTimer&1)==1) sprites.animData[0][2]=-1;
		sprites.gatherSpritesByLayer();
		if ((deathTimer&1)==1) sprites.computeLayer(0);
		// Draw objects and sprites of each block row sorted by their y position
		for (int i=0; i<4 && visibleBlocks[i]>=0; i+=2)
		{
			// For each block row a merge runs over the left block's objects, the right block's
			// objects and the row's sprites, drawing whichever lies higher first; an object's row
			// is the low nibble of its pair's first byte times 16, compared with the sprite's y
			// within its 192-pixel block. The order is right when each list is already sorted by
			// y.
			int right=i+1;
			int row=i>>1;
			if (visibleBlocks[right]>=0)
			{
				int objCount=(tileMap.objects[visibleBlocks[i]].length>>1)+(tileMap.objects[visibleBlocks[right]].length>>1);
				int spriteIdx=0;
				drawn[1]=0;
				drawn[0]=0;
				for (int n=0; n<objCount+sprites.rowCounts[row]; n++)
				{
					if (drawn[0]+drawn[1]==objCount)
					{
						sprites.drawSprite(sprites.rowSprites[row][spriteIdx]);
						spriteIdx++;
					}
					else if (spriteIdx==sprites.rowCounts[row])
					{
						if (drawn[0]<tileMap.objects[visibleBlocks[i]].length>>1)
						{
							tileMap.drawObject(drawn[0],visibleBlocks[i],i,false);
							drawn[0]++;
						}
						else if (drawn[1]<tileMap.objects[visibleBlocks[right]].length>>1)
						{
							tileMap.drawObject(drawn[1],visibleBlocks[right],right,false);
							drawn[1]++;
						}
					}
					else
					{
						int side;
						if (drawn[0]==tileMap.objects[visibleBlocks[i]].length>>1) side=1;
						else if (drawn[1]==tileMap.objects[visibleBlocks[right]].length>>1) side=0;
						else side=(tileMap.objects[visibleBlocks[i]][drawn[0]<<1]&0xf)<(tileMap.objects[visibleBlocks[right]][drawn[1]<<1]&0xf)? 0: 1;
						if ((tileMap.objects[visibleBlocks[i+side]][drawn[side]<<1]&0xf)<<4<sprites.spritePos[sprites.rowSprites[row][spriteIdx]][1]%192)
						{
							tileMap.drawObject(drawn[side],visibleBlocks[i+side],i+side,false);
							drawn[side]++;
						}
						else
						{
							sprites.drawSprite(sprites.rowSprites[row][spriteIdx]);
							spriteIdx++;
						}
					}
				}
			}
			else
			{
				int spriteIdx=0;
				drawn[0]=0;
				int objCount=tileMap.objects[visibleBlocks[i]].length>>1;
				for (int n=0; n<objCount+sprites.rowCounts[row]; n++)
				{
					if (drawn[0]==objCount)
					{
						sprites.drawSprite(sprites.rowSprites[i>>1][spriteIdx]);
						spriteIdx++;
					}
					else if (spriteIdx==sprites.rowCounts[i>>1])
					{
						tileMap.drawObject(drawn[0],visibleBlocks[i],i,false);
						drawn[0]++;
					}
					else if ((tileMap.objects[visibleBlocks[i]][drawn[0]<<1]&0xf)<<4<sprites.spritePos[sprites.rowSprites[row][spriteIdx]][1]%192)
					{
						tileMap.drawObject(drawn[0],visibleBlocks[i],i,false);
						drawn[0]++;
					}
					else
					{
						sprites.drawSprite(sprites.rowSprites[row][spriteIdx]);
						spriteIdx++;
					}
				}
			}
		}
		// Sprites of the third row are drawn unsorted after the rest.
		if (visibleBlocks[4]>=0)
		{
			for (int i=0; i<sprites.rowCounts[2]; i++) sprites.drawSprite(sprites.rowSprites[2][i]);
		}
		if (projectileFrame!=-1)
		{
			// A lobbed ampule is drawn lobOffset lower while flying and 32 lower once exploding,
			// where its collision and blast are checked.
			int lift=lobbed && projectileFrame>1? 32: lobOffset;
			g.setClip(projectileX-cameraX-explosionFrames[projectileFrame][4],projectileY-cameraY-explosionFrames[projectileFrame][5]+lift,
					explosionFrames[projectileFrame][2],explosionFrames[projectileFrame][3]);
			g.drawImage(ampuleImage,projectileX-cameraX-explosionFrames[projectileFrame][4]-explosionFrames[projectileFrame][0],
					projectileY-cameraY-explosionFrames[projectileFrame][5]-explosionFrames[projectileFrame][1]+lift,0);
		}
		tileMap.drawChunks();
		if (actionTrigger==1) sprites.spriteExtra[0][5]=50;
		else if (actionTrigger==2) sprites.spriteExtra[0][5]=60;
		else sprites.spriteExtra[0][5]=0;
		if (sniperMode)
		{
			g.setClip(sniperX-cameraX-7,sniperY-cameraY-7,16,16);
			g.drawImage(guiImage,sniperX-cameraX-7,sniperY-cameraY-20,0);
		}
		if (showArrow)
		{
			g.setClip((arrowX<<4)-cameraX+2,(arrowY<<4)-cameraY+(frameCounter&3),12,12);
			g.drawImage(guiImage,(arrowX<<4)-cameraX-7,(arrowY<<4)-cameraY+(frameCounter&3),0);
		}
		if (raining)
		{
			g.setClip(0,0,screenWidth,screenHeight);
			drawRainLines(g,0x658F91);
		}
		g.setClip(0,0,screenWidth,screenHeight);
		if (letterbox)
		{
			g.setColor(0x000000);
			g.fillRect(0,0,screenWidth,40);
			g.fillRect(0,screenHeight-40,screenWidth,40);
		}
		
		// Status bar
		g.drawImage(spriteSheet,0,screenHeight-21,0);
		drawFlicker(g);
		if (weaponMode==1)
		{
			g.setClip(87,screenHeight-21,47,21);
			g.drawImage(spriteSheet,-2,screenHeight-42,0);
			// Shells go in rows of 6, 7 pixels apart; ampules below go in rows of 4.
			for (int i=0; i<shotgunShells; i++)
			{
				g.setClip(89+i%6*7,screenHeight-18+i/6*9,7,8);
				g.drawImage(spriteSheet,89+i%6*7-136,screenHeight-18+i/6*9-49,0);
			}
		}
		else if (weaponMode==2)
		{
			g.setClip(87,screenHeight-21,47,21);
			g.drawImage(spriteSheet,-2,screenHeight-63,0);
			for (int i=0; i<ampuleCount; i++)
			{
				g.setClip(105+(i&3)*7,screenHeight-17+(i>>2)*8,5,6);
				g.drawImage(spriteSheet,105+(i&3)*7-136,screenHeight-60+(i>>2)*8,0);
			}
		}
		g.setClip(136,screenHeight-22,40,22);
		g.drawImage(spriteSheet,0,screenHeight-43,0);
		g.setClip(142,screenHeight-25,9,10);
		if (hudLights[0]) g.drawImage(spriteSheet,-5,screenHeight-25-47,0);
		else g.drawImage(spriteSheet,-5,screenHeight-25-61,0);
		g.setClip(151,screenHeight-29,11,10);
		if (hudLights[2]) g.drawImage(spriteSheet,-5,screenHeight-29-43,0);
		else g.drawImage(spriteSheet,-5,screenHeight-29-57,0);
		g.setClip(162,screenHeight-25,9,10);
		if (hudLights[1]) g.drawImage(spriteSheet,-5,screenHeight-25-47,0);
		else g.drawImage(spriteSheet,-5,screenHeight-25-61,0);
		g.setClip(0,0,screenWidth,screenHeight);
		
		// Health bar
		if (damageFlash>0) damageFlash--;
		// Odd values draw the bar white, so 4 gives two white paints and the 6 used for energy
		// gives three.
		if ((damageFlash&1)==0)
		{
			if (health>0)
			{
				g.setColor(shielded? 0xD32CC5: 0x167B2F);
				g.fillRect(40,screenHeight-14,health,3);
				g.setColor(shielded? 0xA7239C: 0x116325);
				g.fillRect(40,screenHeight-15,health,1);
				if (health>2) g.fillRect(40,screenHeight-14,1,3);
				g.setColor(shielded? 0xF733E7: 0x3FF56D);
				g.fillRect(39+health,screenHeight-14,1,3);
			}
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.fillRect(40,screenHeight-15,health,4);
		}
		
		// Spell energy bar
		if (energyFlash>0) energyFlash--;
		if ((energyFlash&1)==0)
		{
			if (sanity>0)
			{
				g.setColor(0x0077A2);
				g.fillRect(40,screenHeight-7,sanity,3);
				g.setColor(0x005E7E);
				g.fillRect(40,screenHeight-8,sanity,1);
				if (sanity>2) g.fillRect(40,screenHeight-7,1,3);
				g.setColor(0x34C5FE);
				g.fillRect(39+sanity,screenHeight-7,1,3);
			}
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.fillRect(40,screenHeight-8,40,4);
		}
		// The danger light shows every dangerLevel-th frame, so closer enemies make it blink
		// faster.
		if (dangerLevel!=0 && frameCounter%dangerLevel==0)
		{
			g.setColor(0xE00000);
			g.fillRoundRect(149,191,15,15,15,15);
		}
		if (shaking)
		{
			cameraX-=shakeX;
			cameraY-=shakeY;
			blockOffsetX+=shakeX;
			blockOffsetY+=shakeY;
		}
		// The exorcism overlay is drawn over the game view, while the other overlays replace it.
		if (pauseState==9) drawPauseScreen(g);
		if (gameMode==1)
		{
			String count=toFontDigits(enemyTotal);
			g.setColor(0x000000);
			g.fillRect(7,1,54,10);
			g.setColor(0x114444);
			g.drawRect(7,1,54,10);
			drawText(g,2,"ENEMIES` "+count,10,5,false);
		}
		if (chapterSelect)
		{
			g.setClip(0,0,176,32);
			g.setColor(0x000000);
			g.fillRect(0,0,176,32);
			g.setColor(0xFFFFFF);
			g.setFont(hudFont);
			g.drawString("Jump To Chapter? (2 - 7)",8,8,0);
		}
	}
	
	// Input for the in-game overlays; returns true when the level was left
	public boolean handleMenus()
	{
		// Routes keys to the open overlay; with none open, a soft key opens the pause menu with
		// the main theme.
		if (pauseState>0)
		{
			switch (pauseState)
			{
			case 1:
				return updatePauseMenu();
			case 2:
				inventoryInput();
				return false;
			case 5:
				updateMessage();
				return false;
			case 6:
				// Stays paused until a key is held down.
				paused=keyCode==0;
				return false;
			case 7:
				updateDialogue();
				return false;
			case 8:
				updateMapChoice();
				return false;
			case 9:
				if (minigameState==6) minigameInput();
				return false;
			case 10:
				updateHelp();
				return false;
			default: break;
			}
		}
		switch (keyCode)
		{
		case KEY_SOFTKEY2:
		case KEY_SOFTKEY1:
			paused=true;
			keyCode=0;
			pauseState=1;
			if (soundOn)
			{
				stopSound();
				playSound(AUDIOMAIN);
			}
			System.out.println("Game Paused");
			break;
		default: break;
		}
		return false;
	}
	
	/**
	 * Moves the camera up to 6 pixels per axis toward the target without overshooting, then clamps
	 * it into the map with a one-pixel margin at the far edges. Example: target 100 with camera 97
	 * gives 103, snapped back to 100.
	 */
	public void updateCamera(boolean recentre)
	{
		if (recentre)
		{
			// Look ahead in the direction the player faces
			targetCamY=sprites.spritePos[0][1]-(playHeight>>1);
			targetCamX=sprites.spritePos[0][0]-(viewWidth>>1);
			switch (sprites.animData[0][1])
			{
			case 0: targetCamY-=32; break;
			case 1: targetCamY+=32; break;
			case 2: targetCamX-=32; break;
			case 3: targetCamX+=32; break;
			default: break;
			}
		}
		if (targetCamY<cameraY)
		{
			cameraY-=6;
			if (targetCamY>cameraY) cameraY=targetCamY;
		}
		else if (targetCamY>cameraY)
		{
			cameraY+=6;
			if (targetCamY<cameraY) cameraY=targetCamY;
		}
		if (targetCamX<cameraX)
		{
			cameraX-=6;
			if (targetCamX>cameraX) cameraX=targetCamX;
		}
		else if (targetCamX>cameraX)
		{
			cameraX+=6;
			if (targetCamX<cameraX) cameraX=targetCamX;
		}
		if (cameraY<0) cameraY=0;
		if (cameraY+playHeight>=tileMap.mapPixelHeight-1) cameraY=tileMap.mapPixelHeight-playHeight-1;
		if (cameraX<0) cameraX=0;
		if (cameraX+viewWidth>=tileMap.mapPixelWidth-1) cameraX=tileMap.mapPixelWidth-viewWidth-1;
	}
	
	/**
	 * Player input for one frame: chapter jump keys, fire, movement or sight movement, inventory,
	 * sniper toggle and the resting pose. Movement keys are not cleared, so holding one walks 4
	 * pixels per frame.
	 */
	public void handleInput()
	{
		boolean moved=false;
		int chapterChosen=0;
		if (chapterSelect)
		{
			switch (keyCode)
			{
			case KEY_NUM2:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=7;
				chapterSelect=false;
				break;
			case KEY_NUM3:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=20;
				chapterSelect=false;
				break;
			case KEY_NUM4:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=35;
				chapterSelect=false;
				break;
			case KEY_NUM5:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=43;
				chapterSelect=false;
				break;
			case KEY_NUM6:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=48;
				chapterSelect=false;
				break;
			case KEY_NUM7:
				unlockedItems[0]=true;
				unlockedItems[1]=true;
				unlockedItems[2]=true;
				unlockedItems[3]=true;
				unlockedItems[4]=true;
				unlockedItems[5]=true;
				unlockedItems[6]=true;
				objective=53;
				chapterSelect=false;
				break;
			default: break;
			}
			if (chapterChosen!=0)
			{
				chapterSelect=false;
				keyCode=0;
				sprites.computeLayer(0);
				updateCamera(true);
				cameraX=targetCamX;
				cameraY=targetCamY;
				updateCamera(false);
			}
		}
		if (keyCode!=0) idleTimer=80;
		// After a spell, keys are ignored for inputDelay frames.
		if (inputDelay>0)
		{
			inputDelay--;
			return;
		}
		switch (keyCode)
		{
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			moveHeld=false;
			// Standing on an action trigger of type 1 or 2 turns fire into using it, except in
			// sniper mode.
			if (actionTrigger!=1 && actionTrigger!=2 || sniperMode)
			{
				if (invisible)
				{
					invisible=false;
					spellTimer=0;
					break;
				}
				if (!unlockedItems[0]) break;
				// Each attack needs setAnimation to accept its animation; when it refuses, nothing
				// fires and no ammunition is spent.
				if (fireCooldown==0)
				{
					if (weaponMode==1 && shotgunShells>0 && sprites.setAnimation(0,sprites.animData[0][1]+16,idle))
					{
						// Shotgun: close hits do the most damage
						idle=false;
						// From the sight, a 32 by 48 box below it takes 10. Otherwise three
						// growing boxes ahead are tried in turn for 15, 11 and 7 damage, and the
						// first that finds any target ends the shot.
						if (sniperMode) hitArea(sniperX-16,sniperY,32,48,10,false);
						else
						{
							switch (sprites.animData[0][1])
							{
							case 0:
								if (!hitArea(sprites.spritePos[0][0]-16,sprites.spritePos[0][1]-32,32,32,15,false)
										&& !hitArea(sprites.spritePos[0][0]-32,sprites.spritePos[0][1]-80,64,48,11,false))
									hitArea(sprites.spritePos[0][0]-48,sprites.spritePos[0][1]-144,96,64,7,false);
								break;
							case 1:
								if (!hitArea(sprites.spritePos[0][0]-16,sprites.spritePos[0][1],32,32,15,false)
										&& !hitArea(sprites.spritePos[0][0]-32,sprites.spritePos[0][1]+32,64,48,11,false))
									hitArea(sprites.spritePos[0][0]-48,sprites.spritePos[0][1]+80,96,64,7,false);
								break;
							case 2:
								if (!hitArea(sprites.spritePos[0][0]-32,sprites.spritePos[0][1]-16,32,32,15,false)
										&& !hitArea(sprites.spritePos[0][0]-80,sprites.spritePos[0][1]-32,48,64,11,false))
									hitArea(sprites.spritePos[0][0]-144,sprites.spritePos[0][1]-48,64,96,7,false);
								break;
							case 3:
								if (!hitArea(sprites.spritePos[0][0],sprites.spritePos[0][1]-16,32,32,15,false)
										&& !hitArea(sprites.spritePos[0][0]+32,sprites.spritePos[0][1]-32,48,64,11,false))
									hitArea(sprites.spritePos[0][0]+80,sprites.spritePos[0][1]-48,64,96,7,false);
								break;
							default: break;
							}
						}
						// Some objectives advance on a first use: 31 with the shotgun, 2 with a
						// punch, 44 with an ampule.
						if (objective==31)
						{
							objective=32;
							checkTriggers();
						}
						// A shot alerts enemies in a 320-pixel square around the player.
						alertArea(sprites.spritePos[0][0]-160,sprites.spritePos[0][1]-160,320,320);
						playSound(AUDIOSHOTGUN);
						shotgunShells--;
						if (shotgunShells==0)
						{
							weaponMode=0;
							sniperMode=false;
						}
						fireCooldown=10;
					}
					else if (weaponMode==0 && sprites.setAnimation(0,sprites.animData[0][1]+22,idle))
					{
						// Punch
						if (objective==2)
						{
							objective=3;
							checkTriggers();
						}
						idle=false;
						// A punch steps the player one pixel forward and rechecks triggers.
						if (sprites.animData[0][1]<2) sprites.moveY(0,sprites.animData[0][1]==0?-1:1,true);
						if (sprites.animData[0][1]>1) sprites.moveX(0,sprites.animData[0][1]==2?-1:1,true);
						checkTriggers();
						punchHitDelay=3;
						punchTimer=50;
						fireCooldown=3;
					}
					else if (ampuleCount>0 && weaponMode==2 && projectileSteps==-1 && projectileFrame==-1
							&& sprites.setAnimation(0,sprites.animData[0][1]+22,idle))
					{
						// Throw an ampule
						ampuleCount--;
						if (sniperMode)
						{
							lobbed=false;
							ignoreCollision=true;
							// Adding 32 cancels the 32 that aimProjectile subtracts, so the flight
							// ends at the sight.
							aimProjectile(sniperX,sniperY+32);
						}
						else
						{
							// Normal throws aim 80 pixels ahead, or 110 when facing down; sideways
							// throws are lobbed.
							int targetX=sprites.spritePos[0][0]+(sprites.animData[0][1]==2?-80:0)+(sprites.animData[0][1]==3?80:0);
							int targetY=sprites.spritePos[0][1]+(sprites.animData[0][1]==0?-80:0)+(sprites.animData[0][1]==1?110:0);
							if (sprites.animData[0][1]!=2 && sprites.animData[0][1]!=3) lobbed=false;
							else lobbed=true;
							ignoreCollision=false;
							aimProjectile(targetX,targetY);
						}
						if (objective==44)
						{
							objective=45;
							checkTriggers();
						}
						if (ampuleCount==0)
						{
							weaponMode=0;
							sniperMode=false;
						}
					}
				}
				keyCode=0;
				break;
			}
			// Fire on an action trigger runs the script loaded for that trigger.
			tileMap.loadTriggerScript();
			runScript(tileMap.script);
			keyCode=0;
			break;
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			moveHeld=true;
			if (!sniperMode)
			{
				moved=sprites.moveX(0,4,true);
				break;
			}
			moveSniper(8,0);
			break;
		case KEY_LEFT_ARROW:
		case KEY_NUM4:
			moveHeld=true;
			if (!sniperMode)
			{
				moved=sprites.moveX(0,-4,true);
				break;
			}
			moveSniper(-8,0);
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			moveHeld=true;
			if (!sniperMode)
			{
				moved=sprites.moveY(0,4,true);
				break;
			}
			moveSniper(0,8);
			break;
		case KEY_UP_ARROW:
		case KEY_NUM2:
			moveHeld=true;
			if (!sniperMode)
			{
				moved=sprites.moveY(0,-4,true);
				break;
			}
			moveSniper(0,-8);
			break;
		case KEY_STAR:
			if (unlockedItems[3])
			{
				paused=true;
				idleAnimating=false;
				keyCode=0;
				pauseState=2;
				System.out.println("Inventory Screen Shown");
			}
			break;
		case KEY_NUM3:
		case KEY_NUM9:
			break;
		case KEY_NUM7:
			if (weaponMode>0)
			{
				sniperMode=!sniperMode;
				keyCode=0;
				if (sniperMode)
				{
					System.out.println("Player in sniper mode");
					sniperX=sprites.spritePos[0][0];
					sniperY=sprites.spritePos[0][1]-24;
				}
			}
			break;
		default:
			// No key: back to the standing pose, plus 4 with the shotgun or 27 while the
			// post-punch stance lasts.
			if (sprites.setAnimation(0,sprites.animData[0][1]+(weaponMode==1?4:punchTimer>0?27:0),moveHeld)) idle=true;
			break;
		}
		// A step was taken: walking animation (plus 8, or 12 with the shotgun), idle and punch
		// stance cancelled, then triggers rechecked at the new spot.
		if (moved)
		{
			sprites.setAnimation(0,sprites.animData[0][1]+(weaponMode==1?12:8),idle);
			idle=false;
			actionTrigger=0;
			idleAnimating=false;
			punchTimer=0;
			checkTriggers();
		}
		// Outside sniper mode and script waits the player is moved and the camera follows.
		if (!sniperMode && scriptWait==0)
		{
			sprites.tryMove(0,false);
			sprites.computeLayer(0);
			updateCamera(true);
		}
	}
	
	/**
	 * Looks up the trigger under the player for the current objective: type 0 runs its script,
	 * type 6 too unless invisible, types 1, 2 and 4 only set actionTrigger, and no trigger clears
	 * it.
	 */
	public void checkTriggers()
	{
		byte type;
		if ((type=tileMap.getTriggerAt(sprites.spritePos[0][0],sprites.spritePos[0][1],objective))>=0)
		{
			switch (type)
			{
			case 0:
				tileMap.loadTriggerScript();
				runScript(tileMap.script);
				break;
			case 1:
				actionTrigger=1;
				break;
			case 2:
				actionTrigger=2;
				break;
			case 4:
				actionTrigger=4;
				break;
			case 6:
				if (!invisible)
				{
					tileMap.loadTriggerScript();
					runScript(tileMap.script);
				}
				break;
			default: break;
			}
		}
		else actionTrigger=0;
	}
	
	/**
	 * Draws a scrolling text panel of game or menu text. Its height is an estimate: length over 20
	 * plus one per '/', capped at 15 lines of 8 pixels. Example: 130 characters with 2 breaks give
	 * 8 lines and an 89-pixel box. A title takes two lines of a full-size panel.
	 */
	public void drawPanel(Graphics g,int text,String title,boolean gameText)
	{
		boolean hasTitle=false;
		if (title!=null)
		{
			hasTitle=true;
			dialogHasTitle=true;
		}
		else dialogHasTitle=false;
		if (gameText) loadText(text);
		else loadMenuText(text);
		if (dialogState==DIALOGMESSAGE)
		{
			g.setColor(0x000000);
			g.fillRect(0,0,screenWidth,screenHeight);
		}
		// Estimate the number of lines from the text length and explicit breaks
		int lines=currentText.length()/20;
		for (int i=0; i<currentText.length(); i++)
		{
			if (currentText.charAt(i)=='/') lines++;
		}
		if (lines>15) lines=15;
		g.setColor(0x000000);
		g.fillRect(16,32,viewWidth-32,lines*8+25);
		// The instructions screen is plain black with no border.
		if (dialogState!=DIALOGMESSAGE)
		{
			g.setColor(0x114444);
			g.drawRect(16,32,viewWidth-32,lines*8+25);
		}
		if (hasTitle)
		{
			drawText(g,0,title,screenWidth>>1,40,true);
			int shown=lines;
			if (shown==15) shown-=2;
			drawWrappedText(g,2,currentText,25,65,viewWidth-50,shown*8,dialogScroll,false);
		}
		else drawWrappedText(g,2,currentText,25,45,viewWidth-50,lines*8,dialogScroll,false);
		// Scroll marks from the gui image show above and below; when nothing remains below, BEGIN
		// or DONE appears instead.
		if ((pageFlags&MOREABOVE)>0 && dialogScroll>0)
		{
			g.setClip(viewWidth-30,37,9,5);
			g.drawImage(guiImage,viewWidth-30,32,TOPLEFT);
		}
		if ((pageFlags&MOREBELOW)>0)
		{
			g.setClip(viewWidth-30,45+lines*8,9,5);
			g.drawImage(guiImage,viewWidth-30,45+lines*8,TOPLEFT);
		}
		else
		{
			g.setClip(0,0,screenWidth,screenHeight);
			if (dialogState==DIALOGMESSAGE) drawText(g,1,"BEGIN",screenWidth>>1,45+lines*8+3,true);
			else drawText(g,1,"DONE",130,45+lines*8+3,false);
		}
	}
	
	/**
	 * Cancel sits on the left and confirm on the right, matching the soft keys the dialog handlers
	 * read.
	 */
	public void drawConfirm(Graphics g,String message)
	{
		g.setColor(0x000000);
		g.fillRect(16,84,viewWidth-32,33);
		g.setColor(0x114444);
		g.drawRect(16,84,viewWidth-32,33);
		drawText(g,2,message,viewWidth>>1,92,true);
		g.setClip(0,0,screenWidth,screenHeight);
		drawText(g,1,"CONFIRM",115,108,false);
		drawText(g,1,"CANCEL",20,108,false);
	}
	
	public void drawGameOver(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.setColor(0xEE1111);
		g.drawRect(16,screenHeight-33,viewWidth-32,16);
		g.setClip(0,0,screenWidth,screenHeight);
		drawText(g,0,"GAME OVER",screenWidth>>1,(screenHeight>>1)-20,true);
		drawText(g,1,"RETRY",128,screenHeight-50+13+8+3,false);
		drawText(g,1,"MENU",26,screenHeight-50+13+8+3,false);
	}
	
	public void drawWin(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		drawText(g,0,"CONGRATULATIONS",screenWidth>>1,25,true);
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x66AAAA);
		g.drawRect(25,90,viewWidth-50,30);
		String message;
		if (dialogState==DIALOGWINOVER) message="YOU HAVE COMPLETED THE GAME";
		else message="ONCE AGAIN THE BALANCE HAS BEEN RESTORED";
		drawWrappedText(g,2,message,35,100,viewWidth-70,100,0,true);
	}
	
	/**
	 * The chosen arena is drawn in the other font between two marks.
	 */
	public void drawLevelSelect(Graphics g)
	{
		String[] levelNames={"LOS ANGELES","CLUB MIDNITE","BZR BROKERAGE","HELL"};
		g.setColor(0x000000);
		g.fillRect(16,50,viewWidth-32,105);
		g.setColor(0x114444);
		g.drawRect(16,50,viewWidth-32,105);
		drawText(g,0,"SELECT LEVEL",viewWidth>>1,63,true);
		g.setClip(0,0,screenWidth,screenHeight);
		for (int i=0; i<4; i++)
		{
			if (i==levelChoice) drawText(g,1,"b "+levelNames[i]+" b",viewWidth>>1,88+i*14,true);
			else drawText(g,2,levelNames[i],viewWidth>>1,88+i*14,true);
		}
		drawText(g,2,"BACK",viewWidth-45,148,false);
	}
	
	/**
	 * Draws the overlay named by pauseState.
	 */
	public void drawPauseScreen(Graphics g)
	{
		switch (pauseState)
		{
		case 1:
			{
				g.setColor(0x000000);
				g.fillRect(0,0,screenWidth,71);
				g.fillRect(0,137,screenWidth,71);
				g.drawImage(pauseBackground,0,71,0);
				drawText(g,pauseChoice==0?1:2,"RESUME",11,90,false);
				drawText(g,pauseChoice==1?1:2,soundOn?"SOUND ON":"SOUND OFF",11,98,false);
				drawText(g,pauseChoice==2?1:2,"HELP",11,106,false);
				drawText(g,pauseChoice==3?1:2,"MAIN MENU",11,114,false);
				drawText(g,pauseChoice==4?1:2,"EXIT GAME",11,122,false);
				g.setClip(0,72,screenWidth,64);
				drawRainLines(g,0x658F91);
				if (exitConfirm==1)
				{
					drawConfirm(g,"EXIT TO MAIN MENU^");
					break;
				}
				if (exitConfirm==2) drawConfirm(g,"EXIT GAME^");
				break;
			}
		case 2:
			// Inventory wheel: up, left and right entries around the centre
			g.setClip(47,63,81,81);
			g.drawImage(inventoryImages[0],47,63,0);
			// The picked slot blinks while choiceTimer runs, by alternating strip rows with its
			// parity; locked slots get the na image on top, using the same unlock tests as
			// inventoryInput.
			if (inventoryMenu==1)
			{
				g.setClip(65,48,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],65,48,TOPLEFT);
				g.setClip(78,60,19,24);
				g.drawImage(inventoryImages[inventoryMenu+1],78,60-(inventoryChoice==1? choiceTimer%2==0? 70: 45: 70),TOPLEFT);
			}
			else if (inventoryMenu==3)
			{
				g.setClip(65,48,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],65,48,TOPLEFT);
				g.setClip(75,55,26,27);
				g.drawImage(inventoryImages[inventoryMenu+1],75,55-(inventoryChoice==1? choiceTimer%2==0? 72: 44: 72),TOPLEFT);
			}
			else
			{
				g.setClip(65,48,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],65,48-(inventoryChoice==1? choiceTimer%2==0? 45: 0: 45),0);
			}
			g.setClip(65,48,45,45);
			if (inventoryMenu==1 && !unlockedItems[1] || inventoryMenu==3 && !unlockedItems[4] || inventoryMenu==0 && !unlockedItems[6])
				g.drawImage(inventoryImages[5],71,54,0);
			if (inventoryMenu==1 || inventoryMenu==3)
			{
				g.setClip(83,83,9,6);
				g.drawImage(inventoryImages[inventoryMenu+1],38,83,TOPLEFT);
			}
			if (inventoryMenu==1)
			{
				g.setClip(32,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],32,81,TOPLEFT);
				g.setClip(44,90,21,28);
				g.drawImage(inventoryImages[inventoryMenu+1],25,90-(inventoryChoice==3? choiceTimer%2==0? 72: 45: 72),TOPLEFT);
			}
			else if (inventoryMenu==3)
			{
				g.setClip(32,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],32,81,TOPLEFT);
				g.setClip(41,90,26,27);
				g.drawImage(inventoryImages[inventoryMenu+1],15,90-(inventoryChoice==3? choiceTimer%2==0? 73: 45: 73),TOPLEFT);
			}
			else
			{
				g.setClip(32,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],-13,81-(inventoryChoice==3? choiceTimer%2==0? 45: 0: 45),0);
			}
			g.setClip(32,81,45,45);
			if (inventoryMenu==1 && !unlockedItems[0] || inventoryMenu==3 && !unlockedItems[3])
				g.drawImage(inventoryImages[5],38,87,0);
			if (inventoryMenu==1 || inventoryMenu==3)
			{
				g.setClip(67,99,6,9);
				g.drawImage(inventoryImages[inventoryMenu+1],20,82,TOPLEFT);
			}
			if (inventoryMenu==1)
			{
				g.setClip(98,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],98,81,TOPLEFT);
				g.setClip(107,91,26,27);
				g.drawImage(inventoryImages[inventoryMenu+1],67,91-(inventoryChoice==4? choiceTimer%2==0? 72: 45: 72),TOPLEFT);
			}
			else if (inventoryMenu==3)
			{
				g.setClip(98,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],98,81,TOPLEFT);
				g.setClip(107,87,28,33);
				g.drawImage(inventoryImages[inventoryMenu+1],54,87-(inventoryChoice==4? choiceTimer%2==0? 59: 26: 59),TOPLEFT);
			}
			else
			{
				g.setClip(98,81,45,45);
				g.drawImage(inventoryImages[inventoryMenu+1],8,81-(inventoryChoice==4? choiceTimer%2==0? 45: 0: 45),0);
			}
			g.setClip(98,81,45,45);
			if (inventoryMenu==1 && !unlockedItems[2] || inventoryMenu==3 && !unlockedItems[5])
				g.drawImage(inventoryImages[5],104,87,0);
			if (inventoryMenu==1 || inventoryMenu==3)
			{
				g.setClip(102,99,6,9);
				g.drawImage(inventoryImages[inventoryMenu+1],55,91,TOPLEFT);
			}
			g.setClip(65,115,45,45);
			g.drawImage(inventoryImages[0],-16,115,0);
			break;
		case 3:
			{
				// Hint bar
				int y=(playHeight-19>>1)-8;
				g.setColor(0x000000);
				g.fillRect(0,y,viewWidth,23);
				g.setColor(0x114444);
				g.drawLine(0,y,viewWidth,y);
				g.drawLine(0,y+23,viewWidth,y+23);
				// Hint text is the game text textId, set by the script op that opened the bar.
				loadText(textId);
				g.setFont(hudFont);
				drawText(g,2,currentText,viewWidth>>1,y+11,true);
				break;
			}
		case 5:
			drawPanel(g,textId,null,true);
			break;
		case 6:
			g.setColor(0x000000);
			g.drawString("Press Key to Continue",viewWidth>>1,161,Graphics.BASELINE|Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			g.drawString("Press Key to Continue",viewWidth>>1,160,Graphics.BASELINE|Graphics.HCENTER);
			break;
		case 7:
			loadText(textId);
			// With a speaker, page dialogPage goes in the top box and the next page in the answer
			// box, whose result tells whether more follows; without one only the answer box is
			// used.
			if (speakerIndex!=-1)
			{
				drawDialogue(g,currentText,dialogPage,true);
				dialogHasMore=drawDialogue(g,currentText,dialogPage+1,false);
				break;
			}
			dialogHasMore=drawDialogue(g,currentText,dialogPage,false);
			break;
		case 8:
			{
				// Destination choice
				int length=choiceMaps.length;
				int rows=3+length+1;
				g.setColor(0x000000);
				g.fillRect(16,32,viewWidth-32,rows*8+20);
				g.setColor(0x114444);
				g.drawRect(16,32,viewWidth-32,rows*8+20);
				g.drawRect(18,34,viewWidth-36,rows*8+16);
				g.setClip(2,12,41,45);
				g.drawImage(portraits,-39,12,TOPLEFT);
				int centerX=viewWidth/2;
				drawText(g,2,"WHERE TO JOHN^",centerX,45,true);
				for (int i=0; i<length; i++)
				{
					loadText(choiceTargets[i]);
					if (choiceIndex==i) drawText(g,2,"$"+currentText+"$",centerX,61+i*8,true);
					else drawText(g,2,currentText,centerX,61+i*8,true);
				}
				if (objective>=50 && objective<=53 && currentMap==4)
				{
					if (choiceIndex==length)
					{
						drawText(g,2,"$_IaLL WALK\\ MEET ME AT ZACKSa\\_$",centerX,61+length*8,true);
						break;
					}
					drawText(g,2,"_IaLL WALK\\ MEET ME AT ZACKSa\\_",centerX,61+length*8,true);
					break;
				}
				if (choiceIndex==length)
				{
					drawText(g,2,"$REMAIN HERE$",centerX,61+length*8,true);
					break;
				}
				drawText(g,2,"REMAIN HERE",centerX,61+length*8,true);
				break;
			}
		case 9:
			drawMinigame(g);
			break;
		case 10:
			drawPanel(g,47,"GENERAL CONTROLS",false);
			break;
		default: break;
		}
	}
	
	// Casts spell 0-3 if there is enough spell energy
	public boolean castSpell(int spell)
	{
		// Costs and spellTimer start values per spell; updatePlayer tells the spells apart by
		// these start values. Any cast closes the inventory and returns to bare hands, even when
		// it fails for lack of energy.
		int[] costs={5,14,10,40};
		int[] durations={18,180,400,38};
		weaponMode=0;
		inventoryMenu=0;
		pauseState=0;
		paused=false;
		sniperMode=false;
		if (sanity>=costs[spell])
		{
			idle=false;
			sprites.setAnimation(0,26,true);
			playSound(AUDIOSPELL);
			inputDelay=15;
			moveHeld=false;
			spellTimer=durations[spell];
			sanity-=costs[spell];
			if (sanity<0) sanity=0;
			return true;
		}
		energyFlash=6;
		return false;
	}
	
	/**
	 * Acts once choiceTimer runs down after a slot was picked. Main page: up casts spell 0, down
	 * closes, left opens weapons, right spells. Weapons: up shotgun, down back, left bare hands,
	 * right ampules. Spells: left spell 1, up spell 3, right spell 2, all refused while a spell
	 * runs.
	 */
	public void updateInventory()
	{
		if (choiceTimer>0 && --choiceTimer==0)
		{
			if (inventoryMenu==0)
			{
				if (inventoryChoice==2)
				{
					inventoryMenu=0;
					pauseState=0;
					paused=false;
				}
				else if (inventoryChoice==3) inventoryMenu=1;
				else if (inventoryChoice==1)
				{
					if (castSpell(0)) runScript(new byte[]{0,-5});
				}
				else if (inventoryChoice==4) inventoryMenu=3;
			}
			else if (inventoryMenu==1)
			{
				if (inventoryChoice==1)
				{
					weaponMode=1;
					inventoryMenu=0;
					pauseState=0;
					paused=false;
				}
				if (inventoryChoice==2) inventoryMenu=0;
				if (inventoryChoice==3)
				{
					weaponMode=0;
					inventoryMenu=0;
					pauseState=0;
					paused=false;
					sniperMode=false;
				}
				if (inventoryChoice==4)
				{
					weaponMode=2;
					inventoryMenu=0;
					pauseState=0;
					sniperMode=false;
					paused=false;
				}
			}
			else if (inventoryMenu==2)
			{
				if (inventoryChoice==2) inventoryMenu=0;
			}
			else
			{
				if (spellTimer!=0)
				{
					weaponMode=0;
					inventoryMenu=0;
					pauseState=0;
					paused=false;
					sniperMode=false;
					energyFlash=6;
					return;
				}
				// Casting the spell an objective waits for (33, 4 or 46) advances it and rechecks
				// triggers.
				if (inventoryChoice==1 && castSpell(3) && objective==33)
				{
					objective=34;
					checkTriggers();
				}
				if (inventoryChoice==2) inventoryMenu=0;
				if (inventoryChoice==3 && castSpell(1) && objective==4)
				{
					objective=5;
					checkTriggers();
				}
				if (inventoryChoice==4 && castSpell(2) && objective==46)
				{
					objective=47;
					checkTriggers();
				}
			}
			inventoryChoice=0;
			keyCode=0;
		}
	}
	
	/**
	 * Pause menu keys, wrapping over five entries; leaving to the main menu returns true so
	 * updateLevel stops this frame.
	 */
	public boolean updatePauseMenu()
	{
		if (exitConfirm>0)
		{
			switch (keyCode)
			{
			case KEY_SOFTKEY2:
				if (exitConfirm==1)
				{
					// Back to the menu: clearResources still sees LEVEL, then the MENU resources
					// load.
					exitConfirm=0;
					pauseState=0;
					pauseChoice=0;
					paused=false;
					clearResources();
					screenState=MENU;
					gameMode=0;
					loadResources();
					if (soundOn) playSound(AUDIOMAIN);
				}
				else
				{
					CMIDlet.instance.destroyApp(true);
					CMIDlet.instance.notifyDestroyed();
				}
				return true;
			case KEY_SOFTKEY1:
				if (exitConfirm==1) pauseChoice=3;
				else pauseChoice=4;
				exitConfirm=0;
				break;
			default: break;
			}
		}
		else
		{
			switch (keyCode)
			{
			case KEY_SOFTKEY3:
			case KEY_NUM5:
				switch (pauseChoice)
				{
				case 0:
					paused=false;
					pauseState=0;
					keyCode=0;
					pauseChoice=0;
					stopSound();
					break;
				case 1:
					soundOn=!soundOn;
					if (soundOn)
					{
						playSound(AUDIOMAIN);
						break;
					}
					stopSound();
					break;
				case 2:
					pauseState=10;
					System.out.println("Show help");
					break;
				case 3:
					pauseChoice=255;
					exitConfirm=1;
					break;
				case 4:
					pauseChoice=255;
					exitConfirm=2;
					break;
				default: break;
				}
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				pauseChoice=(pauseChoice+1)%5;
				break;
			case KEY_UP_ARROW:
			case KEY_NUM2:
				if (--pauseChoice<0) pauseChoice=4;
				break;
			default: break;
			}
		}
		keyCode=0;
		return false;
	}
	
	/**
	 * Picks a slot only when no pick is pending, and locked slots ignore the key; down acts after
	 * one frame, the others after three so they blink first.
	 */
	public void inventoryInput()
	{
		if (choiceTimer==0)
		{
			switch (keyCode)
			{
			case KEY_RIGHT_ARROW:
			case KEY_NUM6:
				if (inventoryMenu==1 && !unlockedItems[2] || inventoryMenu==3 && !unlockedItems[5]) break;
				inventoryChoice=4;
				choiceTimer=3;
				break;
			case KEY_LEFT_ARROW:
			case KEY_NUM4:
				if (inventoryMenu==1 && !unlockedItems[0] || inventoryMenu==3 && !unlockedItems[3]) break;
				inventoryChoice=3;
				choiceTimer=3;
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				inventoryChoice=2;
				choiceTimer=1;
				break;
			case KEY_UP_ARROW:
			case KEY_NUM2:
				if (inventoryMenu==1 && !unlockedItems[1] || inventoryMenu==3 && !unlockedItems[4] || inventoryMenu==0 && !unlockedItems[6]) break;
				inventoryChoice=1;
				choiceTimer=3;
				break;
			case KEY_STAR:
				paused=false;
				pauseState=0;
				inventoryMenu=0;
				inventoryChoice=0;
				break;
			default: break;
			}
		}
		keyCode=0;
	}
	
	/**
	 * Closing is only allowed once the last line is visible; returns true when the panel closes.
	 */
	public boolean updateMessage()
	{
		switch (keyCode)
		{
		case KEY_SOFTKEY2:
		case KEY_NUM5:
			if ((pageFlags&MOREBELOW)==0)
			{
				pauseState=0;
				dialogScroll=0;
				pageFlags=0;
				paused=false;
				return true;
			}
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			if ((pageFlags&MOREBELOW)>0) dialogScroll++;
			break;
		case KEY_UP_ARROW:
		case KEY_NUM2:
			if ((pageFlags&MOREABOVE)>0) dialogScroll--;
			break;
		default: break;
		}
		keyCode=0;
		return false;
	}
	
	public boolean updateHelp()
	{
		switch (keyCode)
		{
		case KEY_SOFTKEY2:
		case KEY_NUM5:
			pauseState=1;
			System.out.println("Go back to pause menu");
			break;
		default: break;
		}
		keyCode=0;
		return false;
	}
	
	/**
	 * Advances two pages with a speaker, since each view shows a pair, and one without; on the
	 * last page it closes and drops the portraits.
	 */
	public void updateDialogue()
	{
		switch (keyCode)
		{
		case KEY_SOFTKEY2:
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			if (dialogHasMore && speakerIndex!=-1)
			{
				dialogPage+=2;
				break;
			}
			if (dialogHasMore && speakerIndex==-1)
			{
				dialogPage++;
				break;
			}
			if (dialogHasMore)
			{
				dialogPage+=2;
				break;
			}
			pauseState=0;
			portraits=null;
			paused=false;
			break;
		default: break;
		}
		keyCode=0;
	}
	
	/**
	 * choiceIndex wraps over the destinations plus the stay entry at index length; staying closes
	 * without loading a map.
	 */
	public void updateMapChoice()
	{
		switch (keyCode)
		{
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			if (choiceIndex==choiceMaps.length)
			{
				choiceIndex=0;
				break;
			}
			choiceIndex++;
			break;
		case KEY_UP_ARROW:
		case KEY_NUM2:
			if (choiceIndex==0)
			{
				choiceIndex=choiceMaps.length;
				break;
			}
			choiceIndex--;
			break;
		case KEY_NUM5:
			if (choiceIndex!=choiceMaps.length)
			{
				needsReposition=true;
				preloadLevel(choiceMaps[choiceIndex],false);
			}
			portraits=null;
			pauseState=0;
			paused=false;
			choiceMaps=null;
			choiceTargets=null;
			break;
		default: break;
		}
		keyCode=0;
	}
	
	/**
	 * Poses: 1 up, 2 down, 3 left, 4 right, matching the hand panels and the pattern values.
	 */
	public void minigameInput()
	{
		switch (keyCode)
		{
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			handPose=4;
			break;
		case KEY_LEFT_ARROW:
		case KEY_NUM4:
			handPose=3;
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			handPose=2;
			break;
		case KEY_UP_ARROW:
		case KEY_NUM2:
			handPose=1;
			break;
		default: break;
		}
		keyCode=0;
	}
	
	/**
	 * Reads one string of the game text pack, skipping the read when that index is already cached.
	 */
	void loadText(int index)
	{
		if (index!=cachedTextIndex)
		{
			byte[] data=loadPackArray(levelPrefixes[gameMode]+"_text.dat",index,true);
			currentText=new String(data);
			System.gc();
			System.out.println("Loaded string: '"+currentText+"'");
			cachedTextIndex=index;
		}
	}
	
	void loadMenuText(int index)
	{
		// Menu texts are cached as index+128, past the at most 127 entries of a text pack, so a
		// game text of the same index is not taken for them.
		if (index+128!=cachedTextIndex)
		{
			byte[] data=loadPackArray(levelPrefixes[0]+"_mtext.dat",index,true);
			currentText=new String(data);
			System.gc();
			System.out.println("Loaded string: '"+currentText+"'");
			cachedTextIndex=index+128;
		}
	}
	
	/**
	 * Starts a script at its first op and runs it at once until an op waits.
	 */
	void runScript(byte[] script)
	{
		System.out.println("Script started with the length of "+script.length+" operation(s)");
		scriptBytes=script;
		scriptPos=0;
		stepScript();
	}
	
	/**
	 * Runs the exorcism one step per frame: each round shows a pattern, waits for it to be
	 * repeated, then adds or removes 20 tension; 100 wins, 0 loses. Example: starting at 40 with 4
	 * poses, correct rounds reach 60 with 5 poses, 80 with 6, then 100; from 40 two mistakes reach
	 * 0.
	 */
	void updateMinigame()
	{
		switch (minigameState)
		{
		case 1:
			tension=40;
			handPose=0;
			minigameState=2;
			stepTimer=0;
			break;
		case 2:
			if (stepTimer==15)
			{
				stepTimer=0;
				minigameState=3;
			}
			stepTimer++;
			break;
		case 3:
			stepTimer++;
			if (stepTimer==4)
			{
				// The pattern grows with the tension
				int length=3;
				if (tension==40) length=4;
				if (tension==60) length=5;
				if (tension==80) length=6;
				sequence=new byte[length];
				for (int i=0; i<sequence.length; i++)
				{
					// A signed random byte picks each pose by quarter: below -64 up, -64 to -1
					// down, 0 to 64 left, above 64 right.
					byte roll=(byte)random.nextInt();
					if (roll<-64) sequence[i]=1;
					else if (roll<0) sequence[i]=2;
					else if (roll>64) sequence[i]=4;
					else if (roll>=0) sequence[i]=3;
				}
				stepTimer=0;
				sequenceIndex=0;
				minigameState=4;
			}
			break;
		case 4:
			// Each pose takes 10 frames: cleared at 1, shown at 5.
			if (stepTimer==1) handPose=0;
			else if (stepTimer==5)
			{
				handPose=sequence[sequenceIndex];
				sequenceIndex++;
			}
			else if (stepTimer==10)
			{
				stepTimer=0;
				if (sequenceIndex==sequence.length)
				{
					handPose=0;
					minigameState=5;
				}
			}
			stepTimer++;
			break;
		case 5:
			stepTimer++;
			if (stepTimer==5)
			{
				minigameState=6;
				handPose=0;
				matchCount=0;
				sequenceIndex=0;
			}
			break;
		case 6:
			// Each entered pose is checked in order; the first mistake makes sequenceIndex exceed
			// matchCount and ends the round as wrong at once.
			if (handPose>0)
			{
				if (handPose==sequence[sequenceIndex]) matchCount++;
				sequenceIndex++;
				minigameState=7;
				stepTimer=0;
				if (sequenceIndex>matchCount)
				{
					tension-=20;
					minigameState=9;
					break;
				}
			}
			if (sequenceIndex==sequence.length)
			{
				stepTimer=0;
				if (matchCount==sequence.length)
				{
					tension+=20;
					minigameState=8;
					break;
				}
				tension-=20;
				minigameState=9;
			}
			break;
		case 7:
			if (stepTimer==3)
			{
				minigameState=6;
				handPose=0;
				stepTimer=0;
			}
			stepTimer++;
			break;
		case 8:
		case 9:
			// The result stays for 8 frames before the outcome is decided.
			if (stepTimer==8)
			{
				stepTimer=0;
				if (tension>=100) minigameState=10;
				else if (tension<=0) minigameState=11;
				else
				{
					handPose=0;
					minigameState=3;
				}
			}
			stepTimer++;
			break;
		case 10:
			// After a win the overlay closes; stepTimer keeps counting only until updateMinigame
			// stops being called.
			if (stepTimer==10)
			{
				pauseState=0;
				paused=false;
			}
			stepTimer++;
			break;
		case 11:
			// A loss runs the death trigger in range after 5 frames.
			if (stepTimer==10)
			{
				for (int i=0; i<tileMap.chunkTriggers[0].length; i++)
				{
					if ((tileMap.chunkTriggers[0][i][2]&0x70)>>4==5 && objective>=(tileMap.chunkTriggers[0][i][3]&0xff)
							&& objective<=(tileMap.chunkTriggers[0][i][4]&0xff))
					{
						deathTrigger=i;
						deathTimer=5;
						paused=true;
					}
				}
			}
			stepTimer++;
			break;
		default: break;
		}
	}
	
	// Runs script operations until one has to wait; returns true when no script holds the game
	boolean stepScript()
	{
		if (scriptPos<0) return true;
		// While waiting, keys are dropped and the camera keeps easing toward the target of a
		// camera op.
		if (scriptWait>0)
		{
			scriptWait--;
			keyCode=0;
			updateCamera(false);
			return false;
		}
		while (true)
		{
			// scriptPos is one past the op being run; each op is read from the pack as it runs,
			// with the script byte taken as 0 to 255.
			scriptPos++;
			pauseState=0;
			// Past the last op the script ends: letterbox, map flag and dialogue music reset and
			// the camera recentres.
			if (scriptPos>scriptBytes.length)
			{
				System.out.println("The current script reached its end");
				scriptBytes=null;
				letterbox=false;
				mapLoaded=false;
				dialogueMusicOn=false;
				scriptPos=-1;
				System.gc();
				updateCamera(true);
				return true;
			}
			byte[] op=loadPackArray(levelPrefixes[gameMode]+"_ops.dat",scriptBytes[scriptPos-1]&0xff,false);
			// Ops that continue run in the same frame; ops that return false suspend until a later
			// frame, and a positive scriptWait is counted down first.
			switch (op[0])
			{
			case 0:
				{
					// Reposition (tile x, tile y, facing, map): skipped once when a map was just
					// entered with the player already placed, unless needsReposition forces it. On
					// another map the level is queued; if that map has a script, enterLevel
					// replaces this one.
					if (needsReposition)
					{
						needsReposition=false;
						mapLoaded=false;
					}
					if (mapLoaded)
					{
						mapLoaded=false;
						continue;
					}
					System.out.println("SCRIPT: Reposition Player");
					sprites.spritePos[0][0]=(short)((op[1]<<4)+8);
					sprites.spritePos[0][1]=(short)((op[2]<<4)+8);
					if (op[3]>=0) sprites.animData[0][1]=op[3];
					sprites.setAnimation(0,sprites.animData[0][1]+(weaponMode==1?4:0),true);
					idle=true;
					if (op[4]!=currentMap)
					{
						preloadLevel(op[4],false);
						return false;
					}
					sprites.computeLayer(0);
					updateCamera(true);
					cameraX=targetCamX;
					cameraY=targetCamY;
					updateCamera(false);
					continue;
				}
			case 1:
				System.out.println("SCRIPT: Move Camera ");
				// Centres the camera on a tile and waits 10 frames plus the distance at 6 pixels
				// per frame. Example: 120 pixels away waits 30 frames.
				targetCamX=(op[1]<<4)+8-(screenWidth>>1);
				targetCamY=(op[2]<<4)+8-(screenHeight>>1);
				scriptWait=10+Math.max(Math.abs(cameraX-targetCamX),Math.abs(cameraY-targetCamY))/6;
				letterbox=true;
				return false;
			case 2:
				System.out.println("SCRIPT: Display hint");
				pauseState=3;
				textId=op[1];
				// The hint stays for 20 frames.
				scriptWait=20;
				return false;
			case 3:
				System.out.println("SCRIPT: Display Dialogue");
				keyCode=0;
				pauseState=7;
				textId=op[1];
				speakerIndex=op[2];
				dialogPage=0;
				try {
					portraits=Image.createImage("/talking_heads.png");
				} catch (Exception e) {}
				paused=true;
				if (!dialogueMusicOn)
				{
					playSound(AUDIODIALOGUE);
					dialogueMusicOn=true;
				}
				return false;
			case 4:
				System.out.println("SCRIPT: Display Graphic");
				return false;
			case 5:
				System.out.println("SCRIPT: Set Objective");
				// Objective change; 100 and 110 refill shells to 12 or ampules to 8 and delete the
				// pickup, only when the count is short.
				if (op[1]!=100 && op[1]!=110)
				{
					objective=op[1];
					System.out.println("Current Objective: "+objective);
					if (objective!=6) checkTriggers();
					continue;
				}
				// 100 and 110 refill shotgun shells or ampules and remove the pickup
				if (op[1]==100 && shotgunShells<12 || op[1]==110 && ampuleCount<8)
				{
					if (op[1]==100) shotgunShells=12;
					else if (op[1]==110) ampuleCount=8;
					// Trigger tile to block and local tile, 12 tiles per 192-pixel block; the
					// object sought has the local column and a row one greater, since tileY
					// carries +2 and the compare takes 1 off.
					int blockX=tileMap.triggerTileX/12;
					int blockY=tileMap.triggerTileY/12;
					int tileX=tileMap.triggerTileX-blockX*12;
					int tileY=tileMap.triggerTileY-blockY*12+2;
					int block=blockY*tileMap.chunkCols+blockX;
					System.out.println("B: "+block);
					byte[] old=tileMap.objects[block];
					System.out.println("numb: "+(((tileX&0xf)<<4)+(tileY-1&0xf)));
					int pos;
					for (pos=0; pos<tileMap.objects[block].length; pos+=2)
					{
						System.out.println("val: "+tileMap.objects[block][pos]);
						if (tileMap.objects[block][pos]==(byte)(((tileX&0xf)<<4)+(tileY-1&0xf))) break;
					}
					if (pos<tileMap.objects[block].length)
					{
						// The block's objects are rebuilt into an array two bytes shorter, without
						// the removed pair.
						tileMap.objects[block]=new byte[old.length-2];
						System.arraycopy(old,0,tileMap.objects[block],0,pos);
						System.arraycopy(old,pos+2,tileMap.objects[block],pos,old.length-(pos+2));
						System.out.println("Object removed");
						tileMap.disableTrigger();
					}
					else System.out.println("Could not find object");
					System.gc();
				}
				continue;
			case 6:
				{
					System.out.println("SCRIPT: Add Objects");
					// Object records are 3 bytes: x and y with the block in the high nibble and
					// the tile in the low nibble, then the object byte.
					for (int i=0; i<op[1]; i++)
					{
						int block=((op[i*3+3]&0xf0)>>4)*tileMap.chunkCols+((op[i*3+2]&0xf0)>>4);
						byte[] old=tileMap.objects[block];
						tileMap.objects[block]=new byte[old.length+2];
						System.arraycopy(old,0,tileMap.objects[block],0,old.length);
						tileMap.objects[block][old.length]=(byte)(((op[i*3+2]&0xf)<<4)+(op[i*3+3]&0xf));
						tileMap.objects[block][old.length+1]=op[i*3+4];
						System.out.println("Object added");
					}
					System.gc();
					continue;
				}
			case 7:
				{
					System.out.println("SCRIPT: Remove Objects");
					// Removal matches the object stored at row y-1 of the given tile.
					for (int i=0; i<op[1]; i++)
					{
						int block=((op[i*3+3]&0xf0)>>4)*tileMap.chunkCols+((op[i*3+2]&0xf0)>>4);
						byte[] old=tileMap.objects[block];
						int pos;
						for (pos=0; pos<tileMap.objects[block].length
								&& tileMap.objects[block][pos]!=(byte)(((op[i*3+2]&0xf)<<4)+(op[i*3+3]-1&0xf)); pos+=2) {}
						if (pos<tileMap.objects[block].length)
						{
							tileMap.objects[block]=new byte[old.length-2];
							System.arraycopy(old,0,tileMap.objects[block],0,pos);
							System.arraycopy(old,pos+2,tileMap.objects[block],pos,old.length-(pos+2));
							System.out.println("Object removed");
						}
						else System.out.println("Could not find object");
					}
					System.gc();
					continue;
				}
			case 8:
				{
					System.out.println("SCRIPT: Add Enemies");
					// Same enemy layout as in spawnBossWave.
					int pos=5;
					for (int n=0; n<op[1]; n++)
					{
						byte[] patrol;
						if (op[pos+3]!=0)
						{
							patrol=new byte[op[pos+3]*3];
							System.arraycopy(op,pos+4,patrol,0,patrol.length);
						}
						else patrol=null;
						sprites.spawnSprite(op[2],op[3],op[4],(op[pos]<<4)+8,(op[pos+1]<<4)+8,op[pos+2],
								patrol);
						System.out.println("Enemy Added. X: "+(op[pos]*16)+" Y: "+(op[pos+1]*16)
								+" Patrol Points: "+op[pos+3]);
						pos+=op[pos+3]*3+4;
					}
					continue;
				}
			case 9:
				System.out.println("SCRIPT: Remove Enemies");
				// Clears every slot from 1 up, leaving the player.
				for (int i=1; i<sprites.animData.length; i++) sprites.clearSprite(i);
				continue;
			case 10:
				System.out.println("SCRIPT: Change Health (Now used for special operations)");
				switch (op[1])
				{
				// Sub-op 0 saves and shows hint 9 for 20 frames; returning true lets game logic
				// run this frame before the wait holds it.
				case 0:
					saveGame();
					pauseState=3;
					textId=9;
					scriptWait=20;
					return true;
				default:
					continue;
				}
			case 11:
				System.out.println("SCRIPT: Reduce Health");
				health-=op[1];
				continue;
			case 12:
				System.out.println("SCRIPT: Increase Health");
				// Healing at full health only shows text 21; otherwise health is filled, the bar
				// flashes and text 123 is shown.
				if (health!=40)
				{
					playSound(AUDIODIALOGUE);
					pauseState=7;
					textId=123;
					speakerIndex=-1;
					dialogPage=0;
					paused=true;
					try {
						portraits=Image.createImage("/talking_heads.png");
					} catch (Exception e) {}
					health=40;
					damageFlash=6;
					return false;
				}
				playSound(AUDIODIALOGUE);
				pauseState=7;
				textId=21;
				speakerIndex=-1;
				dialogPage=0;
				try {
					portraits=Image.createImage("/talking_heads.png");
				} catch (Exception e) {}
				paused=true;
				return false;
			case 13:
				System.out.println("SCRIPT: Switch to Hell");
				tileMap.setHell(true);
				continue;
			case 14:
				System.out.println("SCRIPT: Switch to Earth");
				tileMap.setHell(false);
				continue;
			case 15:
				System.out.println("SCRIPT: Disable Trigger");
				tileMap.disableTrigger();
				checkTriggers();
				continue;
			case 16:
				{
					System.out.println("SCRIPT: Disable Trigger At");
					// Disables the trigger whose packed position matches by setting its first byte
					// to -1.
					int block=((op[2]&0xf0)>>4)*tileMap.chunkCols+((op[1]&0xf0)>>4);
					int t;
					for (t=0; t<tileMap.chunkTriggers[block].length
							&& tileMap.chunkTriggers[block][t][0]!=(byte)(((op[1]&0xf)<<4)+(op[2]&0xf)); t++) {}
					if (t<tileMap.chunkTriggers[block].length)
					{
						tileMap.chunkTriggers[block][t][0]=-1;
						System.out.println("Trigger Disabled");
						continue;
					}
					System.out.println("Could not find trigger");
					continue;
				}
			case 17:
				System.out.println("SCRIPT: Add Dark Regions");
				// Regions come as 4-byte records from byte 2.
				for (int i=0; i<op[1]; i++)
				{
					tileMap.addBlockedRect(op[(i<<2)+2],op[(i<<2)+3],op[(i<<2)+4],op[(i<<2)+5]);
				}
				continue;
			case 18:
				System.out.println("SCRIPT: Remove Dark Regions ");
				tileMap.removeBlockedRect(op[1]);
				continue;
			case 19:
				System.out.println("SCRIPT: Wait");
				scriptWait=op[1];
				return false;
			case 20:
				System.out.println("SCRIPT: Boss Fight Trigger");
				sprites.bossMode=2;
				return false;
			case 21:
				System.out.println("SCRIPT: Display Text");
				pauseState=5;
				dialogScroll=0;
				pageFlags=0;
				textId=op[1];
				paused=true;
				return false;
			case 22:
				System.out.println("SCRIPT: Get Item");
				unlockedItems[op[1]]=true;
				continue;
			case 23:
				System.out.println("SCRIPT: Show Map");
				return false;
			case 24:
				System.out.println("SCRIPT: Hide Map");
				return false;
			case 25:
				System.out.println("SCRIPT: Display Arrow");
				arrowX=op[1];
				arrowY=op[2];
				showArrow=true;
				return false;
			case 26:
				System.out.println("SCRIPT: Hide Arrow");
				showArrow=false;
				return false;
			case 27:
				System.out.println("SCRIPT: Play  ("+op[1]+")");
				playSound(op[1]);
				continue;
			case 28:
				System.out.println("SCRIPT: Start Minigame");
				pauseState=9;
				minigameState=1;
				paused=true;
				return false;
			case 29:
				System.out.println("SCRIPT: Start Rain (Used to restore objective value after barfight)");
				objective=savedObjective;
				System.out.println("currentObjective: "+objective);
				continue;
			case 30:
				System.out.println("SCRIPT: Stop Rain (Used for boss fight)");
				// During the boss fight (bossMode 2) this releases the held sprite, restoring its
				// column 6 to 120; otherwise it starts boss mode 1 with 90 charges and objective
				// 65.
				if (sprites.bossMode==2)
				{
					sprites.animData[sprites.heldSpriteIndex][10]=0;
					sprites.animData[sprites.heldSpriteIndex][6]=120;
					sprites.spriteExtra[sprites.heldSpriteIndex][5]=1;
					sprites.heldSpriteIndex=-1;
					continue;
				}
				sprites.bossMode=1;
				sprites.bossCharges=90;
				objective=65;
				continue;
			case 31:
				System.out.println("SCRIPT: Kill Player");
				clearResources();
				cutscenePlaying=false;
				screenState=MENU;
				// Ending: objective 75 in the story or 6 in the arena shows the win screen,
				// anything else game over; the menu then loads with gameMode back at 0.
				if (gameMode==0 && objective==75 || gameMode==1 && objective==6)
				{
					wonTimer=35;
					if (gameMode==0) dialogState=DIALOGWINOVER;
					else dialogState=DIALOGFINALCREDITS;
				}
				else dialogState=DIALOGGAMEOVER;
				keyCode=0;
				gameMode=0;
				loadResources();
				if (soundOn) playSound(AUDIOMAIN);
				continue;
			case 32:
				{
					System.out.println("SCRIPT: Map Selection");
					try {
						portraits=Image.createImage("/talking_heads.png");
					} catch (Exception e) {}
					pauseState=8;
					choiceIndex=0;
					// Destinations come as pairs of map number and label text id from byte 2.
					byte count=op[1];
					int pos=2;
					choiceMaps=new int[count];
					choiceTargets=new int[count];
					for (int n=0; n<count; n++)
					{
						choiceMaps[n]=op[pos++];
						choiceTargets[n]=op[pos++];
					}
					paused=true;
					return false;
				}
			case 33:
				System.out.println("SCRIPT: Set Chapter Title");
				System.out.println("Chapter Title Set to: "+op[1]);
				// preloadLevel reads chapterIndex to pick the loading picture and to allow quick
				// loads within one chapter.
				loadText(op[1]);
				chapterTitle=currentText;
				chapterIndex=op[1];
				continue;
			default:
				continue;
			}
		}
	}
	
	/**
	 * Enemy totals shown by the counter for the four arenas.
	 */
	public void setArenaEnemies(int level)
	{
		switch (level)
		{
		case 0: enemyTotal=50; break;
		case 1: enemyTotal=62; break;
		case 2: enemyTotal=61; break;
		case 3: enemyTotal=54; break;
		default: break;
		}
	}
	
	// The bitmap font keeps its digits at 'e' to 'n'
	public String toFontDigits(int value)
	{
		// Characters other than digits, such as a minus sign, are dropped.
		String digits=String.valueOf(value);
		String result="";
		for (int i=0; i<digits.length(); i++)
		{
			switch (digits.charAt(i))
			{
			case '0': result=result+'e'; break;
			case '1': result=result+'f'; break;
			case '2': result=result+'g'; break;
			case '3': result=result+'h'; break;
			case '4': result=result+'i'; break;
			case '5': result=result+'j'; break;
			case '6': result=result+'k'; break;
			case '7': result=result+'l'; break;
			case '8': result=result+'m'; break;
			case '9': result=result+'n'; break;
			default: break;
			}
		}
		return result;
	}
}
