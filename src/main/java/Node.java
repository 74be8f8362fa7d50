/**
 * Binary tree node with four byte attributes and left and right children.
 */
final class Node {
  byte kind;
  byte depth;
  byte flags;
  byte extra;
  Node left;
  Node right;
}
