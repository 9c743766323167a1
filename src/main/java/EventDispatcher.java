// Hands trigger events from the tile map to the level in play.
public final class EventDispatcher {
   public static void dispatch(int event, short[] args) {
      Surface game = GameCanvas.game;
      if (game != null) {
         game.onEvent(event, args);
      }
   }
}
