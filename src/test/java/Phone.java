import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the game as MainMidlet starts it in MicroEmulator's Headless host (one per test JVM), its keys and its state. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static DisplayAccess display;

    /** Starts the MIDlet and waits for the "Enable sound?" question. */
    static synchronized void start() {
        // Only one MIDlet per JVM: later calls keep the running one.
        if (midlet != null) {
            return;
        }
        // The system class loader makes GameScreen here the class the MIDlet runs, so reflection
        // reads and writes live game state.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(() -> bool("dialogOpen"));
        sleep(500); // run() drops the keys pressed before its loop starts
    }

    /** Starts if need be, answers the sound question with Yes, leaves the title screen and backs up to the main menu. */
    static void toMainMenu() {
        start();
        if (bool("splashActive")) {
            // The sound question is still open only on the first start.
            if (bool("dialogOpen")) {
                press(LEFT_SOFT);
            }
            waitFor(() -> bool("splashPrepared"));
            press(FIRE);
        }
        while (num("menuDepth") > 0) {
            press(RIGHT_SOFT);
        }
        waitFor(() -> !bool("splashActive") && !bool("inGame") && menu() == 0);
    }

    /** Presses and releases each key, waiting until the game loop has taken it. */
    static void press(int... keys) {
        for (int key : keys) {
            int before = num("lastKeyTime");
            display.keyPressed(key);
            display.keyReleased(key);
            // The key counts as taken once lastKeyTime has changed and the queue is empty; the
            // next key is sent only then.
            waitFor(() -> num("lastKeyTime") != before && num("keyQueueSize") == 0);
            sleep(100);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All game state is static in GameScreen, hence the null instance.
     */
    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean bool(String name) {
        return (Boolean) get(name);
    }

    /** Calls a static method of GameScreen by name and number of arguments. */
    static Object call(String name, Object... args) {
        try {
            for (Method method : GameScreen.class.getDeclaredMethods()) {
                // The first method with that name and argument count is called; overloads of equal
                // count are not told apart. Primitive arguments go in boxed.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu that is open (menuStack[menuDepth]). */
    static int menu() {
        return ((int[]) get("menuStack"))[num("menuDepth")];
    }

    /** The item under the menu selection. */
    static int item() {
        return ((int[]) get("menuItems"))[num("menuSelection")];
    }

    /** Moves the selection of the open list menu down to an item. */
    static void select(int item) {
        // At most 8 presses, relying on the list wrapping when the item lies above; an item not
        // reached fails the test.
        for (int i = 0; i < 8 && item() != item; i++) {
            press(DOWN);
        }
        if (item() != item) {
            throw new AssertionError("item " + item + " not in menu " + menu());
        }
    }

    static void choose(int item) {
        select(item);
        press(FIRE);
    }

    /** Lays tiles on the board, one letter a cell: r g b y p c are colours 0 to 5, x a grey blocker, w a wild tile;
     * upper case stands upright. Rows not given are taken from base. */
    static void board(String[] base, String... rows) {
        Object[] cells = (Object[]) get("cells");
        for (int i = 0; i < 64; i++) {
            char ch = (i / 8 < rows.length ? rows[i / 8] : base[i / 8]).charAt(i % 8);
            int color = "rgbypcxw".indexOf(Character.toLowerCase(ch));
            // 'x' gives kind 4 and 'w' kind 5, any colour letter kind 0; colour keeps the letter
            // index, so 'X' is colour 6.
            put(cells[i], "kind", color == 6 ? 4 : color == 7 ? 5 : 0);
            put(cells[i], "color", color);
            put(cells[i], "flags", 0);
            put(cells[i], "link", -1);
            call("setCellState", i / 8, i % 8, Character.isUpperCase(ch) ? 1 : 0);
        }
    }

    static void put(Object cell, String member, int value) {
        try {
            // Only fields declared on the cell's own class are found.
            Field field = cell.getClass().getDeclaredField(member);
            field.setAccessible(true);
            field.setInt(cell, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int member(Object cell, String member) {
        try {
            Field field = cell.getClass().getDeclaredField(member);
            field.setAccessible(true);
            return field.getInt(cell);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static String string(int index) {
        return ((String[]) get("strings"))[index];
    }
}
