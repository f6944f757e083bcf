// Background/sound loop thread for the game screen
public class GameLoop implements Runnable {
   private GameCanvas2 game;
   /**
    * Set while run is inside its loop and cleared when run returns.
    */
   static boolean running = false;

   /**
    * The loop repeats while this is true; the constructor sets it before starting the thread.
    */
   static boolean looping = false;

   static boolean busy = false;
   /**
    * Command for the loop thread to carry out: 1 stores the current save slot, and any other
    * positive value is cleared without action.
    */
   static int pendingCommand = 0;
   Thread thread;

   public GameLoop(GameCanvas2 g) {
      game = g;
      thread = new Thread(this);
      looping = true;
      thread.start();
   }

   public GameLoop() {
   }

   private final void dispatchCommand() {
      switch(pendingCommand) {
         case 1:
            // store save game
            SaveData.storeSave();
            break;
         default: break;
      }
   }

   public final void run() {
      running = true;
      while (looping) {
         try {
            // Wait 30ms per loop
            Thread.sleep(30);
         } catch (Exception _e) { }

         // The loop polls every 30 ms, runs the command, then clears it and busy so that a waiting
         // requestCommand can go on.
         if (pendingCommand > 0) {
            busy = true;
            dispatchCommand();
            pendingCommand = 0;
            busy = false;

         }
         // A negative soundEvent means no sound is queued; it goes back to -1 once played.
         if (game.soundEvent >= 0) {
            GameCanvas2.playSound(game.soundEvent);
            game.soundEvent = -1;
         }
         if (game.playerDead) {
            game.sleepIfMuted();
            game.playerDead = false;
         }
      }
      running = false;
   }

   /**
    * Ignores values of 0 or less; otherwise it spins until busy is false, then claims busy and
    * posts the command, so a second request waits for the first.
    */
   static final void requestCommand(int command) {
      if (command <= 0) {
         return;
      }
      // wait until any existing command is handled
      while (busy) {
      }
      busy = true;
      pendingCommand = command;
   }
}
