/*
 * Checks the menus reached from the main menu, and @Before returns there before each test. Options
 * write straight into saveData and the "ropt" record, which loadOptions reads back. High scores
 * are read from lineValues, and sound through the player and volumeControl fields. One emulator
 * and one GameScreen serve every test in the JVM, so tests that switch sound off or change the
 * volume set it back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Options, help and about, high scores, info and sound, from the main menu. */
public class MenuTest {

    @Before
    public void mainMenu() {
        Phone.toMainMenu();
    }

    static byte[] options() {
        // The live options bytes: [0] is sound on or off and [3] is the volume, as the asserts use
        // them.
        return (byte[]) Phone.get("saveData");
    }

    static byte[] stored() {
        // Comparing the "ropt" record with options() shows that every change is stored as soon as
        // it is made.
        return (byte[]) Phone.call("loadRecord", "ropt");
    }

    @Test
    public void optionsChangeAndAreKept() {
        Phone.choose(2);
        Phone.waitFor(() -> Phone.menu() == 1);
        // Item 8 toggles sound. Off stops and drops the player, and on sets [0] back to 1.
        Phone.select(8);
        Phone.press(Phone.FIRE);
        assertEquals("sound off", 0, options()[0]);
        assertNull("switching off stops the music", Phone.get("player"));
        Phone.press(Phone.FIRE);
        assertEquals(1, options()[0]);

        // Item 10 steps the volume by 8 within 0 to 64 and wraps. From 48 it goes to 56, then 64,
        // then 0, and 0 switches sound off. Left at 0 wraps to 64 and switches it on again.
        Phone.select(10);
        Phone.press(Phone.RIGHT);
        assertEquals(56, options()[3]);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("past 64 the volume wraps to 0", 0, options()[3]);
        assertEquals("volume 0 turns sound off", 0, options()[0]);
        Phone.press(Phone.LEFT);
        assertEquals("left at 0 wraps to 64", 64, options()[3]);
        assertEquals(1, options()[0]);
        Phone.press(Phone.LEFT);
        assertEquals(56, options()[3]);
        // FIRE on the volume item switches between 0 and the full 64.
        Phone.press(Phone.FIRE);
        assertEquals("fire mutes", 0, options()[3]);
        Phone.press(Phone.FIRE);
        assertEquals("fire sets full volume", 64, options()[3]);

        Phone.select(11);
        Phone.press(Phone.FIRE);
        assertEquals(0, options()[1]);
        Phone.select(13);
        Phone.press(Phone.FIRE);
        assertEquals(0, options()[2]);
        assertArrayEquals("kept in the record store", options(), stored());

        // loadOptions reads the record back, and defaultVolume 64 shows the volume came through.
        // The last line puts the live volume byte back to 64.
        Phone.call("loadOptions");
        assertEquals("read back at the next start", 64, Phone.num("defaultVolume"));
        assertEquals(0, options()[1]);
        assertEquals(0, options()[2]);
        options()[3] = 64;
    }

    @Test
    public void helpAndAboutScroll() {
        Phone.choose(4);
        Phone.waitFor(() -> Phone.menu() == 4);
        assertEquals(1, Phone.num("menuType"));
        assertTrue("help fills more than a page", Phone.num("maxScrollLine") > 0);
        Phone.press(Phone.UP);
        assertEquals("up at the top stays", 0, Phone.num("textScroll"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.num("textScroll"));
        for (int i = Phone.num("maxScrollLine"); i >= 0; i--) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Phone.num("maxScrollLine"), Phone.num("textScroll"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(6);
        Phone.waitFor(() -> Phone.menu() == 3);
        String[] lines = (String[]) Phone.get("lineTexts");
        // The last laid-out line of the about screen must equal entry 42 of the strings table.
        assertEquals("about ends with the version", Phone.string(42), lines[Phone.num("lineCount") - 1]);
    }

    @Test
    public void highScoresShowTenRowsAndReset() {
        // 1234 goes above the default zeros, so row 1 shows "1234" and row 2 "0". The final assert
        // reads through the same values reference, so it relies on lineValues being refilled in
        // place.
        Phone.call("submitScore", 1234);
        Phone.choose(3);
        Phone.waitFor(() -> Phone.menu() == 5);
        assertEquals(10, Phone.num("lineCount"));
        String[] values = (String[]) Phone.get("lineValues");
        assertEquals("1234", values[0]);
        assertEquals("0", values[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2);
        // Options item 17 asks first. The right soft key cancels and the left soft key resets; the
        // next right soft key leaves Options.
        Phone.choose(17);
        assertEquals("Reset high scores?", Phone.get("dialogText"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.bool("dialogOpen"));
        Phone.choose(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(3);
        Phone.waitFor(() -> Phone.menu() == 5);
        assertEquals("defaults again", "0", values[0]);
    }

    @Test
    public void infoOpensScrollsAndCloses() {
        // Item 7 raises an overlay rather than pushing a menu. The right soft key closes it and
        // the main menu stays open.
        Phone.choose(7);
        assertTrue(Phone.bool("overlayActive"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("textScroll"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("textScroll"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.bool("overlayActive"));
        assertEquals(0, Phone.menu());
    }

    @Test
    public void soundPlaysThroughPlayersOnlyWhenOn() {
        // playSound does anything only while options()[0] is 1. It then creates a MIDI Player and
        // its volume control, and stopSound clears the player. Sound is switched back on at the
        // end for later tests.
        options()[0] = 1;
        Phone.call("playSound", 0, 0);
        Object player = Phone.get("player");
        assertNotNull(player);
        assertEquals("audio/midi", ((javax.microedition.media.Player) player).getContentType());
        assertEquals(0, Phone.num("currentMusic"));
        assertNotNull(Phone.get("volumeControl"));
        Phone.call("stopSound");
        assertNull(Phone.get("player"));
        options()[0] = 0;
        Phone.call("playSound", 0, 0);
        assertNull("nothing plays with sound off", Phone.get("player"));
        options()[0] = 1;
    }

    @Test
    public void aBankWithAShortSampleLoads() {
        // soundTypes[2] is 2 only for this test and is restored in finally. Bank 1 is marked
        // unloaded first, so loadSoundBank really loads it and fills sounds[2].
        byte[] types = (byte[]) Phone.get("soundTypes");
        types[2] = 2;
        try {
            ((boolean[]) Phone.get("soundBankLoaded"))[1] = false;
            Phone.call("loadSoundBank", 1);
            assertTrue("bank marked loaded", ((boolean[]) Phone.get("soundBankLoaded"))[1]);
            assertNotNull("the sample is kept", ((Object[]) Phone.get("sounds"))[2]);
        } finally {
            types[2] = 1;
        }
    }
}
