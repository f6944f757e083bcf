import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends Phone {
   @Test
   public void newGamePlaysZoneOneWithTheKeys() {
      namePlayer();
      GameCanvas2 g = newGame();
      assertEquals(1, SaveData.difficulty);
      assertEquals(3, count(g, GameCanvas2.MONSTER));
      int at = g.playerPos;
      press(LEFT);
      assertEquals(at - 1, g.playerPos);
      assertEquals(3, g.facing);
      assertEquals(GameCanvas2.FLOOR, g.grid[at]);
   }
}
