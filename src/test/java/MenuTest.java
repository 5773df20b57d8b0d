/*
 * Drives the main menu and its options, help and credits screens by key presses and taps. Each
 * test checks screen states, the selection and the text table. Every test begins on the main menu
 * (state 2) with the first item selected. The language test also checks the string table path that
 * ends up in the idioms store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Jobs 4 to 7: the main menu, options, help and credits.
public class MenuTest {
   private GameCanvas canvas;

   @Before
   public void atMainMenu() throws Exception {
      this.canvas = Game.start();
      Game.toMainMenu();
      // After the soft key, the second toMainMenu brings the screen back to state 2 and the
      // selection back to item 0.
      Game.press(Game.SOFT_LEFT);
      Game.toMainMenu();

      assertEquals(2, this.canvas.screenState);
   }

   @Test
   public void job04MainMenuByKeysAndTouch() {
      assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, this.canvas.menuItems);
      assertEquals("Play", this.canvas.textTable.getText(this.canvas.menuItems[0]));
      // Six presses from item 0 stop at item 5, so the selection does not wrap past the last item.
      Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
      assertEquals(5, this.canvas.menuSelection);
      Game.press(Game.UP);
      assertEquals(4, this.canvas.menuSelection);
      // Item 1 is drawn centred on y 130; a tap lights it, and 300 ms later it fires.
      Game.tap(120, 130);
      assertEquals(1, this.canvas.menuSelection);
      assertTrue(this.canvas.menuItemPressed);
      assertEquals(2, this.canvas.screenState);
      // The pressed item fires only once 300 ms of frame time have passed; item 1 opens the
      // options screen (4).
      Game.step(() -> this.canvas.lastFrameTime -= 300L);
      assertEquals(4, this.canvas.screenState);
   }

   @Test
   public void job05OptionsLanguageAndSound() {
      Game.press(Game.DOWN, Game.FIRE);
      assertEquals(4, this.canvas.screenState);
      assertTrue(GameState.soundEnabled);
      // In options, item 1 is the sound toggle; each fire flips soundEnabled, and its label
      // follows.
      Game.press(Game.DOWN, Game.FIRE);
      assertFalse(GameState.soundEnabled);
      assertEquals("Sound: off", this.canvas.textTable.getText(this.canvas.menuItems[1]));
      Game.press(Game.FIRE);
      assertTrue(GameState.soundEnabled);
      assertEquals("Sound: on", this.canvas.textTable.getText(this.canvas.menuItems[1]));
      // Item 0 opens the language screen (28), and LEFT moves to language 3.
      Game.press(Game.UP, Game.FIRE);
      assertEquals(28, this.canvas.screenState);
      Game.press(Game.LEFT);
      assertEquals(3, GameState.languageIndex);
      // Clearing the scroll flag ends the slide at once, instead of stepping frames until it
      // finishes.
      Game.step(() -> GameState.scrollingLeft = false);
      Game.press(Game.FIRE);
      assertEquals(4, this.canvas.screenState);
      assertEquals("Jouer", this.canvas.textTable.getText(1));
      // The idioms store keeps the resource path of the chosen table.
      assertEquals("/unicode_fr.txt", this.canvas.saveStoreIdioms.read()[0]);
      // Fire reopens the language screen, and RIGHT scrolls back to the table whose item 1 reads
      // Play.
      Game.press(Game.FIRE, Game.RIGHT);
      Game.step(() -> GameState.scrollingRight = false);
      Game.press(Game.FIRE);
      assertEquals("Play", this.canvas.textTable.getText(1));
      // Item 2 of options returns to the main menu.
      Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
      assertEquals(2, this.canvas.screenState);
   }

   @Test
   public void job06HelpShowsThreeTexts() {
      Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
      assertEquals(25, this.canvas.screenState);
      // For each topic, fire opens dialog 6 with text key 30 + topic, fire closes it, and DOWN
      // moves on to the next topic.
      for(int topic = 0; topic < 3; ++topic) {
         Game.press(Game.FIRE);
         assertEquals(6, this.canvas.screenState);
         assertEquals(30 + topic, GameState.dialogTextKey);
         Game.press(Game.FIRE, Game.DOWN);
         assertEquals(25, this.canvas.screenState);
      }

      // After three DOWNs the selection is on the fourth item, which leaves help for the main
      // menu.
      Game.press(Game.FIRE);
      assertEquals(2, this.canvas.screenState);
   }

   @Test
   public void job07CreditsOpenAndClose() {
      Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      assertEquals(5, this.canvas.screenState);
      // One frame of the credits is painted, so any drawing error fails the test here.
      Game.paint();
      Game.press(Game.FIRE);
      assertEquals(2, this.canvas.screenState);
   }
}
