package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless device, stops its loop, and then steps the
 * game's own update and paint by hand.
 */
public abstract class GameTestBase
{
	static GameScreen game;
	static Graphics g;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		if (game!=null) return;
		org.microemu.app.Headless.main(new String[]{"--usesystemclassloader","--resizableDevice","176","208","src.CMIDlet"});
		for (int i=0; i<100 && (CMIDlet.game==null || !CMIDlet.game.running); i++) Thread.sleep(50);
		game=CMIDlet.game;
		game.running=false;
		Thread.sleep(300);
		g=Image.createImage(176,208).getGraphics();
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
}
