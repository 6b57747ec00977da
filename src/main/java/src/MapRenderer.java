/*
 * Loads a tile map and its startup script from a resource, keeps its tile grid and its per-chunk
 * tile, object and trigger lists, and answers drawing, collision and trigger queries on them.
 * loadMap must run first: it reads the header, script, grid and chunk records, reloads the tile
 * and object set images only when their index or the lava flag changed, then rewrites object rows.
 * drawMap scrolls a pair of off-screen buffers one tile at a time and blits them with a sub-tile
 * offset. drawChunks paints up to four 12 by 12 tile chunks chosen by setView, which must be
 * called before it. getTriggerAt records the trigger it hits, and loadTriggerScript and
 * disableTrigger act on that record.
 */
package src;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer
{
	// constants
	private static final int TILE_LENGTH = 16;

	int width, height;
	GameScreen game = null;
	
	/**
	 * Indexed by the tile set byte of the map header; entry 0 of each pack is read as the tile
	 * image and entry 1 as the object image.
	 */
	String[] tileSetPaths = { "/set0.sbd", "/set1.sbd", "/set2.pf", "/set3.pf" };
	/**
	 * A true entry loads through game.loadPackImage with a variant chosen by the lava flag; a
	 * false entry decodes the raw pack entry, so its images do not change with that flag.
	 */
	boolean[] tileSetLoadedByGame = { true, true, false, false };
	// variables end
	
	// images/tile set info
	int mapWidth, mapHeight, mapPixelWidth, mapPixelHeight, chunkCols, chunkRows, tileSetCols, tileSetRows;
	/**
	 * Tile value thresholds from the map header: values at or above solidTileMin block movement,
	 * and values at or above lavaTileMin get the lava image drawn behind them.
	 */
	int solidTileMin, lavaTileMin;
	int mapFlags;
	byte tileSetIndex, objectSetIndex;
	/**
	 * -1 before the first load, so the first loadMap always loads both sets; later loads keep
	 * images whose index is unchanged.
	 */
	byte loadedTileSetIndex = -1, loadedObjectSetIndex = -1;
	/**
	 * One byte per tile, row-major, mapWidth by mapHeight; the unsigned value indexes tileOffsetX
	 * and tileOffsetY.
	 */
	byte[] tileData = null;
	/**
	 * Per chunk, pairs of position and tile value; the position's high nibble already equals the
	 * column times 16, the low nibble is the row inside the chunk.
	 */
	byte[][] chunkTiles = null;
	/**
	 * Per chunk, pairs of position and type; the type's high bit picks the layer and its low 7
	 * bits index objectDefs. After loadMap the row nibble is the top row of the object's
	 * footprint.
	 */
	byte[][] objects = null;
	/**
	 * Per chunk, triggers of five header bytes plus script: position, size as width and height
	 * nibbles, type in bits 4 to 6 with script length in the low nibble, then minimum and maximum
	 * rate.
	 */
	byte[][][] chunkTriggers = null;
	int blockedRectCount;
	/**
	 * Rects in tiles as x, y, width, height; a null slot is a removed rect.
	 */
	byte[][] blockedRects = null;
	byte[] script = null;
	Image tileSetImage = null, objectSetImage = null;
	int[] tileOffsetX = null, tileOffsetY = null;
	Image lavaImage = null;
	boolean animateLava = false;
	/**
	 * Lava flag in force at the last image load; a difference from animateLava forces loadMap to
	 * reload both sets.
	 */
	boolean lastAnimateLava = false;
	// end info
	
	// buffer stuff
	Image[] buffers;
	/**
	 * Map pixel position shown at the top-left of the current buffer.
	 */
	int scrollX, scrollY;
	int lastDrawX = 0;
	int lastDrawY = 0;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Which of the two buffers holds the latest picture.
	 */
	int bufferIndex;
	// buffer stuff end
	
	// rendering
	byte[][] objectDefs;
	int cameraX, cameraY;
	int originX, originY;
	Graphics graphics;
	/**
	 * Chunk indexes of the 2 by 2 view: bit 0 of the slot picks the right column, slots 2 and 3
	 * the lower row; a negative value is an empty slot.
	 */
	int[] chunkSlots;
	// rendering end
	
	int activeTriggerChunk;
	/**
	 * Chunk and index of the trigger last returned by getTriggerAt, or -1 for none.
	 */
	int activeTriggerIndex;
	int triggerTileX, triggerTileY;
	
	MapRenderer( GameScreen game, int screenWidth, int screenHeight )
	{
		chunkSlots = new int[4];
		graphics = null;
		activeTriggerChunk = -1; activeTriggerIndex = -1;
		
		width = screenWidth;
		height = screenHeight;
		this.game = game;
		
		// Rounds the screen up to whole tiles plus one spare tile, so a view at any sub-tile
		// offset fits. Example: 176 is a multiple of 16 and gives 192; 170 gives 160 + 32 = 192.
		bufferWidth = screenWidth % TILE_LENGTH == 0 ? screenWidth + TILE_LENGTH : ( screenWidth & ~( TILE_LENGTH - 1 ) ) + ( TILE_LENGTH << 1 );
		bufferHeight = screenHeight % TILE_LENGTH == 0 ? screenHeight + TILE_LENGTH : ( screenHeight & ~( TILE_LENGTH - 1 ) ) + ( TILE_LENGTH << 1 );
		
		// Each one-tile scroll copies the current buffer, shifted, into the other one and then
		// paints only the new edge.
		buffers = new Image[2];
		buffers[0] = Image.createImage( bufferWidth, bufferHeight );
		buffers[1] = Image.createImage( bufferWidth, bufferHeight );

		System.out.println( "Trippelbuffer setup ( " + bufferWidth + ", " + bufferHeight + " )" );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	void loadMap( String filename, int scriptType )
	{
		// Any exception, including the first read from a null stream when the resource is missing,
		// is printed and ends loading early; fields already set keep their new values.
		try
		{
			System.out.println( "Loading map: " + filename + "..." );
			InputStream chunkStream = getClass().getResourceAsStream( filename );
			
			mapWidth = (byte)chunkStream.read();
			mapHeight = (byte)chunkStream.read();
			mapPixelWidth = mapWidth << 4;
			mapPixelHeight = mapHeight << 4;
			
			// Chunks are 12 by 12 tiles, rounded up: a width of 30 tiles gives 2 full chunks plus
			// 1 partial, so 3 columns.
			chunkCols = ( mapWidth / 12 ) + ( ( mapWidth % 12 > 0 ) ? 1 : 0 );
			chunkRows = ( mapHeight / 12 ) + ( ( mapHeight % 12 > 0 ) ? 1 : 0 );
			
			System.out.println( "Map size: " + mapWidth + " x " + mapHeight );
			
			solidTileMin = chunkStream.read() & 0xFF;
			lavaTileMin = chunkStream.read() & 0xFF;
			
			mapFlags = chunkStream.read() & 0xFF;
			
			tileSetIndex = (byte)chunkStream.read();
			objectSetIndex = (byte)chunkStream.read();

			System.out.println( "TileSet: " + tileSetIndex );
			System.out.println( "ObjectSet: " + objectSetIndex + " old: " + loadedTileSetIndex );
			
			int i;
			
			tileData = new byte[mapWidth*mapHeight];
			chunkTiles = new byte[chunkCols*chunkRows][];
			objects = new byte[chunkCols*chunkRows][];
			chunkTriggers = new byte[chunkCols*chunkRows][][];
			int n;
			
			blockedRectCount = 0;
			blockedRects = new byte[4][];
			
			// read compiled script
			n = chunkStream.read();
			// Each entry is a type byte, a length byte and that many bytes. Entries whose type
			// exceeds scriptType are skipped, and each accepted entry replaces the previous one,
			// so the last accepted entry wins.
			for ( i = 0; i < n; i++ )
			{
				if ( chunkStream.read() > scriptType )
				{
					chunkStream.skip( chunkStream.read() );
					continue;
				}
				script = new byte[chunkStream.read()];
				GameScreen.readFully( chunkStream, script, 0, script.length );
			}
			if ( script != null ) System.out.println( "Found startup script. Loaded the " + script.length + " operation(s)");
			// With no entries the script is cleared; if entries exist but none is accepted, script
			// keeps its earlier value.
			if ( n == 0 ) script = null;
			
			// read map
			GameScreen.readFully( chunkStream, tileData, 0, tileData.length );
			
			// chunks
			System.out.println( "Read map squares... " + ( chunkCols*chunkRows ) );
			
			int j;
			int squareCount;
			// Reused for every trigger, since the full size is known only after the header is
			// read.
			byte[] triggerData = new byte[5];
			int triggerScriptLength;
	        // Chunk records follow the grid in chunk index order, each holding tiles, then
	        // objects, then triggers.
	        for ( i = 0; i < chunkCols*chunkRows; i++ )
			{
				// Squares
				squareCount = chunkStream.read() & 0xff;
				chunkTiles[i] = new byte[squareCount << 1];
				for ( j = 0; j < squareCount << 1; j++ )
				{
					chunkTiles[i][j] = (byte)chunkStream.read();
				}
		        
				// Objects
				squareCount = chunkStream.read() & 0xFF;
				objects[i] = new byte[squareCount << 1];
				for ( j = 0; j < squareCount << 1; j++ )
				{
					objects[i][j] = (byte)chunkStream.read();
				}
				
				// Triggers
				squareCount = chunkStream.read() & 0xFF;
				chunkTriggers[i] = new byte[squareCount][];
				for ( j = 0; j < squareCount; j++ )
				{
					// get data
					for ( n = 0; n < 5; n++ ) triggerData[n] = (byte)chunkStream.read();
					// create trigger
					triggerScriptLength = triggerData[2] & 0x0F;
					// The low nibble of header byte 2 is the script length, so a trigger script
					// holds at most 15 bytes.
					chunkTriggers[i][j] = new byte[5 + triggerScriptLength];
					System.out.println( "Found trigger with script containing: " + triggerScriptLength + " operations" );
					// copy stuff
					for ( n = 0; n < chunkTriggers[i][j].length; n++ )
					{
						if ( n < 5 ) chunkTriggers[i][j][n] = triggerData[n];
						else chunkTriggers[i][j][n] = (byte)chunkStream.read();
					}
				}
			}

			chunkStream.close();

			// free memory
	        chunkStream = null;

			System.out.println( "Map loaded. Now loading TileSet and ObjectSet..." );
			
			// Tile set
			if ( loadedTileSetIndex != tileSetIndex || lastAnimateLava != animateLava )
			{
				tileSetImage = null;
				System.gc();
				
				if ( tileSetLoadedByGame[tileSetIndex] ) tileSetImage = game.loadPackImage( tileSetPaths[tileSetIndex], 0, animateLava ? 1 : 0, true );
				else
				{
					byte[] temp = game.loadPackEntry( tileSetPaths[tileSetIndex], 0 );
					tileSetImage = Image.createImage( temp, 0, temp.length );
				}

				// Tile set size in 16-pixel tiles.
				tileSetCols = tileSetImage.getWidth() >> 4;
				tileSetRows = tileSetImage.getHeight() >> 4;
				
				System.out.println( "tileSetWidth: " + tileSetCols );
				System.out.println( "tileSetHeight: " + tileSetRows );
				
				tileOffsetX = new int[256];
				tileOffsetY = new int[256];
				n = 0;

				// Value n maps to column n % tileSetCols and row n / tileSetCols; with 8 columns,
				// value 19 gives x 48, y 32. When 256 is not a multiple of the column count, the
				// last entries stay 0 and point at tile 0.
				for ( i = 0; i < 256/tileSetCols; i++ )
				{
					for ( j = 0; j < tileSetCols; j++ )
					{
						tileOffsetX[n] = j << 4;
						tileOffsetY[n] = i << 4;
						n++;
					}
				}
				
				loadedTileSetIndex = tileSetIndex;
			}
			
			// Object set (Info and image)
			if ( loadedObjectSetIndex != objectSetIndex || lastAnimateLava != animateLava )
			{
				objectSetImage = null;
				System.gc();
				
				// The object image comes from entry 1 of the tile set's pack, variant 3 under lava
				// and 2 otherwise, while the definitions below come from the object set index.
				if ( tileSetLoadedByGame[tileSetIndex] ) objectSetImage = game.loadPackImage( tileSetPaths[tileSetIndex], 1, animateLava ? 3 : 2, true );
				else
				{
					byte[] temp = game.loadPackEntry( tileSetPaths[tileSetIndex], 1 );
					objectSetImage = Image.createImage( temp, 0, temp.length );
				}

				// open file
				InputStream oset = getClass().getResourceAsStream( "/objectset" + objectSetIndex + ".rd" );
				byte objectNum = (byte)oset.read();
				System.out.println( "Found " + objectNum + " objects in ObjectSet" );
				objectDefs = new byte[objectNum][7];
				for ( i = 0; i < objectNum; i++ )
				{
					// read informations
					GameScreen.readFully( oset, objectDefs[i],0,objectDefs[i].length );
				}
				oset.close();
				// Object set end
				
				loadedObjectSetIndex = objectSetIndex;
			}
			
			// load lava image
			if ( lavaImage == null )
			{
				lavaImage = Image.createImage( "/lava.png" );
			}

			System.out.println( "TileSet and ObjectSet loaded (If they were needed to)." );
			
			byte zValue;
			
			// translate object coordinates
			for ( i = 0; i < chunkCols*chunkRows; i++ )
			{
				for ( j = 0; j < objects[i].length >> 1; j++ )
				{
					// move the row ( low nibble ) up by the object's height minus one
					zValue = (byte)( ( objects[i][j<<1] & 0xF0 ) | ( ( ( objects[i][j<<1] & 0xF ) + 1 ) - ( objectDefs[ objects[i][(j<<1)+1] & 0x7F ][6] & 0xF ) ) & 0xF );
					// Example: an object stored at row 5 with a footprint 3 tiles high gets row 5
					// + 1 - 3 = 3 and covers rows 3 to 5.
					objects[i][j<<1] = zValue;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Updated even after a failed load.
		lastAnimateLava = animateLava;
		System.gc();
	}
	
	public void setHell( boolean enabled )
	{
		animateLava = enabled;
		// Same images and palettes as loadMap picks for the flag; a .pf set keeps its images.
		if ( tileSetLoadedByGame[tileSetIndex] )
		{
			tileSetImage = game.loadPackImage( tileSetPaths[tileSetIndex], 0, animateLava ? 1 : 0, true );
			objectSetImage = game.loadPackImage( tileSetPaths[tileSetIndex], 1, animateLava ? 3 : 2, true );
		}
		lastAnimateLava = animateLava;
		// Raised after both images are replaced, since the buffers still hold tiles drawn with the
		// previous ones.
		game.fullRedraw = true;
	}
	
	public void unloadMap()
	{
		// Set indexes, objectDefs, script and blocked rects are left as they are.
		tileData = null;
	    chunkTiles = null;
	    objects = null;
	    chunkTriggers = null;
	    tileSetImage = null;
	    objectSetImage = null;
	    lavaImage = null;
	}
	
	public void setView( Graphics g, GameScreen screen )
	{
		// This copies the camera, origin and chunk slots under the screen's lock, so one frame
		// sees a consistent set.
		synchronized ( screen )
		{
			cameraX = screen.cameraX;
			cameraY = screen.cameraY;
			originX = screen.blockOffsetX;
			originY = screen.blockOffsetY;
			chunkSlots[0] = screen.visibleBlocks[0];
			chunkSlots[1] = screen.visibleBlocks[1];
			chunkSlots[2] = screen.visibleBlocks[2];
			chunkSlots[3] = screen.visibleBlocks[3];
		}
		// drawChunks and drawObject draw on this Graphics with these values.
		graphics = g;
	}

	public void drawMap( Graphics g, int ofsX, int ofsY, int pixelX, int pixelY, boolean drawAllChunks )
	{
		int i, j;
		
		int current;
		int currentTileIndex = 0, tileValue = 0;
		int sX, sY;
		int edgePos;
		Graphics g1 = null;
		
		// align with 16
		if ( drawAllChunks )
		{
			// A full redraw starts on a tile boundary: ofsX 100 becomes 96.
			ofsX &= ~( TILE_LENGTH - 1 );
			ofsY &= ~( TILE_LENGTH - 1 );
		}
		sX = ofsX >> 4;
		sY = ofsY >> 4;
		// mx bounds the vertical pixel loop and my the horizontal one.
		int mx = bufferHeight, my = bufferWidth;
		int tileWidth = bufferWidth>>4;
		int tileHeight = bufferHeight>>4;
		if ( drawAllChunks )
		{
			// At the map's right edge one column is dropped and tileWidth stays equal to my / 16,
			// keeping the row stride right; at the bottom only the pixel limit shrinks. With
			// mapWidth 20 and 12 buffer columns, sX 8 draws 11 columns.
			if ( ( sX + tileWidth ) >= mapWidth )
			{
				my -= TILE_LENGTH;
				tileWidth--;
			}
			if ( ( sY + tileHeight ) >= mapHeight )
			{
				mx -= TILE_LENGTH;
			}

			g1 = buffers[0].getGraphics();
			g1.setColor( 0 );
			g1.fillRect( 0, 0, bufferWidth, bufferHeight );
			
			currentTileIndex = sX + sY * mapWidth;
			
			if ( !animateLava )
			{
				// no lava animation
				for ( i = 0; i < mx; i += TILE_LENGTH )
				{
					for ( j = 0; j < my; j += TILE_LENGTH )
					{
						// get tile
						if ( currentTileIndex + 1 < tileData.length ) tileValue = tileData[currentTileIndex++] & 0xFF;
	
						// draw tile
						g1.setClip( j, i, TILE_LENGTH, TILE_LENGTH );
						g1.drawImage( tileSetImage, j - tileOffsetX[tileValue], i - tileOffsetY[tileValue], 0 );
					}
					// Skips the map tiles right of the buffer to reach the next row's first
					// column.
					currentTileIndex += mapWidth - tileWidth;
				}
			}
			else
			{
				// lava animation
				
				// get lavaX and lavaY translation
				int lavaOfsX = -TILE_LENGTH + ( ( ( ofsX & ( ( TILE_LENGTH << 1 ) - 1 ) ) >> 1 ) & ( TILE_LENGTH - 1 ) ), lavaOfsY = -TILE_LENGTH + ( ( ( ofsY & ( ( TILE_LENGTH << 1 ) - 1 ) ) >> 1 ) & ( TILE_LENGTH - 1 ) );
				

				// Lava moves at half the scroll speed and repeats every 32 pixels: ofsX 40 gives
				// 40 & 31 = 8, halved to 4, so lava is drawn at -12 within each tile.
				for ( i = 0; i < mx; i += TILE_LENGTH )
				{
					for ( j = 0; j < my; j += TILE_LENGTH )
					{
						// get tile
						if ( currentTileIndex + 1 < tileData.length ) tileValue = tileData[currentTileIndex++] & 0xFF;
						
						// draw tile
						g1.setClip( j, i, TILE_LENGTH, TILE_LENGTH );
						// Lava goes behind the tile, which is drawn over it.
						if ( tileValue >= lavaTileMin ) g1.drawImage( lavaImage, lavaOfsX + j, lavaOfsY + i, 0 );
						g1.drawImage( tileSetImage, j - tileOffsetX[tileValue], i - tileOffsetY[tileValue], 0 );
					}
					currentTileIndex += mapWidth - tileWidth;
				}
			}
			
			scrollX = ofsX;
			scrollY = ofsY;
			bufferIndex = 0;
		}
		// Distance of the buffer's origin from the view; a negative sX means the view moved right.
		// Each block below shifts by one tile, returning them to -16 to 0 when the view moved at
		// most one tile since the last call.
		sX = scrollX - ofsX;
		sY = scrollY - ofsY;
		
		// scroll x
		if ( sX < -TILE_LENGTH )
		{
			// Each shift draws into the other buffer from the current one, so an x step followed
			// by a y step flips twice and ends on the buffer with both edges.
			bufferIndex = ( bufferIndex + 1 ) & 1;
			g1 = buffers[bufferIndex].getGraphics();

			g1.drawImage( buffers[( bufferIndex + 1 ) & 1], -TILE_LENGTH, 0, 0 );
			
			scrollX += TILE_LENGTH;
			sX += TILE_LENGTH;
			
			// Row from the buffer's top, column from the view; the new right column lies tileWidth
			// - 1 further. With 12 buffer columns and ofsX 100: column 6 + 11 = 17.
			current = ( ( scrollY >> 4 ) * mapWidth ) + ( ofsX >> 4 );
			
			edgePos = bufferWidth - TILE_LENGTH;
			
			currentTileIndex = current + ( tileWidth - 1 );
			// Past the end of the grid the previous tile value is repeated.
			for ( i = 0; i < mx; i += TILE_LENGTH )
			{
				// get tile
				if ( currentTileIndex < tileData.length ) tileValue = tileData[currentTileIndex] & 0xFF;
				g1.setClip( edgePos, i, TILE_LENGTH, TILE_LENGTH );
				g1.drawImage( tileSetImage, edgePos - tileOffsetX[tileValue], i - tileOffsetY[tileValue], 0 );
				
				// next
				currentTileIndex += mapWidth;
			}
		}
		else if ( sX > 0 )
		{
			bufferIndex = ( bufferIndex + 1 ) & 1;
			g1 = buffers[bufferIndex].getGraphics();
			
			g1.drawImage( buffers[( bufferIndex + 1 ) & 1], TILE_LENGTH, 0, 0 );
			
			scrollX -= TILE_LENGTH;
			sX -= TILE_LENGTH;
			
			// Moving left, the exposed column is the view's first column, painted at x 0.
			current = ( ( scrollY >> 4 ) * mapWidth ) + ( ofsX >> 4 );
			
			edgePos = 0;
			
			currentTileIndex = current;
			for ( i = 0; i < mx; i += TILE_LENGTH )
			{
				// get tile
				if ( currentTileIndex < tileData.length ) tileValue = tileData[currentTileIndex] & 0xFF;
				g1.setClip( edgePos, i, TILE_LENGTH, TILE_LENGTH );
				g1.drawImage( tileSetImage, edgePos - tileOffsetX[tileValue], i - tileOffsetY[tileValue], 0 );
				
				// next
				currentTileIndex += mapWidth;
			}
		}
		
		// scroll y
		if ( sY < -TILE_LENGTH )
		{
			bufferIndex = ( bufferIndex + 1 ) & 1;
			g1 = buffers[bufferIndex].getGraphics();
			
			g1.drawImage( buffers[( bufferIndex + 1 ) & 1], 0, -TILE_LENGTH, 0 );
			
			scrollY += TILE_LENGTH;
			sY += TILE_LENGTH;
			
			current = ( scrollX >> 4 ) + ( ofsY >> 4 ) * mapWidth;
			
			// The new bottom row lies tileHeight - 1 rows below the view's first row.
			currentTileIndex = current + ( tileHeight - 1 )*mapWidth;
			edgePos = bufferHeight - TILE_LENGTH;
			
			for ( i = 0; i < my; i += TILE_LENGTH )
			{
				// get tile
				if ( currentTileIndex + 1 < tileData.length ) tileValue = tileData[currentTileIndex++] & 0xFF;
				g1.setClip( i, edgePos, TILE_LENGTH, TILE_LENGTH );
				g1.drawImage( tileSetImage, i - tileOffsetX[tileValue], edgePos - tileOffsetY[tileValue], 0 );
			}
		}
		else
		if ( sY > 0  )
		{
			bufferIndex = ( bufferIndex + 1 ) & 1;
			g1 = buffers[bufferIndex].getGraphics();
			
			g1.drawImage( buffers[( bufferIndex + 1 ) & 1], 0, TILE_LENGTH, 0 );
			
			scrollY -= TILE_LENGTH;
			sY -= TILE_LENGTH;
			
			// Moving up, the exposed row is the view's first row, painted at y 0.
			current = ( scrollX >> 4 ) + ( ofsY >> 4 ) * mapWidth;
			
			currentTileIndex = current;
			edgePos = 0;
			for ( i = 0; i < my; i += TILE_LENGTH )
			{
				// get tile
				if ( currentTileIndex + 1 >= 0 ) tileValue = tileData[currentTileIndex++] & 0xFF;
				g1.setClip( i, edgePos, TILE_LENGTH, TILE_LENGTH );
				g1.drawImage( tileSetImage, i - tileOffsetX[tileValue], edgePos - tileOffsetY[tileValue], 0 );
			}
		}
		
		//// draw lava
		if ( animateLava & ( sX != lastDrawX || sY != lastDrawY ) )
		{
			// get lavaX and lavaY translation
			int lavaOfsX = -TILE_LENGTH + ( ( ( ofsX & ( ( TILE_LENGTH << 1 ) - 1 ) ) >> 1 ) & ( TILE_LENGTH - 1 ) ), lavaOfsY = -TILE_LENGTH + ( ( ( ofsY & ( ( TILE_LENGTH << 1 ) - 1 ) ) >> 1 ) & ( TILE_LENGTH - 1 ) );

			// draw lava tiles
			current = ( ( scrollX & ~( TILE_LENGTH - 1 ) ) >> 4 ) + ( ( ( scrollY & ~( TILE_LENGTH - 1 ) ) >> 4 ) * mapWidth );
			
			// Without a shift this call, lava is drawn on the current buffer.
			if ( g1 == null ) g1 = buffers[bufferIndex].getGraphics();
			
			for ( i = 0, currentTileIndex = current; i < mx; i += TILE_LENGTH )
			{
				for ( j = 0; j < my; j += TILE_LENGTH, currentTileIndex++ )
				{
					// get tile
					tileValue = tileData[currentTileIndex] & 0xFF;
					
					// draw tile
					if ( tileValue >= lavaTileMin )
					{
						g1.setClip( j, i, TILE_LENGTH, TILE_LENGTH );
						g1.clipRect( 0, 0, bufferWidth, bufferHeight );
						g1.drawImage( lavaImage, lavaOfsX + j, lavaOfsY + i, 0 );
						// Value 255 shows lava alone, with no tile over it.
						if ( tileValue != 255 ) g1.drawImage( tileSetImage, j - tileOffsetX[tileValue], i - tileOffsetY[tileValue], 0 );
					}
				}
				
				// Stops once the next row would start past the end of the grid.
				currentTileIndex += mapWidth - tileWidth;
				if ( currentTileIndex >= tileData.length ) break;
			}
		}
		
		g.setColor( 0 );
		
		// A 4-pixel black bar covers the screen edge on the side each pixel offset points to.
		if ( pixelX < 0 ) g.fillRect( 0, 0, 4, height );
		else
		if ( pixelX > 0 ) g.fillRect( this.width - 4, 0, 4, height );
		
		if ( pixelY < 0 ) g.fillRect( 0, 0, this.width, 4 );
		else
		if ( pixelY > 0 ) g.fillRect( 0, height - 4, this.width, 4 );
		
		// The buffer, one tile larger than the screen, is placed at the remaining offset minus the
		// pixel shift.
		g.drawImage( buffers[bufferIndex], sX - pixelX, sY - pixelY, 0 );
		
		lastDrawX = sX; lastDrawY = sY;
	}
	
	public void drawChunks()
	{
		// variables
		int i, j;
		
		int k;
		int chunkOfs;
		
		int tileOfsX, tileOfsY;
		int gridX, gridY;
		
		int translateX, translateY;
		// ---------
		
		// paint up/down chunks
		for ( i = 0; i < 4; i++ )
		{
			if ( chunkSlots[i] < 0 ) continue;
			else chunkOfs = chunkSlots[i];
			
			// Each chunk spans 12 tiles, 192 pixels: slots 1 and 3 sit right of the origin, slots
			// 2 and 3 below it.
			tileOfsY = i > 1 ? originY + ( TILE_LENGTH * 12 ) : originY;
			tileOfsX = (i&1) > 0 ? originX + ( TILE_LENGTH * 12 ) : originX;

			// draw tiles
			for ( j = 0; j < chunkTiles[chunkOfs].length; j += 2 )
			{
				gridX = chunkTiles[chunkOfs][j] & 0xF0;
				gridY = chunkTiles[chunkOfs][j] & 0x0F;
				
				translateX = tileOfsX + gridX;
				translateY = tileOfsY + ( gridY << 4 );
				
				// Clips to one tile inside the screen, then places the tile set so the wanted tile
				// lands there.
				graphics.setClip( translateX, translateY, TILE_LENGTH, TILE_LENGTH );
				graphics.clipRect( 0, 0, width, height );
				graphics.drawImage( tileSetImage, translateX - tileOffsetX[chunkTiles[chunkOfs][j + 1] & 0xFF], translateY - tileOffsetY[chunkTiles[chunkOfs][j + 1] & 0xFF], 0 );
			}
			
			// Objects follow the chunk's tiles; with true, drawObject draws only types whose high
			// bit is set.
			for ( k = 0; k < objects[chunkOfs].length >> 1; k++ ) drawObject( k, chunkOfs, i, true );
		}

		// black out blocked rects
		graphics.setClip( 0, 0, width, height );
		graphics.clipRect( 0, 0, width, height );
		graphics.setColor( 0 );
		// Blocked rects are in tiles, drawn relative to the camera over everything above; removed
		// slots are skipped.
		for ( k = 0; k < blockedRectCount; k++ )
		{
			if ( blockedRects[k] == null ) continue;
			graphics.fillRect( ( blockedRects[k][0] << 4 ) - cameraX,  ( blockedRects[k][1] << 4 ) - cameraY, blockedRects[k][2] << 4, blockedRects[k][3] << 4 );
		}
	}
	
	public void drawObject( int objectIndex, int chunkIndex, int chunkQuadrant, boolean isAboveLevel )
	{
		// variables
		int byteIndex = objectIndex << 1;
		int objectType;
		
		int tileOfsY, tileOfsX;
		
		int translateX, translateY;
		
		// ---------
		
		// only draw objects whose high bit matches the requested layer
		if ( isAboveLevel != objects[chunkIndex][byteIndex + 1] < 0 ) return;
		
		objectType = objects[chunkIndex][byteIndex + 1] & 0x7F;

		// Slot bit 0 adds 192 pixels to the right, as in drawChunks.
		tileOfsX = originX + ( objects[chunkIndex][byteIndex] & 0xF0 ) + ( ( chunkQuadrant & 1 ) == 0 ? 0 : TILE_LENGTH * 12 );
		// The row is the footprint's top, so subtracting clip height minus footprint height aligns
		// the sprite's bottom with the footprint's. Example: row 3, footprint 2 tiles, clip height
		// 48 gives y 48 - 16 = 32, ending at 80, the bottom of row 4.
		tileOfsY = originY + ( ( objects[chunkIndex][byteIndex] & 0xF ) << 4 ) - ( objectDefs[objectType][3] - ( ( objectDefs[objectType][6] & 0xF ) << 4 ) ) + ( ( chunkQuadrant > 1 ) ? TILE_LENGTH * 12 : 0 );
			
		translateX = tileOfsX - objectDefs[objectType][4];
		translateY = tileOfsY - objectDefs[objectType][5];
		// Definition bytes 2 to 5 are used as signed values; bytes 0 and 1 are masked to 0 to 255.
		graphics.setClip( translateX, translateY, objectDefs[objectType][2], objectDefs[objectType][3] );
		graphics.clipRect( 0, 0, width, height );
		// Shifting the image back by the source position puts that point of objectSetImage at the
		// clip's corner.
		translateX -= objectDefs[objectType][0] & 0xFF;
		translateY -= objectDefs[objectType][1] & 0xFF;
		graphics.drawImage( objectSetImage, translateX, translateY, 0 );
	}
	
	/**
	 * True off the map, inside an object footprint of the tile's chunk, or on a tile at or above
	 * solidTileMin, which takes in lava values when lavaTileMin is higher.
	 */
	public boolean isBlocked( int posX, int posY )
	{
		int i;
		int chunkIndex;
		int gridX, gridY;
		byte objType;
		
		if ( posX < 0 ) return true;
		else if ( posX >= ( mapWidth << 4 ) ) return true;
		if ( posY < 0 ) return true;
		else if ( posY >= ( mapHeight << 4 ) ) return true;

		gridX = posX >> 4;
		gridY = posY >> 4;
		
		// Example: pixel (200, 50) is tile (12, 3), chunk row 0, column 1, local tile (0, 3).
		chunkIndex = ( gridY / 12 ) * chunkCols + ( gridX / 12 );

		// test for object collision
		for ( i = 0; i < objects[chunkIndex].length; i += 2 )
		{
			objType = (byte)( objects[chunkIndex][i + 1] & 0x7F );
			// Only the objects of the chunk containing the tile are tested; the footprint spans
			// down by the low nibble of byte 6 and across by its high nibble.
			if ( ( ( gridY % 12 ) >= ( objects[chunkIndex][i] & 0xF ) ) && ( ( gridY % 12 ) < ( ( objects[chunkIndex][i] & 0xF ) + ( objectDefs[objType][6] & 0xF ) ) ) )
			{
				if ( ( ( gridX % 12 ) >= ( ( objects[chunkIndex][i] & 0xF0 ) >> 4 ) ) && ( ( gridX % 12 ) < ( ( ( objects[chunkIndex][i] & 0xF0 ) >> 4 ) + ( ( objectDefs[objType][6] & 0xF0 ) >> 4 ) ) ) ) return true;
			}
		}
		
		if ( ( tileData[gridY*mapWidth + gridX] & 0xFF ) >= solidTileMin ) return true;
		
		return false;
	}
	
	public boolean isWallAt( int posX, int posY )
	{
		int gridX, gridY;
		int tileValue;
		
		if ( posX < 0 ) return true;
		else if ( posX >= ( mapWidth << 4 ) ) return true;
		if ( posY < 0 ) return true;
		else if ( posY >= ( mapHeight << 4 ) ) return true;

		gridX = posX >> 4;
		gridY = posY >> 4;
		
		tileValue = tileData[gridY*mapWidth + gridX] & 0xFF;
		// Objects are ignored, and only values from solidTileMin up to but not including
		// lavaTileMin count.
		if ( tileValue >= solidTileMin && tileValue < lavaTileMin ) return true;

		return false;
	}
	
	// returns the trigger type when a trigger is at position posX, posY and -1 when there is no trigger
	public byte getTriggerAt( int posX, int posY, int triggerRate )
	{
		// variables
		int i;
		// The position must lie on the map, or the chunk index falls outside chunkTriggers.
		int gridX = posX >> 4;
		int gridY = posY >> 4;
		int chunkIndex = ( gridY / 12 ) * chunkCols + ( gridX / 12 );
		// ---------
		for ( i = 0; i < chunkTriggers[chunkIndex].length; i++ )
		{
			// only check triggers that fit to the current triggerRate
			if ( triggerRate < chunkTriggers[chunkIndex][i][3] || triggerRate > ( chunkTriggers[chunkIndex][i][4] & 0xFF ) ) continue;
			
			// Rate byte 3 is compared signed and byte 4 unsigned. The area test matches isBlocked
			// with size from byte 1.
			if ( ( ( gridY % 12 ) >= ( chunkTriggers[chunkIndex][i][0] & 0xF ) ) && ( ( gridY % 12 ) < ( ( chunkTriggers[chunkIndex][i][0] & 0xF ) + ( chunkTriggers[chunkIndex][i][1] & 0xF ) ) ) ) {
				if ( ( ( gridX % 12 ) >= ( ( chunkTriggers[chunkIndex][i][0] & 0xF0 ) >> 4 ) ) && ( ( gridX % 12 ) < ( ( ( chunkTriggers[chunkIndex][i][0] & 0xF0 ) >> 4 ) + ( ( chunkTriggers[chunkIndex][i][1] & 0xF0 ) >> 4 ) ) ) )
				{
					// still inside the same type 0 trigger
					if ( activeTriggerChunk == chunkIndex && activeTriggerIndex == i && ( ( chunkTriggers[chunkIndex][i][2] & 0x70 ) >> 4 ) == 0 ) return (byte)-1;
					
					// A type 0 trigger fires once per stay, returning -1 while it stays active;
					// other types return their type on every call.
					triggerTileX = gridX; triggerTileY = gridY;
					activeTriggerChunk = chunkIndex; activeTriggerIndex = i;
					// return trigger type
					return (byte)( ( chunkTriggers[chunkIndex][i][2] & 0x70 ) >> 4 );
				}
			}
		}
		// Any miss, including rate-filtered triggers, clears the record, so leaving a type 0
		// trigger re-arms it.
		activeTriggerChunk = -1; activeTriggerIndex = -1;
		return (byte)-1;
	}

	//// add/remove temporary blocked rects (for script)
	
	public void addBlockedRect( byte x, byte y, byte w, byte h )
	{
		// The array is recreated with four slots on every load and grows by four when full.
		// Removal nulls a slot but never lowers the count, so slots are not reused.
		if ( blockedRectCount == blockedRects.length )
		{
			byte[][] old = blockedRects;
			blockedRects = new byte[old.length + 4][];
			System.arraycopy( old, 0, blockedRects, 0, old.length );
		}
		// The new rect's index is the count before this call, the index removeBlockedRect takes.
		blockedRects[blockedRectCount] = new byte[4];
		blockedRects[blockedRectCount][0] = x;
		blockedRects[blockedRectCount][1] = y;
		blockedRects[blockedRectCount][2] = w;
		blockedRects[blockedRectCount][3] = h;
		blockedRectCount++;
	}
	
	/**
	 * The slot stays counted; drawChunks skips it once null.
	 */
	public void removeBlockedRect( int i ) { blockedRects[i] = null; }
	
	//// Load the script of the active trigger, if there is one
	
	public void loadTriggerScript()
	{
		if ( activeTriggerChunk < 0 ) return;
		
		// Replaces script with the bytes after the five-byte header, possibly none.
		script = new byte[chunkTriggers[activeTriggerChunk][activeTriggerIndex].length - 5];
		System.arraycopy( chunkTriggers[activeTriggerChunk][activeTriggerIndex], 5, script, 0, script.length );
	}

	/**
	 * Needs an active trigger. 0xFF moves it to local tile (15, 15), outside the 0 to 11 a chunk
	 * holds, so getTriggerAt never matches it again.
	 */
	public void disableTrigger() { chunkTriggers[activeTriggerChunk][activeTriggerIndex][0] = (byte)0xFF; }
}
