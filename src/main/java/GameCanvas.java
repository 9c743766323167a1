/*
 * Loads resources behind a progress bar, then runs the main loop that ticks and paints either the
 * main menu or the level held in the static game field. run() builds a one-item loading menu and
 * fills its bar to 80% over the images, 90% after the text and 100% after the sounds. It then
 * swaps in the full menu. keyPressed sends keys to the level while one is in play, and otherwise
 * to the menu once play exists, so keys are ignored during loading. keyPressed and keyReleased set
 * the held action that tick reads each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's screen and main loop: loads the resources, then shows the main menu or the level in play.
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Null while the menu shows; EventDispatcher also reads it to reach the level.
    */
   public static Surface game;
   private final GMIDlet midlet;
   Menu menu;
   private MenuItem play;
   private MenuItem sound;
   private MenuItem exit;
   // Game action of the key held down while a level is in play.
   private int action;

   public GameCanvas(GMIDlet midlet) {
      this.midlet = midlet;
   }

   public void run() {
      try {
         // bar[0] is the percentage that progress() writes into while loading.
         byte[] bar = new byte[]{0, 100, 8};
         this.menu = new Menu(new MenuItem[]{new MenuItem(7, bar)});
         DataInputStream dis = this.open("/images");
         int count = dis.readShort();
         GMIDlet.allocateImages(count);
         for(int i = 0; i < count; ++i) {
            GMIDlet.loadImage(dis, i);
            // Images cover the first 80%: with 7 images, the first raises the bar to 80 * 1 / 7 =
            // 11 and the last to 80.
            this.progress(bar, 80 * (i + 1) / count);
         }

         String[] text = GMIDlet.readStringArray(this.open("/text"));
         this.progress(bar, 90);
         GMIDlet.loadSounds(this.open("/sounds"));
         this.progress(bar, 100);
         TileMap.initRenderCache(this.getWidth(), this.getHeight());
         this.play = new MenuItem(0, text[1]);
         this.sound = new MenuItem(0, new String[]{text[2], text[3]});
         // Index 0 means flag 1 is set, matching how keyPressed writes the flag back.
         this.sound.setItemIndex(GMIDlet.isFlagSet(1) ? 0 : 1);
         this.exit = new MenuItem(0, text[5]);
         this.menu = new Menu(new MenuItem[]{new MenuItem(6, new byte[]{5, Graphics.TOP | Graphics.HCENTER}), new MenuItem(1, text[0]), this.play, this.sound, new MenuItem(3, new Object[]{text[4], new StringBuffer()}), this.exit});
         GMIDlet.playSound(0);

         while(true) {
            // Read once into a local, so a key handler clearing game between the check and the
            // call cannot leave a null to call.
            Surface level = game;
            if (level != null) {
               level.tick(this.action);
            }

            this.repaint();
            // serviceRepaints waits for the paint, so with the 40 ms sleep each frame takes at
            // least 40 ms.
            this.serviceRepaints();
            Thread.sleep(40L);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private DataInputStream open(String name) {
      return new DataInputStream(this.getClass().getResourceAsStream(name));
   }

   private void progress(byte[] bar, int percent) {
      bar[0] = (byte)percent;
      this.repaint();
      this.serviceRepaints();
   }

   protected void paint(Graphics g) {
      GMIDlet.graphics = g;
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      Surface level = game;
      if (level != null) {
         level.paint();
      } else if (this.menu != null) {
         g.translate(this.getWidth() >> 1, 0);
         this.menu.paint(g);
         // Resets to the origin whatever translation the menu left, since painting its items moves
         // translateY down.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
      }
   }

   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (game != null) {
         // CLEAR leaves the level for the main menu.
         if (keyCode == -8) {
            // Dropping the level hands paint and keys back to the menu.
            game = null;
            GMIDlet.playSound(0);
         } else {
            // Held until keyReleased; run() passes it to tick every frame, so holding a direction
            // keeps the player moving.
            this.action = action;
         }
      } else if (this.play != null) {
         // Keys reach the menu once the main menu is up.
         MenuItem item = this.menu.keyPressed(keyCode, action);
         if (item == this.play) {
            try {
               // If the level fails to load, game stays null and the menu remains.
               game = new Surface(this.getWidth(), this.getHeight());
               GMIDlet.playSound(1);
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else if (item == this.sound) {
            GMIDlet.setFlag(1, item.getItemIndex() == 0);
         } else if (item == this.exit) {
            this.midlet.exitApp();
         }
      }
   }

   protected void keyReleased(int keyCode) {
      // Any release clears the action, even of a key other than the held one.
      this.action = 0;
   }

   protected void hideNotify() {
      GMIDlet.stopSound();
   }

   protected void showNotify() {
      GMIDlet.resumeSound();
   }
}
