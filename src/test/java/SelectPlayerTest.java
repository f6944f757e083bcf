/*
 * Picks the second save slot (index 1) and types a two-letter name, pressing FIRE until the menu
 * is back on NEW GAME. It then reloads the record to check the slot and the name AB padded to
 * seven characters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectPlayerTest extends Phone {
   @Test
   public void picksASlotAndTakesAName() {
      choose("SELECT PLAYER");
      MainMenuCanvas m = menu();
      press(RIGHT);
      assertEquals(1, SaveData.saveSlot);
      press(FIRE);
      press(DOWN);
      press(RIGHT);
      press(DOWN);
      press(DOWN);
      while (m.menuState == 8) {
         press(FIRE);
      }
      assertEquals("NEW GAME", m.selectedLabel);
      SaveData.loadRecord();
      assertEquals(1, SaveData.saveSlot);
      assertEquals("AB     ", SaveData.formatEntry(SaveData.saveSlot, false));
   }
}
