import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends Phone {
   // shadows Phone's: the test starts the MIDlet itself to see the splash
   @BeforeClass
   public static void startMidlet() {
   }

   static int centre(Image image) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void showsTheSplashThenTheMenu() {
      start();
      waitFor("the splash", () -> current() instanceof MainMenuCanvas && ((MainMenuCanvas) current()).backImage != null
            && centre(((MainMenuCanvas) current()).backImage) == 0x1E3CC8);
      MainMenuCanvas m = menu();
      assertNotNull(MainMidlet.instance);
      // a new phone has no player name yet
      assertEquals("SELECT PLAYER", m.selectedLabel);
   }
}
