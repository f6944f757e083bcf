/*
 * Kills one monster and then loses all three lives. The first death rebuilds zone 1 with its three
 * monsters, and the last one ends on the records screen with the player's score of 1, with kills
 * and lives lost reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest extends Phone {
   @Test
   public void aDeathCostsALifeAndTheLastEndsTheRunInRecords() {
      namePlayer();
      GameCanvas2 g = newGame();
      killOne(g);
      dieOnce(g);
      assertEquals(1, GameCanvas2.livesLost);
      // the zone starts again
      waitFor("the zone to start again", () -> count(g, GameCanvas2.MONSTER) == 3);
      assertSame(g, current());
      dieOnce(g);
      dieOnce(g);
      MainMenuCanvas m = menu();
      assertEquals(3, m.screenMode);
      assertEquals("A      ", SaveData.formatEntry((byte) 1, true));
      assertTrue(new SaveData().buildRecordsText().contains("0001"));
      assertEquals(0, GameCanvas2.monstersKilledTotal);
      assertEquals(0, GameCanvas2.livesLost);
   }
}
