import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    // PNG creation variables
    public static int[] crcTable;
    public static int crc;
    public static int pngWritePos;
    public static int pngSize;
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean dirty = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[16874];
    public static int dataSize;
    public static boolean swapDimensions;
    public static int lineHeight;
    public static int imageHeight;
    public static Image[] images = new Image[290];

    // Sound related variables
    private static boolean[] soundBankLoaded;
    private static int currentMusic;
    private static byte[][] musicData;
    // Player events are ignored
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(final Player player, final String s, final Object o) {
        }
    };
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundInitialized = false;

    public static Font fontSmall = Font.getFont(64, 1, 8);
    public static Font fontMedium = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static Font fontSystem = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 240;
    public static int clipHeight = 320;
    public static int cameraX;
    public static int cameraY;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int currentFrame;
    public static int previousFrameTime;
    public static int cursorX;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] cursorBounds = new int[4];
    public static byte[] saveData;
    public static byte[] scratchBytes;
    public static short[] indexTable;
    public static int[] gameStats;
    public static boolean flagAlpha;
    public static boolean flagBravo;
    public static byte defaultVolume;
    public static boolean flagCharlie;
    public static int valueAlpha;
    public static DataInputStream resourceStream;
    public static boolean flagDelta = true;
    public static long timerMark = 0L;
    public static String[] textsAlpha = new String[68];
    public static int[] tableAlpha = new int[20];
    public static boolean[] switchesAlpha = new boolean[110];
    public static boolean[] switchesBravo = new boolean[20];
    public static int valueBravo = 0;
    public static boolean flagEcho;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static boolean flagFoxtrot = false;
    public static boolean flagGolf;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean flagHotel;
    public static boolean inGame;
    public static boolean flagIndia;
    public static boolean flagJuliett;
    public static boolean flagKilo;
    public static boolean flagLima;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int valueCharlie;
    public static Object lock = new Object();
    public static boolean flagMike;
    public static boolean flagNovember;
    public static boolean flagOscar;
    public static boolean flagPapa;
    public static boolean flagQuebec;
    public static boolean flagRomeo;
    public static int valueDelta;
    public static String textAlpha;
    public static int[] tableBravo = new int[5];
    public static int[] tableCharlie = new int[5];
    public static int[] tableDelta = new int[8];
    public static int valueEcho;
    public static int valueFoxtrot;
    public static int valueGolf;
    public static int valueHotel;
    public static int valueIndia;
    public static int valueJuliett;
    public static int valueKilo;
    public static int valueLima;
    public static int valueMike;
    public static int valueNovember;
    public static int valueOscar;
    public static int valuePapa;
    public static int[] tableEcho;
    public static String[] textsBravo;
    public static int valueQuebec;
    public static int valueRomeo;
    public static int valueSierra;
    public static int valueTango;
    public static int[] tableFoxtrot = new int[100];
    public static String[] textsCharlie = new String[100];
    public static String[] textsDelta = new String[100];
    public static boolean flagSierra;
    public static int valueUniform;
    public static int valueVictor;
    public static int valueWhiskey;
    public static int valueXray;
    public static int valueYankee;
    public static int valueZulu;
    public static int numberAlpha;
    public static int numberBravo;
    public static int numberCharlie;
    public static int numberDelta;
    public static int numberEcho;
    public static int numberFoxtrot;
    public static int numberGolf;
    public static String textBravo;
    public static String textCharlie;
    public static int numberHotel;
    public static boolean flagTango;
    public static int numberIndia;
    public static int numberJuliett;
    public static int numberKilo;
    public static int numberLima;
    public static byte[] bytesAlpha;
    public static byte[] bytesBravo;
    public static boolean flagUniform;
    public static boolean flagVictor;
    public static int numberMike;
    public static int numberNovember;
    public static int numberOscar;
    public static byte byteValueAlpha;
    public static boolean flagWhiskey;
    public static int numberPapa;
    public static int numberQuebec;
    public static boolean flagXray;
    public static int numberRomeo;
    public static String textDelta;
    public static boolean flagYankee;
    public static Random random;
    public static int[] tableGolf;
    public static int numberSierra;
    public static int[] tableHotel;
    public static int numberTango;
    public static boolean flagZulu;
    public static String textEcho;
    public static int numberUniform;
    public static int numberVictor;
    public static int numberWhiskey;
    public static int numberXray;
    public static int numberYankee;
    public static int numberZulu;
    public static int measureAlpha;
    public static int measureBravo;
    public static int measureCharlie;
    public static int measureDelta;
    public static int measureEcho;
    public static int measureFoxtrot;
    public static int[] tableIndia;
    public static int[] tableJuliett;
    public static int[] tableKilo;
    public static int[] tableLima;
    public static Entry[] entriesAlpha;
    public static Entry[] entriesBravo;
    public static int measureGolf;
    public static int measureHotel;
    public static int measureIndia;
    public static int measureJuliett;
    public static int measureKilo;
    public static int measureLima;
    public static boolean[] switchesCharlie;
    public static int[] tableMike;
    public static int[] tableNovember;
    public static int measureMike;
    public static int measureNovember;
    public static int measureOscar;
    public static int measurePapa;
    public static int measureQuebec;
    public static int measureRomeo;
    public static int measureSierra;
    public static boolean optionAlpha;
    public static boolean optionBravo;
    public static boolean optionCharlie;
    public static boolean optionDelta;
    public static int measureTango;
    public static int measureUniform;
    public static int measureVictor;
    public static boolean optionEcho;
    public static int measureWhiskey;
    public static int measureXray;
    public static int measureYankee;
    public static int measureZulu;
    public static int scalarAlpha;
    public static int scalarBravo;
    public static int scalarCharlie;
    public static int scalarDelta;
    public static int scalarEcho;
    public static int scalarFoxtrot;
    public static boolean optionFoxtrot;
    public static int scalarGolf;
    public static int scalarHotel;
    public static boolean optionGolf;
    public static int scalarIndia;
    public static int scalarJuliett;
    public static int scalarKilo;
    public static int scalarLima;
    public static int scalarMike;
    public static int scalarNovember;
    public static int scalarOscar;
    public static int scalarPapa;
    public static int scalarQuebec;
    public static int scalarRomeo;
    public static int scalarSierra;
    public static int scalarTango;
    public static int scalarUniform;
    public static int scalarVictor;
    public static boolean optionHotel;
    public static int scalarWhiskey;
    public static int scalarXray;
    public static int scalarYankee;
    public static int scalarZulu;
    public static int amountAlpha;
    public static int amountBravo;

    // CRC-32 lookup table used for PNG chunks
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[index] = value;
        }
    }

    private static void updateCrc(final byte[] array, final int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int index = 0; index < length; index++) {
            crc = crcTable[(crc ^ array[index]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void writeChunkIntAt(final int index, final int value) {
        GameScreen.chunkBuffer[index] = (byte)(value >>> 24);
        GameScreen.chunkBuffer[index + 1] = (byte)(value >>> 16 & 0xFF);
        GameScreen.chunkBuffer[index + 2] = (byte)(value >>> 8 & 0xFF);
        GameScreen.chunkBuffer[index + 3] = (byte)(value & 0xFF);
    }

    private static void appendBytes(final byte[] array, final int length) {
        for (int index = 0; index < length; index++) {
            pngBuffer[pngWritePos++] = array[index];
        }
    }

    private static void appendInt(final int value) {
        pngBuffer[pngWritePos++] = (byte)(value >>> 24);
        pngBuffer[pngWritePos++] = (byte)(value >>> 16);
        pngBuffer[pngWritePos++] = (byte)(value >>> 8);
        pngBuffer[pngWritePos++] = (byte)value;
    }

    // Writes length, type, chunkBuffer data and CRC of one PNG chunk
    private static void writeChunk(final byte[] type, final int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of pngBuffer from the raw pixels at srcOffset
    private static int buildPng(int srcOffset) throws Exception {
        pngWritePos = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = swapDimensions ? imageHeight : lineHeight;
        int height = swapDimensions ? lineHeight : imageHeight;
        int palette = dataSize;
        writeChunkIntAt(0, width);
        writeChunkIntAt(4, height);
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(CHUNK_IHDR, 13);
        // RGB565 palette entries expanded to RGB888
        for (int entry = 1; entry < palettes[palette].length; entry++) {
            short color = palettes[palette][entry];
            int red = color >> 11 & 0x1f;
            chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(CHUNK_PLTE, palettes[palette].length * 3 + 3);
        writeChunk(CHUNK_TRNS, 1);
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(CHUNK_IDAT, 2);
        // Uncompressed deflate blocks with an Adler-32 checksum
        int adlerA = 1;
        int adlerB = 0;
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int blockSize = remaining;
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int pos = 0; pos < blockSize; pos++) {
                int value = 0;
                if (written % (width + 1) != 0) {
                    value = pngBuffer[srcOffset];
                    srcOffset++;
                }
                written++;
                chunkBuffer[pos + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (blockSize & 0xff);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
            chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xff);
            chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xff);
            writeChunk(CHUNK_IDAT, blockSize + 5);
        } while (remaining > 0);
        writeChunkIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(CHUNK_IDAT, 4);
        writeChunk(CHUNK_IEND, 0);
        pngSize = pngWritePos;
        return srcOffset;
    }

    private static void loadPaletteData() {
        if (dirty) {
            return;
        }
        try {
            openResource("p", 0L);
            int palette_count = resourceStream.readByte();
            if (palette_count < 0) {
                palette_count += 256;
            }
            palettes = new short[palette_count][];

            for (int i = 0; i < palette_count; i++) {
                int palette_length = resourceStream.readByte();
                if (palette_length < 0) {
                    palette_length += 256;
                }
                palettes[i] = new short[palette_length];

                for (int j = 1; j < palette_length; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            dirty = true;
        } catch (Exception e5) {
        }
    }

    private static Image createImageFromBytes(final byte[] imageData, final int offset, final int length) {
        return Image.createImage(imageData, offset, length);
    }

    private static int getImageHeight(final int index) {
        return images[index].getHeight();
    }

    private static int getImageWidth(final int index) {
        return images[index].getWidth();
    }

    private static void loadImageGroup(final int group) {
        int index = GameScreen.indexTable[32 + group];
        loadPaletteData();
        if (GameScreen.images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            while (index < GameScreen.indexTable[32 + (group + 1)]) {
                updateLoadProgress(2, index);
                index = decodeImage(index);
            }
            closeResource();
        } catch (Exception e5) {
        }
    }

    private static int decodeImage(final int imageIndex) {
        try {
            lineHeight = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            dataSize = resourceStream.readUnsignedByte();

            int width_bytes = dataSize == 255 ? GameScreen.lineHeight * 4 : GameScreen.lineHeight;
            int data_length = width_bytes * GameScreen.imageHeight;
            final int offset = 16874 - data_length - 1;

            readFully(offset, data_length, pngBuffer);

            swapDimensions = false;

            buildPng(offset);
            images[imageIndex] = createImageFromBytes(pngBuffer, 0, pngSize);
            resourceStream.readByte();
        } catch (Exception e5) {
        }
        return imageIndex + 1;
    }

    private static void drawImageTransformed(final int index, int x, int y, final int anchorPoint, final int transformation) {
        int width = getImageWidth(index);
        int height = getImageHeight(index);

        if (transformation == 1 || transformation == 3 || transformation == 6 || transformation == 7) {

            final int temp = width;
            width = height;
            height = temp;
        }

        x -= alignX(anchorPoint, width);
        y -= alignY(anchorPoint, height);

        graphics.drawImage(images[index], x, y, 0);
    }

    private static void createBlankImage(final int index, final int width, final int height) {
        images[index] = Image.createImage(width, height);
    }

    private static void selectImageGraphics(final int index) {
        graphics = images[index].getGraphics();
    }

    private static void selectMainGraphics() {
        graphics = screenGraphics;
    }

    private static void setVolume(final int level) {
        final int soundLevel;
        if (GameScreen.player != null) {
            soundLevel = (((level * 100 >> 6) * 256 >> 8 < 100) ? ((level * 100 >> 6) * 256 >> 8) : 100);

            volumeControl = (VolumeControl)GameScreen.player.getControl("VolumeControl");
            volumeControl.setLevel(Math.max(soundLevel, 0));
        }
    }

    private static void initSound() {
        GameScreen.player = null;
        GameScreen.currentMusic = -1;
        GameScreen.soundBankLoaded = new boolean[2];
        GameScreen.musicData = new byte[8][];
        GameScreen.sounds = new Sound[0];
        GameScreen.currentSound = -1;
        for (int bank = 0; bank < 2; ++bank) {
            soundBankLoaded[bank] = false;
        }
        GameScreen.soundInitialized = true;
    }

    private static void loadSoundBank(final int bank) {
        if (!GameScreen.soundInitialized) {
            initSound();
        }
        if (GameScreen.soundBankLoaded[bank]) {
            return;
        }
        final short firstSound = GameScreen.indexTable[38 + bank];
        final short soundCount = GameScreen.indexTable[36 + bank];
        final int bankOffset = gameStats[4 + firstSound];
        try {
            openResource("s", bankOffset);

            for (int sound = firstSound; sound < firstSound + soundCount; ++sound) {
                updateLoadProgress(3, sound);
                final byte type = GameScreen.scratchBytes[sound];
                final int length = gameStats[12 + sound];
                switch (type) {
                    case 1:
                    case 4:
                    case 9:
                    case 15: {
                        final short musicSlot = GameScreen.indexTable[40 + sound];
                        GameScreen.musicData[musicSlot] = new byte[length];
                        readFully(0, length, GameScreen.musicData[musicSlot]);
                        continue;
                    }

                    case 2: {
                        final short soundSlot = GameScreen.indexTable[40 + sound];
                        byte[] array = new byte[length];
                        readFully(0, length, array);
                        GameScreen.sounds[soundSlot] = new Sound(array, 1);
                        continue;
                    }

                    default:
                        skipBytes((long) length);
                        continue;
                }
            }
            GameScreen.soundBankLoaded[bank] = true;
        }
        catch (Exception e) {
        }
    }

    private static void playMusic(final int sound_id, final String mime_type, final int loops) {
        stopMusic();
        try {
            GameScreen.player = Manager.createPlayer(new ByteArrayInputStream(GameScreen.musicData[sound_id]), mime_type);
            GameScreen.player.prefetch();
            GameScreen.player.addPlayerListener(GameScreen.playerListener);
            setVolume(GameScreen.saveData[3]);

            if (loops != 1) {
                final Player musicPlayer = GameScreen.player;
                int loopCount;
                if (loops == 0) {
                    loopCount = -1;
                }
                else {
                    loopCount = loops;
                }
                musicPlayer.setLoopCount(loopCount);
            }
            GameScreen.player.start();
        }
        catch (Exception e) {
        }
    }

    private static void playSound(final int num, final int playType) {
        final byte type;
        type = GameScreen.scratchBytes[num];
        if (GameScreen.saveData[0] != 0 && type != 0) {
            stopMusic();

            short id = GameScreen.indexTable[40 + num];
            switch (type) {
                case 1:
                    playMusic(id, "audio/midi", playType);
                    GameScreen.currentMusic = num;
                    break;

                case 2:
                    if (GameScreen.currentSound != -1) {
                        stopSound(GameScreen.currentSound);
                    }
                    try {
                        GameScreen.sounds[id].play(playType);
                    } catch (Exception e) {
                    }
                    GameScreen.currentSound = num;
                    break;

                case 4:
                    playMusic(id, "audio/amr", playType);
                    GameScreen.currentMusic = num;
                    break;

                case 9:
                    playMusic(id, "audio/mpeg", playType);
                    GameScreen.currentMusic = num;
                    break;

                case 15:
                    playMusic(id, "audio/aac", playType);
                    GameScreen.currentMusic = num;
                    break;

            }
        }
    }

    private static void stopSound(final int i) {
        final short soundSlot = GameScreen.indexTable[40 + i];
        final byte type;
        if ((type = GameScreen.scratchBytes[i]) == 2 && i == GameScreen.currentSound) {
            GameScreen.currentSound = -1;
            try {
                GameScreen.sounds[soundSlot].stop();
            }
            catch (Exception ex) {
            }
            return;
        }
        if (type != 2) {
            stopMusic();
        }
    }

    private static void stopMusic() {
        if (GameScreen.currentMusic != -1 && GameScreen.soundInitialized) {
            try {
                GameScreen.player.stop();
                GameScreen.player.close();
            }
            catch (Exception ex) {
            }
            GameScreen.player = null;
            GameScreen.currentMusic = -1;
        }
    }

    private static int alignX(final int anchor, final int width) {
        if ((anchor & 0x1) != 0x0) {
            return width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            return width;
        }
        return 0;
    }

    private static int alignY(final int anchor, final int height) {
        if ((anchor & 0x2) != 0x0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            return height;
        }
        return 0;
    }

    // Bit 0x200 draws a shadow, bit 0x400 an outline in textColor
    private static void drawText(final int fontID, final String text, final int x, int y, final int anchor) {
        setFontOn(graphics, fontID & 127);
        final int currentColor = graphics.getColor();
        graphics.setColor(textColor);
        if ((fontID & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((fontID & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(currentColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth2(final int fontID, final String str) {
        return getFont(fontID).stringWidth(str);
    }


    private static Font getFont(final int fontID) {
        switch (fontID & 0x7F) {
            case 0: {
                return GameScreen.fontSmall;
            }
            case 1: {
                return GameScreen.fontMedium;
            }
            case 2: {
                return GameScreen.fontLarge;
            }
            case 16: {
                return GameScreen.fontSystem;
            }
            default: {
                return null;
            }
        }
    }

    private static void setFontOn(final Graphics g, final int fontID) {
        final int fontIndex = fontID & 0x7F;
        if (fontGraphics == g && fontFrame == GameScreen.cameraX && GameScreen.currentFontId == fontIndex) {
            return;
        }
        fontGraphics = g;
        fontFrame = GameScreen.cameraX;
        GameScreen.currentFontId = fontIndex;
        g.setFont(getFont(fontIndex));
    }

    private static int getFontHeight(final int fontID) {
        switch (fontID & 0x7F) {
            case 0: {
                return GameScreen.fontSmall.getHeight();
            }
            case 1: {
                return GameScreen.fontMedium.getHeight();
            }
            case 2: {
                return GameScreen.fontLarge.getHeight();
            }
            case 16: {
                return GameScreen.fontSystem.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClipRect(final int x, final int y, final int width, final int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    private static void initTiming() {
        startTime = (int)System.currentTimeMillis();
        cameraY = 0;
        currentFrame = 0;
        previousFrameTime = 0;
        resetTiming();
    }

    private static void resetTiming() {
        cameraX = 0;
        cursorX = 0;
        GameScreen.frameDelta = 0;
        GameScreen.accumulatedTime = 0;
        GameScreen.paused = false;
        GameScreen.cameraY = (int)System.currentTimeMillis() - GameScreen.startTime;
        for (int i = 0; i < 4; ++i) {
            GameScreen.cursorBounds[i] = 0;
        }
        GameScreen.timerMark = 0L;
        GameScreen.blinkPhase = true;
        GameScreen.lastBlinkTime = 0;
    }

    // Smooths the frame time over the last four frames and toggles the blink phase every 300 ms
    private static void updateTiming() {
        ++cameraX;
        GameScreen.previousFrameTime = GameScreen.cameraY;
        GameScreen.currentFrame = (int)System.currentTimeMillis() - GameScreen.startTime;
        final int elapsed = GameScreen.currentFrame - GameScreen.previousFrameTime;
        for (int i = 0; i < 3; ++i) {
            GameScreen.cursorBounds[i] = GameScreen.cursorBounds[i + 1];
        }
        GameScreen.cursorBounds[3] = GameScreen.currentFrame;
        if (cursorX < 4) {
            ++cursorX;
        }
        GameScreen.averageFrameTime = (GameScreen.currentFrame - GameScreen.cursorBounds[4 - cursorX]) / cursorX;
        GameScreen.frameDelta = GameScreen.cameraY;
        GameScreen.cameraY += GameScreen.averageFrameTime;
        GameScreen.cameraY += (GameScreen.currentFrame - GameScreen.cameraY >> 2);
        GameScreen.frameDelta = GameScreen.cameraY - GameScreen.frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            GameScreen.frameDelta = 10;
        }
        if (GameScreen.frameDelta < 0) {
            GameScreen.frameDelta = 0;
        }
        if (GameScreen.inGame && !GameScreen.paused) {
            GameScreen.accumulatedTime += GameScreen.frameDelta;
        }
        if (GameScreen.cameraY - GameScreen.lastBlinkTime > 300) {
            GameScreen.blinkPhase = !GameScreen.blinkPhase;
            GameScreen.lastBlinkTime = GameScreen.cameraY;
        }
    }

    private static void loadOptions() {
        GameScreen.saveData = readRecord("ropt");
        if (GameScreen.saveData == null || GameScreen.saveData.length != 7) {
            GameScreen.saveData = new byte[7];
            for (int i = 0; i < 7; ++i) {
                GameScreen.saveData[i] = 0;
            }
            GameScreen.saveData[0] = 1;
            GameScreen.saveData[1] = 1;
            GameScreen.saveData[2] = 1;
            GameScreen.saveData[3] = 0;
        }
        GameScreen.defaultVolume = GameScreen.saveData[3];
        GameScreen.saveData[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", GameScreen.saveData);
    }

    private static void loadResourceTables() {
        try {
            openResource("i", 0L);
            GameScreen.scratchBytes = new byte[8];
            readFully(0, 8, GameScreen.scratchBytes);
            GameScreen.indexTable = new short[190];

            for (int i = 0; i < 190; i++) {
                indexTable[i] = resourceStream.readShort();
            }

            GameScreen.gameStats = new int[20];
            for (int i = 0; i < 20; i++) {
                GameScreen.gameStats[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ex) {
        }
    }
}
