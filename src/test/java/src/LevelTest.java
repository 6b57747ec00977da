/*
 * Plays map 0 one job at a time. Each test opens the map with newGame, places the player with at,
 * and spawns or clears enemies. It then checks state after keys and frames. spawn and clearEnemies
 * write SpriteManager's slot tables directly, and the combat tests call clearEnemies before
 * spawning so that the new enemy is the one spawn finds.
 */
package src;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The level jobs on map 0: new game, walking, combat, inventory, pause, death, continue. */
public class LevelTest extends GameTestBase
{
	/**
	 * Returns the highest occupied slot, searching down from 19, and takes it to be the new enemy;
	 * -1 if none is occupied.
	 */
	static int spawn(int type,int hits,int x,int y,int direction)
	{
		// Positions are pixels at tile centres: tile 15 gives 15*16+8 = 248.
		game.sprites.spawnSprite(type,hits,2,x*16+8,y*16+8,direction,null);
		for (int i=19; i>0; i--) if (game.sprites.animData[i][0]<0) return i;
		return -1;
	}

	/** Frees every enemy slot as a finished death does. */
	static void clearEnemies()
	{
		// Slot 0 is the player and is left in place.
		for (int i=1; i<20; i++)
		{
			game.sprites.clearSprite(i);
			for (int j=0; j<8; j++) game.sprites.spriteExtra[i][j]=0;
		}
	}

	@Test
	public void newGameConfirmsOverwriteThenInstructionsThenMapZeroSaves() throws Exception
	{
		toMenu();
		game.dialogState=0;
		// A ten-byte record in store "Z" makes a save exist, so starting anew asks before
		// overwriting it.
		RecordStore store=RecordStore.openRecordStore("Z",true);
		store.addRecord(new byte[10],0,10);
		store.closeRecordStore();
		game.menuSelection=0;
		press(K5);
		assertEquals(GameScreen.DIALOGCONFIRM,game.dialogState);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(GameScreen.DIALOGMESSAGE,game.dialogState);
		step(1);
		assertEquals("the instructions are text 10",10,game.cachedTextIndex);
		while ((game.pageFlags&GameScreen.MOREBELOW)>0) press(DOWN);
		assertTrue(game.dialogScroll>0);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(GameScreen.LEVEL,game.screenState);
		assertTrue(game.loading);
		assertEquals("CHAPTER ONE` THE CALL",game.chapterTitle);
		step(1);
		assertEquals(0,game.currentMap);
		assertEquals(7,game.pauseState);
		assertEquals(0,game.speakerIndex);
		assertNotNull(game.portraits);
		// The first K5 moves from the speaker state 7 to hint state 3 showing text 2.
		press(K5);
		assertEquals(3,game.pauseState);
		assertEquals(2,game.textId);
		settle();
		assertEquals(2,game.objective);
		assertEquals(0,game.dialogState);
		// A peek load returns the saved map, 0 here, and proves map 0 saved objective 2 on entry.
		assertEquals(0,game.loadGame(true));
		assertEquals(2,game.objective);
	}

	@Test
	public void walkingIsBlockedAndTheCameraLooksAheadAndDrawsByRow()
	{
		newGame();
		at(5,5);
		for (int i=0; i<20; i++) walk(LEFT);
		// Walking left from tile 5, x stops at 24, which is 16+8, the centre of tile 1.
		assertEquals("the wall at x 0 stops the player",24,game.sprites.spritePos[0][0]);
		at(3,5);
		for (int i=0; i<6; i++) walk(UP);
		// The crate on row 3 stops the player at y 68, which is 4*16+4, four pixels into row 4.
		assertEquals("the crate at 3,3 stops the player",4*16+4,game.sprites.spritePos[0][1]);
		game.paint(g);
		assertEquals("player drawn over the crate of the row above",0x285AC8,pixel(56-game.cameraX,50-game.cameraY));
		at(3,2);
		walk(RIGHT);
		game.paint(g);
		assertEquals("crate drawn over the player of the row above",0x8C6E46,pixel(56-game.cameraX,41-game.cameraY));
		at(8,5);
		walk(RIGHT);
		step(20);
		// The camera leads the player: 88 is half the 176-pixel width and 32 is the lead, so
		// cameraX = playerX - 56.
		assertEquals(game.sprites.spritePos[0][0]-88+32,game.cameraX);
		for (int i=0; i<20; i++) walk(RIGHT);
		assertTrue("the buffer shifted with the view",game.tileMap.scrollX>=16);
		at(19,12);
		walk(RIGHT);
		step(20);
		game.paint(g);
		int x=19*16+12-game.cameraX;
		assertEquals("an above-layer tile covers the player",0x3C4B3C,pixel(x,11*16+10-game.cameraY));
		byte[] tiles=game.tileMap.chunkTiles[1];
		// Chunk 1 is read as byte pairs; each pair starting 0x7B gets 200 as its second byte, and
		// the next paint must take that tile's pixel from its own offsets in the tile set.
		for (int j=0; j<tiles.length; j+=2) if (tiles[j]==0x7B) tiles[j+1]=(byte)200;
		game.paint(g);
		int[] rgb=new int[1];
		game.tileMap.tileSetImage.getRGB(rgb,0,1,game.tileMap.tileOffsetX[200]+12,game.tileMap.tileOffsetY[200]+10,1,1);
		assertEquals("tile 200 is drawn from its own place in the set",rgb[0]&0xFFFFFF,pixel(x,11*16+10-game.cameraY));
	}

