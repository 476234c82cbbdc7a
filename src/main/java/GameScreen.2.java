import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int chunkOffset;
    public static int chunkLength;
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkIEND = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static boolean pngFlag = false;
    public static byte[] smallBuffer = new byte[4096];
    public static byte[] loadingBuffer = new byte[16874];
    public static int imageIndex;
    public static int imageWidth;
    public static int imageHeight;
    public static Image[] images = new Image[290];
    private static byte[][] imageData;
    private static Player player;
    public static Font font = Font.getFont(64, 1, 8);
    public static int paintMarker = -1;
    public static int pendingIndex = -1;
    public static int screenOffX = 0;
    public static int screenOffY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int lastTime;
    public static int currentTime;
    public static int frameDelta;
    public static int frameCount;
    public static boolean selectionChanged;
    public static int selectionTime;
    public static int tickTime;
    public static int scrollX;
    public static int scrollY;
    public static int scrollWidth;
    public static int scrollHeight;
    public static byte[] settings;
    public static short[] gameData;
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean started;
    public static byte defaultVolume;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static boolean lightsEnabled = true;
    public static long lastLightRefresh = 0L;
    public static String[] strings = new String[68];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingPaint;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static boolean fullRedraw;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean idle;
    public static boolean leaveMenu;
    public static boolean splashActive;
    public static boolean dialogOpen;
    public static boolean splashPrepared;
    public static boolean menuPrepared;
    public static int pendingAction;
    public static String dialogText;
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuType;
    public static int menuTitle;
    public static int menuScroll;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleItems;
    public static int dialogSelection;
    public static int currentSound;
    public static int textLineCount;
    public static int dialogOptionCount;
    public static int textScrollMax;
    public static int savedTextFont;
    public static int savedTextWidth;
    public static int savedTextHeight;
    public static String savedText;
    public static boolean overlayActive;
    public static byte[] saveData;
    public static int lineSpacing;
    public static int levelIndex;
    public static int scoreValue;
    public static int bonusValue;
    public static int timerValue;

    private static void drawFrame() {
        if (loadingPaint) {
            if (showLoading) {
                // animated "loading..." box with one to three dots
                String text = strings[20];
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                int textWidth;
                int boxWidth = (textWidth = stringWidth(0, new StringBuffer().append(strings[20]).append("...").toString())) + (textWidth >> 2);
                int height = font.getHeight();
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(16103482);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawString(0, text, 120 - (stringWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 160, 36);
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
            drawMenu();
            return;
        }
        drawGame();
    }

    private static void onLoadProgress(int stage, int amount) {
        if (!initialized) {
            return;
        }
        updateTime();
        drawProgress();
        fullRedraw = true;
    }

    private static void showLoadingIndicator() {
        showLoading = true;
        paintNow();
    }

    public final void hideNotify() {
        if (splashActive && !dialogOpen) {
            instance.keyPressed(gameData[4] - 50);
        }
        fullRedraw = true;
        stopSound();
        if (inGame) {
            leaveGame();
        }
        paused = true;
    }

    public final void showNotify() {
        clearKeys();
        fullRedraw = true;
        repaintNeeded = true;
        if (splashActive && !dialogOpen) {
            instance.keyPressed(gameData[4] - 50);
        }
        paused = false;
    }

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

    private static void openResource(String name, long offset) {
        try {
            onLoadProgress(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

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
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void updateLights() {
        boolean lightsOn = lightsEnabled && settings[2] != 0;
        try {
            DeviceControl.setLights(0, lightsOn ? 100 : 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadStrings(int group) {
        if (strings[gameData[27 + group]] != null) {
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
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    private static void clearKeys() {
        keyQueueSize = 0;
        for (int index = 0; index < 110; index++) {
            keyDown[index] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueSize; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                if (overlayActive) {
                    overlayKey(key);
                } else if (!inGame) {
                    menuKey(key);
                } else {
                    gameKey(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        keyQueueSize = 0;
    }

    // binding below 65536 is a single key; otherwise the high half is a count
    // and the low half an offset into the key lists of gameData
    private static boolean keyMatches(int key, int binding) {
        if (binding < 65536) {
            return key == binding;
        }
        for (int index = 0; index < binding >> 16; index++) {
            if (gameData[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }

    private static int digitForKey(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        paintMarker = -1;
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

    private static void initialize() {
        if (initialized) {
            return;
        }
        loadSettings();
        loadGameData();
        prepareResources(0);
        resetMenuState();
        initGame();
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
        started = true;
    }

    public final void run() {
        initialized = false;
        currentSound = -1;
        paintDone = true;
        initDisplay();
        initialize();
        gameStarted = false;
        inGame = false;
        loadingPaint = false;
        repaintNeeded = false;
        fullRedraw = true;
        overlayActive = false;
        showLoading = false;
        paused = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idle = false;
            do {
                if (!paused) {
                    updateTime();
                    if (tickTime - lastLightRefresh >= 0L) {
                        updateLights();
                        lastLightRefresh = tickTime;
                    }
                    processKeys();
                    if (thread == null) {
                        return;
                    }
                    if (overlayActive) {
                        fullRedraw = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (thread == null) {
                                return;
                            }
                            endGame();
                            resetView();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (thread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialogText();
                            resetView();
                            gameStarted = true;
                            startGame();
                        } else if (savedText != null) {
                            layoutText(savedTextFont, savedText, savedTextWidth, savedTextHeight, false);
                        }
                        clearKeys();
                    }
                    if (thread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.requestPaint();
                        do {
                            keyEventPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || keyEventPending);
                        repaintNeeded = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // sleep until a key press when idle in the menus for ten seconds
                    boolean idleInMenu = !inGame & idle;
                    boolean noRecentKey = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    if (idleInMenu & noRecentKey) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (thread != null);
            return;
        }
    }

    public static void shutdown() {
        thread = null;
        stopSound();
        saveSettings();
    }

    private static void quitApp() {
        midlet.quit();
    }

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

    private static void enterMenu() {
        if (splashActive) {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            confirmAction(9);
            return;
        }
        visibleItems = 235 / (fontHeight(0) + lineSpacing);
        leaveMenu = false;
        resetMenuStack();
        if (gameStarted) {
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
            prepareMenu();
            menuPrepared = true;
        }
        openMenu(0);
        if (pendingMenu != -1) {
            openMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearDialogText() {
        dialogText = null;
    }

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
        if (menuType == 0) {
            fontHeight(0);
        }
        repaintNeeded = true;
        return true;
    }

    // opens a confirmation dialog for items that need one; true when the item may run now
    private static boolean confirmAction(int item) {
        short target = gameData[110 + (item * 4 + 1)];
        if (!dialogOpen && target == 1) {
            dialogOpen = true;
            pendingAction = item;
            dialogText = replaceParam(strings[5], strings[gameData[110 + (item * 4 + 3)]], 1);
            layoutText(0, dialogText, 218, 235, false);
            dialogSelection = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = gameData[110 + item * 4];
        short target = gameData[110 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            openMenu(target);
        }
        if (type == 4 && action == 1) {
            settings[target] = (byte) (1 - settings[target]);
            saveSettings();
            if (target == 0) {
                stopSound();
            }
            if (target == 1 && settings[1] != 0) {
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
            if (target == 0 && settings[target] == 0) {
                stopSound();
            }
            saveSettings();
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
            settings[3] = defaultVolume;
            if (settings[3] == 0) {
                settings[3] = 48;
            }
            settings[0] = 1;
            setVolume(settings[3]);
        }
    }

    private static void menuKey(int key) {
        if (dialogOpen) {
            if (keyMatches(key, 196612)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 43)) {
                activateItem(16, 1);
            }
            if (keyMatches(key, 131072) && --dialogSelection < 0) {
                dialogSelection = 0;
            }
            if (keyMatches(key, 131074) && ++dialogSelection >= dialogOptionCount - 1) {
                dialogSelection = dialogOptionCount - 1;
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
                        selectionChanged = true;
                        selectionTime = currentTime;
                        menuSelection += step;
                        if (menuSelection < 0) {
                            menuSelection = menuItemCount - 1;
                        }
                        if (menuSelection >= menuItemCount) {
                            menuSelection = 0;
                        }
                        if (gameData[110 + (menuItems[menuSelection] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[menuSelection];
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
                if (textScroll > textScrollMax) {
                    textScroll = textScrollMax;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                inputKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                    selectionChanged = true;
                    selectionTime = currentTime;
                }
                return;
            default:
                break;
        }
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

    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        short base = gameData[100 + menu];
        menuType = gameData[48 + base];
        menuTitle = gameData[48 + (base + 1)];
        menuItemCount = 0;
        menuScroll = 0;
        if (menuType == 0) {
            int firstItem = -1;
            for (int index = 3; index < gameData[48 + (base + 2)] + 3; index++) {
                short item;
                if ((item = gameData[48 + (base + index)]) != -1 && gameData[110 + (item * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = item;
                    if (firstItem == -1) {
                        firstItem = menuItemCount;
                    }
                    menuItemCount++;
                }
            }
            if (menuSelection >= menuItemCount && firstItem > -1) {
                menuSelection = firstItem;
            }
        } else if (menuType == 1) {
            String text = "";
            short textSource = gameData[48 + (base + 2)];
            short textIndex = gameData[48 + (base + 3)];
            switch (textSource) {
                case 1:
                    text = strings[textIndex];
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[42]).toString();
                    }
                    break;
                case 2:
                    if (textIndex < 256) {
                        text = composeText(textIndex);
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

    private static void openMenu(int menu) {
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        menuSelection = 0;
        buildMenu();
    }

    private static void closeMenu() {
        menuDepth--;
        menuSelection = menuSelectionStack[menuDepth];
        buildMenu();
    }
}
