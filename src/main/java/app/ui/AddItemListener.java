package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.velnolor.litehymns.ElementsListActivity;
import org.velnolor.litehymns.R;
import org.velnolor.litehymns.TextEditorActivity;

/** Listener that will add a title to the new item, and start the activity. */
public class AddItemListener implements View.OnClickListener {

    /**
     * Activity to use for opening the TextEditorActivity.
     */
    public final ElementsListActivity activity;


    /**
     * Open the text editor for a new item, passing the new item title and an
     * empty file name.
     * @param view that has been pressed.
     */
    @Override
    public void onClick(View view) {
        Activity activity = this.activity;
        String title = activity.getString(R.string.add_new_item_title);
        // Launch the text editor with an intent that includes the title of
        // the item.
        Intent createItem = new Intent(activity, TextEditorActivity.class);
        // The action is a resource string, so TextEditorActivity must compare against the same
        // resource to recognise a new item.
        createItem.setAction(activity.getString(R.string.element_select_title));
        createItem.putExtra("title",
                title);
        // An empty file name marks the item as new, since no file exists for it yet.
        createItem.putExtra("filename", "");
        activity.startActivity(createItem);
    }


    /**
     * Initialize with the activity so that it can startup a text editor.
     * @param activity for the context.
     */
    public AddItemListener(ElementsListActivity activity) {
        this.activity = activity;
    }
}
