/*
 * Fills records 1 to 9 with score 5 and record 10 with score 0, then ends a run with one kill. A
 * score of 1 beats only the tenth row, so the player's name and score land there while row 9 is
 * untouched.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TenthRowTest extends Phone {
   /**
    * A row is the two-byte score followed by the name bytes, the first of which is a letter code.
    */
   static void row(int i, int score, int letter) {
      byte[] data = new byte[2 + SaveData.rowWidth];
      byte[] word = GameCanvas2.encodeWord(score);
      data[0] = word[0];
      data[1] = word[1];
      data[2] = (byte) letter;
      SaveData.writeRow(i, data);
   }

   @Test
   public void aScoreThatBeatsOnlyTheTenthRowTakesThePlayersName() {
      namePlayer();
      GameCanvas2 g = newGame();
      for (int i = 1; i < 10; i++) {
         row(i, 5, 2);
      }
      row(10, 0, 3);
      killOne(g);
      dieOnce(g);
      dieOnce(g);
      dieOnce(g);
      assertEquals(3, menu().screenMode);
      assertEquals("B------", SaveData.formatEntry((byte) 9, true));
      assertEquals("A      ", SaveData.formatEntry((byte) 10, true));
      assertEquals(1, GameCanvas2.decodeWord(SaveData.readRow(10)[0], SaveData.readRow(10)[1]));
   }
}
