package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

/**
 * Dialog listener that opens the premium store link.
 */
public final class PremiumStoreListener implements DialogInterface.OnClickListener {

    /** Activity used to resolve and start the store intent. */
    public final BasicViewActivity activity;


    /**
     * Open the premium store link. If nothing can handle the link with the
     * launch flags, try again without them; if that fails too, do nothing.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;

        // The link comes from a string resource, so the store target can change without touching
        // this code.
        Uri uri = Uri.parse(activity.getString(R.string.premium_store_link));
        Intent intentToLaunch = new Intent(Intent.ACTION_VIEW, uri);
        intentToLaunch.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PackageManager packageManager = activity.getPackageManager();

        // Ask the package manager first, since startActivity with no handler would throw
        // ActivityNotFoundException.
        if (packageManager.queryIntentActivities(intentToLaunch, 0).size() <= 0) {
            // The fallback is a fresh intent for the same link with no flags, so a handler that
            // only rejects those flags can still open it.
            intentToLaunch = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(
                            R.string.premium_store_link)));
            if (packageManager.queryIntentActivities(intentToLaunch, 0).size() > 0) {
                activity.startActivity(intentToLaunch);
            } else {
                // With no handler either way the click does nothing and the dialog closes
                // silently.
                return;
            }
        } else {
            activity.startActivity(intentToLaunch);
        }
    }


    /**
     * Initialize with the activity to give access to an activity context.
     * @param activity of the premium dialog.
     */
    public PremiumStoreListener(BasicViewActivity activity) {
        this.activity = activity;
    }

}
