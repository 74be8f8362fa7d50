package platform.api.app;

/**
 * Stand-in for the J2ME-style application class (MIDlet): the Android host calls these three on
 * resume, pause and destroy.
 */
public abstract class AppProperties {
  public abstract void onStart();
  public abstract void onPause();
  public abstract void onStop();
}
