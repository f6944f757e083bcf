/*
 * Opens HELP and CREDITS and checks that each shows a page of more than two lines in its own
 * screen mode. It also checks that soft right returns to the same menu item, and it tries a lone
 * key on CREDITS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PagesTest extends Phone {
   /**
    * screenMode is the page's screen: 0 for HELP, 1 for CREDITS.
    */
   static void opensAndGoesBack(String page, int screenMode) {
      choose(page);
      MainMenuCanvas m = menu();
      assertEquals(screenMode, m.screenMode);
      assertTrue(m.pageShown);
      assertTrue("the text of " + page, m.lineCount > 2);
      press(SOFT_RIGHT);
      assertFalse(m.pageShown);
      assertEquals(page, m.selectedLabel);
   }

   @Test
   public void helpAndCreditsOpenTheirPagesAndBackReturns() {
      opensAndGoesBack("HELP", 0);
      opensAndGoesBack("CREDITS", 1);
      // scrolling up on CREDITS with no # before it is no code: NEW GAME still asks
      choose("CREDITS");
      press(Canvas.KEY_NUM2);
      press(SOFT_RIGHT);
      choose("NEW GAME");
      assertEquals("Are you sure?", menu().selectedLabel);
   }
}
