/**
 * Text positions that chain from lineHeight and centerY.
 */
interface TextLayout {
  int lineHeight = 100 * Game.screenWidth / 240;
  /**
   * Width 240 gives lineHeight 100, so centerY is (540 >> 1) - 40 = 230.
   */
  int centerY = (640 - 0 - lineHeight >> 1) - 40;
  int lineY = 0 + centerY + 1;
  int textY = 20 + (lineY + 0);
  int labelX = 0 + textY;
  int valueX = 2 + (0 + textY);
  int iconX = 0 + lineHeight;
  int totalWidth = centerY + lineHeight - 15 - 8;
}
