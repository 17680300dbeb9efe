/*
 * Drives MainActivity under Robolectric the way a user would and checks playback, the row
 * toolbars, setting default tones, and Favorites. start() runs before each test: it resets the
 * static fragment slots, registers tone lengths with the shadow media player and builds a resumed
 * activity. The helpers reach rows through MainActivity.mFragments and advance simulated time with
 * idle(), so that animations, timers, completions and dialog clicks run.
 */
package com.galvorio.realtunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the jobs through MainActivity as a user does: taps, long presses and swipes.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTunesTest {
    /**
     * The controller is kept so a test can drive lifecycle steps, from a single pause to a full
     * destroy and restart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Robolectric empties the main looper between tests: nineoldandroids would wait for the frame
        // message of an icon flip left running by the test before.
        ValueAnimator.clearAllAnimations();
        // The array is replaced before the activity is built, so slots left over from an earlier
        // activity do not linger.
        MainActivity.mFragments = new TonesListFragment[MainActivity.TONES.length];
        // Lengths are registered before any tone is played, so the shadow player knows each tone's
        // duration.
        StartApp.giveToneLengths();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // pager and its rows are laid out before any tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within the given simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View row(int list, int position) {
        // This returns a child view, which matches the list position only while the list is
        // unscrolled.
        return MainActivity.mFragments[list].getListView().getChildAt(position);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvToneName)).getText().toString();
    }

    private static ShadowMediaPlayer.State playerState(int list) {
        return shadowOf(MainActivity.mFragments[list].mPlayer).getState();
    }

    @Test
    public void startShowsEachListTitledWithItsTones() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Tones", pager.getAdapter().getPageTitle(0));
        assertEquals("Favorites", pager.getAdapter().getPageTitle(1));
        ListView tones = MainActivity.mFragments[0].getListView();
        assertEquals(3, tones.getChildCount());
        assertEquals("Low Chime", title(row(0, 0)));
        assertEquals("High Chime", title(row(0, 2)));
        assertEquals("0:03 ", ((TextView) row(0, 2).findViewById(R.id.tvDuration)).getText().toString());
        assertEquals(0, MainActivity.mFragments[1].getListView().getChildCount());
    }

    @Test
    public void tappingARowPlaysItsToneAndTappingAgainStopsIt() {
        row(0, 0).performClick();
        idle(1000);
        MediaPlayer player = MainActivity.mFragments[0].mPlayer;
        assertEquals(R.raw.chime_low, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, row(0, 0).findViewById(R.id.pauseFlipper).getVisibility());
        assertEquals(View.INVISIBLE, row(0, 0).findViewById(R.id.btnPlay).getVisibility());
        int progress = ((ProgressBar) row(0, 0).findViewById(R.id.timer_progress)).getProgress();
        // 1000 ms of the 2060 ms given for Low Chime is about 48.5 percent of it, inside the
        // accepted range of 40 to 50.
        assertTrue("progress " + progress, progress >= 40 && progress <= 50);

        row(0, 0).performClick();
        idle(1000);
        // END is the shadow state after release(), so the second tap must release the player, not
        // merely pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.INVISIBLE, row(0, 0).findViewById(R.id.pauseFlipper).getVisibility());
        assertEquals(View.VISIBLE, row(0, 0).findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void anotherRowSwitchesAndTheEndOrLeavingStopsPlayback() {
        row(0, 0).performClick();
        idle(100);
        MediaPlayer first = MainActivity.mFragments[0].mPlayer;
        row(0, 1).performClick();
        // The first player must be released by the switch to another row.
        idle(700);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.chime_mid, shadowOf(MainActivity.mFragments[0].mPlayer).getSourceResId());
        assertEquals(View.INVISIBLE, row(0, 0).findViewById(R.id.pauseFlipper).getVisibility());
        assertEquals(View.VISIBLE, row(0, 1).findViewById(R.id.pauseFlipper).getVisibility());

        // The 2 s tone ends: its icon flips back.
        idle(2500);
        // By now 3200 ms have passed since Mid Chime started, which is beyond its 2060 ms length,
        // so its completion has fired.
        assertEquals(View.VISIBLE, row(0, 1).findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.INVISIBLE, row(0, 1).findViewById(R.id.pauseFlipper).getVisibility());

        // The next tap releases the ended player. Swiping to Favorites stops the tone.
        MediaPlayer ended = MainActivity.mFragments[0].mPlayer;
        // The ended player stays as mPlayer until the next tap replaces and releases it.
        row(0, 2).performClick();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // After the swipe to page 1, page 0's player is released.
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, playerState(0));

        // Leaving the app stops the tone.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // Back on page 0, a fresh tap plays again, so the pause check below starts from STARTED.
        row(0, 2).performClick();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(0));
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, playerState(0));
    }

    @Test
    public void theArrowOpensAndClosesOneToolbarAtATime() {
        View first = row(0, 0).findViewById(R.id.toolbar);
        View second = row(0, 1).findViewById(R.id.toolbar);
        // 400 ms lets the toolbar animation finish. An opened toolbar ends with a bottom margin of
        // 0, which is the end value of ExpandAnimation's opening run.
        row(0, 0).findViewById(R.id.btnMore).performClick();
        idle(400);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(0, ((android.widget.LinearLayout.LayoutParams) first.getLayoutParams()).bottomMargin);

        row(0, 0).findViewById(R.id.btnMore).performClick();
        idle(400);
        assertEquals(View.GONE, first.getVisibility());

        row(0, 0).findViewById(R.id.btnMore).performClick();
        idle(400);
        // Opening the second row's toolbar closes the first, so only one stays open.
        row(0, 1).findViewById(R.id.btnMore).performClick();
        idle(400);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    /** Opens the row's toolbar and taps one of its buttons; returns what was inserted. */
    private ShadowContentResolver.InsertStatement tapAction(int position, int button) {
        // The shadow resolver records every insert in order, so the last entry is the one this tap
        // made.
        row(0, position).findViewById(R.id.btnMore).performClick();
        idle(400);
        row(0, position).findViewById(button).performClick();
        idle(400);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1);
    }

    private Uri defaultUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** MediaStore's table of files, where a path can be entered only once. */
    public static class MediaFiles extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database, which lasts only as long as
         * this provider does.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Because _data is UNIQUE, a second insert of the same path fails: db.insert() returns
            // -1 and insert() gives null.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title, mime_type,"
                    + " is_ringtone, is_notification, is_alarm, is_music)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("files", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The uri is ignored, so every MediaStore uri reads the same files table.
            return db.query("files", columns, selection, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Only this test backs MediaStore with MediaFiles, so the unique path rule applies only here.
     */
    @Test
    public void setRingtoneSavesTheToneAndMakesItTheDefault() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY));
        ShadowContentResolver.InsertStatement insert = tapAction(2, R.id.setRingtone);

        assertEquals("High Chime is now your ringtone", ShadowToast.getTextOfLatestToast());
        // The tone's copy is named after its resource id in the app's external files dir, and it
        // must match the raw resource byte for byte.
        File saved = new File(activity.getExternalFilesDir(null), String.valueOf(R.raw.chime_high));
        byte[] raw;
        try (InputStream in = activity.getResources().openRawResource(R.raw.chime_high)) {
            raw = in.readAllBytes();
        }
        assertArrayEquals(raw, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The new default must be a row under the uri the tone was inserted into.
        assertTrue(defaultUri(RingtoneManager.TYPE_RINGTONE).toString().startsWith(insert.getUri() + "/"));

        // Set again: the path is entered already, and the default stays on its entry.
        Uri first = defaultUri(RingtoneManager.TYPE_RINGTONE);
        // The second insert of the same path fails in MediaFiles, yet the default must stay on the
        // first row.
        tapAction(2, R.id.setRingtone);
        assertEquals(first, defaultUri(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSetTheirOwnType() {
        ShadowContentResolver.InsertStatement notification = tapAction(0, R.id.setNotification);
        assertEquals("Low Chime is now your notification", ShadowToast.getTextOfLatestToast());
        assertTrue(notification.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // Each action sets only its own type flag.
        assertFalse(notification.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        ShadowContentResolver.InsertStatement alarm = tapAction(1, R.id.setAlarm);
        assertEquals("Mid Chime is now your alarm", ShadowToast.getTextOfLatestToast());
        assertTrue(alarm.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(alarm.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        assertNotNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(defaultUri(RingtoneManager.TYPE_ALARM));
        assertFalse(defaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(defaultUri(RingtoneManager.TYPE_ALARM)));
        // Setting the notification and alarm tones leaves the ringtone default unset.
        assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
    }

    /** Long-presses a row and answers the dialog; returns its message. */
    private String favoriteDialog(int list, int position, int answer) {
        // A long press opens the Favorites dialog for that row.
        row(list, position).performLongClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // idle() afterwards lets the click handler, the save and the Favorites reload run.
        dialog.getButton(answer).performClick();
        idle(100);
        return message;
    }

    private static List<String> favoriteRows() {
        List<String> titles = new ArrayList<>();
        // These are the rows on page 1, the Favorites page.
        for (int i = 0; i < MainActivity.mFragments[1].getListView().getChildCount(); i++) {
            titles.add(title(row(1, i)));
        }
        return titles;
    }

    @Test
    public void favoritesAreAddedRemovedAndKept() {
        assertEquals("Add High Chime to Favorites?", favoriteDialog(0, 2, AlertDialog.BUTTON_POSITIVE));
        favoriteDialog(0, 0, AlertDialog.BUTTON_POSITIVE);
        // Favorites keep the order in which tones were added.
        assertEquals(Arrays.asList("High Chime", "Low Chime"), favoriteRows());

        // After High Chime is removed, Low Chime moves to row 0, so the next dialog, which is
        // cancelled, is about Low Chime and leaves it in place.
        assertEquals("Remove High Chime from Favorites?", favoriteDialog(1, 0, AlertDialog.BUTTON_POSITIVE));
        favoriteDialog(1, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Low Chime"), favoriteRows());

        // A restart: new statics, a new MainActivity.
        controller.pause().stop().destroy();
        // Emptying the static Favorites slot makes the new activity show only what loadFavorites()
        // reads back from preferences.
        MainActivity.TONES[MainActivity.FAVORITES] = new MainActivity.ToneEntry[0];
        start();
        assertEquals(Arrays.asList("Low Chime"), favoriteRows());
    }

    @Test
    public void aFavoriteIsNotAddedTwice() {
        favoriteDialog(0, 1, AlertDialog.BUTTON_POSITIVE);
        // The second OK finds Mid Chime already present and adds nothing.
        favoriteDialog(0, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Mid Chime"), favoriteRows());
    }
}
