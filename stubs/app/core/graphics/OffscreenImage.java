package app.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.render.BitmapCanvas;
import app.render.BitmapImage;

/**
 * Stand-in for the J2ME-style image (MIDP Image). Mutable images are app.render.BitmapCanvas,
 * immutable ones app.render.BitmapImage.
 */
public abstract class OffscreenImage {
  public abstract int getWidth();
  public abstract int getHeight();
  public abstract Bitmap getBitmap();

  /** Only a mutable image can be drawn into. */
  public Graphics createDisplay() {
    throw new IllegalStateException("immutable image");
  }

  public final Graphics getGraphics() {
    return createDisplay();
  }

  public boolean isOpaque() {
    return false;
  }

  /** A new mutable image, white. */
  public static OffscreenImage create(int w, int h) {
    return new BitmapCanvas(w, h);
  }

  /** Decodes a PNG held in data[offset..offset+length). */
  public static OffscreenImage createImage(byte[] data, int offset, int length) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    if (bitmap == null) {
      throw new IllegalArgumentException("not an image");
    }
    return new BitmapImage(bitmap);
  }

  public static OffscreenImage createRGBImage(int[] argb, int w, int h, boolean processAlpha) {
    int[] pixels = argb;
    if (!processAlpha) {
      pixels = new int[w * h];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = argb[i] | 0xFF000000;
      }
    }
    return new BitmapImage(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
  }
}
