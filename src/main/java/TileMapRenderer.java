/*
 * Scrolls up to four tile layers and plays sprite sequences. allocate sets the view size and tile
 * metrics, and initLayer loads layer 0's map and sizes a circular offscreen buffer for it.
 * setScroll sets the layer's offset, and drawLayer repaints only the tile rows and columns that
 * have come into view before copying the visible window to the screen in one to four blits. The
 * static layer state is shared by all calls, and drawLayer and initLayer do nothing until allocate
 * has run. Each instance separately plays a frame sequence from a PngSpriteFont: play selects it,
 * advance times the frames and draw renders the current one.
 */
import java.lang.reflect.Array;

import app.core.graphics.Graphics;
import app.core.graphics.OffscreenImage;

/**
 * Tiled background layers drawn through an offscreen buffer, plus a sprite animation player.
 */
final class TileMapRenderer implements Runnable {

  /**
   * Tile source for each layer, indexed like layerState; drawTileRegion draws every tile of layer
   * i through sources[i].
   */
  private static PngSpriteFont[] sources;
  
  /**
   * Per-layer state values; index 15 holds the layer flag bits
   * (1/2 wrap, 4 buffered, 8 inverted y, 0x10/0x20 clamp, 0x40 dirty tracking).
   */
  static int[][] layerState;
  /**
   * View width [0] and height [1] in pixels, with tile width [2] and tile height [5]; filled by
   * allocate.
   */
  private static int[] viewMetrics;
  /**
   * Per layer: [0] one tile index byte per map cell in row-major order, and [1] per-cell flag
   * bytes or null.
   */
  private static byte[][][] layerTiles;
  /**
   * Circular offscreen buffer for each layer; layerGraphics holds the Graphics that paints into
   * it.
   */
  private static OffscreenImage[][] layerImages;
  private static Graphics[][] layerGraphics;
  /**
   * Per layer, up to six rectangles {x, y, width, height} in buffer pixels painted by
   * drawTileRegion since drawLayer last reset dirtyCount.
   */
  private static int[][][] dirtyRects;
  private static int dirtyCount;
  /**
   * Multiplier from a frame's per-part value to the tick delay that advance waits for; a value of
   * 3 gives 120.
   */
  private static int speedScale = 40;
  /**
   * Sequence index meaning no animation; draw and advance skip any negative index.
   */
  private static int emptyIndex = -1;
  private static final int planeCount = 2;
  private static boolean paused = false;
  private static boolean initialized = false;
  private static int maxLayers = 4;
  private static int cachedX = -1;
  private static int cachedY = -1;
  private static int cachedIndex = 0;
  int sequenceIndex;
  private int repeatCount;
  private int frameIndex;
  private int elapsedTicks;
  /**
   * Repeats left after the current pass: zero ends play on the last frame, and a negative value
   * loops forever.
   */
  private int loopsLeft;
  private boolean finished;
  private int restoreIndex;
  int offsetX;
  int offsetY;
  private PngSpriteFont source;

  /**
   * Constructor for TileMapRenderer
   */
  TileMapRenderer() {
    reset();
  }

  /**
   * Constructor for TileMapRenderer
   */
  TileMapRenderer(PngSpriteFont source) {
    reset();
    offsetX = 0;
    offsetY = 0;
    this.source = source;
    play(emptyIndex, -1);
  }

  /**
   * Sets or clears the given flag bits of layer 0
   */
  private static final void setStateBit(int bit, boolean on) {
    if (on) {
      layerState[0][15] |= bit;
    } else {
      layerState[0][15] &= ~bit;
    }
  }
  
