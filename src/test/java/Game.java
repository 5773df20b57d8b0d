import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Main MIDlet in MicroEmulator's headless runtime (one per test JVM, with in-memory
 * record stores) and drives its GameCanvas through the public entry points. Every step runs on the
 * emulator's event thread, so it never overlaps the emulator's own repaints.
 */
public final class Game {
   public static final int FIRE = Canvas.KEY_NUM5;
   public static final int UP = Canvas.KEY_NUM2;
   public static final int DOWN = Canvas.KEY_NUM8;
   public static final int LEFT = Canvas.KEY_NUM4;
   public static final int RIGHT = Canvas.KEY_NUM6;
   public static final int SOFT_LEFT = -6;
   public static final int SOFT_RIGHT = -7;
   public static Main midlet;
   public static GameCanvas canvas;
   private static Image screen;

   private Game() {
   }

   // Starts the MIDlet and waits until its thread has loaded the first screen.
   public static synchronized GameCanvas start() throws Exception {
      // Only the first call starts the emulator. Later tests reuse this MIDlet, so game state
      // carries from one test to the next.
      if (canvas == null) {
         String jad = new File(Game.class.getResource("/farm.jad").toURI()).getPath();
         // The 240 by 320 screen matches the offscreen image that step paints into.
         Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main", "--propertiesjad", jad});
         midlet = (Main)MIDletBridge.getCurrentMIDlet();
         // Polled from the test thread, because the MIDlet loads on its own thread. waitFor fails
         // after ten seconds.
         waitFor(() -> midlet.canvas != null && midlet.canvas.screenState == 0 && GameState.fontLetters != null);
         canvas = midlet.canvas;
         screen = Image.createImage(240, 320);
      }

      return canvas;
   }

   // Past the logos and the cover; on a first start English is chosen and sound kept on. The
   // main menu's selection goes back to its first item.
   public static void toMainMenu() {
      while(canvas.screenState == 0 || canvas.screenState == 1) {
         // Moving the frame clock back 3 s makes the next paint end the logo or cover, with no
         // real waiting.
         step(() -> canvas.lastFrameTime -= 3000L);
      }

      // State 28 is the language screen, and fire takes the language shown.
      if (canvas.screenState == 28) {
         press(FIRE);
      }

      // State 29 is the sound question, and soft left answers yes.
      if (canvas.screenState == 29) {
         press(SOFT_LEFT);
      }

      // The selection outlives each test, so callers' key counts must start from item 0.
      while(canvas.screenState == 2 && canvas.menuSelection > 0) {
         press(UP);
      }
   }

   // A new game on the farm. The first one comes from the menu; later ones from the time-up
   // screen, which starts over when no game is saved.
   public static void newFarm() {
      // tiles stays null until a first game has loaded, so only that first call goes through the
      // menu.
      if (GameState.tiles == null) {
         toMainMenu();
         press(FIRE, FIRE, FIRE, FIRE, FIRE);
      }

      step(() -> {
         canvas.saveStoreGames.clear();
         canvas.playerMoving = false;
         canvas.screenState = 10;
         // A timer of 1 with lastSecondTime 0 ends the day on the next paint.
         canvas.dayTimer = 1;
         canvas.lastSecondTime = 0L;
      });
      // Four fires lead from the time-up screen to the farm.
      press(FIRE, FIRE, FIRE, FIRE);
   }

   // Walks the player, and the action at each marked tile, until the walk ends.
   public static void walk() {
      // Each step moves the animation clock back 100 ms. The 2000-step cap stops a walk that never
      // ends, so the asserts fail instead of the test hanging.
      for(int i = 0; i < 2000 && canvas.playerMoving; ++i) {
         step(() -> canvas.animTime -= 100L);
      }
   }

   // A screen point inside the cell and in no earlier cell's box, as pickTileAt tests them.
   public static int cellX(int col, int row) {
      // For col 12, row 19: x = worldX + mapCols * 32 - 224 + 31 and y = worldY + 496 + 17.
      return GameState.worldX + GameState.mapCols * 32 + (col - row) * 32 + 31;
   }

