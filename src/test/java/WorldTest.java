/*
 * Starts a new game on the first level, then checks drawing, paths, tap walking, the camera,
 * hidden objects and triggers. Each test moves the game's state only inside GameDriver.between,
 * where the game is paused and not painting, and then waits real time so the running loop acts on
 * the change. Assertions read either the shared Game object or pixels of the last painted screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first level: drawing, walking, objects, the camera and triggers. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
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

  /**
   * Puts an actor on a cell between frames and refreshes the view so the next paint and the camera
   * use the new cell.
   */
  private void place(GameStats a, int x, int y) throws InterruptedException {
    game.between(() -> {
      // The cell fields are bytes, so coordinates above 127 would wrap.
      a.col = (byte) x;
      a.row = (byte) y;
      g.refreshView();
    });
  }

  @Test
  public void theLevelIsDrawnWithItsCharacters() throws InterruptedException {
    assertEquals(0, g.currentLayer);
    assertEquals(72, g.mapCols);
    assertEquals(46, g.mapRows);
    GameStats hero = g.hero.actor;
    int x = g.cellScreenX(hero.col, hero.row) - g.cameraX;
    // Samples 20 pixels above the cell's screen point, where the character's body covers the
    // floor.
    int y = Game.cellScreenY(hero.col, hero.row) - g.cameraY - 20;
    int shown = game.screen().getPixel(x, y);
    game.between(() -> hero.visible = false);
    game.waitMs(200);
    // With the hero hidden, the same pixel must show the floor instead, and that floor must not be
    // black.
    int floor = game.screen().getPixel(x, y);
    assertNotEquals(shown, floor);
    assertNotEquals(StartTest.onScreen(0x000000), floor);
  }

  @Test
  public void aWalkGoesRoundAWall() throws InterruptedException {
    GameStats hero = g.hero.actor;
    // The wall cell 29,14 stands between 29,13 and 29,15: the way goes round it.
    place(hero, 29, 13);
    g.findPath(29, 13, 29, 15);
    int steps = 0;
    // The path is a chain linked by left; the head is skipped, so only the moves are counted.
    for (Node n = g.path.left; n != null; n = n.left) {
      steps++;
    }
    // A straight line would take 2 moves, so 4 shows the way goes round the wall.
    assertEquals(4, steps);
    g.findPath(29, 13, 29, 14);
    // The target is the wall cell itself, so no path is found.
    assertNull(g.path);
    game.between(() -> g.walkTo(hero, 29, 15));
    game.waitMs(1500);
    assertEquals(29, hero.col);
    assertEquals(15, hero.row);
    assertFalse(Game.isMoving(hero));
  }

  @Test
  public void aTapWalksThereAndTheCameraFollows() throws InterruptedException {
    GameStats hero = g.hero.actor;
    place(hero, 30, 20);
    int x = g.cellScreenX(33, 22) - g.cameraX;
    int y = Game.cellScreenY(33, 22) - g.cameraY;
    game.tap(x, y);
    game.waitMs(1500);
    assertEquals(33, hero.col);
    assertEquals(22, hero.row);
    // After the walk the camera has centred on the hero's cell.
    assertEquals(Game.screenWidth / 2, g.cellScreenX(33, 22) - g.cameraX);
  }

  @Test
  public void aHiddenObjectIsNotDrawnAndNoLongerBlocks() throws InterruptedException {
    TileInfo door = g.tiles[235];
    place(g.hero.actor, 64, 20);
    // The door object's pixel is sampled 10 above its anchor; from 64,20 the door blocks any way
    // to 64,17.
    int shown = game.screen().getPixel(door.screenX - g.cameraX, door.screenY - g.cameraY - 10);
    g.findPath(64, 20, 64, 17);
    assertNull(g.path);
    game.between(() -> g.hideObject(235));
    game.waitMs(200);
    assertNotEquals(shown, game.screen().getPixel(door.screenX - g.cameraX, door.screenY - g.cameraY - 10));
    g.findPath(64, 20, 64, 17);
    assertTrue(g.path != null);
  }

  @Test
  public void aTriggerFiresOnEnteringOnlyAndAOnceTriggerOnce() throws InterruptedException {
    GameStats hero = g.hero.actor;
    ItemState corridor = g.triggers[101];
    place(hero, 14, 20);
    game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    game.waitMs(300);
    assertTrue(corridor.triggered);
    corridor.triggered = false;
    game.waitMs(300);
    assertFalse(corridor.triggered);
    ItemState hall = g.triggers[105];
    place(hero, 29, 26);
    game.key(KeyEvent.KEYCODE_DPAD_DOWN);
    game.waitMs(300);
    // Stepping down from 29,26 enters trigger 105, which starts script 50 and hides itself, so it
    // cannot fire again.
    assertEquals(50, Game.scriptId);
    assertFalse(hall.visible);
  }
}