  /**
   * Draws a layer with its scroll offset at screen point (startX, startY); an index of -1 draws
   * every layer in index order. A layer is drawn only when state[0] and state[1] are both 1. A
   * null Graphics still refreshes a buffered layer's offscreen image but skips the copy to the
   * screen.
   */
  static void drawLayer(Graphics g, int startX, int startY, int layerIndex) {
    if (initialized) {
      int viewWidth = viewMetrics[0];
      int viewHeight = viewMetrics[1];
      if (layerIndex == -1) {
        for (int i = 0; i < maxLayers; i++) {
          drawLayer(g, startX, startY, i);
        }
      } else {
        int[] state = layerState[layerIndex];
        if (state[0] == 1 && state[1] == 1) {
          int offX = state[13];
          int offY = state[14];
          if (((layerState[layerIndex][15] & 0x4) != 0)) {
            int clipY;
            int clipX;
            int clipWidth;
            int clipHeight;
            if ((g != null)) {
              clipX = g.getClipX();
              clipY = g.getClipY();
              clipWidth = g.getClipWidth();
              clipHeight = g.getClipHeight();
            } else {
              clipX = 0;
              clipY = 0;
              clipWidth = 0;
              clipHeight = 0;
            }
            // Integer division truncates toward zero, so a negative offset is moved back one tile
            // first; offX -10 with 54-pixel tiles gives column -64/54 = -1 rather than 0.
            int tileOffX = (offX < 0) ? offX - viewMetrics[2] : offX;
            int tileOffY = (offY < 0) ? offY - viewMetrics[5] : offY;
            int firstCol = tileOffX / viewMetrics[2];
            int firstRow = tileOffY / viewMetrics[5];
            // The buffer holds bufferWidth/tileW columns, so a 324-pixel buffer with 54-pixel
            // tiles covers firstCol to firstCol+5.
            int lastCol = firstCol + state[7] / viewMetrics[2] - 1;
            int lastRow = firstRow + state[8] / viewMetrics[5] - 1;
          
            // rows of the buffer that must be redrawn
            int rowEnd;
            int rowStart;
            // Compares the wanted rows with those cached in state[10] and state[12]. An unchanged
            // range needs nothing, and a jump past the old range repaints every row. An
            // overlapping move repaints only the rows beyond the old edge: after it when scrolling
            // down, before it when scrolling up.
            if ((state[10] == firstRow) && (state[12] == lastRow)) {
              rowStart = 0;
              rowEnd = 0;
            } else if ((state[10] < firstRow) || (state[12] < lastRow)) {
              if (state[12] < firstRow) {
                rowEnd = lastRow;
                rowStart = firstRow;
              } else {
                rowEnd = lastRow;
                rowStart = state[12] + 1;
              }
            } else if (state[10] > lastRow) {
              rowEnd = lastRow;
              rowStart = firstRow;
            } else {
              rowEnd = state[10] - 1;
              rowStart = firstRow;
            }
            // dirtyCount restarts so the recorded rectangles describe only this call's painting.
            boolean trackDirty = ((layerState[layerIndex][15] & 0x40) != 0);
            if (trackDirty) {
              dirtyCount = 0;
            }
            // New columns are painted only over rows that the row step below will not repaint;
            // rowFrom and rowCount skip that band so no tile is drawn twice.
            if ((state[9] != firstCol) || (state[11] != lastCol)) {
              int colStart;
              int colEnd;
              if ((state[9] < firstCol) || (state[11] < lastCol)) {
                if (state[11] < firstCol) {
                  colEnd = lastCol;
                  colStart = firstCol;
                } else {
                  colEnd = lastCol;
                  colStart = state[11] + 1;
                }
              } else if (state[9] > lastCol) {
                colEnd = lastCol;
                colStart = firstCol;
              } else {
                colEnd = state[9] - 1;
                colStart = firstCol;
              }
              // drawTileRegion treats width and height as counts minus one, because its loops run
              // width+1 and height+1 times; a rowCount of 0 still draws one row.
              int rowCount = lastRow - firstRow;
              int rowFrom;
              if ((state[10] == firstRow) && (state[12] == lastRow)) {
                rowFrom = firstRow;
              } else if ((state[10] < firstRow) || (state[12] < lastRow)) {
                rowFrom = firstRow;
                rowCount -= rowEnd - rowStart + 1;
              } else {
                rowFrom = rowEnd - rowStart + 1 + firstRow;
                rowCount -= rowEnd - rowStart + 1;
              }
              if (rowCount >= 0) {
                drawTileRegion(layerGraphics[layerIndex][0], layerIndex, colStart, rowFrom, colEnd - colStart, rowCount, 0, 0);
              }
              // Caches the column range now in the buffer so the next call paints only what
              // changed.
              state[9] = firstCol;
              state[11] = lastCol;
            }
          
            if ((state[10] != firstRow) || (state[12] != lastRow)) {
              // Paints the row band from rowStart to rowEnd across every buffered column;
              // lastCol-firstCol covers the whole range because the drawing loop is inclusive.
              int regionHeight = rowEnd - rowStart;
              int regionWidth = lastCol - firstCol;
              int regionX = firstCol;
              drawTileRegion(layerGraphics[layerIndex][0], layerIndex, regionX, rowStart, regionWidth, regionHeight, 0, 0);
              state[10] = firstRow;
              state[12] = lastRow;
            }
          
            if ((g == null)) {
              return;
            }
            boolean clipped = false;
            // Mask 0x11 tests wrap or clamp. Otherwise the offset is held inside the map and
            // startX shifts by the excess, so the map edge moves on screen, and clipped asks
            // drawClippedRegion to trim the blit to the screen.
            boolean wrapX = ((layerState[layerIndex][15] & 0x11) != 0);
            if (!wrapX) {
              if (offX >= 0) {
                if (offX <= state[5] - viewWidth) {
                  offX = offX;
                  clipped = false;
                } else {
                  startX -= offX - (state[5] - viewWidth);
                  clipped = true;
                  offX = state[5] - viewWidth;
                }
              } else {
                startX -= offX;
                clipped = true;
                offX = 0;
              }
            } else {
              // Wrapping layers add whole buffer widths until the offset is nonnegative, which
              // keeps the modulo below in range.
              while (offX < 0) {
                offX += state[7];
              }
            }
            boolean wrapY = ((layerState[layerIndex][15] & 0x22) != 0);
            if (!wrapY) {
              if (offY >= 0) {
                if (offY <= state[6] - viewHeight) {
                  offY = offY;
                } else {
                  startY -= offY - (state[6] - viewHeight);
                  offY = state[6] - viewHeight;
                  clipped = true;
                }
              } else {
                startY -= offY;
                offY = 0;
                clipped = true;
              }
            } else {
              while (offY < 0) {
                offY += state[8];
              }
            }
          
            // srcX is where the view's left edge sits in the circular buffer and endX is where its
            // right edge lands; endX <= srcX means the view crosses the buffer's right edge. With
            // a 324 buffer, a 240 view and offX 200, srcX is 200 and endX is 116. The view then
            // splits into a 124-wide blit from x 200 and a 116-wide blit from x 0, placed 124
            // pixels further right.
            int srcX = offX % state[7];
            int srcY = offY % state[8];
            int endX = (offX + viewWidth) % state[7];
            int endY = (offY + viewHeight) % state[8];
          
            // the buffer is circular, so the view may need up to four blits
            Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
            if (endX > srcX) {
              if (endY > srcY) {
                drawClippedRegion(g, layerIndex, srcX, srcY, viewWidth, viewHeight, startX + 0, startY + 0, clipped);
              } else {
                drawClippedRegion(g, layerIndex, srcX, srcY, viewWidth, viewHeight - endY, startX + 0, startY + 0, clipped);
                Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                drawClippedRegion(g, layerIndex, srcX, 0, viewWidth, endY, startX + 0, viewHeight - endY + startY, clipped);
              }
            } else {
              if (endY > srcY) {
                drawClippedRegion(g, layerIndex, srcX, srcY, viewWidth - endX, viewHeight, startX + 0, startY + 0, clipped);
                Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                drawClippedRegion(g, layerIndex, 0, srcY, endX, viewHeight, viewWidth - endX + startX, startY + 0, clipped);
              } else {
                drawClippedRegion(g, layerIndex, srcX, srcY, viewWidth - endX, viewHeight - endY, startX + 0, startY + 0, clipped);
                Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                drawClippedRegion(g, layerIndex, srcX, 0, viewWidth - endX, endY, startX + 0, viewHeight - endY + startY, clipped);
                Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                drawClippedRegion(g, layerIndex, 0, srcY, endX, viewHeight - endY, viewWidth - endX + startX, startY + 0, clipped);
                Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                drawClippedRegion(g, layerIndex, 0, 0, endX, endY, viewWidth - endX + startX, viewHeight - endY + startY, clipped);
              }
            }
            Game.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
          } else {
            if (g == null) {
              return;
            }
            // Unbuffered layers draw the visible tiles straight to g on every call, without cached
            // ranges.
            int tileOffX = (offX < 0) ? offX - viewMetrics[2] : offX;
            int tileOffY = (offY < 0) ? offY - viewMetrics[5] : offY;
            int firstCol = tileOffX / viewMetrics[2];
            int firstRow = tileOffY / viewMetrics[5];
            // Columns round up to cover a partial tile: a 240 view with 54-pixel tiles gives 4*54
            // = 216 < 240, so 5, and the inclusive loop in drawTileRegion draws one more.
            int cols = viewWidth / viewMetrics[2];
            if (cols * viewMetrics[2] < viewWidth) {
              cols++;
            }
            int rows = viewHeight / viewMetrics[5];
            if (rows * viewMetrics[5] < viewHeight) {
              rows++;
            }
            // Screen position of column firstCol; the offset's remainder within a tile shifts it
            // left or up, so the first tile can be partly outside the view.
            drawTileRegion(g, layerIndex, firstCol, firstRow, cols, rows, (viewMetrics[2] * firstCol - offX) + startX, (viewMetrics[5] * firstRow - offY) + startY);
          }
        }
      }
    }
  }	
  
