import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font image. The image holds the glyphs of the glyph table in the same
 * 10 rows of 26 cells, each cell image width / 26 wide and `height` high. A glyph advances by the
 * width that the widths table gives for its row. A character missing from the table, such as a
 * space, advances by half the height and draws nothing.
 */
public final class BitmapFont {
   private BitmapFont() {
   }

   // anchor is Graphics.HCENTER (x is the middle of the text) or Graphics.LEFT; y is the top.
   public static void drawText(Graphics g, int x, int y, int anchor, Image fontImage, String text, int[] widths, char[][] glyphTable, int height) {
      // Glyph column c of the image starts at c * cellWidth and glyph row r at r * height.
      int cellWidth = fontImage.getWidth() / 26;
      if (anchor == Graphics.HCENTER) {
         int width = 0;

         for(int i = 0; i < text.length(); ++i) {
            int glyph = findGlyph(glyphTable, text.charAt(i));
            // Centring measures with the same advances the drawing loop uses. With activeWidths
            // and height 20, two row-0 glyphs around a space measure 14 + 10 + 14 = 38.
            width += glyph < 0 ? height / 2 : widths[glyph / 26];
         }

         // In that example x moves left by 19, so the text's middle lands on the given x.
         x -= width / 2;
      }

      // The caller's clip is saved so it can be restored after every glyph and again at the end.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      for(int i = 0; i < text.length(); ++i) {
         int glyph = findGlyph(glyphTable, text.charAt(i));
         if (glyph < 0) {
            x += height / 2;
         } else {
            int row = glyph / 26;
            // The caller's clip is restored before narrowing, because clipRect only intersects
            // with the current clip. Without it, the second glyph would be clipped to nothing.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, y, widths[row], height);
            // The whole image is shifted so the glyph's cell lands at x, y. 20 is TOP | LEFT.
            g.drawImage(fontImage, x - glyph % 26 * cellWidth, y - row * height, 20);
            x += widths[row];
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // Index row * 26 + col of the character in the glyph table, or -1.
   private static int findGlyph(char[][] glyphTable, char c) {
      for(int row = 0; row < glyphTable.length; ++row) {
         for(int col = 0; col < glyphTable[row].length; ++col) {
            if (glyphTable[row][col] == c) {
               return row * 26 + col;
            }
         }
      }

      return -1;
   }
}
