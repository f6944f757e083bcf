/*
 * Leaves a zone after one step, continues it, and checks that the saved grid and player position
 * come back exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends Phone {
   @Test
   public void leavingMidZoneAndContinueBringBackTheSameGrid() {
      namePlayer();
      GameCanvas2 g = newGame();
      // The step moves the player off its start tile, so a freshly rebuilt zone would not match.
      press(LEFT);
      press(SOFT_RIGHT);
      MainMenuCanvas m = menu();
      assertEquals("CONTINUE", m.selectedLabel);
      press(FIRE);
      GameCanvas2 back = game();
      synchronized (back) {
         assertArrayEquals(g.grid, back.grid);
         assertEquals(g.playerPos, back.playerPos);
      }
   }
}
