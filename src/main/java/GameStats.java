/**
 * Byte counters wrap past 127, so only health and checksum have int range.
 */
final class GameStats {
  boolean visible;
  byte col;
  byte row;
  byte frame;
  byte direction;
  byte state;
  byte stage;
  int health;
  byte combo;
  byte kind;
  byte sprite;
  byte yOffset;
  byte baseY;
  byte dx;
  byte dy;
  boolean solid;
  boolean failed;
  boolean saved;
  long startTime;
  long stepTime;
  boolean hardMode;
  int checksum;
}
