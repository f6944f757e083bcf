/*
 * Leaves a single monster in line with the player and shoots it. Clearing zone 1 must raise both
 * the zone and the highest zone reached to 2 and open a new canvas with four monsters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZoneClearTest extends Phone {
   @Test
   public void clearingAZoneUnlocksAndStartsTheNext() {
      namePlayer();
      GameCanvas2 g = newGame();
      synchronized (g) {
         clearZone(g);
         put(g, 5, 9, GameCanvas2.PLAYER);
         g.facing = 0;
         put(g, 5, 3, GameCanvas2.MONSTER);
         press(FIRE);
      }
      waitFor("the next zone", () -> current() instanceof GameCanvas2 && current() != g);
      assertEquals(2, SaveData.zone);
      assertEquals(2, SaveData.zoneReached);
      assertEquals(4, count(game(), GameCanvas2.MONSTER));
   }
}