	@Test
	public void enemiesSeeChaseAndHurtThePlayerAndDieToPunches()
	{
		newGame();
		assertNotNull("one enemy walks a route",game.sprites.pathData[2]);
		at(16,7);
		walk(UP);
		// Waits up to 120 frames for health to drop below its full 40.
		for (int i=0; i<120 && game.health==40; i++) step(1);
		assertTrue("the enemy hurt the player",game.health<40);
		assertTrue(game.sprites.spriteExtra[1][5]>0);
		assertTrue("the danger light is on",game.dangerLevel>0);
		int y=game.sprites.spritePos[0][1];
		game.health=40;
		for (int i=0; i<60 && game.sprites.animData[1][6]>0; i++)
		{
			// Turns the player toward the enemy before each punch: facing 0 when the enemy is
			// higher on screen, 1 otherwise.
			game.sprites.animData[0][1]=(byte)(game.sprites.spritePos[1][1]<game.sprites.spritePos[0][1]? 0: 1);
			press(K5);
		}
		assertTrue(game.sprites.animData[1][6]<=0);
		// After the killing blow the body counts down; the slot is free once its first entry is no
		// longer negative.
		for (int i=0; i<80 && game.sprites.animData[1][0]<0; i++) step(1);
		assertTrue("the dead enemy's slot is freed",game.sprites.animData[1][0]>=0);
	}

	@Test
	public void shotgunHasThreeRangesAndTwelveShells()
	{
		newGame();
		clearEnemies();
		game.unlockedItems[1]=true;
		game.unlockedItems[3]=true;
		wheel(LEFT,UP);
		assertEquals(1,game.weaponMode);
		// At 1, 3 and 7 tiles straight up, a shot takes 15, 11 and 7 of the enemy's 100 hits.
		int[] distances={1,3,7};
		int[] damage={15,11,7};
		for (int d=0; d<3; d++)
		{
			at(15,9);
			game.sprites.animData[0][1]=0;
			int e=spawn(1,100,15,9-distances[d],0);
			step(12);
			press(K5);
			assertEquals(100-damage[d],game.sprites.animData[e][6]);
			clearEnemies();
		}
		// Three shots from the full twelve leave nine.
		assertEquals(9,game.shotgunShells);
		// Key 7 held for one frame enters sniper mode.
		game.keyPressed(GameScreen.KEY_NUM7);
		step(1);
		assertTrue(game.sniperMode);
		int e=spawn(1,100,20,4,0);
		for (int i=0; i<20 && game.sniperX<20*16+8; i++) press(RIGHT);
		// The sight moves in steps until it reaches the enemy's x and 24 pixels above its centre,
		// 4*16+8-24 = 48, where a shot deals 10.
		for (int i=0; i<20 && game.sniperY>4*16+8-24; i++) press(UP);
		step(12);
		press(K5);
		assertEquals("the sight hits where it aims",90,game.sprites.animData[e][6]);
	}

	@Test
	public void ampulesAreLobbedSidewaysAndExplode()
	{
		newGame();
		clearEnemies();
		game.unlockedItems[2]=true;
		game.unlockedItems[3]=true;
		wheel(LEFT,RIGHT);
		assertEquals(2,game.weaponMode);
		at(14,6);
		walk(RIGHT);
		int e=spawn(1,100,19,6,2);
		step(5);
		press(K5);
		assertTrue(game.lobbed);
		// One of eight ampules is used, and after 20 frames the blast takes 5 hits from the enemy
		// three tiles away.
		assertEquals(7,game.ampuleCount);
		step(20);
		assertEquals(95,game.sprites.animData[e][6]);
	}

