/*
 * Plays the game's music tracks through the platform media API, one at a time. play stops and
 * closes whatever is current, creates a fresh Player for the requested index from a bundled MIDI
 * resource, then realizes and starts it. All state is static, so every instance shares the one
 * players array, which createPlayers must allocate before play or load is used. Only indices 8, 10
 * and 12 map to resources, so other slots stay null and play starts nothing for them. The instance
 * also listens to its own players and retries a start one second after the device becomes
 * unavailable.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
   /**
    * -1 means nothing has been played yet, and stopCurrent checks for it before indexing players.
    */
   static int currentIndex = -1;
   static Player[] players = null;
   static int lastStarted;
   static boolean loading = false;
   static long startTime = -1L;

   public void play(int index) {
      if (Game.soundOn) {
         try {
            // The previous Player is closed and its slot cleared before a new one is created, so
            // at most one is open.
            this.stopCurrent();
            lastStarted = index;
            currentIndex = index;
            this.load(index);
            loading = true;
            if (players[index] != null) {
               players[index].realize();
               players[index].start();
            }

            loading = false;
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   void stopCurrent() {
      if (currentIndex != -1) {
         try {
            if (players[currentIndex] != null) {
               players[currentIndex].stop();
               players[currentIndex].close();
               players[currentIndex] = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
            // The slot is cleared even when stop or close throws, so the next stopCurrent does not
            // touch that player again.
            players[currentIndex] = null;
         }

      }
   }

   void onResume() {
   }

   void onStop() {
   }

   void vibrate() {
      if (Game.vibrationOn) {
         Display.getDisplay(EA_MoHA_MIDlet.instance).vibrate(400);
      }
   }

   void load(int index) {
      loading = true;
      String name = "";
      boolean midi = true;
      switch(index) {
      case 8:
         name = "story.mid";
         break;
      case 10:
         name = "lcomplete.mid";
         break;
      case 12:
         name = "mfailed.mid";
      }

      if (!name.equals("")) {
         try {
            Class gameClass = Game.class;
            InputStream stream = gameClass.getResourceAsStream("/" + name);
            if (midi) {
               players[index] = Manager.createPlayer(stream, "audio/midi");
            } else {
               players[index] = Manager.createPlayer(stream, "audio/x-wav");
            }

            players[index].addPlayerListener(this);
         } catch (Exception e) {
            players[index] = null;
         }
      }

      loading = false;
   }

   void createPlayers() {
      // Fixed at 14 slots, so valid track indices are 0 to 13.
      players = new Player[14];
   }

   public void playerUpdate(Player player, String event, Object eventData) {
      if (event == "deviceUnavailable") {
         try {
            Thread.sleep(1000L);
            player.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Closing at end of media means tracks never loop. A late event from a track already
      // replaced leaves the current one playing.
      if (event == "endOfMedia" && player == players[currentIndex]) {
         this.stopCurrent();
      }

   }
}
