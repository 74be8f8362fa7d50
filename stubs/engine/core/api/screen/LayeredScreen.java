package engine.core.api.screen;

import legacy.api.graphics.FrameListener;

import java.util.Vector;

/**
 * Stand-in for the emulator's displayable UI.
 */
public interface LayeredScreen {
  void setFrameListener(FrameListener listener);
  void addLayer(Layer layer);
  Vector getLayers();
  void removeLayer(Layer layer);
  void onIdle();
  void attachView();
}
