/*
 * Shows a blank canvas first, then opens the next screen on its own thread. showTitle and
 * startGame each record which screen is wanted, make this canvas current and start the thread
 * created by the constructor. run then waits briefly and builds either the main menu or the game
 * canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   boolean gameRequested = false;
   boolean slowFrame = false;
   Thread thread;

   public GameCanvas() {
      this.thread = new Thread(this);
   }

   final void startGame() {
      this.gameRequested = true;
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
      this.thread.start();
   }

   final void showTitle() {
      this.gameRequested = false;
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
      this.thread.start();
   }

   /**
    * Fills the whole screen with the current colour, so the display stays plain while the thread
    * waits.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight);
      g.fillRect(0, 0, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight);
   }

   public final void run() {
      System.gc();
      // The wait is 33 ms, or 777 ms when slowFrame is set, before the next screen is built.
      long delay = 33L;
      if (this.slowFrame) {
         delay = 777L;
      }

      try {
         Thread.sleep(delay);
      } catch (Exception e) {
      }

      if (this.gameRequested) {
         new GameCanvas2().showAndStart();
      } else {
         new MainMenuCanvas().start();
      }

      this.thread = null;
   }
}
