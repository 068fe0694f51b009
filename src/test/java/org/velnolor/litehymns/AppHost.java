package org.velnolor.litehymns;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.HymnStore;
import app.ui.MediaPlayerController;
import app.ui.NetworkFragment;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SongbookServer;

/**
 * Starts the app as its host does, against the songbook stand-in in stubs/, and runs the main
 * looper while the app's downloads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @BeforeClass
    public static void startServer() throws Exception {
        SongbookServer.start();
    }

    /** The app keeps its state in statics, which outlive one test in the same sandbox. */
    @Before
    public void forgetStatics() {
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
        ActivityController<BasicViewActivity> controller =
                Robolectric.buildActivity(BasicViewActivity.class, launcherIntent()).setup();
        BasicViewActivity activity = controller.get();
        waitFor(() -> activity.photoView.getDrawable() != null && !NetworkFragment.downloading
                && activity.queue.isEmpty());
        return activity;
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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
