/**
 * Reads values one after another from a byte array, moving one shared position past each value it
 * returns. Every read goes through the array index, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
public final class ByteReader {
  private byte[] data;
  int position;

  public ByteReader(byte[] buffer) {
    (new short[1])[0] = (short) buffer.length;
    this.data = buffer;
    this.position = 0;
  }

  public final String readString(int length) {
    // Decodes with the platform default charset.
    String s = new String(this.data, this.position, length);
    this.position += length;
    return s;
  }

  public final boolean readBoolean() {
    return this.data[(this.position++)] != 0;
  }

  public final byte readByte() {
    return this.data[(this.position++)];
  }

  public final short readUnsignedByte() {
    // Masking with 0xFF turns the byte 0xFF into 255 instead of -1.
    return (short)(this.data[(this.position++)] & 0xFF);
  }

  public final short readShort() {
    // Big-endian: the bytes 0x01 then 0x02 give 258.
    return (short)((this.data[(this.position++)] & 0xFF) << 8 | this.data[(this.position++)] & 0xFF);
  }
}
