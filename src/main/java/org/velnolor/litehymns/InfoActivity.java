/*
 * Builds the about screen and links its views to outgoing intents: sharing, social and web links,
 * email, the rating page and the premium store page. onCreate inflates the layout and attaches
 * click handlers to whichever link views exist. Each handler builds an intent, asks the
 * PackageManager with queryIntentActivities whether any activity resolves it, and starts it only
 * if one does, so a tap with no handler does nothing. onRatingClick also resets the rate-prompt
 * countdown in HymnStore and falls back from a market: URI to a web URL.
 */
package org.velnolor.litehymns;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.HymnStore;
import app.ui.InfoCloseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * InfoActivity Class
 * Loads and creates the about window
 */

public class InfoActivity extends AppCompatActivity {

    /**
     * Recommend app via the available share targets
     * @param view clicked view
     */
    public void onRecommendClick(View view) {

        // The share text is the app body and the general share body, separated by a blank line.
        String body = getString(R.string.share_app_body)+"\n\n"+getString(R.string.share_body);
        String subject = getString(R.string.share_app_subject);

        // Holds one share intent per resolving app, each pinned to that app's package.
        final ArrayList<Intent> targetedShareIntents=new ArrayList<>();

        // Template intent with only an action and MIME type, used just to discover which apps
        // accept shares.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType(getString(R.string.email_type));
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

        // With no share target installed, the tap does nothing.
        if(resInfo.size()>0) {
            for (ResolveInfo info : resInfo) {
                String pkg = info.activityInfo.packageName;
                Intent targetedShare=new Intent(Intent.ACTION_SEND);
                targetedShare.setType(getString(R.string.email_type));
                targetedShare.putExtra(Intent.EXTRA_TEXT,body);
                if(pkg!=null){
                    // Only packages whose names contain one of these substrings also get a
                    // subject; every other app receives only the body text.
                    if(pkg.contains("email")
                            || pkg.contains("memo")
                            || pkg.contains("outlook")
                            ){
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT,subject);
                    }
                }
                // Pinning the package makes each intent go to exactly one app.
                targetedShare.setPackage(pkg);
                targetedShareIntents.add(targetedShare);
            }
            // The first pinned intent becomes the chooser's main target, and the rest are added as
            // initial intents. Removing it first keeps that app from appearing twice.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getText(R.string.share_hymn));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    /**
     * Opens the Twitter link resource in a viewer if one is installed.
     */
    public void onTwitterClick(View view) {
        String url = getString(R.string.twitter_address_link);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);

        if (appList.size() > 0) {
            //proceed
            startActivity(intent);
        }
    }

    /**
     * Opens the home page in a browser if one resolves the URL.
     */
    public void onWebClick(View view) {
        String url = getString(R.string.home_page);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);

        if (appList.size() > 0) {
            //proceed
            startActivity(intent);
        }
    }

    /**
     * Send email via an email client
     *
     * @param view view with link
     */
    public void onEmailClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getString(R.string.email_type));
        // EXTRA_EMAIL expects an array of addresses, even for a single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        boolean isVerified = (appList.size() > 0);

        // only start when an app can handle the intent
        if (isVerified) {
            //proceed
            startActivity(intent);
        }
    }

    /**
     * Opens the what's new screen
     * @param view clicked view
     */
    public void onWhatsNewClick(View view){
        Intent intent = new Intent(this, WhatsNewActivity.class);
        startActivity(intent);
    }

    /**
     * Resets the rating countdown before trying to open the store listing for this package.
     */
    public void onRatingClick(View view) {
        Context context = getApplicationContext();
        HymnStore hymnStore = HymnStore.initInstance(context);
        // Puts the next rate-app prompt 500 starts away before leaving for the store page.
        hymnStore.ratePromptCountdown = 500;
        // A market: URI targets an installed store app; the http URL below is tried only when
        // nothing handles it.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(goToMarket, 0);

        if (appList.size() > 0) {
            //proceed
            startActivity(goToMarket);
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));

            pm = getPackageManager();
            appList = pm.queryIntentActivities(intent, 0);

            if (appList.size() > 0) {
                //proceed
                startActivity(intent);
            }
        }
    }

    /**
     * Shows link in play store to buy premium options
     * @param view link clickable
     */
    public void onBuyClick(View view) {
        Uri uri = Uri.parse(getString(R.string.premium_store_link));
        Intent goStore = new Intent(Intent.ACTION_VIEW, uri);
        goStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(goStore, 0);

        // The flagged intent is started when something resolves it; otherwise an unflagged intent
        // for the same link is tried.
        if (appList.size() > 0) {
            //proceed
            startActivity(goStore);
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.premium_store_link)));

            pm = getPackageManager();
            appList = pm.queryIntentActivities(intent, 0);

            if (appList.size() > 0) {
                //proceed
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_info);
        //set up the actionbar item

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab_email);
        // Both the floating button and emailView lead to onEmailClick.
        fab.setOnClickListener(this::onEmailClick);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //show a BACK button in the action bar
            toolbar.setNavigationContentDescription(R.string.back_button);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new InfoCloseListener(this));
        }

        //Assign clicks to all links
        TextView view = findViewById(R.id.whatsNewLinkText);
        // Each link view is optional in the layout, so one missing from the layout is skipped
        // rather than dereferenced.
        if (null != view) {
            view.setOnClickListener(this::onWhatsNewClick);
        }
        view = findViewById(R.id.recommendView);
        if (null != view) {
            view.setOnClickListener(this::onRecommendClick);
        }

        view = findViewById(R.id.ratingView);
        if (null != view) {
            view.setOnClickListener(this::onRatingClick);
        }
        view = findViewById(R.id.emailView);
        if (null != view) {
            view.setOnClickListener(this::onEmailClick);
        }
        view = findViewById(R.id.otherAppLinkView);
        if (null != view) {
            view.setOnClickListener(this::onBuyClick);
        }
    }
}
