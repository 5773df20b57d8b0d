import java.io.IOException;
import java.io.InputStream;

/**
 * A table of text entries read from a resource: one entry per line, entry i on line i (counted
 * from 0). The level table comes through the first stream, the texts and glyphs (UTF-8) through
 * the second. maxLength cuts longer entries and maxEntries caps the count. Each load replaces the
 * previous entries.
 */
public final class TextTable {
   private String[] entries = new String[0];

   public void load(InputStream levelStream, InputStream textStream, int maxLength, int maxEntries) throws IOException {
      // Only one stream is read. The text stream is ignored whenever a level stream is given.
      InputStream stream = levelStream != null ? levelStream : textStream;
      byte[] buffer = new byte[1024];
      byte[] data = new byte[0];

      for(int read = stream.read(buffer); read > 0; read = stream.read(buffer)) {
         byte[] grown = new byte[data.length + read];
         System.arraycopy(data, 0, grown, 0, data.length);
         System.arraycopy(buffer, 0, grown, data.length, read);
         data = grown;
      }

      // The text is decoded once, as a whole, so a multi-byte UTF-8 character split across two
      // 1024-byte reads still decodes correctly.
      String text = new String(data, "UTF-8");
      String[] lines = new String[maxEntries];
      int count = 0;
      int start = 0;

      // A final newline adds no empty entry, because start then equals the length. Blank lines
      // inside the text still count, so entry i stays line i.
      while(start < text.length() && count < maxEntries) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         String line = text.substring(start, end);
         // Handles CRLF line ends.
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }

         lines[count] = line.length() > maxLength ? line.substring(0, maxLength) : line;
         ++count;
         start = end + 1;
      }

      this.entries = new String[count];
      System.arraycopy(lines, 0, this.entries, 0, count);
   }

   // Entry i, or null past the last entry.
   public String getText(int index) {
      // A negative index throws instead of returning null.
      return index < this.entries.length ? this.entries[index] : null;
   }
}
