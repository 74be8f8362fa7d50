package engine.core.api;

/**
 * Stand-in for the emulator's input method. keyListener is the text-entry listener; none is set,
 * so every key reaches the display controller.
 */
public abstract class KeyMapper {
  protected Object keyListener;

  public abstract int getGameAction(int keyCode);
}
