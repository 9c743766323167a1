/*
 * Keeps a map of 16-pixel tiles that repeats across a bounded area, renders it through a shared
 * off-screen ring-buffer image, and answers collision and flag queries from per-tile-id flag
 * tables. initRenderCache must run first because load reads the tile sheet size, and setBounds
 * must follow load because it scales the bounds by the map size. scrollTo then redraws into the
 * cache only the tiles that entered the view, and paint copies the cache to the screen in up to
 * four pieces to undo the ring's wrap. Collision queries map pixels to tiles, read flag, corner
 * and trigger bytes per tile id, and dispatch trigger events through EventDispatcher.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public int pixelWidth;
   public int pixelHeight;
   /**
    * hitY and hitX hold the wrapped tile coordinates of the last tile tested by collideSprite or
    * sweepSprite.
    */
   public int hitY;
   public int hitX;
   /**
    * Added to every incoming x coordinate before it is turned into tiles.
    */
   public int offsetX;
   public Surface owner;
   private int mapWidth;
   private int mapHeight;
   private byte[] tiles;
   /**
    * Per tile-id flags; collideSprite reads mask 4, and findFlagX and sweepSprite look for mask
    * 32.
    */
   private byte[] tileFlags;
   /**
    * A nonzero entry replaces tileFlags for that id with 2 bits per 8x8 quarter: top-left in the
    * lowest bits, then top-right, bottom-left, bottom-right.
    */
   private byte[] cornerFlags;
   /**
    * A positive entry n fires event n-1 from sweepSprite; a negative entry n fires event -n-1 from
    * collideSprite for the owner's sprites.
    */
   private byte[] triggers;
   /**
    * Set by collideSprite for the owner's sprite and cleared at the start of sweepSprite.
    */
   private boolean ownerHit;
   /**
    * Viewport limits in tiles from setBounds; the max values are the largest allowed top-left
    * tile.
    */
   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   /**
    * Top-left tile currently held in the cache.
    */
   private int viewTileX;
   private int viewTileY;
   /**
    * Ring-buffer slot that holds the top-left view tile.
    */
   private int wrapX;
   private int wrapY;
   /**
    * Cached view size in tiles, which is also the ring's period.
    */
   private int visibleCols;
   private int visibleRows;
   /**
    * Indexed by tile id minus 3; holds the sheet frame minus 2.
    */
   private int[] frameTable;
   public static Image tileSheet;
   private static Image cacheImage;
   private static Graphics cacheGraphics;
   private static int tilesPerRow;
   public int foundX;
   /**
    * Frame for tile id 0: the sheet's area divided by 256.
    */
   private int defaultTile;
   private final int viewWidth;
   private final int viewHeight;
   private final int sentinel = -1;

   public static void initRenderCache(int width, int height) {
      // The cache is sized in whole tiles, ((size + 9) >> 4) + 1 per axis, the same count
      // setBounds uses before clamping; a 176-pixel width gives 12 tiles, 192 pixels.
      cacheImage = Image.createImage((width + 8 + 1 >> 4) + 1 << 4, (height + 8 + 1 >> 4) + 1 << 4);
      cacheGraphics = cacheImage.getGraphics();
      tileSheet = GMIDlet.images[6];
      // Sheet frames run left to right, tilesPerRow to a row.
      tilesPerRow = tileSheet.getWidth() >> 4;
   }

   // Wraps value into the range [0, size).
   public static int wrap(int value, int size) {
      // Requires size > 0; e.g. wrap(-3, 12) is 9 and wrap(25, 12) is 1.
      while(value < 0) {
         value += size;
      }

      if (value >= size) {
         value %= size;
      }

      return value;
   }

   public TileMap(int viewWidth, int viewHeight) {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
   }

   /**
    * Turns a pixel position into the top-left view tile, clamps it to the bounds and redraws the
    * cache for the move; returns true only when the view tile changed.
    */
   public boolean scrollTo(int x, int y) {
      x += this.offsetX;
      int oldTileX = this.viewTileX;
      int oldTileY = this.viewTileY;
      this.viewTileX = x >> 4;
      this.viewTileY = y >> 4;
      if (this.viewTileX < this.minX) {
         this.viewTileX = this.minX;
      }

      if (this.viewTileY < this.minY) {
         this.viewTileY = this.minY;
      }

      if (this.viewTileX > this.maxX) {
         this.viewTileX = this.maxX;
      }

      if (this.viewTileY > this.maxY) {
         this.viewTileY = this.maxY;
      }

      int dx = this.viewTileX - oldTileX;
      int dy = this.viewTileY - oldTileY;
      if (dx != 0 || dy != 0) {
         int endX = this.viewTileX + this.visibleCols;
         int endY = this.viewTileY + this.visibleRows;
         int pos;
         // Small steps only redraw the newly exposed row/column of the ring buffer.
         if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            // The ring origin must move before drawing because drawTile places tiles relative to
            // the new origin; a diagonal step redraws both an edge row and an edge column.
            this.wrapX = wrap(this.wrapX + dx, this.visibleCols);
            this.wrapY = wrap(this.wrapY + dy, this.visibleRows);
            if (dy > 0) {
               for(pos = this.viewTileX; pos < endX; ++pos) {
                  this.drawTile(pos, endY - 1);
               }
            }

            if (dy < 0) {
               for(pos = this.viewTileX; pos < endX; ++pos) {
                  this.drawTile(pos, this.viewTileY);
               }
            }

            if (dx > 0) {
               for(pos = this.viewTileY; pos < endY; ++pos) {
                  this.drawTile(endX - 1, pos);
               }
            }

            if (dx < 0) {
               for(pos = this.viewTileY; pos < endY; ++pos) {
                  this.drawTile(this.viewTileX, pos);
               }
            }
         } else {
            // Larger jumps, including the first scroll after setBounds, refill the whole cache
            // from slot 0.
            this.wrapY = 0;
            this.wrapX = 0;
            for(pos = this.viewTileX; pos < endX; ++pos) {
               for(int row = this.viewTileY; row < endY; ++row) {
                  this.drawTile(pos, row);
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public void paint(int x, int y) {
      // x and y become the view's pixel offset inside the cached tiles. The ring origin sits at
      // cache pixel wrapX*16, so firstWidth is what lies up to the buffer's edge and the rest
      // comes from column 0. E.g. 12 columns, wrapX 3, x 5, view 176: firstWidth = 144 - 5 = 139,
      // drawn from cache pixel 53, and the other 37 from cache pixel 0 at screen x 139.
      x += this.offsetX - (this.viewTileX << 4);
      y -= this.viewTileY << 4;
      int firstWidth = Math.min(this.viewWidth, ((this.visibleCols - this.wrapX << 4) - x));
      int firstHeight = Math.min(this.viewHeight, ((this.visibleRows - this.wrapY << 4) - y));
      int restWidth = this.viewWidth - firstWidth;
      int restHeight = this.viewHeight - firstHeight;
      // The clip is left set to the last quadrant drawn.
      if (firstWidth > 0 && firstHeight > 0) {
         GMIDlet.graphics.setClip(0, 0, firstWidth, firstHeight);
         GMIDlet.graphics.drawImage(cacheImage, -(x + (this.wrapX << 4)), -(y + (this.wrapY << 4)), Graphics.TOP | Graphics.LEFT);
      }

      if (restWidth > 0 && firstHeight > 0) {
         GMIDlet.graphics.setClip(firstWidth, 0, restWidth, firstHeight);
         GMIDlet.graphics.drawImage(cacheImage, firstWidth, -(y + (this.wrapY << 4)), Graphics.TOP | Graphics.LEFT);
      }

      if (firstWidth > 0 && restHeight > 0) {
         GMIDlet.graphics.setClip(0, firstHeight, firstWidth, restHeight);
         GMIDlet.graphics.drawImage(cacheImage, -(x + (this.wrapX << 4)), firstHeight, Graphics.TOP | Graphics.LEFT);
      }

      if (restWidth > 0 && restHeight > 0) {
         GMIDlet.graphics.setClip(firstWidth, firstHeight, restWidth, restHeight);
         GMIDlet.graphics.drawImage(cacheImage, firstWidth, firstHeight, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawTile(int col, int row) {
      // The map repeats, so col and row are wrapped for the lookup but left unwrapped for the ring
      // slot.
      int tile = Sprite.toUnsigned(this.tiles[wrap(col, this.mapWidth) + wrap(row, this.mapHeight) * this.mapWidth]);
      int destX = wrap(col - this.viewTileX + this.wrapX, this.visibleCols) << 4;
      int destY = wrap(row - this.viewTileY + this.wrapY, this.visibleRows) << 4;
      // Ids 1 and 2 use frames 0 and 1, id 0 uses defaultTile, and higher ids go through
      // frameTable, so a short f read by load ends up as frame f - 1.
      int frame = tile - 1;
      if (tile == 0) {
         frame = this.defaultTile;
      } else if (tile > 2) {
         frame = this.frameTable[tile - 3] + 2;
      }

      cacheGraphics.setClip(destX, destY, 16, 16);
      // The clip keeps the draw to one 16x16 slot, and the sheet is shifted so the frame lands in
      // it; with 8 frames per row, frame 11 is read from sheet pixel (48, 16).
      cacheGraphics.drawImage(tileSheet, destX - (frame % tilesPerRow << 4), destY - (frame / tilesPerRow << 4), Graphics.TOP | Graphics.LEFT);
   }

   private void drawTileIfVisible(int col, int row) {
      if (col >= this.viewTileX && col < this.viewTileX + this.visibleCols && row >= this.viewTileY && row < this.viewTileY + this.visibleRows) {
         this.drawTile(col, row);
      }

   }

   /**
    * Returns 0 outside the bounds; otherwise the corner bits of the quarter holding the point, or
    * the tile's flags without the sign bit.
    */
   public int getFlagsAt(int x, int y) {
      byte flags = 0;
      int col = x + this.offsetX >> 4;
      int row = y >> 4;
      if (!this.isInside(col, row)) {
         return flags;
      } else {
         int tileX = wrap(col, this.mapWidth);
         int tileY = wrap(row, this.mapHeight);
         int tile = Sprite.toUnsigned(this.tiles[tileX + tileY * this.mapWidth]);
         byte corners = this.cornerFlags[tile];
         int subY;
         int subX;
         // Corner flags hold 2 bits per 8x8 quarter of the tile.
         if (corners != 0) {
            // Pixel offset within the tile, 0 to 15; e.g. corners 0x31 give 1 in the top-left
            // quarter and 3 in the bottom-left.
            subX = wrap(x + this.offsetX - (tileX << 4), 16);
            subY = wrap(y - (tileY << 4), 16);
            if (subX < 8 && subY < 8) {
               flags |= corners & 3;
            }

            corners >>= 2;
            if (subX >= 8 && subY < 8) {
               flags |= corners & 3;
            }

            corners >>= 2;
            if (subX < 8 && subY >= 8) {
               flags |= corners & 3;
            }

            corners >>= 2;
            if (subX >= 8 && subY >= 8) {
               flags |= corners & 3;
            }
         } else {
            flags |= this.tileFlags[tile] & 127;
         }

         return flags;
      }
   }

   /**
    * Tests only the tile under the sprite's origin and ORs that tile's full flags into
    * sprite.hitFlags; returns 0 outside the bounds. Sprites hosted by the owner or by any Surface
    * get 1 when mask 4 is set, others the low two flag bits.
    */
   public int collideSprite(Sprite sprite) {
      int px = sprite.x + this.offsetX;
      int col = px >> 4;
      int row = sprite.y >> 4;
      if (!this.isInside(col, row)) {
         return 0;
      } else {
         this.hitX = wrap(col, this.mapWidth);
         this.hitY = wrap(row, this.mapHeight);
         int tile = Sprite.toUnsigned(this.tiles[this.hitX + this.hitY * this.mapWidth]);
         byte flags = this.tileFlags[tile];
         sprite.hitFlags |= flags;
         if (this.owner != null && sprite.host == this.owner) {
            this.ownerHit = true;
            byte trigger = this.triggers[tile];
            if (trigger < 0) {
               EventDispatcher.dispatch(-trigger - 1, new short[]{(short)this.hitX, (short)this.hitY});
            }

            return (flags & 4) >> 2;
         } else {
            return sprite.host instanceof Surface ? (flags & 4) >> 2 : flags & 3;
         }
      }
   }

   /**
    * Visits every tile under the sprite's extent box, both ends inclusive, firing positive
    * triggers unless skipTriggers is set and ORing flags into the result and sprite.hitFlags; hitX
    * and hitY end on the last tile visited.
    */
   public int sweepSprite(Sprite sprite, boolean skipTriggers) {
      int result = 0;
      this.ownerHit = false;
      int left = sprite.x + this.offsetX - sprite.leftExtent() >> 4;
      int right = sprite.x + this.offsetX + sprite.rightExtent() >> 4;
      int top = sprite.y - sprite.topExtent() >> 4;
      int bottom = sprite.y + sprite.bottomExtent() >> 4;
      // Half-tile coordinates, matching the quarter indices built from col and row below.
      int halfLeft = sprite.x + this.offsetX - sprite.leftExtent() >> 3;
      int halfRight = sprite.x + this.offsetX + sprite.rightExtent() >> 3;
      int halfTop = sprite.y - sprite.topExtent() >> 3;
      int halfBottom = sprite.y + sprite.bottomExtent() >> 3;

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            if (this.isInside(col, row)) {
               this.hitX = wrap(col, this.mapWidth);
               this.hitY = wrap(row, this.mapHeight);
               int tile = Sprite.toUnsigned(this.tiles[this.hitY * this.mapWidth + this.hitX]);
               byte bits;
               if (!skipTriggers) {
                  bits = this.triggers[tile];
                  if (bits > 0) {
                     --bits;
                     EventDispatcher.dispatch(bits, new short[]{(short)this.hitX, (short)this.hitY});
                  }
               }

               bits = this.cornerFlags[tile];
               if (bits != 0) {
                  // A quarter counts only when its half-tile cell lies inside the box, so a box
                  // over pixels 40 to 55 (cells 5 and 6) in column 3 takes the top-left quarter
                  // (cell 6) but not the top-right (cell 7).
                  int halfX = col << 1;
                  int halfY = row << 1;
                  if (halfY >= halfTop && halfY <= halfBottom && halfX >= halfLeft && halfX <= halfRight) {
                     result |= bits & 3;
                  }

                  bits >>= 2;
                  if (halfY >= halfTop && halfY <= halfBottom && halfX + 1 >= halfLeft && halfX + 1 <= halfRight) {
                     result |= bits & 3;
                  }

                  bits >>= 2;
                  if (halfY + 1 >= halfTop && halfY + 1 <= halfBottom && halfX >= halfLeft && halfX <= halfRight) {
                     result |= bits & 3;
                  }

                  bits >>= 2;
                  if (halfY + 1 >= halfTop && halfY + 1 <= halfBottom && halfX + 1 >= halfLeft && halfX + 1 <= halfRight) {
                     result |= bits & 3;
                  }
               } else {
                  int flags = this.tileFlags[tile];
                  result |= flags;
                  if ((flags & 32) != 0) {
                     // Centre x of the flagged tile in offset-shifted pixels; when several match,
                     // the last one visited wins.
                     this.foundX = (col << 4) + 8;
                  }
               }
            }
         }
      }

      sprite.hitFlags |= result;
      return result;
   }

   /**
    * Stream layout: width and height shorts, width*height row-major tile bytes, a mapping-count
    * byte and a tile-count byte, the mappings, a default flag byte, then three short-counted lists
    * of (tile id, value) byte pairs for tileFlags, cornerFlags and triggers. tileSheet must
    * already be set.
    */
   public void load(DataInputStream in) throws IOException {
      this.mapWidth = in.readShort();
      this.mapHeight = in.readShort();
      this.tiles = new byte[this.mapWidth * this.mapHeight];
      in.readFully(this.tiles);
      int count = Sprite.toUnsigned(in.readByte());
      int tileCount = Sprite.toUnsigned(in.readByte()) + 1;
      this.defaultTile = tileSheet.getWidth() * tileSheet.getHeight() / 256;
      this.frameTable = new int[tileCount];

      for(int remaining = count; remaining > 0; --remaining) {
         // Both values are stored minus 3, so slots line up with tile id - 3 in drawTile; mapped
         // tile ids must be at least 3.
         int frame = in.readShort() - 3;
         int slot = Sprite.toUnsigned(in.readByte()) - 3;
         this.frameTable[slot] = frame;
      }

      byte defaultFlags = in.readByte();
      // Tables are indexed by raw tile id, so they hold three more entries for ids 0 to 2.
      this.tileFlags = new byte[tileCount + 3];
      this.cornerFlags = new byte[tileCount + 3];
      this.triggers = new byte[tileCount + 3];

      for(int i = this.tileFlags.length - 1; i >= 0; --i) {
         this.tileFlags[i] = defaultFlags;
      }

      // Ids 0 to 2 start with no flags and every other id with the default byte, before the
      // override lists are read.
      this.tileFlags[0] = this.tileFlags[1] = this.tileFlags[2] = 0;

      for(count = in.readShort(); count-- > 0;) {
         this.tileFlags[Sprite.toUnsigned(in.readByte())] = in.readByte();
      }

      for(count = in.readShort(); count-- > 0;) {
         this.cornerFlags[Sprite.toUnsigned(in.readByte())] = in.readByte();
      }

      for(count = in.readShort(); count-- > 0;) {
         this.triggers[Sprite.toUnsigned(in.readByte())] = in.readByte();
      }

   }

   /**
    * Walks tiles from the one under (x1, y1) by the per-axis steps of the packed direction and
    * returns the first nonzero test: flags (sign bit dropped) shifted right by 2 when highBits is
    * set, else their low two bits. The count is the span of the single moving axis, or the shorter
    * span for diagonals; 0 means nothing hit. Lookups wrap around the map instead of checking
    * bounds.
    */
   public int raycast(int x1, int y1, int x2, int y2, boolean highBits) {
      int col = x1 + this.offsetX >> 4;
      int row = y1 >> 4;
      int endCol = x2 + this.offsetX >> 4;
      int endRow = y2 >> 4;
      int dir = Sprite.packDirection(x2 - x1, y2 - y1);
      int stepX = Sprite.directionX(dir);
      int stepY = Sprite.directionY(dir);
      int spanX = Math.abs(endCol - col);
      int spanY = Math.abs(endRow - row);

      int steps;
      int hit;
      for(steps = stepX == 0 ? spanY : (stepY == 0 ? spanX : Math.min(spanX, spanY)); --steps >= 0; row += stepY) {
         int flags = this.tileFlags[Sprite.toUnsigned(this.tiles[wrap(col, this.mapWidth) + wrap(row, this.mapHeight) * this.mapWidth])] & 127;
         if (highBits) {
            hit = flags >> 2;
         } else {
            hit = flags & 3;
         }

         if (hit != 0) {
            return hit;
         }

         col += stepX;
      }

      return 0;
   }

   public void setBounds(int left, int top, int right, int bottom) {
      // Bounds are counted in map repeats: left 0, right 2 with a 20-tile-wide map give 40 columns
      // and pixelWidth 640, and a 176-pixel view then gets visibleCols 12 and maxX 28.
      int cols = (right - left) * this.mapWidth;
      int rows = (bottom - top) * this.mapHeight;
      this.pixelWidth = cols << 4;
      this.pixelHeight = rows << 4;
      this.visibleCols = (this.viewWidth + 8 + 1 >> 4) + 1;
      this.visibleRows = (this.viewHeight + 8 + 1 >> 4) + 1;
      if (this.visibleCols > cols) {
         this.visibleCols = cols;
      }

      if (this.visibleRows > rows) {
         this.visibleRows = rows;
      }

      this.minX = left * this.mapWidth;
      this.minY = top * this.mapHeight;
      this.maxX = right * this.mapWidth - this.visibleCols;
      this.maxY = bottom * this.mapHeight - this.visibleRows;
      // Far-off position forces a full redraw on the next scroll.
      this.viewTileX = -1073741824;
   }

   private boolean isInside(int col, int row) {
      // The right and bottom edges equal right*mapWidth and bottom*mapHeight from setBounds.
      return col >= this.minX && col < this.maxX + this.visibleCols && row >= this.minY && row < this.maxY + this.visibleRows;
   }

   public void setTile(int col, int row, byte tile) {
      // col and row index the stored map directly, so they must lie within mapWidth and mapHeight;
      // the cache is refreshed only when that position is inside the current view.
      this.tiles[col + row * this.mapWidth] = tile;
      this.drawTileIfVisible(col, row);
   }

   /**
    * Checks the tile under the point, then its left and right neighbours in order, for mask 32 and
    * returns the first match's centre x in caller coordinates, or Integer.MAX_VALUE outside the
    * bounds or when none match.
    */
   public int findFlagX(int x, int y) {
      int result = Integer.MAX_VALUE;
      x += this.offsetX;
      int col = x >> 4;
      int row = y >> 4;
      if (!this.isInside(col, row)) {
         return result;
      } else {
         int tileX = wrap(col, this.mapWidth);
         int tileY = wrap(row, this.mapHeight);
         int rowOffset = tileY * this.mapWidth;

         for(int i = tileX - 1; i <= tileX + 1; ++i) {
            if ((this.tileFlags[Sprite.toUnsigned(this.tiles[wrap(i, this.mapWidth) + rowOffset])] & 32) != 0) {
               // i + col - tileX turns the wrapped column back into the unwrapped one: col 25, map
               // width 20, a match at i 6 is column 26, giving (26 << 4) - offsetX + 8.
               result = (i + col - tileX << 4) - this.offsetX + 8;
               break;
            }
         }

         return result;
      }
   }
}
