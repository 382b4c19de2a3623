/*
 * Generates the binary resource files the game loads, building each in an in-memory buffer that
 * begin starts and end writes to a named file in the output directory. main runs the writers in a
 * fixed order: animation frames, two fonts, the text table, menu tables, battle tables, four maps,
 * flat-colour images and six MIDI files. The helpers u8, u16, s16 and bytes append to whatever
 * buffer out holds, so each writer calls begin before writing and end when done. Maps gather cells
 * and actor records separately, and endMap appends them after the header.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the data files that the game reads from its class resources, in the formats that
 * ImageUtil, BitmapFont and the ActorManager loader define. Art is a blank placeholder (every
 * image one flat colour) and music a MIDI file with an empty track.
 *
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public final class MakeData {

    /**
     * Tile size in pixels, used as both tile width and height in each map header and to turn an
     * actor's column and floor row into pixel coordinates.
     */
    private static final int TILE = 16;

    /**
     * Output directory, set once in main before any end call.
     */
    private static File dir;
    /**
     * The buffer every write helper appends to; begin replaces it and actor swaps it briefly, so
     * only one file is built at a time.
     */
    private static ByteArrayOutputStream out;

    // image table: width, height, colour
    private static final int[][] images = {
        {176, 208, 0x909090}, // 0 screen parts
        {16, 40, 0x3060ff},   // 1 player
        {24, 32, 0xd03030},   // 2 enemy
        {24, 32, 0xe08020},   // 3 enemy of kind 9
        {28, 44, 0x800000},   // 4 boss
        {24, 40, 0x9040c0},   // 5 portal and gate
        {16, 32, 0x806040},   // 6 door
        {16, 24, 0x40a040},   // 7 rest point
        {20, 20, 0xffe040},   // 8 note
        {10, 10, 0x40e0e0},   // 9 message icon
        {6, 6, 0xffffff},     // 10 arrow
    };
    /**
     * Frame records {image, source x, source y, width, height}, filled in order by frame; 300 is a
     * hard cap and one more frame would throw ArrayIndexOutOfBoundsException.
     */
    private static int[][] frames = new int[300][];
    private static int frameCount;
    /**
     * Animation slots 0 to 113, each a list of frames whose parts are id, x, y triples; durations
     * holds each slot's duration at the same index. The highest id set below is 113, the last
     * slot.
     */
    private static int[][][] anims = new int[114][][];
    private static int[] durations = new int[114];

    /**
     * Menu tables refer to texts by position: scene 1 lists 3, 4, 6, 7, 8 and 9, which are New
     * game, Continue, Options, Help, About and Exit here, so inserting an entry shifts every later
     * reference.
     */
    private static final String[] texts = {
        "?",
        "", // 1 help, made below
        "", // 2 about, made below
        "New game", "Continue", "Loading...", "Options", "Help", "About", "Exit",
        "Vibration off", "Yes", "No", "Back", "Resume", "Save", "Main menu", "Enable sound?",
        "Pause", "Select", "The end", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-",
        "Press any key", "-", "-", "-", "Sound on", "Sound off", "Vibration on",
    };

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeFrames();
        writeFonts();
        writeTexts();
        writeMenus();
        writeBattleTables();
        writeMaps();
        // Each image row becomes sprite<i>.cut, so its index in images is the same image id that
        // frame records and the frames.bin image table use.
        for (int i = 0; i < images.length; i++) {
            writeCut("sprite" + i, images[i][0], images[i][1], images[i][2]);
        }
        writeCut("logo0", 120, 60, 0xff8000);
        writeCut("splash0", 176, 208, 0x204080);
        writeCut("tileset0", 32, 16, 0x707070);
        // Music is written only for these ids, giving 0.mid, 2.mid and 3.mid to 6.mid; the maps'
        // music bytes 4, 5 and 6 match names written here.
        int[] tracks = {0, 2, 3, 4, 5, 6};
        for (int i = 0; i < tracks.length; i++) {
            begin();
            // A minimal standard MIDI file: a header of length 6 for format 0, one track and 96
            // ticks per quarter note, then a four-byte track holding only the end-of-track meta
            // event at delta time 0.
            bytes("MThd", 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, "MTrk", 0, 0, 0, 4, 0, 0xff, 0x2f, 0);
            end(tracks[i] + ".mid");
        }
    }

    // ---------------------------------------------------------------- frames and animations

    private static int frame(int image, int w, int h) {
        // Each call makes a new frame even for an identical image and size, so a frame id is never
        // shared; source x and y are always 0, cutting from the image's top left corner.
        frames[frameCount] = new int[] {image, 0, 0, w, h};
        return frameCount++;
    }

    /** One animation frame: triples of frame id, x and y. */
    private static int[] parts(int... p) {
        return p;
    }

    /** An image part standing on its point: centred, bottom at y 0. */
    private static int[] stand(int image, int w, int h) {
        // For a 16 by 40 part the offsets are -8 and -40, putting the anchor point at the middle
        // of the part's bottom edge.
        return parts(frame(image, w, h), -w / 2, -h);
    }

    private static int[] centred(int image, int w, int h) {
        // A 20 by 20 note gets -10 and -10; integer division rounds toward zero for odd sizes.
        return parts(frame(image, w, h), -w / 2, -h / 2);
    }

    private static void anim(int id, int duration, int[]... f) {
        anims[id] = f;
        durations[id] = duration;
    }

    private static void writeFrames() throws IOException {
        // Every slot first gets one empty frame with duration 10, so any id not set below still
        // writes a valid record of one frame with zero parts.
        for (int i = 0; i < anims.length; i++) {
            anim(i, 10, parts());
        }
        // Scene frames of animation 0, drawn at the bottom centre of the screen.
        anim(0, 20, parts(), parts(frame(0, 176, 24), -88, -208), parts(frame(0, 176, 20), -88, -208),
            parts(frame(0, 176, 14), -88, -14), parts(), parts(frame(0, 150, 130), -75, -190),
            parts(frame(10, 6, 6), -84, -10, frame(10, 6, 6), 78, -10), parts(frame(10, 6, 6), -84, -10),
            parts(frame(10, 6, 6), 78, -10));
        anim(1, 20, parts(frame(0, 176, 2), -88, -2));
        anim(2, 20, parts(frame(0, 40, 6), -20, -40), parts());
        anim(3, 100, parts(frame(0, 30, 8), -15, -40), parts(frame(0, 20, 8), -10, -40), parts(frame(0, 10, 8), -5, -40));
        anim(4, 20, centred(9, 10, 10));
        anim(5, 50, parts(frame(0, 60, 8), -30, -40));
        anim(6, 100, parts(frame(0, 100, 10), -50, -40));
        anim(7, 20, centred(4, 16, 16), centred(2, 16, 16), centred(3, 16, 16));
        // player
        anim(13, 20, stand(1, 16, 36));
        anim(14, 20, stand(1, 16, 40));
        anim(15, 20, stand(1, 16, 40));
        anim(19, 50, stand(1, 16, 40));
        anim(20, 10, stand(1, 16, 38), stand(1, 16, 40));
        anim(21, 10, stand(1, 16, 38), stand(1, 16, 40));
        anim(47, 10, stand(1, 16, 40), stand(1, 12, 40), stand(1, 16, 40), stand(1, 12, 40));
        anim(48, 10, stand(1, 16, 40), stand(1, 16, 38));
        anim(62, 25, stand(1, 16, 40), stand(1, 16, 34), stand(1, 16, 40), stand(1, 16, 34));
        // enemies of kinds 7 and 8, and of kind 9
        for (int k = 0; k < 2; k++) {
            // k 0 draws with image 2 and k 1 with image 3; a lists the ten animation ids of each
            // set in the same order, so position i has the same role in both.
            int img = 2 + k;
            int[] a = k == 0 ? new int[] {17, 70, 29, 35, 8, 18, 22, 23, 24, 25}
                : new int[] {102, 104, 103, 107, 106, 113, 109, 110, 111, 112};
            anim(a[0], 15, stand(img, 16, 32), stand(img, 16, 30));
            anim(a[1], 50, stand(img, 16, 32));
            anim(a[2], 50, stand(img, 16, 28), stand(img, 16, 32));
            anim(a[3], 40, stand(img, 24, 24), stand(img, 24, 32));
            anim(a[4], 30, stand(img, 24, 12), stand(img, 24, 16));
            anim(a[5], 40, stand(img, 24, 32), stand(img, 24, 20), stand(img, 24, 12));
            for (int i = 6; i < 10; i++) {
                // Widths grow 8, 12, 16 and 20 as i runs from 6 to 9.
                anim(a[i], 20, stand(img, 8 + 4 * (i - 6), 32), stand(img, 16, 32));
            }
        }
        // two bosses, animations 80 to 84 and 85 to 89
        for (int i = 80; i < 90; i++) {
            // i % 5 is the position within a boss's five animations: i 83 gives a first frame 22
            // wide and a second 28 tall, and 88 the same sizes for the second boss.
            anim(i, 30, stand(4, 28 - (i % 5) * 2, 44), stand(4, 28, 40 - (i % 5) * 4));
        }
        // portal, gate, return portal, walker effect, door, rest point, flying effect
        anim(26, 30, stand(5, 24, 40), stand(5, 20, 40));
        anim(10, 30, stand(5, 24, 40));
        anim(11, 30, stand(5, 24, 6));
        anim(27, 30, stand(5, 20, 36), stand(5, 24, 36));
        anim(68, 20, stand(9, 10, 10), stand(9, 6, 6));
        anim(60, 50, stand(6, 16, 32));
        anim(61, 50, stand(7, 16, 24));
        anim(36, 10, centred(9, 8, 8), centred(9, 4, 4));
        // messages over an actor's head; 69 is the empty one
        int[] messages = {30, 31, 32, 33, 34, 37, 38, 39, 40, 105};
        for (int i = 0; i < messages.length; i++) {
            // Icon widths run from 2 to 10 and the tenth entry wraps back to 2, since i % 9 is 0
            // again at i 9; each message alternates with an empty frame.
            anim(messages[i], 20, stand(9, 2 + i % 9, 10), parts());
        }
        anim(69, 10, parts());
        anim(71, 20, parts(frame(10, 6, 6), -3, -6), parts(frame(10, 6, 6), -3, -6));
        // battle notes: appear, ripe, fade, hit, wrong key, drain
        anim(90, 30, centred(8, 8, 8), centred(8, 14, 14), centred(8, 20, 20));
        anim(91, 40, centred(8, 20, 20), centred(8, 18, 18));
        anim(92, 30, centred(8, 12, 12), centred(8, 6, 6));
        anim(93, 10, centred(9, 10, 10), centred(0, 20, 4));
        anim(94, 30, centred(2, 16, 16), centred(2, 12, 12));
        anim(95, 20, centred(9, 4, 4));

        begin();
        // A leading zero word, then the image table: two zero bytes and then width and height, one
        // byte each, so no image side may exceed 255.
        u16(0);
        u16(images.length);
        for (int i = 0; i < images.length; i++) {
            bytes(0, 0, images[i][0], images[i][1]);
        }
        // Each frame takes five single bytes, so image ids, offsets or sizes above 255 would keep
        // only their low byte.
        u16(frameCount);
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 5; j++) {
                u8(frames[i][j]);
            }
        }
        u16(anims.length);
        for (int i = 0; i < anims.length; i++) {
            // coordinate type 1: offsets as signed shorts
            bytes(1, durations[i], anims[i].length);
            for (int f = 0; f < anims[i].length; f++) {
                // Duration and frame count are single bytes; each frame gives its part count as
                // length / 3, then each part as an unsigned frame id and two signed offsets.
                u8(anims[i][f].length / 3);
                for (int p = 0; p < anims[i][f].length; p += 3) {
                    u16(anims[i][f][p]);
                    s16(anims[i][f][p + 1]);
                    s16(anims[i][f][p + 2]);
                }
            }
        }
        end("frames.bin");
    }

    // ---------------------------------------------------------------- fonts and texts

    private static int glyphWidth(int c) {
        // Narrow punctuation is 1 pixel wide, - and / are 3, lower-case letters 4 and everything
        // else 5; measure and the glyph records both use this, which keeps the menu layout in step
        // with the font.
        return ".,:;'!|".indexOf(c) >= 0 ? 1 : c == '-' || c == '/' ? 3 : c >= 'a' && c <= 'z' ? 4 : 5;
    }

    private static int glyphHeight(int c) {
        // Dots, commas and dashes are 1 pixel tall, lower-case letters 6 and the rest 8.
        return ".,-".indexOf(c) >= 0 ? 1 : c >= 'a' && c <= 'z' ? 6 : 8;
    }

    /** Width of a text in font 0 as BitmapFont.measure gives it: width plus one spacing byte. */
    private static int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // A space adds 3 with no spacing, any other character its width plus 1: "Yes" gives 6
            // + 5 + 5 = 16 and "No" 6 + 5 = 11.
            w += s.charAt(i) == ' ' ? 3 : glyphWidth(s.charAt(i)) + 1;
        }
        return w;
    }

    private static void writeFonts() throws IOException {
        for (int f = 0; f < 2; f++) {
            begin();
            // Both fonts share one 8 by 8 flat atlas and differ only in colour; every glyph cuts
            // its box from the atlas's top left corner.
            byte[] atlas = strippedPng(8, 8, f == 0 ? 0xffffff : 0xe0e0c0);
            u16(atlas.length);
            out.write(atlas);
            // 94 glyphs, codes 33 to 126; the next byte is 16 for font 0 and 11 for font 1.
            u8(126 - 33 + 1);
            u8(f == 0 ? 16 : 11);
            for (int c = 33; c <= 126; c++) {
                int h = glyphHeight(c);
                // Code, atlas x and y, width, height, a spacing of 1, and 8 - h, which is 2 for a
                // 6-tall lower-case glyph and 7 for a dot, so height plus that byte is 8 for every
                // glyph.
                bytes(c, 0, 0, glyphWidth(c), h, 1, 8 - h);
            }
            // A closing byte of 3, the same width measure gives a space.
            u8(3);
            end("font" + f + ".fnt");
        }
    }

    private static void writeTexts() throws IOException {
        StringBuffer help = new StringBuffer();
        String[] lines = {
            "Keys: 4 and 6 run, 2 jumps,", "1 and 3 jump to a side, 5 acts,", "# opens the pause menu.", "",
            "Walk to a door, a portal or a", "rest point and press 5.", "",
            "Enemies patrol between their", "turning points. When one sees", "you it chases you, and if it",
            "catches you, you wake up at", "the start.", "",
            "Stand on a dance tile and", "press 5 to spin: an enemy that", "reaches you then dances.", "",
            "In a dance, press the key of", "each note while it shows.", "A hit hurts the enemy, a wrong",
            "key hurts you.", "", "Win against the guardians", "behind the gates to grow.",
        };
        for (int i = 0; i < lines.length; i++) {
            // Char 19 ends every line, blank ones included, so an empty line yields two 19s in a
            // row.
            help.append(lines[i]).append((char)19);
        }
        texts[1] = help.toString();
        // The about text opens with a version line holding a zero character; each of the 16 lines
        // after it is preceded by char 19 rather than followed by it.
        StringBuffer about = new StringBuffer("Version /a" + (char)0 + " " + (char)19);
        for (int i = 0; i < 16; i++) {
            about.append((char)19).append("Placeholder art and music, line ").append(i + 1).append('.');
        }
        texts[2] = about.toString();
        begin();
        u16(texts.length);
        for (int i = 0; i < texts.length; i++) {
            // A word length and then one byte per character, so only each char's low 8 bits are
            // kept; every character here is ASCII or a control code below 32.
            u16(texts[i].length());
            for (int j = 0; j < texts[i].length(); j++) {
                u8(texts[i].charAt(j));
            }
        }
        end("ru-ui.mo");
    }

    // ---------------------------------------------------------------- menus

    private static void array(int[][] rows, boolean words) throws IOException {
        // Rows may differ in length, each prefixed by its own count. With words false a value is
        // one byte, so -13 is written as 243 and -2 as 254.
        u16(rows.length);
        for (int i = 0; i < rows.length; i++) {
            u16(rows[i].length);
            for (int j = 0; j < rows[i].length; j++) {
                if (words) {
                    s16(rows[i][j]);
                } else {
                    u8(rows[i][j] & 0xff);
                }
            }
        }
    }

    private static void writeMenus() throws IOException {
        int[] none = {};
        int[] back = {-2, -2};
        // scene:          0     1     2     3     4     5     6     7     8     9    10    11    12    13
        int[][] overlays = {none, none, {7, 0, 4}, {18, 0, 20}, none, {17, 0, 90}, none, none, none,
            {6, 0, 20}, none, none, {8, 0, 4}, {20, 0, 90}};
        int[][] modes = {{0}, {1}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}};
        int[][] resources = {none, {3, 4, 6, 7, 8, 9}, none, {14, 15, 6, 7, 16}, none, {11, 12}, none,
            none, none, {35, 37, 13}, none, none, none, {16}};
        // Actions are written as bytes, so negative entries come out as 256 plus the value; in
        // scenes 1, 3, 5 and 9 there is one action for each text id in resources.
        int[][] actions = {{-13, -13}, {-4, -8, 9, 2, 12, -3}, back, {-5, -7, 9, 2, -17}, {1, 1},
            {-11, -10}, back, back, back, {-15, -16, -2}, back, {-13, -13}, back, {-17, -17}};
        // Layouts are words: scene 5 gets {4, 192, 141}, since 168 less the measured widths of Yes
        // (16) and No (11) is 141.
        int[] panel = {8, 24, 160, 150};
        int[] list = {0, 50, 0};
        int[][] layouts = {none, list, panel, list, none, {4, 192, 168 - measure("Yes") - measure("No")},
            none, none, none, {0, 60, 0}, none, none, panel, {4, 192, 0}};
        // Two values per scene, the first a colour, each written as three bytes lowest first:
        // 0x102040 is stored 0x40, 0x20, 0x10, and the small second value as itself and two zeros.
        int[][] menus = {{0x000000, 0}, {0x102040, 1}, {0x103010, 2}, {0x202020, 1}, {0x000000, 4},
            {0x000000, 3}, {0, 0}, {0, 0}, {0, 0}, {0x102040, 1}, {0, 0}, {0x000000, 5}, {0x301010, 2},
            {0x000040, 3}};
        begin();
        // The five row tables go out in this fixed order, then the per-scene values, all into
        // menu.bin.
        array(overlays, true);
        array(modes, false);
        array(resources, false);
        array(actions, false);
        array(layouts, true);
        u16(menus.length);
        for (int i = 0; i < menus.length; i++) {
            for (int j = 0; j < 2; j++) {
                bytes(menus[i][j] & 0xff, (menus[i][j] >> 8) & 0xff, (menus[i][j] >> 16) & 0xff);
            }
        }
        end("menu.bin");
    }

    // ---------------------------------------------------------------- battle tables

    private static void writeBattleTables() throws IOException {
        // spawnTable: Hopper kind, then the seven setup bytes: animations of modes 1, 2, 4 and 3,
        // companion row, damage to the opponent, damage to the player.
        int[][] spawn = {
            {5, 94, 94, 94, 94, -1, 0, -2},  // 0 a wrong key
            {3, 90, 91, 93, 92, -1, -3, 0},  // 1 a note
            {5, 95, 95, 95, 95, -1, 0, -1},  // 2 each later wave
            {3, 90, 91, 93, 92, -1, -2, 0},  // 3 a guardian's note
        };
        // levelTable: wave time, wave speed, first pending spawn, kind count, lane flags, kinds,
        // then a spawnTable row for each of eight lanes
        int[][] levels = {
            {3000, 1000, 2, 4, 8, 1, 3, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1},
            {2500, 800, 2, 5, 8, 0, 1, 2, 3, 5, 1, 1, 1, 1, 1, 1, 1, 1},
            {2500, 1000, 2, 6, 8, 0, 1, 2, 3, 5, 7, 3, 3, 3, 3, 3, 3, 3, 3},
            {2000, 800, 2, 6, 8, 1, 3, 4, 5, 6, 7, 3, 3, 3, 3, 3, 3, 3, 3},
        };
        // enemyTypes: the key (pad index) of each note kind, unused, and where it shows, laid out
        // as the phone's keypad
        int[][] kinds = new int[9][];
        for (int i = 0; i < 9; i++) {
            // Keys sit on a 3 by 3 grid 48 pixels apart across and 40 down: kind 4 shows at 88,
            // 110 and kind 8 at 136, 150.
            kinds[i] = new int[] {i, 0, 40 + 48 * (i % 3), 70 + 40 * (i / 3)};
        }
        begin();
        // Each table is its own file, written with words so that entries such as -1 and -3 keep
        // their sign; a level row is 5 words, then as many kinds as its count, then 8 lane rows,
        // e.g. 17 words for level 0 with its 4 kinds.
        array(spawn, true);
        end("elements.bin");
        begin();
        array(levels, true);
        end("dance.bin");
        begin();
        array(kinds, true);
        end("cell.bin");
    }

    // ---------------------------------------------------------------- maps

    private static byte[] cells;
    /**
     * Width of the current map in cells; cells holds the map row by row, so cell (x, y) is at y *
     * cols + x.
     */
    private static int cols;
    /**
     * Actor records of the current map, kept apart from out so they can be appended after the
     * layers; actorCount feeds the header.
     */
    private static ByteArrayOutputStream actors;
    private static int actorCount;

    private static void fill(int x0, int y0, int x1, int y1, int type) {
        // Both corners are included, so fill(10, 19, 12, 19, 1) sets three cells. Coordinates must
        // lie inside the map set by beginMap; an x past the width lands in the next row.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                cells[y * cols + x] = (byte)type;
            }
        }
    }

    /** An actor record standing on floor row `floor` at column `col`. */
    private static void actor(int kind, int col, int floor, int id, int w, int h, int flags, int anim, int... data)
            throws IOException {
        // out is swapped for actors and restored afterwards, so the record goes to the map's actor
        // list whatever file is being built.
        ByteArrayOutputStream o = out;
        out = actors;
        u8(kind);
        // x is the middle of the column and y the last pixel row above the floor row: column 8 on
        // floor 20 gives 136 and 319.
        u16(col * TILE + TILE / 2);
        u16(floor * TILE - 1);
        // Box offsets are single bytes: a 16 by 24 box gives -8 and -24, written 248 and 232. The
        // data count is one byte and each data value keeps its low byte, so -1 becomes 255.
        bytes(0, id, w, h, -w / 2 & 0xff, -h & 0xff, 0, 0, flags, anim, data.length);
        for (int i = 0; i < data.length; i++) {
            u8(data[i] & 0xff);
        }
        out = o;
        actorCount++;
    }

    /**
     * Resets all map state; it must come before fill or actor for each map, otherwise they would
     * write into the previous map's cells and actors.
     */
    private static void beginMap(int w, int h) {
        cols = w;
        cells = new byte[w * h];
        actors = new ByteArrayOutputStream();
        actorCount = 0;
    }

    private static void endMap(int id, int startX, int startY, int music, int colour, boolean tiles)
            throws IOException {
        // The row count is recovered from the cell array, relying on beginMap having sized it as
        // width times height.
        int rows = cells.length / cols;
        begin();
        // written 0: the loader waits for loadProgress to reach bytesRead
        u16(0);
        u16(cols);
        u16(rows);
        // Layer count is 2 with tiles, else 1; the actor count is raised to at least 10, so map 1
        // with no actors still declares 10.
        bytes(TILE, TILE, tiles ? 2 : 1, Math.max(actorCount, 10), startX, startY, 0, music);
        // The backdrop colour goes out red first, the reverse of the byte order the menu colours
        // use.
        bytes((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff);
        if (tiles) {
            bytes(0, 0);
            u16(cols);
            u16(rows);
            u8(0);
            for (int i = 0; i < cells.length; i++) {
                // Only cell types 4 and 1 become 1 in this extra layer; every other type is 0.
                u8(cells[i] == 4 || cells[i] == 1 ? 1 : 0);
            }
        }
        // The cell layer always follows with every type byte as filled, then the actor count as
        // one byte, so at most 255 actors, and the records in the order actor was called.
        bytes(1, 0);
        u16(cols);
        u16(rows);
        u8(0);
        out.write(cells);
        u8(actorCount);
        out.write(actors.toByteArray());
        end("map" + id + ".bin");
    }

    private static void writeMaps() throws IOException {
        // Actor flag bits: SHOWN is 3 and TOUCHED is 7.
        final int ACTIVE = 1, VISIBLE = 2, PENDING = 4;
        final int SHOWN = ACTIVE | VISIBLE, TOUCHED = ACTIVE | VISIBLE | PENDING;

        // map 0, the start: rest point, door with the key of map 2, portal to map 2
        beginMap(40, 24);
        fill(0, 20, 39, 23, 4);
        fill(0, 0, 0, 19, 4);
        fill(39, 0, 39, 19, 4);
        fill(10, 19, 12, 19, 1);
        fill(34, 17, 34, 19, 4);
        actor(10, 8, 20, 1, 16, 24, TOUCHED, 61);
        actor(6, 20, 20, 2, 16, 32, TOUCHED, 60, 2);
        actor(1, 26, 20, 3, 24, 40, SHOWN, 26, 2, 3, 12, 1, -1);
        endMap(0, 4, 20, 4, 0x304050, true);

        // map 1, the battle stage
        beginMap(11, 13);
        // An 11 by 13 map of zero cells with one layer, no actors and music 255.
        endMap(1, 0, 12, 255, 0, false);

        // map 2: the way back, two gates, three enemies, a dance tile, ramps and slopes
        beginMap(64, 16);
        fill(0, 13, 63, 15, 4);
        fill(0, 0, 0, 12, 4);
        fill(63, 0, 63, 12, 4);
        actor(11, 2, 13, 1, 24, 40, SHOWN, 27, 0, 0, 0, 1);
        // The gates' data lists the boss animations 80 to 84 and 85 to 89 made in writeFrames, one
        // set per gate.
        actor(2, 6, 13, 2, 24, 40, SHOWN, 10, 12, 3, 10, 0, -1, 2, 10, 80, 81, 82, 83, 84, 0);
        actor(2, 9, 13, 3, 24, 40, SHOWN, 10, 12, 3, 10, 0, -1, 3, 10, 85, 86, 87, 88, 89, 0);
        fill(14, 12, 14, 12, 8);
        fill(18, 12, 18, 12, 9);
        fill(26, 12, 26, 12, 7);
        // Enemy animation ids come from the two sets in writeFrames: 70 and 17 from the image 2
        // set, 104 from the image 3 set.
        actor(8, 22, 13, 10, 16, 32, TOUCHED, 70, 30, 0, 9, 0);
        fill(30, 12, 30, 12, 8);
        fill(36, 12, 36, 12, 7);
        actor(7, 33, 13, 11, 16, 32, TOUCHED, 17, 30, 0, 9, 0);
        fill(40, 12, 40, 12, 8);
        fill(43, 12, 43, 12, 11);
        fill(44, 12, 44, 12, 5);
        fill(45, 12, 46, 12, 4);
        fill(47, 12, 47, 12, 6);
        fill(48, 12, 48, 12, 10);
        fill(51, 12, 51, 12, 14);
        fill(52, 12, 52, 12, 2);
        fill(53, 12, 54, 12, 4);
        fill(55, 12, 55, 12, 3);
        fill(56, 12, 56, 12, 15);
        fill(61, 12, 61, 12, 7);
        actor(9, 42, 13, 12, 16, 32, TOUCHED, 104, 30, 1, 12, 1);
        endMap(2, 3, 13, 5, 0x203020, true);

        // map 12, the guardian's hall, entered through a gate: the way back, the guardian, the end
        beginMap(24, 13);
        fill(0, 11, 23, 12, 4);
        fill(0, 0, 0, 10, 4);
        fill(23, 0, 23, 10, 4);
        actor(11, 2, 11, 1, 24, 40, SHOWN, 27, 0, 0, 0, 1);
        actor(12, 12, 11, 2, 28, 44, TOUCHED, 83, 0, 0, 10, 2);
        actor(1, 20, 11, 3, 24, 40, SHOWN, 26, 100, 0, 0, 1);
        endMap(12, 3, 11, 6, 0x301020, true);
    }

    // ---------------------------------------------------------------- output

    private static void begin() {
        out = new ByteArrayOutputStream();
    }

    private static void end(String name) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(out.toByteArray());
        f.close();
    }

    private static void u8(int v) {
        // ByteArrayOutputStream keeps only the low 8 bits, so u8(256) writes 0 and u8(-1) writes
        // 255.
        out.write(v);
    }

    private static void u16(int v) {
        // Big-endian: 3000 is written 0x0B, 0xB8; values outside 0 to 65535 keep only their low 16
        // bits.
        out.write(v >> 8);
        out.write(v);
    }

    /** ImageUtil's signed short: values from 32768 up are sign and magnitude. */
    private static void s16(int v) {
        // A negative value sets the top bit over its magnitude, so -88 becomes 32856, 0x8058; zero
        // and positive values up to 32767 are unchanged.
        u16(v < 0 ? 32768 - v : v);
    }

    /** Bytes, and strings written as their characters. */
    private static void bytes(Object... v) {
        for (int i = 0; i < v.length; i++) {
            if (v[i] instanceof String) {
                String s = (String)v[i];
                for (int j = 0; j < s.length(); j++) {
                    u8(s.charAt(j));
                }
            } else {
                u8(((Integer)v[i]).intValue());
            }
        }
    }

    /** A flat-colour PNG without its first 16 bytes and its last 12, as ImageUtil reads it. */
    private static byte[] strippedPng(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] b = png.toByteArray();
        // A PNG starts with an 8-byte signature and the 8-byte length and type of its IHDR chunk,
        // and ends with the 12-byte IEND chunk; cutting both leaves the IHDR data first.
        byte[] s = new byte[b.length - 28];
        System.arraycopy(b, 16, s, 0, s.length);
        return s;
    }

    private static void writeCut(String name, int w, int h, int rgb) throws IOException {
        begin();
        byte[] s = strippedPng(w, h, rgb);
        // The length prefix is one word, so a stripped PNG must stay under 65536 bytes.
        u16(s.length);
        out.write(s);
        end(name + ".cut");
    }
}
