/*
 * Runs the drawer's secondary screens under Robolectric and checks what each one changes. Each
 * test launches the main BasicViewActivity and opens a screen with drawer(), which fires a
 * navigation menu action and reads back the intent it started. It then starts that screen from the
 * intent and acts on its views. Settings buttons that end the screen have their result handed back
 * to the main activity by settingsButton(). Persistence checks clear HymnStore.instance and call
 * getInstance again, so the values asserted are the ones rebuilt from the files directory and not
 * the ones still held in memory.
 */
package org.velnolor.litehymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.ui.HymnListFragment;
import app.ui.HymnStore;
import app.ui.TextElementList;
import app.ui.TextElementListFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNumberPicker;
import org.robolectric.shadows.ShadowToast;

/** Settings, About, What's new, Index and history, Custom texts: the screens the drawer opens. */
public class ScreenJobsTest extends AppHost {

    /** Taps a drawer item through the NavigationView's item listener; returns the activity it starts. */
    static Intent drawer(BasicViewActivity activity, int id) {
        // Clearing the started-activity queue first means the intent returned is the one this menu
        // action started, not one left over from launch, such as what's new on a first start. The
        // result is null if the action starts nothing.
        shadowOf(activity).clearNextStartedActivities();
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the toolbar's navigation (up) button. It has no id, so it is found among the
     * toolbar's views by the content description the toolbar gives it. The first match is clicked,
     * and the get fails with IndexOutOfBoundsException if the toolbar shows no navigation button.
     */
    static void clickBack(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /**
     * NumberPicker.setValue does not notify the change listener, so the listener the activity
     * registered is fetched from the Robolectric shadow and called by hand with the old and new
     * values, as a user's scroll would.
     */
    static void changePicker(Activity activity, int id, int value) {
        NumberPicker picker = activity.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        ((ShadowNumberPicker) shadowOf(picker)).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /**
     * A RecyclerView that has never been measured and laid out binds no rows, and
     * findViewHolderForAdapterPosition would return null. The 320 by 2000 layout gives room for
     * the rows these tests read. A position that does not fit still returns null.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The settings screen for request 2 from the drawer, and the result its button sends back. */
    static SettingsActivity openSettings(BasicViewActivity activity) {
        // The settings item is started for a result, so its request code, which must be 2, and its
        // intent are read from the for-result record. The intent drawer() returns is not used.
        drawer(activity, R.id.nav_settings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        return start(SettingsActivity.class, started.intent);
    }

    /**
     * Clicks a settings button that must finish the settings screen, then delivers that screen's
     * result code and intent to the main activity. The request intent names SettingsActivity so
     * Robolectric can match it to the earlier start for result and supply request code 2. idle()
     * follows so the main activity's handling has run before the caller checks it.
     */
    static void settingsButton(BasicViewActivity activity, SettingsActivity settings, View button) {
        button.performClick();
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void settingsSwitchesAndPaddingAreSavedToTheBookmarkFile() {
        // A controller is kept, not just the activity, so the test can later pause and stop the
        // main activity and make it save.
        ActivityController<BasicViewActivity> controller = launchController();
        SettingsActivity settings = openSettings(controller.get());
        SwitchCompat preCache = settings.findViewById(R.id.preCache);
        SwitchCompat keepZoom = settings.findViewById(R.id.swtchKeepZoom);
        // A fresh store starts with precaching on and keep-zoom off. The reread store's
        // alwaysResetScale defaults to true, so after one click keep-zoom is checked and the
        // reread value is false. The switch is the inverse of that flag.
        assertTrue(preCache.isChecked());
        assertFalse(keepZoom.isChecked());
        preCache.performClick();
        keepZoom.performClick();
        // The portrait padding picker starts at 7 within 0 to 30. The landscape one is set to the
        // top of that range.
        NumberPicker portrait = settings.findViewById(R.id.portrait_audio_padding_picker);
        assertEquals(7, portrait.getValue());
        assertEquals(0, portrait.getMinValue());
        assertEquals(30, portrait.getMaxValue());
        changePicker(settings, R.id.portrait_audio_padding_picker, 12);
        changePicker(settings, R.id.landscape_audio_padding_picker, 30);
        // Settings is left by the toolbar's back button, not by a button passed to settingsButton,
        // so no result is forwarded. The values are still expected in the saved store read below.
        clickBack(settings);
        assertTrue(settings.isFinishing());

        controller.pause().stop(); // leaving the app writes bookmarkHymns
        // With the singleton dropped, getInstance builds a new store from the files the stop
        // wrote. A value set in memory but never saved would fail these checks.
        HymnStore.instance = null;
        HymnStore reread = HymnStore.getInstance(null, controller.get().getApplicationContext());
        assertFalse(reread.doPrecaching);
        assertFalse(reread.alwaysResetScale);
        assertEquals(12, reread.secondsPaddingPortrait);
        assertEquals(30, reread.secondsPaddingLandscape);
    }

    @Test
    public void checkForNewRefetchesTheIndexAndToastsTheCount() {
        BasicViewActivity activity = launch();
        // The index file is deleted first, so its reappearance can only come from the
        // check-for-new refetch that follows.
        File menu = new File(activity.getFilesDir(), "menu.txt");
        assertTrue(menu.delete());
        SettingsActivity settings = openSettings(activity);
        settingsButton(activity, settings, settings.findViewById(R.id.btnCheckForNew));
        settle(activity);
        assertTrue(menu.exists());
        // The count is the six hymns in the served index. The index screen test counts seven rows
        // because the list also holds one extra version.
        assertEquals("6 hymns in the index", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheAndClearSettingsAskFirstThenClear() throws Exception {
        Glide.tearDown(); // Glide's singleton outlives a test and holds the cache folder of an earlier one
        BasicViewActivity activity = launch();
        Context context = activity.getApplicationContext();
        // image_manager_disk_cache is the folder Glide's disk cache uses under the cache dir. The
        // planted file must therefore be removed by the clear-cache job's Glide clearing.
        File glideFile = new File(context.getCacheDir(), "image_manager_disk_cache/planted.0");
        glideFile.getParentFile().mkdirs();
        assertTrue(glideFile.createNewFile());
        SettingsActivity settings = openSettings(activity);
        settingsButton(activity, settings, settings.findViewById(R.id.btnClearCache));
        // The clear-cache button only asks. Nothing is removed until the dialog's positive button
        // is pressed.
        assertEquals("Delete all downloaded files?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !glideFile.exists()); // ClearCacheTask: Glide's disk cache

        // Non-default padding and precaching values are written to the settings file, so clearing
        // can be seen to bring back defaults after the restart below.
        activity.hymnStore.secondsPaddingPortrait = 20;
        activity.hymnStore.doPrecaching = false;
        activity.hymnStore.isSavedToFile = false;
        activity.hymnStore.saveToFile(context);
        // The first button finished settings, so a fresh settings screen is opened through the
        // drawer.
        settings = openSettings(activity);
        View clearCache = settings.findViewById(R.id.btnClearCache);
        // The clear-settings button is found as the sibling right after clear cache in their
        // parent, so this test depends on that order in the layout.
        ViewGroup buttons = (ViewGroup) clearCache.getParent();
        settingsButton(activity, settings, buttons.getChildAt(buttons.indexOfChild(clearCache) + 1));
        assertEquals("Reset all settings, the list and the history?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Settings cleared", ShadowToast.getTextOfLatestToast());
        // Confirming clears the whole files directory, index included. It leaves no bookmarks and
        // a history of a single entry.
        assertEquals(0, context.fileList().length);
        assertEquals(0, activity.hymnStore.getBookmarkCount());
        assertEquals(1, activity.hymnStore.history.size());
        // the next start reads no settings file: the defaults
        HymnStore.instance = null;
        // Defaults with no settings file: 7 and 10 seconds of padding and both flags true. The 7
        // matches the picker's starting value in the settings test.
        HymnStore restarted = HymnStore.getInstance(null, context);
        assertEquals(7, restarted.secondsPaddingPortrait);
        assertEquals(10, restarted.secondsPaddingLandscape);
        assertTrue(restarted.doPrecaching);
        assertTrue(restarted.alwaysResetScale);
    }

    /**
     * A minimal ResolveInfo the shadow PackageManager returns for a registered intent. It makes an
     * app with this package and a Main activity name appear to handle that intent.
     */
    static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void aboutRecommendsEmailsRatesAndLinks() {
        BasicViewActivity activity = launch();
        Intent started = drawer(activity, R.id.nav_about);
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = start(InfoActivity.class, started);
        // Two handlers are registered for the plain-text send intent. The recommend action builds
        // its chooser from what the package manager returns for that intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(send, app("com.example.email"));
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(send, app("com.example.chat"));

        info.findViewById(R.id.recommendView).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent targets the first registered handler and carries a subject and
        // text that begins with the share body. The other handlers go into the initial intents, so
        // the second handler comes first there.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.email", first.getPackage());
        assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).startsWith(info.getString(R.string.share_app_body)));
        assertNotNull(first.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent second = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.chat", second.getPackage());

        // The email action's started intent carries a recipient in its EXTRA_EMAIL array.
        info.findViewById(R.id.emailView).performClick();
        assertEquals("hymns@songbook.example",
                shadowOf(info).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // While only a browser handles the web store link, rating opens that link. Once an app
        // also handles the market link, the same button is expected to open the market link
        // instead.
        String web = "http://play.google.com/store/apps/details?id=" + info.getPackageName();
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), app("com.example.browser"));
        info.findViewById(R.id.ratingView).performClick();
        assertEquals(web, shadowOf(info).getNextStartedActivity().getDataString());
        String market = "market://details?id=" + info.getPackageName();
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), app("com.example.store"));
        info.findViewById(R.id.ratingView).performClick();
        assertEquals(market, shadowOf(info).getNextStartedActivity().getDataString());

        // The other-app link works the same way, with its URI taken from a string resource.
        String premium = info.getString(R.string.premium_store_link);
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(premium)), app("com.example.store"));
        info.findViewById(R.id.otherAppLinkView).performClick();
        assertEquals(premium, shadowOf(info).getNextStartedActivity().getDataString());

        // The what's new link is an explicit component intent, so it needs no registered handler.
        info.findViewById(R.id.whatsNewLinkText).performClick();
        assertEquals(WhatsNewActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        clickBack(info);
        assertTrue(info.isFinishing());
    }

    @Test
    public void whatsNewShowsAfterAnUpdateAndBackClosesIt() {
        BasicViewActivity activity = launch(); // the first start has no saved version: an update
        // No tap is needed here: the launch itself started what's new, so its intent is read
        // straight from the queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhatsNewActivity.class.getName(), started.getComponent().getClassName());
        WhatsNewActivity whatsNew = start(WhatsNewActivity.class, started);
        ArrayList<View> found = new ArrayList<>();
        // Searching the whole decor view for the text resource checks that the screen shows that
        // text exactly once.
        whatsNew.getWindow().getDecorView().findViewsWithText(found, whatsNew.getString(R.string.whats_new_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        clickBack(whatsNew);
        assertTrue(whatsNew.isFinishing());
    }

    static RecyclerView hymnList(AlphaIndexActivity index) {
        // The list lives in the HymnListFragment hosted in the alpha_index_list container. Its
        // recyclerView field is read directly.
        return ((HymnListFragment) index.getSupportFragmentManager().findFragmentById(R.id.alpha_index_list)).recyclerView;
    }

    @Test
    public void indexListsAllHymnsAndATappedTitleOpens() {
        BasicViewActivity activity = launch();
        AlphaIndexActivity index = start(AlphaIndexActivity.class, drawer(activity, R.id.nav_index));
        assertEquals("Index", index.getSupportActionBar().getTitle());
        RecyclerView list = hymnList(index);
        assertEquals(7, list.getAdapter().getItemCount()); // menu.txt's 6 and the Redhead version
        TextView first = row(list, 0).itemView.findViewById(R.id.content);
        // Row text is the title followed by a number in brackets.
        assertEquals("Amazing Grace (5)", first.getText().toString());
        row(list, 0).itemView.performClick();
        Intent open = shadowOf(index).getNextStartedActivity();
        // The open intent's data is the hymn's key, spaces as underscores and each word
        // capitalised, and the title is passed in the titleUsed extra. For example, Rock of Ages
        // becomes Rock_Of_Ages in the history test.
        assertEquals("Amazing_Grace", open.getDataString());
        assertEquals("Amazing Grace", open.getStringExtra("titleUsed"));
        // Starting the main activity with that intent makes the hymn it names the current one.
        BasicViewActivity shown = start(BasicViewActivity.class, open);
        settle(shown);
        assertEquals("Amazing Grace", shown.hymnStore.getCurrentHymn().toString());
    }

    @Test
    public void historyListsTheHistoryAndTypedTitlesOpenOrSearch() {
        BasicViewActivity activity = launch();
        // History is the same activity as the index under another title. Its row count matches the
        // store's history.
        AlphaIndexActivity history = start(AlphaIndexActivity.class, drawer(activity, R.id.nav_history));
        assertEquals("History", history.getSupportActionBar().getTitle());
        RecyclerView list = hymnList(history);
        assertEquals(activity.hymnStore.history.size(), list.getAdapter().getItemCount());
        TextView first = row(list, 0).itemView.findViewById(R.id.content);
        // The first history row is the hymn shown at launch.
        assertEquals("O For a Thousand Tongues (1)", first.getText().toString());

        EditText bar = history.findViewById(R.id.autoCompleteBar);
        bar.setText("Rock of Ages");
        // IME_ACTION_GO on the bar handles typed text in two ways. A title that matches a hymn
        // opens it by key. A title that matches nothing is passed to the search activity as an
        // ACTION_SEARCH query.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(BasicViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Rock_Of_Ages", open.getDataString());
        bar.setText("Unknown Song");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent search = shadowOf(history).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Unknown Song", search.getStringExtra(SearchManager.QUERY));
    }

    static RecyclerView textList(ElementsListActivity elements) {
        // As with the index list, the RecyclerView is read from the fragment in the elements_list
        // container.
        return ((TextElementListFragment) elements.getSupportFragmentManager().findFragmentById(R.id.elements_list)).recyclerView;
    }

    /** "Add new" in the custom texts list opens the editor, where a text is typed and saved. */
    static TextEditorActivity newText(ElementsListActivity elements, String title, String body) {
        // The add button starts the editor, which is built from that started intent. Its list
        // switch is turned off, so the text is saved as a plain text rather than a list.
        elements.findViewById(R.id.fab_add_text_element).performClick();
        TextEditorActivity editor = start(TextEditorActivity.class, shadowOf(elements).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.element_title)).setText(title);
        ((EditText) editor.findViewById(R.id.element_body)).setText(body);
        ((SwitchCompat) editor.findViewById(R.id.switch_is_a_list)).setChecked(false);
        return editor;
    }

    @Test
    public void customTextIsCreatedSavedListedEditedAndDeleted() throws Exception {
        BasicViewActivity activity = launch();
        Intent listIntent = drawer(activity, R.id.nav_custom_texts);
        ElementsListActivity elements = start(ElementsListActivity.class, listIntent);
        assertEquals(1, textList(elements).getAdapter().getItemCount()); // "add new"
        TextEditorActivity editor = newText(elements, "Welcome", "Line one\nLine two");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The first plain text gets number 1. The file holds the title line, then the body with a
        // newline added at the end: Line one and Line two become three lines ending in a newline.
        File file = new File(editor.getFilesDir(), "elementCustom1.txt");
        assertEquals("Welcome\nLine one\nLine two\n", new String(Files.readAllBytes(file.toPath())));

        // The list is started again from the same drawer intent so it reads the new file. Row 0
        // stays the add-new row and the saved text is row 1.
        elements = start(ElementsListActivity.class, listIntent);
        RecyclerView list = textList(elements);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView second = row(list, 1).itemView.findViewById(R.id.content);
        assertEquals("Welcome", second.getText().toString());
        row(list, 1).itemView.performClick();
        // The editor is built through a controller here so it can be recreated and handed a new
        // intent later.
        ActivityController<TextEditorActivity> edit = Robolectric.buildActivity(TextEditorActivity.class,
                shadowOf(elements).getNextStartedActivity()).setup();
        editor = edit.get();
        EditText body = editor.findViewById(R.id.element_body);
        // Loading gives back the body without the title line, trailing newline kept.
        assertEquals("Line one\nLine two\n", body.getText().toString());
        body.setText("Line one\nLine three");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Welcome\nLine one\nLine three\n", new String(Files.readAllBytes(file.toPath())));

        // recreated, as on rotation, the editor goes on with the same text and file
        body.setText("Line one\nLine four");
        editor = edit.recreate().get();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Welcome\nLine one\nLine four\n", new String(Files.readAllBytes(file.toPath())));
        assertFalse(new File(editor.getFilesDir(), "elementCustom2.txt").exists());
        // a file that cannot be written is not reported as saved
        assertTrue(file.delete() && file.mkdir());
        // A directory with the file's name makes the write fail.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        // The directory is removed and the text saved again, so the delete below has a real file
        // to remove.
        assertTrue(file.delete());
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // Delete asks first. After confirming, the file is gone and the editor stays open with its
        // new-text title.
        shadowOf(editor).clickMenuItem(R.id.menu_delete_text_element);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals("Text deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("New text", editor.getSupportActionBar().getTitle());

        // "add new" reaching the open editor starts a new text that saves to its own file
        elements.findViewById(R.id.fab_add_text_element).performClick();
        // newIntent hands the add intent to the editor already open instead of starting another.
        // With an empty body, the saved file holds only the title line.
        edit.newIntent(shadowOf(elements).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.element_title)).setText("Notices");
        ((SwitchCompat) editor.findViewById(R.id.switch_is_a_list)).setChecked(false);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.element.key.startsWith("element"));
        assertEquals("Notices\n", new String(Files.readAllBytes(new File(editor.getFilesDir(), editor.element.key).toPath())));
    }

    @Test
    public void customTextIsAddedToTheListAndShownInTheViewer() {
        BasicViewActivity activity = launch();
        ElementsListActivity elements = start(ElementsListActivity.class, drawer(activity, R.id.nav_custom_texts));
        TextEditorActivity editor = newText(elements, "Notices", "Tea after the service");
        // Adding to the list bookmarks the text under its key without the .txt suffix and starts
        // the viewer with that key as the intent data.
        editor.findViewById(R.id.fab_add_element_to_list).performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals("elementCustom1", open.getDataString());
        assertTrue(activity.hymnStore.isBookmarked("elementCustom1"));
        BasicViewActivity shown = start(BasicViewActivity.class, open);
        // A custom text is shown as lyrics, and no download-failed toast may appear for it.
        downloadsDone(shown);
        assertEquals("Notices", shown.hymnStore.getCurrentHymn().toString());
        assertTrue(shown.showingLyrics);
        assertEquals("Notices", ((TextView) shown.findViewById(R.id.lyrics_title_view)).getText().toString());
        assertEquals("Tea after the service\n\n", ((TextView) shown.findViewById(R.id.lyrics_view)).getText().toString());
        assertFalse(ShadowToast.showedToast(shown.getString(R.string.download_failed)));
    }

    @Test
    public void textElementFilesLoadAndNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Loading a missing file does not throw. It gives a placeholder with a File Missing header
        // and a reload message as its text.
        TextElementList missing = TextElementList.load(new File(context.getFilesDir(), "elementCustom9.txt"), "elementCustom9.txt");
        assertEquals("File Missing", missing.header);
        assertEquals("Please reload the list.", missing.toText().trim());

        File file = new File(context.getFilesDir(), "elementListCustom1.txt");
        // The first line becomes the header. Later lines are trimmed and blank ones dropped: the
        // indented Hymn 1 becomes Hymn 1, and the empty line is gone.
        Files.write(file.toPath(), "Order\n  Hymn 1 \n\n Prayer\n".getBytes());
        TextElementList list = TextElementList.load(file, file.getName());
        assertEquals("Order", list.header);
        assertTrue(list.isElementList);
        assertEquals("Hymn 1\nPrayer\n", list.toText());

        // elementListCustom1.txt already exists, so the next list name is number 2. No plain text
        // exists yet, so the next text name is 1, then 2 once elementCustom1.txt is created.
        assertEquals("elementListCustom2.txt", TextElementList.nextFileName(true, context));
        assertEquals("elementCustom1.txt", TextElementList.nextFileName(false, context));
        new File(context.getFilesDir(), "elementCustom1.txt").createNewFile();
        assertEquals("elementCustom2.txt", TextElementList.nextFileName(false, context));
    }
}
