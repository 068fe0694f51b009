/*
 * Drives the main hymn viewer. It shows the current hymn either as a zoomable page image in one of
 * two PhotoViews that swap on each page turn, or as lyrics text, and it plays the hymn's audio
 * through the one MediaPlayerController held in MediaPlayerController.instance. Missing files are
 * requested through loadUrl, which starts a NetworkFragment download, queues the request in queue,
 * or, when offline, hands it straight to processDownload. Finished files are dispatched by
 * handleLocalFile on their cache name to the matching viewer, player, dialog or playlist import.
 * HymnStore holds the shared state (current hymn, history, list, sizes, scroll mode), and
 * refreshAll and reloadCurrent rebuild the screen from it. Scrolling in step with the audio maps
 * audio milliseconds to page pixels through scrollPositionFor and audioPositionFor, and the
 * transient flags are carried across recreation by the bundle keys that onSaveInstanceState writes
 * and onCreate reads.
 */
package org.velnolor.litehymns;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.ui.BasicViewToggleListener;
import app.ui.CancelClearHistoryListener;
import app.ui.ClearCacheListener;
import app.ui.ClearDataListener;
import app.ui.ClearHistoryListener;
import app.ui.ClearListCancelListener;
import app.ui.ClearListListener;
import app.ui.ClearDataCancelListener2;
import app.ui.ElementEntry;
import app.ui.FocusKeyboardListener;
import app.image.ImgSize;
import app.ui.HymnStore;
import app.ui.GlideApp;
import app.ui.ImageRequestBuilder;
import app.ui.ItemClickListener;
import app.ui.ListElement;
import app.ui.MediaPlayerController;
import app.ui.NetworkFragment;
import app.ui.OrgEntry;
import app.ui.OrgSelectDialogFragment;
import app.ui.PanelToggleListener;
import app.ui.PhotoLayoutListener;
import app.ui.PlaylistDialogFragment;
import app.ui.PremiumStoreListener;
import app.ui.RateAppListener;
import app.ui.RepeatDialogFragment;
import app.ui.ScheduledItem;
import app.ui.SearchSubmitListener;
import app.ui.SortableItem;
import app.ui.SpeedDialogFragment;
import app.ui.SpinnerSelectionListener;
import app.ui.TextElementList;
import app.ui.ViewHost;
import app.gesture.GestureMarker;
import app.gesture.RectListener;
import app.gesture.ScaleListener;
import app.gesture.StateMarker;
import app.gesture.ZoomController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.velnolor.litehymns.PhotoView.PhotoView;

