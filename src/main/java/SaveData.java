/*
 * Persists settings and the high-score table in MIDP record stores and reads packed data from
 * bundled resources. The shared store "TM" is held in recordData: settings bytes 0–9, the selected
 * slot in byte 10, seven 7-byte slot names from offset 12, then 9-byte high-score rows (2 score
 * bytes, 7 name bytes) from recordOffset. Each slot also has its own store, "TM" plus the slot
 * number, held in saveBuffer. saveRecord keeps each store to one record, which loadOrCreate reads
 * or seeds with defaults. The instance methods read resources as raw bytes, XOR-masked bytes or
 * text.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
   /**
    * Selected save slot: it is read from byte 10 of the shared record, written back by
    * persistSlot, indexes the slot-name area and names the per-slot store.
    */
   static byte saveSlot = 0;
   private GameCanvas2 game;
   /**
    * Per-slot settings record; only its first ten bytes carry settings, but the whole buffer is
    * stored.
    */
   static byte[] saveBuffer;
   /**
    * Instance initialisers run after the static block, so pngSize is already 2048 here and the
    * buffer holds 2050 bytes.
    */
   private byte[] pngBuffer = new byte[pngSize + 2];
   // the phone's key codes
   static byte keyDown = -2;
   static byte keySoftRight = -7;
   static byte keySoftLeft = -6;
   static byte keyUp = -1;
   static byte keySelect = -5;
   static byte keyLeft = -3;
   static byte keyRight = -4;

   static byte slotCount;
   static int entryCount;
   static int menuMode;
   static int bufferSize;
   static int zone;
   static int zoneReached;
   static int statusByte;
   static boolean lightOn;
   static int pngSize;
   static byte headerSize;

   static byte rowWidth;
   static byte cursorCol;
   static byte[] recordData;
   private static String storeName = "TM";
   static byte fillCode;
   static boolean musicOn;
   static int recordOffset;
   static boolean vibrate;
   // adds extra spaces around the rank and score in the high score list
   static boolean padded;

   static {
      zoneReached = 1;
      musicOn = true;
      vibrate = true;
      lightOn = true;
      zone = 1;
      pngSize = 2048;
      bufferSize = 1536;
      saveBuffer = new byte[bufferSize];
      recordData = new byte[bufferSize];
      // -1 matches no column, so formatEntry adds no brackets.
      cursorCol = -1;
      headerSize = 12;
      // Both counts are 7: seven slot names of seven bytes each.
      rowWidth = slotCount = 7;
      // 7 × 7 + 12 = 61, just past the slot-name area; row i starts at 61 + 9 × i, so rows 1 to
      // 10, the only rows the table code here uses, span bytes 70 to 159.
      recordOffset = slotCount * rowWidth + headerSize;
      entryCount = 10;
      padded = true;
      fillCode = 27;
   }

   public SaveData(GameCanvas2 game) {
      this.game = game;
   }

   public SaveData() {
   }

   /**
    * Inserts the total kill count under the current slot's name into the ten-row table and saves
    * it. The rank is the first row with a lower score, or with the same score and the same name;
    * if no row qualifies, or the score is 0, nothing changes.
    */
   static final void shiftEntries() {
      int score = GameCanvas2.monstersKilledTotal;
      int rowLength = 2 + rowWidth;
      int rank = 0;
      String oldName;
      String newName;
      for (int i = 1; i <= entryCount; i++) {
         int rowOffset = rowLength * i + recordOffset;
         int nextScore = GameCanvas2.decodeWord(recordData[rowOffset], recordData[rowOffset + 1]);
         if (nextScore == score) {
            oldName = formatEntry(saveSlot, false);
            newName = formatEntry((byte) i, true);
            if (sameText(oldName, newName)) {
               rank = i;
               break;
            }
         }
         if (nextScore < score) {
            rank = i;
            break;
         }
      }
      if (rank > 0 && score > 0) {
         int offset = rowLength * rank + recordOffset;
         int length = 0;
         // Rows rank..9 normally move down one and row 10 drops off, e.g. rank 3 gives 9 × 7 = 63
         // bytes. If the same name already sits at row i ≥ rank, only rows rank..i−1 move so that
         // entry is overwritten, and i = rank moves nothing.
         if (rank < entryCount) {
            length = rowLength * (entryCount - rank);
            if (length > 0) {
               for (int i = rank; i <= entryCount; i++) {
                  oldName = formatEntry(saveSlot, false);
                  newName = formatEntry((byte) i, true);
                  if (sameText(oldName, newName)) {
                     length = rowLength * (i - rank);
                     break;
                  }
               }
            }
         }
         if (length > 0) {
            // A temporary copy is needed because source and target overlap by one row; copying
            // forward in place would repeat the first row down the table.
            byte[] buffer = new byte[length];
            int i;
            for (i = 0; i < length; i++) {
               buffer[i] = recordData[offset + i];
            }
            for (i = 0; i < length; i++) {
               recordData[offset + i + rowLength] = buffer[i];
            }
         }
         // The slot's name goes after the row's two score bytes.
         for (int i = 0; i < rowWidth; i++) {
            recordData[offset + i + 2] = recordData[saveSlot * rowWidth + headerSize + i];
         }
         byte[] scoreWordEncoded = GameCanvas2.encodeWord(GameCanvas2.monstersKilledTotal);
         recordData[offset] = scoreWordEncoded[0];
         recordData[offset + 1] = scoreWordEncoded[1];
         persistSlot();
      }
   }

   // Resets the saved settings to their defaults
   private static final void resetState() {
      zoneReached = 1;
      musicOn = true;
      vibrate = true;
      lightOn = true;
      zone = 1;
      GameCanvas2.livesLost = 0;
      GameCanvas2.monstersKilledTotal = 0;
      menuMode = 0;
      statusByte = 0;
   }

   // Reads the single record of the store, or writes the default state when there is none
   static final byte[] loadOrCreate(String recordName, byte[] buffer) {
      boolean hasRecord = false;

      try {
         RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
         // Only a store with exactly one record counts; getRecord throws if the record is longer
         // than the buffer, and any failure leaves hasRecord false, so defaults are written.
         if (recordStore.getNumRecords() == 1) {
            recordStore.getRecord(1, buffer, 0);
            hasRecord = true;
         }

         recordStore.closeRecordStore();
      } catch (Exception recordStoresFullOrOpenError) {
      }

      // Defaults are packed into the caller's buffer and written back, so the next call finds one
      // record.
      if (!hasRecord) {
         resetState();
         buffer = encodeState(buffer);
         saveRecord(recordName, buffer);
      }

      return buffer;
   }

   /**
    * When a record already exists, the whole store is deleted and reopened, so addRecord again
    * creates record ID 1, the one loadOrCreate reads. Errors are caught and ignored.
    */
   private static final void saveRecord(String recordName, byte[] buffer) {
      try {
         RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
         if (recordStore.getNumRecords() == 1) {
            recordStore.closeRecordStore();
            if (RecordStore.listRecordStores() != null) {
               RecordStore.deleteRecordStore(recordName);
            }

            recordStore = RecordStore.openRecordStore(recordName, true);
         }

         recordStore.addRecord(buffer, 0, buffer.length);
         recordStore.closeRecordStore();
      } catch (Exception recordStoresFullOrOpenError) {
      }
   }

   /**
    * A non-negative byte is followed by its repeat count, and a negative byte stands for one copy
    * of its negation, e.g. {5, 3, -7} gives {5, 5, 5, 7}. Output goes into a 4096-byte scratch
    * array that is trimmed to runEnd; a trailing value with no count byte is dropped.
    */
   public static byte[] runLengthDecode(byte[] in) {
      int inLen = in.length;
      byte[] decoded = new byte[4096];
      int inI = 0;
      int outI = 0;
      int countByte = 0;
      int runEnd = 0;

      while (inI < inLen) {
         byte b = in[inI];
         if (b >= 0) {
            inI++;
            if (inI >= inLen) {
               break;
            }
            countByte = in[inI];
            inI++;
         } else {
            b = (byte)(-b);
            inI++;
            countByte = 1;
         }

         for (runEnd = outI + countByte; outI < runEnd; outI++) {
            decoded[outI] = b;
         }
      }

      byte[] result = new byte[runEnd];

      for(int i = 0; i < runEnd; i++) {
         result[i] = decoded[i];
      }

      return result;
   }

   /**
    * Slot 2, for example, uses store "TM2"; the record is read or seeded, then unpacked into the
    * static settings.
    */
   static final void loadSave() {
      String saveName = storeName + saveSlot;
      saveBuffer = loadOrCreate(saveName, saveBuffer);
      saveBuffer = restoreState(saveBuffer);
   }

   /**
    * Packs the live static settings into saveBuffer first, so the stored record matches them.
    */
   static final void storeSave() {
      saveBuffer = encodeState(saveBuffer);
      String saveName = storeName + saveSlot;
      saveRecord(saveName, saveBuffer);
   }

   // a read may return fewer bytes than asked: read on to the end
   private static final void readFully(InputStream is, byte[] buffer) throws IOException {
      int read = 0;
      int count;
      // Stops when the buffer is full or read returns 0 or -1 at end of stream; bytes past a short
      // file keep their previous values.
      while (read < buffer.length && (count = is.read(buffer, read, buffer.length - read)) > 0) {
         read += count;
      }
   }

   /**
    * Reads up to pngSize + 2 bytes into a fresh array and copies the first pngSize into pngBuffer.
    * A missing resource makes getResourceAsStream return null; the exception is caught and
    * pngBuffer keeps its old contents.
    */
   protected final void loadPng(String pngName) {
      byte[] pngTemp = new byte[pngSize+2];
      try {
         InputStream is = this.getClass().getResourceAsStream("/" + pngName + ".png");
         readFully(is, pngTemp);
         is.close();
         is = null;
         for (int i = 0; i < pngSize; i++) {
            pngBuffer[i] = pngTemp[i];
         }
      } catch (Exception e) {
      }
   }

   // read .png file
   protected final byte[] readResource(String resourceName, int totalBytes) {
      // Bytes the resource does not fill, or all of them if reading fails, stay zero.
      byte[] buffer = new byte[totalBytes];
      try {
         InputStream is = this.getClass().getResourceAsStream("/" + resourceName + ".png");
         readFully(is, buffer);
         is.close();
         is = null;
      } catch (Exception e) {
      }
      return buffer;
   }

   /**
    * Byte i is XORed with startKey + i, wrapping within a byte, so with startKey 5 the first bytes
    * use 5, 6 and 7.
    */
   protected final byte[] readXorResource(String resourceName, int totalBytes, int startKey) {
      byte[] buffer = readResource(resourceName, totalBytes);
      byte key = (byte) startKey;
      for (int i = 0; i < totalBytes; i++) {
         buffer[i] ^= key;
         key++;
      }
      return buffer;
   }

   // read text from png
   public final String readPngText(String pngName) {
      String buildingString = "";
      int len = 0;

      loadPng(pngName);

      int pos = 0;

      // Header bytes 95, then 94 or 38, are required, or the result is empty. After that each byte
      // is read as unsigned and becomes one char, until a 0 byte or pngSize bytes.
      while (pos < pngSize) {
         len = pngBuffer[pos];
         if (len < 0) {
            len = 256 + len;
         }

         if (len == 0) {
            break;
         }
         // 192..255 become chars 1040..1103, e.g. byte -1 reads as 255 and gives 1103; other
         // values stay as they are.
         if (len >= 192 && len <= 255) {
            len = 848 + len;
         }

         // pos 0 means the header is not yet checked; a valid header jumps pos to 2.
         if (pos != 0) {
            buildingString = buildingString + (char) len;
            pos++;
         } else {
            if (len != 95) {
               break;
            }

            if (pngBuffer[1] == 94) {
               pos = 2;
            } else {
               if (pngBuffer[1] != 38) {
                  break;
               }
               pos = 2;
            }
         }
      }

      return buildingString;
   }

   // Returns the name stored in a save slot, or in a high score row when highScoreRow is set
   static final String formatEntry(byte rank, boolean highScoreRow) {
      String s = "";
      // Slot names start at rank × 7 + 12, and high-score names skip two score bytes at 9 × rank +
      // 2 + 61, e.g. row 1 starts at 72.
      int i = rank * rowWidth + headerSize;
      int rowLength = 2 + rowWidth;
      if (highScoreRow) {
         i = rowLength * rank + 2 + recordOffset;
      }

      for (int j = 0; j < rowWidth; j++) {
         // The column at cursorCol is wrapped in '<' and '>'.
         if (j == cursorCol) {
            s = s + '<';
         }

         byte b = recordData[i + j];
         // Each byte becomes char 64 + b, so 1 gives 65; a 0 byte gives char 45 and the fill code
         // 27 gives char 32.
         if (b == 0) {
            b = -19;
         }

         if (b == fillCode) {
            b = -32;
         }

         s = s + (char)(64 + b);
         if (j == cursorCol) {
            s = s + '>';
         }
      }

      return s;
   }

   /**
    * Takes the selected slot from byte 10 after loading or seeding the shared record.
    */
   static final void loadRecord() {
      recordData = loadOrCreate(storeName, recordData);
      saveSlot = recordData[10];
   }

   /**
    * Stores the whole shared record, names and high scores included.
    */
   static final void persistSlot() {
      recordData[10] = saveSlot;
      saveRecord(storeName, recordData);
   }

   /**
    * Negative input bytes are first set to 0 in the caller's array, since a negative code means
    * one byte. Runs are capped at 126. A lone non-zero byte is written as its negation; everything
    * else becomes a value and count pair. A lone 0 is paired too, because -0 reads as a value. For
    * example {7, 7, 7, 0, 4} gives {7, 3, 0, 1, -4}. The 2n + 7 scratch array covers one pair per
    * input byte.
    */
   public static byte[] runLengthEncode(byte[] in) {
      int inLen = in.length;

      for (int i = 0; i < inLen; i++) {
         if (in[i] < 0) {
            in[i] = 0;
         }
      }

      byte[] encoded = new byte[2 * inLen + 7];
      int inI = 0;
      int outI = 0;
      int runStart = 0;

      while (runStart < inLen & inI < inLen) {
         byte b = in[runStart];

         for(; inI < inLen & inI - runStart < 126 && b == in[inI]; inI++) {
         }

         if (inI - runStart <= 1 && b != 0) {
            encoded[outI] = (byte)(-b);
            outI++;
         } else {
            encoded[outI] = b;
            outI++;
            encoded[outI] = (byte)(inI - runStart);
            outI++;
         }

         runStart = inI;
      }

      byte[] result = new byte[outI];

      for(int i = 0; i < outI; i++) {
         result[i] = encoded[i];
      }

      return result;
   }

   /**
    * Returns a copy of the row: bytes 0–1 are the encoded score and bytes 2–8 the name.
    */
   static final byte[] readRow(int row) {
      byte rowWidthBytes = (byte) (2 + rowWidth);
      byte[] data = new byte[rowWidthBytes];
      for (byte i = 0; i < rowWidthBytes; i++) {
         data[i] = recordData[rowWidthBytes * row + i + recordOffset];
      }
      return data;
   }

   /**
    * data must hold at least 9 bytes; only recordData changes, and storing it needs persistSlot.
    */
   static final void writeRow(int row, byte[] data) {
      byte rowWidthBytes = (byte) (2 + rowWidth);
      for (byte i = 0; i < rowWidthBytes; i++) {
         recordData[rowWidthBytes * row + i + recordOffset] = data[i];
      }
   }

   // Copies the saved settings from the buffer into the static state
   private static final byte[] restoreState(byte[] data) {
      zoneReached = data[0];
      // Flags are true for any positive byte; bytes 6–7 hold the kill count as a two-byte word.
      musicOn = data[1] > 0;
      vibrate = data[2] > 0;
      lightOn = data[3] > 0;
      zone = data[4];
      GameCanvas2.livesLost = data[5];
      GameCanvas2.monstersKilledTotal = GameCanvas2.decodeWord(data[6], data[7]);
      menuMode = data[8];
      statusByte = data[9];
      return data;
   }

   /**
    * Compares char by char; strings of different lengths are never equal.
    */
   static final boolean sameText(String a, String b) {
      boolean sameLength = a.length() == b.length();
      if (sameLength) {
         for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
               return false;
            }
         }
         return sameLength;
      } else {
         return sameLength;
      }
   }

   /**
    * Pads the decoded score with leading zeros to four digits, e.g. 42 gives "0042"; longer
    * numbers stay whole.
    */
   static final String formatScore(byte[] scoreWordEncoded) {
      String formatted = "";
      int score = GameCanvas2.decodeWord(scoreWordEncoded[0], scoreWordEncoded[1]);
      String scoreText = String.valueOf(score);
      int scoreLen = scoreText.length();

      // left pad with zeros up to 4 digits
      for (int i = scoreLen; i < 4; i++) {
         formatted = formatted + '0';
      }
      formatted = formatted + scoreText;
      return formatted;
   }

   /**
    * Builds one entry per row 1..10: rank, a period, the name, spaces up to half the screen width,
    * then the four-digit score, each entry ended by '{'. With padded set, rank 3 starts as "  3. "
    * and rank 10 as " 10. ", so the periods line up.
    */
   final String buildRecordsText() {
      String menuText = "";
      int halfWidth = MainMenuCanvas.screenWidth / 2;
      byte i = 1;

      while(true) {
         if (i > entryCount) {
            return menuText;
         }
         byte[] scoreWordEncoded = readRow(i);
         String padding = "";
         if (padded) {
            padding = " ";
         }
         String rankAndPadding = padding;
         if (i < 10) {
            rankAndPadding = padding + ' ';
         }

         String rankText = rankAndPadding + String.valueOf(i) + ".";
         if (padded) {
            rankText = rankText + ' ';
         }

         String entryText = rankText + formatEntry(i, true);
         // Width comes from MainMenuCanvas.textWidth, so padding depends on the font; a name
         // already wider than half the screen gets no spaces.
         for (; MainMenuCanvas.textWidth(entryText) < halfWidth; entryText = entryText + " ") {
         }
         if (padded) {
            entryText = entryText + ' ';
         }

         entryText = entryText + formatScore(scoreWordEncoded);
         entryText = entryText + "{";
         menuText = menuText + entryText;
         i++;
      }
   }

   /**
    * Writes the ten-byte layout restoreState reads: zone reached, then music, vibrate and light
    * flags as 0 or 1, zone, lives lost, the two-byte kill count and two more single bytes. The
    * casts keep only the low byte of larger values.
    */
   private static final byte[] encodeState(byte[] targetBuffer) {
      targetBuffer[0] = (byte)zoneReached;
      targetBuffer[1] = 0;

      if (musicOn) {
         targetBuffer[1] = 1;
      }

      targetBuffer[2] = 0;
      if (vibrate) {
         targetBuffer[2] = 1;
      }

      targetBuffer[3] = 0;
      if (lightOn) {
         targetBuffer[3] = 1;
      }

      targetBuffer[4] = (byte)zone;
      targetBuffer[5] = GameCanvas2.livesLost;
      byte[] scoreWordEncoded = GameCanvas2.encodeWord(GameCanvas2.monstersKilledTotal);
      targetBuffer[6] = scoreWordEncoded[0];
      targetBuffer[7] = scoreWordEncoded[1];
      targetBuffer[8] = (byte)menuMode;
      targetBuffer[9] = (byte)statusByte;
      return targetBuffer;
   }
}
