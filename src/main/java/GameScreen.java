/*
 * Runs a tile-turning match game on a MIDP GameCanvas. A thread created in the constructor
 * executes run(), and each pass of its loop does the same steps in order: it advances smoothed
 * timing, drains the key queue that keyPressed and keyReleased fill on the event thread, updates
 * either the data-driven menus or the game, and then asks the canvas to paint and waits until it
 * has. Almost all state sits in static fields shared by that thread and the platform callbacks;
 * only the key queue is guarded, by the class lock. Resources come from packed files: an index
 * table read first drives the loading of strings, palette-indexed images rebuilt into PNG bytes,
 * and sound banks, while options, a saved game and high scores persist in record stores. The game
 * keeps an 8 by 8 board of cells, a pool of item sprites and fixed-size particle and popup arrays,
 * and setGamePhase moves it between fall-in, play, game over and level won.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Besides the constructors, only paint, the key callbacks, showNotify, hideNotify, requestPaint
 * and run are instance members; everything else is static, so the single canvas (instance) works
 * on class-wide state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Cells are indexed row * BOARD_SIZE + col. Several loops hard-code 64 cells, row or column 7
     * and the 40-sprite pool, so they all assume a board of 8.
     */
    private static final int BOARD_SIZE = 8;

    /**
     * Much of the drawing code uses 120 (half this width) and a height of 320 as literals instead
     * of this constant.
     */
    public static final int SCREEN_WIDTH = 240;
    /**
     * Used only by layoutScreen: the collection slots are spaced (45 >> 2) + 19 = 30 px apart, and
     * the bar width is 240 - 90 = 150 px.
     */
    private static final int BLOCK_SIZE = 45;

    // PNG creation variables
    public static int[] crcTable;
    /**
     * Running CRC-32 of the chunk being written. writeChunk starts it at -1 and appends its
     * complement.
     */
    public static int crc;
    /**
     * Next write index in pngBuffer while a PNG is being assembled; pngSize keeps the final length
     * for createImageFromBytes.
     */
    public static int pngWritePos;
    public static int pngSize;
    /**
     * Four-byte chunk type names. Their bytes go into the output and also into the CRC.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    /**
     * One array of RGB565 colors per palette, loaded from resource p. Entry 0 of each array is
     * never read from the file and stays 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Holds one chunk body at a time. The largest is an IDAT stored block: 5 header bytes plus at
     * most 4087 data bytes, 4092 bytes in all.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * Shared by decodeImage and buildPng: the raw pixels are read into its tail and the PNG is
     * written from index 0.
     */
    public static byte[] pngBuffer = new byte[16874];
    public static int imagePalette;
    /**
     * When set, buildPng writes the PNG with width and height exchanged; decodeImage always clears
     * it before building.
     */
    public static boolean swapDimensions;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Decoded images by global index. Index 289 is the board background that layoutScreen
     * pre-renders.
     */
    public static Image[] images = new Image[290];

    // Sound related variables
    private static boolean[] soundBankLoaded;
    /**
     * Sound number of the music the player holds, or -1. stopMusic only acts while it is set.
     */
    private static int currentMusic;
    /**
     * Encoded music files by slot (indexTable[40 + sound]), kept so a Player can be created from
     * them later.
     */
    private static byte[][] musicData;
    // Player events are ignored
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(final Player player, final String s, final Object o) {
        }
    };
    /**
     * At most one Player exists at a time: playMusic closes the previous one through stopMusic
     * before creating the next.
     */
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Sample sounds by slot, used for sound type 2.
     */
    private static Sound[] sounds;
    /**
     * Sound number (not slot) of the sample started last, or -1.
     */
    private static int currentSound;
    /**
     * Guards initSound. stopSound and stopMusic do nothing before the first sound bank load has
     * run.
     */
    private static boolean soundInitialized = false;

    /**
     * Proportional bold fonts in small (8), medium (0) and large (16) sizes, chosen by font ids 0,
     * 1 and 2 in getFont. Id 16 selects the plain small system font.
     */
    public static Font fontSmall = Font.getFont(64, 1, 8);
    public static Font fontMedium = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static Font fontSystem = Font.getFont(0, 0, 8);
    /**
     * Color of the shadow and outline that drawText adds; the text itself uses whatever Graphics
     * color the caller set.
     */
    public static int textColor;
    /**
     * setFontOn skips setFont when the Graphics, the frame and the font id all match. paint resets
     * this to -1 for each new Graphics.
     */
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Last clip rectangle given to setClipRect; applyClip applies it to the current graphics
     * target.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = SCREEN_WIDTH;
    public static int clipHeight = 320;
    /**
     * Counts calls to updateTiming. It is also part of the font cache key.
     */
    public static int frameCounter;
    /**
     * Smoothed milliseconds since startTime that follows tickTime with some lag; frameDelta is its
     * change in one frame.
     */
    public static int currentTime;
    /**
     * Game clock that only runs while inGame is set and paused is not. Particles, explosions and
     * messages time against it.
     */
    public static int accumulatedTime;
    public static int frameDelta;
    /**
     * Toggles every 300 ms of currentTime. Menu keys force it true so that a new selection shows
     * at once.
     */
    public static boolean blinkPhase;
    public static int lastBlinkTime;
    public static boolean paused;
    /**
     * Raw milliseconds since startTime, taken at the last updateTiming.
     */
    public static int tickTime;
    public static int previousFrameTime;
    public static int frameTimeCount;
    public static int averageFrameTime;
    public static int startTime;
    /**
     * tickTime of the last four frames, oldest first.
     */
    public static int[] frameTimes = new int[4];
    /**
     * Seven option bytes kept in record ropt. Index 0 is sound on, 1 vibration, 2 lights, 3 the
     * volume (0 to 64), 5 the unlocked levels and 6 the saved-game flag.
     */
    public static byte[] saveData;
    /**
     * Format of each of the eight sounds: 1, 4, 9 and 15 are music (MIDI, AMR, MPEG, AAC players),
     * 2 a sample, and 0 none.
     */
    public static byte[] soundTypes;
    /**
     * 190 shorts from resource i. Key lists start at 0, string group markers at 27, image group
     * bounds at 32, sound bank tables at 36 to 47, menu records at 48, menu bases at 100, and item
     * records of four shorts at 110.
     */
    public static short[] indexTable;
    /**
     * 20 ints from resource i: [0] is the start of the strings in l, [4 + sound] the offset of a
     * sound in s, and [12 + sound] its length.
     */
    public static int[] resourceOffsets;
    /**
     * Set once options, tables, the first sound bank and the strings are in. onLoadProgress only
     * paints after that.
     */
    public static boolean initialized;
    public static boolean started;
    /**
     * Volume read from the options. saveData[3] is zeroed at load and gets this value back when
     * item 9 runs.
     */
    public static byte defaultVolume;
    /**
     * Requests the small loading box in drawFrame. drawArrows, drawSideMarkers and drawSoftKeys
     * draw nothing while it is set.
     */
    public static boolean showLoading;
    public static int loadingDots;
    /**
     * The one open resource stream. openResource closes any previous one, so a read must finish
     * before the next open.
     */
    public static DataInputStream resourceStream;
    public static boolean lightsEnabled = true;
    public static long lastLightRefresh = 0L;
    /**
     * All 68 localized strings, filled in one pass by loadStrings.
     */
    public static String[] strings = new String[68];
    /**
     * Key events queued by the event thread as code + 50, with keyQueuePressed telling a press
     * from a release; processKeys drains them on the game thread.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code: codes -50 to 59 map to 0 to 109.
     */
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    /**
     * Set by each key callback. After requesting a paint, run keeps yielding until one pass sees
     * no new event.
     */
    public static boolean keyEventPending;
    /**
     * Target of all drawing helpers: screenGraphics during paint, or an image's Graphics between
     * selectImageGraphics and selectMainGraphics.
     */
    public static Graphics graphics;
    public static Graphics screenGraphics;
    /**
     * paint draws only when this is set, so a repaint the system asks for on its own draws
     * nothing.
     */
    public static boolean paintRequested = false;
    /**
     * False from requestPaint until paint finishes; the game thread yields until it is true.
     */
    public static boolean paintDone;
    public static ByteArrayOutputStream outBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream inBuffer;
    public static DataInputStream recordReader;
    /**
     * True from startGame until the game ends. While it is set, the menu opens the in-game menu
     * instead of the main one.
     */
    public static boolean gameStarted;
    /**
     * Chooses whether processKeys, the loop and drawFrame use game handling or menu handling.
     */
    public static boolean inGame;
    /**
     * Makes drawFrame draw the loading box or the loading screen during paintNow.
     */
    public static boolean loadingPaint;
    /**
     * Set while the canvas is hidden; the loop then sleeps 100 ms per check instead of updating.
     */
    public static boolean suspended;
    public static boolean repaintNeeded;
    public static boolean fullRedraw;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Wall-clock time of the last key press. The loop sleeps in the menus once it is more than 10
     * s old.
     */
    public static int lastKeyTime;
    /**
     * keyPressed notifies this lock to wake the loop from its idle wait.
     */
    public static Object keyLock = new Object();
    /**
     * Set by renderCurrentScreen when it draws a menu list, and cleared at the start of each loop
     * pass.
     */
    public static boolean idle;
    /**
     * When set, updateMenu returns false and the loop switches into the game.
     */
    public static boolean leaveMenu;
    /**
     * True on the title screen until a key from the list at offset 7 of indexTable leaves it.
     */
    public static boolean splashActive;
    /**
     * A confirmation dialog is shown. Menu keys go to it, and its text is paged with pageIndex.
     */
    public static boolean dialogOpen;
    public static boolean splashPrepared;
    public static boolean menuPrepared;
    /**
     * Item whose confirmation dialog is open; runCommand(15) runs it once confirmed.
     */
    public static int pendingAction;
    public static String dialogText;
    /**
     * Open menus, the deepest at menuDepth (-1 when none is open). menuSelectionStack keeps each
     * level's selection for closeMenu. The stack holds five levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    /**
     * Item numbers of the rows shown by a list menu, up to 8.
     */
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    /**
     * 0 for a list, 1 for scrolling text, 2 for the level select.
     */
    public static int menuType;
    public static int menuTitle;
    /**
     * First visible row. updateMenu keeps the selection inside [menuScroll, menuScroll +
     * visibleItems).
     */
    public static int menuScroll;
    public static int pendingMenu;
    public static int resumeMenu;
    /**
     * First visible line of a scrolled text, from 0 to maxScrollLine.
     */
    public static int textScroll;
    /**
     * Number of rows that fit in 235 px; set in enterMenu.
     */
    public static int visibleItems;
    public static int pageIndex;
    /**
     * Category whose high scores are held in highScores, or -1. saveRecords refuses to write while
     * it is negative.
     */
    public static int recordCategory;
    /**
     * 50 ints as five columns of ten rows: score, rank, level, time in seconds, entry id.
     */
    public static int[] highScores;
    /**
     * 20 strings as two columns of ten: name, then extra text.
     */
    public static String[] highScoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    /**
     * lineCount - linesPerPage. It is negative when the text fits, which blocks scrolling down.
     */
    public static int maxScrollLine;
    /**
     * Per laid-out line: the anchor (17 center, 20 left, 24 right), or -65535 for a label whose
     * right-aligned value sits in lineValues.
     */
    public static int[] lineFlags = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] lineValues = new String[100];
    public static boolean layoutReady;
    /**
     * Box of the last layoutTextBox call, padding included.
     */
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static int textX;
    public static int textY;
    /**
     * Widest laid-out line in pixels. Only layoutTextBox resets it.
     */
    public static int maxWidth;
    public static int layoutFont;
    public static int boxFirstLine;
    public static int layoutWidth;
    /**
     * Arguments of the last layoutText with remember set. run lays them out again when play
     * resumes, because menu layouts reuse the line buffers.
     */
    public static int savedTextFont;
    public static int savedTextWidth;
    public static int savedTextHeight;
    public static String savedText;
    public static String defaultText;
    public static int numberHotel;
    public static boolean overlayActive;
    public static int numberIndia;
    public static int numberJuliett;
    public static int numberKilo;
    public static int numberLima;
    public static byte[] bytesAlpha;
    public static byte[] bytesBravo;
    public static boolean defaultTextReady;
    public static boolean flagVictor;
    public static int animFrame;
    public static int numberNovember;
    public static int numberOscar;
    public static byte byteValueAlpha;
    public static boolean boardReady;
    public static int numberPapa;
    public static int numberQuebec;
    public static boolean cascadeActive;
    public static int lineSpacing;
    public static String textDelta;
    public static boolean flagYankee;
    /**
     * Created on first use by nextRandom.
     */
    public static Random random;
    // 40 records of 14 ints: type, offset y, offset x, speed, base x, base y, x, y,
    // frame, expiry time, loop frame, last frame, frame interval, next frame time
    public static int[] particles;
    public static int numberSierra;
    // 12 records of 4 ints: x, y, value, expiry time
    public static int[] scorePopups;
    /**
     * Next popup record to overwrite. Popups are used round robin, so a thirteenth replaces the
     * oldest.
     */
    public static int nextPopup;
    /**
     * False when layoutScreen found no room for the panel; every panel method then returns at
     * once.
     */
    public static boolean panelVisible;
    /**
     * Message on the panel, or null when the panel is free for the next one.
     */
    public static String panelText;
    /**
     * String index of the message to show next (52 to 59), or -1.
     */
    public static int nextMessage;
    /**
     * -1 enters from below and leaves upward, 1 enters from above and leaves downward, 0 starts at
     * rest, and 3 scrolls across.
     */
    public static int panelScrollMode;
    /**
     * gameTime at which the current movement stage ends.
     */
    public static int panelDeadline;
    public static int panelTextX;
    public static int panelTextY;
    /**
     * Y where the text rests, centered in the panel.
     */
    public static int panelTextRestY;
    public static int panelTop;
    public static int panelHeight;
    public static int panelWidth;
    /**
     * comboCount captured when message 54 is queued; the message shows it plus one.
     */
    public static int messageCombo;
    /**
     * Pixels per ms in 16.16 fixed point.
     */
    public static int panelScrollSpeed;
    public static int panelBorder;
    /**
     * 120 ints from b0. The weight of kind k on level row r is at k * 20 + r, for rows 0 to 19.
     */
    public static int[] spawnWeights;
    /**
     * Added to the level to pick a color. The doubled 0 and 1 make those offsets twice as likely
     * as +2.
     */
    public static int[] colorOffsets;
    /**
     * First sprite of each of the eight orientation and link states (flags & 7); the tile color is
     * added to it.
     */
    public static int[] numberFrames;
    /**
     * First of the eight animation frames of a kind-5 tile, for each orientation and link state.
     */
    public static int[] wildFrameBases;
    /**
     * The 64 board cells in row-major order.
     */
    public static Cell[] cells;
    /**
     * Pool of 40 item sprites that ride on tiles of kinds 1, 2 and 3. flags 0 means free, 1 on a
     * tile, 2 flying, 3 arrived.
     */
    public static Cell[] effectSprites;
    /**
     * Shown height of the progress gauge in pixels, easing toward 188 * matchCount / clickCount.
     */
    public static int barDisplay;
    public static int gaugeX;
    public static int gaugeY;
    public static int bestScore;
    public static int displayedScore;
    public static int collectedSlots;
    public static boolean[] slotFilled;
    public static int[] slotX;
    public static int[] slotY;
    public static int levelNumberX;
    public static int levelNumberY;
    /**
     * -1 when idle. After all six slots fill, it counts up every 200 ms and drawSlots animates by
     * it until 9.
     */
    public static int bonusStage;
    public static int bonusDeadline;
    /**
     * Runs needed to finish the level: 16 + 3 * level.
     */
    public static int clickCount;
    /**
     * Runs scored on this level.
     */
    public static int matchCount;
    /**
     * Chained scans that found runs since the last turn; it multiplies the score.
     */
    public static int comboCount;
    /**
     * Set while any cell falls; updateCells clears it once the board is idle.
     */
    public static boolean boardDirty;
    public static boolean flipping;
    public static boolean animating;
    /**
     * Asks updateCells to rescan the board once no cell moves.
     */
    public static boolean checkPending;
    public static int cascadeStep;
    public static int cascadeDeadline;
    /**
     * Column order of the level-end cascade: 0 from both edges inward, 1 from the middle outward,
     * 2 left to right, 3 right to left, 4 rows from the bottom up.
     */
    public static int boardPattern;
    /**
     * The cursor blinks after a hint has placed it.
     */
    public static boolean blinking;
    public static int cursorRow;
    public static int cursorCol;
    public static int spawnWeightTotal;
    public static int lastAnimTime;
    public static int lastPieceAnimTime;
    public static int boardX;
    public static int boardY;
    /**
     * Output of setVelocityToward, read right after each call.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * Duration of the end-cascade slide in ms, used by drawBoard in phase 3.
     */
    public static int animSpeed;
    public static int levelStartTime;
    /**
     * Once the static background is drawn into image 289, renderFrame only copies that image.
     */
    public static boolean backgroundReady;
    public static int viewWidth;
    public static int triggerTime;
    /**
     * Set by releaseResources so the next initGame rebuilds its tables and the layout.
     */
    public static boolean layoutPending;
    public static int barWidth;
    /**
     * -1 for none, or 0 to 3 for the message shown in the board box.
     */
    public static int messageType;
    /**
     * accumulatedTime at which the message disappears.
     */
    public static int messageEndTime;
    public static int messageColor;
    public static int messageFont;
    public static int titleHeight;
    public static int arrowWidth;
    public static int selectorY;
    public static int selectorWidth;
    public static int selectorLeft;
    public static int selectorRight;
    public static int selectedLevel;
    public static int arrowReleaseTime;
    /**
     * 3 when idle. 1 or 2 means the left or right arrow is lit, and further arrow keys are ignored
     * until drawLevelSelect resets it 200 ms later.
     */
    public static int arrowState;
    /**
     * Makes update return false, which ends the game in run.
     */
    public static boolean gamePaused;
    public static int totalScore;
    public static int currentLevel;
    /**
     * 0 ended or setting up, 1 play, 2 game over, 3 level won, 4 tiles falling in.
     */
    public static int gamePhase;
    /**
     * Highest level reached, kept in saveData[5], at most 255.
     */
    public static int unlockedLevels;
    /**
     * Game clock, advanced by stepTime in update and capped at 200 ms per frame.
     */
    public static int gameTime;
    public static int stepTime;

    /**
     * A board cell or an item sprite. For cells, flag 0x1 is the orientation, 0x2 and 0x4 link to
     * the previous and next cell of a run, 0x10 turning, 0x20 falling, 0x40 exploding, 0x80
     * exploded, 0x100 in a scored run, and 0x400 and 0x800 mark a run's last and first cell. A
     * value of exactly 512 is an empty cell.
     */
    static final class Cell {
        public int kind;
        public int color;
        public int flags;
        /**
         * Image index drawn for the cell or sprite.
         */
        public int frame;
        /**
         * Drawn position in pixels for cells; board units in 16.16 for flying item sprites.
         */
        public int x;
        public int y;
        /**
         * End time of the current animation. Which clock it uses (gameTime or accumulatedTime)
         * depends on the state.
         */
        public int timer;
        public int endFrame;
        /**
         * For cells, the effectSprites slot of the item, or -1. For item sprites, the offset of
         * their particle record.
         */
        public int link;
        /**
         * Per-step velocity. For thrown items it is 100 times the particle speed, which is the
         * spacing of their trail.
         */
        public int vx;
        public int vy;
    }

    // CRC-32 lookup table used for PNG chunks
    private static void buildCrcTable() {
        // Built once on first CRC use; 256 entries, one per byte value.
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // Reflected CRC-32 polynomial. Each entry is the CRC of one byte after eight
                    // shift steps.
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[index] = value;
        }
    }

    /**
     * Byte-at-a-time lookup: index the table by the low byte of crc xor the data byte, then shift
     * crc right by 8.
     */
    private static void updateCrc(final byte[] array, final int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int index = 0; index < length; index++) {
            // & 0xff also removes the sign extension of negative bytes.
            crc = crcTable[(crc ^ array[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes value big-endian into chunkBuffer, the way PNG stores integers.
     */
    private static void writeChunkIntAt(final int index, final int value) {
        chunkBuffer[index] = (byte)(value >>> 24);
        chunkBuffer[index + 1] = (byte)(value >>> 16 & 0xFF);
        chunkBuffer[index + 2] = (byte)(value >>> 8 & 0xFF);
        chunkBuffer[index + 3] = (byte)(value & 0xFF);
    }

    private static void appendBytes(final byte[] array, final int length) {
        for (int index = 0; index < length; index++) {
            pngBuffer[pngWritePos++] = array[index];
        }
    }

    /**
     * Big-endian. The cast to byte keeps the low eight bits, so no mask is needed.
     */
    private static void appendInt(final int value) {
        pngBuffer[pngWritePos++] = (byte)(value >>> 24);
        pngBuffer[pngWritePos++] = (byte)(value >>> 16);
        pngBuffer[pngWritePos++] = (byte)(value >>> 8);
        pngBuffer[pngWritePos++] = (byte)value;
    }

    // Writes length, type, chunkBuffer data and CRC of one PNG chunk
    private static void writeChunk(final byte[] type, final int length) {
        // The CRC covers the type and data but not the length. Starting at -1 and storing ~crc is
        // the usual CRC-32 pre- and post-conditioning.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of pngBuffer from the raw pixels at srcOffset
    private static int buildPng(int srcOffset) throws Exception {
        // The output starts at 0 while source pixels are read forward from srcOffset. Returns the
        // offset after the last pixel used.
        pngWritePos = 0;
        // Fixed eight-byte PNG file signature.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = swapDimensions ? imageHeight : imageWidth;
        int height = swapDimensions ? imageWidth : imageHeight;
        int palette = imagePalette;
        writeChunkIntAt(0, width);
        writeChunkIntAt(4, height);
        // 8 bits per pixel and color type 3 (palette), then compression, filter and interlace
        // methods 0.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(CHUNK_IHDR, 13);
        // RGB565 palette entries expanded to RGB888
        for (int entry = 1; entry < palettes[palette].length; entry++) {
            short color = palettes[palette][entry];
            int red = color >> 11 & 0x1f;
            // Repeating the top bits fills 5 bits out to 8: 31 << 3 = 248, plus 31 >> 2 = 7, gives
            // 255, and 0 stays 0.
            chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            // Green has 6 bits: 63 << 2 = 252, plus 63 >> 4 = 3, gives 255.
            chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(CHUNK_PLTE, palettes[palette].length * 3 + 3);
        // A one-byte tRNS chunk gives an alpha value for palette index 0 only; every other entry
        // stays opaque.
        writeChunk(CHUNK_TRNS, 1);
        // These two bytes open the zlib stream that the IDAT chunks carry. A PNG decoder joins all
        // IDAT bodies into one stream, so the header, blocks and checksum can go in separate
        // chunks.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(CHUNK_IDAT, 2);
        // Uncompressed deflate blocks with an Adler-32 checksum
        int adlerA = 1;
        int adlerB = 0;
        // Each row gets one leading filter byte, so the stream has (width + 1) * height bytes; a
        // 24 by 24 image gives 600.
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int blockSize = remaining;
            // 4087 data bytes plus the 5 header bytes keep each block inside chunkBuffer.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int pos = 0; pos < blockSize; pos++) {
                int value = 0;
                // The first byte of every row is written as 0 (no filter) instead of a pixel.
                if (written % (width + 1) != 0) {
                    value = pngBuffer[srcOffset];
                    srcOffset++;
                }
                written++;
                chunkBuffer[pos + 5] = (byte) value;
                // Adler-32 works on unsigned byte values.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Reducing after every byte keeps both sums far from overflow.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            if (remaining == 0) {
                // Stored-block header: a final-block flag, then LEN and its ones' complement NLEN,
                // both little-endian. For 600 bytes, LEN is 0x0258 and NLEN is 0xFDA7.
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (blockSize & 0xff);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
            // (char) -1 is 65535, so this computes 65535 - blockSize.
            chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xff);
            chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xff);
            writeChunk(CHUNK_IDAT, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 value ends the zlib stream in its own small IDAT chunk, big-endian.
        writeChunkIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(CHUNK_IDAT, 4);
        writeChunk(CHUNK_IEND, 0);
        pngSize = pngWritePos;
        return srcOffset;
    }

    /**
     * Resource p holds a count byte, then for each palette a length byte followed by length - 1
     * shorts. A failure leaves palettesLoaded false, so the next call tries again.
     */
    private static void loadPaletteData() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int palette_count = resourceStream.readByte();
            // Java bytes are signed; adding 256 reads counts of 128 to 255.
            if (palette_count < 0) {
                palette_count += 256;
            }
            palettes = new short[palette_count][];

            for (int i = 0; i < palette_count; i++) {
                int palette_length = resourceStream.readByte();
                if (palette_length < 0) {
                    palette_length += 256;
                }
                palettes[i] = new short[palette_length];

                for (int j = 1; j < palette_length; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception e5) {
        }
    }

    private static Image createImageFromBytes(final byte[] imageData, final int offset, final int length) {
        return Image.createImage(imageData, offset, length);
    }

    private static int getImageHeight(final int index) {
        return images[index].getHeight();
    }

    private static int getImageWidth(final int index) {
        return images[index].getWidth();
    }

    /**
     * The images of group g have indexes from indexTable[32 + g] up to indexTable[33 + g]. The
     * group counts as loaded once its first image exists.
     */
    private static void loadImageGroup(final int group) {
        int index = indexTable[32 + group];
        loadPaletteData();
        if (images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            while (index < indexTable[32 + (group + 1)]) {
                // Paints the loading screen between images once initialization has progressed far
                // enough.
                onLoadProgress(2, index);
                index = decodeImage(index);
            }
            closeResource();
        } catch (Exception e5) {
        }
    }

    /**
     * A record holds width and height (unsigned shorts), a palette byte, width * height pixel
     * bytes (four per pixel when the palette is 255), then one more byte that is skipped. Returns
     * the next index even on failure, so a broken image leaves a null slot and loading goes on.
     */
    private static int decodeImage(final int imageIndex) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            imagePalette = resourceStream.readUnsignedByte();

            int width_bytes = imagePalette == 255 ? imageWidth * 4 : imageWidth;
            int data_length = width_bytes * imageHeight;
            // Pixels go to the tail of pngBuffer, leaving the head free for the PNG that buildPng
            // writes.
            final int offset = 16874 - data_length - 1;

            readFully(offset, data_length, pngBuffer);

            swapDimensions = false;

            buildPng(offset);
            images[imageIndex] = createImageFromBytes(pngBuffer, 0, pngSize);
            resourceStream.readByte();
        } catch (Exception e5) {
        }
        return imageIndex + 1;
    }

    /**
     * Only the anchor offset depends on transformation: values 1, 3, 6 and 7 swap width and
     * height. The image is then drawn with anchor 0 (top-left) at the adjusted point.
     */
    private static void drawImageTransformed(final int index, int x, int y, final int anchorPoint, final int transformation) {
        int width = getImageWidth(index);
        int height = getImageHeight(index);

        if (transformation == 1 || transformation == 3 || transformation == 6 || transformation == 7) {

            final int temp = width;
            width = height;
            height = temp;
        }

        // Example: anchor 3 (HCENTER | VCENTER) on a 24 by 24 image at (100, 50) draws from (88,
        // 38).
        x -= alignX(anchorPoint, width);
        y -= alignY(anchorPoint, height);

        graphics.drawImage(images[index], x, y, 0);
    }

    private static void createBlankImage(final int index, final int width, final int height) {
        images[index] = Image.createImage(width, height);
    }

    /**
     * Drawing goes into the image until selectMainGraphics restores the screen target;
     * layoutScreen uses this pair to pre-render the background.
     */
    private static void selectImageGraphics(final int index) {
        graphics = images[index].getGraphics();
    }

    private static void selectMainGraphics() {
        graphics = screenGraphics;
    }

    /**
     * Maps a volume of 0 to 64 onto the player's 0 to 100 scale: 48 gives 4800 >> 6 = 75, and 64
     * gives 100. Does nothing while there is no player.
     */
    private static void setVolume(final int level) {
        final int soundLevel;
        if (player != null) {
            // The * 256 >> 8 pair leaves these values unchanged; the result is capped at 100.
            soundLevel = (((level * 100 >> 6) * 256 >> 8 < 100) ? ((level * 100 >> 6) * 256 >> 8) : 100);

            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(Math.max(soundLevel, 0));
        }
    }

    private static void initSound() {
        player = null;
        currentMusic = -1;
        soundBankLoaded = new boolean[2];
        musicData = new byte[8][];
        sounds = new Sound[8];
        currentSound = -1;
        for (int bank = 0; bank < 2; ++bank) {
            soundBankLoaded[bank] = false;
        }
        soundInitialized = true;
    }

    /**
     * Reads indexTable[36 + bank] sounds starting at number indexTable[38 + bank], from resource s
     * at offset resourceOffsets[4 + first]. The sounds must lie back to back in number order,
     * because each one is read or skipped by its length alone.
     */
    private static void loadSoundBank(final int bank) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundBankLoaded[bank]) {
            return;
        }
        final short firstSound = indexTable[38 + bank];
        final short soundCount = indexTable[36 + bank];
        final int bankOffset = resourceOffsets[4 + firstSound];
        try {
            openResource("s", bankOffset);

            for (int sound = firstSound; sound < firstSound + soundCount; ++sound) {
                onLoadProgress(3, sound);
                final byte type = soundTypes[sound];
                final int length = resourceOffsets[12 + sound];
                // Music is kept as bytes for a Player created later; type 2 becomes a Sound now;
                // other types are skipped to stay aligned with the next sound.
                switch (type) {
                    case 1:
                    case 4:
                    case 9:
                    case 15: {
                        final short musicSlot = indexTable[40 + sound];
                        musicData[musicSlot] = new byte[length];
                        readFully(0, length, musicData[musicSlot]);
                        continue;
                    }

                    case 2: {
                        final short soundSlot = indexTable[40 + sound];
                        byte[] array = new byte[length];
                        readFully(0, length, array);
                        sounds[soundSlot] = new Sound(array, 1);
                        continue;
                    }

                    default:
                        skipBytes(length);
                        continue;
                }
            }
            // Marked loaded only after every sound was read, so an exception leaves the bank to be
            // tried again.
            soundBankLoaded[bank] = true;
        }
        catch (Exception e) {
        }
    }

    /**
     * loops follows the call sites: 1 plays once (the default loop count), 0 loops forever through
     * setLoopCount(-1), and any other value plays that many times.
     */
    private static void playMusic(final int sound_id, final String mime_type, final int loops) {
        stopMusic();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(musicData[sound_id]), mime_type);
            player.prefetch();
            player.addPlayerListener(playerListener);
            // The volume is set after prefetch, once the player can hand out its VolumeControl.
            setVolume(saveData[3]);

            if (loops != 1) {
                int loopCount;
                if (loops == 0) {
                    loopCount = -1;
                }
                else {
                    loopCount = loops;
                }
                player.setLoopCount(loopCount);
            }
            player.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * Does nothing while sound is off (saveData[0] is 0) or the sound's type is 0. Every sound
     * played first stops the music, so a sample also ends the background music.
     */
    private static void playSound(final int num, final int playType) {
        final byte type = soundTypes[num];
        if (saveData[0] != 0 && type != 0) {
            stopMusic();

            // Slot in musicData or sounds, not the sound number.
            short id = indexTable[40 + num];
            switch (type) {
                case 1:
                    playMusic(id, "audio/midi", playType);
                    currentMusic = num;
                    break;

                case 2:
                    if (currentSound != -1) {
                        stopSound(currentSound);
                    }
                    try {
                        // playType is passed to Sound.play as its loop count.
                        sounds[id].play(playType);
                    } catch (Exception e) {
                    }
                    currentSound = num;
                    break;

                case 4:
                    playMusic(id, "audio/amr", playType);
                    currentMusic = num;
                    break;

                case 9:
                    playMusic(id, "audio/mpeg", playType);
                    currentMusic = num;
                    break;

                case 15:
                    playMusic(id, "audio/aac", playType);
                    currentMusic = num;
                    break;

            }
        }
    }

    /**
     * Stops a sample only when it is the current one. For music types it stops whatever music is
     * playing.
     */
    private static void stopSound(final int i) {
        final short soundSlot = indexTable[40 + i];
        final byte type = soundTypes[i];
        if (type == 2 && i == currentSound) {
            currentSound = -1;
            try {
                sounds[soundSlot].stop();
            }
            catch (Exception ex) {
            }
            return;
        }
        if (type != 2) {
            stopMusic();
        }
    }

    // Silences the Nokia sample and the music that are playing
    private static void stopSound() {
        // Before the first bank load there is nothing to stop, and the sound arrays do not exist
        // yet.
        if (!soundInitialized) {
            return;
        }
        if (currentSound != -1) {
            stopSound(currentSound);
        }
        stopMusic();
    }

    private static void stopMusic() {
        // Failures on stop or close are ignored; the player is dropped either way.
        if (currentMusic != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            }
            catch (Exception ex) {
            }
            player = null;
            currentMusic = -1;
        }
    }

    /**
     * Graphics anchor bits: HCENTER (1) gives half the width, RIGHT (8) the full width, and LEFT
     * or no bit gives 0.
     */
    private static int alignX(final int anchor, final int width) {
        if ((anchor & 0x1) != 0x0) {
            return width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height, BOTTOM (32) the full height, and TOP or no bit gives 0.
     */
    private static int alignY(final int anchor, final int height) {
        if ((anchor & 0x2) != 0x0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            return height;
        }
        return 0;
    }

    // Bit 0x200 draws a shadow, bit 0x400 an outline in textColor
    private static void drawText(final int fontID, final String text, final int x, int y, final int anchor) {
        // Font id bits above 127 are effects, so only the low seven select the font.
        setFontOn(graphics, fontID & 127);
        // The caller's color is the main text color; textColor is only used for the shadow and
        // outline.
        final int currentColor = graphics.getColor();
        graphics.setColor(textColor);
        if ((fontID & 512) != 0) {
            // The shadow sits one pixel left and one pixel down.
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((fontID & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(currentColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(final int fontID, final String str) {
        return getFont(fontID).stringWidth(str);
    }


    /**
     * Unknown ids give null.
     */
    private static Font getFont(final int fontID) {
        switch (fontID & 0x7F) {
            case 0: {
                return fontSmall;
            }
            case 1: {
                return fontMedium;
            }
            case 2: {
                return fontLarge;
            }
            case 16: {
                return fontSystem;
            }
            default: {
                return null;
            }
        }
    }

    private static void setFontOn(final Graphics g, final int fontID) {
        final int fontIndex = fontID & 0x7F;
        // Caching by Graphics, frame and font means a new frame or a new Graphics always calls
        // setFont again.
        if (fontGraphics == g && fontFrame == frameCounter && currentFontId == fontIndex) {
            return;
        }
        fontGraphics = g;
        fontFrame = frameCounter;
        currentFontId = fontIndex;
        g.setFont(getFont(fontIndex));
    }

    /**
     * Returns -1 for unknown ids.
     */
    private static int getFontHeight(final int fontID) {
        switch (fontID & 0x7F) {
            case 0: {
                return fontSmall.getHeight();
            }
            case 1: {
                return fontMedium.getHeight();
            }
            case 2: {
                return fontLarge.getHeight();
            }
            case 16: {
                return fontSystem.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClipRect(final int x, final int y, final int width, final int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    private static void initTiming() {
        // startTime anchors every later time value as int milliseconds since then.
        startTime = (int)System.currentTimeMillis();
        currentTime = 0;
        tickTime = 0;
        previousFrameTime = 0;
        resetTiming();
    }

    /**
     * Clears the smoothing history and the game clock, and sets currentTime to now so the next
     * frame does not see a large step.
     */
    private static void resetTiming() {
        frameCounter = 0;
        frameTimeCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        paused = false;
        currentTime = (int)System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; ++i) {
            frameTimes[i] = 0;
        }
        lastLightRefresh = 0L;
        blinkPhase = true;
        lastBlinkTime = 0;
    }

    // Smooths the frame time over the last four frames and toggles the blink phase every 300 ms
    private static void updateTiming() {
        ++frameCounter;
        previousFrameTime = currentTime;
        tickTime = (int)System.currentTimeMillis() - startTime;
        final int elapsed = tickTime - previousFrameTime;
        for (int i = 0; i < 3; ++i) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = tickTime;
        if (frameTimeCount < 4) {
            ++frameTimeCount;
        }
        // With ticks 0, 50, 100 and 150 in the history this gives (150 - 0) / 4 = 37.
        averageFrameTime = (tickTime - frameTimes[4 - frameTimeCount]) / frameTimeCount;
        frameDelta = currentTime;
        // currentTime moves by the average, then by a quarter of its remaining gap to tickTime.
        // From 100, with tick 150 and average 37, it goes to 137 and then 140, so frameDelta is
        // 40.
        currentTime += averageFrameTime;
        currentTime += (tickTime - currentTime >> 2);
        frameDelta = currentTime - frameDelta;
        // A jump of more than a second in either direction, such as a stall or a clock change,
        // yields a fixed 10 ms step instead.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !paused) {
            accumulatedTime += frameDelta;
        }
        if (currentTime - lastBlinkTime > 300) {
            blinkPhase = !blinkPhase;
            lastBlinkTime = currentTime;
        }
    }

    /**
     * A missing record or one of the wrong size gives defaults: sound, vibration and lights on,
     * volume 0.
     */
    private static void loadOptions() {
        saveData = loadRecord("ropt");
        if (saveData == null || saveData.length != 7) {
            saveData = new byte[7];
            for (int i = 0; i < 7; ++i) {
                saveData[i] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 1;
            saveData[3] = 0;
        }
        // The stored volume is parked in defaultVolume and the live volume starts at 0; item 9
        // restores it.
        defaultVolume = saveData[3];
        saveData[3] = 0;
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    /**
     * Resource i: 8 sound type bytes, 190 index shorts, then 20 offset ints.
     */
    private static void loadResourceTables() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[8];
            readFully(0, 8, soundTypes);
            indexTable = new short[190];

            for (int i = 0; i < 190; i++) {
                indexTable[i] = resourceStream.readShort();
            }

            resourceOffsets = new int[20];
            for (int i = 0; i < 20; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ex) {
        }
    }

    /**
     * Priority order: the loading paint, then the info overlay, then the menus, then the game.
     */
    private static void drawFrame() {
        if (loadingPaint) {
            if (showLoading) {
                // animated "loading..." box with one to three dots
                String text = strings[20];
                // The dot count cycles through 1, 2 and 3 with each loading paint.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                int textWidth;
                // The box width is that of the text with three dots, plus a quarter of it, so the
                // box does not change as dots are added.
                int boxWidth = (textWidth = stringWidth(0, new StringBuffer().append(strings[20]).append("...").toString())) + (textWidth >> 2);
                int height = fontSmall.getHeight();
                // The box is two lines high; its top sits at 160 minus one and a half lines.
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                // A black copy one pixel left and two down serves as a shadow.
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(16103482);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                // Text starts where a centered three-dot string would start, so the dots grow to
                // the right without moving the text.
                drawText(0, text, 120 - (stringWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 160, 36);
                showLoading = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (overlayActive) {
            drawOverlay();
            return;
        }
        if (!inGame) {
            renderCurrentScreen();
            return;
        }
        render();
    }

    // Whole screen while resources load
    private static void drawLoadingScreen() {
        // Fills the whole screen, so nothing from the previous frame shows through.
        graphics.setColor(16103482);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        graphics.setColor(16777215);
        textColor = 0x00303030;
        drawText(512, strings[20], 120, 160 - (getFontHeight(0) >> 1), 17);
    }

    // Info text over the menus: up/down scroll, back closes it
    private static void showInfo() {
        // Lays out string 32 in a 218 by 235 px area; fullRedraw makes the next paint draw it.
        layoutText(0, strings[32], 218, 235, false);
        textScroll = 0;
        overlayActive = true;
        fullRedraw = true;
    }

    private static void drawOverlay() {
        setClipRect(0, 0, SCREEN_WIDTH, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        graphics.setColor(16777215);
        textColor = 0x00303030;
        drawWrappedLines(0, 11, 62, textScroll);
        drawArrows(textScroll > 0, textScroll < maxScrollLine);
        drawSoftKeys(-1, 7);
    }

    /**
     * Keys from the list at offset 2 scroll down, those at offset 0 scroll up, and key 43 closes
     * the overlay.
     */
    private static void overlayKey(int key) {
        if (keyMatches(key, 131074) && textScroll < maxScrollLine) {
            textScroll++;
        }
        if (keyMatches(key, 131072) && textScroll > 0) {
            textScroll--;
        }
        if (keyMatches(key, 43)) {
            overlayActive = false;
            fullRedraw = true;
        }
    }

    /**
     * stage and amount are not used. Each call advances timing and paints, which keeps the loading
     * screen moving during long loads.
     */
    private static void onLoadProgress(int stage, int amount) {
        if (!initialized) {
            return;
        }
        updateTiming();
        paintNow();
        fullRedraw = true;
    }

    private static void showLoadingIndicator() {
        showLoading = true;
        paintNow();
    }

    /**
     * Leaving a running game drops back to its menu, so the game does not go on while hidden.
     */
    public final void hideNotify() {
        if (splashActive && !dialogOpen) {
            // Queues the key stored at indexTable[4], the first of the select list (196612), as if
            // it had been pressed while the title screen is up.
            instance.keyPressed(indexTable[4] - 50);
        }
        fullRedraw = true;
        stopSound();
        if (inGame) {
            leaveGame();
        }
        suspended = true;
    }

    /**
     * Keys held across the hide are forgotten, so none stays stuck.
     */
    public final void showNotify() {
        clearKeys();
        fullRedraw = true;
        repaintNeeded = true;
        if (splashActive && !dialogOpen) {
            instance.keyPressed(indexTable[4] - 50);
        }
        suspended = false;
    }

    /**
     * Returns record 1 of the store, or null when the store or the record is missing. The store is
     * closed in every case.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    /**
     * Each store holds a single record 1: it is added when the store is empty and replaced
     * otherwise. Returns false on any failure.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    /**
     * The offset is skipped because the stream cannot seek; skip may move less than asked, so it
     * repeats until done. On error resourceStream stays null.
     */
    private static void openResource(String name, long offset) {
        try {
            // Reports progress before every open, which paints once initialized is set.
            onLoadProgress(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {}
    }

    private static byte[] loadBytes(int file, int offset, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, length, buffer);
            closeResource();
        } catch (IOException e) {}
        return buffer;
    }

    /**
     * length is in bytes: length >> 2 big-endian ints are read.
     */
    private static int[] loadInts(int file, int offset, int length, int[] values) {
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            for (int index = 0; index < length >> 2; index++) {
                values[index] = resourceStream.readInt();
            }
            closeResource();
            return values;
        } catch (IOException e) {}
        return values;
    }

    private static void vibrate(int duration) {
        if (saveData[1] != 0) {
            try {
                DeviceControl.stopVibra();
                // Any running vibration is stopped first, so a new pulse replaces it.
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void updateLights() {
        // Backlight follows the lights option (saveData[2]) unless lightsEnabled is cleared.
        boolean lightsOn = lightsEnabled && saveData[2] != 0;
        try {
            DeviceControl.setLights(0, lightsOn ? 100 : 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * All 68 strings form one block, so any group loads them all. The group only names the string
     * index checked to skip a reload.
     */
    private static void loadStrings(int group) {
        if (strings[indexTable[27 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 68; index++) {
                strings[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // replaces the first "%<number>" placeholder in text with value
    private static String replaceParam(String text, String value, int number) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1) {
            return text;
        }
        // Removes two characters, so it assumes a one-digit number: replaceParam("Level %1", "3",
        // 1) gives "Level 3".
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    /**
     * Synchronized on the class like the key callbacks, so it cannot interleave with a push.
     */
    private static synchronized void clearKeys() {
        keyQueueSize = 0;
        for (int index = 0; index < 110; index++) {
            keyDown[index] = false;
        }
    }

    /**
     * Runs on the event thread. Every press, even one with an ignored code, updates lastKeyTime
     * and wakes the idle wait.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Accepts codes -50 to 59, the range keyDown covers after the shift.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        synchronized (GameScreen.class) {
            keyEventPending = true;
            // A full queue is dropped entirely, queued events and held keys alike.
            if (keyQueueSize >= 19) {
                clearKeys();
            }
            keyCode += 50;
            keyQueue[keyQueueSize] = keyCode;
            keyQueuePressed[keyQueueSize] = true;
            keyQueueSize++;
        }
    }

    /**
     * Queues a release. Unlike a press, it does not wake the idle loop.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        synchronized (GameScreen.class) {
            keyEventPending = true;
            if (keyQueueSize >= 19) {
                clearKeys();
            }
            keyCode += 50;
            keyQueue[keyQueueSize] = keyCode;
            keyQueuePressed[keyQueueSize] = false;
            keyQueueSize++;
        }
    }

    /**
     * Releases only clear keyDown; the handlers act on presses alone.
     */
    private static void processKeys() {
        for (int index = 0; ; index++) {
            // the last check and the reset are one step, so no key queued meanwhile is lost
            synchronized (GameScreen.class) {
                // Only the size check is locked; handlers run outside the lock so they can take
                // time.
                if (index >= keyQueueSize) {
                    keyQueueSize = 0;
                    break;
                }
            }
            int key = keyQueue[index];
            // A press goes to the overlay, the menus or the game, in that order of priority.
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                if (overlayActive) {
                    overlayKey(key);
                } else if (!inGame) {
                    menuKey(key);
                } else {
                    handleGameKey(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
    }

    // binding below 65536 is a single key; otherwise the high half is a count
    // and the low half an offset into the key lists of indexTable
    private static boolean keyMatches(int key, int binding) {
        // Example: 131074 is 2 << 16 | 2, so the key matches when it equals indexTable[2] or
        // indexTable[3].
        if (binding < 65536) {
            return key == binding;
        }
        for (int index = 0; index < binding >> 16; index++) {
            if (indexTable[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digit keys arrive as their character code + 50, so '0' is 98 and '9' is 107.
     */
    private static int digitForKey(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * serviceRepaints asks for the pending paint to run before it returns; callers still wait on
     * paintDone.
     */
    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFontId = -1;
        // Paints the system asks for on its own draw nothing.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        screenGraphics = g;
        drawFrame();
        paintDone = true;
    }

    /**
     * Forces a paint in the middle of long work such as loading or layout. It returns at once
     * while another paint is unfinished, so it never waits on itself.
     */
    private static void paintNow() {
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        loadingPaint = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingPaint = false;
        fullRedraw = true;
    }

    /**
     * The order matters: the tables must be in before sounds and strings can load, and the strings
     * must be in before initialized is set, because loading progress then paints the loading
     * screen with strings[20].
     */
    private static void initialize() {
        if (initialized) {
            return;
        }
        loadOptions();
        loadResourceTables();
        loadSoundBank(0);
        resetMenuState();
        resetGame();
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
        started = true;
    }

    /**
     * paintDone starts true so that paintNow works during loading, and recordCategory is -1 so no
     * high-score table is written before one is loaded.
     */
    public final void run() {
        initialized = false;
        recordCategory = -1;
        paintDone = true;
        initTiming();
        initialize();
        gameStarted = false;
        inGame = false;
        loadingPaint = false;
        repaintNeeded = false;
        fullRedraw = true;
        overlayActive = false;
        showLoading = false;
        suspended = false;
        enterMenu();
        clearKeys();
        // Each pass is one frame: timing, lights, keys, then the menu or game update, then a
        // paint.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            do {
                if (!suspended) {
                    updateTiming();
                    if (tickTime - lastLightRefresh >= 0L) {
                        updateLights();
                        lastLightRefresh = tickTime;
                    }
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (overlayActive) {
                        fullRedraw = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        // update returns false when the game is paused for good, after game over
                        // or quit: the game is freed and the menus return.
                        if (!update()) {
                            if (gameThread == null) {
                                return;
                            }
                            endLevel();
                            resetTiming();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialogText();
                            resetTiming();
                            gameStarted = true;
                            startGame();
                        } else if (savedText != null) {
                            // The menus reused the line buffers, so the remembered message box
                            // text is laid out again.
                            layoutText(savedTextFont, savedText, savedTextWidth, savedTextHeight, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.requestPaint();
                        // Waits for the paint, and keeps yielding for as long as keys keep
                        // arriving during the wait.
                        do {
                            keyEventPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || keyEventPending);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // sleep until a key press when idle in the menus for ten seconds
                    boolean idleInMenu = !inGame & idle;
                    // Compared as ints, like the value stored by keyPressed.
                    boolean noRecentKey = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    if (idleInMenu & noRecentKey) {
                        synchronized (keyLock) {
                            try {
                                // keyPressed notifies keyLock, so a press ends this wait early.
                                keyLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Starts the next frame; the code after this point only runs while suspended.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread makes run return at its next check. The options are saved on the way
     * out.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void quitApp() {
        midlet.quit();
    }

    /**
     * gameStarted stays true, so enterMenu opens the in-game menu and the game can be resumed.
     */
    private static void leaveGame() {
        stopSound();
        inGame = false;
        fullRedraw = true;
        enterMenu();
    }

    private static void resetMenuState() {
        splashActive = true;
        pendingMenu = -1;
        splashPrepared = false;
        menuPrepared = false;
        menuTitle = -1;
        resumeMenu = -1;
        dialogOpen = false;
    }

    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    /**
     * On the title screen it loads that screen's images and strings, mutes sound and offers item 9
     * through confirmAction. Otherwise it rebuilds the menu stack from the root.
     */
    private static void enterMenu() {
        if (splashActive) {
            loadImageGroup(1);
            loadStrings(1);
            // Sound stays off unless item 9 is run from that dialog.
            saveData[0] = 0;
            confirmAction(9);
            return;
        }
        // Rows of font height plus spacing that fit in 235 px.
        visibleItems = 235 / (getFontHeight(0) + lineSpacing);
        leaveMenu = false;
        resetMenuStack();
        if (gameStarted) {
            // A game in progress opens the remembered menu or menu 2 instead of the main menu.
            if (resumeMenu != -1) {
                openMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                openMenu(2);
            }
            stopSound();
            return;
        }
        loadStrings(2);
        if (!menuPrepared) {
            refreshMenu();
            menuPrepared = true;
        }
        openMenu(0);
        // A menu requested through setPendingMenu opens on top of the main menu.
        if (pendingMenu != -1) {
            openMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearDialogText() {
        dialogText = null;
    }

    /**
     * Returns true to stay in the menus and false to enter the game. It also keeps the selection
     * scrolled into view.
     */
    private static boolean updateMenu() {
        if (splashActive) {
            if (!dialogOpen) {
                if (!splashPrepared) {
                    prepareSplash();
                    splashPrepared = true;
                }
                updateSplash();
            }
            repaintNeeded = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        while (menuScroll > menuSelection) {
            menuScroll--;
        }
        while (menuScroll + visibleItems <= menuSelection) {
            menuScroll++;
        }
        repaintNeeded = true;
        return true;
    }

    // opens a confirmation dialog for items that need one; true when the item may run now
    private static boolean confirmAction(int item) {
        // For command and button items, the second short of the record acts as a confirmation
        // flag, and 1 asks first. The dialog text is string 5 with %1 replaced by the item's
        // label.
        short target = indexTable[110 + (item * 4 + 1)];
        // While a dialog is open the item runs directly; this is how runCommand(15) executes the
        // confirmed action.
        if (!dialogOpen && target == 1) {
            dialogOpen = true;
            pendingAction = item;
            dialogText = replaceParam(strings[5], strings[indexTable[110 + (item * 4 + 3)]], 1);
            layoutText(0, dialogText, 218, 235, false);
            pageIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * action 1 is select, 2 increase and 3 decrease (from menuKey). Item types: 1 submenu, 2
     * command, 3 game button, 4 on/off option, 5 volume. The second short is the target menu or
     * option index.
     */
    private static void activateItem(int item, int action) {
        short type = indexTable[110 + item * 4];
        short target = indexTable[110 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            openMenu(target);
        }
        if (type == 4 && action == 1) {
            // Flips between 0 and 1 and saves at once.
            saveData[target] = (byte) (1 - saveData[target]);
            saveOptions();
            if (target == 0) {
                stopSound();
            }
            if (target == 1 && saveData[1] != 0) {
                vibrate(160);
            }
            if (target == 2) {
                updateLights();
            }
            applySetting(target);
        }
        if (type == 5) {
            if (action == 1) {
                adjustSetting(target, 100);
            }
            if (action == 2) {
                adjustSetting(target, 1);
            }
            if (action == 3) {
                adjustSetting(target, -1);
            }
            if (target == 0 && saveData[target] == 0) {
                stopSound();
            }
            saveOptions();
            applySetting(target);
        }
        if (type == 2 && action == 1 && confirmAction(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && confirmAction(item)) {
            runButton(item);
        }
    }

    private static void runCommand(int item) {
        if (item == 12) {
            leaveMenu = true;
        }
        if (item == 5) {
            quitApp();
        }
        if (item == 14) {
            closeMenu();
        }
        if (item == 15) {
            // dialogOpen is still true here, so confirmAction lets the pending item run instead of
            // asking again; the dialog is closed only afterwards.
            activateItem(pendingAction, 1);
            dialogOpen = false;
        }
        if (item == 16) {
            dialogOpen = false;
        }
        if (item == 7) {
            showInfo();
        }
        if (item == 9) {
            // A stored volume of 0 falls back to 48 of 64.
            saveData[3] = defaultVolume;
            if (saveData[3] == 0) {
                saveData[3] = 48;
            }
            saveData[0] = 1;
            setVolume(saveData[3]);
        }
    }

    // the game's own buttons: continue the saved game, reset the high scores, leave the game
    private static void runButton(int item) {
        // Item 1 loads the saved level and score, and leaveMenu then starts the game with them.
        if (item == 1) {
            loadGame();
            leaveMenu = true;
        }
        if (item == 17) {
            resetHighScores();
        }
        if (item == 18) {
            // ends the game as a game over does: update() stops it at the next frame
            pause();
            setGamePhase(0);
            leaveMenu = true;
        }
    }

    /**
     * A dialog takes all keys. On the title screen, only the key list at offset 7 acts.
     */
    private static void menuKey(int key) {
        if (dialogOpen) {
            if (keyMatches(key, 196612)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 43)) {
                activateItem(16, 1);
            }
            // Paging stays within 0 to pageCount - 1.
            if (keyMatches(key, 131072) && --pageIndex < 0) {
                pageIndex = 0;
            }
            if (keyMatches(key, 131074) && ++pageIndex >= pageCount - 1) {
                pageIndex = pageCount - 1;
            }
            return;
        }
        if (splashActive) {
            if (splashPrepared && keyMatches(key, 262151)) {
                splashActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (keyMatches(key, 131072)) {
                        step = -1;
                    }
                    if (keyMatches(key, 131074)) {
                        step = 1;
                    }
                    // move the selection, skipping items that are not selectable
                    while (step != 0) {
                        // Each step resets the blink so the newly selected row is drawn at once.
                        blinkPhase = true;
                        lastBlinkTime = currentTime;
                        menuSelection += step;
                        if (menuSelection < 0) {
                            // The selection wraps at both ends, and stepping continues past rows
                            // whose state is not 0.
                            menuSelection = menuItemCount - 1;
                        }
                        if (menuSelection >= menuItemCount) {
                            menuSelection = 0;
                        }
                        if (indexTable[110 + (menuItems[menuSelection] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[menuSelection];
                    // Select (list at 4), increase (list at 11) and decrease (list at 13) activate
                    // the row; the other keys only move.
                    if (!keyMatches(key, 196612) && !keyMatches(key, 131083) && !keyMatches(key, 131085)) {
                        break;
                    }
                    int action = 1;
                    if (!keyMatches(key, 196612)) {
                        if (keyMatches(key, 131083)) {
                            action = 2;
                        } else if (keyMatches(key, 131085)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                if (keyMatches(key, 131074)) {
                    textScroll++;
                }
                if (keyMatches(key, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxScrollLine) {
                    textScroll = maxScrollLine;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                inputKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                    blinkPhase = true;
                    lastBlinkTime = currentTime;
                }
                return;
            default:
                break;
        }
        // Back at the root menu resumes the game (item 12) only when one is running; otherwise it
        // does nothing.
        if (keyMatches(key, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
                    activateItem(12, 1);
                }
                return;
            }
            activateItem(14, 1);
        }
    }

    private static void resetMenuStack() {
        menuDepth = -1;
    }

    /**
     * The menu record at indexTable[48 + base] holds the type and the title, then for lists an
     * item count and the items, or for text a source and an index.
     */
    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        short base = indexTable[100 + menu];
        menuType = indexTable[48 + base];
        menuTitle = indexTable[48 + (base + 1)];
        menuItemCount = 0;
        menuScroll = 0;
        if (menuType == 0) {
            int firstItem = -1;
            for (int index = 3; index < indexTable[48 + (base + 2)] + 3; index++) {
                short item;
                // -1 entries and items with state 2 are left out of the list.
                if ((item = indexTable[48 + (base + index)]) != -1 && indexTable[110 + (item * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = item;
                    if (firstItem == -1) {
                        firstItem = menuItemCount;
                    }
                    menuItemCount++;
                }
            }
            // A restored selection is kept while it is still in range; otherwise the first row is
            // selected.
            if (menuSelection >= menuItemCount && firstItem > -1) {
                menuSelection = firstItem;
            }
        } else if (menuType == 1) {
            String text = "";
            short textSource = indexTable[48 + (base + 2)];
            short textIndex = indexTable[48 + (base + 3)];
            switch (textSource) {
                case 1:
                    text = strings[textIndex];
                    // Menu 3 gets string 42 appended after a blank line.
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[42]).toString();
                    }
                    break;
                case 2:
                    // Source 2 is a high-score table, and textIndex is its category.
                    if (textIndex < 256) {
                        text = serializeRecords(textIndex);
                    }
                    break;
                default:
                    break;
            }
            layoutText(0, text, 218, 235, false);
            textScroll = 0;
            menuItemCount++;
        } else if (menuType == 2) {
            buildInputScreen(menu);
        }
        onMenuOpened(menu);
    }

    /**
     * Pushes menu. The selection of the menu left behind is saved for closeMenu, and the new one
     * starts at row 0.
     */
    private static void openMenu(int menu) {
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        menuSelection = 0;
        buildMenu();
    }

    /**
     * Pops back one level, restoring the saved selection.
     */
    private static void closeMenu() {
        menuDepth--;
        menuSelection = menuSelectionStack[menuDepth];
        buildMenu();
    }

    // Continue (item 1) is greyed while no game is saved
    private static void refreshMenu() {
        // Writes field 2 (state) of item 1's record: 0, selectable, when saveData[6] is 1;
        // otherwise 1.
        indexTable[110 + (1 * 4 + 2)] = (short) (1 - saveData[6]);
    }

    // the title music plays in the menus while no game is running
    private static void onMenuOpened(int menu) {
        // Sound 0 plays in a loop (playType 0) unless it is already the current music.
        if (!gameStarted && currentMusic != 0) {
            playSound(0, 0);
        }
    }

    /**
     * target is not used. Repeating the menu check restarts the title music when sound has just
     * been switched on.
     */
    private static void applySetting(int target) {
        onMenuOpened(menuStack[menuDepth]);
    }

    /**
     * Runs only once the item 9 dialog is gone, so the music starts only if that item switched
     * sound on.
     */
    private static void prepareSplash() {
        playSound(0, 0);
    }

    private static void updateSplash() {
        // the title screen stands still until a key leaves it (menuKey)
    }

    // menus of type 2 are the level select
    private static void buildInputScreen(int menu) {
        initLevelSelect();
    }

    private static void inputKey(int key, int menu) {
        handleLevelSelectKey(key);
    }

    private static void drawInputScreen(int menu) {
        drawLevelSelect();
    }

    /**
     * Draws the up/down scroll arrows at the bottom center of the screen. Nothing is drawn while {@code showLoading} is set.
     *
     * @param showUp   whether the upper ("more above") arrow should be drawn
     * @param showDown whether the lower ("more below") arrow should be drawn
     */
    private static void drawArrows(boolean showUp, boolean showDown) {

        if (showLoading) {
            return;
        }
        // Filled arrows first, then their outlines.

        graphics.setColor(2508287);
        if (showUp) {
            // getColor has no alpha, so adding 0xFF000000 makes the DirectGraphics color opaque.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(112, 309, 121, 300, 130, 309, graphics.getColor() + 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(112, 311, 121, 320, 130, 311, graphics.getColor() + 0xFF000000);
        }
        graphics.setColor(0x00303030);
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(112, 309, 121, 300, 130, 309, graphics.getColor() + 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(112, 311, 121, 320, 130, 311, graphics.getColor() + 0xFF000000);
        }

    }

    /**
     * Draws two small horizontal triangles, one on each side of a span centered on x=120. When a marker would go off screen it is clamped to the
     * edge, and the markers are then only drawn while {@code blinkPhase} is set.
     *
     * @param showLeft whether the left marker should be drawn
     * @param showRight whether the right marker should be drawn
     * @param spreadX horizontal distance between the two markers
     * @param y vertical position of the markers (top of the row band)
     */
    private static void drawSideMarkers(boolean showLeft, boolean showRight, int spreadX, int y) {

        if (showLoading) {
            return;
        }

        // Vertical middle of the row band.

        int midY = y + (getFontHeight(0) + lineSpacing >> 1);
        // Marker size: half the row height.

        int size = getFontHeight(0) + lineSpacing >> 1;
        // Example: with a 16 px row, size is 8 and displacement 9, so each triangle is 9 px wide
        // and 16 px tall.
        int halfSpread = spreadX >> 1;

        int leftX = 120 - halfSpread;
        int rightX = 120 + halfSpread;
        // Round the size to an odd integer for symmetric rendering.

        int displacement;
        if ((size & 1) != 0) {
            displacement = size;
        } else {
            displacement = size + 1;
        }

        // Keep each marker inside the screen.

        boolean clamped = false;
        if (leftX - displacement < 0) {
            leftX = displacement;
            clamped = true;
        }
        if (rightX + displacement >= SCREEN_WIDTH) {
            rightX = SCREEN_WIDTH - displacement;
            clamped = true;
        }

        // Clamped markers blink with blinkPhase; unclamped ones are always drawn.
        if (!clamped || blinkPhase) {
            graphics.setColor(2508287);
            if (showLeft) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX - 1, midY - size, leftX - displacement, midY, leftX - 1, midY + size, graphics.getColor() + 0xFF000000);
            }
            if (showRight) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX + 1, midY - size, rightX + displacement, midY, rightX + 1, midY + size, graphics.getColor() + 0xFF000000);
            }
        }

    }

    /**
     * Paints the two soft-key labels (left-aligned and right-aligned) at the bottom of the screen and resets the shared text color to the soft-key
     * color.
     *
     * @param leftIndex  index of the left soft-key label in {@link #strings}, or -1 to skip
     * @param rightIndex index of the right soft-key label in {@link #strings}, or -1 to skip
     */
    private static void drawSoftKeys(int leftIndex, int rightIndex) {

        if (showLoading) {
            return;
        }

        textColor = 0x00303030;
        graphics.setColor(2508287);
        if (leftIndex != -1) {
            drawText(0, strings[leftIndex], 3, 301, 20);
        }
        if (rightIndex != -1) {
            drawText(0, strings[rightIndex], 237, 301, 24);
        }

    }

    /**
     * Renders the current menu frame: a paged text view (when {@code dialogOpen}), the title screen (when
     * {@code splashActive}), or the screen selected by {@code menuType}.
     */
    private static void renderCurrentScreen() {
        setClipRect(0, 0, SCREEN_WIDTH, 320);

        // Paged text view with soft keys 3 and 4.

        if (dialogOpen) {
            drawMenuTitle();
            textColor = 0x00303030;
            graphics.setColor(0x009318A3);
            drawWrappedLines(0, 11, 62, pageIndex * linesPerPage);

            drawArrows(pageIndex > 0, pageIndex < pageCount - 1);
            drawSoftKeys(3, 4);
            return;
        }

        if (splashActive) {
            drawTitleScreen();
            drawSoftKeys(39, -1);
            return;
        }

        // Marks this frame as a menu list, so run may sleep when no key comes for 10 s.
        idle = true;
        drawMenuTitle();

        int itemY = 62;
        int leftKey = -1;
        // Right soft key: label 7 inside a submenu, label 10 at the root when opened from the game.
        int rightKey = -1;
        boolean prev = false;
        boolean next = false;
        // The right soft key shows only when the key would act: back inside a submenu, or resume
        // at the root while a game runs.
        if (menuDepth > 0) {
            rightKey = 7;
        } else if (gameStarted) {
            rightKey = 10;
        }

        switch (menuType) {

            // --- List of menu rows ---------------------------------------------
            case 0 -> {

                for (int i = menuScroll; i < menuItemCount && (i - menuScroll) < visibleItems; i++) {
                    int itemBase = menuItems[i] * 4;

                    // Row record: [0]=kind, [1]=value index in saveData, [2]=disabled flag, [3]=label index in `strings`.

                    short rowKind = indexTable[110 + itemBase];
                    short valueIdx = indexTable[110 + itemBase + 1];
                    short rowState = indexTable[110 + itemBase + 2];
                    short labelIndex = indexTable[110 + itemBase + 3];

                    String rowText = strings[labelIndex];

                    int selectionColor = 2508287;

                    // Kind 4: on/off toggle shown after the label.

                    if (rowKind == 4) {
                        String base = rowText + " : ";
                        if (saveData[valueIdx] == 1) {
                            rowText = base + strings[11];
                        } else {
                            rowText = base + strings[12];
                        }
                    }
                    int tx = 120;

                    int lineWidth;

                    // Kind 5: label followed by a volume bar, the pair centered on x=120.

                    if (rowKind == 5) {
                        rowText = rowText + " : ";
                        lineWidth = stringWidth(0, rowText);
                        // Centers label plus bar on x 120. With an 80 px label and the 60 px bar,
                        // the pair starts at 50 and the bar at 130, and the label is drawn
                        // centered on 90.
                        int barX = 120 - (lineWidth + getVolumeBarWidth() >> 1) + lineWidth;
                        tx = barX - (lineWidth >> 1);
                        // Value index 0 means the music volume in saveData[3].

                        if (valueIdx == 0) {
                            drawVolumeBar(barX, itemY, getVolumeBarWidth(), getFontHeight(0) + lineSpacing, saveData[3]);
                        } else {
                            drawVolumeBar(barX, itemY, getVolumeBarWidth(), getFontHeight(0) + lineSpacing, saveData[valueIdx]);
                        }
                    }
                    // --- Selection highlight (or dim color for disabled rows) ---

                    if (rowState == 1) {
                        // State 1 rows are greyed and never highlighted, even when selected.
                        selectionColor = 0x00555555;
                    } else if (i == menuSelection) {
                        // Selected row: white text and a left soft key depending on the row kind.

                        selectionColor = 0x00FFFFFF;
                        if (rowKind == 4) {
                            leftKey = 8;
                        } else if (rowKind == 5) {
                            if (valueIdx == 0) {
                                // Label 11 or 12 by whether the value is nonzero; these are the
                                // same strings the on/off rows show as their value.
                                leftKey = 11 + ((saveData[3] != 0) ? 1 : 0);
                            } else {
                                leftKey = 11 + ((saveData[valueIdx] != 0) ? 1 : 0);
                            }
                        } else {
                            leftKey = 6;
                        }
                    }

                    textColor = 0x00705040;

                    graphics.setColor(selectionColor);

                    drawText(0, rowText, tx, itemY, 17);

                    // Side markers around the selected row of kinds 5 and 6.

                    if (rowKind == 5 || rowKind == 6) {
                        if (i == menuSelection) {
                            String sideLabel = strings[indexTable[110 + ((itemBase >> 2) * 4) + 3]];
                            if (rowKind == 5) {
                                sideLabel = sideLabel + " : ";
                            }
                            lineWidth = stringWidth(0, sideLabel);
                            int padding = 1;
                            if (rowKind == 5) {
                                padding = getVolumeBarWidth();
                            }
                            // The markers enclose the label, the bar when there is one, and a few
                            // pixels of margin.
                            drawSideMarkers(true, true, lineWidth + padding + 2 + 3, itemY);
                        }
                    }
                    itemY += getFontHeight(0) + lineSpacing;
                }
                if (menuScroll > 0) {
                    prev = true;
                }

                // More rows exist below the visible ones.
                if (menuScroll < menuItemCount - visibleItems) {
                    next = true;
                }
                drawArrows(prev, next);
                drawSoftKeys(leftKey, rightKey);
            }

            // --- Scrolling text ------------------------------------------------
            case 1 -> {
                graphics.setColor(2508287);
                drawWrappedLines(0, 11, 62, textScroll);

                if (textScroll > 0) {
                    prev = true;
                }

                if (textScroll < maxScrollLine) {
                    next = true;
                }
                drawArrows(prev, next);
                drawSoftKeys(-1, rightKey);
            }

            case 2 ->
                drawInputScreen(menuStack[menuDepth]);

            default -> {
            }

        }

    }

    /**
     * Paints the whole menu background, the banner (first image of group 0) and the title of the open menu, if it has one.
     */
    private static void drawMenuTitle() {
        graphics.setColor(16103482);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        // The banner is the first image of group 0, centered at the top.
        drawImageTransformed(indexTable[32], 120, 0, 17, 0);
        if (menuTitle != -1) {
            textColor = 0x00303030;
            graphics.setColor(0x00FFFFFF);
            // Font id 513 is the medium font with a shadow (512).
            drawText(513, strings[menuTitle], 120, 28 - (getFontHeight(1) >> 1), 17);
        }
    }

    /**
     * Paints the title screen: the logo (first image of group 1) with the game's name.
     */
    private static void drawTitleScreen() {
        drawMenuTitle();
        drawImageTransformed(indexTable[33], 120, 150, 3, 0);
        textColor = 0x00303030;
        graphics.setColor(0x00FFFFFF);
        // 514 is the large font with a shadow.
        drawText(514, strings[0], 120, 150 - (getFontHeight(2) >> 1), 17);
    }

    /**
     * Changes the volume setting (slot 0): 100 toggles between mute and maximum, a positive value steps up and a negative value steps down, wrapping
     * around at both ends. saveData[3] holds the volume and saveData[0] whether sound is on.
     */
    private static void adjustSetting(int slotIndex, int value) {

        if (slotIndex == 0) {
            byte oldVal = saveData[3];
            if (value == 100) {
                if (saveData[3] > 0) {
                    saveData[3] = 0;
                } else {
                    saveData[3] = 64;
                }
            } else if (value > 0) {
                // From 64, a step up gives 72 and wraps to 0; from 0, a step down gives -8 and
                // wraps to 64.
                if ((saveData[3] += 8) > 64) {
                    saveData[3] = 0;
                }
            } else if ((saveData[3] -= 8) < 0) {
                saveData[3] = 64;
            }

            // Sound counts as on whenever the volume is above 0.
            if (saveData[3] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }

            // Sound was switched on or off.
            if ((saveData[3] == 0 && oldVal != 0) || (saveData[3] != 0 && oldVal == 0)) {
                applySetting(3);
            }
            setVolume(saveData[3]);
            return;
        }
    }

    /**
     * Width of the volume bar drawn after a volume row's label.
     */
    private static int getVolumeBarWidth() {

        return 60;

    }

    /**
     * Draws a segmented volume bar of 8 segments with the filled ones in white and the rest in dark gray. The volume ranges from 0 to 64.
     */
    private static void drawVolumeBar(int startX, int y, int barWidth, int barHeight, int volume) {
        // Segment width in 8.8 fixed point: the 60 px bar gives 7 px per segment, each drawn 6 px
        // wide with a gap.
        int segW = (barWidth << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // The number of filled segments is volume * 8 / 64, so a volume of 48 lights 6 of 8.
            if ((volume * 8 >> 6) > i) {
                graphics.setColor(0xFFFFFFFF);
            } else {
                graphics.setColor(0xFF444444);
            }
            graphics.fillRect(startX + (i * (segW >> 8)), y + 1, (segW >> 8) - 1, barHeight - 2);
        }
    }

    /**
     * Inserts (or updates) a high-score record in the 10-slot table of the given category, in descending score order, and saves the table.
     *
     * @param category       score category index; the table is reloaded if a different category is active
     * @param name           name of the entry
     * @param value          score value to record
     * @param level          level the score was reached on, stored with the entry
     * @param entryId        entry id; a non-zero id already in the table is moved instead of added again, and kept if it ranks higher
     * @param optionalText   optional extra text stored next to the name
     * @return the slot where the record was placed, or -1 if it did not qualify
     */
    private static int addHighScore(int category, String name, int value, int level, int entryId, String optionalText) {

        if (recordCategory != category || highScores == null) {
            loadRecords(category);
        }

        int insertedOrder = -1;
        int i = 0;
        // Finds the first row whose score the new value beats; ties go below the existing entries.
        while (i < 10 && value <= highScores[i]) {
            i++;
        }

        while (i < 10) {

            // Insert the record in position i, pushing the others down.

            if (entryId == 0) {

                // Shifts rows i to 8 down by one in all five int columns and both name columns;
                // row 9 falls off.
                for (int j = 8; j >= i; j--) {
                    for (int vec = 0; vec < 5; vec++) {
                        highScores[(j + 1) + (vec * 10)] = highScores[j + (vec * 10)];
                    }
                    for (int vec = 0; vec < 2; vec++) {
                        highScoreNames[(j + 1) + (vec * 10)] = highScoreNames[j + (vec * 10)];
                    }
                }

            } else {

                int k = -1;
                for (int j = 0; j < 10; j++) {
                    // If the id appears more than once, the last row holding it wins.
                    if (highScores[j + 40] == entryId) {
                        k = j;
                    }
                }
                if (k == -1) {
                    for (int j = 8; j >= i; j--) {
                        for (int vec = 0; vec < 5; vec++) {
                            highScores[(j + 1) + (vec * 10)] = highScores[j + (vec * 10)];
                        }
                        for (int vec = 0; vec < 2; vec++) {
                            highScoreNames[(j + 1) + (vec * 10)] = highScoreNames[j + (vec * 10)];
                        }
                    }
                } else if (k >= i) {

                    // Move the existing entry up by shifting only the rows above it.
                    if (k > i) {
                        for (int j = k - 1; j >= i; j--) {
                            for (int vec = 0; vec < 5; vec++) {
                                highScores[(j + 1) + (vec * 10)] = highScores[j + (vec * 10)];
                            }
                            for (int vec = 0; vec < 2; vec++) {
                                highScoreNames[(j + 1) + (vec * 10)] = highScoreNames[j + (vec * 10)];
                            }
                        }

                    }

                } else {

                    // The id already holds a rank at or above i, so nothing changes and -1 is
                    // returned.
                    break;

                }
            }
            highScores[i] = value;
            // A provisional rank; the loop below recomputes every rank.
            highScores[i + 10] = i;
            highScores[i + 20] = level;
            // Seconds since the epoch, as an int.
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000);
            highScores[i + 40] = entryId;
            highScoreNames[i] = name;
            highScoreNames[i + 10] = (optionalText == null) ? "" : optionalText;
            insertedOrder = i;
            break;
        }

        if (insertedOrder < 0) {
            return -1;
        }

        // Recompute display ranks: an entry with an id that ties the previous score shares its rank.

        int lastRealRank = 1;
        int currentRank = -1;

        for (int j = 0; j < 10; j++) {
            // A row with a different score, or without an id, starts a new rank; a row with an id
            // that ties the score above shares its rank. Scores 500 and 500 with the second id 3
            // give ranks 1 and 1.
            if (highScores[j] != currentRank || highScores[j + 40] == 0) {
                highScores[j + 10] = j + 1;
                lastRealRank = j + 1;
                currentRank = highScores[j];
            } else {
                highScores[j + 10] = lastRealRank;
            }
        }

        saveRecords();

        return insertedOrder;

    }

    /**
     * Loads the high-score table of a category from the record "420&lt;category&gt;". If there is no record, the default table is created and
     * saved instead.
     */
    private static boolean loadRecords(int category) {
        // Returns true when a record was read, even a partly read one, and false when defaults
        // were created.
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        recordCategory = category;

        byte[] data = loadRecord(new StringBuffer("420").append(recordCategory).toString());

        if (data != null) {
            try {
                inBuffer = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(inBuffer);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = recordReader.readInt();
                }
                for (int i2 = 0; i2 < highScoreNames.length; i2++) {
                    highScoreNames[i2] = recordReader.readUTF();
                }
                inBuffer = null;
                recordReader = null;
                return true;
            } catch (Exception e) {
                // A short or broken record leaves the rest of the arrays as they were.
                return true;
            }
        }

        initDefaultRecords(category);
        return false;
    }

    /**
     * Serializes the in-memory high-score table under the key "420&lt;category&gt;". Returns true when the record was actually written.
     */
    private static boolean saveRecords() {

        if (recordCategory < 0) {
            return false;
        }
        boolean saved = false;
        try {
            outBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(outBuffer);
            for (int i = 0; i < highScores.length; i++) {
                recordWriter.writeInt(highScores[i]);
            }
            for (int i2 = 0; i2 < highScoreNames.length; i2++) {
                recordWriter.writeUTF(highScoreNames[i2]);
            }
            byte[] b = outBuffer.toByteArray();
            outBuffer = null;
            recordWriter = null;

            // The store name repeats the category, so each category keeps its own record.
            saved = saveRecord(new StringBuffer("420").append(recordCategory).toString(), b);
        } catch (Exception e) {
            saved = false;
        }
        return saved;

    }

    /**
     * Resets the high-score table of category 0 to its defaults, keeping the current category.
     */
    private static void resetHighScores() {

        int old = recordCategory;
        // Only category 0 exists in the shown callers; initDefaultRecords also saves.
        for (int i = 0; i < 1; i++) {
            initDefaultRecords(i);
        }
        recordCategory = old;
    }

    /**
     * Fills the high-score table for the given category with default entries and saves it.
     */
    private static void initDefaultRecords(int category) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        recordCategory = category;
        // Ranks 1 to 10 with default score, level and name, no id, and the current time.
        for (int row = 0; row < 10; row++) {
            highScores[row + 10] = row + 1;
            highScores[row] = getDefaultScore();
            highScores[row + 20] = getDefaultLevel();
            highScoreNames[row] = getDefaultName();
            highScores[row + 40] = 0;
            highScores[row + 30] = (int) (System.currentTimeMillis() / 1000);
            highScoreNames[row + 10] = "";
        }
        saveRecords();
    }

    /**
     * Default score of an empty high-score row.
     */
    private static int getDefaultScore() {
        return 0;
    }

    /**
     * Default extra value (the level) of an empty high-score row.
     */
    private static int getDefaultLevel() {
        return 0;
    }

    /**
     * Default name of an empty high-score row, also the name a finished game is entered under.
     */
    private static String getDefaultName() {
        initDefaultText();
        return defaultText;
    }

    /**
     * Enters the score of a finished game into the table of category 0.
     */
    private static void submitScore(int score) {
        // Entries from a finished game carry id 0, so every game adds a new row.
        addHighScore(0, getDefaultName(), score, currentLevel, 0, null);
    }

    /**
     * Builds the text of a high-score category: each row is encoded as <code>\u0014&lt;rank&gt; &lt;name&gt;\u0015&lt;score&gt;</code>, ready for
     * layoutText.
     */
    private static String serializeRecords(int category) {
        if (recordCategory != category) {
            loadRecords(category);
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 10; i++) {
            sb.append('\u0014');
            sb.append(highScores[i + 10]);
            sb.append(' ');
            sb.append(highScoreNames[i]);
            sb.append('\u0015');
            sb.append(highScores[i]);
        }

        return sb.toString();
    }

    /**
     * Splits a text into lines that fit the given width and stores them in lineTexts, lineValues and lineFlags, then computes the page count.
     * Control characters: '\n' breaks the line, \u0014, \u0016 and \u0015 set the alignment of the following line; inside a \u0014 line, \u0015
     * separates a label from a right-aligned value.
     *
     * @param fontIndex font index used to measure the text
     * @param width maximum line width in pixels
     * @param height height of the text area, used for the lines per page
     * @param remember whether to remember these parameters
     */
    private static void layoutText(int fontIndex, String text, int width, int height, boolean remember) {
        if (remember) {
            savedTextFont = fontIndex;
            savedText = text;
            savedTextWidth = width;
            savedTextHeight = height;
        }
        int pos = 0;
        // lineStart is the index just before the current line's first character, so a line is
        // text.substring(lineStart + 1, end).
        int lineStart = -1;
        int lastSpace = -1;
        int lineAlign = 17;
        for (int i = 0; i < 100; i++) {
            lineTexts[i] = null;
            lineValues[i] = null;
        }
        // The line arrays were just cleared, so their old strings can be collected.
        System.gc();

        layoutWidth = width;
        // Lines per page by font height: 235 px in a 15 px font gives 15.
        linesPerPage = height / getFontHeight(fontIndex);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String pendingLabel = null;
        int valueSeparator = -1;
        boolean hasText = false;
        int lastTick = (int) System.currentTimeMillis();
        layoutReady = false;
        for (; pos < text.length(); pos++) {
            // Keep the loading animation running during long layouts.
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                // Only runs outside play, where a paint with the loading box is allowed.
                showLoadingIndicator();
                lastTick = (int) System.currentTimeMillis();
            }
            // breakLine starts true, so '\n' and alignment codes met inside a line end it;
            // ordinary characters clear it.
            boolean breakLine = true;
            boolean stepBack = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char ch;
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    if (lineAlign == 20 && valueSeparator < 0) {
                        // Label/value separator: the label ends here.
                        pendingLabel = text.substring(lineStart + 1, pos);
                        valueSeparator = pos;
                        breakLine = false;
                        // After this, the separator counts as a space for breaking.
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }
            // An alignment code before any text only sets the alignment and is skipped. After
            // text, the code ends the line and applies to the next one.
            if (!hasText && nextAlign != -1) {
                // Alignment code at the start of a line.
                lineAlign = nextAlign;
                breakLine = false;
                nextAlign = -1;
                lineStart++;
            } else if (!breakLine && stringWidth(fontIndex, text.substring(lineStart + 1, pos + 1)) >= layoutWidth) {
                // Line too wide: break at the value separator, the last space, or before this character.
                breakLine = true;
                // A label/value line that overflows breaks at the separator: the label stays on
                // this line and the value goes to a right-aligned next line.
                if (valueSeparator >= 0) {
                    lineEnd = valueSeparator;
                    valueSeparator = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    // Breaks at the last space. pos returns there, so the rest is measured again
                    // on the next line.
                    lineEnd = lastSpace;
                } else {
                    // With no space, the line ends before the character preceding the one that
                    // overflowed, and stepBack makes the next line start at that character.
                    lineEnd = pos - 1;
                    stepBack = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character closes the final line, itself included.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }

            if (breakLine) {
                // Label/value line: the label stored earlier, plus the value from after the
                // separator to the break.
                if (valueSeparator >= 0) {
                    lineTexts[lineCount] = pendingLabel;
                    lineValues[lineCount] = text.substring(valueSeparator + 1, lineEnd);
                    lineFlags[lineCount] = -65535;
                    valueSeparator = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineFlags[lineCount] = lineAlign;
                }
                lineStart = lineEnd;
                // The for loop's pos++ resumes right after the break point.
                pos = lineEnd;
                if (stepBack) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    lineAlign = nextAlign;
                }
                int len;
                // For label/value lines only the label's width counts.
                if ((len = stringWidth(fontIndex, lineTexts[lineCount - 1])) > maxWidth) {
                    maxWidth = len;
                }
            }
        }

        pageCount = 0;
        // pageCount is lineCount / linesPerPage rounded up: 31 lines at 15 per page give 3.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxScrollLine = lineCount - linesPerPage;
        layoutReady = true;
        showLoading = false;
        System.gc();

    }

    /**
     * Draws one page of the laid-out lines starting at {@code beginLine}, each with the alignment stored in lineFlags. Label/value lines draw the
     * value right-aligned at {@code x + layoutWidth}.
     */
    private static void drawWrappedLines(int fontIndex, int x, int y, int beginLine) {

        if (!layoutReady) {
            return;
        }

        for (int ld = beginLine; ld < beginLine + linesPerPage; ld++) {
            // Lines past the end leave the rest of the page empty; y still only advances for drawn
            // lines.
            if (ld < 0 || ld >= 100 || ld >= lineCount) {
                continue;
            }
            int flags = lineFlags[ld];
            boolean complexLabel = false;
            int currentX = x;
            // Label/value lines draw the label on the left and the value right-aligned one layout
            // width further on.
            if (flags == -65535) {
                flags = 20;
                complexLabel = true;

            }
            // The anchor bits place x: HCENTER centers it in layoutWidth, RIGHT uses its right
            // edge, and anything else the left edge.
            if ((flags & 1) != 0) {
                currentX = x + (layoutWidth >> 1);
            }
            if ((flags & 8) != 0) {
                currentX = x + layoutWidth;

            }

            drawText(fontIndex, lineTexts[ld], currentX, y, flags);
            if (complexLabel) {
                drawText(fontIndex, lineValues[ld], currentX + layoutWidth, y, 24);

            }

            y += getFontHeight(fontIndex);
        }
    }

    /**
     * Lays out a text inside a padded box and computes the box bounds (boxX/boxY/boxW/boxH, padding included) and the text origin (textX/textY).
     * With non-zero {@code alignFlags} the box shrinks to fit the text: 4 and 8 act vertically (only for a single page), 1 and 2 horizontally.
     */
    private static void layoutTextBox(int fontIndex, String text, int x, int y, int w, int h, int paddingX, int paddingY, int alignFlags, boolean remember) {
        maxWidth = 0;
        layoutText(fontIndex, text, w - (paddingX << 1), h - (paddingY << 1), remember);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxW = w - (paddingX << 1);
        boxH = h - (paddingY << 1);
        textX = boxX;
        textY = boxY;
        // Center the text vertically when it is shorter than the box.

        int textHeight = lineCount * getFontHeight(fontIndex);
        if (textHeight < boxH) {
            // Example: a 200 px box with 12 px padding leaves 176 px; two 15 px lines (30 px)
            // start 88 - 15 = 73 px down.
            textY = textY + (boxH >> 1) - (textHeight >> 1);

        }
        if (alignFlags != 0) {
            if (pageCount == 1) {

                // Vertical shrinking needs the whole text on one page, since a box sized to one
                // page could not hold more.
                int freeHeight = h - (paddingY << 1) - textHeight;
                // With both 4 and 8, the box is centered on the text: in the 176 px example it
                // moves down 73 px and becomes 30 px high.
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += freeHeight >> 1;
                    boxH -= freeHeight;
                } else if ((alignFlags & 4) != 0) {
                    textY = boxY + boxH - textHeight;

                    boxY = textY;
                    boxH = textHeight;

                } else if ((alignFlags & 8) != 0) {
                    textY = boxY;
                    boxH = textHeight;

                }

            }

            // `maxWidth` is the widest laid-out line.

            int freeWidth = w - (paddingX << 1) - maxWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += freeWidth >> 1;
                boxW -= freeWidth;
            } else if ((alignFlags & 1) != 0) {
                // With only 1, the box moves right by half the free width and loses that half, so
                // its right edge stays.
                boxX += freeWidth >> 1;
                boxW -= freeWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                // With only 2, the left edge stays and the right edge moves in by half the free
                // width.
                boxW -= freeWidth >> 1;

            }

        }
        // Grow the box back by the padding.

        boxX -= paddingX;
        // Restores the padding around the shrunk box: the 30 px example becomes 54 px tall.
        boxY -= paddingY;
        boxW += paddingX << 1;
        boxH += paddingY << 1;
        layoutFont = fontIndex;
        boxFirstLine = 0;
    }

    /**
     * Sets the default text to an empty string the first time it is called.
     */
    private static void initDefaultText() {
        if (!defaultTextReady) {
            defaultTextReady = true;
            defaultText = "";
        }
    }

    /**
     * Runs once per game frame, handling expiry, frame stepping and movement for each of the 40
     * records.
     */
    private static void updateParticles() {
        for (int idx = 0; idx < 14 * 40; idx += 14) {
            // Expired records are freed before anything else is done with them.
            if (accumulatedTime > particles[idx + 9])
                clearParticle(idx);
            else {
                if (particles[idx + 12] > 0 && accumulatedTime > particles[idx + 13]) {
                    // Frames spread over the life: the rate from initParticleMotion times the
                    // remaining time is subtracted from the last frame. For frames 45 to 54 over
                    // 675 ms the rate is (9 << 16) / 675 = 873, and with 337 ms left, 873 * 337 >>
                    // 16 = 4 gives frame 50.
                    if (particles[idx + 10] == -1) {
                        particles[idx + 13] = accumulatedTime + 10;
                        particles[idx + 8] = particles[idx + 11] - ((particles[idx + 12] * (particles[idx + 9] - accumulatedTime)) >> 16);
                    } else {
                        particles[idx + 13] = accumulatedTime + particles[idx + 12];
                        particles[idx + 8]++;
                        // Past the last frame, the particle loops back to loopFrame, or is removed
                        // when that is negative.
                        if (particles[idx + 8] > particles[idx + 11]) {
                            if (particles[idx + 10] < 0) {
                                clearParticle(idx);
                                continue;
                            }
                            particles[idx + 8] = particles[idx + 10];
                        }
                    }
                }

                if (particles[idx] == 2) {
                    // Thrown: x moves by speed per ms, and y follows the parabola.
                    int newX = particles[idx + 6] + (particles[idx + 3] * stepTime);
                    int newY = trajectoryY(idx, newX);
                    particles[idx + 6] = newX;
                    particles[idx + 7] = newY;
                } else if (particles[idx] == 1) {
                    int targetX = particles[idx + 4] + particles[idx + 2];
                    int targetY = particles[idx + 5] + particles[idx + 1];
                    if (particles[idx + 6] == targetX && particles[idx + 7] == targetY)
                        particles[idx] = 0;
                    else {
                        int curX = particles[idx + 6];
                        int curY = particles[idx + 7];
                        int dx = targetX - curX;
                        int dy = targetY - curY;
                        // Dropping 10 bits keeps the squares within int range for moves of a few
                        // cells.
                        int sx = dx >> 10;
                        int sy = dy >> 10;
                        int speed = particles[idx + 3];
                        int step = speed * stepTime;
                        int dist;
                        // Straight moves skip the square root.
                        if (dx == 0)
                            dist = dy > 0 ? sy : -sy;
                        else if (dy == 0)
                            dist = dx > 0 ? sx : -sx;
                        else
                            dist = integerSqrt(sx * sx + sy * sy) >> 4;
                        if (dist != 0) {
                            // sx / dist is the direction cosine, so each frame moves speed *
                            // stepTime along the line.
                            curX += (sx * step) / dist;
                            curY += (sy * step) / dist;
                        }
                        // Clamped so the particle never overshoots. The frame after it lands finds
                        // it on target and sets type 0, which ends it.
                        if (dy > 0 && curY > targetY) curY = targetY;
                        if (dy < 0 && curY < targetY) curY = targetY;
                        if (dx > 0 && curX > targetX) curX = targetX;
                        if (dx < 0 && curX < targetX) curX = targetX;
                        particles[idx + 6] = curX;
                        particles[idx + 7] = curY;
                    }
                } else if (particles[idx] == 4) {
                    // Shaking: a fresh random offset each frame, within half the range either
                    // side.
                    int targetX = (particles[idx + 2] >> 1) - (nextRandomPositive() % particles[idx + 2]);
                    int targetY = (particles[idx + 1] >> 1) - (nextRandomPositive() % particles[idx + 1]);
                    particles[idx + 6] = particles[idx + 4] + targetX;
                    particles[idx + 7] = particles[idx + 5] + targetY;
                }
            }
        }
    }

    private static void drawParticles() {
        // Particles are clipped to the view width.
        setClipRect((SCREEN_WIDTH - viewWidth) >> 1, 0, viewWidth, 320);
        for (int idx = 0; idx < 14 * 40; idx += 14)
            if (particles[idx] != 0) {
                int screenX = toScreenX(particles[idx + 6]);
                int screenY = toScreenY(particles[idx + 7]);
                drawImageTransformed(particles[idx + 8], screenX, screenY, 3, 0);
                // Particles far off-screen are freed.
                if (screenX < -30 || screenX > 270 || screenY < -40 || screenY > 360)
                    clearParticle(idx);
            }
        setClipRect(0, 0, SCREEN_WIDTH, 320);
    }

    private static void allocateParticles() {
        if (particles == null)
            particles = new int[14 * 40];
        for (int idx = 0; idx < 14 * 40; idx += 14)
            clearParticle(idx);
    }

    private static void releaseParticles() {
        particles = null;
    }

    private static void clearParticle(int idx) {
        particles[idx] = 0;
    }

    // Takes a free record, or a random one when all are busy, and returns its offset.
    // Record 0 is never handed out: a link of 0 counts as no particle (updatePieces).
    private static int addParticle(int type, int x, int y, int frame, int life) {
        int idx = 14;
        while (idx < 14 * 40 && particles[idx] != 0)
            idx += 14;
        // When every record is busy, one of records 1 to 39 is overwritten at random.
        if (idx == 14 * 40)
            idx = 14 + nextRandomPositive() % 39 * 14;
        particles[idx] = type;
        particles[idx + 4] = particles[idx + 6] = x;
        particles[idx + 5] = particles[idx + 7] = y;
        particles[idx + 8] = frame;
        particles[idx + 9] = accumulatedTime + life;
        // Loop frame -2 and interval 0 mean no frame animation until initParticleMotion.
        particles[idx + 10] = -2;
        particles[idx + 11] = frame;
        particles[idx + 12] = 0;
        return idx;
    }

    // stays where it is
    private static int addFlashParticle(int x, int y, int frame, int life) {
        return addParticle(3, x, y, frame, life);
    }

    // moves to x + dx, y + dy, arriving at the end of its life
    private static int addMovingParticle(int x, int y, int dx, int dy, int frame, int life) {
        int idx = addParticle(1, x, y, frame, life);
        particles[idx + 2] = dx;
        particles[idx + 1] = dy;
        // Speed in 16.16 units per ms, so the move takes life ms. dx = dy = 32768 over 675 ms
        // gives sqrt(32 * 32 + 32 * 32) = 45.25, * 16 = 724, << 6 = 46336, / 675 = 68.
        particles[idx + 3] = (integerSqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) << 6) / life;
        return idx;
    }

    // a splinter flying off up to a cell away in any direction
    private static int addRandomParticle(int x, int y, int frame) {
        // Offsets between -65536 and 65535 on each axis, reached in 1000 ms.
        return addMovingParticle(x, y, nextRandomPositive() % 131072 - 65536, nextRandomPositive() % 131072 - 65536, frame, 1000);
    }

    // thrown along trajectoryY: rises by height and comes down again distance further, speed per ms
    private static int addThrownParticle(int x, int y, int height, int distance, int speed, int frame, int life) {
        int idx = addParticle(2, x, y, frame, life);
        particles[idx + 1] = height;
        particles[idx + 2] = distance;
        // The speed takes the sign of the distance, so x moves toward the landing point.
        particles[idx + 3] = distance < 0 ? -speed : speed;
        return idx;
    }

    // jumps around x, y within rangeX by rangeY
    private static int addShakingParticle(int x, int y, int rangeX, int rangeY, int frame, int life) {
        int idx = addParticle(4, x, y, frame, life);
        particles[idx + 2] = rangeX;
        particles[idx + 1] = rangeY;
        return idx;
    }

    // Frames run to lastFrame every interval ms, then go on from loopFrame (below 0: the particle ends);
    // loopFrame -1 spreads them over the rest of the particle's life.
    private static void initParticleMotion(int idx, int loopFrame, int lastFrame, int interval) {
        particles[idx + 10] = loopFrame;
        particles[idx + 11] = lastFrame;
        particles[idx + 12] = interval;
        particles[idx + 13] = accumulatedTime + interval;
        // Rate in 16.16 frames per ms. At least 1 ms of life avoids dividing by zero.
        if (loopFrame == -1)
            particles[idx + 12] = ((lastFrame - particles[idx + 8]) << 16) / Math.max(1, particles[idx + 9] - accumulatedTime);
    }

    // y of a thrown particle at x: a parabola through its start that peaks [1] higher halfway along [2]
    private static int trajectoryY(int idx, int x) {
        // t is the progress from 0 to 65536. 4 * t * (65536 - t) >> 32 reaches 1 at t = 32768, so
        // the full height is added halfway.
        long t = ((long) (x - particles[idx + 4]) << 16) / particles[idx + 2];
        return particles[idx + 5] - (int) (4L * particles[idx + 1] * t * (65536 - t) >> 32);
    }

    // square root with four fraction bits: updateParticles shifts them off
    private static int integerSqrt(int value) {
        // Example: 2048 gives 45.25 * 16 = 724.
        return value > 0 ? (int) (Math.sqrt(value) * 16) : 0;
    }

    private static int nextRandom() {
        if (random == null)
            random = new Random();
        return random.nextInt();
    }

    private static int nextRandomPositive() {
        // Clearing the sign bit keeps the modulo results callers take non-negative.
        return nextRandom() & 0x7FFFFFFF;
    }

    private static void resetScorePopups() {
        nextPopup = 0;
        if (scorePopups == null)
            scorePopups = new int[12 * 4];
        // A popup is live while its expiry time is after gameTime; 0 frees it.
        for (int i = 0; i < 12; i++)
            scorePopups[(i * 4) + 3] = 0;
    }

    private static void releaseScorePopups() {
        scorePopups = null;
    }

    /**
     * Stored in board units so that it can rise in small fixed-point steps.
     */
    private static int addScorePopup(int screenX, int screenY, int kind) {
        int slot = nextPopup << 2;
        scorePopups[slot] = toBoardX(screenX);
        scorePopups[slot + 1] = toBoardY(screenY);
        scorePopups[slot + 2] = kind;
        // Each popup lives 700 ms.
        scorePopups[slot + 3] = gameTime + 700;
        if (++nextPopup == 12) nextPopup = 0;
        return slot >> 2;
    }

    private static void updateScorePopups() {
        for (int i = 0; i < 12 * 4; i += 4) {
            if (scorePopups[i + 3] > gameTime) {
                // Rises 80 board units per ms: about 56000 units, or 20 px, over its life.
                int drop = stepTime * 80;
                scorePopups[i + 1] -= drop;
            } else
                scorePopups[i + 3] = 0;
        }
    }

    private static void drawScorePopups() {
        // Clipped to the 192 px playing area.
        setClipRect(boardX + 4, boardY + 4, 192, 192);
        for (int i = 0; i < 12 * 4; i += 4)
            if (scorePopups[i + 3] > gameTime) {
                int screenX = toScreenX(scorePopups[i]);
                int screenY = toScreenY(scorePopups[i + 1]);
                // Digit sprites start at image 79.
                drawNumber(scorePopups[i + 2], screenX, screenY, 3, 79);
            }
        setClipRect(0, 0, SCREEN_WIDTH, 320);
    }

    /**
     * Digits are drawn right to left from the least significant one, so x is first moved to the
     * right edge.
     */
    private static void drawNumber(int value, int x, int y, int anchor, int base) {
        int totalWidth = digitsWidth(value, base);
        // Example: value 305 with 8 px digits, centered at 120: x becomes 132, and the digits go
        // at right edges 132, 124 and 116.
        if (anchor == 1 || anchor == 33 || anchor == 17 || anchor == 3)
            x += (totalWidth >> 1);
        else if (anchor == 4 || anchor == 36 || anchor == 20 || anchor == 6)
            x += totalWidth;
        int digitAnchor;
        // The digit anchor keeps the vertical part and adds right alignment: VCENTER|RIGHT,
        // TOP|RIGHT or BOTTOM|RIGHT.
        if (anchor == 2 || anchor == 3 || anchor == 6 || anchor == 10)
            digitAnchor = 10;
        else if (anchor == 16 || anchor == 17 || anchor == 20 || anchor == 24)
            digitAnchor = 24;
        else
            digitAnchor = 40;
        // The do-while draws a single 0 for value 0.
        do {
            int digit = value % 10;
            value /= 10;
            drawImageTransformed(base + digit, x, y, digitAnchor, 0);
            x -= getImageWidth(base + digit);
        } while (value > 0);
    }

    private static int digitsWidth(int value, int base) {
        int width = 0;
        do
            width += getImageWidth(base + (value % 10));
        while ((value /= 10) > 0);
        return width;
    }

    private static void setupPanel(int top, int width, int height) {
        resetPanel();
        panelTop = top;
        panelHeight = height;
        panelWidth = width;
        // The text is treated as two pixels shorter than the font. panelTextRestY centers it, and
        // panelBorder is the space left above it.
        panelTextRestY = top + ((height - (getFontHeight(0) - 2)) >> 1) + 1;
        panelBorder = ((height - (getFontHeight(0) - 2) + 1) >> 1);
        panelVisible = width > 0 && height > 0;
        // A border of 0 is raised to 1, and the panel grows by 2 px to keep room for the text.
        if (panelBorder == 0) {
            panelHeight += 2;
            panelBorder = 1;
        }
    }

    private static void setPanelState(int state) {
        nextMessage = state;
        // The combo is captured now because comboCount changes before the message is shown.
        if (state == 54)
            messageCombo = comboCount;
    }

    private static void resetPanel() {
        panelText = null;
        nextMessage = -1;
        // The panel deadline restarts from now so an old deadline does not end the next message.
        panelDeadline = gameTime;
    }

    /**
     * Takes the queued message, sets its text and mode, and then places it for the chosen entry.
     */
    private static void updatePanelText() {
        if (!panelVisible) return;
        int state = nextMessage;
        nextMessage = -1;
        switch (state) {
            case 52:
                panelText = strings[52];
                panelScrollMode = 3;
                break;

            case 53:
                panelText = strings[53];
                panelScrollMode = -1;
                break;

            case 54:
                // The combo counts from 0, so the message shows one more.
                panelText = replaceParam(strings[54], "" + (messageCombo + 1), 1);
                panelScrollMode = 0;
                break;

            case 55:
                panelText = strings[55];
                panelScrollMode = 0;
                // 55 chains to 56, and 57 to 58, the best score.
                nextMessage = 56;
                break;

            case 56:
                panelText = strings[56];
                // Alternates direction against the message before it.
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                break;

            case 57:
                panelText = strings[57];
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                nextMessage = 58;
                break;

            case 58:
                panelText = replaceParam(strings[58], bestScore + "", 1);
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                break;

            case 59:
                panelText = strings[59];
                panelScrollMode = 0;
                break;

            default:
                panelText = null;
                break;
        }

        // Text too wide for the panel always scrolls across.
        if (stringWidth(0, panelText) > panelWidth - panelBorder)
            panelScrollMode = 3;
        int textWidth = stringWidth(0, panelText);

        switch (panelScrollMode) {
            case -1:
                panelTextX = ((SCREEN_WIDTH - textWidth) >> 1);
                panelTextY = panelTop + panelHeight;
                // The speed covers panelHeight in 600 ms.
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 600;
                break;

            case 0:
                panelTextX = ((SCREEN_WIDTH - textWidth) >> 1);
                panelTextY = panelTextRestY;
                // Starts at rest, then behaves like mode -1 with a 3000 ms hold before it leaves.
                panelScrollMode = -1;
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 3000;
                break;

            case 1:
                panelTextX = ((SCREEN_WIDTH - textWidth) >> 1);
                panelTextY = panelTop - panelHeight;
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 600;
                break;

            case 3:
                panelTextY = panelTextRestY;
                panelTextX = 120 - (panelWidth >> 1) - textWidth;
                // Moves from x = -textWidth to the panel's right edge over 6000 ms: the speed
                // spans 240 - startX, which equals 120 + panelWidth / 2 + textWidth.
                panelScrollSpeed = ((SCREEN_WIDTH - panelTextX) << 16) / 6000;
                panelDeadline = gameTime + 6000;
                break;
        }
    }

    /**
     * When the panel is free, shows the queued message, or during play queues the best-score pair
     * again, so it keeps cycling.
     */
    private static void updatePanelMove() {
        if (!panelVisible) return;
        if (panelText == null) {
            if (nextMessage >= 0)
                updatePanelText();
            else if (bestScore > 0 && gamePhase == 1)
                nextMessage = 57;
        } else {
            // progress counts down from the full distance to 0 as gameTime reaches the deadline.
            int progress = (panelScrollSpeed * (panelDeadline - gameTime)) >> 16;
            switch (panelScrollMode) {
                case -1:
                    // Entering from below: the text slides up to rest, then holds for 3000 ms.
                    if (panelTextY > panelTextRestY) {
                        panelTextY = panelTextRestY + progress;
                        if (panelTextY > panelTextRestY && gameTime < panelDeadline)
                            break;
                        panelTextY = panelTextRestY;
                        panelDeadline = gameTime + 3000;
                        break;
                    }
                    // In the last 600 ms it slides up out of the panel: at deadline - 600,
                    // progress is panelHeight and the text is at rest; at the deadline it is one
                    // panel height higher.
                    if (gameTime > panelDeadline - 600)
                        panelTextY = panelTextRestY - panelHeight + progress;
                    break;

                case 1:
                    // Mirror image of mode -1: enters from above, leaves downward.
                    if (panelTextY < panelTextRestY) {
                        panelTextY = panelTextRestY - progress;
                        if (panelTextY < panelTextRestY && gameTime < panelDeadline)
                            break;
                        panelTextY = panelTextRestY;
                        panelDeadline = gameTime + 3000;
                        break;
                    }
                    if (gameTime > panelDeadline - 600)
                        panelTextY = panelTextRestY + panelHeight - progress;
                    break;

                case 3:
                    panelTextX = 120 + (panelWidth >> 1) - progress;

                default:
                    break;
            }
            // Once the deadline passes the panel is free for the next message.
            if (gameTime > panelDeadline)
                panelText = null;
        }
    }

    /**
     * Also drawn into the cached background, so only the text is drawn each frame.
     */
    private static void drawPanelFrame() {
        if (!panelVisible) return;
        int top = panelTop;
        int left = (SCREEN_WIDTH - panelWidth) >> 1;
        graphics.setColor(0x959595);
        graphics.fillRect(left, top, panelWidth, panelHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(left + panelBorder, top + panelBorder, panelWidth - 2 * panelBorder, panelHeight - 2 * panelBorder);
        if (panelBorder == 2) {
            graphics.setColor(0xDADADA);
            graphics.drawRect(left, top, panelWidth - 1, panelHeight - 1);
        } else if (panelBorder > 2) {
            graphics.setColor(0xDADADA);
            graphics.drawRect(left + 1, top + 1, panelWidth - 3, panelHeight - 3);
        }
    }

    private static void drawPanelText() {
        if (!panelVisible || panelText == null) return;
        int left = 120 - (panelWidth >> 1);
        int top = panelTop;
        // Clipped to the panel interior, so moving text is cut at the border.
        setClipRect(left + panelBorder, top + panelBorder, panelWidth - 2 * panelBorder, panelHeight - 2 * panelBorder);
        graphics.setColor(0xFFFFFF);
        drawText(0, panelText, panelTextX, panelTextY - 1, 20);
        setClipRect(0, 0, SCREEN_WIDTH, 320);
    }

    private static void releaseResources() {
        layoutPending = true;
        // slotX and slotY are recreated here because layoutScreen writes into them.
        slotX = new int[6];
        slotY = new int[6];
        cells = null;
        effectSprites = null;
        slotFilled = null;
        particles = null;
        scorePopups = null;
    }

    private static void initGame() {
        // init variables
        if (layoutPending) {
            numberFrames = new int[8];
            wildFrameBases = new int[8];
            colorOffsets = new int[5];
            numberFrames[0] = 3;
            numberFrames[1] = 233;
            numberFrames[2] = 10;
            numberFrames[3] = 247;
            numberFrames[4] = 17;
            numberFrames[5] = 240;
            numberFrames[6] = 24;
            numberFrames[7] = 254;
            wildFrameBases[0] = 119;
            wildFrameBases[1] = 127;
            wildFrameBases[2] = 159;
            wildFrameBases[3] = 151;
            wildFrameBases[4] = 143;
            wildFrameBases[5] = 135;
            wildFrameBases[6] = 167;
            wildFrameBases[7] = 175;
            colorOffsets[0] = 0;
            colorOffsets[1] = 0;
            colorOffsets[2] = 1;
            colorOffsets[3] = 1;
            colorOffsets[4] = 2;
            // 480 bytes = 120 ints, from offset 62 of b0.
            spawnWeights = loadInts(0, 62, 480, null);
            backgroundReady = false;
            // Needs slotX and slotY from releaseResources, and draws with the game images already
            // loaded.
            layoutScreen();
            layoutPending = false;
        }
        clearMessage();
        displayedScore = 0;
        triggerTime = 0;
        collectedSlots = 0;
        matchCount = 0;
        clickCount = 0;
        comboCount = 0;
        boardDirty = false;
        blinking = false;
        flipping = false;
        animating = false;
        spawnWeightTotal = 0;
        lastAnimTime = 0;
        lastPieceAnimTime = 0;
        // The cursor starts near the board center.
        cursorRow = 4;
        cursorCol = 4;
        bonusStage = -1;
        // the board cells and the item sprites
        if (cells == null) {
            cells = new Cell[BOARD_SIZE * BOARD_SIZE];
            for (int i = 0; i < BOARD_SIZE * BOARD_SIZE; i++) {
                cells[i] = new Cell();
                // 512 marks an empty cell, which drawBoard skips until setupLevel fills it.
                cells[i].flags = 512;
            }
        }
        if (effectSprites == null) {
            effectSprites = new Cell[8 * 5];
            for (int i = 0; i < 8 * 5; i++) {
                effectSprites[i] = new Cell();
                effectSprites[i].flags = 0;
            }
        }
        if (slotFilled == null)
            slotFilled = new boolean[6];
        for (int i = 0; i < 6; i++)
            slotFilled[i] = false;
        // Particles and popups are reset, and their arrays allocated if needed, for each game.
        resetScorePopups();
        allocateParticles();
    }

    private static void freeGame() {
        for (int i = 0; i < BOARD_SIZE * BOARD_SIZE; i++)
            cells[i] = null;
        for (int i = 0; i < 8 * 5; i++)
            effectSprites[i] = null;
        cells = null;
        effectSprites = null;
        slotFilled = null;
        releaseScorePopups();
        releaseParticles();
    }

    private static void layoutScreen() {
        viewWidth = SCREEN_WIDTH;
        boardX = 20;
        if (boardX < 0) boardX = 0;
        if (boardX + 231 > 120 + (viewWidth >> 1) - 4) {
            int excess = viewWidth - 231;
            if (excess < 0) excess = 0;
            // With viewWidth 240: 20 + 231 = 251 > 236, so the excess is 9 and boardX = 5 - 1 = 4.
            boardX = 4 + 1 - (excess / 6);
            if (boardX < 0) boardX = 0;
        }
        int centerX = 120 + (viewWidth >> 1);
        // + binds before >>: (4 + 200 + 240 - 30) >> 1 = 207.
        gaugeX = boardX + 200 + centerX - 30 >> 1;
        if (gaugeX > 210) gaugeX = 210;

        int layoutHeight = 194 + 29;
        int sideWidth = 0;
        int sideHeight = 0;
        int hasSide = 0;
        // The panel is used when one font line fits below the board area.
        if (239 + (getFontHeight(0) - 2) <= 320) {
            hasSide = 1;
            sideWidth = SCREEN_WIDTH;
            sideHeight = 80 + 1;
            if (getFontHeight(0) - 2 + 6 < 80 + 1)
                sideHeight = getFontHeight(0) - 2 + 6;
            // Keeps the free space around the text even, so it centers on whole pixels.
            if ((sideHeight - (getFontHeight(0) - 2) & 1) == 1) sideHeight++;
            layoutHeight += sideHeight;
        }
        // With a font height of 14: sideHeight 18, layoutHeight 241, (304 - 241) >> 1 = 31, so
        // boardY is 54.
        boardY = 304 - layoutHeight >> 1;
        if (boardY < 0) boardY = 0;
        boardY += 23;
        gaugeY = boardY + 100 + 94;
        if (gaugeY > 304) gaugeY = 304;
        if (hasSide != 0) {
            int x = boardY + 200;
            // Centers the panel in the space between the board bottom and y 304: 270 in the
            // font-14 example.
            if (sideHeight < 304 - x)
                x += 304 - x - sideHeight >> 1;
            setupPanel(x, sideWidth, sideHeight);
        } else
            setupPanel(0, 0, 0);
        int firstButtonX = 120 - (viewWidth >> 1) + 11;
        slotX[0] = firstButtonX;
        // The slots are 30 px apart: 11, 41, 71, 101, 131 and 161.
        slotX[1] = slotX[0] + (BLOCK_SIZE >> 2) + 19;
        slotX[2] = slotX[1] + (BLOCK_SIZE >> 2) + 19;
        slotX[3] = slotX[2] + (BLOCK_SIZE >> 2) + 19;
        slotX[4] = slotX[3] + (BLOCK_SIZE >> 2) + 19;
        slotX[5] = slotX[4] + (BLOCK_SIZE >> 2) + 19;
        // Halfway above the board top: 18 for a boardY of 54.
        slotY[0] = boardY - 17 >> 1;
        slotY[1] = boardY - 17 >> 1;
        slotY[2] = boardY - 17 >> 1;
        slotY[3] = boardY - 17 >> 1;
        slotY[4] = boardY - 17 >> 1;
        slotY[5] = boardY - 17 >> 1;
        int barSpace = viewWidth - BLOCK_SIZE - BLOCK_SIZE;
        if (barSpace > 200)
            barSpace = 200;
        barWidth = barSpace;

        // Draws the static parts once into image 289. graphics must point at the image while
        // renderFrame runs, and backgroundReady must still be false so renderFrame takes the full
        // drawing path.
        createBlankImage(289, SCREEN_WIDTH, 320);
        selectImageGraphics(289);
        renderFrame(true);
        backgroundReady = true;
        selectMainGraphics();
    }

    private static int getCellFlags(int row, int col) {
        return cells[row * BOARD_SIZE + col].flags;
    }

    private static boolean isCellUpright(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        // Turning cells count as neither upright nor across, which takes them out of runs.
        return (cellFlags & 0x1) != 0 && (cellFlags & 0x10) == 0;
    }

    private static boolean isCellAcross(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        return (cellFlags & 0x1) == 0 && (cellFlags & 0x10) == 0;
    }

    private static boolean isCellClearing(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        // 0x1c0 means exploding, exploded or in a scored run.
        return (cellFlags & 0x1c0) != 0;
    }

    private static boolean isCellMarked(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        return (cellFlags & 0x80) != 0;
    }

    private static boolean isCellTurning(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        return (cellFlags & 0x10) != 0;
    }

    private static boolean isCellMoving(int row, int col) {
        int cellFlags = cells[row * BOARD_SIZE + col].flags;
        return (cellFlags & 0x20) != 0;
    }

    private static int getCellColor(int row, int col) {
        return cells[row * BOARD_SIZE + col].color;
    }

    private static int getCellKind(int row, int col) {
        return cells[row * BOARD_SIZE + col].kind;
    }

    /**
     * Replaces the low three bits (orientation and run links) with state; any bits of state above
     * 7 are ORed in.
     */
    private static void setCellState(int row, int col, int state) {
        int index = row * BOARD_SIZE + col;
        int oldFlags = cells[index].flags;
        cells[index].flags = cells[index].flags & ~7 | state;
        // cells being cleared keep their current sprite
        if ((cells[index].flags & 0x1c0) != 0)
            return;
        // A cell that newly links to the previous one sparkles at the joint.
        if ((oldFlags & 2) == 0 && (state & 2) != 0)
            spawnEffects(row, col, state);
        updateCellSprite(index, state, oldFlags);
    }

    private static void updateCellSprite(int cell, int newFlags, int oldFlags) {
        if (cells[cell].kind == 5) {
            // A newly turning kind-5 cell plays two frames starting at 117 (upright) or 114, 100
            // ms each.
            if ((newFlags & 16) != 0 && (oldFlags & 16) == 0) {
                if ((newFlags & 1) != 0)
                    cells[cell].frame = 117;
                else
                    cells[cell].frame = 114;
                cells[cell].endFrame = cells[cell].frame + 2 - 1;
                cells[cell].timer = gameTime + 100;
            } else
                cells[cell].frame = wildFrameBases[newFlags & 7];
            return;
        }
        if ((newFlags & 16) != 0 && (oldFlags & 16) == 0) {
            // Other kinds: the turning sprite starts at 261 + color or 275 + color and steps by 7,
            // so two frames are shown.
            if ((cells[cell].flags & 1) == 0)
                cells[cell].frame = 261 + cells[cell].color;
            else
                cells[cell].frame = 275 + cells[cell].color;
            cells[cell].endFrame = cells[cell].frame + 7;
            cells[cell].timer = gameTime + 100;
        } else
            cells[cell].frame = numberFrames[newFlags & 7] + cells[cell].color;
    }

    private static boolean sameGroup(int row1, int col1, int row2, int col2) {
        if (isCellUpright(row1, col1) && isCellUpright(row2, col2) || isCellAcross(row1, col1) && isCellAcross(row2, col2)) {
            // kind 5 matches any color
            if (getCellColor(row1, col1) == getCellColor(row2, col2) || getCellKind(row1, col1) == 5 || getCellKind(row2, col2) == 5) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cells in different phases, falling or clearing, never link.
     */
    private static boolean sameCell(int row1, int col1, int row2, int col2) {
        if (isCellMoving(row1, col1) != isCellMoving(row2, col2)) {
            return false;
        } else if (isCellClearing(row1, col1) != isCellClearing(row2, col2)) {
            return false;
        } else {
            return sameGroup(row1, col1, row2, col2);
        }
    }

    /**
     * Weighted pick by the level's row of spawnWeights; levels past 20 use row 19. Example:
     * weights 50, 30 and 20 with a roll of 60 give kind 1. Needs spawnWeightTotal above 0, which
     * setupLevel computes.
     */
    private static int randomKind() {
        int roll = nextRandomPositive() % spawnWeightTotal;
        int total = 0;
        int row;
        if (currentLevel >= 20) {
            row = 19;
        } else {
            row = currentLevel - 1;
        }

        for (int kind = 0; kind < 6; ++kind) {
            total += spawnWeights[kind * 20 + row];
            if (roll < total) {
                return kind;
            }
        }

        return 0;
    }

    /**
     * Length of the run through the cell along its orientation, stopping at empty cells (512).
     */
    private static int countRun(int row, int col) {
        int length = 1;
        if (isCellUpright(row, col)) {
            for (int i = row - 1; i >= 0 && (getCellFlags(i, col) & 512) == 0 && sameGroup(i, col, i + 1, col); --i) {
                ++length;
            }

            for (int i = row + 1; i < BOARD_SIZE && (getCellFlags(i, col) & 512) == 0 && sameGroup(i, col, i - 1, col); ++i) {
                ++length;
            }
        } else {
            for (int i = col - 1; i >= 0 && (getCellFlags(row, i) & 512) == 0 && sameGroup(row, i, row, i + 1); --i) {
                ++length;
            }

            for (int i = col + 1; i < BOARD_SIZE && (getCellFlags(row, i) & 512) == 0 && sameGroup(row, i, row, i - 1); ++i) {
                ++length;
            }
        }

        return length;
    }

    private static void placeTile(int row, int col) {
        int kind = 0;
        int index = row * BOARD_SIZE + col;

        // Rerolls up to ten times while the new tile would already form a run of three
        for (int attempt = 0; attempt < 10; ++attempt) {
            kind = randomKind();
            int flip = nextRandomPositive() & 1;
            int color;
            if (kind == 4) {
                color = 6;
            } else if (kind == 5) {
                color = 7;
            } else {
                // Level 1 gives colors 0, 0, 1, 1, 2 by roll; level 3 shifts them to 2, 2, 3, 3,
                // 4.
                color = (colorOffsets[nextRandomPositive() % 5] + currentLevel - 1) % 6;
            }

            cells[index].color = color;
            cells[index].kind = kind;
            cells[index].endFrame = 0;
            cells[index].timer = gameTime;
            cells[index].flags = 0;
            setCellState(row, col, flip);
            // During play new tiles may complete runs; only at setup are they rerolled to avoid
            // runs.
            if (gamePhase == 1 || countRun(row, col) < 3) {
                break;
            }
        }

        if (kind == 5) {
            // Starts a wild tile at a random point of its eight-frame cycle.
            cells[index].frame += nextRandomPositive() % 8;
        }

        if (kind == 3 || kind == 1 || kind == 2) {
            int slot = 0;

            while (slot < 40 && effectSprites[slot].flags != 0) {
                ++slot;
            }

            int link;
            if (slot >= 40) {
                // With no free item sprite, the tile becomes a plain kind 0.
                cells[index].kind = 0;
                link = -1;
            } else {
                effectSprites[slot].flags = 1;
                effectSprites[slot].kind = kind;
                effectSprites[slot].timer = accumulatedTime;
                effectSprites[slot].endFrame = 0;
                switch (kind) {
                    case 1:
                        effectSprites[slot].frame = 89 + nextRandomPositive() % 3;
                        effectSprites[slot].endFrame = 91;
                        break;
                    case 2:
                        effectSprites[slot].frame = 92 + nextRandomPositive() % 3;
                        effectSprites[slot].endFrame = 94;
                        break;
                    case 3:
                        // Kind 3 items show one of six pieces, and frame - 101 picks the
                        // collection slot they fly to.
                        effectSprites[slot].frame = 101 + nextRandomPositive() % 6;
                        effectSprites[slot].endFrame = effectSprites[slot].frame;
                }

                link = slot;
            }

            cells[index].link = link;
        } else {
            cells[index].link = -1;
        }

    }

    /**
     * Links each across cell to an equal left neighbour (states 2, 4 and 6) and scores every
     * finished run of three or more. Returns whether any run scored.
     */
    private static boolean scanRows() {
        boolean found = false;

        for (int row = 0; row < BOARD_SIZE; ++row) {
            boolean extending = false;
            int runLength = 0;
            if (isCellAcross(row, 0)) {
                setCellState(row, 0, 0);
                ++runLength;
            }

            for (int col = 1; col < BOARD_SIZE; ++col) {
                if (isCellAcross(row, col)) {
                    if (sameCell(row, col - 1, row, col)) {
                        if (extending) {
                            setCellState(row, col - 1, 6);
                        } else {
                            setCellState(row, col - 1, 4);
                        }

                        setCellState(row, col, 2);
                        extending = true;
                        ++runLength;
                    } else {
                        setCellState(row, col, 0);
                        // The run is broken, so score what ended at the previous cell.
                        if (scoreRun(row, col - 1, runLength)) {
                            found = true;
                        }

                        runLength = 1;
                        extending = false;
                    }
                } else {
                    if (scoreRun(row, col - 1, runLength)) {
                        found = true;
                    }

                    runLength = 0;
                    extending = false;
                }
            }

            // Closes a run that reaches the last column.
            if (scoreRun(row, 7, runLength)) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Same as scanRows for upright cells down each column, with states 1, 3, 5 and 7.
     */
    private static boolean scanColumns() {
        boolean found = false;

        for (int col = 0; col < BOARD_SIZE; ++col) {
            boolean extending = false;
            int runLength = 0;
            if (isCellUpright(0, col)) {
                setCellState(0, col, 1);
                ++runLength;
            }

            for (int row = 1; row < BOARD_SIZE; ++row) {
                if (isCellUpright(row, col)) {
                    if (sameCell(row, col, row - 1, col)) {
                        if (extending) {
                            setCellState(row - 1, col, 7);
                        } else {
                            setCellState(row - 1, col, 5);
                        }

                        setCellState(row, col, 3);
                        extending = true;
                        ++runLength;
                    } else {
                        setCellState(row, col, 1);
                        if (scoreRun(row - 1, col, runLength)) {
                            found = true;
                        }

                        runLength = 1;
                        extending = false;
                    }
                } else {
                    if (scoreRun(row - 1, col, runLength)) {
                        found = true;
                    }

                    runLength = 0;
                    extending = false;
                }
            }

            if (scoreRun(7, col, runLength)) {
                found = true;
            }
        }

        return found;
    }

    private static boolean scoreRun(int row, int col, int count) {
        // An end cell that is already clearing means this run was scored before.
        if (count >= 3 && !isCellClearing(row, col)) {
            int factor = 1;
            int points = 0;
            // 0x400 marks the run's last cell, 0x800 its first, 0x100 every member
            cells[row * BOARD_SIZE + col].flags |= 1024;
            int popupX;
            int popupY;
            int kind;
            int i;
            if (isCellUpright(row, col)) {
                cells[(row - count + 1) * BOARD_SIZE + col].flags |= 2048;

                for (i = 0; i < count; ++i) {
                    cells[(row - i) * BOARD_SIZE + col].flags |= 256;
                    kind = getCellKind(row - i, col);
                    points += getScoreForKind(kind);
                    factor *= getRewardFactor(kind);
                }

                // The popup starts at the top of a column run, or over the middle of a row run.
                popupX = boardX + 4 + col * 24 + 12;
                popupY = boardY + 4 + (row - count + 1) * 24;
            } else {
                cells[row * BOARD_SIZE + (col - count + 1)].flags |= 2048;

                for (i = 0; i < count; ++i) {
                    cells[row * BOARD_SIZE + col - i].flags |= 256;
                    kind = getCellKind(row, col - i);
                    points += getScoreForKind(kind);
                    factor *= getRewardFactor(kind);
                }

                popupX = boardX + 4 + (col - count + 1) * 24 + (count * 24 >> 1);
                popupY = boardY + 4 + row * 24;
            }

            // Example: three kind-0 tiles on level 1 give 300 points and multiplier 1, so 300.
            // Four tiles with one kind 1, combo 1, on level 4 give points 500, factor 2 and
            // multiplier 4, so a base of 500 * 4 * 2 = 4000, plus 4000 * 3 / 3, for 8000.
            int multiplier = factor * (count - 2);
            int baseScore = points * (multiplier * (comboCount + 1));
            int score = baseScore + baseScore * (currentLevel - 1) / 3;
            if (score > bestScore) {
                bestScore = score;
                setPanelState(57);
            }

            totalScore += score;
            int halfWidth = digitsWidth(score, 79) >> 1;
            // Keeps the popup inside the board by half its digits' width.
            if (popupX < boardX + 4 + halfWidth) {
                popupX = boardX + 4 + halfWidth;
            }

            if (popupX > boardX + 4 + 192 - halfWidth) {
                popupX = boardX + 4 + 192 - halfWidth;
            }

            if (popupY < boardY + 4 + 12) {
                popupY = boardY + 4 + 12;
            }

            addScorePopup(popupX, popupY, score);
            if (comboCount > 0) {
                resetPanel();
                setPanelState(54);
            }

            ++matchCount;
            vibrate(160);
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each run still waiting, finds its end cell, walks toward the start and activates the
     * first member not yet exploded. Repeated calls thus explode a run one cell per call, from its
     * start.
     */
    private static void triggerMarked() {
        int processed = 0;
        int sound = 5;

        for (int index = 0; index < 64; ++index) {
            int head = -1;
            int bonus;
            if ((cells[index].flags & 1024) != 0 && (cells[index].flags & 256) != 0) {
                if ((cells[index].flags & 1) != 0) {
                    // Walks up the column, or left along the row, keeping the smallest index that
                    // has 0x100.
                    for (int k = index; k >= 0; k -= BOARD_SIZE) {
                        if ((cells[k].flags & 256) != 0) {
                            if ((bonus = getComboBonus(cells[k].kind)) != 5) {
                                sound = bonus;
                            }
                            head = k;
                        }
                    }
                } else {
                    for (int k = index; k >= 0; --k) {
                        if ((cells[k].flags & 256) != 0) {
                            if ((bonus = getComboBonus(cells[k].kind)) != 5) {
                                sound = bonus;
                            }
                            head = k;
                        }
                    }
                }
            }

            if (head >= 0) {
                activateCell(head, false);
                // Sound plays only when the first cell of a run goes off, once per run.
                if ((cells[head].flags & 2048) != 0) {
                    playSound(sound, 1);
                }

                // The next cell goes off 200 ms later.
                triggerTime = accumulatedTime + 200;
            }
        }

    }

    /**
     * Upright cells link at their top edge and across cells at their left edge; the effects start
     * at the middle of that edge.
     */
    private static void spawnEffects(int row, int col, int orientation) {
        int screenX;
        int screenY;
        if ((orientation & 1) != 0) {
            screenX = boardX + 4 + col * 24 + 12;
            screenY = boardY + 4 + row * 24;
        } else {
            screenX = boardX + 4 + col * 24;
            screenY = boardY + 4 + row * 24 + 12;
        }

        int fixedX = toBoardX(screenX);
        int fixedY = toBoardY(screenY);
        int speedX = 32768;
        int speedY = 32768;
        // A flash growing to frame 54 over 900 ms, plus two particles drifting right by half a
        // cell, one down and one up.
        int particle = addFlashParticle(fixedX, fixedY, 31, 900);
        initParticleMotion(particle, -1, 54, 50);
        particle = addMovingParticle(fixedX, fixedY, speedX, speedY, 45, 675);
        initParticleMotion(particle, -1, 54, 100);
        particle = addMovingParticle(fixedX, fixedY, speedX, -32768, 45, 675);
        initParticleMotion(particle, -1, 54, 100);
    }

    private static void activateCell(int cell, boolean withSound) {
        // -257 is ~0x100: the cell is no longer waiting in its run.
        cells[cell].flags &= -257;
        cells[cell].flags |= 64;
        cells[cell].frame = 43;
        cells[cell].timer = accumulatedTime + 500;
        int color = cells[cell].color;
        int baseFrame = 183 + color * 6;
        int slot = cells[cell].link;
        int sound = -1;
        int fixedX;
        int fixedY;
        int particle;
        if (cells[cell].kind == 5) {
            // A wildcard takes the color of its run neighbour, or a random one
            int flags;
            if (((flags = cells[cell].flags) & 1) != 0) {
                if (color == 7 && (flags & 4) != 0) {
                    color = cells[cell + BOARD_SIZE].color;
                }

                if (color == 7 && (flags & 2) != 0) {
                    color = cells[cell - BOARD_SIZE].color;
                }
            } else {
                if (color == 7 && (flags & 4) != 0) {
                    color = cells[cell + 1].color;
                }

                if (color == 7 && (flags & 2) != 0) {
                    color = cells[cell - 1].color;
                }
            }

            if (color == 7) {
                color = (nextRandomPositive() % 3 + currentLevel - 1) % 6;
            }

            baseFrame = 183 + color * 6;
            sound = 5;
        } else if (slot >= 0) {
            if (cells[cell].kind == 1) {
                fixedX = toBoardX(cells[cell].x + 9);
                fixedY = toBoardY(cells[cell].y + 7);
                int driftSpeed = 196608 + nextRandomPositive() % 32768;
                int riseSpeed = 196608 + nextRandomPositive() % 32768;
                int spin = driftSpeed >> 10;
                if ((driftSpeed & 1) != 0) {
                    driftSpeed = -driftSpeed;
                }

                particle = addThrownParticle(fixedX, fixedY, riseSpeed, driftSpeed, spin, effectSprites[cells[cell].link].frame, 2000);
                initParticleMotion(particle, 89, 91, 100);
                effectSprites[slot].link = particle;
                effectSprites[slot].vx = 100 * particles[particle + 3];
                effectSprites[slot].flags = 2;
                sound = 5;
            } else if (cells[cell].kind == 2) {
                fixedX = toBoardX(cells[cell].x + 9);
                fixedY = toBoardY(cells[cell].y + 7);
                int driftSpeed = 196608 + nextRandomPositive() % 32768;
                int riseSpeed = 196608 + nextRandomPositive() % 32768;
                int spin = driftSpeed >> 10;
                if ((driftSpeed & 1) != 0) {
                    driftSpeed = -driftSpeed;
                }

                particle = addThrownParticle(fixedX, fixedY, riseSpeed, driftSpeed, spin, effectSprites[cells[cell].link].frame, 2000);
                initParticleMotion(particle, 92, 94, 100);
                effectSprites[slot].link = particle;
                effectSprites[slot].vx = 100 * particles[particle + 3];
                effectSprites[slot].flags = 2;
                sound = 5;
            } else if (cells[cell].kind == 3) {
                int startX = boardX + 4 + cell % BOARD_SIZE * 24;
                int startY = boardY + 4 + cell / BOARD_SIZE * 24;
                effectSprites[slot].flags = 2;
                effectSprites[slot].x = toBoardX(startX);
                effectSprites[slot].y = toBoardY(startY);
                int target = effectSprites[slot].frame - 101;
                setVelocityToward(slot, toBoardX(slotX[target]), toBoardY(slotY[target]), 40960);
                effectSprites[slot].vx = velocityX;
                effectSprites[slot].vy = velocityY;
                sound = 5;
            }
        } else {
            sound = 5;
        }
        cells[cell].link = -1;
        int centerX = toBoardX(cells[cell].x + 12);
        int centerY = toBoardY(cells[cell].y + 12);

        for (int n = 0; n < 3; ++n) {
            particle = addRandomParticle(centerX, centerY, 43 + nextRandomPositive() % 4);
            initParticleMotion(particle, 54, 54, 100);
            particle = addRandomParticle(centerX, centerY, baseFrame + nextRandomPositive() % 6);
            initParticleMotion(particle, baseFrame, baseFrame + 6 - 1, 100);
        }

        if (withSound) {
            playSound(sound, 1);
        }
    }

    private static void copyCell(int dst, int src) {
        cells[dst].kind = cells[src].kind;
        cells[dst].color = cells[src].color;
        cells[dst].flags = cells[src].flags;
        cells[dst].frame = cells[src].frame;
        cells[dst].x = cells[src].x;
        cells[dst].y = cells[src].y;
        cells[dst].link = cells[src].link;
        cells[dst].timer = cells[src].timer;
        cells[dst].endFrame = cells[src].endFrame;
    }

    private static void dropCells() {
        for (int row = 7; row >= 0; --row) {
            int cellX = boardX + 4;

            for (int col = 0; col < BOARD_SIZE; ++col) {
                boolean marked = isCellMarked(row, col);
                if (marked) {
                    int cellY = boardY + 4;
                    int gap = 1;

                    int r;
                    for (r = row - 1; r >= 0 && isCellMarked(r, col); --r) {
                        ++gap;
                    }

                    // Shift the column down by the gap and fill the top with new tiles
                    for (r = row; r >= 0; --r) {
                        if (r >= gap) {
                            copyCell(r * BOARD_SIZE + col, (r - gap) * BOARD_SIZE + col);
                        } else {
                            placeTile(r, col);
                            cellY -= 24;
                            cells[r * BOARD_SIZE + col].x = cellX;
                            cells[r * BOARD_SIZE + col].y = cellY;
                        }

                        if ((cells[r * BOARD_SIZE + col].flags & 16) != 0) {
                            cells[r * BOARD_SIZE + col].flags &= -17;
                            setCellState(r, col, cells[r * BOARD_SIZE + col].flags ^ 1);
                        } else if ((cells[r * BOARD_SIZE + col].flags & 1) == 0) {
                            int index = r * BOARD_SIZE + col;

                            for (int c = col; c >= 0; --c) {
                                if ((cells[index].flags & 256) != 0) {
                                    cells[index].flags |= 1024;
                                }

                                --index;
                            }
                        }

                        cells[r * BOARD_SIZE + col].flags &= -193;
                        cells[r * BOARD_SIZE + col].flags |= 32;
                        cells[r * BOARD_SIZE + col].timer = gameTime + gap * 100;
                        boardDirty = true;
                    }
                }

                cellX += 24;
            }
        }

        scanRows();
    }

    // Advances the tile animations; returns whether any cell is still animating
    private static boolean updateCells() {
        boolean needsDrop = false;
        animating = false;
        flipping = false;
        boolean cycleTick = accumulatedTime - lastAnimTime >= 150;

        if (cycleTick) {
            lastAnimTime = accumulatedTime;
        }

        int index;
        int frame;
        for (index = 0; index < 64; ++index) {
            if ((cells[index].flags & 32) != 0) {
                boardDirty = true;
            }

            if ((cells[index].flags & 16) != 0 && gameTime >= cells[index].timer) {
                if (cells[index].frame >= cells[index].endFrame) {
                    cells[index].flags &= -17;
                    setCellState(index / BOARD_SIZE, index % BOARD_SIZE, cells[index].flags ^ 1);
                    checkPending = true;
                } else {
                    if (cells[index].kind == 5) {
                        ++cells[index].frame;
                    } else {
                        cells[index].frame += 7;
                    }

                    cells[index].timer = gameTime + 100;
                    flipping = true;
                }
            }

            if (cycleTick && cells[index].kind == 5 && (cells[index].flags & 208) == 0) {
                int firstWildFrame = wildFrameBases[cells[index].flags & 7];
                int lastWildFrame = firstWildFrame + 8 - 1;
                if ((frame = cells[index].frame) < firstWildFrame) {
                    frame = firstWildFrame;
                } else if (frame >= lastWildFrame) {
                    frame = firstWildFrame;
                } else {
                    ++frame;
                }

                cells[index].frame = frame;
            }

            if ((cells[index].flags & 64) != 0) {
                if (accumulatedTime > cells[index].timer) {
                    cells[index].flags &= -65;
                    cells[index].flags |= 128;
                    if ((cells[index].flags & 1024) != 0) {
                        needsDrop = true;
                    }

                    cells[index].flags &= -1025;
                    cells[index].flags &= -2049;
                } else {
                    cells[index].frame = 54 - 24 * (cells[index].timer - accumulatedTime) / 500;
                    animating = true;
                }
            }
        }

        if (needsDrop) {
            dropCells();
        }

        if (gamePhase == 1) {
            if (triggerTime != 0 && accumulatedTime > triggerTime && accumulatedTime - triggerTime < 2000) {
                for (int remaining = accumulatedTime - triggerTime; remaining > 0; remaining -= 200) {
                    triggerMarked();
                }
            }

            if (boardDirty) {
                if (isBoardIdle()) {
                    boardDirty = false;
                    checkPending = true;
                    if (!animating && matchCount >= clickCount) {
                        scanRows();
                        scanColumns();
                        setGamePhase(3);
                    }
                }
            } else if (checkPending) {
                checkPending = false;
                boolean matched = scanRows() | scanColumns();
                triggerTime = accumulatedTime + 200;
                if (matched) {
                    ++comboCount;
                    animating = true;
                } else if (findMatches(-1) == 0) {
                    setGamePhase(2);
                }
            }
        }

        return animating;
    }

    private static void updatePieces() {
        boolean shouldAdvance = accumulatedTime - lastPieceAnimTime >= 150;
        if (shouldAdvance) lastPieceAnimTime = accumulatedTime;
        for (int idx = 0; idx < 40; idx++) {
            if (effectSprites[idx].flags != 0) {
                if (shouldAdvance) {
                    int frame = effectSprites[idx].frame;
                    switch (effectSprites[idx].kind) {
                        case 1:
                            if (++frame == 92) frame = 89;
                            break;
                        case 2:
                            if (++frame == 95) frame = 92;
                    }
                    effectSprites[idx].frame = frame;
                }
                int linkedParticle;
                if (effectSprites[idx].flags >= 2 && (effectSprites[idx].kind == 1 || effectSprites[idx].kind == 2) && ((linkedParticle = effectSprites[idx].link) <= 0 || particles[linkedParticle] == 0)) {
                    effectSprites[idx].flags = 0;
                }
                if (effectSprites[idx].flags >= 2 && effectSprites[idx].kind == 3) {
                    int targetX;
                    int targetY;
                    if (effectSprites[idx].flags == 3) {
                        int pieceIdx = effectSprites[idx].frame - 101;
                        effectSprites[idx].flags = 0;
                        spawnSparks(pieceIdx, 3);
                        if (!slotFilled[pieceIdx]) {
                            slotFilled[pieceIdx] = true;
                            collectedSlots++;
                        }
                        if (collectedSlots >= 6) {
                            collectedSlots = 0;
                            for (int stepIdx = 0; stepIdx < 6; stepIdx++) slotFilled[stepIdx] = false;
                            totalScore += 25000;
                            resetPanel();
                            setPanelState(55);
                            bonusDeadline = gameTime + 200;
                            bonusStage = 0;
                        } else {
                            playSound(6, 1);
                        }
                    } else if (effectSprites[idx].flags == 2) {
                        int pieceIdx = effectSprites[idx].frame - 101;
                        targetX = toBoardX(slotX[pieceIdx]);
                        targetY = toBoardY(slotY[pieceIdx]);
                        setVelocityToward(idx, targetX, targetY, 330 * stepTime);
                        int newY = effectSprites[idx].y + velocityY;
                        int newX = effectSprites[idx].x + velocityX;
                        if (velocityY > 0 && newY > targetY) newY = targetY;
                        if (velocityY < 0 && newY < targetY) newY = targetY;
                        if (velocityX > 0 && newX > targetX) newX = targetX;
                        if (velocityX < 0 && newX < targetX) newX = targetX;
                        effectSprites[idx].x = newX;
                        effectSprites[idx].y = newY;
                        // arrived at the slot: settle and leave a short trail of flashes
                        if (velocityX == 0 && velocityY == 0) {
                            effectSprites[idx].frame = 101 + pieceIdx;
                            int sx = newX + ((getImageWidth(effectSprites[idx].frame) << 15) / 24);
                            int sy = newY + ((getImageHeight(effectSprites[idx].frame) << 15) / 24);
                            effectSprites[idx].flags = 3;
                            int spread = 43;
                            for (int k = 0; k < 5; k++) {
                                sx -= effectSprites[idx].vx;
                                sy -= effectSprites[idx].vy;
                                spread += 2;
                                if (spread > 54) spread = 54;
                                initParticleMotion(addFlashParticle(sx, sy, spread, 900), -1, 54, 100);
                            }
                        }
                    }
                }
            }
        }
        if (bonusStage >= 0 && gameTime >= bonusDeadline) {
            bonusDeadline = gameTime + 200;
            if (++bonusStage > 6 && bonusStage == 9) {
                for (int idx = 0; idx < 6; idx++) {
                    spawnBurst(idx, 3);
                    spawnSparks(idx, 3);
                }
                bonusStage = -1;
            }
        }
    }

    private static void setVelocityToward(int sprite, int targetX, int targetY, int speed) {
        int startX = effectSprites[sprite].x;
        int startY = effectSprites[sprite].y;
        int dx = targetX - startX;
        int dy = targetY - startY;
        int dxShift = dx >> 10;
        int dyShift;
        if ((dyShift = dy >> 10) != 0 && dx >= dy && dx <= (-dy)) {
            velocityY = -speed;
            velocityX = (-speed) * dxShift / dyShift;
        } else if (dxShift == 0) {
            velocityX = 0;
            velocityY = 0;
        } else if (dx > 0) {
            velocityX = speed;
            velocityY = speed * dyShift / dxShift;
        } else if (dx < 0) {
            velocityX = -speed;
            velocityY = (-speed) * dyShift / dxShift;
        }
    }

    private static void spawnBurst(int slot, int count) {
        int pieceX = toBoardX(slotX[slot]);
        int pieceY = toBoardY(slotY[slot]);
        int spread = (getImageWidth(95 + slot) << 16) / 24;
        for (int n = 0; n < count; n++) {
            int frame;
            if ((frame = 43 + nextRandomPositive() % 6) > 54) frame = 54;
            int distance = 32768 + (nextRandomPositive() % 786432);
            int height;
            if (((height = -nextRandomPositive() % 65536) & 1) == 0) distance = -distance;
            initParticleMotion(addThrownParticle(pieceX + (spread >> 1), pieceY + 23210, height, distance, 80, frame, 1000), -1, 54, 100);
        }
    }

    private static void spawnSparks(int slot, int count) {
        int pieceX = toBoardX(slotX[slot]);
        int pieceY = toBoardY(slotY[slot]);
        int rangeY = 46421;
        int spread = (getImageWidth(95 + slot) << 16) / 24;
        int startX = pieceX + (spread >> 1);
        int startY = pieceY + 23210;
        for (int n = 0; n < count; n++) {
            initParticleMotion(addShakingParticle(startX, startY, spread, rangeY, 31 + nextRandomPositive() % 8, 400), 54, 54, 100);
        }
    }

    private static void updateDisplayBars() {
        int target;
        if (clickCount != 0) target = 188 * matchCount / clickCount; else target = 0;
        if (matchCount < clickCount && target > 185) target = 185;
        if (barDisplay != target) {
            barDisplay = barDisplay * 7 + target >> 3;
            if (barDisplay < target) barDisplay++;
            if (barDisplay > target) barDisplay--;
        }
        if (totalScore != displayedScore) {
            displayedScore = displayedScore * 3 + totalScore >> 2;
            if (displayedScore < totalScore) displayedScore++;
            if (displayedScore > totalScore) displayedScore--;
        }
    }

    private static void setupLevel() {
        if (currentLevel < 1) currentLevel = 1;
        if (currentLevel == 1) {
            bestScore = 0;
            displayedScore = 0;
            resetPanel();
        }
        for (int idx = 0; idx < 40; idx++) effectSprites[idx].flags = 0;
        if (currentLevel > unlockedLevels) {
            unlockedLevels = currentLevel < 255 ? currentLevel : 255;
            saveData[5] = (byte)unlockedLevels;
            saveOptions();
        }
        int levelIndex;
        if (currentLevel >= 20) levelIndex = 19; else levelIndex = currentLevel - 1;
        spawnWeightTotal = 0;
        for (int col = 0; col < 6; col++) spawnWeightTotal += spawnWeights[col * 20 + levelIndex];
        clickCount = 16 + 3 * currentLevel;
        cascadeStep = 0;
        matchCount = 0;
        comboCount = 0;
        collectedSlots = 0;
        bonusStage = -1;
        blinking = false;
        for (int col = 0; col < 6; col++) slotFilled[col] = false;
        boardPattern = nextRandomPositive() % 5;
        int layout = nextRandomPositive() % 5;
        // refill the board until it holds at least one possible match
        do {
            for (int row = 0; row < BOARD_SIZE; row++) {
                for (int c = 0; c < BOARD_SIZE; c++) {
                    placeTile(row, c);
                    int px = boardX + 4 + c * 24;
                    int py = boardY + 4;
                    int targetY;
                    if (layout == 0) {
                        targetY = py - ((24 + 72) * (BOARD_SIZE - row) + (BOARD_SIZE - row));
                    } else if (layout == 1) {
                        targetY = py - ((BOARD_SIZE - row) * 48 + c * 24);
                    } else if ((row % 2) != 0 && layout == 3 || (row % 2) == 0 && layout != 3) {
                        targetY = py + (-96 * (BOARD_SIZE - row) + (BOARD_SIZE - c - 1) * 12);
                    } else {
                        targetY = py + (-96 * (BOARD_SIZE - row) + (c * 24 >> 1));
                    }
                    int cellIdx = row * BOARD_SIZE + c;
                    cells[cellIdx].x = px;
                    cells[cellIdx].y = targetY;
                    cells[cellIdx].flags |= 32;
                    cells[cellIdx].timer = gameTime + 600;
                }
            }
        } while (findMatches(-1) == 0);
        setGamePhase(4);
    }

    private static int getComboBonus(int kind) {
        switch (kind) {
            default:
            case 0:
            case 4:
                return 5;
            case 3:
                return 5;
            case 1:
                return 5;
            case 2:
                return 5;
            case 5:
                return 5;
        }
    }

    private static int getScoreForKind(int kind) {
        switch (kind) {
            case 4:
                return 100;
            case 1:
                return 200;
            case 2:
                return 500;
            case 3:
                return 1000;
            case 0:
                return 100;
            case 5:
                return 250;
        }
        return 0;
    }

    private static int getRewardFactor(int kind) {
        switch (kind) {
            case 0:
            case 3:
            case 4:
            default:
                return 1;
            case 1:
                return 2;
            case 2:
                return 5;
        }
    }

    private static void moveCursor(int dx, int dy) {
        setCursor(cursorRow + dy, cursorCol + dx);
    }

    private static void setCursor(int row, int col) {
        if (col < 0) col = 0;
        if (col > 7) col = 7;
        if (row < 0) row = 0;
        if (row > 7) row = 7;
        cursorRow = row;
        cursorCol = col;
        blinking = false;
    }

    private static void useHint() {
        if (totalScore < 2500) {
            resetPanel();
            setPanelState(59);
        } else {
            int hintCount;
            if ((hintCount = findMatches(-1)) > 0) {
                findMatches(nextRandomPositive() % hintCount);
                playSound(5, 1);
                totalScore -= 2500;
            }
        }
    }

    private static boolean tryTurnTile() {
        blinking = false;
        if (gamePhase != 1) return false;
        if (boardDirty || animating || flipping) return false;
        if (isCellMoving(cursorRow, cursorCol)) return false;
        if (isCellClearing(cursorRow, cursorCol)) return false;
        if (isCellTurning(cursorRow, cursorCol)) return false;
        if (getCellKind(cursorRow, cursorCol) == 4) {
            playSound(4, 1);
            return false;
        }
        comboCount = 0;
        if (isCellUpright(cursorRow, cursorCol)) {
            setCellState(cursorRow, cursorCol, 17);
            scanColumns();
        } else {
            setCellState(cursorRow, cursorCol, 16);
            scanRows();
        }
        flipping = true;
        return true;
    }

    private static boolean isBoardIdle() {
        for (int i = 0; i < 64; i++) {
            if ((cells[i].flags & 32) != 0) return false;
        }
        return true;
    }

    // Counts runs of three or more; the run numbered matchIndex moves the cursor onto it.
    private static int findMatches(int matchIndex) {
        int match = 0;
        for (int row = 0; row < BOARD_SIZE; row++) {
            int run = 1;
            int prev = getCellColor(row, 0);
            for (int col = 1; col < BOARD_SIZE; col++) {
                int cur = getCellColor(row, col);
                if (prev != cur && prev != 7 && cur != 7 || (prev == 6 || cur == 6) && (!isCellAcross(row, col) || !isCellAcross(row, col - 1))) {
                    run = 1;
                } else if (++run >= 3 && match++ == matchIndex) {
                    int back;
                    for (back = 0; back < run - 1 && !isCellUpright(row, col - back); back++) ;
                    setCursor(row, col - back);
                    blinking = true;
                }
                prev = cur;
            }
        }
        for (int col = 0; col < BOARD_SIZE; col++) {
            int run = 1;
            int prev = getCellColor(0, col);
            for (int row = 1; row < BOARD_SIZE; row++) {
                int cur = getCellColor(row, col);
                if (prev != cur && prev != 7 && cur != 7 || (prev == 6 || cur == 6) && (!isCellUpright(row, col) || !isCellUpright(row - 1, col))) {
                    run = 1;
                } else if (++run >= 3 && match++ == matchIndex) {
                    int back;
                    for (back = 0; back < run - 1 && !isCellAcross(row - back, col); back++) ;
                    setCursor(row - back, col);
                    blinking = true;
                }
                prev = cur;
            }
        }
        return match;
    }

    private static boolean stepCascade() {
        animSpeed = 800;
        if (cascadeStep < BOARD_SIZE) {
            int steps = 1;
            if (boardPattern == 0) steps = 2;
            if (boardPattern == 1) steps = 2;
            for (int s = 0; s < steps; s++) {
                int row = 0;
                switch (boardPattern) {
                    case 0:
                        row = (cascadeStep & 1) == 1 ? BOARD_SIZE - (cascadeStep + 1 >> 1) : cascadeStep >> 1;
                        break;
                    case 1:
                        row = (cascadeStep & 1) == 1 ? 4 - (cascadeStep + 1 >> 1) : 4 + (cascadeStep >> 1);
                        break;
                    case 2:
                        row = cascadeStep;
                        break;
                    case 3:
                        row = BOARD_SIZE - cascadeStep - 1;
                        break;
                }
                if (row >= 0 && row < BOARD_SIZE) {
                    for (int c = 0; c < BOARD_SIZE; c++) {
                        int flags;
                        if (((flags = getCellFlags(c, row)) & 1) == 0) {
                            if ((flags & 2) != 0) {
                                setCellState(c, row, 0);
                                setCellState(c, row - 1, getCellFlags(c, row - 1) & (~4));
                            } else if ((flags & 4) != 0) {
                                setCellState(c, row, 0);
                                setCellState(c, row + 1, getCellFlags(c, row + 1) & (~2));
                            }
                        }
                        int idx = c * BOARD_SIZE + row;
                        int newY = cells[idx].y + 216;
                        cells[idx].flags |= 32;
                        cells[idx].y = newY;
                        cells[idx].timer = gameTime + animSpeed;
                    }
                }
                cascadeStep++;
            }
            cascadeDeadline = gameTime + 400;
            return false;
        }
        return true;
    }

    private static boolean stepCascadeFast() {
        animSpeed = 800;
        if (cascadeStep < BOARD_SIZE) {
            int row = BOARD_SIZE - cascadeStep - 1;
            int y = boardY + 4 + 216;
            if (row < BOARD_SIZE) {
                for (int c = 0; c < BOARD_SIZE; c++) {
                    int flags;
                    if (((flags = getCellFlags(row, c)) & 1) != 0) {
                        if ((flags & 2) != 0) {
                            setCellState(row - 1, c, 1);
                            setCellState(row, c, 1);
                        } else if ((flags & 4) != 0) {
                            setCellState(row, c, 1);
                            setCellState(row + 1, c, 1);
                        }
                    }
                    int idx = row * BOARD_SIZE + c;
                    cells[idx].flags |= 32;
                    cells[idx].y = y;
                    cells[idx].timer = gameTime + animSpeed;
                }
            }
            cascadeDeadline = gameTime + 400;
            cascadeStep++;
            return false;
        }
        return true;
    }

    private static void renderFrame(boolean skipPanel) {
        if (!backgroundReady) {
            graphics.setColor(16103482);
            graphics.fillRect(0, 0, SCREEN_WIDTH, 320);
            int barW = barWidth;
            int barX = 120 - (barW >> 1);
            graphics.setColor(9803157);
            fillRoundedBar(barX, 304, barW, 16, 8);
            graphics.setColor(14342874);
            fillRoundedBar(barX + 1, 305, barW - 2, 16, 8);
            graphics.setColor(0);
            fillRoundedBar(barX + 1, 306, barW - 2, 16, 8);
            drawImageTransformed(231, 0, 320, 36, 0);
            drawImageTransformed(232, SCREEN_WIDTH, 320, 40, 0);
            drawPanelFrame();
            int rowY = boardY + 4;
            for (int row = 0; row < BOARD_SIZE; row++) {
                int colX = boardX + 4;
                for (int col = 0; col < BOARD_SIZE; col++) {
                    drawImageTransformed(58, colX, rowY, 20, 0);
                    colX += 24;
                }
                rowY += 24;
            }
            setClipRect(boardX, boardY, 200, 200);
            int xRight = boardX + 4 + 192;
            int yBottom = boardY + 192 + 4;
            drawImageTransformed(60, xRight, boardY + 4, 20, 0);
            drawImageTransformed(59, boardX, boardY + 4, 20, 0);
            drawImageTransformed(62, boardX + 4, yBottom, 20, 0);
            drawImageTransformed(61, boardX + 4, boardY, 20, 0);
            yBottom += 4;
            drawImageTransformed(66, boardX, yBottom, 36, 0);
            drawImageTransformed(64, (boardX + 8) + 192, boardY, 24, 0);
            drawImageTransformed(65, (boardX + 8) + 192, yBottom, 40, 0);
            drawImageTransformed(63, boardX, boardY, 20, 0);
            setClipRect(0, 0, SCREEN_WIDTH, 320);
            int x = gaugeX;
            int y = gaugeY;
            drawImageTransformed(225, x, y, 36, 0);
            y -= 47;
            for (int k = 0; k < 2; k++) {
                drawImageTransformed(226, x, y, 36, 0);
                y -= 47;
            }
            drawImageTransformed(227, x, y, 36, 0);
            int labelY = slotY[0] + 8 - 11;
            int labelX;
            if ((labelX = (120 + (viewWidth >> 1)) - 45) <= slotX[5] + 19) labelX = slotX[5] + 19 + 1;
            levelNumberX = labelX + 22;
            levelNumberY = labelY + 11;
            drawImageTransformed(68, labelX, labelY, 20, 0);
            for (int k = 0; k < 6; k++) {
                drawImageTransformed(107 + k, slotX[k], slotY[k], 20, 0);
            }
        } else {
            drawImageTransformed(289, 0, 0, 20, 0);
        }
        if (!skipPanel) {
            drawGauge();
            drawScore();
            drawLevelNumber();
            drawSlots();
        }
    }

    private static void fillRoundedBar(int x, int y, int w, int h, int r) {
        graphics.fillArc(x, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, y, r, r, 0, 360);
        graphics.fillRect(x + r / 2, y, w - r, r);
        graphics.fillRect(x, y + r / 2, w, h - r / 2);
    }

    private static void fillRoundedRect(int x, int y, int w, int h, int r) {
        graphics.fillArc(x, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, (y + h) - r, r, r, 0, 360);
        graphics.fillArc(x, (y + h) - r, r, r, 0, 360);
        graphics.fillRect(x + r / 2, y, w - r, r);
        graphics.fillRect(x, y + r / 2, w, h - r);
        graphics.fillRect(x + r / 2, (y + h) - r, w - r, r);
    }

    private static void drawSlots() {
        for (int slot = 0; slot < 6; slot++) {
            boolean visible = false;
            if (bonusStage >= 0) {
                if (bonusStage <= 6) {
                    if (slot == bonusStage - 1) {
                        int x = slotX[slot] + (getImageWidth(95 + slot) >> 1);
                        int y = slotY[slot] + 8;
                        int frame;
                        if ((frame = (49 + nextRandomPositive() % 4)) > 54) frame = 54;
                        drawImageTransformed(frame, x, y, 3, 0);
                    } else {
                        visible = true;
                    }
                } else {
                    visible = (bonusStage & 1) == 0;
                }
            } else {
                visible = slotFilled[slot];
            }
            if (visible) drawImageTransformed(95 + slot, slotX[slot], slotY[slot], 20, 0);
        }
    }

    private static void drawGauge() {
        int x = gaugeX;
        int y = gaugeY;
        setClipRect(0, y - barDisplay, SCREEN_WIDTH, barDisplay);
        drawImageTransformed(228, x, y, 36, 0);
        y -= 47;
        for (int i = 0; i < 2; i++) {
            drawImageTransformed(229, x, y, 36, 0);
            y -= 47;
        }
        drawImageTransformed(230, x, y, 36, 0);
        setClipRect(0, 0, SCREEN_WIDTH, 320);
    }

    private static void drawScore() {
        drawNumber(displayedScore, 120, 313, 3, 69);
    }

    private static void drawLevelNumber() {
        drawNumber(currentLevel, levelNumberX, levelNumberY, 3, 69);
    }

    private static void drawCursor() {
        int x = boardX + 4 + cursorCol * 24 + 12;
        int y = boardY + 4 + cursorRow * 24 + 12;
        if (!blinking || blinking && gameTime % 600 < 300) {
            drawImageTransformed(67, x, y, 3, 0);
        }
    }

    private static void drawBoard() {
        int rowY = boardY + 4;
        int index = 0;
        setClipRect(boardX + 4 - 1, boardY + 4 - 1, 193, 193);
        for (int row = 0; row < BOARD_SIZE; row++) {
            int cellX = boardX + 4;
            for (int col = 0; col < BOARD_SIZE; col++) {
                if (cells[index].flags == 512) {
                    cellX += 24;
                    index++;
                } else {
                    int offsetX;
                    int offsetY;
                    if ((cells[index].flags & 0x40) != 0) {
                        offsetX = -4;
                        offsetY = -4;
                    } else if ((cells[index].flags & 0x20) != 0) {
                        if (gamePhase == 3) {
                            offsetX = -(cells[index].x - cellX) * (animSpeed - cells[index].timer + gameTime) / animSpeed;
                            offsetY = -(cells[index].y - rowY) * (animSpeed - cells[index].timer + gameTime) / animSpeed;
                            if (gameTime > cells[index].timer) {
                                cells[index].flags = 512;
                            }
                        } else {
                            int duration;
                            if (gamePhase == 1) {
                                duration = 100 * (rowY - cells[index].y) / 24;
                            } else {
                                duration = 600;
                            }
                            offsetX = (cellX - cells[index].x) * (cells[index].timer - gameTime) / duration;
                            offsetY = (rowY - cells[index].y) * (cells[index].timer - gameTime) / duration;
                            if (gameTime > cells[index].timer) {
                                cells[index].flags &= ~0x20;
                                offsetX = 0;
                                offsetY = 0;
                            }
                        }
                    } else {
                        offsetX = 0;
                        offsetY = 0;
                        cells[index].y = rowY;
                        cells[index].x = cellX;
                    }
                    int drawX = cellX - offsetX;
                    int drawY = rowY - offsetY;
                    drawImageTransformed(cells[index].frame, drawX, drawY, 20, 0);
                    int link = cells[index].link;
                    if (cells[index].link >= 0 && effectSprites[link].flags == 1) {
                        effectSprites[link].x = drawX;
                        effectSprites[link].y = drawY;
                    }
                    cellX += 24;
                    index++;
                }
            }
            rowY += 24;
        }
        for (int n = 0; n < 40; n++) {
            if (effectSprites[n].flags == 1) {
                drawImageTransformed(effectSprites[n].frame, effectSprites[n].x - 1, effectSprites[n].y - 1, 20, 0);
            }
        }
        setClipRect(0, 0, SCREEN_WIDTH, 320);
    }

    private static void drawProjectiles() {
        for (int n = 0; n < 40; n++) {
            if (effectSprites[n].flags >= 2) {
                if (effectSprites[n].kind == 3) {
                    if (effectSprites[n].flags == 2) {
                        int trailX = effectSprites[n].x;
                        int trailY = effectSprites[n].y;
                        int halfWidth = getImageWidth(effectSprites[n].frame) >> 1;
                        int halfHeight = getImageHeight(effectSprites[n].frame) >> 1;
                        int trailSprite = 43;
                        for (int step = 0; step < 5; step++) {
                            trailX -= effectSprites[n].vx;
                            trailY -= effectSprites[n].vy;
                            trailSprite += 2;
                            if (trailSprite >= 54) {
                                trailSprite = 53;
                            }
                            drawImageTransformed(trailSprite + (nextRandom() & 1), toScreenX(trailX) + halfWidth,
                                    toScreenY(trailY) + halfHeight, 3, 0);
                        }
                    }
                    int screenX = toScreenX(effectSprites[n].x);
                    int screenY = toScreenY(effectSprites[n].y);
                    drawImageTransformed(effectSprites[n].frame, screenX, screenY, 20, 0);
                } else {
                    int base = effectSprites[n].link;
                    if (particles[base] != 0) {
                        int trailSprite = 43;
                        int trailX = particles[base + 6];
                        for (int step = 0; step < 5; step++) {
                            trailX -= effectSprites[n].vx;
                            trailSprite += 2;
                            if (trailSprite > 53) {
                                trailSprite = 53;
                            }
                            int trailY = trajectoryY(base, trailX);
                            drawImageTransformed(trailSprite, toScreenX(trailX), toScreenY(trailY), 3, 0);
                        }
                        int screenX = toScreenX(particles[base + 6]);
                        int screenY = toScreenY(particles[base + 7]);
                        drawImageTransformed(particles[base + 8], screenX, screenY, 3, 0);
                    }
                }
            }
        }
    }

    private static void clearMessage() {
        messageType = -1;
        messageFont = 2;
    }

    private static void showMessage(int type, int duration) {
        messageType = type;
        String text;
        switch (type) {
            case 0:
                messageColor = 16730177;
                text = strings[61];
                break;
            case 1:
                messageColor = 2144233;
                text = replaceParam(strings[60], new StringBuffer().append(currentLevel).toString(), 1);
                break;
            case 2:
                messageColor = 6546973;
                text = strings[63];
                break;
            case 3:
                messageColor = 16643882;
                text = strings[62];
                break;
            default:
                messageType = -1;
                return;
        }
        layoutTextBox(messageFont, text, boardX, boardY, 200, 200, 12, 12, 15, true);
        messageEndTime = accumulatedTime + duration;
    }

    private static boolean isMessageShowing() {
        return accumulatedTime < messageEndTime && messageType >= 0;
    }

    private static void drawMessage() {
        if (isMessageShowing()) {
            graphics.setColor(9803157);
            fillRoundedRect(boxX, boxY, boxW, boxH, 15);
            graphics.setColor(0);
            fillRoundedRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 15);
            graphics.setColor(messageColor);
            textColor = 0;
            drawWrappedLines(layoutFont, textX, textY, boxFirstLine);
        }
    }

    private static void initLevelSelect() {
        selectedLevel = unlockedLevels;
        if (selectedLevel < 1) {
            selectedLevel = 1;
        }
        arrowReleaseTime = 0;
        arrowState = 3;
        titleHeight = getFontHeight(513);
        arrowWidth = stringWidth(0, "<");
        selectorY = 62 + titleHeight + 1;
        selectorWidth = arrowWidth * 4 + getFontHeight(0);
        selectorLeft = 120 - (selectorWidth >> 1);
        selectorRight = selectorLeft + selectorWidth;
    }

    private static void startSelectedLevel() {
        int startScore = 0;
        if (selectedLevel > 1) {
            startScore = (selectedLevel - 1) * 5000;
        }
        beginLevel(selectedLevel, startScore);
    }

    private static void beginLevel(int level, int score) {
        currentLevel = level;
        totalScore = score;
    }

    private static void handleLevelSelectKey(int key) {
        if (keyMatches(key, 196612)) {
            startSelectedLevel();
            leaveMenu = true;
            return;
        }
        if (keyMatches(key, 43)) {
            activateItem(14, 1);
            return;
        }
        if (keyMatches(key, 131089)) {
            if (arrowState == 3) {
                selectPreviousLevel();
                arrowReleaseTime = currentTime + 200;
                arrowState = 1;
            }
            return;
        }
        if (keyMatches(key, 131091) && arrowState == 3) {
            selectNextLevel();
            arrowReleaseTime = currentTime + 200;
            arrowState = 2;
        }
    }

    private static void selectNextLevel() {
        if (selectedLevel < unlockedLevels) {
            selectedLevel++;
        }
    }

    private static void selectPreviousLevel() {
        if (selectedLevel > 1) {
            selectedLevel--;
        }
    }

    private static void drawLevelSelect() {
        boolean canGoBack = selectedLevel > 1;
        boolean canGoForward = unlockedLevels > 1 && selectedLevel < unlockedLevels;
        int arrowSize = getFontHeight(0) - getFontHeight(0) % 2;
        int leftTipX = selectorLeft;
        int leftTipY = selectorY + (arrowSize >> 1);
        int leftBaseX = selectorLeft + (arrowSize >> 1);
        int leftTopY = selectorY;
        int leftBottomY = selectorY + arrowSize;
        // shadow first, then the arrow itself
        graphics.setColor(3158064);
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftTipX - 1, leftTipY + 1, leftBaseX - 1, leftTopY + 1, leftBaseX - 1, leftBottomY + 1,
                graphics.getColor() & 0xffffff | 0xff000000);
        if ((arrowState == 1 || arrowState == 2) && currentTime >= arrowReleaseTime) {
            arrowState = 3;
        }
        if (!canGoBack) {
            graphics.setColor(5592405);
        } else if (arrowState == 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(2508287);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftTipX, leftTipY, leftBaseX, leftTopY, leftBaseX, leftBottomY,
                graphics.getColor() & 0xffffff | 0xff000000);
        String levelText = new StringBuffer().append(selectedLevel).toString();
        graphics.setColor(2508287);
        textColor = 7360576;
        drawText(0, levelText, 120, selectorY + (getFontHeight(0) >> 3), 17);
        int rightTipX = selectorRight;
        int rightTipY = selectorY + (arrowSize >> 1);
        int rightBaseX = selectorRight - (arrowSize >> 1);
        int rightTopY = selectorY;
        int rightBottomY = selectorY + arrowSize;
        graphics.setColor(3158064);
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightTipX - 1, rightTipY + 1, rightBaseX - 1, rightTopY + 1, rightBaseX - 1, rightBottomY + 1,
                graphics.getColor() & 0xffffff | 0xff000000);
        if (!canGoForward) {
            graphics.setColor(5592405);
        } else if (arrowState == 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(2508287);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightTipX, rightTipY, rightBaseX, rightTopY, rightBaseX, rightBottomY,
                graphics.getColor() & 0xffffff | 0xff000000);
        drawSoftKeys(43, 7);
    }

    private static void resetGame() {
        boardReady = false;
        totalScore = 0;
        currentLevel = 1;
        gamePhase = 0;
        animFrame = -1;
        loadOptions();
        unlockedLevels = saveData[5] & 0xff;
        releaseResources();
    }

    private static void saveGame(int levelToSave, int score) {
        saveData[6] = 0;
        try {
            outBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(outBuffer);
            recordWriter.writeInt(levelToSave);
            recordWriter.writeInt(score);
            recordWriter.writeInt(bestScore);
            byte[] record = outBuffer.toByteArray();
            outBuffer = null;
            recordWriter = null;
            saveRecord("savegame", record);
            saveData[6] = 1;
            refreshMenu();
        } catch (Exception ex) {}
        saveOptions();
    }

    private static void loadGame() {
        totalScore = 0;
        currentLevel = 1;
        byte[] record;
        if (saveData[6] == 1 && (record = loadRecord("savegame")) != null) {
            try {
                inBuffer = new ByteArrayInputStream(record);
                recordReader = new DataInputStream(inBuffer);
                currentLevel = recordReader.readInt();
                totalScore = recordReader.readInt();
                bestScore = recordReader.readInt();
                inBuffer = null;
                recordReader = null;
            } catch (Exception ex) {}
        }
    }

    private static void clearSave() {
        saveData[6] = 0;
        saveOptions();
        refreshMenu();
    }

    private static void startGame() {
        gameTime = 0;
        stepTime = 0;
        animFrame = 0;
        loadImageGroup(2);
        loadStrings(3);
        loadSoundBank(1);
        gamePaused = false;
        fullRedraw = true;
        initGame();
        setupLevel();
        animFrame = -1;
    }

    private static void endLevel() {
        freeGame();
    }

    private static void pause() {
        gamePaused = true;
    }

    private static void handleGameKey(int key) {
        if (gamePhase == 1) {
            if (keyMatches(key, 131089)) {
                moveCursor(-1, 0);
            } else if (keyMatches(key, 99)) {
                moveCursor(-1, -1);
            } else if (keyMatches(key, 105)) {
                moveCursor(-1, 1);
            } else if (keyMatches(key, 131091)) {
                moveCursor(1, 0);
            } else if (keyMatches(key, 101)) {
                moveCursor(1, -1);
            } else if (keyMatches(key, 107)) {
                moveCursor(1, 1);
            } else if (keyMatches(key, 131093)) {
                moveCursor(0, -1);
            } else if (keyMatches(key, 131095)) {
                moveCursor(0, 1);
            } else if (keyMatches(key, 131097)) {
                tryTurnTile();
            } else if (keyMatches(key, 44)) {
                useHint();
            }
        }
        if (keyMatches(key, 43)) {
            leaveGame();
        }
    }

    private static boolean update() {
        if (gamePaused) {
            return false;
        }
        stepTime = frameDelta;
        if (stepTime > 200) {
            stepTime = 200;
        }
        gameTime += stepTime;
        repaintNeeded = true;
        updateParticles();
        updatePanelMove();
        switch (gamePhase) {
            case 0:
                setGamePhase(4);
                break;
            case 1:
                {
                    updateCells();
                    updatePieces();
                    updateScorePopups();
                    updateDisplayBars();
                    break;
                }
            case 2:
                {
                    updatePieces();
                    updateCells();
                    updateScorePopups();
                    updateDisplayBars();
                    if (!isMessageShowing()) {
                        if (messageType == 3) {
                            playSound(1, 1);
                            showMessage(0, 2100);
                            break;
                        }
                        submitScore(totalScore);
                        totalScore = 0;
                        currentLevel = 1;
                        gamePaused = true;
                        setGamePhase(0);
                    }
                    break;
                }
            case 3:
                {
                    updatePieces();
                    updateCells();
                    updateDisplayBars();
                    if (!animating) {
                        boolean finished = false;
                        if (gameTime >= cascadeDeadline) {
                            if (boardPattern == 4) {
                                finished = stepCascadeFast();
                            } else {
                                finished = stepCascade();
                            }
                        }
                        barDisplay = 0;
                        if (finished && isBoardIdle() && !isMessageShowing()) {
                            currentLevel++;
                            setupLevel();
                        }
                    }
                    break;
                }
            case 4:
                if (isBoardIdle()) {
                    clearKeys();
                    cascadeActive = false;
                    scanRows();
                    scanColumns();
                    setGamePhase(1);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static void setGamePhase(int phase) {
        switch (phase) {
            case 1:
                levelStartTime = accumulatedTime + 200;
                if (bestScore > 0) {
                    setPanelState(57);
                }
                break;
            case 2:
                clearSave();
                playSound(7, 1);
                resetPanel();
                setPanelState(53);
                showMessage(3, 2100);
                break;
            case 3:
                playSound(2, 1);
                resetPanel();
                setPanelState(52);
                showMessage(2, 5500);
                saveGame(currentLevel + 1, totalScore);
                cascadeDeadline = gameTime + 400;
                break;
            case 4:
                playSound(3, 1);
                showMessage(1, 2000);
                break;
            default:
                break;
        }
        gamePhase = phase;
    }

    private static void render() {
        if (gamePhase == 0) {
            drawLoadingScreen();
        } else {
            if (fullRedraw) {
                drawSoftKeys(-1, -1);
            }
            renderFrame(false);
            drawPanelText();
            drawBoard();
            if (gamePhase == 1) {
                drawCursor();
            }
            drawParticles();
            drawScorePopups();
            drawProjectiles();
            drawMessage();
        }
        fullRedraw = false;
    }

    // Board positions are 16.16 fixed point in cell units; a cell is 24 pixels wide.
    private static int toScreenX(int boardCoord) {
        return boardX + (boardCoord * 24 >> 16);
    }

    private static int toScreenY(int boardCoord) {
        return boardY + (boardCoord * 24 >> 16);
    }

    private static int toBoardX(int screenX) {
        return (screenX - boardX) * 65536 / 24;
    }

    private static int toBoardY(int screenY) {
        return (screenY - boardY) * 65536 / 24;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
