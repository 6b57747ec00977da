package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless device, stops its loop, and then steps the
 * game's own update and paint by hand.
 */
public abstract class GameTestBase
{
	static final int K5=GameScreen.KEY_NUM5, UP=GameScreen.KEY_UP_ARROW, DOWN=GameScreen.KEY_DOWN_ARROW,
		LEFT=GameScreen.KEY_LEFT_ARROW, RIGHT=GameScreen.KEY_RIGHT_ARROW;

	static GameScreen game;
	static Image screen;
	static Graphics g;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// The game is static, so one emulator start serves every test class in the run.
		if (game!=null) return;
		org.microemu.app.Headless.main(new String[]{"--usesystemclassloader","--resizableDevice","176","208","src.CMIDlet"});
		// Waits up to 100 x 50 ms, five seconds, for the MIDlet to build its screen and start
		// running.
		for (int i=0; i<100 && (CMIDlet.game==null || !CMIDlet.game.running); i++) Thread.sleep(50);
		game=CMIDlet.game;
		// Clearing the flag stops the game's own loop. The sleep gives the loop time to leave
		// before frames are driven by hand.
		game.running=false;
		Thread.sleep(300);
		// Same 176 by 208 size as the device, so pixel reads use screen coordinates.
		screen=Image.createImage(176,208);
		g=screen.getGraphics();
	}

	/** One frame: paint, then update, as the game loop does. */
	static void step(int frames)
	{
		for (int i=0; i<frames; i++)
		{
			game.paint(g);
			game.updateState();
		}
	}

	/** Presses and releases a key across one frame. */
	static void press(int key)
	{
		game.keyPressed(key);
		step(1);
		game.keyReleased(key);
	}

	/** Runs frames, closing dialogues and text panels, until no script or load holds the level. */
	static void settle()
	{
		for (int i=0; i<400 && game.screenState==GameScreen.LEVEL; i++)
		{
			// Text panels 7 and 5 are closed with the 5 key. States 8 and 9 wait for the caller's
			// own input, so settling stops there.
			if (game.pauseState==7 || game.pauseState==5) press(GameScreen.KEY_NUM5);
			else if (game.pauseState==8 || game.pauseState==9) return;
			else if (game.scriptPos<0 && game.pendingLevel<0 && game.pauseState==0) return;
			else step(1);
		}
	}

	/** Puts the player at the centre of a tile. */
	static void at(int x,int y)
	{
		// Tile 5 gives 5*16+8 = 88, its centre.
		game.sprites.spritePos[0][0]=(short)(x*16+8);
		game.sprites.spritePos[0][1]=(short)(y*16+8);
		game.sprites.computeLayer(0);
	}

	/** Holds a key for one frame, then lets what it started run. */
	static void walk(int key)
	{
		game.keyPressed(key);
		step(1);
		game.keyReleased(key);
		settle();
	}

	/** Opens the inventory wheel and picks the entries, each blinking its few frames. */
	static void wheel(int... keys)
	{
		press(GameScreen.KEY_STAR);
		for (int i=0; i<keys.length; i++)
		{
			press(keys[i]);
			step(4);
		}
		settle();
	}

	/** Deals every living enemy a killing blow. */
	static void killAll()
	{
		// Slot 0 is the player and is never hit here.
		for (int i=1; i<20; i++)
			if (game.sprites.animData[i][0]<0 && game.sprites.animData[i][6]>0) game.sprites.applyDamage(i,100);
	}

	static void toMenu()
	{
		if (game.screenState==GameScreen.SPLASH) step(130);
	}

	static void deleteSave()
	{
		try { RecordStore.deleteRecordStore("Z"); } catch (Exception e) {}
	}

	/** Starts a new game as BEGIN does, and plays map 0's startup script through. */
	static void newGame()
	{
		toMenu();
		deleteSave();
		game.startLevel(0,null,0);
		step(1);
		settle();
		step(15);
	}

	static int pixel(int x,int y)
	{
		int[] rgb=new int[1];
		screen.getRGB(rgb,0,1,x,y,1,1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0]&0xFFFFFF;
	}
}
