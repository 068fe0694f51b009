/*
 * Drives the main viewer activity against the test songbook server, each check reached through the
 * same taps, swipes and menu items a user would use. Helpers save a kept list through a HymnStore
 * before launch so the app starts from it, and fake a swipe as one batched move event. Others open
 * a bookmark by invoking its drawer menu item and read the current key, title and page width.
 * Which page size was loaded shows in two places: the cached file name ends in reg, wde or nrw,
 * and the drawable is 60, 80 or 40 wide.
 */
package org.velnolor.litehymns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import app.ui.HymnStore;
import app.ui.ListElement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SongbookServer;

/** The viewer's jobs (JOBS.md 1-5, 9, 22), each started as its user starts it. */
public class ViewerJobsTest extends AppHost {
    /** A returning user's kept list (and current hymn, the first), as the app saves it. */
    static void keptList(ListElement... items) {
        // items must hold at least one element, because items[0] is read. Calling it with none
        // throws.
        Context context = RuntimeEnvironment.getApplication();
        HymnStore store = new HymnStore(null, context);
        for (ListElement item : items) store.addBookmark(item);
        store.addToHistory(items[0]);
        store.saveToFile(context);
    }

    /** A horizontal swipe over the view, as the lyrics' touch listener reads it. */
    static void swipe(View view, float fromX, float toX) {
        // One ACTION_MOVE event at fromX with a second point batched 50 ms later at toX, both at y
        // 100. Going from 300 to 50 is a leftward move of 250, and 50 to 300 the same distance
        // rightward.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fromX, 100, 0);
        event.addBatch(now + 50, toX, 100, 1, 1, 0);
        view.dispatchTouchEvent(event);
    }

