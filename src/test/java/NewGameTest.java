/*
 * Plays whole games through the screen states. It covers a first new game from the menu,
 * continuing from the save written when a level is completed, the day running out, and finishing
 * all ten levels. Method names fix the order, so job10 meets the untouched first game and the
 * others begin with Game.newFarm. A level is completed by filling storage with its mission goods
 * and running the payout, which leads to the level-complete screen (26).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 10, 11, 22 and 23: new game, continue, the day timer and the end of the game. Job 10 runs
// first: it is the first game, which starts from GameState's initial values.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
   private GameCanvas canvas;

   @Before
   public void started() throws Exception {
      this.canvas = Game.start();
   }

   // Puts the level's mission goods into storage and runs the storage cycle.
   private void completeLevel() {
      Game.step(() -> {
         // Storage is filled from slot 0 with exactly the goods still due: the five missionCrops
         // entries of the level, each repeated its missionRemaining count. For example, level 1's
         // {5, 5, 0, 0, 0} gives ten items.
         GameState.usedSlots = 0;
         for(int slot = 0; slot < 5; ++slot) {
            for(int count = 0; count < GameState.missionRemaining[this.canvas.levelIndex][slot]; ++count) {
               GameState.inventorySlots[GameState.usedSlots++] = GameState.missionCrops[this.canvas.levelIndex][slot];
            }
         }
      });
      Game.payout();
   }

   // From the farm to the main menu: the in-game help's left soft key leaves the game.
   private void farmToMainMenu() {
      Game.itemMenuAction(6);
      Game.press(Game.SOFT_LEFT);
      assertEquals(2, this.canvas.screenState);
   }

   @Test
   public void job10NewGameThroughIntroMapAndMissionToTheFarm() {
      Game.toMainMenu();
      Game.press(Game.FIRE);
      // No game is saved yet, so Play leads straight to the intro (23), then the map (19), then
      // the mission dialog (12) with dayTimer at 600.
      assertEquals(23, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(19, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(12, this.canvas.screenState);
      assertEquals(34, GameState.dialogTitleKey);
      assertEquals(600, this.canvas.dayTimer);
      Game.press(Game.FIRE);
      // Two more fires pass screen 27 and reach the farm (10), where the map has been built.
      assertEquals(27, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      assertNotNull(GameState.tiles);
      // The storage building stands at col 7, row 14, and the player at col 10, row 19.
      assertEquals(5, this.canvas.tileMap[14][7]);
      assertEquals(20, this.canvas.tileMap[15][9]);
      assertEquals(10, GameState.playerCol);
      assertEquals(19, GameState.playerRow);
      assertEquals(1000, GameState.money);
   }

   @Test
   public void job11ContinueLoadsTheSavedGame() {
      Game.newFarm();
      // These are values the save should bring back, plus a tilled tile that it should not.
      Game.step(() -> {
         GameState.money = 4321;
         GameState.xp = 7;
         this.canvas.tileMap[25][25] = 1;
      });
      // Completing level 1 writes the save and shows screen 26; four fires then return to the
      // farm.
      this.completeLevel();
      assertEquals(26, this.canvas.screenState);
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      assertEquals(10, this.canvas.screenState);
      Game.step(() -> {
         // These are changed after the save, so the checks below see the loaded values rather than
         // these.
         GameState.money = 5;
         this.canvas.levelIndex = 0;
      });
      this.farmToMainMenu();
      // With a save present, Play shows the continue menu (22), and its first item loads the save
      // into the map screen.
      Game.press(Game.FIRE);
      assertEquals(22, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(19, this.canvas.screenState);
      assertEquals(4321, GameState.money);
      assertEquals(7, GameState.xp);
      assertEquals(1, this.canvas.levelIndex);
      // The storage is kept; soil is not.
      assertEquals(5, this.canvas.tileMap[14][7]);
      assertEquals(0, this.canvas.tileMap[25][25]);
   }

   // Lets the day run out on the farm.
   private void timeUp() {
      Game.step(() -> {
         this.canvas.dayTimer = 1;
         this.canvas.lastSecondTime = 0L;
      });
      // The frame painted in this step is enough for the timer to run out and show the time-up
      // screen (20).
      assertEquals(20, this.canvas.screenState);
   }

   // A tap on the time-up screen's left (x 40) or right (x 140) button.
   private void tapTimeUpButton(int x) {
      // The button x is taken relative to the screen offset and moved in by one pixel, at y 236.
      Game.tap(x + this.canvas.screenOffsetX + 1, 236 + this.canvas.screenOffsetY);
   }

   @Test
   public void job22TimeUpRetriesFromTheSaveOrGoesToTheMenu() {
      Game.newFarm();
      this.completeLevel();
      // This is the money as saved when level 1 was completed; a retry must undo the later changes
      // to 5.
      int saved = GameState.money;
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
      Game.step(() -> GameState.money = 5);
      this.timeUp();
      // Fire retries from the save and returns to the map (19), with money and levelIndex
      // restored.
      Game.press(Game.FIRE);
      assertEquals(19, this.canvas.screenState);
      assertEquals(saved, GameState.money);
      assertEquals(1, this.canvas.levelIndex);
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
      Game.step(() -> GameState.money = 5);
      this.timeUp();
      // A tap on the left button does the same as fire.
      this.tapTimeUpButton(40);
      assertEquals(19, this.canvas.screenState);
      assertEquals(saved, GameState.money);
      Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
      this.timeUp();
      // SOFT_RIGHT leaves for the main menu.
      Game.press(Game.SOFT_RIGHT);
      assertEquals(2, this.canvas.screenState);
      // newFarm clears the saved games first, and the right button still leads to the menu (2).
      Game.newFarm();
      this.timeUp();
      this.tapTimeUpButton(140);
      assertEquals(2, this.canvas.screenState);
   }

   @Test
   public void job23GameCompleteAfterLevelTen() {
      Game.newFarm();
      // Each of levels 1 to 9 ends with levelIndex one higher, and four fires return to the farm.
      for(int level = 1; level < 10; ++level) {
         this.completeLevel();
         assertEquals(level, this.canvas.levelIndex);
         Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
         assertEquals(10, this.canvas.screenState);
      }

      // The tenth completion shows screen 26 with body text 53, then the game-complete screen
      // (21), then the menu.
      this.completeLevel();
      assertEquals(26, this.canvas.screenState);
      assertEquals(10, this.canvas.levelIndex);
      assertEquals(53, GameState.dialogBodyKey);
      Game.press(Game.FIRE);
      assertEquals(21, this.canvas.screenState);
      Game.press(Game.FIRE);
      assertEquals(2, this.canvas.screenState);
   }
}
