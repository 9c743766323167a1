// Stand-in for the phone maker's CanvasPlus API, which is served nowhere: fonts come from Font.getFont.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Font;

public class CanvasPlus {
   public static Font getFont(int face, int style, int size) {
      return Font.getFont(face, style, size);
   }
}
