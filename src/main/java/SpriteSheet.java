/*
 * Wraps one image from a pak entry, cut into a grid of equal frames, and draws a whole image, one
 * frame or a horizontally mirrored frame under a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet 
{    
    private GameToolkit toolkit;

    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;

    private Image image;

    public SpriteSheet(GameToolkit toolkit, String pakName, int entryIndex)
    {
        this.toolkit = toolkit;

        byte[] data = this.toolkit.readPakEntry(pakName, entryIndex);

        // For entries of four bytes or fewer, image stays null and every draw call returns without
        // drawing.
        if (data.length <= 4)
        {
            data = null;
            return;
        }

        // The first two bytes are the header bytes from the pak record, read as unsigned values;
        // the rest is the encoded image.
        frameWidth = this.toolkit.toUnsigned(data[0]);
        frameHeight = this.toolkit.toUnsigned(data[1]);

        image = Image.createImage(data, 2, data.length - 2);
        width = image.getWidth();
        height = image.getHeight();
        // Any partial frame left at the right or bottom edge is not counted.
        columns = width / frameWidth;
        rows = height / frameHeight;

        data = null;
    }

    public void drawCentered(Graphics graphics, int frameIndex, boolean flipHorizontal)
    {
        int x = (toolkit.screenWidth - frameWidth) / 2;
        int y = (toolkit.screenHeight - frameHeight) / 2;

        drawFrameAt(graphics, x, y, frameIndex, flipHorizontal);
    }

    public void drawFrameAt(Graphics graphics, int x, int y, int frameIndex, boolean flipHorizontal)
    {
        // Frames are numbered row by row; with 4 columns, frame 6 is row 1, column 2, at (2 *
        // frameWidth, frameHeight).
        int row = frameIndex / columns;
        int col = frameIndex - row * columns;
        int srcX = col * frameWidth;
        int srcY = row * frameHeight;

        drawSprite(graphics, x, y, srcX, srcY, frameWidth, frameHeight, flipHorizontal);
    }

    public void draw(Graphics graphics, int x, int y)
    {
        drawSprite(graphics, x, y, 0, 0, width, height, false);
    }

    public void drawSprite(Graphics graphics, int destX, int destY, int srcX, int srcY, int w, int h, boolean flipHorizontal)
    {
        if (image == null)
        {
            return;
        }

        if (flipHorizontal)
        {
            // Mirror by drawing the region one pixel column at a time
            for (int col = 0; col < w; col++)
            {
                graphics.setClip(destX + col, destY, 1, h);
                // Each one-pixel clip at destX + col shows source column srcX + w - 1 - col, so
                // for w 16 the first column shows srcX + 15.
                graphics.drawImage(image, destX - srcX - w + col * 2 + 1, destY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            graphics.setClip(destX, destY, w, h);
            graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
