final class PlayerState {
  private final Game owner;
  Frame[] flags;
  boolean alive;
  boolean dead;
  boolean shielded;
  byte mode;
  byte itemCount;
  byte pose;
  byte phase;
  byte layer;
  boolean frozen;
  GameStats actor;
  byte[] keys;

  /**
   * Each player gets its own GameStats and a fresh six-entry key array, all zero.
   */
  PlayerState(Game owner) {
    this.owner = owner;
    this.actor = new GameStats();
    this.keys = new byte[6];
  }
}
