/*
 * Plays the story through the shared helpers. actAt, exorcise, rest, stunTheLast and until loop
 * over frames with caps, so a stuck state ends in a failed assertion instead of a hang. The long
 * test chains maps 0, 4, 5, 6 and 20 by their objective numbers. The others jump in with enter,
 * which sets the objective and queues the map before settling.
 */
package src;

import static org.junit.Assert.*;

import org.junit.Test;

/** The story: maps 0, 4, 5, 6 and 20, from a new game to the win. */
public class StoryTest extends GameTestBase
{
	/** Steps onto a tile (walking a little inside it) and presses the action key. */
	static void actAt(int x,int y)
	{
		at(x,y);
		walk(RIGHT);
		walk(LEFT);
		// The action key works on whatever the player faces after the last walk, which was left.
		press(K5);
		settle();
	}

	/** Plays the exorcism, answering each shown pattern. */
	static void exorcise()
	{
		int[] hands={0,UP,DOWN,LEFT,RIGHT};
		// Runs until the minigame leaves state 9 or a death countdown starts, at most 3000 frames.
		for (int i=0; i<3000 && game.pauseState==9 && game.deathTimer==0; i++)
		{
			if (game.minigameState==6 && game.handPose==0)
				press(hands[game.sequence[game.sequenceIndex]]);
			else step(1);
		}
	}

	/** Waits for the spell energy to fill up again. */
	static void rest()
	{
		// Steps until energy is back at 40 and no spell timer runs, at most 600 frames.
		for (int i=0; i<600 && (game.sanity<40 || game.spellTimer!=0); i++) step(1);
	}

	/** Fells every enemy but the last, then stuns that one through the wheel from its own tile. */
	static void stunTheLast()
	{
		int last=0;
		for (int i=1; i<20; i++)
		{
			if (game.sprites.animData[i][0]<0 && game.sprites.animData[i][6]>0)
			{
				// Each newly found living enemy fells the previous one, so only the last found is
				// left standing.
				if (last>0) game.sprites.applyDamage(last,100);
				last=i;
			}
		}
		if (last==0) return;
		rest();
		// Positions shift right by 4 to give tiles, since tiles are 16 pixels.
		at(game.sprites.spritePos[last][0]>>4,game.sprites.spritePos[last][1]>>4);
		wheel(RIGHT,UP);
		// Waits up to 200 frames for the stunned enemy to leave its slot.
		for (int i=0; i<200 && game.sprites.animData[last][0]<0; i++) step(1);
		settle();
	}

	static void until(int map)
	{
		// Keeps stepping while the map differs, a load is pending or a script is running, with
		// settle answering text each frame.
		for (int i=0; i<300 && (game.currentMap!=map || game.pendingLevel>=0 || game.scriptPos>=0); i++)
		{
			step(1);
			settle();
		}
	}

