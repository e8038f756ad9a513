/*
 * MIDlet entry point that owns the single FrameClock canvas and all the game screens, and switches
 * between them. On the first startApp it loads the title image and shows a LoadingScreen. initGame
 * then builds the board and the menu screens, each sharing this Game and the canvas, and opens the
 * in-game menu with no parent. Each show method stores the new screen in currentScreen and passes
 * it to canvas.setScreen. Static fields hold the sound and volume settings that SoundManager and
 * the menus read, plus the shared SoundManager created in the constructor.
 */
package JalraTo;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
	private Display display = Display.getDisplay(this);
	
	/**
	 * Building the canvas here starts its tick timer as soon as the Game is constructed.
	 */
	private FrameClock canvas =  new FrameClock();
	
	private Screen currentScreen;
	
	// screen members
	private LoadingScreen loadingScreen;
	public  BlockLevelCanvas      board;
	private LevelSelectScreen     levelSelectScreen;
	private InGameMenu            inGameMenu;
	private MenuScreen            mainMenu;
	private CreditsScreen         creditsScreen;
	private HelpScreen            helpScreen;
	
	public  Image                 titleImage;
	
	public static boolean firstLaunch;
	public static boolean soundEnabled=true;
	public static int volumeLevel=2;
	public static boolean running = false;
	
	public static SoundManager soundManager;
	
	public Game() {
		display.setCurrent(canvas);
        Runtime.getRuntime().freeMemory();
        
        currentScreen = null;
               
        firstLaunch = true;
        
        soundManager = new SoundManager();
	}

	// screen manager
	
	public Screen getCurrentScreen() { return currentScreen; }
	
	public boolean startLevel(int nLevel) {
		// A false result leaves the current screen unchanged; the board is shown only when
		// selectLevel accepts the index.
		boolean ok = board.selectLevel(nLevel);
		if (ok) {
			canvas.setScreen(currentScreen = board);
			board.clearCache();
		}

		return ok;		
	}
	public boolean isLevelValid(int nLevel) {
		// Calls the same selectLevel as startLevel, so whatever selecting does to the board
		// happens here too, only without switching screens.
		return board.selectLevel(nLevel);
	}
	
	public boolean showBoard() {
		canvas.setScreen(currentScreen = board);
		board.clearCache();
		
		return true;
	}
	
	public boolean showLevelSelect(Screen parent) {
		// reset runs first, so digits typed on an earlier visit are discarded and the highlight
		// starts at BlockLevelCanvas.startLevel.
		levelSelectScreen.reset();
		levelSelectScreen.setParent(parent);
		canvas.setScreen(currentScreen = levelSelectScreen);

		
		return true;
	}
	
	public boolean showInGameMenu(Screen parent) {
		inGameMenu.setParent(parent);
		canvas.setScreen(currentScreen = inGameMenu);
		
		return true;
	}
	
	public boolean showMainMenu(Screen parent) {
		mainMenu.setParent(parent);
		canvas.setScreen(currentScreen = mainMenu);
		
		return true;
	}
	
	/**
	 * Does not touch the menus' parent, so each menu reappears over whichever parent it was last
	 * given.
	 */
	public boolean showMenu(boolean isMainMenu) {
		if (!isMainMenu) {
			canvas.setScreen(currentScreen = inGameMenu);
		} else {
			canvas.setScreen(currentScreen = mainMenu);
		}
		
		return true;		
	}
	
	public boolean showHelp(boolean inGameContext) {
		// Set before switching, so the screen already has the flag when the canvas first paints
		// it.
		helpScreen.inGameContext = inGameContext;
		canvas.setScreen(currentScreen = helpScreen);
		
		return true;
	}
	
	public boolean showCredits(boolean inGameContext) {
		creditsScreen.inGameContext = inGameContext;
		canvas.setScreen(currentScreen = creditsScreen);

		return true;
	}
	
	public void quit() {
        // destroyApp is empty, so quitting amounts to notifying the platform that the MIDlet is
        // finished.
        destroyApp(true);
        notifyDestroyed();
	
	}
	
	public boolean initGame() {
		// Dropping the loading screen reference lets the gc call below reclaim it.
		loadingScreen = null;
		board = new BlockLevelCanvas(this ,canvas);
        board.loadAssets();
        inGameMenu = new InGameMenu(this, canvas);
        mainMenu = new MenuScreen(this, canvas);		
        levelSelectScreen = new LevelSelectScreen(this, canvas);
        creditsScreen = new CreditsScreen(this, canvas);
        helpScreen = new HelpScreen(this, canvas);

        System.gc();
        // A null parent makes the menu draw the title image behind itself and ignore the right
        // soft key.
        return showInGameMenu(null);		
	}

	
   //start app init game
    public void startApp() throws MIDletStateChangeException {
        if (firstLaunch) {
        	try {
        		// On IOException the image stays null.
        		titleImage = Image.createImage("/title.png");
        	} catch (IOException e) { }
        	
        	loadingScreen = new LoadingScreen(this, canvas );
        	
        	canvas.setScreen( currentScreen = loadingScreen);
        }
        
        // Cleared so that resuming after a pause does not reload the title or show the loading
        // screen again.
        firstLaunch = false;
        running = true;
    }
    
    public void pauseApp() {
    }
    
    
    public void destroyApp(boolean unconditional) {
    }
    
   
}
