/**
 * Holds a cursor's row, column and direction plus blink and visibility flags.
 */
final class Cursor {
  byte row;
  byte col;
  byte dir;
  boolean blink;
  boolean visible;
}
