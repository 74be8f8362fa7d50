/*
 * Renders printable ASCII from DejaVuSans with java.awt, breaks each glyph into horizontal runs of
 * lit pixels, and writes the runs as sprite frames to font.bin, plus a character-to-frame table to
 * font.map. main works in one pass: it measures the font, builds frames 0 and 1, rasterizes each
 * character into a padded cell, checks whether any offset leaves the signed-byte range, then
 * writes modules, fmodules, frames and bounds in that order. The longest run found sets how many
 * modules exist. The helpers only encode integers and test pixels.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the message font src/main/resources/font.bin (PngSpriteFont format, notes/sprite.md 5(a))
 * and its glyph table font.map, from DejaVuSans rendered by java.awt.
 * Run from the project root: java tools/GenFont.java
 *
 * font.bin: module 0 = marker, module w (1..N) = white filled rectangle w x 1; frame 0 = metrics,
 * frame 1 = fallback box, frame 2 + (c - 32) = ASCII c (32..126): a marker at (advance, 0), then one
 * rectangle per horizontal run of lit pixels, placed relative to the baseline.
 * font.map: u16 count, then the shorts of loadGlyphTable (128 buckets), all big-endian.
 */
public class GenFont {
  /**
   * Font.createFont throws if this file is absent, so the tool only runs where the font is
   * installed at this path.
   */
  static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
  static final float SIZE = 14f;
  /**
   * A pixel counts as lit when its blue channel reaches this value; with antialiasing on, raising
   * it thins glyphs and lowering it thickens them.
   */
  static final int THRESHOLD = 112;
  static final int LEADING = 0;
  static final int WHITE = 0xFFFFFFFF;

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    Font font = Font.createFont(Font.TRUETYPE_FONT, new File(TTF)).deriveFont(SIZE);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    int baseline = fm.getAscent();
    int descent = fm.getDescent();
    // Padding keeps antialiased edges and overhangs inside the image; offsets subtract it again,
    // so parts stay relative to the pen position. For example, ascent 13 and descent 4 give a
    // 25-pixel cell.
    int pad = 4;
    int cell = baseline + descent + 2 * pad;

    // Each frame is a list of fmodules {module, ox, oy}
    List<int[][]> frames = new ArrayList<>();
    // The metrics frame has only module-0 markers, and their y offsets carry -ascent, descent and
    // descent plus leading.
    frames.add(new int[][] {{0, 0, -baseline}, {0, 0, descent}, {0, 0, descent + LEADING}});

    // Fallback: an outline box the size of a capital letter
    int boxW = fm.charWidth('H') - 2;
    int boxH = (int) Math.round(font.createGlyphVector(fm.getFontRenderContext(), "H").getVisualBounds().getHeight());
    List<int[]> box = new ArrayList<>();
    box.add(new int[] {0, fm.charWidth('H'), 0});
    // Rows run from oy -boxH to -1, above the baseline. With an advance of 10, boxW is 8: the top
    // and bottom runs cover x 1 to 8, the sides sit at x 1 and x 8, and columns 0 and 9 stay
    // empty.
    for (int y = 0; y < boxH; y++) {
      int oy = y - boxH;
      if (y == 0 || y == boxH - 1) {
        box.add(new int[] {boxW, 1, oy});
      } else {
        box.add(new int[] {1, 1, oy});
        box.add(new int[] {1, boxW, oy});
      }
    }
    frames.add(box.toArray(new int[0][]));

