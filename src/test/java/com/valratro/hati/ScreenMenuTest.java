/*
 * Exercises the screens' context and options menu actions the way a user triggers them, through
 * Robolectric shadows. setUp builds a Host on the temporary folder and marks the device as a GSM
 * phone; one test shows that with no phone type the ringtone item is absent. contextItem
 * long-presses a row and clicks the matching entry of the resulting dialog, and optionsItem fires
 * an options-panel action. Both then idle so queued work finishes. Results are read back from the
 * system: soundSize opens the default sound for a type, started and sentText take the next intent
 * the activity started, and ShadowToast gives the latest message.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valratro.hati.stubs.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' other menu actions, picked as a user picks them: setting a track as ringtone, notification or alarm
 * sound, sharing, the about dialog, the episode screen's Up and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {

    /**
     * The three default-sound types, checked together in loops.
     */
    private static final int[] SOUND_TYPES =
            {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Expected length in bytes of the packaged silence track when read back as a default sound.
     */
    private static final int SILENCE_BYTES = 8044;

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(content.getRoot());
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What the remote host holds: the file of stubs/content at that path. */
    private void serve(String path) throws Exception {
        File file = new File(content.getRoot(), path);
        file.getParentFile().mkdirs();
        // Copies from stubs/content relative to the working directory. Files.copy fails if the
        // target already exists, so each path can be served once per test.
        Files.copy(Paths.get("stubs/content", path), file.toPath());
    }

    private <T extends Activity> T launch(String name) throws Exception {
        T activity = host.<T>launch(name).get();
        // Idling after launch lets the screen's list load before any row is touched.
        host.idle();
        return activity;
    }

    private static void phoneType(int type) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets, through the TelephonyManager shadow, the phone type the app sees for the rest of
        // the test.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** Long-presses the row and picks the context menu item with this title; false when the menu has none. */
    private boolean contextItem(ListActivity activity, int row, int title) throws Exception {
        // Rows are taken from the list's child views, so the row must be one of them.
        activity.getListView().getChildAt(row).performLongClick();
        // The context menu shows up as an AlertDialog whose list items are the MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by the localized title from the string resource.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.idle();
                return true;
            }
        }
        // An unmatched menu is dismissed so it does not stay open after the call.
        menu.dismiss();
        return false;
    }

    /** Picks the item of the screen's options menu as a tap on it does. */
    private void optionsItem(Activity activity, int id) throws Exception {
        // performPanelIdentifierAction returns false when nothing handles the id, which fails the
        // assertion.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        host.idle();
    }

    private static Intent started(Activity activity) {
        // Each call takes the next recorded intent, so repeated calls read successive intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String sentText(Activity activity) {
        Intent sent = started(activity);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The size of the default sound of that type as the system reads it, or -1 when it has none. */
    private static int soundSize(Context context, int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // A type with no default sound gives a null URI, reported as -1.
        if (uri == null) {
            return -1;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The byte count read through the content resolver is what the assertions compare.
            return in.readAllBytes().length;
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        // Row 0 of Audio125300 is the packaged Silence track, set here for all three types in
        // turn.
        ListActivity radio = launch("Audio125300");
        assertTrue(contextItem(radio, 0, R.string.audio_context_menu_ringtone));
        assertTrue(contextItem(radio, 0, R.string.audio_context_menu_notification_sound));
        assertTrue(contextItem(radio, 0, R.string.audio_context_menu_alarm_sound));
        for (int type : SOUND_TYPES) {
            assertEquals("type " + type, SILENCE_BYTES, soundSize(radio, type));
        }
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneSetNoSound() throws Exception {
        ListActivity radio = launch("Audio125300");
        // Row 2 is the live stream: the ringtone item is offered, but choosing it only shows a
        // toast.
        assertTrue(contextItem(radio, 2, R.string.audio_context_menu_ringtone));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With external storage removed, setting the sound fails with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(radio, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the ringtone item is missing, so contextItem returns false.
        assertFalse(contextItem(radio, 0, R.string.audio_context_menu_ringtone));
        // None of the earlier attempts in this test may have set any default sound.
        for (int type : SOUND_TYPES) {
            assertEquals("type " + type, -1, soundSize(radio, type));
        }
    }

    @Test
    public void remoteTrackIsFetchedForTheSoundAndAMissingOneSetsNone() throws Exception {
        // Row 1 is the remote track, which has to be served before the app can fetch it.
        serve("example.com/music/track.mp3");
        // The expected size is the length of the stub file itself.
        int bytes = (int) new File("stubs/content/example.com/music/track.mp3").length();
        ListActivity radio = launch("Audio125300");
        assertTrue(contextItem(radio, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(bytes, soundSize(radio, RingtoneManager.TYPE_NOTIFICATION));

        // Deleting the served copy makes the next fetch fail, so no alarm sound is set.
        new File(content.getRoot(), "example.com/music/track.mp3").delete();
        assertTrue(contextItem(radio, 1, R.string.audio_context_menu_alarm_sound));
        assertEquals(-1, soundSize(radio, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void playlistScreenSetsAndSharesItsAssetTrack() throws Exception {
        serve("example.com/music/playlist.m3u");
        ListActivity playlist = launch("Audio132600");
        // The asset track is the last row, after the playlist's entries.
        int silence = playlist.getListAdapter().getCount() - 1;
        assertTrue(contextItem(playlist, silence, R.string.audio_context_menu_ringtone));
        assertEquals(SILENCE_BYTES, soundSize(playlist, RingtoneManager.TYPE_RINGTONE));

        assertTrue(contextItem(playlist, silence, R.string.audio_context_menu_share));
        // The shared text names the track's title.
        assertEquals("Listening to Silence", sentText(playlist));
    }

    @Test
    public void shareSendsTheTrackBeingListenedTo() throws Exception {
        ListActivity radio = launch("Audio125300");
        assertTrue(contextItem(radio, 0, R.string.audio_context_menu_share));
        assertEquals("Listening to Silence", sentText(radio));
        assertTrue(contextItem(radio, 1, R.string.audio_context_menu_share));
        // For the remote track the text carries both its title and its address.
        assertEquals("Listening to Remote track http://example.com/music/track.mp3", sentText(radio));

        // Share from the options menu sends the same text as the Silence row.
        optionsItem(radio, R.id.share);
        assertEquals("Listening to Silence", sentText(radio));
    }

    @Test
    public void aboutShowsTheAboutDialogWithTheAppVersion() throws Exception {
        Activity radio = launch("Audio125300");
        optionsItem(radio, R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 4.6.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void episodeScreenUpReturnsToThePodcastList() throws Exception {
        serve("example.com/podcast/feed.xml");
        ListActivity podcast = launch("Podcast20360");
        ListView list = podcast.getListView();
        // Clicking the first episode only records an intent with the shadow, so the episode screen
        // is built from that intent below.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent opened = started(podcast);
        Podcast20360_Episode episode = Robolectric.buildActivity(Podcast20360_Episode.class, opened).setup().get();
        host.idle();
        assertEquals("Hati Podcast", episode.getSupportActionBar().getTitle());

        // The android.R.id.home view itself may not be clickable; the loop climbs to the first
        // clickable ancestor, the one a tap on Up reaches.
        View home = episode.getWindow().getDecorView().findViewById(android.R.id.home);
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        assertTrue(home.isEnabled() && home.performClick());
        // Up starts the podcast list and finishes the episode screen.
        assertEquals(Podcast20360.class.getName(), started(episode).getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void settingsScreenChangesTheDefaultPlayModeAndItsSummary() throws Exception {
        serve("example.com/podcast/feed.xml");
        Activity podcast = launch("Podcast20360");
        optionsItem(podcast, R.id.preferences);
        PodcastPreferences settings =
                Robolectric.buildActivity(PodcastPreferences.class, started(podcast)).setup().get();
        // The summary shows the label of the current choice, Stream at first.
        ListPreference playMode = (ListPreference) settings.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // Row 0 of the settings list is the play mode preference; clicking it opens its choice
        // dialog.
        settings.getListView().performItemClick(settings.getListView().getChildAt(0), 0, 0);
        host.idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 1 is Download and play; both the summary and the stored default follow it.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.idle();
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }
}
