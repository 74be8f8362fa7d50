package engine.core;

/**
 * Stand-in for the emulator's bridge to the running application: the Android host sets the
 * current one.
 */
public final class GameHost {
  private static volatile GameApp currentApp;

  public static GameApp getCurrentApp() {
    return currentApp;
  }

  public static void setCurrentApp(GameApp app) {
    currentApp = app;
  }
}