  /**
   * Draws width+1 columns and height+1 rows of tiles, starting at cell (startX, startY), with the
   * first tile at (baseX, baseY). For a buffered layer, positions wrap around the buffer size held
   * in state[7] and state[8].
   */
  private static void drawTileRegion(Graphics g, int layerIndex, int startX, int startY, int width, int height, int baseX, int baseY) {
    boolean buffered = ((layerState[layerIndex][15] & 0x4) != 0);
    boolean wrapX = ((layerState[layerIndex][15] & 0x1) != 0);
    boolean wrapY = ((layerState[layerIndex][15] & 0x2) != 0);
    int mapCols = layerState[layerIndex][2];
    int mapRows = layerState[layerIndex][3];
    byte[] tiles = layerTiles[layerIndex][0];
    byte[] tileFlags = layerTiles[layerIndex][1];
    int tileW = viewMetrics[2];
    int tileH = viewMetrics[5];
    if (buffered) {
      // Converts startX to its buffer x: for column 7, 54*7 = 378 and 378 mod 324 = 54. A negative
      // column yields a negative remainder, which adding one buffer width brings back into range.
      baseX += viewMetrics[2] * startX % layerState[layerIndex][7];
      baseY += viewMetrics[5] * startY % layerState[layerIndex][8];
      if (baseX < 0) {
        baseX += layerState[layerIndex][7];
      }
      if (baseY < 0) {
        baseY += layerState[layerIndex][8];
      }
    }
    // Without wrap or clamp, columns left of the map are skipped by moving baseX right and
    // shrinking width. Width is then cut so the last column drawn is mapCols-1, and a negative
    // width leaves nothing to draw.
    if (!wrapX) {
      boolean clampX = ((layerState[layerIndex][15] & 0x10) != 0);
      if (!clampX) {
        if (startX < 0) {
          baseX -= startX * tileW;
          width += startX;
          // Skipping columns can push baseX past the buffer's right edge, so drawing restarts at
          // 0.
          if (buffered && baseX >= layerState[layerIndex][7]) {
            baseX = 0;
			startX = 0;
          } else {
			startX = 0;
		  }
        }
        if (startX + width >= mapCols) {
          width = mapCols - startX - 1;
        }
        if (width < 0) return;
      }
    } else {
      // Wrapping layers bring startX into 0..mapCols-1; for example, -2 with 40 columns becomes
      // 38.
      while (startX < 0) {
        startX += mapCols;
      }
      while (startX >= mapCols) {
        startX -= mapCols;
      }
    }
    if (!wrapY) {
      boolean clampY = ((layerState[layerIndex][15] & 0x20) != 0);
      if (!clampY) {
        if (startY < 0) {
          baseY -= startY * tileH;
          height += startY;
          if (buffered && baseY >= layerState[layerIndex][8]) {
            baseY = 0;
			startY = 0;
          } else {
			startY = 0;
		  }
        }
        if (startY + height >= mapRows) {
          height = mapRows - startY - 1;
        }
        if (height < 0) return;
      }
    } else {
      while (startY < 0) {
        startY += mapRows;
      }
      while (startY >= mapRows) {
        startY -= mapRows;
      }
    }
    int drawY = baseY;
    int drawX = baseX;
    int rowsLeft = height;
    // The post-decrement test makes each loop run count+1 times, so a height of 0 draws one row.
    while (rowsLeft-- >= 0) {
      int col = startX;
      drawX = baseX;
      for (int colsLeft = width; colsLeft-- >= 0; ) {
        int index = startY * mapCols + col;
        if (index < tiles.length) {
          // Tile value 255 marks an empty cell and draws nothing.
          int tile = tiles[index] & 0xff;
          if (tile != 255) {
			int tileFlag = 0;
			// Without a flag array, every tile uses flag 0.
			if (tileFlags != null) tileFlag = (tileFlags[index] & 0xff);
			// A source with no glyphs draws the tile as a frame. Otherwise flag bit 1 moves the
			// glyph anchor one tile right and bit 2 one tile down before drawGlyph.
			if (sources[layerIndex].getGlyphCount() == 0) {
				sources[layerIndex].drawGlyphFrame(g, tile, drawX, drawY, tileFlag);
			} else {
				int glyphX = ((tileFlag & 0x1) != 0) ? drawX + tileW : drawX;
				int glyphY = ((tileFlag & 0x2) != 0) ? drawY + tileH : drawY;
				sources[layerIndex].drawGlyph(g, tile, glyphX, glyphY, tileFlag, 0, 0);
			}
		  }
        }
        drawX += tileW;
        col++;
        // Past the last map column, a non-wrapping layer ends the row and a wrapping layer
        // continues from column 0.
        if (col >= mapCols) {
          if (!wrapX) break;
          col = 0;
        }
        // Buffer positions wrap to 0 at the buffer edge, which matches the circular layout that
        // drawLayer reads back.
        if (buffered && drawX >= layerState[layerIndex][7]) {
          drawX = 0;
        }
      }
      drawY += tileH;
      startY++;
      if (startY >= mapRows) {
        if (!wrapY) break;
        startY = 0;
      }
      if (buffered && drawY >= layerState[layerIndex][8]) {
        drawY = 0;
      }
    }
    // Records the painted area as buffer rectangles. If drawX or drawY ended no further than where
    // it started, painting wrapped, and the area splits into up to four parts: 0 from the start to
    // the edge, 1 the wrapped columns at x 0, 2 the wrapped rows at y 0, and 3 the corner at the
    // origin.
    if (((layerState[layerIndex][15] & 0x40) != 0)) {
      int rightX;
      if (drawX > baseX) {
        rightX = drawX;
        drawX = 0;
      } else {
        rightX = layerState[layerIndex][7];
      }
      int bottomY;
      if (drawY > baseY) {
        bottomY = drawY;
        drawY = 0;
      } else {
        bottomY = layerState[layerIndex][8];
      }
      for (int part = 0; part < 4; part++) {
        if ((part != 1 && part != 3 || drawX != 0) && (part != 2 && part != 3 || drawY != 0)) {
          int[] rect = dirtyRects[layerIndex][dirtyCount];
          rect[0] = part == 0 || part == 2 ? baseX : 0;
          rect[1] = part == 0 || part == 1 ? baseY : 0;
          rect[2] = part == 0 || part == 2 ? rightX - baseX : drawX;
          rect[3] = part == 0 || part == 1 ? bottomY - baseY : drawY;
          dirtyCount++;
        }
      }
    }
  }
  
