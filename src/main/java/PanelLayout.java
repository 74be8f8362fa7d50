/**
 * Panel paddings, sizes and edges scaled from the screen width.
 */
interface PanelLayout {
  int leftPad = 50 * Game.screenWidth / 240;
  int topPad = 50 * Game.screenWidth / 240;
  int halfWidth = Game.screenWidth / 2;
  int buttonSize = 40 * Game.screenWidth / 240;
  int titleY = 15 + 40 * Game.screenWidth / 240;
  /**
   * Works out to screenWidth - 36, so 204 at width 240.
   */
  int closeX = -10 + Game.screenWidth - 26;
  int contentLeft = 2 + leftPad;
  /**
   * Measured from Game.screenHeight, unlike the other fields here.
   */
  int contentRight = -2 + Game.screenHeight - topPad;
  int iconSize = 20 * Game.screenWidth / 240;
  int scoreY = 100 * Game.screenWidth / 240;
  int contentBottom = -4 + Game.screenWidth - 30 * Game.screenWidth / 240;
}
