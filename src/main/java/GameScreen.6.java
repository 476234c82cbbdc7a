import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;

    public static int frameCounter;

    public static int bombCount;

    public static final byte[] chunkIend = "IEND".getBytes();

    public static final byte[] chunkIdat = "IDAT".getBytes();

    public static byte[] readBuffer = new byte[4096];

    private static boolean[] dirtyRows;

    public static int cachedFontFrame = -1;

    public static Graphics backBuffer = null;

    public static int clipX = 0;

    public static int clipY = 0;

    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public static int cameraX;

    public static int accumulatedTime;

    public static boolean initialized;

    public static int averageFrameTime;

    public static byte[] saveData;

    public static byte[] scratchBytes;

    public static boolean boardBusy;

    public static boolean useSound;

    public static boolean useVibration;

    public static int[] counterTable = new int[20];

    public static int tableIndex = 0;

    public static boolean keyLocked;

    public static Graphics graphics;

    public static Graphics backGraphics;

    public static boolean repaintPending = false;

    public static boolean upPressed;

    public static boolean leftPressed;

    public static boolean exitRequested;

    public static boolean downPressed;

    public static int[] colCount = new int[5];

    public static int[] cellValues = new int[8];

    public static int[] highScores;

    public static String[] labels;

    public static String[] messages = new String[100];

    public static int columnCount;

    public static int menuIndex;

    public static int animFrame;

    public static int animPhase;

    public static int animStep;

    public static int animFrame2;

    public static int comboChain;

    public static int[] particles;

    public static int particleCount;

    public static int boardLeft;

    public static int boardTop;

    public static int[] levelQuotas;

    public static Cell[] cells;

    public static Cell[] effectSprites;

    public static int barDisplay;

    public static int aimX;

    public static int aimY;

    public static int bestScore;

    public static int displayedScore;

    public static int collectedSlots;

    public static boolean[] cellLocked;

    public static int[] slotX;

    public static int[] slotY;

    public static int buttonX;

    public static int buttonY;

    public static int bonusStage;

    public static int bonusDeadline;

    public static int clickCount;

    public static int progressCount;

    public static int comboCount;

    public static boolean boardDirty;

    public static boolean selectionActive;

    public static boolean animating;

    public static int cascadeStep;

    public static int cascadeDeadline;

    public static int boardPattern;

    public static boolean blinking;

    public static int cursorRow;

    public static int cursorCol;

    public static int levelQuota;

    public static int lastAnimTime;

    public static int boardX;

    public static int boardY;

    public static int velocityX;

    public static int velocityY;

    public static int animSpeed;

    public static boolean paused;

    public static int titleWidth;

    public static int barWidth;

    public static int score;

    public static int level;

    public static int gameState;

    public static int maxLevel;

    public static int gameTime;

    public static int speedFactor;

    private static void updatePieces() {
        int advance = 0;
        if (accumulatedTime - lastAnimTime >= 150) advance = 1;
        final boolean shouldAdvance = advance != 0;
        if (advance != 0) lastAnimTime = accumulatedTime;
        for (int idx = 0; idx < 40; idx++) {
            if (effectSprites[idx].flags != 0) {
                if (shouldAdvance) {
                    int frame = effectSprites[idx].frame;
                    switch (effectSprites[idx].kind) {
                        case 1:
                            if (++frame == 92) frame = 89;
                            break;
                        case 2:
                            if (++frame == 95) frame = 92;
                    }
                    effectSprites[idx].frame = frame;
                }
                int linkedParticle;
                if (effectSprites[idx].flags >= 2 && (effectSprites[idx].kind == 1 || effectSprites[idx].kind == 2) && ((linkedParticle = effectSprites[idx].hue) <= 0 || particles[linkedParticle] == 0)) {
                    effectSprites[idx].flags = 0;
                }
                if (effectSprites[idx].flags >= 2 && effectSprites[idx].kind == 3) {
                    int targetX;
                    int targetY;
                    if (effectSprites[idx].flags == 3) {
                        int pieceIdx = effectSprites[idx].frame - 101;
                        effectSprites[idx].flags = 0;
                        spawnSparks(pieceIdx, 3);
                        if (!cellLocked[pieceIdx]) {
                            cellLocked[pieceIdx] = true;
                            collectedSlots++;
                        }
                        if (collectedSlots >= 6) {
                            collectedSlots = 0;
                            for (int stepIdx = 0; stepIdx < 6; stepIdx++) cellLocked[stepIdx] = false;
                            score += 25000;
                            resetPanel();
                            setPanelState(55);
                            bonusDeadline = gameTime + 200;
                            bonusStage = 0;
                        } else {
                            playSound(6, 1);
                        }
                    } else if (effectSprites[idx].flags == 2) {
                        int pieceIdx = effectSprites[idx].frame - 101;
                        targetX = fromScreenX(slotX[pieceIdx]);
                        targetY = fromScreenY(slotY[pieceIdx]);
                        setVelocityToward(idx, targetX, targetY, 330 * speedFactor);
                        int newY = effectSprites[idx].startFrame + velocityY;
                        int newX = effectSprites[idx].pose + velocityX;
                        if (velocityY > 0 && newY > targetY) newY = targetY;
                        if (velocityY < 0 && newY < targetY) newY = targetY;
                        if (velocityX > 0 && newX > targetX) newX = targetX;
                        if (velocityX < 0 && newX < targetX) newX = targetX;
                        effectSprites[idx].pose = newX;
                        effectSprites[idx].startFrame = newY;
                        // arrived at the slot: settle and leave a short trail of flashes
                        if (velocityX == 0 && velocityY == 0) {
                            effectSprites[idx].frame = 101 + pieceIdx;
                            int sx = newX + ((getImageWidth(effectSprites[idx].frame) << 15) / 24);
                            int sy = newY + ((getImageHeight(effectSprites[idx].frame) << 15) / 24);
                            effectSprites[idx].flags = 3;
                            int spread = 43;
                            for (int k = 0; k < 5; k++) {
                                sx -= effectSprites[idx].alpha;
                                sy -= effectSprites[idx].extra;
                                spread += 2;
                                if (spread > 54) spread = 54;
                                int sprite;
                                initParticleMotion((sprite = addFlashParticle(sx, sy, spread, 900)), -1, 54, 100);
                            }
                        }
                    }
                }
            }
        }
        if (bonusStage >= 0 && gameTime >= bonusDeadline) {
            bonusDeadline = gameTime + 200;
            if (++bonusStage > 6 && bonusStage == 9) {
                for (int idx = 0; idx < 6; idx++) {
                    spawnBurst(idx, 3);
                    spawnSparks(idx, 3);
                }
                bonusStage = -1;
            }
        }
    }

    private static void setVelocityToward(int sprite, int targetX, int targetY, int speed) {
        int startX = effectSprites[sprite].pose;
        int startY = effectSprites[sprite].startFrame;
        int dx = targetX - startX;
        int dy = targetY - startY;
        int dxShift = dx >> 10;
        int dyShift;
        if ((dyShift = dy >> 10) != 0 && dx >= dy && dx <= (-dy)) {
            velocityY = -speed;
            velocityX = (-speed) * dxShift / dyShift;
        } else if (dxShift == 0) {
            velocityX = 0;
            velocityY = 0;
        } else if (dx > 0) {
            velocityX = speed;
            velocityY = speed * dyShift / dxShift;
        } else if (dx < 0) {
            velocityX = -speed;
            velocityY = (-speed) * dyShift / dxShift;
        }
    }

    private static void spawnBurst(int slot, int count) {
        int pieceX = fromScreenX(slotX[slot]);
        int pieceY = fromScreenY(slotY[slot]);
        int spread = (getImageWidth(95 + slot) << 16) / 24;
        for (int n = 0; n < count; n++) {
            int life;
            if ((life = 43 + nextRandomPositive() % 6) > 54) life = 54;
            int magnitude = 32768 + (nextRandomPositive() % 786432);
            int angle;
            if (((angle = -nextRandomPositive() % 65536) & 1) == 0) magnitude = -magnitude;
            int sprite;
            initParticleMotion((sprite = addSpriteParticle(pieceX + (spread >> 1), pieceY + 23210, angle, magnitude, 80, life, 1000)), -1, 54, 100);
        }
    }

    private static void spawnSparks(int slot, int count) {
        int pieceX = fromScreenX(slotX[slot]);
        int pieceY = fromScreenY(slotY[slot]);
        int angleStep = 46421;
        int spread = (getImageWidth(95 + slot) << 16) / 24;
        int startX = pieceX + (spread >> 1);
        int startY = pieceY + 23210;
        for (int n = 0; n < count; n++) {
            int sprite;
            initParticleMotion((sprite = addTextParticle(startX, startY, spread, angleStep, 31 + nextRandomPositive() % 8, 400)), 54, 54, 100);
        }
    }

    private static void updateDisplayBars() {
        int target;
        if (clickCount != 0) target = 188 * progressCount / clickCount; else target = 0;
        if (progressCount < clickCount && target > 185) target = 185;
        if (barDisplay != target) {
            barDisplay = barDisplay * 7 + target >> 3;
            if (barDisplay < target) barDisplay++;
            if (barDisplay > target) barDisplay--;
        }
        if (score != displayedScore) {
            displayedScore = displayedScore * 3 + score >> 2;
            if (displayedScore < score) displayedScore++;
            if (displayedScore > score) displayedScore--;
        }
    }

    private static void startLevel() {
        if (level < 1) level = 1;
        if (level == 1) {
            bestScore = 0;
            displayedScore = 0;
            resetPanel();
        }
        for (int idx = 0; idx < 40; idx++) effectSprites[idx].flags = 0;
        if (level > maxLevel) {
            maxLevel = level < 255 ? level : 255;
            saveData[5] = (byte)maxLevel;
            saveOptions();
        }
        int levelIndex;
        if (level >= 20) levelIndex = 19; else levelIndex = level - 1;
        levelQuota = 0;
        for (int col = 0; col < 6; col++) levelQuota += levelQuotas[col * 20 + levelIndex];
        clickCount = 16 + 3 * level;
        cascadeStep = 0;
        progressCount = 0;
        comboCount = 0;
        collectedSlots = 0;
        bonusStage = -1;
        blinking = false;
        for (int col = 0; col < 6; col++) cellLocked[col] = false;
        boardPattern = nextRandomPositive() % 5;
        int layout = nextRandomPositive() % 5;
        // refill the board until it holds at least one possible match
        do {
            for (int row = 0; row < 8; row++) {
                for (int c = 0; c < 8; c++) {
                    placeTile(row, c);
                    int px = boardX + 4 + c * 24;
                    int py = boardY + 4;
                    int targetY;
                    if (layout == 0) {
                        targetY = py - ((24 + 72) * (8 - row) + (8 - row));
                    } else if (layout == 1) {
                        targetY = py - ((8 - row) * 48 + c * 24);
                    } else if ((row % 2) != 0 && layout == 3 || (row % 2) == 0 && layout != 3) {
                        targetY = py + (-96 * (8 - row) + (8 - c - 1) * 12);
                    } else {
                        targetY = py + (-96 * (8 - row) + (c * 24 >> 1));
                    }
                    int cellIdx = row * 8 + c;
                    cells[cellIdx].pose = px;
                    cells[cellIdx].startFrame = targetY;
                    cells[cellIdx].flags |= 32;
                    cells[cellIdx].timer = gameTime + 600;
                }
            }
        } while (findMatches(-1) == 0);
        setState(4);
    }

    private static int getComboBonus(int kind) {
        switch (kind) {
            default:
            case 0:
            case 4:
                return 5;
            case 3:
                return 5;
            case 1:
                return 5;
            case 2:
                return 5;
            case 5:
                return 5;
        }
    }

    private static int getScoreForKind(int kind) {
        switch (kind) {
            case 4:
                return 100;
            case 1:
                return 200;
            case 2:
                return 500;
            case 3:
                return 1000;
            case 0:
                return 100;
            case 5:
                return 250;
        }
        return 0;
    }

    private static int getRewardFactor(int kind) {
        switch (kind) {
            case 0:
            case 3:
            case 4:
            default:
                return 1;
            case 1:
                return 2;
            case 2:
                return 5;
        }
    }

    private static void moveCursor(int dx, int dy) {
        setCursor(cursorRow + dy, cursorCol + dx);
    }

    private static void setCursor(int row, int col) {
        if (col < 0) col = 0;
        if (col > 7) col = 7;
        if (row < 0) row = 0;
        if (row > 7) row = 7;
        cursorRow = row;
        cursorCol = col;
        blinking = false;
    }

    private static void useHint() {
        if (score < 2500) {
            resetPanel();
            setPanelState(59);
        } else {
            int hintCount;
            if ((hintCount = findMatches(-1)) > 0) {
                findMatches(nextRandomPositive() % hintCount);
                playSound(5, 1);
                score -= 2500;
            }
        }
    }

    private static boolean trySelectPiece() {
        blinking = false;
        if (gameState != 1) return false;
        if (boardDirty || animating || selectionActive) return false;
        if (isCellHighlighted(cursorRow, cursorCol)) return false;
        if (hasCellItem(cursorRow, cursorCol)) return false;
        if (isCellFlagged(cursorRow, cursorCol)) return false;
        if (getTileKind(cursorRow, cursorCol) == 4) {
            playSound(4, 1);
            return false;
        }
        comboCount = 0;
        if (isCellSolid(cursorRow, cursorCol)) {
            setCellState(cursorRow, cursorCol, 17);
            scanColumns();
        } else {
            setCellState(cursorRow, cursorCol, 16);
            scanRows();
        }
        selectionActive = true;
        return true;
    }

    private static boolean isBoardIdle() {
        for (int i = 0; i < 64; i++) {
            if ((cells[i].flags & 32) != 0) return false;
        }
        return true;
    }

    // Counts runs of three or more; the run numbered matchIndex moves the cursor onto it.
    private static int findMatches(int matchIndex) {
        int match = 0;
        for (int row = 0; row < 8; row++) {
            int run = 1;
            int prev = getTileColor(row, 0);
            for (int col = 1; col < 8; col++) {
                int cur = getTileColor(row, col);
                if (prev != cur && prev != 7 && cur != 7 || (prev == 6 || cur == 6) && (!isCellOpen(row, col) || !isCellOpen(row, col - 1))) {
                    run = 1;
                } else if (++run >= 3 && match++ == matchIndex) {
                    int back;
                    for (back = 0; back < run - 1 && !isCellSolid(row, col - back); back++) ;
                    setCursor(row, col - back);
                    blinking = true;
                }
                prev = cur;
            }
        }
        for (int col = 0; col < 8; col++) {
            int run = 1;
            int prev = getTileColor(0, col);
            for (int row = 1; row < 8; row++) {
                int cur = getTileColor(row, col);
                if (prev != cur && prev != 7 && cur != 7 || (prev == 6 || cur == 6) && (!isCellSolid(row, col) || !isCellSolid(row, col - 1))) {
                    run = 1;
                } else if (++run >= 3 && match++ == matchIndex) {
                    int back;
                    for (back = 0; back < run - 1 && !isCellOpen(row - back, col); back++) ;
                    setCursor(row - back, col);
                    blinking = true;
                }
                prev = cur;
            }
        }
        return match;
    }

    private static boolean stepCascade() {
        animSpeed = 800;
        if (cascadeStep < 8) {
            int steps = 1;
            if (boardPattern == 0) steps = 2;
            if (boardPattern == 1) steps = 2;
            for (int s = 0; s < steps; s++) {
                int row = 0;
                switch (boardPattern) {
                    case 0:
                        row = (cascadeStep & 1) == 1 ? 8 - (cascadeStep + 1 >> 1) : cascadeStep >> 1;
                        break;
                    case 1:
                        row = (cascadeStep & 1) == 1 ? 4 - (cascadeStep + 1 >> 1) : 4 + (cascadeStep >> 1);
                        break;
                    case 2:
                        row = cascadeStep;
                        break;
                    case 3:
                        row = 8 - cascadeStep - 1;
                        break;
                }
                if (row >= 0 && row < 8) {
                    for (int c = 0; c < 8; c++) {
                        int flags;
                        if (((flags = getCellFlags(c, row)) & 1) == 0) {
                            if ((flags & 2) != 0) {
                                setCellState(c, row, 0);
                                setCellState(c, row - 1, getCellFlags(c, row - 1) & (~4));
                            } else if ((flags & 4) != 0) {
                                setCellState(c, row, 0);
                                setCellState(c, row + 1, getCellFlags(c, row + 1) & (~2));
                            }
                        }
                        int idx = c * 8 + row;
                        int newY = cells[idx].startFrame + 216;
                        cells[idx].flags |= 32;
                        cells[idx].startFrame = newY;
                        cells[idx].timer = gameTime + animSpeed;
                    }
                }
                cascadeStep++;
            }
            cascadeDeadline = gameTime + 400;
            return false;
        }
        return true;
    }

    private static boolean stepCascadeFast() {
        animSpeed = 800;
        if (cascadeStep < 8) {
            int row = 8 - cascadeStep - 1;
            int y = boardY + 4 + 216;
            if (row < 8) {
                for (int c = 0; c < 8; c++) {
                    int flags;
                    if (((flags = getCellFlags(row, c)) & 1) != 0) {
                        if ((flags & 2) != 0) {
                            setCellState(row - 1, c, 1);
                            setCellState(row, c, 1);
                        } else if ((flags & 4) != 0) {
                            setCellState(row, c, 1);
                            setCellState(row + 1, c, 1);
                        }
                    }
                    int idx = row * 8 + c;
                    cells[idx].flags |= 32;
                    cells[idx].startFrame = y;
                    cells[idx].timer = gameTime + animSpeed;
                }
            }
            cascadeDeadline = gameTime + 400;
            cascadeStep++;
            return false;
        }
        return true;
    }

    private static void renderFrame(boolean skipPanel) {
        if (!paused) {
            graphics.setColor(16103482);
            graphics.fillRect(0, 0, 240, 320);
            int barW = barWidth;
            int barX = 120 - (barW >> 1);
            int unusedOffset = 0;
            graphics.setColor(9803157);
            fillRoundedBar(barX, 304, barW, 16, 8);
            graphics.setColor(14342874);
            fillRoundedBar(barX + 1, 305, barW - 2, 16, 8);
            graphics.setColor(0);
            fillRoundedBar(barX + 1, 306, barW - 2, 16, 8);
            drawImageTransformed(231, 0, 320, 36, 0);
            drawImageTransformed(232, 240, 320, 40, 0);
            drawPanelFrame();
            int rowY = boardY + 4;
            for (int row = 0; row < 8; row++) {
                int colX = boardX + 4;
                for (int col = 0; col < 8; col++) {
                    drawImageTransformed(58, colX, rowY, 20, 0);
                    colX += 24;
                }
                rowY += 24;
            }
            setClipRect(boardX, boardY, 200, 200);
            int xRight = boardX + 4 + 192;
            int yBottom = boardY + 192 + 4;
            drawImageTransformed(60, xRight, boardY + 4, 20, 0);
            drawImageTransformed(59, boardX, boardY + 4, 20, 0);
            drawImageTransformed(62, boardX + 4, yBottom, 20, 0);
            drawImageTransformed(61, boardX + 4, boardY, 20, 0);
            yBottom += 4;
            drawImageTransformed(66, boardX, yBottom, 36, 0);
            drawImageTransformed(64, (boardX + 8) + 192, boardY, 24, 0);
            drawImageTransformed(65, (boardX + 8) + 192, yBottom, 40, 0);
            drawImageTransformed(63, boardX, boardY, 20, 0);
            setClipRect(0, 0, 240, 320);
            int x = aimX;
            int y = aimY;
            drawImageTransformed(225, x, y, 36, 0);
            y -= 47;
            for (int k = 0; k < 2; k++) {
                drawImageTransformed(226, x, y, 36, 0);
                y -= 47;
            }
            drawImageTransformed(227, x, y, 36, 0);
            int labelY = slotY[0] + 8 - 11;
            int labelX;
            if ((labelX = (120 + (titleWidth >> 1)) - 45) <= slotX[5] + 19) labelX = slotX[5] + 19 + 1;
            buttonX = labelX + 22;
            buttonY = labelY + 11;
            drawImageTransformed(68, labelX, labelY, 20, 0);
            for (int k = 0; k < 6; k++) {
                drawImageTransformed(107 + k, slotX[k], slotY[k], 20, 0);
            }
        } else {
            drawImageTransformed(289, 0, 0, 20, 0);
        }
        if (!skipPanel) {
            drawPanel();
            drawCursorBar();
            drawHeaderBar();
            drawSlots();
        }
    }

    private static void fillRoundedBar(int x, int y, int w, int h, int r) {
        graphics.fillArc(x, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, y, r, r, 0, 360);
        graphics.fillRect(x + r / 2, y, w - r, r);
        graphics.fillRect(x, y + r / 2, w, h - r / 2);
    }

    private static void fillRoundedRect(int x, int y, int w, int h, int r) {
        graphics.fillArc(x, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, y, r, r, 0, 360);
        graphics.fillArc((x + w) - r, (y + h) - r, r, r, 0, 360);
        graphics.fillArc(x, (y + h) - r, r, r, 0, 360);
        graphics.fillRect(x + r / 2, y, w - r, r);
        graphics.fillRect(x, y + r / 2, w, h - r);
        graphics.fillRect(x + r / 2, (y + h) - r, w - r, r);
    }

    private static void drawSlots() {
        for (int slot = 0; slot < 6; slot++) {
            boolean visible = false;
            if (bonusStage >= 0) {
                if (bonusStage <= 6) {
                    if (slot == bonusStage - 1) {
                        int x = slotX[slot] + (getImageWidth(95 + slot) >> 1);
                        int y = slotY[slot] + 8;
                        int frame;
                        if ((frame = (49 + nextRandomPositive() % 4)) > 54) frame = 54;
                        drawImageTransformed(frame, x, y, 3, 0);
                    } else {
                        visible = true;
                    }
                } else {
                    boolean flashOn = false;
                    if ((bonusStage & 1) == 0) flashOn = true;
                    visible = flashOn;
                }
            } else {
                visible = cellLocked[slot];
            }
            if (visible) drawImageTransformed(95 + slot, slotX[slot], slotY[slot], 20, 0);
        }
    }

    private static void drawPanel() {
        int x = aimX;
        int y = aimY;
        setClipRect(0, y - barDisplay, 240, barDisplay);
        drawImageTransformed(228, x, y, 36, 0);
        y -= 47;
        for (int i = 0; i < 2; i++) {
            drawImageTransformed(229, x, y, 36, 0);
            y -= 47;
        }
        drawImageTransformed(230, x, y, 36, 0);
        setClipRect(0, 0, 240, 320);
    }
}
