/*
 * Drives the real main menu through the emulator and builds loose menus to check focus, option
 * cycling, text editing, masking and layout. Key codes -1, -2, -3, -4, -5 and -8 act as UP, DOWN,
 * LEFT, RIGHT, FIRE and CLEAR. Recorder logs each drawn piece with its y on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
   @Test
   public void stepsOverTheMenuSetsSoundEditsTheNameAndExits() throws Exception {
      GMIDlet midlet = Phone.start();
      Menu menu = Phone.canvas().menu;
      assertEquals("Play", menu.focused.value);
      // UP stays on Play because the title above it takes no focus.
      Phone.press(-1);
      assertEquals("Play", menu.focused.value);
      Phone.press(-2);
      // With two options, LEFT's count - 1 step and RIGHT's step of 1 both toggle, so RIGHT turns
      // the flag off and LEFT turns it on again, stopping and starting the menu music.
      Phone.press(-4);
      assertFalse(GMIDlet.isFlagSet(1));
      assertNotEquals(Player.STARTED, Phone.music().getState());
      Phone.press(-3);
      assertTrue(GMIDlet.isFlagSet(1));
      assertEquals(Player.STARTED, Phone.music().getState());

      Phone.press(-2);
      Phone.press(-5);
      assertTrue(menu.editing);
      Phone.press('a');
      Phone.press('b');
      // -8 removes only 'b', leaving "a".
      Phone.press(-8);
      Phone.press(-5);
      assertFalse(menu.editing);
      assertEquals("a", menu.focused.getText().toString());

      Phone.press(-2);
      // The second DOWN stays on Exit, the last item, since focus does not wrap.
      Phone.press(-2);
      assertEquals("Exit", menu.focused.value);
      Phone.press(-5);
      // Exit ends the MIDlet, so the emulator's current MIDlet changes.
      Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void focusSkipsItemsThatTakeNoneAndOptionsCycle() {
      Phone.start();
      MenuItem play = new MenuItem(0, "Play");
      MenuItem option = new MenuItem(0, new String[]{"a", "b", "c"});
      MenuItem field = new MenuItem(3, new StringBuffer());
      // The title and the bar take no focus, so focus starts on play and DOWN jumps from play to
      // option.
      Menu menu = new Menu(new MenuItem[]{new MenuItem(1, "Title"), play, new MenuItem(7, new byte[]{0, 100, 8}), option, field});
      assertSame(play, menu.focused);
      assertNull(menu.keyPressed(-1, Canvas.UP));
      assertSame(play, menu.focused);
      assertNull(menu.keyPressed(-2, Canvas.DOWN));
      assertSame(option, menu.focused);
      // LEFT from index 0 wraps to the last option, 2; RIGHT then wraps from 2 back to 0.
      assertSame(option, menu.keyPressed(-3, Canvas.LEFT));
      assertEquals(2, option.itemIndex);
      assertSame(option, menu.keyPressed(-4, Canvas.RIGHT));
      assertEquals(0, option.itemIndex);
      // FIRE returns any item that is not a text field.
      assertSame(option, menu.keyPressed(-5, Canvas.FIRE));
      menu.keyPressed(-2, Canvas.DOWN);
      // The second DOWN stays on field, the last item.
      menu.keyPressed(-2, Canvas.DOWN);
      assertSame(field, menu.focused);
      assertNull(menu.keyPressed(-5, Canvas.FIRE));
      assertTrue(menu.editing);
      // CLEAR on empty text leaves it empty.
      menu.keyPressed(-8, 0);
      assertEquals("", field.getText().toString());
   }

   @Test
   public void textFieldMasksItsTextAndShowsAPlaceholderUnlessEdited() {
      Phone.start();
      StringBuffer text = new StringBuffer();
      MenuItem field = new MenuItem(3, new Object[]{"Name: ", text});
      // With flags 2 the two characters show as five stars, an empty field shows a placeholder,
      // and editing shows the real text; the leading 5 is the y it is drawn at.
      field.flags = 2;
      Menu menu = new Menu(new MenuItem[]{field});
      assertEquals("5 Name: [ ... ]\n", drawn(field));
      text.append("ab");
      assertEquals("5 Name: [ ***** ]\n", drawn(field));
      menu.editing = true;
      assertEquals("5 Name: [ ab ]\n", drawn(field));
      text.setLength(0);
      assertEquals("5 Name: [  ]\n", drawn(field));
   }

   @Test
   public void barFillsToItsProgressOrMovesAMarker() {
      byte[] marker = new byte[]{50, 100, 8, 60};
      // The fill starts at -50, half of 100 left of the centre, and its width is the progress
      // capped at 100, so 120 draws 100.
      assertEquals("5 fill -50 40\n", drawn(new MenuItem(7, new byte[]{40, 100, 8})));
      assertEquals("5 fill -50 100\n", drawn(new MenuItem(7, new byte[]{120, 100, 8})));
      // With a fourth byte the bar draws a moving piece, and drawing it rewrote marker[0] from 50
      // to 9.
      assertEquals("5 fill -13 25\n", drawn(new MenuItem(7, marker)));
      assertEquals(9, marker[0]);
   }

   @Test
   public void itemsStackBelowEachOther() {
      Phone.start();
      Phone.Recorder g = new Phone.Recorder();
      int line = GMIDlet.font.getHeight();
      new Menu(new MenuItem[]{new MenuItem(1, "Title"), new MenuItem(0, new MenuItem(1, "Inner")), new MenuItem(7, new byte[]{0, 100, 8})}).paint(g);
      // Each text item goes line + 5 below the last from a top of 5: Title at 5, Inner at line +
      // 10, the bar at 2 * line + 15, and the bar adds 8, its third byte, ending at 2 * line + 23.
      assertEquals("5 Title\n" + (line + 10) + " Inner\n" + (2 * line + 15) + " fill -50 0\n", g.log.toString());
      assertEquals(2 * line + 23, g.getTranslateY());
      assertEquals(32, new MenuItem(6, new byte[]{5, 17}).getHeight());
   }

   private static String drawn(MenuItem item) {
      Phone.Recorder g = new Phone.Recorder();
      // 17 is Graphics.TOP | Graphics.HCENTER (16 | 1), the anchor Menu.paint uses.
      item.paint(g, 17);
      return g.log.toString();
   }
}
