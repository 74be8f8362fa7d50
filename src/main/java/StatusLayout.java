/**
 * Places the status line from the screen size.
 */
interface StatusLayout {
  /**
   * Width 240 gives (240 - 180) >> 1 = 30.
   */
  int centerX = 0 + (Game.screenWidth - 180 >> 1);
  /**
   * Sits 22 pixels above the screen bottom.
   */
  int bottomY = -12 + -10 + Game.screenHeight;
}
