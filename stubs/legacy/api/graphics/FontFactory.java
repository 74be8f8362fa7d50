package legacy.api.graphics;

import engine.core.api.Platform;

import java.util.HashMap;

/**
 * Stand-in for the J2ME-style font (MIDP Font). One instance per face, style and size, so fonts
 * compare by identity; widths and heights come from the platform's text metrics.
 */
public final class FontFactory {
  public static final int FACE_SYSTEM = 0;
  public static final int FACE_MONOSPACE = 32;
  public static final int FACE_PROPORTIONAL = 64;
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;
  public static final int STYLE_UNDERLINED = 4;
  public static final int SIZE_SMALL = 8;
  public static final int SIZE_MEDIUM = 0;
  public static final int SIZE_LARGE = 16;

  private static final HashMap<Integer, FontFactory> fonts = new HashMap<>();

  private final int face;
  private final int style;
  private final int size;

  private FontFactory(int face, int style, int size) {
    this.face = face;
    this.style = style;
    this.size = size;
  }

  /**
   * Any face, style and size are accepted and cached here, unlike MIDP Font.getFont, which throws
   * IllegalArgumentException for values that are not legal.
   */
  public static synchronized FontFactory getFont(int face, int style, int size) {
    Integer key = (face << 16) | (style << 8) | size;
    FontFactory font = fonts.get(key);
    if (font == null) {
      font = new FontFactory(face, style, size);
      fonts.put(key, font);
    }
    return font;
  }

  public static FontFactory getDefaultFont() {
    return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
  }

  public int getFace() {
    return face;
  }

  public int getStyle() {
    return style;
  }

  public int getSize() {
    return size;
  }

  public int stringWidth(String text) {
    return Platform.getInstance().getTextMetrics().measureString(this, text);
  }

  public int getHeight() {
    return Platform.getInstance().getTextMetrics().getLineHeight(this);
  }
}
