/**
 * One crop on the map. It grows from stage 1 to 8 and can be harvested at stages 5..7. yieldValue
 * and xpValue are the crop's value and xp as the shop lists them.
 */
public final class PlacedCrop {
   /**
    * Indexed by cropType 0..12. Any other type throws ArrayIndexOutOfBoundsException in the
    * constructor.
    */
   private static final int[] cropValues = new int[]{70, 110, 150, 190, 160, 350, 350, 445, 525, 585, 595, 720, 1000};
   private static final int[] cropXp = new int[]{1, 2, 3, 2, 3, 4, 5, 4, 5, 4, 5, 6, 7};
   public int col = 0;
   public int row = 0;
   public int cropType;
   public int stage = 1;
   // Time in ms spent at each stage, indexed stage - 1. Dearer crops grow more slowly.
   public long[] stageDurations;
   /**
    * A crop's clock starts when it is created.
    */
   public long lastStageTime = System.currentTimeMillis();
   public int yieldValue;
   public int xpValue;
   public TileSheet sprite;

   public PlacedCrop(TileSheet sheet, int cropType) {
      this.sprite = sheet;
      this.cropType = cropType;
      this.yieldValue = cropValues[cropType];
      this.xpValue = cropXp[cropType];
      // Type 0 spends 5000 ms in each of stages 1..4, and type 12 spends 17000 ms. Stages 5..8
      // always last 20000 ms.
      long growing = 5000L + cropType * 1000L;
      this.stageDurations = new long[]{growing, growing, growing, growing, 20000L, 20000L, 20000L, 20000L};
   }
}
