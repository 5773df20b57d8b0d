/*
 * Follows a first start from the logos through the language choice to the sound question, then a
 * later start that reuses the stored language. Method names fix the order. All four tests share
 * the one emulator run that Game.start makes, so each continues from the state the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1 to 3: start, language and the sound question, in the order a first start meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   @Test
   public void job01StartShowsTwoLogosThenTheCover() throws Exception {
      GameCanvas canvas = Game.start();
      assertSame(canvas, Display.getDisplay(Game.midlet).getCurrent());
      assertEquals(0, canvas.logoIndex);
      // Moving the frame time back 3000 ms passes one logo per painted frame: logo 1 after the
      // first step, then the cover (1) after the second.
      Game.step(() -> canvas.lastFrameTime -= 3000L);
      assertEquals(0, canvas.screenState);
      assertEquals(1, canvas.logoIndex);
      Game.step(() -> canvas.lastFrameTime -= 3000L);
      assertEquals(1, canvas.screenState);
      assertNotNull(GameState.coverImage);
      // A painted frame of the cover does not leave it.
      Game.paint();
      assertEquals(1, canvas.screenState);
   }

   @Test
   public void job02LanguageIsChosenStoredAndLoaded() throws Exception {
      GameCanvas canvas = Game.start();
      // Steps 3000 ms at a time until the logos and the cover give way to the language screen
      // (28).
      while(canvas.screenState == 0 || canvas.screenState == 1) {
         Game.step(() -> canvas.lastFrameTime -= 3000L);
      }

      assertEquals(28, canvas.screenState);
      Game.press(Game.RIGHT);
      assertEquals(0, GameState.languageIndex);
      // The move scrolls, and each frame advances 20 ms; at most ten frames are painted before the
      // slide must have ended.
      for(int i = 0; i < 10 && GameState.scrollingRight; ++i) {
         Game.step(() -> canvas.lastFrameTime -= 20L);
      }

      assertFalse(GameState.scrollingRight);
      Game.press(Game.FIRE);
      assertEquals(29, canvas.screenState);
      assertEquals("Jugar", canvas.textTable.getText(1));
      // A fresh SaveStore on the idioms store name reads the record the canvas wrote.
      String[] stored = new SaveStore("Bd_IdiomsHappyFarmer").read();
      assertEquals(1, stored.length);
      assertEquals("/unicode_es.txt", stored[0]);
      // A later start: after the last logo, the cover passes straight to the sound question, in
      // the stored language.
      Game.step(() -> {
         // The resource is set back to English so that the reload from the store shows in the
         // checks below.
         canvas.stringTableResource = "/unicode_en.txt";
         canvas.screenState = 0;
         canvas.lastFrameTime -= 3000L;
      });
      // 2000 ms more passes the cover.
      Game.step(() -> canvas.lastFrameTime -= 2000L);
      assertEquals(29, canvas.screenState);
      assertEquals("/unicode_es.txt", canvas.stringTableResource);
      assertEquals("Jugar", canvas.textTable.getText(1));
   }

   @Test
   public void job03SoundYesPlaysTheMenuTune() throws Exception {
      GameCanvas canvas = Game.start();
      Game.toMainMenu();
      assertEquals(2, canvas.screenState);
      assertTrue(GameState.soundEnabled);
      // toMainMenu answered yes, so soundEnabled is set; the test polls for up to 10 s until tune
      // 0's player state reads 2.
      Game.waitFor(() -> canvas.soundPlayer.getState((byte)0) == 2);
   }

   @Test
   public void job03bSoundNoTurnsSoundOff() throws Exception {
      GameCanvas canvas = Game.start();
      Game.step(() -> {
         // Tune 0 from the previous test is released, and the sound question is shown again.
         canvas.soundPlayer.release((byte)0);
         canvas.screenState = 29;
      });
      Game.press(Game.SOFT_RIGHT);
      assertEquals(2, canvas.screenState);
      assertFalse(GameState.soundEnabled);
      Game.paint();
      // A painted frame on the menu does not start the tune again.
      assertEquals(0, canvas.soundPlayer.getState((byte)0));
   }
}
