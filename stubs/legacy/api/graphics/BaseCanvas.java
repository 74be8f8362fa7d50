package legacy.api.graphics;

import app.core.graphics.Graphics;

import engine.core.api.Platform;

/**
 * Stand-in for the J2ME-style canvas (MIDP Canvas): the game paints it and receives its keys and
 * pointer events through CanvasController.
 */
public abstract class BaseCanvas extends ScreenContent {
  public static final int UP = 1;
  public static final int DOWN = 6;
  public static final int LEFT = 2;
  public static final int RIGHT = 5;
  public static final int FIRE = 8;

  protected abstract void paint(Graphics g);

  protected void keyPressed(int keyCode) {}
  protected void keyReleased(int keyCode) {}
  protected void keyRepeated(int keyCode) {}
  protected void pointerPressed(int x, int y) {}
  protected void pointerReleased(int x, int y) {}
  protected void pointerDragged(int x, int y) {}
  protected void sizeChanged(int w, int h) {}
  protected void showNotify() {}
  protected void hideNotify() {}

  /**
   * This does nothing in this stub; MIDP switches the canvas into full-screen mode.
   */
  public void setFullScreenMode(boolean mode) {}

  public int getGameAction(int keyCode) {
    return Platform.getInstance().getKeyMapper().getGameAction(keyCode);
  }

  public final void repaint() {
    repaint(0, 0, getWidth(), getHeight());
  }

  /** Paints at once, on the calling thread, so serviceRepaints has nothing left to wait for. */
  public final void repaint(int x, int y, int w, int h) {
    Platform.getInstance().getDisplay().repaint(x, y, w, h);
  }

  public final void serviceRepaints() {}
}
