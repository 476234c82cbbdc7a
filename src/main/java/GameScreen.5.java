import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] imageData;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16874];
    private static boolean[] dirtyRows;
    public static Font font = Font.getFont(64, 1, 8);
    public static Font font2 = Font.getFont(0, 0, 8);
    public static int selectedItem = -1;
    public static Graphics backBuffer = null;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int accumulatedTime;
    public static boolean paused;
    public static int averageFrameTime;
    public static byte[] scratchBytes;
    public static short[] indexTable;
    public static boolean boardBusy;
    public static byte defaultVolume;
    public static boolean gameStarted;
    public static boolean firstFrame = true;
    public static int[] counterTable = new int[20];
    public static int counterIndex = 0;
    public static Graphics backGraphics;
    public static boolean keysLocked = false;
    public static boolean upPressed;
    public static boolean selectPressed;
    public static boolean exitRequested;
    public static boolean downPressed;
    public static int[] menuOptions = new int[5];
    public static int[] colCount = new int[5];
    public static int[] cellValues = new int[8];
    public static String[] labels2;
    public static String[] messages = new String[100];
    public static int columnCount;
    public static String pendingMessage;
    public static int bestScore2;
    public static int menuSelection;
    public static int[] particles;
    public static String panelText;
    public static int[] spawnWeights;
    public static int[] colorOffsets;
    public static int[] wildFrameBases;
    public static Cell[] cells;
    public static Cell[] effectSprites;
    public static int bestScore;
    public static int[] targetXs;
    public static int[] targetYs;
    public static int clickCount;
    public static int matchCount;
    public static int comboCount;
    public static boolean boardDirty;
    public static boolean flipping;
    public static boolean animating;
    public static boolean checkPending;
    public static int spawnWeightTotal;
    public static int lastCycleTime;
    public static int boardX;
    public static int boardY;
    public static int velocityX;
    public static int velocityY;
    public static int cellCounter;
    public static int levelScore;
    public static int level;
    public static int gameState2;
    public static int boardClock;

    private static boolean sameGroup(int x1, int y1, int x2, int y2) {
        boolean result;
        check: {
            if (isCellSolid(x1, y1) && isCellSolid(x2, y2) || isCellOpen(x1, y1) && isCellOpen(x2, y2)) {
                // kind 5 matches any color
                if (getCellColor(x1, y1) == getCellColor(x2, y2) || getCellKind(x1, y1) == 5 || getCellKind(x2, y2) == 5) {
                    result = true;
                    break check;
                }
            }

            result = false;
        }

        return result;
    }

    private static boolean sameCell(int x1, int y1, int x2, int y2) {
        if (isCellHighlighted(x1, y1) != isCellHighlighted(x2, y2)) {
            return false;
        } else if (hasCellItem(x1, y1) != hasCellItem(x2, y2)) {
            return false;
        } else {
            return sameGroup(x1, y1, x2, y2);
        }
    }

    private static int randomLevelIndex() {
        int roll = nextRandomPositive() % spawnWeightTotal;
        int total = 0;
        int row;
        if (level >= 20) {
            row = 19;
        } else {
            row = level - 1;
        }

        for (int kind = 0; kind < 6; ++kind) {
            total += spawnWeights[kind * 20 + row];
            if (roll < total) {
                return kind;
            }
        }

        return 0;
    }

    private static int countRun(int x, int y) {
        int length = 1;
        int result;
        if (isCellSolid(x, y)) {
            for (int i = x - 1; i >= 0 && (getCellFlags(i, y) & 512) == 0 && sameGroup(i, y, i + 1, y); --i) {
                ++length;
            }

            for (int i = x + 1; i < 8 && (getCellFlags(i, y) & 512) == 0 && sameGroup(i, y, i - 1, y); ++i) {
                ++length;
            }

            result = length;
        } else {
            for (int i = y - 1; i >= 0 && (getCellFlags(x, i) & 512) == 0 && sameGroup(x, i, x, i + 1); --i) {
                ++length;
            }

            for (int i = y + 1; i < 8 && (getCellFlags(x, i) & 512) == 0 && sameGroup(x, i, x, i - 1); ++i) {
                ++length;
            }

            result = length;
        }

        return result;
    }

    private static void placeTile(int x, int y) {
        int kind = 0;
        int index = x * 8 + y;

        // Rerolls up to ten times while the new tile would already form a run of three
        for (int attempt = 0; attempt < 10; ++attempt) {
            kind = randomLevelIndex();
            int flip = nextRandomPositive() & 1;
            int color;
            if (kind == 4) {
                color = 6;
            } else if (kind == 5) {
                color = 7;
            } else {
                color = (colorOffsets[nextRandomPositive() % 5] + level - 1) % 6;
            }

            cells[index].color = color;
            cells[index].kind = kind;
            cells[index].endFrame = 0;
            cells[index].timer = boardClock;
            cells[index].flags = 0;
            int orientation = 0;
            if (flip == 1) {
                orientation = 1;
            }

            setCellState(x, y, orientation);
            if (gameState2 == 1 || countRun(x, y) < 3) {
                break;
            }
        }

        if (kind == 5) {
            cells[index].frame += nextRandomPositive() % 8;
        }

        if (kind == 3 || kind == 1 || kind == 2) {
            int slot = 0;

            while (slot < 40 && effectSprites[slot].flags != 0) {
                ++slot;
            }

            int link;
            if (slot >= 40) {
                cells[index].kind = 0;
                link = -1;
            } else {
                effectSprites[slot].flags = 1;
                effectSprites[slot].kind = kind;
                effectSprites[slot].timer = accumulatedTime;
                effectSprites[slot].endFrame = 0;
                switch (kind) {
                    case 1:
                        effectSprites[slot].frame = 89 + nextRandomPositive() % 3;
                        effectSprites[slot].endFrame = 91;
                        break;
                    case 2:
                        effectSprites[slot].frame = 92 + nextRandomPositive() % 3;
                        effectSprites[slot].endFrame = 94;
                        break;
                    case 3:
                        effectSprites[slot].frame = 101 + nextRandomPositive() % 6;
                        effectSprites[slot].endFrame = effectSprites[slot].frame;
                }

                link = slot;
            }

            cells[index].link = link;
        } else {
            cells[index].link = -1;
        }

    }

    private static boolean scanRows() {
        boolean found = false;

        for (int x = 0; x < 8; ++x) {
            boolean extending = false;
            int runLength = 0;
            if (isCellOpen(x, 0)) {
                setCellState(x, 0, 0);
                ++runLength;
            }

            for (int y = 1; y < 8; ++y) {
                if (isCellOpen(x, y)) {
                    if (sameCell(x, y - 1, x, y)) {
                        if (extending) {
                            setCellState(x, y - 1, 6);
                        } else {
                            setCellState(x, y - 1, 4);
                        }

                        setCellState(x, y, 2);
                        extending = true;
                        ++runLength;
                    } else {
                        setCellState(x, y, 0);
                        if (scoreRun(x, y - 1, runLength)) {
                            found = true;
                        }

                        runLength = 1;
                        extending = false;
                    }
                } else {
                    if (scoreRun(x, y - 1, runLength)) {
                        found = true;
                    }

                    runLength = 0;
                    extending = false;
                }
            }

            if (scoreRun(x, 7, runLength)) {
                found = true;
            }
        }

        return found;
    }

    private static boolean scanColumns() {
        boolean found = false;

        for (int y = 0; y < 8; ++y) {
            boolean extending = false;
            int runLength = 0;
            if (isCellSolid(0, y)) {
                setCellState(0, y, 1);
                ++runLength;
            }

            for (int x = 1; x < 8; ++x) {
                if (isCellSolid(x, y)) {
                    if (sameCell(x, y, x - 1, y)) {
                        if (extending) {
                            setCellState(x - 1, y, 7);
                        } else {
                            setCellState(x - 1, y, 5);
                        }

                        setCellState(x, y, 3);
                        extending = true;
                        ++runLength;
                    } else {
                        setCellState(x, y, 1);
                        if (scoreRun(x - 1, y, runLength)) {
                            found = true;
                        }

                        runLength = 1;
                        extending = false;
                    }
                } else {
                    if (scoreRun(x - 1, y, runLength)) {
                        found = true;
                    }

                    runLength = 0;
                    extending = false;
                }
            }

            if (scoreRun(7, y, runLength)) {
                found = true;
            }
        }

        return found;
    }

    private static boolean scoreRun(int x, int y, int count) {
        if (count >= 3 && !hasCellItem(x, y)) {
            int factor = 1;
            int points = 0;
            // 0x400 marks the run's last cell, 0x800 its first, 0x100 every member
            cells[x * 8 + y].flags |= 1024;
            int popupX;
            int popupY;
            int kind;
            int i;
            if (isCellSolid(x, y)) {
                cells[(x - count + 1) * 8 + y].flags |= 2048;

                for (i = 0; i < count; ++i) {
                    cells[(x - i) * 8 + y].flags |= 256;
                    kind = getCellKind(x - i, y);
                    points += getScoreForKind(kind);
                    factor *= getRewardFactor(kind);
                }

                popupX = boardX + 4 + y * 24 + 12;
                popupY = boardY + 4 + (x - count + 1) * 24;
            } else {
                cells[x * 8 + (y - count + 1)].flags |= 2048;

                for (i = 0; i < count; ++i) {
                    cells[x * 8 + y - i].flags |= 256;
                    kind = getCellKind(x, y - i);
                    points += getScoreForKind(kind);
                    factor *= getRewardFactor(kind);
                }

                popupX = boardX + 4 + (y - count + 1) * 24 + (count * 24 >> 1);
                popupY = boardY + 4 + x * 24;
            }

            int multiplier = factor * (count - 2);
            int baseScore = points * (multiplier * (comboCount + 1));
            int score = baseScore + baseScore * (level - 1) / 3;
            if (score > bestScore) {
                bestScore = score;
                setPanelState(57);
            }

            levelScore += score;
            int halfWidth = digitsWidth(score, 79) >> 1;
            if (popupX < boardX + 4 + halfWidth) {
                popupX = boardX + 4 + halfWidth;
            }

            if (popupX > boardX + 4 + 192 - halfWidth) {
                popupX = boardX + 4 + 192 - halfWidth;
            }

            if (popupY < boardY + 4 + 12) {
                popupY = boardY + 4 + 12;
            }

            spawnParticle(popupX, popupY, score);
            if (comboCount > 0) {
                resetPanel();
                setPanelState(54);
            }

            ++matchCount;
            vibrate(160);
            return true;
        } else {
            return false;
        }
    }

    private static void triggerMarked() {
        int processed = 0;
        int sound = 5;

        for (int index = 0; index < 64; ++index) {
            int head = -1;
            int bonus;
            if ((cells[index].flags & 1024) != 0 && (cells[index].flags & 256) != 0) {
                if ((cells[index].flags & 1) != 0) {
                    for (int k = index; k >= 0; k -= 8) {
                        if ((cells[k].flags & 256) != 0) {
                            if ((bonus = getComboBonus(cells[k].kind)) != 5) {
                                sound = bonus;
                            }
                            head = k;
                        }
                    }
                } else {
                    for (int k = index; k >= 0; --k) {
                        if ((cells[k].flags & 256) != 0) {
                            if ((bonus = getComboBonus(cells[k].kind)) != 5) {
                                sound = bonus;
                            }
                            head = k;
                        }
                    }
                }
            }

            if (head >= 0) {
                activateCell(head, false);
                if ((cells[head].flags & 2048) != 0) {
                    playSound(sound, 1);
                }

                cellCounter = accumulatedTime + 200;
            }
        }

    }

    private static void spawnEffects(int x, int y, int orientation) {
        int screenX;
        int screenY;
        if ((orientation & 1) != 0) {
            screenX = boardX + 4 + y * 24 + 12;
            screenY = boardY + 4 + x * 24;
        } else {
            screenX = boardX + 4 + y * 24;
            screenY = boardY + 4 + x * 24 + 12;
        }

        int fixedX = fromScreenX(screenX);
        int fixedY = fromScreenY(screenY);
        int speedX = 32768;
        int speedY = 32768;
        int particle = addFlashParticle(fixedX, fixedY, 31, 900);
        initParticleMotion(particle, -1, 54, 50);
        particle = addCircleParticle(fixedX, fixedY, speedX, speedY, 45, 675);
        initParticleMotion(particle, -1, 54, 100);
        particle = addCircleParticle(fixedX, fixedY, speedX, -32768, 45, 675);
        initParticleMotion(particle, -1, 54, 100);
    }

    private static void activateCell(int cell, boolean withSound) {
        cells[cell].flags &= -257;
        cells[cell].flags |= 64;
        cells[cell].frame = 43;
        cells[cell].timer = accumulatedTime + 500;
        int color = cells[cell].color;
        int baseFrame = 183 + color * 6;
        int slot = cells[cell].link;
        int sound = -1;
        int fixedX;
        int fixedY;
        int particle;
        if (cells[cell].kind == 5) {
            // A wildcard takes the color of its run neighbour, or a random one
            int flags;
            if (((flags = cells[cell].flags) & 1) != 0) {
                if (color == 7 && (flags & 4) != 0) {
                    color = cells[cell + 8].color;
                }

                if (color == 7 && (flags & 2) != 0) {
                    color = cells[cell - 8].color;
                }
            } else {
                if (color == 7 && (flags & 4) != 0) {
                    color = cells[cell + 1].color;
                }

                if (color == 7 && (flags & 2) != 0) {
                    color = cells[cell - 1].color;
                }
            }

            if (color == 7) {
                color = (nextRandomPositive() % 3 + level - 1) % 6;
            }

            baseFrame = 183 + color * 6;
            sound = 5;
        } else if (slot >= 0) {
            if (cells[cell].kind == 1) {
                fixedX = fromScreenX(cells[cell].x + 9);
                fixedY = fromScreenY(cells[cell].y + 7);
                int driftSpeed = 196608 + nextRandomPositive() % 32768;
                int riseSpeed = 196608 + nextRandomPositive() % 32768;
                int spin = driftSpeed >> 10;
                if ((driftSpeed & 1) != 0) {
                    driftSpeed = -driftSpeed;
                }

                particle = addSpriteParticle(fixedX, fixedY, riseSpeed, driftSpeed, spin, effectSprites[cells[cell].link].frame, 2000);
                initParticleMotion(particle, 89, 91, 100);
                effectSprites[slot].link = particle;
                effectSprites[slot].vx = 100 * particles[particle + 3];
                effectSprites[slot].flags = 2;
                sound = 5;
            } else if (cells[cell].kind == 2) {
                fixedX = fromScreenX(cells[cell].x + 9);
                fixedY = fromScreenY(cells[cell].y + 7);
                int driftSpeed = 196608 + nextRandomPositive() % 32768;
                int riseSpeed = 196608 + nextRandomPositive() % 32768;
                int spin = driftSpeed >> 10;
                if ((driftSpeed & 1) != 0) {
                    driftSpeed = -driftSpeed;
                }

                particle = addSpriteParticle(fixedX, fixedY, riseSpeed, driftSpeed, spin, effectSprites[cells[cell].link].frame, 2000);
                initParticleMotion(particle, 92, 94, 100);
                effectSprites[slot].link = particle;
                effectSprites[slot].vx = 100 * particles[particle + 3];
                effectSprites[slot].flags = 2;
                sound = 5;
            } else if (cells[cell].kind == 3) {
                int startX = boardX + 4 + cell % 8 * 24;
                int startY = boardY + 4 + cell / 8 * 24;
                effectSprites[slot].flags = 2;
                effectSprites[slot].x = fromScreenX(startX);
                effectSprites[slot].y = fromScreenY(startY);
                int target = effectSprites[slot].frame - 101;
                setVelocityToward(slot, fromScreenX(targetXs[target]), fromScreenY(targetYs[target]), 40960);
                effectSprites[slot].vx = velocityX;
                effectSprites[slot].vy = velocityY;
                sound = 5;
            }
        } else {
            sound = 5;
        }
        cells[cell].link = -1;
        int centerX = fromScreenX(cells[cell].x + 12);
        int centerY = fromScreenY(cells[cell].y + 12);

        for (int n = 0; n < 3; ++n) {
            particle = addRandomParticle(centerX, centerY, 43 + nextRandomPositive() % 4);
            initParticleMotion(particle, 54, 54, 100);
            particle = addRandomParticle(centerX, centerY, baseFrame + nextRandomPositive() % 6);
            initParticleMotion(particle, baseFrame, baseFrame + 6 - 1, 100);
        }

        if (withSound) {
            playSound(sound, 1);
        }
    }

    private static void copyCell(int dst, int src) {
        cells[dst].kind = cells[src].kind;
        cells[dst].color = cells[src].color;
        cells[dst].flags = cells[src].flags;
        cells[dst].frame = cells[src].frame;
        cells[dst].x = cells[src].x;
        cells[dst].y = cells[src].y;
        cells[dst].link = cells[src].link;
        cells[dst].timer = cells[src].timer;
        cells[dst].endFrame = cells[src].endFrame;
    }

    private static void dropCells() {
        boolean moved = false;

        for (int row = 7; row >= 0; --row) {
            int cellX = boardX + 4;

            for (int col = 0; col < 8; ++col) {
                boolean marked = isCellMarked(row, col);
                if (marked) {
                    int cellY = boardY + 4;
                    int gap = 1;

                    int r;
                    for (r = row - 1; r >= 0 && isCellMarked(r, col); --r) {
                        ++gap;
                    }

                    // Shift the column down by the gap and fill the top with new tiles
                    for (r = row; r >= 0; --r) {
                        if (r >= gap) {
                            copyCell(r * 8 + col, (r - gap) * 8 + col);
                        } else {
                            placeTile(r, col);
                            cellY -= 24;
                            cells[r * 8 + col].x = cellX;
                            cells[r * 8 + col].y = cellY;
                        }

                        if ((cells[r * 8 + col].flags & 16) != 0) {
                            cells[r * 8 + col].flags &= -17;
                            setCellState(r, col, cells[r * 8 + col].flags ^ 1);
                        } else if ((cells[r * 8 + col].flags & 1) == 0) {
                            int index = r * 8 + col;

                            for (int c = col; c >= 0; --c) {
                                if ((cells[index].flags & 256) != 0) {
                                    cells[index].flags |= 1024;
                                }

                                --index;
                            }
                        }

                        cells[r * 8 + col].flags &= -193;
                        cells[r * 8 + col].flags |= 32;
                        cells[r * 8 + col].timer = boardClock + gap * 100;
                        boardDirty = true;
                    }
                }

                cellX += 24;
            }
        }

        scanRows();
    }

    // Advances the tile animations; returns whether any cell is still animating
    private static boolean updateGame() {
        int needsDrop = 0;
        animating = false;
        flipping = false;
        boolean cycleTick = false;
        if (accumulatedTime - lastCycleTime >= 150) {
            cycleTick = true;
        }

        if (cycleTick) {
            lastCycleTime = accumulatedTime;
        }

        int index;
        int frame;
        for (index = 0; index < 64; ++index) {
            if ((cells[index].flags & 32) != 0) {
                boardDirty = true;
            }

            if ((cells[index].flags & 16) != 0 && boardClock >= cells[index].timer) {
                if (cells[index].frame >= cells[index].endFrame) {
                    cells[index].flags &= -17;
                    setCellState(index / 8, index % 8, cells[index].flags ^ 1);
                    checkPending = true;
                } else {
                    if (cells[index].kind == 5) {
                        ++cells[index].frame;
                    } else {
                        cells[index].frame += 7;
                    }

                    cells[index].timer = boardClock + 100;
                    flipping = true;
                }
            }

            if (cycleTick && cells[index].kind == 5 && (cells[index].flags & 208) == 0) {
                int firstWildFrame = wildFrameBases[cells[index].flags & 7];
                int lastWildFrame = firstWildFrame + 8 - 1;
                if ((frame = cells[index].frame) < firstWildFrame) {
                    frame = firstWildFrame;
                } else if (frame >= lastWildFrame) {
                    frame = firstWildFrame;
                } else {
                    ++frame;
                }

                cells[index].frame = frame;
            }

            if ((cells[index].flags & 64) != 0) {
                if (accumulatedTime > cells[index].timer) {
                    cells[index].flags &= -65;
                    cells[index].flags |= 128;
                    if ((cells[index].flags & 1024) != 0) {
                        needsDrop = 1;
                    }

                    cells[index].flags &= -1025;
                    cells[index].flags &= -2049;
                } else {
                    cells[index].frame = 54 - 24 * (cells[index].timer - accumulatedTime) / 500;
                    animating = true;
                }
            }
        }

        if (needsDrop != 0) {
            dropCells();
        }

        if (gameState2 == 1) {
            int remaining;
            if (cellCounter != 0 && accumulatedTime > cellCounter && accumulatedTime - cellCounter < 2000) {
                for (remaining = accumulatedTime - cellCounter; remaining > 0; remaining -= 200) {
                    triggerMarked();
                }
            }

            boolean matched;
            if (boardDirty) {
                if (isBoardIdle()) {
                    boardDirty = false;
                    checkPending = true;
                    if (!animating && matchCount >= clickCount) {
                        scanRows();
                        scanColumns();
                        setState(3);
                    }
                }
            } else if (checkPending) {
                checkPending = false;
                matched = scanRows() | scanColumns();
                cellCounter = accumulatedTime + 200;
                if (matched) {
                    ++comboCount;
                    animating = true;
                } else if ((remaining = findMatches(-1)) == 0) {
                    setState(2);
                }
            }
        }

        return animating;
    }

}
