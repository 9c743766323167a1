import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void loadsToTheMenuWhoseMusicStopsOnPauseAndGoesOnAfter() throws Exception {
      GMIDlet midlet = Phone.start();
      assertEquals(7, GMIDlet.images.length);
      Player music = Phone.music();
      assertEquals(Player.STARTED, music.getState());

      MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
      access.pauseApp();
      assertNotEquals(Player.STARTED, music.getState());
      access.startApp();
      assertEquals(Player.STARTED, Phone.music().getState());
      assertEquals(music, Phone.music());
   }
}
