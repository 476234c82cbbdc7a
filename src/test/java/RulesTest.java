/*
 * Calls GameScreen's rule methods directly by reflection while a level 1 game sits paused, so the
 * game loop does not act on the boards laid here. board() lays rows over BASE, which has no run,
 * and resets score, match count, combo count and level, so each scoring assert starts from zero.
 * scan() joins the row and column scans with a non-short-circuit |, so the column scan always runs
 * even when rows already found a run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, through GameScreen's own methods, on a game that is started and then paused. */
public class RulesTest {
    // no run of three anywhere: colour (row + 2 * column) % 5, all lying across
    static final String[] BASE = {"rbpgyrbp", "gyrbpgyr", "bpgyrbpg", "yrbpgyrb", "pgyrbpgy", "rbpgyrbp", "gyrbpgyr", "bpgyrbpg"};

    /**
     * Opens the level select, starts the level it offers first and pauses at once. Every test in
     * the class then works on this paused game.
     */
    @BeforeClass
    public static void pausedGame() {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitFor(() -> Phone.menu() == 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.bool("inGame") && Phone.num("gamePhase") == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !Phone.bool("inGame") && Phone.menu() == 2);
    }

    static void board(String... rows) {
        Phone.board(BASE, rows);
        Phone.set("totalScore", 0);
        Phone.set("matchCount", 0);
        Phone.set("comboCount", 0);
        Phone.set("currentLevel", 1);
    }

    static int flags(int row, int col) {
        return (Integer) Phone.call("getCellFlags", row, col);
    }

    static boolean scan() {
        return (Boolean) Phone.call("scanRows") | (Boolean) Phone.call("scanColumns");
    }

    @Test
    public void runsNeedThreeOfOneColourLyingTheSameWay() {
        // For a run of three across, the first cell gets 0x900, the middle 0x100 and the last
        // 0x500. So 0x100 marks membership, 0x800 the start and 0x400 the end.
        board("rrrgyrbp");
        assertTrue(scan());
        assertEquals(1, Phone.num("matchCount"));
        assertEquals("first cell: run start and member", 0x900, flags(0, 0) & 0xF00);
        assertEquals(0x100, flags(0, 1) & 0xF00);
        assertEquals("last cell: run end and member", 0x500, flags(0, 2) & 0xF00);
        assertEquals(0, flags(0, 3) & 0xF00);

        // Tiles lying across match only along rows, and upright tiles only along columns. Three
        // upright tiles in a row give nothing, but three upright in column 0 of rows 2 to 4 do. A
        // wild 'w' completes r w r.
        board("rRrgyrbp");
        assertFalse("one of them stands upright", scan());
        board("RRRgyrbp");
        assertFalse("upright tiles in a row", scan());
        board("rbpgyrbp", "gyrbpgyr", "Rpgyrbpg", "Rrbpgyrb", "Rgyrbpgy");
        assertTrue("upright tiles in a column", scan());
        board("rwrgyrbp");
        assertTrue("a wild tile matches any colour", scan());
        board("rrbgyrbp");
        assertFalse(scan());
    }

    @Test
    public void scoreGrowsWithKindLengthComboAndLevel() {
        // Plain tiles count 100 and wild ones 250: rrr = 300 and r w r = 100 + 250 + 100 = 450.
        // Four tiles give 400, doubled to 800. A second run in one move (comboCount 1) doubles 300
        // to 600. Level 4 adds a third per level above 1: 300 + 3 × 100 = 600.
        board("rrrgyrbp");
        scan();
        assertEquals(300, Phone.num("totalScore"));
        board("rwrgyrbp");
        scan();
        assertEquals("wild tiles count 250", 450, Phone.num("totalScore"));
        board("rrrrgybp");
        scan();
        assertEquals("four tiles count twice", 800, Phone.num("totalScore"));
        board("rrrgyrbp");
        Phone.set("comboCount", 1);
        scan();
        assertEquals("second run of a move", 600, Phone.num("totalScore"));
        board("rrrgyrbp");
        Phone.set("currentLevel", 4);
        scan();
        assertEquals("a third more per level", 600, Phone.num("totalScore"));
    }

    @Test
    public void possibleMovesAndTheHint() {
        // findMatches(-1) only counts moves, while findMatches(0) also puts the cursor on the tile
        // to turn and starts it blinking. Lying grey blockers in column 1 cannot turn, so there is
        // no move; upright ones there give one.
        board();
        assertEquals(0, Phone.call("findMatches", -1));
        board("rRrgyrbp");
        assertEquals(1, Phone.call("findMatches", -1));
        Phone.call("findMatches", 0);
        assertEquals("the hint points at the tile to turn", 1, Phone.num("cursorCol"));
        assertEquals(0, Phone.num("cursorRow"));
        assertTrue(Phone.bool("blinking"));
        board("rxpgyrbp", "gxrbpgyr", "bxgyrbpg");
        assertEquals("grey tiles cannot be turned", 0, Phone.call("findMatches", -1));
        board("rXpgyrbp", "gXrbpgyr", "bXgyrbpg");
        assertEquals("grey tiles that already stand in line", 1, Phone.call("findMatches", -1));
    }

