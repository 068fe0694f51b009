/*
 * Builds a playlist picker from a cached HTML page. loadPlaylists scans the file for links to .xml
 * playlists and fills the static values (titles) and names (file names) arrays. onCreateDialog
 * shows values as list items, and taps on them go to PlaylistChoiceListener. Because both arrays
 * are static, each load replaces them for every instance, and a failed read leaves the previous
 * contents in place. If no load has ever filled them, the dialog has no title or items.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public class PlaylistDialogFragment extends DialogFragment {

    /**
     * Playlist file names parallel to values; an empty entry marks the change-list item.
     */
    public static CharSequence[] names;
    public static CharSequence[] values;
    public BasicViewActivity activity;
    public String fileName;
    public String title;
    public boolean hasChangeItem = false;

    /** Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes). */
    public PlaylistDialogFragment() {}

    public void loadPlaylists(BasicViewActivity activity, final String fileName, final String title) {
        this.activity = activity;
        this.fileName = fileName;
        this.title = title;
        // The change-list item is added for every title except the topic dialog title, compared
        // ignoring case.
        hasChangeItem = !title.equalsIgnoreCase(activity.getString(R.string.topic_dialog_title));
        try {
            FileInputStream fis = new FileInputStream(new File(activity.getCacheDir(), fileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            final int max_len = 500;
            // For example, a line holding <a href="/playlists/easter.xml">Easter</a> gives group 2
            // "easter.xml" and group 3 "Easter"; the /playlists/ prefix is optional and is not
            // kept.
            final String regexStr = ".*href\\s*=\\s*\"(/playlists/)?([^.]*.xml)\"[^>]*>([^<]*)</a>.*";
            Pattern r = Pattern.compile(regexStr);
            int count = max_len;
            // At most 500 lines are scanned, each cut to 500 characters, and at most 17 playlists
            // are kept.
            while ((line = br.readLine()) != null && count-- > 0 && titles.size() < 17) {
                if (line.length() > max_len) line = line.substring(0, max_len);
                Matcher m = r.matcher(line);
                if (m.find()) {
                    final String subTitle = m.group(3);
                    if (subTitle == null)
                        break;
                    else if (!files.contains(m.group(2))) {
                        titles.add(subTitle);
                        files.add(m.group(2));
                    }
                }
            }
            br.close();
            // With the extra item, 3 playlists give arrays of 4, whose last value is the
            // change-list label and whose last name is "".
            if (hasChangeItem) {
                values = new CharSequence[titles.size() + 1];
                names = new CharSequence[files.size() + 1];
                for (int i = 0; i < values.length - 1; i++) {
                    values[i] = titles.get(i);
                    names[i] = files.get(i);
                }
                values[values.length - 1] = activity.getString(R.string.change_church_list_item);
                names[names.length - 1] = "";
            } else {
                values = new CharSequence[titles.size()];
                names = new CharSequence[files.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = titles.get(i);
                    names[i] = files.get(i);
                }
            }

        } catch (IOException io) {
            Toast.makeText(activity, activity.getString(R.string.playlist_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity activity = getActivity();
        if (activity == null)
            activity = new Activity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (values != null && names != null)
            builder.setTitle(title)
                    .setItems(values, new PlaylistChoiceListener(this));
         return builder.create();
    }
}
