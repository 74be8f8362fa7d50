/**
 * Plain data holder for one tile's properties; it has no behaviour of its own.
 */
final class TileInfo {

	byte tileType;
	byte tileVariant;
	byte tileLayer;
	boolean visible;
	boolean animated;
	boolean flipped;
	boolean locked;
	Cursor[] subTiles;
	byte priority;
	short tileWidth;
	short tileHeight;
}
