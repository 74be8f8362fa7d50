package engine.core.api;

import engine.core.platform.device.DisplayManager;

/**
 * Stand-in for the emulator's device: holds the device display, the input method and the font
 * manager that the Android host creates.
 */
public final class Platform {
  private static final Platform instance = new Platform();
  private DisplayManager display;
  private KeyMapper keyMapper;
  private TextMetrics textMetrics;

  public static Platform getInstance() {
    return instance;
  }

  public void init(DisplayManager display, KeyMapper keyMapper, TextMetrics textMetrics) {
    this.display = display;
    this.keyMapper = keyMapper;
    this.textMetrics = textMetrics;
  }

  public DisplayManager getDisplay() {
    return display;
  }

  public DisplayManager getDisplayManager() {
    return display;
  }

  public KeyMapper getKeyMapper() {
    return keyMapper;
  }

  public TextMetrics getTextMetrics() {
    return textMetrics;
  }
}
