import platform.api.app.AppProperties;
import platform.api.ui.DisplayManager;
import legacy.api.graphics.ScreenContent;

public final class GloftRESE
extends AppProperties {

  /**
   * Kept static so that a later onStart reuses this game instead of creating a second one.
   */
  public static Game mainScreen;
  public static GloftRESE instance;

  public GloftRESE() {
    instance = this;
  }

  @Override
  public final void onStart() {
    // the first start creates the game, later starts show the existing one again
    if (mainScreen == null) {
      mainScreen = new Game(this);
      mainScreen.start2();
      Game.sceneHost = DisplayManager.getInstance();
      Game.sceneHost.setCurrent((ScreenContent) mainScreen);
      Game.sceneHost.callSerially((Runnable) mainScreen);
    } else {
      Game.sceneHost.setCurrent((ScreenContent) mainScreen);
      mainScreen.pause();
    }
  }

  @Override
  public final void onPause() {
    mainScreen.start();
  }

  @Override
  public final void onStop() {
    if (mainScreen != null) {
      // Set only when a game exists; a stop before the first start leaves errorCode alone.
      Game.errorCode = -1;
    }
  }


}
