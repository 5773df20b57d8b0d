import javax.microedition.lcdui.Image;

/**
 * The game's shared static state, its images and its tables. The initial values are the state of
 * a new game, because the first game starts without startNewGame.
 */
public final class GameState {
   // Edition: the standard one.
   public static boolean isVietnamese = false;
   public static boolean extendedLanguages = false;

   // Map: 40x40 cells drawn, of which cols and rows minCol..maxCol and minRow..maxRow are played.
   // The bounds keep every neighbour read and every building footprint inside the 40x40 arrays.
   public static int mapRows = 40;
   public static int mapCols = 40;
   public static int minCol = 3;
   public static int maxCol = 33;
   public static int minRow = 3;
   public static int maxRow = 33;

   // New-game state.
   public static int money = 1000;
   public static int xp = 0;
   public static int xpGain = 0;
   public static int playerLevel = 0;
   public static int currentLevel = 1;
   public static int actionMode = -4;
   public static int toolIndex = 0;
   public static int cropId = 0;
   public static int cursorCol = 10;
   public static int cursorRow = 19;
   public static int playerCol = 10;
   public static int playerRow = 19;
   // Camera centred on the start tile, as startNewGame computes it.
   public static int worldX = -(mapCols * 64 / 2) + 120 - ((cursorRow - 5) * -32 + (cursorCol - 5) * 32);
   public static int worldY = -((cursorRow - 5) * 16 + (cursorCol - 5) * 16);
   /**
    * The saved copies start equal to the live camera values.
    */
   public static int savedWorldX = worldX;
   public static int savedWorldY = worldY;
   public static int homeCamX = cursorCol;
   public static int homeCamY = cursorRow;
   public static int homeCamX2 = cursorCol;
   public static int homeCamY2 = cursorRow;
   public static int savedHomeCamX = homeCamX;
   public static int savedHomeCamY = homeCamY;
   public static int savedHomeCamX2 = homeCamX2;
   public static int savedHomeCamY2 = homeCamY2;
   /**
    * Storage upgrades raise this up to 50, the length of inventorySlots. Slots from usedSlots
    * onwards are free.
    */
   public static int maxSlots = 10;
   public static int usedSlots = 0;
   // As many entries as storage upgrades reach (maxSlots 50).
   public static int[] inventorySlots = new int[50];
   /**
    * Counts the crops placed on the map.
    */
   public static int placedCount = 0;
   public static boolean tomatoBought = false;
   public static boolean bakeryBought = false;
   public static boolean distillerBought = false;
   /**
    * Each building's capacity. BuildingTest shows the tomato factory's upgrades take it from 3 to
    * 9, where it stops.
    */
   public static int tomatoSlots = 3;
   public static int bakerySlots = 3;
   public static int distillerSlots = 3;

   // Screen and animation state.
   public static boolean soundEnabled = true;
   public static int languageIndex = 4;
   public static int languageScrollX = 0;
   public static int languageY = 165;
   public static boolean scrollingLeft = false;
   public static boolean scrollingRight = false;
   public static int dialogTitleKey = 34;
   public static int dialogBodyKey = 35;
   public static int dialogTextKey = 30;
   public static int scrollOffset = 0;
   public static int visibleLines = 7;
   public static int menuRow = 2;
   public static int menuCol = 1;
   public static int shopCropIndex = 0;
   public static int shopBuildingIndex = 0;
   public static int shopPrice = 0;
   public static int shopValue = 0;
   public static int shopArrowY = 120;
   public static int buildingIndex = 0;
   public static int buildProgress = 0;
   public static int selectColSpan = 1;
   public static int selectRowSpan = 1;
   // A tile marked as one the current action cannot act on: unlike 0 and every action mode.
   public static int planBlocked = -1;
   public static int cellScreenX = 0;
   public static int cellScreenY = 0;
   public static int playerScreenX = 0;
   public static int playerScreenY = 0;
   public static int animCount = 0;
   public static int animOffsetX = 0;
   public static int animOffsetY = 0;
   public static int spriteFrame = 0;
   public static int floatingTextX = -50;
   public static int floatingTextY = -50;
   public static int storageAnimX = 170;

