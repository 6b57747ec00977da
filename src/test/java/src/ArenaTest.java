/*
 * Drives arena mode through the shared helpers. Each test starts from the menu with no level open.
 * It picks a level by pressing down that many times in the level list, lets the load settle, and
 * then checks the enemy counts, the waves, and the credits or game-over dialogue. alive and dying
 * scan enemy slots 1 to 19: a negative first animData entry marks a slot in use, and the seventh
 * entry holds its remaining hits.
 */
package src;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Arena mode: the level list, the four levels' waves, and dying there. */
public class ArenaTest extends GameTestBase
{
	/**
	 * Runs before each test. A test left inside a level goes back to the menu through pause choice
	 * 3 and the confirming softkey 2, then the mode and dialogue are cleared.
	 */
	@Before
	public void backToMenu()
	{
		toMenu();
		if (game.screenState==GameScreen.LEVEL)
		{
			press(GameScreen.KEY_SOFTKEY1);
			game.pauseChoice=3;
			press(K5);
			press(GameScreen.KEY_SOFTKEY2);
		}
		game.gameMode=0;
		game.dialogState=0;
	}

	/**
	 * Menu entry 4 opens the level list: level 0 needs no arrow press, level 3 needs three. One
	 * step and settle let the queued load and startup script finish before the test reads any
	 * state.
	 */
	static void startLevel(int level)
	{
		game.menuSelection=4;
		press(K5);
		for (int i=0; i<level; i++) press(GameScreen.KEY_DOWN_ARROW);
		press(K5);
		step(1);
		settle();
	}

	static int alive()
	{
		int n=0;
		// Slot 0 is the player and is skipped; an occupied slot with hits above zero is a living
		// enemy.
		for (int i=1; i<20; i++) if (game.sprites.animData[i][0]<0 && game.sprites.animData[i][6]>0) n++;
		return n;
	}

	static int dying()
	{
		int n=0;
		// Occupied slots with no hits left are bodies still fading out.
		for (int i=1; i<20; i++) if (game.sprites.animData[i][0]<0 && game.sprites.animData[i][6]<=0) n++;
		return n;
	}

	@Test
	public void levelListMovesGoesBackAndStartsWithAllButTheSight()
	{
		game.menuSelection=4;
		press(K5);
		assertEquals(GameScreen.DIALOGLEVELSELECT,game.dialogState);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(0,game.dialogState);
		press(K5);
		// Five downs then one up land on map 2, so the cursor does not pass the last of the four
		// levels.
		for (int i=0; i<5; i++) press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		press(K5);
		step(1);
		settle();
		assertEquals(1,game.gameMode);
		assertEquals(2,game.currentMap);
		assertEquals("BATTLE ARENA",game.chapterTitle);
		// The arena hands the player items 0 to 5 but not item 6.
		for (int i=0; i<6; i++) assertTrue(game.unlockedItems[i]);
		assertFalse(game.unlockedItems[6]);
		assertEquals(61,game.enemyTotal);
		assertEquals(9,alive());
	}

	@Test
	public void wavesFollowTheObjectiveAndTheCounterCountsTheDead()
	{
		startLevel(0);
		assertEquals(50,game.enemyTotal);
		assertEquals(6,alive());
		killAll();
		step(2);
		assertEquals("the wave's trigger only fires at its own objective",1,game.objective);
		assertEquals(8,alive());
		assertEquals("the dead count once their bodies fade",50,game.enemyTotal);
		// Sixty more frames let the six killed bodies fade, and only then does the counter fall
		// from 50 to 44.
		step(60);
		assertEquals(44,game.enemyTotal);
	}

	@Test
	public void everyLevelEndsWithTheCounterAtZeroAndTheBalanceRestored()
	{
		for (int level=0; level<4; level++)
		{
			startLevel(level);
			assertEquals(level==0,game.raining);
			assertEquals(level==3,game.tileMap.animateLava);
			// Starting at -1 makes the first objective count as a new wave, so the first punch
			// lands at once.
			int objective=-1, waves=0;
			// The 3000-frame cap keeps a stalled level from hanging the test; leaving LEVEL also
			// ends the loop.
			for (int i=0; i<3000 && game.screenState==GameScreen.LEVEL; i++)
			{
				// The player punches as each wave comes, and casts the shield at the fifth.
				if (game.objective!=objective)
				{
					objective=game.objective;
					press(K5);
					if (++waves==5) wheel(RIGHT,LEFT);
				}
				// A wave falls once the last one's bodies are gone, while the next one can
				// still come as those bodies fade.
				if (dying()==0) killAll();
				step(1);
			}
			assertEquals(0,game.enemyTotal);
			// A cleared level first shows the final credits, which after 40 frames turn into the
			// scrolling credits that K5 closes.
			assertEquals(GameScreen.DIALOGFINALCREDITS,game.dialogState);
			step(40);
			assertEquals(GameScreen.DIALOGCREDITS,game.dialogState);
			press(K5);
			assertEquals(0,game.dialogState);
		}
	}

	/**
	 * Moves the player one tile below the first occupied slot whose second entry is 1, drops
	 * health to 1, and runs up to 300 frames until the level is left.
	 */
	static void dieNearAnEnemy()
	{
		for (int e=1; e<20; e++)
		{
			if (game.sprites.animData[e][0]<0 && game.sprites.animData[e][1]==1)
			{
				at(game.sprites.spritePos[e][0]>>4,(game.sprites.spritePos[e][1]>>4)+1);
				break;
			}
		}
		game.health=1;
		for (int i=0; i<300 && game.screenState==GameScreen.LEVEL; i++) step(1);
	}

	@Test
	public void dyingOffersRetryOfTheSameLevelOrTheMenu()
	{
		startLevel(1);
		dieNearAnEnemy();
		assertEquals(GameScreen.DIALOGGAMEOVER,game.dialogState);
		press(GameScreen.KEY_SOFTKEY2);
		step(1);
		settle();
		assertEquals(GameScreen.LEVEL,game.screenState);
		assertEquals(1,game.gameMode);
		assertEquals(1,game.currentMap);
		assertEquals(0,game.objective);
		// Retry restarts level 1 fresh: objective 0 and its full count of 62.
		assertEquals(62,game.enemyTotal);
		dieNearAnEnemy();
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(GameScreen.MENU,game.screenState);
		assertEquals(0,game.dialogState);
	}
}
