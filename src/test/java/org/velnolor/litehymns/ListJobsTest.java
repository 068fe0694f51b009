/*
 * Drives BasicViewActivity, SearchableActivity and OrgConfirmationActivity under Robolectric
 * against SongbookServer from stubs, using AppHost's launch, settle and waitFor to run the main
 * looper until downloads finish. The job tests act as a user would, through drawer and menu taps,
 * AlertDialogs, activity results and content-resolver streams. They check what shows: the drawer's
 * list, the toolbar title, the latest toast and HymnStore's state. The rule tests call
 * HymnStore.parseImportedStream directly, or take over AsyncTask's executor to run queued
 * downloads in a chosen order.
 */
package org.velnolor.litehymns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.ui.HymnStore;
import app.ui.ListElement;
import app.ui.NetworkFragment;
import app.ui.OrgEntry;
import app.ui.OrgSelectDialogFragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.SongbookServer;

/**
 * Jobs 7, 10, 11, 12 and 19 (quick search, the list, loading and saving lists, organisations, search
 * results) as a user starts them, then the rules they rest on: playlist import, the download queue and
 * the error paths.
 */
public class ListJobsTest extends AppHost {
    /**
     * LISTS and TEXT are server folders that the tests append file names to, for playlists and for
     * text downloads.
     */
    static final String HOME = "https://www.songbook.example/";
    static final String LISTS = HOME + "programs/playlists/";
    static final String TEXT = HOME + "programs/text/";

    // ---- job 7: quick search

