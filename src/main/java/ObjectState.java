/**
 * Per-object state tied to its owning Game, with a BlockState created in the constructor so stats
 * starts non-null.
 */
final class ObjectState {
  private final Game owner;
  BlockState stats;
  byte kind;
  short x;
  short y;
  short width;
  short height;
  short frame;
  byte lives;
  int hits;
  int cooldown;
  boolean active;
  long timer;

  ObjectState(Game owner) {
    this.owner = owner;
    this.stats = new BlockState();
  }
}
