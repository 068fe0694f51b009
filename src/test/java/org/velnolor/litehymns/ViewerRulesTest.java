/*
 * Checks, under Robolectric, how HymnStore writes its settings, bookmarks and history to a file
 * and reads them back, how it steps through the hymn index and a bookmark list, how
 * NetworkFragment.getCacheFileName turns download addresses into cache names, and how PhotoView
 * fits and scrolls a page image. Each test builds its own store or view from the application
 * context and shares nothing through fields. The index test reads the sample menu from the folder
 * SongbookServer.home() picks, and the view test drives the view with synthetic touch events built
 * by pinch.
 */
package org.velnolor.litehymns;

import static app.ui.NetworkFragment.getCacheFileName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.ui.HymnStore;
import app.ui.ListElement;
import app.ui.SortableItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.velnolor.litehymns.PhotoView.PhotoView;

import stubs.SongbookServer;

/** The rules the viewer's jobs rest on: saved state, index navigation, cache names, page fitting. */
public class ViewerRulesTest extends AppHost {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStateFileRestoresEverythingInANewStore() {
        // A store built when nothing has been saved yet takes these defaults; the second store
        // below must differ from them in the checked fields, which shows the file was read.
        HymnStore store = new HymnStore(null, context);
        assertEquals(2, store.portraitSize);
        assertEquals(3, store.landscapeSize);
        assertTrue(store.alwaysResetScale && store.doPrecaching);
        assertEquals("1.0", store.version);
        assertFalse(store.isSavedToFile);
        store.portraitSize = 4;
        store.alwaysResetScale = false;
        store.doPrecaching = false;
        store.addBookmark(new ListElement("Rock of Ages", "Rock_Of_Ages", 5));
        // A bookmark with type -1 and an element key; after the reload it must come back with
        // isElement true.
        store.addBookmark(new ListElement("Call to Worship", "elementCustom1", -1));
        store.addToHistory(new ListElement("Amazing Grace", "Amazing_Grace", 0));
        store.addToHistory(new ListElement("Holy, Holy, Holy", "Holy_Holy_Holy", 2));
        store.orgList.add(new SortableItem("gracechapel", true));
        store.secondsPaddingPortrait = 4;
        store.secondsPaddingLandscape = 12;
        store.scrollWithAudio = true;
        store.ratePromptCountdown = 3;
        store.currentListOrg = "gracechapel";
        store.defaultOrgDisplayName = "Grace Chapel";
        store.sessionId = "12345670";
        store.saveToFile(context);
        assertTrue(store.isSavedToFile);

        // A second store built from the same context reads what saveToFile wrote.
        HymnStore restored = new HymnStore(null, context);
        assertEquals(4, restored.portraitSize);
        // landscapeSize is expected to be 4 although only portraitSize was changed; landscapeSize
        // was left at its default of 3.
        assertEquals(4, restored.landscapeSize);
        assertFalse(restored.alwaysResetScale || restored.doPrecaching);
        assertEquals("[Rock of Ages, Call to Worship]", restored.bookmarks.toString());
        assertEquals("elementCustom1", restored.bookmarks.get(1).resourceKey);
        assertTrue(restored.bookmarks.get(1).isElement);
        assertEquals(5, restored.bookmarks.get(0).type);
        // History lists the newest entry first: Holy, Holy, Holy was added last, and its commas
        // make the string look like more than two items.
        assertEquals("[Holy, Holy, Holy, Amazing Grace]", restored.history.items.toString());
        assertEquals("Holy_Holy_Holy", restored.getCurrentHymn().resourceKey);
        assertEquals("gracechapel", restored.orgList.get(0).title);
        assertEquals(4, restored.secondsPaddingPortrait);
        assertEquals(12, restored.secondsPaddingLandscape);
        assertTrue(restored.scrollWithAudio);
        assertEquals(3, restored.ratePromptCountdown);
        assertEquals(context.getString(R.string.version_name), restored.version);
        assertEquals("gracechapel", restored.currentListOrg);
        assertEquals("Grace Chapel", restored.defaultOrgDisplayName);
        assertEquals("12345670", restored.sessionId);
    }

