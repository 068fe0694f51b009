/*
 * Single-choice dialog for the repeat count. It gets HymnStore from getInstance with the saved
 * state and checks the option at index numberRepeats. On a tap it stores the new index and updates
 * the repeat menu item's title; for index 0 it also turns off play-through and resets the advance
 * item's title. The store's state is saved with the fragment once the dialog has been created.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import android.view.MenuItem;

import org.velnolor.litehymns.R;

public class RepeatDialogFragment extends DialogFragment {
    /**
     * When these items are null, the menu titles are not updated, but the store still is.
     */
    public MenuItem advanceItem;
    public MenuItem repeatItem;
    public HymnStore settings;

    public RepeatDialogFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Settings is only set once onCreateDialog has run, so saving before that is skipped.
        if (settings != null) {
            settings.saveState(savedInstanceState);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Reassigned on each dialog creation; onSaveInstanceState writes through this same store.
        settings = HymnStore.getInstance(savedInstanceState, getContext());
        if (activity == null)
            activity = new Activity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_repeats_title)
                .setSingleChoiceItems(R.array.repeat_options_array, settings.numberRepeats, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settings.numberRepeats = which;
                        // This runs outside the null check, so choosing index 0 disables
                        // play-through even when there is no repeat menu item.
                        if (which == 0)
                            settings.doPlayThrough = false;
                        if (repeatItem != null){
                            // Indexes 1 to 5 map to the once through five titles and index 0 maps
                            // to loop_until; any other index leaves the title unchanged.
                            switch (which) {
                                case 5:
                                    repeatItem.setTitle(R.string.five);
                                    break;
                                case 4:
                                    repeatItem.setTitle(R.string.four);
                                    break;
                                case 3:
                                    repeatItem.setTitle(R.string.three);
                                    break;
                                case 2:
                                    repeatItem.setTitle(R.string.twice);
                                    break;
                                case 1:
                                    repeatItem.setTitle(R.string.once);
                                    break;
                                case 0:
                                    repeatItem.setTitle(R.string.loop_until);
                                    settings.doPlayThrough = false;
                                    if (advanceItem != null){
                                        advanceItem.setTitle(R.string.menu_advance);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
        return builder.create();
    }
}
