package legacy.api.graphics;

/**
 * Stand-in for the J2ME-style command (MIDP Command); its depth is the command's priority.
 */
public class LayerDescriptor {
  private final int depth;

  public LayerDescriptor(int depth) {
    this.depth = depth;
  }

  public int getDepth() {
    return depth;
  }
}
