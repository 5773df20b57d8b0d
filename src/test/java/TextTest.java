/*
 * Tests run a started game through simulated presses, taps and single steps, then read the canvas
 * and the static GameState to check text handling. The language test visits five languages, checks
 * that every character of keys 1 to 99 is a space or a glyph, then sets each dialog text and
 * several screens in turn. The scrolling test checks both scroll limits by key and by touch, and
 * the last test loads the English table on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

// Texts: the string tables, their glyphs, wrapping and the dialog's scrolling.
public class TextTest {
   /**
    * Set up afresh before each test by Game.start, and then moved to the main menu.
    */
   private GameCanvas canvas;

   @Before
   public void helpMenu() throws Exception {
      this.canvas = Game.start();
      Game.toMainMenu();
   }

   /**
    * Checks every row of the glyph table and stops at the first match; space is tested by the
    * caller, so it may be absent here.
    */
   private static boolean hasGlyph(char c) {
      for(char[] row : GameState.glyphTable) {
         for(char glyph : row) {
            if (glyph == c) {
               return true;
            }
         }
      }

      return false;
   }

   @Test
   public void everyLanguageHasItsGlyphsAndWrapsItsTexts() {
      for(int language = 0; language < 5; ++language) {
         int chosen = language;
         Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
         assertEquals(28, this.canvas.screenState);
         // Sets the language directly rather than through menu navigation.
         Game.step(() -> GameState.languageIndex = chosen);
         Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
         for(int key = 1; key < 100; ++key) {
            String text = this.canvas.textTable.getText(key);
            for(int i = 0; i < text.length(); ++i) {
               // The message names the resource and key, so a failure points to the exact entry.
               assertTrue(this.canvas.stringTableResource + " " + key, text.charAt(i) == ' ' || hasGlyph(text.charAt(i)));
            }
         }

         // Every dialog text, the in-game help and the time-up texts wrap without fault.
         Game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
         assertEquals(6, this.canvas.screenState);
         for(int key = 17; key < 55; ++key) {
            int body = key;
            // Each key is set in its own step, so the game handles one text before the next
            // replaces it.
            Game.step(() -> GameState.dialogTextKey = body);
         }

         Game.step(() -> this.canvas.screenState = 24);
         Game.step(() -> this.canvas.screenState = 20);
         Game.step(() -> this.canvas.screenState = 25);
         Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
         // Resets the menu position so every iteration starts from the same key sequence.
         Game.toMainMenu();
      }
   }

   @Test
   public void theDialogScrollsUpToItsLastFullPage() {
      Game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
      assertEquals(31, GameState.dialogTextKey);
      // With 12 lines and 8 visible, this gives 4; pressing DOWN 6 times must still stop at 4.
      int pages = this.canvas.lineCount - GameState.visibleLines;
      assertTrue(pages > 0);
      for(int i = 0; i < pages + 2; ++i) {
         Game.press(Game.DOWN);
      }

      assertEquals(pages, GameState.scrollOffset);
      // The arrows scroll by touch: up at y 93, down at y 229.
      Game.tap(120, 93);
      assertEquals(pages - 1, GameState.scrollOffset);
      for(int i = 0; i < pages + 2; ++i) {
         Game.press(Game.UP);
      }

      assertEquals(0, GameState.scrollOffset);
      Game.tap(120, 229);
      assertEquals(1, GameState.scrollOffset);
      Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
   }

   @Test
   public void theTableEndsAfterItsLastEntry() throws Exception {
      TextTable table = new TextTable();
      InputStream stream = TextTest.class.getResourceAsStream("/unicode_en.txt");
      table.load(null, stream, 6653, 110);
      assertEquals("OK", table.getText(99));
      assertNull(table.getText(100));
   }
}
