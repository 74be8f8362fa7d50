final class SpriteSet {
  /**
   * A byte, so at most 127, kept apart from the length of doors.
   */
  byte doorCount;
  ShortPair[] doors;
  boolean cleared;
}
