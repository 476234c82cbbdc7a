/*
 * Covers start-up and the main menu in name order. Test a answers "Enable sound?" with the left
 * soft key, which sets sound on and volume 48, then leaves the title with FIRE. Test b moves the
 * selection: DOWN skips the greyed Continue, UP wraps from the top to Exit, and back restores the
 * old selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the main menu, as MainMidlet starts the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startAsksForSoundThenShowsTitleThenMainMenu() {
        Phone.start();
        assertEquals("Enable sound?", Phone.get("dialogText"));
        assertEquals(0, ((byte[]) Phone.get("saveData"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.bool("splashPrepared"));
        assertFalse(Phone.bool("dialogOpen"));
        assertTrue(Phone.bool("splashActive"));
        assertEquals(1, ((byte[]) Phone.get("saveData"))[0]);
        assertEquals(48, ((byte[]) Phone.get("saveData"))[3]);
        // UP is not one of the keys that leave the title, so the title stays up.
        Phone.press(Phone.UP);
        assertTrue("only the keys of the title list leave it", Phone.bool("splashActive"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !Phone.bool("splashActive"));
        assertEquals(0, Phone.menu());
        assertEquals(8, Phone.num("menuItemCount"));
        assertEquals(0, Phone.item());
    }

    @Test
    public void b_mainMenuWrapsSkipsGreyedItemsSelectsAndGoesBack() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        assertEquals("Continue (item 1) is greyed without a saved game", 2, Phone.item());
        Phone.press(Phone.UP, Phone.UP);
        assertEquals("up from the top wraps to Exit", 5, Phone.item());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.item());
        // DOWN then FIRE opens item 2, Options, which is menu 1 at depth 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 1);
        assertEquals(1, Phone.num("menuDepth"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menu() == 0);
        assertEquals("back restores the selection", 2, Phone.item());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back does nothing at the root", 0, Phone.menu());
    }
}
