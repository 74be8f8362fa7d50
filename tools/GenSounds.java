import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the placeholder sounds src/main/resources/sfx<id>.wav and music<id>.wav: the smallest valid
 * WAV files (PCM, 8-bit mono, 8000 Hz, 8 samples of silence).
 * Run from the project root: java tools/GenSounds.java
 */
public class GenSounds {
  // Ids passed to Game.playSound and game.playMusic by the scripts (music 2 also by setBusy)
  static final int[] SFX = {8, 11, 12, 13, 16, 18, 19, 25, 46, 47, 48, 50, 51};
  static final int[] MUSIC = {1, 2, 5, 6};

  public static void main(String[] args) throws IOException {
    // Every id gets the same 52-byte file.
    byte[] wav = wav(8);
    for (int id : SFX) {
      write("src/main/resources/sfx" + id + ".wav", wav);
    }
    for (int id : MUSIC) {
      write("src/main/resources/music" + id + ".wav", wav);
    }
  }

  static byte[] wav(int samples) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("RIFF".getBytes());
    // The RIFF size counts what follows this field: 4 bytes of "WAVE", the 24-byte fmt chunk, the
    // 8-byte data header and the samples. With 8 samples this gives 44.
    le32(out, 36 + samples);
    out.writeBytes("WAVEfmt ".getBytes());
    le32(out, 16);
    le16(out, 1); // PCM
    le16(out, 1); // mono
    le32(out, 8000); // sample rate
    le32(out, 8000); // bytes per second
    le16(out, 1); // block align
    le16(out, 8); // bits per sample
    out.writeBytes("data".getBytes());
    le32(out, samples);
    for (int i = 0; i < samples; i++) {
      out.write(0x80); // silence in unsigned 8-bit PCM
    }
    return out.toByteArray();
  }

  static void le16(ByteArrayOutputStream out, int v) {
    out.write(v & 0xFF);
    out.write((v >> 8) & 0xFF);
  }

  static void le32(ByteArrayOutputStream out, int v) {
    le16(out, v);
    le16(out, v >>> 16);
  }

  static void write(String name, byte[] data) throws IOException {
    // No folders are created here, so src/main/resources must already exist.
    try (FileOutputStream f = new FileOutputStream(name)) {
      f.write(data);
    }
  }
}
