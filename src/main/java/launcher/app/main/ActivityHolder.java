package launcher.app.main;

import android.app.Activity;

/**
 * The activity that runs the game, for code that has no other way to reach it.
 */
public final class ActivityHolder {
  /**
   * Set by HostActivity.onCreate, and null before that runs.
   */
  public static Activity activity;
}
