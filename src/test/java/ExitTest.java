/*
 * Choosing EXIT from the main menu ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest extends Phone {
   @Test
   public void exitEndsTheMidlet() {
      select("EXIT").keyPressed(FIRE);
      waitFor("the MIDlet to end", () -> MainMidlet.instance == null);
   }
}
