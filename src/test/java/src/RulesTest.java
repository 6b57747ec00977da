/*
 * Tests single rules on map 0 after one newGame that all its tests share. Calls go straight to
 * MapRenderer, SpriteManager and GameScreen instead of through keys. Since the state carries from
 * test to test, the patrol test clears its sprite and the save test resets pendingLevel and
 * loading before returning.
 */
package src;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the level jobs rest on, on map 0 as a new game opens it. */
public class RulesTest extends GameTestBase
{
	@BeforeClass
	public static void openMapZero()
	{
		newGame();
	}

	@Test
	public void mapLoadsItsSizeAndBlocksWallsObjectsAndTheOutside()
	{
		MapRenderer map=game.tileMap;
		assertEquals(30,map.mapWidth);
		assertEquals(3,map.chunkCols);
		// Thirty tiles of 16 pixels give 480 pixels, split into three chunk columns.
		assertEquals(480,map.mapPixelWidth);
		// isBlocked takes pixels: x -1 and y 480 lie outside the map and count as blocked.
		assertTrue(map.isBlocked(-1,100));
		assertTrue(map.isBlocked(100,480));
		assertTrue("wall tile",map.isBlocked(8,100));
		assertFalse(map.isBlocked(100,100));
		assertTrue("crate footprint",map.isBlocked(3*16+4,3*16+4));
		assertFalse("the crate's picture above its footprint does not block",map.isBlocked(3*16+4,2*16+4));
		assertTrue("a barrier blocks both its rows",map.isBlocked(11*16+4,5*16+4) && map.isBlocked(11*16+4,6*16+4));
		assertFalse("a pickup box has no footprint",map.isBlocked(16*16+4,8*16+4));
		assertTrue("walls block the line of sight",map.isWallAt(8,100));
		assertFalse(map.isWallAt(100,100));
	}

	@Test
	public void triggersMatchOnlyInsideTheirObjectiveRangeAndWalkOnesFireOnce()
	{
		MapRenderer map=game.tileMap;
		// Clearing the remembered trigger lets the walk-on trigger below fire on this first query.
		map.activeTriggerChunk=-1;
		// At tile 20,2 trigger 1 matches only at objective 8, and it answers again on a repeat
		// query.
		assertEquals(-1,map.getTriggerAt(20*16+8,2*16+8,7));
		assertEquals(1,map.getTriggerAt(20*16+8,2*16+8,8));
		assertEquals(1,map.getTriggerAt(20*16+8,2*16+8,8));
		assertEquals(-1,map.getTriggerAt(20*16+8,2*16+8,9));
		assertEquals(0,map.getTriggerAt(5*16+8,5*16+8,3));
		// The walk-on trigger 0 fires once at objective 3 and is quiet within its own area; after
		// a query at objective 6 matches nothing, it fires again.
		assertEquals("still inside the same walk-on trigger",-1,map.getTriggerAt(6*16+8,5*16+8,3));
		assertEquals(-1,map.getTriggerAt(5*16+8,5*16+8,6));
		assertEquals(0,map.getTriggerAt(5*16+8,5*16+8,3));
	}

	@Test
	public void scriptsStepOpByOpAndWaitOnHints()
	{
		game.objective=2;
		// Op 0 shows hint text 1 in state 3. stepScript returns false for twenty calls while the
		// hint waits and once more for op 251 (the byte -5). It returns true once the script ends
		// with scriptPos -1.
		game.runScript(new byte[]{0,-5});
		assertEquals(3,game.pauseState);
		assertEquals(1,game.textId);
		for (int i=0; i<20; i++) assertFalse(game.stepScript());
		assertFalse("op 251 holds one frame",game.stepScript());
		assertTrue(game.stepScript());
		assertEquals(-1,game.scriptPos);
	}

