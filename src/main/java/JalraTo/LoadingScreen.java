/*
 * Shows a splash image, slides the game's title image into place, then waits for Fire before
 * starting the game. Fire only sets loadRequested; the next paint draws the loading text and sets
 * loadingShown, and only then does update call game.initGame, so the text is visible before
 * loading begins.
 */
package JalraTo;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends Screen {
	private Game  game;
	
	private Image splashImage;
	
	private int   progress;
	
	private boolean loadRequested = false;
	private boolean loadingShown  = false;
	
	
	public LoadingScreen( Game game_, Canvas canvas_ ) {
		super(canvas_);
		
		game = game_;
		
        try {
        	splashImage = Image.createImage("/128x128.png");
        } catch (IOException e) { }
	}
	
	
	public void paint(Graphics g_) {
		DirectUtils.getDirectGraphics(g_);
		
		progress += 2;
		if (progress < 100) {
		    	g_.drawImage( splashImage , 0, 0, Graphics.TOP | Graphics.LEFT);
		    	if (progress >= 15) {
		    		if (progress > 35) {
		    			// The title slides downward: at progress 36 it is drawn at y = -384, at 98
		    			// at y = -12, and from 100 on it snaps to 0.
		    			g_.drawImage( game.titleImage, 0, 6*(progress-80)-120, Graphics.TOP | Graphics.LEFT);
		    		}
		    	}
		} else {
			g_.drawImage( game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		if (loadRequested) {
	        g_.setFont( Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );
	        g_.setColor(0xffffff);
	        g_.drawString(Strings.LOADING, 88, 100, Graphics.TOP | Graphics.HCENTER);
			loadingShown = true;
		}
	}
	
	public void handleKey(int keyCode) {
		// Keys count only once progress passes 100, after the title has settled.
		if (progress > 100) {
			int act = canvas.getGameAction(keyCode);
			
			if (keyCode == -6) act = Canvas.FIRE;
			if (act == Canvas.FIRE) {
				loadRequested = true;
			}
		}
	}
	
	
	public void update() {
		canvas.repaint();
		if (loadingShown) game.initGame();
	}


}
