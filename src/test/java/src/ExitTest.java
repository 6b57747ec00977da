package src;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase
{
	@Test
	public void exitAsksThenCancelReturnsAndConfirmEndsTheMidlet()
	{
		step(130);
		game.menuSelection=7;
		press(GameScreen.KEY_NUM5);
		assertEquals(GameScreen.DIALOGQUIT,game.dialogState);
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(0,game.dialogState);
		press(GameScreen.KEY_NUM5);
		game.running=true;
		press(GameScreen.KEY_SOFTKEY2);
		assertFalse(game.running);
	}
}
