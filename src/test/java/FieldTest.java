/*
 * Checks the farm tools against the tile map: which tiles the plow and the harvest act on, the
 * money each action needs, level-ups from harvest xp, and a tap that harvests a group of ripe
 * crops. Each test starts a fresh farm with Game.newFarm. It drives the farm with key presses or
 * taps, and Game.walk carries out the marked actions. Results are read straight from the canvas
 * and GameState.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// The rules of the field: what each tool may act on, money checks, harvests and levels.
public class FieldTest {
   private GameCanvas canvas;

   @Before
   public void newGame() throws Exception {
      this.canvas = Game.start();
      Game.newFarm();
   }

   // Marks cols 11..13 of row 19 with the chosen tool and confirms.
   private void markRow19() {
      Game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
   }

   @Test
   public void eachToolActsOnlyOnTheTilesItMayChange() {
      // The plow skips tilled soil (col 12).
      Game.step(() -> this.canvas.tileMap[19][12] = 1);
      Game.itemMenuAction(4);
      // There is no confirming fire yet, so plannedTiles still holds the marks and can be checked
      // before the walk.
      Game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN);
      assertEquals(1, this.canvas.plannedTiles[19][11]);
      assertEquals(GameState.planBlocked, this.canvas.plannedTiles[19][12]);
      Game.press(Game.FIRE);
      Game.walk();
      // Only cols 11 and 13 are plowed, at 25 each, so 1000 drops to 950.
      assertEquals(1000 - 2 * 25, GameState.money);
      // The harvest takes crops at stages 5..7 only.
      Game.plant(11, 19, 0, 4);
      Game.plant(12, 19, 0, 7);
      Game.plant(13, 19, 0, 8);
      // The cursor goes back to col 10 so that markRow19's keys again cover cols 11..13.
      Game.step(() -> GameState.cursorCol = 10);
      Game.itemMenuAction(1);
      this.markRow19();
      Game.walk();
      assertEquals(2, this.canvas.tileMap[19][11]);
      assertEquals(4, this.canvas.tileMap[19][12]);
      assertEquals(2, this.canvas.tileMap[19][13]);
      // Only the stage 7 crop becomes a harvested tile (4), and it fills one storage slot.
      assertEquals(1, GameState.usedSlots);
   }

   @Test
   public void plowingAndPlantingStopWhenMoneyRunsShort() {
      Game.step(() -> GameState.money = 30);
      Game.itemMenuAction(4);
      this.markRow19();
      Game.walk();
      // 30 pays for col 11 and leaves 5, so col 12 stays bare and the plan on col 13 is dropped.
      assertEquals(1, this.canvas.tileMap[19][11]);
      assertEquals(0, this.canvas.tileMap[19][12]);
      assertEquals(5, GameState.money);
      assertEquals(0, this.canvas.plannedTiles[19][13]);
      // Planting needs more money than the seed's price: 25 buys no tomato.
      Game.step(() -> {
         // The planting state is set directly instead of being bought in the shop, with money
         // exactly equal to the price.
         GameState.money = 25;
         GameState.shopPrice = 25;
         GameState.actionMode = 2;
         GameState.toolIndex = 7;
         GameState.cursorCol = 10;
      });
      this.markRow19();
      Game.walk();
      assertEquals(1, this.canvas.tileMap[19][11]);
      assertEquals(0, GameState.placedCount);
      assertEquals(25, GameState.money);
   }

   @Test
   public void levelUpCarriesXpOverAndStopsAtTheCap() {
      Game.plant(11, 19, 2, 5);
      Game.step(() -> GameState.xp = 9);
      Game.itemMenuAction(1);
      // One DOWN moves the cursor from col 10 to col 11; the first fire marks it and the second
      // confirms.
      Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
      Game.walk();
      assertEquals(16, this.canvas.screenState);
      // The asserts fit a gain of 3 xp for this harvest: 9 + 3 = 12, a level is reached at 10 xp,
      // 2 carries over, and the level-up screen (16) opens.
      assertEquals(2, GameState.xp);
      assertEquals(1, GameState.playerLevel);
      Game.press(Game.FIRE);
      // At player level 12 (index 11) the xp still pays over, but the level stays.
      Game.plant(12, 19, 2, 5);
      Game.step(() -> {
         GameState.playerLevel = 11;
         GameState.currentLevel = 12;
         GameState.xp = GameState.xpPerLevel[11] - 1;
         GameState.cursorCol = 11;
      });
      // The harvest tool is still chosen after the level-up screen closes, so the same keys now
      // mark col 12.
      Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
      Game.walk();
      // xpPerLevel[11] - 1 + 3 passes the threshold by 2, yet no level-up screen opens and the
      // farm screen (10) stays.
      assertEquals(10, this.canvas.screenState);
      assertEquals(11, GameState.playerLevel);
      assertEquals(12, GameState.currentLevel);
      assertEquals(2, GameState.xp);
   }

   @Test
   public void aTapOnARipeCropHarvestsTheTouchingRipeOnes() {
      Game.plant(12, 19, 0, 5);
      Game.plant(13, 19, 1, 6);
      Game.plant(14, 19, 0, 7);
      Game.plant(15, 19, 0, 2);
      // The value is taken before the tap so that only this harvest's additions are compared.
      int pending = this.canvas.pendingHarvest;
      // The tapped cell (12,19) joins its ripe neighbours at cols 13 and 14; the stage 2 crop at
      // col 15 ends the group.
      Game.tap(Game.cellX(12, 19), Game.cellY(12, 19));
      Game.walk();
      assertEquals(4, this.canvas.tileMap[19][12]);
      assertEquals(4, this.canvas.tileMap[19][13]);
      assertEquals(4, this.canvas.tileMap[19][14]);
      assertEquals(2, this.canvas.tileMap[19][15]);
      assertEquals(3, GameState.usedSlots);
      // Each type 0 crop adds 70 and the type 1 crop adds 110, for 250 in all.
      assertEquals(pending + 70 + 110 + 70, this.canvas.pendingHarvest);
   }
}
