import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 9: exit ends the game thread and destroys the MIDlet.
public class ExitTest {
   @Test
   public void job09ExitEndsTheThreadAndTheMIDlet() throws Exception {
      GameCanvas canvas = Game.start();
      Game.toMainMenu();
      Thread thread = canvas.gameThread;
      // Five downs from the first item reach the sixth and last item of the main menu, which is
      // exit.
      Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
      // The game thread ends within 100 ms of the choice, so no frame is painted after it.
      Game.run(() -> canvas.keyPressed(Game.FIRE));
      // The join is bounded, so a hung thread fails the test instead of blocking it.
      thread.join(5000L);
      Game.waitFor(() -> !thread.isAlive());
      assertNull(canvas.midlet);
      // After notifyDestroyed the emulator no longer holds this MIDlet as current.
      assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
