/*
 * Drives the game end to end inside a headless MIDP emulator. The MIDlet is started once, and
 * eighteen ordered tests run against it, most leaving the game on the screen the next test
 * expects, so they cannot run alone or in another order. Keys go straight to the key handlers of
 * the FrameClock canvas, and results are read by reflection from static fields of the game's
 * screens. The game runs on its own thread, so every check of something that changes later goes
 * through await, which polls a condition. Sound and backlight are checked through the static
 * fields that Sound.play and DeviceControl.setLights write.
 */
package JalraTo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the running MIDlet the way a player does: one MIDlet for the whole class, tests in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
	/**
	 * The running MIDlet and its canvas; every simulated key goes to clock.
	 */
	static Game game;
	static FrameClock clock;

	@BeforeAll
	static void startMidlet() {
		// The flag loads the game's classes through the system class loader, which the static
		// reads and writes of this class count on.
		Headless.main(new String[] {"--usesystemclassloader", "JalraTo.Game"});
		// Both parts are awaited because the cast to FrameClock below needs a current displayable,
		// not just the MIDlet.
		await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		clock = (FrameClock) Display.getDisplay(game).getCurrent();
	}

	// --- helpers ---

	static void await(String what, BooleanSupplier condition) {
		// Gives each wait 15 seconds; after that the AssertionError names what never happened.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			// Polls every 5 ms; an interrupt fails the test instead of being swallowed.
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/**
	 * Reads a field declared on exactly this class, not on a superclass; pass a null owner for a
	 * static field.
	 */
	static Object get(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes static fields only, since the owner is always null.
	 */
	static void set(Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** a static int of the board */
	static int board(String name) { return (Integer) get(BlockLevelCanvas.class, null, name); }

	/**
	 * The board array is indexed [row][col], which cell swaps into (col, row).
	 */
	static int[][] cells() { return (int[][]) get(BlockLevelCanvas.class, null, "board"); }

	static int cell(int col, int row) { return cells()[row][col]; }

	/**
	 * Counts cells above zero as blocks; zero is empty and negative cells mark a drawn path, as
	 * test 6 checks.
	 */
	static int blocks() {
		int n = 0;
		for (int[] row : cells()) for (int v : row) if (v > 0) n++;
		return n;
	}

	static Screen screen() { return game.getCurrentScreen(); }

	/**
	 * Press and release run at once on the test thread, so the effect of a key can be asserted on
	 * the next line.
	 */
	static void press(int keyCode) {
		clock.keyPressed(keyCode);
		clock.keyReleased(keyCode);
	}

	/**
	 * Maps a game action such as Canvas.FIRE to the key code the canvas reports for it.
	 */
	static void key(int action) { press(clock.getKeyCode(action)); }

	static void fire() { key(Canvas.FIRE); }

	/**
	 * Each character is sent as its own key code, e.g. '1' is 49, the code of Canvas.KEY_NUM1.
	 */
	static void digits(String number) {
		for (char c : number.toCharArray()) press(c);
	}

	/** holds an arrow until Aaron sets off to the next cell, then waits until he is there */
	static void step(int action) {
		// Reads the cursor before pressing, so the first wait sees it change; the key is released
		// then, so the cursor moves one cell only.
		int col = board("cursorCol"), row = board("cursorRow");
		clock.keyPressed(clock.getKeyCode(action));
		await("Aaron to set off", () -> board("cursorCol") != col || board("cursorRow") != row);
		clock.keyReleased(clock.getKeyCode(action));
		// Then waits for the sprite's pixel position to reach its target before the next step.
		await("Aaron to arrive", () -> board("pixelX") == board("targetPixelX") && board("pixelY") == board("targetPixelY"));
	}

	/**
	 * Moves along columns first, then rows, one cell per step.
	 */
	static void moveTo(int col, int row) {
		while (board("cursorCol") < col) step(Canvas.RIGHT);
		while (board("cursorCol") > col) step(Canvas.LEFT);
		while (board("cursorRow") < row) step(Canvas.DOWN);
		while (board("cursorRow") > row) step(Canvas.UP);
	}

	/** splits Aaron on one block, joins him on the other, and removes the pair */
	static void join(int col1, int row1, int col2, int row2) {
		// The second Fire must reach gameState 3, which the board reaches on a join; the third
		// Fire removes the pair.
		moveTo(col1, row1);
		fire();
		moveTo(col2, row2);
		fire();
		assertEquals(3, board("gameState"), "joined");
		fire();
	}

	/**
	 * The title menu's cursor is the static selectedItem; the in-game menu's is the static cursor.
	 */
	static int titleItem() { return (Integer) get(InGameMenu.class, null, "selectedItem"); }

	static int menuItem() { return (Integer) get(MenuScreen.class, null, "cursor"); }

	/** selects an item of the title menu and waits for it to go */
	static void titleSelect(int item) {
		// Waits for the menu instance to finish its init, so the keys that follow act on it.
		await("the title menu", () -> screen() instanceof InGameMenu && !(Boolean) get(InGameMenu.class, screen(), "needsInit"));
		while (titleItem() != item) key(Canvas.DOWN);
		fire();
	}

	/** opens the in-game menu from the board and selects an item */
	static void menuSelect(int item) {
		// Key code -6 opens the in-game menu from the board.
		press(-6);
		awaitScreen(MenuScreen.class);
		while (menuItem() != item) key(Canvas.DOWN);
		fire();
	}

	static void awaitScreen(Class<?> type) {
		await(type.getSimpleName(), () -> type.isInstance(screen()));
	}

	static void awaitBoard(int level) {
		// levelIndex is zero-based; the wait message counts from 1.
		await("level " + (level + 1), () -> screen() == game.board && board("levelIndex") == level);
	}

	static boolean levelSelectError() { return (Boolean) get(LevelSelectScreen.class, null, "invalidState"); }

	// --- one test a job ---

	@Test
	@Order(1)
	void startShowsSplashThenTitleMenu() {
		// The first screen is the loading screen; Fire is sent only after its progress passes 100.
		assertTrue(screen() instanceof LoadingScreen);
		Screen loading = screen();
		await("the intro", () -> (Integer) get(LoadingScreen.class, loading, "progress") > 100);
		fire();
		await("Loading", () -> (Boolean) get(LoadingScreen.class, loading, "loadingShown"));
		await("the title menu", () -> screen() instanceof InGameMenu);
		// The board is built while loading, before the title menu shows.
		assertNotNull(game.board);
	}

	@Test
	@Order(2)
	void instructionsTurnPagesAndReturn() {
		// Item 2 of the title menu opens the instructions.
		titleSelect(2);
		awaitScreen(HelpScreen.class);
		int pages = (Integer) get(HelpScreen.class, null, "pageCount");
		assertTrue(pages > 1);
		// keyLocked stays true until a page is drawn; waiting on it between keys keeps later keys
		// from being lost.
		BooleanSupplier painted = () -> !(Boolean) get(HelpScreen.class, null, "keyLocked");
		key(Canvas.DOWN);
		assertEquals(1, get(HelpScreen.class, null, "page"));
		await("the page", painted);
		key(Canvas.UP);
		await("the page", painted);
		// After Up returned to page 0, Left wraps back to the last page, pages - 1.
		key(Canvas.LEFT);
		assertEquals(pages - 1, get(HelpScreen.class, null, "page"), "wraps to the last page");
		await("the page", painted);
		key(Canvas.RIGHT);
		assertEquals(0, get(HelpScreen.class, null, "page"), "wraps to the first page");
		await("the page", painted);
		fire();
		assertTrue(screen() instanceof InGameMenu, "back to the title menu");
	}

	@Test
	@Order(3)
	void creditsReturnOnAnyKey() {
		// Item 5 opens the credits; '7' stands for any key.
		titleSelect(5);
		awaitScreen(CreditsScreen.class);
		press('7');
		assertTrue(screen() instanceof InGameMenu);
	}

	@Test
	@Order(4)
	void soundPlaysAtVolumeAndNotWhileOff() {
		// Item 3 is the sound toggle, which starts off here.
		titleSelect(3);
		assertFalse(Game.soundEnabled);
		// -1 marks that no sound has played since this line.
		Sound.playedGain = -1;
		Game.soundManager.requestSound(SoundManager.MOVE_SOUND);
		long from = FrameClock.currentTick;
		// Lets 300 FrameClock ticks pass, so a queued sound would have had time to play.
		await("a while", () -> FrameClock.currentTick > from + 300);
		assertEquals(-1, Sound.playedGain, "nothing plays while sound is off");
		fire();
		assertTrue(Game.soundEnabled);
		// Gain scales with volume in fifths of 128, e.g. volumeLevel 2 gives 128 * 3 / 5 = 76
		// after integer division.
		await("the sound", () -> Sound.playedGain == 128 * (Game.volumeLevel + 1) / 5);
	}

	@Test
	@Order(5)
	void titleMenuWrapsSetsVolumeAndStartsNewGame() {
		while (titleItem() != 0) key(Canvas.DOWN);
		// Items run 0 to 6, so Up from 0 wraps to 6.
		key(Canvas.UP);
		assertEquals(6, titleItem(), "Up wraps to Quit");
		key(Canvas.DOWN);
		assertEquals(0, titleItem(), "Down wraps to New Game");
		while (titleItem() != 4) key(Canvas.DOWN);
		// Item 4 is the volume item, where Left and Right change the level.
		int volume = Game.volumeLevel;
		key(Canvas.LEFT);
		// Volume has five levels; Left steps down and wraps, e.g. 0 becomes (0 + 4) % 5 = 4.
		assertEquals((volume + 4) % 5, Game.volumeLevel, "Left turns it down");
		key(Canvas.RIGHT);
		assertEquals(volume, Game.volumeLevel, "Right turns it up");
		fire();
		// Fire steps up and wraps like Right, e.g. 4 becomes 0.
		assertEquals((volume + 1) % 5, Game.volumeLevel, "so does Fire");
		titleSelect(0);
		awaitBoard(0);
	}

	@Test
	@Order(6)
	void playLevelJoinsPairsAndContinues() {
		// On level 0 the cursor starts on the block at column 7, row 4.
		assertEquals(7, board("cursorCol"));
		assertEquals(4, board("cursorRow"));
		fire();
		assertEquals(1, board("gameState"), "Aaron splits");
		moveTo(9, 4);
		fire();
		assertEquals(3, board("gameState"), "joined round the block between");
		// The path round the block at (8, 4) runs through (8, 5), which now holds a negative mark.
		assertTrue(cell(8, 5) < 0, "the path is drawn");
		fire();
		assertEquals(0, cell(7, 4));
		assertEquals(0, cell(9, 4));
		// A non-null spriteHead shows an effect was started for the removed pair.
		assertNotNull(game.board.spriteHead, "the effect");
		await("the time to run", () -> (Long) get(BlockLevelCanvas.class, null, "elapsedMillis") > 0);
		// The three remaining pairs of level 0, given as the coordinates of their two blocks.
		join(8, 2, 9, 1);
		join(9, 3, 10, 2);
		join(9, 2, 8, 4);
		assertEquals(4, board("gameState"), "Level completed!");
		// Moving on sets three hints and adds three undos to those kept, which the next two
		// asserts check.
		int undos = BlockLevelCanvas.undoCount;
		fire();
		awaitBoard(1);
		assertEquals(3, BlockLevelCanvas.hintCount);
		assertEquals(undos + 3, BlockLevelCanvas.undoCount);
	}

	@Test
	@Order(7)
	void progressIsSavedAndReadBackAtTheNextStart() throws Exception {
		// Progress is record 1 of the store "rockblockk", 102 bytes long, with its first two bytes
		// checked below.
		RecordStore store = RecordStore.openRecordStore("rockblockk", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, record[0], "highest level reached");
		assertEquals(1, record[1], "the level moved on to");
		assertEquals(102, record.length);
		set(BlockLevelCanvas.class, "highestLevel", 0);
		// initGame reads the record back and puts the level moved on to, 1, into startLevel.
		BlockLevelCanvas.startLevel = -1;
		game.initGame();
		assertEquals(1, BlockLevelCanvas.startLevel);
		// Item 1 opens level select; Fire takes the level it offers, level index 1.
		titleSelect(1);
		awaitScreen(LevelSelectScreen.class);
		fire();
		awaitBoard(1);
	}

	@Test
	@Order(8)
	void wrongPairEndsTheGameAndRestartReloads() {
		// On level 1 these two blocks make a wrong pair, which ends the game (state 5); Fire
		// restarts the level with all six blocks.
		join(7, 4, 6, 4);
		assertEquals(5, board("gameState"), "Game over!");
		fire();
		assertEquals(0, board("gameState"));
		assertEquals(6, blocks());
	}

	@Test
	@Order(9)
	void inGameMenuHintsUndoesAndGoesBack() {
		int hints = BlockLevelCanvas.hintCount, undos = BlockLevelCanvas.undoCount;
		menuSelect(2);
		// pathTimer of 2 or more means the hinted path is shown; taking the hint costs one.
		await("the hint", () -> screen() == game.board && board("pathTimer") >= 2);
		assertEquals(hints - 1, BlockLevelCanvas.hintCount);
		fire();
		// Fire removes the hinted pair, from six blocks to four; the undo then brings back six.
		assertEquals(4, blocks(), "the hinted pair goes");
		menuSelect(3);
		await("the undo", () -> screen() == game.board && blocks() == 6);
		assertEquals(undos - 1, BlockLevelCanvas.undoCount);
		// -6 opens the menu and -7 closes it back to the board.
		press(-6);
		awaitScreen(MenuScreen.class);
		press(-7);
		await("the board", () -> screen() == game.board);
	}

	@Test
	@Order(10)
	void chooseLevelGoesBackOrStartsAnUnlockedLevel() {
		// Item 6 opens level select; -7 goes back to the in-game menu, where the cursor is still
		// on item 6, so Fire opens it again.
		menuSelect(6);
		awaitScreen(LevelSelectScreen.class);
		press(-7);
		assertTrue(screen() instanceof MenuScreen, "Back returns to the in-game menu");
		fire();
		awaitScreen(LevelSelectScreen.class);
		// Entering 1 chooses level index 0.
		digits("1");
		fire();
		awaitBoard(0);
	}

	// --- the rules the jobs rest on ---

	@Test
	@Order(11)
	void tutorialRefusesMismatchedAndUnconnectablePairs() {
		// Level 0 starts fresh here; both failed pairs leave gameState 0 and all eight blocks.
		fire();
		step(Canvas.RIGHT);
		fire();
		assertEquals("Blocks must match", get(BlockLevelCanvas.class, null, "message"));
		moveTo(8, 4);
		fire();
		moveTo(9, 2);
		fire();
		assertEquals("No connection possible", get(BlockLevelCanvas.class, null, "message"));
		assertEquals("Try 'Hint'", get(BlockLevelCanvas.class, null, "subMessage"));
		assertEquals(0, board("gameState"));
		assertEquals(8, blocks(), "nothing goes");
	}

	/** whether the two A's of a board drawn in rows 1-6 ('#' another block) can be joined */
	static boolean connects(String... rows) throws Exception {
		// Rows and columns are shifted by one, leaving an empty border round the 6 by 12 drawing,
		// e.g. 'A' at drawing (0, 0) lands on cell (1, 1); paths may run through that border.
		int[][] drawn = new int[8][14];
		// Holds col, row of the first A, then of the second; exactly two A's are expected.
		int[] ends = new int[4];
		int n = 0;
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				char c = rows[row].charAt(col);
				if (c == '#') drawn[row + 1][col + 1] = 2;
				if (c == 'A') {
					drawn[row + 1][col + 1] = 1;
					ends[n++] = col + 1;
					ends[n++] = row + 1;
				}
			}
		}
		// The real board goes back in finally, even when canConnect throws.
		int[][] real = cells();
		set(BlockLevelCanvas.class, "board", drawn);
		try {
			Method canConnect = BlockLevelCanvas.class.getDeclaredMethod("canConnect", int.class, int.class, int.class, int.class, boolean.class);
			canConnect.setAccessible(true);
			return (Boolean) canConnect.invoke(game.board, ends[0], ends[1], ends[2], ends[3], false);
		} finally {
			set(BlockLevelCanvas.class, "board", real);
		}
	}

	@Test
	@Order(12)
	void pairsJoinWithAtMostTwoBends() throws Exception {
		String wall = "############";
		// Two bends round the outside: up into the border row, across, and down again.
		assertTrue(connects(wall, "#A...A######", wall, wall, wall, wall), "straight");
		assertTrue(connects(wall, "#A..########", "###.########", "###A########", wall, wall), "one bend");
		assertTrue(connects(wall, "#A.#########", "##.#########", "##..A#######", wall, wall), "two bends inside");
		assertTrue(connects("A#A#########", wall, wall, wall, wall, wall), "two bends round the outside");
		// Going down, across and down again, then right to reach the A needs three bends.
		assertFalse(connects(wall, "#A.#########", "##.#########", "##..########", "###A########", wall), "three bends");
		assertFalse(connects(wall, "#A#A########", wall, wall, wall, wall), "blocked");
	}

	@Test
	@Order(13)
	void levelSelectRefusesLockedAndInvalidLevelsUntil47Then11() {
		menuSelect(6);
		awaitScreen(LevelSelectScreen.class);
		// Left deletes the last digit, from 12 to 1; key -8 clears them all.
		digits("12");
		key(Canvas.LEFT);
		assertEquals(1, get(LevelSelectScreen.class, null, "digitCount"));
		press(-8);
		assertEquals(0, get(LevelSelectScreen.class, null, "digitCount"));
		// Level 9 is beyond the highest reached, so it is refused; requestedLevel holds it
		// zero-based as 8, and Fire dismisses the error.
		digits("9");
		fire();
		assertTrue(levelSelectError(), "Unable to choose level");
		assertEquals(8, get(LevelSelectScreen.class, null, "requestedLevel"));
		fire();
		assertFalse(levelSelectError());
		// 52 is above the 50 levels, so it is invalid.
		digits("52");
		fire();
		assertTrue((Integer) get(LevelSelectScreen.class, null, "requestedLevel") > 50, "Invalid Level");
		fire();
		// Entering 47 and then 11, each confirmed and dismissed with a second Fire, is the
		// sequence after which level 3, still above the highest reached, starts.
		digits("47");
		fire();
		fire();
		digits("11");
		fire();
		fire();
		digits("3");
		fire();
		awaitBoard(2);
	}

	@Test
	@Order(14)
	void hintSeesAStuckLevelAndTheMenuSkipsUsedUpItems() {
		// On level 2 this join leaves a board where one pair can still go but the level can't be
		// finished.
		join(7, 4, 6, 4);
		assertEquals(0, board("gameState"), "one pair can still go");
		menuSelect(2);
		await("the hint", () -> screen() == game.board && board("pathTimer") >= 2);
		assertEquals("Can't complete level.", get(BlockLevelCanvas.class, null, "message"));
		assertEquals("Use 'Undo'!", get(BlockLevelCanvas.class, null, "subMessage"));
		await("the hint to fade", () -> board("pathTimer") == 0);
		// With no hints or undos left the menu skips their items: Down from 0 goes to 1, then to
		// 5.
		BlockLevelCanvas.hintCount = 0;
		BlockLevelCanvas.undoCount = 0;
		press(-6);
		await("the in-game menu", () -> screen() instanceof MenuScreen && menuItem() == 0);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(5, menuItem(), "Hint and Undo are skipped");
		key(Canvas.UP);
		assertEquals(1, menuItem());
		press(-7);
		await("the board", () -> screen() == game.board);
	}

	@Test
	@Order(15)
	void lastLevelCongratulatesAndReturnsToTheTitleMenu() {
		menuSelect(6);
		awaitScreen(LevelSelectScreen.class);
		digits("50");
		fire();
		awaitBoard(49);
		// Enough hints for each pair of the last level; showHint is called directly, and Fire
		// removes each hinted pair.
		BlockLevelCanvas.hintCount = 36;
		while (blocks() > 0) {
			game.board.showHint();
			await("the hint", () -> board("pathTimer") >= 2);
			fire();
		}
		assertEquals(4, board("gameState"), "Congratulations! All levels completed!");
		fire();
		assertTrue(screen() instanceof InGameMenu);
	}

	@Test
	@Order(16)
	void backlightGoesOffAfterAMinuteWithoutInput() {
		// The light is at 100 while input is recent; backdating the last input by 61 seconds makes
		// it go off, and a key brings it back.
		await("the light", () -> DeviceControl.lightLevel == 100);
		FrameClock.lastInputTime = System.currentTimeMillis() - 61000;
		await("the light to go off", () -> DeviceControl.lightLevel == 0);
		key(Canvas.DOWN);
		await("the light", () -> DeviceControl.lightLevel == 100);
	}

	static byte[] bytes(String resource) throws Exception {
		// Reads a compiled class or resource file from the test classpath as bytes.
		return Files.readAllBytes(Paths.get(GameTest.class.getResource(resource).toURI()));
	}

	/** loads the game's classes anew, with resource streams that give at most 5 bytes a read, as some phones' do */
	static class ShortReads extends ClassLoader {
		ShortReads() { super(GameTest.class.getClassLoader()); }

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only JalraTo classes are defined anew, so they get their own static fields, apart
			// from the running game's; all others come from the parent.
			if (!name.startsWith("JalraTo.")) return super.loadClass(name, resolve);
			// The per-name lock and findLoadedClass keep a class from being defined twice, which
			// defineClass would refuse.
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) return loaded;
				try {
					byte[] code = bytes("/" + name.replace('.', '/') + ".class");
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			// Caps only the three-argument read at 5 bytes, so code reading a resource must loop
			// until it has all of it.
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
			};
		}
	}

	@Test
	@Order(17)
	void levelsAndSoundsLoadWholeFromStreamsThatReadShort() throws Exception {
		ClassLoader phone = new ShortReads();
		// This class differs from the BlockLevelCanvas the running game uses, so loadAssets fills
		// a separate levelData.
		Class<?> boardClass = phone.loadClass("JalraTo.BlockLevelCanvas");
		Constructor<?> newBoard = boardClass.getDeclaredConstructor(phone.loadClass("JalraTo.Game"), Canvas.class);
		newBoard.setAccessible(true);
		Method loadAssets = boardClass.getMethod("loadAssets");
		loadAssets.setAccessible(true);
		// The constructor gets no Game, and the running clock as its canvas.
		loadAssets.invoke(newBoard.newInstance(null, clock));
		assertArrayEquals(bytes("/levels.bin"), (byte[]) get(boardClass, null, "levelData"));
		Object sounds = phone.loadClass("JalraTo.SoundManager").getConstructor().newInstance();
		((Timer) get(sounds.getClass(), sounds, "timer")).cancel();
		// Slot 0 of soundData holds the move sound, compared with the whole file.
		assertArrayEquals(bytes("/move.mid"), ((byte[][]) get(sounds.getClass(), sounds, "soundData"))[0]);
	}

	@Test
	@Order(18)
	void quitEndsTheMidlet() {
		// Item 6 is Quit; the current MIDlet changes once this one has ended.
		titleSelect(6);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