    @Test
    public void indexNeighboursFollowTheLinksAndNumbersFindTheirHymn() throws Exception {
        // Files.copy without REPLACE_EXISTING throws when menu.txt is already in the files folder,
        // so this needs a fresh app folder.
        Files.copy(SongbookServer.home().resolve("data/programs/menu.txt"),
                new File(context.getFilesDir(), "menu.txt").toPath());
        HymnStore store = new HymnStore(null, context);
        assertTrue(store.loadMenu(context));
        store.addToHistory(store.findByNumber(2));
        assertEquals("Holy_Holy_Holy", store.getCurrentHymn().resourceKey);
        // From hymn 2, a step of +2 lands on order 4 and a step of -1 on hymn 1.
        assertEquals("Come_Thou_Fount", store.getNeighbor(1).resourceKey);
        assertEquals(4, store.getNeighbor(2).order);
        assertEquals("O_For_A_Thousand_Tongues", store.getNeighbor(-1).resourceKey);
        store.addToHistory(store.findByNumber(6));
        // At the last number, 6, the index wraps: +1 gives order 1 and -1 gives order 5.
        assertEquals(1, store.getNeighbor(1).order);
        assertEquals(5, store.getNeighbor(-1).order);
        for (int number = 1; number <= 6; number++) assertEquals(number, store.findByNumber(number).order);
        // Numbers outside 1 to 6 give null rather than being clamped to an end.
        assertNull(store.findByNumber(9));
        assertNull(store.findByNumber(0));
        // browsing a list: its items in turn, round again, and numbers are list positions
        store.addBookmark(store.findByNumber(5));
        store.addBookmark(store.findByNumber(1));
        store.addBookmark(store.findByNumber(4));
        // selectBookmark takes a zero-based index, so 2 picks the third bookmark, hymn 4; +1 then
        // wraps to hymn 5 and -1 gives hymn 1, while findByNumber(2) now counts list positions
        // from 1 and also gives hymn 1.
        store.selectBookmark(2);
        assertTrue(store.isCyclic());
        assertEquals("Amazing_Grace", store.getNeighbor(1).resourceKey);
        assertEquals("O_For_A_Thousand_Tongues", store.getNeighbor(-1).resourceKey);
        assertEquals("O_For_A_Thousand_Tongues", store.findByNumber(2).resourceKey);
    }

