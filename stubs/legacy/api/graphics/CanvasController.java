package legacy.api.graphics;

import app.core.graphics.Graphics;

import engine.core.GameController;
import engine.core.api.Platform;

/**
 * Stand-in for the emulator's display access: hands paint, key and pointer events to the canvas
 * that is shown. It lives beside BaseCanvas so that it reaches the canvas's protected callbacks.
 */
public final class CanvasController implements GameController {
  private volatile BaseCanvas current;

  public void setCurrent(ScreenContent content) {
    BaseCanvas previous = current;
    current = content instanceof BaseCanvas ? (BaseCanvas) content : null;
    if (previous != null && previous != current) {
      previous.hideNotify();
    }
    if (current != null && previous != current) {
      current.showNotify();
    }
  }

  @Override
  public void paint(Graphics g) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.paint(g);
    }
  }

  @Override
  public void keyPressed(int keyCode) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.keyPressed(keyCode);
    }
  }

  @Override
  public void keyRepeated(int keyCode) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.keyRepeated(keyCode);
    }
  }

  @Override
  public void keyReleased(int keyCode) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.keyReleased(keyCode);
    }
  }

  @Override
  public void pointerPressed(int x, int y) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.pointerPressed(x, y);
    }
  }

  @Override
  public void pointerReleased(int x, int y) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.pointerReleased(x, y);
    }
  }

  @Override
  public void pointerDragged(int x, int y) {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.pointerDragged(x, y);
    }
  }

  @Override
  public void sizeChanged() {
    BaseCanvas canvas = current;
    if (canvas != null) {
      canvas.sizeChanged(Platform.getInstance().getDisplay().getWidth(), Platform.getInstance().getDisplay().getHeight());
    }
  }
}
