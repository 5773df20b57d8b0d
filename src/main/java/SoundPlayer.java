import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI tunes on numbered channels, one Player each. A player that cannot be made or played is
 * caught here, so missing sound never stops the game.
 */
public final class SoundPlayer {
   private Player[] players;

   /**
    * Channel numbers index this array, from 0 to channels - 1.
    */
   public void init(byte channels) {
      this.players = new Player[channels];
   }

   public void load(String resource, byte channel) {
      try {
         this.players[channel] = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
      } catch (Exception e) {
         // A null player makes the other calls throw inside their own catch blocks, so an unloaded
         // channel is silently skipped.
         this.players[channel] = null;
      }
   }

   public void prefetch(byte channel) {
      try {
         this.players[channel].prefetch();
      } catch (Exception e) {
      }
   }

   public void play(byte channel) {
      try {
         this.players[channel].start();
      } catch (Exception e) {
      }
   }

   public void stop(byte channel) {
      try {
         this.players[channel].stop();
      } catch (Exception e) {
      }
   }

   public void release(byte channel) {
      try {
         this.players[channel].close();
      } catch (Exception e) {
      }

      // The channel is cleared even when close fails, so getState reports 0 afterwards.
      this.players[channel] = null;
   }

   // 2 while the channel plays, otherwise 0.
   public int getState(byte channel) {
      // A null channel reports 0 without touching a player.
      return this.players[channel] != null && this.players[channel].getState() == Player.STARTED ? 2 : 0;
   }
}
