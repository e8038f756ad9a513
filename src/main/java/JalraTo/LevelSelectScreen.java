/*
 * Lets the player type a level number of up to two digits, or accept the highlighted level, and
 * then starts it through Game.startLevel. The left direction, UP and the clear key delete the last
 * digit. FIRE turns the entry into a zero-based level index. When startLevel refuses the index,
 * the screen enters an error state and shows a message until FIRE or the left soft key dismisses
 * it. reset clears the entry and highlights BlockLevelCanvas.startLevel; Game.showLevelSelect
 * calls it before each visit. State is held in static fields.
 */
package JalraTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelSelectScreen extends Screen {
	private static int digitCount = 0;
	private static int[] digits    = {0,0};
	private static final int MAX_DIGITS = 3;
	
	private static int topY;
	
	private static boolean hintPending = false;
	private static boolean dirty       = false;
	
	private static int requestedLevel = 0;
	private static boolean invalidState = false;
	private static int pendingLevelState = 0;
	private static int selectedLevel;
	
	private Game game;
	
	LevelSelectScreen(Game game, Canvas canvas) {
		super(canvas);
		
		this.game = game;
		
		topY = 128;
		hintPending = false;
		dirty = false;
		invalidState = false;
	}
	
	public void reset() {
		digitCount = 0;
		digits[0] = digits[1] = 0;
		
		pendingLevelState = 0;
		requestedLevel         = 0;
		selectedLevel = BlockLevelCanvas.startLevel;
	}
	
	public void handleKey(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		
		// In the error state only FIRE or the left soft key do anything: they dismiss the message,
		// clear the typed digits and restore the highlighted level. All other keys are swallowed.
		if (invalidState) {
			if ( (keyCode == -6) || (action == Canvas.FIRE) ) {
				invalidState = false;
				needsRedraw = true;				
			} else {
				return;
			}
			canvas.repaint();
			
			digitCount = 0;		
			selectedLevel = BlockLevelCanvas.startLevel;
		
			return;
		}
			
		if (keyCode == -6) action = Canvas.FIRE; // map left soft key to FIRE
		if (keyCode == -8) action = Canvas.LEFT; // map clear key to LEFT
					
		if ( keyCode == -7 ) { // right soft key
			// Goes to the main menu when this screen has a parent, and to the in-game menu
			// otherwise.
			game.showMenu(parent != null);
		} else if ( (keyCode>=Canvas.KEY_NUM0) && (keyCode<=Canvas.KEY_NUM9) ) { // number range
			// Only two digits are kept; further number keys are ignored until one is deleted.
			if ( (digitCount == 0) || (digitCount == 1) ) {
				digits[digitCount++] = keyCode-Canvas.KEY_NUM0;
				canvas.repaint();
				// -1 hides the highlighted level, so paint shows the typed digits instead.
				selectedLevel = -1;
			}
		} else {
			if ( (action == Canvas.LEFT) || (action == Canvas.UP) || (action == Canvas.FIRE) ) {
				switch(action) {
				case Canvas.UP:
				case Canvas.LEFT: 
					// Deleting also clears the highlight, so even with nothing to delete the
					// display changes to the empty "_" prompt.
					if (digitCount > 0) digitCount--; 
					canvas.repaint();
					selectedLevel = -1;
					break;
				case Canvas.FIRE:
					if (digitCount == 0) {
						// With no digits typed, -1 is passed when a highlighted level is shown and
						// 0 otherwise. Typed digits are one-based: "4" gives 3, and "4","7" gives
						// 4*10+7-1 = 46.
						requestedLevel = (selectedLevel >= 0) ? -1 : 0;
					} else if (digitCount == 1) {
						requestedLevel = digits[0]-1;
					} else {
						requestedLevel = digits[0]*10 + digits[1]-1;
					}
					if (requestedLevel < -1) requestedLevel = 0;
					
					canvas.repaint();
					
					// On success startLevel has already switched the canvas to the board.
					if (!game.startLevel(requestedLevel)) {
						invalidState = true;
						needsRedraw = true;
						
						// secret sequence: entering level 47, then level 11
						if ( (pendingLevelState == 0) && (requestedLevel == 46) ) {
							pendingLevelState = 1;
						} else if ( (pendingLevelState == 1) && (requestedLevel == 10) ) {
							game.board.saveProgress();
							pendingLevelState = 0;
						} else {
							pendingLevelState = 0;
						}
					}
					break;
				}
			}
		}
			
	}
	
    public void paint(Graphics g) {
		if (needsRedraw) {
			if (parent != null) {
				parent.paint(g);
			} else {
				g.drawImage( game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			needsRedraw = false;
			
			if (!invalidState) {
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(Strings.SELECT, 1, 196, Graphics.TOP | Graphics.LEFT);
				g.drawString(Strings.BACK, 180-5, 196, Graphics.TOP | Graphics.RIGHT);
			}
		}
		
		String s;		
		int x, y, w, h;
		Font f=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		g.setFont(f);
		
		x = 38;
		w = 100;
		// Reassigned on every paint, so the value set in the constructor is never used for
		// drawing.
		topY = 90;
		y = topY;
		h = 49;
		
		// black rounded rectangle lined with green
		g.setColor(0x000000);
		g.fillRoundRect(x-1, y, w+2, h, 8,8);
		g.setColor(0x00ff00);
		g.drawRoundRect(x-1, y, w+1, h-1, 8,8);
		
		g.setFont(f);
		g.setColor(0xffffff);
		if(!invalidState) {
			g.drawString(Strings.CHOOSE_LEVEL, 88, y+7, Graphics.TOP | Graphics.HCENTER);
			
			// selectedLevel is zero-based and shown one-based, so index 4 reads "5".
			if ( (selectedLevel != -1) && (digitCount == 0) ) {
				g.setColor(0xffff00);
				g.drawString(Integer.toString(1 + selectedLevel), 88, y+29, Graphics.TOP | Graphics.HCENTER);
			} else {			
				// The underscore acts as a cursor after the typed digits, for example "4_" after
				// one digit.
				s = "_";	
				if (digitCount > 1) s = Integer.toString(digits[1])+s;		
				if (digitCount > 0) s = Integer.toString(digits[0])+s;		
				g.setColor( 0x00ff00 );
				g.drawString(s, 88, y+29, Graphics.TOP | Graphics.HCENTER);
			}			
			
		} else {					
			// Failed indices up to 50 (typed 51 or less) get one message pair and higher indices
			// the other.
			if (requestedLevel <= 50) {
				g.setColor(0xffffff);
				g.drawString(Strings.UNABLE_TO, 88, y+11, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Strings.CHOOSE_LEVEL_LOWER, 88, y+25, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0xffffff);
				g.drawString(Strings.INVALID, 88, y+11, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Strings.LEVEL, 88, y+25, Graphics.TOP | Graphics.HCENTER);
			}
		}
    }

	public void update() {
		if (!hintPending) {
		}
	}

}
