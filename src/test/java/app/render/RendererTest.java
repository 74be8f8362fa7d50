/*
 * Draws into small white bitmaps through Renderer and a mutable OffscreenImage, then reads single
 * pixels. Translation and clip stay set on a Renderer from one call to the next, so later
 * expectations in a test include earlier calls.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import app.core.graphics.Graphics;
import app.core.graphics.OffscreenImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images, regions and RGB arrays land where they are asked to. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
  private static final int RED = 0xFFFF0000;
  private static final int BLUE = 0xFF0000FF;
  private static final int WHITE = 0xFFFFFFFF;

  // A 2x1 image: red on the left, blue on the right
  private static OffscreenImage redBlue() {
    // processAlpha false makes both pixels opaque.
    return OffscreenImage.createRGBImage(new int[] {RED, BLUE}, 2, 1, false);
  }

  /**
   * Hands the renderer back through the array and returns the white 8x8 bitmap it draws into.
   */
  private static Bitmap target(Renderer[] renderer) {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(WHITE);
    renderer[0] = new Renderer(bitmap);
    return bitmap;
  }

  @Test
  public void imagesAndRgbArraysAreDrawnAtTheirPlace() {
    Renderer[] g = new Renderer[1];
    Bitmap bitmap = target(g);
    // The translation of 1,1 moves the 2x1 image drawn at 2,3 to 3,4 for red and 4,4 for blue.
    g[0].translate(1, 1);
    g[0].drawImage(redBlue(), 2, 3, Graphics.TOP | Graphics.LEFT);
    assertEquals(RED, bitmap.getPixel(3, 4));
    assertEquals(BLUE, bitmap.getPixel(4, 4));
    // Offset 2 selects RED as the single 1x1 pixel, and the translation still in force puts it at
    // 1,1; 0,0 stays white.
    g[0].drawRGB(new int[] {BLUE, 0, RED}, 2, 1, 0, 0, 1, 1, true);
    assertEquals(RED, bitmap.getPixel(1, 1));
    assertEquals(WHITE, bitmap.getPixel(0, 0));
  }

  @Test
  public void regionsAreTransformedAndClipped() {
    Renderer[] g = new Renderer[1];
    Bitmap bitmap = target(g);
    // Mirrored: blue then red
    g[0].drawRegion(redBlue(), 0, 0, 2, 1, 2, 0, 0, 0);
    assertEquals(BLUE, bitmap.getPixel(0, 0));
    assertEquals(RED, bitmap.getPixel(1, 0));
    // Rotated 90 degrees clockwise: red above blue
    g[0].drawRegion(redBlue(), 0, 0, 2, 1, 5, 4, 2, 0);
    assertEquals(RED, bitmap.getPixel(4, 2));
    assertEquals(BLUE, bitmap.getPixel(4, 3));
    // Only the blue pixel of the region, and nothing outside the clip
    g[0].setClip(6, 0, 1, 8);
    // Source x 1, width 1 takes the blue pixel alone and puts it at 6,6.
    g[0].drawRegion(redBlue(), 1, 0, 1, 1, 0, 6, 6, 0);
    // This row fill across the whole width may land only at 6,7, so 5,7 stays white.
    g[0].fillRect(0, 7, 8, 1);
    assertEquals(BLUE, bitmap.getPixel(6, 6));
    assertEquals(WHITE, bitmap.getPixel(7, 6));
    assertEquals(WHITE, bitmap.getPixel(5, 7));
  }

  @Test
  public void aMutableImageIsDrawnIntoFromItsCorner() {
    OffscreenImage image = OffscreenImage.create(4, 4);
    Graphics g = image.getGraphics();
    // setColor takes plain RGB, yet the filled pixel reads opaque red; a new image starts white,
    // as 1,1 shows.
    g.setColor(0xFF0000);
    g.fillRect(0, 0, 1, 1);
    assertEquals(RED, image.getBitmap().getPixel(0, 0));
    assertEquals(WHITE, image.getBitmap().getPixel(1, 1));
  }
}
