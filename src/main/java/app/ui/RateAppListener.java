package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.velnolor.litehymns.BasicViewActivity;

/**
 * Opens this app's store page, in the store app if one can handle it, else in a browser.
 */
public final class RateAppListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.hymnStore.playbackDelay = 500;
        boolean startedOrder = false;
        Uri uri = Uri.parse("market://details?id=" + this.activity.getApplicationContext().getPackageName());
        Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
        // Combines the new task, no history and multiple task flags.
        goToMarket.addFlags(1207959552);
        PackageManager pm = this.activity.getPackageManager();
        if (pm.queryIntentActivities(goToMarket, 0).size() > 0) {
            startedOrder = true;
        }
        if (startedOrder) {
            this.activity.startActivity(goToMarket);
            return;
        }
        // No store app installed: fall back to the store web page
        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + this.activity.getApplicationContext().getPackageName()));
        // When neither intent resolves, nothing happens.
        if (pm.queryIntentActivities(intent2, 0).size() > 0) {
            startedOrder = true;
        }
        if (startedOrder) {
            this.activity.startActivity(intent2);
        }
    }

    public RateAppListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