  /**
   * Copies a width by height area of the layer buffer from (sourceX, sourceY) to (destX, destY) by
   * drawing the whole image at dest minus source and letting the clip cut away the rest.
   */
  private static void drawClippedRegion(Graphics g, int layerIndex, int sourceX, int sourceY, int width, int height, int destX, int destY, boolean trimmed) {
    if ((trimmed)) {
      // Blits lying wholly off screen are skipped; otherwise Game.setClip narrows the clip to the
      // blit and then to the screen, so only the part of the blit on screen is drawn.
      if (destX > Game.screenWidth || destY > Game.screenHeight || destX + width < 0 || destY + height < 0) {
        return;
      }
      Game.setClip(g, destX, destY, width, height);
      Game.setClip(g, 0, 0, Game.screenWidth, Game.screenHeight);
      g.drawImage(layerImages[layerIndex][0], destX - sourceX, destY - sourceY, 0);
    } else {
      Game.setClip(g, destX, destY, width, height);
      g.drawImage(layerImages[layerIndex][0], destX - sourceX, destY - sourceY, 0);
    }
  }

  /**
   * Loads layer 0 and sizes its circular buffer. The map's column and row counts are read from
   * bytes 0 and 2 of tiles, and each cell's tile index comes from variants. Does nothing before
   * allocate.
   */
  static void initLayer(byte[] tiles, byte[] variants, PngSpriteFont source) {
    if (initialized) {
      if (initialized) {
        // Layer 0's state, tiles and source are replaced, so all flag bits start cleared.
        layerState[0] = new int[16];
        layerTiles[0] = new byte[2][];
        sources[0] = null;
      }
      layerTiles[0][0] = variants;
      layerTiles[0][1] = null;
      layerState[0][2] = Game.readShortAt(tiles, 0);
      layerState[0][3] = Game.readShortAt(tiles, 2);
      // Map size in pixels, which setScroll and drawLayer use for clamping.
      layerState[0][5] = layerState[0][2] * viewMetrics[2];
      layerState[0][6] = layerState[0][3] * viewMetrics[5];
      sources[0] = source;
      try {
        // Buffer width is the view width rounded down to whole tiles, plus one tile, plus another
        // when the view is not a tile multiple. A 240 view with 54-pixel tiles has remainder 24,
        // giving 216 + 108 = 324, or six columns.
        int terminal = viewMetrics[0];
        int viewWidth = viewMetrics[2];
        int remainderW = terminal % viewWidth;
        int cellsW;
        if ((remainderW != 0 ? true : false)) {
          cellsW = 1;
        } else {
          cellsW = 0;
        }
        int extraCols = cellsW;
        int leftoverW = remainderW;
        int width = extraCols + 1;
        int extraWidth = width * viewWidth;
        int bufferWidth = terminal - leftoverW + extraWidth;
        layerState[0][7] = bufferWidth;
        // Height is computed the same way: a 320 view with 27-pixel tiles has remainder 23, giving
        // 297 + 54 = 351, or thirteen rows.
        terminal = viewMetrics[1];
        int viewHeight = viewMetrics[5];
        int remainderH = terminal % viewHeight;
        int cellsH;
        if ((remainderH != 0 ? true : false)) {
          cellsH = 1;
        } else {
          cellsH = 0;
        }
        int extraRows = cellsH;
        int leftoverH = remainderH;
        layerState[0][8] = extraRows + 1;
        layerState[0][8] *= viewHeight;
        layerState[0][8] += terminal;
        layerState[0][8] -= leftoverH;
        // An existing buffer of exactly the new size is reused; otherwise a new image and its
        // Graphics are created and dirty tracking (bit 64) is turned on.
        boolean needsImage = layerImages[0][0] == null;
        if (!needsImage && (layerImages[0][0].getWidth() == layerState[0][7])) {
          needsImage = layerImages[0][0] == null;
          if (!needsImage && (layerImages[0][0].getHeight() == layerState[0][8])) {
            needsImage = false;
          } else {
            needsImage = true;
          }
        } else {
          needsImage = true;
        }
        if (needsImage) {
          layerImages[0][0] = OffscreenImage.create(layerState[0][7], layerState[0][8]);
          layerGraphics[0][0] = layerImages[0][0].getGraphics();
          setStateBit(64, true);
        }
        // Marks the layer as buffered, so drawLayer takes the incremental path.
        setStateBit(4, true);
      } catch (Exception exception) {
      }
      // The -1 bounds mark nothing as buffered yet; at scroll 0,0 the next drawLayer sees old last
      // -1 below new first 0 and repaints every column and row.
      layerState[0][9] = -1;
      layerState[0][10] = -1;
      layerState[0][11] = -1;
      layerState[0][12] = -1;
      // Both enable values must be 1 for drawLayer to draw the layer; the scroll starts at 0,0,
      // and wrap, clamp and y inversion are cleared.
      layerState[0][0] = 1;
      layerState[0][1] = 1;
      layerState[0][13] = 0;
      layerState[0][14] = 0;
      setStateBit(1, false);
      setStateBit(16, false);
      setStateBit(2, false);
      setStateBit(32, false);
      setStateBit(8, false);
    }
  }
  
