import static org.junit.Assert.assertEquals;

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

  @Test
  public void theScreenShowsWhatGamePainted() throws InterruptedException {
    game.waitMs(300);
    // The screen is RGB 565, which stores the game's 0x202020 as 0x212021.
    assertEquals(0xFF212021, game.screen().getPixel(1, 1));
  }

  @Test
  public void keysAndTapsReachGame() throws InterruptedException {
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(-5, GloftRESE.mainScreen.lastKey);
    assertEquals(Game.FIRE, GloftRESE.mainScreen.getGameAction(GloftRESE.mainScreen.lastKey));
    game.tap(100, 200);
    assertEquals(100, GloftRESE.mainScreen.pointerX);
    assertEquals(200, GloftRESE.mainScreen.pointerY);
  }
}
