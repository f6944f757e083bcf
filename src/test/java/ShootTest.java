/*
 * Shoots the nearer of two monsters in line above the player. It then puts a wall between the
 * player and the other monster and checks that a second shot hits nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShootTest extends Phone {
   @Test
   public void aShotKillsTheFirstMonsterInLineButNotThroughAWall() {
      namePlayer();
      GameCanvas2 g = newGame();
      killOne(g);
      assertEquals(1, GameCanvas2.monstersKilledTotal);
      assertEquals(GameCanvas2.FLOOR, g.grid[4 * g.cols + 5]);
      synchronized (g) {
         put(g, 5, 3, GameCanvas2.WALL);
         press(FIRE);
         assertEquals(1, GameCanvas2.monstersKilledTotal);
         assertEquals(GameCanvas2.MONSTER, g.grid[2 * g.cols + 5]);
      }
   }
}
