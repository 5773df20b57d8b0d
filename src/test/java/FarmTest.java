/*
 * Drives a new farm through key presses, taps and pointer drags, starting each test from a fresh
 * game with the player and cursor on col 10, row 19 and 1000 money. Setup changes go through
 * Game.step, and results are read from GameState statics and canvas fields. The screenState values
 * the asserts use include 10 for the farm, 11 for the item menu, 13 for marking, 14 for the shop,
 * 15 for the build screen and 16 for level-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Jobs 12 to 21: the farm, from a new game with the player and cursor on col 10, row 19.
public class FarmTest {
   private GameCanvas canvas;

   @Before
   public void newGame() throws Exception {
      this.canvas = Game.start();
      Game.newFarm();
      assertEquals(10, this.canvas.screenState);
      assertEquals(1000, GameState.money);
   }

   @Test
   public void job12CursorMovesPansAndThePlayerWalks() {
      // Down is col + 1 and left is row + 1 on the isometric grid.
      Game.press(Game.DOWN, Game.DOWN, Game.LEFT);
      // From col 10, row 19, two downs and one left give col 12, row 20.
      assertEquals(12, GameState.cursorCol);
      assertEquals(20, GameState.cursorRow);
      Game.press(Game.FIRE);
      assertTrue(this.canvas.playerMoving);
      Game.walk();
      assertEquals(12, GameState.playerCol);
      assertEquals(20, GameState.playerRow);
      // Right is row - 1; near the screen's edge the map pans.
      int worldX = GameState.worldX;
      while(GameState.worldX == worldX && GameState.cursorRow > GameState.minRow) {
         Game.press(Game.RIGHT);
      }

      // One pan shifts worldX by 32, half of the 64-pixel tile width used in the camera formula.
      assertEquals(worldX - 32, GameState.worldX);
      // A touch drag pans by the pointer's movement.
      int x = Game.cellX(14, 21);
      int y = Game.cellY(14, 21);
      int worldY = GameState.worldY;
      Game.step(() -> {
         this.canvas.pointerPressed(x, y);
         this.canvas.pointerDragged(x + 10, y - 6);
         this.canvas.pointerReleased(x + 10, y - 6);
      });
      // The cursor takes the pressed cell, col 14. The world moves by the drag, +10 and -6, on top
      // of the earlier -32, and the drag starts no walk.
      assertEquals(14, GameState.cursorCol);
      assertEquals(worldX - 32 + 10, GameState.worldX);
      assertEquals(worldY - 6, GameState.worldY);
      assertFalse(this.canvas.playerMoving);
   }

   @Test
   public void job13ItemMenuByKeysAndTouch() {
      Game.press(Game.SOFT_LEFT);
      assertEquals(11, this.canvas.screenState);
      Game.step(() -> {
         GameState.menuRow = 2;
         GameState.menuCol = 1;
      });
      Game.press(Game.RIGHT, Game.RIGHT);
      assertEquals(3, GameState.menuCol);
      Game.press(Game.UP);
      // Up from row 2 in column 3 stays put, because menuMatrix holds an action in column 3 only
      // at row 2.
      assertEquals(2, GameState.menuRow);
      // The first tap on an item selects it, the second fires it: the shop (8) at row 0.
      Game.tap(60, 120);
      // The tap lands on row 0, col 1, where menuMatrix holds action 8, the shop.
      assertEquals(0, GameState.menuRow);
      assertEquals(1, GameState.menuCol);
      assertEquals(11, this.canvas.screenState);
      Game.tap(60, 120);
      assertEquals(14, this.canvas.screenState);
      Game.press(Game.SOFT_LEFT, Game.SOFT_LEFT);
      assertEquals(10, this.canvas.screenState);
      // Leaving the shop with soft left keeps the tool at 0, so nothing was bought.
      assertEquals(0, GameState.toolIndex);
   }

   @Test
   public void job14PlowMarksARectangleAndChargesEachTile() {
      Game.itemMenuAction(4);
      // Item action 4 sets actionMode 1. Down moves the cursor to col 11, and fire starts marking
      // there.
      assertEquals(1, GameState.actionMode);
      Game.press(Game.DOWN, Game.FIRE);
      assertEquals(13, this.canvas.screenState);
      // Down widens the columns, left the rows: cols 11..12, rows 19..20.
      Game.press(Game.DOWN, Game.LEFT, Game.FIRE);
      assertTrue(this.canvas.playerMoving);
      Game.walk();
      for(int row = 19; row <= 20; ++row) {
         for(int col = 11; col <= 12; ++col) {
            assertEquals(1, this.canvas.tileMap[row][col]);
         }
      }

      assertEquals(0, this.canvas.tileMap[19][13]);
      // Four tiles are charged 25 each: 1000 - 100.
      assertEquals(1000 - 4 * 25, GameState.money);
   }

   @Test
   public void job15ShopSellsUnlockedSeedsAndBuildings() {
      // Strawberries (2) need level 2.
      Game.shop(0, 2);
      // Item 2 costs 55. Fire leaves the shop open because level 1 is below the level it needs.
      assertEquals(55, GameState.shopPrice);
      Game.press(Game.FIRE);
      assertEquals(14, this.canvas.screenState);
      // Left moves to item 1, which is unlocked. Buying it sets cropId 1 and the planting mode and
      // tool, both 2.
      Game.press(Game.LEFT, Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      assertEquals(1, GameState.cropId);
      assertEquals(2, GameState.actionMode);
      assertEquals(2, GameState.toolIndex);
      // Buildings: the tomato factory needs level 4 and 5000.
      Game.shop(1, 0);
      Game.press(Game.FIRE);
      assertEquals(14, this.canvas.screenState);
      Game.step(() -> GameState.currentLevel = 4);
      Game.press(Game.FIRE);
      assertEquals(14, this.canvas.screenState);
      // At level 4 but with only 1000, the 5000 building is refused and no money is taken.
      assertEquals(1000, GameState.money);
      Game.step(() -> GameState.money = 6000);
      Game.press(Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      // 6000 - 5000 leaves 1000, and toolIndex 5 places the building.
      assertEquals(1000, GameState.money);
      assertTrue(GameState.tomatoBought);
      assertEquals(5, GameState.toolIndex);
      // Tapping the arrows refreshes the price as the keys do: the next seed, then the buildings.
      Game.shop(0, 0);
      int x = 220 + this.canvas.screenOffsetX;
      int y = GameState.shopArrowY + this.canvas.screenOffsetY + 5;
      // The lower arrow, 80 pixels below the upper one, moves from seed 0 to seed 1, priced 45.
      // The upper arrow switches to the buildings tab.
      Game.tap(x, y + 80);
      assertEquals(1, GameState.shopCropIndex);
      assertEquals(45, GameState.shopPrice);
      Game.tap(x, y);
      assertEquals(1, this.canvas.shopTab);
      assertEquals(5000, GameState.shopPrice);
   }

   // Plants the shop's first crop (tomato, 25) on the plowed tile at col 11, row 19.
   private void plantTomato() {
      Game.step(() -> this.canvas.tileMap[19][11] = 1);
      Game.shop(0, 0);
      // Buy, move down to col 11, then fire twice to mark the tile and confirm it before the walk.
      Game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE);
      Game.walk();
   }

   @Test
   public void job16PlantOnPlowedSoilAndGrow() {
      this.plantTomato();
      assertEquals(2, this.canvas.tileMap[19][11]);
      assertEquals(1, GameState.placedCount);
      PlacedCrop crop = this.canvas.placedCrops[0];
      assertEquals(11, crop.col);
      assertEquals(0, crop.cropType);
      assertEquals(1000 - 25, GameState.money);
      assertEquals(1, crop.stage);
      // A crop of type 0 stays 5000 ms at stage 1 (5000 + 0 × 1000), so rewinding by that duration
      // moves it to stage 2.
      Game.step(() -> crop.lastStageTime -= crop.stageDurations[0]);
      assertEquals(2, crop.stage);
   }

   @Test
   public void job17HarvestRipeCropsIntoStorageAndLevelUp() {
      this.plantTomato();
      PlacedCrop crop = this.canvas.placedCrops[0];
      // Zeroing lastStageTime pushes the crop one stage per frame until stage 5, the first
      // harvestable one.
      while(crop.stage < 5) {
         Game.step(() -> crop.lastStageTime = 0L);
      }

      // 9 xp plus the crop's 1 xp reaches xpPerLevel[0] = 10.
      Game.step(() -> GameState.xp = 9);
      Game.itemMenuAction(1);
      assertEquals(4, GameState.actionMode);
      Game.press(Game.FIRE, Game.FIRE);
      Game.walk();
      assertEquals(4, this.canvas.tileMap[19][11]);
      assertEquals(1, GameState.usedSlots);
      assertEquals(0, GameState.inventorySlots[0]);
      // 70 is cropValues[0], the tomato's value, held until the storage pays out.
      assertEquals(70, this.canvas.pendingHarvest);
      // 10 xp reach level 2, which unlocks strawberries (2).
      assertEquals(16, this.canvas.screenState);
      assertEquals(0, GameState.xp);
      assertEquals(1, GameState.playerLevel);
      assertEquals(2, GameState.currentLevel);
      assertEquals(2, GameState.cropIndices[GameState.currentLevel - 1]);
      Game.press(Game.FIRE);
      assertEquals(10, this.canvas.screenState);
   }

   @Test
   public void job18StoragePaysOutAndCompletesTheMission() {
      Game.step(() -> {
         // Five crops of type 0 and four of type 1 against level 1's targets of 5 and 5.
         System.arraycopy(new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1}, 0, GameState.inventorySlots, 0, 9);
         GameState.usedSlots = 9;
         this.canvas.pendingHarvest = 900;
      });
      Game.payout();
      // The payout adds pendingHarvest: 1000 + 900 = 1900. The remaining counts become 5 - 5 = 0
      // and 5 - 4 = 1.
      assertEquals(1900, GameState.money);
      assertEquals(0, GameState.usedSlots);
      assertEquals(0, GameState.missionRemaining[0][0]);
      assertEquals(1, GameState.missionRemaining[0][1]);
      assertEquals(10, this.canvas.screenState);
      Game.step(() -> {
         // One more crop of type 1 covers the last target, so the mission completes and the next
         // level starts.
         GameState.inventorySlots[0] = 1;
         GameState.usedSlots = 1;
      });
      Game.payout();
      assertEquals(26, this.canvas.screenState);
      assertEquals(1, this.canvas.levelIndex);
      assertEquals(35, GameState.dialogBodyKey);
      // The day timer resets to the next level's limit, 600, and one game record is written.
      assertEquals(GameState.levelDayLimits[1], this.canvas.dayTimer);
      assertEquals(1, this.canvas.saveStoreGames.read().length);
      Game.press(Game.FIRE);
      assertEquals(19, this.canvas.screenState);
   }

   @Test
   public void job19PlaceABuildingAndSellIt() {
      Game.step(() -> {
         GameState.currentLevel = 4;
         GameState.money = 6000;
      });
      Game.shop(1, 0);
      Game.press(Game.FIRE);
      assertEquals(5, GameState.toolIndex);
      Game.step(() -> {
         GameState.cursorCol = 20;
         GameState.cursorRow = 10;
      });
      Game.press(Game.FIRE);
      // The corner tile holds 5 and the next column holds footprint 18. Placing returns the tool
      // to 0.
      assertEquals(5, this.canvas.tileMap[10][20]);
      assertEquals(18, this.canvas.tileMap[10][21]);
      assertEquals(0, GameState.toolIndex);
      // Down moves the cursor from col 20 to col 21, onto the footprint, and fire opens the build
      // screen with sell (0) chosen.
      Game.press(Game.DOWN, Game.FIRE);
      assertEquals(15, this.canvas.screenState);
      assertEquals(0, GameState.buildingIndex);
      Game.press(Game.FIRE);
      while(this.canvas.screenState == 15) {
         Game.step(() -> this.canvas.lastHarvestTime -= 80L);
      }

      // Selling refunds 2500, half of the 5000 price, and clears both tiles.
      assertEquals(1000 + 2500, GameState.money);
      assertEquals(0, this.canvas.tileMap[10][21]);
      assertEquals(0, this.canvas.tileMap[10][20]);
      assertFalse(GameState.tomatoBought);
   }

   @Test
   public void job20DestroyClearsMarkedTiles() {
      Game.step(() -> {
         this.canvas.tileMap[19][11] = 1;
         this.canvas.tileMap[19][12] = 1;
         this.canvas.tileMap[19][13] = 1;
      });
      Game.itemMenuAction(5);
      assertEquals(6, GameState.actionMode);
      // Down to col 11 and fire, then down to col 12 and fire, clears both tiles without a walk,
      // so col 13 keeps 1.
      Game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      assertEquals(0, this.canvas.tileMap[19][11]);
      assertEquals(0, this.canvas.tileMap[19][12]);
      assertEquals(1, this.canvas.tileMap[19][13]);
      assertFalse(this.canvas.playerMoving);
   }

   @Test
   public void job21InventoryProgressHelpAndGoals() {
      Game.step(() -> {
         GameState.inventorySlots[0] = 1;
         GameState.inventorySlots[1] = 0;
         GameState.inventorySlots[2] = 1;
         GameState.usedSlots = 3;
      });
      Game.itemMenuAction(7);
      assertEquals(17, this.canvas.screenState);
      // Slots 1, 0 and 1 group into 2 kinds, and the first entry is kind 1 with a count of 2.
      assertEquals(2, this.canvas.inventoryCount);
      assertEquals(1, this.canvas.inventoryItems[0][0]);
      assertEquals(2, this.canvas.inventoryItems[0][1]);
      Game.press(Game.FIRE);
      assertEquals(11, this.canvas.screenState);
      // Each press chain walks the menus: right and fire give 18, and the next chain gives 24.
      // Soft right, left and fire give 12, then fire gives 27 and fire again returns to 11.
      Game.press(Game.RIGHT, Game.FIRE);
      assertEquals(18, this.canvas.screenState);
      Game.press(Game.FIRE, Game.RIGHT, Game.RIGHT, Game.FIRE);
      assertEquals(24, this.canvas.screenState);
      Game.press(Game.SOFT_RIGHT, Game.LEFT, Game.FIRE);
      assertEquals(12, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(27, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(11, this.canvas.screenState);
      Game.press(Game.SOFT_LEFT);
      assertEquals(10, this.canvas.screenState);
   }
}
