/*
 * Checks that a save made at payout restores level, xp and money, and that a SaveStore keeps its
 * records between instances opened on the same name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// The saved game's record and the record stores behind it.
public class SaveTest {
   private GameCanvas canvas;

   @Before
   public void started() throws Exception {
      this.canvas = Game.start();
   }

   @Test
   public void aTwoDigitLevelAndXpComeBackFromTheSave() {
      Game.newFarm();
      Game.step(() -> {
         GameState.currentLevel = 10;
         GameState.xp = 45;
         GameState.money = 123;
         // Five of crop 0 and five of crop 1 meet level 1's mission, so the payout completes the
         // level and saves.
         System.arraycopy(new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, 0, GameState.inventorySlots, 0, 10);
         GameState.usedSlots = 10;
      });
      Game.payout();
      assertEquals(26, this.canvas.screenState);
      String record = this.canvas.saveStoreGames.read()[0];
      // The record length is pinned for these two- and three-digit values.
      assertEquals(3200 + 2 + 1 + 3 + 3, record.length());
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      Game.step(() -> {
         GameState.currentLevel = 1;
         GameState.xp = 0;
         GameState.money = 0;
         this.canvas.dayTimer = 1;
         this.canvas.lastSecondTime = 0L;
      });
      // Time ran out in the frame just painted, so fire retries from the save.
      Game.press(Game.FIRE);
      assertEquals(10, GameState.currentLevel);
      // playerLevel comes back as currentLevel - 1, so 10 gives 9.
      assertEquals(9, GameState.playerLevel);
      assertEquals(45, GameState.xp);
      assertEquals(123, GameState.money);
      assertEquals(1, this.canvas.levelIndex);
   }

   @Test
   public void aStoreKeepsItsRecordsForTheNextOpening() {
      SaveStore store = new SaveStore("test");
      store.clear();
      store.write("first");
      store.write("second");
      // A second instance on the same name reads what the first wrote, in write order.
      SaveStore reopened = new SaveStore("test");
      assertArrayEquals(new String[]{"first", "second"}, reopened.read());
      assertEquals(2, reopened.recordCount);
      reopened.clear();
      // Clearing through one instance empties what the other reads and resets its count.
      assertEquals(0, store.read().length);
      assertEquals(0, store.recordCount);
   }
}
