import app.core.graphics.Graphics;
import legacy.api.graphics.BaseCanvas;
import legacy.api.graphics.FontFactory;
import platform.api.ui.DisplayManager;

import android.content.SharedPreferences;

import app.render.SoundClip;

import launcher.app.main.ActivityHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game: the canvas that is painted and takes the keys and taps, the frame loop, the title,
 * dialogs and sound, the world of four levels with its objects, actors and triggers, and what the
 * three script runners call.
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
  int helperState;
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
  /** The lights are on; while they are out (QR 190 to 192) a red veil covers the screen. */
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

  /** gameState values that Game adds: playing, and the title screen (screen 10). */
  static final int PLAYING = 0;
  static final int TITLE = 10;
  /** The modal states the scripts wait on: a message or popup, text entry, a prompt. */
  static final int MESSAGE = 131;
  static final int TEXT_ENTRY = 137;
  static final int PROMPT = 139;
  /** The full-screen button over an overlay image; the ending's last image closes on it. */
  static final int CLOSE_IMAGE = 1003;
  /**
   * The loop sleeps this long after every frame, so it runs at most 20 frames per second.
   */
  private static final int FRAME_MS = 50;
  private static final int KEY = 1;
  private static final int TAP = 2;

  final GloftRESE midlet;
  QuestRunner questRunner;
  TutorialScript tutorialScript;
  TutorialScript2 tutorialScript2;
  /** Set by pause(), cleared by resume(); run() skips updates while it is set. */
  volatile boolean paused;

  /** Keys and taps from the UI thread; each frame takes one. */
  private static final ConcurrentLinkedQueue<int[]> events = new ConcurrentLinkedQueue<>();
  /** The key pressed in this frame (0 = none) and its game action. */
  private static int pressedKey;
  private static int action;
  /** Where a tap ended in this frame; tapX < 0 = none. */
  private static int tapX = -1;
  private static int tapY;
  /**
   * Reaches one pixel past every edge, so any tap on the screen hits it.
   */
  private static final HitBox closeImage = new HitBox(-1, -1, screenWidth + 2, screenHeight + 2, CLOSE_IMAGE);

  /** Text table, and the message font. */
  private static String[] texts;
  static PngSpriteFont font;
  static PngSpriteFont portraits;
  static PngSpriteFont icons;
  /** The open message box (box, speaker, text, wrapped lines), or help page (-1 = none). */
  private int messageBox;
  private int messageSpeaker;
  String messageText;
  private short[] messageLines;
  int helpPage = -1;
  /** The open text entry (prompt, length, typed) or prompt text. */
  private String inputPrompt;
  private int inputLength;
  private final StringBuilder typed = new StringBuilder();
  private String promptText;
  /** The state that closing a dialog returns to. */
  private int resumeState = PLAYING;
  /** Sound effect and music playing, and the track to start again after a pause. */
  private static SoundClip effect;
  static SoundClip music;
  private static int musicTrack;
  /** Global flags (isFlagSet, clearFlag). */
  private static int eventFlags;
  /** clearScreen flashes the next frame white. */
  private static boolean flash;

  /** Colour stored by setBlendColor for fillBlendedRect. */
  private static int blendColor;
  private static int[] blendBuffer;

  Game(GloftRESE midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  // ===== Lifecycle and frame loop =====

  /** Loads the data, makes the script runners and shows the title. */
  void init() {
    font = loadSprite("/font.bin");
    ByteReader table = new ByteReader(resource("/font.map"));
    // The glyph map is a 16-bit count followed by that many 16-bit entries.
    short[] glyphs = new short[table.readShort()];
    for (int i = 0; i < glyphs.length; i++) {
      glyphs[i] = table.readShort();
    }
    font.loadGlyphTable(glyphs);
    portraits = loadSprite("/portraits.bin");
    icons = loadSprite("/icons.bin");
    tileSprite = loadSprite("/tiles.bin");
    objectSprite = loadSprite("/objects.bin");
    actorSprite = loadSprite("/actors.bin");
    effectSprite = loadSprite("/effects.bin");
    TileMapRenderer.allocate(screenWidth, screenHeight);
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences progress = ActivityHolder.activity.getSharedPreferences("progress", 0);
    // firstLaunch stays true until saveProgress has stored unlockFlags once.
    firstLaunch = !progress.contains("unlockFlags");
    unlockFlags = progress.getInt("unlockFlags", 0);
    questRunner = new QuestRunner(this);
    tutorialScript = new TutorialScript(this);
    tutorialScript2 = new TutorialScript2(this);
    gameState = TITLE;
  }

  /** Pauses the game and its music. The MIDlet's onPause calls it. */
  void pause() {
    paused = true;
    stopMusic();
  }

  /** Resumes the game and its music. A later onStart calls it. */
  void resume() {
    paused = false;
    startMusic();
  }

  /** The frame loop: input, then the game, then a repaint, until errorCode is -1. */
  public void run() {
    while (errorCode != -1) {
      // While paused, input and the game are skipped, but painting goes on so the PAUSED panel
      // shows.
      if (!paused) {
        long now = System.currentTimeMillis();
        // Capped at 1000 ms because the time does not advance while paused, and the first frame
        // starts from currentTime 0. Without the cap, either frame would report a very long step.
        int elapsed = (int) Math.min(now - currentTime, 1000);
        currentTime = now;
        readInput();
        update(elapsed);
      }
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(FRAME_MS);
      } catch (InterruptedException e) {
        return;
      }
    }
    stopMusic();
  }

  // Takes one key or tap for this frame
  private void readInput() {
    // Each frame starts with no key and no tap, so an event counts for exactly one frame.
    pressedKey = 0;
    action = 0;
    tapX = -1;
    pointerEvent = null;
    pointerReleased = false;
    // At most one event is taken per frame; the rest stay queued, so quick inputs are handled one
    // per frame, at least FRAME_MS apart.
    int[] event = events.poll();
    if (event == null) {
      return;
    }
    if (event[0] == KEY) {
      pressedKey = event[1];
      action = getGameAction(pressedKey);
    } else {
      tapX = event[1];
      tapY = event[2];
      pointerReleased = true;
      // The full-screen close button counts only while an overlay image is up (counter != 0).
      // Otherwise playInput may set pointerEvent to a play button.
      pointerEvent = counter != 0 && closeImage.contains(tapX, tapY) ? closeImage : null;
    }
  }

  private void update(int elapsed) {
    switch (gameState) {
      case TITLE:
        // Returns before the world steps, because the levels and characters only exist after
        // newGame.
        if (pressedKey != 0 || tapX >= 0) {
          newGame();
        }
        return;
      case MESSAGE:
        if (action == FIRE || tapX >= 0) {
          closeDialog();
        }
        break;
      case TEXT_ENTRY:
        typeKey();
        break;
      case PROMPT:
        chooseCount();
        break;
      default:
        playInput();
        break;
    }
    // The camera follows its actor first, so that a script may still place it for this frame.
    refreshView();
    runScripts();
    updateActors(elapsed);
    updateProjectile();
    timer = Math.max(0, timer - elapsed);
  }

  /** A new game from the title: fresh levels and characters, and script 0 starts it. */
  void newGame() {
    hero = newCharacter(0);
    ally = newCharacter(1);
    activePlayer = hero;
    otherPlayer = ally;
    activeHero = 1;
    projectiles = new ObjectState[] {new ObjectState(this)};
    loadLevels();
    showLevel(0);
    // The story's starting values: no door piece placed, the exit flag up, a stat bonus waiting,
    // a target that is already down until the switches bring the real one, and the lights on.
    blink = true;
    doors = new byte[] {-1, -1, -1};
    phase2 = 1;
    exitMode = 0;
    exitBlocked = false;
    progressStage = 0;
    lessonState = 0;
    helperState = 0;
    statIcons = new int[] {0, 41, 42, 43, 44};
    // rand() % 4 is 0-3, so the bonus type is 1-4, the statIcons entries that hold icons.
    hero.bonusType = (byte) (1 + rand() % 4);
    statBonusPending = true;
    targetActor = freeActor();
    targetActor.state = 4;
    resumeState = PLAYING;
    gameState = PLAYING;
    counter = 0;
    scriptId = 0;
    scriptPhase = 0;
    hudVisible = true;
  }

  private PlayerState newCharacter(int kind) {
    PlayerState p = new PlayerState(this);
    // 48 item slots, indexed by item id.
    p.flags = new Frame[48];
    for (int i = 0; i < p.flags.length; i++) {
      p.flags[i] = new Frame();
    }
    p.actor.kind = (byte) kind;
    p.actor.visible = true;
    // Faces 7 (+y), has no walk target, and 127 means nothing is held.
    p.actor.direction = 7;
    p.actor.dx = -1;
    p.actor.dy = -1;
    p.actor.sprite = 127;
    return p;
  }

  // Each frame the quest runner goes first; the tutorial runners go when it knows no such script
  private void runScripts() {
    if (QuestRunner.update() == 0 && tutorialScript.update() == 0) {
      tutorialScript2.update();
    }
  }

  protected void keyPressed(int keyCode) {
    // Runs on the UI thread; the concurrent queue hands the event to the frame loop.
    events.add(new int[] {KEY, keyCode});
  }

  protected void pointerReleased(int x, int y) {
    events.add(new int[] {TAP, x, y});
  }

  protected void paint(Graphics g) {
    graphics = g;
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (gameState == TITLE) {
      drawTitle(g);
    } else {
      drawWorld(g);
      drawOverlay(g);
      if (hudVisible) {
        drawHud(g);
      }
      drawDialog(g);
    }
    if (flash) {
      flash = false;
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (paused) {
      drawPanel(g, 0, screenHeight / 2 - 20, screenWidth, 40);
      font.drawString(g, "PAUSED", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, false);
    }
  }

  // ===== Platform helpers (PngSpriteFont, TileMapRenderer) =====

  /** Reads a 16-bit value at off, big-endian like ByteReader.readShort. */
  static int readShortAt(byte[] data, int off) {
    // The cast to short sign-extends: bytes 0xFF 0xFE give -2, and 0x01 0x00 give 256.
    return (short) ((data[off] & 0xFF) << 8 | data[off + 1] & 0xFF);
  }

  /** Intersects g's clip with the rectangle. */
  static void setClip(Graphics g, int x, int y, int w, int h) {
    // clipRect can only shrink the clip; restoreClip widens it again.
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
    // The buffer only grows and is reused; only its first n entries are filled and drawn.
    if (blendBuffer == null || blendBuffer.length < n) {
      blendBuffer = new int[n];
    }
    Arrays.fill(blendBuffer, 0, n, blendColor);
    // With scan length w, the buffer's first w * h entries form the rectangle row by row.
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
    // With transpose the drawn size swaps, so a 10x20 source is drawn 20x10.
    if ((flags & 4) != 0) {
      int t = w;
      w = h;
      h = t;
    }
    // rotateBuffer takes the size of its result.
    int[] out = PngSpriteFont.rotateBuffer(argb, w, h, mode);
    g.drawRGB(out, 0, w, x, y, w, h, alpha);
  }

  // ===== Game core: data, text, dialogs, input, sound =====

  /** The bytes of a data file in resources. */
  static byte[] resource(String name) {
    try (InputStream in = Game.class.getResourceAsStream(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException | NullPointerException e) {
      throw new IllegalStateException("missing data file " + name, e);
    }
  }

  static PngSpriteFont loadSprite(String name) {
    PngSpriteFont sprite = new PngSpriteFont();
    sprite.loadFont(resource(name));
    return sprite;
  }

  /** Text id from the text table, one line per id. */
  static String text(int id) {
    if (texts == null) {
      // Loaded on first use. The limit -1 keeps trailing empty lines, so an empty last line still
      // has its id.
      texts = new String(resource("/text.txt"), StandardCharsets.UTF_8).split("\n", -1);
    }
    // Ids past the table give an empty string.
    return id < texts.length ? texts[id] : "";
  }

  static String getText(int id) { return text(id); }

  // Draws a box: a dark fill with a light frame
  private static void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(0x102040);
    g.fillRect(x, y, w, h);
    g.setColor(0xC0C8E0);
    g.drawRect(x, y, w - 1, h - 1);
  }

  private void drawTitle(Graphics g) {
    drawPanel(g, MenuLayout.originX, MenuLayout.originY, MenuLayout.playfieldWidth, MenuLayout.playfieldHeight);
    font.drawString(g, "ADVENTURE", PanelLayout.halfWidth, PanelLayout.titleY + MenuLayout.originY, Graphics.HCENTER, false);
    font.drawString(g, "Press OK or tap to start", PanelLayout.halfWidth, MenuLayout.buttonRow, Graphics.HCENTER, false);
  }

  // The open message, help page, text entry or prompt
  private void drawDialog(Graphics g) {
    if (gameState == MESSAGE && messageText != null) {
      // Narration (box 3) is centred; the other boxes sit above the status line.
      int y = messageBox == 3 ? TextLayout.centerY : StatusLayout.bottomY - TextLayout.lineHeight;
      drawPanel(g, ButtonLayout.centerX, y, ButtonLayout.leftX, TextLayout.lineHeight);
      int x = ButtonLayout.centerX + ButtonLayout.lineHeight / 2;
      if (messageBox == 0) {
        portraits.drawGlyph(g, messageSpeaker, x, y + ButtonLayout.lineHeight / 2, 0, 0, 0);
      } else if (messageBox == 2) {
        icons.drawGlyph(g, messageSpeaker, x, y + ButtonLayout.lineHeight / 2, 0, 0, 0);
      }
      font.drawWrappedLines(g, messageText, messageLines, x + textIndent(), y + ButtonLayout.lineHeight / 2, 0);
    } else if (gameState == MESSAGE && helpPage >= 0) {
      drawPanel(g, PanelLayout.leftPad, PanelLayout.topPad, screenWidth - 2 * PanelLayout.leftPad, PanelLayout.contentBottom);
      icons.drawGlyph(g, helpPage, PanelLayout.halfWidth - PanelLayout.iconSize / 2, PanelLayout.scoreY, 0, 0, 0);
      font.drawString(g, "" + helpPage, PanelLayout.halfWidth, PanelLayout.titleY, Graphics.HCENTER, false);
    } else if (gameState == TEXT_ENTRY || gameState == PROMPT) {
      FontFactory large = FontFactory.getFont(FontFactory.FACE_MONOSPACE, FontFactory.STYLE_BOLD, FontFactory.SIZE_LARGE);
      String answer = gameState == PROMPT ? "< " + count + " >" : typed + "_";
      int w = Math.max(large.stringWidth(answer), font.getHeight()) + 2 * ButtonLayout.lineHeight;
      drawPanel(g, ButtonLayout.centerX, TextLayout.centerY, ButtonLayout.leftX, TextLayout.lineHeight);
      font.drawString(g, gameState == PROMPT ? promptText : inputPrompt, PanelLayout.halfWidth, TextLayout.lineY + ButtonLayout.lineHeight / 2, Graphics.HCENTER, false);
      g.setColor(0xFFFFFF);
      g.fillRect(PanelLayout.halfWidth - w / 2, TextLayout.textY + ButtonLayout.lineHeight, w, large.getHeight());
      g.setColor(0x000000);
      g.setFont(large);
      g.drawString(answer, PanelLayout.halfWidth, TextLayout.textY + ButtonLayout.lineHeight, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // The message text starts right of the portrait or icon, if any
  private int textIndent() {
    return messageBox == 0 || messageBox == 2 ? PanelLayout.buttonSize : 0;
  }

  /** Opens a modal message box and sets gameState = 131. Box 0 normal, 2 icon notice, 3 narration. */
  void showMessage(int box, int speaker, String text) {
    messageBox = box;
    messageSpeaker = speaker;
    // The wrap width is the box less its margin and less the portrait or icon indent. The line
    // table is cloned, so this box keeps its own copy.
    messageLines = font.wrapText(text, ButtonLayout.leftX - ButtonLayout.lineHeight - textIndent()).clone();
    messageText = text;
    helpPage = -1;
    openDialog(MESSAGE);
  }

  void say(int box, int speaker, String text) { showMessage(box, speaker, text); }

  void say(int speaker, String text) { showMessage(0, speaker, text); }

  /** Opens page or popup id (gameState = 131): it gives item id to the active character. */
  void showHelpPage(int id) {
    // Only ids below the 48 item slots give an item; higher ids just open the page.
    if (id < activePlayer.flags.length) {
      giveItem(id, (byte) activeHero);
    }
    messageText = null;
    helpPage = id;
    openDialog(MESSAGE);
  }

  /** Opens the text-entry box (gameState = 137); the result goes to code. */
  void openTextInput(String prompt, byte maxLen) {
    inputPrompt = prompt;
    inputLength = maxLen;
    typed.setLength(0);
    openDialog(TEXT_ENTRY);
  }

  // Typed characters in upper case, delete, and OK or a tap to finish; code keeps its length
  private void typeKey() {
    if (pressedKey == 127 && typed.length() > 0) {
      typed.setLength(typed.length() - 1);
    } else if (pressedKey > ' ' && pressedKey < 127 && typed.length() < inputLength) {
      // Accepts only printable keys from '!' to '~', upper-cased, up to inputLength characters, so
      // a space cannot be typed. Key 127 above deletes.
      typed.append(Character.toUpperCase((char) pressedKey));
    } else if (action == FIRE || tapX >= 0) {
      // code is padded with spaces to exactly inputLength: typed AB with maxLen 4 gives "AB"
      // followed by two spaces.
      StringBuilder entered = new StringBuilder(typed);
      while (entered.length() < inputLength) {
        entered.append(' ');
      }
      code = entered.toString();
      closeDialog();
    }
  }

  /** Opens a prompt (gameState = 139) that asks for a number 0-9 into count. */
  void showPrompt(String text) {
    promptText = text;
    count = 0;
    openDialog(PROMPT);
  }

  // Up and right count up, down and left count down, a digit sets it, OK or a tap answers
  private void chooseCount() {
    if (action == UP || action == RIGHT) {
      // Wraps round: 9 up gives 0, and 0 down gives (0 + 9) % 10 = 9.
      count = (count + 1) % 10;
    } else if (action == DOWN || action == LEFT) {
      count = (count + 9) % 10;
    } else if (pressedKey >= '0' && pressedKey <= '9') {
      count = pressedKey - '0';
    } else if (action == FIRE || tapX >= 0) {
      closeDialog();
    }
  }

  // Opens a dialog; closing it returns to the state before, as the scripts' signal 384
  private void openDialog(int state) {
    // A dialog opened over another keeps the first resumeState, so closing returns to the state
    // before the first dialog.
    if (gameState != MESSAGE && gameState != TEXT_ENTRY && gameState != PROMPT) {
      resumeState = gameState;
    }
    gameState = state;
  }

  void closeDialog() {
    messageText = null;
    helpPage = -1;
    gameState = resumeState;
  }

  /** Currently pressed key; 0 = none. */
  static int getPressedKey() {
    return pressedKey;
  }

  /** Drops the key of this frame and those not yet taken. */
  static void clearKeys() {
    pressedKey = 0;
    action = 0;
    // Only keys are dropped; queued taps stay.
    events.removeIf(event -> event[0] == KEY);
  }

  static void clearPointer() {
    pointerEvent = null;
    pointerReleased = false;
  }

  /** The key of this frame is in keyMask: bit n for game action n, bit 0 for any other key. */
  boolean checkInput(int keyMask) {
    // Example: a key with game action n passes when bit n of keyMask is set, and keyMask 1 accepts
    // any key without a game action. With no key this frame the result is always false.
    return pressedKey != 0 && (keyMask & (action != 0 ? 1 << action : 1)) != 0;
  }

  /** Plays sound effect id once. */
  static void playSound(int id) {
    if (effect != null) {
      // Only one effect plays at a time; starting a new one releases the last.
      effect.release();
    }
    // The file name comes from the id: id 3 loads /sfx3.wav.
    effect = new SoundClip(Game.class.getResourceAsStream("/sfx" + id + ".wav"), "audio/x-wav");
    effect.disableLooping();
    effect.play();
  }

  /** Switches the background music. */
  void playMusic(int track) {
    stopMusic();
    musicTrack = track;
    startMusic();
  }

  private static void startMusic() {
    // Track 0 means no music. The null check keeps a second start from adding a clip; resume makes
    // a new clip of the stored track.
    if (musicTrack != 0 && music == null) {
      music = new SoundClip(Game.class.getResourceAsStream("/music" + musicTrack + ".wav"), "audio/x-wav");
      music.play();
    }
  }

  private static void stopMusic() {
    if (music != null) {
      music.release();
      music = null;
    }
  }

  /** Flashes the screen white for one frame. */
  static void clearScreen() {
    flash = true;
  }

  /** Shows screen id; 10 is the title. */
  void setScreen(int id) {
    messageText = null;
    helpPage = -1;
    // Sets gameState directly rather than through openDialog, so resumeState keeps its value.
    gameState = id;
  }

  /** Leaves the game for the title. */
  static void switchScreen(int a, int b, int c) {
    GloftRESE.mainScreen.setScreen(TITLE);
  }
  // ===== World: maps, objects, actors, walking, camera, drawing =====

  /** Size of a floor tile, and the half-diamond of a cell. */
  static final int TILE_W = 54;
  static final int TILE_H = 27;
  /** ms per walked cell, and per frame of an action. */
  private static final int STEP_MS = 160;
  private static final int ACTION_MS = 120;
  /** Frames of each action; 0 = a pose held until the next action. Actions past the table last 4. */
  private static final int[] actionFrames = {0, 6, 4, 4, 0, 8, 4, 4, 0, 4, 4, 0};
  private static final int LEVELS = 4;
  /** Button ids of the play screen: switch character, act, next item. */
  static final int SWITCH = 1;
  static final int ACT = 2;
  static final int ITEM = 3;

  private static PngSpriteFont tileSprite;
  private static PngSpriteFont objectSprite;
  private static PngSpriteFont actorSprite;
  private static PngSpriteFont effectSprite;
  /** Each level's cell grid size, floor, areas, blocked cells, start cell, area records and actors. */
  private final int[] colsOf = new int[LEVELS];
  private final int[] rowsOf = new int[LEVELS];
  private final byte[][] floorOf = new byte[LEVELS][];
  private final byte[][][] areaMapOf = new byte[LEVELS][][];
  private final byte[][][] blockedOf = new byte[LEVELS][][];
  private final int[][] startOf = new int[LEVELS][];
  private final SpriteSet[][] areasOf = new SpriteSet[LEVELS][];
  private final GameStats[][] extrasOf = new GameStats[LEVELS][];
  /** Each level's objects by id, and its pickups: object id and the item it gives. */
  private final TileInfo[][] tilesOf = new TileInfo[LEVELS][];
  private final int[][][] pickupsOf = new int[LEVELS][][];
  /** The level of each trigger, the script it starts, and whether it needs OK or fires once. */
  private final byte[] triggerLevel = new byte[200];
  final short[] triggerScript = new short[200];
  private final boolean[] triggerOnAct = new boolean[200];
  private final boolean[] triggerOnce = new boolean[200];
  /** The current level's cell grid size. */
  int mapCols;
  int mapRows;
  /** Per actor: its animation player and the rest of its walk. */
  private final IdentityHashMap<GameStats, TileMapRenderer> players = new IdentityHashMap<>();
  private final IdentityHashMap<GameStats, Node> routes = new IdentityHashMap<>();
  /** Effects playing: their player, cell and raise. */
  private final ArrayList<Object[]> effects = new ArrayList<>();
  /** The camera's top-left in world pixels, and the actor it follows. */
  int cameraX;
  int cameraY;
  private GameStats tracked;
  /** Objects turned on by activateObject. */
  private final ArrayList<TileInfo> activated = new ArrayList<>();
  private final Random random = new Random();
  /** The play buttons' left edges, by id - 1, on a row above the status line. */
  private static final int[] buttonX = {ButtonLayout.centerX, PanelLayout.halfWidth - PanelLayout.buttonSize / 2, ButtonLayout.leftX + ButtonLayout.centerX - PanelLayout.buttonSize};
  private static final int buttonY = StatusLayout.bottomY - PanelLayout.buttonSize;
  private static final HitBox[] playButtons = {
    new HitBox(buttonX[0], buttonY, PanelLayout.buttonSize, PanelLayout.buttonSize, SWITCH),
    new HitBox(buttonX[1], buttonY, PanelLayout.buttonSize, PanelLayout.buttonSize, ACT),
    new HitBox(buttonX[2], buttonY, PanelLayout.buttonSize, PanelLayout.buttonSize, ITEM)};
  /** Triggers the active character stood in last frame. */
  private final boolean[] insideTrigger = new boolean[triggerLevel.length];

  // Loads the four levels: grids, objects, areas and triggers
  private void loadLevels() {
    triggers = new ItemState[triggerLevel.length];
    for (int level = 0; level < LEVELS; level++) {
      byte[] data = resource("/" + LevelData.levelFiles[level]);
      ByteReader r = new ByteReader(data);
      // The floor block is a 4-byte header of two 16-bit values followed by their product in
      // bytes. Both header reads run before position is assigned. Example: 10 and 8 give a block
      // of 4 + 80 = 84 bytes, which is copied whole into floorOf.
      r.position = 4 + r.readShort() * r.readShort();
      floorOf[level] = Arrays.copyOf(data, r.position);
      int cols = colsOf[level] = r.readUnsignedByte();
      int rows = rowsOf[level] = r.readUnsignedByte();
      areaMapOf[level] = new byte[cols][rows];
      blockedOf[level] = new byte[cols][rows];
      // Both grids are stored row by row but indexed [x][y].
      for (byte[][] grid : new byte[][][] {areaMapOf[level], blockedOf[level]}) {
        for (int y = 0; y < rows; y++) {
          for (int x = 0; x < cols; x++) {
            grid[x][y] = r.readByte();
          }
        }
      }
      startOf[level] = new int[] {r.readUnsignedByte(), r.readUnsignedByte()};
      // Object ids in the file must be below 600; ids the file does not list stay null, and
      // callers skip them.
      tilesOf[level] = new TileInfo[600];
      for (int n = r.readShort(); n > 0; n--) {
        TileInfo object = tilesOf[level][r.readShort()] = new TileInfo();
        object.col = r.readByte();
        object.row = r.readByte();
        object.tileType = r.readByte();
        // Flag bits 0-3 mean: shown, blocks walking, animated, and last part shown.
        int flags = r.readByte();
        object.visible = (flags & 1) != 0;
        object.blocking = (flags & 2) != 0;
        object.animated = (flags & 4) != 0;
        object.parts = new Cursor[r.readUnsignedByte()];
        for (int i = 0; i < object.parts.length; i++) {
          object.parts[i] = new Cursor();
        }
        if ((flags & 8) != 0) {
          // The last part starts shown.
          object.parts[object.parts.length - 1].visible = true;
        }
      }
      areasOf[level] = new SpriteSet[r.readUnsignedByte()];
      for (int a = 0; a < areasOf[level].length; a++) {
        SpriteSet area = areasOf[level][a] = new SpriteSet();
        area.doorCount = r.readByte();
        area.doors = new ShortPair[area.doorCount];
        for (int i = 0; i < area.doorCount; i++) {
          area.doors[i] = new ShortPair();
          // Only x of each door pair is read from the file.
          area.doors[i].x = r.readShort();
        }
      }
      pickupsOf[level] = new int[r.readUnsignedByte()][];
      for (int i = 0; i < pickupsOf[level].length; i++) {
        pickupsOf[level][i] = new int[] {r.readShort(), r.readUnsignedByte()};
      }
      // 25 actor slots per level; a free slot has kind -1.
      extrasOf[level] = new GameStats[25];
      for (int i = 0; i < 25; i++) {
        extrasOf[level][i] = freeActor();
      }
      r = new ByteReader(resource("/" + LevelData.autoLevelFiles[level]));
      for (int n = r.readShort(); n > 0; n--) {
        // All levels share one 200-slot trigger table, so a later level that reuses an id replaces
        // the earlier trigger.
        int id = r.readUnsignedByte();
        ItemState trigger = triggers[id] = new ItemState();
        triggerLevel[id] = (byte) level;
        trigger.col = r.readByte();
        trigger.row = r.readByte();
        trigger.w = r.readUnsignedByte();
        trigger.h = r.readUnsignedByte();
        triggerScript[id] = r.readShort();
        int flags = r.readByte();
        trigger.visible = (flags & 1) != 0;
        triggerOnAct[id] = (flags & 2) != 0;
        triggerOnce[id] = (flags & 4) != 0;
      }
    }
  }

  /** Shows level n: its grids, floor, areas and actors, with the camera on the active character. */
  private void showLevel(int level) {
    currentLayer = level;
    mapCols = colsOf[level];
    mapRows = rowsOf[level];
    areaMap = areaMapOf[level];
    blocked = blockedOf[level];
    areas = areasOf[level];
    extras = extrasOf[level];
    tiles = tilesOf[level];
    activePlayer.layer = (byte) level;
    byte[] floor = floorOf[level];
    // The renderer gets the whole block and, separately, the data after the 4-byte header.
    TileMapRenderer.initLayer(floor, Arrays.copyOfRange(floor, 4, floor.length), tileSprite);
    // Effects belong to the shown level and are dropped on a switch.
    effects.clear();
    // Cached object positions depend on mapRows, so they are recomputed for the new level.
    refreshTiles();
    refreshView();
  }

  /** World pixel x of a cell's centre. */
  int cellScreenX(int x, int y) {
    // Worked example with mapRows 10: cell (0, 9) gives (0 - 9 + 10) * 54 / 2 = 27, and cell (0,
    // 0) gives 270. Adding mapRows keeps every x positive. Because the result depends on mapRows,
    // cached positions go stale when the level changes.
    return (x - y + mapRows) * TILE_W / 2;
  }

  /** World pixel y of a cell's centre. */
  static int cellScreenY(int x, int y) {
    // Integer division: cell (0, 0) gives 1 * 27 / 2 = 13, and cell (1, 0) gives 27.
    return (x + y + 1) * TILE_H / 2;
  }

  /** Shows map n (level n - 1) afresh, with no other actors and the active character at its start. */
  void setMap(int map) {
    // Maps are numbered from 1: map 1 is level 0.
    showLevel(map - 1);
    // Empties the pool of the level just shown, since extras now points at it.
    removeSpawnedActors();
    GameStats me = activePlayer.actor;
    me.col = (byte) startOf[map - 1][0];
    me.row = (byte) startOf[map - 1][1];
    refreshView();
  }

  /** Switches to level n (currentLayer = n). */
  void setControlMode(int layer) {
    showLevel(layer);
  }

  /** Hides tiles[id]. */
  void hideObject(int id) {
    tiles[id].visible = false;
  }

  void disable(int id) { hideObject(id); }

  /** Shows tiles[id]. */
  void showObject(int id) {
    tiles[id].visible = true;
  }

  void enable(int id) { showObject(id); }

  /** Moves object id to a cell and recomputes its cached screen position. */
  void moveObject(int id, int x, int y) {
    TileInfo object = tiles[id];
    object.col = (byte) x;
    object.row = (byte) y;
    object.screenX = (short) cellScreenX(x, y);
    object.screenY = (short) cellScreenY(x, y);
  }

  void enableSub(int id, int sub) {
    tiles[id].parts[sub].visible = true;
  }

  void disableSub(int id, int sub) {
    tiles[id].parts[sub].visible = false;
  }

  /** Recomputes the screen positions of the current level's objects. */
  void refreshTiles() {
    for (int id = 0; id < tiles.length; id++) {
      if (tiles[id] != null) {
        moveObject(id, tiles[id].col, tiles[id].row);
      }
    }
  }

  // A slot of the actor pool that holds no actor: kind -1, not shown
  private static GameStats freeActor() {
    GameStats a = new GameStats();
    a.kind = -1;
    return a;
  }

  // The actors on the current level: the two characters, then the others
  private ArrayList<GameStats> actors() {
    ArrayList<GameStats> list = new ArrayList<>();
    // A character is listed only while its layer is the shown level.
    for (PlayerState p : new PlayerState[] {hero, ally}) {
      if (p.layer == currentLayer) {
        list.add(p.actor);
      }
    }
    for (GameStats a : extras) {
      if (a.kind != -1) {
        list.add(a);
      }
    }
    return list;
  }

  private void addActor(GameStats a) {
    int slot = 0;
    while (extras[slot].kind != -1) {
      slot++;
    }
    extras[slot] = a;
  }

  // A spawn that removeSpawnedActors let go comes back to the level when a script moves it again
  private void keep(GameStats a) {
    // Kinds 0 and 1 are the characters and are never put in the pool.
    if (a.kind > 1 && !Arrays.asList(extras).contains(a)) {
      addActor(a);
    }
  }

  /** Creates or places an actor; kinds 0 and 1 reuse hero.actor and ally.actor. */
  GameStats spawn(int kind, int x, int y, int facing) {
    GameStats a;
    // Placing character 0 or 1 also moves it to the shown level.
    if (kind == 0 || kind == 1) {
      PlayerState p = kind == 0 ? hero : ally;
      p.layer = (byte) currentLayer;
      a = p.actor;
    } else {
      a = new GameStats();
      addActor(a);
    }
    a.kind = (byte) kind;
    a.col = (byte) x;
    a.row = (byte) y;
    a.direction = (byte) facing;
    a.visible = true;
    // A spawn starts idle, not walking, holding nothing, at full health, with any old route
    // dropped.
    a.state = 0;
    a.frame = 0;
    a.dx = -1;
    a.dy = -1;
    a.sprite = 127;
    a.health = 100;
    routes.remove(a);
    return a;
  }

  /** Sets a.direction to a facing code: 1 = +x, 3 = -y, 5 = -x, 7 = +y. */
  static void setFacing(GameStats a, int dir) {
    a.direction = (byte) dir;
  }

  static void setAnim(GameStats a, int dir) { setFacing(a, dir); }

  /** Starts action anim, from its first frame; 0 is idle. */
  void setAnimation(GameStats a, int anim) {
    // Restarts the action clock, and puts a released spawn back in the pool.
    keep(a);
    a.state = (byte) anim;
    a.frame = 0;
    a.startTime = currentTime;
  }

  void setActorState(GameStats a, int anim) { setAnimation(a, anim); }

  /** The actor is still walking. */
  static boolean isMoving(GameStats a) {
    // -1 in both dx and dy means there is no walk target.
    return a.dx != -1 || a.dy != -1;
  }

  static boolean isBusy(GameStats a) { return isMoving(a); }

  /** The actor neither walks nor acts. */
  boolean isStill(GameStats a) {
    return !isMoving(a) && a.state == 0 && a.frame == 0;
  }

  /** Per-tick move of a toward a cell: a new walk when it is not there or going there. */
  static void moveTo(GameStats a, int x, int y) {
    // Runs every tick. Without this check, each call would search again and restart the walk's
    // step timer.
    if ((a.col != x || a.row != y) && (a.dx != x || a.dy != y)) {
      GloftRESE.mainScreen.walkTo(a, x, y);
    }
  }

  /** Starts a walk along a found path: dx, dy hold the target until it is reached. */
  void walkTo(GameStats a, int x, int y) {
    keep(a);
    findPath(a.col, a.row, x, y);
    // The old route is dropped first, so an unreachable target leaves the actor standing.
    routes.remove(a);
    a.dx = -1;
    a.dy = -1;
    if (path != null && path.left != null) {
      routes.put(a, path.left);
      a.dx = (byte) x;
      a.dy = (byte) y;
      // The first step comes STEP_MS after the walk starts.
      a.stepTime = currentTime;
    }
  }

  void moveActor(GameStats a, int x, int y) { walkTo(a, x, y); }

  // A cell an actor may walk on: inside the level, not blocked, no closed object
  private boolean isOpen(int x, int y) {
    // A blocked cell holds any value but -1.
    if (x < 0 || y < 0 || x >= mapCols || y >= mapRows || blocked[x][y] != -1) {
      return false;
    }
    for (int id = 0; id < tiles.length; id++) {
      TileInfo o = tiles[id];
      if (o != null && o.blocking && o.visible && o.col == x && o.row == y) {
        return false;
      }
    }
    return true;
  }

  // A shown solid actor other than a stands on the cell
  private boolean isTaken(GameStats a, int x, int y) {
    for (GameStats other : actors()) {
      if (other != a && other.solid && other.visible && other.col == x && other.row == y) {
        return true;
      }
    }
    return false;
  }

  /**
   * Searches the shortest walk over LevelData.directions into path: a chain of nodes from the
   * start (kind -1) along left, each node's kind the direction index of its step. Null when the
   * target cannot be reached.
   */
  void findPath(int fromX, int fromY, int toX, int toY) {
    path = null;
    if (toX < 0 || toY < 0 || toX >= mapCols || toY >= mapRows) {
      return;
    }
    // In came, -2 means not reached, -1 marks the target, and 0-3 is the direction index of the
    // step from this cell toward the target.
    int[][] came = new int[mapCols][mapRows];
    for (int[] column : came) {
      Arrays.fill(column, -2);
    }
    ArrayDeque<int[]> queue = new ArrayDeque<>();
    // The search runs breadth-first from the target, so the first time it reaches the start, the
    // route has the fewest steps. It stops as soon as the start has an entry.
    came[toX][toY] = -1;
    queue.add(new int[] {toX, toY});
    // The search runs from the target, so each cell knows its next step toward it.
    while (!queue.isEmpty() && came[fromX][fromY] == -2) {
      int[] cell = queue.poll();
      for (int d = 0; d < 4; d++) {
        // A cell one step in direction d away from the dequeued cell lies at that cell minus the
        // direction.
        int x = cell[0] - LevelData.directions[d][0];
        int y = cell[1] - LevelData.directions[d][1];
        // The start cell is accepted even when it is not open, so a search from a closed cell
        // still finds a way out.
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows && came[x][y] == -2 && (isOpen(x, y) || x == fromX && y == fromY)) {
          came[x][y] = d;
          queue.add(new int[] {x, y});
        }
      }
    }
    // The target was seeded without isOpen, so a closed target gives no path even when the search
    // reaches it.
    if (came[fromX][fromY] == -2 || !isOpen(toX, toY)) {
      return;
    }
    path = new Node();
    path.kind = -1;
    Node last = path;
    // When start and target are the same, path is the start node alone with left null, and walkTo
    // starts no walk.
    for (int x = fromX, y = fromY; x != toX || y != toY; ) {
      int d = came[x][y];
      last = last.left = new Node();
      last.kind = (byte) d;
      x += LevelData.directions[d][0];
      y += LevelData.directions[d][1];
    }
  }

  void clearPath() {
    path = null;
  }

  // One frame of every actor: walking, actions and their animation
  private void updateActors(int elapsed) {
    for (GameStats a : actors()) {
      Node step = routes.get(a);
      if (step != null && currentTime - a.stepTime >= STEP_MS) {
        int x = a.col + LevelData.directions[step.kind][0];
        int y = a.row + LevelData.directions[step.kind][1];
        // (d * 2 + 3) % 8 turns direction index 0, 1, 2, 3 into facing 3, 5, 7, 1. The action step
        // below turns it back.
        setFacing(a, (step.kind * 2 + 3) % 8);
        a.stepTime = currentTime;
        // The next cell is checked again at step time, because actors and objects may have moved
        // since the route was found.
        boolean free = isOpen(x, y) && !isTaken(a, x, y);
        if (free) {
          a.col = (byte) x;
          a.row = (byte) y;
        }
        // The walk ends at the target, or before a cell that has closed or is taken.
        routes.put(a, step.left);
        if (step.left == null || !free) {
          routes.remove(a);
          a.dx = -1;
          a.dy = -1;
        }
      }
      int frames = a.state < actionFrames.length ? actionFrames[a.state] : 4;
      if (a.state != 0 && frames > 0) {
        // Example: action 1 has 6 frames of ACTION_MS and ends 720 ms after setAnimation.
        int frame = (int) ((currentTime - a.startTime) / ACTION_MS);
        if (frame < frames) {
          a.frame = (byte) frame;
        } else if (a.state == 3) {
          // A hit ends lying down, in state 4.
          setAnimation(a, 4);
        } else {
          // Actions 1 and 5 end a cell ahead, action 2 a cell back, where the cell is open.
          int ahead = a.state == 1 || a.state == 5 ? 1 : a.state == 2 ? -1 : 0;
          // The inverse of the walk step's mapping: facing 3, 5, 7, 1 gives direction index 0, 1,
          // 2, 3.
          int d = (a.direction + 5) / 2 % 4;
          int x = a.col + ahead * LevelData.directions[d][0];
          int y = a.row + ahead * LevelData.directions[d][1];
          if (ahead != 0 && isOpen(x, y)) {
            a.col = (byte) x;
            a.row = (byte) y;
          }
          setAnimation(a, 0);
        }
      }
      if (a.kind == 5 && a.yOffset > a.baseY - 45) {
        // The helper creature rises, up to 45 above its base height.
        a.yOffset--;
      }
      // One animation player per actor, made on first use.
      TileMapRenderer player = players.get(a);
      if (player == null) {
        players.put(a, player = new TileMapRenderer(actorSprite));
      }
      int action = isMoving(a) ? 1 : a.state != 0 ? 2 : 0;
      // The clip is (kind * 4 + facing index) * 3 + action, where facing 1, 3, 5, 7 gives index
      // 0-3. Example: kind 2 facing 5 while walking is (8 + 2) * 3 + 1 = 31. Actions pass 1 as the
      // second argument; walking and idle pass -1.
      player.play((a.kind * 4 + (a.direction - 1) / 2) * 3 + action, action == 2 ? 1 : -1);
      player.advance(elapsed);
    }
    for (Iterator<Object[]> i = effects.iterator(); i.hasNext(); ) {
      TileMapRenderer player = (TileMapRenderer) i.next()[0];
      player.advance(elapsed);
      if (player.isDone()) {
        i.remove();
      }
    }
  }

  /** Places the camera's top-left, kept inside the level. */
  void setCamera(int px, int py) {
    // The level spans (mapCols + mapRows + 1) * 27 pixels across. Example: with 10 columns and 10
    // rows that is 567, so cameraX is at most 567 - 360 = 207. A level narrower than the screen
    // gives a negative bound, and the camera stays at 0.
    cameraX = Math.max(0, Math.min(px, (mapCols + mapRows + 1) * TILE_W / 2 - screenWidth));
    // Example: with 10 columns and 10 rows the level is 22 * 27 / 2 = 297 pixels high, less than
    // 640, so cameraY stays 0.
    cameraY = Math.max(0, Math.min(py, (mapCols + mapRows + 2) * TILE_H / 2 - screenHeight));
  }

  /** Centres the view on the followed actor again, as after a teleport. */
  void refreshView() {
    if (tracked != null) {
      setCamera(cellScreenX(tracked.col, tracked.row) - screenWidth / 2, cellScreenY(tracked.col, tracked.row) - screenHeight / 2);
    }
  }

  /**
   * The camera follows a from now on; with centre it is put on a at once, without it a script has
   * placed the camera itself for this frame.
   */
  void setTracking(GameStats a, boolean centre) {
    tracked = a;
    if (centre) {
      refreshView();
    }
  }

  /** The area of a's cell. */
  int areaOf(GameStats a) {
    return areaMap[a.col][a.row];
  }

  /** Gives control to character id (1 hero, 2 ally; 0 none), on its level, followed by the camera. */
  void selectHero(int id) {
    activeHero = id;
    if (id != 0) {
      activePlayer = id == 1 ? hero : ally;
      otherPlayer = id == 1 ? ally : hero;
      // Selecting a character on another level brings that level up.
      if (activePlayer.layer != currentLayer) {
        showLevel(activePlayer.layer);
      }
      setTracking(activePlayer.actor, true);
    }
  }

  /** An effect animation at a cell, raised by height pixels. */
  void spawnEffect(int type, int x, int y, int height, int b) {
    TileMapRenderer player = new TileMapRenderer(effectSprite);
    player.play(type, 1);
    effects.add(new Object[] {player, x, y, height});
  }

  /** Launches the projectile in slot 0 from one cell to another, speed cells per second. */
  void launchProjectile(int kind, int fromX, int fromY, int toX, int toY, byte speed) {
    ObjectState p = projectiles[0];
    p.kind = (byte) kind;
    p.x = (short) fromX;
    p.y = (short) fromY;
    targetX = toX;
    targetY = toY;
    // Example: speed 4 gives a step every 250 ms.
    p.cooldown = 1000 / speed;
    p.timer = currentTime;
    p.active = true;
  }

  // The projectile steps one cell toward its target each cooldown and ends there
  private void updateProjectile() {
    ObjectState p = projectiles[0];
    if (p.active && currentTime - p.timer >= p.cooldown) {
      p.timer = currentTime;
      // Moves on both axes until one matches: (0, 0) to (3, 1) passes (1, 1), (2, 1), (3, 1).
      p.x += Integer.signum(targetX - p.x);
      p.y += Integer.signum(targetY - p.y);
      p.active = p.x != targetX || p.y != targetY;
    }
  }

  // Walks the active character a step or toward a tap, switches, chooses an item, strikes
  private void playInput() {
    GameStats me = activePlayer.actor;
    int button = 0;
    // Where boxes overlap, the last one listed wins.
    for (HitBox b : playButtons) {
      if (tapX >= 0 && b.contains(tapX, tapY)) {
        pointerEvent = b;
        button = b.index;
      }
    }
    boolean act = action == FIRE || button == ACT;
    // With no character under control, a frozen character or a cutscene, there is no walking,
    // switching or striking. Pickups and triggers below are still checked.
    if (activeHero != 0 && !activePlayer.frozen && hudVisible) {
      int d = action == UP ? 0 : action == LEFT ? 1 : action == DOWN ? 2 : action == RIGHT ? 3 : -1;
      if (d >= 0) {
        // One key press walks one cell.
        walkTo(me, me.col + LevelData.directions[d][0], me.row + LevelData.directions[d][1]);
      } else if (tapX >= 0 && button == 0) {
        // A tap on the map: the cell whose diamond holds the point, from the inverse of the cell
        // mapping (2 * TILE_H = TILE_W).
        int wx = tapX + cameraX - mapRows * TILE_W / 2;
        int wy = tapY + cameraY;
        // Worked example: cell (2, 3) has its centre at wx = -27, wy = 81. Then (-27 + 162) / 54 =
        // 2 and (162 + 27) / 54 = 3. floorDiv sends taps outside the diamond to negative cells,
        // for which findPath finds no path.
        walkTo(me, Math.floorDiv(wx + 2 * wy, TILE_W), Math.floorDiv(2 * wy - wx, TILE_W));
      } else if (button == SWITCH && otherPlayer.actor.visible) {
        selectHero(activeHero == 1 ? 2 : 1);
      } else if (button == ITEM) {
        for (int i = 1; i <= activePlayer.flags.length; i++) {
          // Picks the next owned item after the chosen one, wrapping round. With nothing owned,
          // the choice stays as it was.
          int item = (activePlayer.selectedItem + i) % activePlayer.flags.length;
          if (activePlayer.flags[item].owned) {
            activePlayer.selectedItem = (byte) item;
            break;
          }
        }
      }
      if (act) {
        // OK strikes a guard or creature next to the active character: it falls, and ends lying down.
        for (GameStats a : actors()) {
          // Only kinds 2, 8 and 11 can be struck, and only when shown, not already falling (3) or
          // down (4), and exactly one cell away along an axis.
          if ((a.kind == 2 || a.kind == 8 || a.kind == 11) && a.visible && a.state != 3 && a.state != 4
              && Math.abs(a.col - me.col) + Math.abs(a.row - me.row) == 1) {
            setAnimation(a, 3);
          }
        }
      }
    }
    for (int[] pickup : pickupsOf[currentLayer]) {
      TileInfo o = tiles[pickup[0]];
      // showHelpPage sets gameState to MESSAGE, so at most one pickup opens per frame and none
      // opens while a message is up.
      if (o.visible && o.col == me.col && o.row == me.row && gameState != MESSAGE) {
        hideObject(pickup[0]);
        showHelpPage(pickup[1]);
      }
    }
    // An enabled trigger starts its script when the active character enters it, or presses OK
    // in it, while no script runs.
    for (int id = 0; id < triggers.length; id++) {
      ItemState t = triggers[id];
      boolean inside = t != null && triggerLevel[id] == currentLayer
          && me.col >= t.col && me.col < t.col + t.w && me.row >= t.row && me.row < t.row + t.h;
      // scriptPhase 2 means no script is running. An OK trigger fires on every OK press made
      // inside it. Other triggers fire only on the frame of entering, since insideTrigger holds
      // last frame's state. A once trigger is hidden after it fires.
      if (inside && t.visible && scriptPhase == 2 && (triggerOnAct[id] ? act : !insideTrigger[id])) {
        t.triggered = true;
        t.visible = !triggerOnce[id];
        scriptId = triggerScript[id];
        scriptPhase = 0;
      }
      // This is updated for every trigger, so leaving and coming back fires a trigger again.
      insideTrigger[id] = inside;
    }
  }

  // The floor, then objects, actors and effects from back to front, then overlays
  private void drawWorld(Graphics g) {
    // While the screen shakes, each draw shifts x by -3 to 3.
    int shakeX = timer > 0 ? random.nextInt(7) - 3 : 0;
    TileMapRenderer.setScroll(cameraX + shakeX, cameraY);
    TileMapRenderer.drawLayer(g, 0, 0, 0);
    ArrayList<int[]> items = new ArrayList<>();
    for (int id = 0; id < tiles.length; id++) {
      TileInfo o = tiles[id];
      if (o != null && o.visible) {
        // Depth is col + row. At equal depth, objects draw before actors and actors before
        // effects.
        items.add(new int[] {o.col + o.row, 0, id});
      }
    }
    ArrayList<GameStats> actors = actors();
    for (int i = 0; i < actors.size(); i++) {
      GameStats a = actors.get(i);
      if (a.visible) {
        items.add(new int[] {a.col + a.row, 1, i});
      }
    }
    for (int i = 0; i < effects.size(); i++) {
      items.add(new int[] {(Integer) effects.get(i)[1] + (Integer) effects.get(i)[2], 2, i});
    }
    items.sort((p, q) -> p[0] != q[0] ? p[0] - q[0] : p[1] - q[1]);
    for (int[] item : items) {
      if (item[1] == 0) {
        TileInfo o = tiles[item[2]];
        // Two glyphs per object type: even is off, odd is animated.
        objectSprite.drawGlyph(g, o.tileType * 2 + (o.animated ? 1 : 0), o.screenX - cameraX - shakeX, o.screenY - cameraY, 0, 0, 0);
      } else if (item[1] == 1) {
        GameStats a = actors.get(item[2]);
        TileMapRenderer player = players.get(a);
        if (player != null) {
          player.offsetX = cellScreenX(a.col, a.row) - cameraX - shakeX;
          player.offsetY = cellScreenY(a.col, a.row) - cameraY + a.yOffset;
          player.draw();
          if (a.sprite != 127) {
            // The held item, above the actor.
            icons.drawGlyph(g, a.sprite, player.offsetX - 16, player.offsetY - 80, 0, 0, 0);
          }
        }
      } else {
        Object[] e = effects.get(item[2]);
        TileMapRenderer player = (TileMapRenderer) e[0];
        player.offsetX = cellScreenX((Integer) e[1], (Integer) e[2]) - cameraX - shakeX;
        player.offsetY = cellScreenY((Integer) e[1], (Integer) e[2]) - cameraY - (Integer) e[3];
        player.draw();
      }
    }
    ObjectState p = projectiles[0];
    if (p.active) {
      // The projectile is drawn one TILE_H above its cell.
      effectSprite.drawGlyph(g, 0, cellScreenX(p.x, p.y) - cameraX - shakeX, cellScreenY(p.x, p.y) - cameraY - TILE_H, 0, 0, 0);
    }
    if (!blink) {
      // A red veil with alpha 0x60.
      setBlendColor(0x60FF0000);
      fillBlendedRect(g, 0, 0, screenWidth, screenHeight);
    }
  }

  // The overlay image of counter: a growing white fade for the transition, a slide otherwise
  private void drawOverlay(Graphics g) {
    if (counter > 0 && counter < 20) {
      // The alpha is counter * 12: counter 10 gives 120 (0x78) of white. Values of 20 and above
      // show a full panel instead.
      setBlendColor((counter * 12) << 24 | 0xFFFFFF);
      fillBlendedRect(g, 0, 0, screenWidth, screenHeight);
    } else if (counter >= 20) {
      drawPanel(g, 0, 0, screenWidth, screenHeight);
      font.drawString(g, "" + counter, PanelLayout.halfWidth, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, false);
    }
  }

  // The play buttons, the active character's portrait and the chosen item
  private void drawHud(Graphics g) {
    for (int x : buttonX) {
      drawPanel(g, x, buttonY, PanelLayout.buttonSize, PanelLayout.buttonSize);
    }
    // The other character's portrait switches to it; the chosen item is on the right.
    portraits.drawGlyph(g, activeHero == 2 ? 0 : 1, buttonX[SWITCH - 1] + 6, buttonY + 6, 0, 0, 0);
    font.drawString(g, "OK", buttonX[ACT - 1] + PanelLayout.buttonSize / 2, buttonY + PanelLayout.buttonSize / 2, Graphics.HCENTER | Graphics.VCENTER, false);
    if (activePlayer.flags[activePlayer.selectedItem].owned) {
      icons.drawGlyph(g, activePlayer.selectedItem, buttonX[ITEM - 1] + 14, buttonY + 14, 0, 0, 0);
    }
  }

  // ===== Scripts =====

  /**
   * The script phase machine. Phase 2 returns at once. true: phase 2, id 0, then music 2.
   * false: phase 0 or 3 goes to 1; phase 1 goes to 0 with id + 1.
   */
  static void setBusy(boolean finished) {
    if (scriptPhase == 2) {
      return;
    }
    // Phase 2 lasts until something sets scriptPhase again, as a trigger or newGame does.
    if (finished) {
      scriptPhase = 2;
      scriptId = 0;
      Game game = GloftRESE.mainScreen;
      // Music 2 comes back after a script, except in story chapter 5 on level 3.
      if (!storyMode || game.currentLayer != 3 || storyChapter != 5) {
        game.playMusic(2);
      }
    } else if (scriptPhase == 0 || scriptPhase == 3) {
      scriptPhase = 1;
    } else {
      scriptPhase = 0;
      ++scriptId;
    }
  }

  /** Ends the prologue scene. */
  static void finish() {
    GloftRESE.mainScreen.endCutscene();
  }

  static boolean isFlagSet(int flag) {
    return (eventFlags & 1 << flag) != 0;
  }

  static void clearFlag(int flag) {
    eventFlags &= ~(1 << flag);
  }

  /** The active character uses up item id: it is no longer owned. */
  void setEventFlag(byte id) {
    removeItem(id, (byte) activeHero);
  }

  /** Removes an item from character 1 or 2. */
  void removeItem(byte item, byte playerId) {
    PlayerState p = playerId == 1 ? hero : ally;
    // Only an owned item changes itemCount, so a repeated removal leaves the count as it is. The
    // choice goes back to slot 0.
    if (p.flags[item].owned) {
      p.flags[item].owned = false;
      p.itemCount--;
      p.selectedItem = 0;
    }
  }

  /** Gives an item to character 1 or 2. */
  void giveItem(int item, byte playerId) {
    PlayerState p = playerId == 1 ? hero : ally;
    if (!p.flags[item].owned) {
      p.flags[item].owned = true;
      p.itemCount++;
    }
  }

  /** Shows sprite (127 = none) as held by character who: 1 hero, 2 ally. */
  void setHeldItem(int sprite, int who) {
    (who == 1 ? hero : ally).actor.sprite = (byte) sprite;
  }

  /** The stage's exit is used: it stays blocked until a script clears exitBlocked. */
  void endStage(boolean b) {
    exitBlocked = b;
  }

  /** Keeps the unlocked bits for later starts. */
  void saveProgress() {
    // apply() writes in the background; init reads the value at the next start.
    ActivityHolder.activity.getSharedPreferences("progress", 0).edit().putInt("unlockFlags", unlockFlags).apply();
  }

  /** Non-negative random number. */
  int rand() {
    // Returns 0 to Integer.MAX_VALUE - 1.
    return random.nextInt(Integer.MAX_VALUE);
  }

  /** Stops every actor's walk. */
  void clearActors() {
    for (GameStats a : actors()) {
      routes.remove(a);
      a.dx = -1;
      a.dy = -1;
    }
  }

  void clearMarkers() {
    effects.clear();
  }

  void refresh() {
    refreshTiles();
  }

  void refreshObjects() {
    refreshTiles();
  }

  /** Turns off every object that activateObject turned on. */
  void resetObjects() {
    for (TileInfo o : activated) {
      o.animated = false;
    }
    activated.clear();
  }

  void activateObject(int id) {
    tiles[id].animated = true;
    activated.add(tiles[id]);
  }

  /** State 0 is off, any other on. */
  void setObjectState(int id, int state) {
    tiles[id].animated = state != 0;
  }

  /** One object shows where the other did, as a door opens or closes. */
  void swapObjects(int a, int b) {
    boolean shown = tiles[a].visible;
    tiles[a].visible = tiles[b].visible;
    tiles[b].visible = shown;
  }

  /** Changes a's health by delta, kept between 0 and 100. */
  void addHealth(GameStats a, int delta) {
    // Example: 90 + 25 gives 100, and 10 - 30 gives 0.
    a.health = Math.max(0, Math.min(100, a.health + delta));
  }

  /** Control and the camera go back to the active character. */
  void endCutscene() {
    activePlayer.frozen = false;
    setTracking(activePlayer.actor, true);
  }

  void removeSpawnedActors() {
    for (int i = 0; i < extras.length; i++) {
      // Slots get new free actors; a script still holding an old actor brings it back through keep
      // when it moves it.
      extras[i] = freeActor();
    }
  }

  /** Closes the overlay image and any dialog. */
  void closeScene() {
    counter = 0;
    closeDialog();
  }
}
