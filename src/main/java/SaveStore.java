import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One MIDP record store holding text records. Each call opens and closes the store, so what is
 * written stays on the device across restarts. A store that cannot be opened reads as empty.
 */
public final class SaveStore {
   public int recordCount = 0;
   private String name;

   public SaveStore(String name) {
      this.name = name;
   }

   // The records in the order they were written. Also sets recordCount.
   public String[] read() {
      String[] records = new String[0];

      try {
         RecordStore store = RecordStore.openRecordStore(this.name, true);
         records = new String[store.getNumRecords()];
         int count = 0;

         // Record ids start at 1, and deleted ids leave gaps. Those gaps throw
         // InvalidRecordIDException and are skipped, so count stops at getNumRecords.
         for(int id = 1; id < store.getNextRecordID() && count < records.length; ++id) {
            try {
               records[count] = new String(store.getRecord(id), "UTF-8");
               ++count;
            } catch (InvalidRecordIDException e) {
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      this.recordCount = records.length;
      return records;
   }

   public void write(String record) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.name, true);
         byte[] data = record.getBytes("UTF-8");
         // Every write appends a new record and never replaces an earlier one.
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public void clear() {
      try {
         // Deleting the whole store clears every record, and the next open creates it empty. A
         // store that does not exist is ignored.
         RecordStore.deleteRecordStore(this.name);
      } catch (RecordStoreException e) {
      }
   }
}