   // Levels 1..10: map markers, day limits in seconds and their labels.
   public static int[][] levelMapPositions = new int[][]{{40, 250}, {90, 225}, {145, 245}, {200, 215}, {175, 165}, {115, 175}, {55, 150}, {80, 95}, {140, 110}, {200, 70}};
   /**
    * Day limits in seconds, matching the labels as minutes:seconds, for example 600 s = "10:00"
    * and 1020 s = "17:00".
    */
   public static int[] levelDayLimits = new int[]{600, 600, 720, 720, 840, 840, 900, 900, 960, 1020};
   public static String[] levelTimeLabels = new String[]{"10:00", "10:00", "12:00", "12:00", "14:00", "14:00", "15:00", "15:00", "16:00", "17:00"};
   // Missions: up to five goods per level (seed image index, -1 for none) and how many of each.
   public static int[][] missionCrops = new int[][]{{0, 1, -1, -1, -1}, {0, 1, 2, -1, -1}, {1, 2, 3, -1, -1}, {0, 3, 4, -1, -1}, {2, 4, 5, 13, -1}, {0, 5, 6, -1, -1}, {6, 7, 14, -1, -1}, {5, 7, 8, -1, -1}, {8, 9, 15, -1, -1}, {9, 10, 11, 12, -1}};
   /**
    * Row i is the mission of level i + 1, and column j is the count wanted of missionCrops[i][j].
    * The count is 0 wherever that crop is -1.
    */
   public static int[][] missionTargets = new int[][]{{5, 5, 0, 0, 0}, {8, 8, 4, 0, 0}, {10, 6, 5, 0, 0}, {10, 8, 6, 0, 0}, {10, 8, 6, 3, 0}, {12, 10, 8, 0, 0}, {12, 6, 3, 0, 0}, {12, 10, 6, 0, 0}, {10, 8, 3, 0, 0}, {10, 6, 6, 4, 0}};
   // Each mission starts with its full targets remaining.
   public static int[][] missionRemainingDefaults = missionTargets;
   /**
    * missionRemainingDefaults is the same array as missionTargets, not a copy. This line must stay
    * below it, or newMissionRemaining would read a null array at class initialisation.
    */
   public static int[][] missionRemaining = newMissionRemaining();
   // Indexed by player level (0..11): xp needed for the next level.
   public static int[] xpPerLevel = new int[]{10, 20, 35, 50, 70, 90, 115, 140, 170, 200, 240, 300};
   // Indexed by currentLevel - 1: the crop that level unlocks, and the building tier (-1: none).
   public static int[] cropIndices = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
   /**
    * Levels 3, 5 and 7 carry tiers 0, 1 and 2. Every other level has none.
    */
   public static int[] tierIndices = new int[]{-1, -1, 0, -1, 1, -1, 2, -1, -1, -1, -1, -1};

   // Menus: text keys of the items.
   public static int[] mainMenuItems = new int[]{1, 2, 3, 4, 5, 6};
   /**
    * Same as mainMenuItems except the second item's key.
    */
   public static int[] defaultMenuItems = new int[]{1, 56, 3, 4, 5, 6};
   public static int[] optionsMenuItems = new int[]{7, 56, 29};
   public static int[] helpMenuItems = new int[]{10, 11, 12, 29};
   public static int[] continueMenuItems = new int[]{8, 9, 29};
   // Item menu: column 1 (rows 0..3) and row 2 (cols 0..5) hold actions 1..9, labelled by
   // menuLabelKeys.
   public static int[][] menuMatrix = new int[][]{{0, 8, 0, 0, 0, 0}, {0, 4, 0, 0, 0, 0}, {5, 2, 7, 9, 3, 6}, {0, 1, 0, 0, 0, 0}};
   public static int[] menuLabelKeys = new int[]{14, 13, 14, 15, 16, 26, 3, 58, 27, 66};
   // Build screen: sell, upgrade and produce, with the cursor x over each third of the bar.
   public static int[] buildingNameKeys = new int[]{59, 60, 61};
   public static int[] cellOffsetX = new int[]{55, 100, 145};

