/*
 * Wraps one MMAPI Player built from a classpath resource and set to loop indefinitely. play starts
 * it, stop halts and deallocates it while keeping it reusable, close releases it for good, and
 * setVolume adjusts its level. play, stop and setVolume do nothing when no player was created.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    public Player player;

    public SoundPlayer(String filename, String type) {
        player = createPlayer(filename, type);
    }

    public Player createPlayer(String filename, String type) {
        Player p = null;

        try {
            p = javax.microedition.media.Manager.createPlayer("0".getClass().
                    getResourceAsStream(filename), type);
            p.realize();
            // A loop count of -1 repeats playback indefinitely.
            p.setLoopCount(-1);

        }

        catch (javax.microedition.media.MediaException e) {
        }
        catch (java.io.IOException e) {
        }
        // Returns null if no player can be made for the stream; one that fails to realize comes
        // back unrealized.
        return p;
    }

    public void play() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (javax.microedition.media.MediaException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // Deallocating releases the player's resources; a later start acquires them again
            // before playing.
            player.deallocate();
        } catch (javax.microedition.media.MediaException e) {
        }
    }

    public void close() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            // After close the player cannot be started again.
            player.close();
        } catch (Exception e) {
        }
    }

    /**
     * vol is a VolumeControl level, from 0 to 100.
     */
    public void setVolume(int vol) {
        if (player == null) {
            return;
        }
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
    }
}