    /** Lets the slide animations end. */
    static void slideEnds(BasicViewActivity activity) {
        // idleFor moves the main looper's clock on a second, so animation steps posted with delays
        // run to their end.
        settle(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the list item of that title in the drawer. */
    static void pickFromList(BasicViewActivity activity, String title) {
        // Only items in the bookmarks group that have a submenu are searched. Every item whose
        // title matches is invoked, not just the first.
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).getGroupId() != R.id.bookmarks || !drawer.getItem(i).hasSubMenu()) continue;
            Menu list = drawer.getItem(i).getSubMenu();
            for (int j = 0; j < list.size(); j++) {
                MenuItem item = list.getItem(j);
                if (item.getTitle().toString().equals(title)) ((MenuItemImpl) item).invoke();
            }
        }
    }

    static String key(BasicViewActivity activity) {
        return activity.hymnStore.getCurrentHymn().resourceKey;
    }

    static String title(BasicViewActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    static int pageWidth(BasicViewActivity activity) {
        return activity.photoView.getDrawable().getIntrinsicWidth();
    }

    static File cached(BasicViewActivity activity, String name) {
        return new File(activity.getCacheDir(), name);
    }

    @Test
    public void launchLoadsIndexVersionsListAndFirstPage() {
        BasicViewActivity activity = launch();
        assertTrue(new File(activity.getFilesDir(), "menu.txt").exists());
        assertTrue(new File(activity.getFilesDir(), "versions.txt").exists());
        // versions.txt, once handled, fetches the copyrighted-songs list and the playlist index
        assertTrue(cached(activity, "copyrighted_songs.txt").exists());
        assertTrue(cached(activity, "playlists.html").exists());
        // The kept list is the three-item default, and the toast reports its count.
        assertEquals(2, activity.hymnStore.versions.size());
        assertEquals("[O For a Thousand Tongues, Amazing Grace, Rock of Ages]", activity.hymnStore.bookmarks.toString());
        assertEquals("3 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals("O_For_A_Thousand_Tongues", key(activity));
        // Width 60 is the regular page, the one cached with the reg suffix.
        assertEquals(60, pageWidth(activity));
        assertEquals("\uD83D\uDD161", title(activity));
        assertEquals(WhatsNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageIsCachedAndFittedOrTheErrorImageShows() {
        BasicViewActivity activity = launch();
        assertTrue(cached(activity, "O_For_A_Thousand_Tonguesreg.png").exists());
        assertEquals(80, activity.photoView.getDrawable().getIntrinsicHeight());
        // The drawable is 80 high and the photo view's display rectangle spans the view's full
        // height within half a pixel, so the page is fitted by height.
        assertEquals(activity.photoView.getHeight(), activity.photoView.getAttacher().getDisplayRect().height(), 0.5f);
        // a protected song without an organisation's licence: the server withholds its page
        searchFor(activity, "Wonderful Words of Life");
        // The protected song's key carries a _cr_ prefix. With its page refused, a download-failed
        // toast shows and the error drawable replaces the page.
        assertEquals("_cr_Wonderful_Words_Of_Life", key(activity));
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_error_invisible, shadowOf(activity.photoView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipesOnTheLyricsStepThroughTheList() {
        BasicViewActivity activity = launch();
        // The formats item shows the lyrics view, whose touch listener is what reads the swipe.
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        // The leftward swipe moves to the next list item, Amazing Grace, moves it to the front of
        // history and caches its page. The rightward swipe below goes back to the first item.
        swipe(activity.lyricsView, 300, 50);
        slideEnds(activity);
        assertEquals("Amazing_Grace", key(activity));
        assertEquals("\uD83D\uDD162", title(activity));
        assertEquals("[Amazing Grace, O For a Thousand Tongues]", activity.hymnStore.history.items.toString());
        assertTrue(cached(activity, "Amazing_Gracereg.png").exists());
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        swipe(activity.lyricsView, 50, 300);
        slideEnds(activity);
        assertEquals("O_For_A_Thousand_Tongues", key(activity));
        assertEquals("[O For a Thousand Tongues, Amazing Grace]", activity.hymnStore.history.items.toString());
    }

    @Test
    public void withoutAListToBrowseSkipsGoInIndexOrder() {
        // a one-hymn list is not browsed; the hymn before #2 is #1, the default hymn the free version shows
        keptList(new ListElement("Holy, Holy, Holy", "Holy_Holy_Holy", -1));
        BasicViewActivity activity = launch();
        // A one-item list is not cyclic, so the rightward swipe leaves the list and steps back in
        // index order to O For a Thousand Tongues, with no dialog.
        assertFalse(activity.hymnStore.isCyclic());
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        swipe(activity.lyricsView, 50, 300);
        slideEnds(activity);
        assertEquals("O_For_A_Thousand_Tongues", key(activity));
        assertEquals("\uD83D\uDD161", title(activity));
        assertEquals("[O For a Thousand Tongues, Holy, Holy, Holy]", activity.hymnStore.history.items.toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sizeButtonsLoadThePageOfEachSizeAndTextSizeFollows() throws Exception {
        // The text file is planted under the kept item's key plus .txt, so selecting that item
        // loads it.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "elementCustom1.txt").toPath(),
                "Call to Worship\n\nO come, let us sing unto the LORD.\n".getBytes());
        keptList(new ListElement("O For a Thousand Tongues", "O_For_A_Thousand_Tongues", -1),
                new ListElement("Call to Worship", "elementCustom1", -1));
        BasicViewActivity activity = launch();
        // Decrease moves portraitSize from the default to 3 and loads the wide page, 80 wide.
        // Three increases from 3 end at 1, the narrow page, 40 wide.
        activity.findViewById(R.id.btnDecrease).performClick();
        settle(activity);
        assertEquals(3, activity.hymnStore.portraitSize);
        assertTrue(cached(activity, "O_For_A_Thousand_Tongueswde.png").exists());
        assertEquals(80, pageWidth(activity));
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.btnIncrease).performClick();
        settle(activity);
        assertEquals(1, activity.hymnStore.portraitSize);
        assertTrue(cached(activity, "O_For_A_Thousand_Tonguesnrw.png").exists());
        assertEquals(40, pageWidth(activity));
        // On a text element the same size setting drives the lyrics text size: at size 1 it is
        // xlarge_text_size, and one decrease brings it to text_size.
        pickFromList(activity, "Call to Worship");
        downloadsDone(activity);
        assertEquals("O come, let us sing unto the LORD.", activity.lyricsView.getText().toString().trim());
        assertEquals(activity.getResources().getDimension(R.dimen.xlarge_text_size), activity.lyricsView.getTextSize(), 0.1f);
        activity.findViewById(R.id.btnDecrease).performClick();
        downloadsDone(activity);
        assertEquals(activity.getResources().getDimension(R.dimen.text_size), activity.lyricsView.getTextSize(), 0.1f);
    }

    @Test
    public void lyricsShowTheirVersionLinksWhichOpenThatVersion() {
        keptList(new ListElement("Rock of Ages", "Rock_Of_Ages", -1),
                new ListElement("Rock of Ages - Redhead", "Rock_Of_Ages_Redhead", -1));
        BasicViewActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        assertEquals("Rock of Ages", ((TextView) activity.findViewById(R.id.lyrics_title_view)).getText().toString());
        assertTrue(activity.lyricsView.getText().toString().startsWith("Words: Augustus M. Toplady"));
        TextView link = activity.findViewById(R.id.link1View);
        assertEquals("Redhead", link.getText().toString());
        // The link switches to the other version and caches its page. On that version link1 reads
        // orig_version, and link2 leads back to Rock_Of_Ages.
        link.performClick();
        settle(activity);
        assertEquals("Rock_Of_Ages_Redhead", key(activity));
        assertTrue(cached(activity, "Rock_Of_Ages_Redheadreg.png").exists());
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        assertEquals(activity.getString(R.string.orig_version), ((TextView) activity.findViewById(R.id.link1View)).getText());
        link = activity.findViewById(R.id.link2View);
        assertEquals("Toplady", link.getText().toString());
        link.performClick();
        settle(activity);
        assertEquals("Rock_Of_Ages", key(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        // The formats item toggles. The first press shows lyrics; the second hides the
        // other-formats panel and shows the page again.
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        assertFalse(activity.showingLyrics);
        assertEquals(View.GONE, activity.findViewById(R.id.other_formats_view).getVisibility());
        assertEquals(View.VISIBLE, activity.photoView.getVisibility());
    }

    @Test
    public void refreshFetchesTheCurrentHymnAgain() throws Exception {
        BasicViewActivity activity = launch();
        File page = cached(activity, "O_For_A_Thousand_Tonguesreg.png");
        File text = cached(activity, "O_For_A_Thousand_Tongues.txt");
        // The wide page and a stale text are written over the cached copies. Refresh must replace
        // both with the server's regular page and text, back to width 60.
        File data = SongbookServer.home().resolve("data/programs").toFile();
        Files.copy(new File(data, "pages/wide/O_For_A_Thousand_Tongues.png").toPath(), page.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.write(text.toPath(), "Stale\n".getBytes());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle(activity);
        assertArrayEquals(Files.readAllBytes(new File(data, "pages/O_For_A_Thousand_Tongues.png").toPath()),
                Files.readAllBytes(page.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(data, "text/O_For_A_Thousand_Tongues.txt").toPath()),
                Files.readAllBytes(text.toPath()));
        assertEquals(60, pageWidth(activity));
    }

    @Test
    public void stateSurvivesRotationAndANewStart() {
        ActivityController<BasicViewActivity> controller = launchController();
        BasicViewActivity activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // what's new, on the first start only
        pickFromList(activity, "Amazing Grace");
        settle(activity);
        activity.findViewById(R.id.btnIncrease).performClick();
        settle(activity);
        // After rotating to landscape and recreating, the hymn and title carry over and the wide
        // page, 80 wide, is shown.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        settle(activity);
        assertEquals("Amazing_Grace", key(activity));
        assertTrue(cached(activity, "Amazing_Gracewde.png").exists());
        assertEquals(80, pageWidth(activity));
        assertEquals("\uD83D\uDD162", title(activity));
        // The qualifier is set back to portrait so the relaunch below runs in portrait, where
        // portraitSize 1 gives the narrow page, 40 wide.
        RuntimeEnvironment.setQualifiers("+port");
        // leaving the app saves the state to bookmarkHymns; a new process starts from it
        controller.pause().stop().destroy();
        assertTrue(new File(activity.getFilesDir(), "bookmarkHymns").exists());
        // The relaunch must read back history, list and size from bookmarkHymns, and must not
        // start what's new again.
        forgetStatics();
        activity = launch();
        assertEquals("[Amazing Grace, O For a Thousand Tongues]", activity.hymnStore.history.items.toString());
        assertEquals("[O For a Thousand Tongues, Amazing Grace, Rock of Ages]", activity.hymnStore.bookmarks.toString());
        assertEquals(1, activity.hymnStore.portraitSize);
        assertEquals(40, pageWidth(activity));
        assertEquals("\uD83D\uDD162", title(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
