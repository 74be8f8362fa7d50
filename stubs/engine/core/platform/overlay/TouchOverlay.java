package engine.core.platform.overlay;

/**
 * Stand-in for the emulator's touch overlay; none is used.
 */
public interface TouchOverlay {
  boolean handlesTouch();
}
