final class PlayerState {
  private final Game owner;
  Frame[] segments;
  boolean alive;
  boolean dead;
  boolean shielded;
  byte mode;
  byte speed;
  byte direction;
  byte phase;
  byte level;
  boolean paused;
  GameStats stats;
  byte[] keys;

  /**
   * Each player gets its own GameStats and a fresh six-entry key array, all zero.
   */
  PlayerState(Game owner) {
    this.owner = owner;
    this.stats = new GameStats();
    this.keys = new byte[6];
  }
}
