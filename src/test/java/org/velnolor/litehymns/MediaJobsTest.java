/*
 * Drives BasicViewActivity under Robolectric through its menu items and checks playback, audio
 * focus, the speed and repeat dialogs, sharing, licensed songs, the PDF hand-off, the review
 * prompt and ScheduledItem expiry. The media-info provider set before each test makes every
 * prepared player report 1500 ms, so playFor can move the main looper by whole track lengths to
 * reach completion. install and filter register fake apps so that the send, view and store intents
 * resolve, and share clicks the share item and unwraps the chooser's inner intent. Several checks
 * rely on state that lasts across clicks, such as the current hymn and MediaPlayerController's
 * static player.
 */
package org.velnolor.litehymns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ui.MediaPlayerController;
import app.ui.ScheduledItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** Audio, sharing, protected songs, documents and the review prompt (jobs 6, 8, 13, 14, 21). */
@Config(shadows = MediaJobsTest.SpeedPlayer.class)
public class MediaJobsTest extends AppHost {
    /** Robolectric's player has no playback params; a device keeps them, as this stand-in does. */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1.0 so getPlaybackParams has a value before any set; the speed test
         * reads this field directly through Shadow.extract.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1.0F);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        /**
         * Keeps the object it is given, so a later get returns exactly what the app set.
         */
        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * Runs before each test; the second MediaInfo argument, a zero preparation delay, lets
     * preparation finish as soon as the looper runs.
     */
    @Before
    public void mediaInfo() {
        // Robolectric has no decoder: every MP3 the app prepares counts as 1.5 s long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /**
     * Moves the main looper's clock forward by millis and runs what falls due, so playFor(1500)
     * reaches the end of a 1500 ms track and fires its completion.
     */
    static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The null check comes first because no player exists before the first play, and calling
     * isPlaying on null would throw NullPointerException.
     */
    static boolean playing() {
        return MediaPlayerController.mediaPlayer != null && MediaPlayerController.mediaPlayer.isPlaying();
    }

    /** An installed app that answers the intent, as the store, share targets and viewers are. */
    static void install(BasicViewActivity activity, String pkg, IntentFilter filter) {
        // The activity name is the package plus ".Main"; addActivityIfNotPresent leaves an
        // existing entry in place, so installing a package twice adds no duplicate.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static IntentFilter filter(String action, String type) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started with startActivity only match filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A null type leaves a filter that matches on action, plus any scheme added later, as
            // the store filter below does.
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception for a malformed MIME string; rethrowing it as
            // AssertionError fails the test at setup.
            throw new AssertionError(e);
        }
        return filter;
    }

    /** menu share: the text the chooser's first target gets. */
    static String share(BasicViewActivity activity) {
        // Cleared first so getNextStartedActivity returns the intent started by this click and not
        // an earlier one.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT, and its EXTRA_TEXT holds
        // the shared quote.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The link expected after a hymn's quote; the list's text element is shared without it, as the
     * second share check shows.
     */
    static final String LINK = "https://www.songbook.example/programs/english/O_For_A_Thousand_Tongues.html";
    static final String MORNING = "https://www.songbook.example/playlists/morning.xml";

    /**
     * Walks one session: play, pause, resume, a brief focus loss and regain, speed and repeat
     * choices, advancing through the list, a list's text element, then replaying while a player
     * still prepares.
     */
    @Test
    public void audioPlaysPausesResumesChangesSpeedRepeatsAndAdvances() {
        ActivityController<BasicViewActivity> controller = launchController();
        BasicViewActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        waitFor(MediaJobsTest::playing);
        // A length above two bytes shows the MP3 was written into the cache, not merely created.
        assertTrue(new File(activity.getCacheDir(), "O_For_A_Thousand_Tongues.mp3").length() > 2);
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals(activity.getString(R.string.pause_hymn), activity.playPauseItem.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        assertFalse(playing());
        assertEquals(activity.getString(R.string.play_hymn), activity.playPauseItem.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        assertTrue(playing());
        // another app takes audio focus for a moment, then gives it back
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss must pause, and the following gain must resume without any menu click.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        shadowOf(activity).clickMenuItem(R.id.menu_change_speed);
        idle();
        // Item 10 of the speed dialog must set 1.2, checked on the player's params with a 0.001
        // tolerance.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertEquals(1.2F, ((SpeedPlayer) Shadow.extract(MediaPlayerController.mediaPlayer)).params.getSpeed(), 0.001F);
        // Twice, then on to the next hymn of the list.
        shadowOf(activity).clickMenuItem(R.id.menu_repeat);
        idle();
        // Item 2 of the repeat dialog; with 1500 ms tracks the first hymn is still current and
        // playing after one length, and the next hymn is current after the second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(activity).clickMenuItem(R.id.menu_advance);
        playFor(1500);
        assertTrue(playing());
        assertEquals("O For a Thousand Tongues", activity.hymnStore.getCurrentHymn().toString());
        playFor(1500);
        waitFor(MediaJobsTest::playing);
        assertEquals("Amazing Grace", activity.hymnStore.getCurrentHymn().toString());
        assertTrue(new File(activity.getCacheDir(), "Amazing_Grace.mp3").length() > 2);

        // A list's text element plays the generic element audio, then the play-through goes on.
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        // newIntent hands the playlist URL to the running activity, as opening a link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MORNING)));
        downloadsDone(activity);
        assertEquals("Call to Worship", activity.hymnStore.getCurrentHymn().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        waitFor(MediaJobsTest::playing);
        assertTrue(new File(activity.getCacheDir(), "element.mp3").length() > 2);
        // 3000 ms is two track lengths of 1500 ms, after which play must be going on with the next
        // item of the list.
        playFor(3000);
        waitFor(MediaJobsTest::playing);
        assertEquals("Holy, Holy, Holy", activity.hymnStore.getCurrentHymn().toString());

        // played again while its player still prepares, as a device does: the new player takes over
        String mp3 = activity.hymnStore.getFileNameForType(4);
        // The first call leaves a player preparing; ASSERT then fails the test on any call made to
        // it in a wrong state, so the second playMp3 must take over without doing so.
        activity.playMp3(mp3);
        ((ShadowMediaPlayer) Shadow.extract(MediaPlayerController.mediaPlayer))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        activity.playMp3(mp3);
        assertNotNull(MediaPlayerController.mediaPlayer);
    }

    @Test
    public void refusedAudioFocusKeepsSilentAndSaysSo() {
        BasicViewActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        waitFor(MediaJobsTest::playing);
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        // The earlier play and pause already hold a focus listener; only the next request is
        // refused, so the third click exercises the refusal path.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        idle();
        assertFalse(playing());
        assertEquals(activity.getString(R.string.audio_focus_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.play_hymn), activity.playPauseItem.getTitle().toString());
    }

    @Test
    public void reviewPromptAfterCompletedPlayOpensStorePage() {
        BasicViewActivity activity = launch();
        // With the countdown at 1, the next completed play should bring up the prompt.
        activity.hymnStore.ratePromptCountdown = 1;
        IntentFilter store = filter(Intent.ACTION_VIEW, null);
        // This filter matches on the market scheme alone, so the positive button's view intent
        // resolves to the fake store.
        store.addDataScheme("market");
        install(activity, "com.example.store", store);
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        waitFor(MediaJobsTest::playing);
        // One full track length completes the play that the countdown waits for.
        playFor(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_give_review), shadowOf(dialog).getMessage().toString());
        // Cleared so the next started activity is the one the positive button starts.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=org.velnolor.litehymns"), market.getData());
    }

    @Test
    public void shareSendsQuoteWithLinkOrTheCustomText() {
        ActivityController<BasicViewActivity> controller = launchController();
        BasicViewActivity activity = controller.get();
        install(activity, "com.example.email", filter(Intent.ACTION_SEND, "text/plain"));
        install(activity, "com.example.chat", filter(Intent.ACTION_SEND, "text/plain"));
        // The default hymn's quote is its first verse in quotes, then a space, a newline and the
        // link.
        assertEquals("\"O for a thousand tongues to sing my great Redeemer's praise, the glories of my God and King,"
                + " the triumphs of his grace!\" \n" + LINK, share(activity));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MORNING)));
        downloadsDone(activity);
        assertEquals("Call to Worship", activity.hymnStore.getCurrentHymn().toString());
        // A list's text element shares its text and reference followed by a blank line, with no
        // quotes and no link.
        assertEquals("O come, let us sing unto the LORD: let us make a joyful noise to the rock of our salvation."
                + " (Psalm 95:1)\n\n", share(activity));
    }

    /** The quote: first verse and refrain in their order, else the last line, else title and credits. */
    @Test
    public void shareQuoteChoice() throws Exception {
        BasicViewActivity activity = launch();
        install(activity, "com.example.chat", filter(Intent.ACTION_SEND, "text/plain"));
        // share reads the overwritten cached lyrics each time; head holds the title and two credit
        // lines before the first blank line.
        File lyrics = new File(activity.getCacheDir(), "O_For_A_Thousand_Tongues.txt");
        String head = "O For a Thousand Tongues\nWords: W\nMusic: M\n\n";
        Files.writeString(lyrics.toPath(), head + "1 Verse one.\n\nRefrain Sing on.\n\n2 Verse two.\n");
        // A numbered first verse then the refrain, in the order they appear in the file.
        assertEquals("\"Verse one. \n\"Sing on.\" \n" + LINK, share(activity));
        Files.writeString(lyrics.toPath(), head + "Chorus Sing on.\n\n1 Verse one.\n");
        // A chorus placed before the first verse is quoted first, keeping the file's order.
        assertEquals("\"Sing on. \n\"Verse one.\" \n" + LINK, share(activity));
        Files.writeString(lyrics.toPath(), head + "First line\nLast line\n");
        // With no verse number or refrain, only the last line is quoted.
        assertEquals("\"Last line\" \n" + LINK, share(activity));
        Files.writeString(lyrics.toPath(), head + "First line\n\u00a9 2020 Copyright holder\n");
        assertEquals("\"O For a Thousand Tongues\"\nWords: W\nMusic: M \n" + LINK, share(activity));
    }

    @Test
    public void protectedSongFollowsTheOrganisationsLicence() throws Exception {
        BasicViewActivity activity = launch();
        // The list's organisation decides whose licence applies; this one's item is already
        // expired, so the formats view shows the end notice in the lyrics text.
        activity.hymnStore.currentListOrg = "stmarks";
        searchFor(activity, "Wonderful Words of Life");
        assertTrue(activity.hymnStore.getCurrentCopyrightedItem().isExpired());
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        String text = ((TextView) activity.findViewById(R.id.lyrics_view)).getText().toString();
        assertTrue(text, text.contains("The licence of St. Mark's Church for Wonderful Words of Life ended on "));

        // This organisation's licence is current, so its permission title is toasted and the
        // lyrics are not shown.
        activity.hymnStore.currentListOrg = "gracechapel";
        searchFor(activity, "Wonderful Words of Life");
        ScheduledItem item = activity.hymnStore.getCurrentCopyrightedItem();
        assertFalse(item.isExpired());
        assertTrue(item.title, item.title.startsWith("Wonderful Words of Life is used by permission, licensed to Grace Chapel"));
        assertEquals(item.title, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingLyrics);
        // The cached page image must match the private stub byte for byte, under a cache name that
        // ends in reg.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/private/pages/_cr_Wonderful_Words_Of_Life.png")),
                Files.readAllBytes(new File(activity.getCacheDir(), "_cr_Wonderful_Words_Of_Lifereg.png").toPath()));
        shadowOf(activity).clickMenuItem(R.id.menu_play_pause);
        waitFor(MediaJobsTest::playing);
        // Playing the licensed song caches its audio under a name with the full prefix.
        assertTrue(new File(activity.getCacheDir(), "full_cr_Wonderful_Words_Of_Life.mp3").length() > 2);
    }

    @Test
    public void pdfLinkHandsTheDownloadToAViewer() throws Exception {
        BasicViewActivity activity = launch();
        install(activity, "com.example.pdf", filter(Intent.ACTION_VIEW, "application/pdf"));
        // Mounted external storage lets the PDF be copied into the app's external downloads
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.menu_formats);
        settle(activity);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.PDFView).performClick();
        downloadsDone(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("org.velnolor.litehymns.fileprovider", view.getData().getAuthority());
        // The read grant lets the viewer open the content URI without its own file access.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] expected = Files.readAllBytes(Paths.get("stubs/data/PDF/O_For_A_Thousand_Tongues.pdf"));
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "O_For_A_Thousand_Tongues.pdf");
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        // The URI must be the one FileProvider builds for that very copy under the app's
        // authority.
        assertEquals(FileProvider.getUriForFile(activity, "org.velnolor.litehymns.fileprovider", copy), view.getData());
    }

    @Test
    public void scheduledItemExpiry() {
        // A new item with no expiry set already counts as expired.
        ScheduledItem item = new ScheduledItem("_cr_Wonderful_Words_Of_Life");
        assertTrue(item.isExpired());
        item.setExpiry("2099-01-02 11:00:00+0000");
        // The timestamp with its offset is parsed to epoch milliseconds in UTC.
        assertEquals(Instant.parse("2099-01-02T11:00:00Z").toEpochMilli(), item.expiresAt);
        assertFalse(item.isExpired());
        // A time in the past counts as expired.
        item.setExpiry("2001-01-02 11:00:00+0000");
        assertTrue(item.isExpired());
        item.setExpiry("2099-01-02 11:00:00+0000");
        // "0" replaces the earlier future expiry with 0, and 0 counts as expired.
        item.setExpiry("0");
        assertEquals(0, item.expiresAt);
        assertTrue(item.isExpired());
    }
}
