/*
 * Shows a seven-item menu in a green-edged box, drawn over its parent screen or over the title
 * image when there is no parent. Items slide in when the menu appears and slide out after a
 * choice. update, on the timer thread, moves slideOffset by 8 per tick, and paint shifts alternate
 * items left and right by that amount. handleKey ignores keys while a slide runs or before the
 * first paint. Choosing item 0, 1, 2 or 5, or the back key, starts the outward slide, and update
 * performs the action once it ends. Items 3 and 4 change sound settings in place, and item 6 quits
 * immediately. Most fields are static, so their state outlives a single instance.
 */
package JalraTo;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InGameMenu extends Screen {
	private boolean needsInit = true;
	private static int selectedItem;
	private static int slideOffset;
	private static int previousOffset;
	private static boolean transitioning;
	private static boolean closeRequested;
	
	
	private static final int ITEM_COUNT = 7;
	
	private Game game;
	
	InGameMenu(Game game, Canvas canvas) {
		super(canvas);
		selectedItem = 0;
		this.game = game; 
		
		slideOffset = 128;
		transitioning = false;
		closeRequested = false;
	}


	public void handleKey(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		
		// needsInit stays true until the first paint, so keys are ignored until the menu has been
		// drawn at least once.
		if ( (transitioning) || needsInit) return;
		
		if (keyCode == -6) action = Canvas.FIRE; // map left soft key to FIRE
		
		// Only offered when there is a parent; closeRequested makes update return to the board
		// instead of acting on the selected item.
		if (keyCode == -7 && parent != null) { // right soft key
			closeRequested = true;
			transitioning = true;
		} else {
			switch(action) {
			case Canvas.LEFT:
				// LEFT on the volume item steps down with wraparound, for example 0 becomes -1 and
				// then 4. LEFT on any other item falls through to the RIGHT case below.
				if (selectedItem == 4) {
					game.soundEnabled = true;
					if (--game.volumeLevel < 0) game.volumeLevel += 5;
					canvas.repaint();
					break;
				}
			case Canvas.RIGHT:			
				// On items 3 and 4 the case falls through to FIRE, so RIGHT toggles sound or
				// raises the volume. On every other item it does nothing.
				if ( (selectedItem == 3) || (selectedItem == 4) ) {						
					if (selectedItem == 4) game.soundEnabled = true;
					// no break!  fire should be called as well!
				} else break;
			case Canvas.FIRE:
				switch(selectedItem) {
				case 0: 
					transitioning = true;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					break;
				case 1: 
					transitioning = true;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					break;
				case 2:
					transitioning = true;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					break;
				case 3: // sound on/off
					// requestSound only sets its flag while sound is enabled, so the click is
					// heard when sound is turned on but not when it is turned off.
					game.soundEnabled = !game.soundEnabled;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					canvas.repaint();
					break;
				case 4: // volume
					// Cycles 0 to 4, where 4 wraps to 0; the label shows this value plus one, so 1
					// to 5.
					game.volumeLevel = (game.volumeLevel+1) % 5;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					canvas.repaint();							 						
					break;
				case 5: 
					transitioning = true;
					game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
					break;
				case 6: 
					game.quit();
					break;
				}
				break;
			case Canvas.DOWN:
				// Wraps around, so DOWN on item 6 moves to item 0, and UP on item 0 below moves to
				// item 6.
				if (++selectedItem >= ITEM_COUNT ) selectedItem -= ITEM_COUNT; 
				canvas.repaint();
				break;
			case Canvas.UP:
				if (--selectedItem < 0 ) selectedItem += ITEM_COUNT;
				canvas.repaint();
				break;
			default:
				break;
			}
		}
		
		canvas.repaint();		
	}

	
    public void paint(Graphics g_) {
    	needsInit = false;
    	
		Font f  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    	Font fs = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
    	g_.setFont(f);
    	
		// The background is repainted only when the flag is set; on other frames only the box is
		// redrawn over the previous image.
		if (needsRedraw) {
			if (parent != null) {
				parent.paint(g_);
			} else {
				g_.drawImage( game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			needsRedraw = false; 
			
			g_.setColor(0xffffff);
			g_.setFont(fs);
			g_.drawString(Strings.SELECT, 1, 196, Graphics.TOP | Graphics.LEFT);
			if (parent != null) g_.drawString(Strings.BACK, 180-5, 196, Graphics.TOP | Graphics.RIGHT);
		}
    	
		DirectUtils.getDirectGraphics(g_);
		
        int x, y, h, h2;
        int tx;
        int lugSize = 10;
        int br = 8;
       
        x = 90-52;
        y = 90;
        h = 96;
        h2 = 13;
        int w = 100;
		
		g_.setFont(f);
		
		// box
        g_.setColor(0x000000);
        g_.fillRoundRect(x-1, y, w+1, h+1, br,br);
        g_.setColor(0x00ff00);
        g_.drawRoundRect(x-1, y, w+1, h, br,br);
		

        
        // Display indices 8 and 9 are items 3 and 4, because item t is drawn from MENU_ITEMS[t+5].
        Strings.MENU_ITEMS[8] = (game.soundEnabled) ? Strings.SOUND_ON : Strings.SOUND_OFF;
        Strings.MENU_ITEMS[9] = Strings.VOLUME_PREFIX + Integer.toString(game.volumeLevel + 1);
        
        for (int t=0; t<ITEM_COUNT; t++) {
        	// odd items slide in from the right, even items from the left
        	if ( (t & 1) != 0) {
        		// At rest slideOffset is 16, so 16-20 = -4 clamps to 0 and every item is centred.
        		// At 128 odd items sit 108 px right and even items 108 px left.
        		tx = slideOffset-2*lugSize;
        		if (tx < 0) tx = 0;
        	} else {
        		tx = -(slideOffset-2*lugSize);
        		if (tx > 0) tx = 0;
        	}
			
            // the menu item
			g_.setClip(x,y+1,w, h-2);
			// The selected item is drawn pure green and the others white.
			g_.setColor( (selectedItem == t) ? 0x00 : 0xff, 0xff, (selectedItem == t) ? 0x00 : 0xff);
			g_.drawString(Strings.MENU_ITEMS[t+5], 88+tx, y+6+h2*t-1, Graphics.TOP | Graphics.HCENTER);
			
			previousOffset = slideOffset;
        }
        
	}
	
	
	public void update() {
		if (!transitioning) {
			// The offset equals exactly 128 only at the start of a slide-in, from the constructor
			// or when passing 136 to 128 on re-entry, so the sound plays once per appearance.
			if (slideOffset == 128) game.soundManager.requestSound(SoundManager.SPLIT_SOUND);				
			if (slideOffset > 20) { slideOffset -= 8; canvas.repaint(); }
		} else {
			// Moves from the resting 16 up to 136 in 8 px steps, then acts on the next tick after
			// passing 132.
			if (slideOffset < 132) {
				slideOffset += 8;  
				canvas.repaint();
			} else {
				// Flags are cleared before switching screens so the menu slides in again and
				// accepts keys the next time it is shown.
				if (closeRequested) { closeRequested = false; transitioning = false; game.showBoard(); }
				else {					
					// Items 3, 4 and 6 never start a slide, so they need no case here.
					switch(selectedItem) {
					case 0:
						transitioning = false;	
						game.startLevel(0);
						game.showBoard();						
						break;
					case 1:
						transitioning = false;	
						game.showLevelSelect(parent);
						break;
					case 2:
						transitioning = false;	
						game.showHelp(false);
						break;
					case 5:
						transitioning = false;	
						game.showCredits(false);
						break;
					}					
				}
			}
		}
	}
}
