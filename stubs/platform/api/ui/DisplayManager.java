package platform.api.ui;

import app.render.screen.GameScreen;

import engine.core.GameHost;

import launcher.app.main.ActivityHolder;
import launcher.app.main.HostActivity;

import legacy.api.graphics.BaseCanvas;
import legacy.api.graphics.CanvasController;
import legacy.api.graphics.ScreenContent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the J2ME-style display (MIDP Display): shows a canvas through the Android screen
 * made for it, and runs serial calls in order on one event thread that is not the UI thread.
 */
public final class DisplayManager {
  private static DisplayManager instance;
  private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "events");
    thread.setDaemon(true);
    return thread;
  });

  public static synchronized DisplayManager getInstance() {
    if (instance == null) {
      instance = new DisplayManager();
    }
    return instance;
  }

  public void setCurrent(ScreenContent content) {
    ((CanvasController) GameHost.getCurrentApp().getController()).setCurrent(content);
    if (content instanceof BaseCanvas) {
      if (content.ui == null) {
        content.ui = new GameScreen((HostActivity) ActivityHolder.activity, (BaseCanvas) content);
      }
      ((GameScreen) content.ui).attachView();
    }
  }

  /**
   * This runs on its own thread and is not serialized with paint and key events as in MIDP.
   */
  public void callSerially(Runnable r) {
    events.execute(r);
  }
}
