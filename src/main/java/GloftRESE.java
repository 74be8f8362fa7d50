/*
 * Entry point driven by the platform through onStart, onPause and onStop. The first onStart builds
 * and initializes the Game, makes it the current display and queues it with callSerially. Later
 * starts show it again and resume it. onStop only sets Game.errorCode to -1.
 */
import platform.api.app.AppProperties;
import platform.api.ui.DisplayManager;

public final class GloftRESE
extends AppProperties {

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
      mainScreen.init();
      Game.sceneHost = DisplayManager.getInstance();
      Game.sceneHost.setCurrent(mainScreen);
      Game.sceneHost.callSerially(mainScreen);
    } else {
      Game.sceneHost.setCurrent(mainScreen);
      mainScreen.resume();
    }
  }

  @Override
  public final void onPause() {
    // Relies on onStart having run first, because mainScreen is null until then.
    mainScreen.pause();
  }

  @Override
  public final void onStop() {
    if (mainScreen != null) {
      Game.errorCode = -1;
    }
  }


}
