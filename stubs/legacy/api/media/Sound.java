package legacy.api.media;

/**
 * Stand-in for the J2ME-style media player (MIDP Player), reduced to what the game calls.
 */
public interface Sound {
  void play();
  void release();
  void disableLooping();
}
