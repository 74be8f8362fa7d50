package engine.core;

/**
 * Stand-in for the emulator's access to a running application: its display controller.
 */
public final class GameApp {
  private final GameController controller;

  public GameApp(GameController controller) {
    this.controller = controller;
  }

  public GameController getController() {
    return controller;
  }
}
