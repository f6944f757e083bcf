/*
 * Checks the two cheats typed on the CREDITS page: after # 7 # 8, the player can step onto a wall,
 * and a monster right beside it neither kills it nor moves onto it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest extends Phone {
   @Test
   public void creditsCodesMakeThePlayerFlyAndInvincible() {
      namePlayer();
      choose("CREDITS");
      press(Canvas.KEY_POUND);
      press(Canvas.KEY_NUM7);
      press(Canvas.KEY_POUND);
      press(Canvas.KEY_NUM8);
      press(SOFT_RIGHT);
      GameCanvas2 g = newGame();
      synchronized (g) {
         clearZone(g);
         put(g, 5, 9, GameCanvas2.PLAYER);
         put(g, 5, 8, GameCanvas2.WALL);
         press(UP);
         assertEquals(8 * g.cols + 5, g.playerPos);
         put(g, 5, 7, GameCanvas2.MONSTER);
      }
      // The 2500 ms wait spans at least two monster steps at zone 1's 950 ms pace.
      sleep(2500);
      assertFalse(g.playerDead);
      assertEquals(0, GameCanvas2.livesLost);
      assertEquals(GameCanvas2.MONSTER, g.grid[7 * g.cols + 5]);
   }
}
