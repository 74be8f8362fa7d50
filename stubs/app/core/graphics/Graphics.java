/*
 * Declares the drawing context as an abstract type only, so every call in this stub depends on a
 * subclass; the anchor constants are distinct bits that callers combine with OR.
 */
package app.core.graphics;

import legacy.api.graphics.FontFactory;

/**
 * Stand-in for the J2ME-style drawing context (MIDP Graphics) that the game imports. The Android
 * implementation is app.render.Renderer.
 */
public abstract class Graphics {
  public static final int HCENTER = 1;
  public static final int VCENTER = 2;
  public static final int LEFT = 4;
  public static final int RIGHT = 8;
  public static final int TOP = 16;
  public static final int BOTTOM = 32;
  public static final int BASELINE = 64;

  public abstract void setColor(int rgb);
  public abstract int getColor();
  public abstract void setFont(FontFactory font);
  public abstract FontFactory getFont();
  public abstract void translate(int x, int y);
  public abstract int getTranslateX();
  public abstract int getTranslateY();
  public abstract void setClip(int x, int y, int w, int h);
  public abstract void clipRect(int x, int y, int w, int h);
  public abstract int getClipX();
  public abstract int getClipY();
  public abstract int getClipWidth();
  public abstract int getClipHeight();
  public abstract void fillRect(int x, int y, int w, int h);
  public abstract void drawRect(int x, int y, int w, int h);
  public abstract void drawLine(int x1, int y1, int x2, int y2);
  public abstract void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle);
  public abstract void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);
  public abstract void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
  public abstract void drawString(String text, int x, int y, int anchor);
  public abstract void drawImage(OffscreenImage img, int x, int y, int anchor);
  public abstract void drawRegion(OffscreenImage src, int xSrc, int ySrc, int w, int h, int transform, int xDst, int yDst, int anchor);
  public abstract void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha);
}
