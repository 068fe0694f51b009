/*
 * Positive-button handler for the rate prompt: it resets the prompt countdown to 500, then opens
 * this app's store page by package name, trying the store app link first and the web page second.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.velnolor.litehymns.BasicViewActivity;

public final class RateAppListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Set before any launch attempt, so the countdown resets even if neither link can be
        // opened.
        this.activity.hymnStore.ratePromptCountdown = 500;
        boolean canOpen = false;
        Uri uri = Uri.parse("market://details?id=" + this.activity.getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PackageManager pm = this.activity.getPackageManager();
        // queryIntentActivities checks that some activity can handle the intent, since
        // startActivity with no handler throws ActivityNotFoundException.
        if (pm.queryIntentActivities(goToMarket, 0).size() > 0) {
            canOpen = true;
        }
        if (canOpen) {
            this.activity.startActivity(goToMarket);
            return;
        }
        // No store app installed: fall back to the store web page
        Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.activity.getApplicationContext().getPackageName()));
        if (pm.queryIntentActivities(webPage, 0).size() > 0) {
            canOpen = true;
        }
        if (canOpen) {
            // If neither link has a handler, nothing is opened and no message is shown.
            this.activity.startActivity(webPage);
        }
    }

    public RateAppListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
