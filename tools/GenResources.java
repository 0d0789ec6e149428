/*
 * Generates every placeholder resource the game loads and writes it into the folder named by the
 * first argument. main renders the images first, because writeImages returns each font glyph's
 * width and anim needs those widths to cut font and digit tiles at the same x offsets used to draw
 * the strip. All binary output goes through bytes and shorts, so numbers are big-endian 16-bit
 * values from DataOutputStream. anim.bin and config.bin both place counts and running offset
 * tables ahead of their data, so a reader can find each record. strings appends the image file
 * names after the text table, and those positions match the image ids the sheets use.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into the folder given as the only argument:
 * config.bin, anim.bin, the five string tables, the sheet images, the two banners and the music.
 * Everything is our own: blank art, a plain font drawn with the JDK's font, flat block colours,
 * neutral English labels, a silent tune and made-up level numbers.
 * Run with: java -Djava.awt.headless=true tools/GenResources.java src/main/resources
 */
public class GenResources {
    /**
     * Number of skins. It is written into config section 0 and sets how many 40-byte and 8-byte
     * skin sections close config.bin.
     */
    static final int SKINS = 11;
    /**
     * Written as a short twice in config section 0 and once in each 40-byte skin section.
     */
    static final int MUSIC = 0x6D30; // "/m0"
    /**
     * These names are appended after the 156 text strings, so they sit at indices 156 to 161 of
     * string.bin: b.png is 156 and c.png is 161. Those are the same numbers the sheets in anim.bin
     * use as image ids.
     */
    static final String[] IMAGES = {"b.png", "f.png", "g.png", "k.png", "d.png", "c.png"};
    /**
     * Glyphs 0-69 cover characters 33-102, glyph 70 is U+00A1, and glyphs 71-135 cover U+00BF to
     * U+00FF.
     */
    static final int FONT_GLYPHS = 136;

    /**
     * With no argument this throws ArrayIndexOutOfBoundsException. The result of mkdirs is not
     * checked, so a folder that cannot be made only shows up as an IOException when the first file
     * is written.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // This must run before anim, because the returned widths fix the x offset of every glyph
        // in f.png.
        int[] glyphWidths = writeImages(dir);
        write(dir, "config.bin", config());
        write(dir, "anim.bin", anim(glyphWidths));
        byte[] strings = strings();
        // All five language tables receive the same bytes, so every language shows the English
        // labels.
        for (String name : new String[] {"string.bin", "string_DE.bin", "string_FR.bin", "string_IT.bin", "string_SP.bin"}) {
            write(dir, name, strings);
        }
        // A format 0 MIDI file with one silent bar.
        write(dir, "m0", new byte[] {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0});
    }

    /**
     * Creates or truncates the file, and closes it even when the write throws.
     */
    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /**
     * Lets bytes take lambdas that call DataOutputStream methods, which throw the checked
     * IOException that the java.util.function types cannot declare.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs body against an in-memory stream and returns everything it wrote, with each short
     * stored high byte first.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        body.write(out);
        out.flush();
        return buffer.toByteArray();
    }

    /**
     * writeShort keeps only the low 16 bits, so -1 is stored as FF FF and -88 as FF A8; values
     * above 65535 wrap the same way.
     */
    static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // ---------------------------------------------------------------- images

    /** Character of font glyph g, as GameScreen.drawLine maps characters to glyphs. */
    static char glyphChar(int g) {
        // For example, glyph 0 is '!' (33), and glyph 80 takes the last branch: 191 + 80 - 71 =
        // 200.
        if (g < 70) {
            return (char) (33 + g);
        }
        return g == 70 ? '\u00a1' : (char) (191 + g - 71);
    }

