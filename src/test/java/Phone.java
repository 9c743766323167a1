import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Starts the game once per test JVM in MicroEmulator's Headless phone and drives it as a user would.
final class Phone {
   static GMIDlet midlet;

   static synchronized GMIDlet start() {
      if (midlet == null) {
         Headless.main(new String[]{"--appclassloader", "system", "GMIDlet"});
         midlet = (GMIDlet)MIDletBridge.getCurrentMIDlet();
         // The main menu is painted once the logo shows.
         await(() -> pixel(88, 20) == 0xC800C8);
      }
      return midlet;
   }

   static GameCanvas canvas() {
      return (GameCanvas)display().getCurrent();
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   static void press(int keyCode) {
      // Kept for the release: a key that exits can end the MIDlet before it.
      DisplayAccess display = display();
      display.keyPressed(keyCode);
      display.keyReleased(keyCode);
      settle();
   }

   // Lets the event queue and a few frames of the game loop run.
   static void settle() {
      try {
         Thread.sleep(300);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void await(BooleanSupplier condition) {
      for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
         settle();
      }
      if (!condition.getAsBoolean()) {
         throw new AssertionError("timed out");
      }
   }

   // The colour the emulator shows at (x, y) of the 176x220 screen.
   static int pixel(int x, int y) {
      Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      if (screen == null) {
         return -1;
      }
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   static Player music() throws Exception {
      Field field = GMIDlet.class.getDeclaredField("currentPlayer");
      field.setAccessible(true);
      return (Player)field.get(null);
   }

   // Records the text, bars and images that MenuItem draws, with their heights on the screen.
   static final class Recorder extends Graphics {
      final StringBuilder log = new StringBuilder();

      public void drawString(String text, int x, int y, int anchor) {
         this.log.append(this.getTranslateY() + y).append(' ').append(text).append('\n');
      }

      public void fillRect(int x, int y, int width, int height) {
         this.log.append(this.getTranslateY() + y).append(" fill ").append(x).append(' ').append(width).append('\n');
      }

      public void drawImage(Image image, int x, int y, int anchor) {
         this.log.append(this.getTranslateY() + y).append(" image\n");
      }

      public void drawRect(int x, int y, int width, int height) {
      }

      public void setColor(int rgb) {
      }

      public void setFont(javax.microedition.lcdui.Font font) {
      }
   }
}
