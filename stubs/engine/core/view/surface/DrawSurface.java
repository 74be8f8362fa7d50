package engine.core.view.surface;

/**
 * Stand-in for the emulator's repaint listener: a view that draws the given android.graphics.Rect.
 */
public interface DrawSurface {
  void draw(Object repaintObject);
}