    @Test
    public void cacheFileNamesFollowTheDownloadPath() {
        String site = "https://www.songbook.example/";
        String pages = site + "programs/pages/";
        // Page images keep their stem and gain a suffix for their folder: none gives reg (a
        // doubled slash still counts as none), narrow nrw, wide wde, superwide swd.
        assertEquals("Amazing_Gracereg.png", getCacheFileName(pages + "/Amazing_Grace.png"));
        assertEquals("Amazing_Gracenrw.png", getCacheFileName(pages + "narrow/Amazing_Grace.png"));
        assertEquals("Amazing_Gracewde.png", getCacheFileName(pages + "wide/Amazing_Grace.png"));
        assertEquals("Amazing_Graceswd.png", getCacheFileName(pages + "superwide/Amazing_Grace.png"));
        // Text and audio keep their bare file name, and a name with no path is kept as it is.
        assertEquals("Amazing_Grace.txt", getCacheFileName(site + "programs/text/Amazing_Grace.txt"));
        assertEquals("Amazing_Grace.mp3", getCacheFileName(site + "audio/Amazing_Grace.mp3"));
        assertEquals("menu.txt", getCacheFileName("menu.txt"));
        // Index pages are named after their folder: the playlists page becomes playlists.html, and
        // an organisation's index.py with a query, or its bare folder, both become
        // gracechapel.html.
        assertEquals("playlists.html", getCacheFileName(site + "programs/playlists/index.html"));
        assertEquals("gracechapel.html", getCacheFileName(site + "gracechapel/index.py?userCode=12345670"));
        assertEquals("gracechapel.html", getCacheFileName(site + "gracechapel/"));
        assertEquals("org_info.txt", getCacheFileName(site + "programs/org_info.txt"));
        assertEquals("verify_app.txt", getCacheFileName(site + "programs/verify_app.py?org=stmarks&a1=x&a2=y"));
        String script = site + "programs/";
        assertEquals("copyright_access_info.txt",
                getCacheFileName(script + "get_access_info.py?uri=_cr_Wonderful_Words_Of_Life&org=gracechapel"));
        String privatePage = script + "get_private_content.py?uri=_cr_Wonderful_Words_Of_Life&org=gracechapel";
        // Protected content is named from its uri value: the size parameter picks the same
        // suffixes as public pages, and type=mp3 gives a full prefix and .mp3.
        assertEquals("_cr_Wonderful_Words_Of_Lifereg.png", getCacheFileName(privatePage));
        assertEquals("_cr_Wonderful_Words_Of_Lifeswd.png", getCacheFileName(privatePage + "&size=superwide"));
        assertEquals("full_cr_Wonderful_Words_Of_Life.mp3", getCacheFileName(privatePage + "&type=mp3"));
        // a query's answer keeps its '?', which sends it to search_results.txt
        assertTrue(getCacheFileName(script + "search_rawnew.py?target=grace").contains("?"));
    }

    @Test
    public void pageFitsTheViewAndImagePositionScrollsIt() {
        PhotoView view = new PhotoView(context, null);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
        // A 60x80 bitmap in a 300x200 view is scaled by min(300/60, 200/80) = 2.5 to 150x200 and
        // centred, leaving (300-150)/2 = 75 px on each side.
        view.layout(0, 0, 300, 200);
        assertEquals(new RectF(75, 0, 225, 200), view.getAttacher().getDisplayRect());
        // At the fitted scale the image is exactly as tall as the view, so there is nothing to
        // scroll and the top stays at 0.
        view.setImagePosition(100);
        assertEquals(0, view.getAttacher().getDisplayRect().top, 0.01f);
        // Doubling the scale about the corner without animation makes the page 300x400; the image
        // position is the distance scrolled down from its top, so 100 puts the top at -100, and
        // 200, which is 400 - 200, puts the bottom on the view's bottom edge.
        view.getAttacher().setScale(2, 0, 0, false);
        view.setImagePosition(100);
        assertEquals(-100, view.getAttacher().getDisplayRect().top, 0.01f);
        assertEquals(100, view.getImagePosition(), 0.01f);
        view.setImagePosition(200);
        assertEquals(200, view.getAttacher().getDisplayRect().bottom, 0.01f);
        // back to top, as the activity animates it
        ObjectAnimator.ofFloat(view, "imagePosition", 0).setDuration(250).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, view.getAttacher().getDisplayRect().top, 0.01f);
        assertEquals(2, view.getScale(), 0.01f);

        // two fingers spread apart zoom in
        pinch(view, MotionEvent.ACTION_DOWN, 1, 50, 250);
        // The second pointer's index, 1, is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT, as POINTER_DOWN needs.
        pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50, 250);
        for (int step = 1; step <= 4; step++) {
            pinch(view, MotionEvent.ACTION_MOVE, 2, 50 - 10 * step, 250 + 10 * step);
        }
        // Only growth beyond 2.2 is required, not an exact factor.
        assertTrue(view.getScale() > 2.2f);
    }

    /** A touch event with one or two fingers on a line across the view. */
    static void pinch(PhotoView view, int action, int fingers, float x1, float x2) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids count from 0 and the first finger always takes x1, so a one-finger event
            // carries only x1; every finger sits at y 100.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x1 : x2;
            at[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the remaining arguments are meta state, button
        // state, x and y precision of 1, then device, edge flags, source and flags, all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
