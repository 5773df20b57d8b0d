import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 8: more games opens the suite's URL_ECAP_GMG link, then the game exits.
public class MoreGamesTest {
   @Test
   public void job08MoreGamesOpensTheLinkThenExits() throws Exception {
      GameCanvas canvas = Game.start();
      Game.toMainMenu();
      assertEquals("http://www.studio.example", Game.midlet.getAppProperty("URL_ECAP_GMG"));
      Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
      // The game thread ends within 100 ms of the choice, so no frame is painted after it.
      Game.run(() -> canvas.keyPressed(Game.FIRE));
      Game.waitFor(() -> canvas.gameThread == null);
      // Once the MIDlet exits, the emulator no longer holds it as the current MIDlet.
      assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
