/**
 * Holds one block's kind, three state bytes, score, short x, y and z position and two flags.
 */
final class BlockState {
  byte kind;
  byte stateA;
  byte stateB;
  byte stateC;
  int score;
  short x;
  short y;
  short z;
  boolean flagA;
  boolean flagB;
}
