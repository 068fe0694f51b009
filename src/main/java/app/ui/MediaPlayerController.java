/*
 * Owns the MediaPlayer held in a static field, together with its playback state. prepare replaces
 * any old player and starts asynchronous preparation, with the activity as completion, error and
 * prepared listener. release tears the player down, and the inherited focus methods start or pause
 * it. The prepared flag, stored position and speed link these calls. prepared is cleared on each
 * prepare and release, so resuming and duration reads wait until the player is marked prepared.
 */
package app.ui;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.IOException;

import org.velnolor.litehymns.BasicViewActivity;

public class MediaPlayerController extends AudioFocusController {
    public static MediaPlayerController instance;
    /**
     * Static, so every controller instance shares one player.
     */
    public static MediaPlayer mediaPlayer;
    public boolean prepared = false;
    public boolean resumeOnFocus = false;
    /**
     * Playback position in milliseconds, restored with seekTo when focus is regained.
     */
    public int position = 0;
    public float speed = 1.0F;
    public BasicViewActivity activity;

    public MediaPlayerController(BasicViewActivity activity, BasicViewActivity.AudioFocusReceiver focusListener) {
        super(activity, focusListener);
        this.activity = activity;
    }

    public int getAdjustedDuration() {
        // Duration scaled by the playback speed, for example 180000 ms at speed 1.5 gives 120000;
        // the result is 0 before preparation.
        return (mediaPlayer != null && prepared) ? (int)(mediaPlayer.getDuration() / speed) : 0;
    }

    public int syncPosition() {
        // Stores the current position for the next resume and falls back to 0 when there is no
        // player.
        position = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        return position;
    }

    public void prepare(FileDescriptor file, BasicViewActivity activity, boolean resumeOnFocus, int position, float playbackSpeed) throws IOException {
        if (mediaPlayer != null) {
            // release also clears resumeOnFocus and the activity field; resumeOnFocus is set again
            // below from the argument.
            release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(activity);
        mediaPlayer.setOnErrorListener(activity);
        mediaPlayer.setOnPreparedListener(activity);
        prepared = false;
        this.resumeOnFocus = resumeOnFocus;
        this.position = position;
        this.speed = playbackSpeed;
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setDataSource(file);
        // Returns at once; prepared stays false here, and the activity's prepared listener is
        // called when the player is ready.
        mediaPlayer.prepareAsync();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void release() {
        // A player still preparing cannot be stopped, only released.
        boolean wasPrepared = prepared;
        prepared = false;
        resumeOnFocus = false;
        if (mediaPlayer != null) {
            if (wasPrepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        activity = null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void applySpeed() {
        if (isPlaying()) {
            // setPlaybackParams exists from API 24 (N); on older devices playback stays at normal
            // speed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));

        }
    }

}
