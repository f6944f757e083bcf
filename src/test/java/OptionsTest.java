/*
 * Turns sound, vibration and light off one by one with FIRE, moving right between them, then back
 * on moving left. Each time it checks that the new values were stored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest extends Phone {
   // a new menu reads the options back from the record store
   static void assertStored(boolean on) {
      // The statics are set to the opposite first, so the check passes only if refreshState reads
      // the stored values back.
      SaveData.musicOn = SaveData.vibrate = SaveData.lightOn = !on;
      new MainMenuCanvas().refreshState();
      assertEquals(on, SaveData.musicOn);
      assertEquals(on, SaveData.vibrate);
      assertEquals(on, SaveData.lightOn);
   }

   @Test
   public void turnsSoundVibroAndLightOffAndOn() {
      choose("OPTIONS");
      MainMenuCanvas m = menu();
      assertEquals("SOUND ON", m.selectedLabel);
      press(FIRE);
      press(RIGHT);
      press(FIRE);
      press(RIGHT);
      press(FIRE);
      assertEquals("LIGHT OFF", m.selectedLabel);
      assertStored(false);
      press(FIRE);
      press(LEFT);
      press(FIRE);
      press(LEFT);
      press(FIRE);
      assertEquals("SOUND ON", m.selectedLabel);
      assertStored(true);
   }
}
