/**
 * Plain record of one tile's type, grid cell, display flags, parts and screen position.
 */
final class TileInfo {

	byte tileType;
	byte col;
	byte row;
	boolean visible;
	boolean animated;
	boolean flipped;
	boolean blocking;
	Cursor[] parts;
	byte priority;
	short screenX;
	short screenY;
}