  /**
   * Creates the shared arrays for maxLayers layers, records the view size and fixes tiles at 54 by
   * 27 pixels.
   */
  static void allocate(int width, int height) {
    viewMetrics = new int[8];
    int[] dims1 = {maxLayers, 16};
    // Array.newInstance with a dimension array builds a rectangular array, here maxLayers by 16.
    layerState = (int[][])Array.newInstance(int.class, dims1);
    int[] dims2 = {maxLayers, 2};
    layerTiles = (byte[][][])Array.newInstance(byte[].class, dims2);
    int[] dims3 = {maxLayers, 1};
    layerImages = (OffscreenImage[][])Array.newInstance(OffscreenImage.class, dims3);
    int[] dims4 = {maxLayers, 1};
    layerGraphics = (Graphics[][])Array.newInstance(Graphics.class, dims4);
    sources = new PngSpriteFont[maxLayers];
    int[] dims5 = {maxLayers, 6, 4};
    dirtyRects = (int[][][])Array.newInstance(int.class, dims5);
    viewMetrics[0] = width;
    viewMetrics[1] = height;
    /**
     * Tile width
     */
    viewMetrics[2] = 54;
    viewMetrics[4] = 0;
    /**
     * Tile height
     */
    viewMetrics[5] = 27;
    viewMetrics[7] = 0;
    initialized = true;
  }
  
