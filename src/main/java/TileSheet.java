import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An image cut into a grid of equal frames, numbered from 1 row by row.
public final class TileSheet {
   private Image image;

   public TileSheet(String path) throws IOException {
      this.image = Image.createImage(path);
   }

   // Draws frame n of a sheet of cols x rows frames with its top-left corner at x, y.
   public void drawTile(Graphics g, int frame, int x, int y, int cols, int rows) {
      int width = this.image.getWidth() / cols;
      int height = this.image.getHeight() / rows;
      // Frame 1 is the top-left frame. With cols 4, frame 6 is column (5 % 4) = 1 and row 5 / 4 =
      // 1. 20 is TOP | LEFT.
      g.drawRegion(this.image, (frame - 1) % cols * width, (frame - 1) / cols * height, width, height, Sprite.TRANS_NONE, x, y, 20);
   }
}
