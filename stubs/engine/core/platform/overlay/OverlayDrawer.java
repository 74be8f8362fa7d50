package engine.core.platform.overlay;

/**
 * Stand-in for the emulator's on-screen overlay painter; none is used.
 */
public interface OverlayDrawer {
}
