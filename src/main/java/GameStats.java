/**
 * Byte counters wrap past 127, so only score and checksum have int range.
 */
final class GameStats {
  boolean paused;
  byte lives;
  byte bombs;
  byte frame;
  byte direction;
  byte state;
  byte stage;
  int score;
  byte combo;
  byte rank;
  byte sprite;
  byte continues;
  byte bonusLevel;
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