public class BasicViewActivity extends AppCompatActivity implements ViewHost, GestureMarker,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Set in onPause to a loader that NetworkFragment.getInstance finds or makes with an empty
     * title, and cancelled together with the active loader in releaseLoaders. Because it is
     * static, it outlives this activity instance.
     */
    public static NetworkFragment pausedLoader;
    /**
     * Two sets, one for the bottom bar and one for the up arrow, built once by the first
     * AttacherAnimator. backToTop replays them to flash those controls.
     */
    public AnimatorSet[] topAnimators;
    public AnimatorSet blinkSet;
    public ObjectAnimator scrollAnimator;
    public AudioManager audioManager;
    /**
     * Divisor that turns the page's top offset into HymnStore.yPercent when state is saved.
     * Nothing in this class assigns it.
     */
    public float scrollScale;
    /**
     * Drawer heading for the list. computeListTitle derives it from the source of a loaded
     * playlist.
     */
    public String currentListTitle;
    /**
     * Title passed to openPlaylistUrl. It is held until the download finishes, and
     * computeListTitle then uses it in place of the file name and empties it.
     */
    public String recentDownloadedListTitle;
    /**
     * Handles focus changes and noisy-audio broadcasts for the player. It is created once in
     * onCreate and passed to every new MediaPlayerController.
     */
    public AudioFocusReceiver audioFocusReceiver;
    /**
     * Zoom of the first page's attacher, captured in onSaveInstanceState and before going to the
     * top.
     */
    public float savedZoom;
    /**
     * Pending downloads. enqueue inserts at index 0 and loadNextQueued removes from the end, so
     * plain requests run oldest first. A SortableItem's loaded flag marks a foreground request
     * here.
     */
    public ArrayList<SortableItem> queue;
    /**
     * Request most recently handed to a loader. loadUrl compares against it to spot a repeat of
     * the running download, and the item with an empty title stands for none.
     */
    public SortableItem lastDownload;
    /**
     * Rotating choice of which cached media file isCached deletes when storage runs low.
     */
    public int doomedIndex = 0;
    /**
     * One set per view in bottomViews, written by fadeControls and cancelled by cancelFades.
     */
    public AnimatorSet[] bottomAnimators = null;
    public HymnStore hymnStore = null;
    public PhotoView photoView = null;
    public PhotoView photoView2 = null;
    public TextView lyricsView = null;
    /**
     * The bottom bar at index 0 and the up arrow at index 1. The first AttacherAnimator finds
     * them, and the same indexes are used in topAnimators and bottomAnimators.
     */
    public View[] bottomViews = null;
    /**
     * Slide-in for the page that has just become visible. slidePhoto builds it, but loadImage
     * starts it once the image is ready, so the page does not slide in blank.
     */
    public ObjectAnimator slideAnimator = null;
    /**
     * Passed to the controller on every prepare.
     */
    public float playbackSpeed = 1.0F;
    public DrawerLayout drawerLayout = null;
    public NavigationView navigationView = null;
    /**
     * These menu items stay null until onCreateOptionsMenu runs, so code that touches them checks
     * for null first.
     */
    public MenuItem playPauseItem = null;
    public MenuItem formatsItem = null;
    public MenuItem repeatItem = null;
    public MenuItem advanceItem = null;
    public MenuItem scrollItem = null;
    public AutoCompleteTextView searchBar = null;
    public FloatingActionButton loadFab = null;
    /**
     * False when audio is prepared only to drive scrolling (toggleScrollState) and true when the
     * user pressed play (startPlayback). It is passed to the controller's prepare.
     */
    public boolean audioServiceIsForPlayMode = false;
    /**
     * Set by TouchListener when a swipe turns the page and cleared when the old page finishes
     * sliding out, so one drag gives one page turn.
     */
    public boolean swipeInProgress = false;
    public boolean showCountToast = false;
    /**
     * Holds the AttacherAnimator that attachTouchHandlers built last. Null means the attachers do
     * not yet have their listeners.
     */
    public AttacherAnimator touchHandler = null;
    public MediaPlayerController playbackController = null;
    public NetworkFragment activeLoader = null;
    /**
     * True from the start of a page load until Glide reports success or failure. Zoom and
     * go-to-top actions wait for it to clear because the attacher still holds the old image's
     * scale.
     */
    public boolean imageLoading = false;
    /**
     * Whether playback should restart after recreation. onCreateOptionsMenu acts on it once the
     * play item exists, and resumeAudio clears it after keeping the saved position once.
     */
    public boolean playAfterResume = false;
    /**
     * Whether a scroll animation was running when state was saved. onStart restarts that scroll.
     */
    public boolean resumeScrolling = false;
    /**
     * Set once the index file has been handled. Until then, handleLocalFile requests the index
     * after every file.
     */
    public boolean indexLoaded = false;
    /**
     * Whether the text view replaces the page image. updateFormatsView switches the views
     * according to it.
     */
    public boolean showingLyrics = false;
    /**
     * Last known audio position, saved in the bundle and passed to prepare so playback resumes
     * where it stopped.
     */
    public int audioPosition = 0;
    public int playbackLength = 0;
    /**
     * True when the store had no instance at creation, that is, on the first start of the process.
     * onCreate runs its one-time checks and then clears it.
     */
    public boolean initialLoad = false;
    /**
     * True while a scroll is wanted that is not tied to audio. toggleScroll and toggleScrollState
     * flip it.
     */
    public boolean scrollingActive = false;
    /**
     * Number of times the current hymn has finished. onCompletion compares it with numberRepeats,
     * and stopAndReset sets it to zero.
     */
    public int timesPlayed = 0;
    /**
     * Cache name of the organisation page: the org plus the html string, set by selectOrg.
     * handleLocalFile opens the playlist dialog for a file with this name.
     */
    public String orgPageName = "";

    public final void playHymnOrDownload(ListElement hymn, boolean autoplay) {
        String fileName = hymnStore.getFileName(hymn, 4);
        if (hymn.isCrossRef) {
            if (autoplay) {
                ScheduledItem item = hymnStore.getCopyrightedItem(hymn);
                if (item != null && item.isExpired()) {
                    String notice = hymnStore.getCurrentCopyrightedItem().title;
                    if (notice != null && notice.length() > 0) {
                        playAudio(fileName, autoplay);
                        return;
                    }
                    return;
                }
            }
            if (isCached("full" + fileName)) {
                if (autoplay) {
                    playMp3("full" + fileName);
                }
                return;
            }
            loadUrl(getString(R.string.private_data_script) + "?uri="
                    + fileName.substring(0, fileName.indexOf('.')) + "&org=" + hymnStore.currentListOrg + "&type=mp3",
                    autoplay);
            return;
        }
        playAudio(fileName, autoplay);
    }

    /**
     * Opens the current hymn's PowerPoint (type 32) or PDF (type 8) in an outside viewer. A cached
     * file is copied from the cache into the app's external Downloads folder and offered through
     * the FileProvider with a read grant, because other apps cannot read the app's cache. An
     * uncached file is downloaded in the foreground. handleLocalFile then routes the finished
     * .pptx or .pdf back through onPPT_PDFClick, which calls this method again with the file now
     * cached.
     */
    public final void openDocument(int documentType, String folder) {
        String name;
        if (documentType == 32) {
            HymnStore store = hymnStore;
            name = store.getPptxName(store.getCurrentHymn());
        } else {
            HymnStore store = hymnStore;
            name = store.getPdfName(store.getCurrentHymn());
        }
        if (isCached(name)) {
            Uri uri;
            if (isStorageMounted()) {
                HymnStore store = hymnStore;
                String fileName = store.getFileName(store.getCurrentHymn(), documentType);
                // The source is in internal cache and the copy goes to external storage, which is
                // why the mount state is checked before copying.
                File local = new File(getCacheDir(), fileName);
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                try {
                    FileInputStream inStream = new FileInputStream(local);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at the end of the file.
                    while (true) {
                        int len = inStream.read(buf, 0, 1024);
                        if (len < 0) {
                            break;
                        }
                        out.write(buf, 0, len);
                    }
                    inStream.close();
                    out.flush();
                    out.close();
                    uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a copy failure there is no data URI, and no viewer is offered.
                    uri = null;
                }
            } else {
                uri = null;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            int label;
            String mime;
            // Type 8 is opened as PDF. The only other type the callers here pass is 32, which is
            // offered as PowerPoint.
            if (documentType == 8) {
                label = R.string.open_pdf;
                mime = "application/pdf";
            } else {
                label = R.string.open_ppt;
                mime = "application/vnd.ms-powerpoint";
            }
            intent.setDataAndType(uri, mime);
            // Viewers are looked up on the plain view intent. An empty list means no installed app
            // handles this MIME type.
            List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(label));
            // The chooser is only started for a copied file that some activity can view; otherwise
            // the tap does nothing.
            if (uri != null && appList.size() > 0) {
                startActivity(chooser);
            }
        } else {
            loadUrl(getString(R.string.home_page) + folder + name, true);
        }
    }

    /**
     * Turns the page. The two PhotoViews swap roles, the old one slides fully off screen in 250
     * ms, and the new one is set to slide in from half a width away. With a width of 1000 going
     * forward, the old view goes to -1000 and the new one moves from 500 to 0; going back, the old
     * view goes to 1000 and the new one comes in from -500. The neighbour becomes current through
     * addToHistory before refreshAll loads it.
     */
    public final void slidePhoto(boolean forward, boolean startAudio) {
        float width = photoView.getWidth();
        float offLeft = -width;
        float start = offLeft / 2.0F;
        if (forward) {
            start = -start;
            width = offLeft;
        }
        PhotoView temp = photoView;
        photoView = photoView2;
        photoView2 = temp;
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(temp, "x", width);
        if (forward) {
            HymnStore store = hymnStore;
            // Moving the history to the neighbour makes it current, so refreshAll and
            // startPlayback both act on the new hymn.
            store.addToHistory(store.getNeighbor(1));
        } else {
            HymnStore store = hymnStore;
            store.addToHistory(store.getNeighbor(-1));
        }
        if (startAudio) {
            startPlayback(playPauseItem);
        }
        photoView.setVisibility(View.VISIBLE);
        (slideAnimator = ObjectAnimator.ofFloat(photoView, "x", start, 0.0F)).setDuration(125L);
        // When startAudio is set, the audio that just started must survive, so refreshAll is told
        // not to stop it.
        refreshAll(!startAudio);
        slideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                swipeInProgress = false;
                // Hiding the old view once it has left stops it from showing behind the next page
                // turn.
                photoView2.setVisibility(View.INVISIBLE);
                // Glide rejects requests for a destroyed activity, and the slide can end after the
                // activity is gone.
                if (!isDestroyed()) {
                    RequestManager manager = GlideApp.with(BasicViewActivity.this);
                    manager.clear(photoView2);
                }
            }
        });
        slideOut.setDuration(250L);
        slideOut.start();
    }

    public void refreshCurrentHymn() {
        MenuItem pp = playPauseItem;
        boolean wasPlaying = pp != null && pp.getTitle().equals(getString(R.string.pause_hymn));
        clearCachedFiles();
        HymnStore store = hymnStore;
        ListElement hymn = store.getCurrentHymn();
        if (hymn.isCrossRef) {
            ScheduledItem item = new ScheduledItem(hymn.resourceKey);
            int index = store.copyrightedItems.indexOf(item);
            if (index >= 0) {
                store.copyrightedItems.remove(index);
            }
        }
        reloadCurrent();
        if (wasPlaying) {
            setPlayIcon(playPauseItem, false);
            playCurrent();
        }
    }

    /**
     * Called when a download ends without a file being handled. The index file lives in the files
     * directory and everything else in the cache. A missing file, or a type handleLocalFile does
     * not handle, is reported as a failure; the loader's reset then moves the queue on.
     */
    public final void processDownload(String link) {
        String name = NetworkFragment.getCacheFileName(link);
        // Both playlist names map to the one local playlists file, so the existence check looks
        // for the file that was actually written.
        if (name.contains(getString(R.string.playlists_folder_and_name))
                || name.contains(getString(R.string.playlists_local_name))) {
            name = getString(R.string.playlists_local_name);
        }
        // Only the last part of the path is the file's name on disk.
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        // The index file is looked up in the files directory and everything else in the cache.
        // Example: a missing "x.txt" ends text mode, and a missing "x.png" shows the error image.
        if (!(name.equalsIgnoreCase(getString(R.string.index_file))
                ? new File(getFilesDir(), name) : new File(getCacheDir(), name)).exists() || handleLocalFile(name)) {
            Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
            if (name.endsWith(".txt") && !name.equalsIgnoreCase(getString(R.string.index_file))) {
                showingLyrics = false;
            } else if (name.endsWith(".png")) {
                imageLoading = false;
                showImageError();
            }
            // Both loaders are cancelled so that no stale download finishes after the failure has
            // been reported.
            releaseLoaders();
        }
    }

    /**
     * While scrolling with audio, the audio position is taken from the image scroll position. The
     * exception is the first resume after a restore (playAfterResume), where the saved position is
     * kept. If resumeOnFocus is still false after requestAudioFocus(), audio focus was not granted.
     */
    public final void resumeAudio() {
        MenuItem item = playPauseItem;
        if (playbackController != null) {
            if (scrollingActive || hymnStore.scrollWithAudio) {
                scrollingActive = false;
                hymnStore.scrollWithAudio = true;
                if (playAfterResume) {
                    playAfterResume = false;
                } else {
                    // Maps the page's scroll offset back to milliseconds so the audio starts at
                    // the part in view.
                    float imagePosition = photoView.getImagePosition();
                    MediaPlayerController controller = playbackController;
                    controller.position = audioPositionFor(imagePosition, controller.getAdjustedDuration());
                }
            }
            playbackController.requestAudioFocus();
            if (playbackController.resumeOnFocus) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Toast.makeText(this, R.string.audio_focus_error, Toast.LENGTH_SHORT).show();
            }
        }
        // The icon follows resumeOnFocus, so a refused focus request leaves the play icon showing.
        setPlayIcon(item, !isPlaying());
        // The scroll sync needs a running player because syncScrollToAudio reads the live
        // position.
        if (isAudioRunning() && hymnStore.scrollWithAudio) {
            syncScrollToAudio();
        }
    }

    public final boolean handleLocalFile(String link) {
        Context context = getApplicationContext();
        String name = NetworkFragment.getCacheFileName(link);
        String lower = name.toLowerCase();
        boolean copyrightInfo = lower.equals(getString(R.string.copyright_info_local_name));
        boolean unrecognised = false;
        handled: {
            if (copyrightInfo) {
                HymnStore store = hymnStore;
                Context appContext = getApplicationContext();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(appContext.getCacheDir(),
                            name))));
                    String firstLine = reader.readLine();
                    String code;
                    String notice;
                    if (firstLine != null) {
                        code = firstLine.trim();
                        notice = reader.readLine();
                        for (int i = 0; i < store.bookmarks.size(); i++) {
                            ScheduledItem item = store.getCopyrightedItem(store.bookmarks.get(i));
                            if (item != null) {
                                item.setExpiry(code);
                                item.title = notice;
                            }
                        }
                    } else {
                        code = "0";
                        notice = appContext.getString(R.string.blocked_by_copyright);
                    }
                    reader.close();
                    ScheduledItem item = store.getCopyrightedItem(store.getCurrentHymn());
                    if (item != null) {
                        item.setExpiry(code);
                        item.title = notice;
                    }
                } catch (IOException e) {}
                if (hymnStore.isCurrentCopyrighted()) {
                    if (!hymnStore.isCurrentCopyrightedItem()) {
                        reloadCurrent();
                    } else {
                        showCurrentHymn();
                    }
                }
                MenuItem pp = playPauseItem;
                // Playback that was on before the check is restarted so it picks up the full or
                // plain audio chosen by the new expiry.
                if (pp != null && pp.getTitle().equals(getString(R.string.pause_hymn))) {
                    playCurrent();
                }
            } else if (getString(R.string.versions_local_file).equals(lower)) {
                hymnStore.loadVersions(getApplicationContext());
                loadUrl(getString(R.string.home_page) + getString(R.string.copyrighted_songs), false);
                loadUrl(getString(R.string.list_path) + getString(R.string.playlist_index), false);
            } else if (lower.equals(getString(R.string.verification_script_local))) {
                try {
                    FileInputStream stream = new FileInputStream(new File(getCacheDir(), name));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String code = reader.readLine();
                    reader.close();
                    if (code != null && !code.equals("No")) {
                        boolean lettersOnly = true;
                        for (int i = 0; i < code.length(); i++) {
                            if (!Character.isAlphabetic(code.charAt(i))) {
                                lettersOnly = false;
                                break;
                            }
                        }
                        if (lettersOnly) {
                            hymnStore.orgList.add(0, new SortableItem(code, true));
                            hymnStore.defaultOrgDisplayName = findOrgDisplayName(code);
                            hymnStore.isSavedToFile = false;
                            selectOrg(code);
                            // Leaves the dispatch without the failure toast. The index check after
                            // the block still runs.
                            break handled;
                        }
                        Toast.makeText(getApplicationContext(), R.string.affiliation_confirmation_failed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.affiliation_confirmation_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(this, R.string.affiliation_confirmation_failed, Toast.LENGTH_SHORT).show();
                }
            } else if (lower.equals(getString(R.string.org_list_local_name))) {
                OrgSelectDialogFragment dialog = new OrgSelectDialogFragment();
                DialogFragment fragment = dialog;
                dialog.activity = this;
                dialog.settings = HymnStore.initInstance(getApplicationContext());
                try {
                    Scanner scanner = new Scanner(new File(getCacheDir(), getString(R.string.org_list_local_name)));
                    String header = scanner.nextLine();
                    int pos = 0;
                    int count = 0;
                    while (true) {
                        // Reached once every header character has been checked as a digit. A
                        // header with any other character breaks out of the loop, leaves the
                        // entries unparsed, and still shows the dialog.
                        if (pos >= header.length()) {
                            dialog.orgNames = new CharSequence[count];
                            dialog.orgs = new OrgEntry[count];
                            int index = -1;
                            lines: while (scanner.hasNextLine() && index < count) {
                                String line = scanner.nextLine();
                                if (line == null) {
                                    continue;
                                }
                                if (line.startsWith("name: ")) {
                                    CharSequence[] orgNames = dialog.orgNames;
                                    // A name line opens the next entry. The other keys fill in the
                                    // entry that was opened last.
                                    index++;
                                    orgNames[index] = line.substring(6);
                                    dialog.orgs[index] = new OrgEntry(dialog.orgNames[index].toString());
                                    continue;
                                }
                                if (line.startsWith("folder: ")) {
                                    OrgEntry[] orgs = dialog.orgs;
                                    if (orgs[index] != null) {
                                        orgs[index].path = line.substring(8);
                                        OrgEntry org = dialog.orgs[index];
                                        ArrayList<SortableItem> orgList = dialog.settings.orgList;
                                        // sortOrder is the folder's position in the saved
                                        // organisation list, compared without case, or -1 when the
                                        // folder is not there. reorderOrgs sorts by it.
                                        for (int i = 0; i < orgList.size(); i++) {
                                            if (org.path.equalsIgnoreCase(orgList.get(i).title)) {
                                                org.sortOrder = i;
                                                continue lines;
                                            }
                                        }
                                        org.sortOrder = -1;
                                    }
                                    continue;
                                }
                                if (line.startsWith("question 1: ")) {
                                    OrgEntry[] orgs = dialog.orgs;
                                    if (orgs[index] != null) {
                                        orgs[index].description = line.substring(12);
                                    }
                                    continue;
                                }
                                if (line.startsWith("question 2:")) {
                                    OrgEntry[] orgs = dialog.orgs;
                                    if (orgs[index] != null) {
                                        // The test for "question 2:" has no trailing space, but
                                        // substring(12) still skips the character after the colon.
                                        orgs[index].subtitle = line.substring(12);
                                    }
                                }
                            }
                            scanner.close();
                            dialog.reorderOrgs(dialog.orgs, dialog.orgNames, this);
                            break;
                        }
                        if (!Character.isDigit(header.charAt(pos))) {
                            break;
                        }
                        count = Integer.parseInt(header);
                        pos++;
                    }
                } catch (IOException e) {
                    Toast.makeText(this, getString(R.string.playlist_load_error), Toast.LENGTH_SHORT).show();
                }
                FragmentManager manager = getSupportFragmentManager();
                String title = getString(R.string.org_selection_dialog);
                // The dialog is shown even when reading fails, after the error toast.
                fragment.show(manager, title);
            } else if (lower.equals(this.orgPageName)) {
                PlaylistDialogFragment dialog = new PlaylistDialogFragment();
                // Without a display name, the topic is the page name that selectOrg built, with
                // its last five characters cut off.
                String topic = hymnStore.defaultOrgDisplayName;
                if (topic == null || topic.length() == 0) {
                    String pageName = this.orgPageName;
                    topic = pageName.substring(0, pageName.length() - 5);
                }
                dialog.loadPlaylists(this, name, topic);
                dialog.show(getSupportFragmentManager(), getString(R.string.topic_dialog_title));
            } else if (lower.equals(getString(R.string.index_file))) {
                loadUrl(getString(R.string.home_page) + getString(R.string.versions_folder_and_name), true);
                hymnStore.loadMenu(context);
                // The count toast appears only for a refresh requested from settings, which sets
                // showCountToast.
                if (showCountToast && hymnStore.hymnCount > 0) {
                    Toast.makeText(context,
                            hymnStore.hymnCount + " " + context.getString(R.string.hymn_count_toast),
                            Toast.LENGTH_SHORT).show();
                    showCountToast = false;
                }
                indexLoaded = true;
            } else if (!lower.contains(getString(R.string.playlists_local_name))) {
                if (lower.endsWith(".txt")) {
                    showCurrentHymn();
                } else if (lower.endsWith(".pptx")) {
                    onPPT_PDFClick(findViewById(R.id.PPTView));
                } else if (!lower.endsWith(".pdf")) {
                    // Playlist files and html pages are imported as playlists. computeListTitle
                    // then names the list from recentDownloadedListTitle or the file name.
                    if (!lower.contains(getString(R.string.playlist_ext_new))
                            && !lower.contains(getString(R.string.html))) {
                        if (lower.endsWith(".mp3")) {
                            playMp3(name);
                        } else if (lower.endsWith(getString(R.string.ext))) {
                            loadImage(name);
                        } else {
                            // This is the only case that makes the method report failure.
                            unrecognised = true;
                        }
                    } else {
                        int count;
                        try {
                            count = hymnStore.importFromCache(getApplicationContext(), name);
                        } catch (IOException e) {
                            Toast.makeText(this, R.string.playlist_load_error, Toast.LENGTH_LONG).show();
                            break handled;
                        }
                        computeListTitle(name);
                        finishPlaylistLoad(count);
                    }
                } else {
                    onPPT_PDFClick(findViewById(R.id.PDFView));
                }
            } else {
                PlaylistDialogFragment dialog = new PlaylistDialogFragment();
                DialogFragment fragment = dialog;
                dialog.loadPlaylists(this, context.getString(R.string.playlists_local_name),
                        getString(R.string.topic_dialog_title));
                FragmentManager manager = getSupportFragmentManager();
                String title = getString(R.string.topic_dialog_title);
                fragment.show(manager, title);
            }
        }
        if (!indexLoaded) {
            openIndex(true);
        }
        return unrecognised;
    }

    /**
     * Switches to stepping through the playlist. browsingPlaylist is set with a toast unless
     * isCyclic is already true. A hymn that is not on the list is replaced by the first list
     * entry, and the advance item is retitled when play-through is off.
     */
    public final void enterListBrowsing() {
        if (!hymnStore.isCyclic()) {
            hymnStore.browsingPlaylist = true;
            Toast.makeText(this, R.string.entering_list_browsing, Toast.LENGTH_SHORT).show();
        }
        if (!hymnStore.isCurrentBookmarked()) {
            hymnStore.selectBookmark(0);
            refreshAll(true);
        }
        if (!hymnStore.doPlayThrough) {
            MenuItem item = advanceItem;
            if (item != null) {
                item.setTitle(R.string.menu_advance_list);
            }
        }
    }

    /**
     * Stores the current zoom in the store, clamped, so the next page and a recreated activity
     * start at the same zoom.
     */
    public void savePosition() {
        if (imageLoading) {
            return;
        }
        ZoomController attacher = photoView.getAttacher();
        HymnStore store = hymnStore;
        store.scale = attacher.getScale();
        store.clampScale();
    }

    public final void loadItem(SortableItem item) {
        NetworkFragment loader = activeLoader = NetworkFragment.getInstance(getSupportFragmentManager(), item.title, this);
        this.lastDownload = item;
        loader.startDownload(item.loaded);
        if (item.loaded && !item.title.contains(getString(R.string.index_file))
                && !item.title.contains(getString(R.string.versions_folder_and_name))
                && !item.title.contains(getString(R.string.copyrighted_songs))) {
            // A spin that is already running is left alone so repeated loads do not stack
            // animations.
            if (blinkSet == null || !blinkSet.isRunning()) {
                if (loadFab == null) {
                    loadFab = findViewById(R.id.fab_load);
                }
                if (loadFab != null) {
                    // While a load runs, a tap on the button goes to BasicViewToggleListener;
                    // showImageError later swaps in PanelToggleListener.
                    loadFab.setOnClickListener(new BasicViewToggleListener(this));
                    loadFab.setVisibility(View.VISIBLE);
                    loadFab.setAlpha(0.0F);
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(loadFab, "alpha", 0.0F, 0.6F);
                    fadeIn.setDuration(500L);
                    fadeIn.setStartDelay(1000L);
                    ObjectAnimator rotate = ObjectAnimator.ofFloat(loadFab, "rotation", 0.0F, 360.0F);
                    rotate.setDuration(500L);
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setRepeatCount(ValueAnimator.INFINITE);
                    (blinkSet = new AnimatorSet()).playTogether(fadeIn, rotate);
                    blinkSet.start();
                }
            }
        } else {
            hideLoadFab();
        }
    }

    /**
     * Makes the hymn current through the history and redraws, stopping any audio.
     */
    public final void showHymn(ListElement hymn) {
        hymnStore.addToHistory(hymn);
        if (!hymnStore.isCurrentBookmarked() && hymnStore.isCyclic() && !hymnStore.isCyclic()) {
            hymnStore.browsingPlaylist = true;
        }
        refreshAll(true);
    }

    /**
     * Moves the page size for the current orientation by one ImgSize step: shrink moves one way
     * and grow the other. At the ends (4 when shrinking, 1 when growing) nothing changes. A change
     * resets the scale to fill the screen, or to the store's minimum for portrait size 4, marks
     * the settings as unsaved, and redraws the page and, if it was showing, the text.
     */
    public final void changeImageSize(boolean shrink) {
        HymnStore store = hymnStore;
        int orientation = getResources().getConfiguration().orientation;
        boolean changed = true;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int step;
        if (shrink) {
            step = 1;
        } else {
            step = -1;
        }
        float scale;
        if (landscape) {
            int size = store.landscapeSize;
            // Example: portrait size 4 with shrink is already at its end and sets changed to
            // false, while size 4 with grow steps one entry back through ImgSize.indexOf.
            if ((size != 4 || !shrink) && (size != 1 || shrink)) {
                store.landscapeSize = ImgSize.values()[ImgSize.indexOf(store.landscapeSize) + step];
                scale = store.scaleToFill;
                store.scale = scale;
                store.isSavedToFile = false;
            } else {
                changed = false;
            }
        } else {
            int size = store.portraitSize;
            if ((size != 4 || !shrink) && (size != 1 || shrink)) {
                if ((store.portraitSize = ImgSize.values()[ImgSize.indexOf(store.portraitSize) + step]) == 4) {
                    scale = store.min;
                } else {
                    scale = store.scaleToFill;
                }
                store.scale = scale;
                store.isSavedToFile = false;
            } else {
                changed = false;
            }
        }
        if (changed) {
            updateLyricsTextSize();
            // The text flag is read before refreshAll, which clears it through hideLyrics, so text
            // mode can be restored afterwards.
            boolean lyrics = this.showingLyrics;
            refreshAll(false);
            if (lyrics) {
                showCurrentHymn();
            }
        }
    }

    /**
     * Connects both pages' zoom controllers to this activity. Each controller gets an
     * AttacherAnimator for zoom feedback and this activity as its attacher listener, and the two
     * share one ImageDragListener. It returns early while the first PhotoView is not yet known.
     */
    public final void attachTouchHandlers() {
        PhotoView view = photoView;
        if (view == null) {
            return;
        }
        ZoomController attacher = view.getAttacher();
        touchHandler = new AttacherAnimator(attacher);
        attacher.attacherListener = this;
        attacher.dragListener = new ImageDragListener(this);
        ZoomController attacher2 = photoView2.getAttacher();
        touchHandler = new AttacherAnimator(attacher2);
        attacher2.attacherListener = this;
        attacher2.dragListener = attacher.dragListener;
    }

    /**
     * Routes a download request. When offline, a foreground request goes straight to
     * processDownload, which uses the file on disk or reports failure, and a background request is
     * dropped. While a download runs, a foreground request either shows progress again for the
     * same title or replaces a running background download, which is put back in the queue; all
     * other requests are queued. When nothing is downloading, the request starts at once.
     */
    public void loadUrl(String url, boolean foreground) {
        SortableItem next = new SortableItem(url, foreground);
        if (!isReady()) {
            if (foreground) {
                processDownload(url);
            }
        } else if (activeLoader != null && NetworkFragment.downloading) {
            if (foreground) {
                SortableItem last = this.lastDownload;
                // A running foreground download is never replaced; the new request waits in the
                // queue.
                if (!last.loaded) {
                    if (last.title.equals(next.title)) {
                        activeLoader.showProgress = true;
                        return;
                    }
                    releaseLoaders();
                    SortableItem previous = this.lastDownload;
                    loadItem(next);
                    enqueue(previous);
                    return;
                }
            }
            enqueue(next);
        } else {
            loadItem(next);
        }
    }

    /**
     * Restarts from the top. When scrolling follows playing audio, it seeks the audio to zero,
     * requests focus again and syncs the scroll. When only a plain scroll is active, that scroll
     * restarts from the current page position.
     */
    public final void resetPlayback() {
        if (isPlaying() && hymnStore.scrollWithAudio) {
            // Focus is given up and requested again around the seek, which refreshes resumeOnFocus
            // before the keep-screen-on flag is set from it.
            playbackController.abandonAudioFocus();
            playbackController.position = 0;
            MediaPlayer player = MediaPlayerController.mediaPlayer;
            if (player != null) {
                player.seekTo(0);
            }
            playbackController.requestAudioFocus();
            if (playbackController.resumeOnFocus) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            syncScrollToAudio();
        } else if (scrollingActive) {
            resumeScroll();
        }
    }

    /**
     * Shows the error drawable in place of the page and ends loading. The load button fades out
     * over four seconds and then toggles the panel instead. The touch handlers are also attached
     * if no page had loaded before.
     */
    public final void showImageError() {
        photoView.setVisibility(View.VISIBLE);
        Drawable drawable;
        // Before Lollipop, the theme-less Resources.getDrawable is used; later versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.ic_error_invisible);
        } else {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_error_invisible);
        }
        photoView.setImageDrawable(drawable);
        photoView.setX(0.0F);
        imageLoading = false;
        if (loadFab == null) {
            loadFab = findViewById(R.id.fab_load);
        }
        if (loadFab != null) {
            if (blinkSet != null) {
                blinkSet.cancel();
            }
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(loadFab, "alpha", 1.0F, 0.0F);
            fadeOut.setDuration(4000L);
            fadeOut.start();
            loadFab.setOnClickListener(new PanelToggleListener(this));
            if (touchHandler == null) {
                attachTouchHandlers();
            }
        }
    }

    public final boolean showLyrics() {
        String fileName = hymnStore.getFileNameForType(16);
        boolean local = hymnStore.isCurrentElement();
        if (!local && !isCached(fileName)) {
            return false;
        }
        showingLyrics = true;
        String name = NetworkFragment.getCacheFileName(fileName);
        TextView pptView = findViewById(R.id.PPTView);
        TextView pdfView = findViewById(R.id.PDFView);
        TextView titleView = findViewById(R.id.lyrics_title_view);
        if (lyricsView == null) {
            lyricsView = findViewById(R.id.lyrics_view);
        }
        updateLyricsTextSize();
        if (!hymnStore.isCurrentElement() && !hymnStore.isCurrentCopyrighted()) {
            if (pptView != null) {
                pptView.setVisibility(View.VISIBLE);
            }
            if (pdfView != null) {
                pdfView.setVisibility(View.VISIBLE);
            }
        } else {
            if (pptView != null) {
                pptView.setVisibility(View.GONE);
            }
            if (pdfView != null) {
                pdfView.setVisibility(View.GONE);
            }
        }
        TextElementList lyrics = TextElementList.load(hymnStore.isCurrentElement()
                ? new File(getFilesDir(), name) : new File(getCacheDir(), name), name);
        if (lyrics == null) {
            showingLyrics = false;
        } else {
            titleView.setText(lyrics.header);
            // Custom texts and lyrics-only hymns pass true to toTextWithBreaks, which changes how
            // line breaks are laid out.
            String text = lyrics.toTextWithBreaks(hymnStore.getCurrentHymn().isElement || hymnStore.isLyricsOnly());
            ScheduledItem item = hymnStore.getCurrentCopyrightedItem();
            if (item != null) {
                String title = item.title;
                StringBuilder builder;
                String notice;
                if (title != null && title.length() > 0) {
                    builder = new StringBuilder().append(text);
                    notice = item.title;
                } else {
                    builder = new StringBuilder().append(text);
                    notice = getString(R.string.blocked_by_copyright);
                }
                text = builder.append(notice).toString() + "\n";
            }
            lyricsView.setText(text);
        }
        showingLyrics = true;
        updateFormatsView(formatsItem);
        return true;
    }

    public final void search(String query) {
        if (query.length() == 0) {
            return;
        }
        ListElement hymn = hymnStore.findByTitle(query);
        hideSearchBar();
        if (hymn != null) {
            showHymn(hymn);
        } else {
            File file = new File(getCacheDir(), getString(R.string.copyrighted_songs_local_file));
            if (file.exists()) {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    boolean notFound;
                    while (true) {
                        String line = reader.readLine();
                        notFound = false;
                        if (line == null) {
                            notFound = true;
                            break;
                        }
                        // Each line holds an id, a tab and a title; lines with no tab after the
                        // first character are skipped. A match becomes a ListElement keyed "_cr_"
                        // plus the id, with number -1.
                        int tab = line.indexOf('\t');
                        if (tab <= 0) {
                            continue;
                        }
                        String key = "_cr_" + line.substring(0, tab).trim();
                        tab++;
                        if (line.substring(tab).trim().equals(query)) {
                            showHymn(new ListElement(query, key, -1));
                            break;
                        }
                    }
                    reader.close();
                    if (!notFound) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
            // not a copyrighted title either, so hand the query to the search screen
            Intent intent = new Intent(this, SearchableActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
        }
    }

    /**
     * Toggles scrolling. When no audio is playing, it toggles a plain timed scroll. When audio is
     * playing and nothing is scrolling, it turns on scrolling tied to the audio; otherwise it
     * turns every scroll off.
     */
    public final void toggleScroll() {
        if (isPlaying()) {
            if (!scrollingActive && !hymnStore.scrollWithAudio && !isScrollAnimating()) {
                // Setting scrollingActive first makes toggleScrollState flip it back to false, so
                // no timed scroll starts and only the audio-linked mode takes over.
                scrollingActive = true;
                toggleScrollState();
                HymnStore store = hymnStore;
                store.scrollWithAudio = !store.scrollWithAudio;
                if (store.scrollWithAudio) {
                    if (isAudioRunning()) {
                        syncScrollToAudio();
                    }
                } else {
                    cancelPositionAnimator();
                }
                updateScrollMenu();
            } else {
                // While audio runs, the audio link is dropped as well, so stopping turns both
                // kinds of scroll off.
                scrollingActive = false;
                if (isAudioRunning()) {
                    hymnStore.scrollWithAudio = false;
                }
                cancelPositionAnimator();
                updateScrollMenu();
            }
        } else {
            toggleScrollState();
        }
    }

    /**
     * Rebuilds the search bar's suggestions from the titles of the list entries.
     */
    public final void updateSearchSuggestions() {
        int count = hymnStore.getBookmarkCount();
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            HymnStore store = hymnStore;
            ListElement hymn;
            if (i < store.getBookmarkCount()) {
                hymn = store.bookmarks.get(i);
            } else {
                hymn = null;
            }
            if (hymn != null) {
                titles[i] = hymn.title;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, titles);
        if (searchBar == null) {
            searchBar = findViewById(R.id.autoCompleteBar);
        }
        adapter.setNotifyOnChange(true);
        searchBar.setAdapter(adapter);
    }

    /**
     * Switches between page mode and text mode. In text mode it hides the page, scrolls the text
     * to the top and fills up to six link views. Slot 0 is the original version when the current
     * hymn is a version of another hymn. The remaining slots take consecutive versions entries
     * whose identifier matches the original's name, skipping the entry for the current hymn.
     * Custom texts show no links.
     */
    public final void updateFormatsView(MenuItem item) {
        ScrollView formatsView = findViewById(R.id.other_formats_view);
        int[] linkIds = {R.id.link1View, R.id.link2View, R.id.link3View, R.id.link4View, R.id.link5View,
                R.id.link6View};
        if (lyricsView == null) {
            lyricsView = findViewById(R.id.lyrics_view);
        }
        if (showingLyrics) {
            if (item != null) {
                item.setTitle(R.string.menu_item_leave_text);
            }
            photoView.setVisibility(View.INVISIBLE);
            formatsView.setVisibility(View.VISIBLE);
            formatsView.scrollTo(0, 0);
            // cancelFades makes the size buttons and bottom controls transparent while the text is
            // shown.
            cancelFades();
            String original = hymnStore.getCurrentName();
            String key = hymnStore.getCurrentHymn().resourceKey;
            if (original == null) {
                original = key;
            }
            int index = indexOfVersion(original);
            String ext;
            if (hymnStore.isCurrentCopyrighted()) {
                ext = ".py";
            } else {
                ext = ".html";
            }
            if (index > -1) {
                ArrayList<ElementEntry> versions = hymnStore.versions;
                if (versions != null && index < versions.size()
                        && hymnStore.versions.get(index).fileName.equals(key + ext)) {
                    index++;
                }
            }
            ArrayList<ElementEntry> versions;
            // hasMore stays true while the next entry still belongs to the same original, so the
            // links stop at the first entry of a different hymn.
            boolean hasMore = index > -1 && (versions = hymnStore.versions) != null && index < versions.size()
                    && original.equals(hymnStore.versions.get(index).identifier);
            for (int i = 0; i < 6; i++) {
                TextView link = formatsView.findViewById(linkIds[i]);
                if (!hymnStore.isCurrentElement()) {
                    if (i == 0 && hymnStore.getCurrentName() != null) {
                        link.setText(R.string.orig_version);
                        link.setVisibility(View.VISIBLE);
                        continue;
                    }
                    if (hasMore) {
                        String label = hymnStore.versions.get(index).label;
                        // Only the part after the last " - " is shown. Example: "Melody - Choir"
                        // shows as "Choir".
                        if (label.contains(" - ")) {
                            int start = label.lastIndexOf(" - ") + 3;
                            if (start < label.length()) {
                                label = label.substring(start);
                            }
                        }
                        link.setText(label);
                        link.setVisibility(View.VISIBLE);
                        index++;
                        if (index < hymnStore.versions.size()
                                && hymnStore.versions.get(index).fileName.equals(key + ext)) {
                            index++;
                        }
                        hasMore = index < hymnStore.versions.size()
                                && original.equals(hymnStore.versions.get(index).identifier);
                        continue;
                    }
                }
                link.setVisibility(View.GONE);
            }
        } else {
            if (item != null) {
                item.setTitle(R.string.menu_item_text);
            }
            photoView.setVisibility(View.VISIBLE);
            formatsView.setVisibility(View.GONE);
        }
    }

    /**
     * Loader callback after a download. The file is dispatched only while the loader shows
     * progress, which is the case for foreground requests. A file the dispatcher does not
     * recognise leads to processDownload's failure report.
     */
    @Override
    public void showMessage(String fileName) {
        NetworkFragment loader = activeLoader;
        if (loader != null && loader.showProgress && handleLocalFile(fileName)) {
            processDownload(lastDownload.title);
        }
    }

    /**
     * Sets the advance item for list mode or single mode, and sets the repeat item for 0 (loop)
     * through 5 repeats; any other value leaves the repeat title unchanged. It does nothing until
     * both menu items exist.
     */
    public void updateMenuTitles() {
        if (repeatItem != null && advanceItem != null) {
            MenuItem item;
            int title;
            if (hymnStore.isCyclic()) {
                item = advanceItem;
                title = hymnStore.doPlayThrough ? R.string.menu_dont_advance_on_list : R.string.menu_advance_list;
            } else {
                item = advanceItem;
                title = hymnStore.doPlayThrough ? R.string.menu_dont_advance : R.string.menu_advance;
            }
            item.setTitle(title);
            MenuItem repeat;
            int repeatTitle;
            switch (hymnStore.numberRepeats) {
                case 0:
                    repeat = repeatItem;
                    repeatTitle = R.string.loop_until;
                    break;
                case 1:
                    repeat = repeatItem;
                    repeatTitle = R.string.once;
                    break;
                case 2:
                    repeat = repeatItem;
                    repeatTitle = R.string.twice;
                    break;
                case 3:
                    repeat = repeatItem;
                    repeatTitle = R.string.three;
                    break;
                case 4:
                    repeat = repeatItem;
                    repeatTitle = R.string.four;
                    break;
                case 5:
                    repeat = repeatItem;
                    repeatTitle = R.string.five;
                    break;
                default:
                    return;
            }
            repeat.setTitle(repeatTitle);
        }
    }

    public final void updateLyricsTextSize() {
        TextView titleView = findViewById(R.id.lyrics_title_view);
        if (lyricsView == null) {
            lyricsView = findViewById(R.id.lyrics_view);
        }
        HymnStore store = hymnStore;
        Resources resources;
        int titleSize;
        if (store.portraitSize != 1 && store.isLyricsOnly() && !hymnStore.isCurrentCopyrighted()) {
            lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));
            resources = getResources();
            titleSize = R.dimen.title_text_size;
        } else {
            if (hymnStore.portraitSize == 1 && (hymnStore.isCurrentElement() || hymnStore.isCurrentCopyrighted())) {
                lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.xlarge_text_size));
                resources = getResources();
                titleSize = R.dimen.xlarge_title_text_size;
            } else {
                lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
                resources = getResources();
                titleSize = R.dimen.large_title_text_size;
            }
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(titleSize));
    }

    /**
     * Shows a cached image in the current PhotoView through Glide, bypassing both Glide caches and
     * keeping the original size. A missing file does nothing. A file of two bytes or less is
     * treated as empty and the text is shown instead. On success, loading ends and the pending
     * slide starts, or the page is moved back to x 0.
     */
    public final void loadImage(String fileName) {
        String name = NetworkFragment.getCacheFileName(fileName);
        File file = new File(getCacheDir(), name);
        if (!file.exists()) {
            return;
        }
        if (file.length() <= 2L) {
            if (!showingLyrics) {
                showCurrentHymn();
            }
            return;
        }
        hideLyrics();
        RequestOptions options = new RequestOptions().dontTransform().dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL);
        RequestManager manager = GlideApp.with(this);
        PhotoView view = photoView;
        manager.clear(view);
        ImageRequestBuilder<Drawable> request = GlideApp.with(this).asDrawable();
        request.load(file);
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                if (!showingLyrics) {
                    photoView.setVisibility(View.VISIBLE);
                }
                imageLoading = false;
                ObjectAnimator slide = slideAnimator;
                if (slide != null) {
                    slide.start();
                } else {
                    photoView.setX(0.0F);
                }
                resource.setVisible(true, false);
                // Returning false lets Glide still set the drawable on the target.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                Toast.makeText(BasicViewActivity.this, R.string.image_error, Toast.LENGTH_LONG).show();
                showImageError();
                imageLoading = false;
                // Returning false lets Glide apply the error drawable set below.
                return false;
            }
        };
        request.listener(listener);
        ImageRequestBuilder<Drawable> errorRequest = request.error(R.drawable.ic_error_invisible).apply(options);
        errorRequest.into(photoView);
    }

    /**
     * Handles an incoming intent and returns true when it made a hymn current, which tells
     * onCreate not to redraw. An intent with an action and data is an outside link: http links are
     * tried as playlist URLs and then as hymn names, and other URIs are imported as playlists. An
     * intent without an action must carry the key as data plus titleUsed and index extras. The
     * intent is cleared after use.
     */
    public final boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        boolean handled = false;
        if (data == null) {
            return false;
        }
        if (action != null) {
            if (data.toString().toLowerCase().startsWith("http")) {
                if (!indexLoaded) {
                    openIndex(true);
                }
                // A link that does not end in the playlist extension returns false here, so it is
                // then tried as a hymn name.
                if (!openPlaylistUrl(data.toString(), data.toString(), false)) {
                    hymnStore.currentListOrg = "";
                    String url = data.toString();
                    ListElement hymn = hymnStore.findHymnByName(url, url);
                    if (hymn != null) {
                        showHymn(hymn);
                        clearIntent();
                        drawerLayout.closeDrawers();
                        handled = true;
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                        clearIntent();
                    }
                    // A link that matches neither is retried as a playlist with the extension
                    // check turned off.
                    if (!handled) {
                        openPlaylistUrl(data.toString(), data.toString(), true);
                    }
                }
            } else {
                loadPlaylistUri(data);
            }
            clearIntent();
            return handled;
        }
        String dataString = intent.getDataString();
        if (dataString == null) {
            return false;
        }
        String titleUsed = intent.getStringExtra("titleUsed");
        if (titleUsed == null) {
            return false;
        }
        int index = intent.getIntExtra("index", 0);
        HymnStore store = hymnStore;
        store.currentListOrg = "";
        store.addToHistory(new ListElement(titleUsed, dataString, index));
        // When the hymn is on the list, the drawer's list group is rebuilt to match.
        if (hymnStore.isCurrentBookmarked()) {
            Menu menu = navigationView.getMenu();
            menu.removeGroup(R.id.bookmarks);
            hymnStore.addBookmarkMenu(menu, styledTitle(currentListTitle));
        }
        if (!hymnStore.isCurrentBookmarked() && hymnStore.isCyclic() && !hymnStore.isCyclic()) {
            hymnStore.browsingPlaylist = true;
        }
        clearIntent();
        refreshAll(true);
        return true;
    }

    /**
     * Plays a cached mp3 only if its name contains the current hymn's audio file name, so a late
     * download for another hymn pauses playback instead. Only one controller exists at a time
     * through MediaPlayerController.instance. The old one is released, through its activity when
     * it has one, before a new one is made with this activity's focus receiver. The saved
     * position, speed and play mode go to prepare, and onPrepared continues from there.
     */
    public final void playMp3(String fileName) {
        String name = NetworkFragment.getCacheFileName(fileName);
        if (!name.contains(hymnStore.getFileNameForType(4))) {
            pausePlayback(playPauseItem);
            return;
        }
        AudioFocusReceiver receiver = audioFocusReceiver;
        MediaPlayerController existing = MediaPlayerController.instance;
        if (existing != null) {
            BasicViewActivity owner = existing.activity;
            if (owner != null) {
                if (owner.isAudioRunning()) {
                    BasicViewActivity current = MediaPlayerController.instance.activity;
                    if (!current.isPlaying()) {
                        current.startPlayback(null);
                    } else {
                        current.pausePlayback(null);
                    }
                }
                MediaPlayerController.instance.activity.releasePlayback();
            } else {
                existing.release();
            }
        }
        playbackController = MediaPlayerController.instance = new MediaPlayerController(this, receiver);
        // The player keeps its own copy of the descriptor, so the file is closed once it is set.
        try (FileInputStream audioFile = new FileInputStream(new File(getCacheDir(), name))) {
            FileDescriptor fd = audioFile.getFD();
            playbackController.prepare(fd, this, audioServiceIsForPlayMode, audioPosition, playbackSpeed);
        } catch (IOException e) {
            cancelPositionAnimator();
            scrollingActive = false;
            updateScrollMenu();
            playAfterResume = false;
            e.printStackTrace();
            setPlayIcon(playPauseItem, true);
            Toast.makeText(getApplicationContext(), R.string.mp3_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request codes: 2 is a settings action named by the data string, 3 opens a playlist file, 4
     * saves the playlist, and 5 returns an affiliation link.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 2) {
            if (requestCode != 3) {
                Toast toast;
                if (requestCode != 4) {
                    if (requestCode != 5) {
                        return;
                    }
                    // The returned link is loaded as a foreground download. Cancelling shows the
                    // affiliation notice.
                    if (resultCode == RESULT_OK) {
                        Uri data = intent.getData();
                        if (data != null) {
                            loadUrl(data.toString(), true);
                        }
                        return;
                    }
                    toast = Toast.makeText(getApplicationContext(), R.string.affiliation_requirement_notice,
                            Toast.LENGTH_LONG);
                } else {
                    if (resultCode != RESULT_OK) {
                        return;
                    }
                    Uri data = intent.getData();
                    if (data == null) {
                        return;
                    }
                    Context context = getApplicationContext();
                    try {
                        OutputStream stream = getContentResolver().openOutputStream(data);
                        if (stream == null) {
                            return;
                        }
                        // The chosen document receives element 1 of buildShareContent. A null
                        // stream leaves the document untouched.
                        stream.write(hymnStore.buildShareContent(context)[1].getBytes());
                        stream.flush();
                        stream.close();
                        return;
                    } catch (IOException e) {
                        toast = Toast.makeText(context, R.string.playlist_save_error, Toast.LENGTH_SHORT);
                    }
                }
                toast.show();
            } else {
                if (resultCode != RESULT_OK) {
                    return;
                }
                loadPlaylistUri(intent.getData());
            }
        } else {
            if (resultCode != RESULT_OK) {
                return;
            }
            String dataString = intent.getDataString();
            if (dataString != null) {
                // Each settings action is recognised by comparing the data string with a string
                // resource. Clearing the list, history, cache or settings asks for confirmation
                // first.
                if (dataString.equals(getString(R.string.index_refresh))) {
                    showCountToast = true;
                    openIndex(true);
                } else if (dataString.equals(getString(R.string.clear_list))) {
                    confirmClearList();
                } else if (dataString.equals(getString(R.string.clear_history))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_clear_history).setTitle(R.string.history_dialog_title);
                    builder.setPositiveButton(R.string.ok_history, new ClearHistoryListener(this));
                    builder.setNegativeButton(R.string.cancel, new CancelClearHistoryListener(this));
                    builder.create().show();
                } else if (dataString.equals(getString(R.string.clear_cache))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_clear_cache).setTitle(R.string.clear_cache);
                    builder.setPositiveButton(R.string.ok_data, new ClearCacheListener(this));
                    builder.setNegativeButton(R.string.cancel, new ClearDataCancelListener2(this));
                    builder.create().show();
                } else if (dataString.equals(getString(R.string.clear_settings))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_clear_data).setTitle(R.string.delete_data_title);
                    builder.setPositiveButton(R.string.ok_data, new ClearDataListener(this));
                    builder.setNegativeButton(R.string.cancel, new ClearDataCancelListener2(this));
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (searchBar == null) {
            searchBar = findViewById(R.id.autoCompleteBar);
        }
        if (showingLyrics && hymnStore.isLyricsOnly() && !hymnStore.isCurrentCopyrightedItem()) {
            toggleLyrics();
        } else if (searchBar.getVisibility() == View.VISIBLE) {
            hideSearchBar();
        } else if (isTaskRoot() && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Counts a finished play. With numberRepeats 0 the hymn loops without end. Otherwise, once the
     * count reaches numberRepeats, playback stops and the app either moves to the next hymn with
     * audio or fades the controls in and may show the rating prompt. Example: numberRepeats 2
     * replays after the first finish and stops after the second.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        int count = this.timesPlayed = this.timesPlayed + 1;
        audioPosition = 0;
        HymnStore store = hymnStore;
        int repeats = store.numberRepeats;
        if (repeats != 0 && repeats <= count) {
            boolean advance = store.doPlayThrough;
            stopAndReset();
            if (advance) {
                skipForward(true);
            } else {
                fadeControls(0);
                // The prompt shows only when the countdown has reached 1, and countDownRatePrompt
                // then moves the countdown on.
                if (hymnStore.ratePromptCountdown == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_give_review).setTitle(R.string.rate_title);
                    builder.setPositiveButton(R.string.yes_to_review, new RateAppListener(this));
                    builder.setNegativeButton(R.string.not_now, null);
                    builder.create().show();
                    hymnStore.countDownRatePrompt();
                }
            }
        } else if (store.scrollWithAudio) {
            // When scrolling follows the audio, a replay first returns the page to the top, and
            // backToTop then seeks the audio.
            backToTop(null);
        } else {
            playbackController.position = 0;
            MediaPlayer mediaPlayer = MediaPlayerController.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
            }
            resumeAudio();
        }
    }

    /**
     * Restores state, sets up the toolbar, drawer and pages, and then either handles the launch
     * intent or draws the current hymn. The bundle keys must match those written in
     * onSaveInstanceState. Without a bundle, the queue is empty and lastDownload is the empty
     * item. On the first start of the process it also loads the default playlist for store version
     * "1.0", opens the what's-new screen after a version change, counts down the rate prompt and
     * enters list browsing for a hymn on the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        currentListTitle = getString(R.string.current_list);
        recentDownloadedListTitle = "";
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocusReceiver = new AudioFocusReceiver();
        imageLoading = true;
        setContentView(R.layout.activity_basic_view);
        // Read before getInstance creates the store, so it reports whether this is the first
        // activity of the process.
        initialLoad = HymnStore.isInstanceNull();
        hymnStore = HymnStore.getInstance(bundle, getApplicationContext());
        if (bundle != null) {
            queue = bundle.getParcelableArrayList("queue");
            lastDownload = bundle.getParcelable("lastDownload");
            playbackSpeed = bundle.getFloat("playbackSpeed");
            audioPosition = bundle.getInt("audioPosition");
            playbackLength = bundle.getInt("playbackLength");
            timesPlayed = bundle.getInt("numberTimesPlayed");
            doomedIndex = bundle.getInt("doomedIndex");
            audioServiceIsForPlayMode = bundle.getBoolean("audioServiceIsForPlayMode");
            resumeScrolling = bundle.getBoolean("resumeScrollingOnStart");
            playAfterResume = bundle.getBoolean("playAudioAfterResume");
            initialLoad = bundle.getBoolean("initialLoad");
            imageLoading = bundle.getBoolean("imageLoading");
            showingLyrics = bundle.getBoolean("showingLyrics");
            currentListTitle = bundle.getString("currentListTitle");
            recentDownloadedListTitle = bundle.getString("recentDownloadedListTitle");
        } else {
            queue = new ArrayList<>();
            lastDownload = new SortableItem("", false);
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        if (initialLoad) {
            initialLoad = false;
            if (hymnStore.version.equals("1.0")) {
                String url = getString(R.string.list_path) + "default" + getString(R.string.playlist_ext_new);
                openPlaylistUrl(getString(R.string.current_list), url, false);
            }
            if (!hymnStore.version.equals(getString(R.string.version_name))) {
                hymnStore.isSavedToFile = false;
                startActivity(new Intent(this, WhatsNewActivity.class));
            }
            HymnStore store = hymnStore;
            if (store.ratePromptCountdown != 1) {
                store.countDownRatePrompt();
            }
            if (hymnStore.isCurrentBookmarked()) {
                enterListBrowsing();
            }
        }
        refreshNavigation();
        // An empty index is loaded from the local file when possible and otherwise downloaded.
        if (hymnStore.isIndexEmpty()) {
            openIndex(false);
        }
        navigationView.setNavigationItemSelectedListener(new NavigationListener());
        if (photoView == null) {
            photoView = findViewById(R.id.photo_view);
        }
        if (photoView2 == null) {
            (photoView2 = findViewById(R.id.photo_view2)).setVisibility(View.INVISIBLE);
        }
        // View sizes are zero until layout, so size-dependent setup waits for PhotoLayoutListener.
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new PhotoLayoutListener(this));
        if (!handleIntent(getIntent())) {
            refreshAll(false);
        }
        if (searchBar == null) {
            searchBar = findViewById(R.id.autoCompleteBar);
        }
        searchBar.setText("");
        searchBar.setThreshold(1);
        searchBar.getBackground().setAlpha(255);
        searchBar.setOnFocusChangeListener(new FocusKeyboardListener(this));
        searchBar.setOnEditorActionListener(new SearchSubmitListener(this));
        searchBar.setOnItemClickListener(new ItemClickListener(this));
        searchBar.setOnItemSelectedListener(new SpinnerSelectionListener(this));
    }

    /**
     * Opens the version named by a tapped link. The original link goes to the current hymn's name.
     * Any other label is matched exactly against the versions list, starting at the first entry
     * for this hymn. A target starting with http opens in an outside app if one handles it;
     * otherwise the hymn is found by name (original) or by key (version) and shown.
     */
    public void onHymnLinkClick(View view) {
        String label = ((TextView) view).getText().toString();
        boolean original = getString(R.string.orig_version).equals(label);
        String target;
        found: {
            if (original) {
                target = hymnStore.getCurrentName();
            } else {
                int index = indexOfVersion(hymnStore.getCurrentName() != null ? hymnStore.getCurrentName()
                        : hymnStore.getCurrentTitle());
                if (index >= 0) {
                    HymnStore store = hymnStore;
                    if (store != null && store.versions != null) {
                        for (; index < hymnStore.versions.size(); index++) {
                            if (label.equals(hymnStore.versions.get(index).label)) {
                                target = hymnStore.versions.get(index).fileName;
                                break found;
                            }
                        }
                    }
                }
                target = null;
            }
        }
        if (target == null) {
            return;
        }
        if (target.startsWith("http")) {
            Uri uri = Uri.parse(target);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                startActivity(intent);
            }
        } else {
            ListElement hymn;
            if (original) {
                hymn = hymnStore.findHymnByName(target, target);
            } else {
                hymn = hymnStore.findByKey(target);
            }
            if (hymn == null) {
                return;
            }
            showHymn(hymn);
        }
    }

    /**
     * Stores the new intent so that clearIntent and later reads see it, marks a page load as
     * pending, closes the drawer and handles the intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        imageLoading = true;
        if (drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
        handleIntent(intent);
    }

    /**
     * Handles every toolbar item. The zoom is saved first so that any redraw keeps it. Refresh
     * clears and fetches again either the text or the whole hymn. Share builds a message: a custom
     * text is shared whole; otherwise it is a quote from the cached lyrics plus a link from
     * buildXmlPath, and without a link nothing is shared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        savePosition();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (itemId == R.id.menu_refresh) {
            if (showingLyrics) {
                clearCachedFiles();
                showCurrentHymn();
            } else {
                refreshCurrentHymn();
            }
        } else {
            String shareLink = null;
            if (itemId == R.id.menu_share) {
                if (showingLyrics) {
                    toggleLyrics();
                }
                String text;
                if (hymnStore.isCurrentElement()) {
                    String fileName = hymnStore.getFileNameForType(16);
                    TextElementList lyrics = TextElementList.load(new File(getFilesDir(), fileName), fileName);
                    text = lyrics == null ? getString(R.string.no_list_to_share) : lyrics.toTextWithBreaks(true);
                } else {
                    if (hymnStore.isIndexEmpty()) {
                        openIndex(true);
                    }
                    if (hymnStore.hasIndex()) {
                        HymnStore store = hymnStore;
                        Context context = getApplicationContext();
                        String name = store.getCurrentTitle();
                        shareLink = store.buildXmlPath(context, name,
                                store.isIndexed(name) ? store.hymnIndex.get(store.getCurrentHymn().type).order : -1);
                    }
                    if (shareLink == null) {
                        return true;
                    }
                    String fileName = hymnStore.getFileNameForType(16);
                    boolean cached = isCached(fileName);
                    String quote = "";
                    if (cached) {
                        TextElementList lyrics = TextElementList.load(new File(getCacheDir(), fileName), fileName);
                        if (lyrics != null) {
                            String refrain = "";
                            boolean refrainFirst = false;
                            // Lines from index 2 onward are scanned. The first line starting with
                            // "1" gives the first verse, and the first line starting with
                            // "Refrain" or "Chorus" gives the refrain; both lose their label and a
                            // leading no-break space. refrainFirst records that the refrain came
                            // before the verse.
                            for (int i = 2; i < lyrics.lines.size(); i++) {
                                if (quote.length() == 0 && lyrics.lines.get(i).startsWith("1")) {
                                    quote = lyrics.lines.get(i).substring(2).trim();
                                    if (quote.charAt(0) == '\u00a0') {
                                        quote = quote.substring(1);
                                    }
                                } else {
                                    if (refrain.length() == 0 && lyrics.lines.get(i).startsWith("Refrain")) {
                                        refrain = lyrics.lines.get(i).substring(8).trim();
                                        if (refrain.charAt(0) == '\u00a0') {
                                            refrain = refrain.substring(1);
                                        }
                                        if (quote.length() == 0) {
                                            refrainFirst = true;
                                            continue;
                                        }
                                    } else {
                                        if (refrain.length() != 0 || !lyrics.lines.get(i).startsWith("Chorus")) {
                                            continue;
                                        }
                                        refrain = lyrics.lines.get(i).substring(7).trim();
                                        if (refrain.charAt(0) == '\u00a0') {
                                            refrain = refrain.substring(1);
                                        }
                                        if (quote.length() == 0) {
                                            refrainFirst = true;
                                            continue;
                                        }
                                    }
                                    refrainFirst = false;
                                }
                            }
                            if (quote.length() == 0 && refrain.length() == 0) {
                                ArrayList<String> lines = lyrics.lines;
                                String lastLine = lines.get(lines.size() - 1).trim();
                                if (lastLine.charAt(0) == '\u00a0') {
                                    lastLine = lastLine.substring(1);
                                }
                                String lowerLine = lastLine.toLowerCase();
                                if (!lowerLine.contains("\u00a9") && !lowerLine.contains("copyright")
                                        && !lowerLine.contains("performance") && !lowerLine.contains("available")) {
                                    quote = "\"" + lastLine + "\"";
                                } else {
                                    StringBuilder builder = new StringBuilder().append("\"");
                                    builder.append(lyrics.header);
                                    builder.append("\"\n");
                                    builder.append(lyrics.getSummary());
                                    quote = builder.toString();
                                }
                            } else if (quote.length() == 0 || refrain.length() == 0) {
                                quote = "\"" + quote + refrain + "\"";
                            } else {
                                StringBuilder builder = new StringBuilder().append("\"");
                                if (refrainFirst) {
                                    builder.append(refrain);
                                    builder.append(" \n\"");
                                    builder.append(quote);
                                } else {
                                    builder.append(quote);
                                    builder.append(" \n\"");
                                    builder.append(refrain);
                                }
                                builder.append("\"");
                                quote = builder.toString();
                            }
                        }
                    }
                    text = quote + " \n" + shareLink;
                }
                ArrayList<Intent> intents = new ArrayList<>();
                Intent intent = new Intent();
                String subject = "\"" + hymnStore.getCurrentHymn().toString() + "\" "
                        + getString(R.string.share_subject);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(getString(R.string.email_type));
                // One ACTION_SEND intent is built per app that can send the mail type. Only
                // packages whose names contain "email", "memo" or "outlook" also get the subject
                // line.
                for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
                    String packageName = info.activityInfo.packageName;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(getString(R.string.email_type));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    if (packageName != null && (packageName.contains("email") || packageName.contains("memo")
                            || packageName.contains("outlook"))) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    shareIntent.setPackage(packageName);
                    intents.add(shareIntent);
                }
                Intent first;
                // The chooser needs one intent as its base, so the first is taken out and the rest
                // become initial intents. When no app can send, a toast is shown instead.
                if (intents.size() > 1) {
                    first = intents.remove(0);
                } else {
                    if (intents.size() <= 0) {
                        Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    first = intents.get(0);
                }
                Intent chooser = Intent.createChooser(first, getResources().getText(R.string.share_hymn));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                startActivity(chooser);
            } else if (itemId == R.id.menu_play_pause) {
                if (!isPlaying()) {
                    startPlayback(item);
                } else {
                    pausePlayback(item);
                }
            } else if (itemId == R.id.menu_search) {
                if (searchBar == null) {
                    searchBar = findViewById(R.id.autoCompleteBar);
                }
                searchBar.setVisibility(View.VISIBLE);
                searchBar.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
                }
            } else if (itemId == R.id.menu_formats) {
                toggleLyrics();
            } else if (itemId == R.id.menu_change_speed) {
                // Before Android N a warning is shown, but the speed dialog still opens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Toast.makeText(this, R.string.speed_adjust_error, Toast.LENGTH_LONG).show();
                }
                SpeedDialogFragment dialog = new SpeedDialogFragment();
                dialog.activity = this;
                dialog.show(getSupportFragmentManager(), "PlaybackSpeedDialog");
            } else if (itemId == R.id.menu_advance) {
                HymnStore store = hymnStore;
                // Play-through with endless looping would never finish, so repeats are set to 1
                // when play-through is turned on, and playback starts.
                store.doPlayThrough = !store.doPlayThrough;
                if (store.doPlayThrough) {
                    if (store.numberRepeats == 0) {
                        store.numberRepeats = 1;
                    }
                    startPlayback(playPauseItem);
                }
                updateMenuTitles();
            } else if (itemId == R.id.menu_repeat) {
                RepeatDialogFragment dialog = new RepeatDialogFragment();
                dialog.repeatItem = item;
                dialog.advanceItem = advanceItem;
                dialog.show(getSupportFragmentManager(), getString(R.string.repeat_selection_dialog));
            } else if (itemId == R.id.menu_scroll) {
                if (showingLyrics) {
                    toggleLyrics();
                }
                toggleScroll();
            } else {
                if (itemId != R.id.menu_go_to_top) {
                    return super.onOptionsItemSelected(item);
                }
                if (showingLyrics) {
                    toggleLyrics();
                }
                // Going to the top is skipped while a page loads.
                if (imageLoading) {
                    return true;
                }
                savedZoom = photoView.getAttacher().getScale();
                backToTop(null);
            }
        }
        return true;
    }

    /**
     * Checks the action bar number against the current hymn. The title's non-digit prefix is
     * dropped, so a symbol followed by "12" becomes "12". When that differs from the expected
     * number, the drawer is rebuilt and the hymn with that number, if any, becomes current. The
     * page is then reloaded, and the queue resumes when no download is running.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null && hymnStore != null) {
            String title = actionBar.getTitle().toString();
            int start;
            for (start = 0; start < title.length() && !Character.isDigit(title.charAt(start)); start++) {}
            if (start < title.length()) {
                title = title.substring(start);
            }
            HymnStore store = hymnStore;
            String expected;
            if (store.isIndexEmpty()) {
                expected = "0";
            } else {
                ListElement current = store.getCurrentHymn();
                int number = store.getCurrentNumber();
                if (!store.isCurrentElement() && !store.isCyclic() || !store.isCurrentBookmarked()) {
                    int index = current.type;
                    // For a hymn shown outside list order, the expected number is the index
                    // entry's order, or " Service Item" for a negative type.
                    expected = index >= 0 ? String.valueOf(store.hymnIndex.get(index).order) : " Service Item";
                } else {
                    expected = String.valueOf(number);
                }
            }
            if (!expected.equals(title)) {
                refreshNavigation();
                if (HymnStore.isDigits(title)) {
                    int number = Integer.parseInt(title);
                    ListElement hymn = hymnStore.findByNumber(number);
                    if (hymn != null) {
                        hymnStore.addToHistory(hymn);
                    }
                }
            }
        }
        reloadCurrent();
        if (activeLoader == null || !NetworkFragment.downloading) {
            loadNextQueued();
        }
    }

    /**
     * Captures playback and scroll state so onCreate can restore it. The vertical position is
     * stored as a fraction: with ratio = |top| / zoom, fraction = (ratio / (zoom - 1) + ratio) /
     * scrollScale. Example: top -600, zoom 2 and scrollScale 1200 give ratio 300, then (300 + 300)
     * / 1200 = 0.5. At zoom 1 the result is not finite, and 0 is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        resumeScrolling = isScrollAnimating();
        playAfterResume = isPlaying() || isAudioRunning();
        MediaPlayerController controller = playbackController;
        if (controller != null) {
            // A playing controller is asked for its live position; a paused one keeps its stored
            // position.
            audioPosition = controller.isPlaying() ? controller.syncPosition() : controller.position;
            playbackLength = controller.getAdjustedDuration();
        } else {
            audioPosition = 0;
            playbackLength = 0;
        }
        ZoomController attacher = photoView.getAttacher();
        this.savedZoom = attacher.getScale();
        RectF rect = attacher.getDisplayRect();
        if (rect != null) {
            float top = Math.abs(rect.top);
            float zoom = this.savedZoom;
            float ratio = top / zoom;
            HymnStore store = hymnStore;
            float fraction = (ratio / (zoom - 1.0F) + ratio) / scrollScale;
            store.yPercent = !HymnStore.isFiniteFloat(fraction) ? 0.0F : fraction;
            store.scale = this.savedZoom;
            store.clampScale();
        }
        bundle.putParcelableArrayList("queue", queue);
        bundle.putParcelable("lastDownload", lastDownload);
        bundle.putFloat("playbackSpeed", playbackSpeed);
        bundle.putInt("audioPosition", audioPosition);
        bundle.putInt("playbackLength", playbackLength);
        bundle.putInt("numberTimesPlayed", timesPlayed);
        bundle.putInt("doomedIndex", doomedIndex);
        bundle.putBoolean("audioServiceIsForPlayMode", audioServiceIsForPlayMode);
        bundle.putBoolean("resumeScrollingOnStart", resumeScrolling);
        bundle.putBoolean("playAudioAfterResume", playAfterResume);
        bundle.putBoolean("initialLoad", initialLoad);
        bundle.putBoolean("imageLoading", imageLoading);
        bundle.putBoolean("showingLyrics", showingLyrics);
        bundle.putString("currentListTitle", currentListTitle);
        bundle.putString("recentDownloadedListTitle", recentDownloadedListTitle);
        HymnStore store = hymnStore;
        if (store != null) {
            store.saveState(bundle);
        }
    }

    /**
     * Redraws the current hymn from the store, stopping audio when stopAudio is set. Text mode is
     * left, and a plain scroll is stopped with the position reset to the top. With precaching on,
     * the images of the neighbours at offsets 1, 2, -1, 3 and 4 are fetched in the background,
     * followed by the audio of the current and next hymn.
     */
    public void refreshAll(boolean stopAudio) {
        imageLoading = true;
        hideLyrics();
        if (scrollingActive) {
            scrollingActive = false;
            cancelPositionAnimator();
            hymnStore.yPercent = 0.0F;
        }
        String name = hymnStore.getCurrentTitle();
        // A foreground download of another hymn's image, text or audio would otherwise take over
        // the screen when it lands, so it is demoted to background and its spinner hidden.
        if (activeLoader != null && needsRefresh(name, lastDownload)) {
            lastDownload.loaded = false;
            hideLoadFab();
            activeLoader.showProgress = false;
        }
        // Only the first matching queued request is demoted.
        if (queue != null) {
            for (int i = 0; i < queue.size(); i++) {
                if (needsRefresh(name, queue.get(i))) {
                    queue.get(i).loaded = false;
                    break;
                }
            }
        }
        if (!hymnStore.isCurrentBookmarked() && !hymnStore.isCurrentCopyrighted()) {
            ListElement blank = new ListElement();
            if (blank.compareTo(hymnStore.getCurrentHymn()) != 0) {
                if (hymnStore.getBookmarkCount() < 1) {
                    hymnStore.addToHistory(blank);
                    if (!hymnStore.isCurrentBookmarked()) {
                        String org = hymnStore.currentListOrg;
                        if (org != null && org.length() > 0) {
                            Toast.makeText(this, R.string.immutable_list_error, Toast.LENGTH_SHORT).show();
                        } else {
                            boolean browsing = hymnStore.isCyclic();
                            if (navigationView == null) {
                                navigationView = findViewById(R.id.nav_view);
                            }
                            Menu menu = navigationView.getMenu();
                            SpannableString title = new SpannableString(currentListTitle);
                            title.setSpan(new TextAppearanceSpan(this, R.style.DrawerMenuTheme), 0, title.length(), 0);
                            HymnStore store = hymnStore;
                            ListElement current = store.getCurrentHymn();
                            String key = current.resourceKey;
                            boolean removed;
                            if (store.bookmarks == null) {
                                store.bookmarks = new ArrayList<>();
                                removed = false;
                            } else {
                                int index = store.indexOfBookmark(key);
                                if (index != -1) {
                                    index--;
                                }
                                if (index != -1) {
                                    store.bookmarks.remove(index);
                                    store.isSavedToFile = false;
                                    removed = true;
                                } else {
                                    removed = false;
                                }
                            }
                            if (!removed) {
                                store.addBookmark(current);
                            }
                            menu.removeGroup(R.id.bookmarks);
                            store.addBookmarkMenu(menu, title);
                            if (browsing && !hymnStore.isCyclic()) {
                                hymnStore.browsingPlaylist = true;
                            }
                            updateBookmarkIcon(null);
                        }
                    }
                } else {
                    // When the list has entries, its first entry is selected and the purchase
                    // dialog, naming hymnCount, is offered.
                    hymnStore.selectBookmark(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.buy_dialog_message_start) + " " + hymnStore.hymnCount + " "
                            + getString(R.string.buy_dialog_message_end)).setTitle(R.string.buy_dialog_title);
                    builder.setPositiveButton(R.string.buy_button, new PremiumStoreListener(this));
                    builder.setNegativeButton(R.string.decline, null);
                    builder.create().show();
                }
            }
        }
        reloadCurrent();
        updateBookmarkIcon(null);
        if (stopAudio) {
            stopAndReset();
        }
        if (!showingLyrics) {
            findViewById(R.id.btnDecrease).setAlpha(1.0F);
            findViewById(R.id.btnIncrease).setAlpha(1.0F);
        }
        if (hymnStore.doPrecaching) {
            int[] offsets = {1, 2, -1, 3, 4};
            for (int i = 0; i < 5; i++) {
                int offset = offsets[i];
                ListElement neighbor = hymnStore.getNeighbor(offset);
                // A missing neighbour ends precaching, including the audio requests below.
                if (neighbor == null) {
                    return;
                }
                loadHymnImage(neighbor, false);
            }
            playHymnOrDownload(hymnStore.getCurrentHymn(), false);
            playHymnOrDownload(hymnStore.getNeighbor(1), false);
        }
    }

    /**
     * Switches to an organisation. It sets the page name the dispatcher will recognise, records
     * the org, moves it to the front of orgList (matched without case), and requests its index
     * script with the session id.
     */
    public void selectOrg(String org) {
        orgPageName = org + getString(R.string.html);
        hymnStore.currentListOrg = org;
        String url = getString(R.string.home_page) + org + "/" + getString(R.string.script_index) + "?userCode="
                + hymnStore.sessionId;
        ArrayList<SortableItem> orgList = hymnStore.orgList;
        for (int i = 0; i < orgList.size(); i++) {
            if (orgList.get(i).title.equalsIgnoreCase(org)) {
                orgList.add(0, orgList.remove(i));
                break;
            }
        }
        loadUrl(url, true);
    }

    /**
     * Shows the text if it is available and otherwise downloads it in the foreground.
     * handleLocalFile calls back here when a .txt file arrives.
     */
    public final void showCurrentHymn() {
        if (!showLyrics()) {
            loadUrl(hymnUrl(hymnStore.getCurrentHymn()), true);
        }
    }

    public final void loadHymnImage(ListElement hymn, boolean autoplay) {
        ScheduledItem item = hymnStore.getCopyrightedItem(hymn);
        String key = hymn.getKey(2);
        if (autoplay) {
            imageLoading = true;
        }
        if (item != null) {
            if (item.isExpired()) {
                loadUrl(getString(R.string.access_info_script) + "?uri=" + key + "&org=" + hymnStore.currentListOrg,
                        autoplay);
            } else if (autoplay && !item.isExpired()) {
                Toast.makeText(getApplicationContext(), item.title, Toast.LENGTH_SHORT).show();
            }
        }
        int orientation = getResources().getConfiguration().orientation;
        String sizePath = hymnStore.getSizeName(orientation == 2) + "/" + hymn.getKey(2);
        String url = getString(R.string.imgPath) + sizePath + getString(R.string.ext);
        if (isCached(url)) {
            if (autoplay && (item == null || !item.isExpired())) {
                loadImage(url);
            }
        } else {
            if (autoplay) {
                // While the image downloads, the text is shown in its place.
                showLyrics();
            }
            if (hymn.isCrossRef) {
                String privateUrl = getString(R.string.private_data_script) + "?uri=" + key + "&org="
                        + hymnStore.currentListOrg;
                boolean landscape = getResources().getConfiguration().orientation == 2;
                String size = hymnStore.getSizeName(landscape);
                // An empty size name leaves out the size parameter.
                url = size.length() > 0 ? privateUrl + "&size=" + size : privateUrl;
            }
            loadUrl(url, autoplay);
        }
        if (hymn.isElement) {
            if (autoplay) {
                showCurrentHymn();
            }
        } else {
            // The text is prefetched in the background for every hymn that is not a custom text.
            String textName = hymnStore.getFileName(hymn, 16);
            if (!hymn.isElement && !isCached(textName)) {
                loadUrl(hymnUrl(hymn), false);
            }
        }
    }

    public final void playCurrent() {
        playHymnOrDownload(hymnStore.getCurrentHymn(), true);
    }

    /**
     * Adds a request unless it is null, already queued, or the one running. A foreground item
     * moves ahead of the background request nearest the end, and that request goes to the front,
     * so it runs last. Example: with [A, B], where B is next, a foreground F gives [B, A, F]: F
     * runs first, then A, then B.
     */
    public void enqueue(SortableItem item) {
        if (queue == null) {
            queue = new ArrayList<>();
        }
        if (item != null && !queue.contains(item) && !item.equals(lastDownload)) {
            queue.add(0, item);
            if (item.loaded) {
                // keep a foreground request behind the first background one
                for (int i = queue.size() - 1; i > 0; i--) {
                    if (!queue.get(i).loaded) {
                        ArrayList<SortableItem> items = queue;
                        items.set(0, items.get(i));
                        queue.set(i, item);
                        return;
                    }
                }
                return;
            }
        }
    }

    public void toggleLyrics() {
        if (!hymnStore.isCurrentElement() && !hymnStore.isCurrentCopyrightedItem()) {
            showingLyrics = !showingLyrics;
            if (!showingLyrics) {
                hideLyrics();
                return;
            }
        } else {
            if (showingLyrics) {
                return;
            }
            showingLyrics = true;
        }
        showCurrentHymn();
    }

    /**
     * Gives up focus and records the position and length so a later prepare resumes there. It also
     * clears keep-screen-on and stops the scroll.
     */
    public final void stopPlaybackAndSave(MenuItem item) {
        MediaPlayerController controller = playbackController;
        if (controller != null) {
            controller.abandonAudioFocus();
            audioPosition = controller.position;
            playbackLength = controller.getAdjustedDuration();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        cancelPositionAnimator();
        updateScrollMenu();
        setPlayIcon(item, true);
    }

    /**
     * True when the controller wants to play (resumeOnFocus), even before it is prepared.
     * isAudioRunning instead asks whether the player is actually sounding.
     */
    public boolean isPlaying() {
        MediaPlayerController controller = playbackController;
        return controller != null && controller.resumeOnFocus;
    }

    public boolean isAudioRunning() {
        MediaPlayerController controller = playbackController;
        return controller != null && controller.isPlaying();
    }

    /**
     * Rebuilds the drawer's list group and restyles its two section headings.
     */
    public final void refreshNavigation() {
        if (navigationView == null) {
            navigationView = findViewById(R.id.nav_view);
        }
        Menu menu = navigationView.getMenu();
        menu.removeGroup(R.id.bookmarks);
        hymnStore.addBookmarkMenu(menu, styledTitle(currentListTitle));
        menu.findItem(R.id.menu_list_options).setTitle(styledTitle(getString(R.string.list_options)));
        menu.findItem(R.id.menu_nav_options).setTitle(styledTitle(getString(R.string.nav_options)));
    }

    public final void hideLyrics() {
        showingLyrics = false;
        updateFormatsView(formatsItem);
    }

    /**
     * Text files are fetched from programs/text under the home page.
     */
    public final String hymnUrl(ListElement hymn) {
        return getString(R.string.home_page) + "programs/text/" + hymnStore.getFileName(hymn, 16);
    }

    /**
     * Moves the page to the spot that matches the audio within 250 ms, then scrolls linearly to
     * the bottom over the remaining audio time minus the padding. Example: length 180000, position
     * 85000, padding 10000 and height 2000 first move the page to 1000 px and then scroll the rest
     * in 85000 ms. It does nothing unless a scroll is wanted and a controller exists.
     */
    public final void syncScrollToAudio() {
        if (hymnStore.scrollWithAudio || scrollingActive) {
            MediaPlayerController controller = playbackController;
            if (controller != null) {
                playbackLength = controller.getAdjustedDuration();
                int position = audioPosition = playbackController.syncPosition();
                float target = scrollPositionFor(playbackLength, position);
                cancelPositionAnimator();
                ObjectAnimator animator = ObjectAnimator.ofFloat(photoView, "imagePosition", target);
                animator.setDuration(250L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        int margin = hymnStore.getPaddingMillis(getResources().getConfiguration());
                        // The controller can be released during the 250 ms move, so it is read
                        // again here.
                        MediaPlayerController current = playbackController;
                        if (current == null) {
                            return;
                        }
                        playbackLength = current.getAdjustedDuration();
                        audioPosition = playbackController.syncPosition();
                        long remaining = playbackLength - audioPosition - margin;
                        if (remaining < 0L) {
                            remaining = 0L;
                        }
                        if (remaining > 0L) {
                            startScrollAnimation(remaining);
                            updateScrollMenu();
                        } else {
                            // When no time is left, the end of the audio has passed and the page
                            // jumps to the bottom.
                            photoView.setImagePosition(photoView.getHeight());
                        }
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Restarts a linear scroll from the current page position, after computing the matching audio
     * time. The remaining time is clamped at zero.
     */
    public final void resumeScroll() {
        if (playbackController == null) {
            return;
        }
        int margin = hymnStore.getPaddingMillis(getResources().getConfiguration());
        playbackLength = playbackController.getAdjustedDuration();
        int position = audioPosition = audioPositionFor(photoView.getImagePosition(), playbackLength);
        int remaining = playbackLength - position - margin;
        int duration = remaining < 0 ? 0 : remaining;
        cancelPositionAnimator();
        startScrollAnimation(duration);
        updateScrollMenu();
    }

    /**
     * Cancels both the active loader and the one kept from onPause.
     */
    public final void releaseLoaders() {
        NetworkFragment loader = activeLoader;
        if (loader != null) {
            loader.cancelDownload();
            activeLoader = null;
        }
        NetworkFragment paused = pausedLoader;
        if (paused != null) {
            paused.cancelDownload();
            pausedLoader = null;
        }
    }

    /**
     * Stops audio and all scrolling and clears counters, positions and restore flags, so the next
     * play starts fresh.
     */
    public final void stopAndReset() {
        releasePlayback();
        setPlayIcon(playPauseItem, true);
        scrollingActive = false;
        cancelPositionAnimator();
        updateScrollMenu();
        resumeScrolling = false;
        audioPosition = 0;
        playbackLength = 0;
        timesPlayed = 0;
    }

    /**
     * Derives the drawer heading from the pending list title or, failing that, from the source. A
     * path that does not contain "20" keeps only its last part, the last dot cuts off the
     * extension, and a name taken from a file is split before each capital after the first
     * character. Example: "lists/MorningPrayer.xml" becomes "Morning Prayer".
     */
    public final void computeListTitle(String source) {
        String recent = recentDownloadedListTitle;
        if (recent != null && recent.length() > 0) {
            currentListTitle = recentDownloadedListTitle;
            recentDownloadedListTitle = "";
        } else {
            currentListTitle = source;
        }
        boolean hasPath = currentListTitle.contains("/");
        boolean fromFileName;
        if (hasPath && !currentListTitle.contains("20")) {
            String title = currentListTitle;
            currentListTitle = title.substring(title.lastIndexOf('/') + 1);
            fromFileName = true;
        } else {
            fromFileName = false;
        }
        if (currentListTitle.contains(".")) {
            String title = currentListTitle;
            currentListTitle = title.substring(0, title.lastIndexOf('.'));
            fromFileName = true;
        }
        if (fromFileName) {
            // split camel case file names into words
            StringBuilder builder = new StringBuilder();
            builder.append(currentListTitle.charAt(0));
            for (int i = 1; i < currentListTitle.length(); i++) {
                char c = currentListTitle.charAt(i);
                if (Character.isUpperCase(c)) {
                    builder.append(" ");
                }
                builder.append(c);
            }
            currentListTitle = builder.toString();
        }
    }

    public void cancelPositionAnimator() {
        ObjectAnimator animator = scrollAnimator;
        if (animator != null) {
            animator.cancel();
            scrollAnimator = null;
        }
    }

    /**
     * When showPlay is true, the play icon and title are shown; otherwise the pause icon and
     * title. Other code reads the play state back from this title.
     */
    public void setPlayIcon(MenuItem item, boolean showPlay) {
        if ((item == null ? playPauseItem : item) != null) {
            int title;
            if (showPlay) {
                playPauseItem.setIcon(R.drawable.ic_play_arrow);
                title = R.string.play_hymn;
            } else {
                playPauseItem.setIcon(R.drawable.ic_pause);
                title = R.string.pause_hymn;
            }
            playPauseItem.setTitle(title);
        }
    }

    /**
     * The scroll item offers to stop while a scroll animation is running.
     */
    public final void updateScrollMenu() {
        MenuItem item = scrollItem;
        if (item != null) {
            item.setTitle(isScrollAnimating() ? R.string.menu_no_scroll : R.string.menu_scroll);
        }
    }

    /**
     * Releases the controller and clears keep-screen-on.
     */
    public void releasePlayback() {
        MediaPlayerController controller = playbackController;
        if (controller != null) {
            controller.release();
            playbackController = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void clearCachedFiles() {
        File cacheDir = getCacheDir();
        int[] types = {32, 8, 4};
        if (isReady()) {
            String name = hymnStore.getFileNameForType(16);
            File file = new File(cacheDir, name);
            if (file.exists()) {
                file.delete();
            }
        }
        // Playback is paused and released before its audio file is deleted.
        pausePlayback(playPauseItem);
        releasePlayback();
        if (hymnStore.isCurrentCopyrighted()) {
            String name = hymnStore.getFileNameForType(4);
            File file = new File(cacheDir, "full" + name);
            if (file.exists()) {
                file.delete();
            }
        }
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            String name = hymnStore.getFileNameForType(type);
            File file = new File(cacheDir, name);
            if (file.exists()) {
                file.delete();
            }
        }
        for (int i = 0; i < HymnStore.suffixes.length; i++) {
            String name = hymnStore.getImageFileName(i);
            File file = new File(cacheDir, name);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * After delay ms, shows the bottom bar and up arrow and then fades them out, each step taking
     * two seconds. Earlier fades are cancelled first.
     */
    public final void fadeControls(int delay) {
        View[] views = {findViewById(R.id.bottomBar), findViewById(R.id.btnUpArrow)};
        cancelFades();
        bottomAnimators = new AnimatorSet[2];
        for (int i = 0; i < 2; i++) {
            View view = views[i];
            bottomAnimators[i] = new AnimatorSet();
            ObjectAnimator show = ObjectAnimator.ofFloat(bottomViews[i], "alpha", 1.0F);
            long duration = 2000;
            show.setDuration(duration);
            ObjectAnimator hide = ObjectAnimator.ofFloat(view, "alpha", 0.95F, 0.0F);
            hide.setDuration(duration);
            bottomAnimators[i].setStartDelay(delay);
            bottomAnimators[i].playSequentially(show, hide);
            bottomAnimators[i].start();
        }
    }

    /**
     * Clearing the action and data makes handleIntent return false for this intent later, for
     * example when onCreate reads getIntent after recreation.
     */
    public final void clearIntent() {
        getIntent().setAction(null);
        getIntent().setData(null);
    }

    /**
     * Focus moves back to the page once the bar is hidden.
     */
    public final void hideSearchBar() {
        if (searchBar == null) {
            searchBar = findViewById(R.id.autoCompleteBar);
        }
        searchBar.setVisibility(View.GONE);
        searchBar.setText("");
        photoView.requestFocus();
    }

    /**
     * Reports the import in a toast and shows the first entry. A count of exactly 20 gets the
     * limit alert in front and a long toast. A count of zero shows the empty-list toast and
     * selects nothing. In both cases the title and search suggestions are refreshed.
     */
    public final void finishPlaylistLoad(int count) {
        Menu menu = navigationView.getMenu();
        menu.removeGroup(R.id.bookmarks);
        hymnStore.addBookmarkMenu(menu, styledTitle(currentListTitle));
        if (count != 0) {
            String prefix;
            int duration;
            if (count == 20) {
                prefix = getString(R.string.playlist_limit_alert_start) + " " + count + " "
                        + getString(R.string.playlist_load_result) + " "
                        + getString(R.string.playlist_limit_alert_end);
                duration = Toast.LENGTH_LONG;
            } else {
                prefix = "";
                duration = Toast.LENGTH_SHORT;
            }
            String message = prefix + count + " " + getString(R.string.playlist_load_result);
            Toast.makeText(getApplicationContext(), message, duration).show();
            if (hymnStore.getBookmarkCount() > 0) {
                hymnStore.selectBookmark(0);
                refreshAll(true);
            }
        } else {
            Toast.makeText(this, R.string.playlist_load_empty, Toast.LENGTH_SHORT).show();
        }
        updateTitle();
        updateSearchSuggestions();
    }

    /**
     * Starts the oldest queued request with its foreground flag. An empty queue resets
     * lastDownload and hides the spinner.
     */
    public final void loadNextQueued() {
        if (queue != null && queue.size() > 0) {
            SortableItem next = queue.remove(queue.size() - 1);
            loadUrl(next.title, next.loaded);
        } else {
            lastDownload = new SortableItem("", false);
            hideLoadFab();
        }
    }

    /**
     * The list is cleared in ClearListListener only after the user confirms.
     */
    public final void confirmClearList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_clear_list).setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.ok, new ClearListListener(this));
        builder.setNegativeButton(R.string.cancel, new ClearListCancelListener(this));
        builder.create().show();
    }

    /**
     * Scrolls the page linearly to its height over duration ms and keeps the screen on meanwhile.
     * When it ends or is cancelled, scrolling is marked off, the screen may sleep unless audio
     * still plays, and the controls fade in after the padding time.
     */
    public final void startScrollAnimation(long duration) {
        cancelFades();
        (scrollAnimator = ObjectAnimator.ofFloat(photoView, "imagePosition", photoView.getHeight())).setDuration(duration);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollingActive = false;
                if (!isAudioRunning()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                updateScrollMenu();
                int margin = hymnStore.getPaddingMillis(getResources().getConfiguration());
                fadeControls(margin);
            }
        });
        scrollAnimator.start();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Flips the plain scroll. A running animation counts as on, so the call stops it. Turning it
     * on with a prepared player syncs to the audio if it is playing, or scrolls from the page
     * position if not. Without a prepared player, audio is prepared in scroll mode, and onPrepared
     * then calls resumeScroll.
     */
    public void toggleScrollState() {
        if (isScrollAnimating()) {
            scrollingActive = true;
        }
        scrollingActive = !scrollingActive;
        if (scrollingActive) {
            MediaPlayerController controller = playbackController;
            if (controller != null && controller.prepared) {
                if (controller.isPlaying()) {
                    syncScrollToAudio();
                } else {
                    resumeScroll();
                }
            } else {
                audioServiceIsForPlayMode = false;
                playCurrent();
            }
        } else {
            cancelPositionAnimator();
        }
        updateScrollMenu();
    }

    /**
     * Falls back to the stored play item and does nothing before the menu exists.
     */
    public void pausePlayback(MenuItem item) {
        if (item == null) {
            item = playPauseItem;
        }
        if (item == null) {
            return;
        }
        stopPlaybackAndSave(item);
        resumeScrolling = false;
    }

    /**
     * Handles three cases. With no controller, the audio is prepared in play mode. A prepared
     * controller resumes. A controller still preparing is marked to play, and onPrepared starts
     * it. A controller that is already playing is left alone.
     */
    public void startPlayback(MenuItem item) {
        if (item == null) {
            item = playPauseItem;
        }
        if (item == null) {
            return;
        }
        MediaPlayerController controller = playbackController;
        if (controller == null) {
            setPlayIcon(item, false);
            audioServiceIsForPlayMode = true;
            playCurrent();
        } else if (!controller.resumeOnFocus) {
            if (controller.prepared) {
                resumeAudio();
            } else {
                controller.resumeOnFocus = true;
                setPlayIcon(item, false);
            }
        }
    }

    /**
     * Returns true when the file for link exists in the cache with more than two bytes. Otherwise,
     * with under 9216000 bytes free, it deletes one other cached .mp3, .pptx or .png file whose
     * name does not contain this name's stem (all but its last five characters), so calling it can
     * remove files. The first such file found is the fallback; later ones are counted, and the one
     * at doomedIndex is chosen. Example: fallback X followed by A and B with doomedIndex 1 deletes
     * B and sets doomedIndex to 2 % 2 = 0.
     */
    public final boolean isCached(String link) {
        String name = NetworkFragment.getCacheFileName(link);
        File cacheDir = getCacheDir();
        long freeSpace = cacheDir.getFreeSpace();
        File file = new File(cacheDir, name);
        if (file.exists() && file.length() > 2L) {
            return true;
        }
        if (freeSpace < 9216000L) {
            // low on space: delete one cached media file not belonging to this one
            String[] files = cacheDir.list();
            String stem = name.substring(0, name.length() - 5);
            String doomed = "";
            String fallback;
            int seen;
            if (files != null) {
                fallback = "";
                seen = 0;
                for (String candidate : files) {
                    boolean media = candidate.endsWith(".mp3") || candidate.endsWith(".pptx")
                            || candidate.endsWith(".png");
                    if (fallback.length() == 0) {
                        if (!candidate.contains(stem) && media) {
                            fallback = candidate;
                        }
                    } else if (doomed.length() == 0 && !candidate.contains(stem) && media) {
                        if (seen == doomedIndex) {
                            doomed = candidate;
                        }
                        seen++;
                    }
                    if (doomed.length() > 0) {
                        break;
                    }
                }
            } else {
                fallback = "";
                seen = 0;
            }
            if (doomed.length() > 0) {
                new File(getCacheDir(), doomed).delete();
                doomedIndex = (doomedIndex + 1) % seen;
            } else if (fallback.length() > 0) {
                new File(getCacheDir(), fallback).delete();
                // With no later candidate, the fallback file is deleted, and the next pick skips
                // one candidate.
                doomedIndex = 1;
            }
        }
        return false;
    }

    public final SpannableString styledTitle(String title) {
        SpannableString text = new SpannableString(title);
        text.setSpan(new TextAppearanceSpan(this, R.style.DrawerMenuTheme), 0, text.length(), 0);
        return text;
    }

    /**
     * Size callback from ViewHost; this activity ignores the dimensions.
     */
    @Override
    public void setDimensions(int width, int height) {}

    /**
     * Converts a page offset in pixels to milliseconds, the inverse of scrollPositionFor. Example:
     * offset 1000 on a 2000 px page with length 180000 and padding 10000 gives 1000 * 170000 /
     * 2000 = 85000. Results below zero become 0.
     */
    public int audioPositionFor(float imagePosition, int length) {
        int position = (int) (imagePosition * (length - hymnStore.getPaddingMillis(getResources().getConfiguration())))
                / photoView.getHeight();
        return position < 0 ? 0 : position;
    }

    /**
     * Returns to the top and restarts. With a page loaded, it flashes the bottom controls, moves
     * to the top within 250 ms and then calls resetPlayback; while a page is loading, it resets at
     * once. In text mode it does nothing.
     */
    public void backToTop(View view) {
        if (showingLyrics) {
            return;
        }
        if (!imageLoading && topAnimators != null) {
            boolean wasScrolling = this.scrollingActive;
            cancelPositionAnimator();
            topAnimators[0].start();
            topAnimators[1].start();
            // Cancelling the scroll animation runs its end listener, which clears scrollingActive,
            // so the earlier value is restored for resetPlayback.
            this.scrollingActive = wasScrolling;
            ObjectAnimator animator = ObjectAnimator.ofFloat(photoView, "imagePosition", 0.0F);
            animator.setDuration(250L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    resetPlayback();
                }
            });
            animator.start();
        } else {
            resetPlayback();
        }
    }

    /**
     * Returns the first versions entry whose identifier equals key, or -1 for a null key, no
     * versions list, or no match.
     */
    public final int indexOfVersion(String key) {
        if (key != null) {
            HymnStore store = hymnStore;
            if (store != null && store.versions != null) {
                for (int i = 0; i < hymnStore.versions.size(); i++) {
                    if (key.equals(hymnStore.versions.get(i).identifier)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Sets a given item's icon and title from whether the current hymn is on the list. With null,
     * only the action bar title is updated.
     */
    public void updateBookmarkIcon(MenuItem item) {
        if (item != null) {
            int title;
            if (hymnStore.isCurrentBookmarked()) {
                item.setIcon(R.drawable.ic_bookmark_on);
                title = R.string.on_list;
            } else {
                item.setIcon(R.drawable.ic_bookmark_off);
                title = R.string.not_on_list;
            }
            item.setTitle(title);
        }
        updateTitle();
    }

    /**
     * Looks up a folder's display name in the cached organisation list. The header must be all
     * digits. The "name: " line seen last before the "folder: " line that matches (compared
     * without case) supplies the result. A header with other characters, a folder that is not
     * listed, or a read error all return the folder itself.
     */
    public final String findOrgDisplayName(String folder) {
        try (Scanner scanner = new Scanner(new File(getCacheDir(), getString(R.string.org_list_local_name)))) {
            String header = scanner.nextLine();
            int count = 0;
            for (int i = 0; i < header.length(); i++) {
                if (!Character.isDigit(header.charAt(i))) {
                    return folder;
                }
                count = Integer.parseInt(header);
            }
            String displayName = "";
            while (scanner.hasNextLine() && -1 < count) {
                String line = scanner.nextLine();
                if (line == null) {
                    break;
                }
                if (line.startsWith("name: ")) {
                    displayName = line.substring(6);
                    continue;
                }
                if (line.startsWith("folder: ") && line.substring(8).equalsIgnoreCase(folder)) {
                    return displayName;
                }
            }
            return folder;
        } catch (IOException e) {
            String message = getString(R.string.playlist_load_error);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        return folder;
    }

    public void decreaseSize(View view) {
        changeImageSize(true);
    }

    /**
     * Plays a cached audio file when autoplay is set, and otherwise fetches it from the audio
     * folder.
     */
    public final void playAudio(String fileName, boolean autoplay) {
        if (isCached(fileName)) {
            if (autoplay) {
                playMp3(fileName);
            }
        } else {
            loadUrl(getString(R.string.home_page) + "audio/" + fileName, autoplay);
        }
    }

    /**
     * Loader callback: drops the loaders and starts the next queued request.
     */
    @Override
    public void reset() {
        releaseLoaders();
        loadNextQueued();
    }

    /**
     * Converts an audio time to a page offset; a length of 0 gives 0. Example: position 85000 of
     * length 180000 with padding 10000 on a 2000 px page gives 2000 * 85000 / 170000 = 1000.
     */
    public float scrollPositionFor(int length, int position) {
        int margin = hymnStore.getPaddingMillis(getResources().getConfiguration());
        if (length == 0) {
            return 0.0F;
        }
        return (float) photoView.getHeight() * position / (length - margin);
    }

    /**
     * Reports whether an active network can carry downloads. Before Android M that means a
     * connected Wi-Fi or mobile network; from M on, a network with cellular, Wi-Fi, Ethernet or
     * VPN transport.
     */
    @Override
    public boolean isReady() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        if (connectivity != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.isConnected()
                            && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                }
            } else {
                Network activeNetwork = connectivity.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                        available = true;
                    }
                }
            }
        }
        return available;
    }

    /**
     * Moves to the next hymn with a slide. An empty index is loaded first. With an index the zoom
     * is saved; without one, moving needs a cyclic list and a current number that is not negative.
     * When startAudio is set, the next hymn's audio starts.
     */
    public final void skipForward(boolean startAudio) {
        if (hymnStore.isIndexEmpty()) {
            openIndex(true);
        }
        if (hymnStore.hasIndex()) {
            savePosition();
        } else if (!hymnStore.isCyclic() || hymnStore.getCurrentNumber() < 0) {
            return;
        }
        slidePhoto(true, startAudio);
    }

    /**
     * Runs the same checks as skipForward but moves back, and never starts audio.
     */
    public final void skipBack() {
        if (hymnStore.isIndexEmpty()) {
            openIndex(true);
        }
        if (hymnStore.hasIndex()) {
            savePosition();
        } else if (!hymnStore.isCyclic() || hymnStore.getCurrentNumber() < 0) {
            return;
        }
        slidePhoto(false, false);
    }

    public void increaseSize(View view) {
        changeImageSize(false);
    }

    /**
     * Stops only a spin that is running, and makes its button transparent.
     */
    public final void hideLoadFab() {
        if (loadFab == null) {
            loadFab = findViewById(R.id.fab_load);
        }
        AnimatorSet set = blinkSet;
        if (set != null && set.isRunning()) {
            loadFab.setAlpha(0.0F);
            blinkSet.cancel();
        }
    }

    /**
     * Stops the control fades and makes the size buttons, bottom bar and up arrow fully
     * transparent.
     */
    public final void cancelFades() {
        View[] views = new View[4];
        views[0] = findViewById(R.id.btnDecrease);
        views[1] = findViewById(R.id.btnIncrease);
        views[2] = findViewById(R.id.bottomBar);
        views[3] = findViewById(R.id.btnUpArrow);
        AnimatorSet[] sets = bottomAnimators;
        if (sets != null) {
            for (AnimatorSet set : sets) {
                if (set != null) {
                    set.cancel();
                }
            }
        }
        bottomAnimators = null;
        for (int i = 0; i < 4; i++) {
            views[i].setAlpha(0.0F);
        }
    }

    public boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when item is a foreground download of an image, text or audio file, or of the access or
     * private script, whose title does not contain name; index and versions downloads never count.
     * Example: a foreground ".png" URL for another hymn, checked against the current title, gives
     * true.
     */
    public final boolean needsRefresh(String name, SortableItem item) {
        String[] markers = {"png", "txt", "mp3", getString(R.string.access_info_script),
                getString(R.string.private_data_script)};
        if (item.loaded && !item.title.contains(getString(R.string.index_file))
                && !item.title.contains(getString(R.string.versions_folder_and_name))) {
            for (int i = 0; i < 5; i++) {
                String marker = markers[i];
                if (item.title.contains(marker) && !item.title.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps references to the menu items, restarts playback left pending by playAfterResume, and
     * sets the titles. One TouchListener covers the drawer, the formats view, the text and its
     * title, so swipes and long presses work in text mode. Text mode is redrawn now that the
     * formats item exists.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        playPauseItem = menu.findItem(R.id.menu_play_pause);
        repeatItem = menu.findItem(R.id.menu_repeat);
        advanceItem = menu.findItem(R.id.menu_advance);
        scrollItem = menu.findItem(R.id.menu_scroll);
        formatsItem = menu.findItem(R.id.menu_formats);
        if (playAfterResume && !isPlaying()) {
            startPlayback(playPauseItem);
        }
        updateBookmarkIcon(null);
        updateMenuTitles();
        ViewGroup drawer = findViewById(R.id.drawer_layout);
        ScrollView formatsView = findViewById(R.id.other_formats_view);
        TextView lyricsTitle = findViewById(R.id.lyrics_title_view);
        TextView lyricsContent = findViewById(R.id.lyrics_view);
        TouchListener listener = new TouchListener();
        drawer.setOnTouchListener(listener);
        formatsView.setOnTouchListener(listener);
        lyricsTitle.setOnTouchListener(listener);
        lyricsContent.setOnTouchListener(listener);
        lyricsContent.setOnLongClickListener(listener);
        if (showingLyrics) {
            showCurrentHymn();
        }
        return true;
    }

    /**
     * Saves the store to file, stops playback while keeping its position, and cancels downloads.
     */
    @Override
    public void onDestroy() {
        hymnStore.saveToFile(getApplicationContext());
        if (playbackController != null) {
            stopPlaybackAndSave(playPauseItem);
            releasePlayback();
        }
        releaseLoaders();
        super.onDestroy();
    }

    /**
     * Stops playback and shows the error with a label for the known codes. Returning true tells
     * MediaPlayer the error was handled, so it does not call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stopAndReset();
        String error = what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? "Error Unknown" : what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "Server Died" : "";
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                error = "media error unsupported";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                error = "media error Malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                error = "media error IO";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                error = "media error timed out";
                break;
        }
        String message = getString(R.string.mp3_error) + ": " + error;
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Clears the store's cache files. If playback was active, it is stopped first and the message
     * says so.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Context context;
        int message;
        if (playbackController != null) {
            stopAndReset();
            HymnStore.clearCache(getApplicationContext());
            context = getApplicationContext();
            message = R.string.mp3_cancel;
        } else {
            HymnStore.clearCache(getApplicationContext());
            context = getApplicationContext();
            message = R.string.low_memory;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The PPT view opens type 32 from the PPT folder; any other view opens type 8 from the PDF
     * folder.
     */
    public void onPPT_PDFClick(View view) {
        int documentType;
        String folder;
        if (view.getId() == R.id.PPTView) {
            documentType = 32;
            folder = "PPT/";
        } else {
            documentType = 8;
            folder = "PDF/";
        }
        openDocument(documentType, folder);
    }

    /**
     * Keeps a loader in pausedLoader so that releaseLoaders can cancel it; if getting one fails,
     * pausedLoader is null.
     */
    @Override
    public void onPause() {
        try {
            pausedLoader = NetworkFragment.getInstance(getSupportFragmentManager(), "", this);
        } catch (Exception e) {
            pausedLoader = null;
        }
        super.onPause();
    }

    /**
     * Marks the controller as prepared, then starts audio if play was requested, or a scroll that
     * was waiting for the audio length.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        MediaPlayerController controller = playbackController;
        if (controller != null) {
            controller.prepared = true;
            if (controller.resumeOnFocus) {
                resumeAudio();
            } else if (scrollingActive) {
                resumeScroll();
            }
        }
    }

    /**
     * A scroll that was running when state was saved is restarted. Both flags are cleared first so
     * that toggleScroll starts from off.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (resumeScrolling) {
            scrollingActive = false;
            hymnStore.scrollWithAudio = false;
            toggleScroll();
        }
    }

    /**
     * Saves the store and releases a controller that is not meant to play. It also cancels the
     * scroll and slide and resets both pages, so a return shows the current page at rest.
     */
    @Override
    public void onStop() {
        hymnStore.saveToFile(getApplicationContext());
        MediaPlayerController controller = playbackController;
        if (controller != null && !controller.resumeOnFocus) {
            releasePlayback();
        }
        cancelPositionAnimator();
        ObjectAnimator slide = slideAnimator;
        if (slide != null) {
            slide.cancel();
            slideAnimator = null;
        }
        if (photoView != null) {
            photoView.setX(0.0F);
        }
        if (photoView2 != null) {
            photoView2.setVisibility(View.GONE);
        }
        super.onStop();
    }

    public boolean isScrollAnimating() {
        ObjectAnimator animator = scrollAnimator;
        if (animator == null) {
            return false;
        }
        return animator.isRunning();
    }

    /**
     * Loads the index. With force false, the local copy is tried first, and the download runs only
     * if that fails or the drawer is open. With force true, it always downloads.
     */
    public final void openIndex(boolean force) {
        Context context = getApplicationContext();
        String indexFile = getString(R.string.index_file);
        if (!force && hymnStore.loadMenu(context)) {
            DrawerLayout layout = drawerLayout;
            if (layout == null || !layout.isDrawerOpen(GravityCompat.START)) {
                return;
            }
        }
        loadUrl(indexFile, true);
    }

    /**
     * Requests a playlist URL in the foreground and remembers title for the list heading. Without
     * ignoreExt, a URL that does not end in the playlist extension is refused with false.
     */
    public boolean openPlaylistUrl(String title, String url, boolean ignoreExt) {
        String lower = url.toLowerCase();
        if (hymnStore.isIndexEmpty()) {
            openIndex(false);
        }
        if (!ignoreExt && !lower.endsWith(getString(R.string.playlist_ext_new))) {
            return false;
        }
        loadUrl(url, true);
        recentDownloadedListTitle = title;
        return true;
    }

    public void loadOrgList() {
        loadUrl(getString(R.string.home_page) + getString(R.string.org_list_folder_and_name), true);
    }

    /**
     * Imports a playlist from a URI. On failure a toast is shown and the list stays as it was.
     */
    public final void loadPlaylistUri(Uri uri) {
        int count;
        try {
            count = hymnStore.importFromUri(getApplicationContext(), uri);
        } catch (IOException e) {
            Toast.makeText(this, R.string.playlist_load_error, Toast.LENGTH_LONG).show();
            return;
        }
        computeListTitle(uri.toString());
        finishPlaylistLoad(count);
    }

    /**
     * Shows "[Protected]" for a negative number and otherwise the number after one of two symbols,
     * chosen by whether an organisation list is active. Without an action bar it only makes sure
     * the index is loaded.
     */
    public final void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int number = hymnStore.getCurrentNumber();
            String title;
            if (number < 0) {
                title = "[Protected]";
            } else {
                String org = hymnStore.currentListOrg;
                title = (org != null && org.length() > 0 ? "\u26ea" : "\ud83d\udd16") + number;
            }
            actionBar.setTitle(title);
        } else if (hymnStore.isIndexEmpty()) {
            openIndex(false);
        }
    }

    /**
     * Runs the visible load of the current hymn's page.
     */
    public final void reloadCurrent() {
        loadHymnImage(hymnStore.getCurrentHymn(), true);
    }

    /**
     * Requests and gives up audio focus for the player and reacts to focus changes and to audio
     * becoming noisy. resumeAfterFocusLoss remembers a pause caused by a brief focus loss, so
     * playback restarts when focus returns.
     */
    public class AudioFocusReceiver extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {
        public AudioFocusRequest focusRequest;
        public boolean resumeAfterFocusLoss = false;

        public boolean requestFocus() {
            int result;
            // From Android O, focus goes through an AudioFocusRequest, which is kept so it can be
            // given up later; older versions pass the listener directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(this).build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public void abandonFocus() {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (playbackController == null) {
                return;
            }
            switch (focusChange) {
                // For ducking, the volume drops to 20%, and regaining focus restores it.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    MediaPlayer player = MediaPlayerController.mediaPlayer;
                    if (player != null) {
                        player.setVolume(0.2F, 0.2F);
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isAudioRunning()) {
                        resumeAfterFocusLoss = true;
                        pausePlayback(playPauseItem);
                    }
                    break;
                // A permanent loss releases the player without remembering to resume.
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(this);
                    if (isAudioRunning()) {
                        resumeAfterFocusLoss = false;
                        pausePlayback(playPauseItem);
                        releasePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeAfterFocusLoss && !isAudioRunning()) {
                        startPlayback(playPauseItem);
                    } else if (isAudioRunning()) {
                        MediaPlayer player = MediaPlayerController.mediaPlayer;
                        if (player != null) {
                            player.setVolume(1.0F, 1.0F);
                        }
                    }
                    resumeAfterFocusLoss = false;
                    break;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast when audio is about to be redirected to the speaker,
            // for example when headphones are unplugged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isAudioRunning()) {
                pausePlayback(playPauseItem);
            }
        }
    }

    /**
     * Classifies a move by comparing the first historical point with the current one. A move
     * within 25 px on both axes counts as a click. In text mode, a move whose horizontal distance
     * exceeds the vertical by more than 25 px turns the page: a swipe to the right goes back and a
     * swipe to the left goes forward. Example: dx 80 and dy 20 give 60, which is a swipe. Outside
     * text mode, a move reloads the current page.
     */
    public class TouchListener implements View.OnTouchListener, View.OnLongClickListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getHistorySize() > 0) {
                float startX = event.getHistoricalX(0);
                float startY = event.getHistoricalY(0);
                float dx = Math.abs(startX - event.getX());
                float dy = Math.abs(startY - event.getY());
                if (dx <= 25.0F && dy <= 25.0F) {
                    return view.performClick();
                }
                // Further moves are ignored while a page turn is running.
                if (swipeInProgress) {
                    return false;
                }
                if (showingLyrics && event.getAction() == MotionEvent.ACTION_MOVE && dx - dy > 25.0F) {
                    hideLyrics();
                    swipeInProgress = true;
                    if (startX < event.getX()) {
                        skipBack();
                    } else {
                        skipForward(false);
                    }
                    return true;
                }
                if (!showingLyrics && event.getAction() == MotionEvent.ACTION_MOVE) {
                    reloadCurrent();
                }
            }
            return false;
        }

        /**
         * From Android N, the drag shadow is replaced with a 1×1 one. Returning false lets normal
         * long-press handling continue.
         */
        @Override
        public boolean onLongClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.updateDragShadow(new ShadowBuilder());
            }
            return false;
        }
    }

    /**
     * Supplies a 1×1 shadow touched at its corner, so a drag shows almost nothing.
     */
    public static class ShadowBuilder extends View.DragShadowBuilder {
        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            shadowSize.set(1, 1);
            touchPoint.set(0, 0);
        }
    }

    /**
     * A list item opens that hymn; the other items open their screens or actions. The drawer is
     * closed after a choice.
     */
    public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (item.getGroupId() == R.id.bookmarks) {
                // The item's order is its position in the list.
                hymnStore.selectBookmark(item.getOrder());
                refreshAll(true);
            } else if (id == R.id.nav_index || id == R.id.nav_history) {
                // One index screen serves both all hymns and history; this flag tells it which to
                // show.
                hymnStore.indexIsAllHymns = id == R.id.nav_index;
                startActivity(new Intent(BasicViewActivity.this, AlphaIndexActivity.class));
            } else if (id == R.id.nav_custom_texts) {
                startActivity(new Intent(BasicViewActivity.this, ElementsListActivity.class));
            } else if (id == R.id.nav_settings) {
                // The request codes 2, 3 and 4 match the branches in onActivityResult.
                startActivityForResult(new Intent(BasicViewActivity.this, SettingsActivity.class), 2);
            } else if (id == R.id.nav_about) {
                startActivity(new Intent(BasicViewActivity.this, InfoActivity.class));
            } else if (id == R.id.nav_open_list) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 3);
            } else if (id == R.id.nav_save_list) {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/xml").putExtra(Intent.EXTRA_TITLE,
                                currentListTitle + getString(R.string.playlist_ext_new)), 4);
            } else if (id == R.id.nav_playlists) {
                loadUrl(getString(R.string.list_path) + getString(R.string.playlist_index), true);
            } else if (id == R.id.nav_org_lists) {
                loadOrgList();
            } else if (id == R.id.nav_clear_list || id == R.id.nav_clear_history) {
                // the same confirmations as the settings actions of these names
                onActivityResult(2, RESULT_OK, new Intent().setData(Uri.parse(getString(
                        id == R.id.nav_clear_list ? R.string.clear_list : R.string.clear_history))));
            }
            drawerLayout.closeDrawers();
            return true;
        }
    }

    /**
     * A drag on the page stops a running scroll the way the scroll menu does, so the scroll
     * animation does not pull the page away from the user.
     */
    public void onImageDragged() {
        if (isScrollAnimating()) {
            toggleScroll();
        }
    }

    /**
     * Set on both photo views' attachers, which report drags through it to the activity.
     */
    public static class ImageDragListener implements StateMarker {
        public final BasicViewActivity activity;

        public ImageDragListener(BasicViewActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Gives a page's zoom controller feedback animations on the bottom bar and up arrow. The first
     * instance finds the two views and plays an intro on each: drop by the bar's height, show,
     * rise to a sixth of that height with overshoot, fade (1 s for the bar, 0.5 s for the arrow),
     * then return to place. These sets are kept in topAnimators. Every instance then builds show,
     * dim-to-80% and hide sets for onZoom.
     */
    public class AttacherAnimator implements ScaleListener, RectListener {
        public AnimatorSet[] animatorSets;

        public AttacherAnimator(ZoomController attacher) {
            // Only the first instance builds bottomViews and topAnimators; later instances reuse
            // them.
            if (bottomViews == null) {
                View[] views = bottomViews = new View[2];
                ObjectAnimator[] hideAnimators = new ObjectAnimator[2];
                topAnimators = new AnimatorSet[2];
                views[0] = findViewById(R.id.bottomBar);
                bottomViews[1] = findViewById(R.id.btnUpArrow);
                // The bar's current height sets how far the views travel; before layout it is 0.
                int height = bottomViews[0].getHeight();
                for (int i = 0; i < topAnimators.length; i++) {
                    View view = bottomViews[i];
                    float offset = height;
                    ObjectAnimator drop = ObjectAnimator.ofFloat(view, "translationY", offset);
                    drop.setDuration(0L);
                    ObjectAnimator show = ObjectAnimator.ofFloat(view, "alpha", 1.0F);
                    show.setDuration(0L);
                    ObjectAnimator rise = ObjectAnimator.ofFloat(view, "translationY", offset / 6.0F);
                    rise.setDuration(250L);
                    ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0.0F);
                    fade.setDuration(i == 0 ? 1000L : 500L);
                    ObjectAnimator reset = ObjectAnimator.ofFloat(view, "translationY", 0.0F);
                    reset.setDuration(0L);
                    topAnimators[i] = new AnimatorSet();
                    topAnimators[i].playSequentially(drop, show, rise, fade, reset);
                    topAnimators[i].setInterpolator(new OvershootInterpolator(2.0F));
                    topAnimators[i].start();
                    hideAnimators[i] = ObjectAnimator.ofFloat(bottomViews[i], "alpha", 0.0F);
                    hideAnimators[i].setDuration(0L);
                    // The zero-length hide makes both views start transparent.
                    hideAnimators[i].start();
                }
                bottomViews[1].setVisibility(View.VISIBLE);
            }
            animatorSets = new AnimatorSet[bottomViews.length];
            attacher.scaleListener = this;
            attacher.matrixListener = this;
            for (int i = 0; i < animatorSets.length; i++) {
                animatorSets[i] = new AnimatorSet();
                ObjectAnimator show = ObjectAnimator.ofFloat(bottomViews[i], "alpha", 1.0F);
                show.setDuration(500L);
                ObjectAnimator dim = ObjectAnimator.ofFloat(bottomViews[i], "alpha", 0.8F);
                ObjectAnimator hide = ObjectAnimator.ofFloat(bottomViews[i], "alpha", 0.0F);
                dim.setDuration(500L);
                hide.setDuration(2000L);
                hide.setStartDelay(500L);
                animatorSets[i].playSequentially(show, dim, hide);
            }
        }

        /**
         * Zooming shows the bottom controls, then dims and hides them.
         */
        @Override
        public void onZoom(float scaleFactor, float xCenter, float yCenter) {
            for (AnimatorSet set : animatorSets) {
                if (!set.isRunning()) {
                    set.start();
                }
            }
        }

        /**
         * Nothing is prepared for a plain move, so scrolling leaves the controls alone.
         */
        @Override
        public void onRectChanged(RectF newRect) {}
    }
}
