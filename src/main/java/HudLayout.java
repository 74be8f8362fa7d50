/**
 * Holds a single HUD top offset scaled from the screen width.
 */
interface HudLayout {
  /**
   * Width 240 gives 210 - 50 = 160.
   */
  int hudTop = 210 * Game.screenWidth / 240 - 50;
}
