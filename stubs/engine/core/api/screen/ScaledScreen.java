package engine.core.api.screen;

/**
 * Stand-in for the emulator's canvas UI.
 */
public interface ScaledScreen extends LayeredScreen {
}
