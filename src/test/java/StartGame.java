import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command: runs the game under Robolectric and plays the input script of the system
 * property "script" (or of the file named after an @), commands split by ';' or new lines:
 * wait MS, key up|down|left|right|ok|del, type TEXT, tap X Y (360x640 screen), go X Y (walks the
 * active character to that cell by taps), pause and resume (the app), read [MS] (OK on each
 * message until the story is idle, asks for a code or a number, or stands still for 5 s waiting
 * for a walk; MS at most, 2 min by default), shot NAME (saves the screen as NAME.png in the folder
 * of the property "out", target/screens by default). Each trigger that fires, script step that
 * starts and message shown is printed, and "idle" with the active character's cell after.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
  @Test
  public void play() throws Exception {
    String script = System.getProperty("script", "");
    if (script.isBlank()) {
      // With no script, the screen after 1 s is saved as start.png.
      script = "wait 1000; shot start";
    } else if (script.startsWith("@")) {
      // The path after @ is taken from the working folder and read as UTF-8.
      script = new String(Files.readAllBytes(Paths.get(script.substring(1))), StandardCharsets.UTF_8);
    }
    String out = System.getProperty("out", "");
    File folder = new File(out.isBlank() ? "target/screens" : out);
    GameDriver game = new GameDriver();
    game.trace = true;
    // An empty piece, from a blank line or a trailing ';', is skipped below; trim also drops the
    // \r of CRLF lines.
    for (String line : script.split("[;\n]")) {
      // At most two words, so type keeps the spaces inside its text.
      String[] words = line.trim().split("\\s+", 2);
      String arg = words.length > 1 ? words[1] : "";
      switch (words[0]) {
        case "wait":
          game.waitMs(Long.parseLong(arg.trim()));
          break;
        case "key":
          game.key(keyCode(arg.trim()));
          break;
        case "type":
          game.type(arg);
          break;
        case "tap":
          String[] xy = arg.trim().split("\\s+");
          game.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
          break;
        case "go":
          String[] cell = arg.trim().split("\\s+");
          game.go(Integer.parseInt(cell[0]), Integer.parseInt(cell[1]));
          break;
        case "read":
          game.read(arg.isBlank() ? 120000 : Long.parseLong(arg.trim()));
          break;
        case "pause":
          game.controller.pause();
          // 200 ms for the lifecycle change to reach the game.
          game.waitMs(200);
          break;
        case "resume":
          game.controller.resume();
          game.waitMs(200);
          break;
        case "shot":
          File file = new File(folder, arg.trim() + ".png");
          game.save(file);
          System.out.println("saved " + file.getAbsolutePath());
          break;
        case "":
          break;
        default:
          throw new IllegalArgumentException("unknown command: " + line);
      }
    }
    // Not reached when a command throws.
    game.stop();
  }

  private static int keyCode(String name) {
    switch (name) {
      case "up": return KeyEvent.KEYCODE_DPAD_UP;
      case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
      case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
      case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
      case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
      case "del": return KeyEvent.KEYCODE_DEL;
      default: throw new IllegalArgumentException("unknown key: " + name);
    }
  }
}
