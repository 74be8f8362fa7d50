/*
 * Starts the game the way the Android host does, through GameDriver, and checks that what the game
 * paints reaches the screen buffer and that a tap and a key reach the game; each test builds a
 * fresh driver and stops it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game started as the Android host starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private GameDriver game;

  @Before
  public void start() {
    game = new GameDriver();
  }

  @After
  public void stop() throws InterruptedException {
    game.stop();
  }

  // A colour as the RGB 565 screen keeps it
  static int onScreen(int rgb) {
    // Rounds the expected colour through a 1x1 RGB 565 bitmap, so it loses the same low bits the
    // screen's pixels lose and an exact comparison still holds.
    Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    // Callers pass plain 0xRRGGBB, so full alpha is added before erasing.
    pixel.eraseColor(0xFF000000 | rgb);
    return pixel.getPixel(0, 0);
  }

  @Test
  public void theScreenShowsWhatGamePainted() throws InterruptedException {
    game.waitMs(300);
    // The title's panel
    assertEquals(onScreen(0x102040), game.screen().getPixel(MenuLayout.originX + 5, MenuLayout.originY + 5));
    assertEquals(onScreen(0x000000), game.screen().getPixel(1, 1));
  }

  @Test
  public void aTapAndAKeyReachGame() throws InterruptedException {
    // On the title a tap opens a message, and OK then closes it.
    game.tap(100, 200);
    assertEquals(Game.MESSAGE, Game.gameState);
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertNotEquals(Game.MESSAGE, Game.gameState);
  }
}
