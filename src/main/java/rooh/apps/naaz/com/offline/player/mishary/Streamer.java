/*
 * Plays a bundled recitation for QuranActivity and mirrors its state in the activity's views and
 * in a media notification. Streamer keeps one shared MediaPlayer and the activity's seek bar, time
 * labels and buttons in static fields. PlayerService is the foreground service that owns the
 * notification. The activity calls attachToActivity to bind the views, then startPlayerService.
 * onStartCommand builds the notification and calls playSurah, which either creates a player and
 * loads it through AudioPreparer or toggles pause on the existing player. Notification buttons
 * send ACTION_* broadcasts to controlReceiver. Position, times and surah are kept in PrefStore so
 * a later bind can restore them.
 */
package rooh.apps.naaz.com.offline.player.mishary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import rooh.apps.naaz.com.offline.FontSpan;
import rooh.apps.naaz.com.offline.PrefStore;
import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.offline.TimeFormat;
import rooh.apps.naaz.com.offline.data.OfflineStore;
import rooh.apps.naaz.com.offline.model.Surah;
import rooh.apps.naaz.com.offline.dialog.SweetAlertDialog;
import rooh.apps.quran.mishary.yaseen.R;

public class Streamer {

	/**
	 * Its progress is read as a percentage of the track: callers multiply duration / 100 by it to
	 * get a position in milliseconds.
	 */
	private static SeekBar seekBar;
	/**
	 * Track length in milliseconds, set only in onPrepared. It stays 0 until a track has been
	 * prepared, so seeking from the bar before then goes to position 0.
	 */
	private static int duration;
	/**
	 * The single player shared by the activity views, the service and the receiver. A null value
	 * means no track is loaded: playSurah then builds a new player instead of toggling pause.
	 */
	private static MediaPlayer mediaPlayer;
	private static ImageView playButton;
	private static ImageView downloadCircle;

	public static TextView startTimeView;
	public static TextView endTimeView;
	private static final Handler progressHandler = new Handler();



	/**
	 * Each action is the class's canonical name followed by a fixed suffix. onCreate registers
	 * controlReceiver for exactly these four actions, and buildNotification wires them to the
	 * notification buttons.
	 */
	public static final String ACTION_PAUSE = Streamer.class.getCanonicalName()
			+ "rooh.apps.naaz.com.quran.player.SERVICE_PAUSE";
	public static final String ACTION_NEXT = Streamer.class.getCanonicalName()
			+ "rooh.apps.naaz.com.quran.player.SERVICE_NEXT";
	public static final String ACTION_PREV = Streamer.class.getCanonicalName()
			+ "rooh.apps.naaz.com.quran.player.SERVICE_PREV";
	public static final String ACTION_EXIT = Streamer.class.getCanonicalName()
			+ "rooh.apps.naaz.com.quran.player.SERVICE_EXIT";

	private static String audioSource;
	/**
	 * A full turn around the view's centre. It spins downloadCircle while a track loads or a seek
	 * runs, and the click handler checks it to ignore taps in that time.
	 */
	public static final Animation rotateAnimation = new RotateAnimation(0, 360,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	static {
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
	}
	/**
	 * Fades from invisible to visible over 500 ms and back, without end. Applied to startTimeView,
	 * it makes the elapsed time blink while nothing is playing.
	 */
	private static final Animation fadeAnimation;

	static {
		fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(500);
		fadeAnimation.setStartOffset(20);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
		fadeAnimation.setRepeatCount(Animation.INFINITE);
	}

	private static Random random = new Random();

	/**
	 * Posted through progressHandler. updateProgress re-posts it every 100 ms while the player
	 * plays, and pausing or stopping removes it.
	 */
	private static final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};




	/**
	 * Persists the bar percentage and the elapsed-time text. The player is released only when it
	 * is not playing, so a running recitation keeps going after the activity leaves.
	 */
	public static void savePlaybackState() {
		PrefStore.saveLastSeek(seekBar.getProgress());
		PrefStore.saveLastStartTime(startTimeView.getText().toString());
		if(mediaPlayer!=null && !mediaPlayer.isPlaying()){
			mediaPlayer.release();
			mediaPlayer=null;
		}

	}