   public static int cellY(int col, int row) {
      return GameState.worldY + (row + col) * 16 + 17;
   }

   // A crop of the type at the stage, standing on the tile as placeWorker leaves it.
   public static void plant(int col, int row, int type, int stage) {
      step(() -> {
         PlacedCrop crop = new PlacedCrop(GameState.plantSheets[type], type);
         crop.col = col;
         crop.row = row;
         crop.stage = stage;
         canvas.placedCrops[GameState.placedCount++] = crop;
         // Tile 2 marks planted ground; a harvest turns it into 4.
         canvas.tileMap[row][col] = 2;
      });
   }

   // Opens the item menu and fires the action (1..9), moving there with the keys.
   public static void itemMenuAction(int action) {
      press(SOFT_LEFT);
      // The menu keeps its last position, so the search below starts from the known cell col 1,
      // row 2.
      while(GameState.menuCol != 1) {
         press(LEFT);
      }

      while(GameState.menuRow != 2) {
         press(DOWN);
      }

      // Which key reaches an action from that cell follows the menuMatrix layout.
      int key = action == 1 || action == 2 || action == 4 || action == 8 ? UP : RIGHT;
      while(GameState.menuMatrix[GameState.menuRow][GameState.menuCol] != action) {
         press(key);
      }

      press(FIRE);
   }

   // Opens the shop by keys on a tab (0 seeds, 1 buildings) and one of its items.
   public static void shop(int tab, int item) {
      itemMenuAction(8);
      while(canvas.shopTab != tab) {
         press(RIGHT);
      }

      // Down moves from the tabs to the item row.
      press(DOWN);
      while((tab == 0 ? GameState.shopCropIndex : GameState.shopBuildingIndex) != item) {
         press(RIGHT);
      }
   }

   // The storage cycle: the 60 s countdown ends, then 15 ticks of 300 ms pay out.
   public static void payout() {
      step(() -> {
         canvas.secondsLeft = 0;
         // Each 300 ms taken off the growth clock lets the next paint run one tick.
         canvas.lastGrowthTime -= 300L;
      });
      // harvestTick is back to 0 once the payout ticks are done.
      while(canvas.harvestTick != 0) {
         step(() -> canvas.lastGrowthTime -= 300L);
      }
   }

   public static void waitFor(BooleanSupplier check) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000L;

      while(!check.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         Thread.sleep(5L);
      }
   }

   // Runs the change on the event thread, then paints one frame. An error in either is thrown here.
   public static void step(Runnable change) {
      run(() -> {
         change.run();
         // Painting drives the canvas's timers, so each step advances the game by one frame.
         canvas.paint(screen.getGraphics());
      });
   }

   // Runs the action on the event thread and waits for it.
   public static void run(Runnable action) {
      Throwable[] failure = new Throwable[1];
      boolean[] done = new boolean[1];
      // callSerially queues the action behind pending events, so it never runs at the same time as
      // the emulator's repaints.
      Display.getDisplay(midlet).callSerially(() -> {
         try {
            action.run();
         } catch (Throwable e) {
            // Kept and rethrown on the test thread, so an error on the event thread fails the
            // test.
            failure[0] = e;
         }

         synchronized(done) {
            done[0] = true;
            done.notifyAll();
         }
      });
      synchronized(done) {
         // The loop guards against spurious wakeups.
         while(!done[0]) {
            try {
               done.wait();
            } catch (InterruptedException e) {
               throw new AssertionError(e);
            }
         }
      }

      if (failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
   }

   public static void paint() {
      step(() -> {
      });
   }

   public static void press(int... keys) {
      for(int key : keys) {
         // One frame is painted after every key.
         step(() -> canvas.keyPressed(key));
      }
   }

   public static void tap(int x, int y) {
      step(() -> {
         canvas.pointerPressed(x, y);
         canvas.pointerReleased(x, y);
      });
   }
}
