package engine.core.platform.device;

import android.graphics.Rect;

import engine.core.view.surface.DrawSurface;

import java.util.ArrayList;

/**
 * Stand-in for the emulator's device display: the logical screen size, and the views that each
 * repaint draws into, one repaint at a time.
 */
public final class DisplayManager {
  private final ArrayList<DrawSurface> views = new ArrayList<>();
  private int width;
  private int height;

  public synchronized void setLogicalSize(int w, int h) {
    width = w;
    height = h;
  }

  public synchronized int getWidth() {
    return width;
  }

  public synchronized int getHeight() {
    return height;
  }

  public synchronized void addView(DrawSurface view) {
    if (!views.contains(view)) {
      views.add(view);
    }
  }

  public synchronized void removeView(DrawSurface view) {
    views.remove(view);
  }

  public synchronized void repaint(int x, int y, int w, int h) {
    for (DrawSurface view : views) {
      view.draw(new Rect(x, y, x + w, y + h));
    }
  }
}
