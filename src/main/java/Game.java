import app.core.graphics.Graphics;
import legacy.api.graphics.BaseCanvas;
import legacy.api.graphics.FontFactory;
import platform.api.ui.DisplayManager;

/**
 * The game canvas and frame loop. This is a skeleton: it declares every member the scripts,
 * the sprite engine, the tile renderer and the MIDlet use. The members that are not written yet
 * throw UnsupportedOperationException naming the issue that will write them.
 */
public final class Game extends BaseCanvas implements Runnable {

  // ===== Static state (platform, screen, script machine, UI) =====

  /** Logical canvas size. Set here, before LevelData and the layout interfaces read it. */
  static int screenWidth = 360, screenHeight = 640;

  /** Graphics of the current paint. */
  static Graphics graphics;
  static DisplayManager sceneHost;
  /** -1 ends the frame loop. */
  static int errorCode;

  /** Modal UI state: 131 message or popup open, 137 text entry, 139 prompt, 384 script signal. */
  static int gameState;
  /** Id of the running script; 0 after it finishes. */
  static int scriptId;
  /** 0 = setup, 1 = running, 2 = finished, 3 = custom wait. */
  static int scriptPhase;
  /** True = normal play with HUD and controls shown; false during a cutscene. */
  static boolean hudVisible;
  static boolean storyMode;
  static int storyChapter;
  /** Area id of the current view; indexes areas. */
  static int currentArea;
  /** The prologue is done. */
  static boolean finished;
  static boolean hintShown;
  static boolean needRedraw;
  /** Last touched button, or null. */
  static HitBox pointerEvent;
  /** The pointer has been released (a tap is complete). */
  static boolean pointerReleased;
  static boolean tutorialComplete;
  static boolean firstLaunch;
  static boolean showWelcome;
  static boolean statBonusPending;
  /** Icon id per stat type 1-4. */
  static int[] statIcons;

  // ===== Instance state shared with the scripts =====

  /** Game clock in ms, advanced before each update. */
  long currentTime;
  /** The character under control. */
  PlayerState activePlayer;
  /** The character not under control. */
  PlayerState otherPlayer;
  /** Character 1 (speaker 0). */
  PlayerState hero;
  /** Character 2 (speaker 1). */
  PlayerState ally;
  /** Id of the active character: 1 = hero, 2 = ally, 0 = none. */
  int activeHero;
  /** Frame or image of the full-screen overlay; 0 = none. */
  int counter;
  /** The teleport transition is running. */
  boolean animating;
  /** ms left of the screen-shake effect. */
  int timer;
  /** Map objects by id. */
  TileInfo[] tiles;
  /** Area id of each cell, [x][y]. */
  byte[][] areaMap;
  /** Per-area record, by area id. */
  SpriteSet[] areas;
  int currentLayer;
  /** Story flags shared between runners. */
  int phaseW;
  int lessonState;
  int progressStage;
  ItemState[] triggers;
  /** Route built by findPath; null = unreachable. */
  Node path;
  /** Text typed in openTextInput. */
  String code;
  ObjectState[] projectiles;
  /** Actor pool. */
  GameStats[] extras;
  /** Collision grid [x][y]; -1 = free. */
  byte[][] blocked;
  boolean blink;
  /** The NPC is passing the 235/234 door. */
  boolean hold;
  int count;
  int targetId;
  int waitA;
  int phase2;
  int exitMode;
  boolean tutorialDone;
  int unlockFlags;
  /** Target cell recorded when the projectile is launched. */
  int targetX, targetY;
  boolean exitBlocked;

  // ===== Script-local state =====

  int step;
  int subStep;
  long stateStart;
  long lastTime;
  long stepStartTime;
  GameStats guardA, guardB;
  GameStats targetActor;
  GameStats spawnedActor;
  /** Kind-3, kind-5 and kind-7 NPCs, shared by the three runners. */
  GameStats marker, helperActor, guideActor;
  int pairState, sfx, variant, waitB;
  boolean done, goLeft, passageOpen, gotA, gotB, rewarded;
  byte[] doors;
  int switchState;
  boolean otherFollows;
  boolean exitOpened, guideMet;
  int visitedFlags;

  // ===== Own state =====

