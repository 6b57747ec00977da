/*
 * Reads the game's resource packs through GameScreen's loaders and checks what comes out.
 * loadPackEntry returns image bytes by entry index. loadPackArray's last argument picks between
 * the two array layouts the test names give. loadPackImage builds an image at its stored size in
 * the palette asked for.
 */
package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PackTest extends GameTestBase
{
	@Test
	public void packEntryOffsetsCountFromAfterTheirRecord()
	{
		// Width and height expected of the first three entries of /menu.pf.
		int[][] sizes={{238,11},{176,48},{18,11}};
		for (int e=0; e<3; e++)
		{
			byte[] data=game.loadPackEntry("/menu.pf",e);
			Image image=Image.createImage(data,0,data.length);
			assertEquals(sizes[e][0],image.getWidth());
			assertEquals(sizes[e][1],image.getHeight());
		}
	}

	@Test
	public void wideSizedArrayHasOneCountByteAndTwoSizeBytes()
	{
		// Entry 0 of the text pack is empty, 47 starts the controls text and 48 ends with the
		// closing line.
		assertEquals(0,game.loadPackArray("/project1_mtext.dat",0,true).length);
		assertTrue(new String(game.loadPackArray("/project1_mtext.dat",47,true)).startsWith("MOVE` "));
		assertTrue(new String(game.loadPackArray("/project1_mtext.dat",48,true)).endsWith("THANK YOU FOR PLAYING"));
	}

	@Test
	public void narrowSizedArrayHasTwoCountBytesAndOneSizeByte()
	{
		assertArrayEquals(new byte[]{2,1},game.loadPackArray("/project1_ops.dat",0,false));
		assertArrayEquals(new byte[]{4},game.loadPackArray("/project1_ops.dat",251,false));
		assertArrayEquals(new byte[]{31},game.loadPackArray("/project1_ops.dat",132,false));
	}

	@Test
	public void packImageTakesItsSizeAndThePaletteAsked()
	{
		int[] pixel=new int[1];
		int[] colours=new int[2];
		for (int p=0; p<2; p++)
		{
			// Palette 0 or 1 is asked for, with the last flag true only for 1; both give 118 by
			// 120 but differ at pixel 50,50.
			Image image=game.loadPackImage("/menubg.sbd",0,p,p==1);
			assertEquals(118,image.getWidth());
			assertEquals(120,image.getHeight());
			image.getRGB(pixel,0,1,50,50,1,1);
			colours[p]=pixel[0]&0xFFFFFF;
		}
		assertEquals(0x6E8CA0,colours[0]);
		assertEquals(0x1E2D3C,colours[1]);
	}
}
