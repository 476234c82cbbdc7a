import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int chunkType;
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static int dataSize;
    public static int lineY;
    // Empty listener for devices that need one attached to the player.
    private static PlayerListener noOpPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    private static Player audioPlayer;
    private static VolumeControl volumeControl;
    private static boolean quitRequested = false;
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static int textColor;
    public static int screenHeight = 320;
    public static int cameraY;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int[] cursorBounds = new int[4];
    public static byte[] saveData;
    public static short[] indexTable;
    public static boolean hideControls;
    public static String[] labels = new String[68];
    public static boolean[] flagSmallTable = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream outBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream inBuffer;
    public static DataInputStream recordReader;
    public static boolean menuFromGame;
    public static boolean inGame;
    public static boolean menuDrawn;
    public static boolean quitPromptShown;
    public static boolean textViewShown;
    public static int[] menuOptions = new int[5];
    public static int[] cellValues = new int[8];
    public static int activeIndex;
    public static int selectedIndex;
    public static int itemCount;
    public static int screenMode;
    public static int menuCounter;
    public static int firstVisible;
    public static int textScrollLine;
    public static int visibleItems;
    public static int pageIndex;
    public static int recordCategory;
    public static int[] highScores;
    public static String[] labels2;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScrollLine;
    public static int[] lineFlags = new int[100];
    public static String[] messages = new String[100];
    public static String[] descriptionTable = new String[100];
    public static boolean layoutReady;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static int textX;
    public static int textY;
    public static int maxWidth;
    public static int layoutFont;
    public static int columnCount;
    public static int bonusTimer;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String pendingMessage;
    public static String defaultText;
    public static boolean busy;
    public static int comboChain;

    /**
     * Draws the up/down scroll arrows at the bottom center of the screen. Nothing is drawn while {@code hideControls} is set.
     *
     * @param showUp   whether the upper ("more above") arrow should be drawn
     * @param showDown whether the lower ("more below") arrow should be drawn
     */
    private static void drawArrows(boolean showUp, boolean showDown) {

        if (hideControls) {
            return;
        }
        // Filled arrows first, then their outlines.

        graphics.setColor(2508287);
        if (showUp) {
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

        if (hideControls) {
            return;
        }

        // Vertical middle of the row band.

        int midY = y + (getFontHeight(0) + comboChain >> 1);
        // Marker size: half the row height.

        int size = getFontHeight(0) + comboChain >> 1;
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
        if (rightX + displacement >= 240) {
            rightX = 240 - displacement;
            clamped = true;
        }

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
     * @param leftIndex  index of the left soft-key label in {@link #labels}, or -1 to skip
     * @param rightIndex index of the right soft-key label in {@link #labels}, or -1 to skip
     */
    private static void drawSoftKeys(int leftIndex, int rightIndex) {

        if (hideControls) {
            return;
        }

        textColor = 0x00303030;
        graphics.setColor(2508287);
        if (leftIndex != -1) {
            drawText(0, labels[leftIndex], 3, 301, 20);
        }
        if (rightIndex != -1) {
            drawText(0, labels[rightIndex], 237, 301, 24);
        }

    }

    /**
     * Renders the current menu frame: a paged text view (when {@code textViewShown}), the prompt drawn by drawQuitPrompt (when
     * {@code quitPromptShown}), or the screen selected by {@code screenMode}.
     */
    private static void renderCurrentScreen() {
        setClipRect(0, 0, 240, 320);

        // Paged text view with soft keys 3 and 4.

        if (textViewShown) {
            drawMenuTitle();
            textColor = 0x00303030;
            graphics.setColor(0x009318A3);
            drawWrappedLines(0, 11, 62, pageIndex * linesPerPage);

            boolean previous = false;
            if (pageIndex > 0) {
                previous = true;
            }
            boolean next = false;
            if (pageIndex < pageCount - 1) {
                next = true;
            }
            drawArrows(previous, next);
            drawSoftKeys(3, 4);
            return;
        }

        if (quitPromptShown) {
            drawQuitPrompt();
            drawSoftKeys(39, -1);
            return;
        }

        menuDrawn = true;
        drawMenuTitle();

        int itemY = 62;
        int nItems = -1;
        // Right soft key: label 7 inside a submenu, label 10 at the root when opened from the game.
        int elementIndex = -1;
        boolean prev = false;
        boolean nexts = false;
        if (activeIndex > 0) {
            elementIndex = 7;
        } else if (menuFromGame) {
            elementIndex = 10;
        }

        switch (screenMode) {

            // --- List of menu rows ---------------------------------------------
            case 0 -> {

                for (int i = firstVisible; i < itemCount && (i - firstVisible) < visibleItems; i++) {
                    int ac = cellValues[i] * 4;

                    // Row record: [0]=kind, [1]=value index in saveData, [2]=disabled flag, [3]=label index in `labels`.

                    short rowKind = indexTable[110 + ac + 0];
                    short valueIdx = indexTable[110 + ac + 1];
                    short rowState = indexTable[110 + ac + 2];
                    short labelIndex = indexTable[110 + ac + 3];

                    String rowText = labels[labelIndex];

                    int selectionColor = 2508287;

                    // Kind 4: on/off toggle shown after the label.

                    if (rowKind == 4) {
                        String base = rowText + " : ";
                        if (saveData[valueIdx] == 1) {
                            rowText = base + labels[11];
                        } else {
                            rowText = base + labels[12];
                        }
                    }
                    int tx = 120;

                    int lineWidth;

                    // Kind 5: label followed by a volume bar, the pair centered on x=120.

                    if (rowKind == 5) {
                        rowText = rowText + " : ";
                        lineWidth = stringWidth2(0, rowText);
                        int barX = 120 - (lineWidth + getMarginWidth() >> 1) + lineWidth;
                        tx = barX - (lineWidth >> 1);
                        // Value index 0 means the music volume in saveData[3].

                        if (valueIdx == 0) {
                            drawVolumeBar(barX, itemY, getMarginWidth(), getFontHeight(0) + comboChain, saveData[3]);
                        } else {
                            drawVolumeBar(barX, itemY, getMarginWidth(), getFontHeight(0) + comboChain, saveData[valueIdx]);
                        }
                    }
                    // --- Selection highlight (or dim color for disabled rows) ---

                    if (rowState == 1) {
                        selectionColor = 0x00555555;
                    } else if (i == selectedIndex) {
                        // Selected row: white text and a left soft key depending on the row kind.

                        selectionColor = 0x00FFFFFF;
                        if (rowKind == 4) {
                            nItems = 8;
                        } else if (rowKind == 5) {
                            if (valueIdx == 0) {
                                nItems = 11 + ((saveData[3] != 0) ? 1 : 0);
                            } else {
                                nItems = 11 + ((saveData[valueIdx] != 0) ? 1 : 0);
                            }
                        } else {
                            nItems = 6;
                        }
                    }

                    textColor = 0x00705040;

                    graphics.setColor(selectionColor);

                    drawText(0, rowText, tx, itemY, 17);

                    // Side markers around the selected row of kinds 5 and 6.

                    if (rowKind == 5 || rowKind == 6) {
                        if (i == selectedIndex) {
                            String sideLabel = labels[indexTable[110 + ((ac >> 2) * 4) + 3]];
                            if (rowKind == 5) {
                                sideLabel = sideLabel + " : ";
                            }
                            lineWidth = stringWidth2(0, sideLabel);
                            int padding = 1;
                            if (rowKind == 5) {
                                padding = getMarginWidth();
                            }
                            drawSideMarkers(true, true, lineWidth + padding + 2 + 3, itemY);
                        }
                    }
                    itemY += getFontHeight(0) + comboChain;
                }
                if (firstVisible > 0) {
                    prev = true;
                }

                if (firstVisible < itemCount - visibleItems) {
                    nexts = true;
                }
                drawArrows(prev, nexts);
                drawSoftKeys(nItems, elementIndex);
            }

            // --- Scrolling text ------------------------------------------------
            case 1 -> {
                graphics.setColor(2508287);
                drawWrappedLines(0, 11, 62, textScrollLine);

                if (textScrollLine > 0) {
                    prev = true;
                }

                if (textScrollLine < maxScrollLine) {
                    nexts = true;
                }
                drawArrows(prev, nexts);
                drawSoftKeys(-1, elementIndex);
            }

            case 2 ->
                paintScoreList(menuOptions[activeIndex]);

            default -> {
            }

        }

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
                if ((saveData[3] += 8) > 64) {
                    saveData[3] = 0;
                }
            } else if ((saveData[3] -= 8) < 0) {
                saveData[3] = 64;
            }

            if (saveData[3] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }

            // Sound was switched on or off.
            if ((saveData[3] == 0 && oldVal != 0) || (saveData[3] != 0 && oldVal == 0)) {
                handleFireKey(3);
            }
            setVolume(saveData[3]);
            return;
        }
    }

    /**
     * Width of the volume bar drawn after a volume row's label.
     */
    private static int getMarginWidth() {

        return 60;

    }

    /**
     * Draws a segmented volume bar of 8 segments with the filled ones in white and the rest in dark gray. The volume ranges from 0 to 64.
     */
    private static void drawVolumeBar(int startX, int y, int barWidth, int barHeight, int volDigit) {
        int segW = (barWidth << 8) / 8;
        for (int i = 0; i < 8; i++) {
            if ((volDigit * 8 >> 6) > i) {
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
     * @param displayOrder   extra value stored with the entry
     * @param soundMode      entry id; a non-zero id already in the table is moved instead of added again, and kept if it ranks higher
     * @param optionalText   optional extra text stored next to the name
     * @return the slot where the record was placed, or -1 if it did not qualify
     */
    private static int addHighScore(int category, String name, int value, int displayOrder, int soundMode, String optionalText) {

        if (recordCategory != category || highScores == null) {
            loadRecords(category);
        }

        int insertedOrder = -1;
        int i = 0;
        while (i < 10 && value <= highScores[i]) {
            i++;
        }

        while (i < 10) {

            // Insert the record in position i, pushing the others down.

            if (soundMode == 0) {

                for (int j = 8; j >= i; j--) {
                    for (int vec = 0; vec < 5; vec++) {
                        highScores[(j + 1) + (vec * 10)] = highScores[j + (vec * 10)];
                    }
                    for (int vec = 0; vec < 2; vec++) {
                        labels2[(j + 1) + (vec * 10)] = labels2[j + (vec * 10)];
                    }
                }

            } else {

                int k = -1;
                for (int j = 0; j < 10; j++) {
                    if (highScores[j + 40] == soundMode) {
                        k = j;
                    }
                }
                if (k == -1) {
                    for (int j = 8; j >= i; j--) {
                        for (int vec = 0; vec < 5; vec++) {
                            highScores[(j + 1) + (vec * 10)] = highScores[j + (vec * 10)];
                        }
                        for (int vec = 0; vec < 2; vec++) {
                            labels2[(j + 1) + (vec * 10)] = labels2[j + (vec * 10)];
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
                                labels2[(j + 1) + (vec * 10)] = labels2[j + (vec * 10)];
                            }
                        }

                    }

                } else {

                    break;

                }
            }
            highScores[i] = value;
            highScores[i + 10] = i;
            highScores[i + 20] = displayOrder;
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000);
            highScores[i + 40] = soundMode;
            labels2[i] = name;
            labels2[i + 10] = (optionalText == null) ? "" : optionalText;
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
        if (highScores == null) {
            highScores = new int[50];
            labels2 = new String[20];
        }
        recordCategory = category;

        byte[] data = null;

        data = readRecord(new StringBuffer("420").append(recordCategory).toString());

        if (data != null) {
            try {
                inBuffer = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(inBuffer);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = recordReader.readInt();
                }
                for (int i2 = 0; i2 < labels2.length; i2++) {
                    labels2[i2] = recordReader.readUTF();
                }
                inBuffer = null;
                recordReader = null;
                return true;
            } catch (Exception e) {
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
            for (int i2 = 0; i2 < labels2.length; i2++) {
                recordWriter.writeUTF(labels2[i2]);
            }
            byte[] b = outBuffer.toByteArray();
            outBuffer = null;
            recordWriter = null;

            saved = writeRecord(new StringBuffer("420").append(recordCategory).toString(), b);
        } catch (Exception e) {
            saved = false;
        }
        return saved;

    }

    /**
     * Resets the high-score table of category 0 to its defaults, keeping the current category.
     */
    private static void restoreRecordSlot() {

        int old = recordCategory;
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
            labels2 = new String[20];
        }
        recordCategory = category;
        for (int skipped = 0; skipped < 10; skipped++) {
            highScores[skipped + 10] = skipped + 1;
            highScores[skipped] = getZeroIndex();
            highScores[skipped + 20] = getZeroOffset();
            labels2[skipped] = getEmptyString();
            highScores[skipped + 40] = 0;
            highScores[skipped + 30] = (int) (System.currentTimeMillis() / 1000);
            labels2[skipped + 10] = "";
        }
        saveRecords();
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
            sb.append(labels2[i]);
            sb.append('\u0015');
            sb.append(highScores[i]);
        }

        return sb.toString();
    }

    /**
     * Splits a text into lines that fit the given width and stores them in messages, descriptionTable and lineFlags, then computes the page count.
     * Control characters: '\n' breaks the line, \u0014, \u0016 and \u0015 set the alignment of the following line; inside a \u0014 line, \u0015
     * separates a label from a right-aligned value.
     *
     * @param fontIndex font index used to measure the text
     * @param width maximum line width in pixels
     * @param height height of the text area, used for the lines per page
     * @param restored whether to remember these parameters
     */
    private static void layoutText(int fontIndex, String text, int width, int height, boolean restored) {
        if (restored) {
            savedFont = fontIndex;
            pendingMessage = text;
            savedWidth = width;
            savedHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int lineAlign = 17;
        for (int i = 0; i < 100; i++) {
            messages[i] = null;
            descriptionTable[i] = null;
        }
        System.gc();

        bonusTimer = width;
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
            if ((!menuFromGame || !inGame && menuFromGame) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                startLoadingAnimation();
                lastTick = (int) System.currentTimeMillis();
            }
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
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }
            if (!hasText && nextAlign != -1) {
                // Alignment code at the start of a line.
                lineAlign = nextAlign;
                breakLine = false;
                nextAlign = -1;
                lineStart++;
            } else if (!breakLine && stringWidth2(fontIndex, text.substring(lineStart + 1, pos + 1)) >= bonusTimer) {
                // Line too wide: break at the value separator, the last space, or before this character.
                breakLine = true;
                if (valueSeparator >= 0) {
                    lineEnd = valueSeparator;
                    valueSeparator = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    stepBack = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }

            if (breakLine) {
                if (valueSeparator >= 0) {
                    messages[lineCount] = pendingLabel;
                    descriptionTable[lineCount] = text.substring(valueSeparator + 1, lineEnd);
                    lineFlags[lineCount] = -65535;
                    valueSeparator = -1;
                } else {
                    messages[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineFlags[lineCount] = lineAlign;
                }
                lineStart = lineEnd;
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
                if ((len = stringWidth2(fontIndex, messages[lineCount - 1])) > maxWidth) {
                    maxWidth = len;
                }
            }
        }

        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxScrollLine = lineCount - linesPerPage;
        layoutReady = true;
        hideControls = false;
        System.gc();

    }

    /**
     * Draws one page of the laid-out lines starting at {@code beginLine}, each with the alignment stored in lineFlags. Label/value lines draw the
     * value right-aligned at {@code x + bonusTimer}.
     */
    private static void drawWrappedLines(int fontIndex, int x, int y, int beginLine) {

        if (!layoutReady) {
            return;
        }

        for (int ld = beginLine; ld < beginLine + linesPerPage; ld++) {
            if (ld < 0 || ld >= 100 || ld >= lineCount) {
                continue;
            }
            int flags = lineFlags[ld];
            boolean complexLabel = false;
            int currentX = x;
            if (flags == -65535) {
                flags = 20;
                complexLabel = true;

            }
            if ((flags & 1) != 0) {
                currentX = x + (bonusTimer >> 1);
            }
            if ((flags & 8) != 0) {
                currentX = x + bonusTimer;

            }

            drawText(fontIndex, messages[ld], currentX, y, flags);
            if (complexLabel) {
                drawText(fontIndex, descriptionTable[ld], currentX + bonusTimer, y, 24);

            }

            y += getFontHeight(fontIndex);
        }
    }

    /**
     * Lays out a text inside a padded box and computes the box bounds (boxX/boxY/boxW/boxH, padding included) and the text origin (textX/textY).
     * With non-zero {@code alignFlags} the box shrinks to fit the text: 4 and 8 act vertically (only for a single page), 1 and 2 horizontally.
     */
    private static void layoutTextBox(int fontIndex, String text, int x, int y, int w, int h, int paddingX, int paddingY, int alignFlags, boolean restored) {
        maxWidth = 0;
        layoutText(fontIndex, text, w - (paddingX << 1), h - (paddingY << 1), restored);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxW = w - (paddingX << 1);
        boxH = h - (paddingY << 1);
        textX = boxX;
        textY = boxY;
        // Center the text vertically when it is shorter than the box.

        int textHeight = lineCount * getFontHeight(fontIndex);
        if (textHeight < boxH) {
            textY = textY + (boxH >> 1) - (textHeight >> 1);

        }
        if (alignFlags != 0) {
            if (pageCount == 1) {

                int freeHeight = h - (paddingY << 1) - textHeight;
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
                boxX += freeWidth >> 1;
                boxW -= freeWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxW -= freeWidth >> 1;

            }

        }
        // Grow the box back by the padding.

        boxX -= paddingX;
        boxY -= paddingY;
        boxW += paddingX << 1;
        boxH += paddingY << 1;
        layoutFont = fontIndex;
        columnCount = 0;
    }

    /**
     * Sets the default text to an empty string the first time it is called.
     */
    private static void initDefaultText() {
        if (!busy) {
            busy = true;
            defaultText = "";
        }
    }
}
