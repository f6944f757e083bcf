/*
 * Serves as the MIDlet entry point: the constructor records the instance and creates the splash
 * canvas, startApp shows the title through it, and exit destroys the app and clears the static
 * instance.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
   static MainMidlet instance;
   static GameCanvas canvas;

   public MainMidlet() {
      instance = this;
      canvas = new GameCanvas();
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }

   public void pauseApp() {
      notifyPaused();
   }

   public static void exit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public void startApp() {
      canvas.showTitle();
   }
}
