import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.render.screen.GameScreen;

import engine.core.api.Platform;

import launcher.app.main.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game through HostActivity under Robolectric as the Android host would (create,
 * resume, the surface made), then plays waits, keys, typed text and taps on it and reads its
 * screen.
 */
final class GameDriver {
  final ActivityController<HostActivity> controller;
  final HostActivity activity;
  final SurfaceView view;
  /** Whether waits print each script step that starts, each message, and the story going idle. */
  boolean trace;
  /**
   * -2 matches neither a script id nor the idle mark -1, so the first traced wait always prints
   * the story's state.
   */
  private int lastStep = -2;
  private String lastShown;
  /**
   * One flag per trigger id; a game with more than 200 triggers would run past it.
   */
  private final boolean[] fired = new boolean[200];

  GameDriver() {
    // The application keeps its game in statics; a new start needs them cleared.
    GloftRESE.mainScreen = null;
    Game.errorCode = 0;
    // What a device has: the app's data folder, where sounds are copied, and a media player that
    // can play them.
    new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
    // Every media source reports 100 ms long and ready at once; ShadowMediaPlayer rejects sources
    // it has no info for.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    controller = Robolectric.buildActivity(HostActivity.class).setup();
    activity = controller.get();
    idle();
    // Null if the window holds no SurfaceView, which then fails on the next line.
    view = findSurface(activity.getWindow().getDecorView());
    SurfaceHolder holder = view.getHolder();
    // Robolectric makes no real surface, so each callback on the fake holder is told of one here.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
  }