    @Test
    public void quickSearchOpensListAndCopyrightedTitlesAndSendsTheRestToSearch() {
        BasicViewActivity a = launch();
        // Cleared so that getNextStartedActivity later returns only what the searches start.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, a.searchBar.getVisibility());
        ListAdapter suggestions = a.searchBar.getAdapter();
        // Calls the item listener directly with the view of suggestion 2, which the test expects
        // to be Rock of Ages; opening it must also hide the search bar.
        View rock = suggestions.getView(2, null, new FrameLayout(a));
        a.searchBar.getOnItemClickListener().onItemClick(null, rock, 2, 2);
        settle(a);
        assertEquals("Rock of Ages", a.hymnStore.getCurrentHymn().title);
        assertEquals(View.GONE, a.searchBar.getVisibility());

        searchFor(a, "Wonderful Words of Life");
        assertEquals("_cr_Wonderful_Words_Of_Life", a.hymnStore.getCurrentHymn().resourceKey);
        assertEquals("[Protected]", a.getSupportActionBar().getTitle().toString());

        // A phrase that matches no title goes to SearchableActivity as an ACTION_SEARCH, with the
        // phrase as its query.
        searchFor(a, "sweet sound");
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("sweet sound", search.getStringExtra(SearchManager.QUERY));
        // also while the copyrighted-songs list is not cached
        assertTrue(new File(a.getCacheDir(), a.getString(R.string.copyrighted_songs_local_file)).delete());
        searchFor(a, "sweet sound");
        assertEquals("sweet sound", shadowOf(a).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
    }

    // ---- job 10: the list in the drawer

    @Test
    public void drawerListOpensItemsClearsWithConfirmationAndKeepsTheFreeLimit() {
        BasicViewActivity a = launch();
        assertEquals(Arrays.asList("O For a Thousand Tongues", "Amazing Grace", "Rock of Ages"), drawerList(a));
        tap(a, drawerListMenu(a).getItem(1));
        settle(a);
        assertEquals("Amazing Grace", a.hymnStore.getCurrentHymn().title);
        // The toolbar shows a marker followed by the 1-based position, which is 2 for item 1.
        assertEquals("\ud83d\udd162", a.getSupportActionBar().getTitle().toString());

        // the free version: a hymn not on the list goes back to list item 0 and offers premium
        searchFor(a, "Holy, Holy, Holy");
        assertEquals("O For a Thousand Tongues", a.hymnStore.getCurrentHymn().title);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.buy_dialog_title), shadowOf(buy).getTitle());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.premium_store_link)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Gives the store intent an activity to resolve to in the shadow package manager, so the
        // buy button has something to start.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, browser);
        shadowOf(a).clearNextStartedActivities();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());

        tap(a, R.id.nav_clear_list);
        // The negative button keeps all three items and says so in a toast; the positive button
        // then empties the list.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.cancel_clear_list), ShadowToast.getTextOfLatestToast());
        assertEquals(3, drawerList(a).size());
        tap(a, R.id.nav_clear_list);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.OK_clear_list), ShadowToast.getTextOfLatestToast());
        assertEquals(0, drawerList(a).size());

        // Launching and opening hymns has filled the history; confirmed clearing leaves exactly
        // one entry.
        assertTrue(a.hymnStore.history.size() > 1);
        tap(a, R.id.nav_clear_history);
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.hymnStore.history.size() > 1);
        tap(a, R.id.nav_clear_history);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.OK_clear_history), ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.hymnStore.history.size());
    }

    // ---- job 11: load and save a list

    @Test
    public void listsLoadFromALinkAFileAndTheServerAndSaveToAFile() throws Exception {
        // a playlist link opens the app
        BasicViewActivity a = Robolectric.buildActivity(BasicViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LISTS + "morning.xml"))).setup().get();
        // The activity is built directly with a VIEW intent for the playlist link, and
        // downloadsDone is used because the list's first item is a text element.
        downloadsDone(a);
        assertEquals(Arrays.asList("Call to Worship", "Holy, Holy, Holy", "O For a Thousand Tongues",
                "Come, Thou Fount"), drawerList(a));
        assertEquals("morning", drawerListTitle(a));
        // The toast gives the count of loaded items, 4, then the result string; showedToast
        // searches every toast, not only the latest.
        assertTrue(ShadowToast.showedToast("4 " + a.getString(R.string.playlist_load_result)));
        // A text element's file starts with its name, then a blank line, then its lines.
        assertTrue(read(new File(a.getFilesDir(), "element1.txt"))
                .startsWith("Call to Worship\n\nO come, let us sing"));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.download_failed)));

        // a list file from the document picker
        tap(a, R.id.nav_open_list);
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Request code 3 identifies the open-list result when it comes back.
        assertEquals(3, open.requestCode);
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/EveningPrayers.xml");
        // The content resolver hands back this XML for the picked URI, so no real file is needed.
        shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(xml(
                "Jesus_Loves_Me", "Jesus Loves Me", "Rock_Of_Ages", "Rock of Ages").getBytes(StandardCharsets.UTF_8)));
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle(a);
        assertEquals(Arrays.asList("Jesus Loves Me", "Rock of Ages"), drawerList(a));
        // The list is named from the document name: EveningPrayers.xml becomes "Evening Prayers".
        assertEquals("Evening Prayers", drawerListTitle(a));
        assertEquals("2 " + a.getString(R.string.playlist_load_result), ShadowToast.getTextOfLatestToast());

        // a playlist from the server's index
        tap(a, R.id.nav_playlists);
        settle(a);
        // The server's playlist index shows as a dialog found by its title tag; item 1 is Evening
        // Hymns.
        AlertDialog lists = dialog(a, a.getString(R.string.topic_dialog_title));
        assertArrayEquals(new CharSequence[] {"Morning Worship", "Evening Hymns"}, shadowOf(lists).getItems());
        shadowOf(lists).clickOnItem(1);
        settle(a);
        assertEquals(Arrays.asList("Jesus Loves Me", "Amazing Grace", "Rock of Ages - Redhead"), drawerList(a));
        assertEquals("Evening Hymns", drawerListTitle(a));

        // save list writes the XML export to the chosen file
        tap(a, R.id.nav_save_list);
        IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // Request code 4 is used, and the list's title plus .xml is offered as the file name.
        assertEquals(4, save.requestCode);
        assertEquals("Evening Hymns.xml", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri saved = Uri.parse("content://com.android.providers.downloads.documents/document/Saved.xml");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The registered stream collects what the app writes to the chosen URI; the test reads it
        // back as UTF-8.
        shadowOf(a.getContentResolver()).registerOutputStream(saved, out);
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(saved));
        String written = out.toString("UTF-8");
        assertTrue(written.startsWith("<?xml"));
        assertTrue(written.contains("<name>Jesus Loves Me</name>"));
        // "Rock of Ages - Redhead" is exported with the basename Rock_Of_Ages_Redhead.html.
        assertTrue(written.contains("<basename>Rock_Of_Ages_Redhead.html</basename>"));
        assertTrue(written.endsWith("</playlist>"));
    }

    // ---- job 12: organisations

    @Test
    public void anUnknownOrganisationIsConfirmedAddedSelectedAndOffersItsPlaylists() {
        BasicViewActivity a = launch();
        // Index 0 picks Grace Chapel, which is not yet in the store's organisation list.
        IntentForResult confirm = chooseOrganisation(a, 0);
        OrgConfirmationActivity form = start(OrgConfirmationActivity.class, confirm.intent);
        assertEquals("In which town does Grace Chapel meet?",
                ((TextView) form.findViewById(R.id.question1)).getText().toString());
        // Submits a member's two answers through answer's button click, and the form finishes with
        // RESULT_OK.
        answer(form, true, "Millbrook", "Harper");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Hands the form's result back to the viewer, as the system would on return.
        shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        settle(a);
        // The organisation is stored and selected under the key gracechapel, not its display name.
        assertEquals("gracechapel", a.hymnStore.orgList.get(0).title);
        assertEquals("gracechapel", a.hymnStore.currentListOrg);
        AlertDialog lists = dialog(a, a.getString(R.string.topic_dialog_title));
        assertEquals("Grace Chapel", shadowOf(lists).getTitle().toString());
        // The organisation's playlists are listed, with the change-church item as the last entry.
        assertArrayEquals(new CharSequence[] {"Sunday Service", "Morning Worship",
                a.getString(R.string.change_church_list_item)}, shadowOf(lists).getItems());
        shadowOf(lists).clickOnItem(0);
        settle(a);
        assertEquals(Arrays.asList("Opening Hymn", "Wonderful Words of Life", "Closing Hymn"), drawerList(a));
        // The toolbar shows the organisation marker with position 1.
        assertEquals("\u26ea1", a.getSupportActionBar().getTitle().toString());

        // saved favourites past the server's list, or two on one place, still give a list
        OrgSelectDialogFragment picker = new OrgSelectDialogFragment();
        picker.settings = a.hymnStore;
        OrgEntry[] orgs = {new OrgEntry("Grace Chapel"), new OrgEntry("St. Mark's Church")};
        CharSequence[] names = {"Grace Chapel", "St. Mark's Church"};
        // reorderOrgs runs on its own daemon thread, so a call that never returned fails the test
        // after five seconds instead of hanging the run.
        Thread reorder = new Thread(() -> {
            // sortOrder 2 is past the end of a two-entry list; the second call then gives both
            // entries position 1.
            orgs[1].sortOrder = 2;
            picker.reorderOrgs(orgs, names, a);
            orgs[0].sortOrder = 1;
            orgs[1].sortOrder = 1;
            picker.reorderOrgs(orgs, names, a);
        });
        reorder.setDaemon(true);
        reorder.start();
        try {
            reorder.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A thread still alive after the join means one of the calls did not return in time.
        assertFalse(reorder.isAlive());
    }

    // ---- job 19: search results

    @Test
    public void searchResultsComeFromTheServerOrOfflineFromTheIndexAndOpenTheHymn() {
        // The controller is kept so the viewer can be paused; after pausing, the test takes the
        // viewer's loader from BasicViewActivity.pausedLoader.
        ActivityController<BasicViewActivity> viewer = launchController();
        viewer.pause();
        SearchableActivity online = search("grace");
        // The adapter stays placeholderAdapter until the server's results arrive.
        waitFor(() -> online.getListAdapter() != online.placeholderAdapter);
        assertEquals(Arrays.asList("Amazing Grace", "Come, Thou Fount", "O For a Thousand Tongues", "Rock of Ages"),
                results(online));
        // a search while the paused viewer downloads leaves that download alone
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        NetworkFragment loader = BasicViewActivity.pausedLoader;
        loader.url = TEXT + "Rock_Of_Ages.txt";
        loader.startDownload(false);
        NetworkFragment.DownloadTask download = loader.task;
        search("holy");
        assertFalse(download.isCancelled());
        // Cancels that download, and passing null restores the default executor so later downloads
        // run again.
        loader.cancelDownload();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Result 0 is Amazing Grace, and the intent it starts opens a new viewer on that hymn.
        online.getListView().performItemClick(null, 0, 0);
        Intent open = shadowOf(online).getNextStartedActivity();
        BasicViewActivity shown = start(BasicViewActivity.class, open);
        settle(shown);
        assertEquals("Amazing Grace", shown.hymnStore.getCurrentHymn().title);

        ConnectivityManager network = (ConnectivityManager) shown.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities on the active network make the search fall back to the offline index;
        // the toast joins the offline notice and the network error with a space.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        SearchableActivity offline = search("rock");
        assertEquals(Arrays.asList("Rock of Ages", "Rock of Ages - Redhead"), results(offline));
        assertEquals(offline.getString(R.string.offline_search_instead) + " "
                + offline.getString(R.string.search_network_error), ShadowToast.getTextOfLatestToast());
        // number 0 while browsing the list finds no hymn
        assertEquals(3, shown.hymnStore.getBookmarkCount());
        assertTrue(shown.hymnStore.isCyclic());
        assertEquals(Arrays.asList(), results(search("0")));
    }

    // ---- the rules these rest on

    @Test
    public void importedXmlListsResolveSongsAndWriteTextElements() throws Exception {
        // A fresh HymnStore with the server's menu.txt loaded as its hymn index.
        Context context = indexedContext();
        HymnStore store = HymnStore.instance;
        String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>\n"
                + "<entry>\n<name>Call to Worship</name>\n<type>text</type>\n<basename>element1.html</basename>\n"
                + "<line>First line</line>\n<line>Second line</line>\n</entry>\n"
                + entry("Amazing_Grace.html", "Amazing Grace") + entry("Amazing_Grace.html", "Amazing Grace")
                + entry("No_Such_Hymn.html", "No Such Hymn")
                + entry("_cr_Wonderful_Words_Of_Life.py", "Wonderful Words of Life") + "</playlist>\n";
        // Of the five entries, the repeated Amazing Grace and the unknown No_Such_Hymn are left
        // out, so 3 load.
        assertEquals(3, store.parseImportedStream(new BufferedReader(new StringReader(list)), context));
        assertEquals(Arrays.asList("Call to Worship", "Amazing Grace", "Wonderful Words of Life"),
                titles(store.bookmarks));
        assertTrue(store.bookmarks.get(0).isElement);
        assertTrue(store.bookmarks.get(2).isCrossRef);
        // The name and each line are each followed by a blank line.
        assertEquals("Call to Worship\n\nFirst line\n\nSecond line\n\n",
                read(new File(context.getFilesDir(), "element1.txt")));

        // a text whose basename is an app file's name is written as a text element
        String index = read(new File(context.getFilesDir(), "menu.txt"));
        String notices = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>\n<entry>\n<name>Notices</name>\n"
                + "<type>text</type>\n<basename>menu.html</basename>\n<line>Tea</line>\n</entry>\n</playlist>\n";
        assertEquals(1, store.parseImportedStream(new BufferedReader(new StringReader(notices)), context));
        // menu.html would map to menu.txt, yet the index keeps its content and the text goes to
        // element1.txt, replacing the earlier element.
        assertEquals(index, read(new File(context.getFilesDir(), "menu.txt")));
        assertEquals("Notices\n\nTea\n\n", read(new File(context.getFilesDir(), "element1.txt")));
    }

    @Test
    public void importedLinkListsResolveLinksWriteHeadedItemsAndStopAtTwenty() throws Exception {
        Context context = indexedContext();
        HymnStore store = HymnStore.instance;
        // One absolute link and one relative link resolved against the server, followed by 25
        // headed items.
        StringBuilder page = new StringBuilder("<html><body><ul>\n")
                .append("<li><a href=\"" + HOME + "programs/english/Amazing_Grace.html\">Amazing Grace</a></li>\n")
                .append("<li><a href=\"Rock_Of_Ages.html\">Rock of Ages</a></li>\n");
        for (int i = 1; i <= 25; i++) page.append("<li><h2>Reading " + i + "</h2>\nText " + i + "</li>\n");
        page.append("</ul>\n");
        // Loading stops at 20 items: 2 songs plus 18 text elements, so element18.txt exists and
        // element19.txt does not.
        assertEquals(20, store.parseImportedStream(new BufferedReader(new StringReader(page.toString())), context));
        assertEquals(Arrays.asList("Amazing Grace", "Rock of Ages", "Reading 1"),
                titles(store.bookmarks).subList(0, 3));
        assertEquals("Reading 1\n\nText 1\n\n", read(new File(context.getFilesDir(), "element1.txt")));
        assertTrue(new File(context.getFilesDir(), "element18.txt").exists());
        assertFalse(new File(context.getFilesDir(), "element19.txt").exists());
    }

    @Test
    public void downloadQueueServesForegroundFirstAndMovesOnAfterAFailure() {
        BasicViewActivity a = launch();
        List<Object[]> tasks = new ArrayList<>();
        // Collects each submitted runnable instead of running it. Each one is paired with
        // lastDownload.title as it stands at submission, which the assertions compare with the
        // URLs.
        ShadowPausedAsyncTask.overrideExecutor(r -> tasks.add(new Object[] {a.lastDownload.title, r}));
        // false queues a background load and true a foreground load.
        a.loadUrl(TEXT + "Rock_Of_Ages.txt", false);
        a.loadUrl(TEXT + "Come_Thou_Fount.txt", false);
        a.loadUrl(TEXT + "Holy_Holy_Holy.txt", true);
        a.loadUrl(TEXT + "Jesus_Loves_Me.txt", true);
        List<String> served = run(tasks);
        // Both foreground loads are served before either background load, even though they were
        // queued last.
        assertEquals(Arrays.asList(TEXT + "Holy_Holy_Holy.txt", TEXT + "Jesus_Loves_Me.txt"), served.subList(0, 2));
        assertTrue(served.containsAll(Arrays.asList(TEXT + "Rock_Of_Ages.txt", TEXT + "Come_Thou_Fount.txt")));

        // Missing.txt fails with the failed-download toast, and the queue still goes on to the
        // PDF, which is saved in the cache dir.
        a.loadUrl(TEXT + "Missing.txt", true);
        a.loadUrl(HOME + "PDF/O_For_A_Thousand_Tongues.pdf", false);
        served = run(tasks);
        assertEquals(a.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(TEXT + "Missing.txt", HOME + "PDF/O_For_A_Thousand_Tongues.pdf"), served);
        assertTrue(new File(a.getCacheDir(), "O_For_A_Thousand_Tongues.pdf").exists());
    }

    @Test
    public void errorPathsLeaveStateAndTellTheUser() throws Exception {
        BasicViewActivity a = launch();
        shadowOf(a).clearNextStartedActivities();
        // an empty quick search does nothing
        searchFor(a, "");
        // An empty search starts nothing and keeps the current hymn.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("O For a Thousand Tongues", a.hymnStore.getCurrentHymn().title);

        // a list file that is gone
        tap(a, R.id.nav_open_list);
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        // A file URI to a cache file that does not exist gives the load-error toast and keeps the
        // three-item list.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "Gone.xml"))));
        assertEquals(a.getString(R.string.playlist_load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, drawerList(a).size());

        // refused and unconfirmed membership of an organisation
        IntentForResult confirm = chooseOrganisation(a, 1);
        OrgConfirmationActivity form = start(OrgConfirmationActivity.class, confirm.intent);
        // Index 1 picks St. Mark's Church. These answers, passed on with the form's own result
        // code, end in the confirmation-failed toast, and no organisation is added.
        answer(form, true, "Main Street", "Bennett");
        shadowOf(a).receiveResult(confirm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle(a);
        assertEquals(a.getString(R.string.affiliation_confirmation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.hymnStore.orgList.isEmpty());
        form = start(OrgConfirmationActivity.class, confirm.intent);
        // Answering as a non-member ends the form with RESULT_CANCELED, and the viewer answers
        // with the requirement notice.
        answer(form, false, "Elm Street", "Bennett");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_CANCELED, shadowOf(form).getResultIntent());
        assertEquals(a.getString(R.string.affiliation_requirement_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(a.hymnStore.orgList.isEmpty());
        // an empty verification reply
        Files.write(new File(a.getCacheDir(), "verify_app.txt").toPath(), new byte[0]);
        // Reset so the toast checked next can only come from handleLocalFile reading the empty
        // reply.
        ShadowToast.reset();
        a.handleLocalFile("verify_app.txt");
        assertEquals(a.getString(R.string.affiliation_confirmation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.hymnStore.orgList.isEmpty());
        // the form opened without an organisation keeps its questions
        form = start(OrgConfirmationActivity.class, new Intent().putExtra("q1", "Please select your state"));
        // With no organisation given, question1 keeps the q1 text from the intent.
        assertEquals("Please select your state", form.question1);
    }

    // ---- helpers

    /** Types into the quick search bar and submits with the keyboard's action. */
    /** A tap on a drawer item: the NavigationView's menu runs its listener. */
    static void tap(BasicViewActivity a, int id) {
        // performIdentifierAction runs the drawer's item listener for a top-level item id.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Items inside the list's submenu are tapped through MenuBuilder.performItemAction, which
     * takes the item itself.
     */
    static void tap(BasicViewActivity a, MenuItem item) {
        ((MenuBuilder) a.navigationView.getMenu()).performItemAction(item, 0);
    }

    /** The drawer's list heading, whose submenu holds the list. */
    static MenuItem drawerListItem(BasicViewActivity a) {
        Menu drawer = a.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            // The list heading is the first bookmarks-group item that has a submenu; the method
            // returns null when there is none.
            if (item.getGroupId() == R.id.bookmarks && item.hasSubMenu()) return item;
        }
        return null;
    }

    static Menu drawerListMenu(BasicViewActivity a) {
        MenuItem heading = drawerListItem(a);
        return heading == null ? null : heading.getSubMenu();
    }

    static String drawerListTitle(BasicViewActivity a) {
        return drawerListItem(a).getTitle().toString();
    }

    static List<String> drawerList(BasicViewActivity a) {
        List<String> titles = new ArrayList<>();
        Menu list = drawerListMenu(a);
        // An absent heading gives an empty list rather than null.
        for (int i = 0; list != null && i < list.size(); i++) titles.add(list.getItem(i).getTitle().toString());
        return titles;
    }

    static AlertDialog dialog(BasicViewActivity a, String tag) {
        // Dialogs are DialogFragments found by a tag equal to their title string.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Opens the organisation list from the drawer and picks one; returns the confirmation request. */
    static IntentForResult chooseOrganisation(BasicViewActivity a, int which) {
        tap(a, R.id.nav_org_lists);
        settle(a);
        AlertDialog orgs = dialog(a, a.getString(R.string.org_selection_dialog));
        // Both organisations must be offered, in this order, before one is picked.
        assertArrayEquals(new CharSequence[] {"Grace Chapel", "St. Mark's Church"}, shadowOf(orgs).getItems());
        shadowOf(orgs).clickOnItem(which);
        IntentForResult confirm = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OrgConfirmationActivity.class.getName(), confirm.intent.getComponent().getClassName());
        // Request code 5 marks the confirmation result.
        assertEquals(5, confirm.requestCode);
        return confirm;
    }

    static void answer(OrgConfirmationActivity form, boolean member, String a1, String a2) {
        ((SwitchCompat) form.findViewById(R.id.switchAffiliated)).setChecked(member);
        ((EditText) form.findViewById(R.id.answer1)).setText(a1);
        ((EditText) form.findViewById(R.id.answer2)).setText(a2);
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.answer2).getParent();
        // The last child of the answers' parent is clicked as the submit button, so this depends
        // on it staying last in the layout.
        fields.getChildAt(fields.getChildCount() - 1).performClick();
    }

    /** The search screen started with a query (AppHost.start takes AppCompat activities only). */
    static SearchableActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static List<String> results(SearchableActivity s) {
        List<String> titles = new ArrayList<>();
        ListAdapter results = s.getListAdapter();
        for (int i = 0; i < results.getCount(); i++) {
            // Each result row is a Map whose "title" entry holds the shown title.
            titles.add(((Map<?, ?>) results.getItem(i)).get("title").toString());
        }
        return titles;
    }

    /** Runs the queued downloads one by one, as the app starts them; returns those not cancelled. */
    static List<String> run(List<Object[]> tasks) {
        List<String> served = new ArrayList<>();
        while (!tasks.isEmpty()) {
            Object[] task = tasks.remove(0);
            // The executor received Futures, so a download cancelled while queued is skipped and
            // not counted as served.
            if (((Future<?>) task[1]).isCancelled()) continue;
            served.add((String) task[0]);
            // Runs the task on its own thread and joins it, then idles the main looper so what the
            // task posted to the main thread is handled before the next task is taken.
            Thread worker = new Thread((Runnable) task[1]);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return served;
    }

    /** The app's context with the stand-in's hymn index loaded into a fresh store. */
    static Context indexedContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Copies the server's index into the files dir, where loadMenu must find it and succeed.
        Files.copy(SongbookServer.home().resolve("data/programs/menu.txt"), new File(context.getFilesDir(), "menu.txt").toPath());
        assertTrue(HymnStore.initInstance(context).loadMenu(context));
        return context;
    }

    static String entry(String basename, String name) {
        return "<entry>\n<name>" + name + "</name>\n<type>song</type>\n<basename>" + basename
                + "</basename>\n</entry>\n";
    }

    static String xml(String... keysAndNames) {
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>\n");
        // Arguments are read as key/name pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndNames.length; i += 2) {
            list.append(entry(keysAndNames[i] + ".html", keysAndNames[i + 1]));
        }
        return list.append("</playlist>\n").toString();
    }

    static List<String> titles(List<ListElement> list) {
        List<String> titles = new ArrayList<>();
        for (ListElement element : list) titles.add(element.title);
        return titles;
    }

    static String read(File file) throws Exception {
        // Read as UTF-8, the same charset the tests use when they build and compare text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
