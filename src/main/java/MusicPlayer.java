/*
 * Plays MIDI tracks stored as resources, holding one Player at a time. playTrack loads
 * "/Music/<id>.mid", mapping trackToPlay through trackIds, and fetches its volume control only
 * when no player exists yet. play starts playback only when started is true, and otherwise
 * releases the player. stop closes and clears the player and its control.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

 Player player;
 VolumeControl volume;
 boolean started;
 int volumeLevel= 2;
 int[] trackTable= {
  6, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 1, 2, 3, 4, 5, 4
 };
 private int[] trackIds= {
  7, 8};
 int currentTrack;



 public final void loadTrack(String trackResource, int loopCount) {
  try {
   player= Manager.createPlayer(getClass().
    getResourceAsStream(trackResource), "audio/midi");
   player.realize();
   player.prefetch();
   // The loop count is set before any start. Errors are printed and the player is released.
   player.setLoopCount(loopCount);
  } catch(Exception ex) {
   ex.printStackTrace();
   stop();
  }
 }

 public final void play() {
  if(null != player) {
   if(started) {
    try {
     // Each volume step is worth 30, so the default 2 sets level 60.
     volume.setLevel(volumeLevel * 30);
     player.start();
    } catch(MediaException me) {
     // playback failure is ignored
    }
   } else {
    stop();
   }
  }
 }

 public final void stop() {
  if(null != player) {
   player.close();
   player= null;
   volume= null;
  }
 }

 public final void playTrack(int trackToPlay, int loopCount) {
  if(null == player) {
   // E.g. trackToPlay 0 loads "/Music/7.mid"; a load that fails leaves player null, so no control
   // is fetched.
   loadTrack("/Music/" + trackIds[trackToPlay] + ".mid", loopCount);
   if(null != player) {
    volume= (VolumeControl)player.getControl("VolumeControl");
   }
  }
 }

}