    /**
     * Writes six images plus two extra 1x1 transparent files, zy and zz, which hold PNG data
     * despite having no extension.
     */
    static int[] writeImages(File dir) throws IOException {
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "b.png"));
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "zy"));
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "zz"));
        // A plain menu background and a cursor box.
        BufferedImage background = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D bg = background.createGraphics();
        bg.setColor(new Color(24, 28, 48));
        bg.fillRect(0, 0, 176, 220);
        ImageIO.write(background, "png", new File(dir, "d.png"));
        BufferedImage cursor = new BufferedImage(11, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D box = cursor.createGraphics();
        box.setColor(Color.RED);
        // drawRect covers x 0..10 and y 0..11, so the outline runs along all four edges of the
        // 11x12 image.
        box.drawRect(0, 0, 10, 11);
        ImageIO.write(cursor, "png", new File(dir, "c.png"));
        // The font: one row of glyphs, 8 pixels high, in white (f.png) and yellow (g.png).
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1x1 image only supplies a Graphics2D to measure with; the metrics must come from the
        // same font used to draw, so that tile widths line up with the glyphs.
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[FONT_GLYPHS];
        int total = 0;
        for (int g = 0; g < FONT_GLYPHS; g++) {
            // A character the font cannot measure would have width 0. The minimum of 1 keeps every
            // tile non-empty and gives every glyph its own x offset.
            widths[g] = Math.max(1, metrics.charWidth(glyphChar(g)));
            total += widths[g];
        }
        String[] fontNames = {"f.png", "g.png"};
        Color[] fontColors = {Color.WHITE, Color.YELLOW};
        for (int i = 0; i < 2; i++) {
            // The width is the sum of all glyph widths, so glyph g starts at the sum of the widths
            // before it, the same running x that anim recomputes.
            BufferedImage strip = new BufferedImage(total, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = strip.createGraphics();
            // With antialiasing off, each pixel is either the full colour or left transparent.
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2.setFont(font);
            g2.setColor(fontColors[i]);
            int x = 0;
            for (int g = 0; g < FONT_GLYPHS; g++) {
                // The clip stops a glyph that overhangs its width from painting into its
                // neighbour's tile. Because the baseline is at y 8, descenders fall below the
                // strip and are cut off.
                g2.setClip(x, 0, widths[g], 8);
                g2.drawString(String.valueOf(glyphChar(g)), x, 8);
                x += widths[g];
            }
            ImageIO.write(strip, "png", new File(dir, fontNames[i]));
        }
        // Blocks: tile c (1..255) covers a 2x2 cell group of 10-pixel cells; its base-4 digits give
        // the corners top-left, top-right, bottom-right and bottom-left, 0 empty and 1..3 a colour.
        Color[] colors = {null, new Color(230, 90, 40), new Color(60, 140, 230), new Color(240, 220, 70)};
        // A 16 by 16 grid of 20-pixel tiles. Tile c sits at column c % 16 and row c / 16, the same
        // place sheet 47 cuts it from. Tile 0 is never painted.
        BufferedImage blocks = new BufferedImage(16 * 20, 16 * 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = blocks.createGraphics();
        int[][] corners = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        for (int c = 1; c < 256; c++) {
            for (int k = 0; k < 4; k++) {
                // k = 0 reads bits 7-6 and k = 3 reads bits 1-0. For c = 27 (binary 00 01 10 11),
                // the top-left corner stays empty, top-right gets colour 1, bottom-right colour 2
                // and bottom-left colour 3, all in the tile at x 220, y 20.
                int kind = (c >> (6 - 2 * k)) & 3;
                if (kind != 0) {
                    int x = c % 16 * 20 + corners[k][0];
                    int y = c / 16 * 20 + corners[k][1];
                    g2.setColor(colors[kind]);
                    g2.fillRect(x, y, 10, 10);
                    g2.setColor(colors[kind].darker());
                    g2.drawRect(x, y, 9, 9);
                }
            }
        }
        ImageIO.write(blocks, "png", new File(dir, "k.png"));
        return widths;
    }

    // ---------------------------------------------------------------- anim.bin

    /** One sheet: image ids, tiles {x,y,w,h,slot}, frames (one tile each) and cells (duration, frame pairs). */
    static void sheet(DataOutputStream out, int[] imageIds, int[][] tiles, int[] frameTiles, int[][] cells) throws IOException {
        // Wraps each tile index as a single-entry frame with transform 0 and offset 0,0, then
        // writes the sheet with the general form.
        int[][] frames = new int[frameTiles.length][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new int[] {frameTiles[f], 0, 0, 0};
        }
        sheet(out, imageIds, tiles, frames, cells);
    }

    /** One sheet whose frames are lists of {tile, transform, dx, dy} entries. */
    static void sheet(DataOutputStream out, int[] imageIds, int[][] tiles, int[][] frames, int[][] cells) throws IOException {
        // Order: image count and ids, then tile count and five shorts per tile, then frames and
        // cells, each as a count, count + 1 running offsets and the flattened shorts. Offsets
        // count shorts, not entries, so two single-entry frames give offsets 0, 4, 8.
        shorts(out, imageIds.length);
        shorts(out, imageIds);
        shorts(out, tiles.length);
        for (int[] t : tiles) {
            shorts(out, t);
        }
        shorts(out, frames.length);
        int length = 0;
        for (int[] frame : frames) {
            out.writeShort(length);
            length += frame.length;
        }
        // The closing offset equals the total number of frame shorts, so frame f always spans
        // offsets f to f + 1, including the last frame.
        out.writeShort(length);
        for (int[] frame : frames) {
            shorts(out, frame);
        }
        shorts(out, cells.length);
        int offset = 0;
        for (int[] cell : cells) {
            out.writeShort(offset);
            offset += cell.length;
        }
        // Cells use the same scheme; a cell of {1, 3, 1, 3} advances the offset by 4.
        out.writeShort(offset);
        for (int[] cell : cells) {
            shorts(out, cell);
        }
    }

    /** A blank sheet of n frames and cells, cell c showing frame c at once. */
    static void blank(DataOutputStream out, int images, int n) throws IOException {
        // Every image id is 156 (b.png), and the one tile is its single transparent pixel. new
        // int[n] points all n frames at that tile, so the sheet draws nothing visible.
        int[] ids = new int[images];
        java.util.Arrays.fill(ids, 156);
        int[][] cells = new int[n][];
        for (int c = 0; c < n; c++) {
            cells[c] = new int[] {1, c};
        }
        sheet(out, ids, new int[][] {{0, 0, 1, 1, 0}}, new int[n], cells);
    }

    /** A blank sheet of n cells whose frames from each of the given starts show the digits 0-9 in the font. */
    static void digits(DataOutputStream out, int[] glyphWidths, int n, int... starts) throws IOException {
        // Tile 0 is the blank pixel of slot 0 (b.png), and tiles 1-10 are the digits 0-9 cut from
        // slot 1 (f.png). Since '0' - 33 is 15, the loop walks glyphs 0-24 and sums their widths
        // to reach each digit's x.
        int[][] tiles = new int[11][];
        tiles[0] = new int[] {0, 0, 1, 1, 0};
        int x = 0;
        for (int g = 0; g < '0' - 33 + 10; g++) {
            if (g >= '0' - 33) {
                tiles[g - ('0' - 33) + 1] = new int[] {x, 0, glyphWidths[g], 8, 1};
            }
            x += glyphWidths[g];
        }
        int[] frames = new int[n];
        // Each start needs room for ten frames, so start + 9 must be below n. With n = 41 and
        // starts 7, 17 and 27, the digits fill frames 7-36 and every other frame stays on tile 0.
        for (int start : starts) {
            for (int d = 0; d < 10; d++) {
                frames[start + d] = d + 1;
            }
        }
        int[][] cells = new int[n][];
        for (int c = 0; c < n; c++) {
            cells[c] = new int[] {1, c};
        }
        sheet(out, new int[] {156, 157}, tiles, frames, cells);
    }

    /**
     * Sheets are identified only by their position among the 61, so each sheet number must keep
     * the branch that builds it.
     */
    static byte[] anim(int[] glyphWidths) throws IOException {
        return bytes(out -> {
            shorts(out, 61);
            for (int s = 0; s < 61; s++) {
                if (s == 47) {
                    // Tiles 0..255 are the block atlas, 256 and up blank overlays.
                    int[][] tiles = new int[257][];
                    // Tile c is cut from the same place writeImages painted block c.
                    for (int c = 0; c < 256; c++) {
                        tiles[c] = new int[] {c % 16 * 20, c / 16 * 20, 20, 20, 0};
                    }
                    // Tile 256 is the top-left pixel of k.png, inside the unpainted tile 0, so
                    // frames 256-305 draw one transparent pixel.
                    tiles[256] = new int[] {0, 0, 1, 1, 0};
                    int[] frames = new int[306];
                    int[][] cells = new int[306][];
                    for (int f = 0; f < 306; f++) {
                        frames[f] = f < 256 ? f : 256;
                        cells[f] = new int[] {1, f};
                    }
                    sheet(out, new int[] {159}, tiles, frames, cells);
                } else if (s == 55) {
                    // Slot 0 here is image 157 (f.png). Tiles follow the same running x as the
                    // strip, so glyph g's tile is exactly its drawn column.
                    int[][] tiles = new int[FONT_GLYPHS][];
                    int[][] frames = new int[FONT_GLYPHS][];
                    int[][] cells = new int[FONT_GLYPHS][];
                    int x = 0;
                    for (int g = 0; g < FONT_GLYPHS; g++) {
                        tiles[g] = new int[] {x, 0, glyphWidths[g], 8, 0};
                        x += glyphWidths[g];
                        frames[g] = new int[] {g, 0, 0, 0};
                        cells[g] = new int[] {1, g};
                    }
                    // Cell 101, drawn at (88,109), is also the name-entry grid: 9 letters a row,
                    // A-Z, a gap, 0-9, '_' and '.', boxed at (38 + col*11, 106 + row*12).
                    String grid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789_.";
                    // Four shorts per entry: 39 grid characters plus the backspace entry gives 160
                    // shorts.
                    int[] entries = new int[grid.length() * 4 + 4];
                    for (int i = 0; i < grid.length(); i++) {
                        // The gap uses glyph tile 101. Every other entry uses its character minus
                        // 33 as the glyph index.
                        int g = grid.charAt(i) == ' ' ? 101 : grid.charAt(i) - 33;
                        entries[i * 4] = g;
                        // Offsets are relative to the cell's draw point, plus 2 to inset the glyph
                        // inside its box. For 'K' (i = 10, column 1, row 1): dx = 38 + 11 + 2 - 88
                        // = -37 and dy = 106 + 12 + 2 - 109 = 11.
                        entries[i * 4 + 2] = 38 + i % 9 * 11 + 2 - 88;
                        entries[i * 4 + 3] = 106 + i / 9 * 12 + 2 - 109;
                    }
                    // Cell 44 is backspace.
                    entries[grid.length() * 4] = '<' - 33;
                    entries[grid.length() * 4 + 2] = 38 + 8 * 11 + 2 - 88;
                    entries[grid.length() * 4 + 3] = 106 + 4 * 12 + 2 - 109;
                    // This replaces the single-glyph frame 101, so cell 101 draws the whole grid
                    // rather than glyph 101 alone.
                    frames[101] = entries;
                    sheet(out, new int[] {157, 158}, tiles, frames, cells);
                } else if (s >= 48 && s <= 52) {
                    // Menu chrome: cell 3 must last at least 2 ticks, cells 8 and 9 at least 1.
                    int[][] cells = new int[49][];
                    for (int c = 0; c < 49; c++) {
                        // Cell 3 lists frame 3 twice at one tick each, for two ticks in total;
                        // every other cell shows its own frame for one tick.
                        cells[c] = c == 3 ? new int[] {1, 3, 1, 3} : c == 8 || c == 9 ? new int[] {1, c} : new int[] {1, c};
                    }
                    // Slot 1 is the full-screen background of cell 16, slot 2 the cursor box of cell 12.
                    int[][] frames = new int[49][];
                    for (int f = 0; f < 49; f++) {
                        // Frame 16 uses tile 1, which is d.png through slot 1 (image 160), shifted
                        // by -88, -109. Frame 12 uses tile 2, which is c.png (image 161). All
                        // other frames show tile 0.
                        frames[f] = f == 16 ? new int[] {1, 0, -88, -109} : f == 12 ? new int[] {2, 0, 0, 0} : new int[] {0, 0, 0, 0};
                    }
                    // The tile sizes match the 176x220 background and the 11x12 cursor image
                    // exactly.
                    sheet(out, new int[] {156, 160, 161}, new int[][] {{0, 0, 1, 1, 0}, {0, 0, 176, 220, 1}, {0, 0, 11, 12, 2}}, frames, cells);
                } else if (s >= 22 && s <= 26) {
                    // Sheets 22-26 get 41 cells, with digit runs at frames 7, 17 and 27.
                    digits(out, glyphWidths, 41, 7, 17, 27);
                } else if (s == 46) {
                    // Sheet 46 gets 29 cells, with digits at frames 6-15.
                    digits(out, glyphWidths, 29, 6);
                } else if (s >= 56) {
                    // Sheets 56-60 get 26 cells, with digits at frames 14-23.
                    digits(out, glyphWidths, 26, 14);
                } else {
                    // Only sheets 0-21, 27-45, 53 and 54 reach this branch. Sheets 0-21 and 32-36
                    // get four cells, 27-31 and 37-45 get one, 53 gets nineteen and 54 gets three.
                    int n = s <= 21 ? 4 : s <= 26 ? 41 : s <= 31 ? 1 : s <= 36 ? 4 : s <= 45 ? 1 : s == 46 ? 29
                            : s == 53 ? 19 : s == 54 ? 3 : 26;
                    blank(out, 1, n);
                }
            }
        });
    }

    // ---------------------------------------------------------------- strings

    static byte[] strings() throws IOException {
        // Indices without text stay as T followed by their number, so all 156 slots hold a string.
        String[] table = new String[156];
        for (int i = 0; i < table.length; i++) {
            table[i] = "T" + i;
        }
        String[][] texts = {
            {"1", "PLAY WITH SOUND?"}, {"4", "NO"}, {"5", "YES"}, {"6", "YES"}, {"7", "NO"}, {"8", "OFF"}, {"9", "ON"},
            {"10", "START"}, {"11", "SELECT"}, {"12", "BACK"}, {"13", "OK"}, {"14", "PRESS A KEY"},
            {"28", "PAUSE"}, {"29", "PLAY"}, {"30", "GAME MODES"}, {"31", "CONTINUE"}, {"32", "OPTIONS"},
            {"33", "HELP"}, {"34", "RECORDS"}, {"35", "EXIT"}, {"36", "HOW TO PLAY"}, {"37", "THE MODES"},
            {"38", "LEVEL SET"}, {"39", "SET A"}, {"40", "SET B"}, {"41", "SET C"},
            {"42", "CAMPAIGN"}, {"43", "ENDLESS"}, {"44", "VERSUS"}, {"45", "ONE LOOK"}, {"46", "TIME ATTACK"},
            {"47", "PUZZLE"}, {"48", "SHUFFLE"},
            {"49", "RESUME"}, {"50", "RESTART"}, {"51", "MENU"}, {"52", "CONTROLS"}, {"53", "VOLUME"}, {"54", "EXIT"},
            {"55", "30 S"}, {"56", "60 S"}, {"57", "90 S"}, {"58", "120 S"},
            {"77", "CONTROLS"}, {"78", "LANGUAGE"}, {"79", "VOLUME"}, {"80", "EDIT NAME"}, {"81", "RESET DATA"},
            {"82", "PLAIN BACKGROUND"}, {"83", "INSTRUCTIONS"}, {"84", "CREDITS"}, {"85", "ROTATION"},
            {"86", "OFF"}, {"87", "LOW"}, {"88", "MEDIUM"}, {"89", "HIGH"},
            {"90", "DE"}, {"91", "EN"}, {"92", "FR"}, {"93", "IT"}, {"94", "ES"},
            {"99", "LOADING"}, {"102", "ENTER YOUR NAME"}, {"104", "CHOOSE A PICTURE"}, {"100", "NEXT LEVEL"}, {"105", "PLAYER"},
            {"107", "MOVE THE PIECE WITH LEFT^AND RIGHT. ROTATE WITH^FIRE OR UP. HOLD DOWN^TO DROP.^^BUILD SQUARES OF ONE^COLOUR. THE SWEEP LINE^CLEARS THEM."},
            {"108", "CAMPAIGN: CLEAR THE STAGES^OF EACH NODE.^ENDLESS: PLAY ON AND ON.^VERSUS: BEAT THE COMPUTER.^TIME ATTACK: SCORE WITHIN^THE TIME.^PUZZLE: BUILD THE SHAPE."},
            {"109", "PLACEHOLDER TEXT AND ART^BY THE DEVELOPERS."},
            {"110", "CONTROLS A:^FIRE ROTATES RIGHT,^UP ROTATES LEFT."},
            {"111", "CONTROLS B:^FIRE ROTATES LEFT,^UP ROTATES RIGHT."},
            {"115", "EXIT THE GAME?"}, {"116", "RESTART?"}, {"117", "BACK TO THE MENU?"}, {"118", "RESET ALL DATA?"},
            {"149", "ALL OPPONENTS BEATEN!"}, {"153", "ALL SETS CLEARED!"},
        };
        for (String[] text : texts) {
            // An index of 156 or more would throw ArrayIndexOutOfBoundsException, and a repeated
            // index would keep the later text.
            table[Integer.parseInt(text[0])] = text[1];
        }
        // Fills indices 59-67 with PUZZLE 1-9 and 68-76 with LOOK 1-9.
        for (int i = 0; i < 9; i++) {
            table[59 + i] = "PUZZLE " + (i + 1);
            table[68 + i] = "LOOK " + (i + 1);
        }
        return bytes(out -> {
            List<String> all = new ArrayList<>(List.of(table));
            all.addAll(List.of(IMAGES));
            // Writes 162 strings: the count as one short, then each string as writeUTF's two-byte
            // length followed by modified UTF-8 bytes. A string longer than 65535 encoded bytes
            // would throw UTFDataFormatException.
            out.writeShort(all.size());
            for (String s : all) {
                out.writeUTF(s);
            }
        });
    }

    // ---------------------------------------------------------------- config.bin

    static byte[] config() throws IOException {
        // Each section is built as its own byte array, and the order of the adds fixes each
        // section's index.
        List<byte[]> sections = new ArrayList<>();
        // Section 0 holds the skin count, the music id twice, and 120.
        sections.add(bytes(out -> shorts(out, SKINS, MUSIC, MUSIC, 120)));
        // Sections 1-4: the mode-5 table and the three campaign node tables share one layout.
        byte[] active = bytes(out -> {
            // Twelve zero shorts, six rows of 10, 10, 20, and five seven-short rows whose first
            // and fifth values are the row number k: 24 + 36 + 70 = 130 bytes.
            for (int i = 0; i < 12; i++) {
                out.writeShort(0);
            }
            for (int s = 0; s < 6; s++) {
                shorts(out, 10, 10, 20);
            }
            for (int k = 0; k < 5; k++) {
                shorts(out, k, 4, 10, 5, k, 100, 100);
            }
        });
        sections.add(active);
        for (int i = 0; i < 3; i++) {
            // copyOf to 116 bytes keeps the first 60 bytes and four of the five 14-byte rows, so
            // sections 2-4 are each 14 bytes shorter than section 1.
            sections.add(java.util.Arrays.copyOf(active, 116));
        }
        // Section 5: the values 30, 60, 90 and 120 match the 30 S to 120 S labels at strings
        // 55-58, followed by 10 and 10.
        sections.add(bytes(out -> shorts(out, 30, 60, 90, 120, 10, 10)));
        // Section 6 is 45 bytes: nine bytes of 90, nine pairs of 2, 2, and nine pairs of 4, 0.
        sections.add(bytes(out -> {
            for (int i = 0; i < 9; i++) {
                out.writeByte(90);
            }
            for (int i = 0; i < 9; i++) {
                out.writeByte(2);
                out.writeByte(2);
            }
            for (int i = 0; i < 9; i++) {
                out.writeByte(4);
                out.writeByte(0);
            }
        }));
        // Section 7 repeats one 8-byte row nine times, 72 bytes in all.
        sections.add(bytes(out -> {
            for (int i = 0; i < 9; i++) {
                out.write(new byte[] {0, 0, 1, 0, 0, 1, 1, 1});
            }
        }));
        // Section 8 holds five shorts, and section 9 holds three rows of five.
        sections.add(bytes(out -> shorts(out, 10, 10, 0, 20, 0)));
        sections.add(bytes(out -> {
            for (int i = 0; i < 3; i++) {
                shorts(out, 10, 50, 1000, 5000, 10);
            }
        }));
        // Section 10 holds 3 sets of 20 rows of 19 shorts, 2280 bytes in all. The third short is 1
        // on rows 2, 5, 7, 9, 12, 15, 17 and 19, eight per set. The fourth short is 20 + 2s,
        // rising from 20 on row 0 to 58 on row 19.
        sections.add(bytes(out -> {
            for (int set = 0; set < 3; set++) {
                for (int s = 0; s < 20; s++) {
                    boolean last = s == 2 || s == 5 || s == 7 || s == 9 || s == 12 || s == 15 || s == 17 || s == 19;
                    shorts(out, 10, 10, last ? 1 : 0, 20 + 2 * s, 0, 0, 0, 0, 0, 0, 0, 100, 100, 30, 70, 90, 60, 90, 120);
                }
            }
        }));
        // Section 11 holds 66 shorts of -1, each stored as FF FF.
        sections.add(bytes(out -> {
            for (int i = 0; i < 66; i++) {
                out.writeShort(-1);
            }
        }));
        // Sections 12-73 are 61 empty blobs followed by one 50-byte script. An empty section's end
        // offset equals the previous one, yet it still takes an index.
        for (int blob = 0; blob < 62; blob++) {
            if (blob < 61) {
                sections.add(new byte[0]);
            } else {
                byte[] script = new byte[50];
                for (int r = 0; r < 10; r++) {
                    // The script is ten 5-byte records, each starting with 10 and zero otherwise.
                    script[r * 5] = 10;
                }
                sections.add(script);
            }
        }
        // Sections 74-93 are twenty 80-byte boards filled with 0xAA.
        for (int board = 0; board < 20; board++) {
            byte[] empty = new byte[80];
            java.util.Arrays.fill(empty, (byte) 0xAA);
            sections.add(empty);
        }
        // Sections 94-104 hold 20 shorts, 40 bytes, per skin.
        for (int skin = 0; skin < SKINS; skin++) {
            // The loop variable skin changes on every pass and cannot be captured by the lambda,
            // so its effect goes through the final local style: 3 for skin 9 and 0 for the others.
            final int style = skin == 9 ? 3 : 0;
            sections.add(bytes(out -> shorts(out, 0, 0, 1, style, MUSIC, 120, 120, 120, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1)));
        }
        // Sections 105-115 hold 8 bytes per skin, making 116 sections in all.
        for (int skin = 0; skin < SKINS; skin++) {
            sections.add(bytes(out -> shorts(out, 1, 16, 16, 48)));
        }
        // Writes the section count, one running end offset per section, then the sections back to
        // back. Section i starts at the previous end, and section 0 starts at 0 and ends at 8. The
        // ends are shorts, so they stay correct only while the total is below 65536.
        return bytes(out -> {
            out.writeShort(sections.size());
            int end = 0;
            for (byte[] section : sections) {
                end += section.length;
                out.writeShort(end);
            }
            for (byte[] section : sections) {
                out.write(section);
            }
        });
    }
}
