package engine.core.api;

import legacy.api.graphics.FontFactory;

/**
 * Stand-in for the emulator's font manager.
 */
public interface TextMetrics {
  int measureString(FontFactory font, String text);
  int measureSubstring(FontFactory font, String text, int offset, int length);
  int getLineHeight(FontFactory font);
}
