/**
 * Player state tied to its Game. The constructor creates the GameStats actor and a six-byte stats
 * array and leaves flags null.
 */
final class PlayerState {
  private final Game owner;
  Frame[] flags;
  boolean alive;
  boolean dead;
  boolean shielded;
  byte bonusType;
  byte itemCount;
  byte selectedItem;
  byte phase;
  byte layer;
  boolean frozen;
  GameStats actor;
  byte[] stats;

  PlayerState(Game owner) {
    this.owner = owner;
    this.actor = new GameStats();
    this.stats = new byte[6];
  }
}
