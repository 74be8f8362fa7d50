final class SpriteSet {
  /**
   * A byte, so at most 127, kept apart from the length of items.
   */
  byte count;
  ShortPair[] items;
  boolean cleared;
}
