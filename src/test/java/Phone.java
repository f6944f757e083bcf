import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the real MIDlet headless in this JVM and presses keys on its screens as a player would
public abstract class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

   @BeforeClass
   public static void startMidlet() {
      start();
      menu();
   }

   static void start() {
      // Records are kept in memory, so no saved data outlasts the JVM.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
   }

   static Displayable current() {
      return Display.getDisplay(MainMidlet.instance).getCurrent();
   }

   static void waitFor(String what, BooleanSupplier done) {
      // Gives up after 20 s.
      long end = System.currentTimeMillis() + 20000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         sleep(10);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   // the main menu, once it takes keys
   static MainMenuCanvas menu() {
      // The menu must be running before it takes keys.
      waitFor("the menu", () -> current() instanceof MainMenuCanvas && ((MainMenuCanvas) current()).running);
      MainMenuCanvas m = (MainMenuCanvas) current();
      waitFor("the menu to settle", () -> !m.busy);
      return m;
   }

   static GameCanvas2 game() {
      waitFor("the game", () -> current() instanceof GameCanvas2);
      return (GameCanvas2) current();
   }

   // presses and releases a key on the current screen; on the menu, once its thread has taken the key
   static void press(int key) {
      Canvas screen = (Canvas) current();
      if (screen instanceof MainMenuCanvas) {
         MainMenuCanvas m = (MainMenuCanvas) screen;
         m.keyPressed(key);
         // Waits for the menu thread to take the key and finish with it before the release.
         waitFor("the key to be taken", () -> m.keyHandled);
         sleep(20);
         waitFor("the key to be handled", () -> !m.busy);
         m.keyReleased(key);
      } else {
         ((GameCanvas2) screen).keyPressed(key);
      }
   }

   // moves right through the main menu to an item
   static MainMenuCanvas select(String label) {
      MainMenuCanvas m = menu();
      // At most 8 steps; a label not reached leaves the menu elsewhere.
      for (int i = 0; i < 8 && !label.equals(m.selectedLabel); i++) {
         press(RIGHT);
      }
      return m;
   }

   static void choose(String label) {
      select(label);
      press(FIRE);
   }

   // a fresh phone's menu starts on SELECT PLAYER: the name becomes "A"
   static void namePlayer() {
      press(FIRE);
      press(FIRE);
      press(DOWN);
      for (int i = 0; i < SaveData.rowWidth; i++) {
         press(FIRE);
      }
   }

   // NEW GAME, "Are you sure?", then a key for each INTRODUCTION page until the game starts
   static GameCanvas2 newGame() {
      choose("NEW GAME");
      return playIntroduction();
   }

   static GameCanvas2 playIntroduction() {
      // FIRE goes only to a running menu; otherwise it just waits.
      while (!(current() instanceof GameCanvas2)) {
         if (current() instanceof MainMenuCanvas && ((MainMenuCanvas) current()).running) {
            press(FIRE);
         }
         sleep(10);
      }
      return game();
   }

   // empties the zone but for its border; call with the game's lock held
   static void clearZone(GameCanvas2 g) {
      for (int r = 1; r < g.rows - 1; r++) {
         for (int c = 1; c < g.cols - 1; c++) {
            // Removes monsters too, so counts and deaths are exact.
            g.grid[r * g.cols + c] = GameCanvas2.FLOOR;
         }
      }
   }

   static void put(GameCanvas2 g, int c, int r, byte tile) {
      g.grid[r * g.cols + c] = tile;
      if (tile == GameCanvas2.PLAYER) {
         // Only moves playerPos; an old PLAYER tile stays unless the zone was cleared first.
         g.playerPos = r * g.cols + c;
      }
   }

   // two monsters above the player, who faces them; the nearer one is shot
   static void killOne(GameCanvas2 g) {
      synchronized (g) {
         clearZone(g);
         put(g, 5, 9, GameCanvas2.PLAYER);
         g.facing = 0;
         // With the player on row 9, row 4 is hit first, and row 2 remains so the zone is not
         // cleared.
         put(g, 5, 4, GameCanvas2.MONSTER);
         put(g, 5, 2, GameCanvas2.MONSTER);
         press(FIRE);
      }
   }

   // leaves one monster beside the player and waits for it to take a life
   static void dieOnce(GameCanvas2 g) {
      int lost = GameCanvas2.livesLost;
      // Held so no monster step sees the grid half set.
      synchronized (g) {
         clearZone(g);
         put(g, 5, 5, GameCanvas2.PLAYER);
         // Right above the player, so its next step takes a life.
         put(g, 5, 4, GameCanvas2.MONSTER);
      }
      waitFor("a death", () -> GameCanvas2.livesLost != lost);
   }

   static int count(GameCanvas2 g, byte tile) {
      int n = 0;
      for (byte t : g.grid) {
         if (t == tile) {
            n++;
         }
      }
      return n;
   }
}
