/**
 * Byte counters wrap past 127, so only score and checksum have int range.
 */
final class GameStats {
  boolean paused;
  byte lives;
  byte bombs;
  byte shots;
  byte power;
  byte speedLevel;
  byte stage;
  int score;
  byte combo;
  byte rank;
  byte deaths;
  byte continues;
  byte bonusLevel;
  byte hiScoreRank;
  byte kills;
  boolean cleared;
  boolean failed;
  boolean saved;
  long startTime;
  long playTime;
  boolean hardMode;
  int checksum;
}
