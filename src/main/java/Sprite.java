// A box-shaped actor: its origin is the centre of a width x height box, drawn as one image turned by transform.
public final class Sprite {
   public int x;
   public int y;
   public Object host;
   public int hitFlags;
   public int image;
   public int width;
   public int height;
   // 0, 90, 180 or 270; drawTransformedFrame picks the turned image.
   public int transform;

   public Sprite(int image, int width, int height) {
      this.image = image;
      this.width = width;
      this.height = height;
   }

   public static int toUnsigned(byte value) {
      return value & 255;
   }

   // Packs the sign of each step into 0-8: (dx sign + 1) + 3 * (dy sign + 1).
   public static int packDirection(int dx, int dy) {
      return (dx > 0 ? 2 : (dx < 0 ? 0 : 1)) + 3 * (dy > 0 ? 2 : (dy < 0 ? 0 : 1));
   }

   public static int directionX(int dir) {
      return dir % 3 - 1;
   }

   public static int directionY(int dir) {
      return dir / 3 - 1;
   }

   // The box spans x - leftExtent() to x + rightExtent(), both pixels included.
   public int leftExtent() {
      return this.width >> 1;
   }

   public int rightExtent() {
      return this.width - 1 - (this.width >> 1);
   }

   public int topExtent() {
      return this.height >> 1;
   }

   public int bottomExtent() {
      return this.height - 1 - (this.height >> 1);
   }

   public void paint(int viewX, int viewY) {
      GMIDlet.drawTransformedFrame(this.image, this.x - this.leftExtent() - viewX, this.y - this.topExtent() - viewY, 0, 0, this.width, this.height, this.transform);
   }
}
