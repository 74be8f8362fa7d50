/**
 * Button coordinates scaled from Game.screenWidth against a 240-wide reference and fixed when the
 * interface is initialized.
 */
interface ButtonLayout {
  int leftX = 224 * Game.screenWidth / 240;
  int rightX = 20 + 278 * Game.screenWidth / 240;
  /**
   * The shift binds looser than subtraction, so it halves (360 - leftX): width 240 gives leftX 224
   * and centerX 68.
   */
  int centerX = 360 - 0 - leftX >> 1;
  /**
   * Width 240 gives rightX 298, so centerY is (640 - 298) >> 1 = 171.
   */
  int centerY = 640 - 0 - rightX >> 1;
  int lineX = 0 + centerX;
  int lineLeft = 0 + 0 + centerY + 5 * Game.screenWidth / 240;
  int lineRight = 0 + rightX - 5 * Game.screenWidth / 240;
  int lineHeight = 20 * Game.screenWidth / 240;
}
