/*
 * Loads packed sprites and fonts and draws their frames and text. load reads the palettes, sheet
 * and frame table; buildImage then turns the sheet into one Image per palette, and finishLoading
 * drops the raw data, so every image needed must be built between those two calls. paintFrame
 * draws animation frames at a chosen anchor, while the text methods take glyph widths from
 * animation 0, wrap text at spaces and draw lines glyph by glyph, leaving the widest line's width
 * in lastWidth.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite as the packer writes it: palettes of ARGB colours, one sheet of colour indices, and
 * animations whose frames are regions of the sheet with a draw offset. Image i is the sheet in
 * palette i. Fonts are sprites whose animation 0 holds one frame per character from 32 to 126.
 */
public final class Sprite {
    /**
     * Width of the widest line of the last text drawn or measured.
     */
    public static int lastWidth;
    /**
     * ARGB scratch for building images; kept between the sprites of one group load.
     */
    public static int[] sharedBuffer;
    public Image[] images;
    public int imageCount;
    /**
     * When set, paintFrame uses the image of palette; otherwise image 0.
     */
    public boolean multiPalette;
    public int palette;
    /**
     * Extra pixels between text lines.
     */
    public int lineOffset;
    int[][] palettes;
    byte[] pixels;
    int sheetWidth;
    int sheetHeight;
    /**
     * Six shorts per frame: x, y, width and height in the sheet, then the draw offset x and y.
     */
    short[][] frames;

