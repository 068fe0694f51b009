package org.velnolor.litehymns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.HymnStore;
import app.ui.MediaPlayerController;
import app.ui.NetworkFragment;

import java.net.BindException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SongbookServer;

/**
 * Starts the app as its host does, against the songbook stand-in in stubs/, and runs the main
 * looper while the app's downloads finish. Robolectric's Conscrypt provider is left out: the JDK's
 * own TLS, which both the app's HttpsURLConnection and the stand-in use in this JVM, fails with it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppHost {
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            SongbookServer.start();
        } catch (BindException e) {
            // a test class with its own sandbox: the stand-in of an earlier sandbox serves already
        }
        // The hosts file is read through an interruptible channel, and the app cancels downloads
        // with interrupts; the name is looked up once here, and kept (sun.net.inetaddr.ttl=-1).
        InetAddress.getByName(SongbookServer.HOST);
    }

    /** The app keeps its state in statics, which outlive one test in the same sandbox. */
    @Before
    public void forgetStatics() {
        // Each is cleared so a test builds its own state instead of reusing what an earlier test
        // left.
        HymnStore.instance = null;
        NetworkFragment.instance = null;
        NetworkFragment.callback = null;
        NetworkFragment.downloading = false;
        BasicViewActivity.pausedLoader = null;
        MediaPlayerController.instance = null;
        MediaPlayerController.mediaPlayer = null;
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The launcher activity, created through its whole lifecycle, once its first page shows. */
    public static BasicViewActivity launch() {
        return launchController().get();
    }

    /** As launch, with the controller that recreates the activity or hands it new intents. */
    public static ActivityController<BasicViewActivity> launchController() {
        ActivityController<BasicViewActivity> controller =
                Robolectric.buildActivity(BasicViewActivity.class, launcherIntent()).setup();
        // The first page loads off the main thread, so setup alone returns before it shows.
        settle(controller.get());
        return controller;
    }

    /** Runs until the activity's download queue is done and its page shows. */
    public static void settle(BasicViewActivity activity) {
        // All three must hold at once. A download can finish while its page image is still
        // loading.
        waitFor(() -> activity.activeLoader == null && activity.queue.isEmpty() && !activity.imageLoading);
    }

    /** Runs until the downloads are done; a text element has no page to wait for. */
    public static void downloadsDone(BasicViewActivity activity) {
        waitFor(() -> activity.activeLoader == null && activity.queue.isEmpty());
    }

    /** Menu search: the title typed into the search bar and submitted. */
    public static void searchFor(BasicViewActivity activity, String title) {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        activity.searchBar.setText(title);
        // Fires the bar's editor-action listener as the keyboard's search key would.
        activity.searchBar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(activity);
    }

    /** The button of the dialog that shows last. */
    public static void pressDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserted so that a dialog already dismissed by an earlier step is never pressed.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the work the button click posted.
        idle();
    }

    public static <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because the downloads run on real threads outside the looper's
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before each check, so results posted by finished downloads are delivered
            // first.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // Gives the download threads time to run; the condition is polled every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
