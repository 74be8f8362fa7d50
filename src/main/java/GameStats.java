/**
 * Byte counters wrap past 127, so only score and checksum have int range.
 */
final class GameStats {
  boolean visible;
  byte col;
  byte row;
  byte frame;
  byte direction;
  byte state;
  byte stage;
  int score;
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
  long playTime;
  boolean hardMode;
  int checksum;
}