  /**
   * Returns playback to idle: no sequence, frame 0, one pass, no frame override, finished.
   */
  private void reset() {
    offsetX = 0;
    offsetY = 0;
    sequenceIndex = emptyIndex;
    frameIndex = 0;
    source = null;
    repeatCount = 0;
    elapsedTicks = 0;
    loopsLeft = 1;
    restoreIndex = -1;
    finished = true;
  }
  
  /**
   * Sets layer 0's scroll offset in map pixels. With bit 8 set, y counts up from the map's bottom:
   * a 540-pixel-tall map, a 320 view and y 0 give an offset of 220.
   */
  final static void setScroll(int x, int y) {
    layerState[0][13] = x;
    boolean invertY;
    if ((layerState[0][15] & 0x8) != 0) {
      invertY = true;
    } else {
      invertY = false;
    }
		    if (invertY) {
      layerState[0][14] = layerState[0][6] - viewMetrics[1] - y;
    } else {
      layerState[0][14] = y;
    }
    // Clamping keeps the view inside the map; for a 2160-pixel-wide map and a 240 view, any x
    // beyond 1920 becomes 1920.
    boolean clampX = ((layerState[0][15] & 0x10) != 0);
    if (clampX) {
      if (layerState[0][13] < 0) {
        layerState[0][13] = 0;
      } else if (layerState[0][13] + viewMetrics[0] > layerState[0][5]) {
        layerState[0][13] = layerState[0][5] - viewMetrics[0];
      }
    }
    boolean clampY = ((layerState[0][15] & 0x20) != 0);
    if (clampY) {
      if (layerState[0][14] < 0) {
        layerState[0][14] = 0;
      } else if (layerState[0][14] + viewMetrics[1] > layerState[0][6]) {
		    layerState[0][14] = layerState[0][6] - viewMetrics[1];
      }
    }
  }
  
