/*
 * Checks that each seed and each building is locked at the level just below the level-up that
 * lists it, and can be bought from that level on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The shop's unlock levels agree with what each level-up announces.
public class ShopTest {
   private GameCanvas canvas;

   @Before
   public void newGame() throws Exception {
      this.canvas = Game.start();
      Game.newFarm();
   }

   // True when fire takes the item at that level; a locked item keeps the shop open.
   private boolean buys(int level, int tab, int item) {
      // The money covers any item and the three bought flags are cleared, so between calls only
      // the level changes.
      Game.step(() -> {
         GameState.currentLevel = level;
         GameState.money = 20000;
         GameState.tomatoBought = false;
         GameState.bakeryBought = false;
         GameState.distillerBought = false;
      });
      Game.shop(tab, item);
      Game.press(Game.FIRE);
      // A bought item leaves the shop for the farm (10).
      return this.canvas.screenState == 10;
   }

   @Test
   public void eachSeedUnlocksAtTheLevelThatAnnouncesIt() {
      assertTrue(this.buys(1, 0, 0));
      assertTrue(this.buys(1, 0, 1));
      for(int level = 2; level <= 12; ++level) {
         // cropIndices[level - 1] is the seed announced on reaching that level; seeds 0 and 1 are
         // open from level 1.
         int crop = GameState.cropIndices[level - 1];
         assertFalse("crop " + crop, this.buys(level - 1, 0, crop));
         assertTrue("crop " + crop, this.buys(level, 0, crop));
      }
   }

   @Test
   public void eachBuildingUnlocksAtTheLevelThatAnnouncesIt() {
      int buildings = 0;
      for(int level = 2; level <= 12; ++level) {
         // tierIndices starts at level 2, and -1 marks a level that announces no building; three
         // levels announce one.
         int building = GameState.tierIndices[level - 2];
         if (building != -1) {
            ++buildings;
            assertFalse("building " + building, this.buys(level - 1, 1, building));
            assertTrue("building " + building, this.buys(level, 1, building));
         }
      }

      assertEquals(3, buildings);
   }
}
