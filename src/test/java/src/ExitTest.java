/*
 * Checks both paths that end the MIDlet. Menu entry 7 opens a quit dialogue, and pause choice 4
 * raises exitConfirm 2; softkey 1 backs out and softkey 2 clears running.
 */
package src;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase
{
	@Test
	public void exitAsksThenCancelReturnsAndConfirmEndsTheMidlet()
	{
		toMenu();
		game.dialogState=0;
		game.menuSelection=7;
		press(GameScreen.KEY_NUM5);
		assertEquals(GameScreen.DIALOGQUIT,game.dialogState);
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(0,game.dialogState);
		press(GameScreen.KEY_NUM5);
		// running is set first because the test base clears it to stop the loop, so the assertion
		// can only see the confirm clearing it.
		game.running=true;
		press(GameScreen.KEY_SOFTKEY2);
		assertFalse(game.running);
	}

	@Test
	public void pauseMenusExitGameConfirmEndsTheMidlet()
	{
		newGame();
		press(GameScreen.KEY_SOFTKEY2);
		game.pauseChoice=4;
		press(GameScreen.KEY_NUM5);
		assertEquals(2,game.exitConfirm);
		game.running=true;
		press(GameScreen.KEY_SOFTKEY2);
		assertFalse(game.running);
	}
}
