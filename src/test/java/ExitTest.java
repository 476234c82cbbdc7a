/*
 * Drives the main menu's Exit item (item 5). Its dialog must be confirmed: the right soft key
 * cancels it and leaves the menu and game thread running, while the left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit asks first; No goes back to the menu, Yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEnds() {
        Phone.toMainMenu();
        Phone.choose(5);
        assertEquals("Exit?", Phone.get("dialogText"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.bool("dialogOpen"));
        assertEquals(0, Phone.menu());
        assertNotNull(Phone.get("gameThread"));
        Phone.choose(5);
        Phone.press(Phone.LEFT_SOFT);
        // The canvas going null shows that the MIDlet has finished. The thread check waits until
        // then so that it cannot run ahead of the shutdown.
        Phone.waitFor(() -> MainMidlet.canvas == null);
        assertNull("the game loop stops", Phone.get("gameThread"));
    }
}
