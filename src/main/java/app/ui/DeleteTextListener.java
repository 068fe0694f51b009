/*
 * Confirm handler for deleting a text item: it removes the file in the app's private files folder
 * named by the editor's current element key, then resets the editor for a new item.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import org.velnolor.litehymns.R;
import org.velnolor.litehymns.TextEditorActivity;

public final class DeleteTextListener implements DialogInterface.OnClickListener {
    public final TextEditorActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // The toast appears only when delete reports success; a missing file shows nothing,
            // but the editor is still reset below.
            if (new File(activity.getFilesDir(), activity.element.key).delete()) {
                Toast.makeText(this.activity.getApplicationContext(), R.string.OK_delete_text_item, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.resetForNewItem();
    }

    public DeleteTextListener(TextEditorActivity textEditorActivity) {
        this.activity = textEditorActivity;
    }
}
