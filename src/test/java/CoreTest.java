/*
 * Runs the game under Robolectric through GameDriver, starting a new game on the first level
 * before each test and stopping it after. Tests set the static script fields as a trigger would,
 * wait for the game loop to act on them, and then drive it with key presses. Results are checked
 * in fields of GloftRESE.mainScreen and in the static game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text entry, codes and pausing, in a game started from the title. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
  private GameDriver game;

  @Before
  public void start() throws InterruptedException {
    game = new GameDriver();
    game.newGameOnFirstLevel();
  }

  @After
  public void stop() throws InterruptedException {
    game.stop();
  }

  // Starts a script as a trigger does, and answers its code box
  private void enterCode(int script, String code) throws InterruptedException {
    // Phase 0 runs the script from its start. The wait lets the game loop reach the code box,
    // which the assertion confirms before typing.
    Game.scriptId = script;
    Game.scriptPhase = 0;
    game.waitMs(200);
    assertEquals(Game.TEXT_ENTRY, Game.gameState);
    game.type(code);
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
  }

  @Test
  public void theRightCodeOpensTheWay() throws InterruptedException {
    Game g = GloftRESE.mainScreen;
    enterCode(340, "2236");
    assertEquals("2236", g.code);
    assertFalse(g.tiles[531].visible);
    assertTrue(g.tiles[530].visible);
  }

  @Test
  public void aWrongCodeIsTold() throws InterruptedException {
    Game g = GloftRESE.mainScreen;
    enterCode(340, "1x");
    // The entry is upper-cased and padded with spaces to four characters.
    assertEquals("1X  ", g.code);
    assertEquals(Game.MESSAGE, Game.gameState);
    assertTrue(g.tiles[531].visible);
  }

  @Test
  public void aPromptAnsweredThreeGivesTheReward() throws InterruptedException {
    Game g = GloftRESE.mainScreen;
    Game.scriptId = 360;
    Game.scriptPhase = 0;
    game.waitMs(200);
    assertEquals(Game.PROMPT, Game.gameState);
    for (int i = 0; i < 3; i++) {
      game.key(KeyEvent.KEYCODE_DPAD_UP);
    }
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(3, g.count);
    assertTrue(g.triggers[119].visible);
    assertEquals(Game.MESSAGE, Game.gameState);
  }

  @Test
  public void aWordAfterANewLineDoesNotBreakTheLineBefore() throws InterruptedException {
    game.between(() -> {
      // Element 0 holds the line count, followed by two values for each line, as the indices in
      // the loop read them.
      short[] lines = Game.font.wrapText("aaa bbb\ncccccccccccccccccccccccccccccc", 70);
      // Each line ends after the one before, with a width of zero or more.
      for (int i = 1; i < lines[0]; i++) {
        assertTrue(lines[2 * i + 1] > lines[2 * i - 1]);
        assertTrue(lines[2 * i + 2] >= 0);
      }
    });
  }

  @Test
  public void pausingStopsTheGameAndItsMusic() throws InterruptedException {
    Game g = GloftRESE.mainScreen;
    g.playMusic(1);
    game.controller.pause();
    // The copy that the player was made from is gone.
    assertEquals(0, new File("/data/data/" + game.activity.getPackageName()).list().length);
    // While paused, currentTime must not move over 200 ms and the music must be gone; after
    // resume, both must come back.
    long time = g.currentTime;
    game.waitMs(200);
    assertEquals(time, g.currentTime);
    assertEquals(null, Game.music);
    game.controller.resume();
    game.waitMs(200);
    assertNotEquals(time, g.currentTime);
    assertNotEquals(null, Game.music);
  }
}