	@Test
	public void storyFromNewGameToTheWinAndCredits()
	{
		newGame();
		press(K5);
		step(5);
		settle();
		assertEquals(4,game.objective);
		wheel(RIGHT,LEFT);
		step(20);
		assertEquals("the shield opened the door",7,game.objective);
		at(11,6);
		walk(DOWN);
		actAt(20,2);
		assertTrue(game.unlockedItems[1]);
		at(18,5);
		wheel(LEFT,UP);
		press(K5);
		step(12);
		settle();
		// The shotgun blast from tile 18,5 moves the story on to objective 9.
		assertEquals(9,game.objective);
		actAt(4,14);
		wheel(LEFT,RIGHT);
		step(5);
		press(K5);
		step(20);
		settle();
		assertEquals(33,game.objective);
		rest();
		wheel(RIGHT,UP);
		step(30);
		settle();
		assertEquals(46,game.objective);
		rest();
		wheel(RIGHT,RIGHT);
		step(20);
		settle();
		assertEquals(48,game.objective);
		assertTrue(game.invisible);
		at(22,18);
		walk(LEFT);
		// The invisible player walks on past the watcher's tile, so it stays in column 22.
		assertEquals("the watcher does not see the invisible",22,game.sprites.spritePos[0][0]>>4);
		at(26,25);
		walk(LEFT);
		until(4);
		assertEquals(50,game.objective);
		actAt(5,8);
		// The action at tile 5,8 opens the travel choice, state 8, and K5 takes the first entry.
		assertEquals(8,game.pauseState);
		press(K5);
		until(5);
		assertEquals(51,game.objective);
		at(4,5);
		// A 32 by 32 hit box starting 16 pixels left of the player.
		game.hitArea(game.sprites.spritePos[0][0]-16,game.sprites.spritePos[0][1],32,32,4,false);
		assertEquals("a hit starts the bar fight",29,game.objective);
		walk(LEFT);
		assertEquals(51,game.objective);
		actAt(18,5);
		exorcise();
		settle();
		assertEquals(52,game.objective);
		assertTrue(game.unlockedItems[6]);
		actAt(2,10);
		press(K5);
		until(4);
		assertEquals(53,game.objective);
		// The eleventh entry is -16 while the sprite is hidden and 0 once the sight shows it.
		assertEquals("hidden sprites are not drawn",-16,game.sprites.animData[1][10]);
		step(40);
		wheel(UP);
		step(30);
		assertEquals("the sight reveals them",0,game.sprites.animData[1][10]);
		killAll();
		until(6);
		assertEquals(3,game.chapterIndex);
		assertEquals(55,game.objective);
		stunTheLast();
		stunTheLast();
		assertEquals("the stun on each group's last enemy carries the story on",57,game.objective);
		at(26,26);
		walk(LEFT);
		until(20);
		assertEquals(65,game.objective);
		at(15,24);
		for (int i=0; i<4; i++) walk(UP);
		assertEquals(36,game.objective);
		at(15,17);
		walk(LEFT);
		step(2);
		assertEquals(38,game.objective);
		// Clearing the eighth entry before each 15-hit blow lets every blow land; up to 40 blows
		// end the fight.
		int boss=game.sprites.bossSprite;
		for (int i=0; i<40 && game.screenState==GameScreen.LEVEL; i++)
		{
			game.sprites.animData[boss][8]=0;
			game.sprites.applyDamage(boss,15);
			step(1);
			settle();
		}
		assertEquals(GameScreen.DIALOGWINOVER,game.dialogState);
		step(40);
		assertEquals(GameScreen.DIALOGCREDITS,game.dialogState);
	}

	/** Queues a map as the story's own travel does, at an objective, and enters it. */
	static void enter(int map,int objective)
	{
		// The story travels the same way, with the objective set before the map is queued and
		// entered.
		game.objective=objective;
		game.preloadLevel(map,false);
		step(1);
		settle();
	}

	@Test
	public void travelByChoiceOrRepositionWithLoadingScreensOrRemainHere()
	{
		newGame();
		enter(5,52);
		actAt(2,10);
		assertEquals(8,game.pauseState);
		assertEquals(2,game.choiceMaps.length);
		press(UP);
		// With two maps listed plus REMAIN HERE, up from entry 0 wraps to 2; choosing it keeps map
		// 5 with nothing pending.
		assertEquals("up from the first entry wraps to REMAIN HERE",2,game.choiceIndex);
		press(K5);
		step(2);
		assertEquals(5,game.currentMap);
		assertEquals(-1,game.pendingLevel);
		actAt(2,10);
		press(K5);
		assertTrue(game.loading);
		// Maps 5 and 4 share a chapter, so the short loading bar is used.
		assertTrue("same chapter: the short loading bar",game.quickLoad);
		step(1);
		settle();
		assertEquals(4,game.currentMap);
		assertEquals("placed by the map's own reposition",4*16+8,game.sprites.spritePos[0][0]);
		enter(4,52);
		killAll();
		// Runs until map 6 is queued, answering any speaker text, at most 300 frames.
		for (int i=0; i<300 && game.pendingLevel!=6; i++)
		{
			if (game.pauseState==7) press(K5);
			else step(1);
		}
		assertTrue(game.loading);
		assertFalse("a new chapter: the full loading screen",game.quickLoad);
		assertEquals(3,game.chapterIndex);
		step(1);
		settle();
		assertEquals(6,game.currentMap);
		assertEquals(3*16+8,game.sprites.spritePos[0][0]);
	}