  /**
   * Moves at most one frame per call, once the timer reaches the current frame's delay. The delay
   * is checked before elapsed is added, so a frame change shows one call after its time has
   * passed. A frame with delay 0 holds the animation there. After the last frame, play ends if
   * loopsLeft is 0; otherwise it restarts at frame 0, counting a positive loopsLeft down.
   */
  final void advance(int elapsed) {
	if (!finished && sequenceIndex >= 0) {
		boolean hasSequence = (sequenceIndex >= 0);
		int delayMs = 0;
		if (hasSequence) {
			delayMs = source.getPartSourceIndex(sequenceIndex, frameIndex) * speedScale;
		}

		if (delayMs != 0) {
			if (elapsedTicks >= delayMs) {
					elapsedTicks -= delayMs;

				if (frameIndex < source.getGlyphFlags(sequenceIndex) - 1) {
					frameIndex++;
				} else if (loopsLeft == 0) {
					finished = true;
				} else {
					if (loopsLeft > 0) {
						loopsLeft--;
					}
					frameIndex = 0;
				}
			}
			elapsedTicks += elapsed;
		}
	}
}
  
  /**
   * Restarts only when the current play has finished or a different sequence is requested, so
   * repeating the same call every frame does not rewind. loopCount 1 plays once and 2 plays twice;
   * 0 or less loops forever because loopsLeft becomes negative.
   */
  final void play(int sequence, int loopCount) {		
	if (finished || sequence != sequenceIndex) {
			sequenceIndex = sequence;
		if (sequenceIndex >= 0) {
			int repeats = (sequenceIndex >= 0) ? source.getGlyphFlags(sequenceIndex) : -1;

			int firstFrame;
			for (firstFrame = 0; firstFrame > repeats; firstFrame -= repeats);
			frameIndex = firstFrame;
			elapsedTicks = 0;
		}
			loopsLeft = loopCount - 1;
		finished = false;
	}
}
  
  /**
   * True with no sequence, false while looping forever, and otherwise whether the last pass has
   * ended.
   */
  final boolean isDone() {
		    return (sequenceIndex < 0) ? true : (loopsLeft < 0) ? false : (finished);
  }
  
  final void draw() {
         if (sequenceIndex >= 0 && !finished) {
           // With restoreIndex set, the source's frame is switched for this one draw and then put
           // back, so other users of the source see their own frame.
           if (restoreIndex != -1) {
             int previousFrame = source.getFrame();
             source.setFrame(restoreIndex);
             source.drawGlyphPart(Game.graphics, sequenceIndex, frameIndex, offsetX, offsetY);
             source.setFrame(previousFrame);
           } else {
             source.drawGlyphPart(Game.graphics, sequenceIndex, frameIndex, offsetX, offsetY);
           }
         }
  }
  
  @Override
  public final void run() {}
}
