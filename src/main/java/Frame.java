/**
 * Holds one sprite frame's points, layer, flip, offsets and id, with an empty constructor and a
 * copy constructor.
 */
final class Frame {
  ShortPair[] points;
  boolean owned;
  byte layer;
  byte flip;
  short sx;
  short sy;
  int id;

  public Frame() {
  }

  /**
   * Copies only the scalar fields, so points stays null in the new frame.
   */
  public Frame(Frame other) {
    this.owned = other.owned;
    this.layer = other.layer;
    this.id = other.id;

    this.flip = other.flip;
    this.sx = other.sx;
    this.sy = other.sy;
  }
}
