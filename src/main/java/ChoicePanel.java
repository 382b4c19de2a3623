/**
 * Lays text out into a box one page at a time and draws it. layoutText walks text from textPos and
 * stores each character as a glyph with a random 0 or 1 pixel drop. It wraps at byte 19 or when a
 * word would pass boxWidth, and turns three-byte '/' tags into links that later text flows around.
 * It stops when no further font line fits and records where the next page starts. font and text
 * must be set before reset, which sizes the version-text tag and lays out the first page;
 * pushPosition and popPosition page forward and back through a stack of start offsets, and render
 * draws the current page.
 */
public final class ChoicePanel {

    private static final byte CMD_C = 1; // sprite link
    private static final byte CMD_A = 2; // version text link
    /**
     * Rows for tag code 115, indexed by the tag's third byte: type, param read unsigned, then
     * fixed x, y, width and height.
     */
    private byte[][] tagTable = new byte[][] {{1, 64, 0, 0, 37, 32}, {1, -74, 0, 0, 37, 32}, {1, -73, 0, 0, 37, 32}, {1, -72, 0, 0, 37, 32}, {1, -71, 0, 0, 37, 32}, {1, -70, 0, 0, 37, 32}, {1, -69, 0, 0, 37, 32}, {1, -68, 0, 0, 37, 32}, {1, -67, 0, 0, 37, 32}, {1, -66, 0, 0, 37, 32}, {1, -65, 0, 0, 37, 32}, {1, -64, 0, 0, 37, 32}};
    /**
     * Row for every other tag code: type, param, width, height; reset fills width and height from
     * the version text, and the position comes from the text flow.
     */
    private byte[][] defaultTag = new byte[][] {{2, -64, 37, 32}};
    public byte text[];
    private int textPos;
    /**
     * Stack of earlier page starts; slot 0 is never written because lastSavedPos is raised before
     * storing.
     */
    private int savedPos[] = new int[20];
    private int lastSavedPos;
    private int boxWidth;
    private int boxHeight;
    private int marginX;
    private int marginY;
    /**
     * Offset just past the last byte laid out, which is where the next page starts.
     */
    private int maxSavedPos;
    private int lineSpacing;
    private byte icon_type[] = new byte[350];
    private int icon_x[] = new int[350];
    private int icon_y[] = new int[350];
    private int icon_no;
    private int link_x[] = new int[3];
    private int link_y[] = new int[3];
    private int link_width[] = new int[3];
    private int link_height[] = new int[3];
    private int link_type[] = new int[3];
    private int link_arg[] = new int[3];
    private int link_no;
    private byte[] versionText = GameMIDlet.appVersion.getBytes();
    public BitmapFont font;

    public final void setBoxSize(int maxWidth, int maxHeight) {
        boxWidth = maxWidth;
        boxHeight = maxHeight;
    }

    public final void setOrigin(int x, int y) {
        marginX = x;
        marginY = y;
    }

    public final void render(GameCanvas g) {
        int i;
        for (i = 0; i < link_no; i++) {
            switch (link_type[i]) {
                case CMD_C:
                    // Link positions are box-relative and get the origin here, while glyph
                    // positions already include it from addIcon.
                    g.drawFrame(link_arg[i], link_x[i] + marginX, (link_y[i] + marginY) - 2, 0);
                    g.drawFrame(265, (link_x[i] + marginX) - 7, ((link_y[i] + marginY) - 4) - 2, 0);
                    break;

                case CMD_A:
                    g.drawText(font.fontId, versionText, link_x[i] + marginX, link_y[i] + marginY);
                    break;
            }
        }

        for (i = 0; i < icon_no; i++)
            g.drawGlyph(font.fontId, icon_type[i], icon_x[i], icon_y[i]);

    }

