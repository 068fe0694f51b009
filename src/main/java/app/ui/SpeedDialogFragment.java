/*
 * Single-choice dialog for playback speed, tied to the main activity held in its activity field.
 * The checked item is derived from the activity's current speed, and a pick writes the new speed
 * back to the activity and its playback controller, then resumes a running scroll animation. If no
 * activity is set, the dialog dismisses itself on resume.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public class SpeedDialogFragment extends DialogFragment {
    public BasicViewActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        if (this.activity == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity tempActivity = getActivity();
        if (tempActivity == null) {
            tempActivity = new Activity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(tempActivity);
        // The default index 6 stands for 1.0x, since 0.7 + 6 * 0.05 = 1.0.
        int lastItemChecked = 6;
        BasicViewActivity basicViewActivity = this.activity;
        if (basicViewActivity != null) {
            // Example: speed 0.85 gives (0.85 - 0.7) / 0.05 = 3; rounding absorbs float error such
            // as 2.9999.
            lastItemChecked = Math.round((this.activity.playbackSpeed - 0.7f) / 0.05f);
        }
        // Options run from 0.7x upwards in steps of 0.05
        builder.setTitle(R.string.change_speed).setSingleChoiceItems(R.array.speed_options_array, lastItemChecked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int index) {
                BasicViewActivity basicViewActivity = SpeedDialogFragment.this.activity;
                if (basicViewActivity != null) {
                    // Inverse of the index formula: index 3 gives 0.85, stored on the activity and
                    // then copied to the controller.
                    float speed = basicViewActivity.playbackSpeed = (index * 0.05f) + 0.7f;
                    MediaPlayerController controller = basicViewActivity.playbackController;
                    if (controller != null) {
                        controller.speed = speed;
                        controller.applySpeed();
                        // Only a scroll that is already animating is resumed after the speed
                        // change; a stopped scroll stays stopped.
                        if (basicViewActivity.isScrollAnimating()) {
                            basicViewActivity.resumeScroll();
                        }
                    }
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