  private static SurfaceView findSurface(View v) {
    if (v instanceof SurfaceView) {
      return (SurfaceView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        SurfaceView found = findSurface(((ViewGroup) v).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A new game from the title with the prologue skipped: script 0 is over, on the first level. */
  Game newGameOnFirstLevel() throws InterruptedException {
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    // Trigger 100 is hidden before the second OK; that is what skips the prologue.
    GloftRESE.mainScreen.triggers[100].visible = false;
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    return GloftRESE.mainScreen;
  }

  /** Runs r between two frames: the game paused and not painting. */
  void between(Runnable r) throws InterruptedException {
    controller.pause();
    waitMs(100);
    // The same lock screen() takes. An exception from r leaves the activity paused.
    synchronized (Platform.getInstance().getDisplay()) {
      r.run();
    }
    controller.resume();
  }

  /** Runs what was posted to the UI thread. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the game run for ms milliseconds of real time, serving the UI thread meanwhile. */
  void waitMs(long ms) throws InterruptedException {
    // Runs at least once. Sleeps end at 20 ms or the deadline: waitMs(50) sleeps 20, 20, 10.
    long end = System.currentTimeMillis() + ms;
    do {
      idle();
      Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
      traceStep();
    } while (System.currentTimeMillis() < end);
    idle();
  }

  // Prints each trigger that fires, each script step that starts, each message, and the story going idle
  private void traceStep() {
    Game game = GloftRESE.mainScreen;
    if (!trace || game == null || game.triggers == null) {
      return;
    }
    for (int id = 0; id < game.triggers.length; id++) {
      ItemState t = game.triggers[id];
      // fired[id] follows each change; only a rise to true prints, so a reset trigger prints
      // again.
      if (t != null && t.triggered != fired[id] && (fired[id] = t.triggered)) {
        System.out.println("trigger " + id + " starts script " + game.triggerScript[id]);
      }
    }
    String shown = Game.gameState != Game.MESSAGE ? null
        : game.helpPage >= 0 ? "help page " + game.helpPage : game.messageText;
    if (shown != null && !shown.equals(lastShown)) {
      System.out.println("shows " + shown);
    }
    // Reset to null between messages, so the same text shown twice prints twice.
    lastShown = shown;
    int step = Game.scriptPhase == 2 ? -1 : Game.scriptId;
    if (step != lastStep) {
      GameStats me = game.activePlayer.actor;
      System.out.println(step < 0 ? "idle at " + me.col + " " + me.row + " on level " + game.currentLayer : "script " + step);
    }
    lastStep = step;
  }

  /**
   * Reads what the story shows, as a user would: presses OK on each message until the story is
   * idle again, waits for a code or a number, or has stood still for 5 s (it waits for a walk or
   * a strike); at most ms milliseconds.
   */
  void read(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    long still = System.currentTimeMillis() + 5000;
    String last = "";
    while (System.currentTimeMillis() < end && System.currentTimeMillis() < still
        && Game.gameState != Game.TEXT_ENTRY && Game.gameState != Game.PROMPT) {
      Game game = GloftRESE.mainScreen;
      String now = Game.scriptId + " " + game.step + " " + game.activePlayer.actor.col + " "
          + game.activePlayer.actor.row + " " + game.currentLayer;
      if (!now.equals(last)) {
        last = now;
        still = System.currentTimeMillis() + 5000;
      }
      if (Game.gameState == Game.MESSAGE) {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitMs(150);
        still = System.currentTimeMillis() + 5000;
      } else if (Game.scriptPhase == 2) {
        waitMs(400);
        if (Game.scriptPhase == 2 && Game.gameState != Game.MESSAGE) {
          return;
        }
      } else {
        waitMs(100);
      }
    }
  }

  /**
   * Walks the active character to cell x, y as a user would: taps the farthest cell of its way
   * that the screen shows clear of the buttons, and again from where it stops, until it stands
   * there or comes no nearer; OK first closes a message.
   */
  void go(int x, int y) throws InterruptedException {
    for (int tries = 0; tries < 20; tries++) {
      waitMs(100);
      if (Game.gameState == Game.MESSAGE) {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
      }
      Game game = GloftRESE.mainScreen;
      GameStats me = game.activePlayer.actor;
      int[] tap = new int[2];
      // findPath writes game.path, which the game shares, so it runs between frames and is cleared
      // after.
      between(() -> {
        game.findPath(me.col, me.row, x, y);
        int cx = me.col;
        int cy = me.row;
        for (Node n = game.path == null ? null : game.path.left; n != null; n = n.left) {
          cx += LevelData.directions[n.kind][0];
          cy += LevelData.directions[n.kind][1];
          int sx = game.cellScreenX(cx, cy) - game.cameraX;
          int sy = Game.cellScreenY(cx, cy) - game.cameraY;
          // Keeps the last, that is farthest, cell of the way inside the clear area.
          if (sx >= 15 && sx <= 345 && sy >= 30 && sy <= 520) {
            tap[0] = sx;
            tap[1] = sy;
          }
        }
        game.clearPath();
      });
      // A kept tap has a y of at least 30, so 0 means no path or no cell on screen.
      if (tap[1] == 0) {
        break;
      }
      int fromX = me.col;
      int fromY = me.row;
      tap(tap[0], tap[1]);
      for (int i = 0; i < 100 && Game.isMoving(me); i++) {
        waitMs(100);
      }
      if (me.col == x && me.row == y || me.col == fromX && me.row == fromY) {
        break;
      }
    }
    GameStats me = GloftRESE.mainScreen.activePlayer.actor;
    if (me.col != x || me.row != y) {
      System.out.println("go " + x + " " + y + ": stops at " + me.col + " " + me.row);
    }
  }

  void key(int keyCode) throws InterruptedException {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    waitMs(150);
  }

  void type(String text) throws InterruptedException {
    // getEvents gives null for text the virtual keyboard cannot type, and the loop then throws.
    KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
    for (KeyEvent event : events) {
      activity.dispatchKeyEvent(event);
      if (event.getAction() == KeyEvent.ACTION_UP) {
        waitMs(100);
      }
    }
  }

  /** A tap at x, y of the 360x640 game screen. */
  void tap(int x, int y) throws InterruptedException {
    GameScreen screen = (GameScreen) GloftRESE.mainScreen.ui;
    // +0.5 aims at the pixel's centre: with scale 2, x 100 becomes 201.
    float rawX = (x + 0.5F) * field(screen, "scaleX", Float.class);
    float rawY = (y + 0.5F) * field(screen, "scaleY", Float.class);
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, rawY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rawX, rawY, 0));
    waitMs(150);
  }

  /** A copy of the game screen as last painted. */
  Bitmap screen() {
    Object display = Platform.getInstance().getDisplay();
    synchronized (display) {
      Bitmap buffer = field(GloftRESE.mainScreen.ui, "buffer", Bitmap.class);
      // Copied under the paint lock: a whole frame, untouched by later paints.
      return buffer.copy(Bitmap.Config.ARGB_8888, false);
    }
  }

  void save(File file) throws IOException {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      screen().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** Ends the activity and waits until the game loop has returned. */
  void stop() throws InterruptedException {
    controller.pause().stop().destroy();
    idle();
    CountDownLatch done = new CountDownLatch(1);
    // Runs only when the game serves its queue; after 10 s this returns regardless.
    Game.sceneHost.callSerially(done::countDown);
    done.await(10, TimeUnit.SECONDS);
  }

  private static <T> T field(Object owner, String name, Class<T> type) {
    try {
      // Read from GameScreen's fields, so owner must be a GameScreen; a float field comes back as
      // a Float.
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return type.cast(f.get(owner));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