    // Starting at boxW ensures the module for the box's top edge exists even if no glyph has a run
    // that long.
    int maxRun = boxW;
    for (char c = 32; c <= 126; c++) {
      int adv = fm.charWidth(c);
      int w = adv + 2 * pad;
      BufferedImage img = new BufferedImage(w, cell, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(font);
      g.setColor(java.awt.Color.WHITE);
      g.drawString(String.valueOf(c), pad, pad + baseline);
      g.dispose();
      List<int[]> parts = new ArrayList<>();
      parts.add(new int[] {0, adv, 0});
      for (int y = 0; y < cell; y++) {
        int x = 0;
        while (x < w) {
          if (lit(img, x, y)) {
            int start = x;
            while (x < w && lit(img, x, y)) {
              x++;
            }
            // The run width doubles as the module number. Image row pad+baseline-1 maps to oy -1,
            // the row just above the baseline.
            parts.add(new int[] {x - start, start - pad, y - pad - baseline});
            maxRun = Math.max(maxRun, x - start);
          } else {
            x++;
          }
        }
      }
      frames.add(parts.toArray(new int[0][]));
    }

    boolean wide = false;
    for (int[][] f : frames) {
      for (int[] p : f) {
        wide |= p[1] < -128 || p[1] > 127 || p[2] < -128 || p[2] > 127;
      }
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0xDF);
    out.write(0x03);
    // The value written here depends on wide, which must be settled before anything else is
    // written, because num uses it for every offset.
    u32(out, wide ? 0x400 : 0);
    // The module count includes marker module 0.
    u16(out, maxRun + 1);
    out.write(0xFD);
    out.write(0);
    out.write(0);
    // Module m is a white m x 1 rectangle, so a part's width can be written directly as its module
    // index.
    for (int m = 1; m <= maxRun; m++) {
      out.write(0xFE);
      u32(out, WHITE);
      out.write(m);
      out.write(1);
    }
    int total = 0;
    for (int[][] f : frames) {
      total += f.length;
    }
    u16(out, total);
    // Each fmodule is written as a module byte, then x and y in the chosen width, then a zero
    // byte.
    for (int[][] f : frames) {
      for (int[] p : f) {
        out.write(p[0]);
        num(out, p[1], wide);
        num(out, p[2], wide);
        out.write(0);
      }
    }
    u16(out, frames.size());
    // Each frame is written as a part count (one byte) and the index of its first fmodule, taken
    // from a running sum.
    int first = 0;
    for (int[][] f : frames) {
      out.write(f.length);
      u16(out, first);
      first += f.length;
    }
    // Frame rectangles: the bounds of the visible parts (zeros for frames without any)
    for (int[][] f : frames) {
      // Markers have width 0, so they are left out of the bounds. Each run is one pixel tall: a
      // part {3, 2, -5} spans x 2 to 5 and y -5 to -4.
      int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
      for (int[] p : f) {
        if (p[0] != 0) {
          x0 = Math.min(x0, p[1]);
          y0 = Math.min(y0, p[2]);
          x1 = Math.max(x1, p[1] + p[0]);
          y1 = Math.max(y1, p[2] + 1);
        }
      }
      if (x0 == Integer.MAX_VALUE) {
        x0 = y0 = x1 = y1 = 0;
      }
      num(out, x0, wide);
      num(out, y0, wide);
      num(out, x1 - x0, wide);
      num(out, y1 - y0, wide);
    }
    u16(out, 0);
    u16(out, 0);
    write("src/main/resources/font.bin", out.toByteArray());

    ByteArrayOutputStream map = new ByteArrayOutputStream();
    // The count is 257 shorts: the bucket count plus one pair per bucket.
    be16(map, 1 + 2 * 128);
    be16(map, 128);
    for (int i = 0; i < 128; i++) {
      be16(map, i);
      // Codes 32 to 126 map to their glyph frame, for example 'A' (65) to frame 35; every other
      // code maps to the fallback box.
      be16(map, i >= 32 && i <= 126 ? 2 + i - 32 : 1);
    }
    write("src/main/resources/font.map", map.toByteArray());

    System.out.println("baseline " + baseline + ", lineHeight " + (baseline + descent) + ", leading "
        + LEADING + ", space " + fm.charWidth(' ') + ", modules " + (maxRun + 1) + ", fmodules " + total
        + ", frames " + frames.size() + ", s16 " + wide);
  }

  static boolean lit(BufferedImage img, int x, int y) {
    // White text on black makes all channels equal, so the low byte (blue) is enough.
    return (img.getRGB(x, y) & 0xFF) >= THRESHOLD;
  }

  static void u16(ByteArrayOutputStream out, int v) {
    out.write(v & 0xFF);
    out.write((v >> 8) & 0xFF);
  }

  static void u32(ByteArrayOutputStream out, int v) {
    u16(out, v);
    // The unsigned shift splits negative values such as WHITE correctly into their high 16 bits.
    u16(out, v >>> 16);
  }

  /**
   * Writes the low byte in two's complement, or a little-endian 16-bit value when wide.
   */
  static void num(ByteArrayOutputStream out, int v, boolean wide) {
    if (wide) {
      u16(out, v);
    } else {
      out.write(v & 0xFF);
    }
  }

  /**
   * Unlike font.bin, font.map is big-endian.
   */
  static void be16(ByteArrayOutputStream out, int v) {
    out.write((v >> 8) & 0xFF);
    out.write(v & 0xFF);
  }

  static void write(String name, byte[] data) throws IOException {
    // Creates src/main/resources if it does not exist yet.
    new File(name).getParentFile().mkdirs();
    try (FileOutputStream f = new FileOutputStream(name)) {
      f.write(data);
    }
  }
}
