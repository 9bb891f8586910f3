/*
 * Shared toolkit for a 240x320 game: it plays looping MIDI music, reads entries from pak resource
 * files, draws framed panels, colored background bands, sprite-based numbers and clipped or
 * wrapped text, and offers byte-order and integer helpers. Each drawing method sets its own clip
 * before painting. The single instance is created eagerly, and its constructor loads two sprite
 * sheets from the third pak through readPakEntry. SpriteSheet gets its frame size and image bytes
 * through the same method. Music must be set up in order: setMusicPath, then loadMusic, then
 * playMusic or stopMusic; release closes the player.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameToolkit 
{    
    /**
     * Built when the class is first used, so the pak reads in the constructor happen at that
     * moment.
     */
    private static GameToolkit instance = new GameToolkit();

    /**
     * Set by loadMusic even when no player could be created; playMusic and stopMusic return early
     * until then.
     */
    public boolean loaded;
    private Player player;
    private String musicPath;

    public String pak1Name;
    public String pak2Name;
    public String pak3Name;

    private SpriteSheet cornerSprites;

    private int bgColor = 1392762;

    /**
     * Sixteen colors, four per edge in the order top, bottom, left, right, one per pixel row or
     * column of the border.
     */
    private int[] borderColors = {
        2308971, 2354428, 2308971, 1845551,
        7262461, 2308971, 3967155, 2308971,
        2308971, 2354428, 2308971, 1845551,
        7262461, 2308971, 3967155, 2308971
    };

    private final int borderWidth = 4;

    /**
     * One color per band; drawBands picks the first band from offsetY / bandHeight and walks
     * upward through the array.
     */
    private final int[] bandColors = { 
        2225406, 2354428, 2483451, 2612474,
        2742008, 2806007, 2870262, 2999541,
        3128563, 3192305, 3322096, 3320558,
        3450091, 3448552, 3512806, 3510753,
        3442391, 3308491, 3109823, 2976692,
        2778282, 2580385, 2447766, 2315150,
        1722497
    };
    private final int bandHeight = 14;

    private SpriteSheet symbolSprites;

    /**
     * Highest index into powersOfTen, so drawScore considers eight digit positions, from
     * 10,000,000 down to 1.
     */
    private final int digitCount = 7;
    private final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

    public final int screenWidth = 240;
    public final int screenHeight = 320;

    public final int largeValue = 1000;
    public final int maxValue = 3000;
    public final int mediumValue = 300;
    public final int smallValue = 100;
    public final int cellCount = 4;
    public final int pageSize = 12;

    private static Random random = new Random();

    private GameToolkit()
    {
        loaded = false;
        player = null;
        musicPath = null;
        pak1Name = "1.pak";
        pak2Name = "2.pak";
        pak3Name = "3.pak";

        // Entry 12 holds the four corner frames used by drawFrame; entry 8 holds the digit frames
        // 0 to 9 and the prefix symbols 10 and 11 used by drawScore.
        cornerSprites = new SpriteSheet(this, pak3Name, 12);
        symbolSprites = new SpriteSheet(this, pak3Name, 8);
    }

    public static GameToolkit getInstance()
    {
        return instance;
    }

    public void release()
    {
        // The player is stopped before it is closed and then set to null, so loadMusic can create
        // a fresh one. The loaded flag is left as it is.
        if (player != null)
        {
            stopMusic();
            player.close();
            player = null;
        }
    }

    public void setMusicPath(String path)
    {
        musicPath = path;
    }

    public void loadMusic()
    {
        // Any earlier player is closed first, so at most one exists at a time.
        release();

        try
        {
            InputStream stream = getClass().getResourceAsStream(musicPath);
            if (stream != null)
            {
                player = Manager.createPlayer(stream, "audio/midi");
                // A loop count of -1 makes the MIDI repeat until it is stopped, and prefetch
                // acquires resources so that start can begin sooner.
                player.setLoopCount(-1);
                player.prefetch();
            }
            stream.close();
            stream = null;
        }
        catch (Exception e)
        {
        }

        // The flag is set even when the resource was missing or an exception was swallowed, so
        // player may still be null; the null checks in playMusic and stopMusic handle that.
        System.gc();
        loaded = true;
    }

    public void playMusic()
    {
        if (!loaded)
        {
            return;
        }

        try
        {
            if (player != null)
            {
                player.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void stopMusic()
    {
        if (!loaded)
        {
            return;
        }

        try
        {
            if (player != null)
            {
                player.stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled)
    {
        // The clip keeps the edge lines, which reach to x + width and y + height, one pixel
        // outside the rectangle from being painted.
        graphics.setClip(x, y, width, height);

        if (filled)
        {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, width, height);
        }

        // Top, bottom, left and right edges, each using its own run of border colors
        for (int i = 0; i < borderWidth; i++)
        {
            graphics.setColor(borderColors[i]);
            graphics.drawLine(x, y + i, x + width, y + i);
        }

        // The bottom edge uses colors 4 to 7 on rows y + height - 4 to y + height - 1; the left
        // edge then uses 8 to 11 and the right edge 12 to 15.
        int colorIdx = borderWidth;
        for (int i = 0; i < borderWidth; i++)
        {
            graphics.setColor(borderColors[i + colorIdx]);
            graphics.drawLine(x, y + i + height - borderWidth, x + width, y + i + height - borderWidth);
        }

        colorIdx += borderWidth;
        for (int i = 0; i < borderWidth; i++)
        {
            graphics.setColor(borderColors[i + colorIdx]);
            graphics.drawLine(x + i, y, x + i, y + height);
        }

        colorIdx += borderWidth;
        for (int i = 0; i < borderWidth; i++)
        {
            graphics.setColor(borderColors[i + colorIdx]);
            graphics.drawLine(x + i + width - borderWidth, y, x + i + width - borderWidth, y + height);
        }

        // Corners are drawn last so they cover the places where the edges overlap; frames 0 to 3
        // are top-left, top-right, bottom-left and bottom-right.
        cornerSprites.drawFrameAt(graphics, x, y, 0, false);
        cornerSprites.drawFrameAt(graphics, x + width - cornerSprites.frameWidth, y, 1, false);
        cornerSprites.drawFrameAt(graphics, x, y + height - cornerSprites.frameHeight, 2, false);
        cornerSprites.drawFrameAt(graphics, x + width - cornerSprites.frameWidth, y + height - cornerSprites.frameHeight, 3, false);
    }

    public void drawBands(Graphics graphics, int offsetY)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // For offsetY 20, bandIndex is 1 and drawY is -6, so the first band starts partly above
        // the screen and scrolls smoothly.
        int bandIndex = offsetY / bandHeight;
        int drawX = 0;
        int drawY = bandIndex * bandHeight - offsetY;

        // Starting from offset 0 it fills 23 bands (indices 0 to 22); the caller must keep offsetY
        // small enough that bandIndex never reaches bandColors.length.
        while (drawY < screenHeight)
        {
            graphics.setColor(bandColors[bandIndex]);
            graphics.fillRect(drawX, drawY, screenWidth, bandHeight);

            drawY += bandHeight;
            bandIndex++;
        }
    }

    public int drawScore(Graphics graphics, int x, int y, int score, int type)
    {
        int drawX = x;
        int prefixFrame = -1;

        switch (type)
        {
            case 0:
            case 2:
            case 3:
                break;

            case 1:
                prefixFrame = 11;
                break;

            case 4:
                prefixFrame = 10;
                break;

            default:
                prefixFrame = -1;
                break;
        }

        // A prefix symbol is drawn before the digits, and drawX moves past it.
        if (prefixFrame > 0)
        {
            symbolSprites.drawFrameAt(graphics, drawX, y, prefixFrame, false);
            drawX += symbolSprites.frameWidth;
        }

        int remaining = score;

        // Zero is drawn as a single 0 glyph, because the loop below would skip every position.
        if (remaining == 0)
        {
            symbolSprites.drawFrameAt(graphics, drawX, y, 0, false);
            drawX += symbolSprites.frameWidth;
            return drawX;
        }

        boolean started = false;

        // Draw digits from the most significant one, skipping leading zeros
        for (int i = digitCount; i >= 0; i--)
        {
            // For 305, positions above 100 are skipped; at 100 the digit is 3 and 5 remains, then
            // 10 gives 0 (drawn because started is set) and 1 gives 5.
            if (remaining >= powersOfTen[i] || started)
            {
                started = true;
                int digit = remaining / powersOfTen[i];
                remaining -= digit * powersOfTen[i];
                symbolSprites.drawFrameAt(graphics, drawX, y, digit, false);
                drawX += symbolSprites.frameWidth;
            }
        }

        // Returns the x just past the last glyph, so callers can draw more after the number.
        return drawX;
    }

    public final int getDigitWidth()
    {
        return symbolSprites.frameWidth;
    }

    public final int getDigitHeight()
    {
        return symbolSprites.frameHeight;
    }

    /**
     * Reads one entry of a pak file: a little-endian entry count, then 12-byte table
     * records (2 header bytes, type byte, padding, offset, size), then the data.
     * The returned array holds the 2 header bytes followed by the entry data.
     */
    public byte[] readPakEntry(String path, int entryIndex)
    {
        try
        {
            // The first four bytes give the little-endian count of table records.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] buffer = new byte[4];

            stream.readFully(buffer);

            int totalEntries = readLEInt(0, buffer);
            int tableSize = totalEntries * 12;

            buffer = null;

            byte[] table = new byte[tableSize];
            stream.readFully(table);

            int dataOffset = 0;
            int dataSize = 0;
            int i = 0;

            for (i = 0; i < totalEntries; i++)
            {
                // The type byte is compared as a signed byte, so only entryIndex values from -128
                // to 127 can match.
                if (table[(i * 12) + 2] == entryIndex)
                {
                    dataOffset = readLEInt(i * 12 + 4, table);
                    dataSize = readLEInt(i * 12 + 8, table);
                    break;
                }
            }

            // If no record matches, i equals totalEntries; the read past the table throws, and the
            // method returns null.
            byte[] result = new byte[dataSize + 2];
            result[0] = table[(i * 12)];
            result[1] = table[(i * 12) + 1];

            // The offset is counted from the start of the file, while 4 + tableSize bytes have
            // already been read. For example, with 3 records and offset 100 it skips 100 - 36 - 4
            // = 60 bytes.
            stream.skipBytes(dataOffset - tableSize - 4);
            stream.readFully(result, 2, dataSize);
            stream.close();

            table = null;
            return result;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public final int readLEInt(int offset, byte[] data)
    {
        // The bytes 0x10, 0, 0, 0 give 16; masking with 0xFF stops sign extension of each byte.
        return (data[3 + offset] & 0xFF) << 24
             | (data[2 + offset] & 0xFF) << 16
             | (data[1 + offset] & 0xFF) << 8
             | (data[0 + offset] & 0xFF);
    }

    public final short readLEShort(int offset, byte[] data)
    {
        return (short) ((data[1 + offset] & 0xFF) << 8 | (data[0 + offset] & 0xFF));
    }

    public void writeBEInt(int offset, byte[] data, int value)
    {
        // Writes the most significant byte first, the reverse of readLEInt; readBEInt reads it
        // back.
        data[0 + offset] = (byte) ((value >> 24) & 0xFF);
        data[1 + offset] = (byte) ((value >> 16) & 0xFF);
        data[2 + offset] = (byte) ((value >> 8) & 0xFF);
        data[3 + offset] = (byte) ((value >> 0) & 0xFF);
    }

    public final int readBEInt(int offset, byte[] data)
    {
        return (data[0 + offset] & 0xFF) << 24
             | (data[1 + offset] & 0xFF) << 16
             | (data[2 + offset] & 0xFF) << 8
             | (data[3 + offset] & 0xFF);
    }

    public final int toUnsigned(byte value)
    {
        // Maps a signed byte to 0 to 255; for example -1 becomes 255.
        return value >= 0 ? value : value + 256;
    }

    public final int abs(int value)
    {
        return value > 0 ? value : -value;
    }

    public final int min(int a, int b)
    {
        return a > b ? b : a;
    }

    public final int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public final int crossProduct(int ax, int ay, int bx, int by, int cx, int cy)
    {
        // This is the z part of (A - C) x (B - C). Its sign gives the winding of C, A, B, and it
        // is zero when the points are collinear; for A(1,0), B(0,1), C(0,0) it gives 1.
        return (ax - cx) * (by - cy) - (bx - cx) * (ay - cy);
    }

    public int advanceOrReset(int value, int step, int limit)
    {
        // For step 3 and limit 12, the value 10 becomes 13, and the next call with 13 returns 0.
        int result = 0;
        if (value < limit)
        {
            result = value + step;
        }
        return result;
    }

    public int retreatOrReset(int value, int step, int defaultValue)
    {
        // The result can go below zero (2 - 3 = -1); the next call then returns defaultValue.
        int result = defaultValue;
        if (value > 0)
        {
            result = value - step;
        }
        return result;
    }

    public int clamp(int value, int lower, int upper)
    {
        // This expects lower <= upper; otherwise upper wins.
        int result = value < lower ? lower : value;
        return result < upper ? result : upper;
    }

    public void drawCenteredString(String text, Graphics graphics, int x, int y, int width, int height, int color, Font font)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(color);

        int textWidth = font.stringWidth(text);
        int textHeight = font.getHeight();

        // Centers the text in the box using the font's string width and line height; odd leftover
        // pixels round toward the top-left.
        graphics.drawString(text, x + (width - textWidth) / 2, y + (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text wrapped to the clip area; '|' starts a new line.
     * Returns true if the text starts above the clip bottom but no character was drawn.
     */
    public boolean drawWrappedText(String text, Graphics graphics, int startX, int startY, int clipX, int clipY, int clipW, int clipH, int color, Font font)
    {
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.setClip(clipX, clipY, clipW, clipH);

        int textLength = text.length();
        int currentIndex = 0;
        int posX = startX;
        int posY = startY;

        int lineHeight = font.getHeight();
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;

        // Starts true only when startY is not below the clip; it becomes false once any character
        // is drawn.
        boolean clipped = startY <= clipBottom;

        while (currentIndex < textLength && posY < clipBottom)
        {
            char ch = text.charAt(currentIndex);

            // The '|' is consumed without being drawn, and the next character starts a new line at
            // startX.
            if (ch == '|')
            {
                posX = startX;
                posY += lineHeight;
                currentIndex++;
                continue;
            }

            // Wrapping is per character: a character that would reach clipRight moves to the next
            // line, whatever word it is in.
            if (posX + font.charWidth(ch) < clipRight)
            {
                // Lines above clipY are still laid out, so the wrap points stay the same as startY
                // scrolls, but only characters that overlap the clip are drawn.
                if (posY + lineHeight > clipY && posY < clipBottom)
                {
                    graphics.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
                    clipped = false;
                }
                currentIndex++;
                posX += font.charWidth(ch);
            }
            else
            {
                // The wrapped character is drawn at the start of the new line whatever its width.
                posX = startX;
                posY += lineHeight;

                if (posY + lineHeight > clipY && posY < clipBottom)
                {
                    graphics.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
                    clipped = false;
                }
                currentIndex++;
                posX += font.charWidth(ch);
            }
        }

        return clipped;
    }

    public static int randomInRange(int min, int max)
    {
        // max must be greater than min; the remainder lies strictly between -(max - min) and max -
        // min, so for min 2 and max 5 the result is 2, 3 or 4.
        return Math.abs(random.nextInt() % (max - min)) + min;
    }
}
