/*
 * Checks the main menu with no save present: before each test the store "Z" is deleted and the
 * selection, dialogue and sound are reset. Entries wrap across 0 to 7 and skip 1 until a save
 * record exists. Entries 2 and 3 are the two states of the sound entry, and only the one matching
 * soundOn is reached. The other tests check the state changes and music of the sound, help and
 * about entries.
 */
package src;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameTestBase
{
	@Before
	public void backToMenu()
	{
		deleteSave();
		toMenu();
		game.dialogState=0;
		game.menuSelection=0;
		game.soundOn=true;
	}

	@Test
	public void menuCyclesAndSkipsContinueWithoutASave() throws Exception
	{
		// From 0, right skips the missing CONTINUE to 2, and key 6 skips 3 while sound is on,
		// reaching 4; left and key 4 go back to 0, and left from 0 wraps to 7.
		press(GameScreen.KEY_RIGHT_ARROW);
		assertEquals(2,game.menuSelection);
		press(GameScreen.KEY_NUM6);
		assertEquals(4,game.menuSelection);
		press(GameScreen.KEY_LEFT_ARROW);
		press(GameScreen.KEY_NUM4);
		assertEquals(0,game.menuSelection);
		press(GameScreen.KEY_LEFT_ARROW);
		assertEquals(7,game.menuSelection);
		press(GameScreen.KEY_RIGHT_ARROW);
		assertEquals(0,game.menuSelection);

		RecordStore store=RecordStore.openRecordStore("Z",true);
		store.addRecord(new byte[10],0,10);
		store.closeRecordStore();
		// Once the record exists, right from 0 stops on entry 1.
		press(GameScreen.KEY_RIGHT_ARROW);
		assertEquals(1,game.menuSelection);
		assertEquals("CONTINUE",GameScreen.menuLabels[game.menuSelection]);
	}

	@Test
	public void soundEntryTogglesTheMusic()
	{
		game.menuSelection=2;
		press(GameScreen.KEY_NUM5);
		assertFalse(game.soundOn);
		// Toggling sound off moves the selection from entry 2 to entry 3.
		assertEquals(3,game.menuSelection);
		press(GameScreen.KEY_RIGHT_ARROW);
		assertEquals(4,game.menuSelection);
		press(GameScreen.KEY_LEFT_ARROW);
		assertEquals(3,game.menuSelection);
		// Clearing the current sound makes the assertion prove that turning sound on restarts the
		// main tune.
		game.currentSound=-1;
		press(GameScreen.KEY_NUM5);
		assertTrue(game.soundOn);
		assertEquals(GameScreen.AUDIOMAIN,game.currentSound);
	}

	@Test
	public void helpShowsTheControlsAndReturns()
	{
		game.menuSelection=5;
		press(GameScreen.KEY_NUM5);
		assertEquals(GameScreen.DIALOGINFO,game.dialogState);
		step(1);
		assertTrue(game.currentText.startsWith("MOVE` ARROWS"));
		press(GameScreen.KEY_SOFTKEY1);
		assertEquals(0,game.dialogState);
	}

	@Test
	public void aboutScrollsTheCreditsWithTheClubMusic()
	{
		game.menuSelection=6;
		press(GameScreen.KEY_NUM5);
		assertEquals(GameScreen.DIALOGCREDITS,game.dialogState);
		assertEquals(GameScreen.AUDIOCLUB,game.currentSound);
		step(1);
		assertTrue(game.currentText.startsWith("A GAME FOR MOBILE PHONES"));
		assertTrue((game.pageFlags&GameScreen.MOREBELOW)>0);
		press(GameScreen.KEY_DOWN_ARROW);
		// One scroll reaches 10, the end of the credits; a further down stays at 10 and up goes
		// back to 0.
		assertEquals(10,game.dialogScroll);
		step(1);
		assertTrue((game.pageFlags&GameScreen.MOREABOVE)>0);
		assertEquals(0,game.pageFlags&GameScreen.MOREBELOW);
		press(GameScreen.KEY_DOWN_ARROW);
		assertEquals(10,game.dialogScroll);
		press(GameScreen.KEY_UP_ARROW);
		assertEquals(0,game.dialogScroll);
		press(GameScreen.KEY_SOFTKEY2);
		assertEquals(0,game.dialogState);
		// Closing the credits swaps the club tune back to the main one.
		assertEquals(GameScreen.AUDIOMAIN,game.currentSound);
	}
}
