/*
 * Checks that NEW GAME asks for confirmation and shows the introduction pages before zone 1 starts
 * with three monsters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Phone {
   @Test
   public void newGameShowsTheIntroductionThenPlaysZoneOne() {
      namePlayer();
      choose("NEW GAME");
      MainMenuCanvas m = menu();
      assertEquals("Are you sure?", m.selectedLabel);
      press(FIRE);
      assertEquals(2, m.screenMode);
      assertTrue(m.pageShown);
      GameCanvas2 g = playIntroduction();
      assertEquals(1, SaveData.zone);
      assertEquals(3, count(g, GameCanvas2.MONSTER));
      int at = g.playerPos;
      // A step left moves the player one index down, turns it to face left (3) and leaves floor
      // behind.
      press(LEFT);
      assertEquals(at - 1, g.playerPos);
      assertEquals(3, g.facing);
      assertEquals(GameCanvas2.FLOOR, g.grid[at]);
   }
}