	public static void stopPlayback(Context context) {
		// stop sits in its own try because it can throw in some player states, and a failure there
		// must not skip the release and the view reset below.
		try {
			if (mediaPlayer != null)
				mediaPlayer.stop();
		} catch (Exception e) {
		}
		try {
			if (mediaPlayer != null){
				mediaPlayer.reset();
				mediaPlayer.release();
			}
			// Nulling the field makes the next playSurah create and prepare a fresh player.
			mediaPlayer = null;
			if (downloadCircle != null){
				downloadCircle.clearAnimation();
				downloadCircle.setColorFilter(QuranActivity.colorWhite, PorterDuff.Mode.MULTIPLY);
			}
			if (seekBar != null)
				seekBar.setProgress(0);

			if (startTimeView != null) {
				startTimeView.setText(TimeFormat.formatTime(0));
				startTimeView.startAnimation(fadeAnimation);
			}

			if (playButton != null)
				playButton.setImageDrawable(ContextCompat.getDrawable(context,
						R.drawable.play));

			// Without this the 100 ms updater would keep posting against a released player.
			progressHandler.removeCallbacks(progressUpdater);

		} catch (Exception e) {
		}
	}

	/**
	 * Binds the static view fields to the activity and restores the saved seek, times and surah
	 * name. A stale view from an earlier activity is therefore replaced on every attach.
	 */
	private static void bindPlayerViews(final QuranActivity activity) {

		seekBar = activity.findViewById(R.id.seekbar);
		seekBar.setProgress(PrefStore.getLastSeek());

		playButton = activity
				.findViewById(R.id.play);
		downloadCircle = activity
				.findViewById(R.id.download_circle);

		startTimeView = activity.findViewById(R.id.start_time);
		endTimeView = activity.findViewById(R.id.end_time);
		startTimeView.setText(PrefStore.getLastStartTimeNew());
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			startTimeView.startAnimation(fadeAnimation);
		}

