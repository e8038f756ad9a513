/*
 * Runs one level of a pair-matching block puzzle on a 14×8 grid. The player moves a blob cursor,
 * picks a block, then picks a second block of the same value, and the pair is removed when
 * canConnect finds a route of free cells between them. handleKey and handleKeyRelease only set
 * static state. update advances that state once per frame (cursor glide, eye animation, path
 * trail, message countdown), and paint redraws only the cells whose boardCache entry no longer
 * matches board. gameState (0 to 5) decides what each key does and what is drawn. loadAssets must
 * run first because it allocates the board, images and level data; loadLevel then fills the board,
 * and searchPairs is run after each removal and for hints to find out whether a removable pair
 * remains.
 */
package JalraTo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Screen, keeping a Canvas for repaint and getGameAction and a Game for switching screens.
 * Nearly every field is static, so two instances would share one board and one game state.
 */
class BlockLevelCanvas extends Screen
{
    /**
     * 36 cells cut from tiles1.png in loadAssets; index v - 1 draws a block of value v, and index
     * 35 is the background drawn for empty and path cells.
     */
    private Image[] tileImages;
    private Image blobImage;
    private Image handImage;
    private Image splashImage;
    private Image splash1Image;
    private Image splash2Image;
    private Image splash3Image;
    private Image eyeImage;
    private Image linesImage;
    private Image yLinesImage;
    /**
     * Board cells are 13 pixels wide and 22 tall; pixelX and pixelY are cell index times these
     * sizes, before the board offset is added.
     */
    static final int tileHeight = 22;
    static final int tileWidth = 13;
    /**
     * Screen position of board cell (0,0); paint and the removal Effects add it to cell pixel
     * positions, while drawCursor and drawHand use their own -4 and +13 shifts.
     */
    private static final int boardOffsetX = -3;
    private static final int boardOffsetY = 10;
    /**
     * Maps an eye position index 0..10 to a pixel offset inside the 16-pixel sprite; indices 9 and
     * 10 both give 9.
     */
    private static final int cursorOffsets[] = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9 };
    /**
     * Blob, hand and cursor frames are 16×16, and frame n sits 16n pixels from the left of its
     * sheet.
     */
    static final int spriteWidth = 16;
    static final int spriteHeight = 16;
    /**
     * Each eye is drawn through an 8×8 clip.
     */
    static final int eyeSize = 8;
    /**
     * Starting messageTimer for a single-line message; a message with a sub line starts at 120,
     * and paint and update test for these exact starting values.
     */
    static final int messageDuration = 60;
    /**
     * Pixel bounding box of the splash drops drawn in the last frame; dirtyLeft = -1 means there
     * is nothing to erase.
     */
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    /**
     * Remaining hints and undos. The saved copies hold the values the level began with, so that a
     * restart or a game over can roll them back.
     */
    public static int hintCount;
    public static int undoCount;
    public static int savedHintCount;
    public static int savedUndoCount;
    /**
     * Set just before each searchPairs call; the search stops going deeper 5000 ms after this
     * time.
     */
    private static long searchStartTime;
    // Board cells: > 0 block type, 0 empty, negative values mark drawn connection paths
    private static int board[][];
    /**
     * Value last drawn for each cell; paint redraws a cell when board differs from it. 127 and 255
     * match no cell value, so writing either one forces that cell to be redrawn.
     */
    static int boardCache[][];
    /**
     * 50 levels of 72 bytes each (a 6×12 block area), 3600 bytes read from levels.bin.
     */
    private static byte levelData[];
    /**
     * Turn animation frames. updateEyes reads four consecutive bytes from column subIndex of row
     * tableRow as eyeX1, eyeY1, eyeX2 and eyeY2, and a -1 at subIndex ends the turn.
     */
    private static final byte turnEyePositions[][] = new byte[][] { { -1, 2, 0, 7, 2, 4, 0, 8, 4, 6, 0, 9, 6, -1 }, { -1, 9, 1, 6, 7, 8, 3, 3, 8, 7, 5, 1, 8, -1 }, { -1, 1, 6, 6, 8, 1, 3, 4, 8, 0, 2, 2, 7, -1 }, { -1, 3, 1, 0, 6, 5, 0, 0, 4, 6, 0, 0, 3, -1 }, { -1, 1, 2, 7, 2, 1, 4, 7, 4, 1, 6, 7, 6, -1 }, { -1, 2, 1, 2, 7, 4, 1, 4, 7, 6, 1, 6, 7, -1 } };
    /**
     * 19×19 grid indexed by [dy + 9][dx + 9] of the split displacement; each value selects a row
     * of splitEyePositions.
     */
    private static final byte splitDirections[][] = new byte[][] { { 14, 14, 14, 14, 15, 15, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2 }, { 14, 14, 14, 14, 15, 15, 15, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2 }, { 14, 14, 14, 14, 14, 15, 15, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2 }, { 14, 14, 14, 14, 14, 15, 15, 15, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3 }, { 13, 13, 14, 14, 14, 14, 15, 15, 0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3 }, { 13, 13, 13, 13, 14, 14, 15, 15, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3 }, { 12, 13, 13, 13, 13, 13, 14, 15, 15, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4 }, { 12, 12, 12, 13, 13, 13, 13, 14, 15, 0, 1, 2, 3, 3, 3, 3, 4, 4, 4 }, { 12, 12, 12, 12, 12, 12, 13, 13, 14, 0, 2, 3, 3, 4, 4, 4, 4, 4, 4 }, { 12, 12, 12, 12, 12, 12, 12, 12, 12, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 12, 12, 12, 12, 12, 12, 11, 11, 10, 8, 6, 5, 5, 4, 4, 4, 4, 4, 4 }, { 12, 12, 12, 11, 11, 11, 11, 10, 9, 8, 7, 6, 5, 5, 5, 5, 4, 4, 4 }, { 12, 11, 11, 11, 11, 10, 10, 9, 9, 8, 7, 7, 6, 6, 5, 5, 5, 5, 4 }, { 11, 11, 11, 11, 10, 10, 10, 9, 8, 8, 8, 7, 6, 6, 6, 5, 5, 5, 5 }, { 11, 11, 11, 10, 10, 10, 9, 9, 8, 8, 8, 7, 7, 6, 6, 6, 6, 5, 5 }, { 10, 10, 10, 10, 10, 9, 9, 9, 8, 8, 8, 7, 7, 7, 6, 6, 6, 6, 6 }, { 10, 10, 10, 10, 10, 9, 9, 8, 8, 8, 8, 8, 7, 7, 7, 6, 6, 6, 6 }, { 10, 10, 10, 10, 9, 9, 9, 8, 8, 8, 8, 8, 7, 7, 7, 6, 6, 6, 6 }, { 10, 10, 10, 10, 9, 9, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 6, 6, 6 } };
    /**
     * Each row gives eyeX3, eyeY3, eyeX4 and eyeY4 for the anchored blob, plus a fifth byte that,
     * divided by 32, becomes pendingJoin.
     */
    private static final byte splitEyePositions[][] = new byte[][] { { 1, 0, 7, 0, 0 }, { 2, 0, 8, 3, 0 }, { 5, 0, 9, 5, 0 }, { 7, 0, 9, 6, 0 }, { 9, 1, 9, 7, 0 }, { 9, 3, 7, 8, 0 }, { 9, 5, 5, 9, 64 }, { 3, 9, 8, 7, 64 }, { 1, 9, 7, 9, 64 }, { 0, 7, 6, 9, 64 }, { 0, 5, 4, 9, 32 }, { 0, 3, 2, 8, 32 }, { 0, 1, 0, 7, 32 }, { 3, 1, 0, 6, 64 }, { 0, 5, 5, 0, 64 }, { 0, 3, 6, 0, 1 } };
    /**
     * The row is the current facing 0..4. For a target facing d, bytes 3d, 3d + 1 and 3d + 2 give
     * stepOffset, tableRow and the starting subIndex of the turn.
     */
    private static final byte eyeTransitions[][] = new byte[][] { { -4, 0, -1, -4, 3, 9, 4, 0, 1, -4, 0, -1, 4, 4, 1 }, { 4, 3, 1, -4, 0, -1, 4, 5, 1, 4, 3, 1, -4, 2, 9 }, { -4, 0, 9, -4, 5, 9, -4, 0, -1, -4, 0, 9, 4, 1, 1 }, { -4, 0, -1, -4, 3, 9, 4, 0, 1, -4, 0, -1, 4, 4, 1 }, { -4, 4, 9, 4, 2, 1, -4, 1, 9, -4, 4, 9, -4, 0, -1 } };
    /**
     * Offsets for four splash drops over three phases: drop k at phase p uses entry 6k + 2p for x
     * and 6k + 2p + 1 for y.
     */
    private static final byte splashOffsets[] = new byte[] { -1, -1, -3, -2, -3, -1, 1, 6, -1, 8, -1, 7, 7, 0, 9, -1, 12, 0, 8, 6, 10, 8, 13, 7 };
    /**
     * True while paint runs; update checks it and skips advanceHintTrail so the trail does not
     * rewrite board in the middle of a draw.
     */
    private static boolean painting = false;
    /**
     * Cell the cursor is on or gliding toward; pixelX and pixelY follow it.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Board size including a one-cell border. Levels fill only rows 1..6 and columns 1..12, so
     * routes can run around the blocks through the empty border.
     */
    static int boardCols = 14;
    static int boardRows = 8;
    /**
     * First chosen block and second chosen cell of the current attempt.
     */
    private static int selCol;
    private static int selRow;
    private static int otherCol;
    private static int otherRow;
    /**
     * Route endpoints written by canConnect and read by the try*Route helpers instead of
     * parameters, so they must be set before any helper runs.
     */
    private static int routeColA;
    private static int routeColB;
    private static int routeRowA;
    private static int routeRowB;
    /**
     * Current head of the animated trail moved by advanceHintTrail; -1 when no trail is running.
     */
    private static int lastPathCol;
    private static int lastPathRow;
    /**
     * 0 nothing selected, 1 first block chosen, 2 second choice being checked, 3 connected pair
     * waiting to be removed, 4 board cleared, 5 no removable pair left.
     */
    private static int gameState;
    /**
     * 0 no hint; 1 hint trail being drawn; 2 and above, the finished hint blinks and counts up on
     * each update until 100 clears it.
     */
    private static int pathTimer;
    /**
     * Set to 1..8 by whichever route helper succeeds.
     */
    private static int routeType;
    /**
     * Counts non-empty cells, not pairs: loadLevel adds one per block, and each removal or undo
     * changes it by 2.
     */
    private static int remainingPairs;
    private static int levelIndex;
    /**
     * Set on key press and cleared on release; updateCursorMove keeps stepping while one of them
     * stays set.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    /**
     * A fresh press not handled yet; it lets the first step bypass moveDelay.
     */
    private static boolean moveRequested;
    /**
     * Ticks left before a held key may step again.
     */
    private static int moveDelay;
    /**
     * Animation frame: it cycles 0..3 during play and climbs to 6 and holds there once the board
     * is cleared. frameDelay counts the ticks between frames.
     */
    private static int frameIndex;
    private static int frameDelay;
    /**
     * Pixel position of cursorCol and cursorRow; pixelX and pixelY move toward it by moveSpeed per
     * tick.
     */
    private static int targetPixelX;
    private static int targetPixelY;
    private static int pixelX;
    private static int pixelY;
    /**
     * Pixel position where the first block was chosen. The anchored half of the split blob is
     * drawn there in states 1 to 3, and -1 means no anchor yet.
     */
    private static int moveFromX;
    private static int moveFromY;
    /**
     * Ticks since the last key or step; after 80 the eyes turn to facing 0.
     */
    private static int idleTicks;
    /**
     * Eye position indices into cursorOffsets: pairs 1 and 2 belong to the moving blob, pairs 3
     * and 4 to the anchored one.
     */
    private static int eyeX1;
    private static int eyeY1;
    private static int eyeX2;
    private static int eyeY2;
    private static int eyeX3;
    private static int eyeY3;
    private static int eyeX4;
    private static int eyeY4;
    /**
     * Pixels per tick toward the target: 1 for the first step of a press, 2 while repeating.
     */
    private static int moveSpeed;
    private static int moveSpeedAlt;
    /**
     * Facing 0..4, or 10 while a turn toward nextDir is animating; renderDir is the facing that
     * updateEyes actually draws.
     */
    private static int dirState;
    private static int renderDir;
    private static int nextDir;
    /**
     * Position of the turn animation in turnEyePositions: row tableRow, column subIndex, moved on
     * by stepOffset every second tick.
     */
    private static int subIndex;
    private static int tableRow;
    private static int stepOffset;
    private static int globalTick;
    /**
     * splashPhase 0..2 selects the drop frame and is -1 when no splash runs; splashFrame counts
     * updates, and the phase moves on every third one.
     */
    private static int splashFrame;
    private static int splashPhase;
    private static int pendingJoin;
    /**
     * Nonzero makes handleKey ignore keys and makes handleKeyRelease clear every held direction.
     */
    private static int inputLocked = 0;
    /**
     * Highest unlocked level index, read from and written to the record store; selectLevel refuses
     * anything above it.
     */
    private static int highestLevel = 0;
    private static byte scratchBytes[];
    /**
     * Depth limit for searchPairs: 1 for the check after a move, up to 15 for a hint, and 0
     * between searches so any stray call returns at once.
     */
    private static int maxDepth = 2;
    /**
     * Counts searchPairs calls that ran their loops to the end.
     */
    private static int nodeCount;
    /**
     * Pair found by the last search. paint blinks these cells, and soft key or fire removes this
     * pair once a hint has finished drawing.
     */
    private static int hintSrcCol;
    private static int hintSrcRow;
    private static int hintDstCol;
    private static int hintDstRow;
    /**
     * Blob sheet as 4444 ARGB pixels with 80 per scanline, made half transparent in loadAssets;
     * drawCursor draws the moving blob from it.
     */
    private static short pixelBuffer[];
    /**
     * Five chars per removal: selCol, otherCol, selRow, otherRow and the block value. 180 chars
     * hold 36 records, one per pair of a full 72-block level.
     */
    private static char undoStack[];
    private static char undoDepth;
    /**
     * Status line text. When subMessage is also set, paint alternates between the two every 30
     * ticks of messageTimer.
     */
    private static String message;
    private static String subMessage;
    private static int messageTimer;
    private static boolean redrawAll;
    /**
     * Play time shown by the level clock; it only counts in states 0 to 3.
     */
    private static long elapsedMillis;
    /**
     * Clock tick recorded by the last update; the next update compares it with
     * FrameClock.previousTick.
     */
    private static long lastFrameTime;
    /**
     * Level to resume at, read from the record store; -1 when there is none. selectLevel(-1) uses
     * it.
     */
    public static int startLevel = -1;
    /**
     * Per-level hint and undo counts handed out by selectLevel. They default to 3 (20 hints for
     * the first level) and are raised by saveRecords.
     */
    private static byte bestHints[];
    private static byte bestUndos[];
    /**
     * Head of a list of Effects linked through next; update expands each one and paint draws each
     * one.
     */
    Effect spriteHead;
    private Game game;

    /**
     * Only stores references. loadAssets must run before tick, paint or any key handling, since it
     * allocates every array these use.
     */
    public BlockLevelCanvas(Game game, Canvas canvas)
    {
        super(canvas);
        this.game = game;
    }

    public void loadAssets()
    {
        try
        {
            // The board arrays are sized from boardRows and boardCols here, so those fields must
            // not change afterwards.
            board = new int[boardRows][boardCols];
            boardCache = new int[boardRows][boardCols];
            this.tileImages = new Image[36];
            scratchBytes = new byte[2592];
            undoStack = new char[180];
            bestHints = new byte[50];
            bestUndos = new byte[50];

            // Defaults used when no record store exists; loadRecords below overwrites them with
            // saved values.
            for (int level = 0; level < 50; ++level)
            {
                bestUndos[level] = bestHints[level] = 3;
            }

            // The first level gets 20 hints instead of 3.
            bestHints[0] = 20;
            message = null;
            Image tileSheet = Image.createImage("/tiles1.png");

            int tile;
            // Tile t is copied from column t % 12 and row t / 12 of the sheet by drawing the sheet
            // shifted up and left into a 13×22 image; tile 14 comes from offset (-26, -22).
            for (tile = 0; tile < 36; ++tile)
            {
                this.tileImages[tile] = Image.createImage(tileWidth, tileHeight);
                this.tileImages[tile].getGraphics().drawImage(tileSheet, -(tile % 12) * tileWidth, -(tile / 12) * tileHeight, Graphics.TOP | Graphics.LEFT);
            }

            this.blobImage = Image.createImage("/blob.png");
            this.handImage = Image.createImage("/hand.png");
            this.splashImage = Image.createImage("/splash.png");
            this.splash1Image = Image.createImage("/splash1.png");
            this.splash2Image = Image.createImage("/splash2.png");
            this.splash3Image = Image.createImage("/splash3.png");
            this.eyeImage = Image.createImage("/eye.png");
            this.linesImage = Image.createImage("/lines.png");
            this.yLinesImage = Image.createImage("/ylines.png");
            // The blob is drawn over an opaque magenta fill, so its transparent areas read back as
            // the magenta key colour that the loop below tests for.
            Graphics blobGraphics = DirectUtils.createImage(this.blobImage.getWidth(), this.blobImage.getHeight(), 0xff00ff).getGraphics();
            blobGraphics.setColor(255, 0, 255);
            blobGraphics.fillRect(0, 0, this.blobImage.getWidth(), this.blobImage.getHeight());
            blobGraphics.drawImage(this.blobImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(blobGraphics);
            pixelBuffer = new short[1600];
            // Reads the blob sheet as 4444 ARGB with an 80-pixel scanline; the 1600 entries cover
            // an 80×20 area.
            directGraphics.getPixels(pixelBuffer, 0, 80, 0, 0, this.blobImage.getWidth(), this.blobImage.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);

            // Magenta background becomes transparent, every other pixel is made semi-opaque
            for (int index = 0; index < pixelBuffer.length; ++index)
            {
                short pixel = pixelBuffer[index];

                // In 4444 ARGB, 0xff0f is opaque magenta. Masking with 0x0fff and adding 0x7000
                // keeps the colour nibbles and sets alpha to 7 out of 15.
                if ((pixel & 0xffff) == 0xff0f)
                {
                    pixelBuffer[index] = 0;
                }
                else
                {
                    pixelBuffer[index] = (short)(pixel & 0x0fff | 0x7000);
                }
            }

            Effect.loadSprites(this);
            // cursorCol and cursorRow are still 0 at this point; loadLevel recentres the cursor
            // later.
            pixelX = targetPixelX = cursorCol * tileWidth;
            pixelY = targetPixelY = cursorRow * tileHeight;
            // -1 marks that no block has been chosen yet.
            moveFromY = -1;
            moveFromX = -1;
            frameIndex = 0;
            frameDelay = 1;
            moveSpeedAlt = 1;
            moveSpeed = 2;
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            moveRequested = false;
            moveDelay = 0;
            pendingJoin = 0;
            lastPathRow = -1;
            lastPathCol = -1;
            levelIndex = 0;
            levelData = new byte[3600];
            DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/levels.bin"));
            // The four reads total 3600 bytes, exactly 50 levels of 72. readFully throws if the
            // resource is shorter, and the catch below reports it.
            levelStream.readFully(levelData, 0, 1024);
            levelStream.readFully(levelData, 1024, 1024);
            levelStream.readFully(levelData, 2048, 1024);
            levelStream.readFully(levelData, 3072, 528);
            levelStream.close();
        }
        catch (IOException e)
        {
            System.err.println("Failed loading data! ");
            e.printStackTrace();
        }

        // Runs after the defaults above so saved values win, and outside the try so it still runs
        // when an image or level read failed.
        this.loadRecords();
        gameState = 0;
    }

    // Depth-limited search for a sequence of removable pairs; remembers the first pair of the best sequence
    private int searchPairs(int depth)
    {
        int best = depth;

        // Both limits return the current depth, so a branch that times out counts only as deep as
        // it got. Callers must set searchStartTime first.
        if (System.currentTimeMillis() > searchStartTime + 5000L)
        {
            return depth;
        }
        else if (depth >= maxDepth)
        {
            return depth;
        }
        else
        {
            try
            {
                // Indices 0..71 walk the 6×12 block area at column 1 + i % 12 and row 1 + i / 12,
                // so border cells are never tried; index 13 is column 2, row 2.
                for (int firstIndex = 0; firstIndex < 72; ++firstIndex)
                {
                    int firstCol = 1 + firstIndex % 12;
                    int firstRow = 1 + firstIndex / 12;
                    int blockValue = board[firstRow][firstCol];

                    if (blockValue > 0)
                    {
                        // Starting after firstIndex tries each unordered pair once.
                        for (int secondIndex = firstIndex + 1; secondIndex < 72; ++secondIndex)
                        {
                            int secondCol = 1 + secondIndex % 12;
                            int secondRow = 1 + secondIndex / 12;

                            if (board[secondRow][secondCol] == blockValue && canConnect(firstCol, firstRow, secondCol, secondRow, false))
                            {
                                // The pair is taken off the board for the recursive call and put
                                // back afterwards, so board is unchanged when the search returns.
                                board[firstRow][firstCol] = 0;
                                board[secondRow][secondCol] = 0;
                                int result = searchPairs(depth + 1);

                                // result is the depth reached below this pair. A pair is
                                // remembered only when it beats the best this call has already
                                // found.
                                if (result > best)
                                {
                                    best = result;
                                    hintSrcCol = firstCol;
                                    hintDstCol = secondCol;
                                    hintSrcRow = firstRow;
                                    hintDstRow = secondRow;
                                }

                                board[firstRow][firstCol] = blockValue;
                                board[secondRow][secondCol] = blockValue;

                                // Stops as soon as a sequence reaches maxDepth; with maxDepth 1
                                // the search returns 1 at the first connectable pair it meets.
                                if (best >= maxDepth)
                                {
                                    return best;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ++nodeCount;
            return best;
        }
    }

    /**
     * Forces paint to redraw every cell, because 127 never equals a cell value.
     */
    public void clearCache()
    {
        for (int row = 0; row < boardRows; ++row)
        {
            for (int col = 0; col < boardCols; ++col)
            {
                boardCache[row][col] = 127;
            }
        }
    }

    private void loadLevel(int level)
    {
        int index = level;
        levelIndex = index;
        // Resets the clock, undo stack, hint, splash and drawing state for the new level;
        // gameState 0 drops any selection.
        elapsedMillis = 0L;
        pathTimer = 0;
        undoDepth = 0;
        redrawAll = true;
        frameIndex = 0;
        gameState = 0;
        splashPhase = -1;
        dirtyBottom = -1;
        dirtyRight = -1;
        dirtyTop = -1;
        dirtyLeft = -1;

        // Every cell, border included, is emptied and marked for redraw before the new blocks are
        // placed.
        for (int row = 0; row < boardRows; ++row)
        {
            for (int col = 0; col < boardCols; ++col)
            {
                board[row][col] = 0;
                boardCache[row][col] = 127;
            }
        }

        remainingPairs = 0;

        // An index outside 0..49 leaves an empty board with remainingPairs 0.
        if (index >= 0 && index < 50)
        {
            int offset = 72 * index;
            int typeShift = 1;
            byte maxType = 0;

            int position;
            for (position = 0; position < 72; ++position)
            {
                if (levelData[offset + position] > maxType)
                {
                    maxType = levelData[offset + position];
                }
            }

            // When bytes 1 and 2 of the level are both zero, zeros stay empty cells. Otherwise
            // every value is shifted by 1, so a raw 0 also becomes a block.
            if (levelData[offset + 1] == 0 && levelData[offset + 2] == 0)
            {
                typeShift = 0;
            }

            int typeScale;
            // Spreads values over the 34 block tiles. With maxType 5 and shift 1, typeScale is 34
            // / 6 = 5, so raw 0..5 become 5, 10, ..., 30. Outside 1..16 the scale falls back to 1.
            if (maxType + typeShift != 0 && maxType + typeShift <= 16)
            {
                typeScale = 34 / (maxType + typeShift);
            }
            else
            {
                typeScale = 1;
            }

            // Levels are stored as 6x12 blocks and placed mirrored inside the border
            for (int row = 0; row < 6; ++row)
            {
                for (int col = 0; col < 12; ++col)
                {
                    // Byte (row 0, col 0) lands at board[6][12], and byte (row 5, col 11) at
                    // board[1][1].
                    board[6 - row][12 - col] = (levelData[offset + col + row * 12] + typeShift) * typeScale;

                    if (board[6 - row][12 - col] != 0)
                    {
                        // Counts blocks, so a completely filled level gives 72.
                        ++remainingPairs;
                    }

                    // Only happens when typeScale is 1; subtracting 33 brings the value back into
                    // the tile range, so a stored 41 becomes 8.
                    if (board[6 - row][12 - col] > 34)
                    {
                        board[6 - row][12 - col] -= 33;
                    }
                }
            }
        }

        // The cursor starts at column 7, row 4 and jumps there without gliding.
        cursorCol = boardCols / 2;
        pixelX = targetPixelX = cursorCol * tileWidth;
        cursorRow = boardRows / 2;
        pixelY = targetPixelY = cursorRow * tileHeight;
    }

    private void drawCursor(Graphics graphics, DirectGraphics directGraphics)
    {
        // The sprite is drawn 4 pixels left of and 13 below the cell's pixel position.
        int x = -4 + pixelX;
        int y = 13 + pixelY;
        int secondEyeX;
        int secondEyeY;
        int firstEyeX;
        int firstEyeY;

        // While splitting (states 1 and 2), the moving half is drawn semi-transparent from
        // pixelBuffer at the cursor with eyes 1 and 2. The code after this block then draws the
        // opaque half at the anchor with eyes 3 and 4.
        if (gameState >= 1 && gameState < 3)
        {
            // Source offset frameIndex % 4 * 16 picks the frame within the 80-pixel scanline, and
            // the true flag makes drawPixels honour the pixels' alpha.
            directGraphics.drawPixels(pixelBuffer, true, frameIndex % 4 * spriteWidth, 80, x, y, spriteWidth, spriteHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            graphics.setClip(x + cursorOffsets[eyeX2], y + cursorOffsets[eyeY2], eyeSize, eyeSize);
            graphics.drawImage(this.eyeImage, x + cursorOffsets[eyeX2], y + cursorOffsets[eyeY2], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + cursorOffsets[eyeX1], y + cursorOffsets[eyeY1], eyeSize, eyeSize);
            graphics.drawImage(this.eyeImage, x + cursorOffsets[eyeX1], y + cursorOffsets[eyeY1], Graphics.TOP | Graphics.LEFT);
            x = -4 + moveFromX;
            y = 13 + moveFromY;
            secondEyeX = eyeX3;
            secondEyeY = eyeY3;
            firstEyeX = eyeX4;
            firstEyeY = eyeY4;
        }
        else
        {
            // Outside a split only the opaque blob is drawn, at the cursor with eyes 1 and 2.
            secondEyeX = eyeX1;
            secondEyeY = eyeY1;
            firstEyeX = eyeX2;
            firstEyeY = eyeY2;
        }

        graphics.setClip(x, y, spriteWidth, spriteHeight);
        // The clip keeps the sheet to one 16×16 frame, chosen by shifting the sheet left by
        // frameIndex * 16.
        graphics.drawImage(this.blobImage, x - frameIndex * spriteWidth, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + cursorOffsets[firstEyeX], y + cursorOffsets[firstEyeY], eyeSize, eyeSize);
        graphics.drawImage(this.eyeImage, x + cursorOffsets[firstEyeX], y + cursorOffsets[firstEyeY], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + cursorOffsets[secondEyeX], y + cursorOffsets[secondEyeY], eyeSize, eyeSize);
        graphics.drawImage(this.eyeImage, x + cursorOffsets[secondEyeX], y + cursorOffsets[secondEyeY], Graphics.TOP | Graphics.LEFT);
        // Restores the full 176×208 clip that later drawing relies on.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawHand(Graphics graphics)
    {
        int x = -4 + pixelX;
        int y = 13 + pixelY;
        graphics.setClip(x, y, spriteWidth, spriteHeight);
        Image hand = this.handImage;
        // In state 4 frameIndex runs from 0 to 6 and then stays at 6, so the hand's frames play
        // once and then hold.
        int frameX = x - frameIndex * spriteWidth;
        graphics.drawImage(hand, frameX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    private void updateCursorMove()
    {
        if (moveDelay > 0)
        {
            --moveDelay;
        }

        // tick also raises idleTicks, so it grows by 2 per tick and reaches 80 after about 40
        // ticks without input.
        ++idleTicks;

        if (idleTicks > 80)
        {
            // Turns the eyes to facing 0 after a pause; lookTowards does nothing when they already
            // face 0.
            lookTowards(0);
        }

        // Invalidates the cells under the sprite before it moves, so its old position gets
        // redrawn.
        markDirtyRegion();

        // No new steps are started once the board is cleared or in game over.
        if (gameState < 4 && (moveRequested || moveDelay == 0))
        {
            // A held key after the delay repeats at 2 pixels per tick and may step again after 1
            // tick. A fresh press steps at 1 pixel per tick and waits 8 ticks before repeating.
            if (!moveRequested)
            {
                moveDelay = 1;
                moveSpeed = 2;
            }
            else
            {
                moveDelay = 8;
                moveSpeed = 1;
            }

            moveRequested = false;

            // A new step starts only once the previous glide has arrived.
            if (targetPixelX == pixelX && targetPixelY == pixelY)
            {
                // In state 3 the limits are checked on the selected cell instead of on the cursor.
                int col = gameState == 3 ? selCol : cursorCol;
                int row = gameState == 3 ? selRow : cursorRow;

                // Columns stay within 1..12 and rows within 1..7, so cursorCol - 1 and cursorCol +
                // 1 are always valid cache columns.
                if (leftHeld && col > 1)
                {
                    // commitMove first removes a pending matched pair or clears a failed route, so
                    // no stale route stays drawn after the cursor leaves.
                    commitMove(false);
                    --cursorCol;
                    lookTowards(1);
                    targetPixelX = cursorCol * tileWidth;
                    idleTicks = 0;
                }
                else if (rightHeld && col < boardCols - 2)
                {
                    commitMove(false);
                    ++cursorCol;
                    lookTowards(2);
                    targetPixelX = cursorCol * tileWidth;
                    idleTicks = 0;
                }
                else if (upHeld && row > 1)
                {
                    commitMove(false);
                    --cursorRow;
                    lookTowards(3);
                    targetPixelY = cursorRow * tileHeight;
                    idleTicks = 0;
                }
                else if (downHeld && row < boardRows - 1)
                {
                    commitMove(false);
                    ++cursorRow;
                    lookTowards(4);
                    targetPixelY = cursorRow * tileHeight;
                    idleTicks = 0;
                }
            }
        }

        boolean moved = false;

        // Each axis moves by moveSpeed and clamps at the target: going from 0 toward 13 at speed 2
        // gives 2, 4, ..., 12, then 13.
        if (pixelX < targetPixelX)
        {
            pixelX += moveSpeed;
            moved = true;

            if (pixelX > targetPixelX)
            {
                pixelX = targetPixelX;
            }
        }

        if (pixelX > targetPixelX)
        {
            pixelX -= moveSpeed;
            moved = true;

            if (pixelX < targetPixelX)
            {
                pixelX = targetPixelX;
            }
        }

        if (pixelY < targetPixelY)
        {
            pixelY += moveSpeed;
            moved = true;

            if (pixelY > targetPixelY)
            {
                pixelY = targetPixelY;
            }
        }

        if (pixelY > targetPixelY)
        {
            pixelY -= moveSpeed;
            moved = true;

            if (pixelY < targetPixelY)
            {
                pixelY = targetPixelY;
            }
        }

        // Sliding over another block of the selected value during a selection starts the splash
        // animation.
        if (moved && gameState == 1 && (cursorCol != selCol || cursorRow != selRow) && board[cursorRow][cursorCol] == board[selRow][selCol])
        {
            splashPhase = 0;
            splashFrame = 3;
        }

        renderDir = dirState;
        // Runs again after the move so the cells under the sprite's new position are redrawn too.
        this.markDirtyRegion();
    }

    private void markDirtyRegion()
    {
        int left;
        int right;
        int top;
        int bottom;

        if (gameState != 4)
        {
            // drawCursor draws at (pixelX - 4, pixelY + 13) and the board sits at (-3, 10), so
            // pixelX - 1 and pixelY + 3 are the sprite's corner in board pixels. pixelX 26 and
            // pixelY 44 give columns 1..3 and row 2.
            left = (pixelX - 1) / tileWidth;
            right = (pixelX + spriteWidth - 1) / tileWidth;
            top = (pixelY + 3) / tileHeight;
            bottom = (pixelY + spriteHeight + 3) / tileHeight;
        }
        else
        {
            left = (pixelX - 1) / tileWidth;
            right = (pixelX + spriteWidth - 1) / tileWidth;
            top = (pixelY + 3) / tileHeight;
            bottom = (pixelY + spriteHeight + 3) / tileHeight;
        }

        // Clamping keeps the loops inside the 14×8 cache.
        if (left < 0)
        {
            left = 0;
        }

        if (right >= boardCols)
        {
            right = boardCols - 1;
        }

        if (top < 0)
        {
            top = 0;
        }

        if (bottom >= boardRows)
        {
            bottom = boardRows - 1;
        }

        int col;
        int row;

        for (col = left; col <= right; ++col)
        {
            for (row = top; row <= bottom; ++row)
            {
                boardCache[row][col] = 127;
            }
        }

        // In states 1 to 3 the anchored blob at moveFrom is invalidated as well.
        if (gameState == 1 || gameState == 2 || gameState == 3)
        {
            left = (moveFromX - 1) / tileWidth;
            right = (moveFromX + spriteWidth - 1) / tileWidth;
            top = (moveFromY + 3) / tileHeight;
            bottom = (moveFromY + spriteHeight + 3) / tileHeight;

            if (left < 0)
            {
                left = 0;
            }

            if (right >= boardCols)
            {
                right = boardCols - 1;
            }

            if (top < 0)
            {
                top = 0;
            }

            if (bottom >= boardRows)
            {
                bottom = boardRows - 1;
            }

            for (col = left; col <= right; ++col)
            {
                for (row = top; row <= bottom; ++row)
                {
                    boardCache[row][col] = 127;
                }
            }
        }
        else
        {
            return;
        }
    }

    private void lookTowards(int direction)
    {
        int current = dirState;

        // In the middle of a turn, the new turn starts from the facing being turned to.
        if (current == 10)
        {
            current = nextDir;
        }

        if (current != direction)
        {
            // Worked case: turning from facing 0 to facing 2 reads eyeTransitions[0][6..8] = 4, 0,
            // 1, so the turn plays row 0 of turnEyePositions from column 1 in steps of 4.
            int tableIndex = direction + direction + direction;
            stepOffset = eyeTransitions[current][tableIndex];
            tableRow = eyeTransitions[current][tableIndex + 1];
            subIndex = eyeTransitions[current][tableIndex + 2];
            dirState = 10;
            nextDir = direction;

            // A starting index of -1 means no animation, and the facing changes at once.
            if (subIndex == 255 || subIndex == -1)
            {
                dirState = direction;
            }
        }
    }

    private void updateEyes()
    {
        // During a split, the anchored blob's eyes depend on the direction from the anchor to the
        // cursor.
        if (gameState == 1 || gameState == 2)
        {
            int dx = pixelX - moveFromX;
            int dy = pixelY - moveFromY;

            if (dx != 0 || dy != 0)
            {
                // Halving keeps the offset within the table's ±9 range. One cell to the right
                // gives dx 13, halved to 6, and splitDirections[9][15] = 4 selects row 4. The
                // shift rounds downward, so -13 becomes -7.
                while (dx > 9 || dx < -9 || dy > 9 || dy < -9)
                {
                    dx >>= 1;
                    dy >>= 1;
                }

                byte shape = splitDirections[dy + 9][dx + 9];
                eyeX3 = splitEyePositions[shape][0];
                eyeY3 = splitEyePositions[shape][1];
                eyeX4 = splitEyePositions[shape][2];
                eyeY4 = splitEyePositions[shape][3];
                // The fifth byte is 0, 1, 32 or 64, giving pendingJoin 0, 0, 1 or 2.
                pendingJoin = splitEyePositions[shape][4] / 32;
            }
            else
            {
                // With no offset, the drawn facing follows dirState directly.
                renderDir = dirState;
            }
        }

        // Facings 0..4 set fixed eye positions; 10 plays a turn.
        switch (renderDir)
        {
        case 0:
            eyeY2 = 0;
            eyeY1 = 0;
            eyeX1 = 1;
            eyeX2 = 7;
            break;

        case 1:
            eyeX2 = 0;
            eyeX1 = 0;
            eyeY1 = 1;
            eyeY2 = 7;
            break;

        case 2:
            eyeX2 = 9;
            eyeX1 = 9;
            eyeY1 = 1;
            eyeY2 = 7;
            break;

        case 3:
            eyeY2 = 0;
            eyeY1 = 0;
            eyeX1 = 1;
            eyeX2 = 7;
            break;

        case 4:
            eyeX1 = 1;
            eyeX2 = 7;
            eyeY2 = 9;
            eyeY1 = 9;
            break;

        case 10:
            // Animated turn: step through the eye position table every other tick
            eyeX1 = turnEyePositions[tableRow][subIndex];
            eyeY1 = turnEyePositions[tableRow][subIndex + 1];
            eyeX2 = turnEyePositions[tableRow][subIndex + 2];
            eyeY2 = turnEyePositions[tableRow][subIndex + 3];

            // Worked case from row 0, column 1: columns 1, 5 and 9 are shown in turn, each
            // advanced on an even globalTick. Column 13 holds -1, so reaching it ends the turn.
            if ((globalTick & 1) == 0)
            {
                subIndex += stepOffset;
            }

            if (subIndex > 240 || subIndex < 0 || turnEyePositions[tableRow][subIndex] == -1)
            {
                dirState = nextDir;
            }
        }
    }

    public void tick()
    {
        ++globalTick;
        ++idleTicks;
        this.updateCursorMove();
        this.updateEyes();

        // Reset to 1, frameDelay makes the frame advance every second tick and cycle 0..3. In
        // state 4 it advances every third tick and stops at 6.
        if (frameDelay > 0)
        {
            --frameDelay;
        }
        else if (gameState != 4)
        {
            frameDelay = 1;
            ++frameIndex;
            frameIndex %= 4;
        }
        else
        {
            frameDelay = 2;

            if (frameIndex < 6)
            {
                ++frameIndex;
            }
        }
    }

    private boolean isHorizontalClear(int colA, int colB, int row)
    {
        if (colB < colA)
        {
            int swap = colA;
            colA = colB;
            colB = swap;
        }

        // Only cells strictly between the two columns are tested, and only positive values block,
        // so path markers count as free. Adjacent or equal columns give true.
        for (int col = colA + 1; col < colB; ++col)
        {
            if (board[row][col] > 0)
            {
                return false;
            }
        }

        return true;
    }

    private void blockHorizontal(int colA, int colB, int row)
    {
        if (colB < colA)
        {
            int swap = colA;
            colA = colB;
            colB = swap;
        }

        // Writes -1 to the cells strictly between the two columns: (2, 6) marks columns 3, 4 and
        // 5. Callers pass a column one past an endpoint when a corner cell must be included.
        for (int col = colA + 1; col < colB; ++col)
        {
            board[row][col] = -1;
        }
    }

    private boolean isVerticalClear(int rowA, int rowB, int col)
    {
        if (rowB < rowA)
        {
            int swap = rowA;
            rowA = rowB;
            rowB = swap;
        }

        // Same exclusive bounds and blocking rule as isHorizontalClear, along a column.
        for (int row = rowA + 1; row < rowB; ++row)
        {
            if (board[row][col] > 0)
            {
                return false;
            }
        }

        return true;
    }

    private void blockVertical(int rowA, int rowB, int col)
    {
        if (rowB < rowA)
        {
            int swap = rowA;
            rowA = rowB;
            rowB = swap;
        }

        // Marks rows strictly between rowA and rowB, like blockHorizontal does along a row.
        for (int row = rowA + 1; row < rowB; ++row)
        {
            board[row][col] = -1;
        }
    }

    private boolean tryStraightRoute(boolean mark)
    {
        int nearCol = routeColA;
        int farCol = routeColB;
        int nearRow = routeRowA;
        int farRow = routeRowB;

        // Orders the two ends so that near is the left cell; the far cell may be above or below
        // it.
        if (farCol < nearCol)
        {
            int swapCol = nearCol;
            nearCol = farCol;
            farCol = swapCol;
            int swapRow = nearRow;
            nearRow = farRow;
            farRow = swapRow;
        }

        int startCol = nearCol;
        int endCol = farCol;

        // Walks right along the near row over free or path cells, stopping at the far column or at
        // the first block.
        while (board[nearRow][nearCol + 1] <= 0 && nearCol < endCol)
        {
            ++nearCol;
        }

        // Reaching the far column gives an L: along the near row, then up or down into the far
        // cell. Marking up to endCol + 1 includes the corner cell (nearRow, endCol).
        if (nearCol == endCol && this.isVerticalClear(nearRow, farRow, endCol))
        {
            if (mark)
            {
                this.blockHorizontal(startCol, endCol + 1, nearRow);
                this.blockVertical(nearRow, farRow, endCol);
            }

            routeType = 1;
            return true;
        }
        else
        {
            // Otherwise walks left along the far row, which gives the mirrored L if it reaches the
            // near column.
            while (board[farRow][farCol - 1] <= 0 && farCol > startCol)
            {
                --farCol;
            }

            if (farCol == startCol && this.isVerticalClear(nearRow, farRow, startCol))
            {
                if (mark)
                {
                    this.blockHorizontal(startCol - 1, endCol, farRow);
                    this.blockVertical(nearRow, farRow, startCol);
                }

                routeType = 2;
                return true;
            }
            else
            {
                // Columns from farCol to nearCol can be reached on both rows, so any of them with
                // a clear vertical run between the rows gives a Z made of two horizontal legs
                // joined in that column.
                for (int col = farCol; col <= nearCol; ++col)
                {
                    if (this.isVerticalClear(nearRow, farRow, col))
                    {
                        if (mark)
                        {
                            this.blockHorizontal(startCol, col + 1, nearRow);
                            this.blockHorizontal(col - 1, endCol, farRow);
                            this.blockVertical(nearRow, farRow, col);
                        }

                        routeType = 3;
                        return true;
                    }
                }

                return false;
            }
        }
    }

    private boolean tryStepRoute(boolean mark)
    {
        int topCol = routeColA;
        int bottomCol = routeColB;
        int topRow = routeRowA;
        int bottomRow = routeRowB;

        // Orders the two ends so that top is the upper cell.
        if (bottomRow < topRow)
        {
            int swapRow = topRow;
            topRow = bottomRow;
            bottomRow = swapRow;
            int swapCol = topCol;
            topCol = bottomCol;
            bottomCol = swapCol;
        }

        int startRow = topRow;
        int endRow = bottomRow;

        // Walks the top cell's column downward and the bottom cell's column upward over free
        // cells, each stopping one row short of the other end's row.
        while (board[topRow + 1][topCol] <= 0 && topRow < endRow - 1)
        {
            ++topRow;
        }

        while (board[bottomRow - 1][bottomCol] <= 0 && bottomRow > startRow + 1)
        {
            --bottomRow;
        }

        // Any row reached by both walks that has a clear run between the two columns gives a path
        // down, across and down; the vertical marks include both corner cells.
        for (int row = bottomRow; row <= topRow; ++row)
        {
            if (this.isHorizontalClear(topCol, bottomCol, row))
            {
                if (mark)
                {
                    this.blockVertical(startRow, row + 1, topCol);
                    this.blockVertical(row - 1, endRow, bottomCol);
                    this.blockHorizontal(topCol, bottomCol, row);
                }

                routeType = 4;
                return true;
            }
        }

        return false;
    }

    private boolean tryUpRoute(boolean mark)
    {
        // A route over the top needs both cells to be below row 0.
        if (routeRowA != 0 && routeRowB != 0)
        {
            // The lower cell's column must first be clear up to the higher cell's row, so both
            // vertical legs start from the same level.
            if (routeRowA < routeRowB)
            {
                if (!this.isVerticalClear(routeRowB, routeRowA - 1, routeColB))
                {
                    return false;
                }
            }

            if (routeRowB < routeRowA)
            {
                if (!this.isVerticalClear(routeRowA, routeRowB - 1, routeColA))
                {
                    return false;
                }
            }

            int upperRow = routeRowA > routeRowB ? routeRowB : routeRowA;

            // Rows from just above the higher cell up to row 0 are tried nearest first; a block in
            // either column at a row ends the search, since the legs cannot pass it.
            for (int row = upperRow - 1; row >= 0; --row)
            {
                if (board[row][routeColB] > 0 || board[row][routeColA] > 0)
                {
                    return false;
                }

                if (!this.isVerticalClear(routeRowA, row - 1, routeColA))
                {
                    return false;
                }

                // Worked case: cells at (col 3, row 2) and (col 7, row 2) with row 1 free mark (3,
                // 1), (4..6, 1) and (7, 1).
                if (this.isHorizontalClear(routeColA, routeColB, row))
                {
                    if (mark)
                    {
                        this.blockVertical(routeRowA, row - 1, routeColA);
                        this.blockVertical(routeRowB, row - 1, routeColB);
                        this.blockHorizontal(routeColA, routeColB, row);
                    }

                    routeType = 5;
                    return true;
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    private boolean tryDownRoute(boolean mark)
    {
        // Mirror of tryUpRoute below both cells, down to the border row boardRows - 1; a cell
        // already in that row cannot use this route.
        if (routeRowA != boardRows - 1 && routeRowB != boardRows - 1)
        {
            if (routeRowA > routeRowB)
            {
                if (!this.isVerticalClear(routeRowB, routeRowA + 1, routeColB))
                {
                    return false;
                }
            }

            if (routeRowB > routeRowA)
            {
                if (!this.isVerticalClear(routeRowA, routeRowB + 1, routeColA))
                {
                    return false;
                }
            }

            int lowerRow = routeRowA < routeRowB ? routeRowB : routeRowA;

            // Rows below the lower cell are tried nearest first, and a block in either column
            // stops the search.
            for (int row = lowerRow + 1; row < boardRows; ++row)
            {
                if (board[row][routeColB] > 0 || board[row][routeColA] > 0)
                {
                    return false;
                }

                if (this.isHorizontalClear(routeColA, routeColB, row))
                {
                    if (mark)
                    {
                        this.blockVertical(routeRowA, row + 1, routeColA);
                        this.blockVertical(routeRowB, row + 1, routeColB);
                        this.blockHorizontal(routeColA, routeColB, row);
                    }

                    routeType = 6;
                    return true;
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    private boolean tryLeftRoute(boolean mark)
    {
        // Mirror of tryUpRoute toward column 0: horizontal legs run out of each cell and are
        // joined by a vertical run in a single column.
        if (routeColA != 0 && routeColB != 0)
        {
            if (routeColA < routeColB)
            {
                if (!this.isHorizontalClear(routeColB, routeColA - 1, routeRowB))
                {
                    return false;
                }
            }

            if (routeColB < routeColA)
            {
                if (!this.isHorizontalClear(routeColA, routeColB - 1, routeRowA))
                {
                    return false;
                }
            }

            int leftmostCol = routeColA > routeColB ? routeColB : routeColA;

            for (int col = leftmostCol - 1; col >= 0; --col)
            {
                if (board[routeRowB][col] > 0 || board[routeRowA][col] > 0)
                {
                    return false;
                }

                if (this.isVerticalClear(routeRowA, routeRowB, col))
                {
                    if (mark)
                    {
                        this.blockHorizontal(routeColA, col - 1, routeRowA);
                        this.blockHorizontal(routeColB, col - 1, routeRowB);
                        this.blockVertical(routeRowA, routeRowB, col);
                    }

                    routeType = 7;
                    return true;
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    private boolean tryRightRoute(boolean mark)
    {
        // Mirror of tryLeftRoute toward column boardCols - 1.
        if (routeColA != boardCols - 1 && routeColB != boardCols - 1)
        {
            if (routeColA > routeColB)
            {
                if (!this.isHorizontalClear(routeColB, routeColA + 1, routeRowB))
                {
                    return false;
                }
            }

            if (routeColB > routeColA)
            {
                if (!this.isHorizontalClear(routeColA, routeColB + 1, routeRowA))
                {
                    return false;
                }
            }

            int rightmostCol = routeColA > routeColB ? routeColA : routeColB;

            for (int col = rightmostCol + 1; col < boardCols; ++col)
            {
                if (board[routeRowB][col] > 0 || board[routeRowA][col] > 0)
                {
                    return false;
                }

                if (this.isVerticalClear(routeRowA, routeRowB, col))
                {
                    if (mark)
                    {
                        this.blockHorizontal(routeColA, col + 1, routeRowA);
                        this.blockHorizontal(routeColB, col + 1, routeRowB);
                        this.blockVertical(routeRowA, routeRowB, col);
                    }

                    routeType = 8;
                    return true;
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    // Checks whether two cells can be joined by a path with at most two bends; optionally marks the path on the board
    private boolean canConnect(int colA, int rowA, int colB, int rowB, boolean mark)
    {
        // Neighbouring cells connect at once, with nothing marked and the route fields left
        // unchanged; paint draws their connector separately.
        if (Math.abs(colA - colB) + Math.abs(rowA - rowB) == 1)
        {
            return true;
        }
        else
        {
            // The helpers below read the two ends from these fields.
            routeColA = colA;
            routeColB = colB;
            routeRowA = rowA;
            routeRowB = rowB;

            // A cell never pairs with itself, so pressing fire twice on the same block is rejected
            // here.
            if (rowA == rowB && colA == colB)
            {
                return false;
            }
            else if (rowA == rowB && this.isHorizontalClear(colA, colB, rowA))
            {
                if (mark)
                {
                    this.blockHorizontal(colA, colB, rowA);
                }

                return true;
            }
            else if (colA == colB && this.isVerticalClear(rowA, rowB, colA))
            {
                if (mark)
                {
                    this.blockVertical(rowA, rowB, colA);
                }

                return true;
            }
            else if (this.tryStraightRoute(mark))
            {
                return true;
            }
            else if (this.tryStepRoute(mark))
            {
                return true;
            }
            else if (this.tryUpRoute(mark))
            {
                return true;
            }
            else if (this.tryDownRoute(mark))
            {
                return true;
            }
            else if (this.tryLeftRoute(mark))
            {
                return true;
            }
            else if (this.tryRightRoute(mark))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private boolean trySelectedConnect()
    {
        boolean connected = this.canConnect(selCol, selRow, otherCol, otherRow, true);

        // The trail animation starts from the selected block and follows the -1 cells just marked.
        if (connected)
        {
            lastPathCol = selCol;
            lastPathRow = selRow;
        }

        return connected;
    }

    public void commitMove(boolean includeHintPath)
    {
        // Player route markers are -1..-3 and hint markers are -4..-6; passing true also erases
        // the hint route.
        int lowestMarker = includeHintPath ? -6 : -3;
        int row;
        int col;

        // Only states 2 and 3 hold a route to clear or a pair to remove.
        if (gameState == 2 || gameState == 3)
        {
            for (row = 0; row < boardRows; ++row)
            {
                for (col = 0; col < boardCols; ++col)
                {
                    if (board[row][col] < 0 && board[row][col] >= lowestMarker)
                    {
                        board[row][col] = 0;
                    }
                }
            }

            if (gameState == 3)
            {
                // Pushes the undo record before the cells are emptied, taking the block value from
                // the selected cell.
                undoStack[undoDepth * 5 + 0] = (char)selCol;
                undoStack[undoDepth * 5 + 1] = (char)otherCol;
                undoStack[undoDepth * 5 + 2] = (char)selRow;
                undoStack[undoDepth * 5 + 3] = (char)otherRow;
                undoStack[undoDepth * 5 + 4] = (char)board[selRow][selCol];
                ++undoDepth;
                board[selRow][selCol] = 0;
                board[otherRow][otherCol] = 0;

                if (gameState == 3)
                {
                    Game.soundManager.requestSound(SoundManager.MIRROR_SOUND);
                    int particleX = boardOffsetX + selCol * tileWidth + 6;
                    new Effect(particleX, boardOffsetY + selRow * tileHeight + 11, false);
                    particleX = boardOffsetX + otherCol * tileWidth + 6;
                    new Effect(particleX, boardOffsetY + otherRow * tileHeight + 11, false);
                }

                // Removes the two blocks from the count; reaching zero means the board is clear.
                remainingPairs -= 2;

                if (remainingPairs == 0)
                {
                    redrawAll = true;

                    for (col = 0; col < boardCols; ++col)
                    {
                        boardCache[boardRows - 1][col] = 127;
                    }

                    // Entering state 4 restarts frameIndex, so drawHand's animation plays from
                    // frame 0.
                    gameState = 4;
                    frameIndex = 0;
                    frameDelay = 2;
                }
                else
                {
                    gameState = 0;
                }
            }
            else
            {
                gameState = 0;
            }

            // A depth-1 search only asks whether any removable pair remains; finding none leads to
            // game over in state 5.
            nodeCount = 0;
            maxDepth = 1;
            // Clears the previous hint cells before the search fills them again.
            hintSrcCol = hintDstCol = hintSrcRow = hintDstRow = 0;

            if (gameState != 4)
            {
                searchStartTime = System.currentTimeMillis();
                int found = searchPairs(0);

                if (found == 0)
                {
                    gameState = 5;
                    Game.soundManager.requestSound(SoundManager.LEVEL_END_SOUND);

                    for (col = 0; col < boardCols; ++col)
                    {
                        boardCache[boardRows - 1][col] = 127;
                    }

                    redrawAll = true;
                }

                // maxDepth 0 makes any later searchPairs call return at once until a hint or a
                // move sets it again.
                maxDepth = 0;
            }
        }

        // Any committed action shortens a message on screen: a timer of 40 or more drops to its
        // remainder mod 40 (60 becomes 20), and a smaller one clears the message at once.
        if (messageTimer > 0)
        {
            if (messageTimer >= 40)
            {
                messageTimer %= 40;
            }
            else
            {
                messageTimer = 0;
                subMessage = null;
                message = null;
            }

            // Marks the two bottom board rows for redraw; the status text at y 174 is drawn over
            // them.
            for (col = 0; col < boardCols; ++col)
            {
                boardCache[boardRows - 2][col] = 127;
                boardCache[boardRows - 1][col] = 127;
            }
        }
    }

    public void clearTempPath()
    {
        // Acts only while a hint is shown: it invalidates the hint's two cells, which may have
        // been blinked blank, and erases hint markers -4 to -6.
        if (pathTimer != 0)
        {
            boardCache[hintSrcRow][hintSrcCol] = 127;
            boardCache[hintDstRow][hintDstCol] = 127;

            for (int row = 0; row < boardRows; ++row)
            {
                for (int col = 0; col < boardCols; ++col)
                {
                    if (board[row][col] < -3)
                    {
                        board[row][col] = 0;
                    }
                }
            }
        }

        pathTimer = 0;
    }

    public void handleKey(int keyCode)
    {
        if (inputLocked == 0)
        {
            int action = canvas.getGameAction(keyCode);
            idleTicks = 0;

            switch (keyCode)
            {
            case -6:
                // Left soft key: opens the menu while playing, acts as fire once the level has ended
                if (pathTimer >= 2)
                {
                    selCol = hintSrcCol;
                    selRow = hintSrcRow;
                    otherCol = hintDstCol;
                    otherRow = hintDstRow;
                    gameState = 3;
                    pathTimer = 0;
                    commitMove(true);
                }

                // During play any pending pair is committed before the menu opens; after the level
                // ends, the key falls through and acts as fire.
                if (gameState < 4)
                {
                    commitMove(false);
                    this.game.showMainMenu(this);
                    return;
                }

                action = Canvas.FIRE;
                break;

            default:
                break;
            }

            switch (action)
            {
            // Directions only set flags; updateCursorMove does the stepping on the next tick.
            case Canvas.UP:
                upHeld = true;
                moveRequested = true;
                break;

            case Canvas.LEFT:
                leftHeld = true;
                moveRequested = true;
                break;

            case Canvas.RIGHT:
                rightHeld = true;
                moveRequested = true;
                break;

            case Canvas.DOWN:
                downHeld = true;
                moveRequested = true;
                break;

            case Canvas.FIRE:
                // Once the hint trail has finished, fire takes the hinted pair instead of acting
                // on the cursor.
                if (pathTimer >= 2)
                {
                    selCol = hintSrcCol;
                    selRow = hintSrcRow;
                    otherCol = hintDstCol;
                    otherRow = hintDstRow;
                    gameState = 3;
                    pathTimer = 0;
                    commitMove(true);
                }
                else if (gameState == 0)
                {
                    // Choosing a block records it and the anchor pixel position; an empty cell
                    // only plays a sound.
                    if (board[cursorRow][cursorCol] > 0)
                    {
                        Game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
                        splashPhase = 0;
                        splashFrame = 3;
                        selCol = cursorCol;
                        selRow = cursorRow;
                        gameState = 1;
                        moveFromX = targetPixelX;
                        moveFromY = targetPixelY;
                    }
                    else
                    {
                        Game.soundManager.requestSound(SoundManager.SPLIT_C_SOUND);
                    }
                }
                else if (gameState == 1)
                {
                    // Any hint on screen is cleared before the second choice.
                    this.clearTempPath();

                    if (board[selRow][selCol] > 0)
                    {
                        otherCol = cursorCol;
                        otherRow = cursorRow;
                        gameState = 2;

                        // The second cell must hold the same value and be reachable;
                        // trySelectedConnect marks the route as well.
                        if (board[cursorRow][cursorCol] == board[selRow][selCol] && this.trySelectedConnect())
                        {
                            gameState = 3;
                            Game.soundManager.requestSound(SoundManager.SPLIT_SOUND);
                        }
                        else
                        {
                            this.markDirtyRegion();

                            // Tutorial messages appear only on the first level, and choosing the
                            // selected block again shows nothing.
                            if (levelIndex == 0)
                            {
                                if (board[cursorRow][cursorCol] != board[selRow][selCol])
                                {
                                    message = Strings.BLOCKS_MUST_MATCH;
                                    subMessage = null;
                                    messageTimer = messageDuration;
                                }
                                else if (cursorCol != selCol || cursorRow != selRow)
                                {
                                    message = Strings.NO_CONNECTION;
                                    subMessage = Strings.TRY_HINT;
                                    messageTimer = 120;
                                }
                            }

                            gameState = 0;
                            Game.soundManager.requestSound(SoundManager.SPLIT_C_SOUND);
                        }

                        // Invalidates the cursor's cell and both neighbours before the cursor
                        // jumps back.
                        boardCache[cursorRow][cursorCol + 1] = 255;
                        boardCache[cursorRow][cursorCol] = 255;
                        boardCache[cursorRow][cursorCol - 1] = 255;
                        // The cursor returns to the anchor, and its cell is recomputed from the
                        // pixel position, so moveFromX 39 gives column 3.
                        pixelX = targetPixelX = moveFromX;
                        pixelY = targetPixelY = moveFromY;
                        cursorCol = targetPixelX / tileWidth;
                        cursorRow = targetPixelY / tileHeight;
                    }
                }
                else if (gameState == 2)
                {
                    // Erases player route markers -1 to -3 and returns to state 0.
                    for (int row = 0; row < boardRows; ++row)
                    {
                        for (int col = 0; col < boardCols; ++col)
                        {
                            if (board[row][col] < 0 && board[row][col] >= -3)
                            {
                                board[row][col] = 0;
                            }
                        }
                    }

                    gameState = 0;
                }
                else if (gameState == 3)
                {
                    this.commitMove(false);
                }
                else if (gameState == 4)
                {
                    // Moves to the next level; reaching index 50 opens the in-game menu instead.
                    ++levelIndex;

                    if (levelIndex >= 50)
                    {
                        this.game.showInGameMenu(null);
                    }
                    else
                    {
                        // Entering the second level drops the first level's hints, so it starts
                        // with exactly 3; undos keep adding up by 3 per level.
                        if (levelIndex == 1)
                        {
                            hintCount = 0;
                        }

                        hintCount += 3;
                        savedHintCount = hintCount;
                        undoCount += 3;
                        savedUndoCount = undoCount;
                        this.loadLevel(levelIndex);
                        gameState = 0;
                        // Saves after loading, so the record stores the new level as the resume
                        // point together with the current counts.
                        this.saveRecords(levelIndex);
                    }
                }
                else if (gameState == 5)
                {
                    // Game over restarts the same level with the counts it began with.
                    hintCount = savedHintCount;
                    undoCount = savedUndoCount;
                    this.loadLevel(levelIndex);
                    gameState = 0;
                }

                // Every fire press ends with a repaint request.
                canvas.repaint();
                break;

            default:
                break;
            }
        }
    }

    public void handleKeyRelease(int keyCode)
    {
        if (inputLocked == 0)
        {
            int action = canvas.getGameAction(keyCode);
            idleTicks = 0;
            switch (action)
            {
                case Canvas.UP:
                    upHeld = false;
                    break;
                case Canvas.LEFT:
                    leftHeld = false;
                    break;
                case Canvas.RIGHT:
                    rightHeld = false;
                    break;
                case Canvas.DOWN:
                    downHeld = false;
                    break;
                default:
                    break;
            }
        }
        else
        {
            // While input is locked, any release clears every direction, so no key stays held.
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
        }
    }

    // Returns the line sprite offset for a path cell, from the neighbours the path runs to, or -1
    public int computePipeShape(int col, int row, int startCol, int startRow, int endCol, int endRow)
    {
        // A neighbour counts as linked when it holds a path marker or is one of the two endpoints;
        // the cell right of (startCol, startRow) links to its left.
        int left = col > 0 && (board[row][col - 1] < 0 || row == startRow && col == startCol + 1 || row == endRow && col == endCol + 1) ? 1 : 0;
        int right = col < boardCols - 1 && (board[row][col + 1] < 0 || row == startRow && col == startCol - 1 || row == endRow && col == endCol - 1) ? 1 : 0;
        int up = row > 0 && (board[row - 1][col] < 0 || col == startCol && row == startRow + 1 || col == endCol && row == endRow + 1) ? 1 : 0;
        int down = row < boardRows - 1 && (board[row + 1][col] < 0 || col == startCol && row == startRow - 1 || col == endCol && row == endRow - 1) ? 1 : 0;
        int shape;

        // The result is an even column of the lines sheet, to which paint adds 0 or 1 by marker
        // value. Pairs are tested in this order, so a cell linked on three sides takes the first
        // match.
        if (left != 0 && right != 0)
        {
            shape = 2;
        }
        else if (left != 0 && up != 0)
        {
            shape = 8;
        }
        else if (left != 0 && down != 0)
        {
            shape = 4;
        }
        else if (up != 0 && down != 0)
        {
            shape = 0;
        }
        else if (up != 0 && right != 0)
        {
            shape = 10;
        }
        else if (right != 0 && down != 0)
        {
            shape = 6;
        }
        else
        {
            // A single link or none gives no line.
            shape = -1;
        }

        return shape;
    }

    private void markDirtyRect(int left, int top, int right, int bottom)
    {
        // Converts a pixel rectangle to cells with one cell of margin on each side: (30, 50) to
        // (37, 57) gives columns 1..4 and rows 1..3.
        int firstCol = left / tileWidth - 1;
        int lastCol = (right - boardOffsetX) / tileWidth + 1;
        int firstRow = top / tileHeight - 1;
        int lastRow = (bottom - boardOffsetY) / tileHeight + 1;

        if (firstCol < 0)
        {
            firstCol = 0;
        }

        if (lastCol >= boardCols)
        {
            lastCol = boardCols - 1;
        }

        if (firstRow < 0)
        {
            firstRow = 0;
        }

        if (lastRow >= boardRows)
        {
            lastRow = boardRows - 1;
        }

        for (int col = firstCol; col <= lastCol; ++col)
        {
            for (int row = firstRow; row <= lastRow; ++row)
            {
                boardCache[row][col] = 127;
            }
        }
    }

    protected void paintSplash(Graphics graphics, DirectGraphics directGraphics)
    {
        // Drop k (0..3) at phase p reads splashOffsets[6k + 2p] and [6k + 2p + 1]; frame p is the
        // 6-pixel column 6p pixels from the left of its sheet.
        int x = -4 + pixelX + splashOffsets[splashPhase * 2];
        int y = 12 + pixelY + splashOffsets[splashPhase * 2 + 1];
        graphics.setClip(x, y, 6, 6);
        Image sheet = this.splashImage;
        int srcX = x - splashPhase * 6;
        int srcY = y - 0;
        graphics.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);
        // The box grows to cover every drop's 7×7 area, so update can invalidate all of them on
        // the next frame.
        dirtyLeft = x;
        dirtyTop = y;
        dirtyRight = x + 7;
        dirtyBottom = y + 7;
        x = -4 + pixelX + splashOffsets[splashPhase * 2 + 6];
        y = 16 + pixelY + splashOffsets[splashPhase * 2 + 7];
        graphics.setClip(x, y, 6, 6);
        sheet = this.splash1Image;
        srcX = x - splashPhase * 6;
        // Places the sheet so its bottom 6 rows, measured by splashImage's height, fall inside the
        // clip.
        srcY = y - (this.splashImage.getHeight() - 0 - 6);
        graphics.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);

        if (x < dirtyLeft)
        {
            dirtyLeft = x;
        }

        if (y < dirtyTop)
        {
            dirtyTop = y;
        }

        if (x + 7 > dirtyRight)
        {
            dirtyRight = x + 7;
        }

        if (y + 7 > dirtyBottom)
        {
            dirtyBottom = y + 7;
        }

        x = -2 + pixelX + splashOffsets[splashPhase * 2 + 12];
        y = 12 + pixelY + splashOffsets[splashPhase * 2 + 13];
        graphics.setClip(x, y, 6, 6);
        sheet = this.splash2Image;
        // This sheet's frames count from its right edge: phase p shows the 6 pixels starting at
        // width - 6p - 6.
        srcX = x - (this.splashImage.getWidth() - splashPhase * 6 - 6);
        srcY = y - 0;
        graphics.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);

        if (x < dirtyLeft)
        {
            dirtyLeft = x;
        }

        if (y < dirtyTop)
        {
            dirtyTop = y;
        }

        if (x + 7 > dirtyRight)
        {
            dirtyRight = x + 7;
        }

        if (y + 7 > dirtyBottom)
        {
            dirtyBottom = y + 7;
        }

        x = -2 + pixelX + splashOffsets[splashPhase * 2 + 18];
        y = 16 + pixelY + splashOffsets[splashPhase * 2 + 19];
        graphics.setClip(x, y, 6, 6);
        sheet = this.splash3Image;
        srcX = x - splashPhase * 6;
        srcY = y - (this.splashImage.getHeight() - 0 - 6);
        graphics.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);

        if (x < dirtyLeft)
        {
            dirtyLeft = x;
        }

        if (y < dirtyTop)
        {
            dirtyTop = y;
        }

        if (x + 7 > dirtyRight)
        {
            dirtyRight = x + 7;
        }

        if (y + 7 > dirtyBottom)
        {
            dirtyBottom = y + 7;
        }

        // Invalidates the cells under this frame's drops so they are repainted on the next frame,
        // which erases them.
        this.markDirtyRect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
        graphics.setClip(0, 0, 176, 208);
    }

    public void paint(Graphics graphics)
    {
        painting = true;

        try
        {
            boolean redrawEverything;

            // Incremental drawing is used only when this screen is current and Game.running is
            // false. The flag is cleared just below, so each time it is set one full redraw
            // follows.
            if (this == this.game.getCurrentScreen())
            {
                if (!Game.running)
                {
                    redrawEverything = false;
                }
                else
                {
                    redrawEverything = true;
                }
            }
            else
            {
                redrawEverything = true;
            }

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            Game.running = false;
            // Only cells whose value differs from the cached one are redrawn
            for (int row = 0; row < boardRows; ++row)
            {
                for (int col = 0; col < boardCols; ++col)
                {
                    int cell;

                    // While a finished hint shows, its two endpoints blink. They draw as empty
                    // when pathTimer / 10 is even: 2..9 hidden, 10..19 shown.
                    if ((col == hintSrcCol && row == hintSrcRow || col == hintDstCol && row == hintDstRow) && pathTimer > 1 && (pathTimer / 10 & 1) == 0)
                    {
                        cell = 0;
                    }
                    else
                    {
                        cell = board[row][col];
                    }

                    // Border rows 0 and boardRows - 1 are redrawn on every frame regardless of the
                    // cache.
                    if (cell != boardCache[row][col] || redrawEverything || row <= 0 || row >= boardRows - 1 || col == boardRows - 1 && redrawAll)
                    {
                        boardCache[row][col] = cell;

                        if (cell > 0)
                        {
                            // A block of value v uses tileImages[v - 1].
                            graphics.drawImage(this.tileImages[cell - 1], boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (cell == 0 || cell == -1 || cell == -4)
                        {
                            graphics.drawImage(this.tileImages[35], boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        else if ((cell == -2 || cell == -3) && gameState == 3)
                        {
                            graphics.drawImage(this.tileImages[35], boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                            int shape = this.computePipeShape(col, row, selCol, selRow, otherCol, otherRow);

                            if (shape >= 0)
                            {
                                shape += board[row][col] + 3;
                                graphics.setClip(boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, tileWidth, tileHeight);
                                // The sheet is shifted left by shape cells and clipped to this
                                // cell, so column shape of linesImage lands here.
                                graphics.drawImage(this.linesImage, boardOffsetX + (col - shape) * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 208);
                            }
                        }
                        else if ((cell == -5 || cell == -6) && pathTimer > 0)
                        {
                            graphics.drawImage(this.tileImages[35], boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);

                            int shape = this.computePipeShape(col, row, hintSrcCol, hintSrcRow, hintDstCol, hintDstRow);

                            if (shape >= 0)
                            {
                                // Hint trail cells use yLinesImage the same way: -5 adds 1 and -6
                                // adds 0.
                                shape += board[row][col] + 6;
                                graphics.setClip(boardOffsetX + col * tileWidth, boardOffsetY + row * tileHeight, tileWidth, tileHeight);
                                graphics.drawImage(this.yLinesImage, boardOffsetX + (col - shape) * tileWidth, boardOffsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 208);
                            }
                        }
                    }
                }
            }

            int edge;

            // Adjacent pairs have no path cells, so a short connector is drawn between them
            if (gameState == 3 && Math.abs(selCol - otherCol) + Math.abs(selRow - otherRow) == 1)
            {
                // Marking both cells 255 makes the next frame redraw them, which erases the
                // connector once it is no longer drawn.
                boardCache[otherRow][otherCol] = 255;
                boardCache[selRow][selCol] = 255;

                if (selCol == otherCol)
                {
                    edge = Math.min(selRow, otherRow);
                    // The clip starts half a cell into the upper cell, so the connector straddles
                    // the shared edge; the sheet's column 0, the up-down offset from
                    // computePipeShape, is shown.
                    graphics.setClip(boardOffsetX + selCol * tileWidth, boardOffsetY + edge * tileHeight + tileHeight / 2, tileWidth, tileHeight);
                    graphics.drawImage(this.linesImage, boardOffsetX + selCol * tileWidth, boardOffsetY + edge * tileHeight + tileHeight / 2, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    edge = Math.min(selCol, otherCol);
                    graphics.setClip(boardOffsetX + edge * tileWidth + tileWidth / 2, boardOffsetY + selRow * tileHeight, tileWidth, tileHeight);
                    // The sheet is drawn two cells to the left of the clip, so its column 2, the
                    // left-right offset, straddles the shared edge.
                    graphics.drawImage(this.linesImage, boardOffsetX + (edge - 2) * tileWidth + tileWidth / 2, boardOffsetY + selRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, 176, 208);
            }

            // Same connector for an adjacent hinted pair, drawn from yLinesImage.
            if (pathTimer > 0 && Math.abs(hintSrcCol - hintDstCol) + Math.abs(hintSrcRow - hintDstRow) == 1)
            {
                boardCache[hintDstRow][hintDstCol] = 255;
                boardCache[hintSrcRow][hintSrcCol] = 255;

                if (hintSrcCol == hintDstCol)
                {
                    edge = Math.min(hintSrcRow, hintDstRow);
                    graphics.setClip(boardOffsetX + hintSrcCol * tileWidth, boardOffsetY + edge * tileHeight + tileHeight / 2, tileWidth, tileHeight);
                    graphics.drawImage(this.yLinesImage, boardOffsetX + hintSrcCol * tileWidth, boardOffsetY + edge * tileHeight + tileHeight / 2, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    edge = Math.min(hintSrcCol, hintDstCol);
                    graphics.setClip(boardOffsetX + edge * tileWidth + tileWidth / 2, boardOffsetY + hintSrcRow * tileHeight, tileWidth, tileHeight);
                    graphics.drawImage(this.yLinesImage, boardOffsetX + (edge - 2) * tileWidth + tileWidth / 2, boardOffsetY + hintSrcRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, 176, 208);
            }

            // The strips just above and below the board, at y = -12 and y = 186, are refilled with
            // the empty tile on every frame.
            for (edge = 0; edge < boardCols; ++edge)
            {
                graphics.drawImage(this.tileImages[35], boardOffsetX + edge * tileWidth, boardOffsetY + boardRows * tileHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.tileImages[35], boardOffsetX + edge * tileWidth, boardOffsetY - tileHeight, Graphics.TOP | Graphics.LEFT);
            }

            // Once the board is cleared the cursor and splash are hidden and the hand is drawn
            // instead.
            if (gameState != 4)
            {
                this.drawCursor(graphics, directGraphics);

                if (splashPhase != -1)
                {
                    this.paintSplash(graphics, directGraphics);
                }
            }
            else
            {
                this.drawHand(graphics);
            }

            for (Effect particle = this.spriteHead; particle != null; particle = particle.next)
            {
                particle.draw(graphics, directGraphics);
            }

            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.setColor(255, 255, 255);

            // Shows only while this screen is current. At its starting value (60 alone, 120 with a
            // sub line) the message is drawn once and the timer lowered by 1, which lets update
            // start counting. After that the sub line shows when messageTimer / 30 is even: 89
            // shows the sub line, 119 the main one.
            if (message != null && this == this.game.getCurrentScreen())
            {
                if ((messageTimer != messageDuration || subMessage != null) && (messageTimer != 120 || subMessage == null))
                {
                    String text;

                    if (subMessage != null && (messageTimer / 30 & 1) == 0)
                    {
                        text = subMessage;
                    }
                    else
                    {
                        text = message;
                    }

                    graphics.drawString(text, 88, 174, Graphics.TOP | Graphics.HCENTER);
                    redrawAll = true;
                }
                else
                {
                    graphics.drawString(message, 88, 174, Graphics.TOP | Graphics.HCENTER);
                    --messageTimer;
                }
            }

            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            if (this == this.game.getCurrentScreen())
            {
                graphics.setClip(0, 0, 176, 208);

                // Soft key label: Menu during play, Continue after a cleared level except the
                // last, and Restart on game over.
                if (gameState < 4)
                {
                    graphics.drawString(Strings.MENU, 1, 196, Graphics.TOP | Graphics.LEFT);
                }
                else if (gameState == 4)
                {
                    if (levelIndex < 49)
                    {
                        graphics.drawString(Strings.CONTINUE, 1, 196, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    graphics.drawString(Strings.RESTART, 1, 196, Graphics.TOP | Graphics.LEFT);
                }
            }

            redrawAll = false;
            String levelText = Integer.toString(levelIndex + 1);
            graphics.drawString(Strings.LEVEL_COLON + levelText, 2, 3, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
            // The clock shows minutes and zero-padded seconds: 125000 ms gives "2:05".
            long totalSeconds = elapsedMillis / 1000L;
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            String timeText = Long.toString(minutes);

            if (seconds < 10L)
            {
                timeText = timeText + ":0";
            }
            else
            {
                timeText = timeText + ":";
            }

            timeText = timeText + Long.toString(seconds);
            graphics.drawString(timeText, 175, 3, Graphics.TOP | Graphics.RIGHT);

            // Outlined text: four dark copies around a white one
            if (gameState == 5)
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(Strings.GAME_OVER, 87, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.LEVEL_CANNOT, 87, 101, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.BE_COMPLETED, 87, 117, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.GAME_OVER, 87, 87, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.LEVEL_CANNOT, 87, 103, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.BE_COMPLETED, 87, 119, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.GAME_OVER, 89, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.LEVEL_CANNOT, 89, 101, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.BE_COMPLETED, 89, 117, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.GAME_OVER, 89, 87, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.LEVEL_CANNOT, 89, 103, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.BE_COMPLETED, 89, 119, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString(Strings.GAME_OVER, 88, 86, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.LEVEL_CANNOT, 88, 102, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(Strings.BE_COMPLETED, 88, 118, Graphics.TOP | Graphics.HCENTER);
            }
            else if (gameState == 4)
            {
                // Past the last level, the all-levels text replaces the single-level one.
                if (levelIndex >= 49)
                {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(Strings.CONGRATULATIONS, 87, 85, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.ALL_LEVELS, 87, 101, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED_ALT, 87, 117, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.CONGRATULATIONS, 87, 87, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.ALL_LEVELS, 87, 103, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED_ALT, 87, 119, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.CONGRATULATIONS, 89, 85, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.ALL_LEVELS, 89, 101, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED_ALT, 89, 117, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.CONGRATULATIONS, 89, 87, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.ALL_LEVELS, 89, 103, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED_ALT, 89, 119, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(Strings.CONGRATULATIONS, 88, 86, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.ALL_LEVELS, 88, 102, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED_ALT, 88, 118, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(Strings.LEVEL_WORD, 87, 93, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED, 87, 109, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.LEVEL_WORD, 87, 95, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED, 87, 112, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.LEVEL_WORD, 89, 93, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED, 89, 109, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.LEVEL_WORD, 89, 95, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED, 89, 111, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(Strings.LEVEL_WORD, 88, 94, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Strings.COMPLETED, 88, 110, Graphics.TOP | Graphics.HCENTER);
                }
            }

            graphics.setClip(0, 0, 176, 208);
        }
        catch (Exception e)
        {
            ;
        }

        painting = false;
    }

    public boolean selectLevel(int level)
    {
        // Only levels up to highestLevel are accepted; -1 means resume at startLevel from the
        // record store.
        if (level >= -1 && level <= highestLevel && level < 50)
        {
            if (level == -1)
            {
                level = startLevel;
            }

            // The resume point is used only once.
            startLevel = -1;
            // Starting counts come from the per-level best values.
            hintCount = bestHints[level];
            undoCount = bestUndos[level];
            savedHintCount = hintCount;
            savedUndoCount = undoCount;
            this.loadLevel(level);
            gameState = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean restoreLevel()
    {
        // Restarts the current level with the counts saved when it began, and reports success
        // every time.
        hintCount = savedHintCount;
        undoCount = savedUndoCount;
        this.loadLevel(levelIndex);
        gameState = 0;
        return true;
    }

    public boolean undoMove()
    {
        // Needs both a removal to undo and an undo left; otherwise nothing changes, though true is
        // still returned.
        if (undoDepth > 0 && undoCount > 0)
        {
            --undoCount;

            // Any hint is dropped. A pair still waiting for removal is first removed and recorded
            // by commitMove, so that pair is the one undone.
            pathTimer = 0;
            commitMove(true);

            --undoDepth;
            char fromCol = undoStack[undoDepth * 5 + 0];
            char toCol = undoStack[undoDepth * 5 + 1];
            char fromRow = undoStack[undoDepth * 5 + 2];
            char toRow = undoStack[undoDepth * 5 + 3];
            // Both cells get the saved block value back, and the block count rises by 2.
            board[fromRow][fromCol] = board[toRow][toCol] = undoStack[undoDepth * 5 + 4];
            remainingPairs += 2;
        }

        return true;
    }

    public void showHint()
    {
        // Settles any pending pair or failed route first, so the search sees the real board.
        commitMove(false);

        if (gameState < 4 && hintCount != 0)
        {
            --hintCount;
            nodeCount = 0;
            // Searches up to 15 pairs deep, but no deeper than the pairs left: 10 blocks left
            // gives maxDepth 5.
            maxDepth = 15;

            if (maxDepth * 2 > remainingPairs)
            {
                maxDepth = remainingPairs / 2;
            }

            hintSrcCol = 0;
            hintDstCol = 0;
            hintSrcRow = 0;
            hintDstRow = 0;
            searchStartTime = System.currentTimeMillis();
            int found = this.searchPairs(0);

            // A search that ended before the 5-second limit yet neither reached maxDepth nor
            // cleared the board shows the cannot-complete message.
            if (found < maxDepth && found * 2 < remainingPairs && System.currentTimeMillis() < searchStartTime + 5000L)
            {
                message = Strings.CANT_COMPLETE;
                subMessage = Strings.USE_UNDO;
                messageTimer = 120;
            }

            if (found != 0)
            {
                // maxDepth 0 stops later searches until one is set up again.
                maxDepth = 0;

                // The hinted pair's route is marked as -1 and then renamed to -4, and pathTimer 1
                // starts its trail; adjacent pairs mark nothing.
                if (this.canConnect(hintSrcCol, hintSrcRow, hintDstCol, hintDstRow, true))
                {
                    pathTimer = 1;

                    for (int row = 0; row < boardRows; ++row)
                    {
                        for (int col = 0; col < boardCols; ++col)
                        {
                            if (board[row][col] == -1)
                            {
                                board[row][col] = -4;
                            }
                        }
                    }
                }

                // The hint trail starts from the hint's first cell.
                lastPathCol = hintSrcCol;
                lastPathRow = hintSrcRow;
            }
        }
    }

    private void loadRecords()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("rockblockk", false);
            // Record 1 layout: byte 0 is the highest level, byte 1 the resume level, bytes 2..51
            // the hints and bytes 52..101 the undos for each level.
            byte[] record = store.getRecord(1);
            highestLevel = record[0];
            startLevel = record[1];

            for (int level = 0; level < 50; ++level)
            {
                bestHints[level] = record[2 + level];
                bestUndos[level] = record[52 + level];
            }

            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // With no store yet, nothing beyond level 0 is unlocked and there is no resume point.
            highestLevel = 0;
            startLevel = -1;
        }
        catch (Exception e)
        {
            // Any other failure, such as a short record, drops only the resume point; values
            // already read are kept.
            startLevel = -1;
        }
    }

    private void saveRecords(int level)
    {
        // highestLevel only grows.
        if (level > highestLevel)
        {
            highestLevel = level;
        }

        RecordStore store = null;

        try
        {
            // The store is deleted and recreated so it holds a single record; the first record
            // added to a new store gets id 1, which is the id loadRecords reads.
            RecordStore.deleteRecordStore("rockblockk");
        }
        catch (RecordStoreException e)
        {
            ;
        }

        try
        {
            byte[] record = new byte[102];
            record[0] = (byte)highestLevel;
            record[1] = (byte)level;

            // Best counts only rise, and level index 1 is never updated.
            if (hintCount > bestHints[level] && level != 1)
            {
                bestHints[level] = (byte)hintCount;
            }

            if (undoCount > bestUndos[level] && level != 1)
            {
                bestUndos[level] = (byte)undoCount;
            }

            for (int index = 0; index < 50; ++index)
            {
                record[2 + index] = bestHints[index];
                record[52 + index] = bestUndos[index];
            }

            store = RecordStore.openRecordStore("rockblockk", true);
            store.addRecord(record, 0, 102);
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            ;
        }
    }

    public void saveProgress()
    {
        // Writes 49 as the resume level and, if higher, as the highest level, which lets
        // selectLevel accept every level.
        this.saveRecords(49);
    }

    // Advances the animated path by one cell per call
    void advanceHintTrail()
    {
        // With pathTimer 0 the player's route is animated: the -2 head becomes -3, and the head
        // steps to a neighbouring -1 cell, checking left, right, up, then down.
        if (pathTimer == 0)
        {
            // The first call starts on the selected block itself, which holds a positive value and
            // is left as it is.
            if (lastPathCol >= 0 && lastPathRow >= 0)
            {
                if (board[lastPathRow][lastPathCol] == -2)
                {
                    board[lastPathRow][lastPathCol] = -3;
                }

                if (lastPathCol > 0 && board[lastPathRow][lastPathCol - 1] == -1)
                {
                    --lastPathCol;
                }
                else if (lastPathCol < boardCols - 1 && board[lastPathRow][lastPathCol + 1] == -1)
                {
                    ++lastPathCol;
                }
                else if (lastPathRow > 0 && board[lastPathRow - 1][lastPathCol] == -1)
                {
                    --lastPathRow;
                }
                else if (lastPathRow < boardRows - 1 && board[lastPathRow + 1][lastPathCol] == -1)
                {
                    ++lastPathRow;
                }
                else
                {
                    // No -1 neighbour means the route is fully drawn, and the trail stops.
                    lastPathRow = lastPathCol = -1;
                    return;
                }

                board[lastPathRow][lastPathCol] = -2;
            }
        }
        else if (pathTimer == 1 && lastPathCol >= 0 && lastPathRow >= 0)
        {
            // pathTimer 1 animates the hint route the same way, using -5, -6 and -4; when it ends,
            // pathTimer 2 starts the blink in paint and the countdown in update.
            if (board[lastPathRow][lastPathCol] == -5)
            {
                board[lastPathRow][lastPathCol] = -6;
            }

            if (lastPathCol > 0 && board[lastPathRow][lastPathCol - 1] == -4)
            {
                --lastPathCol;
            }
            else if (lastPathCol < boardCols - 1 && board[lastPathRow][lastPathCol + 1] == -4)
            {
                ++lastPathCol;
            }
            else if (lastPathRow > 0 && board[lastPathRow - 1][lastPathCol] == -4)
            {
                --lastPathRow;
            }
            else if (lastPathRow < boardRows - 1 && board[lastPathRow + 1][lastPathCol] == -4)
            {
                ++lastPathRow;
            }
            else
            {
                // Adjacent hinted pairs have no -4 cells, so the blink starts on the first call.
                lastPathRow = lastPathCol = -1;
                pathTimer = 2;
                return;
            }

            board[lastPathRow][lastPathCol] = -5;
        }
    }

    public void update()
    {
        // A finished hint counts up once per update and is cleared at 100, about 98 updates after
        // its trail ends.
        if (pathTimer >= 2)
        {
            ++pathTimer;

            if (pathTimer >= 100)
            {
                clearTempPath();
            }
        }

        // Re-invalidates the last frame's splash area so the drops drawn there get painted over.
        if (dirtyLeft != -1)
        {
            markDirtyRect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
        }

        if (splashPhase != -1)
        {
            ++splashFrame;

            // Each splash phase lasts three updates; after phase 2 the splash ends and its area is
            // no longer tracked.
            if (splashFrame % 3 == 0)
            {
                if (splashPhase < 2)
                {
                    ++splashPhase;
                }
                else
                {
                    splashPhase = -1;
                    dirtyLeft = -1;
                }
            }
        }

        if (messageTimer > 0)
        {
            // The countdown starts only after paint has lowered the timer below its starting
            // value.
            if (messageTimer < messageDuration || messageTimer < 120 && subMessage != null)
            {
                --messageTimer;

                if (messageTimer == 0)
                {
                    for (int col = 0; col < boardCols; ++col)
                    {
                        boardCache[boardRows - 2][col] = 127;
                        boardCache[boardRows - 1][col] = 127;
                    }

                    redrawAll = true;
                    message = null;
                }

                // Whenever the tens digit of the timer changes (50 to 49, say), the bottom rows
                // are redrawn so the alternating text refreshes.
                if (messageTimer / 10 != (messageTimer + 1) / 10)
                {
                    for (int col = 0; col < boardCols; ++col)
                    {
                        boardCache[boardRows - 2][col] = 127;
                        boardCache[boardRows - 1][col] = 127;
                    }

                    redrawAll = true;
                }
            }
        }

        // elapsedMillis grows by the clock's last step only when lastFrameTime equals
        // FrameClock.previousTick, meaning the previous call recorded that tick; states 4 and 5
        // stop the clock.
        if (lastFrameTime == FrameClock.previousTick && gameState < 4)
        {
            elapsedMillis += FrameClock.currentTick - FrameClock.previousTick;
        }

        lastFrameTime = FrameClock.currentTick;
        this.tick();

        if (!painting)
        {
            this.advanceHintTrail();
        }

        // Each Effect in the list is advanced once per update.
        for (Effect particle = this.spriteHead; particle != null; particle = particle.next)
        {
            particle.expand();
        }

        this.canvas.repaint();
    }
}
