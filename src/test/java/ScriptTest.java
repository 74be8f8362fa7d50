import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script phase machine, and scripts of the runners started as a trigger does. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
  private GameDriver game;
  private Game g;

  @Before
  public void start() throws InterruptedException {
    game = new GameDriver();
    g = game.newGameOnFirstLevel();
  }

  @After
  public void stop() throws InterruptedException {
    game.stop();
  }

  // Starts a script on a level, as its trigger there would
  private void run(int level, int script) throws InterruptedException {
    // Set between frames, so the loop does not see the new id with an old phase; then 200 ms to
    // run.
    game.between(() -> {
      g.setControlMode(level);
      Game.scriptId = script;
      Game.scriptPhase = 0;
    });
    game.waitMs(200);
  }

  @Test
  public void setBusyStepsThePhases() throws InterruptedException {
    // Between frames, so only these calls move the phases.
    game.between(() -> {
      Game.scriptId = 170;
      Game.scriptPhase = 0;
      Game.setBusy(false);
      assertEquals(1, Game.scriptPhase);
      // From phase 1 the next script of the chain starts.
      Game.setBusy(false);
      assertEquals(0, Game.scriptPhase);
      assertEquals(171, Game.scriptId);
      Game.scriptPhase = 3;
      Game.setBusy(false);
      assertEquals(1, Game.scriptPhase);
      Game.setBusy(true);
      assertEquals(2, Game.scriptPhase);
      assertEquals(0, Game.scriptId);
      // A finished script stays finished.
      Game.setBusy(false);
      assertEquals(2, Game.scriptPhase);
      assertEquals(0, Game.scriptId);
    });
  }

  @Test
  public void aTutorialScriptUnlocksAndSaves() throws InterruptedException {
    run(1, 600);
    assertEquals(1, g.unlockFlags & 1);
    // The flag is also kept in the shared preferences "progress".
    assertEquals(1, game.activity.getSharedPreferences("progress", 0).getInt("unlockFlags", 0));
    assertEquals(2, Game.scriptPhase);
  }

  @Test
  public void aSecondTutorialScriptClearsTheExitOnceItsMessageCloses() throws InterruptedException {
    g.exitBlocked = true;
    run(2, 530);
    assertEquals(Game.MESSAGE, Game.gameState);
    assertFalse(g.exitBlocked);
    // Phase 2 comes only once the message is closed.
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(2, Game.scriptPhase);
  }

  @Test
  public void theGuideSpeaksOnlyOnceTheOpenLineIsClosed() throws InterruptedException {
    // 550 from step 20, with the hero in the guide's area
    game.between(() -> {
      g.hero.actor.col = 33;
      g.hero.actor.row = 40;
      Game.scriptId = 550;
      Game.scriptPhase = 1;
      g.step = 20;
    });
    game.waitMs(1500);
    assertEquals(Game.text(228), g.messageText);
    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(Game.text(229), g.messageText);
  }

  @Test
  public void aSpawnLetGoWalksWhenAScriptMovesItAgain() throws InterruptedException {
    // The ending (720, then 730) removes the spawns and then walks the creature it still holds.
    game.between(() -> {
      g.setControlMode(3);
      g.marker = g.spawn(3, 1, 12, 1);
      g.removeSpawnedActors();
      g.walkTo(g.marker, 3, 10);
    });
    // 2 s for the two-cell walk from row 12 to 10.
    game.waitMs(2000);
    assertFalse(Game.isMoving(g.marker));
    assertEquals(3, g.marker.col);
    assertEquals(10, g.marker.row);
  }

  @Test
  public void theScreenIsAsBeforeOnceTheMachineHasRun() throws InterruptedException {
    // 190 puts the lights out, 191 runs the machine and leaves the hero at 58, 26, and 192 makes
    // the lights flicker and come on again.
    game.between(() -> {
      g.hero.actor.col = 58;
      g.hero.actor.row = 26;
      g.refreshView();
      g.gotA = true;
      g.gotB = true;
    });
    game.waitMs(500);
    // Read before the chain; 8.5 s is given for 190 to 192 to end.
    int before = game.screen().getPixel(20, 200);
    run(0, 190);
    game.waitMs(8500);
    assertEquals(2, Game.scriptPhase);
    assertEquals(before, game.screen().getPixel(20, 200));
  }
}
