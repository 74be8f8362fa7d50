package legacy.api.graphics;

/**
 * Stand-in for the J2ME-style command listener. Nothing in the game uses commands.
 */
public interface FrameListener {
}
