/**
 * Places the menu playfield centered in a 360 by 640 area and sets cell sizes and panel bounds
 * from Game.screenWidth.
 */
interface MenuLayout {
  int playfieldWidth = 224 * Game.screenWidth / 240;
  int playfieldHeight = 100 + 278 * Game.screenWidth / 240;
  /**
   * Halves the width left over: width 240 gives playfieldWidth 224 and originX 68.
   */
  int originX = 360 - 0 - playfieldWidth >> 1;
  int originY = 640 - 0 - playfieldHeight >> 1;
  int cellSize = 20 * Game.screenWidth / 240;
  int cellGap = 15 * Game.screenWidth / 240;
  int rightEdge = 0 + playfieldWidth - (cellGap << 1);
  /**
   * Width 240 gives cellGap 15 and rightEdge 194, so bottomEdge is 180 - 97 = 83.
   */
  int bottomEdge = 180 - (rightEdge >> 1);
  int rightPanelX = originY + cellGap;
  int panelWidth = 0 + playfieldHeight - (cellGap << 1);
  int buttonRow = 25 + (285 * Game.screenWidth / 240 + 85);
}
