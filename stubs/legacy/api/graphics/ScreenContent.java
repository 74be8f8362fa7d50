package legacy.api.graphics;

import engine.core.api.Platform;

/**
 * Stand-in for the J2ME-style displayable (MIDP Displayable): something the display can show.
 */
public abstract class ScreenContent {
  /** The Android screen made for this content the first time it is shown. */
  public Object ui;

  public int getWidth() {
    return Platform.getInstance().getDisplay().getWidth();
  }

  public int getHeight() {
    return Platform.getInstance().getDisplay().getHeight();
  }
}
