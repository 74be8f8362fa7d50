package engine.core;

import app.core.graphics.Graphics;

/**
 * Stand-in for the emulator's display access: the entry point for paints, keys and pointer events.
 */
public interface GameController {
  void paint(Graphics g);
  void keyPressed(int keyCode);
  void keyRepeated(int keyCode);
  void keyReleased(int keyCode);
  void pointerPressed(int x, int y);
  void pointerReleased(int x, int y);
  void pointerDragged(int x, int y);
  void sizeChanged();
}
