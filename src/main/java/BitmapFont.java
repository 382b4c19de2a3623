/*
 * Loads a bitmap font from the resource /font<index>.fnt and measures text drawn with it. The
 * constructor reads, in order, a two-byte image length, the image bytes decoded into atlas, the
 * glyph count, the line height, then seven bytes per glyph (code, atlas x, atlas y, width, offset,
 * spacing after, spacing before), and last the width of a space, which gets an extra slot after
 * the final glyph. Measuring maps each byte through charIndex to a glyph slot and sums that slot's
 * widths.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int glyphCount,
            fontId,
            lineHeight;
    private int[] glyphWidths; // variable width of each character
    private int[] glyphOffsets;
    public int[] charIndex, charCodes;
    public int maxWidth;
    public int minWidth;
    public int[] glyphX, glyphY; // x, y of each char in image
    public int[] spacingAfter, spacingBefore;

    public Image atlas;

    public int letterSpacing;

    /**
     * Any exception while reading is caught here, leaving the font with whatever fields were set
     * before it.
     */
    public BitmapFont(int index) {
        try {
            fontId = index;
                // Starts at Integer.MAX_VALUE so the first glyph sets it; with zero glyphs it
                // stays there, and the space width read last never counts toward minWidth or
                // maxWidth.
                minWidth = Integer.MAX_VALUE;

                DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("/font"+index+".fnt"));
                
                int size = ByteUtil.toUnsignedShort(stream.readByte(),stream.readByte());                
                byte[] imageData = new byte[size];
                for(int i=0;i<size;i++)
                    imageData[i]=stream.readByte();
                
                atlas = ImageUtil.createImage(imageData);

                glyphCount = ByteUtil.toUnsigned(stream.readByte());

                // Indexed by unsigned byte value; codes not listed in the file keep the default 0
                // and so resolve to the first glyph slot.
                charIndex = new int[256];

                glyphWidths = new int[glyphCount+1];
                glyphOffsets = new int[glyphCount+2];
                charCodes = new int[glyphCount+1];
                glyphX = new int[glyphCount+1];
                glyphY = new int[glyphCount+1];

                spacingAfter = new int[glyphCount+1];
                spacingBefore = new int[glyphCount+1];

                lineHeight = ByteUtil.toUnsigned(stream.readByte());


                for(int i=0;i<glyphCount;i++) {
                    // a) character ID
                    charCodes[i] = ByteUtil.toUnsigned(stream.readByte()); // make unsigned
                    charIndex[charCodes[i]] = i;
                    glyphX[i] = ByteUtil.toUnsigned(stream.readByte());
                    glyphY[i] = ByteUtil.toUnsigned(stream.readByte());
                    glyphWidths[i] = ByteUtil.toUnsigned(stream.readByte());
                    glyphOffsets[i] = ByteUtil.toUnsigned(stream.readByte()); // character offset

                    // Both spacings are read as signed bytes, so they may be negative.
                    spacingAfter[i] = stream.readByte();
                    spacingBefore[i] = stream.readByte();

                    if(maxWidth < glyphWidths[i]) maxWidth = glyphWidths[i];
                    if(minWidth > glyphWidths[i]) minWidth = glyphWidths[i];
                }
                
                // The space always takes slot glyphCount, overriding any earlier mapping of a
                // listed space; its spacing values stay 0.
                charCodes[glyphCount] = ' ';
                charIndex[charCodes[glyphCount]] = glyphCount;

                glyphWidths[glyphCount] = ByteUtil.toUnsigned(stream.readByte());
                stream.close();
                

        } catch(Exception e) {
        }


    }

    public final int getCharWidth(byte character) {
        return getGlyphWidth(charIndex[ByteUtil.toUnsigned(character)]);
    }

    public final int getGlyphWidth(int index) {

        return glyphWidths[index];
    }

    /**
     * For each byte it adds glyph width, spacingAfter and letterSpacing; two glyphs of width 5
     * with spacingAfter 1 and letterSpacing 1 give 14. spacingBefore is not counted, and start
     * plus length must stay within the buffer.
     */
    public final int measureRange(byte[] buffer, int start, int length) {
        int sum = 0;
        if(buffer==null) return 0;

        for(int i=0;i<length;i++) {
            int index = charIndex[ByteUtil.toUnsigned(buffer[start+i])];

            sum += getGlyphWidth(index) +spacingAfter[index] + letterSpacing;
        }

        return sum;
    }
    
    public final int measure(byte[] buffer) {

        if(buffer!=null) return measureRange(buffer, 0, buffer.length);
        else return 0;
    }

    public final int getGlyphOffset(int index) {
        return glyphOffsets[index];
    }
    
}