    /**
     * Layout: byte palette count, byte colours per palette, the palettes as ints, short sheet
     * width and height, one index byte per pixel, byte animation count, then per animation a
     * frame count and six shorts per frame.
     */
    public void load(byte[] data, int offset) throws Exception {
        // DataInputStream reads big-endian, so shorts and ints must be stored in that order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        imageCount = in.readUnsignedByte();
        int colours = in.readUnsignedByte();
        palettes = new int[imageCount][colours];
        for (int p = 0; p < imageCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = in.readInt();
            }
        }
        sheetWidth = in.readShort();
        sheetHeight = in.readShort();
        pixels = new byte[sheetWidth * sheetHeight];
        in.readFully(pixels);
        frames = new short[in.readUnsignedByte()][];
        for (int a = 0; a < frames.length; a++) {
            frames[a] = new short[in.readUnsignedByte() * 6];
            for (int i = 0; i < frames[a].length; i++) {
                frames[a][i] = in.readShort();
            }
        }
        // Slots stay null until buildImage fills them.
        images = new Image[imageCount];
    }

    /**
     * Makes image number image: the sheet in that palette. The sheet is built whole, so the
     * frame range first..last and the flags do not narrow it, and a built image is kept.
     */
    public void buildImage(int image, int first, int last, int flags) {
        if (images[image] != null) {
            return;
        }
        int size = sheetWidth * sheetHeight;
        // The buffer only grows, so a later, smaller sheet reuses it.
        if (sharedBuffer == null || sharedBuffer.length < size) {
            sharedBuffer = new int[size];
        }
        int[] colours = palettes[image];
        for (int i = 0; i < size; i++) {
            // Each byte is masked to 0..255 to pick a palette colour; the true argument keeps the
            // colours' alpha.
            sharedBuffer[i] = colours[pixels[i] & 0xff];
        }
        images[image] = Image.createRGBImage(sharedBuffer, sheetWidth, sheetHeight, true);
    }

    /**
     * The index sheet and palettes are only needed to build images.
     */
    public void finishLoading() {
        // After this no further image can be built, since the palettes and sheet are gone.
        pixels = null;
        palettes = null;
    }

    public int frameCount(int animation) {
        return frames[animation].length / 6;
    }

    /**
     * Left, top, right and bottom of the frame relative to the point it is drawn at with anchor 0.
     */
    public void getFrameRect(int[] rect, int animation, int frame, int flags) {
        short[] f = frames[animation];
        int i = frame * 6;
        // Offset -4,-10 with size 8 by 10 gives -4, -10, 4, 0.
        rect[0] = f[i + 4];
        rect[1] = f[i + 5];
        rect[2] = f[i + 4] + f[i + 2];
        rect[3] = f[i + 5] + f[i + 3];
    }

    /**
     * Anchor 0 places the frame by its own offset; other anchors align its box with x and y as
     * Graphics does.
     */
    public void paintFrame(Graphics g, int animation, int frame, int x, int y, int anchor, int unused1, int unused2) {
        short[] f = frames[animation];
        int i = frame * 6;
        // Nothing is drawn until the chosen image is built.
        Image image = images[multiPalette ? palette : 0];
        if (image == null) {
            return;
        }
        if (anchor == 0) {
            x += f[i + 4];
            y += f[i + 5];
        } else {
            // HCENTER | BOTTOM with a 16 by 20 frame at 50,100 puts its top left at 42,80.
            x -= alignX(anchor, f[i + 2]);
            y -= alignY(anchor, f[i + 3]);
        }
        g.drawRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int alignX(int anchor, int width) {
        return (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
    }

    private static int alignY(int anchor, int height) {
        return (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
    }

    public int fontHeight() {
        // The height of glyph 0, the space, stands for the whole font.
        return frames[0][3];
    }

    public int lineHeight(int spacing) {
        return fontHeight() + lineOffset + spacing;
    }

    private int charWidth(char c) {
        return frames[0][glyph(c) * 6 + 2];
    }

    private static int glyph(char c) {
        // Characters outside 32..126 are drawn and measured as '?'.
        return c < 32 || c > 126 ? '?' - 32 : c - 32;
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public void measure(String text) {
        // A null text counts as empty.
        lastWidth = stringWidth(text == null ? "" : text);
    }

    /**
     * Breaks text into lines no wider than width at spaces; line breaks in the text always break.
     * A word wider than width stands on a line of its own.
     */
    public String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            // The <= lets the last word after the final space through; the break below ends the
            // loop.
            while (pos <= paragraph.length()) {
                int space = paragraph.indexOf(' ', pos);
                String word = paragraph.substring(pos, space < 0 ? paragraph.length() : space);
                String candidate = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
                // A line breaks only when it already holds a word, so an over-wide first word
                // stays whole.
                if (line.length() > 0 && stringWidth(candidate) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = candidate;
                }
                if (space < 0) {
                    break;
                }
                pos = space + 1;
            }
            // Each paragraph adds at least one line, so empty text gives one empty line and text
            // ending in a line break gets an empty last line.
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public int lineCount(String text, int width) {
        return wrap(text, width).length;
    }

    public int textHeight(String text, int width) {
        return lineCount(text, width) * lineHeight(0);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, new String[]{text == null ? "" : text}, x, y, anchor, 0, 1);
    }

    public void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
        String[] lines = wrap(text, width);
        drawLines(g, lines, x, y, anchor, 0, lines.length);
    }

    /**
     * Draws count lines of the wrapped text from firstLine on, the first at y.
     */
    public void drawWrappedLines(Graphics g, String text, int x, int y, int width, int firstLine, int count, int anchor) {
        // Vertical anchors are dropped so the first drawn line sits at y.
        drawLines(g, wrap(text, width), x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM), firstLine, count);
    }

    private void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int first, int count) {
        int last = Math.min(lines.length, first + count);
        int step = lineHeight(0);
        // The block is aligned by its whole height, each line below by its own width.
        y -= alignY(anchor, (last - first) * step);
        // Falls back to image 0 when palette is out of range or its image is not built.
        Image image = images[palette < imageCount && images[palette] != null ? palette : 0];
        lastWidth = 0;
        for (int n = first; n < last; n++) {
            String line = lines[n];
            int width = stringWidth(line);
            lastWidth = Math.max(lastWidth, width);
            int cx = x - alignX(anchor, width);
            for (int i = 0; i < line.length(); i++) {
                int f = glyph(line.charAt(i)) * 6;
                short[] glyphs = frames[0];
                // Spaces only advance the pen.
                if (line.charAt(i) != ' ' && image != null) {
                    g.drawRegion(image, glyphs[f], glyphs[f + 1], glyphs[f + 2], glyphs[f + 3], 0, cx, y, Graphics.TOP | Graphics.LEFT);
                }
                cx += glyphs[f + 2];
            }
            y += step;
        }
    }
}
