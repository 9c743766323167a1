/*
 * Checks TileMap on 16-pixel tiles, where pixel 24 is the centre of column or row 1, using 16 by
 * 16 sprites built by at(). getFlagsAt reads a point, sweepSprite and collideSprite the box around
 * a sprite, raycast a line, findFlagX a search, and scrollTo the view's tile. The trigger test
 * sets GameCanvas.game so events reach a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

// Rules of collision, triggers and scrolling on the shipped level: walls around it, a wall at
// tiles (8, 1) and (8, 2), a pickup at (4, 1), the negative trigger at (1, 4) and the half-solid
// tile at (6, 6), solid in its top half.
public class TileMapTest {
   @Test
   public void flagsComeFromTheTileOrFromItsQuarters() throws IOException {
      TileMap map = level();
      // x 8 is in column 0, the outer wall; x -1 is off the map and reads 0.
      assertEquals(3, map.getFlagsAt(8, 24));
      assertEquals(0, map.getFlagsAt(24, 24));
      assertEquals(32, map.getFlagsAt(24, 72));
      assertEquals(0, map.getFlagsAt(-1, 24));
      // Tile (6, 6) spans 96 to 111: y 100 lies in its solid top half, y 108 in the empty bottom
      // half.
      assertEquals(3, map.getFlagsAt(108, 100));
      assertEquals(0, map.getFlagsAt(100, 108));
      // At y 100 the box spans 92 to 107 and reaches the top half; at y 116 it spans 108 to 123
      // and misses it.
      assertEquals(3, map.sweepSprite(at(104, 100, null), true));
      assertEquals(0, map.sweepSprite(at(104, 116, null), true));
      assertEquals(3, map.collideSprite(at(8, 24, null)));
      map.setBounds(1, 1, 2, 2);
      assertEquals(3, map.sweepSprite(at(488, 484, null), true));
      map.sweepSprite(at(408, 456, null), true);
      assertEquals(408, map.foundX);

      // One tile solid in its left half, shifted by half a tile.
      TileMap half = new TileMap(176, 220);
      half.load(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 1, 0, 1, 3, 0, 0, 0, 0, 0, 0, 1, 3, 0x33, 0, 0})));
      half.setBounds(0, 0, 1, 1);
      half.offsetX = 8;
      assertEquals(0, half.getFlagsAt(0, 0));
   }

   @Test
   public void triggersFireForTheLevelInPlay() throws IOException {
      Phone.start();
      Surface level = new Surface(176, 220);
      TileMap map = level.map;
      // Triggers reach only the level in GameCanvas.game, which finally resets so later tests
      // start at the menu.
      GameCanvas.game = level;
      try {
         // x 72 is the centre of column 4, the pickup: a sweep with true does not fire it, the
         // first with false does, and the replaced tile no longer fires.
         map.sweepSprite(at(72, 24, null), true);
         assertEquals(0, level.score);
         map.sweepSprite(at(72, 24, null), false);
         assertEquals(1, level.score);
         map.sweepSprite(at(72, 24, null), false);
         assertEquals(1, level.score);

         // Without a host nothing is scored; at y 63 the centre is in row 3 and nothing fires,
         // though the box reaches row 4.
         map.collideSprite(at(24, 72, null));
         assertEquals(0, map.collideSprite(at(24, 63, level)));
         assertEquals(1, level.score);
         map.collideSprite(at(24, 72, level));
         assertEquals(2, level.score);
         // Firing cleared the trigger tile's flags.
         assertEquals(0, map.getFlagsAt(24, 72));
      } finally {
         GameCanvas.game = null;
      }
   }

   @Test
   public void raysAndSearchesStopAtFlaggedTiles() throws IOException {
      TileMap map = level();
      // The ray along row 1 reaches the wall at x 128 when it goes to 168, and stops short of it
      // at 104.
      assertEquals(3, map.raycast(24, 24, 168, 24, false));
      assertEquals(0, map.raycast(24, 24, 104, 24, false));
      // Down column 1 the ray crosses the trigger in row 4, and reports 8 only when the last
      // argument is true.
      assertEquals(8, map.raycast(24, 24, 24, 104, true));
      assertEquals(0, map.raycast(24, 24, 24, 104, false));
      assertEquals(3, map.raycast(88, 88, 152, 24, false));
      assertEquals(8, map.raycast(360, 72, 424, 72, true));
      assertEquals(24, map.findFlagX(40, 72));
      // Integer.MAX_VALUE means nothing was found, as above the map and from inside the corner
      // wall.
      assertEquals(Integer.MAX_VALUE, map.findFlagX(88, 72));
      assertEquals(Integer.MAX_VALUE, map.findFlagX(40, -20));
      assertEquals(Integer.MAX_VALUE, map.findFlagX(8, 8));
      map.setBounds(1, 1, 2, 2);
      assertEquals(408, map.findFlagX(424, 456));
   }

   @Test
   public void scrollToTellsWhenTheViewMovesByATile() throws IOException {
      TileMap map = level();
      assertTrue(map.scrollTo(0, 0));
      // scrollTo reports whether the view's tile changed: 15 is still tile 0, 16 is tile 1, and
      // 2000 lands on the same tile as 1000.
      assertFalse(map.scrollTo(15, 15));
      assertTrue(map.scrollTo(16, 0));
      assertTrue(map.scrollTo(1000, 1000));
      assertFalse(map.scrollTo(2000, 2000));
   }

   private static TileMap level() throws IOException {
      Phone.start();
      TileMap map = new TileMap(176, 220);
      map.load(new DataInputStream(TileMapTest.class.getResourceAsStream("/level")));
      map.setBounds(0, 0, 1, 1);
      return map;
   }

   /**
    * A 16 by 16 box like the player's, centred on (x, y), with the given host.
    */
   private static Sprite at(int x, int y, Object host) {
      Sprite sprite = new Sprite(1, 16, 16);
      sprite.x = x;
      sprite.y = y;
      sprite.host = host;
      return sprite;
   }
}