    private void layoutText() {
        icon_no = 0;
        // Links persist across pages unless one of them is the version-text link, in which case
        // every link is dropped.
        for (int i = 0; i < link_no; i++)
            if (link_type[i] == CMD_A) {
                link_no = 0;
                break;
            }

        int i = 0;
        int curx = 0;
        int cury = 0;
        int lineHeight = font.lineHeight;
        // The page ends when another font line would no longer fit below cury.
        do {
            if (text[i + textPos] == '/') {
                // a tag is '/', a code byte and a table index
                boolean spriteMode = false;
                i++;
                byte code = text[i + textPos];
                i++;
                int value = ByteUtil.toUnsigned(text[i + textPos]);
                i++;
                switch (code) {
                    case 115:
                        spriteMode = true;
                        break;
                }
                byte type;
                int param;
                int posX = 0;
                int posY = 0;
                byte width;
                byte height;
                // Code 115 tags keep their fixed table position; other tags are placed where the
                // text has reached.
                if (spriteMode) {
                    type = tagTable[value][0];
                    param = ByteUtil.toUnsigned(tagTable[value][1]);
                    posX = tagTable[value][2];
                    posY = tagTable[value][3];
                    width = tagTable[value][4];
                    height = tagTable[value][5];
                } else {
                    type = defaultTag[value][0];
                    param = defaultTag[value][1];
                    width = defaultTag[value][2];
                    height = defaultTag[value][3];
                }
                switch (code) {
                    case 115:
                        spriteMode = true;
                        break;
                }
                boolean full = false;
                if (!spriteMode) {
                    // Pushes the tag right past any links, wrapping to a new line when it does not
                    // fit.
                    do {
                        curx = avoidLinks(curx, cury, width, height);
                        if (curx + width <= boxWidth && cury + height <= boxHeight)
                            break;
                        curx = 0;
                        cury += lineHeight + lineSpacing;
                        if (cury + height > boxHeight) {
                            // no room left on this page: the tag starts the next one
                            i -= 3;
                            full = true;
                            break;
                        }
                    } while (true);
                }
                if (full)
                    break;
                if (!spriteMode) {
                    posX = curx;
                    posY = cury;
                    curx += width;
                }
                addLink(type, param, posX, posY, width, height);
                // Code 97 tags make the current line at least as tall as the tag.
                if (code == 97)
                    lineHeight = Math.max(height, lineHeight);
            } else {
                // wi counts the bytes in the current run of word or separator bytes, and ww is its
                // width in pixels; a zero width ends the page.
                int wi = measureWord(text, i + textPos);
                int ww = font.measureRange(text, i + textPos, wi);
                if (ww == 0)
                    break;
                curx = avoidLinks(curx, cury, ww, lineHeight);
                // Byte 19 ends the line and restores the font's line height.
                if (text[i + textPos] == 19) {
                    curx = 0;
                    cury += lineHeight + lineSpacing;
                    lineHeight = font.lineHeight;
                    i++;
                } else if (curx + ww < boxWidth) {
                    // A run of spaces stops at byte 19, which the next pass takes as a line break.
                    for (int j = 0; j < wi && i + textPos < text.length && text[i + textPos] != 19; j++) {
                        addIcon(text[i + textPos], curx + marginX, cury + marginY);
                        curx = curx + font.getCharWidth(text[i + textPos]) + 1;
                        i++;
                    }

                } else {
                    // A space run that does not fit is skipped rather than carried to the next
                    // line, while a word is retried there.
                    if (text[i + textPos] == 32)
                        i += wi;
                    curx = 0;
                    cury += lineHeight + lineSpacing;
                    lineHeight = font.lineHeight;
                }
            }
            if (i + textPos >= text.length)
                break;
        } while (cury + font.lineHeight < boxHeight);

        maxSavedPos = textPos + i;
    }

    /**
     * Each layout draws a new random offset, so glyphs shift by a pixel when a page is laid out
     * again.
     */
    private void addIcon(byte type, int x, int y) {
        icon_type[icon_no] = type;
        icon_x[icon_no] = x;
        int i = ByteUtil.randomBelow(2);
        icon_y[icon_no] = y + i;
        icon_no++;
    }

    /**
     * A link with the same type and argument as a stored one is ignored, so a repeated tag keeps
     * its first position.
     */
    private void addLink(int type, int arg, int x, int y, int w, int h) {
        for (int i = 0; i < link_no; i++)
            if (link_type[i] == type && link_arg[i] == arg)
                return;

        link_x[link_no] = x;
        link_y[link_no] = y;
        link_width[link_no] = w;
        link_height[link_no] = h;
        link_type[link_no] = type;
        link_arg[link_no] = arg;
        link_no++;
    }

    /**
     * Checks each link once, in order, moving x to the right edge of any link it overlaps; e.g. a
     * 5-wide span at x 20 against a link at x 10 with width 37 moves to 47.
     */
    private int avoidLinks(int x, int y, int width, int height) {
        for (int i = 0; i < link_no; i++) {
            boolean noOverlap = x >= link_x[i] + link_width[i] || link_x[i] >= x + width || y >= link_y[i] + link_height[i] || link_y[i] >= y + height;
            if (!noOverlap)
                x = link_x[i] + link_width[i];
        }

        return x;
    }

    /**
     * Returns the length of the run starting at i, made either of non-separator bytes or of space
     * and 19 bytes; for "ab cd" it gives 2 at offset 0 and 1 at offset 2.
     */
    private static int measureWord(byte text[], int i) {
        boolean isSpace = text[i] == 32 || text[i] == 19;
        for (int j = i; j < text.length; j++)
            if (isSpace) {
                if (text[j] != 32 && text[j] != 19)
                    return j - i;
            } else
            if (text[j] == 32 || text[j] == 19)
                return j - i;

        return text.length - i;
    }

    public final void reset() {
        lastSavedPos = 0;
        textPos = 0;
        link_no = 0;
        lineSpacing = 1;
        defaultTag[0][2] = (byte)font.measure(versionText);
        defaultTag[0][3] = (byte)font.lineHeight;
        layoutText();
    }

    /**
     * Returns to the start of the previous page and lays it out again.
     */
    public final void popPosition() {
        if (hasSavedPosition()) {
            textPos = savedPos[lastSavedPos];
            lastSavedPos--;
            layoutText();
        }
    }

    /**
     * Saves this page's start and moves to where layout stopped.
     */
    public final void pushPosition() {
        if (hasMoreText()) {
            lastSavedPos++;
            savedPos[lastSavedPos] = textPos;
            textPos = maxSavedPos;
            layoutText();
        }
    }

    public final boolean hasMoreText() {
        return maxSavedPos < text.length;
    }

    public final boolean hasSavedPosition() {
        return lastSavedPos > 0;
    }
}
