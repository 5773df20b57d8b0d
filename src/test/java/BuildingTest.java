/*
 * Checks buildings through the real input path. Each test starts a game and a new farm, and buys
 * and places a tomato factory through the shop where it needs one. It then opens the build screen
 * (state 15) on a footprint tile, steps buildingIndex to sell, upgrade or produce, and holds fire
 * while rewinding lastHarvestTime. Results are read back from GameState statics and canvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

// Buildings: upgrades and their caps, production, and walking around them.
public class BuildingTest {
   private GameCanvas canvas;

   @Before
   public void newGame() throws Exception {
      this.canvas = Game.start();
      Game.newFarm();
   }

   // Buys the tomato factory and places it with its corner at col 20, row 10.
   private void buildTomatoFactory() {
      // Level 4 and 15000 meet the factory's level and price, and the 5000 purchase leaves 10000,
      // the base of the money assert below.
      Game.step(() -> {
         GameState.currentLevel = 4;
         GameState.money = 15000;
      });
      Game.shop(1, 0);
      Game.press(Game.FIRE);
      Game.step(() -> {
         GameState.cursorCol = 20;
         GameState.cursorRow = 10;
      });
      Game.press(Game.FIRE);
      // Placing at col 20, row 10 puts footprint value 18 at col 21, the tile the build screen is
      // later opened on.
      assertEquals(18, this.canvas.tileMap[10][21]);
   }

   // Opens the build screen on the building at the tile and picks the action (0 sell, 1 upgrade,
   // 2 produce).
   private void buildScreen(int col, int row, int action) {
      Game.step(() -> {
         GameState.cursorCol = col;
         GameState.cursorRow = row;
      });
      Game.press(Game.FIRE);
      assertEquals(15, this.canvas.screenState);
      // The action must be 0..2, the three parts of the bar.
      while(GameState.buildingIndex != action) {
         Game.press(GameState.buildingIndex < action ? Game.RIGHT : Game.LEFT);
      }
   }

   // Fire, then the action bar fills while held; ten frames show whether it moves at all.
   private void hold() {
      Game.press(Game.FIRE);
      // Rewinding 80 ms a frame fills the bar without real waiting, and 70 frames bound the loop.
      for(int frame = 0; frame < 70 && this.canvas.screenState == 15; ++frame) {
         Game.step(() -> this.canvas.lastHarvestTime -= 80L);
         // A refused action leaves buildProgress at 0, so the hold gives up after ten frames.
         if (frame == 10 && GameState.buildProgress == 0) {
            return;
         }
      }
   }

   @Test
   public void upgradesStopAtTheirCaps() {
      this.buildTomatoFactory();
      for(int upgrade = 0; upgrade < 3; ++upgrade) {
         this.buildScreen(21, 10, 1);
         this.hold();
      }

      // Three attempts take only 2 × 2500 and lift slots from 3 to 9, so the third upgrade is
      // refused at the cap.
      assertEquals(9, GameState.tomatoSlots);
      assertEquals(10000 - 2 * 2500, GameState.money);
      Game.press(Game.SOFT_LEFT);
      for(int upgrade = 0; upgrade < 5; ++upgrade) {
         this.buildScreen(9, 15, 1);
         this.hold();
      }

      // 50 equals the length of inventorySlots.
      assertEquals(50, GameState.maxSlots);
   }

   @Test
   public void productionTurnsStoredCropsIntoGoods() {
      this.buildTomatoFactory();
      System.arraycopy(new int[]{0, 1, 0, 0, 0}, 0, GameState.inventorySlots, 0, 5);
      GameState.usedSlots = 5;
      this.buildScreen(21, 10, 2);
      this.hold();
      assertEquals(10, this.canvas.screenState);
      assertEquals(13, GameState.inventorySlots[0]);
      assertEquals(1, GameState.inventorySlots[1]);
      assertEquals(13, GameState.inventorySlots[3]);
      assertEquals(0, GameState.inventorySlots[4]);
      // Without tomatoes left, or on the storage, nothing runs.
      GameState.usedSlots = 2;
      this.buildScreen(21, 10, 2);
      this.hold();
      assertEquals(this.canvas.textTable.getText(78), this.canvas.floatingText);
      Game.press(Game.SOFT_LEFT);
      this.buildScreen(9, 15, 2);
      this.hold();
      assertEquals(this.canvas.textTable.getText(33), this.canvas.floatingText);
      assertEquals(13, GameState.inventorySlots[0]);
   }

   @Test
   public void theWalkGoesAroundTheStorage() {
      Game.step(() -> GameState.cursorRow = 10);
      Game.press(Game.FIRE);
      // 2000 frames bound the walk, and each frame rewinds animTime by 100 ms.
      for(int i = 0; i < 2000 && this.canvas.playerMoving; ++i) {
         Game.step(() -> this.canvas.animTime -= 100L);
         int tile = this.canvas.tileMap[GameState.playerRow][GameState.playerCol];
         assertFalse(tile >= 17 && tile <= 20);
      }

      assertEquals(10, GameState.playerCol);
      assertEquals(10, GameState.playerRow);
   }
}