   // Fonts: glyph tables and the advance of each glyph row, per font height.
   public static char[][] glyphTable;
   public static char[][] alphabetGlyphTable;
   /**
    * One advance per glyph row, for the 10 rows that BitmapFont draws. Rows 0 and 3 are wider.
    */
   public static int[] activeWidths = new int[]{14, 12, 12, 14, 12, 12, 12, 12, 12, 12};
   public static int[] activeWidthsB = new int[]{11, 9, 9, 11, 9, 9, 9, 9, 9, 9};
   public static int[] activeWidthsSmall = new int[]{8, 6, 6, 8, 6, 6, 6, 6, 6, 6};
   public static int[] hudWidths = new int[]{9, 8, 8, 9, 8, 8, 8, 8, 8, 8};
   /**
    * These share the arrays above instead of copying them, so writing to one table changes both.
    */
   public static int[] letterWidths = activeWidths;
   public static int[] letterWidthsB = activeWidthsB;
   public static int[] letterWidthsSmall = activeWidthsSmall;

   // Images.
   public static Image[] logoImages = new Image[2];
   public static Image[] flagImages = new Image[8];
   public static Image[] seedImages = new Image[16];
   public static Image[] cursorImages = new Image[19];
   public static Image[] buildingImages = new Image[3];
   public static Image[] buildingIcons = new Image[3];
   /**
    * 13 sheets, as many as PlacedCrop has crop types.
    */
   public static TileSheet[] plantSheets = new TileSheet[13];
   public static TileSheet tiles;
   public static TileSheet mainHouse;
   public static Image fontDarkYellow;
   public static Image fontYellow;
   public static Image fontDark10;
   public static Image fontWhite10;
   public static Image fontDarkMed;
   public static Image fontWhiteMed;
   public static Image fontDark;
   public static Image fontLetters;
   public static Image coverImage;
   public static Image clockImage;
   public static Image xIcon;
   public static Image starImage;
   public static Image menuBackground;
   public static Image menuButtonActive;
   public static Image menuButton;
   public static Image missionBoard;
   public static Image greenButton;
   public static Image arrowUp;
   public static Image arrowDown;
   public static Image arrowLeft;
   public static Image arrowRight;
   public static Image propertyBuild;
   public static Image levelBarEmpty;
   public static Image levelBarFull;
   public static Image storageImage;
   public static Image infoMenu;
   public static Image greenTransparent;
   public static Image redFrame;
   public static Image cursorImage;
   public static Image timeGarage;
   public static Image storageBox;
   public static Image storageAnim;
   public static Image itemMenuGame;
   public static Image protagArando;
   public static Image sembrando;
   public static Image recogiendo;
   public static Image protagonista;
   public static Image arrowExitCoord;
   public static Image tilledSoil;
   public static Image unplowedSoil;
   public static Image marketBackground;
   public static Image marketSelected;
   public static Image lockIcon;
   public static Image panelRight;
   public static Image panelLeft;
   public static Image accionBuild;
   public static Image mapImage;
   public static Image blueMarker;
   public static Image grayMarker;
   public static Image keyRight;
   public static Image keyLeft;

   private GameState() {
   }

   // A copy of missionRemainingDefaults, for a game's own mission progress.
   public static int[][] newMissionRemaining() {
      int[][] remaining = new int[missionRemainingDefaults.length][];

      for(int level = 0; level < remaining.length; ++level) {
         remaining[level] = new int[missionRemainingDefaults[level].length];
         System.arraycopy(missionRemainingDefaults[level], 0, remaining[level], 0, remaining[level].length);
      }

      return remaining;
   }
}
