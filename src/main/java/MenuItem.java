/*
 * Represents one menu row that paints itself at the current Graphics translation and then shifts
 * that translation down by its own height, so items painted in sequence stack vertically. The kind
 * field picks both the drawing in paint and the measuring in getHeight, and value is cast to a
 * different shape per kind: strings, nested items, a text buffer, or a byte array for an image or
 * a progress bar. The owning menu supplies the font and tells a text item whether it is being
 * edited.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Single menu entry: a label, text field, image or progress bar depending on its kind.
public final class MenuItem {
   // Packed item value; its shape depends on the kind field.
   public final Object value;
   // Item kind selecting how the item paints and measures itself.
   public final int kind;
   public int prevIndex = -1;
   // Display flags; bit 2 masks the text of a text item.
   public int flags;
   // Vertical offset at which the item is drawn.
   public int baseline = 5;
   // Owning menu; supplies the font and focus state.
   public Menu menu;
   // Selected index for array-valued items.
   public int itemIndex;
   public boolean dirty;
   public int cursor = -1;

   public MenuItem(int kind, Object value) {
      this.kind = kind;
      this.value = value;
   }

   /**
    * Draws at x 0 and y baseline; kind 0 items holding a MenuItem or MenuItem[] paint through the
    * child, which does its own translation.
    */
   public final void paint(Graphics graphics, int anchor) {
      switch(this.kind) {
      case 0:
         if (this.value instanceof String) {
            graphics.drawString((String)this.value, 0, this.baseline, anchor);
         } else if (this.value instanceof String[]) {
            // A String[] shows the entry at itemIndex, so itemIndex must stay within the array.
            graphics.drawString(((String[])this.value)[this.itemIndex], 0, this.baseline, anchor);
         } else if (this.value instanceof MenuItem) {
            ((MenuItem)this.value).paint(graphics, anchor);
         } else {
            ((MenuItem[])this.value)[this.itemIndex].paint(graphics, anchor);
         }
         break;
      case 1:
         graphics.drawString((String)this.value, 0, this.baseline, anchor);
         break;
      case 2:
      case 4:
      case 5:
      default:
         break;
      case 3:
         String text = this.getText().toString();
         // Masking and the "..." placeholder both need an owning menu and are skipped while this
         // item is the focused one being edited, so typing shows the real text; e.g. flag 2 with
         // "abc" paints "[ ***** ]" otherwise.
         if ((this.flags & 2) != 0 && text.length() > 0 && this.menu != null && (this.menu.focused != this || !this.menu.editing)) {
            text = "*****";
         }

         if (text.length() == 0 && this.menu != null && (this.menu.focused != this || !this.menu.editing)) {
            text = "...";
         }

         text = new StringBuffer().append("[ ").append(text).append(" ]").toString();
         // An Object[] value carries a label in element 0 that is put before the bracketed text,
         // while getText reads the buffer from element 1.
         if (this.value instanceof Object[]) {
            graphics.drawString(new StringBuffer().append(((Object[])this.value)[0]).append(text).toString(), 0, this.baseline, anchor);
         } else {
            graphics.drawString(text, 0, this.baseline, anchor);
         }
         break;
      case 6:
         // A two-byte value is passed to drawImageIndexed; any other length passes five bytes to
         // drawClippedFrame.
         if (this.value instanceof byte[]) {
            if (((byte[])this.value).length == 2) {
               GMIDlet.drawImageIndexed(((byte[])this.value)[0], 0, this.baseline, ((byte[])this.value)[1]);
            } else {
               GMIDlet.drawClippedFrame(((byte[])this.value)[0], 0, this.baseline, ((byte[])this.value)[1], ((byte[])this.value)[2], ((byte[])this.value)[3], ((byte[])this.value)[4]);
            }
         }
         break;
      case 7:
         graphics.setColor(0xD3D3D3);
         byte progress = ((byte[])this.value)[0];
         // Layout is [progress, width, height], or [position, width, height, step] for the moving
         // marker; the bar is centred on x 0. E.g. width 80, progress 50 fills x -40 to 0, and
         // progress over 100 is capped to a full bar.
         if (((byte[])this.value).length == 3) {
            graphics.fillRect(-(((byte[])this.value)[1] >> 1), this.baseline, ((byte[])this.value)[1] * Math.min(progress, 100) / 100, ((byte[])this.value)[2]);
         } else {
            // Indeterminate bar: a moving marker advanced by the step in value[3].
            int markerWidth = ((byte[])this.value)[1] >> 2;
            // Width 80 gives a 20-pixel marker; at position 50 it starts at 60*50/100 - 40 = -10.
            // The modulo cycles the position through 0..100, which fits in a byte.
            graphics.fillRect((((byte[])this.value)[1] - markerWidth) * progress / 100 - (((byte[])this.value)[1] >> 1), this.baseline, markerWidth, ((byte[])this.value)[2]);
            ((byte[])this.value)[0] = (byte)((progress + ((byte[])this.value)[3]) % 101);
         }

         graphics.setColor(0xDDDDA0);
         graphics.drawRect(-(((byte[])this.value)[1] >> 1), this.baseline, ((byte[])this.value)[1], ((byte[])this.value)[2]);
      }

      // Delegating kind 0 items skip this because the child already translated.
      if (this.kind != 0 || !(this.value instanceof MenuItem) && !(this.value instanceof MenuItem[])) {
         graphics.translate(0, this.baseline + this.getHeight());
      }
   }

   public final int getHeight() {
      int height = 0;
      switch(this.kind) {
      case 0:
      case 1:
      case 3:
         if (this.value instanceof MenuItem) {
            height = ((MenuItem)this.value).getHeight();
         } else if (this.value instanceof MenuItem[]) {
            height = ((MenuItem[])this.value)[this.itemIndex].getHeight();
         } else {
            height = this.getFont().getHeight();
         }
         break;
      case 2:
      case 4:
      case 5:
      default:
         break;
      case 6:
         if (this.value instanceof byte[]) {
            if (((byte[])this.value).length == 2) {
               height = GMIDlet.getImageHeight(((byte[])this.value)[0]);
            } else {
               // Five-byte images report the image height divided by value[2].
               height = GMIDlet.getImageHeight(((byte[])this.value)[0]) / ((byte[])this.value)[2];
            }
         } else {
            height = ((byte[])this.value)[2];
         }
         break;
      case 7:
         height = ((byte[])this.value)[2];
      }

      return height;
   }

   public final StringBuffer getText() {
      // The buffer is returned itself, so edits made through it change what paint shows.
      return this.value instanceof Object[] ? (StringBuffer)((Object[])this.value)[1] : (StringBuffer)this.value;
   }

   public final int getItemIndex() {
      return this.itemIndex;
   }

   public final void setItemIndex(int index) {
      this.itemIndex = index;
   }

   /**
    * Kinds 0, 3 and 5 take focus; kind 5 neither paints nor has height here.
    */
   public final boolean isFocusable() {
      return this.kind == 3 || this.kind == 0 || this.kind == 5;
   }

   public final Font getFont() {
      // Without an owning menu the shared GMIDlet.altFont is used.
      return this.menu != null ? this.menu.font : GMIDlet.altFont;
   }
}
