package engine.core.api.screen;

import legacy.api.graphics.LayerDescriptor;

/**
 * Stand-in for the emulator's command UI.
 */
public interface Layer {
  LayerDescriptor getDescriptor();
}
