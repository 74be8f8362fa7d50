/**
 * Pair of short x and y coordinates.
 */
final class ShortPair {
  short x;
  short y;
}
