/**
 * Holds an item's grid cell, short size and visible and triggered flags.
 */
final class ItemState {
  byte col;
  byte row;
  short w;
  short h;
  boolean visible;
  boolean triggered;
}
