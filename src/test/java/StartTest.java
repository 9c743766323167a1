/*
 * Checks startup in the emulator: the image count, menu music that pauses and resumes on the same
 * player, and sound loading that carries on past a sound the device cannot play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void loadsToTheMenuWhoseMusicStopsOnPauseAndGoesOnAfter() throws Exception {
      GMIDlet midlet = Phone.start();
      // Seven images, the count read from the header of /images.
      assertEquals(7, GMIDlet.images.length);
      Player music = Phone.music();
      assertEquals(Player.STARTED, music.getState());

      MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
      access.pauseApp();
      assertNotEquals(Player.STARTED, music.getState());
      // Resuming reuses the paused player instead of building a new one.
      access.startApp();
      assertEquals(Player.STARTED, Phone.music().getState());
      assertEquals(music, Phone.music());
   }

   @Test
   public void aSoundTheDeviceCannotPlayLeavesTheNextOnesLoaded() throws Exception {
      // An x-tone-seq player for slot 2, then a tone for slot 3.
      GMIDlet.loadSounds(new DataInputStream(new ByteArrayInputStream(new byte[]{
         0, 2, 4, 0, 2, -2, 1, 4, 0, 1, 2, 0, 0, 5, 60, 0, 100, 80, 0, 1, 3, 0, 0})));
      Field sounds = GMIDlet.class.getDeclaredField("sounds");
      sounds.setAccessible(true);
      // Slot 3 holding its tone's values shows that loading went on past slot 2.
      assertArrayEquals(new short[]{60, 100, 80}, (short[])((Object[])sounds.get(null))[3]);
   }
}
