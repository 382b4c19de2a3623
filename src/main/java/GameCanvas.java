/*
 * Draws everything on a fixed 176 by 208 screen. update adds the frame rate to a tick count,
 * advances the stage, copies its camera into the static cameraX and cameraY, and resets the
 * viewport. render clips to the whole screen, passes this canvas to the game's render and flushes
 * the renderer. Sprites are frames cut out of cached images through a clip rectangle, and text is
 * glyphs cut out of a font atlas the same way. Images load on first request, and when free memory
 * looks too low the least recently used one is dropped.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    /**
     * The viewport that setClipRect intersects every sprite clip with. update resets it to the
     * whole screen each frame, and a caller can narrow it to mask part of a drawing.
     */
    private int viewX, viewY, viewWidth, viewHeight;
    public static int screenWidth, screenHeight;

    public static int cameraX, cameraY;
    public Graphics graphics;

    private ByteUtil game;
    public Position stage;
    private BitmapFont[] fonts;

    /**
     * Each frames row holds an image id, the frame's x and y inside that image, and its width and
     * height. In each imageInfo row, column 0 is a flag: 0 loads the image from resources, and any
     * other value shares the image whose id is in column 1 and draws it mirrored. Columns 2 and 3
     * hold the width and height.
     */
    public static int[][] frames, imageInfo;

    public GameCanvas2 renderer;

    /**
     * Cached images by id, shared by all canvases. imageLastUsed keeps the tick of each image's
     * last request, and evictImage uses it.
     */
    private static final Image[] imageCache = new Image[100];
    private int[] imageLastUsed = new int[100];
    /**
     * Sum of the frame rates passed to update, used as the timestamp for image use.
     */
    private int tick;

    public GameCanvas(ByteUtil game)
    {
        this.fonts = new BitmapFont[3];
        this.game = game;

        screenWidth = 176;
        screenHeight = 208;

        this.renderer = new GameCanvas2();
        this.stage = new Position();
        this.graphics = renderer.getGraphics();
    }

    public final void update(int frameRate)
    {
        tick += frameRate;
        stage.update(frameRate);
        cameraX = stage.cameraX;
        cameraY = stage.cameraY;
        setViewport(0, 0, screenWidth, screenHeight);
    }

    public final void render()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.game.game.render(this);
        renderer.flush();
    }

    public final int readKey()
    {
        return renderer.consumeKey();
    }

    public final void drawGlyph(int idFont, byte ch, int x, int y)
    {
        BitmapFont bitmapFont = getFont(idFont);
        // The byte is read unsigned, so codes 128 to 255 index charIndex instead of going
        // negative.
        int charIndex = bitmapFont.charIndex[ByteUtil.toUnsigned(ch)];
        // Codes 32 and 19 draw nothing, but drawTextAt still moves the pen by their width.
        if (ch == 32 || ch == 19)
        {
        } else
        {
            // The clip is the glyph's box on screen, and the atlas is shifted so the glyph's
            // corner lands on that box's corner. The clip stays narrowed here, and drawTextAt
            // resets it after the whole string.
            graphics.setClip(
                x + bitmapFont.spacingAfter[charIndex],
                y + bitmapFont.spacingBefore[charIndex],
                bitmapFont.getGlyphWidth(charIndex),
                bitmapFont.getGlyphOffset(charIndex));

            graphics.drawImage(
                bitmapFont.atlas,
                x - bitmapFont.glyphX[charIndex] + bitmapFont.spacingAfter[charIndex],
                y - bitmapFont.glyphY[charIndex] + bitmapFont.spacingBefore[charIndex],
                Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawText(int idFont, byte[] text, int x, int y)
    {
        drawTextAt(idFont, text, 0, text.length, x, y);
    }

    private void drawTextAt(int idFont, byte[] text, int start, int count, int x, int y)
    {
        BitmapFont bitmapFont = getFont(idFont);

        for (int i = 0; i < count; i++)
        {
            drawGlyph(idFont, text[i + start], x, y);
            int charIndex = bitmapFont.charIndex[ByteUtil.toUnsigned(text[i + start])];
            // The pen moves by glyph width plus spacingAfter plus the font's letterSpacing; width
            // 5, spacingAfter 1 and letterSpacing 1 move x by 7.
            x += bitmapFont.getGlyphWidth(charIndex) + bitmapFont.spacingAfter[charIndex] + bitmapFont.letterSpacing;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawFrame(int frameIndex, int x, int y, int flags)
    {
        // An index outside the table draws nothing.
        if (frameIndex < frames.length && frameIndex >= 0)
        {
            Image spriteSheetImg = loadImage(frames[frameIndex][0]);
            // Only an unflagged image drawn with zero flags is drawn as is. Any other case is drawn
            // mirrored.
            if (imageInfo[frames[frameIndex][0]][0] == 0 && flags == 0)
            {
                setClipRect(x, y, frames[frameIndex][3], frames[frameIndex][4]);
                graphics.drawImage(
                    spriteSheetImg,
                    x - frames[frameIndex][1],
                    y - frames[frameIndex][2],
                    Graphics.TOP |
                        Graphics.LEFT);
            } else
            {
                setClipRect(x, y, frames[frameIndex][3], frames[frameIndex][4]);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                // When mirrored, source column srcX of an image W wide lands at W - srcX, so the
                // frame spans W - srcX - width to W - srcX. Drawing at x - W + srcX + width puts
                // its left edge at x. For W 100, srcX 10 and width 20, the image is drawn at x -
                // 70 and the frame shows from x.
                directGraphics.drawImage(
                    spriteSheetImg,
                    x - imageInfo[frames[frameIndex][0]][2] + frames[frameIndex][1] + frames[frameIndex][3],
                    y - frames[frameIndex][2],
                    Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_HORIZONTAL);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Intersects the rectangle with the viewport, then with the screen, and sets the result as the
     * clip. With a viewport at x 10 and 50 wide, a sprite at x 5 and 30 wide gives delta 5, so
     * clipX is 10 and clipW is min(25, 50) = 25, keeping the right edge at 35.
     */
    private void setClipRect(int x, int y, int width, int height)
    {
        int clipW = width;
        int clipX = x;
        int clipY = y;
        int clipH = height;
        if (x > viewX)
        {
            int delta = x - viewX;
            clipX = viewX + delta;
            clipW = Math.min(viewWidth - delta, width);
        } else if (x < viewX)
        {
            int delta = viewX - x;
            clipX = x + delta;
            clipW = Math.min(width - delta, viewWidth);
        }
        if (y > viewY)
        {
            int delta = y - viewY;
            clipY = viewY + delta;
            clipH = Math.min(viewHeight - delta, height);
        } else if (y < viewY)
        {
            int delta = viewY - y;
            clipY = y + delta;
            clipH = Math.min(height - delta, viewHeight);
        }
        // A rectangle wholly past the viewport gives a negative width, and this turns it into a
        // positive span ending at the old origin; the screen clamps below then shrink it to
        // nothing. With x 200 and a viewport at 0 that is 176 wide, clipW is -24, which gives
        // clipX 176 and clipW 24, and then clipW 0.
        if (clipW < 0)
        {
            clipX += clipW;
            clipW = -clipW;
        }

        if (clipH < 0)
        {
            clipY += clipH;
            clipH = -clipH;
        }

        if (clipX < 0)
        {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0)
        {
            clipH += clipY;
            clipY = 0;
        }
        if (clipW < 0)
            clipW = 0;
        if (clipH < 0)
            clipH = 0;

        if (clipX + clipW > screenWidth)
            clipW = screenWidth - clipX;
        if (clipY + clipH > screenHeight)
            clipH = screenHeight - clipY;
        graphics.setClip(clipX, clipY, clipW, clipH);
        // clipRect intersects with the clip just set, so this can only trim it further to the
        // screen.
        graphics.clipRect(0, 0, screenWidth, screenHeight);
    }

    public final void drawAtCamera(int frameIndex, int x, int y, int flags)
    {
        // Turns world coordinates into screen ones using the camera copied in the last update.
        drawFrame(frameIndex, x - cameraX, y - cameraY, flags);
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
    }

    public final BitmapFont getFont(int idFont)
    {
        // A font is built on first use and kept; idFont must be 0 to 2.
        if (this.fonts[idFont] == null)
            this.fonts[idFont] = new BitmapFont(idFont);

        return this.fonts[idFont];
    }

    public final void fillScreenRect(int x, int y, int w, int h, int rgb)
    {
        // The clip comes from setClipRect, so the fill is confined to the current viewport and not
        // just the screen.
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    public final void clearScreen(int rgb)
    {
        this.fillScreenRect(0, 0, screenWidth, screenHeight, rgb);
    }

    public final void preloadImages()
    {
        System.gc();

        System.gc();

        System.gc();

        System.gc();

        // Loads each image id in turn. A later load can evict an earlier one when memory runs
        // short, so not every image has to stay cached.
        int imgCount = imageInfo.length;

        for (int i = 0; i < imgCount; i++)
        {
            loadImage(i);
        }
    }

    private Image loadImage(int idImage)
    {
        long memory = Runtime.getRuntime().freeMemory();
        int length = 2 * imageInfo[idImage][2] * imageInfo[idImage][3] + '\u2710';
        // when memory looks short, drop the least recently used image and retry while one is cached
        if (memory < length)
        {
            System.gc();
            memory = Runtime.getRuntime().freeMemory();
            if (memory < length && evictImage())
            {
                return loadImage(idImage);
            }
        }
        // Stamping with the current tick makes this image the newest candidate for evictImage.
        imageLastUsed[idImage] = tick;
        if (imageCache[idImage] == null)
            if (imageInfo[idImage][0] == 0)
            {
                imageCache[idImage] = ImageUtil.loadImage(2, idImage);
            } else
            {
                // A flagged entry loads the image it points to if needed and caches that same
                // object under its own id too.
                imageCache[idImage] = loadImage(imageInfo[idImage][1]);
            }

        return imageCache[idImage];
    }

    private boolean evictImage()
    {
        // Picks the cached image with the oldest stamp, and a tie goes to the lowest id because
        // the comparison is strict. It returns false when nothing is cached, which ends the retry
        // in loadImage.
        int lastUsed = 0x7fffffff;
        int toRemove = -1;
        for (int i = 0; i < imageCache.length; i++)
        {
            Image image = imageCache[i];
            if (image == null)
                continue;

            if (imageLastUsed[i] < lastUsed)
            {
                toRemove = i;
                lastUsed = imageLastUsed[i];
            }
        }

        if (toRemove != -1)
        {
            imageCache[toRemove] = null;
            imageLastUsed[toRemove] = 0;
            System.gc();
        }
        return toRemove != -1;
    }

    public static int getFrameWidth(int frameId)
    {
        // An id at or past the end of the table gives width 0.
        if (frameId < frames.length)
            return frames[frameId][3];

        return 0;
    }

    public final void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
}
