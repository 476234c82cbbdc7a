import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int frameCounter;
    public static int lineHeight;
    public static final byte[] chunkPlte = "PLTE".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static boolean decoderReady = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[16874];
    public static int dataLength;
    private static boolean[] dirtyRows;
    public static int textColor;
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int elapsedTime;
    public static int accumulatedTime;
    public static int frameDelta;
    public static int animStep2;
    public static int averageFrameTime;
    public static int levelCount;
    public static byte[] saveData;
    public static int[] gameStats;
    public static int cursorX2;
    public static String[] labels = new String[68];
    public static int[] counterTable = new int[20];
    public static int counterY = 0;
    public static boolean optionFlag;
    public static Graphics graphics;
    public static ByteArrayOutputStream outBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream inBuffer;
    public static DataInputStream recordReader;
    public static boolean inGame;
    public static boolean pendingAction;
    public static boolean exitRequested;
    public static boolean frameUpdated;
    public static boolean fullRedraw;
    public static GameMidlet gameMidlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean levelSelected;
    public static int stateCounter;
    public static int stateLimit;
    public static int[] highScores;
    public static String[] messages = new String[100];
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static int textX;
    public static int textY;
    public static int textLines;
    public static int textFirstLine;
    public static int textWidth;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int menuCursor;
    public static int menuTop;
    public static int level;
    public static byte[] resourceData;
    public static byte[] resourceTable;
    public static int animFrame;
    public static int animPhase;
    public static boolean boardReady;
    public static int animStep;
    public static int animCounter;
    public static boolean cascadeActive;
    public static int[] particles;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static int cellOffset;
    public static int effectCount;
    public static int effectTimer;
    public static int effectIndex;
    public static int spriteCount;
    public static int hintTimer;
    public static int hintIndex;
    public static int hintX;
    public static int hintY;
    public static int hintState;
    public static Cell[] cells;
    public static Cell[] effectSprites;
    public static int barDisplay;
    public static int aimX;
    public static int aimY;
    public static int bestScore;
    public static int scoreCounter;
    public static int scoreDisplay;
    public static int buttonX;
    public static int buttonY;
    public static boolean animating;
    public static int cascadeDeadline;
    public static int boardPattern;
    public static boolean blinking;
    public static int cursorRow;
    public static int cursorCol;
    public static int boardX;
    public static int boardY;
    public static int animSpeed;
    public static int levelStartTime;
    public static int messageType;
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
    public static int arrowState;
    public static boolean paused;
    public static int totalScore;
    public static int currentLevel;
    public static int gamePhase;
    public static int unlockedLevels;
    public static int gameTime;
    public static int stepTime;

    private static void drawScore() {
        drawNumber(scoreCounter, 120, 313, 3, 69);
    }

    private static void drawLevelNumber() {
        drawNumber(currentLevel, buttonX, buttonY, 3, 69);
    }

    private static void drawCursor() {
        int x = boardX + 4 + cursorCol * 24 + 12;
        int y = boardY + 4 + cursorRow * 24 + 12;
        if (!blinking || blinking && gameTime % 600 < 300) {
            drawSprite(67, x, y, 3, 0);
        }
    }

    private static void drawBoard() {
        int rowY = boardY + 4;
        int index = 0;
        setClip(boardX + 4 - 1, boardY + 4 - 1, 193, 193);
        for (int row = 0; row < 8; row++) {
            int cellX = boardX + 4;
            for (int col = 0; col < 8; col++) {
                if (cells[index].state == 512) {
                    cellX += 24;
                    index++;
                } else {
                    int offsetX;
                    int offsetY;
                    if ((cells[index].state & 0x40) != 0) {
                        offsetX = -4;
                        offsetY = -4;
                    } else if ((cells[index].state & 0x20) != 0) {
                        if (gamePhase == 3) {
                            offsetX = -(cells[index].x - cellX) * (animSpeed - cells[index].endTime + gameTime) / animSpeed;
                            offsetY = -(cells[index].y - rowY) * (animSpeed - cells[index].endTime + gameTime) / animSpeed;
                            if (gameTime > cells[index].endTime) {
                                cells[index].state = 512;
                            }
                        } else {
                            int duration;
                            if (gamePhase == 1) {
                                duration = 100 * (rowY - cells[index].y) / 24;
                            } else {
                                duration = 600;
                            }
                            offsetX = (cellX - cells[index].x) * (cells[index].endTime - gameTime) / duration;
                            offsetY = (rowY - cells[index].y) * (cells[index].endTime - gameTime) / duration;
                            if (gameTime > cells[index].endTime) {
                                cells[index].state &= ~0x20;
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
                    drawSprite(cells[index].sprite, drawX, drawY, 20, 0);
                    int link = cells[index].linkIndex;
                    if (cells[index].linkIndex >= 0 && effectSprites[link].state == 1) {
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
            if (effectSprites[n].state == 1) {
                drawSprite(effectSprites[n].sprite, effectSprites[n].x - 1, effectSprites[n].y - 1, 20, 0);
            }
        }
        setClip(0, 0, 240, 320);
    }

    private static void drawProjectiles() {
        for (int n = 0; n < 40; n++) {
            if (effectSprites[n].state >= 2) {
                if (effectSprites[n].kind == 3) {
                    if (effectSprites[n].state == 2) {
                        int trailX = effectSprites[n].x;
                        int trailY = effectSprites[n].y;
                        int halfWidth = spriteWidth(effectSprites[n].sprite) >> 1;
                        int halfHeight = spriteHeight(effectSprites[n].sprite) >> 1;
                        int trailSprite = 43;
                        for (int step = 0; step < 5; step++) {
                            trailX -= effectSprites[n].stepX;
                            trailY -= effectSprites[n].stepY;
                            trailSprite += 2;
                            if (trailSprite >= 54) {
                                trailSprite = 53;
                            }
                            drawSprite(trailSprite + (nextRandom() & 1), toScreenX(trailX) + halfWidth,
                                    toScreenY(trailY) + halfHeight, 3, 0);
                        }
                    }
                    int screenX = toScreenX(effectSprites[n].x);
                    int screenY = toScreenY(effectSprites[n].y);
                    drawSprite(effectSprites[n].sprite, screenX, screenY, 20, 0);
                } else {
                    int base = effectSprites[n].linkIndex;
                    if (particles[base] != 0) {
                        int trailSprite = 43;
                        int trailX = particles[base + 6];
                        for (int step = 0; step < 5; step++) {
                            trailX -= effectSprites[n].stepX;
                            trailSprite += 2;
                            if (trailSprite > 53) {
                                trailSprite = 53;
                            }
                            int trailY = trajectoryY(base, trailX);
                            drawSprite(trailSprite, toScreenX(trailX), toScreenY(trailY), 3, 0);
                        }
                        int screenX = toScreenX(particles[base + 6]);
                        int screenY = toScreenY(particles[base + 7]);
                        drawSprite(particles[base + 8], screenX, screenY, 3, 0);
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
                text = labels[61];
                break;
            case 1:
                messageColor = 2144233;
                text = replaceParam(labels[60], new StringBuffer().append(currentLevel).toString(), 1);
                break;
            case 2:
                messageColor = 6546973;
                text = labels[63];
                break;
            case 3:
                messageColor = 16643882;
                text = labels[62];
                break;
            default:
                messageType = -1;
                return;
        }
        prepareTextBox(messageFont, text, boardX, boardY, 200, 200, 12, 12, 15, true);
        messageEndTime = accumulatedTime + duration;
    }

    private static boolean isMessageShowing() {
        boolean showing = false;
        if (accumulatedTime < messageEndTime && messageType >= 0) {
            showing = true;
        }
        return showing;
    }

    private static void drawMessage() {
        if (isMessageShowing()) {
            graphics.setColor(9803157);
            fillPanel(boxX, boxY, boxW, boxH, 15);
            graphics.setColor(0);
            fillPanel(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 15);
            graphics.setColor(messageColor);
            textColor = 0;
            drawTextBlock(textFirstLine, textX, textY, textWidth);
        }
    }

    private static void initLevelSelect() {
        selectedLevel = unlockedLevels;
        if (selectedLevel < 1) {
            selectedLevel = 1;
        }
        arrowReleaseTime = 0;
        arrowState = 3;
        titleHeight = fontHeight(513);
        arrowWidth = stringWidth(0, "<");
        selectorY = 62 + titleHeight + 1;
        selectorWidth = arrowWidth * 4 + fontHeight(0);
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

    private static void handleLevelSelectKey(int key) {
        if (isKey(key, 196612)) {
            startSelectedLevel();
            levelSelected = true;
            return;
        }
        if (isKey(key, 43)) {
            changeScreen(14, 1);
            return;
        }
        if (isKey(key, 131089)) {
            if (arrowState == 3) {
                selectPreviousLevel();
                arrowReleaseTime = elapsedTime + 200;
                arrowState = 1;
            }
            return;
        }
        if (isKey(key, 131091) && arrowState == 3) {
            selectNextLevel();
            arrowReleaseTime = elapsedTime + 200;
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
        int arrowSize = fontHeight(0) - fontHeight(0) % 2;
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
        if ((arrowState == 1 || arrowState == 2) && elapsedTime >= arrowReleaseTime) {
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
        drawString(0, levelText, 120, selectorY + (fontHeight(0) >> 3), 17);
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
        loadSaveData();
        unlockedLevels = saveData[5] & 0xff;
        prepareBoard();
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
            writeRecord("savegame", record);
            saveData[6] = 1;
            refreshMenu();
        } catch (Exception ex) {}
        storeSaveData();
    }

    private static void loadGame() {
        totalScore = 0;
        currentLevel = 1;
        byte[] record;
        if (saveData[6] == 1 && (record = readRecord("savegame")) != null) {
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
        storeSaveData();
        refreshMenu();
    }

    private static void startLevel() {
        gameTime = 0;
        stepTime = 0;
        animFrame = 0;
        setKeyMode(2);
        setScreenMode(3);
        setSoundMode(1);
        paused = false;
        fullRedraw = true;
        fillBoard();
        setupLevel();
        animFrame = -1;
    }

    private static void endLevel() {
        clearBoard();
    }

    private static void pause() {
        paused = true;
    }

    private static void handleGameKey(int key) {
        if (gamePhase == 1) {
            if (isKey(key, 131089)) {
                moveCursor(-1, 0);
            } else if (isKey(key, 99)) {
                moveCursor(-1, -1);
            } else if (isKey(key, 105)) {
                moveCursor(-1, 1);
            } else if (isKey(key, 131091)) {
                moveCursor(1, 0);
            } else if (isKey(key, 101)) {
                moveCursor(1, -1);
            } else if (isKey(key, 107)) {
                moveCursor(1, 1);
            } else if (isKey(key, 131093)) {
                moveCursor(0, -1);
            } else if (isKey(key, 131095)) {
                moveCursor(0, 1);
            } else if (isKey(key, 131097)) {
                selectCell();
            } else if (isKey(key, 44)) {
                useHint();
            }
        }
        if (isKey(key, 43)) {
            openPauseMenu();
        }
    }

    private static boolean update() {
        if (paused) {
            return false;
        }
        stepTime = frameDelta;
        if (stepTime > 200) {
            stepTime = 200;
        }
        gameTime += stepTime;
        frameUpdated = true;
        updateEffects();
        updateAnimations();
        switch (gamePhase) {
            case 0:
                setGamePhase(4);
                break;
            case 1:
                {
                    updateCells();
                    updateFalling();
                    updateTimer();
                    updateScore();
                    break;
                }
            case 2:
                {
                    updateFalling();
                    updateCells();
                    updateTimer();
                    updateScore();
                    if (!isMessageShowing()) {
                        if (messageType == 3) {
                            playSound(1, 1);
                            showMessage(0, 2100);
                            break;
                        }
                        submitScore(totalScore);
                        totalScore = 0;
                        currentLevel = 1;
                        paused = true;
                        setGamePhase(0);
                    }
                    break;
                }
            case 3:
                {
                    updateFalling();
                    updateCells();
                    updateScore();
                    if (!animating) {
                        boolean finished = false;
                        if (gameTime >= cascadeDeadline) {
                            if (boardPattern == 4) {
                                finished = isSpecialFinished();
                            } else {
                                finished = isFinished();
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
                    resetInput();
                    cascadeActive = false;
                    removeMatches();
                    refillBoard();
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
                    triggerEffect(57);
                }
                break;
            case 2:
                clearSave();
                playSound(7, 1);
                stopTimer();
                triggerEffect(53);
                showMessage(3, 2100);
                break;
            case 3:
                playSound(2, 1);
                stopTimer();
                triggerEffect(52);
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
            drawLoading(false, false);
        } else {
            if (fullRedraw) {
                drawSoftKeys(-1, -1);
            }
            drawBackground(false);
            drawPanels();
            drawBoard();
            if (gamePhase == 1) {
                drawCursor();
            }
            drawSelection();
            drawHud();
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

    public GameScreen(GameMidlet midlet) {
        super(false);
        gameMidlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
