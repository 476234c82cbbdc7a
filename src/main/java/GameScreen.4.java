import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int BOARD_SIZE = 8;

    public static final int SCREEN_TRANSITION_WIDTH = 240;
    private static final int BLOCK_SIZE = 45;

    public static int[] imageOffsets;
    public static int imageCount;
    public static int imageIndex;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static int chunkLength;
    private static boolean[] keyStates;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int accumulatedTime;
    public static boolean suspended;
    public static int pointerX;
    public static int pointerY;
    public static byte[] resourceData;
    public static int[] imageInfo;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static String[] labels = new String[68];
    public static Graphics graphics;
    public static Graphics backGraphics;
    public static DataInputStream recordReader;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static int[] menuItemX = new int[5];
    public static int[] menuItemY = new int[5];
    public static int[] keyMap = new int[8];
    public static String[] labels2;
    public static int gameMode;
    public static int gameSubState;
    public static int nextState;
    public static int stateTimer;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int keyCode;
    public static int keyHeld;
    public static int keyRepeat;
    public static int loadStep;
    public static int loadTotal;
    public static int level;
    public static int difficulty;
    public static int bestTime;
    public static int elapsedTime;
    // 40 records of 14 ints: type, offset y, offset x, speed, base x, base y, x, y,
    // frame, expiry time, loop frame, last frame, frame interval, next frame time
    public static int[] particles;
    // 12 records of 4 ints: x, y, value, expiry time
    public static int[] scorePopups;
    public static int nextPopup;
    public static boolean panelVisible;
    public static String panelText;
    public static int nextMessage;
    public static int panelScrollMode;
    public static int panelDeadline;
    public static int panelTextX;
    public static int panelTextY;
    public static int panelTextRestY;
    public static int panelTop;
    public static int panelHeight;
    public static int panelWidth;
    public static int messageCombo;
    public static int panelScrollSpeed;
    public static int panelBorder;
    public static int[] backgroundData;
    public static int[] buttonGroups;
    public static int[] numberFrames;
    public static int[] specialFrames;
    public static Cell[] cells;
    public static Cell[] effectSprites;
    public static int aimX;
    public static int aimY;
    public static int bestScore;
    public static int revealCount;
    public static int markCount;
    public static boolean[] cellLocked;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int bonusStage;
    public static int clickCount;
    public static int bonusCount;
    public static int comboCount;
    public static boolean boardDirty;
    public static boolean boardLocked;
    public static boolean boardBusy;
    public static boolean hintShown;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int boardX;
    public static int boardY;
    public static boolean backgroundReady;
    public static int viewWidth;
    public static int cellCounter;
    public static boolean layoutPending;
    public static int barWidth;
    public static int playMode;
    public static int gameTime;
    public static int frameDelta;

    static final class Cell {
        public int kind;
        public int value;
        public int flags;
        public int frame;
        public int offsetX;
        public int offsetY;
        public int timer;
        public int endFrame;
        public int moveStart;
        public int moveEnd;
        public int moveStep;
    }

    private static void updateParticles() {
        for (int idx = 0; idx < 14 * 40; idx += 14) {
            if (accumulatedTime > particles[idx + 9])
                clearParticle(idx);
            else {
                if (particles[idx + 12] > 0 && accumulatedTime > particles[idx + 13]) {
                    if (particles[idx + 10] == -1) {
                        particles[idx + 13] = accumulatedTime + 10;
                        particles[idx + 8] = particles[idx + 11] - ((particles[idx + 12] * (particles[idx + 9] - accumulatedTime)) >> 16);
                    } else {
                        particles[idx + 13] = accumulatedTime + particles[idx + 12];
                        particles[idx + 8]++;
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
                    int targetX = particles[idx + 6] + (particles[idx + 3] * frameDelta);
                    int alphaValue = getParticleAlpha(idx, targetX);
                    particles[idx + 6] = targetX;
                    particles[idx + 7] = alphaValue;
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
                        int sx = dx >> 10;
                        int sy = dy >> 10;
                        int speed = particles[idx + 3];
                        int step = speed * frameDelta;
                        int dist;
                        if (dx == 0)
                            dist = dy > 0 ? sy : -sy;
                        else if (dy == 0)
                            dist = dx > 0 ? sx : -sx;
                        else
                            dist = integerSqrt(sx * sx + sy * sy) >> 4;
                        if (dist != 0) {
                            curX += (sx * step) / dist;
                            curY += (sy * step) / dist;
                        }
                        if (dy > 0 && curY > targetY) curY = targetY;
                        if (dy < 0 && curY < targetY) curY = targetY;
                        if (dx > 0 && curX > targetX) curX = targetX;
                        if (dx < 0 && curX < targetX) curX = targetX;
                        particles[idx + 6] = curX;
                        particles[idx + 7] = curY;
                    }
                } else if (particles[idx] == 4) {
                    int targetX = (particles[idx + 2] >> 1) - (nextRandomPositive() % particles[idx + 2]);
                    int targetY = (particles[idx + 1] >> 1) - (nextRandomPositive() % particles[idx + 1]);
                    particles[idx + 6] = particles[idx + 4] + targetX;
                    particles[idx + 7] = particles[idx + 5] + targetY;
                }
            }
        }
    }

    private static void drawParticles() {
        setClipRect((240 - viewWidth) >> 1, 0, viewWidth, 320);
        for (int idx = 0; idx < 14 * 40; idx += 14)
            if (particles[idx] != 0) {
                int screenX = toScreenX(particles[idx + 6]);
                int screenY = toScreenY(particles[idx + 7]);
                drawImageTransformed(particles[idx + 8], screenX, screenY, 3, 0);
                if (screenX < -30 || screenX > 270 || screenY < -40 || screenY > 360)
                    clearParticle(idx);
            }
        setClipRect(0, 0, 240, 320);
    }

    private static void resetParticles() {
        nextPopup = 0;
        if (scorePopups == null)
            scorePopups = new int[12 * 4];
        for (int i = 0; i < 12; i++)
            scorePopups[(i * 4) + 3] = 0;
    }

    private static void clearParticles() {
        scorePopups = null;
        scorePopups = null;
    }

    private static int spawnParticle(int screenX, int screenY, int kind) {
        int slot = nextPopup << 2;
        scorePopups[slot] = fromScreenX(screenX);
        scorePopups[slot + 1] = fromScreenY(screenY);
        scorePopups[slot + 2] = kind;
        scorePopups[slot + 3] = gameTime + 700;
        if (++nextPopup == 12) nextPopup = 0;
        return slot >> 2;
    }

    private static void scrollParticles() {
        for (int i = 0; i < 12 * 4; i += 4) {
            if (scorePopups[i + 3] > gameTime) {
                int drop = frameDelta * 80;
                scorePopups[i + 1] -= drop;
            } else
                scorePopups[i + 3] = 0;
        }
    }

    private static void drawParticleBatch() {
        setClipRect(boardX + 4, boardY + 4, 192, 192);
        for (int i = 0; i < 12 * 4; i += 4)
            if (scorePopups[i + 3] > gameTime) {
                int screenX = toScreenX(scorePopups[i]);
                int screenY = toScreenY(scorePopups[i + 1]);
                drawNumber(scorePopups[i + 2], screenX, screenY, 3, 79);
            }
        setClipRect(0, 0, 240, 320);
    }

    private static void drawNumber(int value, int x, int y, int mode, int base) {
        int totalWidth = digitsWidth(value, base);
        if (mode == 1 || mode == 33 || mode == 17 || mode == 3)
            x += (totalWidth >> 1);
        else if (mode == 4 || mode == 36 || mode == 20 || mode == 6)
            x += totalWidth;
        int glyphH;
        if (mode == 2 || mode == 3 || mode == 6 || mode == 10)
            glyphH = 10;
        else if (mode == 16 || mode == 17 || mode == 20 || mode == 24)
            glyphH = 24;
        else
            glyphH = 40;
        do {
            int digit = value % 10;
            value /= 10;
            drawImageTransformed(base + digit, x, y, glyphH, 0);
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
        panelTextRestY = top + ((height - (getFontHeight(0) - 2)) >> 1) + 1;
        panelBorder = ((height - (getFontHeight(0) - 2) + 1) >> 1);
        boolean visible = false;
        if (width > 0 && height > 0) visible = true;
        panelVisible = visible;
        if (panelBorder == 0) {
            panelHeight += 2;
            panelBorder = 1;
        }
    }

    private static void setPanelState(int state) {
        nextMessage = state;
        if (state == 54)
            messageCombo = comboCount;
    }

    private static void resetPanel() {
        panelText = null;
        nextMessage = -1;
        panelDeadline = gameTime;
    }

    private static void updatePanelText() {
        if (!panelVisible) return;
        int state = nextMessage;
        nextMessage = -1;
        switch (state) {
            case 52:
                panelText = labels[52];
                panelScrollMode = 3;
                break;

            case 53:
                panelText = labels[53];
                panelScrollMode = -1;
                break;

            case 54:
                panelText = replacePlaceholder(labels[54], "" + (messageCombo + 1), 1);
                panelScrollMode = 0;
                break;

            case 55:
                panelText = labels[55];
                panelScrollMode = 0;
                nextMessage = 56;
                break;

            case 56:
                panelText = labels[56];
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                break;

            case 57:
                panelText = labels[57];
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                nextMessage = 58;
                break;

            case 58:
                panelText = replacePlaceholder(labels[58], bestScore + "", 1);
                panelScrollMode = (panelScrollMode == -1) ? 1 : -1;
                break;

            case 59:
                panelText = labels[59];
                panelScrollMode = 0;
                break;

            default:
                panelText = null;
                break;
        }

        if (stringWidth2(0, panelText) > panelWidth - panelBorder)
            panelScrollMode = 3;
        int textWidth = stringWidth2(0, panelText);

        switch (panelScrollMode) {
            case -1:
                panelTextX = ((240 - textWidth) >> 1);
                panelTextY = panelTop + panelHeight;
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 600;
                break;

            case 0:
                panelTextX = ((240 - textWidth) >> 1);
                panelTextY = panelTextRestY;
                panelScrollMode = -1;
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 3000;
                break;

            case 1:
                panelTextX = ((240 - textWidth) >> 1);
                panelTextY = panelTop - panelHeight;
                panelScrollSpeed = (panelHeight << 16) / 600;
                panelDeadline = gameTime + 600;
                break;

            case 3:
                panelTextY = panelTextRestY;
                panelTextX = 120 - (panelWidth >> 1) - textWidth;
                panelScrollSpeed = ((240 - panelTextX) << 16) / 6000;
                panelDeadline = gameTime + 6000;
                break;
        }
    }

    private static void updatePanelMove() {
        if (!panelVisible) return;
        if (panelText == null) {
            if (nextMessage >= 0)
                updatePanelText();
            else if (bestScore > 0 && playMode == 1)
                nextMessage = 57;
        } else {
            int progress = (panelScrollSpeed * (panelDeadline - gameTime)) >> 16;
            switch (panelScrollMode) {
                case -1:
                    if (panelTextY > panelTextRestY) {
                        panelTextY = panelTextRestY + progress;
                        if (panelTextY > panelTextRestY && gameTime < panelDeadline)
                            break;
                        panelTextY = panelTextRestY;
                        panelDeadline = gameTime + 3000;
                        break;
                    }
                    if (gameTime > panelDeadline - 600)
                        panelTextY = panelTextRestY - panelHeight + progress;
                    break;

                case 1:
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
            if (gameTime > panelDeadline)
                panelText = null;
        }
    }

    private static void drawPanelFrame() {
        if (!panelVisible) return;
        int top = panelTop;
        int left = (240 - panelWidth) >> 1;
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
        setClipRect(left + panelBorder, top + panelBorder, panelWidth - 2 * panelBorder, panelHeight - 2 * panelBorder);
        graphics.setColor(0xFFFFFF);
        drawText(0, panelText, panelTextX, panelTextY - 1, 20);
        setClipRect(0, 0, 240, 320);
    }

    private static void releaseResources() {
        layoutPending = true;
        buttonX = new int[6];
        buttonY = new int[6];
        cells = null;
        effectSprites = null;
        cellLocked = null;
        particles = null;
        scorePopups = null;
    }

    private static void initGame() {
        // init variables
        if (layoutPending) {
            numberFrames = new int[8];
            specialFrames = new int[8];
            buttonGroups = new int[5];
            numberFrames[0] = 3;
            numberFrames[1] = 233;
            numberFrames[2] = 10;
            numberFrames[3] = 247;
            numberFrames[4] = 17;
            numberFrames[5] = 240;
            numberFrames[6] = 24;
            numberFrames[7] = 254;
            specialFrames[0] = 119;
            specialFrames[1] = 127;
            specialFrames[2] = 159;
            specialFrames[3] = 151;
            specialFrames[4] = 143;
            specialFrames[5] = 135;
            specialFrames[6] = 167;
            specialFrames[7] = 175;
            buttonGroups[0] = 0;
            buttonGroups[1] = 0;
            buttonGroups[2] = 1;
            buttonGroups[3] = 1;
            buttonGroups[4] = 2;
            backgroundData = readChunkInts(0, 62, 480, (int[]) null);
            backgroundReady = false;
            layoutScreen();
            layoutPending = false;
        }
        resetSelection();
        revealCount = 0;
        cellCounter = 0;
        markCount = 0;
        bonusCount = 0;
        clickCount = 0;
        comboCount = 0;
        boardDirty = false;
        hintShown = false;
        boardLocked = false;
        boardBusy = false;
        cursorOffsetX = 0;
        cursorOffsetY = 0;
        cursorCol = 4;
        cursorRow = 4;
        bonusStage = -1;
        // 初始化圖像數組
        if (cells == null) {
            cells = new Cell[8 * 8];
            for (int i = 0; i < 8 * 8; i++) {
                cells[i] = new Cell();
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
        if (cellLocked == null)
            cellLocked = new boolean[6];
        for (int i = 0; i < 6; i++)
            cellLocked[i] = false;
        resetParticles();
        allocateParticles();
    }

    private static void freeGame() {
        for (int i = 0; i < 8 * 8; i++)
            cells[i] = null;
        for (int i = 0; i < 8 * 5; i++)
            effectSprites[i] = null;
        cells = null;
        effectSprites = null;
        cellLocked = null;
        cells = null;
        effectSprites = null;
        cellLocked = null;
        clearParticles();
        releaseParticles();
    }

    private static void layoutScreen() {
        viewWidth = SCREEN_TRANSITION_WIDTH;
        boardX = 20;
        if (boardX < 0) boardX = 0;
        if (boardX + 231 > 120 + (viewWidth >> 1) - 4) {
            int excess = viewWidth - 231;
            if (excess < 0) excess = 0;
            boardX = 4 + 1 - (excess / 6);
            if (boardX < 0) boardX = 0;
        }
        int centerX = 120 + (viewWidth >> 1);
        aimX = boardX + 200 + centerX - 30 >> 1;
        if (aimX > 210) aimX = 210;

        int layoutHeight = 194 + 29;
        int sideWidth = 0;
        int sideHeight = 0;
        int hasSide = 0;
        if (239 + (getFontHeight(0) - 2) <= 320) {
            hasSide = 1;
            sideWidth = SCREEN_TRANSITION_WIDTH;
            sideHeight = 80 + 1;
            if (getFontHeight(0) - 2 + 6 < 80 + 1)
                sideHeight = getFontHeight(0) - 2 + 6;
            if ((sideHeight - (getFontHeight(0) - 2) & 1) == 1) sideHeight++;
            layoutHeight += sideHeight;
        }
        boardY = 304 - layoutHeight >> 1;
        if (boardY < 0) boardY = 0;
        boardY += 23;
        aimY = boardY + 100 + 94;
        if (aimY > 304) aimY = 304;
        if (hasSide != 0) {
            int x = boardY + 200;
            if (sideHeight < 304 - x)
                x += 304 - x - sideHeight >> 1;
            setupPanel(x, sideWidth, sideHeight);
        } else
            setupPanel(0, 0, 0);
        int firstButtonX = 120 - (viewWidth >> 1) + 11;
        buttonX[0] = firstButtonX;
        buttonX[1] = buttonX[0] + (BLOCK_SIZE >> 2) + 19;
        buttonX[2] = buttonX[1] + (BLOCK_SIZE >> 2) + 19;
        buttonX[3] = buttonX[2] + (BLOCK_SIZE >> 2) + 19;
        buttonX[4] = buttonX[3] + (BLOCK_SIZE >> 2) + 19;
        buttonX[5] = buttonX[4] + (BLOCK_SIZE >> 2) + 19;
        buttonY[0] = boardY - 17 >> 1;
        buttonY[1] = boardY - 17 >> 1;
        buttonY[2] = boardY - 17 >> 1;
        buttonY[3] = boardY - 17 >> 1;
        buttonY[4] = boardY - 17 >> 1;
        buttonY[5] = boardY - 17 >> 1;
        int barSpace = viewWidth - BLOCK_SIZE - BLOCK_SIZE;
        if (barSpace > 200)
            barSpace = 200;
        barWidth = barSpace;

        createBlankImage(289, 240, 320);
        selectImageGraphics(289);
        renderFrame(true);
        backgroundReady = true;
        selectMainGraphics();
    }

    private static int getCellFlags(int col, int row) {
        return cells[col * BOARD_SIZE + row].flags;
    }

    private static boolean isCellSolid(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x1) != 0 && (cellFlags & 0x10) == 0;
    }

    private static boolean isCellOpen(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x1) == 0 && (cellFlags & 0x10) == 0;
    }

    private static boolean hasCellItem(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x1c0) != 0;
    }

    private static boolean isCellMarked(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x80) != 0;
    }

    private static boolean isCellFlagged(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x10) != 0;
    }

    private static boolean isCellHighlighted(int col, int row) {
        int cellFlags = cells[col * BOARD_SIZE + row].flags;
        return (cellFlags & 0x20) != 0;
    }

    private static int getCellValue(int col, int row) {
        return cells[col * BOARD_SIZE + row].value;
    }

    private static int getCellKind(int col, int row) {
        return cells[col * BOARD_SIZE + row].kind;
    }

    private static void setCellState(int col, int row, int state) {
        int index = col * BOARD_SIZE + row;
        int oldFlags = cells[index].flags;
        cells[index].flags = cells[index].flags & ~7 | state;
        // cells holding an item keep their current sprite
        if ((cells[index].flags & 0x1c0) != 0)
            return;
        if ((oldFlags & 2) == 0 && (state & 2) != 0)
            spawnEffects(col, row, state);
        updateCellSprite(index, state, oldFlags);
    }

    private static void updateCellSprite(int cell, int newFlags, int oldFlags) {
        if (cells[cell].kind == 5) {
            if ((newFlags & 16) != 0 && (oldFlags & 16) == 0) {
                if ((newFlags & 1) != 0)
                    cells[cell].frame = 117;
                else
                    cells[cell].frame = 114;
                cells[cell].endFrame = cells[cell].frame + 2 - 1;
                cells[cell].timer = gameTime + 100;
            } else
                cells[cell].frame = specialFrames[newFlags & 7];
            return;
        }
        if ((newFlags & 16) != 0 && (oldFlags & 16) == 0) {
            if ((cells[cell].flags & 1) == 0)
                cells[cell].frame = 261 + cells[cell].value;
            else
                cells[cell].frame = 275 + cells[cell].value;
            cells[cell].endFrame = cells[cell].frame + 7;
            cells[cell].timer = gameTime + 100;
        } else
            cells[cell].frame = numberFrames[newFlags & 7] + cells[cell].value;
    }
}
