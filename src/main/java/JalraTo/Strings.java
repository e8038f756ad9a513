/*
 * Holds every user-visible text the game shows as static constants, so labels and messages live in
 * one place. Several messages are split into two strings, such as UNABLE_TO with
 * CHOOSE_LEVEL_LOWER or LEVEL_CANNOT with BE_COMPLETED, that read as one sentence across two
 * lines.
 */
package JalraTo;

public class Strings {
	
	public static final String PROGRAMMING_CREDIT = "Programming:";
	public static final String IDEA_CREDIT        = "Idea:";
	public static final String SOUND_CREDIT       = "Sound:";
	
	/**
	 * Concatenated literals fold into a single compile-time constant with no line breaks, so the
	 * whole help text is one long string.
	 */
	public static final String HELP_TEXT = 
		"Help Aaron to clear all blocks. Find two identical " +
		"blocks that can be connected with a line that has no more than two angles. " +
		"Go with Aaron to one block and press '5' or Fire to split Aaron. " +
		"Go with the split Aaron to another block of the same kind and " +
		"press '5' or Fire again. " +
		"If you aren't sure which blocks can be eliminated use 'Hint' in the menu! " +
		"In some levels the order in which you eliminate the blocks can be important. " +
		"In case of an incorrect move you can undo your    "+
		"last move using the 'Undo' option in the menu.";
	
	public static final String BACK               = "Back";
	public static final String CONTINUE           = "Continue";
	public static final String SELECT             = "Select";
	public static final String MENU               = "Menu";
	public static final String RESTART            = "Restart";
	
	/**
	 * Unlike the other members this array is not final and its elements can be assigned, so its
	 * twelve entries are shared mutable labels whose text can differ from these starting values at
	 * run time.
	 */
	public static String[] MENU_ITEMS = { "Return to Game", "Restart Level", "Help", 
		"Undo", "", "New Game", "Choose Level", "Instructions", "Sound on", "Volume 3", 
		"Credits", "Quit" };
	/**
	 * These prefixes end in an open parenthesis, so they form only the start of a label.
	 */
	public static final String HINT_PREFIX = "Hint (";
	public static final String UNDO_PREFIX = "Undo (";
	
	/**
	 * SOUND_ON equals the ninth MENU_ITEMS entry, and the tenth entry starts with VOLUME_PREFIX
	 * followed by a digit.
	 */
	public static final String SOUND_ON   = "Sound on";
	public static final String SOUND_OFF  = "Sound off";
	public static final String VOLUME_PREFIX  = "Volume ";
	
	public static final String ANALYZING          = "Analyzing...";
	public static final String CHOOSE_LEVEL       = "Choose Level";
	public static final String UNABLE_TO          = "Unable to";
	public static final String CHOOSE_LEVEL_LOWER = "choose level";
	public static final String INVALID           = "Invalid";
	public static final String LEVEL           = "Level";
	public static final String LOADING             = "Loading";
	public static final String BLOCKS_MUST_MATCH   = "Blocks must match";
	public static final String NO_CONNECTION       = "No connection possible";
	public static final String TRY_HINT            = "Try 'Hint'";                                      
	public static final String GAME_OVER          = "Game over!";
	public static final String LEVEL_CANNOT    = "The level cannot";
	public static final String BE_COMPLETED    = "be completed.";        
	public static final String LEVEL_WORD         = "Level";
	public static final String COMPLETED          = "completed!";	               
	public static final String CONGRATULATIONS    = "Congratulations!"; 
	public static final String ALL_LEVELS         = "All levels";       
	public static final String COMPLETED_ALT      = "completed!"; 
	public static final String CANT_COMPLETE = "Can't complete level.";
	public static final String USE_UNDO = "Use 'Undo'!";            
	public static final String LEVEL_COLON = "Level: ";
}
