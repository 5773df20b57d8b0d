/*
 * Runs the storage payout against the missions. Progress counts down a copy of each level's
 * targets, a new game restarts from the defaults, and storage past 40 slots takes harvests. Method
 * names fix the order, so the first game starts from the menu and the others start with
 * Game.newFarm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The storage and the missions: payouts, mission progress and the storage's size. The first game
// comes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageTest {
   private GameCanvas canvas;

   @Before
   public void started() throws Exception {
      this.canvas = Game.start();
   }

   /**
    * Writes the items from slot 0 and sets usedSlots to their count; slots beyond them are left as
    * they are.
    */
   private void store(int... items) {
      Game.step(() -> {
         System.arraycopy(items, 0, GameState.inventorySlots, 0, items.length);
         GameState.usedSlots = items.length;
      });
   }

   @Test
   public void missionProgressDoesNotLeakIntoANewGame() {
      Game.newFarm();
      // The full level 1 mission of five crop 0 and five crop 1 completes the level.
      this.store(0, 0, 0, 0, 0, 1, 1, 1, 1, 1);
      Game.payout();
      assertEquals(26, this.canvas.screenState);
      assertArrayEquals(new int[]{5, 5, 0, 0, 0}, GameState.missionRemainingDefaults[0]);
      // New game from the continue menu: level 1 starts from its full targets.
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      Game.itemMenuAction(6);
      // Help's left soft key goes to the menu; Play then shows the continue menu, and its second
      // item starts a new game (23).
      Game.press(Game.SOFT_LEFT, Game.FIRE, Game.DOWN, Game.FIRE);
      assertEquals(23, this.canvas.screenState);
      assertEquals(0, this.canvas.levelIndex);
      assertArrayEquals(new int[]{5, 5, 0, 0, 0}, GameState.missionRemaining[0]);
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      // A payout without a completed mission stays on the farm at level 0.
      Game.payout();
      assertEquals(10, this.canvas.screenState);
      assertEquals(0, this.canvas.levelIndex);
   }

   @Test
   public void firstGameKeepsTheMissionDefaults() {
      Game.toMainMenu();
      // Five fires on Play pass the intro, the map, the mission and screen 27, and reach the farm.
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      this.store(0);
      Game.payout();
      // One crop 0 takes the remaining count from 5 to 4 while the default stays at 5.
      assertEquals(4, GameState.missionRemaining[0][0]);
      assertEquals(5, GameState.missionRemainingDefaults[0][0]);
   }

   @Test
   public void storageUpgradedTo50HoldsMoreThan40Items() {
      Game.newFarm();
      Game.step(() -> {
         // Storage is raised to 50 slots with 40 taken, so a harvest must go past slot 39.
         GameState.maxSlots = 50;
         GameState.usedSlots = 40;
      });
      Game.plant(12, 19, 3, 5);
      Game.itemMenuAction(1);
      // Two DOWNs take the cursor from col 10 to col 12; one fire marks it and the next confirms.
      Game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
      Game.walk();
      assertEquals(41, GameState.usedSlots);
      // Crop type 3 lands in slot 40.
      assertEquals(3, GameState.inventorySlots[40]);
      assertEquals(4, this.canvas.tileMap[19][12]);
   }
}
