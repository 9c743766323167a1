import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {
   @Test
   public void walksIntoAWallPicksUpOnceAndLeaves() throws Exception {
      Phone.start();
      Player menuMusic = Phone.music();
      Phone.press(-5);
      Surface level = GameCanvas.game;
      assertNotNull(level);
      assertNotSame(menuMusic, Phone.music());
      assertEquals(Player.STARTED, Phone.music().getState());
      // The score's last digit at the top right: frame 0, then frame 1.
      assertEquals(0xFF0000, Phone.pixel(168, 7));

      // Walking right passes the pickup at tile (4, 1) and stops at the wall at (8, 1).
      Phone.display().keyPressed(-4);
      Phone.await(() -> level.player.x == 120);
      Phone.settle();
      Phone.display().keyReleased(-4);
      assertEquals(120, level.player.x);
      assertEquals(1, level.score);
      assertEquals(0xFF8000, Phone.pixel(168, 7));
      // The player, turned right (image 2), at the centre column of a camera that follows it.
      assertEquals(0x008CFF, Phone.pixel(88, 24));

      // Back to the left wall over the emptied tile.
      Phone.display().keyPressed(-3);
      Phone.await(() -> level.player.x == 24);
      Phone.display().keyReleased(-3);
      assertEquals(1, level.score);

      Phone.press(-8);
      assertNull(GameCanvas.game);
      assertSame(menuMusic, Phone.music());
      assertEquals(Player.STARTED, menuMusic.getState());
   }
}
