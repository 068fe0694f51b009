/*
 * Pairs audio focus with playback. requestAudioFocus asks the focus listener for focus and, when
 * it is granted, registers the noisy-audio receiver and resumes the shared player.
 * abandonAudioFocus gives up focus, unregisters the receiver and pauses the player. Both methods
 * cast this to MediaPlayerController, so only that subclass can call them. The registered flag
 * keeps register and unregister calls paired.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import org.velnolor.litehymns.BasicViewActivity;

public abstract class AudioFocusController {
    public final Context context;
    /**
     * This is the same object as focusListener, held under the receiver type for registering and
     * unregistering.
     */
    public final BroadcastReceiver noisyReceiver;
    public static final IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    public final BasicViewActivity.AudioFocusReceiver focusListener;
    /**
     * True while noisyReceiver is registered, which prevents a second registration and an
     * unregister call on a receiver that is not registered.
     */
    public boolean registered = false;

    public final void abandonAudioFocus() {
        focusListener.abandonFocus();
        if (registered){
            context.unregisterReceiver(noisyReceiver);
            registered = false;
        }
        // pause playback and remember where it stopped
        final MediaPlayerController controller = (MediaPlayerController)this;
        controller.resumeOnFocus = false;
        // The position stays 0 when nothing is playing, so a paused or stopped player's stored
        // position goes back to the start.
        int position = 0;
        if (controller.isPlaying()) {
            MediaPlayerController.mediaPlayer.pause();
            position = MediaPlayerController.mediaPlayer.getCurrentPosition();
        }
        controller.position = position;
    }

    public final void requestAudioFocus() {
        if (focusListener.requestFocus()) {
            if (!registered){
                context.registerReceiver(noisyReceiver, noisyIntentFilter);
                registered = true;
            }
            final MediaPlayerController controller = (MediaPlayerController)this;
            controller.resumeOnFocus = true;
            // With no prepared player, only the flag and the receiver change here.
            if (MediaPlayerController.mediaPlayer != null && controller.prepared) {
                if (!controller.isPlaying()) {
                    MediaPlayerController.mediaPlayer.seekTo(controller.position);
                    MediaPlayerController.mediaPlayer.start();
                    // Speed is applied after start because applySpeed acts only on a player that
                    // is already playing.
                    controller.applySpeed();
                    MediaPlayerController.mediaPlayer.setVolume(1.0F, 1.0F);
                }
            }
        }
    }

    public AudioFocusController(BasicViewActivity activity, BasicViewActivity.AudioFocusReceiver focusListener) {
        // Both register and unregister use this application context, so the two calls always
        // match.
        context = activity.getApplicationContext();
        this.focusListener = focusListener;
        noisyReceiver = focusListener;
    }
}
