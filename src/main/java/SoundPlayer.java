/*
 * Wraps one MMAPI Player per sound resource, prefetched at construction. A static current
 * reference tracks the last started sound. play starts this sound only when nothing is playing or
 * the playing sound's priority is no higher, and stops that sound first. play does nothing while
 * the static enabled flag is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
   private static SoundPlayer current = null;
   private int priority;
   private Player player = null;

   private static boolean enabled = true;

   public SoundPlayer(String soundResource, int playPriority) {
      InputStream is = this.getClass().getResourceAsStream(soundResource);

      try {
         String soundType = "audio/midi";
         // Names ending in .amr open as AMR and all others as MIDI; any failure leaves player
         // null, which stop and play then skip.
         if (soundResource.endsWith(".amr")) {
            soundType = "audio/amr";
         }

         this.player = Manager.createPlayer(is, soundType);
         this.player.prefetch();
      } catch (Exception e) {
      }
      this.priority = playPriority;
   }

   public SoundPlayer(String soundResource) {
      this(soundResource, 0);
   }

   public SoundPlayer() {
   }

   public void stop() {
      if (this.player != null) {
         try {
            if (this.player.getState() == Player.STARTED) {
               this.player.stop();
            }
         } catch (Exception e) {
         }
      }
   }

   public final void play() {
      if (enabled) {
         if (this.player != null) {
            // E.g. while a priority-2 sound plays, a priority-1 sound is refused, but another
            // sound of priority 2 or higher interrupts it.
            if (current == null
                  || current.player == null
                  || current.player.getState() != Player.STARTED
                  || current.priority <= this.priority) {
               stopCurrent();
               try {
                  this.player.start();
                  current = this;
               } catch (Exception e) {}
            }
         }
      }
   }

   public static final void stopCurrent() {
      if (current != null) {
         current.stop();
         current = null;
      }
   }

   public final void release() {
      try {
         if (this.player.getState() == Player.STARTED) {
            this.player.stop();
         }

         this.player.close();
      } catch (Exception e) {
      }

      this.player = null;
   }
}