	@Test
	public void inventoryWheelsLockCastAndRunTheSightScript()
	{
		newGame();
		game.unlockedItems[3]=false;
		press(GameScreen.KEY_STAR);
		// Without item 3 the star key opens no wheel and the pause state stays 0.
		assertEquals("no wheel without item 3",0,game.pauseState);
		game.unlockedItems[3]=true;
		wheel(LEFT,UP);
		// The shotgun entry stays locked because item 1 is off, so the weapon is unchanged and the
		// wheel is still open in state 2.
		assertEquals("the shotgun entry is locked",0,game.weaponMode);
		assertEquals(2,game.pauseState);
		press(DOWN);
		step(2);
		press(RIGHT);
		step(4);
		assertEquals(3,game.inventoryMenu);
		press(LEFT);
		step(4);
		// Either the shield is already up or the spell timer has just been set to 180.
		assertTrue(game.shielded || game.spellTimer==180);
		step(150);
		// With only 5 energy the spell is refused: the bar flashes for 6 and the timer stays 0.
		game.sanity=5;
		wheel(RIGHT);
		press(LEFT);
		step(2);
		assertEquals("too little energy flashes the bar",6,game.energyFlash);
		assertEquals(0,game.spellTimer);
		game.unlockedItems[6]=true;
		game.sanity=40;
		press(GameScreen.KEY_STAR);
		press(UP);
		step(3);
		// With item 6 and 40 energy, star then up casts the sight. After three frames its timer
		// reads 18, and its script holds hint text 1 in state 3.
		assertEquals(18,game.spellTimer);
		assertEquals("op 0 shows the sight hint",1,game.textId);
		assertEquals(3,game.pauseState);
	}

	@Test
	public void pauseMenuResumesTogglesSoundShowsHelpAndLeaves()
	{
		newGame();
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(1,game.pauseState);
		press(DOWN);
		press(K5);
		assertFalse(game.soundOn);
		press(K5);
		assertTrue(game.soundOn);
		press(DOWN);
		press(K5);
		assertEquals(10,game.pauseState);
		// Help state 10 keeps the controls text even when text 47 is asked for.
		game.loadText(47);
		step(1);
		assertTrue("the controls, not game text 47",game.currentText.startsWith("MOVE` ARROWS"));
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(1,game.pauseState);
		press(UP);
		press(UP);
		press(K5);
		assertEquals(0,game.pauseState);
		assertFalse(game.paused);
		press(GameScreen.KEY_SOFTKEY2);
		game.pauseChoice=3;
		press(K5);
		// Pause choice 3 asks exitConfirm 1 and softkey 1 cancels with the choice kept. Choice 4
		// asks exitConfirm 2; backing out, going up to 3 and confirming returns to the menu.
		assertEquals(1,game.exitConfirm);
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(3,game.pauseChoice);
		press(DOWN);
		press(K5);
		assertEquals(2,game.exitConfirm);
		press(GameScreen.KEY_SOFTKEY1);
		press(UP);
		press(K5);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(GameScreen.MENU,game.screenState);
		assertEquals(0,game.dialogState);
	}

	@Test
	public void deathEndsInGameOverAndRetryReloadsTheSave()
	{
		newGame();
		game.unlockedItems[5]=true;
		// The save holds item 5 and objective 2; both are then changed so the retry must restore
		// them.
		game.saveGame();
		game.objective=9;
		game.unlockedItems[5]=false;
		at(16,7);
		walk(UP);
		game.health=1;
		for (int i=0; i<200 && game.screenState==GameScreen.LEVEL; i++) step(1);
		assertEquals(GameScreen.MENU,game.screenState);
		assertEquals(GameScreen.DIALOGGAMEOVER,game.dialogState);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(GameScreen.LEVEL,game.screenState);
		assertEquals(2,game.objective);
		assertTrue(game.unlockedItems[5]);
		// The retry reloads the save, placing the player at x 88, which is 5*16+8.
		assertEquals(5*16+8,game.sprites.spritePos[0][0]);
		step(1);
		assertEquals(0,game.currentMap);
		settle();
		game.health=1;
		at(16,7);
		walk(UP);
		for (int i=0; i<200 && game.screenState==GameScreen.LEVEL; i++) step(1);
		// With the store deleted, retry starts map 0 from its beginning, and its startup script
		// again sets objective 2.
		deleteSave();
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals("with no save, retry starts the story over",GameScreen.LEVEL,game.screenState);
		step(1);
		settle();
		assertEquals(0,game.currentMap);
		assertEquals(2,game.objective);
		game.health=1;
		at(16,7);
		walk(UP);
		for (int i=0; i<200 && game.screenState==GameScreen.LEVEL; i++) step(1);
		// Softkey 1 on game over returns to the menu.
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(0,game.dialogState);
		assertEquals(GameScreen.MENU,game.screenState);
	}

	@Test
	public void continueLoadsTheSavedGame()
	{
		newGame();
		at(7,8);
		game.unlockedItems[4]=true;
		game.saveGame();
		game.unlockedItems[4]=false;
		press(GameScreen.KEY_SOFTKEY1);
		game.pauseChoice=3;
		press(K5);
		press(GameScreen.KEY_SOFTKEY2);
		// Returning from a level with a save present leaves the menu on entry 1, CONTINUE.
		assertEquals(1,game.menuSelection);
		press(K5);
		assertEquals(GameScreen.LEVEL,game.screenState);
		step(1);
		settle();
		assertEquals(0,game.currentMap);
		assertEquals(2,game.objective);
		assertTrue(game.unlockedItems[4]);
		assertEquals(7*16+8,game.sprites.spritePos[0][0]);
		assertEquals(8*16+8,game.sprites.spritePos[0][1]);
	}
}
