/*
 * Turns the readable sources in the data folder into compressed binary game files. main runs four
 * stages in a fixed order, and tables must come before resources and levels because it fills the
 * static bonus array and the actorTypes map that the later stages read. Each stage reads its input
 * through lines, builds big-endian bytes with DataOutputStream and hands them to write. Any check
 * that fails throws an IllegalArgumentException through fail, which stops the build. Files written
 * before the failure stay in the output folder.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Builds the game's data files from the readable sources in the data folder and writes them,
 * LZMA-compressed with the unpacked size in the header, into the output folder:
 * Text, Mi, Bin, Config, the sprite and sound packs, Tile, and Map/Scene 0-18.
 * Usage: java -cp xz.jar tools/Pack.java src/main/data target/classes
 */
public class Pack {
    /**
     * Sprite ids index an array of this size, so an "S" id outside 0-42 throws.
     */
    static final int SPRITES = 43;
    /**
     * resources passes every slot from 0 to 8 to midi, so each of these ids needs an "M" line.
     */
    static final int SOUNDS = 9;
    /**
     * Map height in tiles. Tiles are 16 pixels, so every map and zone is 256 pixels tall.
     */
    static final int ROWS = 16;
    /**
     * Pixel y shared by every actor in a scroll level. Logs, gates, stars and pickups are placed
     * at fixed offsets above it.
     */
    static final int WATER = 200;
    /**
     * Every scroll level's map is this many columns wide, whatever its segments hold. The first
     * SCROLL_LOOP columns become the loop start, and 48 - 8 = 40 is written as the loop length.
     */
    static final int SCROLL_MAP = 48;
    static final int SCROLL_LOOP = 8;
    static Path source;
    static Path out;
    /**
     * Set by tables and indexed by level number. A negative value means the level has no bonus
     * level.
     */
    static int[] bonus;
    /**
     * Keyed by the token after "type". The value is the rest of the line: {id, animation, width,
     * height, flags, value}.
     */
    static Map<String, int[]> actorTypes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Both paths are set once here and read by every stage.
        source = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        texts();
        tables();
        resources();
        levels();
    }

    /**
     * Only lines starting with "# " (hash then space) are dropped. Blank lines are kept, so every
     * caller has to handle them.
     */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.startsWith("# ")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Passing data.length stores the unpacked size in the LZMA header. The try block closes the
     * stream, which flushes the end of the data before toByteArray reads it.
     */
    static void write(String name, byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), data.length)) {
            lzma.write(data);
        }
        Files.write(out.resolve(name), packed.toByteArray());
    }

    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * texts.txt: "id text" per line, "\n" for a line break. One pack: short count, UTF strings.
     */
    static void texts() throws IOException {
        // Ids must fall in 0-251 or the store throws. An id with no line is written as an empty
        // string, and a repeated id keeps its last text.
        String[] texts = new String[252];
        for (String line : lines("texts.txt")) {
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            // Only the two-character sequence backslash-n becomes a line break, so "4 Go\nNow"
            // stores "Go", a newline and "Now".
            texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(entry);
        d.writeShort(texts.length);
        for (String text : texts) {
            // writeUTF prefixes each text with a 2-byte length, so no text may encode to more than
            // 65535 bytes.
            d.writeUTF(text == null ? "" : text);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // Container layout: entry count 1, the entry's byte length, then the entry. The entry
        // itself is a short 252 followed by the strings.
        f.writeShort(1);
        f.writeInt(entry.size());
        entry.writeTo(file);
        write("Text", file.toByteArray());
        // No glyph of the glyph fonts 11-13 has a second palette.
        byte[] mi = new byte[2 + 314];
        // Big-endian count 314 (bytes 1 and 58), followed by 314 zero bytes from the fresh array.
        mi[0] = 314 >> 8;
        mi[1] = (byte) 314;
        write("Mi", mi);
    }

    /**
     * Parses parts[from..] as ints. Any non-integer token throws NumberFormatException.
     */
    static int[] numbers(String[] parts, int from) {
        int[] values = new int[parts.length - from];
        for (int i = from; i < parts.length; i++) {
            values[i - from] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /**
     * tables.txt: "bonus" (11 ints), "tuning" lines (91 ints in all) and "type" lines (id,
     * animation, width, height, flags, value) for the actor definitions.
     */
    static void tables() throws IOException {
        List<Integer> tuning = new ArrayList<>();
        for (String line : lines("tables.txt")) {
            // A blank line splits to a single empty token, which matches no keyword and is
            // skipped.
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("bonus")) {
                // A later "bonus" line replaces an earlier one. "tuning" lines add up in order, so
                // the 91 values may be spread over several lines.
                bonus = numbers(parts, 1);
            } else if (parts[0].equals("tuning")) {
                for (int v : numbers(parts, 1)) {
                    tuning.add(v);
                }
            } else if (parts[0].equals("type")) {
                // A repeated key replaces the earlier definition. Only single-character keys can
                // be reached through type().
                actorTypes.put(parts[1], numbers(parts, 2));
            }
        }
        if (bonus.length != 11 || tuning.size() != 91) {
            fail("tables.txt needs 11 bonus levels and 91 tuning values");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        // Bin is 11 bonus ints, 19 zero ints, then the 91 tuning ints: 121 ints, or 484 bytes.
        for (int b : bonus) {
            d.writeInt(b);
        }
        for (int i = 0; i < 19; i++) {
            d.writeInt(0);
        }
        for (int v : tuning) {
            d.writeInt(v);
        }
        write("Bin", file.toByteArray());
    }

    /**
     * Looks up the map character's type line and returns its id, or -1 when there is none. actor()
     * uses -1 to skip characters such as '.' and '#'.
     */
    static int type(char c) {
        int[] t = actorTypes.get(String.valueOf(c));
        return t == null ? -1 : t[0];
    }

    /**
     * Turns a comma list of numbers or inclusive ranges into a bitmask. For example, "0,2-4" sets
     * bits 0, 2, 3 and 4, giving 29. Java masks the shift to five bits, so group 32 sets bit 0
     * again.
     */
    static int groups(String spec) {
        int mask = 0;
        for (String part : spec.split(",")) {
            String[] range = part.split("-");
            // A single number such as "5" splits to one element, so the range starts and ends at
            // 5.
            int to = Integer.parseInt(range[range.length - 1]);
            for (int g = Integer.parseInt(range[0]); g <= to; g++) {
                mask |= 1 << g;
            }
        }
        return mask;
    }

    /**
     * A sprite being read from resources.txt: its animations as lists of frames {w, h, ox, oy,
     * colour, label}, and for fonts the size, style and ink/shadow colours.
     */
    static class SpriteSource {
        /**
         * Bitmask built by groups() from the "S" line and copied into every resource entry for
         * this sprite.
         */
        int groups;
        List<List<Object[]>> animations = new ArrayList<>();
        /**
         * Stays 0 unless a "T" line sets it, and sprite() treats any positive size as a font.
         */
        int fontSize;
        boolean bold;
        /**
         * One {ink, shadow} pair per "T" ink/shadow token. Each pair becomes one palette of a font
         * sprite.
         */
        List<int[]> inks = new ArrayList<>();
    }

    /**
     * resources.txt: "S id groups" starts a sprite, "T size plain|bold ink/shadow..." makes it a
     * font, "A w h anchor colour label" adds an animation and "+ ..." another frame to it, "@n"
     * sets the next animation's index; "M id groups program notes..." is a sound.
     */
    static void resources() throws IOException {
        SpriteSource[] sprites = new SpriteSource[SPRITES];
        String[][] sounds = new String[SOUNDS][];
        SpriteSource current = null;
        for (String line : lines("resources.txt")) {
            // The limit of 6 keeps the rest of an "A" or "+" line, spaces included, in p[5] as the
            // label.
            String[] p = line.trim().split("\\s+", 6);
            switch (p[0]) {
                case "S":
                    // Later "T", "A", "+" and "@" lines all apply to this most recent sprite. A
                    // repeated id replaces the earlier sprite.
                    current = sprites[Integer.parseInt(p[1])] = new SpriteSource();
                    current.groups = groups(p[2]);
                    break;
                case "T":
                    current.fontSize = Integer.parseInt(p[1]);
                    current.bold = p[2].equals("bold");
                    // Re-splits the line from its fourth field on, so every ink/shadow pair is
                    // read even when p joined them together. For example, "T 10 bold ffffff/000000
                    // ff0000/-" gives two palettes.
                    for (String ink : line.trim().split("\\s+", 4)[3].split("\\s+")) {
                        String[] pair = ink.split("/");
                        current.inks.add(new int[]{colour(pair[0]), colour(pair[1])});
                    }
                    break;
                case "A":
                case "+":
                    int w = Integer.parseInt(p[1]);
                    int h = Integer.parseInt(p[2]);
                    int[] offset = anchor(p[3], w, h);
                    // Frame layout {w, h, ox, oy, colour, label}. A missing label becomes an empty
                    // string, so box() draws no text.
                    Object[] frame = {w, h, offset[0], offset[1], colour(p[4]), p.length > 5 ? p[5] : ""};
                    // "A" opens a new animation and "+" adds to the last one.
                    if (p[0].equals("A")) {
                        current.animations.add(new ArrayList<>());
                    }
                    current.animations.get(current.animations.size() - 1).add(frame);
                    break;
                case "M":
                    // Kept unlimited-split as [M, id, groups, program, notes...], which is the
                    // shape midi and the groups lookup below index.
                    sounds[Integer.parseInt(p[1])] = line.trim().split("\\s+");
                    break;
                default:
                    if (p[0].startsWith("@")) {
                        // Pads with 1x1 transparent placeholder animations until n exist, so the
                        // next "A" gets index n. If n or more already exist, nothing is added.
                        // Unknown tokens, including blank lines, fall through and are ignored.
                        while (current.animations.size() < Integer.parseInt(p[0].substring(1))) {
                            List<Object[]> empty = new ArrayList<>();
                            empty.add(new Object[]{1, 1, 0, 0, 0, ""});
                            current.animations.add(empty);
                        }
                    }
            }
        }
        // Config: no config bytes, the actor definitions, packs, then the resource table.
        List<String> packNames = new ArrayList<>();
        List<Integer> packSizes = new ArrayList<>();
        List<int[]> entries = new ArrayList<>();
        // Pack 0 is a one-byte zero file, so sprite and sound packs are numbered from 1.
        packNames.add("e");
        packSizes.add(1);
        write("e", new byte[1]);
        for (int i = 0; i < SPRITES; i++) {
            if (sprites[i] == null) {
                // An absent sprite id still takes one all-zero entry. A present sprite takes one
                // entry per palette, so entry positions follow id order and palette counts.
                entries.add(new int[]{0, 0, 0, 0});
                continue;
            }
            byte[] data = sprite(sprites[i]);
            String name = "s" + i;
            int pack = packNames.size();
            packNames.add(name);
            packSizes.add(data.length);
            write(name, data);
            // Reads back the palette and colour counts that sprite() wrote as its first two bytes.
            int palettes = data[0] & 0xff;
            int colours = data[1] & 0xff;
            for (int k = 0; k < palettes; k++) {
                // Entry {kind, groups, pack, offset}: kind 0 for the first palette and 1 for the
                // rest. The offset of palette k is 2 + k * colours * 4. With 3 colours, palette 2
                // starts at byte 26.
                entries.add(new int[]{k == 0 ? 0 : 1, sprites[i].groups, pack, k == 0 ? 0 : 2 + k * colours * 4});
            }
        }
        for (int i = 0; i < SOUNDS; i++) {
            byte[] data = midi(sounds[i]);
            String name = "m" + i;
            // The pack index is read before the name is added, so it is this sound's own pack.
            entries.add(new int[]{2, groups(sounds[i][2]), packNames.size(), 0});
            packNames.add(name);
            packSizes.add(data.length);
            write(name, data);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        d.writeByte(0);
        // Fifty 5-byte slots. Type ids must be 0-49 or the store throws, slots with no type stay
        // zero, and each value keeps only its low 8 bits.
        int typeCount = 50;
        d.writeByte(typeCount);
        byte[] definitions = new byte[typeCount * 5];
        for (int[] t : actorTypes.values()) {
            for (int f = 0; f < 5; f++) {
                // The id t[0] picks the slot, and the five bytes are animation, width, height,
                // flags and value.
                definitions[t[0] * 5 + f] = (byte) t[1 + f];
            }
        }
        d.write(definitions);
        // All pack names come before all pack sizes, and both lists follow the same order.
        d.writeByte(packNames.size());
        for (String name : packNames) {
            d.writeUTF(name);
        }
        for (int size : packSizes) {
            d.writeInt(size);
        }
        // The counts are written as single bytes and are held to 127 or fewer. When this throws,
        // Config is never written.
        if (entries.size() > 127 || packNames.size() > 127) {
            fail("too many resources");
        }
        d.writeByte(entries.size());
        for (int[] e : entries) {
            for (int v : e) {
                d.writeInt(v);
            }
        }
        write("Config", file.toByteArray());
    }

    static int colour(String text) {
        // "-" is 0, fully transparent. Otherwise the hex RGB is made opaque, so "ff8800" becomes
        // 0xffff8800.
        return text.equals("-") ? 0 : 0xff000000 | Integer.parseInt(text, 16);
    }

    static int[] anchor(String spec, int w, int h) {
        // Gives the offset from an actor's position to its frame's top-left corner. For a 16x24
        // frame, "b" yields {-8, -24}. A spec of "x,y" or just "x" (y then 0) is used as given.
        switch (spec) {
            case "c":
                return new int[]{-w / 2, -h / 2};
            case "b":
                return new int[]{-w / 2, -h};
            case "t":
                return new int[]{-w / 2, 0};
            default:
                String[] xy = spec.split(",");
                return new int[]{Integer.parseInt(xy[0]), xy.length > 1 ? Integer.parseInt(xy[1]) : 0};
        }
    }

    /**
     * Marker colours that font glyphs are drawn in. With text antialiasing off, sprite() can find
     * them exactly and swap them for each palette's ink and shadow.
     */
    static final int INK = 0xffff0000;
    static final int SHADOW = 0xff00ff00;

    /**
     * Lays the frames out left to right on one sheet and writes the layout Sprite.load reads.
     * Boxes are filled with their colour, edged darker and labelled; fonts draw characters 32-126
     * in marker colours that each palette maps to its ink and shadow.
     */
    static byte[] sprite(SpriteSource s) throws IOException {
        // A font gets one extra animation after any "A" ones: 95 frames for characters 32-126.
        // Each is one pixel wider than the character so the shadow offset fits.
        if (s.fontSize > 0) {
            Font font = new Font(Font.SANS_SERIF, s.bold ? Font.BOLD : Font.PLAIN, s.fontSize);
            FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            List<Object[]> glyphs = new ArrayList<>();
            for (char c = 32; c < 127; c++) {
                glyphs.add(new Object[]{m.charWidth(c) + 1, m.getHeight(), 0, 0, 0, String.valueOf(c)});
            }
            s.animations.add(glyphs);
        }
        // The sheet is one row of frames: its width is the sum of all frame widths, and its height
        // is the tallest frame, but at least 1.
        int width = 0;
        int height = 1;
        for (List<Object[]> a : s.animations) {
            for (Object[] f : a) {
                width += (int) f[0];
                height = Math.max(height, (int) f[1]);
            }
        }
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        ByteArrayOutputStream layout = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(layout);
        // Layout: animation count byte, then for each animation a frame count byte and six shorts
        // per frame {x, 0, w, h, ox, oy}.
        d.writeByte(s.animations.size());
        int x = 0;
        for (List<Object[]> a : s.animations) {
            d.writeByte(a.size());
            for (Object[] f : a) {
                int w = (int) f[0];
                int h = (int) f[1];
                String label = (String) f[5];
                // The clip keeps each label or glyph inside its own cell so it cannot spill into
                // the next frame.
                g.setClip(x, 0, w, h);
                if (s.fontSize > 0) {
                    g.setFont(new Font(Font.SANS_SERIF, s.bold ? Font.BOLD : Font.PLAIN, s.fontSize));
                    // Putting the baseline at the ascent places the top of each glyph at row 0.
                    int base = g.getFontMetrics().getAscent();
                    // The shadow goes first, one pixel down and right, so the ink drawn next
                    // covers it wherever they overlap.
                    g.setColor(new Color(SHADOW, true));
                    g.drawString(label, x + 1, base + 1);
                    g.setColor(new Color(INK, true));
                    g.drawString(label, x, base);
                } else {
                    box(g, x, w, h, (int) f[4], label);
                }
                for (int v : new int[]{x, 0, w, h, (int) f[2], (int) f[3]}) {
                    d.writeShort(v);
                }
                x += w;
            }
        }
        // Colours are indexed in the order first met, scanning row by row. Index 0 is kept for
        // transparent.
        List<Integer> colours = new ArrayList<>();
        colours.add(0);
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int argb = sheet.getRGB(i % width, i / width);
            // Every pixel with zero alpha becomes 0 whatever its RGB, so all of them share index
            // 0.
            argb = argb >>> 24 == 0 ? 0 : argb;
            if (!colours.contains(argb)) {
                colours.add(argb);
            }
            pixels[i] = (byte) colours.indexOf(argb);
        }
        // Pixel values are byte indices, so at most 255 colours (indices 0-254) are allowed.
        if (colours.size() > 255) {
            fail("a sprite has more than 255 colours");
        }
        List<int[]> palettes = new ArrayList<>();
        // A plain sprite has one palette, its own colours. A font has one palette per ink pair,
        // where INK and SHADOW take the pair's colours and everything else becomes 0, including
        // box colours from any "A" frames.
        if (s.inks.isEmpty()) {
            palettes.add(colours.stream().mapToInt(Integer::intValue).toArray());
        }
        for (int[] ink : s.inks) {
            int[] palette = new int[colours.size()];
            for (int c = 0; c < palette.length; c++) {
                palette[c] = colours.get(c) == INK ? ink[0] : colours.get(c) == SHADOW ? ink[1] : 0;
            }
            palettes.add(palette);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // Pack layout: palette count, colour count, palettes as ARGB ints, width, height, one byte
        // per pixel row by row, then the layout. The palette offsets in resources() depend on this
        // order.
        f.writeByte(palettes.size());
        f.writeByte(colours.size());
        for (int[] palette : palettes) {
            for (int c : palette) {
                f.writeInt(c);
            }
        }
        f.writeShort(width);
        f.writeShort(height);
        f.write(pixels);
        layout.writeTo(file);
        return file.toByteArray();
    }

    /**
     * Fills the frame with a one-pixel darker edge and the colour inside. Colour 0 draws no box,
     * only the label.
     */
    static void box(Graphics2D g, int x, int w, int h, int colour, String label) {
        if (colour != 0) {
            Color fill = new Color(colour, true);
            g.setColor(fill.darker());
            g.fillRect(x, 0, w, h);
            g.setColor(fill);
            g.fillRect(x + 1, 1, w - 2, h - 2);
        }
        if (!label.isEmpty()) {
            // Weighted brightness 3R + 6G + B decides the text colour. White gives 2550, so the
            // text is black. 0x2a9df4 gives 1312, so the text is white. A transparent box always
            // gets white.
            boolean light = colour != 0 && (colour >> 16 & 255) * 3 + (colour >> 8 & 255) * 6 + (colour & 255) > 1400;
            g.setColor(light ? Color.BLACK : Color.WHITE);
            // The font size is the frame height minus 4, kept between 8 and 12. The label is then
            // centred in the frame.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(12, Math.max(8, h - 4))));
            FontMetrics m = g.getFontMetrics();
            g.drawString(label, x + (w - m.stringWidth(label)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
        }
    }

    /**
     * "M id groups program note:sixteenths..." as a one-track MIDI file; note r is a rest.
     */
    static byte[] midi(String[] spec) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 1 to the instrument in the fourth field.
        track.write(new byte[]{0, (byte) 0xc0, (byte) Integer.parseInt(spec[3])});
        int rest = 0;
        for (int i = 4; i < spec.length; i++) {
            String[] note = spec[i].split(":");
            // With 96 ticks per quarter, a sixteenth is 24 ticks, so "60:4" lasts 96 ticks.
            int ticks = Integer.parseInt(note[1]) * 24;
            if (note[0].equals("r")) {
                // Rests add up, so a run of rests becomes one delta time before the next note-on.
                rest += ticks;
                continue;
            }
            int key = Integer.parseInt(note[0]);
            variable(track, rest);
            // Note-on at velocity 100 after the pending rest, then note-off after the note's
            // length. Resetting rest afterwards keeps notes back to back.
            track.write(new byte[]{(byte) 0x90, (byte) key, 100});
            variable(track, ticks);
            track.write(new byte[]{(byte) 0x80, (byte) key, 0});
            rest = 0;
        }
        // A trailing rest becomes the delta before the end-of-track meta event.
        variable(track, rest);
        track.write(new byte[]{(byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(file);
        return file.toByteArray();
    }

    /**
     * A MIDI variable-length number: seven bits a byte, high groups first and flagged.
     */
    static void variable(ByteArrayOutputStream out, int value) {
        // A group is written with its high bit set whenever the value shifted right by that amount
        // is nonzero. So 200 becomes 0x81 0x48, and 128 becomes 0x81 0x00.
        for (int shift = 21; shift > 0; shift -= 7) {
            if (value >> shift != 0) {
                out.write(value >> shift & 127 | 128);
            }
        }
        out.write(value & 127);
    }

    /**
     * Tile colours per tileset: sky, surface, water, sand, reef, crate, cloud, foam, deep water,
     * beach hut.
     */
    static final int[][] TILESETS = {
        {0x87ceeb, 0x2a9df4, 0x1565c0, 0xe8d38a, 0x8d6e63, 0x8b5a2b, 0xffffff, 0xe0f7ff, 0x0d3b78, 0xc0392b},
        {0xf4a261, 0xe76f51, 0x264653, 0xe9c46a, 0x6d4c41, 0x8b5a2b, 0xffe0c0, 0xffd0b0, 0x1b2f3a, 0x9b2226},
        {0x14213d, 0x3a86ff, 0x0b1f4a, 0x8d8a6a, 0x4e342e, 0x5d4037, 0x6c7a99, 0x9fb3d9, 0x050f26, 0x6a040f}};

    /**
     * Draws the ten colours as 16x16 tiles side by side in one PNG. The tile id used in map layer
     * 0 is the tile's position in the row.
     */
    static byte[] tileset(int[] colours) throws IOException {
        BufferedImage image = new BufferedImage(colours.length * 16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int t = 0; t < colours.length; t++) {
            g.setColor(new Color(colours[t]));
            // Tile 6 is an oval and tile 7 is a strip on the tile's bottom six rows. Every other
            // tile is a full square.
            if (t == 6) {
                g.fillOval(t * 16, 4, 16, 9);
            } else if (t == 7) {
                g.fillRect(t * 16, 10, 16, 6);
            } else {
                g.fillRect(t * 16, 0, 16, 16);
            }
            // Tile 1 gets a 3-pixel band of colour 7 along its top. Tiles 4 and 9 get a darker
            // chevron.
            if (t == 1) {
                g.setColor(new Color(colours[7]));
                g.fillRect(t * 16, 0, 16, 3);
            } else if (t == 4 || t == 9) {
                g.setColor(new Color(colours[t]).darker());
                g.drawLine(t * 16 + 3, 12, t * 16 + 8, 4);
                g.drawLine(t * 16 + 8, 4, t * 16 + 13, 12);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * A level's actors and zones while it is built; actors are {type, x, y, layer, params...}.
     */
    static class Level {
        List<int[]> actors = new ArrayList<>();
        List<int[]> zones = new ArrayList<>();
        int pickups;
        int hazards;
        int stars;
        int checkpoints;
        boolean player;
        boolean finish;
    }

    /**
     * levels.txt: "seg name" / "scroll name" followed by its rows up to a blank line, then
     * "level n wave|scroll|overlay tileset pace segment[:zone]..." with zones mN (message N),
     * s (camera sequence to the segment's end) and lN (camera held N frames).
     */
    static void levels() throws IOException {
        // Segments must be defined above the level line that uses them, because each level is
        // built as soon as its line is read.
        Map<String, List<String>> segments = new LinkedHashMap<>();
        List<String> current = null;
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        DataOutputStream tileFile = new DataOutputStream(tiles);
        // Tile layout: a short count, then the running end offset of each PNG, then the PNGs one
        // after another. PNG lengths of 500, 600 and 700 give offsets 500, 1100 and 1800.
        tileFile.writeShort(TILESETS.length);
        List<byte[]> pngs = new ArrayList<>();
        int end = 0;
        for (int[] colours : TILESETS) {
            byte[] png = tileset(colours);
            pngs.add(png);
            tileFile.writeInt(end += png.length);
        }
        for (byte[] png : pngs) {
            tileFile.write(png);
        }
        write("Tile", tiles.toByteArray());
        // Levels 0-18 must each appear. A repeated level line rewrites that level's files.
        boolean[] built = new boolean[19];
        for (String line : lines("levels.txt")) {
            String[] p = line.trim().split("\\s+");
            // "seg" and "scroll" are handled alike. The trimmed, non-blank lines after them are
            // rows until the next header or level line.
            if (line.startsWith("seg ") || line.startsWith("scroll ")) {
                segments.put(p[1], current = new ArrayList<>());
            } else if (line.startsWith("level ")) {
                current = null;
                int n = Integer.parseInt(p[1]);
                level(n, p, segments);
                built[n] = true;
            } else if (current != null && !line.trim().isEmpty()) {
                current.add(line.trim());
            }
        }
        for (int n = 0; n < built.length; n++) {
            if (!built[n]) {
                fail("level " + n + " is missing");
            }
        }
    }

    static void level(int n, String[] spec, Map<String, List<String>> segments) throws IOException {
        // Anything other than "scroll" builds a full-height map. "overlay" only changes the scene
        // kind byte.
        boolean scroll = spec[2].equals("scroll");
        int tileset = Integer.parseInt(spec[3]);
        int pace = Integer.parseInt(spec[4]);
        // Only levels 0-10 can have a bonus level, and only when their bonus value is not
        // negative.
        boolean hasBonus = n < 11 && bonus[n] >= 0;
        Level level = new Level();
        // Actor 0 is always the '!' type at 0,0, so other actors' indices start at 1.
        level.actors.add(new int[]{type('!'), 0, 0, 0});
        List<char[]> columns = new ArrayList<>();
        for (int i = 5; i < spec.length; i++) {
            String[] token = spec[i].split(":");
            List<String> rows = segments.get(token[0]);
            if (rows == null) {
                fail("level " + n + ": no segment " + token[0]);
            }
            int start = columns.size();
            int width = 0;
            for (String row : rows) {
                width = Math.max(width, row.length());
            }
            for (int c = 0; c < width; c++) {
                // Columns are 3 rows tall in scroll levels (one row per layer) and 16 otherwise.
                // Rows are aligned to the bottom, so a 4-row segment fills rows 12-15, and short
                // rows are padded with '.'.
                char[] column = new char[scroll ? 3 : ROWS];
                java.util.Arrays.fill(column, '.');
                for (int r = 0; r < rows.size(); r++) {
                    column[column.length - rows.size() + r] = c < rows.get(r).length() ? rows.get(r).charAt(c) : '.';
                }
                columns.add(column);
            }
            if (token.length > 1) {
                zone(level, token[1], start, width, scroll);
            }
        }
        if (!scroll) {
            // Full maps get 22 run-out columns: 12 empty rows, a surface row and three rows of
            // '#'.
            for (int c = 0; c < 22; c++) {
                columns.add("............~###".toCharArray());
            }
        }
        // Cells are scanned column by column, left to right. This order numbers checkpoints and
        // picks the first four stars.
        for (int c = 0; c < columns.size(); c++) {
            for (int r = 0; r < columns.get(c).length; r++) {
                actor(level, columns, c, r, scroll, hasBonus);
            }
        }
        // hasBonus is checked before stars, so the four-star rule applies only to levels that have
        // a bonus.
        if (!level.player || !level.finish || level.pickups == 0 || level.hazards == 0 || level.checkpoints == 0 || hasBonus && level.stars != 4) {
            fail("level " + n + " needs a start, a finish, pickups, hazards, a checkpoint and, with a bonus level, four stars");
        }
        // In scroll levels the tiles do not come from segment characters. Rows 0-11 are empty, row
        // 12 is ':' for the first 8 columns and '~' after, and rows 13-15 are '#'.
        int mapWidth = scroll ? SCROLL_MAP : columns.size();
        byte[][] layers = new byte[3][mapWidth * ROWS];
        for (int c = 0; c < mapWidth; c++) {
            for (int r = 0; r < ROWS; r++) {
                int i = r * mapWidth + c;
                char ch = scroll ? (r < 12 ? '.' : r == 12 ? (c < SCROLL_LOOP ? ':' : '~') : '#') : columns.get(c)[r];
                // Layer 0 holds TILESETS indices: '~' 1, '#' 2, ':' 3, '^' 4, otherwise 8 from row
                // 12 down and 0 above.
                int tile = ch == '~' ? 1 : ch == '#' ? 2 : ch == ':' ? 3 : ch == '^' ? 4 : r >= 12 ? 8 : 0;
                layers[0][i] = (byte) tile;
                // Tile 6 is scattered through rows 1-4 wherever (7c + 13r) % 23 is 0, for example
                // at c = 1, r = 3. Scroll levels also put tile 9 in row 11 at columns 1 and 5.
                // Every other cell is 127.
                layers[1][i] = (byte) (r > 0 && r < 5 && (c * 7 + r * 13) % 23 == 0 ? 6 : scroll && r == 11 && c < SCROLL_LOOP && c % 4 == 1 ? 9 : 127);
                layers[2][i] = (byte) ("~#:".indexOf(ch) >= 0 ? 0 : ch == '^' ? 1 : ch == '%' ? 5 : r >= 12 ? 2 : 15);
            }
        }
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        // Map layout: layer count, then per layer an id byte, width and height shorts, and width *
        // 16 bytes indexed r * width + c. Layer 0's id is the tileset.
        m.writeByte(3);
        int[] ids = {tileset, 100, 101};
        for (int l = 0; l < 3; l++) {
            m.writeByte(ids[l]);
            m.writeShort(mapWidth);
            m.writeShort(ROWS);
            m.write(layers[l]);
        }
        write("Map" + n, map.toByteArray());
        ByteArrayOutputStream scene = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(scene);
        // Scene kind: 2 for scroll, 4 for overlay, otherwise 1. Then six zero bytes, the loop
        // start (-1 when not scrolling), the loop length and the pace.
        s.writeByte(scroll ? 2 : spec[2].equals("overlay") ? 4 : 1);
        s.write(new byte[6]);
        s.writeShort(scroll ? SCROLL_LOOP : -1);
        s.writeShort(scroll ? SCROLL_MAP - SCROLL_LOOP : 0);
        s.writeShort(pace);
        s.writeShort(level.actors.size());
        // Actor record: type byte, x and y shorts, layer byte, parameter count byte, then each
        // parameter as a short.
        for (int[] a : level.actors) {
            s.writeByte(a[0]);
            s.writeShort(a[1]);
            s.writeShort(a[2]);
            s.writeByte(a[3]);
            s.writeByte(a.length - 4);
            for (int i = 4; i < a.length; i++) {
                s.writeShort(a[i]);
            }
        }
        s.writeShort(0);
        // Zone record: kind byte and value short, then the layers it covers. Scroll levels get all
        // three layers and other levels only layer 0, each with a 1 byte and the x, y, w, h
        // rectangle.
        s.writeByte(level.zones.size());
        for (int[] z : level.zones) {
            s.writeByte(z[0]);
            s.writeShort(z[1]);
            int layers2 = scroll ? 3 : 1;
            s.writeByte(layers2);
            for (int l = 0; l < layers2; l++) {
                s.writeShort(l);
                s.writeByte(1);
                for (int i = 2; i < 6; i++) {
                    s.writeShort(z[i]);
                }
            }
        }
        write("Scene" + n, scene.toByteArray());
    }

    static void zone(Level level, String token, int start, int width, boolean scroll) {
        // Zones start at the segment's first pixel column and span the full 256-pixel height. A
        // token with any other prefix adds no zone.
        int x = start * 16;
        int h = ROWS * 16;
        if (token.startsWith("m")) {
            level.zones.add(new int[]{0, Integer.parseInt(token.substring(1)), x, 0, 64, h});
        } else if (token.startsWith("s")) {
            // The value is the pixel x of the segment's end. A segment at column 10 with width 20
            // gives x 160 and value 480.
            level.zones.add(new int[]{1, (start + width) * 16, x, 0, 64, h});
        } else if (token.startsWith("l")) {
            level.zones.add(new int[]{2, Integer.parseInt(token.substring(1)), x, 0, 200, h});
        }
    }

    /**
     * The actor a map character stands for. Ramps ("/") and logs ("-") are runs along a row and
     * are made at their first character; crates ("%") are runs down a column, made at the top.
     */
    static void actor(Level level, List<char[]> columns, int c, int r, boolean scroll, boolean hasBonus) {
        char ch = columns.get(c)[r];
        // Every 'x', 'g' or '^' cell counts as a hazard, whether or not an actor is made for it.
        level.hazards += "xg^".indexOf(ch) >= 0 ? 1 : 0;
        // x is the cell's centre and y its bottom edge (r + 1) * 16. In scroll levels every actor
        // sits at WATER and its layer is its row, 0-2.
        int x = c * 16 + 8;
        int y = scroll ? WATER : (r + 1) * 16;
        int layer = scroll ? r : 0;
        char left = c > 0 ? columns.get(c - 1)[r] : '.';
        int run = 0;
        // Counts the cells in this row from c rightward that hold the same character. "//." at c
        // gives a run of 2.
        while (c + run < columns.size() && columns.get(c + run)[r] == ch) {
            run++;
        }
        switch (ch) {
            case '/':
                if (left != '/') {
                    // A path's first parameter is an actor slot for the canvas: a ramp names itself.
                    level.actors.add(new int[]{type('/'), c * 16, y, layer, level.actors.size(), run * 16, run * 8});
                }
                return;
            case '-':
                if (left != '-') {
                    int ly = scroll ? WATER - 40 : r * 16 + 12;
                    int a = level.actors.size();
                    // A log is two actors at the run's ends, each holding the other's actor index.
                    // A run of 4 starting at column 2 puts them at x 32 and 96.
                    level.actors.add(new int[]{type('-'), c * 16, ly, layer, a + 1});
                    level.actors.add(new int[]{type('-'), (c + run) * 16, ly, layer, a});
                }
                return;
            case '%':
                // Made only at the top of a vertical run. It is k cells tall with y at the run's
                // bottom, and the layer is always 0.
                if (r == 0 || columns.get(c)[r - 1] != '%') {
                    int k = 0;
                    while (r + k < ROWS && columns.get(c)[r + k] == '%') {
                        k++;
                    }
                    level.actors.add(new int[]{type('%'), c * 16, (r + k) * 16, 0, 16, k * 16});
                }
                return;
            case 'P':
                // 'P' and 'F' set their flag and then fall through to the type lookup below, which
                // also makes them actors when they have a type.
                level.player = true;
                break;
            case 'F':
                level.finish = true;
                break;
            case 'K':
                // Checkpoints are numbered from 1 in scan order.
                level.actors.add(new int[]{type('K'), x, y, layer, ++level.checkpoints});
                return;
            case 'g':
                level.actors.add(new int[]{type('g'), x, scroll ? WATER - 36 : y, layer, 48});
                return;
            case 'c':
                // With a bonus level, the first four 'c' cells in scan order become stars numbered
                // 1-4. Any other 'c' becomes 'O' and counts as a pickup.
                if (hasBonus && level.stars < 4) {
                    level.actors.add(new int[]{type('c'), x, scroll ? WATER - 48 : y, layer, ++level.stars});
                    return;
                }
                ch = 'O';
                break;
            case '*':
                level.pickups++;
                // '*' always uses the 'o' type at WATER - 56, in full maps as well as scroll
                // levels.
                level.actors.add(new int[]{type('o'), x, WATER - 56, layer});
                return;
            default:
                break;
        }
        int t = type(ch);
        if (t >= 0) {
            // Only 'o' and 'O' count as pickups here. Characters without a type add no actor.
            level.pickups += ch == 'o' || ch == 'O' ? 1 : 0;
            level.actors.add(new int[]{t, x, y, layer});
        }
    }
}
