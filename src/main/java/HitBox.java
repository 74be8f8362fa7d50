/**
 * Axis-aligned rectangle for point hit tests that carries an index to tell boxes apart.
 */
final class HitBox {
  public int index;
  private int left;
  private int top;
  private int height;
  private int width;

  HitBox(int left, int top, int w, int h, int index) {
    this.left = left;
    this.top = top;
    this.height = h;
    this.width = w;
    this.index = index;
  }

  public final boolean contains(int x, int y) {
    // Every edge is exclusive: with left 10 and width 20, only x from 11 to 29 hits.
    return (x > this.left) && (x < this.left + this.width) && (y > this.top) && (y < this.top + this.height);
  }
}
