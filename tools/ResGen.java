// ResGen: writes the resources the game reads from its jar:
//   src/main/resources/res/game.res  9 placeholder sprites, 2 font maps, 3 silent MIDI sounds
//   src/main/resources/res/en.res    strings from src/main/strings/en.txt
//   src/main/resources/res/ru.res    strings from src/main/strings/ru.txt
// Run from the project root with JDK 17:   java tools/ResGen.java
// Uses only the JDK. Glyphs come from the DejaVu fonts in /usr/share/fonts/truetype/dejavu/.
// All numbers are written big-endian by DataOutputStream, in the order ResManager reads them.

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class ResGen {

    static final String OUT = "src/main/resources/res/";
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    static final int GLYPH_COLUMNS = 16;
    // The two character ranges every font map holds: ASCII and Cyrillic (Ё..ё).
    static final int[][] RANGES = {{32, 126}, {0x401, 0x451}};

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Paths.get(OUT));
        // ResManager reads game.res strictly in this order: sprites, two font maps, three sounds.
        // Any reordering breaks every later read.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(OUT + "game.res")))) {
            writeSprites(out);
            // ResManager: the first map read becomes getMap(1) (large header font),
            // the second becomes getMap(0) (menu and text font).
            writeFontMap(out, "DejaVuSansCondensed.ttf", 11f);
            writeFontMap(out, "DejaVuSans.ttf", 10f);
            // Three sounds: SOUND_START, SOUND_PLAY, SOUND_END. Type 0 = MIDI, loop count 1.
            for (int i = 0; i < 3; i++) {
                byte[] midi = silentMidi();
                out.writeByte(0);
                out.writeByte(1);
                out.writeInt(midi.length);
                out.write(midi);
            }
        }
        Map<String, String> en = readStrings("src/main/strings/en.txt");
        Map<String, String> ru = readStrings("src/main/strings/ru.txt");
        // Both languages must define the same keys, so that a key missing in one language shows up
        // now and not in the game.
        if (!en.keySet().equals(ru.keySet())) {
            throw new IllegalStateException("en.txt and ru.txt have different keys");
        }
        writeStrings(en, OUT + "en.res");
        writeStrings(ru, OUT + "ru.res");
        System.out.println("Wrote " + OUT + "game.res, en.res, ru.res (" + en.size() + " strings each)");
    }

    // ---- sprites: byte columns, byte rows, int length, PNG bytes ----

    static final int CLEAR = 0x00000000;

    static void writeSprites(DataOutputStream out) throws IOException {
        // 0 pieces: 8 values x 2 states (positive, negative), 15x15 frames
        writeSprite(out, flat(8, 2, 15, 15, 0xFF808080, 0xFF505050), 8, 2);
        // 1 not used by the code
        writeSprite(out, flat(1, 1, 16, 16, CLEAR), 1, 1);
        // 2 menu background
        writeSprite(out, flat(1, 1, 132, 176, 0xFF000030), 1, 1);
        // 3 list frames: item, selected item, title/message box, top, middle, bottom border, disabled item
        writeSprite(out, flat(1, 7, 120, 20, CLEAR, 0xFF3366CC, 0xFF404040, CLEAR, CLEAR, CLEAR, 0xFF202020), 1, 7);
        // 4 frame 0 message indicator, frame 1 menu cursor (one colour per column)
        BufferedImage ind = flat(1, 1, 16, 8, 0xFFFF6600);
        // This image is 16x8 split into two 8x8 frames. x 0..7 stays orange for frame 0, and x
        // 8..15 becomes yellow for frame 1.
        fill(ind, 8, 0, 8, 8, 0xFFFFCC00);
        writeSprite(out, ind, 2, 1);
        // 5 board cursor: transparent with a 1-pixel outline so its position shows
        BufferedImage cur = flat(1, 1, 16, 16, CLEAR);
        Graphics2D g = cur.createGraphics();
        g.setColor(new Color(0xFFFFCC00, true));
        // drawRect covers width + 1 pixels, so (0, 0, 15, 15) outlines the full 16x16 frame.
        g.drawRect(0, 0, 15, 15);
        g.dispose();
        writeSprite(out, cur, 1, 1);
        // 6 turn icons: state 0 player's turn, state 1 opponent's turn
        writeSprite(out, flat(1, 2, 8, 10, 0xFF33CC33, 0xFFCC3333), 1, 2);
        // 7 board header, 8 soft-button bar
        writeSprite(out, flat(1, 1, 132, 21, 0xFF303030), 1, 1);
        writeSprite(out, flat(1, 1, 132, 24, 0xFF303030), 1, 1);
    }

    // An image of columns x rows frames, each row filled with its own flat colour.
    static BufferedImage flat(int columns, int rows, int frameW, int frameH, int... rowColours) {
        // rowColours needs at least rows entries or this throws. Extra entries are ignored.
        BufferedImage img = new BufferedImage(columns * frameW, rows * frameH, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < rows; r++) {
            fill(img, 0, r * frameH, columns * frameW, frameH, rowColours[r]);
        }
        return img;
    }

    static void fill(BufferedImage img, int x0, int y0, int w, int h, int argb) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                img.setRGB(x, y, argb);
            }
        }
    }

    static void writeSprite(DataOutputStream out, BufferedImage img, int columns, int rows) throws IOException {
        byte[] png = png(img);
        // Only the low 8 bits of columns and rows are written.
        out.writeByte(columns);
        out.writeByte(rows);
        out.writeInt(png.length);
        out.write(png);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // ---- font maps: byte font count, then per font: short first, short last, short rows,
    //      short columns, one signed byte advance per char, int length, PNG glyph grid ----

    static void writeFontMap(DataOutputStream out, String file, float size) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
        Graphics2D probe = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), font);
        FontMetrics fm = probe.getFontMetrics();

        // One cell height and baseline for both fonts of the map: the tallest ink of any glyph.
        int top = 0, bottom = 0;
        for (int[] range : RANGES) {
            for (int c = range[0]; c <= range[1]; c++) {
                int[] ink = ink(font, (char) c);
                top = Math.min(top, ink[2]);
                bottom = Math.max(bottom, ink[3]);
            }
        }
        // top and bottom start at 0, so the cell always holds the baseline row. For example, top
        // -11 and bottom 3 give cellH 15 and baseline 11.
        int cellH = bottom - top + 1;
        int baseline = -top;

        out.writeByte(RANGES.length);
        for (int[] range : RANGES) {
            int first = range[0], last = range[1], count = last - first + 1;
            // Advance from the font metrics. BitmapFont clips each glyph to [x, x + advance), so a
            // glyph whose ink starts left of its origin (J) is shifted right, and the advance is
            // widened to hold all ink (J, f): at most a pixel or two.
            int[] shift = new int[count], width = new int[count];
            int cellW = 0;
            for (int i = 0; i < count; i++) {
                int c = first + i;
                if (!font.canDisplay(c)) throw new IllegalStateException(file + " lacks U+" + Integer.toHexString(c));
                int[] ink = ink(font, (char) c);
                // Ink starting at -1 gives shift 1. Ink at 0 or right of it gives 0.
                shift[i] = Math.max(0, -ink[0]);
                // For example, charWidth 6 with ink reaching x 6 gives width max(6, 7) = 7.
                width[i] = Math.max(fm.charWidth(c) + shift[i], ink[1] + shift[i] + 1);
                cellW = Math.max(cellW, width[i]);
            }
            // ASCII 32..126 is 95 chars, which makes 6 rows. Cyrillic 0x401..0x451 is 81 chars,
            // also 6 rows.
            int rows = (count + GLYPH_COLUMNS - 1) / GLYPH_COLUMNS;
            BufferedImage grid = new BufferedImage(GLYPH_COLUMNS * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(grid, font);
            g.setColor(Color.WHITE);
            for (int i = 0; i < count; i++) {
                int x = (i % GLYPH_COLUMNS) * cellW, y = (i / GLYPH_COLUMNS) * cellH;
                // The clip keeps overhanging ink from landing in a neighbouring cell.
                g.setClip(x, y, cellW, cellH);
                g.drawString(String.valueOf((char) (first + i)), x + shift[i], y + baseline);
            }
            g.dispose();

            out.writeShort(first);
            out.writeShort(last);
            out.writeShort(rows);
            out.writeShort(GLYPH_COLUMNS);
            for (int i = 0; i < count; i++) {
                out.writeByte(width[i]); // advance width, fits a signed byte
            }
            byte[] png = png(grid);
            out.writeInt(png.length);
            out.write(png);
            System.out.printf("%s %.0fpx U+%04X..U+%04X: %d x %d cells of %dx%d%n",
                    file, size, first, last, GLYPH_COLUMNS, rows, cellW, cellH);
        }
    }

    // White text, no antialiasing, integer advances.
    static Graphics2D graphics(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // With fractional metrics off, charWidth matches the integer positions the game draws at.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        return g;
    }

    // Ink bounds of a glyph relative to its origin: {left, right, top, bottom} (all 0 for a space).
    static int[] ink(Font font, char c) {
        // The origin sits at (16, 32). Ink beyond 16 px left, 47 right, 32 above or 31 below is
        // cut off, and the bounds come out too small.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 16, 32);
        g.dispose();
        // Starting at 0 keeps the origin inside the bounds, so a glyph with no ink gives all
        // zeros.
        int left = 0, right = 0, top = 0, bottom = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                if ((img.getRGB(x, y) >>> 24) != 0) {
                    left = Math.min(left, x - 16);
                    right = Math.max(right, x - 16);
                    top = Math.min(top, y - 32);
                    bottom = Math.max(bottom, y - 32);
                }
            }
        }
        return new int[] {left, right, top, bottom};
    }

    // ---- sound: a Standard MIDI File, format 0, one track holding only a tempo and the
    //      end-of-track event (half a second of silence) ----

    static byte[] silentMidi() {
        // The track length 11 is the 7 tempo-event bytes plus 4 end-of-track bytes. Adding an
        // event means changing it. 96 ticks at 500000 us per beat is 0.5 s.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,           // format 0, 1 track, 96 ticks per beat
            'M', 'T', 'r', 'k', 0, 0, 0, 11,                             // track of 11 bytes
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,            // tempo 500000 us per beat
            96, (byte) 0xFF, 0x2F, 0                                     // one beat later: end of track
        };
    }

    // ---- strings: key=value per line (UTF-8), "\n" in a value is a newline;
    //      written as DataOutputStream.writeUTF key, then value, to end of file ----

    static Map<String, String> readStrings(String file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            // Blank lines are skipped. Any other line needs a non-empty key before its first '=',
            // and later '=' belong to the value.
            if (line.isBlank()) continue;
            int eq = line.indexOf('=');
            if (eq <= 0) throw new IllegalStateException(file + ": not key=value: " + line);
            // Only a literal backslash followed by n is unescaped. Any other backslash stays as
            // written.
            String key = line.substring(0, eq), value = line.substring(eq + 1).replace("\\n", "\n");
            for (char c : value.toCharArray()) {
                // '*' and '#' are highlight markup in FontRenderer; other characters have no glyph.
                boolean ok = c == '\n' || (c >= 32 && c <= 126 && c != '*' && c != '#') || (c >= 0x401 && c <= 0x451);
                if (!ok) throw new IllegalStateException(file + ": " + key + " has character U+" + Integer.toHexString(c));
            }
            // A repeated key fails instead of silently overwriting the first.
            if (map.put(key, value) != null) throw new IllegalStateException(file + ": duplicate key " + key);
        }
        return map;
    }

    static void writeStrings(Map<String, String> map, String file) throws IOException {
        // No count is written. The reader takes key/value pairs until end of file, in the order of
        // the text file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // writeUTF throws UTFDataFormatException past 65535 encoded bytes. Cyrillic takes
                // 2 bytes per char.
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
        }
    }
}
