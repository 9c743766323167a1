/*
 * Each tick moves the player 2 pixels in the held direction and turns its image that way. If the
 * sweep reports either of the low two flag bits, the tick undoes the move, then lets the map
 * resolve collisions and triggers. Triggers come back through EventDispatcher to onEvent, which
 * clears the tile, counts the score and plays a sound. paint centres the camera on the player
 * within the map.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

// The level in play: the tile map, the player walking on it and the score.
public final class Surface {
   public final TileMap map;
   public final Sprite player;
   public int score;
   private final int viewWidth;
   private final int viewHeight;

   public Surface(int viewWidth, int viewHeight) throws IOException {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.map = new TileMap(viewWidth, viewHeight);
      this.map.load(new DataInputStream(this.getClass().getResourceAsStream("/level")));
      this.map.setBounds(0, 0, 1, 1);
      this.map.owner = this;
      this.player = new Sprite(1, 16, 16);
      this.player.host = this;
      // Centre of tile (1, 1), a floor tile.
      this.player.x = 24;
      this.player.y = 24;
   }

   public void tick(int action) {
      int dx = 0;
      int dy = 0;
      // Any other action, including 0 when no key is held, leaves dx and dy at 0, so only
      // collisions and triggers run.
      switch(action) {
      case Canvas.UP:
         dy = -2;
         this.player.transform = 0;
         break;
      case Canvas.RIGHT:
         dx = 2;
         this.player.transform = 90;
         break;
      case Canvas.DOWN:
         dy = 2;
         this.player.transform = 180;
         break;
      case Canvas.LEFT:
         dx = -2;
         this.player.transform = 270;
      }

      this.player.x += dx;
      this.player.y += dy;
      // A blocked step is undone whole, so the player stays where it was rather than sliding along
      // the wall.
      if ((this.map.sweepSprite(this.player, false) & 3) != 0) {
         this.player.x -= dx;
         this.player.y -= dy;
      }

      this.map.collideSprite(this.player);
   }

   public void paint() {
      // Clamped so the view never shows past the map: with a 176-wide view and the player at x 24,
      // 24 - 88 = -64 becomes 0.
      int x = Math.max(0, Math.min(this.player.x - (this.viewWidth >> 1), this.map.pixelWidth - this.viewWidth));
      int y = Math.max(0, Math.min(this.player.y - (this.viewHeight >> 1), this.map.pixelHeight - this.viewHeight));
      this.map.scrollTo(x, y);
      this.map.paint(x, y);
      this.player.paint(x, y);
      // Reset so the score is not cut by any clip the map or sprite painting set.
      GMIDlet.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      GMIDlet.drawNumber(0, this.score, 4, this.viewWidth - 2, 2, 1, false);
   }

   // xy holds the column and row of the trigger's tile.
   public void onEvent(int event, short[] xy) {
      // Replacing the trigger tile keeps it from firing again, as a second sweep in the tile map
      // test shows.
      this.map.setTile(xy[0], xy[1], (byte)1);
      ++this.score;
      GMIDlet.playSound(2 + event);
      GMIDlet.vibrate(100);
   }
}