	@Test
	public void damageKillsThenTheDeathCountdownFreesTheSlot()
	{
		SpriteManager s=game.sprites;
		// An enemy with 8 hits at tile 15,5; the loop finds its slot by that x.
		s.spawnSprite(1,8,2,15*16+8,5*16+8,1,null);
		int e=0;
		for (int i=1; i<20; i++) if (s.animData[i][0]<0 && s.spritePos[i][0]==15*16+8) e=i;
		s.applyDamage(e,4);
		assertEquals(4,s.animData[e][6]);
		assertTrue(s.spriteExtra[e][5]>0);
		// Cleared before the second blow, as the boss fight in StoryTest also does before each
		// hit.
		s.animData[e][8]=0;
		s.applyDamage(e,5);
		assertEquals(0,s.animData[e][6]);
		// The killing blow sets the fourth entry to 16 plus the enemy's direction.
		assertEquals(16+s.animData[e][1],s.animData[e][3]);
		int total=game.enemyTotal;
		int status=0;
		// Each updateState call advances the countdown; freeing the slot lowers enemyTotal by one,
		// and the last status is 4 while others remain.
		for (int i=0; i<100 && s.animData[e][0]<0; i++) status=s.updateState(e);
		assertTrue(s.animData[e][0]>=0);
		assertEquals(total-1,game.enemyTotal);
		assertEquals("other enemies are still about",4,status);
	}

	@Test
	public void aPatrolBlockedTwiceInARowHeadsForTheCentreOfItsNextPoint()
	{
		SpriteManager s=game.sprites;
		// A patrol at tile 1,5 with direction 2, whose route starts with byte 0; the loop below
		// finds its slot by that byte.
		s.spawnSprite(1,8,2,1*16+8,5*16+8,2,new byte[]{0,5,0,5,5,0});
		int e=0;
		for (int i=1; i<20; i++) if (s.animData[i][0]<0 && s.pathData[i]!=null && s.pathData[i][0]==0) e=i;
		// Up to 20 behaviour updates against the wall, until bit 0x20 of its second extra entry is
		// set.
		for (int i=0; i<20 && (s.spriteExtra[e][1]&0x20)==0; i++) s.updateBehavior(e);
		assertTrue("the wall at x 0 blocks it",(s.spriteExtra[e][1]&0x20)>0);
		s.aimAtRoutePoint(e,true,false);
		s.updateBehavior(e);
		// After aimAtRoutePoint and one update, the target is 88,88, the centre of tile 5,5.
		assertEquals(5*16+8,s.spriteExtra[e][3]);
		assertEquals(5*16+8,s.spriteExtra[e][4]);
		s.clearSprite(e);
	}

	@Test
	public void saveAndLoadRoundTrip()
	{
		game.objective=31;
		game.chapterIndex=3;
		at(7,9);
		// Even-numbered items are saved as unlocked, so a load that mixed them up would fail.
		for (int i=0; i<7; i++) game.unlockedItems[i]=(i&1)==0;
		game.saveGame();
		game.objective=0;
		game.chapterIndex=0;
		for (int i=0; i<7; i++) game.unlockedItems[i]=false;
		at(1,1);
		// A peek returns the saved map 0, restores objective, chapter and items, and leaves the
		// player at x 24 from at(1,1).
		assertEquals(0,game.loadGame(true));
		assertEquals(31,game.objective);
		assertEquals(3,game.chapterIndex);
		assertEquals("CHAPTER TWO` THE DESCENT",game.chapterTitle);
		for (int i=0; i<7; i++) assertEquals((i&1)==0,game.unlockedItems[i]);
		assertEquals("peeking keeps the position",24,game.sprites.spritePos[0][0]);
		game.loadGame(false);
		assertEquals(7*16+8,game.sprites.spritePos[0][0]);
		assertEquals(9*16+8,game.sprites.spritePos[0][1]);
		// A full load also places the player and queues map 0; pendingLevel and loading are reset
		// so later tests do not start mid-load.
		assertEquals(0,game.pendingLevel);
		game.pendingLevel=-1;
		game.loading=false;
	}
}