    @Test
    public void highScoresGoInOrderWithRanks() {
        // addHighScore returns the rank or -1. 500 goes in at 0, 900 goes in at 0 and pushes it
        // down, 100 lands at 2, and a second 500 goes below the first at 2. A score of 0 does not
        // beat the default zeros. Scores fill indexes 0 to 9, and 10 to 19 still read 1 to 10.
        Phone.call("resetHighScores");
        assertEquals(0, Phone.call("addHighScore", 0, "", 500, 1, 0, null));
        assertEquals(0, Phone.call("addHighScore", 0, "", 900, 2, 0, null));
        assertEquals(2, Phone.call("addHighScore", 0, "", 100, 1, 0, null));
        assertEquals("a tie goes below", 2, Phone.call("addHighScore", 0, "", 500, 3, 0, null));
        assertEquals("no better than the defaults", -1, Phone.call("addHighScore", 0, "", 0, 1, 0, null));
        int[] table = (int[]) Phone.get("highScores");
        assertArrayEquals(new int[] {900, 500, 500, 100, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
                Arrays.copyOf(table, 20));
        assertEquals(3, table[22]);
        // With id 7, 600 enters at 1, and 950 then moves that same entry to 0 instead of adding it
        // again. So 950, 900, 500 head the table.
        assertEquals("an entry with an id moves up instead of twice", 1, Phone.call("addHighScore", 0, "", 600, 1, 7, null));
        assertEquals(0, Phone.call("addHighScore", 0, "", 950, 1, 7, null));
        assertEquals(900, table[1]);
        assertEquals(500, table[2]);
        Phone.set("recordCategory", -1);
        assertTrue(((String) Phone.call("serializeRecords", 0)).startsWith("\u00141 \u0015950\u00142 \u0015900\u00143 \u0015500"));
        Phone.call("resetHighScores");
        Phone.set("recordCategory", -1);
        assertEquals("\u00141 \u00150\u00142 \u00150", ((String) Phone.call("serializeRecords", 0)).substring(0, 10));
    }

    @Test
    public void textWrapsAtSpacesAndLines() {
        // The width is one pixel wider than "aaa aaa ", so two words fit on a line and the third
        // wraps. The newline forces "aa" onto a line of its own.
        int width = (Integer) Phone.call("stringWidth", 0, "aaa aaa ") + 1;
        Phone.call("layoutText", 0, "aaa aaa aaa aaa\naa", width, 235, false);
        assertEquals(3, Phone.num("lineCount"));
        String[] lines = (String[]) Phone.get("lineTexts");
        assertArrayEquals(new String[] {"aaa aaa", "aaa aaa", "aa"}, Arrays.copyOf(lines, 3));
        Phone.call("layoutText", 0, "\u0014Score\u0015123\n\u0016mid", 218, 235, false);
        assertEquals("Score", lines[0]);
        assertEquals("123", ((String[]) Phone.get("lineValues"))[0]);
        assertEquals(-65535, ((int[]) Phone.get("lineFlags"))[0]);
        assertEquals("mid", lines[1]);
        assertEquals(17, ((int[]) Phone.get("lineFlags"))[1]);
    }

    @Test
    public void keyBindingsAndPlaceholders() {
        // keyMatches is given the key code plus 50 and a binding. UP and '2' both match 131072,
        // but DOWN does not. 43 matches 43 but not 44.
        assertTrue((Boolean) Phone.call("keyMatches", Phone.UP + 50, 131072));
        assertTrue("'2' is up too", (Boolean) Phone.call("keyMatches", '2' + 50, 131072));
        assertFalse((Boolean) Phone.call("keyMatches", Phone.DOWN + 50, 131072));
        assertTrue((Boolean) Phone.call("keyMatches", Phone.LEFT_SOFT + 50, 196612));
        assertTrue((Boolean) Phone.call("keyMatches", '4' + 50, 131089));
        assertTrue((Boolean) Phone.call("keyMatches", 43, 43));
        assertFalse((Boolean) Phone.call("keyMatches", 44, 43));
        // replaceParam changes only the first %1 and leaves text without it, or with %2 only, as
        // it is.
        assertEquals("Exit?", Phone.call("replaceParam", "%1?", "Exit", 1));
        assertEquals("a and %1", Phone.call("replaceParam", "%1 and %1", "a", 1));
        assertEquals("no mark", Phone.call("replaceParam", "no mark", "a", 1));
        assertEquals("%2", Phone.call("replaceParam", "%2", "a", 1));
    }

    @Test
    public void pngFromRawPixels() throws Exception {
        // buildPng turns the 6 palette index bytes at 10000 (3 × 2 pixels) into a PNG at the start
        // of pngBuffer. It returns 10006, the end of the input, and pngSize is its length. Index 0
        // is transparent. Index 1 takes palette[1], whose bits 11 to 15 are red, widened as red <<
        // 3 | red >> 2, so 31 becomes 255.
        byte[] buffer = (byte[]) Phone.get("pngBuffer");
        short[] palette = ((short[][]) Phone.get("palettes"))[0];
        System.arraycopy(new byte[] {0, 1, 1, 1, 0, 1}, 0, buffer, 10000, 6);
        Phone.set("imageWidth", 3);
        Phone.set("imageHeight", 2);
        Phone.set("imagePalette", 0);
        Phone.set("swapDimensions", false);
        assertEquals(10006, Phone.call("buildPng", 10000));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer, 0, Phone.num("pngSize")));
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals("pixel 0 is transparent", 0, image.getRGB(0, 0) >>> 24);
        int red = palette[1] >> 11 & 0x1f;
        assertEquals(0xFF000000 | (red << 3 | red >> 2) << 16, image.getRGB(1, 0) & 0xFFFF0000);
        assertEquals(image.getRGB(1, 0), image.getRGB(0, 1));
        assertEquals(0, image.getRGB(1, 1) >>> 24);
    }
}