		endTimeView.setText(PrefStore.getLastEndTime());
		String currSurahNumber = PrefStore.getLastSurahNumber();
		// Surah numbers are 1-based strings, so "36" reads list index 35. A non-numeric or
		// out-of-range number throws here.
		Surah s = new OfflineStore(activity).getAllSurahs().get(
				Integer.parseInt(currSurahNumber) - 1);
		PrefStore.saveLastSurahName(s.getName());



		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && mediaPlayer != null) {
					// Integer division runs first. For a duration of 245678 ms and progress 50,
					// this gives 2456 * 50 = 122800 ms.
					int newSeek = duration / 100 * seekBar.getProgress();
					mediaPlayer.seekTo(newSeek);
					String currentTime = TimeFormat.formatTime(mediaPlayer
							.getCurrentPosition());
					startTimeView.setText(currentTime);
					// While playing, the bar is locked and the circle spins. The seek-complete
					// listener in playSurah enables the bar again and stops the spin.
					if (mediaPlayer.isPlaying()) {
						Streamer.seekBar.setEnabled(false);
						downloadCircle.setColorFilter(QuranActivity.colorOrange,
								PorterDuff.Mode.MULTIPLY);
						downloadCircle.startAnimation(rotateAnimation);
					}
				}
			}
		});

		downloadCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A rotation that has started but not ended means a load or seek is still running,
				// so the tap is dropped rather than sending another start.
				if (downloadCircle != null
						&& rotateAnimation.hasStarted()
						&& !rotateAnimation.hasEnded()) {
					return;
				}

				String lastSurahNumber = PrefStore.getLastSurahNumber();
				String reciterName = PrefStore.getReciterName();

				// The service toggles pause when the source is unchanged, so this tap works as a
				// play/pause button.
				startPlayerService(activity, reciterName, lastSurahNumber);

			}
		});


		// Rebinding while audio continues must show the pause icon, since the layout's own icon is
		// not known here.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			playButton.setImageDrawable(ContextCompat.getDrawable(activity,
					R.drawable.pause));


	}


	public static void attachToActivity(final QuranActivity activity,
										String reciterName, String surahNumber) {

		bindPlayerViews(activity);

	}

	/**
	 * surahNumber travels as the "surahNumber" extra. Every call reaches onStartCommand,
	 * which toggles play/pause when the source is unchanged.
	 */
	public static void startPlayerService(QuranActivity activity, String reciterName, String surahNumber) {

		try {
			// The activity argument is not used: both the intent context and startService come
			// from QuranActivity.getInstance().
			Intent playerIntent = new Intent(QuranActivity.getInstance(),
					PlayerService.class);
			playerIntent.putExtra("reciter", reciterName);
			playerIntent.putExtra("surahNumber", surahNumber);
			QuranActivity.getInstance().startService(playerIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Refreshes the activity for the given 1-based surah number. Failures, such as a missing
	 * activity instance, are swallowed so that a track change is never aborted.
	 */
	private static void openSurah(String number) {

		try {
			QuranActivity.getInstance().onDataRefreshed();
			QuranActivity.getInstance()
					.onFontSizeChanged(
							Integer.parseInt(number) - 1);
		} catch (Exception e) {
		}

	}

	// Refreshes the seek bar and elapsed time, and re-posts itself while playing.
	private static void updateProgress() {
		long currentPosition;
		double currentSeconds;
		long totalSeconds;
		try {
			// When mediaPlayer is null or released, these calls throw and the method returns
			// without re-posting, so the update loop ends.
			long totalDuration = mediaPlayer.getDuration();
			currentPosition = mediaPlayer.getCurrentPosition();
			// The division is on longs, so seconds are whole. At 61500 ms of 245678 ms it gives 61
			// and 245, and the percentage below is 61 / 245 * 100 = 24.9, stored as progress 24.
			currentSeconds = currentPosition / 1000;
			totalSeconds = totalDuration / 1000;
		} catch (Exception e) {
			return;
		}
		double percentage = currentSeconds / totalSeconds * 100;
		try {
			int progress = Double.valueOf(percentage).intValue();
			seekBar.setProgress(progress);
			String currentTime = TimeFormat.formatTime(currentPosition);
			startTimeView.setText(currentTime);
			// Saves the raw millisecond position, which bindPlayerViews later shows through
			// getLastStartTimeNew.
			PrefStore.saveLastStartTimeNew(currentPosition);
			if (mediaPlayer.isPlaying()) {
				// This loop stops by itself once the player pauses or completes.
				progressHandler.postDelayed(progressUpdater, 100);
			}
		} catch (Exception e) {
		}
	}

	public static class PlayerService extends Service implements
			AudioManager.OnAudioFocusChangeListener {
		/**
		 * Static so that controlReceiver and playSurah, which are static, can share the values the
		 * last start intent delivered.
		 */
		public static String reciter;
		public static String surahNumber;
		/**
		 * True only between a successful onStartCommand and removeNotification. onAudioFocusChange
		 * ignores focus events while it is false.
		 */
		static boolean active;
		/**
		 * Set in onStartCommand and cleared in onDestroy. playSurah and getSurahs read it, so
		 * playSurah must not run before the service has started.
		 */
		private static PlayerService instance;
		private static Notification notification;
		private static RemoteViews notifSmall;
		private static RemoteViews notifExpanded;
		private static PendingIntent contentIntent;
		private static String currentSurahName;
		private static NotificationManager notificationManager;
		/**
		 * The surah now sounding, or null while paused or after exit. lastSurah keeps the last one
		 * chosen, so a resume can restore playingSurah.
		 */
		private static String playingSurah;
		private static String lastSurah;
		private static BroadcastReceiver controlReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {

				try {

					// ACTION_PAUSE toggles: it starts a paused player and pauses a playing one. A
					// released player, e.g. after the track completed, loads the last surah again.
					if (intent.getAction().equals(ACTION_PAUSE)) {

						// Passed to updatePlayIcon. Only the branch that pauses sets it, so the
						// other two branches show the pause icon.
						boolean paused = false;
						if (mediaPlayer == null) {
							playingSurah = lastSurah;
							playSurah(context, reciter, lastSurah);
						} else if (!mediaPlayer.isPlaying()) {
							playButton.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.pause));
							mediaPlayer.start();
							startTimeView.clearAnimation();
							updateProgress();
							playingSurah = lastSurah;
						} else {
							mediaPlayer.pause();
							playingSurah = null;
							progressHandler.removeCallbacks(progressUpdater);
							startTimeView.startAnimation(fadeAnimation);
							playButton.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.play));
							paused = true;

						}
						try {
							QuranActivity.getInstance().onDataRefreshed();
						} catch (Exception e) {

						}
						updatePlayIcon(paused);



					}
					if (intent.getAction().equals(ACTION_NEXT)) {
						String surahNumber = PrefStore.getLastSurahNumber();
						int currentSurahNumber = Integer.parseInt(surahNumber);
						// 114 is the last surah, so NEXT there does nothing. From 113 it moves to
						// 114.
						if (currentSurahNumber < 114) {
							playingSurah = String.valueOf(currentSurahNumber + 1);
							lastSurah = playingSurah;
							// Re-posts the current notification under the shared id 2099 before
							// the new track loads.
							notificationManager.notify(2099, notification);
							surahNumber = playingSurah;
							String reciterName = PrefStore.getReciterName();
							PrefStore.saveLastSurahNumber(surahNumber);
							playSurah(context, reciterName, surahNumber);
							// The seek is reset after playSurah. This still comes before
							// onPrepared reads it, because loading finishes later through
							// AudioPreparer.
							PrefStore.saveLastSeek(0);
							try {
								PrefStore.saveLastSurahName(instance
										.getSurahs()
										.get(Integer.parseInt(surahNumber) - 1)
										.getName());
								openSurah(surahNumber);
							} catch (Exception e) {
							}

						}
					}
					if (intent.getAction().equals(ACTION_PREV)) {
						String surahNumber = PrefStore.getLastSurahNumber();
						int currentSurahNumber = Integer.parseInt(surahNumber);
						// The lower bound is surah 1, so PREV on surah 1 is ignored.
						if (currentSurahNumber > 1) {
							playingSurah = String.valueOf(currentSurahNumber - 1);
							lastSurah = playingSurah;
							notificationManager.notify(2099, notification);
							surahNumber = playingSurah;
							String reciterName = PrefStore.getReciterName();
							PrefStore.saveLastSurahNumber(surahNumber);
							playSurah(context, reciterName, surahNumber);
							PrefStore.saveLastSeek(0);
							try {
								PrefStore.saveLastSurahName(instance
										.getSurahs()
										.get(Integer.parseInt(surahNumber) - 1)
										.getName());
								openSurah(surahNumber);
							} catch (Exception e) {
							}

						}
					}
					// Exit tears down in order: it drops the notification and foreground state,
					// releases the player, stops the service and closes the activity.
					if (intent.getAction().equals(ACTION_EXIT)) {
						removeNotification();
						playingSurah=null;
						stopPlayback(context);
						if (instance != null)
							instance.stopSelf();
						if (QuranActivity.getInstance() != null)
							QuranActivity.getInstance().finish();
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		/**
		 * A lazy cache shared across service instances and filled by getSurahs on first use.
		 */
		public static List<Surah> surahs;
		private AudioManager audioManager;
		private NotificationCompat.Builder notificationBuilder;




		/**
		 * Decodes the default album art. Any Exception or Error, such as running out of memory, is
		 * swallowed, and the method returns null, so the notification shows no art.
		 */
		private static Bitmap loadAlbumArt(Context context) {
			Bitmap albumArt = null;

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();

				albumArt = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.default_album_art1, opts);
			} catch (Error error) {

			} catch (Exception error) {

			}

			return albumArt;
		}

		public static void removeNotification() {
			try {
				if (instance != null)
					instance.stopForeground(true);
				NotificationManager notificationManager = (NotificationManager) QuranActivity.getInstance().getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(2099);
			} catch (Exception e) {

			}
			// Runs even if the calls above failed, so focus changes stop driving playback after an
			// exit.
			active = false;
		}

		public static void playSurah(final Context context, String reciter,
									 final String surahNumber) {
			PlayerService.reciter = reciter;
			String offlineAudioSource = PrefStore.getAudioPath(surahNumber,
					context);

			// This needs instance, so it throws if the service has not run onStartCommand yet.
			currentSurahName = instance.getSurahs()
					.get(Integer.parseInt(surahNumber) - 1).getName();
			PrefStore.saveLastSurahName(currentSurahName);
			// The player is dropped only when the path differs and either path does not end with
			// reciter, "/", the padded number and ".mp3". A match on that suffix keeps the player
			// and falls through to the pause toggle.
			if (mediaPlayer != null && audioSource != null
					&& !audioSource.equals(offlineAudioSource)) {
				String matchString = reciter + "/"
						+ TimeFormat.padLeadingZeros(surahNumber) + ".mp3";
				if (!audioSource.endsWith(matchString)
						|| !offlineAudioSource.endsWith(matchString)) {
					stopPlayback(context);
				}
			}
			audioSource = offlineAudioSource;
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled, so MediaPlayer does not go on
						// to call its completion listener.
						return true;
					}
				});

				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						seekBar.setSecondaryProgress(percent);

					}
				});

				if (offlineAudioSource.contains("http://"))
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer
						.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

							@Override
							public void onSeekComplete(MediaPlayer mp) {
								try {
									seekBar.setEnabled(true);

									PrefStore
											.saveLastSurahName(instance
													.getSurahs()
													.get(Integer.parseInt(PrefStore
															.getLastSurahNumber()) - 1)
													.getName());
									downloadCircle.setColorFilter(
											QuranActivity.colorWhite,
											PorterDuff.Mode.MULTIPLY);
									downloadCircle.clearAnimation();
								} catch (Exception e) {

								}
							}
						});

				// This holds per player instance. A new player, built after a stop, starts again
				// with the flag false.
				final AtomicBoolean duplicateCompletion = new AtomicBoolean(
						false);
				// onPostExecute later replaces this listener, because a MediaPlayer keeps only one
				// completion listener.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							// the first completion callback is ignored
							if (!duplicateCompletion.get())
							{
								duplicateCompletion.set(true);
								return;
							}

							playButton
									.setImageDrawable(ContextCompat.getDrawable(context,
											R.drawable.play));

							seekBar.setProgress(0);

						} catch (Exception e) {
						}
					}

				});
				// The pause icon is shown at once, before the asynchronous load has finished.
				playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause));
				try {
					new AudioPreparer(context, offlineAudioSource, surahNumber).execute();

				} catch (Exception e) {
					try {
						// Builds the error text and styles the quoted surah name in bold italic.
						// The span runs from the first occurrence of the quoted name for its full
						// length.
						String quotedSurahName = "'" + currentSurahName + "'";
						String msg = context.getString(
								R.string.error_occured_msg,
								quotedSurahName + ".");
						SpannableStringBuilder builder = new SpannableStringBuilder(
								msg);

						builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), msg
										.indexOf(quotedSurahName), msg.indexOf(quotedSurahName)
										+ quotedSurahName.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);



						SweetAlertDialog alert = new SweetAlertDialog(context, 1);

						alert.show();
						alert.setTitleText(context.getString(R.string.error_occured));
						alert.setContentText(builder,true);
						alert.setCancelable(true);
						alert.setCanceledOnTouchOutside(true);
						playButton.setImageDrawable(ContextCompat.getDrawable(
								context, R.drawable.play));
						progressHandler.removeCallbacks(progressUpdater);
						PrefStore.saveLastSurahName(currentSurahName);
						downloadCircle.setColorFilter(
								QuranActivity.colorWhite,
								PorterDuff.Mode.MULTIPLY);
						downloadCircle.clearAnimation();
						e.printStackTrace();
					} catch (Exception e1) {
					}
				}

			} else {
				// With a player already loaded, a repeated start for the same source toggles
				// between playing and paused.
				if (!mediaPlayer.isPlaying()) {
					playButton
							.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.pause));
					// Resuming restores the surah that was last chosen as the one now sounding.
					playingSurah = lastSurah;

					mediaPlayer.start();
					startTimeView.clearAnimation();
					updateProgress();
					updatePlayIcon(false);
				} else {
					mediaPlayer.pause();
					playingSurah = null;
					progressHandler.removeCallbacks(progressUpdater);
					startTimeView.startAnimation(fadeAnimation);
					playButton
							.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.play));
					updatePlayIcon(true);
				}
				try {
					QuranActivity.getInstance().onDataRefreshed();
				} catch (Exception e) {

				}
			}
		}

		/**
		 * paused shows the play icon. Re-posting under id 2099 is what makes the
		 * shown notification pick up the changed RemoteViews.
		 */
		private static void updatePlayIcon(boolean paused) {

			if (!paused) {
				notifSmall.setImageViewResource(R.id.status_bar_play,
						R.drawable.apollo_holo_dark_pause);
				notifExpanded.setImageViewResource(R.id.status_bar_play,
						R.drawable.apollo_holo_dark_pause);
			} else {
				notifSmall.setImageViewResource(R.id.status_bar_play,
						R.drawable.apollo_holo_dark_play);
				notifExpanded.setImageViewResource(R.id.status_bar_play,
						R.drawable.apollo_holo_dark_play);

			}
			notificationManager.notify(2099, notification);
		}

		/**
		 * Creates both notification layouts, wires their buttons to the four control broadcasts,
		 * and builds the ongoing notification. It must run before playSurah, because
		 * updatePlayIcon reads notifSmall, notifExpanded, notification and notificationManager.
		 */
		private void buildNotification(String surahNumber) {

			playingSurah = surahNumber;
			lastSurah = playingSurah;
			notificationManager = (NotificationManager) instance
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifSmall = new RemoteViews(getPackageName(),
					R.layout.notif_small);
			notifExpanded = new RemoteViews(getPackageName(),
					R.layout.notif_expanded);

			Bitmap albumArt = loadAlbumArt(this);
			notifExpanded.setImageViewBitmap(R.id.status_bar_album_art,
					albumArt);
			notifSmall.setImageViewBitmap(R.id.status_bar_album_art,
					albumArt);

			Intent openUi = new Intent(this, QuranActivity.class);
			openUi.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// REORDER_TO_FRONT with SINGLE_TOP brings an existing QuranActivity forward instead of
			// stacking a new one.
			contentIntent = PendingIntent.getActivity(this, 0, openUi,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// notif previous
			Intent previousIntent = new Intent(ACTION_PREV);
			// All four pending intents use request code 0. Their actions differ, so each one stays
			// a separate PendingIntent.
			PendingIntent previousPendingIntent = PendingIntent.getBroadcast(
					this, 0, previousIntent, 0);
			// play
			Intent playIntent = new Intent(ACTION_PAUSE);
			PendingIntent playPendingIntent = PendingIntent.getBroadcast(this,
					0, playIntent, 0);

			// notif next
			Intent nextIntent = new Intent(ACTION_NEXT);
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this,
					0, nextIntent, 0);

			// notif exit
			Intent exitIntent = new Intent(ACTION_EXIT);
			PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this,
					0, exitIntent, 0);

			notifSmall.setOnClickPendingIntent(R.id.status_bar_play,
					playPendingIntent);
			notifExpanded.setOnClickPendingIntent(R.id.status_bar_play,
					playPendingIntent);

			notifSmall.setOnClickPendingIntent(R.id.status_bar_collapse,
					exitPendingIntent);

			notifExpanded.setOnClickPendingIntent(R.id.status_bar_collapse,
					exitPendingIntent);

			notifSmall.setOnClickPendingIntent(R.id.status_bar_prev,
					previousPendingIntent);
			notifExpanded.setOnClickPendingIntent(R.id.status_bar_prev,
					previousPendingIntent);

			notifSmall.setOnClickPendingIntent(R.id.status_bar_next,
					nextPendingIntent);
			notifExpanded.setOnClickPendingIntent(R.id.status_bar_next,
					nextPendingIntent);

			SpannableStringBuilder builder = new SpannableStringBuilder(
					"\u200e\u0633\u0648\u0631\u0629 \u0628\u0650\u0633\u0652\u0652");

			Typeface font = Typeface.createFromAsset(getAssets(), "noorehidayat.ttf");

			// The font span covers every character except the last one.
			builder.setSpan(new FontSpan("", font), 0, builder.length() - 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			notifExpanded.setTextViewText(R.id.status_bar_reciter_name1, builder);
			notifSmall.setTextViewText(R.id.status_bar_reciter_name1, builder);

			notifSmall.setImageViewResource(R.id.status_bar_play,
					R.drawable.apollo_holo_dark_pause);
			notifExpanded.setImageViewResource(R.id.status_bar_play,
					R.drawable.apollo_holo_dark_pause);

			Surah currentSurah = getSurahs()
					.get(Integer.parseInt(surahNumber) - 1);
			// The name is set only when playSurah has not set one yet, so it does not overwrite
			// the name of the track being loaded.
			if (currentSurahName == null) {
				currentSurahName = currentSurah.getName();
			}

			// The same id names both the builder's channel and the channel created below for API
			// 26 and up.
			String CHANNEL_ID = instance.getPackageName();// The id of the channel.




			notificationBuilder = new NotificationCompat.Builder(instance, CHANNEL_ID)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.mipmap.ic_launcher))
					.setContentTitle(getString(R.string.app_name)).setContent(notifSmall)
					.setCustomBigContentView(notifExpanded).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_MAX)

					.setWhen(0L);

			notification = notificationBuilder.build();
			// Marked ongoing and not clearable, so the user cannot swipe it away. The exit button
			// is how it is removed.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentIntent = contentIntent;
			// Create the NotificationChannel, only on API 26+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence channelName = getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_LOW;


				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
				// The channel must exist before the notification is posted. The post happens
				// later, in startForeground within onStartCommand.
				notificationManager.createNotificationChannel(channel);
			}




		}

		/**
		 * Loads the list once, through instance as context, and then returns the shared static
		 * cache.
		 */
		private List<Surah> getSurahs() {
			if (surahs == null)
				surahs = new OfflineStore(instance).getAllSurahs();
			return surahs;
		}


		/**
		 * Mirrors the resume branch in controlReceiver: it starts the player, stops the blink,
		 * restarts the progress loop, refreshes the activity and sets the notification icon.
		 */
		private void resumePlayback() {
			try {
				playButton.setImageDrawable(ContextCompat.getDrawable(
						this.getApplicationContext(), R.drawable.pause));
				mediaPlayer.start();
				startTimeView.clearAnimation();
				updateProgress();
				playingSurah = lastSurah;
				try {
					QuranActivity.getInstance().onDataRefreshed();
				} catch (Exception e) {

				}
				updatePlayIcon(false);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Pauses the currently-playing music.
		 */
		private void pausePlayback() {
			try {
				mediaPlayer.pause();
				// A null value tells the activity's refresh that nothing is sounding.
				playingSurah = null;
				progressHandler.removeCallbacks(progressUpdater);
				startTimeView.startAnimation(fadeAnimation);
				playButton
						.setImageDrawable(ContextCompat.getDrawable(this
										.getApplicationContext(),
								R.drawable.play));
				try {
					QuranActivity.getInstance().onDataRefreshed();
				} catch (Exception e) {

				}
				updatePlayIcon(true);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (!active)
				return;
			try {
				// Loss codes are zero or negative and gain codes positive. Any loss pauses audio
				// that is playing and remembers that focus caused the pause.
				if (focusChange <= 0) {
					// LOSS -> PAUSE
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						pausedByFocus = true;
						pausePlayback();
					}
				} else { // GAIN -> PLAY
					// A pause the user made is not undone by regaining focus. Only a pause caused
					// by focus loss is undone.
					if (pausedByFocus) {
						pausedByFocus = false;
						// But only if we had paused before
						// gaining focus
						resumePlayback();
					}
				}
			} catch (Exception e) {

			}

		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

			try {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Focus is requested once, when the service is created. Later changes arrive in
				// onAudioFocusChange.
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			} catch (Exception e) {

			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PAUSE);
			filter.addAction(ACTION_NEXT);
			filter.addAction(ACTION_PREV);
			filter.addAction(ACTION_EXIT);
			// The receiver is static, but it is registered and unregistered through this service's
			// lifecycle.
			registerReceiver(controlReceiver, filter);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			try {

				unregisterReceiver(controlReceiver);
			} catch (Exception e) {

			}
			try {
				this.audioManager.abandonAudioFocus(this);
			} catch (Exception e) {
			}
			instance = null;

		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			try {
				// instance is set first, because buildNotification and playSurah both read it.
				instance = this;
				new PrefStore(this);
				// A system restart after the process was killed delivers a null intent. Nothing is
				// played then, but the service stays sticky.
				if (intent == null)
					return START_STICKY;
				reciter = intent.getStringExtra("reciter");
				surahNumber = intent.getStringExtra("surahNumber");
				// The notification is built before playSurah because the pause-toggle path calls
				// updatePlayIcon, which needs its views. startForeground then posts it under id
				// 2099.
				buildNotification(surahNumber);

				playSurah(QuranActivity.getInstance(), reciter, surahNumber);

				startForeground(2099, notification);
				active = true;
			} catch (Exception e) {
			}
			return START_STICKY;
		}

		/**
		 * Set when focus loss pauses playback and cleared when focus returns. Only this flag lets
		 * a regained focus resume.
		 */
		private boolean pausedByFocus;

		/**
		 * Loads the player's data source off the main thread. onPostExecute then starts an
		 * asynchronous prepare, whose prepared callback begins playback and restores the saved
		 * position.
		 */
		private static class AudioPreparer extends
				AsyncTask<String, Integer, String> {
			private String path;
			private Context context;
			private String surahNumber;

			private AudioPreparer(Context context, String path,
								  String surahNumber) {
				this.context = context;
				this.path = path;
				this.surahNumber = surahNumber;
			}

			@Override
			protected void onPreExecute() {
				// The orange spinning circle marks the load. onPrepared, the seek-complete
				// listener and the error paths reset it to white and stop it.
				downloadCircle.setColorFilter(
						QuranActivity.colorOrange, PorterDuff.Mode.MULTIPLY);
				downloadCircle.startAnimation(rotateAnimation);
			}

			@Override
			protected String doInBackground(String... params) {

				try {
					// The data source is always the bundled asset mp3/yaseen.ogg, read as an
					// offset and length range inside the APK's file descriptor.
					AssetFileDescriptor afd = context.getAssets().openFd(
							"mp3/yaseen.ogg");
					long offset = afd.getStartOffset();
					long length = afd.getLength();
					mediaPlayer.setDataSource(afd.getFileDescriptor(),
							offset, length);
					afd.close();
				} catch (Exception e) {
					try {
						String quotedSurahName = "'" + currentSurahName + "'";
						String msg = context.getString(
								R.string.error_occured_msg,
								quotedSurahName + ".");
						SpannableStringBuilder builder = new SpannableStringBuilder(
								msg);

						builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), msg
										.indexOf(quotedSurahName), msg.indexOf(quotedSurahName)
										+ quotedSurahName.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);



						SweetAlertDialog alert = new SweetAlertDialog(context, 1);

						alert.show();
						alert.setTitleText(context.getString(R.string.error_occured));
						alert.setContentText(builder,true);
						alert.setCancelable(true);
						alert.setCanceledOnTouchOutside(true);
						playButton
								.setImageDrawable(ContextCompat.getDrawable(
										context, R.drawable.play));
						progressHandler.removeCallbacks(progressUpdater);
						PrefStore.saveLastSurahName(currentSurahName);
						downloadCircle.setColorFilter(
								QuranActivity.colorWhite, PorterDuff.Mode.MULTIPLY);
						downloadCircle.clearAnimation();
					} catch (Exception e1) {

					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// The bar stays locked until onPrepared enables it, so a user seek cannot
					// reach an unprepared player.
					seekBar.setEnabled(false);
					mediaPlayer.prepareAsync();
					startTimeView.clearAnimation();

					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer player) {
							seekBar.setEnabled(true);
							try {
								// The stored value goes to seekTo unchanged first. When it is
								// above zero, the percentage seek further down sets the final
								// position.
								mediaPlayer.seekTo(PrefStore.getLastSeek());
							} catch (Exception e) {

							}
							try {
								playButton.setImageDrawable(ContextCompat.getDrawable(
										context, R.drawable.pause));
								startTimeView.clearAnimation();
							} catch (Exception e) {

							}
							mediaPlayer.start();

							PrefStore
									.saveLastSurahName(instance
											.getSurahs()
											.get(Integer.parseInt(PrefStore
															.getLastSurahNumber()) - 1)
											.getName());
							try {
								updatePlayIcon(false);
							} catch (Exception e) {

							}
							downloadCircle
									.setColorFilter(QuranActivity.colorWhite,
											PorterDuff.Mode.MULTIPLY);
							downloadCircle.clearAnimation();
							// The duration is stored so that the end label and later percentage
							// seeks can use it.
							duration = mediaPlayer.getDuration();
							PrefStore.saveLastEndTime(duration);
							int seekPercentage = PrefStore
									.getLastSeek();
							if (seekPercentage > 0) {
								// For a duration of 180000 ms and a saved progress of 40, this
								// gives 1800 * 40 = 72000 ms.
								int newSeek = (duration / 100)
										* seekPercentage;
								mediaPlayer.seekTo(newSeek);
							}
							endTimeView.setText(TimeFormat
									.formatTime(duration));

							// This starts the 100 ms progress loop now that the player is running.
							updateProgress();
							try {
								QuranActivity.getInstance()
										.onDataRefreshed();
							} catch (Exception e) {

							}

						}
					});

					// This replaces the completion listener set in playSurah.
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									try {
										// With repeat on, the track restarts from 0. Otherwise the
										// player is released and the saved seek is zeroed, so the
										// next play starts at the beginning.
										if (PrefStore.isOnRepeat()) {
											mediaPlayer.seekTo(0);
											mediaPlayer.start();
										} else {
											stopPlayback(context);
											PrefStore.saveLastSeek(0);
											seekBar.setProgress(0);

											progressHandler
													.removeCallbacks(progressUpdater);
											playButton
													.setImageDrawable(ContextCompat
															.getDrawable(
																	context,
																	R.drawable.play));
										}

									} catch (Exception e) {
									}
								}
							});
				} catch (Exception e) {

				}
			}
		}

	}


}
