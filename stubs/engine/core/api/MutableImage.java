package engine.core.api;

import app.core.graphics.Graphics;
import app.core.graphics.OffscreenImage;

/**
 * Stand-in for the emulator's mutable image: an image that can be drawn into.
 */
public abstract class MutableImage extends OffscreenImage {
  @Override
  public abstract Graphics createDisplay();
}
