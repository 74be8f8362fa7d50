/**
 * Positions for HUD labels and values, scaled from Game.screenWidth against a 240 reference, with
 * many derived from lifeY.
 */
interface HudPositions {
  int lifeY = 100 * Game.screenWidth / 240;
  /**
   * Mirrors lifeY about 90: width 240 gives lifeY 100 and bombY 80.
   */
  int bombY = 0 + 180 - lifeY;
  int scoreLabelX = lifeY + 40 * Game.screenWidth / 240;
  int scoreX = (0 + 180) + 100 * Game.screenWidth / 240;
  int timeLabelX = lifeY + 40 * Game.screenWidth / 240;
  int timeX = 0 + 180 + 100 * Game.screenWidth / 240;
  int stageLabelX = lifeY + 60 * Game.screenWidth / 240;
  /**
   * Same value as bombY.
   */
  int stageX = 0 + bombY;
  int powerLabelX = lifeY + 80 * Game.screenWidth / 240;
  int powerX = 0 + 180 + 100 * Game.screenWidth / 240;
  int speedLabelX = lifeY + 80 * Game.screenWidth / 240;
  int speedX = 0 + 180 + 100 * Game.screenWidth / 240;
  int rankLabelX = lifeY + 100 * Game.screenWidth / 240;
  /**
   * Width 240 gives 320 - 20 = 300.
   */
  int rankY = 320 - 0 - 20 * Game.screenWidth / 240;
}