	static int opWithCode(int code)
	{
		// Returns the first of up to 256 ops whose first byte is the code, or -1; callers cast the
		// index to one script byte.
		for (int i=0; i<256; i++)
		{
			byte[] op=game.loadPackArray("/project1_ops.dat",i,false);
			if (op.length>0 && op[0]==code) return i;
		}
		return -1;
	}

	@Test
	public void pickupsItemsSavesHealingHellDarkRegionsAndTheArrow() throws Exception
	{
		newGame();
		// Objective 5 at tile 5,5 fires the trigger that clears both dark rooms and shows the
		// arrow at x 11.
		assertEquals("the start darkens rooms B and C",2,game.tileMap.blockedRectCount);
		game.objective=5;
		at(5,5);
		game.checkTriggers();
		settle();
		assertNull(game.tileMap.blockedRects[0]);
		assertNull(game.tileMap.blockedRects[1]);
		assertTrue(game.showArrow);
		assertEquals(11,game.arrowX);
		at(11,6);
		walk(DOWN);
		assertFalse(game.showArrow);
		int objects=game.tileMap.objects[1].length;
		at(16,8);
		walk(RIGHT);
		// With shells full at 12 the box is not taken; with 3 shells it fills them to 12 and two
		// objects go.
		assertEquals("full shells leave the box",objects,game.tileMap.objects[1].length);
		game.shotgunShells=3;
		at(15,8);
		walk(RIGHT);
		walk(RIGHT);
		walk(RIGHT);
		assertEquals(12,game.shotgunShells);
		assertEquals("the box is taken",objects-2,game.tileMap.objects[1].length);
		for (int t=0; t<game.tileMap.chunkTriggers[1].length; t++)
			assertTrue("the pickup's trigger is disabled",game.tileMap.chunkTriggers[1][t][0]!=0x48);
		game.ampuleCount=1;
		at(8,20);
		walk(RIGHT);
		// The ampule pickup raises one ampule to eight.
		assertEquals(8,game.ampuleCount);

		enter(6,54);
		// A peek load returns the saved map, proving map 6 saved when entered.
		assertEquals("map 6 saves on entry",6,game.loadGame(true));
		game.objective=55;
		actAt(5,10);
		assertEquals(21,game.textId);
		settle();
		game.health=20;
		actAt(5,10);
		// The first action at tile 5,10 shows text 21; the second, at health 20, shows text 123
		// and heals to 40.
		assertEquals(123,game.textId);
		assertEquals(40,game.health);
		settle();

		enter(4,50);
		int[] rgb=new int[1];
		// The ops with codes 13 and 14 switch between the hell and earth palettes and turn lava
		// animation on and off.
		game.runScript(new byte[]{(byte)opWithCode(13)});
		assertTrue(game.tileMap.animateLava);
		assertTrue(game.fullRedraw);
		game.tileMap.tileSetImage.getRGB(rgb,0,1,8,8,1,1);
		assertEquals("hell palette",0x782323,rgb[0]&0xFFFFFF);
		game.runScript(new byte[]{(byte)opWithCode(14)});
		assertFalse(game.tileMap.animateLava);
		game.tileMap.tileSetImage.getRGB(rgb,0,1,8,8,1,1);
		assertEquals("earth palette",0x464650,rgb[0]&0xFFFFFF);
	}

