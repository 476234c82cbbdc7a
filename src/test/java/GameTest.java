/*
 * Plays one session in order, and NAME_ASCENDING keeps each test starting where the last one
 * stopped. Test a starts level 2 from the level select. Later tests mostly pause, lay a board with
 * Phone.board, resume, press keys and then wait on GameScreen's static fields. pause and resume
 * wrap every board edit, so the game loop never runs on half-set cells. The save written in e is
 * read back in f, and g ends the game with no move left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from the level select to its end: level select, play, hint, pause, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    // no possible move anywhere: colour (row + 2 * column) % 5, all lying across
    static final String[] BASE = RulesTest.BASE;
    // rows 5 to 7, column 1: two red tiles upright above a red one lying across, a green one on each side of it
    static final String[] RED_COLUMN = {BASE[0], BASE[1], BASE[2], BASE[3], BASE[4], "rRpgyrbp", "gRrbpgyr", "grgyrbpg"};

    /**
     * The 64 cells are held row by row, so cell (row, col) is at row * 8 + col, as cell() indexes
     * it.
     */
    static Object[] cells() {
        return (Object[]) Phone.get("cells");
    }

    static void pause() {
        // The right soft key pauses play. The wait ends only once play has stopped and menu 2 is
        // open.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !Phone.bool("inGame") && Phone.menu() == 2);
    }

    static void resume() {
        // Pause menu item 12 returns to play, and ready() then holds the test until moves are
        // taken again.
        Phone.choose(12);
        ready();
    }

    /** Waits until the player can turn a tile. */
    static void ready() {
        // Phase 1 is the phase in which turns are read. Every flag must also be clear, or a key
        // could arrive in the middle of an animation, flip or redraw. The 100 ms sleep is a margin
        // after they clear.
        Phone.waitFor(() -> Phone.bool("inGame") && Phone.num("gamePhase") == 1
                && !Phone.bool("boardDirty") && !Phone.bool("animating") && !Phone.bool("flipping"));
        Phone.sleep(100);
    }

    static void cursor(int row, int col) {
        // Sets the cursor fields directly, so a test can aim at any cell without key presses.
        Phone.set("cursorRow", row);
        Phone.set("cursorCol", col);
    }

    static int cell(int row, int col, String member) {
        return Phone.member(cells()[row * 8 + col], member);
    }

    @Test
    public void a_levelSelectStartsAtTheChosenLevel() {
        Phone.toMainMenu();
        ((byte[]) Phone.get("saveData"))[5] = 3;
        Phone.call("saveOptions");
        Phone.call("resetGame");
        Phone.choose(0);
        Phone.waitFor(() -> Phone.menu() == 6);
        assertEquals("levels up to the highest reached", 3, Phone.num("selectedLevel"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        Phone.choose(0);
        Phone.waitFor(() -> Phone.menu() == 6);
        // Right at 3 stays at 3. Of the three lefts, the first two reach 1 and the third leaves it
        // at 1, so one right then gives level 2.
        Phone.press(Phone.RIGHT);
        Phone.sleep(300);
        assertEquals("no level past the highest", 3, Phone.num("selectedLevel"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
            Phone.sleep(300);
        }
        assertEquals(1, Phone.num("selectedLevel"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("gamePhase") == 4);
        assertEquals(2, Phone.num("currentLevel"));
        // Level 2 begins with 5000 points. Phase 4 shows the level title in lineTexts before play.
        assertEquals(5000, Phone.num("totalScore"));
        assertEquals("Level 2", ((String[]) Phone.get("lineTexts"))[0]);
        ready();
    }

    @Test
    public void b_playMovesTurnsAndClearsRuns() {
        // LEFT and UP take (4,4) to (3,3). The digit keys follow in opposing pairs (1 with 9, 3
        // with 7, 2 with 8, 4 with 6), and the asserts show the cursor still at (3,3).
        cursor(4, 4);
        Phone.press(Phone.LEFT, Phone.UP, '1', '9', '3', '7', '2', '8', '4', '6');
        assertEquals(3, Phone.num("cursorRow"));
        assertEquals(3, Phone.num("cursorCol"));
        // Nine DOWN presses from row 3 would pass row 7, but the cursor clamps at 7 and does not
        // wrap.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the cursor stops at the edge", 7, Phone.num("cursorRow"));

        pause();
        Phone.board(BASE, RED_COLUMN);
        // Kind 4 is what Phone.board gives an 'x' blocker, so FIRE leaves bit 0 of its flags
        // clear.
        Phone.put(cells()[7 * 8 + 1], "kind", 4);
        cursor(7, 1);
        resume();
        Phone.press(Phone.FIRE);
        assertEquals("a grey blocker does not turn", 0, cell(7, 1, "flags") & 1);
        assertEquals(4, Phone.num("currentMusic"));

        // turning (7,1) upright makes a red column; the green tile that falls on row 7 then makes a green row
        pause();
        Phone.board(BASE, RED_COLUMN);
        // Every effect sprite is cleared first. Sprite 0 and cell (5,1) are then both given kind
        // 3, and the cell gets link 0, so the red column holds the symbol piece that the 1600
        // popup assert expects.
        for (Object sprite : (Object[]) Phone.get("effectSprites")) {
            Phone.put(sprite, "flags", 0);
        }
        Object symbol = ((Object[]) Phone.get("effectSprites"))[0];
        Phone.put(symbol, "flags", 1);
        Phone.put(symbol, "kind", 3);
        Phone.put(symbol, "frame", 106);
        Phone.put(cells()[5 * 8 + 1], "kind", 3);
        Phone.put(cells()[5 * 8 + 1], "link", 0);
        // Five slots are already filled and collectedSlots is 5, so one more symbol makes six.
        // That is the case the 25000 bonus covers, after which collectedSlots drops back to 0.
        boolean[] slots = (boolean[]) Phone.get("slotFilled");
        for (int i = 0; i < 5; i++) {
            slots[i] = true;
        }
        Phone.set("collectedSlots", 5);
        // matchCount starts at 0, so the wait for 2 counts only this move's runs: the red column,
        // then the green row.
        Phone.set("matchCount", 0);
        int score = Phone.num("totalScore");
        cursor(7, 1);
        resume();
        Phone.press(Phone.FIRE);
        // 0x100 is the run member bit. Particles are checked right away, while still in flight;
        // each takes 14 ints, and a nonzero first int counts as flying.
        Phone.waitFor(() -> (cell(7, 1, "flags") & 0x100) != 0);
        int[] particles = (int[]) Phone.get("particles");
        boolean flying = false;
        for (int i = 0; i < particles.length; i += 14) {
            flying |= particles[i] != 0;
        }
        assertTrue("particles fly", flying);
        Phone.waitFor(() -> Phone.num("matchCount") >= 2);
        Phone.waitFor(() -> String.valueOf(Phone.get("panelText")).startsWith("Combo x2"));
        Phone.waitFor(() -> Phone.num("totalScore") >= score + 25000);
        assertTrue("six symbols give 25000", Phone.num("bonusStage") >= 0);
        assertEquals(0, Phone.num("collectedSlots"));
        // Each popup takes 4 ints, and the third of them holds the value shown.
        int[] popups = (int[]) Phone.get("scorePopups");
        boolean shown = false;
        for (int i = 2; i < popups.length; i += 4) {
            shown |= popups[i] == 1600;
        }
        assertTrue("run of three with the symbol piece at level 2 shows 1600", shown);
        Phone.waitFor(() -> Phone.num("barDisplay") > 0);
        ready();
    }

    @Test
    public void c_hintCostsPoints() {
        pause();
        // The upright tile at (0,1) sits between two red ones lying across, so turning it is a
        // move. At 2000 points the hint is refused and nothing changes. At 3000 it is given,
        // leaving 3000 − 2500 = 500, and the cursor jumps to (0,1) and blinks.
        Phone.board(BASE, "rRrgyrbp");
        Phone.set("totalScore", 2000);
        resume();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> "A hint costs 2500 points".equals(Phone.get("panelText")));
        assertEquals(2000, Phone.num("totalScore"));
        assertFalse(Phone.bool("blinking"));
        Phone.set("totalScore", 3000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(500, Phone.num("totalScore"));
        assertTrue(Phone.bool("blinking"));
        assertEquals(0, Phone.num("cursorRow"));
        assertEquals(1, Phone.num("cursorCol"));
    }

    @Test
    public void d_pauseKeepsTheBoard() throws Exception {
        // The array and one colour are kept so that the asserts prove a pause neither rebuilds nor
        // reshuffles the board.
        Object[] board = cells();
        int color = cell(3, 3, "color");
        pause();
        assertEquals(5, Phone.num("menuItemCount"));
        resume();
        assertSame(board, cells());
        assertEquals(color, cell(3, 3, "color"));
        Phone.waitFor(() -> Phone.num("gamePhase") == 1);
        // pauseApp and startApp go through MicroEmulator's MIDletBridge, as the host does when it
        // hides and shows the MIDlet. After startApp the game stays in menu 2 until it is resumed
        // by hand.
        org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertFalse("hiding the MIDlet pauses the game", Phone.bool("inGame"));
        assertEquals(2, Phone.menu());
        org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor(() -> !Phone.bool("suspended"));
        resume();
        assertSame(board, cells());
    }

    @Test
    public void e_levelCompleteSavesAndGoesOn() throws Exception {
        pause();
        // matchCount is one short of clickCount, so this single run of three completes the level
        // and reaches phase 3.
        Phone.board(BASE, "rRrgyrbp");
        Phone.set("matchCount", Phone.num("clickCount") - 1);
        cursor(0, 1);
        int level = Phone.num("currentLevel");
        resume();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("gamePhase") == 3);
        assertEquals("Level complete!", ((String[]) Phone.get("lineTexts"))[0]);
        // saveData[6] is 1 while a game is saved and 0 again after test g's game over. The
        // savegame record starts with the next level and then the score, as two ints.
        assertEquals(1, ((byte[]) Phone.get("saveData"))[6]);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) Phone.call("loadRecord", "savegame")));
        assertEquals(level + 1, saved.readInt());
        assertEquals(Phone.num("totalScore"), saved.readInt());
        Phone.waitFor(() -> Phone.num("currentLevel") == level + 1);
        ready();
    }

    @Test
    public void f_continueResumesTheSavedGame() throws Exception {
        // Memory is put 777 above the saved score, so the assert can tell that Continue reloads
        // the record.
        int level = Phone.num("currentLevel");
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) Phone.call("loadRecord", "savegame")));
        saved.readInt();
        int score = saved.readInt();
        Phone.set("totalScore", score + 777);
        pause();
        // Pause item 18, confirmed with the left soft key, leaves the game for the main menu, and
        // main item 1 (Continue) brings it back.
        Phone.choose(18);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !Phone.bool("gameStarted") && Phone.menu() == 0);
        Phone.choose(1);
        ready();
        assertEquals(level, Phone.num("currentLevel"));
        assertEquals(score, Phone.num("totalScore"));
    }

    @Test
    public void g_noMoveLeftEndsTheGame() {
        pause();
        // BASE alone has no move anywhere, so FIRE leads to phase 2. There the save is cleared,
        // the game ends and 4321 enters the top row of the high score table.
        Phone.board(BASE);
        Phone.set("totalScore", 4321);
        cursor(3, 3);
        resume();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("gamePhase") == 2);
        assertEquals("No more moves!", ((String[]) Phone.get("lineTexts"))[0]);
        assertEquals("the save is gone", 0, ((byte[]) Phone.get("saveData"))[6]);
        Phone.waitFor(() -> !Phone.bool("inGame") && Phone.menu() == 0);
        assertFalse(Phone.bool("gameStarted"));
        assertEquals("Continue is greyed again", 1, ((short[]) Phone.get("indexTable"))[116]);
        assertEquals(4321, ((int[]) Phone.get("highScores"))[0]);
    }
}
