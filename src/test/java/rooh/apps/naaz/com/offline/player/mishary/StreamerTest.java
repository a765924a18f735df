/*
 * Exercises Streamer and its PlayerService under Robolectric through the activity's player bar and
 * the service's notification. Robolectric only records a startService call, so tapCircle reads the
 * recorded intent, creates the service once per test and delivers each start by hand; time moves
 * forward only through idle, which runs the player's posted updates. Every clip is reported as 200
 * s long and AsyncTask work runs at once, so the numbers below follow from 200 s and the idled
 * milliseconds. Playback state lives in Streamer's static members and outlives one test, which is
 * why tearDown stops playback and removes the notification.
 */
package rooh.apps.naaz.com.offline.player.mishary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import rooh.apps.naaz.com.offline.PrefStore;
import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.offline.QuranActivityTest;
import rooh.apps.quran.mishary.yaseen.R;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest {
    private Application app = RuntimeEnvironment.getApplication();
    private ActivityController<QuranActivity> controller;
    private QuranActivity activity;
    /**
     * Created on the first tap and reused after that, as a running service receives later starts.
     */
    private Streamer.PlayerService service;

    @Before
    public void setUp() throws Exception {
        QuranActivityTest.resetPrefs();
        // the host's part: the clip lasts 200 s, and the preparer's work runs when it is queued
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(QuranActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Streamer.stopPlayback(app);
        Streamer.PlayerService.removeNotification();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the player circle and runs the service start that it asks for, as the system would. */
    private void tapCircle() {
        activity.findViewById(R.id.download_circle).performClick();
        // getNextStartedService removes the intent it returns, so each tap reads exactly its own
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Streamer.PlayerService.class.getName(), started.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(Streamer.PlayerService.class, started).create().get();
        }
        service.onStartCommand(started, 0, 1);
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(View view) {
        // Identifies an image by the drawable resource it was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // 2099 is the id the service posts its notification under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2099);
    }

    /** Shows the notification's expanded view as the system would, so its buttons can be tapped. */
    private View notificationView() {
        // Inflates the expanded RemoteViews into a throwaway parent to get real views.
        return notification().bigContentView.apply(app, new FrameLayout(app));
    }

    private void tapNotification(int id) {
        notificationView().findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void circleStartsTheServiceWhichPostsItsNotificationAndPlays() {
        // A saved seek of 50 % starts the 200 s clip at 100 s; after 5.5 s of playback the clock
        // reads 105 s, 01:45, and the bar 52, since 105 / 200 is 52.5 % cut down.
        PrefStore.saveLastSeek(50);
        tapCircle();
        assertEquals(notification(), shadowOf(service).getLastForegroundNotification());
        View shown = notificationView();
        assertEquals("\u200eسورة بِسْْ", ((TextView) shown.findViewById(R.id.status_bar_reciter_name1)).getText().toString());
        assertEquals(R.drawable.apollo_holo_dark_pause, imageOf(shown.findViewById(R.id.status_bar_play)));
        assertNotNull(((ImageView) shown.findViewById(R.id.status_bar_album_art)).getDrawable());
        assertTrue(Streamer.isPlaying());
        assertEquals("03:20", text(R.id.end_time));
        idle(5500);
        assertEquals("01:45", text(R.id.start_time));
        assertEquals(52, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(R.drawable.pause, imageOf(activity.findViewById(R.id.play)));
    }

    @Test
    public void circleAndNotificationButtonPauseAndResume() {
        tapCircle();
        // A second tap pauses; the paused start time carries an animation, which resuming clears.
        tapCircle();
        assertFalse(Streamer.isPlaying());
        assertEquals(R.drawable.play, imageOf(activity.findViewById(R.id.play)));
        assertEquals(R.drawable.apollo_holo_dark_play, imageOf(notificationView().findViewById(R.id.status_bar_play)));
        assertNotNull(activity.findViewById(R.id.start_time).getAnimation());
        tapNotification(R.id.status_bar_play);
        assertTrue(Streamer.isPlaying());
        assertEquals(R.drawable.pause, imageOf(activity.findViewById(R.id.play)));
        assertEquals(R.drawable.apollo_holo_dark_pause, imageOf(notificationView().findViewById(R.id.status_bar_play)));
        assertNull(activity.findViewById(R.id.start_time).getAnimation());
        tapNotification(R.id.status_bar_play);
        assertFalse(Streamer.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheSurahWithinItsRangeAndRestart() {
        tapCircle();
        idle(5000);
        // Next moves from surah 1 to 2 and restarts it at 00:00 while still playing.
        tapNotification(R.id.status_bar_next);
        assertEquals("2", PrefStore.getLastSurahNumber());
        assertTrue(Streamer.isPlaying());
        assertEquals("00:00", text(R.id.start_time));
        tapNotification(R.id.status_bar_prev);
        // Two steps back from 2 stop at 1, and next from 114 stays at 114, so the number is held
        // within 1 to 114.
        tapNotification(R.id.status_bar_prev);
        assertEquals("1", PrefStore.getLastSurahNumber());
        PrefStore.saveLastSurahNumber("114");
        tapNotification(R.id.status_bar_next);
        assertEquals("114", PrefStore.getLastSurahNumber());
    }

    @Test
    public void exitRemovesTheNotificationStopsAndFinishes() {
        tapCircle();
        // The collapse button removes the notification, stops playback and finishes the activity.
        tapNotification(R.id.status_bar_collapse);
        assertNull(notification());
        assertFalse(Streamer.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        tapCircle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(25);
        // setProgress alone does not reach the listener as a user change, so the listener is
        // called directly with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 25, true);
        // The bar stays disabled while the seek is pending and is enabled again within 100 ms, at
        // 25 % of 200 s, 00:50.
        assertFalse(seekBar.isEnabled());
        idle(100);
        assertEquals("00:50", text(R.id.start_time));
        assertTrue(seekBar.isEnabled());
        assertNull(activity.findViewById(R.id.download_circle).getAnimation());
    }

    @Test
    public void repeatRestartsAFinishedTrackElseStopsTillPlayIsTapped() {
        shadowOf(activity).clickMenuItem(R.id.repeat);
        assertTrue(PrefStore.isOnRepeat());
        tapCircle();
        // 201 s runs past the 200 s end; with repeat on, the track starts again.
        idle(201000);
        assertTrue(Streamer.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.repeat);
        assertFalse(PrefStore.isOnRepeat());
        // With repeat off the finished track stops, the saved seek resets to 0 and the button
        // shows play until it is tapped.
        idle(201000);
        assertFalse(Streamer.isPlaying());
        assertEquals(0, PrefStore.getLastSeek());
        assertEquals(R.drawable.play, imageOf(activity.findViewById(R.id.play)));
        tapNotification(R.id.status_bar_play);
        assertTrue(Streamer.isPlaying());
    }

    @Test
    public void focusLossPausesAndRegainResumesOnlyWhatItPaused() {
        tapCircle();
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A pause from a transient focus loss is undone by the next gain; after the user pauses
        // with the circle, a loss and a gain leave it paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(Streamer.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Streamer.isPlaying());
        tapCircle();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(Streamer.isPlaying());
    }

    @Test
    public void leavingSavesThePlaybackStateAndANewActivityShowsIt() {
        tapCircle();
        // 50.5 s of 200 s is 25.25 %, saved as 25 when onPause runs; the new activity then shows
        // 25 % of 200 s, 00:50.
        idle(50500);
        tapCircle();
        controller.pause();
        assertEquals(25, PrefStore.getLastSeek());
        QuranActivity returned = Robolectric.buildActivity(QuranActivity.class).setup().get();
        assertEquals(25, ((SeekBar) returned.findViewById(R.id.seekbar)).getProgress());
        assertEquals("00:50", ((TextView) returned.findViewById(R.id.start_time)).getText().toString());
        assertEquals("03:20", ((TextView) returned.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void stickyRestartKeepsTheServiceUpWithoutPlaying() {
        // Built with no intent, as the system restarts a sticky service: a null start returns
        // START_STICKY but neither plays nor posts a notification.
        Streamer.PlayerService restarted = Robolectric.buildService(Streamer.PlayerService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertFalse(Streamer.isPlaying());
        assertNull(notification());
        tapCircle();
        assertTrue(Streamer.isPlaying());
        Streamer.stopPlayback(app);
        assertFalse(Streamer.isPlaying());
        // Stopping resets the shown time to 00:00.
        assertEquals("00:00", text(R.id.start_time));
    }
}
