/*
 * Runs a twelve-item slide-in menu box over the board or the title image. Item 4 is a separator,
 * and items 2 (hint) and 3 (undo) are skipped and greyed while their counts on game.board are
 * zero. update slides labels in from both sides in steps of 8 until centered. After a selection
 * that closes the menu, update slides the labels back out and then performs the chosen action.
 * Cursor, slide and close state are static, so every instance shares them; the constructor resets
 * most of it.
 */
package JalraTo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Screen
{
  /**
   * The constructor resets cursor, slideOffset, closing and exiting, but not scrollTop or
   * analyzing.
   */
  private static int cursor,
  	slideOffset, scrollTop;
  private static boolean closing, exiting;

  private static final int itemCount = 12,
    visibleCount = 6;

  /**
   * Set by paint when the hint item is closing, so update calls showHint only after "Analyzing..."
   * has been painted.
   */
  private static boolean analyzing;

  private Game game;

  MenuScreen(Game game, Canvas canvas)
  {
  	super(canvas);
  	cursor = 0;

	this.game = game;

	slideOffset = 128;
	closing = false;
	exiting = false;
  }

  public void handleKey(int key)
  {
  	int action = canvas.getGameAction(key);
  	// Keys are ignored while the menu slides out.
  	if (closing) return;

  	analyzing = false;

    if (key == -6) // left soft key
      action = Canvas.FIRE;

    // The right soft key acts as Back only over a parent screen; otherwise the key falls through
    // to its game action.
    if (key == -7 && parent != null) // right soft key
    {

		exiting = true;
    	closing = true;
    }
    else
    {
    switch (action)
    {
      case Canvas.UP:
        // Order matters when stepping upwards: from 5 the cursor goes to 4, skips to 3, then to 2
        // if undoCount is 0, then to 1 if hintCount is also 0.
        if (--cursor < 0)
          cursor = itemCount - 1;

        if(cursor==4) cursor--; // skip separator item
        
        // skip 'disabled' items
        if(cursor==3 && game.board.undoCount==0)cursor--;
        if(cursor==2 && game.board.hintCount==0)cursor--;

        // paint sets scrollTop to 0 for every item, so these scroll values last only until the
        // next paint.
        if(cursor<=scrollTop && scrollTop!=0)	//scroll up
        {
			scrollTop=cursor-1;
        }
        if(cursor == itemCount-1)	// restart at bottom
        {
           scrollTop = itemCount-visibleCount;
        }

        canvas.repaint();
        return;

      case Canvas.LEFT:
        // Volume down wraps from 0 to 4 by adding 5; on any other item LEFT falls through to
        // RIGHT.
        if (cursor == 9)
        {                              // volume down
	        Game.soundEnabled = true;  // force sound to be enabled!
	        if (--Game.volumeLevel < 0)
	        	Game.volumeLevel += 5;
            canvas.repaint();
            return;
        }
        // otherwise handled like RIGHT

      case Canvas.RIGHT:
        // LEFT or RIGHT acts only on items 8 and 9 and then falls to the selection switch, so item
        // 8 toggles sound and item 9 on RIGHT raises the volume.
        if (cursor != 8 && cursor != 9)
          return;
        if (cursor == 9)
	        Game.soundEnabled = true;  // force sound to be enabled!
        break;

      case Canvas.DOWN:
        // Skips run in ascending order: from 1 the cursor goes to 2, to 3 if hintCount is 0, to 4
        // if undoCount is 0, then past the separator to 5.
        if (++cursor >= itemCount)
          cursor = 0;
          // skip 'disabled' items
	    if(cursor==2 && game.board.hintCount==0) cursor++;
	    if(cursor==3 && game.board.undoCount==0) cursor++;
	    if(cursor==4)	cursor++; // skip separator item

 	    if(cursor>=scrollTop+visibleCount-1)	// scroll down
 	    {
 	        scrollTop=cursor-visibleCount+1;
 	    }
 	    if(cursor==0)	// restart at top
 	    {
 	       scrollTop=0;
 	    }

        canvas.repaint();
        return;

      case Canvas.FIRE:
        break;

      default:
        return;
    }

    // Items that close the menu play the sound and set closing; update runs their action once the
    // labels have slid out. Items 8 and 9 change in place, and 11 quits at once.
    switch(cursor)
    {
	  case 0: case 1: case 2: case 3: case 5: case 6: case 7: case 10:
		game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
      	closing = true;
      	break;

	  case 8:     // sound
        Game.soundEnabled = !Game.soundEnabled;
        canvas.repaint();
        break;

      case 9:     // volume
		// Volume cycles 0 to 4 and is shown as 1 to 5.
		Game.volumeLevel = (Game.volumeLevel+1) % 5;
        canvas.repaint();
        break;

      case 11:
        game.quit();
        break;
    }
    }
  }

 public void paint(Graphics g)
  {
  	// Moves the cursor to 0 if it rests on the separator or on an item that has become unavailable
  	// since it was placed.
  	if(cursor==4) cursor=0;	// skip separator
  	if(cursor==3 && game.board.undoCount==0) cursor=0;
  	if(cursor==2 && game.board.hintCount==0) cursor=0;
  
    // Only a full redraw repaints the background (parent screen or title image) and the soft key
    // labels; other paints redraw just the box.
    if (needsRedraw)
    {
		if (parent != null) // clear
			parent.paint(g);
		else
			g.drawImage(game.titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		needsRedraw = false;

	    // softkeys are only redrawn when the entire menu is redrawn
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
	    g.setColor(255,255,255);
        g.drawString("Select", 1,196,g.TOP|g.LEFT);
        if (parent != null)
	        g.drawString("Back",175, 196, g.TOP|g.RIGHT);
    }


    final int x = 88,
    	y = 24;

	Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	g.setFont(font);


    // extract disabled states from board
    Strings.MENU_ITEMS[2] = "Hint (" + Integer.toString(game.board.hintCount)   + "x)";
    Strings.MENU_ITEMS[3] = "Undo (" + Integer.toString(game.board.undoCount) + "x)";
    Strings.MENU_ITEMS[8] = Game.soundEnabled? "Sound on" : "Sound off";
    Strings.MENU_ITEMS[9] = "Volume " + Integer.toString(Game.volumeLevel + 1);


    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int lineHeight=13;


    final int borderHeight = 167,
    	borderY = 18,
    	borderX = 33,
    	borderWidth = 110;

	// border
    g.setColor(0,0,0);
    // Fills the box black, then outlines it in green.
    g.fillRoundRect(borderX-1, borderY, borderWidth+2, borderHeight+1, 8, 8);
	g.setColor(0,255,0);
    g.drawRoundRect(borderX-1, borderY, borderWidth+2, borderHeight, 8, 8);
    
    g.setFont(font);

    int offset;
    for (int i = 0; i < itemCount; i++)
      {
        // Ensure the text will be centered by removing the slide offset from labels on one side of the screen
        if ((i & 0x01) != 0)  // odd numbered line?
        {
          // Odd items shift right by slideOffset-20 and even items left by the same amount, each
          // clamped at zero. At slideOffset 60 odd labels sit 40 right and even labels 40 left; at
          // 16 or 20 both clamp to 0 and all are centered.
          offset = slideOffset - 20;
          if (offset < 0) offset = 0;
        }
        else
        {
          offset = -(slideOffset - 20);
          if (offset > 0) offset = 0;
        }

		// Clips to the box interior so labels sliding out of it are cut off.
		g.setClip(borderX, borderY+1, borderWidth, borderHeight-2);

		scrollTop = 0; // all items fit into the box, no scrolling

        if(i+scrollTop==2 && game.board.hintCount==0)
        {
			g.setColor(80,80,80);
        }
        else
        if(i+scrollTop==3 && game.board.undoCount==0)
        {
			g.setColor(80,80,80);
        }
        else
        {
			// The selected item is green (0,255,0), other enabled items white; unavailable hint or
			// undo items stay grey.
			g.setColor(cursor == i+scrollTop? 0 :255, 255, cursor == i+scrollTop?0:255);
		}

        // Items are 13 pixels apart from y 23, so item 11 lands at y 166.
        g.drawString(Strings.MENU_ITEMS[i+scrollTop], x + offset, y + lineHeight*i - 1, g.TOP|g.HCENTER);
      }

 	// Once the box is almost slid out (slideOffset above 115) with Hint chosen and not exiting,
 	// paint shows "Analyzing..." and sets analyzing, which update waits for.
 	if ((analyzing||closing) && slideOffset > 115 && !exiting)
    {
    	if (cursor == 2)
    	{
				g.setColor(255,255,255);
    			g.drawString("Analyzing...", x, 100, g.TOP|g.HCENTER);
    			analyzing = true;
    	}
	}
  }

  public void update()
  {
    if (!closing)
    {
      analyzing=false;
      // Slide menu into view
      if (slideOffset == 128)
      {
        // slideOffset equals 128 only before the first step, so the sound plays once per slide-in.
        game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
      }

      if (slideOffset > 20)
      {
      	// Steps 128, 120, ..., 24, 16; it stops at 16, where the clamps in paint center every
      	// label.
      	slideOffset -= 8;
      	canvas.repaint();
      }
    }
    else
    {
      // Slide menu out of view
      if (slideOffset < 132)
      {
        // Slides out from 16 up to 136, the first value not below 132, then runs the action on the
        // next update.
        slideOffset += 8;
        canvas.repaint();
      }
      else
      {
      	// Back via the right soft key returns straight to the board without acting on the cursor.
      	if (exiting)
      	{
   		    exiting = false;
			closing = false;
			game.showBoard();
      	}
      	else
      	{
			// Each case clears closing before changing screens. Case 2 keeps waiting on later
			// updates until paint has set analyzing. Case 11 does nothing because quit already ran
			// in handleKey.
			switch (cursor)
			{
	   		case 0:
				closing = false;
				game.showBoard();
				break;

			case 2:
				if (analyzing)
			    {
					closing = false;
					game.board.showHint();
					game.showBoard();
				}
				break;


			case 1:
				closing = false;
    		    game.board.restoreLevel();
				game.showBoard();
				break;

			case 3:
				closing = false;
				game.board.undoMove();
				game.showBoard();
				break;

			case 5:
				closing = false;
				game.startLevel(0);
				game.showBoard();
				break;

			// (4 = separator)

			case 6:
				closing = false;
		        // The parent screen is passed on to the level select.
		        game.showLevelSelect(parent);
		        break;

			case 7:
				closing = false;
				game.showHelp(true);
				break;

			case 10:
				closing = false;
				game.showCredits(true);
				break;

			case 11:
				break;
			 }
      	}
      }
    }
  }
}
