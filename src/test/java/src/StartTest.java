/*
 * Asserts the splash screen, so it passes only while no earlier test in the same run has stepped
 * past it. Thirty frames start the main music, and 130 reach the menu with its images loaded.
 */
package src;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void introEndsInTheMenuWithTheMainMusic()
	{
		assertEquals(GameScreen.SPLASH,game.screenState);
		assertNotNull(game.introImages[4]);
		step(30);
		assertEquals(GameScreen.AUDIOMAIN,game.currentSound);
		step(100);
		assertEquals(GameScreen.MENU,game.screenState);
		assertNotNull(game.menuBgA);
		assertNotNull(game.menuTitle);
	}

}
