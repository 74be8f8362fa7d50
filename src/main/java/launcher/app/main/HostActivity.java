package launcher.app.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.render.KeyInput;
import app.render.TextMeasurer;

import engine.core.GameApp;
import engine.core.GameHost;
import engine.core.api.Platform;
import engine.core.platform.device.DisplayManager;

import legacy.api.graphics.CanvasController;

import platform.api.app.AppProperties;

/**
 * The Android activity that hosts the game: it sets up the device display, keys and fonts, makes
 * the game's application class, and passes the lifecycle and keys on to it.
 */
public class HostActivity extends Activity {
  private Handler handler;
  private KeyInput keyInput;
  private AppProperties app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is set first, so the activity is already reachable while the setup below runs.
    ActivityHolder.activity = this;
    handler = new Handler(Looper.getMainLooper());
    keyInput = new KeyInput();
    // The platform and current app are set up before the application class is made.
    Platform.getInstance().init(new DisplayManager(), keyInput, new TextMeasurer(getResources().getDisplayMetrics()));
    GameHost.setCurrentApp(new GameApp(new CanvasController()));
    try {
      // The application class is in the default package, so it is found by name.
      app = (AppProperties) Class.forName("GloftRESE").getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // If the application class cannot be made, onCreate fails.
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The game starts or resumes each time the activity comes to the front.
    app.onStart();
  }

  @Override
  protected void onPause() {
    // The game is paused before the activity finishes pausing.
    app.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    app.onStop();
    super.onDestroy();
  }

  // Back, volume and menu keep their Android meaning; other keys go to the game
  private static boolean isGameKey(int keyCode) {
    return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU
        && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (!isGameKey(keyCode)) {
      // Non-game keys go to Android, which keeps back, menu and volume working.
      return super.onKeyDown(keyCode, event);
    }
    keyInput.pressKey(event);
    // Returning true consumes the key, so Android does not act on it as well.
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (!isGameKey(keyCode)) {
      return super.onKeyUp(keyCode, event);
    }
    keyInput.releaseKey(event);
    return true;
  }

  /** Runs r later on the UI thread, after whatever was posted before it. */
  public void runOnUi(Runnable r) {
    // The handler uses the main looper, so r runs on the UI thread even when posted from another
    // thread.
    handler.post(r);
  }

  public Platform getHost() {
    return Platform.getInstance();
  }
}