	@Test
	public void exorcismLostEndsTheGameAndAWrongHandCostsTension()
	{
		newGame();
		enter(5,51);
		actAt(18,5);
		assertEquals(9,game.pauseState);
		for (int i=0; i<200 && game.minigameState!=6; i++) step(1);
		// The round starts with tension 40.
		assertEquals(40,game.tension);
		int[] hands={0,UP,DOWN,LEFT,RIGHT};
		for (int i=0; i<200 && game.minigameState<8; i++)
		{
			int k=game.sequenceIndex;
			if (game.minigameState==6 && game.handPose==0)
				press(hands[k<game.sequence.length-1? game.sequence[k]: game.sequence[k]%4+1]);
			else step(1);
		}
		// Tension falls from 40 to 20 for the one wrong hand.
		assertEquals("a wrong last hand costs one step",20,game.tension);
		for (int i=0; i<200 && game.minigameState!=6; i++) step(1);
		press(hands[game.sequence[0]%4+1]);
		// A wrong first hand in the next round ends it at once in state 9 with tension 0, and the
		// game is over.
		assertEquals("the first wrong hand ends the round",9,game.minigameState);
		assertEquals(0,game.tension);
		for (int i=0; i<100 && game.screenState==GameScreen.LEVEL; i++) step(1);
		assertEquals(GameScreen.DIALOGGAMEOVER,game.dialogState);
	}

	@Test
	public void bossWavesComeAtItsHealthBands()
	{
		newGame();
		enter(20,57);
		// Map 20's startup script at objective 57 moves it to 65 and sets boss mode 1.
		assertEquals(65,game.objective);
		int boss=game.sprites.bossSprite;
		assertEquals(1,game.sprites.bossMode);
		game.objective=36;
		game.sprites.animData[boss][6]=50;
		step(1);
		// At objective 36 the boss is held at its full 120 hits.
		assertEquals("objective 36 holds the boss at full health",120,game.sprites.animData[boss][6]);
		game.objective=37;
		step(1);
		// Objective 37 moves on to 38 and shows the boss.
		assertEquals(38,game.objective);
		assertEquals(0,game.sprites.animData[boss][10]);
		int before=count();
		game.sprites.animData[boss][6]=95;
		step(1);
		// Health 95 is clamped to the 80 band and two enemies come; 61 brings nothing, 55 is
		// clamped to 40 with two more, and 19 wins.
		assertEquals(80,game.sprites.animData[boss][6]);
		assertEquals("wave 128",before+2,count());
		game.sprites.animData[boss][6]=61;
		step(1);
		assertEquals("no wave between the bands",before+2,count());
		game.sprites.animData[boss][6]=55;
		step(1);
		assertEquals(40,game.sprites.animData[boss][6]);
		assertEquals("wave 129",before+4,count());
		game.sprites.animData[boss][6]=19;
		step(1);
		settle();
		assertEquals(GameScreen.DIALOGWINOVER,game.dialogState);
	}

	static int count()
	{
		// Counts every occupied enemy slot, bodies included.
		int n=0;
		for (int i=1; i<20; i++) if (game.sprites.animData[i][0]<0) n++;
		return n;
	}

	@Test
	public void startupScriptsFollowTheObjective()
	{
		newGame();
		byte[][] scripts=new byte[5][];
		int[] objectives={48,49,50,52,60};
		for (int i=0; i<5; i++)
		{
			// Loading map 4 at each objective picks its startup script.
			game.tileMap.loadMap("/project1_map4.dat",objectives[i]);
			scripts[i]=game.tileMap.script;
		}
		assertArrayEquals("the last entry at or below the objective wins",scripts[0],scripts[1]);
		assertFalse(java.util.Arrays.equals(scripts[1],scripts[2]));
		assertFalse(java.util.Arrays.equals(scripts[2],scripts[3]));
		// The script chosen at objective 60 is one byte shorter than the one at 52.
		assertEquals(scripts[3].length,scripts[4].length+1);
		game.tileMap.loadMap("/long_script_map.dat",0);
		// A length of 130, above 127, shows the length byte is read unsigned.
		assertEquals("an entry's length byte reads up to 255",130,game.tileMap.script.length);
	}
}
