/*
 * Reads game tables, text and images from bundled resources into static fields of other classes.
 * loadGameData fills the GameCanvas frame tables and the AnimatedSprite animations, then three
 * ItemList tables. loadMenuData fills the text strings and the GameScene tables. Each read goes
 * through the one input field that openResource sets, and every byte raises the static bytesRead.
 * Images are stored with their PNG header and trailer removed, and createImage puts both back.
 * Failures are caught and ignored, so a field is left partly filled or null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageUtil
{
    /**
     * The stream currently being read. closeResource drops the reference without calling close.
     */
    private DataInputStream input;

    public static final byte[] PNG_HEADER;

    public static final byte[] PNG_TRAILER;

    /**
     * Counts every byte read by this class and by the map loader. It is reset only by the static
     * initializer.
     */
    public static int bytesRead;

    /**
     * Starts at 1. The map loader sets it to a header value and later to bytesRead.
     */
    public static int loadProgress;

    /**
     * Length-prefixed byte strings read by loadMenuData and returned by getText.
     */
    private byte[][] strings;

    private static final String[] imagePrefixes;

    /**
     * Set only by the constructor, so loadImage needs an instance to have been made first.
     */
    private static Class resourceClass;

    /**
     * The argument is not stored.
     */
    public ImageUtil(ByteUtil utility)
    {
        this.input = null;
        ImageUtil.resourceClass = this.getClass();
    }

    private void openResource(String resourcePath)
    {
        InputStream stream = this.getClass().getResourceAsStream(resourcePath);
        this.input = new DataInputStream(stream);
    }

    private void closeResource()
    {
        this.input = null;
        System.gc();
    }

    /**
     * Reads frames.bin in this order: an unused unsigned short, the 4-byte imageInfo rows, the
     * 5-byte frames rows, then the animations. Each animation has a coordinate type, a duration
     * byte, a frame count, and per frame a part count and parts. The next three files hold one
     * signed-short table each. Any exception skips the rest, including later files.
     */
    public final void loadGameData()
    {
        try
        {
            int frameIndex = 0;
            this.openResource("/frames.bin");
            this.readUnsignedShort();
            GameCanvas.imageInfo = new int[this.readUnsignedShort()][4];
            int tmpRow;
            for (frameIndex = 0; frameIndex < GameCanvas.imageInfo.length; ++frameIndex)
            {
                for (tmpRow = 0; tmpRow < GameCanvas.imageInfo[frameIndex].length; ++tmpRow)
                {
                    GameCanvas.imageInfo[frameIndex][tmpRow] = this.readUnsignedByte();
                }
            }
            GameCanvas.frames = new int[this.readUnsignedShort()][5];
            for (frameIndex = 0; frameIndex < GameCanvas.frames.length; ++frameIndex)
            {
                for (tmpRow = 0; tmpRow < GameCanvas.frames[frameIndex].length; ++tmpRow)
                {
                    GameCanvas.frames[frameIndex][tmpRow] = this.readUnsignedByte();
                }
            }
            AnimatedSprite.frameDurations = new int[this.readUnsignedShort()];
            AnimatedSprite.allFrames = new int[AnimatedSprite.frameDurations.length][][];
            for (frameIndex = 0; frameIndex < AnimatedSprite.frameDurations.length; ++frameIndex)
            {
                int coordType = this.readSignedByte();
                // Stored durations are multiplied by 10, so a byte of 5 gives 50.
                AnimatedSprite.frameDurations[frameIndex] = this.readUnsignedByte() * 10;
                int animFrameCount = this.readUnsignedByte();
                AnimatedSprite.allFrames[frameIndex] = new int[animFrameCount][];
                for (int partIdx = 0; partIdx < animFrameCount; ++partIdx)
                {
                    int partCount = this.readUnsignedByte();
                    // Each part takes three ints: a u16 id and two offsets. Part 2 therefore uses
                    // indices 6, 7 and 8.
                    AnimatedSprite.allFrames[frameIndex][partIdx] = new int[3 * partCount];
                    for (int tmpPartIndex = 0; tmpPartIndex < partCount; ++tmpPartIndex)
                    {
                        AnimatedSprite.allFrames[frameIndex][partIdx][0 + tmpPartIndex * 3] = this.readUnsignedShort();
                        // coordinate type 0 stores offsets as bytes, otherwise as signed shorts
                        if (coordType == 0)
                        {
                            AnimatedSprite.allFrames[frameIndex][partIdx][1 + tmpPartIndex * 3] = this.readSignedByte();
                            AnimatedSprite.allFrames[frameIndex][partIdx][2 + tmpPartIndex * 3] = this.readSignedByte();
                        }
                        else
                        {
                            AnimatedSprite.allFrames[frameIndex][partIdx][1 + tmpPartIndex * 3] = this.readSignedShort();
                            AnimatedSprite.allFrames[frameIndex][partIdx][2 + tmpPartIndex * 3] = this.readSignedShort();
                        }
                    }
                }
            }
            this.closeResource();
            this.openResource("/elements.bin");
            ItemList.spawnTable = this.readArray(false, true);
            this.closeResource();
            this.openResource("/dance.bin");
            ItemList.levelTable = this.readArray(false, true);
            this.closeResource();
            this.openResource("/cell.bin");
            ItemList.enemyTypes = this.readArray(false, true);
            this.closeResource();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Reads the text table, a u16 count of u16-length byte strings, then the menu tables. Each
     * block has its own try, so a failure in the text still lets the menu tables load.
     */
    public final void loadMenuData()
    {
        try
        {
            this.openResource("/ru-ui.mo");
            int textCount = this.readUnsignedShort();
            this.strings = new byte[textCount][];
            for (int i = 0; i < textCount; ++i)
            {
                int textLength = this.readUnsignedShort();
                this.strings[i] = new byte[textLength];
                for (int j = 0; j < textLength; ++j)
                {
                    this.strings[i][j] = this.readSignedByte();
                }
            }
        }
        catch (Exception exception)
        {
        }
        this.closeResource();
        try
        {
            this.openResource("/menu.bin");
            // readArray(true, true) reads unsigned shorts, and readArray(false) reads signed
            // bytes.
            GameScene.sceneOverlays = this.readArray(true, true);
            GameScene.sceneModes = this.readArray(false);
            GameScene.sceneResources = this.readArray(false);
            GameScene.sceneActions = this.readArray(false);
            GameScene.sceneLayouts = this.readArray(true, true);
            GameScene.sceneMenus = new int[this.readUnsignedShort()][2];
            for (int i = 0; i < GameScene.sceneMenus.length; ++i)
            {
                // Each value is three bytes, least significant first, so 0x01, 0x02 and 0x03 give
                // 0x030201.
                int b1 = this.readUnsignedByte();
                int b2 = this.readUnsignedByte() << 8;
                int b3 = this.readUnsignedByte() << 16;
                GameScene.sceneMenus[i][0] = b3 + b2 + b1;
                int b4 = this.readUnsignedByte();
                int b5 = this.readUnsignedByte() << 8;
                int b6 = this.readUnsignedByte() << 16;
                GameScene.sceneMenus[i][1] = b6 + b5 + b4;
            }
        }
        catch (Exception exception)
        {
        }
        this.closeResource();
    }

    private int[][] readArray(boolean isUnsigned)
    {
        return this.readArray(isUnsigned, false);
    }

    /**
     * Reads a u16 row count, then for each row a u16 length and its elements in the chosen width
     * and signedness. A zero-length row stays null. On an exception the array is returned as far
     * as it was filled, or null when the count could not be read.
     */
    private int[][] readArray(boolean isUnsigned, boolean isWord)
    {
        int[][] array = null;
        try
        {
            array = new int[this.readUnsignedShort()][];
            for (int i = 0; i < array.length; ++i)
            {
                int arrayLength;
                if ((arrayLength = this.readUnsignedShort()) > 0)
                {
                    array[i] = new int[arrayLength];
                }
                for (int j = 0; j < arrayLength; ++j)
                {
                    if (isWord)
                    {
                        if (isUnsigned)
                        {
                            array[i][j] = this.readUnsignedShort();
                        }
                        else
                        {
                            array[i][j] = this.readSignedShort();
                        }
                    }
                    else if (isUnsigned)
                    {
                        array[i][j] = this.readUnsignedByte();
                    }
                    else
                    {
                        array[i][j] = this.readSignedByte();
                    }
                }
            }
        }
        catch (Exception exception)
        {
        }
        return array;
    }

    private byte readSignedByte() throws IOException
    {
        ++ImageUtil.bytesRead;
        return this.input.readByte();
    }

    private int readUnsignedByte() throws IOException
    {
        return ByteUtil.toUnsigned(this.readSignedByte());
    }

    private int readUnsignedShort() throws IOException
    {
        return ByteUtil.toUnsignedShort(this.readSignedByte(), this.readSignedByte());
    }

    // values from 32768 up encode negatives as sign and magnitude
    private int readSignedShort() throws IOException
    {
        int shortValue;
        // For example, 32769 gives -1, 65535 gives -32767, and 32768 gives 0.
        if ((shortValue = ByteUtil.toUnsignedShort(this.readSignedByte(), this.readSignedByte())) >= 32768)
        {
            shortValue = -(shortValue - 32768);
        }
        return shortValue;
    }

    /**
     * Needs loadMenuData to have filled strings. An index out of range returns entry 0.
     */
    public final byte[] getText(int index)
    {
        if (index >= 0 && index < this.strings.length)
        {
            return this.strings[index];
        }
        return this.strings[0];
    }

    /**
     * Builds the path from a prefix, the id and ".cut", so prefix 1 with id 3 gives
     * "/tileset3.cut".
     */
    public static Image loadImage(int prefixIndex, int resourceId)
    {
        String resourceName = new StringBuffer().append(ImageUtil.imagePrefixes[prefixIndex]).append(resourceId).toString();
        InputStream stream = ImageUtil.resourceClass.getResourceAsStream(new StringBuffer().append(resourceName).append(".cut").toString());
        return createImage(stream);
    }

    public static Image createImage(byte[] imageBytes)
    {
        return createImage(imageBytes, 0, imageBytes.length);
    }

    // wraps stripped PNG data with the fixed header and IEND trailer
    private static Image createImage(byte[] imageBytes, int offset, int length)
    {
        // Returns null if anything fails. The buffer holds length bytes of data between the header
        // and the trailer.
        Image createdImage = null;
        try
        {
            byte[] pngData = new byte[length + ImageUtil.PNG_HEADER.length + ImageUtil.PNG_TRAILER.length];
            System.arraycopy(ImageUtil.PNG_HEADER, 0, pngData, 0, ImageUtil.PNG_HEADER.length);
            System.arraycopy(imageBytes, offset, pngData, ImageUtil.PNG_HEADER.length, length);
            System.arraycopy(ImageUtil.PNG_TRAILER, 0, pngData, ImageUtil.PNG_HEADER.length + length, ImageUtil.PNG_TRAILER.length);
            createdImage = Image.createImage(pngData, 0, pngData.length);
        }
        catch (Exception exception)
        {
        }
        return createdImage;
    }

    /**
     * Expects a two-byte length followed by that many data bytes. A missing resource yields a null
     * stream, so a read fails and null is returned. The stream is closed only when decoding
     * succeeds.
     */
    private static Image createImage(InputStream stream)
    {
        Image createdImage = null;
        try
        {
            DataInputStream dataStream = new DataInputStream(stream);
            int imageLength = ByteUtil.toUnsignedShort(dataStream.readByte(), dataStream.readByte());
            byte[] pngData = new byte[imageLength + ImageUtil.PNG_HEADER.length + ImageUtil.PNG_TRAILER.length];
            System.arraycopy(ImageUtil.PNG_HEADER, 0, pngData, 0, ImageUtil.PNG_HEADER.length);
            int indexEnd;
            for (indexEnd = 0; indexEnd < imageLength; ++indexEnd)
            {
                pngData[ImageUtil.PNG_HEADER.length + indexEnd] = dataStream.readByte();
            }
            System.arraycopy(ImageUtil.PNG_TRAILER, 0, pngData, ImageUtil.PNG_HEADER.length + indexEnd, ImageUtil.PNG_TRAILER.length);
            createdImage = Image.createImage(pngData, 0, pngData.length);
            dataStream.close();
        }
        catch (Exception exception)
        {
        }
        return createdImage;
    }

    /**
     * createImage places the two byte tables around every image. loadProgress starts at 1.
     */
    static
    {
        PNG_HEADER = new byte[]
        {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82
        };
        PNG_TRAILER = new byte[]
        {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
            96, -126
        };
        ImageUtil.bytesRead = 0;
        ImageUtil.loadProgress = 1;
        imagePrefixes = new String[]
        {
            "/logo", "/tileset", "/sprite", "/splash"
        };
    }
}
