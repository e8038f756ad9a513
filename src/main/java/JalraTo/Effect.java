/*
 * Runs short animated effect sprites over the board, kept in a singly linked list headed by
 * board.spriteHead. loadSprites must run first: it stores the board and fills one shared array of
 * ARGB 4444 pixels from /effect.png. A new Effect pushes itself onto the front of the list. Each
 * expand call counts down frameDelay, advances stage on every third call, and marks the board
 * cache tiles under the sprite with 127. After stage 8 is reached the sprite unlinks itself. draw
 * cuts a 16x16 or 32x32 frame out of the shared pixels.
 */
package JalraTo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** sprite system for effect graphics.
 *  sprites are linked in a list and behave individually.
 */
class Effect
{
	/**
	 * Shared by every effect; draw reads it with a scanline length of 64.
	 */
	private static short pixels[];      // effect image pixels (ARGB 4444)
	private static BlockLevelCanvas board; // board whose tile cache gets invalidated
	/**
	 * Starts at -1 so that the first advancing expand call yields frame 0.
	 */
	int stage;                     // 0-7 (4,5,6,7 bigger size)
	int frameDelay;
	int x, y;

	boolean active;
	/**
	 * Field initializers run before the constructor body, so next takes the old head before the
	 * constructor makes this sprite the head; this reads the static board and so needs loadSprites
	 * to have run.
	 */
	Effect next = board.spriteHead;

	/**
	 * Rescales a 4444 pixel so its brightest RGB channel becomes 15 and uses that channel's old
	 * value as alpha; the input alpha is ignored. Example 0x0840: r=8, g=4, b=0, l=8 gives alpha
	 * 8, r 15, g 60/8=7, b 0, so 0x8F70. All-black pixels become 0, fully transparent.
	 */
	static short normalizeColor(short c)
	{
		int r = (c & 0xf00) >> 8;
		int g = (c & 0xf0) >> 4;
		int b = (c & 0xf);

		int l=r; if (g>l) l=g; if (b>l) l=b;

		if (l==0) return (short)0;
		return (short)((l<<4)<<8 |
			           (((r*15/l))<<8) |
		               (((g*15/l))<<4) |
		                 (b*15/l));
	}

	static void loadSprites(BlockLevelCanvas board)
		throws IOException
	{
    	Image image = Image.createImage("/effect.png");

		// The PNG is drawn onto an image created with colour 0x000000, so the pixels are read back
		// from that drawn copy.
		Graphics g = DirectUtils.createImage(image.getWidth(),image.getHeight(),0x000000).getGraphics();
	    g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);

	  	DirectGraphics dg = DirectUtils.getDirectGraphics(g);

	  	// The 200 entries past the image stay zero and remain 0 after normalizeColor.
	  	pixels = new short[image.getWidth()*image.getHeight()+50*4];

	  	dg.getPixels(pixels,0,image.getWidth(),0,0,image.getWidth(),image.getHeight(),DirectGraphics.TYPE_USHORT_4444_ARGB);

	  	for (int i=0; i<pixels.length; i++)
	  	{
	  		pixels[i]=normalizeColor(pixels[i]);
		}

		g = null;
		Effect.board = board;
	}

	/**
	 * Calls expand once at once: with fast, frameDelay goes 2 to 1 and stage stays -1; without it,
	 * 1 to 0, so stage becomes 0 right away.
	 */
	Effect(int x, int y, boolean fast)
	{
	    // register itself (running sprite list)
	   	board.spriteHead = this;

		this.x = x;
		this.y = y;
		this.stage = -1;
		this.frameDelay = fast ? 2
		                   : 1;
		expand();
	}

	/**
	 * Walks from the head to the sprite whose next is this one and splices past it, or moves the
	 * head when this is first.
	 */
	void unlink()
	{
	    if (board.spriteHead != this)
	    {
		    Effect s;
		    for (s=board.spriteHead;s.next!=this;s=s.next);
		    s.next = next;
	    }
	    else
	  		board.spriteHead = next;
	}

	void expand()
	{
	    if (--frameDelay<=0)
	    {
		    stage++;
		    frameDelay=3;
		    // Radius is 12 pixels for stages 0-3 and 24 for 4-7; the covered tile range is clamped
		    // to column and row 0 and to the last column and row.
		    int size=stage<4?12:24;
			int l=(x-size)/BlockLevelCanvas.tileWidth; if (l<0) l=0;
			int r=(x+size)/BlockLevelCanvas.tileWidth; if (r>=board.boardCols) r=board.boardCols-1;
			int t=(y-size)/BlockLevelCanvas.tileHeight;if (t<0) t=0;
			int b=(y+size)/BlockLevelCanvas.tileHeight; if (b>=board.boardRows) b=board.boardRows-1;
			for (int _x=l;_x<=r;_x++)
				for (int _y=t;_y<=b;_y++)
					board.boardCache[_y][_x]=127;
	    	// Stage 8 is past the last frame; it is reached after this pass has marked the large
	    	// area, so the final 32x32 frame's tiles are marked before the sprite leaves the list.
	    	if (stage>=8) unlink();
	    	return;
	    }
		// Calls that do not advance still mark the current area, so the tiles under the sprite are
		// marked on every call.
		int size=stage<4?12:24;
		int l=(x-size)/BlockLevelCanvas.tileWidth; if (l<0) l=0;
		int r=(x+size)/BlockLevelCanvas.tileWidth; if (r>=board.boardCols) r=board.boardCols-1;
		int t=(y-size)/BlockLevelCanvas.tileHeight;if (t<0) t=0;
		int b=(y+size)/BlockLevelCanvas.tileHeight; if (b>=board.boardRows) b=board.boardRows-1;
		for (int _x=l;_x<=r;_x++)
			for (int _y=t;_y<=b;_y++)
				board.boardCache[_y][_x]=127;
	}

	void draw(Graphics g, DirectGraphics dg)
	{
		try
		{
		// Small frames lie side by side in the top strip at source offset 16*stage. Large frames
		// use 1024 + (stage&1)*32 + (stage&2)*1024 (the shift binds after the multiply): stage 4
		// gives 1024, 5 gives 1056, 6 gives 3072, 7 gives 3104, a 2x2 grid of 32x32 frames
		// starting at rows 16 and 48 of a 64-wide sheet.
		if (stage<4)
	   	{
	   		// size 16x16
	   		dg.drawPixels(pixels,true,16*stage,64,x-8,y-8,16,16,0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	   	}
	 	else
	 	{
	  		// size 32x32
	  		dg.drawPixels(pixels,true,1024+((stage&1)*32)+((stage&2)*32*64>>1),64,x-16,y-16,32,32,0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	 	}
		}
		catch (Exception e)
		{
			// If drawPixels throws, the exception message is drawn at the top left instead of the
			// frame.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.drawString(e.getMessage(),0,16,Graphics.LEFT|Graphics.TOP);
		}
	}
}
