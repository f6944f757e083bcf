/*
 * Opens RECORDS and checks that the records screen, mode 3, lists ten rows, with the tenth showing
 * dashes instead of a name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest extends Phone {
   @Test
   public void recordsShowsTenRows() {
      choose("RECORDS");
      MainMenuCanvas m = menu();
      assertEquals(3, m.screenMode);
      assertEquals(10, m.lineCount);
      assertTrue(new SaveData().buildRecordsText().contains("10. -------"));
   }
}
