/*
 * Keeps the focus on one focusable item and turns key presses into choices: UP and DOWN move the
 * focus, LEFT and RIGHT cycle an item's options, and FIRE either returns the item or, for a kind-3
 * item, starts editing. While editing, keys change the item's text until FIRE ends it. The
 * constructor points each item back at this menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Vertical list of menu items centred on x 0; the focused item is painted in its own colour.
public final class Menu {
   public MenuItem focused;
   public boolean editing;
   public Font font = GMIDlet.font;
   private final MenuItem[] items;

   public Menu(MenuItem[] items) {
      this.items = items;
      // Walking backwards leaves the first focusable item focused; with none, focused stays null.
      for(int i = items.length - 1; i >= 0; --i) {
         items[i].menu = this;
         if (items[i].isFocusable()) {
            this.focused = items[i];
         }
      }
   }

   public void paint(Graphics graphics) {
      graphics.setFont(this.font);
      for(int i = 0; i < this.items.length; ++i) {
         graphics.setColor(this.items[i] == this.focused ? 0xFFFF00 : 0xFFFFFF);
         this.items[i].paint(graphics, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Returns the item that FIRE chose or LEFT/RIGHT changed, else null.
    */
   public MenuItem keyPressed(int keyCode, int action) {
      MenuItem item = this.focused;
      if (this.editing) {
         StringBuffer text = item.getText();
         // Positive key codes are characters and get appended; -8 deletes the last one and does
         // nothing on empty text.
         if (keyCode > 0) {
            text.append((char)keyCode);
         } else if (keyCode == -8 && text.length() > 0) {
            text.setLength(text.length() - 1);
         } else if (action == Canvas.FIRE) {
            this.editing = false;
         }
      } else if (action == Canvas.UP || action == Canvas.DOWN) {
         int step = action == Canvas.UP ? -1 : 1;
         int i = 0;
         // Assumes the focused item is in the list.
         while(this.items[i] != item) {
            ++i;
         }

         // Stops at either end without wrapping, skipping items that take no focus.
         for(i += step; i >= 0 && i < this.items.length; i += step) {
            if (this.items[i].isFocusable()) {
               this.focused = this.items[i];
               break;
            }
         }
      } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && (item.value instanceof String[] || item.value instanceof MenuItem[])) {
         int count = ((Object[])item.value).length;
         // Adding count - 1 instead of subtracting 1 keeps the index non-negative: with 3 options,
         // LEFT from 0 gives (0 + 2) % 3 = 2.
         item.setItemIndex((item.getItemIndex() + (action == Canvas.LEFT ? count - 1 : 1)) % count);
         return item;
      } else if (action == Canvas.FIRE) {
         if (item.kind != 3) {
            return item;
         }

         this.editing = true;
      }

      return null;
   }
}
