/*
 * Runs a full-screen isometric farming game as one MIDP Canvas, and the integer screenState
 * selects the current screen. The constructor starts a thread that loads fonts, text and images,
 * then calls repaint every 100 ms. paint calls one draw method per state, and those draw methods
 * also advance the clocks, crop growth, walking animation and several state changes, each timed
 * against System.currentTimeMillis. keyPressed calls one handler per state, and the pointer
 * methods turn taps into the same key codes, so touch and keys share one path. The map lives here
 * in tileMap and plannedTiles, with crops in placedCrops; money, XP, cursor, camera and images are
 * static fields of GameState, and progress is saved as one digit string in a SaveStore.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * screenState codes as the code uses them: 0 logos, 1 cover, 29 start prompt, 28 language, 2 main
 * menu, 4 options, 22 continue or new, 25 help menu, 6 help text, 5 credits, 23 new-game intro, 19
 * level map, 12 mission intro, 27 mission targets, 10 farm, 13 area selection, 11 item menu, 14
 * shop, 15 building actions, 16 level up, 17 inventory, 18 mission progress, 24 in-game help, 26
 * level complete, 21 after the tenth level, 20 day timer ran out. Codes 3, 7, 8 and 9 and the
 * initial -1 draw nothing and ignore keys.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Camera values captured from GameState when the canvas is built. run copies them again after
    * loading, and startNewGame restores GameState's home and saved camera from them, so each new
    * game opens on the same view.
    */
   public int savedCamX = GameState.homeCamX;
   public int savedCamY = GameState.homeCamY;
   public int savedCamX2 = GameState.homeCamX2;
   public int savedCamY2 = GameState.homeCamY2;
   public Thread gameThread;
   /**
    * Set by handleBuildKey only when the chosen building action is allowed. While chargingAction
    * is on, drawBuildScreen fills the progress bar only if this is true, so a refused action never
    * completes.
    */
   public boolean actionHeld = false;
   /**
    * Set by applyHarvestReward on a level-up when the tierIndices entry for the old level is not
    * -1. handleLevelUpKey consumes it, so the first fire shows the building unlocked at that level
    * before the farm resumes.
    */
   public boolean pendingUnlock = false;
   /**
    * Upgrade cost of the building under the cursor, recomputed every frame by drawBuildScreen:
    * 1250 for storage, and the sale price for the other three. handleBuildKey compares money
    * against the value from the last frame drawn.
    */
   public int purchasePrice = 0;
   /**
    * Chooses what drawMissionScreen shows: the newly available crop when false, the newly
    * available building when true.
    */
   public boolean buildingMode = false;
   /**
    * Set when a press lands on a map tile in pickTileAt and cleared by any drag, so
    * pointerReleased acts only on a tap that did not move.
    */
   public boolean touchPending = false;
   /**
    * Pointer position at the previous press or drag event; pointerDragged pans by the distance
    * from it.
    */
   public int touchX = 0;
   public int touchY = 0;
   /**
    * Text keys of the menu on show. It is assigned GameState's arrays by reference, so writes such
    * as menuItems[1] = 57 change those shared arrays too.
    */
   public int[] menuItems = new int[5];
   public int menuSelection = 0;
   public int logoIndex = 0;
   /**
    * Margins that centre a 240 by 320 layout. On a 360 by 640 screen run sets them to 60 and 160;
    * on a 240 by 320 screen both are 0.
    */
   public int screenOffsetX = 0;
   public int screenOffsetY = 0;
   /**
    * Text shown under the building panel and above a working cell; drawBuildScreen and
    * drawFloatingPrice both write it.
    */
   public String floatingText = "";
   /**
    * One timestamp shared by several screens: the logos switch after 3000 ms, the cover after 2000
    * ms, the language flag steps every 20 ms, and a tapped menu item fires after 300 ms.
    */
   public long lastFrameTime = 0L;
   /**
    * Time and state of the blink of the current level's marker on the level map, toggled every 150
    * ms.
    */
   public long lastBlinkTime = 0L;
   public boolean blinkOn = false;
   /**
    * Money earned by crops collected since the last payout; drawHud adds it to money and zeroes it
    * when the storage countdown ends.
    */
   public int pendingHarvest = 0;
   /**
    * True from the fire press on the building screen until the bar passes 120 or left or right is
    * pressed.
    */
   public boolean chargingAction = false;
   /**
    * Set by markSelectionTile when at least one tile in the selection can be acted on; targetCol
    * and targetRow then hold the first such tile in row-major order.
    */
   public boolean hasPlanTarget = false;
   /**
    * Direction gates shared by the two path planners. planPathAlternate sets one when a step would
    * leave the playable bounds, and planPathGreedy then skips the matching direction: blockedRight
    * gates code 1, blockedUp code 2, blockedLeft code 3 and blockedDown code 4.
    */
   public boolean blockedUp = false;
   public boolean blockedLeft = false;
   public boolean blockedRight = false;
   public boolean blockedDown = false;
   /**
    * True after a press on a ripe crop; tapGameplay then marks the connected ripe crops and starts
    * the harvest walk.
    */
   public boolean tileDragReady = false;
   /**
    * Index of the current mission level, 0 to 9. It indexes missionCrops, missionTargets,
    * missionRemaining and levelDayLimits. advanceLevel raises it to 10 after the last level, which
    * sends handleMissionKey to state 21.
    */
   public int levelIndex = 0;
   /**
    * Next entry of pathDirections to walk; animatePlayer advances it after each completed cell.
    */
   public int pathStepIndex = 0;
   /**
    * Number of lines produced by the latest wrapText call; dialogs and the scroll handlers read
    * it.
    */
   public int lineCount = 0;
   /**
    * Time of the last walk or work frame; animatePlayerWalk advances one frame per 100 ms.
    */
   public long animTime = 0L;
   /**
    * Walk directions, one per cell: 1 is column plus one, 2 column minus one, 3 row minus one, 4
    * row plus one. The planners fill it from index 0, and stepTowardTarget appends to it during a
    * multi-tile job.
    */
   public int[] pathDirections = new int[180];
   /**
    * Pixels the world shifts per animation sub-step. Four sub-steps of 8 by 4 make 32 by 16,
    * exactly the offset between neighbouring cells in drawTileGrid, so the player lands on the
    * next cell when animatePlayer commits the move.
    */
   private int walkStepX = 8;
   private int walkStepY = 4;
   /**
    * 0 is the crop tab, 1 the building tab; the key and tap handlers wrap it within 0 and 1.
    */
   public byte shopTab = 0;
   /**
    * Crops on the map. A harvested or destroyed crop stays in the array with col and row set to
    * 1000 and its index pushed on freeSlots. placeWorker reuses those indices before growing
    * GameState.placedCount.
    */
   public PlacedCrop[] placedCrops = new PlacedCrop[100];
   /**
    * Stack of reusable placedCrops indices; freeSlotCount is its size.
    */
   public int[] freeSlots = new int[100];
   public int freeSlotCount = 0;
   /**
    * Ends the run loop, which then exits the MIDlet.
    */
   public boolean exitRequested = false;
   /**
    * Number of valid entries in pathDirections.
    */
   public int pathLength = 0;
   /**
    * Hides the tool cursor in drawTileSprite; the handlers that return to the farm clear it.
    */
   public boolean hideCursor = false;
   /**
    * Which arrow row the keys drive in the shop: true for the tab arrows, false for the item
    * arrows 80 pixels lower.
    */
   public boolean shopSelectingCategory = true;
   /**
    * -1 until run has loaded everything, so paint and keyPressed do nothing before then.
    */
   public byte screenState = -1;
   public SoundPlayer soundPlayer = null;
   /**
    * First actionable tile of the latest selection, or the last tile of a harvest flood; the walk
    * starts towards it.
    */
   public int targetCol = -1;
   public int targetRow = -1;
   /**
    * True while the player walks or works through a job. Keys in states 10 and 13 and taps on the
    * map are ignored until savePlayerPosition or a failed action clears it.
    */
   public boolean playerMoving = false;
   public Main midlet;
   /**
    * Main string table. loadGlyphTable also loads its resources into this object, and run calls
    * loadStringTable after the glyph loads.
    */
   public TextTable textTable;
   /**
    * Two layers of map cell codes read from /Nivel.txt, one entry per cell; drawTileGrid and
    * drawCellIcon read them by cell index.
    */
   public TextTable levelTextTable;
   public SaveStore saveStoreGames = null;
   public SaveStore saveStoreIdioms = null;
   /**
    * Appended to both record store names.
    */
   public String recordStorePrefix = "HappyFarmer";
   /**
    * Seconds left in the current level, shown as minutes and seconds in the HUD; 600 is ten
    * minutes. When drawTimer brings it to 0 the game switches to state 20.
    */
   public int dayTimer = 600;
   /**
    * Countdown from 59 to the next storage payout, handled by drawHud.
    */
   public int secondsLeft = 59;
   /**
    * Player sprite. The walking sheet has 10 frames, 0 to 4 for one facing and 5 to 9 for the
    * other; the action sheets have 8.
    */
   private Sprite playerSprite;
   /**
    * Per-cell job marks: 0 is none, otherwise the action mode to perform, or GameState.planBlocked
    * for a cell inside the job that cannot be acted on.
    */
   public int[][] plannedTiles = new int[GameState.mapRows][GameState.mapCols];
   /**
    * Per-cell content codes: 0 empty, 1 tilled, 2 planted, 4 drawn as unplowed soil after a
    * harvest, 5 the corner cell that draws a building, 9 an obstacle for planPathGreedy, 17 to 20
    * building footprint cells.
    */
   public int[][] tileMap = new int[GameState.mapRows][GameState.mapCols];
   /**
    * Counts completed four-frame action cycles on a work cell; the action takes effect when it
    * reaches 2.
    */
   private int animSubstep = 0;
   /**
    * Timestamp of drawTimer's once-per-second clock step.
    */
   public long lastSecondTime = 0L;
   /**
    * Time of the last 80 ms charge step in drawBuildScreen.
    */
   public long lastHarvestTime = 0L;
   /**
    * Time of the last 300 ms storage animation tick in drawHud.
    */
   public long lastGrowthTime = 0L;
   /**
    * 300 ms ticks of the storage animation once secondsLeft reaches 0; the payout happens at 15.
    */
   public int harvestTick = 0;
   /**
    * True when the current dialog was opened from the item menu or the options menu. Dialogs then
    * draw the farm behind them, and handleExitKey and handleMenuKey pick their return state from
    * it.
    */
   public boolean useWorldBackdrop = false;
   /**
    * Set by tapMainMenu; drawMainMenu shows the pressed button and fires the item 300 ms later.
    */
   public boolean menuItemPressed = false;
   /**
    * Horizontal middle of the screen, set in run.
    */
   public int centerX = 0;
   /**
    * x of the unselected menu buttons; run sets it to the same middle as centerX.
    */
   public int unselectedButtonX = 0;
   /**
    * Characters per line when drawDialog wraps its body.
    */
   public int wrapWidth = 20;
   /**
    * Inventory summary rows of item code and count, built by handleItemMenuKey for the inventory
    * screen.
    */
   public int[][] inventoryItems = new int[8][2];
   /**
    * Number of valid rows in inventoryItems.
    */
   public int inventoryCount = 0;
   /**
    * Resource path of the string table; the language choice is stored as this path in the idioms
    * record store.
    */
   public String stringTableResource = "/unicode_en.txt";

   /**
    * Creates the sound player, the text table and two record stores, then starts the thread. All
    * resource loading happens in run, and screenState stays -1 until it finishes.
    */
   public GameCanvas(Main midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.soundPlayer = new SoundPlayer();
      this.soundPlayer.init((byte)4);
      this.textTable = new TextTable();
      this.saveStoreGames = new SaveStore("Bd_Games" + this.recordStorePrefix);
      this.saveStoreIdioms = new SaveStore("Bd_Idioms" + this.recordStorePrefix);
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Loads stringTableResource into textTable. An IOException is ignored, leaving the table as the
    * load left it.
    */
   private void loadStringTable() {
      try {
         InputStream stream = this.getClass().getResourceAsStream(this.stringTableResource);
         this.textTable.load(null, stream, 6653, 110);
         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * With isVietnamese set, the active width tables point at letterWidths, letterWidthsB and
    * letterWidthsSmall, and defaultMenuItems becomes the main menu; otherwise the defaults stay.
    */
   private static void applyVariantSettings() {
      if (GameState.isVietnamese) {
         GameState.activeWidths = GameState.letterWidths;
         GameState.activeWidthsB = GameState.letterWidthsB;
         GameState.activeWidthsSmall = GameState.letterWidthsSmall;
         GameState.mainMenuItems = GameState.defaultMenuItems;
      }
   }

   /**
    * Loads glyphs, text and the first images and places the storage building. It then repaints
    * every 100 ms until exitRequested, after which it exits the MIDlet and stops music channel 0.
    */
   public final void run() {
      // With isVietnamese there are two glyph tables: alphabetGlyphTable, used for the HUD digits
      // and the timer, and glyphTable for text.
      if (!GameState.isVietnamese) {
         GameState.glyphTable = this.loadGlyphTable("/Alfabeto_unicode.txt");
      } else {
         GameState.alphabetGlyphTable = this.loadGlyphTable("/Alfabeto_unicode.txt");
         GameState.glyphTable = this.loadGlyphTable("/textosviet.txt");
      }

      this.loadStringTable();
      applyVariantSettings();
      // Places building type 20 with its corner at column 7, row 14, before any game starts;
      // startNewGame places it again after clearing the grid.
      this.placePlotArea(20, 7, 14);
      this.lastFrameTime = System.currentTimeMillis();
      // With extendedLanguages the language choice starts at index 5, the first of the extended
      // set.
      if (GameState.extendedLanguages) {
         GameState.languageIndex = 5;
      }

      this.savedCamX = GameState.homeCamX;
      this.savedCamY = GameState.homeCamY;
      this.savedCamX2 = GameState.homeCamX2;
      this.savedCamY2 = GameState.homeCamY2;
      this.screenOffsetX = (this.getWidth() - 240) / 2;
      this.screenOffsetY = (this.getHeight() - 320) / 2;
      this.centerX = this.getWidth() / 2;
      this.unselectedButtonX = this.getWidth() / 2;
      // Only from here does paint draw anything; loadScreenImages then loads the logos for state
      // 0.
      this.screenState = 0;
      this.loadScreenImages();

      // Game logic runs inside paint, so this loop only schedules frames; the timed steps in the
      // draw methods compare System.currentTimeMillis with their own timestamps rather than
      // counting frames.
      while(!this.exitRequested) {
         this.repaint();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // The MIDlet exits first, then the references are dropped and music channel 0 is stopped.
      this.midlet.exitMIDlet();
      this.midlet = null;
      this.gameThread = null;
      this.soundPlayer.stop((byte)0);
      this.soundPlayer = null;
   }

   /**
    * Drops the cover and the two logos before each screen load; every other image stays cached in
    * GameState.
    */
   private static void releaseImages() {
      GameState.coverImage = null;
      GameState.logoImages[0] = null;
      GameState.logoImages[1] = null;
      System.gc();
   }

   /**
    * Loads the images the current screenState needs, so callers set screenState first and call
    * this afterwards. States without a case load nothing and keep what is cached.
    */
   private void loadScreenImages() {
      releaseImages();

      try {
         switch(this.screenState) {
         case 0:
            // Fonts are loaded at the logo stage and kept for the whole session. With isVietnamese
            // the colour variants come from their own files, and dark_10 is shared.
            GameState.logoImages[0] = Image.createImage("/logo1.png");
            GameState.logoImages[1] = Image.createImage("/logo2.png");
            if (GameState.isVietnamese) {
               GameState.fontDarkYellow = Image.createImage("/amarillo_obscuro_20_vt.png");
               GameState.fontYellow = Image.createImage("/amarillo_20_vt.png");
               GameState.fontDark10 = Image.createImage("/dark_10.png");
               GameState.fontWhite10 = Image.createImage("/white_vt_10.png");
               GameState.fontDarkMed = Image.createImage("/obscuro_15_vt.png");
               GameState.fontWhiteMed = Image.createImage("/amarillo_15_vt.png");
               GameState.fontDark = Image.createImage("/obscuro_20_vt.png");
            } else {
               GameState.fontDarkYellow = Image.createImage("/hard_yellow.png");
               GameState.fontYellow = Image.createImage("/yellow.png");
               GameState.fontDark10 = Image.createImage("/dark_10.png");
               GameState.fontWhite10 = Image.createImage("/white_10.png");
               GameState.fontDarkMed = Image.createImage("/dark_med.png");
               GameState.fontWhiteMed = Image.createImage("/white_med.png");
               GameState.fontDark = Image.createImage("/dark.png");
            }

            GameState.fontLetters = Image.createImage("/letras_blancas.png");
            break;
         case 1:
            // The cover and the menu backgrounds are stretched to the screen size with scaleImage.
            GameState.coverImage = Image.createImage("/cover.png");
            GameState.coverImage = scaleImage(GameState.coverImage, this.getWidth(), this.getHeight());
            GameState.clockImage = Image.createImage("/clock.png");
            GameState.xIcon = Image.createImage("/x.png");
            break;
         case 2:
            GameState.starImage = Image.createImage("/starmission.png");
            GameState.menuBackground = Image.createImage("/menu_hg.png");
            GameState.menuBackground = scaleImage(GameState.menuBackground, this.getWidth(), this.getHeight());
            GameState.menuButtonActive = Image.createImage("/menu_button_activo.png");
            GameState.menuButton = Image.createImage("/menu_button.png");
            break;
         case 5:
            GameState.missionBoard = Image.createImage("/mission/missionboard.png");
            GameState.greenButton = Image.createImage("/mission/greenbutton.png");
            GameState.arrowUp = Image.createImage("/flecha_up.png");
            GameState.arrowDown = Image.createImage("/flecha_down.png");
            break;
         case 6:
            GameState.missionBoard = Image.createImage("/mission/missionboard.png");
            GameState.greenButton = Image.createImage("/mission/greenbutton.png");
            GameState.arrowUp = Image.createImage("/flecha_up.png");
            GameState.arrowDown = Image.createImage("/flecha_down.png");
            break;
         case 10:
            // The farm set is loaded once: GameState.tiles stays non-null after the first load, so
            // entering state 10 again skips this block.
            if (GameState.tiles == null) {
               this.levelTextTable = new TextTable();

               try {
                  InputStream stream = this.getClass().getResourceAsStream("/Nivel.txt");
                  this.levelTextTable.load(stream, null, 3, 7270);
                  stream.close();
               } catch (IOException e) {
               }

               GameState.propertyBuild = Image.createImage("/accionbuild/propertyBuild.png");
               GameState.levelBarEmpty = Image.createImage("/accionbuild/levelbarempty.png");
               GameState.levelBarFull = Image.createImage("/accionbuild/levelbarfull.png");
               GameState.tiles = new TileSheet("/tiles.png");
               GameState.mainHouse = new TileSheet("/buildings/mainhouse.png");
               GameState.storageImage = Image.createImage("/buildings/storage.png");

               for(byte icon = 0; icon < 3; ++icon) {
                  GameState.buildingIcons[icon] = Image.createImage("/buildings/iconos/iconobuildings" + icon + ".png");
               }

               GameState.infoMenu = Image.createImage("/detalles/InfoMenu.png");
               GameState.missionBoard = Image.createImage("/mission/missionboard.png");
               GameState.greenButton = Image.createImage("/mission/greenbutton.png");
               GameState.greenTransparent = Image.createImage("/greentransparent.png");
               GameState.redFrame = Image.createImage("/redframe.png");
               GameState.cursorImage = Image.createImage("/detalles/cursor.png");
               GameState.timeGarage = Image.createImage("/detalles/timegarage.png");
               GameState.storageBox = Image.createImage("/detalles/storagebox.png");
               GameState.storageAnim = Image.createImage("/detalles/animationstorage.png");
               GameState.itemMenuGame = Image.createImage("/detalles/itemmenugame.png");
               GameState.protagArando = Image.createImage("/protag_Arando.png");
               GameState.sembrando = Image.createImage("/Sembrando.png");
               GameState.recogiendo = Image.createImage("/Recogiendo.png");
               GameState.protagonista = Image.createImage("/protagonista.png");
               GameState.arrowExitCoord = Image.createImage("/arrow_Exit_coord.png");
               // The walking sheet is split into 10 equal frames across its width.
               this.playerSprite = new Sprite(GameState.protagonista, GameState.protagonista.getWidth() / 10, GameState.protagonista.getHeight());
               GameState.tilledSoil = Image.createImage("/tierra_arada.png");
               GameState.unplowedSoil = Image.createImage("/Tierra_SinArar.png");
               GameState.arrowRight = Image.createImage("/flecha_rigth.png");
               GameState.arrowLeft = Image.createImage("/flecha_left.png");
               GameState.arrowUp = Image.createImage("/flecha_up.png");
               GameState.arrowDown = Image.createImage("/flecha_down.png");
               GameState.marketBackground = Image.createImage("/market/backgroundtienda.png");
               GameState.marketSelected = Image.createImage("/market/marketselected.png");
               GameState.lockIcon = Image.createImage("/goods/candado.png");

               // One sheet per crop, 13 in all, indexed by cropId.
               for(byte plant = 0; plant < 13; ++plant) {
                  GameState.plantSheets[plant] = new TileSheet("/plants/plants" + plant + ".png");
               }

               // Cursor icons indexed by GameState.toolIndex: 0 plain, 1 plow, 4 harvest, 5
               // hammer, 6 destroy, and the crop icons chosen in handleShopKey.
               GameState.cursorImages[0] = Image.createImage("/cursors/cursor.png");
               GameState.cursorImages[1] = Image.createImage("/cursors/plowing.png");
               GameState.cursorImages[2] = Image.createImage("/cursors/potato.png");
               GameState.cursorImages[3] = Image.createImage("/cursors/pumpkin.png");
               GameState.cursorImages[4] = Image.createImage("/cursors/gather.png");
               GameState.cursorImages[5] = Image.createImage("/cursors/hammer.png");
               GameState.cursorImages[6] = Image.createImage("/cursors/destroy.png");
               GameState.cursorImages[7] = Image.createImage("/cursors/tomato.png");
               GameState.cursorImages[8] = Image.createImage("/cursors/pepper.png");
               GameState.cursorImages[9] = Image.createImage("/cursors/corn.png");
               GameState.cursorImages[10] = Image.createImage("/cursors/sunflower.png");
               GameState.cursorImages[11] = Image.createImage("/cursors/wheat.png");
               GameState.cursorImages[12] = Image.createImage("/cursors/sugar.png");
               GameState.cursorImages[13] = Image.createImage("/cursors/pepper.png");
               GameState.cursorImages[14] = Image.createImage("/cursors/carrot.png");
               GameState.cursorImages[15] = Image.createImage("/cursors/cotton.png");
               GameState.cursorImages[16] = Image.createImage("/cursors/watermelon.png");
               GameState.cursorImages[17] = Image.createImage("/cursors/strawberry.png");
               GameState.cursorImages[18] = Image.createImage("/cursors/onion.png");
               GameState.buildingImages[1] = Image.createImage("/buildings/bakerybuild.png");
               GameState.buildingImages[2] = Image.createImage("/buildings/destiladorbuild.png");
               GameState.buildingImages[0] = Image.createImage("/buildings/tomatobuild.png");
               GameState.panelRight = Image.createImage("/detalles/panelder.png");
               GameState.panelLeft = Image.createImage("/detalles/panelizq.png");
               GameState.arrowExitCoord = Image.createImage("/arrow_Exit_coord.png");
            }
            break;
         case 12:
         case 19:
         case 23:
            // Board, arrows, map markers, soft keys and seed icons shared by the mission intro,
            // the level map and the new-game intro.
            GameState.accionBuild = Image.createImage("/accionBuild.png");
            GameState.missionBoard = Image.createImage("/mission/missionboard.png");
            GameState.greenButton = Image.createImage("/mission/greenbutton.png");
            GameState.arrowUp = Image.createImage("/flecha_up.png");
            GameState.arrowDown = Image.createImage("/flecha_down.png");
            GameState.mapImage = Image.createImage("/map.png");
            GameState.blueMarker = Image.createImage("/azul.png");
            GameState.grayMarker = Image.createImage("/gris.png");
            GameState.keyRight = Image.createImage("/sofkeyDer.png");
            GameState.keyLeft = Image.createImage("/sofkeyIzq.png");

            // Seed icons 1 to 16 go to seedImages 0 to 15, so index n is the icon for crop n in
            // the shop and in the missions.
            for(byte seed = 1; seed < 17; ++seed) {
               GameState.seedImages[seed - 1] = Image.createImage("/goods/seeds" + seed + ".png");
            }
            break;
         case 28:
            // After loading the flags, the first flag is centred for the language screen.
            for(int flag = 0; flag < GameState.flagImages.length; ++flag) {
               GameState.flagImages[flag] = Image.createImage("/flags/bandera" + flag + ".png");
            }

            if (GameState.flagImages[0] != null) {
               GameState.languageScrollX = this.getWidth() / 2 - GameState.flagImages[0].getWidth() / 2;
            }

            GameState.arrowRight = Image.createImage("/flecha_rigth.png");
            GameState.arrowLeft = Image.createImage("/flecha_left.png");
            GameState.menuBackground = Image.createImage("/menu_hg.png");
            GameState.menuBackground = scaleImage(GameState.menuBackground, this.getWidth(), this.getHeight());
            break;
         case 29:
            GameState.missionBoard = Image.createImage("/mission/missionboard.png");
            GameState.menuBackground = Image.createImage("/menu_hg.png");
            GameState.menuBackground = scaleImage(GameState.menuBackground, this.getWidth(), this.getHeight());
            GameState.keyRight = Image.createImage("/sofkeyDer.png");
            GameState.keyLeft = Image.createImage("/sofkeyIzq.png");
            break;
         default:
            break;
         }
      } catch (IOException e) {
         // A failed image ends the rest of this case, and the screen draws with whatever is
         // cached.
         e.printStackTrace();
      }

   }

   // The selected shop item stays locked until the player reaches the required level.
   private boolean isShopItemLocked() {
      // Crops 0 and 1 are always open, and crop n from 2 to 12 opens once currentLevel exceeds n -
      // 1; crop 5, for example, needs currentLevel 5. Buildings 0, 1 and 2 need currentLevel above
      // 3, 5 and 7. An unknown tab stays locked.
      boolean locked = true;
      switch(this.shopTab) {
      case 0:
         switch(GameState.shopCropIndex) {
         case 0:
            locked = false;
            break;
         case 1:
            locked = false;
            break;
         case 2:
            if (GameState.currentLevel > 1) {
               locked = false;
            }
            break;
         case 3:
            if (GameState.currentLevel > 2) {
               locked = false;
            }
            break;
         case 4:
            if (GameState.currentLevel > 3) {
               locked = false;
            }
            break;
         case 5:
            if (GameState.currentLevel > 4) {
               locked = false;
            }
            break;
         case 6:
            if (GameState.currentLevel > 5) {
               locked = false;
            }
            break;
         case 7:
            if (GameState.currentLevel > 6) {
               locked = false;
            }
            break;
         case 8:
            if (GameState.currentLevel > 7) {
               locked = false;
            }
            break;
         case 9:
            if (GameState.currentLevel > 8) {
               locked = false;
            }
            break;
         case 10:
            if (GameState.currentLevel > 9) {
               locked = false;
            }
            break;
         case 11:
            if (GameState.currentLevel > 10) {
               locked = false;
            }
            break;
         case 12:
            if (GameState.currentLevel > 11) {
               locked = false;
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         switch(GameState.shopBuildingIndex) {
         case 0:
            if (GameState.currentLevel > 3) {
               locked = false;
            }
            break;
         case 1:
            if (GameState.currentLevel > 5) {
               locked = false;
            }
            break;
         case 2:
            if (GameState.currentLevel > 7) {
               locked = false;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      return locked;
   }

   /**
    * Calls the draw method for screenState; dialog states pass their text keys for body, button
    * label and optional title. Several draw methods also change state themselves, so the new
    * screen shows from the next frame.
    */
   public final void paint(Graphics g) {
      switch(this.screenState) {
      case 0:
         this.drawLogoScreen(g);
         return;
      case 1:
         this.drawIntroScreen(g);
         return;
      case 2:
      case 4:
      case 22:
      case 25:
         this.drawMainMenu(g);
         return;
      case 5:
         this.drawCredits(g);
         return;
      case 6:
         this.drawDialog(g, this.textTable.getText(GameState.dialogTextKey), this.textTable.getText(29), null, false);
         return;
      case 10:
         this.drawGameWorld(g);
         return;
      case 11:
         this.drawItemMenu(g);
         return;
      case 12:
         // Mission intro: the title key is chosen by handleStatsKey, and the heading carries the
         // 1-based level number.
         this.drawDialog(g, this.textTable.getText(GameState.dialogTitleKey), this.textTable.getText(99), this.textTable.getText(76) + " " + (this.levelIndex + 1), false);
         return;
      case 13:
         this.drawWorldOnly(g);
         return;
      case 14:
         this.drawShop(g);
         return;
      case 15:
         this.drawBuildScreen(g);
         return;
      case 16:
         this.drawMissionScreen(g);
         return;
      case 17:
         this.drawInventoryList(g);
         return;
      case 18:
         this.drawMissionProgress(g);
         return;
      case 19:
         this.drawLevelSummary(g);
         return;
      case 20:
         this.drawInfoScreen(g);
         return;
      case 21:
         this.drawDialog(g, this.textTable.getText(54), this.textTable.getText(99), this.textTable.getText(98), false);
         return;
      case 23:
         this.drawDialog(g, this.textTable.getText(18), this.textTable.getText(29), this.textTable.getText(17), true);
         return;
      case 24:
         this.drawHelpScreen(g);
         return;
      case 26:
         // Level-complete dialog. advanceLevel has already raised levelIndex, so the number shown
         // is the finished level's 1-based number: after the first level it shows 1.
         this.drawDialog(g, this.textTable.getText(GameState.dialogBodyKey), this.textTable.getText(99), this.textTable.getText(75) + " " + this.levelIndex, false);
         return;
      case 27:
         this.drawLevelSelect(g);
         return;
      case 28:
         this.drawLanguageScreen(g);
         return;
      case 29:
         this.drawSplashScreen(g);
         break;
      default:
         break;
      }

   }

   /**
    * Start prompt with two soft key images; tapSplashScreen tests the same rectangles at x 40 and
    * 140, y 235.
    */
   private void drawSplashScreen(Graphics g) {
      g.drawImage(GameState.menuBackground, 0, 0, 20);
      g.drawImage(GameState.missionBoard, 0, 0, 20);
      BitmapFont.drawText(g, this.centerX, 120, Graphics.HCENTER, GameState.fontDark, this.textTable.getText(77), GameState.activeWidths, GameState.glyphTable, 20);
      g.drawImage(GameState.keyRight, 140, 235, 20);
      g.drawImage(GameState.keyLeft, 40, 235, 20);
      BitmapFont.drawText(g, 65, 240, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(21), GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, 168, 240, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(22), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * The clip keeps the sliding flag out of the arrow columns at both sides while it moves in; the
    * full clip is restored before the arrows are drawn.
    */
   private void drawLanguageScreen(Graphics g) {
      g.drawImage(GameState.menuBackground, 0, 0, 20);
      BitmapFont.drawText(g, this.getWidth() / 2, 120, Graphics.HCENTER, GameState.fontYellow, "LANGUAGE", GameState.activeWidths, GameState.glyphTable, 20);
      g.setClip(4 + GameState.arrowLeft.getWidth(), 0, this.getWidth() - GameState.arrowRight.getWidth() - 4 - (4 + GameState.arrowLeft.getWidth()), this.getHeight());
      g.drawImage(GameState.flagImages[GameState.languageIndex], GameState.languageScrollX, GameState.languageY, 20);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(GameState.arrowLeft, 0, 190, 20);
      g.drawImage(GameState.arrowRight, 215, 190, 20);
      if (this.useWorldBackdrop) {
         g.drawImage(GameState.xIcon, 25, 260, 20);
      }

      BitmapFont.drawText(g, 190, 255, Graphics.LEFT, GameState.fontYellow, "OK", GameState.activeWidths, GameState.glyphTable, 20);
      this.updateLanguageScroll();
   }

   /**
    * Slides the current flag 40 pixels every 20 ms toward its centred x and stops there. On a
    * 240-pixel screen with a 100-pixel flag the target is 70: from -135 the steps are -95, -55,
    * -15, 25, 65, then 105 is clamped to 70; from 354 it takes eight steps. The key handler
    * ignores left and right while a slide runs.
    */
   private void updateLanguageScroll() {
      if (System.currentTimeMillis() - this.lastFrameTime >= 20L) {
         this.lastFrameTime = System.currentTimeMillis();
         if (GameState.scrollingRight) {
            GameState.languageScrollX += 40;
            if (GameState.languageScrollX > (this.getWidth() - GameState.flagImages[GameState.languageIndex].getWidth()) / 2) {
               GameState.languageScrollX = (this.getWidth() - GameState.flagImages[GameState.languageIndex].getWidth()) / 2;
               GameState.scrollingRight = false;
               return;
            }
         } else if (GameState.scrollingLeft) {
            GameState.languageScrollX -= 40;
            if (GameState.languageScrollX < (this.getWidth() - GameState.flagImages[GameState.languageIndex].getWidth()) / 2) {
               GameState.languageScrollX = (this.getWidth() - GameState.flagImages[GameState.languageIndex].getWidth()) / 2;
               GameState.scrollingLeft = false;
            }
         }
      }

   }

   /**
    * Wraps text 25 at 18 characters and draws it 20 pixels per line from y 120. The soft keys
    * match tapSplashScreen, which pointerPressed also uses for state 24.
    */
   private void drawHelpScreen(Graphics g) {
      g.setColor(7263235);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(GameState.menuBackground, 0, 0, 20);
      g.drawImage(GameState.missionBoard, 0, 0, 20);
      String[] texts = new String[10];
      texts[0] = this.textTable.getText(25);
      String[] lines = this.wrapText(texts, 18, 1);
      int y = 120;

      for(int line = 0; line < this.lineCount; ++line) {
         BitmapFont.drawText(g, this.centerX, y, Graphics.HCENTER, GameState.fontDark, lines[line], GameState.activeWidths, GameState.glyphTable, 20);
         y += 20;
      }

      g.drawImage(GameState.keyRight, 140, 235, 20);
      g.drawImage(GameState.keyLeft, 40, 235, 20);
      BitmapFont.drawText(g, 65, 240, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(21), GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, 168, 240, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(22), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Screen for when the day timer ran out (state 20): a heading and a body, each wrapped at 18
    * characters. The soft key images include the centring offsets, and tapTimeUpScreen tests the
    * same rectangles.
    */
   private void drawInfoScreen(Graphics g) {
      g.drawImage(GameState.missionBoard, this.getWidth() / 2 - GameState.missionBoard.getWidth() / 2, 0, 20);
      String[] texts = new String[10];
      texts[0] = this.textTable.getText(19);
      String[] lines = this.wrapText(texts, 18, 1);
      int y = 70;

      for(int line = 0; line < this.lineCount; ++line) {
         BitmapFont.drawText(g, this.getWidth() / 2, y, Graphics.HCENTER, GameState.fontYellow, lines[line], GameState.activeWidths, GameState.glyphTable, 20);
         y += 20;
      }

      // The second block reuses the first result array as input. wrapText returns a fresh array
      // and resets lineCount, which the first loop has already used.
      lines[0] = this.textTable.getText(20);
      String[] secondLines = this.wrapText(lines, 18, 1);
      int secondY = 140;

      for(int line = 0; line < this.lineCount; ++line) {
         BitmapFont.drawText(g, this.getWidth() / 2, secondY, Graphics.HCENTER, GameState.fontDark, secondLines[line], GameState.activeWidths, GameState.glyphTable, 20);
         secondY += 20;
      }

      g.drawImage(GameState.keyRight, 140 + this.screenOffsetX, 235 + this.screenOffsetY, 20);
      g.drawImage(GameState.keyLeft, 40 + this.screenOffsetX, 235 + this.screenOffsetY, 20);
      BitmapFont.drawText(g, 65 + this.screenOffsetX, 240 + this.screenOffsetY, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(21), GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, 168 + this.screenOffsetX, 240 + this.screenOffsetY, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(22), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Building panel over the farm. It prices the building under the cursor and shows the price for
    * the chosen action. While an accepted action charges, buildProgress grows by 2 every 80 ms;
    * past 120 the action applies, which from 0 takes 61 steps, about 4.9 s.
    */
   private void drawBuildScreen(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.accionBuild, this.getWidth() / 2 - GameState.accionBuild.getWidth() / 2, 80, 20);
      BitmapFont.drawText(g, this.getWidth() / 2, 90, Graphics.HCENTER, GameState.fontDark, this.textTable.getText(GameState.buildingNameKeys[GameState.buildingIndex]), GameState.activeWidths, GameState.glyphTable, 20);
      g.drawImage(GameState.propertyBuild, this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2, 115, 20);
      // The cursor image marks the selected third of the panel, at the per-action x from
      // cellOffsetX.
      g.drawImage(GameState.cursorImage, GameState.cellOffsetX[GameState.buildingIndex] + this.screenOffsetX, 140, 20);
      g.drawImage(GameState.levelBarEmpty, this.getWidth() / 2 - GameState.levelBarEmpty.getWidth() / 2, 165, 20);
      // The full bar is clipped to buildProgress pixels of width, so the filled part grows with
      // the charge.
      g.setClip(this.getWidth() / 2 - GameState.levelBarEmpty.getWidth() / 2, 0, GameState.buildProgress, this.getHeight());
      g.drawImage(GameState.levelBarFull, this.getWidth() / 2 - GameState.levelBarFull.getWidth() / 2, 165, 20);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      int salePrice = 0;
      this.purchasePrice = 0;
      // Building codes 17, 18 and 19 sell for 5000, 2500 and 3500, and their upgrade costs the
      // same; storage (20) has no sale price and upgrades for 1250.
      switch(this.tileMap[GameState.cursorRow][GameState.cursorCol]) {
      case 17:
         salePrice = 5000;
         this.purchasePrice = 5000;
         break;
      case 18:
         salePrice = 2500;
         this.purchasePrice = 2500;
         break;
      case 19:
         salePrice = 3500;
         this.purchasePrice = 3500;
         break;
      case 20:
         salePrice = 0;
         this.purchasePrice = 1250;
         break;
      default:
         break;
      }

      // A refusal (a charge that fire did not hold) keeps its message until left or right.
      if (!this.chargingAction || this.actionHeld) {
         switch(GameState.buildingIndex) {
         case 0:
            // Selling shows the sale price and buying the upgrade price; converting leaves the
            // text as it is.
            this.floatingText = "$" + String.valueOf(salePrice);
            break;
         case 1:
            this.floatingText = "$" + String.valueOf(this.purchasePrice);
            break;
         default:
            break;
         }
      }

      if (this.chargingAction && System.currentTimeMillis() - this.lastHarvestTime >= 80L) {
         this.lastHarvestTime = System.currentTimeMillis();
         if (this.actionHeld) {
            GameState.buildProgress += 2;
         }

         // Past 120 the action applies once and the charge ends.
         if (GameState.buildProgress > 120) {
            this.chargingAction = false;
            this.screenState = 10;
            GameState.buildProgress = 0;
            // Action 0 sells, action 1 buys an upgrade, action 2 converts inventory; the state has
            // already gone back to the farm.
            switch(GameState.buildingIndex) {
            case 0:
               // Storage is also refused in handleBuildKey; this check keeps it from being sold
               // here.
               if (this.tileMap[GameState.cursorRow][GameState.cursorCol] != 20) {
                  GameState.money += salePrice;
                  this.removeBuildingsOfType(this.tileMap[GameState.cursorRow][GameState.cursorCol]);
               }
               break;
            case 1:
               GameState.money -= this.purchasePrice;
               switch(this.tileMap[GameState.cursorRow][GameState.cursorCol]) {
               case 17:
                  // An upgrade adds 3 processing slots to a production building, and
                  // handleBuildKey refuses once a count reaches 9. Storage grows by 10 up to 50,
                  // the length of the inventory array.
                  GameState.distillerSlots += 3;
                  break;
               case 18:
                  GameState.tomatoSlots += 3;
                  break;
               case 19:
                  GameState.bakerySlots += 3;
                  break;
               case 20:
                  if (GameState.maxSlots < 50) {
                     GameState.maxSlots += 10;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 2:
               // Conversion runs only on the three production buildings.
               if (this.tileMap[GameState.cursorRow][GameState.cursorCol] != 20 && isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
                  refreshWorkerTiles(this.tileMap[GameState.cursorRow][GameState.cursorCol]);
               }
               break;
            default:
               break;
            }
         }
      }

      BitmapFont.drawText(g, this.getWidth() / 2, 185, Graphics.HCENTER, GameState.fontDark, this.floatingText, GameState.activeWidths, GameState.glyphTable, 20);
      g.drawImage(GameState.xIcon, 4, this.getHeight() - GameState.xIcon.getHeight(), 20);
   }

   /**
    * Selling resets the building's bought flag and its slots to 3, then clears every footprint
    * cell of that code. placePlotArea puts the code 5 corner one row and one column before
    * footprint cells, so a footprint cell with a 5 diagonally before it clears that corner too.
    */
   private void removeBuildingsOfType(int type) {
      switch(type) {
      case 17:
         GameState.distillerBought = false;
         GameState.distillerSlots = 3;
         break;
      case 18:
         GameState.tomatoBought = false;
         GameState.tomatoSlots = 3;
         break;
      case 19:
         GameState.bakeryBought = false;
         GameState.bakerySlots = 3;
         break;
      default:
         break;
      }

      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            if (this.tileMap[row][col] == type) {
               if (row > 0 && col > 0 && this.tileMap[row - 1][col - 1] == 5) {
                  this.tileMap[row - 1][col - 1] = 0;
               }

               this.tileMap[row][col] = 0;
            }
         }
      }

   }

   /**
    * Converts inventory items of the building's input code into its output code, at most as many
    * as the building has slots, scanning the used slots in order. With tomatoSlots 6 and four
    * items of code 0, all four become 13; with 3 slots only the first three change.
    */
   private static void refreshWorkerTiles(int type) {
      int inputItem = 0;
      int outputItem = 0;
      int remaining = 3;
      switch(type) {
      case 17:
         inputItem = 8;
         outputItem = 15;
         remaining = GameState.distillerSlots;
         break;
      case 18:
         inputItem = 0;
         outputItem = 13;
         remaining = GameState.tomatoSlots;
         break;
      case 19:
         inputItem = 6;
         outputItem = 14;
         remaining = GameState.bakerySlots;
         break;
      default:
         break;
      }

      for(int slot = 0; slot < GameState.usedSlots; ++slot) {
         if (GameState.inventorySlots[slot] == inputItem && remaining > 0) {
            --remaining;
            System.out.println(remaining);
            GameState.inventorySlots[slot] = outputItem;
         }
      }

   }

   /**
    * Returns whether any used inventory slot holds the input code of the given building: 8 for 17,
    * 0 for 18, 6 for 19. handleBuildKey uses it to allow a conversion.
    */
   private static boolean hasBuildingType(int type) {
      boolean found = false;
      int inputItem = 0;
      switch(type) {
      case 17:
         inputItem = 8;
         break;
      case 18:
         inputItem = 0;
         break;
      case 19:
         inputItem = 6;
         break;
      default:
         break;
      }

      for(int slot = 0; slot < GameState.usedSlots; ++slot) {
         if (GameState.inventorySlots[slot] == inputItem) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Level-up board. applyHarvestReward has already raised currentLevel, so the heading number is
    * currentLevel - 1 and cropIndices[currentLevel - 1] is the crop shown. The building uses
    * tierIndices[currentLevel - 2], the same entry applyHarvestReward tested before raising
    * currentLevel: going from 3 to 4, both read index 2.
    */
   private void drawMissionScreen(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.missionBoard, 0, 0, 20);
      g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      String[] texts = new String[10];
      texts[0] = this.textTable.getText(23) + " " + String.valueOf(GameState.currentLevel - 1);
      String[] lines = this.wrapText(texts, 18, 1);
      int y = 65;

      for(int line = 0; line < this.lineCount; ++line) {
         BitmapFont.drawText(g, this.centerX, y, Graphics.HCENTER, GameState.fontDark, lines[line].trim(), GameState.activeWidths, GameState.glyphTable, 20);
         y += 15;
      }

      BitmapFont.drawText(g, this.centerX, 100, Graphics.HCENTER, GameState.fontWhite10, this.textTable.getText(24), GameState.activeWidthsSmall, GameState.glyphTable, 10);
      if (!this.buildingMode) {
         g.drawImage(GameState.seedImages[GameState.cropIndices[GameState.currentLevel - 1]], 120, 154, 3);
         BitmapFont.drawText(g, this.centerX, 184, Graphics.HCENTER, GameState.fontYellow, this.getCropName(GameState.cropIndices[GameState.currentLevel - 1]), GameState.activeWidths, GameState.glyphTable, 20);
      } else {
         g.drawImage(GameState.buildingIcons[GameState.tierIndices[GameState.currentLevel - 2]], 120, 154, 3);
         BitmapFont.drawText(g, this.centerX, 184, Graphics.HCENTER, GameState.fontYellow, this.getTierLabel(GameState.tierIndices[GameState.currentLevel - 2]), GameState.activeWidths, GameState.glyphTable, 20);
      }

      BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(99), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Item menu over the farm. The cursor moves 37 pixels per column and 35 per row, and the label
    * comes from the menuMatrix entry under it.
    */
   private void drawItemMenu(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.itemMenuGame, 0, 100, 20);
      g.drawImage(GameState.cursorImage, GameState.menuCol * 37 + 27, GameState.menuRow * 35 + 125, 20);
      g.drawImage(GameState.infoMenu, this.getWidth() / 2 - GameState.infoMenu.getWidth() / 2, 270, 20);
      BitmapFont.drawText(g, 120, 276, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(GameState.menuLabelKeys[GameState.menuMatrix[GameState.menuRow][GameState.menuCol]]), GameState.activeWidths, GameState.glyphTable, 20);
      g.drawImage(GameState.xIcon, 4, this.getHeight() - GameState.xIcon.getHeight(), 20);
   }

   private void drawWorldOnly(Graphics g) {
      this.drawGameWorld(g);
   }

   /**
    * Mission targets of the current level: up to five crop icons, 80 pixels apart from x 40, each
    * with its target count. Slots holding -1 are skipped, and the level time label and the green
    * button follow.
    */
   private void drawLevelSelect(Graphics g) {
      if (this.useWorldBackdrop) {
         this.drawGameWorld(g);
      } else {
         g.setColor(7263235);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.drawImage(GameState.menuBackground, 0, 0, 20);
      }

      g.drawImage(GameState.missionBoard, 0, 0, 20);
      g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      g.drawImage(GameState.starImage, 20, 63, 20);
      g.drawImage(GameState.starImage, 192, 63, 20);
      BitmapFont.drawText(g, this.centerX, 67, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(76) + " " + (this.levelIndex + 1), GameState.activeWidths, GameState.glyphTable, 20);
      int iconX = 40;

      for(int slot = 0; slot < 5; ++slot) {
         if (GameState.missionCrops[this.levelIndex][slot] != -1) {
            g.drawImage(GameState.seedImages[GameState.missionCrops[this.levelIndex][slot]], iconX, 111, 3);
            BitmapFont.drawText(g, iconX, 133, Graphics.HCENTER, GameState.fontYellow, String.valueOf(GameState.missionTargets[this.levelIndex][slot]), GameState.activeWidths, GameState.glyphTable, 20);
         }

         iconX += 80;
      }

      g.drawImage(GameState.clockImage, 80, 175, 20);
      BitmapFont.drawText(g, 140, 190, Graphics.HCENTER, GameState.fontYellow, GameState.levelTimeLabels[this.levelIndex], GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(99), GameState.activeWidths, GameState.glyphTable, 20);
   }

   // Breaks each text into lines of the given width, cutting at spaces; sets lineCount.
   private String[] wrapText(String[] texts, int width, int count) {
      // Width 10 with "THE FARM IS READY" (17 characters): the one full chunk is cut at the space
      // at index 8 and padded to "THE FARM  ", start moves to 8, padding becomes 2, and fullLines
      // stays (17 + 2) / 10 = 1. The tail from index 8, " IS READY", becomes the second line with
      // its leading space, and lineCount is 2.
      String[] lines = new String[100];
      int lineIndex = 0;

      for(byte textIndex = 0; textIndex < count; ++textIndex) {
         int padding = 0;
         int start = 0;
         int end = width;
         // fullLines counts chunks of exactly width characters; the rest after them is added as
         // one tail line.
         int fullLines = texts[textIndex].length() / width;

         for(int n = 0; n < fullLines; ++n) {
            lines[lineIndex] = texts[textIndex].substring(start, end);
            // A chunk that does not end on a space is cut at its last space after index 0 and
            // padded back to width. The text pushed to the next line raises padding, so fullLines
            // is counted again.
            if (lines[lineIndex].charAt(width - 1) != ' ') {
               for(int pos = width - 1; pos > 0; --pos) {
                  if (lines[lineIndex].charAt(pos) == ' ') {
                     lines[lineIndex] = lines[lineIndex].substring(0, pos);

                     for(byte fill = 0; fill < width - pos; ++fill) {
                        lines[lineIndex] = lines[lineIndex] + " ";
                     }

                     // start moves by the cut position, so the next chunk begins at the space that
                     // ended this line, and the leading-space strip below removes it.
                     start = pos + start;
                     end = start + width;
                     padding += width - pos;
                     fullLines = (texts[textIndex].length() + padding) / width;
                     break;
                  }
               }
            } else {
               start = end;
               end += width;
            }

            int leading;
            // Drops leading spaces and keeps the trailing padding.
            for(leading = 0; lines[lineIndex].charAt(leading) == ' '; ++leading) {
            }

            lines[lineIndex] = lines[lineIndex].substring(leading, width);
            ++lineIndex;
         }

         // end - width equals start here on every path, so the tail is everything not yet placed
         // on a line.
         int tailStart = end - width;
         int length = texts[textIndex].length();
         lines[lineIndex] = texts[textIndex].substring(tailStart, length);
         ++lineIndex;
      }

      this.lineCount = lineIndex;
      return lines;
   }

   /**
    * Shows the cover for 2 s. Without isVietnamese, it goes to the language screen if no language
    * was stored yet, otherwise it loads the stored string table and shows the start prompt. With
    * isVietnamese it always loads /unicode_vt.txt.
    */
   private void drawIntroScreen(Graphics g) {
      g.drawImage(GameState.coverImage, 0, 0, 20);
      if (System.currentTimeMillis() - this.lastFrameTime >= 2000L) {
         this.lastFrameTime = System.currentTimeMillis();
         String[] records = this.saveStoreIdioms.read();
         if (!GameState.isVietnamese) {
            if (this.saveStoreIdioms.recordCount == 0) {
               this.screenState = 28;
               this.loadScreenImages();
               if (GameState.flagImages[0] != null) {
                  GameState.languageScrollX = this.getWidth() / 2 - GameState.flagImages[0].getWidth() / 2;
               }
            } else {
               this.stringTableResource = records[0];
               this.loadStringTable();
               this.screenState = 29;
               this.loadScreenImages();
            }
         } else {
            this.stringTableResource = "/unicode_vt.txt";
            this.loadStringTable();
            this.screenState = 29;
            this.loadScreenImages();
         }

         // The main menu list is set now, so it is ready when the prompt leads to state 2.
         this.menuItems = GameState.mainMenuItems;
      }

   }

   /**
    * Level map. Markers for levels before levelIndex are blue and later ones gray, while the
    * current one alternates every 150 ms. The positions in levelMapPositions get the centring
    * offsets.
    */
   private void drawLevelSummary(Graphics g) {
      g.setColor(7520503);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(GameState.mapImage, this.getWidth() / 2, this.getHeight() / 2, 3);
      g.drawImage(GameState.greenButton, this.getWidth() / 2 - GameState.greenButton.getWidth() / 2, 265, 20);

      for(byte level = 0; level < 10; ++level) {
         if (this.levelIndex >= level) {
            if (this.levelIndex == level) {
               if (this.blinkOn) {
                  g.drawImage(GameState.blueMarker, GameState.levelMapPositions[level][0] + this.screenOffsetX, GameState.levelMapPositions[level][1] + this.screenOffsetY, 3);
               } else {
                  g.drawImage(GameState.grayMarker, GameState.levelMapPositions[level][0] + this.screenOffsetX, GameState.levelMapPositions[level][1] + this.screenOffsetY, 3);
               }
            } else {
               g.drawImage(GameState.blueMarker, GameState.levelMapPositions[level][0] + this.screenOffsetX, GameState.levelMapPositions[level][1] + this.screenOffsetY, 3);
            }
         } else {
            g.drawImage(GameState.grayMarker, GameState.levelMapPositions[level][0] + this.screenOffsetX, GameState.levelMapPositions[level][1] + this.screenOffsetY, 3);
         }
      }

      BitmapFont.drawText(g, this.getWidth() / 2, 20, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(76) + " " + String.valueOf(this.levelIndex + 1), GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.getWidth() / 2, 268, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(99), GameState.activeWidths, GameState.glyphTable, 20);
      if (System.currentTimeMillis() - this.lastBlinkTime >= 150L) {
         this.lastBlinkTime = System.currentTimeMillis();
         this.blinkOn = !this.blinkOn;
      }

   }

   /**
    * Shows each logo for 3 s on its own background colour, then switches to the cover screen;
    * loadScreenImages for state 1 drops the logos.
    */
   private void drawLogoScreen(Graphics g) {
      if (this.logoIndex == 0) {
         g.setColor(16678955);
      } else {
         g.setColor(16777215);
      }

      g.fillRect(0, 0, this.getWidth(), this.getHeight());

      // A missing logo only prints a message, and the timing below still moves on.
      try {
         g.drawImage(GameState.logoImages[this.logoIndex], (this.getWidth() - GameState.logoImages[this.logoIndex].getWidth()) / 2, (this.getHeight() - GameState.logoImages[this.logoIndex].getHeight()) / 2, 20);
      } catch (Exception e) {
         System.out.println("Error");
      }

      if (System.currentTimeMillis() - this.lastFrameTime >= 3000L) {
         this.lastFrameTime = System.currentTimeMillis();
         if (this.logoIndex < GameState.logoImages.length - 1) {
            ++this.logoIndex;
            return;
         }

         this.screenState = 1;
         this.loadScreenImages();
      }

   }

   /**
    * Draws the buttons 30 pixels apart from y 100, each label 10 pixels above its button's centre.
    * Only the selected button can use the pressed image, and only while a tap is pending. Music on
    * channel 0 is started whenever its reported state is not 2; playMusic does nothing with sound
    * off.
    */
   private void drawMainMenu(Graphics g) {
      g.drawImage(GameState.menuBackground, 0, 0, 20);
      if (2 != this.soundPlayer.getState((byte)0)) {
         this.playMusic((byte)0, "/MENU.mid");
      }

      int buttonY = 100;
      int textY = 90;

      for(int item = 0; item < this.menuItems.length; ++item) {
         if (item == this.menuSelection) {
            if (this.menuItemPressed) {
               g.drawImage(GameState.menuButtonActive, this.getWidth() / 2, buttonY, 3);
               BitmapFont.drawText(g, this.getWidth() / 2, textY, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(this.menuItems[item]), GameState.activeWidths, GameState.glyphTable, 20);
            } else {
               g.drawImage(GameState.menuButton, this.getWidth() / 2, buttonY, 3);
               BitmapFont.drawText(g, this.getWidth() / 2, textY, Graphics.HCENTER, GameState.fontDarkYellow, this.textTable.getText(this.menuItems[item]), GameState.activeWidths, GameState.glyphTable, 20);
            }
         } else {
            g.drawImage(GameState.menuButton, this.unselectedButtonX, buttonY, 3);
            BitmapFont.drawText(g, this.unselectedButtonX, textY, Graphics.HCENTER, GameState.fontDarkYellow, this.textTable.getText(this.menuItems[item]), GameState.activeWidths, GameState.glyphTable, 20);
         }

         buttonY += 30;
         textY += 30;
      }

      // Sub-menus show an X icon in the lower-left corner; the main menu has none.
      if (this.screenState != 2) {
         g.drawImage(GameState.xIcon, 4, this.getHeight() - GameState.xIcon.getHeight(), 20);
      }

      // A tapped item lights up for 300 ms, then acts as if KEY_NUM5 (fire) had been pressed.
      if (System.currentTimeMillis() - this.lastFrameTime >= 300L && this.menuItemPressed) {
         this.keyPressed(Canvas.KEY_NUM5);
         this.menuItemPressed = false;
      }

   }

   /**
    * Shared farm frame: ground and objects, one walking or working step, crop growth, the HUD and
    * the day timer, in that order. Overlays call it first, so the game keeps running under them.
    */
   private void drawGameWorld(Graphics g) {
      g.setColor(7263235);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.drawTileGrid(g);
      this.animatePlayerWalk(g);
      this.growCrops();
      this.drawHud(g);
      this.drawTimer(g, this.dayTimer, true, 156, 11);
   }

   /**
    * This is also the game clock. The first call in each second lowers both dayTimer and
    * secondsLeft, whichever value it is drawing, and drawHud and drawGameWorld both call it each
    * frame. Hours are not displayed: 3725 seconds shows 02:05, 600 shows 10:00 and 59 shows 00:59.
    * With showMinutes false only the two seconds digits are drawn.
    */
   private void drawTimer(Graphics g, int seconds, boolean showMinutes, int x, int y) {
      if (System.currentTimeMillis() - this.lastSecondTime >= 1000L) {
         --this.dayTimer;
         // Running out of day time ends the level on screen 20.
         if (this.dayTimer <= 0) {
            this.screenState = 20;
         }

         --this.secondsLeft;
         this.lastSecondTime = System.currentTimeMillis();
      }

      int minutesOnes;
      int minutesTens;
      int secondsOnes;
      int secondsTens;
      // Splits the value into tens and ones of minutes and of seconds; only those four digits are
      // drawn.
      if (seconds >= 3600) {
         int hours = seconds / 3600;
         int minutes = (seconds - hours * 3600) / 60;
         int rest = seconds - hours * 3600 - minutes * 60;
         minutesOnes = minutes % 10;
         minutesTens = minutes / 10;
         secondsOnes = rest % 10;
         secondsTens = rest / 10;
      } else if (seconds >= 60) {
         int minutes = seconds / 60;
         int rest = seconds - minutes * 60;
         minutesOnes = minutes % 10;
         minutesTens = minutes / 10;
         secondsOnes = rest % 10;
         secondsTens = rest / 10;
      } else {
         int rest = seconds;
         minutesOnes = 0;
         minutesTens = 0;
         secondsOnes = rest % 10;
         secondsTens = rest / 10;
      }

      if (showMinutes) {
         // With isVietnamese the HUD digits use the alphabet glyph table.
         if (GameState.isVietnamese) {
            BitmapFont.drawText(g, x, y, Graphics.LEFT, GameState.fontLetters, String.valueOf(minutesTens) + String.valueOf(minutesOnes) + ":" + String.valueOf(secondsTens) + String.valueOf(secondsOnes), GameState.hudWidths, GameState.alphabetGlyphTable, 13);
            return;
         }

         BitmapFont.drawText(g, x, y, Graphics.LEFT, GameState.fontLetters, String.valueOf(minutesTens) + String.valueOf(minutesOnes) + ":" + String.valueOf(secondsTens) + String.valueOf(secondsOnes), GameState.hudWidths, GameState.glyphTable, 13);
         return;
      }

      BitmapFont.drawText(g, x, y, Graphics.LEFT, GameState.fontDark, String.valueOf(secondsTens) + String.valueOf(secondsOnes), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Top panels, storage countdown and counters. While secondsLeft is above 0 the countdown shows.
    * At 0 a 300 ms animation runs for 15 ticks (4.5 s), and then the payout is made.
    */
   private void drawHud(Graphics g) {
      g.drawImage(GameState.panelRight, 0, 2, 20);
      g.drawImage(GameState.panelLeft, 130, 2, 20);
      if (this.secondsLeft <= 0) {
         if (System.currentTimeMillis() - this.lastGrowthTime >= 300L) {
            this.lastGrowthTime = System.currentTimeMillis();
            ++this.harvestTick;
            // The animation box steps 15 pixels and wraps to 170 once past 215.
            GameState.storageAnimX += 15;
            if (GameState.storageAnimX > 215) {
               GameState.storageAnimX = 170;
            }

            if (this.harvestTick >= 15) {
               // Payout: the pending money is added and the countdown restarts at 59. Each stored
               // item lowers the remaining count of the first mission slot with the same crop,
               // level completion is checked, and the inventory is emptied.
               GameState.money += this.pendingHarvest;
               this.pendingHarvest = 0;
               this.secondsLeft = 59;
               this.harvestTick = 0;

               for(int slot = 0; slot < GameState.usedSlots; ++slot) {
                  for(int mission = 0; mission < 5; ++mission) {
                     if (GameState.missionCrops[this.levelIndex][mission] == GameState.inventorySlots[slot]) {
                        --GameState.missionRemaining[this.levelIndex][mission];
                        break;
                     }
                  }
               }

               this.advanceLevel();
               GameState.usedSlots = 0;
            }
         }

         // During the last three ticks, 12 to 14, the earned amount replaces the animation.
         if (this.harvestTick >= 12) {
            BitmapFont.drawText(g, 195, 50, Graphics.HCENTER, GameState.fontYellow, "+$" + this.pendingHarvest, GameState.activeWidths, GameState.glyphTable, 20);
         } else {
            g.drawImage(GameState.storageBox, 150, 45, 20);
            g.drawImage(GameState.storageAnim, GameState.storageAnimX, 50, 20);
         }
      } else {
         g.drawImage(GameState.timeGarage, 170, 40, 20);
         // The storage countdown shows only its two seconds digits.
         this.drawTimer(g, this.secondsLeft, false, 184, 56);
      }

      if (GameState.isVietnamese) {
         BitmapFont.drawText(g, 197, 12, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.usedSlots) + "/" + String.valueOf(GameState.maxSlots), GameState.hudWidths, GameState.alphabetGlyphTable, 13);
         BitmapFont.drawText(g, 35, 12, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.money), GameState.hudWidths, GameState.alphabetGlyphTable, 13);
         // XP is shown against the threshold for the current playerLevel.
         BitmapFont.drawText(g, 40, 45, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.xp) + "/" + String.valueOf(GameState.xpPerLevel[GameState.playerLevel]), GameState.hudWidths, GameState.alphabetGlyphTable, 13);
      } else {
         BitmapFont.drawText(g, 197, 12, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.usedSlots) + "/" + String.valueOf(GameState.maxSlots), GameState.hudWidths, GameState.glyphTable, 13);
         BitmapFont.drawText(g, 35, 12, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.money), GameState.hudWidths, GameState.glyphTable, 13);
         BitmapFont.drawText(g, 40, 45, Graphics.LEFT, GameState.fontLetters, String.valueOf(GameState.xp) + "/" + String.valueOf(GameState.xpPerLevel[GameState.playerLevel]), GameState.hudWidths, GameState.glyphTable, 13);
      }

      // playerLevel is 0-based and shown 1-based.
      BitmapFont.drawText(g, 14, 41, Graphics.LEFT, GameState.fontYellow, String.valueOf(GameState.playerLevel + 1), GameState.activeWidths, GameState.glyphTable, 20);
      // The exit arrow appears only with a tool; tapGameplay drops the tool when the arrow is
      // tapped.
      if (GameState.toolIndex != 0) {
         g.drawImage(GameState.arrowExitCoord, 3, this.getHeight() - GameState.arrowExitCoord.getHeight(), 20);
      }

   }

   /**
    * The level is complete when no mission slot has more than zero left. levelIndex then rises;
    * below 10 the day timer is reset and the game saved. Either way the level-complete dialog
    * opens with body key 33 + 2 * levelIndex, which is 35 after the first level.
    */
   private void advanceLevel() {
      boolean complete = true;

      for(int mission = 0; mission < 5; ++mission) {
         if (GameState.missionRemaining[this.levelIndex][mission] > 0) {
            complete = false;
            break;
         }
      }

      if (complete) {
         ++this.levelIndex;
         if (this.levelIndex != 10) {
            this.dayTimer = GameState.levelDayLimits[this.levelIndex];
            this.saveGame();
         }

         this.screenState = 26;
         GameState.dialogBodyKey = 33 + this.levelIndex * 2;
      }
   }

   /**
    * Harvests the crop at the cursor. Its yield goes to pendingHarvest and its code into the next
    * inventory slot, and its placedCrops entry is parked at 1000,1000 with the index pushed on
    * freeSlots. shopPrice is zeroed so applyHarvestReward only adds the crop's XP. Only the first
    * crop found at the cell is taken.
    */
   private void collectItemAt() {
      for(int crop = 0; crop < GameState.placedCount; ++crop) {
         if (this.placedCrops[crop].col == GameState.cursorCol && this.placedCrops[crop].row == GameState.cursorRow) {
            this.pendingHarvest += this.placedCrops[crop].yieldValue;
            // usedSlots must be below the inventory length. finishHarvest checks it against
            // maxSlots, which is at most 50, the inventory's length.
            GameState.inventorySlots[GameState.usedSlots] = this.placedCrops[crop].cropType;
            ++GameState.usedSlots;
            this.placedCrops[crop].col = 1000;
            this.placedCrops[crop].row = 1000;
            this.freeSlots[this.freeSlotCount] = crop;
            ++this.freeSlotCount;
            GameState.xpGain = this.placedCrops[crop].xpValue;
            GameState.shopPrice = 0;
            this.applyHarvestReward();
            return;
         }
      }

   }

   /**
    * Each crop moves up one stage once the time since its last change reaches stageDurations[stage
    * - 1], stopping at 8. canActOnTile treats stages 5 to 7 as ripe.
    */
   private void growCrops() {
      for(int crop = 0; crop < GameState.placedCount; ++crop) {
         if (System.currentTimeMillis() - this.placedCrops[crop].lastStageTime >= this.placedCrops[crop].stageDurations[this.placedCrops[crop].stage - 1]) {
            this.placedCrops[crop].lastStageTime = System.currentTimeMillis();
            if (this.placedCrops[crop].stage < 8) {
               this.placedCrops[crop].stage = this.placedCrops[crop].stage + 1;
            }
         }
      }

   }

   /**
    * One of the four sub-steps of a cell move. It wraps the frame into its facing range (5 back to
    * 0 for frames 0 to 4, 10 back to 5 for frames 5 to 9) and adds dx and dy to the draw offset.
    * The fourth call commits the move to playerRow and playerCol and moves to the next path entry.
    * At 100 ms per call, one cell takes 400 ms.
    */
   private void animatePlayer(int dx, int dy, int colStep, int rowStep) {
      ++GameState.animCount;
      if (GameState.spriteFrame == 5) {
         GameState.spriteFrame = 0;
      } else if (GameState.spriteFrame == 10) {
         GameState.spriteFrame = 5;
      }

      this.playerSprite.setFrame(GameState.spriteFrame);
      GameState.animOffsetY += dy;
      GameState.animOffsetX += dx;
      if (GameState.animCount >= 4) {
         GameState.animCount = 0;
         GameState.playerRow += rowStep;
         GameState.playerCol += colStep;
         GameState.animOffsetX = 0;
         GameState.animOffsetY = 0;
         ++this.pathStepIndex;
      }

   }

   /**
    * Plans from the player to the cursor into pathDirections. planPathAlternate treats building
    * cells as obstacles; if it runs out of bounds it leaves a blocked flag set, and planPathGreedy
    * replans, skipping that direction and avoiding cells coded 9. The return values only decide
    * whether the second planner runs.
    */
   private void movePlayerPath() {
      this.blockedDown = false;
      this.blockedLeft = false;
      this.blockedUp = false;
      this.blockedRight = false;
      if (this.planPathAlternate()) {
         return;
      }

      if (this.planPathGreedy()) {
         return;
      }
   }

   /**
    * Builds the path one step at a time from offsets on the player's cell. It prefers column plus
    * one, then column minus one, row plus one and row minus one, each only toward the cursor. With
    * no obstacles, row 19, column 10 to row 17, column 12 yields 1, 1, 3, 3. It returns true when
    * no directed move is left, and false when a step passes the min or max bounds.
    */
   private boolean planPathGreedy() {
      boolean done = false;
      this.pathLength = 0;
      int colOffset = 0;
      int rowOffset = 0;

      while(!done) {
         if (!this.blockedRight && this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol + 1 + colOffset] != 9 && GameState.playerCol + colOffset < GameState.cursorCol) {
            this.blockedDown = false;
            this.blockedLeft = false;
            this.pathDirections[this.pathLength] = 1;
            ++this.pathLength;
            ++colOffset;
            if (GameState.playerCol + colOffset <= GameState.maxCol) {
               continue;
            }

            done = false;
         } else if (!this.blockedUp && this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol - 1 + colOffset] != 9 && GameState.playerCol + colOffset > GameState.cursorCol) {
            this.blockedDown = false;
            this.blockedLeft = false;
            this.pathDirections[this.pathLength] = 2;
            --colOffset;
            ++this.pathLength;
            if (GameState.playerCol + colOffset >= GameState.minCol) {
               continue;
            }

            done = false;
         } else if (!this.blockedDown && this.tileMap[GameState.playerRow + 1 + rowOffset][GameState.playerCol + colOffset] != 9 && GameState.playerRow + rowOffset < GameState.cursorRow) {
            this.blockedUp = false;
            this.blockedRight = false;
            this.pathDirections[this.pathLength] = 4;
            ++this.pathLength;
            ++rowOffset;
            if (GameState.playerRow + rowOffset <= GameState.maxRow) {
               continue;
            }

            done = false;
         } else if (!this.blockedLeft && this.tileMap[GameState.playerRow - 1 + rowOffset][GameState.playerCol + colOffset] != 9 && GameState.playerRow + rowOffset > GameState.cursorRow) {
            this.blockedUp = false;
            this.blockedRight = false;
            this.pathDirections[this.pathLength] = 3;
            ++this.pathLength;
            --rowOffset;
            if (GameState.playerRow + rowOffset >= GameState.minRow) {
               continue;
            }

            done = false;
         } else if (GameState.playerRow + rowOffset == GameState.cursorRow && GameState.playerCol + colOffset == GameState.cursorCol || this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol - 1 + colOffset] != 9 && this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol + 1 + colOffset] != 9) {
            // No directed move is left. It stops at the target, or when both column neighbours and
            // both row neighbours are free. Otherwise it side-steps to column minus one when a row
            // neighbour is an obstacle, or to row minus one when a column neighbour is.
            if (GameState.playerRow + rowOffset == GameState.cursorRow && GameState.playerCol + colOffset == GameState.cursorCol || this.tileMap[GameState.playerRow - 1 + rowOffset][GameState.playerCol + colOffset] != 9 && this.tileMap[GameState.playerRow + 1 + rowOffset][GameState.playerCol + colOffset] != 9) {
               done = true;
               continue;
            }

            this.blockedDown = false;
            this.blockedLeft = false;
            this.pathDirections[this.pathLength] = 2;
            --colOffset;
            ++this.pathLength;
            if (GameState.playerCol + colOffset >= GameState.minCol) {
               continue;
            }

            done = false;
         } else {
            this.blockedUp = false;
            this.blockedRight = false;
            this.pathDirections[this.pathLength] = 3;
            ++this.pathLength;
            --rowOffset;
            if (GameState.playerRow + rowOffset >= GameState.minRow) {
               continue;
            }

            done = false;
         }

         break;
      }

      return done;
   }

   /**
    * Same step-by-step scheme, with building cells as obstacles and the order column minus one,
    * column plus one, row minus one, row plus one. A detour step locks its own axis for the next
    * step, so the following move is on the other axis. From row 19, column 10 to row 17, column 12
    * it also gives 1, 1, 3, 3.
    */
   private boolean planPathAlternate() {
      boolean done = false;
      int colMoveLocked = 0;
      int rowMoveLocked = 0;
      this.pathLength = 0;
      int colOffset = 0;
      int rowOffset = 0;

      while(!done) {
         if (colMoveLocked == 0 && !isBuildingType(this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol - 1 + colOffset]) && GameState.playerCol + colOffset > GameState.cursorCol) {
            this.pathDirections[this.pathLength] = 2;
            --colOffset;
            ++this.pathLength;
            rowMoveLocked = 0;
            if (GameState.playerCol + colOffset >= GameState.minCol) {
               continue;
            }

            // Leaving the bounds records the direction for planPathGreedy and returns false.
            this.blockedUp = true;
            done = false;
         } else if (colMoveLocked == 0 && !isBuildingType(this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol + 1 + colOffset]) && GameState.playerCol + colOffset < GameState.cursorCol) {
            this.pathDirections[this.pathLength] = 1;
            ++this.pathLength;
            ++colOffset;
            rowMoveLocked = 0;
            if (GameState.playerCol + colOffset <= GameState.maxCol) {
               continue;
            }

            done = false;
            this.blockedRight = true;
         } else if (rowMoveLocked == 0 && !isBuildingType(this.tileMap[GameState.playerRow - 1 + rowOffset][GameState.playerCol + colOffset]) && GameState.playerRow + rowOffset > GameState.cursorRow) {
            this.pathDirections[this.pathLength] = 3;
            ++this.pathLength;
            --rowOffset;
            colMoveLocked = 0;
            if (GameState.playerRow + rowOffset >= GameState.minRow) {
               continue;
            }

            done = false;
            this.blockedLeft = true;
         } else if (rowMoveLocked == 0 && !isBuildingType(this.tileMap[GameState.playerRow + 1 + rowOffset][GameState.playerCol + colOffset]) && GameState.playerRow + rowOffset < GameState.cursorRow) {
            this.pathDirections[this.pathLength] = 4;
            ++this.pathLength;
            ++rowOffset;
            colMoveLocked = 0;
            if (GameState.playerRow + rowOffset <= GameState.maxRow) {
               continue;
            }

            done = false;
            this.blockedDown = true;
         } else if (GameState.playerRow + rowOffset == GameState.cursorRow && GameState.playerCol + colOffset == GameState.cursorCol || !isBuildingType(this.tileMap[GameState.playerRow - 1 + rowOffset][GameState.playerCol + colOffset]) && !isBuildingType(this.tileMap[GameState.playerRow + 1 + rowOffset][GameState.playerCol + colOffset])) {
            // It stops at the target, or when both row neighbours and both column neighbours are
            // free. If only a column neighbour is a building, the detour is row plus one; if a row
            // neighbour is a building, it is column plus one.
            if (GameState.playerRow + rowOffset == GameState.cursorRow && GameState.playerCol + colOffset == GameState.cursorCol || !isBuildingType(this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol + 1 + colOffset]) && !isBuildingType(this.tileMap[GameState.playerRow + rowOffset][GameState.playerCol - 1 + colOffset])) {
               done = true;
               continue;
            }

            this.pathDirections[this.pathLength] = 4;
            ++this.pathLength;
            ++rowOffset;
            rowMoveLocked = 1;
            colMoveLocked = 0;
            if (GameState.playerRow + rowOffset <= GameState.maxRow) {
               continue;
            }

            done = false;
            this.blockedDown = true;
         } else {
            this.pathDirections[this.pathLength] = 1;
            ++this.pathLength;
            ++colOffset;
            colMoveLocked = 1;
            rowMoveLocked = 0;
            if (GameState.playerCol + colOffset <= GameState.maxCol) {
               continue;
            }

            done = false;
            this.blockedRight = true;
         }

         break;
      }

      return done;
   }

   /**
    * Runs every 100 ms while playerMoving. It walks the next pathDirections entry. Once the path
    * is used up it either stops (no tool) or plays the tool action on the cursor cell, then chains
    * to the next marked neighbour through stepTowardTarget.
    */
   private void animatePlayerWalk(Graphics g) {
      if (this.playerMoving) {
         if (System.currentTimeMillis() - this.animTime >= 100L) {
            this.animTime = System.currentTimeMillis();
            ++GameState.spriteFrame;
            // Walking frames: column minus one and row minus one use frames 5 to 9, the other two
            // use frames 0 to 4, and directions 2 and 4 are mirrored.
            if (this.pathStepIndex < this.pathLength && this.pathDirections[this.pathStepIndex] == 2) {
               if (GameState.spriteFrame < 5) {
                  GameState.spriteFrame = 6;
               }

               // The same frames serve both facings.
               this.playerSprite.setTransform(Sprite.TRANS_MIRROR);
               // Each direction pairs a screen step of 8 by 4 with a cell change. The world offset
               // moves the opposite way, subject to the screen-position test, so the view follows
               // the player.
               this.animatePlayer(-this.walkStepX, -this.walkStepY, -1, 0);
               if (GameState.playerScreenY - 32 <= 60 || GameState.playerScreenY + 32 >= 200 || GameState.playerScreenX + 64 >= 160 || GameState.playerScreenX - 64 <= 60) {
                  GameState.worldX += this.walkStepX;
                  GameState.worldY += this.walkStepY;
                  // Column moves also shift homeCamX and homeCamX2 by one per cell, on the second
                  // sub-step.
                  if (GameState.animCount == 2) {
                     --GameState.homeCamX;
                     --GameState.homeCamX2;
                  }
               }
            } else if (this.pathStepIndex < this.pathLength && this.pathDirections[this.pathStepIndex] == 1) {
               this.playerSprite.setTransform(Sprite.TRANS_NONE);
               if (GameState.spriteFrame > 4) {
                  GameState.spriteFrame = 0;
               }

               this.animatePlayer(this.walkStepX, this.walkStepY, 1, 0);
               if (GameState.playerScreenY - 32 <= 60 || GameState.playerScreenY + 32 >= 200 || GameState.playerScreenX + 64 >= 160 || GameState.playerScreenX - 64 <= 60) {
                  GameState.worldX -= this.walkStepX;
                  GameState.worldY -= this.walkStepY;
                  if (GameState.animCount == 2) {
                     ++GameState.homeCamX;
                     ++GameState.homeCamX2;
                  }
               }
            } else if (this.pathStepIndex < this.pathLength && this.pathDirections[this.pathStepIndex] == 3) {
               this.playerSprite.setTransform(Sprite.TRANS_NONE);
               if (GameState.spriteFrame < 5) {
                  GameState.spriteFrame = 6;
               }

               this.animatePlayer(this.walkStepX, -this.walkStepY, 0, -1);
               if (GameState.playerScreenY - 32 <= 60 || GameState.playerScreenY + 32 >= 200 || GameState.playerScreenX + 64 >= 160 || GameState.playerScreenX - 64 <= 60) {
                  GameState.worldX -= this.walkStepX;
                  GameState.worldY += this.walkStepY;
               }
            } else if (this.pathStepIndex < this.pathLength && this.pathDirections[this.pathStepIndex] == 4) {
               this.playerSprite.setTransform(Sprite.TRANS_MIRROR);
               if (GameState.spriteFrame > 4) {
                  GameState.spriteFrame = 0;
               }

               this.animatePlayer(-this.walkStepX, this.walkStepY, 0, 1);
               if (GameState.playerScreenY - 32 <= 60 || GameState.playerScreenY + 32 >= 200 || GameState.playerScreenX + 64 >= 160 || GameState.playerScreenX - 64 <= 60) {
                  GameState.worldX += this.walkStepX;
                  GameState.worldY -= this.walkStepY;
               }
            } else {
               // With no tool the walk ends: the idle frame is shown and the camera is stored for
               // the next walk.
               if (GameState.toolIndex == 0) {
                  this.playerSprite.setTransform(Sprite.TRANS_NONE);
                  GameState.spriteFrame = 0;
                  this.playerSprite.setFrame(GameState.spriteFrame);
                  this.savePlayerPosition();
                  return;
               }

               // First frame of a job: the sprite swaps to the action sheet for the current mode
               // (8 frames), and the floating text is anchored at the cell's screen position.
               if (this.animSubstep == 0) {
                  switch(GameState.actionMode) {
                  case 1:
                     this.playerSprite.setImage(GameState.protagArando, GameState.protagArando.getWidth() / 8, GameState.protagArando.getHeight());
                     this.playerSprite.setTransform(Sprite.TRANS_NONE);
                     break;
                  case 2:
                  case 3:
                     this.playerSprite.setImage(GameState.sembrando, GameState.sembrando.getWidth() / 8, GameState.sembrando.getHeight());
                     break;
                  case 4:
                     this.playerSprite.setImage(GameState.recogiendo, GameState.recogiendo.getWidth() / 8, GameState.recogiendo.getHeight());
                     break;
                  default:
                     break;
                  }

                  GameState.floatingTextX = GameState.cellScreenX;
                  GameState.floatingTextY = GameState.cellScreenY;
               }

               // Frames 0 to 3 loop. Each wrap counts one cycle, and the second completes the job
               // after about 800 ms.
               if (GameState.spriteFrame >= 4) {
                  GameState.spriteFrame = 0;
                  ++this.animSubstep;
               }

               this.playerSprite.setFrame(GameState.spriteFrame);
               // Job done: this cell's mark is cleared, the walking sheet restored and the action
               // for actionMode applied, then the next marked neighbour is sought.
               if (this.animSubstep == 2) {
                  this.plannedTiles[GameState.cursorRow][GameState.cursorCol] = 0;
                  this.animSubstep = 0;
                  GameState.floatingTextX = -50;
                  GameState.floatingTextY = -50;
                  this.playerSprite.setImage(GameState.protagonista, GameState.protagonista.getWidth() / 10, GameState.protagonista.getHeight());
                  switch(GameState.actionMode) {
                  case 1:
                     this.placeBuilding();
                     break;
                  case 2:
                  case 3:
                     this.placeWorker();
                     break;
                  case 4:
                     this.finishHarvest();
                     break;
                  case 6:
                     this.tileMap[GameState.cursorRow][GameState.cursorCol] = 0;
                     break;
                  default:
                     break;
                  }

                  this.stepTowardTarget();
               }
            }
         }

         this.drawFloatingPrice(g);
      }
   }

   /**
    * The text rises 3 pixels per frame from the cell. Plowing always shows -$25, the cost
    * placeBuilding charges, sowing shows the seed price and harvesting the XP gain; other modes
    * keep the previous text. Ending a job moves its anchor to -50,-50, off the screen.
    */
   private void drawFloatingPrice(Graphics g) {
      GameState.floatingTextY -= 3;
      switch(GameState.actionMode) {
      case 1:
         this.floatingText = "-$25";
         break;
      case 2:
         this.floatingText = "-$" + String.valueOf(GameState.shopPrice);
         break;
      case 4:
         this.floatingText = "+" + String.valueOf(GameState.xpGain) + "XP";
         break;
      default:
         break;
      }

      BitmapFont.drawText(g, GameState.floatingTextX, GameState.floatingTextY, Graphics.HCENTER, GameState.fontYellow, this.floatingText, GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * A full store stops the job and clears every mark. Otherwise the cell turns to code 4 and the
    * crop is collected.
    */
   private void finishHarvest() {
      if (GameState.maxSlots == GameState.usedSlots) {
         this.playerMoving = false;
         this.clearPlanMarks();
      } else {
         this.tileMap[GameState.cursorRow][GameState.cursorCol] = 4;
         this.collectItemAt();
      }
   }

   /**
    * Called after a step onto a marked neighbour. If that cell is marked blocked, its mark is
    * dropped and the search moves on at once, so blocked cells are walked through without acting.
    */
   private void clearSelectedTile() {
      if (this.plannedTiles[GameState.cursorRow][GameState.cursorCol] == GameState.planBlocked) {
         this.plannedTiles[GameState.cursorRow][GameState.cursorCol] = 0;
         this.stepTowardTarget();
      }

   }

   /**
    * Ends movement and stores the camera. Walks start by restoring these values, which undoes any
    * panning done with the cursor since the player last stopped.
    */
   private void savePlayerPosition() {
      this.playerMoving = false;
      GameState.savedWorldX = GameState.worldX;
      GameState.savedWorldY = GameState.worldY;
      GameState.savedHomeCamX2 = GameState.homeCamX2;
      GameState.savedHomeCamY2 = GameState.homeCamY2;
      GameState.savedHomeCamX = GameState.homeCamX;
      GameState.savedHomeCamY = GameState.homeCamY;
   }

   /**
    * Looks at the cursor's neighbours in the order column plus one, column minus one, row plus
    * one, row minus one for a cell marked with the current action or as blocked. The first one
    * found becomes the cursor and gets a path entry and a facing frame, so animatePlayerWalk walks
    * there next. With none, the job ends.
    */
   private void stepTowardTarget() {
      if (this.plannedTiles[GameState.cursorRow][GameState.cursorCol + 1] != GameState.actionMode && this.plannedTiles[GameState.cursorRow][GameState.cursorCol + 1] != GameState.planBlocked) {
         if (this.plannedTiles[GameState.cursorRow][GameState.cursorCol - 1] != GameState.actionMode && this.plannedTiles[GameState.cursorRow][GameState.cursorCol - 1] != GameState.planBlocked) {
            if (this.plannedTiles[GameState.cursorRow + 1][GameState.cursorCol] != GameState.actionMode && this.plannedTiles[GameState.cursorRow + 1][GameState.cursorCol] != GameState.planBlocked) {
               if (this.plannedTiles[GameState.cursorRow - 1][GameState.cursorCol] != GameState.actionMode && this.plannedTiles[GameState.cursorRow - 1][GameState.cursorCol] != GameState.planBlocked) {
                  this.savePlayerPosition();
               } else {
                  --GameState.cursorRow;
                  this.pathDirections[this.pathLength] = 3;
                  ++this.pathLength;
                  GameState.spriteFrame = 5;
                  this.clearSelectedTile();
               }
            } else {
               ++GameState.cursorRow;
               this.pathDirections[this.pathLength] = 4;
               ++this.pathLength;
               GameState.spriteFrame = 0;
               this.clearSelectedTile();
            }
         } else {
            --GameState.cursorCol;
            this.pathDirections[this.pathLength] = 2;
            ++this.pathLength;
            GameState.spriteFrame = 5;
            this.clearSelectedTile();
         }
      } else {
         ++GameState.cursorCol;
         this.pathDirections[this.pathLength] = 1;
         ++this.pathLength;
         GameState.spriteFrame = 0;
         this.clearSelectedTile();
      }

   }

   // Marks a building's corner tile with 5 and fills its diamond footprint with the building type.
   private void placePlotArea(int type, int col, int row) {
      // Each line takes width steps, one column right and one row up per step, and each next line
      // starts one cell down and right. The box filled is rows row - width + 1 to row + height - 1
      // and columns col + 1 to col + height + width - 2, overwriting any code but 5. Storage
      // (width 3, height 5) at column 7, row 14 fills rows 12 to 18 and columns 8 to 13.
      int rowStartCol = col;
      int rowStartRow = row;
      int currentCol = col;
      int currentRow = row;
      int width = 3;
      int height = 5;
      int buildingType = 20;
      switch(type) {
      // Types 0, 1 and 2 are the shop's buildings; any other type places storage.
      case 0:
         width = 3;
         height = 5;
         GameState.shopPrice = 0;
         buildingType = 18;
         break;
      case 1:
         width = 3;
         height = 4;
         GameState.shopPrice = 0;
         buildingType = 19;
         break;
      case 2:
         width = 2;
         height = 5;
         GameState.shopPrice = 0;
         buildingType = 17;
         break;
      default:
         break;
      }

      this.tileMap[currentRow][currentCol] = 5;
      int topRow = 0;
      int rightCol = 0;
      int bottomRow = 0;
      int leftCol = currentCol;

      for(int line = 0; line < height; ++line) {
         for(int step = 0; step < width; ++step) {
            if (line == 0 && step == width - 1) {
               topRow = currentRow;
            } else if (line == height - 1 && step == 0) {
               bottomRow = currentRow;
            } else if (line == height - 1 && step == width - 1) {
               rightCol = currentCol;
            }

            ++currentCol;
            --currentRow;
         }

         currentCol = rowStartCol;
         currentRow = rowStartRow;
         ++currentCol;
         ++currentRow;
         rowStartCol = currentCol;
         rowStartRow = currentRow;
      }

      for(int fillRow = topRow; fillRow <= bottomRow; ++fillRow) {
         for(int fillCol = leftCol + 1; fillCol <= rightCol; ++fillCol) {
            if (this.tileMap[fillRow][fillCol] != 5) {
               this.tileMap[fillRow][fillCol] = buildingType;
            }
         }
      }

   }

   /**
    * Plants the selected crop on tilled soil. It needs money above the seed price, not equal to
    * it, reuses a freed placedCrops index before appending, turns the cell to 2 and charges the
    * price. Short of money, the job stops and all marks are cleared.
    */
   private void placeWorker() {
      if (GameState.money - GameState.shopPrice <= 0) {
         this.playerMoving = false;
         this.clearPlanMarks();
      } else {
         if (this.tileMap[GameState.cursorRow][GameState.cursorCol] == 1) {
            if (this.freeSlotCount == 0) {
               this.placedCrops[GameState.placedCount] = new PlacedCrop(GameState.plantSheets[GameState.cropId], GameState.cropId);
               this.placedCrops[GameState.placedCount].col = GameState.cursorCol;
               this.placedCrops[GameState.placedCount].row = GameState.cursorRow;
               ++GameState.placedCount;
            } else {
               --this.freeSlotCount;
               this.placedCrops[this.freeSlots[this.freeSlotCount]] = null;
               this.placedCrops[this.freeSlots[this.freeSlotCount]] = new PlacedCrop(GameState.plantSheets[GameState.cropId], GameState.cropId);
               this.placedCrops[this.freeSlots[this.freeSlotCount]].col = GameState.cursorCol;
               this.placedCrops[this.freeSlots[this.freeSlotCount]].row = GameState.cursorRow;
            }

            this.tileMap[GameState.cursorRow][GameState.cursorCol] = 2;
            GameState.money -= GameState.shopPrice;
         }

      }
   }

   /**
    * Inventory summary built by handleItemMenuKey; text 78 appears when it is empty.
    */
   private void drawInventoryList(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.missionBoard, 0, 0, 20);
      g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      BitmapFont.drawText(g, this.centerX, 67, Graphics.HCENTER, GameState.fontDark, this.textTable.getText(58), GameState.activeWidths, GameState.glyphTable, 20);
      int iconX = 30;
      int iconY = 111;
      int textY = 133;

      for(int entry = 0; entry < this.inventoryCount; ++entry) {
         g.drawImage(GameState.seedImages[this.inventoryItems[entry][0]], iconX, iconY, 3);
         BitmapFont.drawText(g, iconX, textY, Graphics.HCENTER, GameState.fontYellow, String.valueOf(this.inventoryItems[entry][1]), GameState.activeWidths, GameState.glyphTable, 20);
         iconX += 60;
         // Four icons fit the 240-pixel width. After the fourth the list continues on a second row
         // 60 pixels lower, from the left again.
         if (entry == 3) {
            iconX = 30;
            iconY += 60;
            textY += 60;
         }
      }

      if (this.inventoryCount == 0) {
         BitmapFont.drawText(g, this.centerX, 140, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(78), GameState.activeWidths, GameState.glyphTable, 20);
      }

      BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(99), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Shows target minus remaining over the target for each used mission slot, for example 3/10
    * when 7 are left.
    */
   private void drawMissionProgress(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.missionBoard, 0, 0, 20);
      g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      BitmapFont.drawText(g, this.centerX, 67, Graphics.HCENTER, GameState.fontDark, this.textTable.getText(66), GameState.activeWidths, GameState.glyphTable, 20);
      int iconX = 40;

      for(int slot = 0; slot < 5; ++slot) {
         if (GameState.missionCrops[this.levelIndex][slot] != -1) {
            g.drawImage(GameState.seedImages[GameState.missionCrops[this.levelIndex][slot]], iconX, 111, 3);
            BitmapFont.drawText(g, iconX, 133, Graphics.HCENTER, GameState.fontYellow, String.valueOf(GameState.missionTargets[this.levelIndex][slot] - GameState.missionRemaining[this.levelIndex][slot]) + "/" + String.valueOf(GameState.missionTargets[this.levelIndex][slot]), GameState.activeWidths, GameState.glyphTable, 20);
         }

         iconX += 80;
      }

      BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(99), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Tills the cursor cell for 25 when it is empty (0) or harvested (4); money may reach exactly
    * 0. With less than 25 the job stops and all marks are cleared, and other cells are skipped
    * without charge.
    */
   private void placeBuilding() {
      if (GameState.money - 25 < 0) {
         this.playerMoving = false;
         this.clearPlanMarks();
      } else if (this.tileMap[GameState.cursorRow][GameState.cursorCol] == 0 || this.tileMap[GameState.cursorRow][GameState.cursorCol] == 4) {
         this.tileMap[GameState.cursorRow][GameState.cursorCol] = 1;
         GameState.money -= 25;
      }

   }

   /**
    * On the crop tab it sets shopPrice, shopValue and xpGain for the selected crop and selects
    * sowing (mode 2). On the building tab it already selects tool 5 and mode 5, and sets price and
    * value. The handlers call it after every change, so a purchase reads current values.
    */
   private void updateShopPrices() {
      switch(this.shopTab) {
      case 0:
         switch(GameState.shopCropIndex) {
         case 0:
            GameState.shopPrice = 25;
            GameState.shopValue = 70;
            GameState.xpGain = 1;
            break;
         case 1:
            GameState.shopPrice = 45;
            GameState.shopValue = 110;
            GameState.xpGain = 2;
            break;
         case 2:
            GameState.shopPrice = 55;
            GameState.shopValue = 150;
            GameState.xpGain = 3;
            break;
         case 3:
            GameState.shopPrice = 60;
            GameState.shopValue = 190;
            GameState.xpGain = 2;
            break;
         case 4:
            GameState.shopPrice = 15;
            GameState.shopValue = 160;
            GameState.xpGain = 3;
            break;
         case 5:
            GameState.shopPrice = 75;
            GameState.shopValue = 350;
            GameState.xpGain = 4;
            break;
         case 6:
            GameState.shopPrice = 90;
            GameState.shopValue = 350;
            GameState.xpGain = 5;
            break;
         case 7:
            GameState.shopPrice = 140;
            GameState.shopValue = 445;
            GameState.xpGain = 4;
            break;
         case 8:
            GameState.shopPrice = 390;
            GameState.shopValue = 525;
            GameState.xpGain = 5;
            break;
         case 9:
            GameState.shopPrice = 160;
            GameState.shopValue = 585;
            GameState.xpGain = 4;
            break;
         case 10:
            GameState.shopPrice = 210;
            GameState.shopValue = 595;
            GameState.xpGain = 5;
            break;
         case 11:
            GameState.shopPrice = 295;
            GameState.shopValue = 720;
            GameState.xpGain = 6;
            break;
         case 12:
            GameState.shopPrice = 520;
            GameState.shopValue = 1000;
            GameState.xpGain = 7;
            break;
         default:
            break;
         }

         GameState.actionMode = 2;
         return;
      case 1:
         GameState.toolIndex = 5;
         GameState.actionMode = 5;
         switch(GameState.shopBuildingIndex) {
         case 0:
            GameState.shopPrice = 5000;
            GameState.shopValue = 2500;
            return;
         case 1:
            GameState.shopPrice = 7000;
            GameState.shopValue = 3500;
            return;
         case 2:
            GameState.shopPrice = 10000;
            GameState.shopValue = 5000;
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Building names by shop index, text keys 92 to 94; other indices get the literal fallback.
    */
   private String getTierLabel(int tier) {
      String label = "TOMATO";
      switch(tier) {
      case 0:
         label = this.textTable.getText(92);
         break;
      case 1:
         label = this.textTable.getText(93);
         break;
      case 2:
         label = this.textTable.getText(94);
         break;
      default:
         break;
      }

      return label;
   }

   /**
    * Crop names by index: 0 to 7 use keys 79 to 86 in order, 8 uses 91, and 9 to 12 use 87 to 90.
    */
   private String getCropName(int crop) {
      String name = "TOMATO";
      switch(crop) {
      case 0:
         name = this.textTable.getText(79);
         break;
      case 1:
         name = this.textTable.getText(80);
         break;
      case 2:
         name = this.textTable.getText(81);
         break;
      case 3:
         name = this.textTable.getText(82);
         break;
      case 4:
         name = this.textTable.getText(83);
         break;
      case 5:
         name = this.textTable.getText(84);
         break;
      case 6:
         name = this.textTable.getText(85);
         break;
      case 7:
         name = this.textTable.getText(86);
         break;
      case 8:
         name = this.textTable.getText(91);
         break;
      case 9:
         name = this.textTable.getText(87);
         break;
      case 10:
         name = this.textTable.getText(88);
         break;
      case 11:
         name = this.textTable.getText(89);
         break;
      case 12:
         name = this.textTable.getText(90);
         break;
      default:
         break;
      }

      return name;
   }

   /**
    * Charges shopPrice and adds xpGain. Reaching the threshold keeps the excess: 8 XP with
    * threshold 10 and a gain of 3 gives 1 XP and the next playerLevel. playerLevel never passes
    * 11; at the cap the XP is still reduced but no level-up screen opens.
    */
   private void applyHarvestReward() {
      GameState.money -= GameState.shopPrice;
      GameState.xp += GameState.xpGain;
      if (GameState.xp >= GameState.xpPerLevel[GameState.playerLevel]) {
         GameState.xp -= GameState.xpPerLevel[GameState.playerLevel];
         ++GameState.playerLevel;
         if (GameState.playerLevel > 11) {
            --GameState.playerLevel;
            return;
         }

         this.screenState = 16;
         // Checked before currentLevel rises; drawMissionScreen reads the same entry as
         // tierIndices[currentLevel - 2].
         this.pendingUnlock = GameState.tierIndices[GameState.currentLevel - 1] != -1;
         ++GameState.currentLevel;
      }

   }

   /**
    * Draws an overlay image on a cell and, unless the cursor is hidden or selection mode is on, a
    * cursor icon centred in the 64 by 32 cell. The icon is the tool when the cursor's cell is not
    * a building and showTool is set, or the plain cursor over a building outside the build screen.
    * cellScreenX/Y end each frame on the last overlay drawn, the cursor cell unless marked cells
    * follow it.
    */
   private void drawTileSprite(Graphics g, Image image, int x, int y, boolean showTool) {
      g.drawImage(image, x + GameState.worldX, y + GameState.worldY, 20);
      if (!this.hideCursor && this.screenState != 13) {
         if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
            if (showTool) {
               g.drawImage(GameState.cursorImages[GameState.toolIndex], x + GameState.worldX + (32 - GameState.cursorImages[GameState.toolIndex].getWidth() / 2), y + GameState.worldY + (16 - GameState.cursorImages[GameState.toolIndex].getHeight() / 2), 20);
            }
         } else if (this.screenState != 15) {
            g.drawImage(GameState.cursorImage, x + GameState.worldX + (32 - GameState.cursorImage.getWidth() / 2), y + GameState.worldY + (16 - GameState.cursorImage.getHeight() / 2), 20);
         }
      }

      GameState.cellScreenX = x + GameState.worldX;
      GameState.cellScreenY = y + GameState.worldY;
   }

   /**
    * Codes 17 to 20 are building footprint cells.
    */
   private static boolean isBuildingType(int type) {
      boolean building = false;
      switch(type) {
      case 17:
         building = true;
         break;
      case 18:
         building = true;
         break;
      case 19:
         building = true;
         break;
      case 20:
         building = true;
         break;
      default:
         break;
      }

      return building;
   }

   /**
    * Draws the map-file entry for a cell index. 0 draws nothing, values below 96 are tiles of the
    * tile sheet, 96 to 249 are main house tiles (value minus 95, so 100 is tile 5), and 250 or
    * more draw nothing. Cells far outside the screen are skipped.
    */
   private void drawCellIcon(Graphics g, int x, int y, int index) {
      if (Integer.parseInt(this.levelTextTable.getText(index)) == 0) {
         return;
      }

      if (x + GameState.worldX + 64 >= -64 && x + GameState.worldX + 64 <= this.getWidth() + 64 && y + GameState.worldY + 32 <= this.getHeight() + 32 && y + GameState.worldY + 32 >= -32) {
         if (Integer.parseInt(this.levelTextTable.getText(index)) < 96) {
            GameState.tiles.drawTile(g, Integer.parseInt(this.levelTextTable.getText(index)), x + GameState.worldX, y + GameState.worldY, 5, 19);
            return;
         }

         if (Integer.parseInt(this.levelTextTable.getText(index)) >= 250) {
            return;
         }

         GameState.mainHouse.drawTile(g, Integer.parseInt(this.levelTextTable.getText(index)) - 95, x + GameState.worldX, y + GameState.worldY, 7, 15);
      }
   }

   /**
    * Places the sprite relative to the cell corner plus the step offset in progress, and records
    * the cell's screen position, which animatePlayerWalk tests for scrolling.
    */
   private void drawPlayerSprite(Graphics g, int x, int y) {
      this.playerSprite.setPosition(x + GameState.worldX + GameState.animOffsetX + 7, y + GameState.worldY + GameState.animOffsetY - 59);
      GameState.playerScreenX = x + GameState.worldX;
      GameState.playerScreenY = y + GameState.worldY;
      this.playerSprite.paint(g);
   }

   // First pass draws the ground and building shadows, second pass the objects, player and markers.
   private void drawTileGrid(Graphics g) {
      // The cell index runs on across both passes. The first pass draws map entries 1 to mapRows *
      // mapCols and the second the next mapRows * mapCols, so the map file holds a ground layer
      // followed by an object layer.
      int tileIndex = 1;

      for(byte pass = 0; pass < 2; ++pass) {
         // Isometric layout: row r, column c sits at x = mapCols * 32 - 32r + 32c and y = 16r +
         // 16c before the world offset, each row starting 32 pixels further left and 16 lower.
         int rowX = GameState.mapCols * 64 / 2;
         int rowY = 0;

         for(byte row = 0; row < GameState.mapRows; ++row) {
            int x = rowX;
            int y = rowY;

            for(byte col = 0; col < GameState.mapCols; ++col) {
               this.drawCellIcon(g, x, y, tileIndex);
               if (pass == 1) {
                  // A standing player is drawn under the cell's content, and a player between
                  // cells over it.
                  if (row == GameState.playerRow && col == GameState.playerCol && GameState.animOffsetX == 0 && GameState.animOffsetY == 0) {
                     this.drawPlayerSprite(g, x, y);
                  }

                  this.drawTileCell(g, row, col, x, y);
                  if (row == GameState.playerRow && col == GameState.playerCol && (GameState.animOffsetX != 0 || GameState.animOffsetY != 0)) {
                     this.drawPlayerSprite(g, x, y);
                  }

                  // Marked cells get the green overlay, blocked ones the red frame, and the cursor
                  // cell the green overlay with the tool icon.
                  if (this.plannedTiles[row][col] != 0 && this.plannedTiles[row][col] != GameState.planBlocked) {
                     this.drawTileSprite(g, GameState.greenTransparent, x, y, false);
                  } else if (this.plannedTiles[row][col] == GameState.planBlocked) {
                     this.drawTileSprite(g, GameState.redFrame, x, y, false);
                  }

                  if (GameState.cursorCol == col && GameState.cursorRow == row) {
                     this.drawTileSprite(g, GameState.greenTransparent, x, y, true);
                  }
               } else if (isBuildingType(this.tileMap[row][col]) && row >= GameState.minRow && row <= GameState.maxRow && col >= GameState.minCol && col <= GameState.maxCol) {
                  // First pass: building cells inside the bounds get a soil base under the
                  // building image drawn in the second pass.
                  g.drawImage(GameState.unplowedSoil, GameState.worldX + x, GameState.worldY + y, 20);
               }

               // Each column step moves half a tile right and down.
               ++tileIndex;
               x += 32;
               y += 16;
            }

            rowX -= 32;
            rowY += 16;
         }
      }

   }

   /**
    * Image per building code: 17, 18 and 19 use buildingImages 2, 0 and 1, and 20 the storage
    * image.
    */
   private static void drawBuildingIcon(Graphics g, int x, int y, int type) {
      Image image = null;
      switch(type) {
      case 17:
         image = GameState.buildingImages[2];
         break;
      case 18:
         image = GameState.buildingImages[0];
         break;
      case 19:
         image = GameState.buildingImages[1];
         break;
      case 20:
         image = GameState.storageImage;
         break;
      default:
         break;
      }

      g.drawImage(image, GameState.worldX + x, GameState.worldY + y, 20);
   }

   /**
    * Second-pass content: tilled soil; the crop found at this cell, drawn 32 pixels higher at its
    * stage frame; harvested soil; or, on a code 5 corner, the building whose code fills the cell
    * diagonally after it. Footprint cells draw nothing themselves.
    */
   private void drawTileCell(Graphics g, int row, int col, int x, int y) {
      switch(this.tileMap[row][col]) {
      case 1:
         g.drawImage(GameState.tilledSoil, GameState.worldX + x, GameState.worldY + y, 20);
         return;
      case 2:
         for(int crop = 0; crop < GameState.placedCount; ++crop) {
            if (this.placedCrops[crop].col == col && this.placedCrops[crop].row == row) {
               this.placedCrops[crop].sprite.drawTile(g, this.placedCrops[crop].stage, GameState.worldX + x, GameState.worldY + y - 32, 1, 8);
               return;
            }
         }
         break;
      case 4:
         g.drawImage(GameState.unplowedSoil, GameState.worldX + x, GameState.worldY + y, 20);
         return;
      case 5:
         drawBuildingIcon(g, x, y, this.tileMap[row + 1][col + 1]);
         return;
      case 6:
         return;
      default:
         break;
      }

   }

   private void drawCredits(Graphics g) {
      g.drawImage(GameState.menuBackground, 0, 0, 20);
      g.drawImage(GameState.missionBoard, this.centerX - GameState.missionBoard.getWidth() / 2, 0, 20);
      g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      BitmapFont.drawText(g, this.centerX, 80, Graphics.HCENTER, GameState.fontDark, "Example Studio Ltd", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 100, Graphics.HCENTER, GameState.fontDark, "Happy Farmer", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 120, Graphics.HCENTER, GameState.fontDark, "Version 1.0", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 140, Graphics.HCENTER, GameState.fontDark, "All rights reserved", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 160, Graphics.HCENTER, GameState.fontDark, "www.studio.example", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 180, Graphics.HCENTER, GameState.fontDark, "help@studio.example", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 200, Graphics.HCENTER, GameState.fontDark, "Sample Street 1", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 220, Graphics.HCENTER, GameState.fontDark, "00000 Sampletown", GameState.activeWidths, GameState.glyphTable, 20);
      BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(29), GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Shared dialog: the farm or the menu background, a board, an optional starred title, and the
    * body wrapped at wrapWidth characters, 18 pixels per line from y 100. When the body has more
    * lines than visibleLines, only visibleLines from scrollOffset are drawn, with arrows at y 93
    * and 229. The scroll handlers keep scrollOffset + visibleLines at most lineCount, so with 9
    * lines and 7 visible the offset runs from 0 to 2. confirmStyle swaps the green button for X
    * and OK.
    */
   private void drawDialog(Graphics g, String body, String buttonLabel, String title, boolean confirmStyle) {
      if (this.useWorldBackdrop) {
         this.drawGameWorld(g);
      } else {
         g.setColor(7263235);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.drawImage(GameState.menuBackground, 0, 0, 20);
      }

      g.drawImage(GameState.missionBoard, 0, 0, 20);
      if (!confirmStyle) {
         g.drawImage(GameState.greenButton, this.centerX - GameState.greenButton.getWidth() / 2, 240, 20);
      }

      if (title != null) {
         g.drawImage(GameState.starImage, 20, 63, 20);
         g.drawImage(GameState.starImage, 192, 63, 20);
         BitmapFont.drawText(g, this.centerX, 67, Graphics.HCENTER, GameState.fontYellow, title, GameState.activeWidths, GameState.glyphTable, 20);
      }

      String[] texts = new String[10];
      texts[0] = body.trim();
      String[] lines = this.wrapText(texts, this.wrapWidth, 1);
      int y = 100;
      int shownLines;
      if (this.lineCount <= GameState.visibleLines) {
         shownLines = this.lineCount;
         // A body that fits resets any scroll left from an earlier dialog.
         GameState.scrollOffset = 0;
      } else {
         shownLines = GameState.visibleLines;
         g.drawImage(GameState.arrowDown, this.centerX, 229, 3);
         g.drawImage(GameState.arrowUp, this.centerX, 93, 3);
      }

      for(int line = GameState.scrollOffset; line < shownLines + GameState.scrollOffset; ++line) {
         BitmapFont.drawText(g, this.centerX, y, Graphics.HCENTER, GameState.fontDarkMed, lines[line], GameState.activeWidthsB, GameState.glyphTable, 15);
         y += 18;
      }

      if (!confirmStyle) {
         BitmapFont.drawText(g, this.centerX, 247, Graphics.HCENTER, GameState.fontYellow, buttonLabel, GameState.activeWidths, GameState.glyphTable, 20);
         return;
      }

      g.drawImage(GameState.xIcon, 25, 245, 20);
      BitmapFont.drawText(g, 190, 255, Graphics.LEFT, GameState.fontYellow, "OK", GameState.activeWidths, GameState.glyphTable, 20);
   }

   /**
    * Entry point for hardware keys and for the codes the tap handlers pass in. getGameAction
    * throws for codes it does not know, and the action then stays 0, which isBackKey and
    * isSelectKey accept.
    */
   public final void keyPressed(int key) {
      int action = 0;

      try {
         action = this.getGameAction(key);
      } catch (Exception e) {
      }

      switch(this.screenState) {
      case 0:
         return;
      case 1:
         return;
      case 2:
      case 4:
      case 22:
      case 25:
         this.handleMainMenuKey(key, action);
         return;
      case 5:
         this.handleCreditsKey(key, action);
         return;
      case 6:
         this.handleBoardKey(key, action);
         return;
      case 10:
         // Keys are ignored while the player walks or works.
         if (!this.playerMoving) {
            this.handleGameplayKey(key, action);
            return;
         }
         break;
      case 11:
         this.handleItemMenuKey(key, action);
         return;
      case 12:
         this.handleMissionIntroKey(key, action);
         return;
      case 13:
         if (!this.playerMoving) {
            this.handleWalkKey(key, action);
            return;
         }
         break;
      case 14:
         this.handleShopKey(key, action);
         return;
      case 15:
         this.handleBuildKey(key, action);
         return;
      case 16:
         this.handleLevelUpKey(key, action);
         return;
      case 17:
         this.handleInfoKey(key, action);
         return;
      case 18:
         this.handleInfoKey(key, action);
         return;
      case 19:
         this.handleStatsKey(key, action);
         return;
      case 20:
         this.handleNewGameKey(key, action);
         return;
      case 21:
         this.handleGameCompleteKey(key, action);
         return;
      case 23:
         this.handleLevelKey(key, action);
         return;
      case 24:
         this.handleSplashKey(key, action);
         return;
      case 26:
         this.handleMissionKey(key, action);
         return;
      case 27:
         this.handleExitKey(key, action);
         return;
      case 28:
         this.handleMenuKey(key, action);
         return;
      case 29:
         this.handleSplashKey(key, action);
         break;
      default:
         break;
      }

   }

   /**
    * Language screen. The select key leaves for the main menu only when the screen came from
    * options. Fire or the back key stores the choice: the string table path for languageIndex (the
    * Vietnamese one whenever isVietnamese is set) is loaded and written as the only record of the
    * idioms store. Left and right cycle the flags and start a slide from -135 or 354.
    */
   private void handleMenuKey(int key, int action) {
      if (isSelectKey(key, action)) {
         if (this.useWorldBackdrop) {
            this.screenState = 2;
            this.loadScreenImages();
            return;
         }
      } else {
         if (action == Canvas.FIRE || key == Canvas.KEY_NUM5 || isBackKey(key, action)) {
            // Opened from options it returns there; at the first start it goes on to the start
            // prompt.
            this.screenState = this.useWorldBackdrop ? (byte)4 : (byte)29;
            this.saveStoreIdioms.clear();
            switch(GameState.languageIndex) {
            case 0:
               this.stringTableResource = "/unicode_es.txt";
               break;
            case 1:
               this.stringTableResource = "/unicode_it.txt";
               break;
            case 2:
               this.stringTableResource = "/unicode_al.txt";
               break;
            case 3:
               this.stringTableResource = "/unicode_fr.txt";
               break;
            case 4:
               this.stringTableResource = "/unicode_en.txt";
               break;
            case 5:
               this.stringTableResource = "/unicode_ru.txt";
               break;
            case 6:
               this.stringTableResource = "/unicode_pl.txt";
               break;
            case 7:
               this.stringTableResource = "/unicode_cz.txt";
               break;
            default:
               break;
            }

            if (GameState.isVietnamese) {
               this.stringTableResource = "/unicode_vt.txt";
            }

            this.loadStringTable();
            this.saveStoreIdioms.write(this.stringTableResource);
            this.loadScreenImages();
            return;
         }

         if (action != Canvas.LEFT && key != Canvas.KEY_NUM4) {
            if ((action == Canvas.RIGHT || key == Canvas.KEY_NUM6) && !GameState.scrollingRight && !GameState.scrollingLeft) {
               ++GameState.languageIndex;
               // Going right, the normal set cycles 0 to 4 and the extended set 5 to 7, so 4 wraps
               // to 0. Going left wraps to 4, or to the last flag.
               if (GameState.languageIndex > 4 && !GameState.extendedLanguages) {
                  GameState.languageIndex = 0;
               } else if (GameState.languageIndex > 7 && GameState.extendedLanguages) {
                  GameState.languageIndex = 5;
               }

               GameState.languageScrollX = -135;
               GameState.scrollingRight = true;
            }
         } else if (!GameState.scrollingRight && !GameState.scrollingLeft) {
            --GameState.languageIndex;
            if (GameState.languageIndex < 0 && !GameState.extendedLanguages) {
               GameState.languageIndex = 4;
            } else if (GameState.languageIndex < 5 && GameState.extendedLanguages) {
               GameState.languageIndex = GameState.flagImages.length - 1;
            }

            GameState.languageScrollX = 354;
            GameState.scrollingLeft = true;
            return;
         }
      }
   }

   /**
    * Level map: fire opens the mission intro for levelIndex with title key 34 + 2 * levelIndex,
    * and refills the day timer from levelDayLimits.
    */
   private void handleStatsKey(int key, int action) {
      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         this.lastFrameTime = System.currentTimeMillis();
         GameState.dialogTitleKey = 34 + this.levelIndex * 2;
         this.screenState = 12;
         this.dayTimer = GameState.levelDayLimits[this.levelIndex];
         this.loadScreenImages();
      }

   }

   /**
    * Level-complete dialog: up and down scroll, and fire goes to state 21 after the tenth level,
    * otherwise back to the level map.
    */
   private void handleMissionKey(int key, int action) {
      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.scrollOffset + GameState.visibleLines + 1 <= this.lineCount) {
               ++GameState.scrollOffset;
            }
         } else if (GameState.scrollOffset - 1 >= 0) {
            --GameState.scrollOffset;
            return;
         }

         return;
      }

      this.lastFrameTime = System.currentTimeMillis();
      if (this.levelIndex == 10) {
         this.screenState = 21;
      } else {
         this.screenState = 19;
      }

      GameState.scrollOffset = 0;
   }

   /**
    * Start prompt and in-game help. On help the back key returns to the item menu; on the prompt
    * it turns sound off and opens the main menu. The select key or fire goes to the main menu from
    * either, with sound unchanged.
    */
   private void handleSplashKey(int key, int action) {
      if (isBackKey(key, action)) {
         switch(this.screenState) {
         case 24:
            this.screenState = 11;
            return;
         case 29:
            this.screenState = 2;
            this.menuItems = GameState.mainMenuItems;
            // With isVietnamese the sound toggle sits in the main menu, so its label changes to
            // text 57 here.
            if (GameState.isVietnamese) {
               this.menuItems[1] = 57;
            }

            GameState.soundEnabled = false;
            this.loadScreenImages();
            break;
         default:
            break;
         }

         return;
      }

      if (isSelectKey(key, action) || action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         switch(this.screenState) {
         case 24:
         case 29:
            this.screenState = 2;
            this.menuItems = GameState.mainMenuItems;
            this.screenState = 2;
            this.loadScreenImages();
            break;
         default:
            break;
         }
      }
   }

   /**
    * New-game intro, in confirm style: the select key returns to the main menu, and the back key
    * or fire opens the level map.
    */
   private void handleLevelKey(int key, int action) {
      if (isSelectKey(key, action)) {
         this.screenState = 2;
         this.menuItems = GameState.mainMenuItems;
         return;
      }

      if (!isBackKey(key, action) && action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.scrollOffset + GameState.visibleLines + 1 <= this.lineCount) {
               ++GameState.scrollOffset;
            }
         } else if (GameState.scrollOffset - 1 >= 0) {
            --GameState.scrollOffset;
            return;
         }

         return;
      }

      this.lastFrameTime = System.currentTimeMillis();
      this.useWorldBackdrop = false;
      this.screenState = 19;
   }

   /**
    * Final dialog: up and down scroll, and fire returns to the main menu.
    */
   private void handleGameCompleteKey(int key, int action) {
      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.scrollOffset + GameState.visibleLines + 1 <= this.lineCount) {
               ++GameState.scrollOffset;
            }
         } else if (GameState.scrollOffset - 1 >= 0) {
            --GameState.scrollOffset;
            return;
         }

         return;
      }

      this.screenState = 2;
      this.menuItems = GameState.mainMenuItems;
   }

   /**
    * Fire returns to the main menu and loads its images.
    */
   private void handleCreditsKey(int key, int action) {
      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         this.screenState = 2;
         this.menuItems = GameState.mainMenuItems;
         this.loadScreenImages();
      }

   }

   /**
    * Help text: up and down scroll, and fire returns to the help menu (state 25).
    */
   private void handleBoardKey(int key, int action) {
      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.scrollOffset + GameState.visibleLines + 1 <= this.lineCount) {
               ++GameState.scrollOffset;
            }
         } else if (GameState.scrollOffset - 1 >= 0) {
            --GameState.scrollOffset;
            return;
         }

         return;
      }

      this.screenState = 25;
      GameState.scrollOffset = 0;
   }

   /**
    * Resets money to 1000 and clears XP, levels, timers, crops, buildings, missions and inventory.
    * It clears the map and puts the player and the cursor at row 19, column 10.
    */
   private void startNewGame() {
      this.freeSlots = new int[100];
      this.placedCrops = new PlacedCrop[100];
      this.freeSlotCount = 0;
      GameState.toolIndex = 0;
      GameState.actionMode = -4;
      GameState.currentLevel = 1;
      GameState.money = 1000;
      GameState.xp = 0;
      this.levelIndex = 0;
      this.dayTimer = 600;
      this.secondsLeft = 59;
      GameState.playerLevel = 0;
      this.clearGrid();
      GameState.cursorCol = 10;
      GameState.cursorRow = 19;
      GameState.playerCol = 10;
      GameState.playerRow = 19;
      // Added to that cell's layout position from drawTileGrid, these offsets give screen x 120
      // and y 160 for any mapCols, so play starts with the cursor cell near the middle of the
      // screen.
      GameState.worldX = -(GameState.mapCols * 64 / 2) + 120 - ((GameState.cursorRow - 5) * -32 + (GameState.cursorCol - 5) * 32);
      GameState.worldY = -((GameState.cursorRow - 5) * 16 + (GameState.cursorCol - 5) * 16);
      GameState.homeCamX = this.savedCamX;
      GameState.homeCamY = this.savedCamY;
      GameState.homeCamX2 = this.savedCamX2;
      GameState.homeCamY2 = this.savedCamY2;
      GameState.savedHomeCamX = this.savedCamX;
      GameState.savedHomeCamY = this.savedCamY;
      GameState.savedHomeCamX2 = this.savedCamX2;
      GameState.savedHomeCamY2 = this.savedCamY2;
      GameState.savedWorldX = GameState.worldX;
      GameState.savedWorldY = GameState.worldY;
      GameState.tomatoBought = false;
      GameState.distillerBought = false;
      GameState.bakeryBought = false;
      GameState.tomatoSlots = 3;
      GameState.distillerSlots = 3;
      GameState.bakerySlots = 3;
      // A copy of the defaults, so mission progress leaves them unchanged for the next game.
      GameState.missionRemaining = GameState.newMissionRemaining();
      GameState.placedCount = 0;
      GameState.maxSlots = 10;
      GameState.usedSlots = 0;
      // Storage holds 50 entries. maxSlots starts at 10 and grows by storage upgrades up to 50.
      GameState.inventorySlots = new int[50];
      // The grid was cleared above, so storage is placed again at column 7, row 14.
      this.placePlotArea(20, 7, 14);
   }

   /**
    * Day ran out (state 20). The back key returns to the main menu. The select key or fire
    * continues from the saved game if there is one, otherwise starts over, and shows the level
    * map.
    */
   private void handleNewGameKey(int key, int action) {
      if (isBackKey(key, action)) {
         this.screenState = 2;
         this.menuItems = GameState.mainMenuItems;
         this.menuSelection = 0;
         return;
      }

      if (isSelectKey(key, action) || action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         this.lastFrameTime = System.currentTimeMillis();
         this.useWorldBackdrop = false;
         this.screenState = 19;
         this.saveStoreGames.read();
         if (this.saveStoreGames.recordCount != 0) {
            this.loadGame();
            return;
         }

         this.startNewGame();
      }
   }

   // Serialises the map as two digits per tile, followed by level, mission, xp and money.
   private void saveGame() {
      String data = "";

      // Tile codes below 9 get a leading zero; building codes 17 to 20 already have two digits.
      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            String cell;
            if (this.tileMap[row][col] < 9) {
               cell = "0" + String.valueOf(this.tileMap[row][col]);
            } else {
               cell = String.valueOf(this.tileMap[row][col]);
            }

            data = data + cell;
         }
      }

      // After the map come currentLevel in two digits, levelIndex in one (saveGame runs only while
      // it is below 10), xp in three, then money to the end. Level 3, mission 2, 45 XP and 1250
      // money append 03, 2, 045 and 1250.
      String levelPad = "";
      if (GameState.currentLevel <= 9) {
         levelPad = "0";
      }

      String withLevel = data + levelPad + GameState.currentLevel;
      String withMission = withLevel + String.valueOf(this.levelIndex);
      String xpPad = "";
      if (GameState.xp <= 99) {
         xpPad = "0";
      }

      if (GameState.xp <= 9) {
         xpPad = "00";
      }

      String withXp = withMission + xpPad + GameState.xp;
      String record = withXp + String.valueOf(GameState.money);
      this.saveStoreGames.clear();
      this.saveStoreGames.write(record);
   }

   /**
    * Reads the record written by saveGame with the same widths: two digits per cell, two for
    * currentLevel, one for levelIndex, three for xp, and the rest for money. playerLevel is set to
    * currentLevel - 1.
    */
   private void loadGame() {
      String[] records = this.saveStoreGames.read();
      int start = 0;
      int end = 2;

      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            this.tileMap[row][col] = Integer.parseInt(records[0].substring(start, end));
            start += 2;
            end += 2;
         }
      }

      GameState.currentLevel = Integer.parseInt(records[0].substring(start, end));
      GameState.playerLevel = GameState.currentLevel - 1;
      start += 2;
      ++end;
      this.levelIndex = Integer.parseInt(records[0].substring(start, end));
      ++start;
      end += 3;
      GameState.xp = Integer.parseInt(records[0].substring(start, end));
      start += 3;
      int length = records[0].length();
      GameState.money = Integer.parseInt(records[0].substring(start, length));
      // Crops, inventory and missions start fresh. clearUnsafeTiles keeps only building cells and
      // their corners, so plots and crops do not survive a reload.
      this.freeSlots = new int[100];
      this.placedCrops = new PlacedCrop[100];
      this.freeSlotCount = 0;
      GameState.toolIndex = 0;
      GameState.actionMode = -4;
      GameState.missionRemaining = GameState.newMissionRemaining();
      this.freeSlots = new int[100];
      this.placedCrops = new PlacedCrop[100];
      this.clearUnsafeTiles();
      this.freeSlotCount = 0;
      GameState.placedCount = 0;
      GameState.usedSlots = 0;
      GameState.inventorySlots = new int[50];
   }

   /**
    * Shared by the main menu (2), options (4), continue-or-new (22) and the help menu (25). Fire
    * acts on menuSelection according to the state, then loads images for the resulting state. Up
    * and down move the selection without wrapping.
    */
   private void handleMainMenuKey(int key, int action) {
      if (isSelectKey(key, action)) {
         if (this.screenState != 2) {
            this.menuSelection = 0;
            this.screenState = 2;
            this.menuItems = GameState.mainMenuItems;
            return;
         }
      } else {
         if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            switch(this.menuSelection) {
            case 0:
               switch(this.screenState) {
               // Main menu, first item: with a saved game the continue-or-new menu opens, without
               // one the new-game intro.
               case 2:
                  this.useWorldBackdrop = false;
                  this.saveStoreGames.read();
                  if (this.saveStoreGames.recordCount != 0) {
                     this.screenState = 22;
                     this.menuItems = GameState.continueMenuItems;
                     break;
                  }

                  this.screenState = 23;
                  break;
               case 4:
                  // Language screen from options; the flag makes it return to options.
                  this.screenState = 28;
                  this.useWorldBackdrop = true;
                  break;
               case 22:
                  this.loadGame();
                  this.lastFrameTime = System.currentTimeMillis();
                  this.useWorldBackdrop = false;
                  this.screenState = 19;
                  break;
               case 25:
                  GameState.dialogTextKey = 30;
                  this.screenState = 6;
                  this.useWorldBackdrop = false;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch(this.screenState) {
               case 2:
                  // With isVietnamese, sound toggles straight from the main menu, labelled with
                  // text 56 or 57. Otherwise the options menu opens, and its item 1 is the same
                  // toggle.
                  if (GameState.isVietnamese) {
                     if (!GameState.soundEnabled) {
                        this.menuItems[1] = 56;
                        GameState.soundEnabled = true;
                        break;
                     }

                     this.soundPlayer.stop((byte)0);
                     this.menuItems[1] = 57;
                     GameState.soundEnabled = false;
                     break;
                  }

                  this.screenState = 4;
                  this.menuItems = GameState.optionsMenuItems;
                  if (!GameState.soundEnabled) {
                     this.menuItems[1] = 57;
                  }

                  this.menuSelection = 0;
                  break;
               case 4:
                  if (!GameState.soundEnabled) {
                     this.menuItems[1] = 56;
                     GameState.soundEnabled = true;
                     break;
                  }

                  this.soundPlayer.stop((byte)0);
                  this.menuItems[1] = 57;
                  GameState.soundEnabled = false;
                  break;
               case 22:
                  // New game over an existing save: the record is deleted before the game starts.
                  this.saveStoreGames.clear();
                  this.startNewGame();
                  this.screenState = 23;
                  break;
               case 25:
                  GameState.dialogTextKey = 31;
                  this.screenState = 6;
                  this.useWorldBackdrop = false;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(this.screenState) {
               case 2:
                  this.screenState = 25;
                  this.menuItems = GameState.helpMenuItems;
                  this.menuSelection = 0;
                  break;
               case 4:
               case 22:
                  this.screenState = 2;
                  this.menuItems = GameState.mainMenuItems;
                  this.menuSelection = 0;
                  break;
               case 25:
                  GameState.dialogTextKey = 32;
                  this.screenState = 6;
                  this.useWorldBackdrop = false;
                  break;
               default:
                  break;
               }
               break;
            case 3:
               switch(this.screenState) {
               case 2:
                  // Opens the link from the application properties, if there is one, and ends the
                  // game.
                  this.openAppUrl();
                  break;
               case 25:
                  this.screenState = 2;
                  this.menuItems = GameState.mainMenuItems;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               this.screenState = 5;
               break;
            case 5:
               this.exitRequested = true;
               break;
            default:
               break;
            }

            // Every fire loads images for the resulting state, even when it did not change.
            this.loadScreenImages();
            return;
         }

         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            // The selection stops at the first and last item.
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && this.menuSelection + 1 <= this.menuItems.length - 1) {
               ++this.menuSelection;
            }
         } else if (this.menuSelection - 1 >= 0) {
            --this.menuSelection;
            return;
         }
      }
   }

   /**
    * Inventory and mission progress boards: fire returns to the item menu.
    */
   private void handleInfoKey(int key, int action) {
      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         this.screenState = 11;
      }

   }

   /**
    * After a level that also unlocks a building, the first fire sets buildingMode so the board
    * shows the building. The next fire returns to the farm.
    */
   private void handleLevelUpKey(int key, int action) {
      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         if (this.pendingUnlock) {
            this.buildingMode = true;
         } else {
            this.buildingMode = false;
            this.screenState = 10;
         }

         this.pendingUnlock = false;
      }

   }

   /**
    * Fire starts a charge and either allows it to complete (actionHeld) or shows a refusal in
    * floatingText. Selling refuses storage (text 33). Buying refuses when money is below the
    * upgrade price (text 72) or a production building already has 9 slots (text 95); storage is
    * always allowed. Converting refuses storage and needs the building's input item in the
    * inventory, otherwise text 78. Left and right pick action 0 to 2 and cancel a charge.
    */
   private void handleBuildKey(int key, int action) {
      if (isSelectKey(key, action)) {
         this.screenState = 10;
         return;
      }

      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         this.chargingAction = true;
         this.actionHeld = false;
         switch(GameState.buildingIndex) {
         case 0:
            if (this.tileMap[GameState.cursorRow][GameState.cursorCol] != 20) {
               this.actionHeld = true;
               return;
            }

            this.floatingText = this.textTable.getText(33);
            return;
         case 1:
            if (GameState.money < this.purchasePrice) {
               this.floatingText = this.textTable.getText(72);
               return;
            }

            switch(this.tileMap[GameState.cursorRow][GameState.cursorCol]) {
            case 17:
               if (GameState.distillerSlots < 9) {
                  this.actionHeld = true;
                  break;
               }

               this.floatingText = this.textTable.getText(95);
               break;
            case 18:
               if (GameState.tomatoSlots < 9) {
                  this.actionHeld = true;
                  break;
               }

               this.floatingText = this.textTable.getText(95);
               return;
            case 19:
               if (GameState.bakerySlots < 9) {
                  this.actionHeld = true;
                  break;
               }

               this.floatingText = this.textTable.getText(95);
               break;
            case 20:
               this.actionHeld = true;
               break;
            default:
               return;
            }
            break;
         case 2:
            if (this.tileMap[GameState.cursorRow][GameState.cursorCol] != 20) {
               if (hasBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
                  this.actionHeld = true;
                  return;
               }

               this.floatingText = this.textTable.getText(78);
               return;
            }

            this.floatingText = this.textTable.getText(33);
            break;
         default:
            break;
         }

         return;
      }

      if (action != Canvas.LEFT && key != Canvas.KEY_NUM4) {
         if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            this.chargingAction = false;
            if (GameState.buildingIndex + 1 <= 2) {
               ++GameState.buildingIndex;
            }
         }
      } else {
         this.chargingAction = false;
         if (GameState.buildingIndex - 1 >= 0) {
            --GameState.buildingIndex;
            return;
         }
      }
   }

   /**
    * Mission targets: fire returns to the item menu when opened from it, otherwise it starts play
    * on the farm.
    */
   private void handleExitKey(int key, int action) {
      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         if (this.useWorldBackdrop) {
            this.screenState = 11;
            return;
         }

         this.screenState = 10;
         this.loadScreenImages();
      }

   }

   /**
    * Mission intro: up and down scroll, and fire resets the scroll and shows the mission targets.
    */
   private void handleMissionIntroKey(int key, int action) {
      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.scrollOffset + GameState.visibleLines + 1 <= this.lineCount) {
               ++GameState.scrollOffset;
            }
         } else if (GameState.scrollOffset - 1 >= 0) {
            --GameState.scrollOffset;
            return;
         }

         return;
      }

      GameState.scrollOffset = 0;
      this.screenState = 27;
   }

   private void clearGrid() {
      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            this.tileMap[row][col] = 0;
         }
      }

   }

   /**
    * Keeps only building cells (17 to 20) and their corner cells (5).
    */
   private void clearUnsafeTiles() {
      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            if (!isBuildingType(this.tileMap[row][col]) && this.tileMap[row][col] != 5) {
               this.tileMap[row][col] = 0;
            }
         }
      }

   }

   /**
    * Clearing tool. Every cell marked with an action loses its content, and crops on it are parked
    * at 1000,1000 with their indices freed. All marks, blocked ones included, are removed.
    */
   private void destroyMarkedTiles() {
      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            if (this.plannedTiles[row][col] != GameState.planBlocked && this.plannedTiles[row][col] != 0) {
               for(int crop = 0; crop < GameState.placedCount; ++crop) {
                  if (this.placedCrops[crop].col == col && this.placedCrops[crop].row == row) {
                     this.placedCrops[crop].col = 1000;
                     this.placedCrops[crop].row = 1000;
                     this.freeSlots[this.freeSlotCount] = crop;
                     ++this.freeSlotCount;
                  }
               }

               this.tileMap[row][col] = 0;
            }

            this.plannedTiles[row][col] = 0;
         }
      }

   }

   private void clearPlanMarks() {
      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            this.plannedTiles[row][col] = 0;
         }
      }

   }

   /**
    * Marks one cell against a half-open box, left and top included, right and bottom excluded.
    * Inside, the cell is marked blocked when the current action cannot apply, otherwise with the
    * action mode, and the first actionable cell in row-major order becomes the walk target. Cells
    * outside lose their mark.
    */
   private void markSelectionTile(int col, int row, int left, int top, int right, int bottom) {
      if (row >= top && row < bottom && col >= left && col < right) {
         if (!this.canActOnTile(col, row)) {
            this.plannedTiles[row][col] = GameState.planBlocked;
            return;
         }

         this.plannedTiles[row][col] = GameState.actionMode;
         if (!this.hasPlanTarget) {
            this.targetCol = col;
            this.targetRow = row;
            this.hasPlanTarget = true;
            return;
         }
      } else {
         this.plannedTiles[row][col] = 0;
      }
   }

   /**
    * Rebuilds the marks for the selection spanning out from the cursor. Comparing the cursor with
    * cursor plus span is a sign test on each span, which handleWalkKey keeps non-zero. Row span 2
    * with column span 3 marks rows cursorRow to cursorRow + 1 and columns cursorCol to cursorCol +
    * 2. A row span of -2 marks rows cursorRow - 2 to cursorRow.
    */
   private void updateCursorRegion() {
      this.hasPlanTarget = false;

      for(int row = 0; row < GameState.mapRows; ++row) {
         for(int col = 0; col < GameState.mapCols; ++col) {
            if (GameState.cursorRow > GameState.cursorRow + GameState.selectRowSpan && GameState.cursorCol > GameState.cursorCol + GameState.selectColSpan) {
               this.markSelectionTile(col, row, GameState.cursorCol + GameState.selectColSpan, GameState.selectRowSpan + GameState.cursorRow, GameState.cursorCol + 1, GameState.cursorRow + 1);
            } else if (GameState.cursorRow < GameState.cursorRow + GameState.selectRowSpan && GameState.cursorCol < GameState.cursorCol + GameState.selectColSpan) {
               this.markSelectionTile(col, row, GameState.cursorCol, GameState.cursorRow, GameState.selectColSpan + GameState.cursorCol, GameState.selectRowSpan + GameState.cursorRow);
            } else if (GameState.cursorRow > GameState.cursorRow + GameState.selectRowSpan && GameState.cursorCol < GameState.cursorCol + GameState.selectColSpan) {
               this.markSelectionTile(col, row, GameState.cursorCol, GameState.cursorRow + GameState.selectRowSpan, GameState.cursorCol + GameState.selectColSpan, GameState.cursorRow + 1);
            } else if (GameState.cursorRow < GameState.cursorRow + GameState.selectRowSpan && GameState.cursorCol > GameState.cursorCol + GameState.selectColSpan) {
               this.markSelectionTile(col, row, GameState.selectColSpan + GameState.cursorCol, GameState.cursorRow, GameState.cursorCol + 1, GameState.selectRowSpan + GameState.cursorRow);
            }
         }
      }

   }

   /**
    * Item menu. The select key returns to the farm with no tool. Fire acts on the menuMatrix
    * entry: 1 harvest tool, 2 no tool, 3 mission intro over the farm, 4 plow, 5 clearing tool, 6
    * help, 7 inventory summary, 8 shop, 9 mission progress. Up and down move only in column 1
    * (rows 0 to 3), left and right only in row 2 (columns 0 to 5), both wrapping.
    */
   private void handleItemMenuKey(int key, int action) {
      if (isSelectKey(key, action)) {
         GameState.actionMode = 0;
         GameState.toolIndex = 0;
         this.screenState = 10;
         this.hideCursor = false;
         return;
      }

      if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         switch(GameState.menuMatrix[GameState.menuRow][GameState.menuCol]) {
         case 1:
            GameState.actionMode = 4;
            GameState.toolIndex = 4;
            this.screenState = 10;
            this.hideCursor = false;
            return;
         case 2:
            GameState.actionMode = 0;
            GameState.toolIndex = 0;
            this.screenState = 10;
            this.hideCursor = false;
            return;
         case 3:
            this.useWorldBackdrop = true;
            this.screenState = 12;
            return;
         case 4:
            GameState.actionMode = 1;
            GameState.toolIndex = 1;
            this.screenState = 10;
            this.hideCursor = false;
            return;
         case 5:
            GameState.actionMode = 6;
            GameState.toolIndex = 6;
            this.screenState = 10;
            this.hideCursor = false;
            return;
         case 6:
            this.screenState = 24;
            this.hideCursor = false;
            return;
         case 7:
            this.screenState = 17;
            this.inventoryCount = 0;

            // Groups the stored items by code with counts; the count of distinct codes is held at
            // seven at most.
            for(byte slot = 0; slot < GameState.usedSlots; ++slot) {
               int found = 0;

               for(byte entry = 0; entry < this.inventoryCount; ++entry) {
                  if (this.inventoryItems[entry][0] == GameState.inventorySlots[slot]) {
                     ++this.inventoryItems[entry][1];
                     found = 1;
                     break;
                  }
               }

               if (found == 0) {
                  this.inventoryItems[this.inventoryCount][0] = GameState.inventorySlots[slot];
                  this.inventoryItems[this.inventoryCount][1] = 1;
                  ++this.inventoryCount;
                  if (this.inventoryCount > 7) {
                     --this.inventoryCount;
                  }
               }
            }

            return;
         case 8:
            this.screenState = 14;
            this.updateShopPrices();
            this.shopSelectingCategory = true;
            GameState.shopArrowY = 120;
            return;
         case 9:
            this.screenState = 18;
            break;
         default:
            break;
         }

         return;
      }

      if (action != Canvas.LEFT && key != Canvas.KEY_NUM4) {
         if (action != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
            if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
               if ((action == Canvas.DOWN || key == Canvas.KEY_NUM8) && GameState.menuCol == 1) {
                  ++GameState.menuRow;
                  if (GameState.menuRow > 3) {
                     GameState.menuRow = 0;
                  }
               }
            } else if (GameState.menuCol == 1) {
               --GameState.menuRow;
               if (GameState.menuRow < 0) {
                  GameState.menuRow = 3;
                  return;
               }
            }
         } else if (GameState.menuRow == 2) {
            ++GameState.menuCol;
            if (GameState.menuCol > 5) {
               GameState.menuCol = 0;
               return;
            }
         }
      } else if (GameState.menuRow == 2) {
         --GameState.menuCol;
         if (GameState.menuCol < 0) {
            GameState.menuCol = 5;
            return;
         }
      }
   }

   /**
    * Shop. The select key returns to the item menu. Fire or the back key takes the current item
    * unless it is locked. A crop becomes the sowing tool, paid per planted cell in placeWorker. A
    * building is paid at once if money suffices and it was not bought before; tool 5 then places
    * it with the next fire on the farm. Left and right move the active arrow row, and up and down
    * switch rows.
    */
   private void handleShopKey(int key, int action) {
      if (isSelectKey(key, action)) {
         this.screenState = 11;
         return;
      }

      if (isBackKey(key, action) || action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         if (this.isShopItemLocked()) {
            return;
         }

         this.hideCursor = false;
         this.screenState = 10;
         // Each crop picks its cursor icon (toolIndex) and its plant sheet (cropId).
         switch(this.shopTab) {
         case 0:
            switch(GameState.shopCropIndex) {
            case 0:
               GameState.toolIndex = 7;
               GameState.cropId = 0;
               break;
            case 1:
               GameState.toolIndex = 2;
               GameState.cropId = 1;
               break;
            case 2:
               GameState.toolIndex = 17;
               GameState.cropId = 2;
               break;
            case 3:
               GameState.toolIndex = 14;
               GameState.cropId = 3;
               break;
            case 4:
               GameState.toolIndex = 18;
               GameState.cropId = 4;
               break;
            case 5:
               GameState.toolIndex = 9;
               GameState.cropId = 5;
               break;
            case 6:
               GameState.toolIndex = 11;
               GameState.cropId = 6;
               break;
            case 7:
               GameState.toolIndex = 13;
               GameState.cropId = 7;
               break;
            case 8:
               GameState.toolIndex = 12;
               GameState.cropId = 8;
               break;
            case 9:
               GameState.toolIndex = 10;
               GameState.cropId = 9;
               break;
            case 10:
               GameState.toolIndex = 3;
               GameState.cropId = 10;
               break;
            case 11:
               GameState.toolIndex = 15;
               GameState.cropId = 11;
               break;
            case 12:
               GameState.toolIndex = 16;
               GameState.cropId = 12;
               break;
            default:
               break;
            }

            GameState.actionMode = 2;
            return;
         case 1:
            // Short of money, or with the building already bought, the shop stays open and nothing
            // is charged.
            if (GameState.money >= GameState.shopPrice) {
               switch(GameState.shopBuildingIndex) {
               case 0:
                  if (!GameState.tomatoBought) {
                     GameState.money -= GameState.shopPrice;
                     GameState.toolIndex = 5;
                     GameState.actionMode = 5;
                     GameState.tomatoBought = true;
                     break;
                  }

                  this.screenState = 14;
                  break;
               case 1:
                  if (!GameState.bakeryBought) {
                     GameState.money -= GameState.shopPrice;
                     GameState.toolIndex = 5;
                     GameState.actionMode = 5;
                     GameState.bakeryBought = true;
                     break;
                  }

                  this.screenState = 14;
                  break;
               case 2:
                  if (!GameState.distillerBought) {
                     GameState.money -= GameState.shopPrice;
                     GameState.toolIndex = 5;
                     GameState.actionMode = 5;
                     GameState.distillerBought = true;
                     break;
                  }

                  this.screenState = 14;
                  return;
               default:
                  return;
               }

               break;
            }

            this.screenState = 14;
            break;
         default:
            break;
         }

         return;
      }

      if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
         if (this.shopSelectingCategory) {
            --this.shopTab;
            if (this.shopTab < 0) {
               this.shopTab = 1;
            }
         } else {
            switch(this.shopTab) {
            case 0:
               --GameState.shopCropIndex;
               if (GameState.shopCropIndex < 0) {
                  GameState.shopCropIndex = 12;
               }
               break;
            case 1:
               --GameState.shopBuildingIndex;
               if (GameState.shopBuildingIndex < 0) {
                  GameState.shopBuildingIndex = 2;
               }
               break;
            default:
               break;
            }
         }

         this.updateShopPrices();
         return;
      }

      if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
         if (this.shopSelectingCategory) {
            ++this.shopTab;
            if (this.shopTab > 1) {
               this.shopTab = 0;
            }
         } else {
            switch(this.shopTab) {
            case 0:
               ++GameState.shopCropIndex;
               if (GameState.shopCropIndex > 12) {
                  GameState.shopCropIndex = 0;
               }
               break;
            case 1:
               ++GameState.shopBuildingIndex;
               if (GameState.shopBuildingIndex > 2) {
                  GameState.shopBuildingIndex = 0;
               }
               break;
            default:
               break;
            }
         }

         this.updateShopPrices();
         return;
      }

      // Up and down toggle the active row, and shopArrowY moves 80 pixels with it, between 120 and
      // 200 after the shop opens.
      if (action == Canvas.UP || key == Canvas.KEY_NUM2 || action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
         this.shopSelectingCategory = !this.shopSelectingCategory;
         if (this.shopSelectingCategory) {
            GameState.shopArrowY -= 80;
            return;
         }

         GameState.shopArrowY += 80;
      }
   }

   /**
    * Shop over the farm. The crop tab shows the seed icon, name, price, sale value and XP. The
    * building tab shows icon, price and value, and text 72 in place of the name when an unlocked
    * building costs more than the money. Locked items get the padlock, and both arrow pairs sit at
    * shopArrowY and 80 pixels lower.
    */
   private void drawShop(Graphics g) {
      this.drawGameWorld(g);
      g.drawImage(GameState.marketBackground, 0 + this.screenOffsetX, 100 + this.screenOffsetY, 20);
      switch(this.shopTab) {
      case 0: {
         g.drawImage(GameState.marketSelected, 60 + this.screenOffsetX, 220 + this.screenOffsetY, 3);
         g.drawImage(GameState.seedImages[GameState.shopCropIndex], 60 + this.screenOffsetX, 220 + this.screenOffsetY, 3);
         BitmapFont.drawText(g, 120 + this.screenOffsetX, 127 + this.screenOffsetY, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(97), GameState.activeWidths, GameState.glyphTable, 20);
         BitmapFont.drawText(g, 120 + this.screenOffsetX, 160 + this.screenOffsetY, Graphics.HCENTER, GameState.fontDarkYellow, this.getCropName(GameState.shopCropIndex), GameState.activeWidths, GameState.glyphTable, 20);
         int labelX = 94 + this.screenOffsetX;
         int valueX = 154 + this.screenOffsetX;
         BitmapFont.drawText(g, labelX, 180 + this.screenOffsetY, Graphics.LEFT, GameState.fontDarkMed, this.textTable.getText(73), GameState.activeWidthsB, GameState.glyphTable, 15);
         BitmapFont.drawText(g, valueX, 180 + this.screenOffsetY, Graphics.LEFT, GameState.fontWhiteMed, String.valueOf(GameState.shopPrice), GameState.activeWidthsB, GameState.glyphTable, 15);
         BitmapFont.drawText(g, labelX, 202 + this.screenOffsetY, Graphics.LEFT, GameState.fontDarkMed, this.textTable.getText(74), GameState.activeWidthsB, GameState.glyphTable, 15);
         BitmapFont.drawText(g, valueX, 202 + this.screenOffsetY, Graphics.LEFT, GameState.fontWhiteMed, String.valueOf(GameState.shopValue), GameState.activeWidthsB, GameState.glyphTable, 15);
         BitmapFont.drawText(g, labelX, 224 + this.screenOffsetY, Graphics.LEFT, GameState.fontDarkMed, "XP:", GameState.activeWidthsB, GameState.glyphTable, 15);
         BitmapFont.drawText(g, valueX, 224 + this.screenOffsetY, Graphics.LEFT, GameState.fontWhiteMed, String.valueOf(GameState.xpGain), GameState.activeWidthsB, GameState.glyphTable, 15);
         break;
      }
      case 1: {
         g.drawImage(GameState.buildingIcons[GameState.shopBuildingIndex], 35 + this.screenOffsetX, 170 + this.screenOffsetY, 20);
         BitmapFont.drawText(g, 120 + this.screenOffsetX, 127 + this.screenOffsetY, Graphics.HCENTER, GameState.fontYellow, this.textTable.getText(96), GameState.activeWidths, GameState.glyphTable, 20);
         int labelX = 118 + this.screenOffsetX;
         int valueX = 152 + this.screenOffsetX;
         BitmapFont.drawText(g, labelX, 180 + this.screenOffsetY, Graphics.LEFT, GameState.fontDark10, this.textTable.getText(73), GameState.activeWidthsSmall, GameState.glyphTable, 10);
         BitmapFont.drawText(g, valueX, 180 + this.screenOffsetY - 2, Graphics.LEFT, GameState.fontWhite10, String.valueOf(GameState.shopPrice), GameState.activeWidthsSmall, GameState.glyphTable, 10);
         BitmapFont.drawText(g, labelX, 202 + this.screenOffsetY, Graphics.LEFT, GameState.fontDark10, this.textTable.getText(74), GameState.activeWidthsSmall, GameState.glyphTable, 10);
         BitmapFont.drawText(g, valueX, 202 + this.screenOffsetY - 2, Graphics.LEFT, GameState.fontWhite10, String.valueOf(GameState.shopValue), GameState.activeWidthsSmall, GameState.glyphTable, 10);
         if (!this.isShopItemLocked() && GameState.money < GameState.shopPrice) {
            BitmapFont.drawText(g, 120 + this.screenOffsetX, 250 + this.screenOffsetY, Graphics.HCENTER, GameState.fontDarkYellow, this.textTable.getText(72), GameState.activeWidths, GameState.glyphTable, 20);
            break;
         }

         BitmapFont.drawText(g, 120 + this.screenOffsetX, 250 + this.screenOffsetY, Graphics.HCENTER, GameState.fontDarkYellow, this.getTierLabel(GameState.shopBuildingIndex), GameState.activeWidths, GameState.glyphTable, 20);
         break;
      }
      default:
         break;
      }

      if (this.isShopItemLocked()) {
         g.drawImage(GameState.lockIcon, 44 + this.screenOffsetX, 236 + this.screenOffsetY, 20);
      }

      g.drawImage(GameState.arrowLeft, 0 + this.screenOffsetX, GameState.shopArrowY - 0 + this.screenOffsetY, 20);
      g.drawImage(GameState.arrowRight, 215 + this.screenOffsetX, GameState.shopArrowY - 0 + this.screenOffsetY, 20);
      g.drawImage(GameState.arrowLeft, 0 + this.screenOffsetX, GameState.shopArrowY - 0 + this.screenOffsetY + 80, 20);
      g.drawImage(GameState.arrowRight, 215 + this.screenOffsetX, GameState.shopArrowY - 0 + this.screenOffsetY + 80, 20);
      BitmapFont.drawText(g, 12 + this.screenOffsetX, 302 + this.screenOffsetY, Graphics.LEFT, GameState.fontWhite10, this.textTable.getText(29), GameState.activeWidthsSmall, GameState.glyphTable, 10);
      BitmapFont.drawText(g, 195 + this.screenOffsetX, 302 + this.screenOffsetY, Graphics.LEFT, GameState.fontWhite10, "Ok", GameState.activeWidthsSmall, GameState.glyphTable, 10);
   }

   // Reads one glyph per text entry into rows of 26 characters.
   private char[][] loadGlyphTable(String resource) {
      int col = 0;
      // Entries from index 2 onward are glyphs, up to the first missing one. Glyph k = index - 2
      // goes to row k / 26, column k % 26, so index 30 lands in row 1, column 2; the ten rows hold
      // up to 260 glyphs.
      int index = 2;
      char[][] glyphs = new char[10][26];
      int row = 0;

      try {
         InputStream stream = this.getClass().getResourceAsStream(resource);
         this.textTable.load(null, stream, 58, 630);

         for(; this.textTable.getText(index) != null; ++index) {
            if (col > 25) {
               ++row;
               col = 0;
            }

            glyphs[row][col] = this.textTable.getText(index).charAt(0);
            ++col;
         }

         stream.close();
      } catch (IOException e) {
      }

      return glyphs;
   }

   /**
    * Whether the current actionMode applies to a cell. Plowing (1) works on empty or harvested
    * cells, sowing (2, 3) on tilled ones, and harvesting (4) on a planted cell whose crop is at
    * stage 5 to 7. Clearing (6), building (5) and codes 17 to 20 work anywhere; any other mode
    * works nowhere.
    */
   private boolean canActOnTile(int col, int row) {
      boolean allowed = false;
      switch(GameState.actionMode) {
      case 1:
         if (this.tileMap[row][col] != 0 && this.tileMap[row][col] != 4) {
            return allowed;
         }

         return true;
      case 2:
      case 3:
         if (this.tileMap[row][col] == 1) {
            break;
         }

         return allowed;
      case 4:
         for(int crop = 0; crop < GameState.placedCount; ++crop) {
            if (this.placedCrops[crop].row == row && this.placedCrops[crop].col == col && this.placedCrops[crop].stage >= 5 && this.placedCrops[crop].stage < 8 && this.tileMap[row][col] == 2) {
               allowed = true;
            }
         }

         return allowed;
      case 5:
      case 17:
      case 18:
      case 19:
      case 20:
         return true;
      case 6:
         break;
      default:
         return allowed;
      }

      allowed = true;
      return allowed;
   }

   /**
    * Selection mode (13). The direction keys follow the farm's isometric layout: left and right
    * change the row span by +1 and -1, down and up the column span by +1 and -1. A span skips 0 (1
    * goes to -1 and back), stays within -2 to 3 and inside the bounds. The view pans by one cell
    * when the selection edge nears the screen edge. Fire applies the selection.
    */
   private void handleWalkKey(int key, int action) {
      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if (action != Canvas.DOWN && key != Canvas.KEY_NUM8) {
               if (action != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
                  if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                     ++GameState.selectRowSpan;
                     if (GameState.selectRowSpan == 0) {
                        ++GameState.selectRowSpan;
                     }

                     if (GameState.selectRowSpan <= 3 && GameState.selectRowSpan + GameState.cursorRow <= GameState.maxRow) {
                        if ((GameState.cellScreenX + GameState.selectColSpan * 32 <= 0 || GameState.cellScreenY + GameState.selectRowSpan * 16 >= 280) && GameState.cursorRow + GameState.selectRowSpan <= GameState.maxRow) {
                           GameState.worldX += 32;
                           GameState.worldY -= 16;
                        }
                     } else {
                        --GameState.selectRowSpan;
                     }

                     this.updateCursorRegion();
                  }

                  return;
               }

               --GameState.selectRowSpan;
               if (GameState.selectRowSpan == 0) {
                  --GameState.selectRowSpan;
               }

               if (GameState.selectRowSpan >= -2 && GameState.selectRowSpan + GameState.cursorRow >= GameState.minRow) {
                  if ((GameState.cellScreenX + GameState.selectColSpan * 32 > 200 || GameState.cellScreenY + GameState.selectRowSpan * 16 <= 0) && GameState.cursorRow + GameState.selectRowSpan >= GameState.minRow) {
                     GameState.worldX -= 32;
                     GameState.worldY += 16;
                  }
               } else {
                  ++GameState.selectRowSpan;
               }

               this.updateCursorRegion();
               return;
            }

            ++GameState.selectColSpan;
            if (GameState.selectColSpan == 0) {
               ++GameState.selectColSpan;
            }

            if (GameState.selectColSpan <= 3 && GameState.selectColSpan + GameState.cursorCol <= GameState.maxCol) {
               if ((GameState.cellScreenX + GameState.selectColSpan * 32 > 200 || GameState.cellScreenY + GameState.selectRowSpan * 16 >= 280) && GameState.cursorCol + GameState.selectColSpan <= GameState.maxCol) {
                  GameState.worldX -= 32;
                  GameState.worldY -= 16;
                  ++GameState.homeCamX;
                  ++GameState.homeCamX2;
               }
            } else {
               --GameState.selectColSpan;
            }

            this.updateCursorRegion();
            return;
         }

         --GameState.selectColSpan;
         if (GameState.selectColSpan == 0) {
            --GameState.selectColSpan;
         }

         if (GameState.selectColSpan >= -2 && GameState.selectColSpan + GameState.cursorCol >= GameState.minCol) {
            if ((GameState.cellScreenX + GameState.selectColSpan * 32 <= 0 || GameState.cellScreenY + GameState.selectRowSpan * 16 <= 0) && GameState.cursorCol + GameState.selectColSpan >= GameState.minCol) {
               GameState.worldX += 32;
               GameState.worldY += 16;
               --GameState.homeCamX;
               --GameState.homeCamX2;
            }
         } else {
            ++GameState.selectColSpan;
         }

         this.updateCursorRegion();
         return;
      }

      // Fire: back to the farm, with the marks rebuilt and the spans reset to 1. With an
      // actionable cell, the clearing tool clears at once and any other tool walks to the first
      // marked cell with the camera restored. On a building the build screen opens. With nothing
      // actionable the marks are cleared.
      this.screenState = 10;
      this.updateCursorRegion();
      GameState.selectColSpan = 1;
      GameState.selectRowSpan = 1;
      if (this.hasPlanTarget) {
         if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
            if (GameState.toolIndex == 6) {
               this.destroyMarkedTiles();
            } else {
               this.playerMoving = true;
               this.pathStepIndex = 0;
               GameState.worldX = GameState.savedWorldX;
               GameState.worldY = GameState.savedWorldY;
               GameState.homeCamX = GameState.savedHomeCamX;
               GameState.homeCamY = GameState.savedHomeCamY;
               GameState.homeCamX2 = GameState.savedHomeCamX2;
               GameState.homeCamY2 = GameState.savedHomeCamY2;
               GameState.cursorCol = this.targetCol;
               GameState.cursorRow = this.targetRow;
               this.movePlayerPath();
            }
         } else {
            this.screenState = 15;
         }
      } else {
         this.clearPlanMarks();
      }

      this.hasPlanTarget = false;
   }

   /**
    * Farm. The select key opens the item menu. Direction keys move the cursor one cell within
    * minRow to maxRow and minCol to maxCol, panning a cell when the cursor cell nears the screen
    * edge. Right, for example, moves the cell 32 pixels right and 16 up on screen, and the pan of
    * -32 and +16 keeps it in place.
    */
   private void handleGameplayKey(int key, int action) {
      if (isSelectKey(key, action)) {
         this.screenState = 11;
         return;
      }

      if (action != Canvas.FIRE && key != Canvas.KEY_NUM5) {
         if (action != Canvas.UP && key != Canvas.KEY_NUM2) {
            if (action != Canvas.DOWN && key != Canvas.KEY_NUM8) {
               if (action != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
                  if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                     ++GameState.cursorRow;
                     // Panning uses the cursor cell's screen position from the last frame, before
                     // this move.
                     if ((GameState.cellScreenY + 32 >= 320 || GameState.cellScreenX - 64 <= 0) && GameState.cursorRow <= GameState.maxRow) {
                        GameState.worldX += 32;
                        GameState.worldY -= 16;
                     }

                     if (GameState.cursorRow > GameState.maxRow) {
                        --GameState.cursorRow;
                     }
                  }
               } else {
                  --GameState.cursorRow;
                  if ((GameState.cellScreenY - 32 <= 0 || GameState.cellScreenX + 64 >= 240) && GameState.cursorRow >= GameState.minRow) {
                     GameState.worldX -= 32;
                     GameState.worldY += 16;
                  }

                  if (GameState.cursorRow < GameState.minRow) {
                     ++GameState.cursorRow;
                     return;
                  }
               }
            } else {
               ++GameState.cursorCol;
               if ((GameState.cellScreenX + 64 >= 240 || GameState.cellScreenY + 32 >= 320) && GameState.cursorCol <= GameState.maxCol) {
                  GameState.worldX -= 32;
                  GameState.worldY -= 16;
                  ++GameState.homeCamX;
                  ++GameState.homeCamX2;
               }

               if (GameState.cursorCol > GameState.maxCol) {
                  --GameState.cursorCol;
                  return;
               }
            }
         } else {
            --GameState.cursorCol;
            if ((GameState.cellScreenX - 64 <= 0 || GameState.cellScreenY - 32 <= 0) && GameState.cursorCol >= GameState.minCol) {
               GameState.worldX += 32;
               GameState.worldY += 16;
               --GameState.homeCamX;
               --GameState.homeCamX2;
            }

            if (GameState.cursorCol < GameState.minCol) {
               ++GameState.cursorCol;
               return;
            }
         }

         return;
      }

      // Fire: a tool other than 5 starts area selection, or opens the build screen over a
      // building. Tool 5, a bought building, is placed at the cursor and the tool dropped. With no
      // tool the player walks to the cursor after the camera is restored from the last stop.
      if (GameState.toolIndex != 0 && GameState.toolIndex != 5) {
         if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
            this.screenState = 13;
            return;
         }

         this.screenState = 15;
         return;
      }

      if (GameState.toolIndex == 5) {
         if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
            this.placePlotArea(GameState.shopBuildingIndex, GameState.cursorCol, GameState.cursorRow);
            GameState.actionMode = 0;
            GameState.toolIndex = 0;
            return;
         }

         this.screenState = 15;
         return;
      }

      if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
         this.playerMoving = true;
         this.pathStepIndex = 0;
         GameState.worldX = GameState.savedWorldX;
         GameState.worldY = GameState.savedWorldY;
         GameState.homeCamX = GameState.savedHomeCamX;
         GameState.homeCamY = GameState.savedHomeCamY;
         GameState.homeCamX2 = GameState.savedHomeCamX2;
         GameState.homeCamY2 = GameState.savedHomeCamY2;
         this.movePlayerPath();
         return;
      }

      this.screenState = 15;
   }

   /**
    * With sound on, reloads the resource on the channel and starts it; with sound off nothing
    * plays.
    */
   private void playMusic(byte channel, String resource) {
      if (GameState.soundEnabled) {
         this.soundPlayer.release(channel);
         this.soundPlayer.load(resource, channel);
         this.soundPlayer.prefetch(channel);
         this.soundPlayer.play(channel);
      }

   }

   /**
    * Routes a press by screenState; taps on buttons become key codes for keyPressed. Taps on the
    * farm are ignored while the player walks.
    */
   public final void pointerPressed(int x, int y) {
      switch(this.screenState) {
      case 2:
      case 4:
      case 22:
      case 25:
         this.tapMainMenu(x, y);
         return;
      case 5:
      case 6:
      case 12:
      case 16:
      case 17:
      case 18:
      case 21:
      case 26:
      case 27:
         this.tapDialog(x, y);
         return;
      case 10:
      case 13:
         if (!this.playerMoving) {
            this.tapGameplay(x, y);
            return;
         }
         break;
      case 11:
         this.tapItemMenu(x, y);
         return;
      case 14:
         this.tapShop(x, y);
         this.updateShopPrices();
         return;
      case 15:
         this.tapBuildScreen(x, y);
         break;
      case 19:
         this.tapMapScreen(x, y);
         return;
      case 20:
         this.tapTimeUpScreen(x, y);
         return;
      case 23:
         this.tapIntroDialog(x, y);
         return;
      case 24:
      case 29:
         this.tapSplashScreen(x, y);
         return;
      case 28:
         this.tapLanguageScreen(x, y);
         return;
      default:
         break;
      }

   }

   /**
    * The building panel is split into three 45-pixel zones from its left edge. A tap selects that
    * action and fires, and the lower index wins on a shared edge. The X icon sends -21, which
    * isSelectKey accepts, returning to the farm.
    */
   private void tapBuildScreen(int x, int y) {
      if (x >= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 && x <= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 + 45 && y >= 115 && y <= 115 + GameState.propertyBuild.getHeight()) {
         GameState.buildingIndex = 0;
         this.keyPressed(Canvas.KEY_NUM5);
         return;
      }

      if (x >= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 + 45 && x <= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 + 90 && y >= 115 && y <= 115 + GameState.propertyBuild.getHeight()) {
         GameState.buildingIndex = 1;
         this.keyPressed(Canvas.KEY_NUM5);
         return;
      }

      if (x >= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 + 90 && x <= this.getWidth() / 2 - GameState.propertyBuild.getWidth() / 2 + 135 && y >= 115 && y <= 115 + GameState.propertyBuild.getHeight()) {
         GameState.buildingIndex = 2;
         this.keyPressed(Canvas.KEY_NUM5);
         return;
      }

      if (x >= 4 && x <= 4 + GameState.xIcon.getWidth() && y >= this.getHeight() - GameState.xIcon.getHeight() && y <= this.getHeight()) {
         this.keyPressed(-21);
      }

   }

   /**
    * Same rectangles as drawInfoScreen: the right image sends -22 (back key), the left one -21
    * (select key).
    */
   private void tapTimeUpScreen(int x, int y) {
      if (x >= 140 + this.screenOffsetX && x <= 140 + this.screenOffsetX + GameState.keyRight.getWidth() && y >= 235 + this.screenOffsetY && y <= 235 + this.screenOffsetY + GameState.keyRight.getHeight()) {
         this.keyPressed(-22);
         return;
      }

      if (x >= 40 + this.screenOffsetX && x <= 40 + this.screenOffsetX + GameState.keyLeft.getWidth() && y >= 235 + this.screenOffsetY && y <= 235 + this.screenOffsetY + GameState.keyLeft.getHeight()) {
         this.keyPressed(-21);
      }

   }

   /**
    * New-game intro: the X sends -21 and the OK area -22; the scroll arrows, when shown, act as
    * keys 2 and 8.
    */
   private void tapIntroDialog(int x, int y) {
      if (x >= 25 && x <= 25 + GameState.xIcon.getWidth() && y >= 245 && y <= 245 + GameState.xIcon.getHeight()) {
         this.keyPressed(-21);
      } else if (x >= 190 && x <= 230 && y >= 255 && y <= 275) {
         this.keyPressed(-22);
      }

      if (this.lineCount > GameState.visibleLines) {
         if (x >= this.centerX - GameState.arrowUp.getWidth() / 2 && x <= this.centerX - GameState.arrowUp.getWidth() / 2 + GameState.arrowUp.getWidth() && y >= 93 - GameState.arrowUp.getHeight() / 2 && y <= 93 - GameState.arrowUp.getHeight() / 2 + GameState.arrowUp.getHeight()) {
            this.keyPressed(Canvas.KEY_NUM2);
            return;
         }

         if (x >= this.centerX - GameState.arrowDown.getWidth() / 2 && x <= this.centerX - GameState.arrowDown.getWidth() / 2 + GameState.arrowDown.getWidth() && y >= 229 - GameState.arrowDown.getHeight() / 2 && y <= 229 - GameState.arrowDown.getHeight() / 2 + GameState.arrowDown.getHeight()) {
            this.keyPressed(Canvas.KEY_NUM8);
         }
      }

   }

   /**
    * The arrow images act as keys 4 and 6 and the OK area as 5. The X, shown only when the screen
    * came from options, sends -21.
    */
   private void tapLanguageScreen(int x, int y) {
      if (x >= 0 && x <= 0 + GameState.arrowLeft.getWidth() && y >= 190 && y <= 190 + GameState.arrowLeft.getHeight()) {
         this.keyPressed(Canvas.KEY_NUM4);
      } else if (x >= 215 && x <= 215 + GameState.arrowLeft.getWidth() && y >= 190 && y <= 190 + GameState.arrowLeft.getHeight()) {
         this.keyPressed(Canvas.KEY_NUM6);
      } else if (x >= 190 && x <= 225 && y >= 255 && y <= 275) {
         this.keyPressed(Canvas.KEY_NUM5);
      }

      if (this.useWorldBackdrop && x >= 25 && x <= 25 + GameState.xIcon.getWidth() && y >= 260 && y <= 260 + GameState.xIcon.getHeight()) {
         this.keyPressed(-21);
      }

   }

   /**
    * The bottom corners of the market panel act as the soft keys. The arrows at shopArrowY change
    * the tab, and the ones 80 pixels lower change the item. As with the keys, the prices are
    * refreshed after each tap.
    */
   private void tapShop(int x, int y) {
      if (x >= 5 + this.screenOffsetX && x <= 5 + this.screenOffsetX + 67 && y >= 100 + this.screenOffsetY + GameState.marketBackground.getHeight() - 20 && y <= 100 + this.screenOffsetY + GameState.marketBackground.getHeight()) {
         this.keyPressed(-21);
         return;
      }

      if (x >= GameState.marketBackground.getWidth() - 67 + this.screenOffsetX && x <= GameState.marketBackground.getWidth() + this.screenOffsetX && y >= 100 + this.screenOffsetY + GameState.marketBackground.getHeight() - 20 && y <= 100 + this.screenOffsetY + GameState.marketBackground.getHeight()) {
         this.keyPressed(-22);
         return;
      }

      if (x >= 0 + this.screenOffsetX && x <= 0 + this.screenOffsetX + GameState.arrowLeft.getWidth() && y >= GameState.shopArrowY - 0 + this.screenOffsetY && y <= GameState.shopArrowY - 0 + this.screenOffsetY + GameState.arrowLeft.getHeight()) {
         --this.shopTab;
         if (this.shopTab < 0) {
            this.shopTab = 1;
            return;
         }
      } else if (x >= 215 + this.screenOffsetX && x <= 215 + this.screenOffsetX + GameState.arrowLeft.getWidth() && y >= GameState.shopArrowY - 0 + this.screenOffsetY && y <= GameState.shopArrowY - 0 + this.screenOffsetY + GameState.arrowLeft.getHeight()) {
         ++this.shopTab;
         if (this.shopTab > 1) {
            this.shopTab = 0;
            return;
         }
      } else {
         if (x >= 0 + this.screenOffsetX && x <= 0 + this.screenOffsetX + GameState.arrowLeft.getWidth() && y >= GameState.shopArrowY - 0 + this.screenOffsetY + 80 && y <= GameState.shopArrowY - 0 + this.screenOffsetY + 80 + GameState.arrowLeft.getHeight()) {
            switch(this.shopTab) {
            case 0:
               --GameState.shopCropIndex;
               if (GameState.shopCropIndex < 0) {
                  GameState.shopCropIndex = 12;
                  return;
               }
               break;
            case 1:
               --GameState.shopBuildingIndex;
               if (GameState.shopBuildingIndex < 0) {
                  GameState.shopBuildingIndex = 2;
               }
               break;
            default:
               break;
            }

            return;
         }

         if (x >= 215 + this.screenOffsetX && x <= 215 + this.screenOffsetX + GameState.arrowLeft.getWidth() && y >= GameState.shopArrowY - 0 + this.screenOffsetY + 80 && y <= GameState.shopArrowY - 0 + this.screenOffsetY + 80 + GameState.arrowLeft.getHeight()) {
            switch(this.shopTab) {
            case 0:
               ++GameState.shopCropIndex;
               if (GameState.shopCropIndex > 12) {
                  GameState.shopCropIndex = 0;
                  return;
               }
               break;
            case 1:
               ++GameState.shopBuildingIndex;
               if (GameState.shopBuildingIndex > 2) {
                  GameState.shopBuildingIndex = 0;
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The green button at y 265 on the level map acts as fire.
    */
   private void tapMapScreen(int x, int y) {
      if (x >= this.getWidth() / 2 - GameState.greenButton.getWidth() / 2 && x <= this.getWidth() / 2 - GameState.greenButton.getWidth() / 2 + GameState.greenButton.getWidth() && y >= 265 && y <= 265 + GameState.greenButton.getHeight()) {
         this.keyPressed(Canvas.KEY_NUM5);
      }

   }

   /**
    * Board dialogs: the green button at y 240 acts as fire, and the scroll arrows, when the text
    * overflows, as keys 2 and 8.
    */
   private void tapDialog(int x, int y) {
      if (x >= this.getWidth() / 2 - GameState.greenButton.getWidth() / 2 && x <= this.getWidth() / 2 - GameState.greenButton.getWidth() / 2 + GameState.greenButton.getWidth() && y >= 240 && y <= 240 + GameState.greenButton.getHeight()) {
         this.keyPressed(Canvas.KEY_NUM5);
      }

      if (this.lineCount > GameState.visibleLines) {
         if (x >= this.centerX - GameState.arrowUp.getWidth() / 2 && x <= this.centerX - GameState.arrowUp.getWidth() / 2 + GameState.arrowUp.getWidth() && y >= 93 - GameState.arrowUp.getHeight() / 2 && y <= 93 - GameState.arrowUp.getHeight() / 2 + GameState.arrowUp.getHeight()) {
            this.keyPressed(Canvas.KEY_NUM2);
            return;
         }

         if (x >= this.centerX - GameState.arrowDown.getWidth() / 2 && x <= this.centerX - GameState.arrowDown.getWidth() / 2 + GameState.arrowDown.getWidth() && y >= 229 - GameState.arrowDown.getHeight() / 2 && y <= 229 - GameState.arrowDown.getHeight() / 2 + GameState.arrowDown.getHeight()) {
            this.keyPressed(Canvas.KEY_NUM8);
         }
      }

   }

   /**
    * Soft key images at x 140 and 40, y 235, send -22 and -21.
    */
   private void tapSplashScreen(int x, int y) {
      if (x >= 140 && x <= 140 + GameState.keyRight.getWidth() && y >= 235 && y <= 235 + GameState.keyRight.getHeight()) {
         this.keyPressed(-22);
         return;
      }

      if (x >= 40 && x <= 40 + GameState.keyLeft.getWidth() && y >= 235 && y <= 235 + GameState.keyRight.getHeight()) {
         this.keyPressed(-21);
      }

   }

   /**
    * A tap on the map acts on release, unless it became a drag or started a harvest sweep.
    * Releasing on tilled soil with no tool or the plow opens the seed shop. Otherwise it acts as
    * Fire (KEY_NUM5).
    */
   public final void pointerReleased(int x, int y) {
      if (this.playerMoving) {
         return;
      }

      // touchPending survives only a press that pickTileAt placed on a tile and that was not
      // dragged. A harvest press has already started a walk, so the playerMoving test above
      // returns first.
      if (this.screenState == 10 && !this.tileDragReady && this.touchPending) {
         if (this.tileMap[GameState.cursorRow][GameState.cursorCol] == 1 && (GameState.toolIndex == 0 || GameState.toolIndex == 1)) {
            this.shopTab = 0;
            this.screenState = 14;
            this.updateShopPrices();
            this.shopSelectingCategory = true;
            GameState.shopArrowY = 120;
         } else {
            this.keyPressed(Canvas.KEY_NUM5);
         }

         this.touchPending = false;
      }

      // Cleared on every release, so the next press starts fresh.
      this.tileDragReady = false;
   }

   /**
    * Selection-mode tap. Finds the first cell in row-major order whose 64 by 32 box holds the
    * point, so where neighbouring boxes overlap the earlier cell wins. Cells on or outside the
    * bounds are ignored, and a cell the action cannot use returns to the farm. Otherwise the box
    * from the cursor to that cell, both included, is marked, the cursor ends on the last
    * actionable cell, and the job starts as with fire. Every path returns false.
    */
   private boolean selectTileAt(int x, int y) {
      int rowX = GameState.mapCols * 64 / 2;
      int rowY = 0;
      int found = 0;

      for(byte row = 0; row < GameState.mapRows; ++row) {
         int cellX = rowX;
         int cellY = rowY;
         byte col = 0;

         while(col < GameState.mapCols) {
            if (x < GameState.worldX + cellX || x > GameState.worldX + cellX + 64 || y < GameState.worldY + cellY || y > GameState.worldY + cellY + 32) {
               cellX += 32;
               cellY += 16;
               ++col;
               continue;
            }

            if (col <= GameState.minCol || col >= GameState.maxCol || row <= GameState.minRow || row >= GameState.maxRow) {
               return false;
            }

            if (!this.canActOnTile(col, row)) {
               this.screenState = 10;
               return false;
            }

            // Orders the corners so the box runs from the smaller to the larger column and row,
            // whichever side the tap is on.
            int fromCol = 0;
            int fromRow = 0;
            int toCol = 0;
            int toRow = 0;
            if (GameState.cursorCol <= col) {
               fromCol = GameState.cursorCol;
               toCol = col;
            } else if (GameState.cursorCol > col) {
               fromCol = col;
               toCol = GameState.cursorCol;
            }

            if (GameState.cursorRow <= row) {
               fromRow = GameState.cursorRow;
               toRow = row;
            } else if (GameState.cursorRow > row) {
               fromRow = row;
               toRow = GameState.cursorRow;
            }

            for(int markRow = fromRow; markRow <= toRow; ++markRow) {
               for(int markCol = fromCol; markCol <= toCol; ++markCol) {
                  if (this.canActOnTile(markCol, markRow)) {
                     GameState.cursorCol = markCol;
                     GameState.cursorRow = markRow;
                     this.plannedTiles[markRow][markCol] = GameState.actionMode;
                  } else {
                     this.plannedTiles[markRow][markCol] = GameState.planBlocked;
                  }
               }
            }

            found = 1;
            this.screenState = 10;
            if (!isBuildingType(this.tileMap[GameState.cursorRow][GameState.cursorCol])) {
               if (GameState.toolIndex == 6) {
                  this.destroyMarkedTiles();
               } else {
                  this.playerMoving = true;
                  this.pathStepIndex = 0;
                  GameState.worldX = GameState.savedWorldX;
                  GameState.worldY = GameState.savedWorldY;
                  this.movePlayerPath();
               }
            } else {
               this.screenState = 15;
            }
            break;
         }

         if (found != 0) {
            return false;
         }

         rowX -= 32;
         rowY += 16;
      }

      return false;
   }

   /**
    * With no tool on the farm, a drag pans the world by the pointer's movement since the last
    * event, and clears touchPending so the release does nothing.
    */
   public final void pointerDragged(int x, int y) {
      if (this.playerMoving) {
         return;
      }

      if (this.screenState == 10 && GameState.toolIndex == 0) {
         if (x > this.touchX && y > this.touchY) {
            GameState.worldX += x - this.touchX;
            GameState.worldY += y - this.touchY;
         } else if (x > this.touchX && y <= this.touchY) {
            GameState.worldX += x - this.touchX;
            GameState.worldY -= this.touchY - y;
         } else if (x < this.touchX && y > this.touchY) {
            GameState.worldX -= this.touchX - x;
            GameState.worldY += y - this.touchY;
         } else if (x < this.touchX && y <= this.touchY) {
            GameState.worldX -= this.touchX - x;
            GameState.worldY -= this.touchY - y;
         }

         this.touchX = x;
         this.touchY = y;
         this.touchPending = false;
      }
   }

   /**
    * Hit areas of the item menu image: column 1 has four cells stacked from y 100 between x 40 and
    * 80, and row 2 has six 40-pixel cells across y 176 to 211. The first tap selects a cell, and a
    * second tap on the selected cell fires.
    */
   private void tapItemMenu(int x, int y) {
      if (x >= 0 && x <= 0 + GameState.itemMenuGame.getWidth() && y >= 100 && y <= 100 + GameState.itemMenuGame.getHeight()) {
         if (x >= 40 && x <= 80 && y >= 100 && y <= 137) {
            if (GameState.menuRow == 0 && GameState.menuCol == 1) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 0;
            GameState.menuCol = 1;
            return;
         }

         if (x >= 40 && x <= 80 && y >= 138 && y <= 174) {
            if (GameState.menuRow == 1 && GameState.menuCol == 1) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 1;
            GameState.menuCol = 1;
            return;
         }

         if (x >= 40 && x <= 80 && y >= 176 && y <= 211) {
            if (GameState.menuRow == 2 && GameState.menuCol == 1) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 2;
            GameState.menuCol = 1;
            return;
         }

         if (x >= 40 && x <= 80 && y >= 214 && y <= 250) {
            if (GameState.menuRow == 3 && GameState.menuCol == 1) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 3;
            GameState.menuCol = 1;
            return;
         }

         if (x >= 0 && x <= 40 && y >= 176 && y <= 211) {
            if (GameState.menuRow == 2 && GameState.menuCol == 0) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 2;
            GameState.menuCol = 0;
            return;
         }

         if (x >= 80 && x <= 120 && y >= 176 && y <= 211) {
            if (GameState.menuRow == 2 && GameState.menuCol == 2) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 2;
            GameState.menuCol = 2;
            return;
         }

         if (x >= 120 && x <= 160 && y >= 176 && y <= 211) {
            if (GameState.menuRow == 2 && GameState.menuCol == 3) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 2;
            GameState.menuCol = 3;
            return;
         }

         if (x >= 160 && x <= 200 && y >= 176 && y <= 211) {
            if (GameState.menuRow == 2 && GameState.menuCol == 4) {
               this.keyPressed(Canvas.KEY_NUM5);
               return;
            }

            GameState.menuRow = 2;
            GameState.menuCol = 4;
            return;
         }

         if (x >= 200 && x <= 240 && y >= 176 && y <= 211) {
            if (GameState.menuRow != 2 || GameState.menuCol != 5) {
               GameState.menuRow = 2;
               GameState.menuCol = 5;
               return;
            }

            this.keyPressed(Canvas.KEY_NUM5);
         }
      }

   }

   /**
    * Farm tap. The player sprite acts as the select key (item menu), and the exit arrow drops the
    * tool. Otherwise pickTileAt moves the cursor; a press on a ripe crop marks all connected ripe
    * crops, fills the gaps of their box as blocked, and walks to the last crop flooded. In
    * selection mode a tap selects up to that cell unless the harvest tool is active.
    */
   private void tapGameplay(int x, int y) {
      if (this.screenState == 10) {
         if (x >= this.playerSprite.getX() && x <= this.playerSprite.getX() + this.playerSprite.getWidth() && y >= this.playerSprite.getY() && y <= this.playerSprite.getY() + this.playerSprite.getHeight()) {
            this.keyPressed(-21);
            return;
         }

         if (GameState.toolIndex != 0 && x >= 3 && x <= 3 + GameState.arrowExitCoord.getWidth() && y >= this.getHeight() - GameState.arrowExitCoord.getHeight() && y <= this.getHeight()) {
            GameState.toolIndex = 0;
            this.touchPending = false;
            return;
         }

         this.pickTileAt(x, y);
         if (this.tileDragReady) {
            this.floodHarvest(GameState.cursorCol, GameState.cursorRow);
            this.fillHarvestArea();
            this.tileDragReady = false;
            this.playerMoving = true;
            this.pathStepIndex = 0;
            GameState.worldX = GameState.savedWorldX;
            GameState.worldY = GameState.savedWorldY;
            GameState.cursorCol = this.targetCol;
            GameState.cursorRow = this.targetRow;
            this.movePlayerPath();
            return;
         }
      } else {
         // The harvest tool has no area selection; the tap returns to the farm.
         if (GameState.toolIndex == 4) {
            this.screenState = 10;
            return;
         }

         this.selectTileAt(x, y);
      }
   }

   // Marks every tile inside the bounding box of the harvest marks that is not itself marked as blocked.
   private void fillHarvestArea() {
      // With no cell marked, these sentinels leave the second loop empty.
      int minRowFound = 10000;
      int minColFound = 10000;
      byte maxRowFound = -5;
      byte maxColFound = -4;

      for(byte row = 0; row < GameState.mapRows; ++row) {
         for(byte col = 0; col < GameState.mapCols; ++col) {
            if (this.plannedTiles[row][col] == 4) {
               if (col > maxColFound) {
                  maxColFound = col;
               }

               if (col < minColFound) {
                  minColFound = col;
               }

               if (row > maxRowFound) {
                  maxRowFound = row;
               }

               if (row < minRowFound) {
                  minRowFound = row;
               }
            }
         }
      }

      for(int row = minRowFound; row < maxRowFound; ++row) {
         for(int col = minColFound; col < maxColFound; ++col) {
            if (this.plannedTiles[row][col] != 4) {
               this.plannedTiles[row][col] = GameState.planBlocked;
            }
         }
      }

   }

   /**
    * Recursive flood over planted, ripe neighbours in the order row plus one, row minus one,
    * column plus one, column minus one, marking each with 4. Each mark moves targetCol and
    * targetRow to that cell, so they end on the last one marked. The recursion depth grows with
    * the size of the connected patch.
    */
   private void floodHarvest(int col, int row) {
      if (this.tileMap[row + 1][col] == 2 && this.plannedTiles[row + 1][col] != 4 && this.canActOnTile(col, row + 1)) {
         this.plannedTiles[row + 1][col] = 4;
         this.targetCol = col;
         this.targetRow = row + 1;
         this.floodHarvest(col, row + 1);
      }

      if (this.tileMap[row - 1][col] == 2 && this.plannedTiles[row - 1][col] != 4 && this.canActOnTile(col, row - 1)) {
         this.plannedTiles[row - 1][col] = 4;
         this.targetCol = col;
         this.targetRow = row - 1;
         this.floodHarvest(col, row - 1);
      }

      if (this.tileMap[row][col + 1] == 2 && this.plannedTiles[row][col + 1] != 4 && this.canActOnTile(col + 1, row)) {
         this.plannedTiles[row][col + 1] = 4;
         this.targetCol = col + 1;
         this.targetRow = row;
         this.floodHarvest(col + 1, row);
      }

      if (this.tileMap[row][col - 1] == 2 && this.plannedTiles[row][col - 1] != 4 && this.canActOnTile(col - 1, row)) {
         this.plannedTiles[row][col - 1] = 4;
         this.targetCol = col - 1;
         this.targetRow = row;
         this.floodHarvest(col - 1, row);
      }

   }

   /**
    * Moves the cursor to the tapped cell, found as in selectTileAt, ignoring cells on or outside
    * the bounds. A planted cell switches to the harvest tool and, when ripe, gets a harvest mark
    * and sets tileDragReady. The press point is kept for dragging, and touchPending is set for the
    * release.
    */
   private void pickTileAt(int x, int y) {
      int rowX = GameState.mapCols * 64 / 2;
      int rowY = 0;
      int found = 0;

      for(byte row = 0; row < GameState.mapRows; ++row) {
         int cellX = rowX;
         int cellY = rowY;
         byte col = 0;

         while(col < GameState.mapCols) {
            if (x < GameState.worldX + cellX || x > GameState.worldX + cellX + 64 || y < GameState.worldY + cellY || y > GameState.worldY + cellY + 32) {
               cellX += 32;
               cellY += 16;
               ++col;
               continue;
            }

            if (col <= GameState.minCol || col >= GameState.maxCol || row <= GameState.minRow || row >= GameState.maxRow) {
               return;
            }

            GameState.cursorCol = col;
            GameState.cursorRow = row;
            if (this.tileMap[GameState.cursorRow][GameState.cursorCol] == 2) {
               GameState.actionMode = 4;
               GameState.toolIndex = 4;
               if (this.canActOnTile(GameState.cursorCol, GameState.cursorRow)) {
                  this.tileDragReady = true;
                  this.plannedTiles[GameState.cursorRow][GameState.cursorCol] = 4;
               }
            }

            this.touchX = x;
            this.touchY = y;
            found = 1;
            this.touchPending = true;
            break;
         }

         if (found != 0) {
            return;
         }

         rowX -= 32;
         rowY += 16;
      }

   }

   /**
    * Button hit boxes use the active button image size, centred horizontally and 30 pixels apart
    * from y 100, as drawn. A hit selects the item and starts the 300 ms press delay.
    */
   private void tapMainMenu(int x, int y) {
      int buttonY = 100;

      for(int item = 0; item < this.menuItems.length; ++item) {
         if (x >= this.getWidth() / 2 - GameState.menuButtonActive.getWidth() / 2 && x <= this.getWidth() / 2 + GameState.menuButtonActive.getWidth() / 2 && y >= buttonY - GameState.menuButtonActive.getHeight() / 2 && y <= buttonY + GameState.menuButtonActive.getHeight() / 2) {
            this.menuSelection = item;
            this.lastFrameTime = System.currentTimeMillis();
            this.menuItemPressed = true;
            return;
         }

         buttonY += 30;
      }

   }

   // Nearest-neighbour scaling of an image to the given size.
   private static Image scaleImage(Image source, int width, int height) {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      int[] sourcePixels = new int[sourceWidth * sourceHeight];
      source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
      int[] scaledPixels = new int[width * height];

      // Destination pixel (x, y) takes source pixel (x * sourceWidth / width, y * sourceHeight /
      // height) with integer division; stretching 176 pixels to 240, x = 100 reads source column
      // 73.
      for(int y = 0; y < height; ++y) {
         int sourceY = y * sourceHeight / height;

         for(int x = 0; x < width; ++x) {
            scaledPixels[width * y + x] = sourcePixels[sourceWidth * sourceY + x * sourceWidth / width];
         }
      }

      // The result keeps the source alpha.
      return Image.createRGBImage(scaledPixels, width, height, true);
   }

   // Right soft key on the supported handsets.
   private static boolean isBackKey(int key, int action) {
      // -22 is the code the tap handlers send for this key. Most codes count only when
      // getGameAction gave 0 (no mapping, or the exception caught in keyPressed); some also count
      // with FIRE or Integer.MIN_VALUE, and 112 counts with any action.
      if (action == 0 && key == -22 || (action == Integer.MIN_VALUE || action == 0) && key == -7 || (action == Canvas.FIRE || action == 0) && key == -4 || action == 0 && key == 57346 || action == Canvas.FIRE && key == -7 || action == 0 && key == 22 || action == 0 && key == -203 || key == 112) {
         return true;
      }

      return false;
   }

   // Left soft key on the supported handsets.
   private static boolean isSelectKey(int key, int action) {
      // -21 is the code the tap handlers send for this key. The action rules match isBackKey, and
      // 113 counts with any action.
      if (action == 0 && key == -21 || (action == Integer.MIN_VALUE || action == 0) && key == -6 || (action == Canvas.FIRE || action == 0) && key == -1 || action == 0 && key == 57345 || action == Canvas.FIRE && key == -6 || action == 0 && key == 21 || action == 0 && key == -202 || key == 113) {
         return true;
      }

      return false;
   }

   /**
    * Reads the URL_ECAP_GMG application property and hands it to platformRequest. Whenever the
    * property exists, exitRequested is set, so the run loop ends and the MIDlet exits; without it
    * nothing happens.
    */
   private void openAppUrl() {
      if (!this.exitRequested) {
         String url = this.midlet.getAppProperty("URL_ECAP_GMG");
         if (url != null) {
            try {
               this.midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
               this.exitRequested = true;
            }

            this.exitRequested = true;
         }
      }
   }
}
