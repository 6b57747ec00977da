/*
 * MIDlet entry point: the constructor builds the shared GameScreen, startApp starts it, and
 * destroyApp clears its running flag.
 */
package src;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	
	static CMIDlet instance;
	static GameScreen game;
	
	public CMIDlet() {
		game = new GameScreen();
		instance = this;
	}
	
	public void startApp() {				
		game.startGame();		
	}	
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		game.running = false;
	}
	
}