  final GloftRESE midlet;
  QuestRunner questRunner;
  TutorialScript tutorialScript;
  TutorialScript2 tutorialScript2;
  /** Set by start(), cleared by pause(); run() skips updates while it is set. */
  volatile boolean paused;
  /** Last key event: its code, and whether it was a press. */
  int lastKey;
  boolean keyDown;
  /** Last pointer event: its position, and whether it was a press. */
  int pointerX, pointerY;
  boolean pointerDown;

  /** Colour stored by setBlendColor for fillBlendedRect. */
  private static int blendColor;
  private static int[] blendBuffer;

  Game(GloftRESE midlet) {
    this.midlet = midlet;
  }

  // ===== Lifecycle and frame loop =====

  void start2() {
    questRunner = new QuestRunner(this);
    tutorialScript = new TutorialScript(this);
    tutorialScript2 = new TutorialScript2(this);
  }

  /** Pauses the game. The MIDlet's onPause calls it (the names are swapped). */
  void start() {
    paused = true;
  }

  /** Resumes the game. A later onStart calls it (the names are swapped). */
  void pause() {
    paused = false;
  }

  public void run() {
    while (errorCode != -1) {
      if (!paused) {
        currentTime = System.currentTimeMillis();
      }
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  protected void paint(Graphics g) {
    graphics = g;
    g.setColor(0x202020);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    g.setFont(FontFactory.getFont(FontFactory.FACE_SYSTEM, FontFactory.STYLE_PLAIN, FontFactory.SIZE_MEDIUM));
    g.drawString("Work in progress", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
  }

  protected void keyPressed(int keyCode) {
    lastKey = keyCode;
    keyDown = true;
  }

  protected void keyReleased(int keyCode) {
    lastKey = keyCode;
    keyDown = false;
  }

  protected void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerDown = true;
  }

  protected void pointerReleased(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerDown = false;
  }

  // ===== Platform helpers (PngSpriteFont, TileMapRenderer) =====

  /** Reads a 16-bit value at off, big-endian like ByteReader.readShort. */
  static int readShortAt(byte[] data, int off) {
    return (short) ((data[off] & 0xFF) << 8 | data[off + 1] & 0xFF);
  }

  /** Intersects g's clip with the rectangle. */
  static void setClip(Graphics g, int x, int y, int w, int h) {
    g.clipRect(x, y, w, h);
  }

  /** Sets g's clip to exactly the rectangle (a clip saved earlier). */
  static void restoreClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  /** Outline on the current paint's Graphics, in its current colour. */
  static void drawRect(int x, int y, int w, int h) {
    graphics.drawRect(x, y, w, h);
  }

  static void fillRect(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  static void setBlendColor(int argb) {
    blendColor = argb;
  }

  /** Alpha-blends the colour stored by setBlendColor over the rectangle. */
  static void fillBlendedRect(Graphics g, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) {
      return;
    }
    int n = w * h;
    if (blendBuffer == null || blendBuffer.length < n) {
      blendBuffer = new int[n];
    }
    java.util.Arrays.fill(blendBuffer, 0, n, blendColor);
    g.drawRGB(blendBuffer, 0, w, x, y, w, h, true);
  }

  /**
   * Draws raw ARGB pixels at top-left (x, y) after the transform in flags & 7 (bit 0 flip x,
   * bit 1 flip y, bit 2 transpose, which swaps w and h). Does nothing when g is null.
   */
  static void drawRgb(Graphics g, int[] argb, int scan, int x, int y, int w, int h, boolean alpha, int flags) {
    if (g == null) {
      return;
    }
    int mode = flags & 7;
    if (mode == 0) {
      g.drawRGB(argb, 0, scan, x, y, w, h, alpha);
      return;
    }
    if ((flags & 4) != 0) {
      int t = w;
      w = h;
      h = t;
    }
    // rotateBuffer takes the size of its result.
    int[] out = PngSpriteFont.rotateBuffer(argb, w, h, mode);
    g.drawRGB(out, 0, w, x, y, w, h, alpha);
  }

  // ===== Game core (issue 3) =====

  /** Localised string by id. */
  static String text(int id) {
    throw new UnsupportedOperationException("issue 3: text");
  }

  static String getText(int id) { return text(id); }

  /** Plays sound effect id. */
  static void playSound(int id) {
    throw new UnsupportedOperationException("issue 3: sound");
  }

  /** Screen flash or clear. */
  static void clearScreen() {
    throw new UnsupportedOperationException("issue 3: screens");
  }

  /** Currently pressed key; 0 = none. */
  static int getPressedKey() {
    throw new UnsupportedOperationException("issue 3: input");
  }

  /** Drops pending key input. */
  static void clearKeys() {
    throw new UnsupportedOperationException("issue 3: input");
  }

  /** Clears pointerEvent and pointerReleased. */
  static void clearPointer() {
    throw new UnsupportedOperationException("issue 3: input");
  }

  static void switchScreen(int a, int b, int c) {
    throw new UnsupportedOperationException("issue 3: screens");
  }

  /** Opens a modal message box and sets gameState = 131. Box 0 normal, 2 icon notice, 3 narration. */
  void showMessage(int box, int speaker, String text) {
    throw new UnsupportedOperationException("issue 3: message boxes");
  }

  void say(int box, int speaker, String text) { showMessage(box, speaker, text); }

  void say(int speaker, String text) { showMessage(0, speaker, text); }

  /** Opens modal page or popup id (gameState = 131). */
  void showHelpPage(int id) {
    throw new UnsupportedOperationException("issue 3: message boxes");
  }

  /** Opens the text-entry box (gameState = 137); the result goes to code. */
  void openTextInput(String prompt, byte maxLen) {
    throw new UnsupportedOperationException("issue 3: message boxes");
  }

  /** Opens a prompt (gameState = 139). */
  void showPrompt(String text) {
    throw new UnsupportedOperationException("issue 3: message boxes");
  }

  void closeDialog() {
    throw new UnsupportedOperationException("issue 3: message boxes");
  }

  /** Switches the background music. */
  void playMusic(int track) {
    throw new UnsupportedOperationException("issue 3: sound");
  }

  void setScreen(int id) {
    throw new UnsupportedOperationException("issue 3: screens");
  }

  boolean checkInput(int keyMask) {
    throw new UnsupportedOperationException("issue 3: input");
  }

  // ===== World (issue 4) =====

  /** Sets a.direction to a facing code: 1 = +x, 3 = -y, 5 = -x, 7 = +y. */
  static void setFacing(GameStats a, int dir) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  static void setAnim(GameStats a, int dir) { setFacing(a, dir); }

  static void setDirection(GameStats a, int dir) { setFacing(a, dir); }

  /** The actor is still walking. */
  static boolean isMoving(GameStats a) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  static boolean isBusy(GameStats a) { return isMoving(a); }

  /** Per-tick move of a toward a cell. */
  static void moveTo(GameStats a, int x, int y) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  /** World pixel y of a cell. */
  static int cellScreenY(int x, int y) {
    throw new UnsupportedOperationException("issue 4: camera");
  }

  static int screenY(int x, int y) { return cellScreenY(x, y); }

  /** World pixel x of a cell. */
  int cellScreenX(int x, int y) {
    throw new UnsupportedOperationException("issue 4: camera");
  }

  int screenX(int x, int y) { return cellScreenX(x, y); }

  /** Loads map 1 or 2. */
  void setMap(int map) {
    throw new UnsupportedOperationException("issue 4: maps");
  }

  /** Switches the current layer or map (currentLayer = layer). */
  void setControlMode(int layer) {
    throw new UnsupportedOperationException("issue 4: maps");
  }

  /** Hides tiles[id]. */
  void hideObject(int id) {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  void disable(int id) { hideObject(id); }

  /** Shows tiles[id]. */
  void showObject(int id) {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  void enable(int id) { showObject(id); }

  /** Moves object id to a cell and recomputes its cached screen position. */
  void placeObject(int id, int x, int y) {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  void moveObject(int id, int x, int y) { placeObject(id, x, y); }

  void enableSub(int id, int sub) {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  void disableSub(int id, int sub) {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  /** Rebuilds the object draw list after tiles[] changes. */
  void refreshTiles() {
    throw new UnsupportedOperationException("issue 4: objects");
  }

  /** Creates or places an actor; kinds 0 and 1 reuse hero.actor and ally.actor. */
  GameStats spawnActor(int kind, int x, int y, int facing) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  GameStats spawn(int kind, int x, int y, int facing) { return spawnActor(kind, x, y, facing); }

  /** Starts action or animation anim; sets a.state. */
  void setAnimation(GameStats a, int anim) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  void setActorState(GameStats a, int anim) { setAnimation(a, anim); }

  /** Starts a path walk: sets a.dx and a.dy, which return to -1 on arrival. */
  void walkTo(GameStats a, int x, int y) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  void moveActor(GameStats a, int x, int y) { walkTo(a, x, y); }

  /** Path search into path. */
  void findPath(int fromX, int fromY, int toX, int toY) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  void clearPath() {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  /** The actor is fully idle. */
  boolean isStill(GameStats a) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  /** Camera top-left in pixels. */
  void setCamera(int px, int py) {
    throw new UnsupportedOperationException("issue 4: camera");
  }

  /** Re-syncs the view after a teleport. */
  void resetCamera() {
    throw new UnsupportedOperationException("issue 4: camera");
  }

  void refreshView() { resetCamera(); }

  /** The camera follows a. */
  void focusCamera(GameStats a, boolean follow) {
    throw new UnsupportedOperationException("issue 4: camera");
  }

  void setHeld(GameStats a, boolean follow) { focusCamera(a, follow); }

  void setTracking(GameStats a, boolean follow) { focusCamera(a, follow); }

  /** areaMap[a.lives][a.bombs]. */
  int areaOf(GameStats a) {
    throw new UnsupportedOperationException("issue 4: areas");
  }

  /** Gives control to character id (1/2; 0 = none). */
  void selectHero(int id) {
    throw new UnsupportedOperationException("issue 4: actors");
  }

  /** Visual effect at a cell. */
  void spawnEffect(int type, int x, int y, int a, int b) {
    throw new UnsupportedOperationException("issue 4: effects");
  }

  /** Launches the projectile in slot 0. */
  void launchProjectile(int kind, int fromX, int fromY, int toX, int toY, byte speed) {
    throw new UnsupportedOperationException("issue 4: projectiles");
  }

  // ===== Scripts (issue 5) =====

  /**
   * The script phase machine. Phase 2 returns at once. true: phase 2, id 0, then music 2.
   * false: phase 0 or 3 goes to 1; phase 1 goes to 0 with id + 1.
   */
  static void setBusy(boolean finished) {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  /** Ends the prologue scene. */
  static void finish() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  static boolean isFlagSet(int flag) {
    throw new UnsupportedOperationException("issue 5: flags");
  }

  static void clearFlag(int flag) {
    throw new UnsupportedOperationException("issue 5: flags");
  }

  /** Records story item or event id for the active character. */
  void markEvent(byte id) {
    throw new UnsupportedOperationException("issue 5: items");
  }

  void setEventFlag(byte id) { markEvent(id); }

  /** Removes an item from character 1 or 2. */
  void removeItem(byte item, byte playerId) {
    throw new UnsupportedOperationException("issue 5: items");
  }

  /** Gives an item to character 1 or 2. */
  void giveItem(int item, byte playerId) {
    throw new UnsupportedOperationException("issue 5: items");
  }

  /** Shows the held-item sprite on character who. */
  void setHeldItem(int sprite, int who) {
    throw new UnsupportedOperationException("issue 5: items");
  }

  /** Stage-exit toggle. */
  void endStage(boolean b) {
    throw new UnsupportedOperationException("issue 5: stage exit");
  }

  void saveProgress() {
    throw new UnsupportedOperationException("issue 5: save");
  }

  /** Non-negative random number. */
  int rand() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  /** Stops pending movement. */
  void clearActors() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void clearMarkers() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void refresh() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void refreshObjects() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void resetObjects() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void activateObject(int id) {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void setObjectState(int id, int state) {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void swapObjects(int a, int b) {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void addHealth(GameStats a, int delta) {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void endCutscene() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void removeSpawnedActors() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }

  void closeScene() {
    throw new UnsupportedOperationException("issue 5: scripts");
  }
}
