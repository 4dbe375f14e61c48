/*
 * Foreground service that keeps the conversation notification up while the app is in the
 * background. Each ACTION_SHOW intent rebuilds the notification from its state and muted extras;
 * the first call enters the foreground, and later calls only re-post. In the WAITING state it runs
 * a WakeWordDetector, and every other state stops it. Notification buttons come back here as
 * ACTION_PRESS intents and, like the detector's wake and failure events, go out through the static
 * listener. The static running field lets release() reach the live instance.
 */
package com.prirora.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Holds the conversation's notification in the foreground, listens for the
 * wake word while waiting, and reports the presses on its buttons.
 */
public class VoiceSessionService extends Service {

	interface PressListener {
		void onPress(String button);
	}

	private static final String CHANNEL_ID = "excalibur_voice_session";
	/**
	 * startForeground and later refreshes both use this id, so each update replaces the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 7301;
	static final String ACTION_PRESS = "com.prirora.app.voice.PRESS";

	/** The channel earlier versions used; deleted when the channel is set up. */
	private static final String RETIRED_CHANNEL_ID = "excalibur_voice";

	/** The state in which the wake word is listened for. */
	static final String WAITING = "Waiting";

	/** How the notification is refreshed. extras: state, muted. */
	static final String ACTION_SHOW = "com.prirora.app.voice.SHOW";

	/** Which button was pressed. */
	static final String EXTRA_BUTTON = "button";

	static final String EXTRA_STATE = "state";
	static final String EXTRA_MUTED = "muted";

	/** Set by VoiceSession; receives the presses. */
	static volatile PressListener listener;

	/** The live service, or null; used by release(). */
	private static volatile VoiceSessionService running;

	/** Created when listening first starts. */
	private WakeWordDetector detector;

	/** True once startForeground() has been called; later updates only
	 *  re-post the notification. */
	private boolean inForeground;

	/**
	 * startForegroundService obliges the service to call startForeground shortly afterwards;
	 * onStartCommand does so on its first intent.
	 */
	static void show(Context context, String state, boolean muted) {
		ContextCompat.startForegroundService(
			context,
			new Intent(context, VoiceSessionService.class)
				.setAction(ACTION_SHOW)
				.putExtra(EXTRA_STATE, state)
				.putExtra(EXTRA_MUTED, muted)
		);
	}

	static void stop(Context context) {
		context.stopService(new Intent(context, VoiceSessionService.class));
	}

	/** Stops listening for the wake word while leaving the notification up. */
	static void release() {
		VoiceSessionService service = running;
		if (service != null) {
			service.stopListening();
		}
	}

	/** Starts the wake-word detector, creating it on first use. */
	private synchronized void listen() {
		try {
			if (detector == null) {
				detector = new WakeWordDetector(this, new WakeWordDetector.Listener() {

					@Override
					public void onWake() {
						woke();
					}

					@Override
					public void onFailed(String message) {
						wakeFailed(message);
					}
				});
			}
			detector.start();
		} catch (IOException | RuntimeException error) {
			// If construction failed, detector stays null and the next listen() tries again.
			wakeFailed(String.valueOf(error));
		}
	}

	/** A no-op while the detector was never created. */
	private synchronized void stopListening() {
		if (detector != null) {
			detector.stop();
		}
	}

	/** The wake word was heard: chime, then report it as a press. */
	private void woke() {
		// Runs on the detector's thread after it has stopped itself, so nothing listens again
		// until the next WAITING show.
		WakeChime.play();
		press("wake");
	}

	/** Reports that listening for the wake word stopped. */
	private static void wakeFailed(String message) {
		Log.w("WakeWord", "listening stopped: " + message);
		press("wakeFailed");
	}

	private static void press(String button) {
		// Reads the volatile field once so the null check and the call use the same listener.
		PressListener current = listener;
		if (current != null) {
			current.onPress(button);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		// Held so close() cannot run while listen() or stopListening() is using the detector.
		synchronized (this) {
			if (detector != null) {
				detector.close();
			}
			detector = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A button press only forwards its name; the notification and the detector are left as
		// they are.
		if (intent != null && ACTION_PRESS.equals(intent.getAction())) {
			press(intent.getStringExtra(EXTRA_BUTTON));
			return START_NOT_STICKY;
		}
		// With a null intent or no state, the text falls back to "Listening", but state stays
		// null, so listening is stopped.
		String state = intent != null ? intent.getStringExtra(EXTRA_STATE) : null;
		boolean muted = intent != null && intent.getBooleanExtra(EXTRA_MUTED, false);

		Notification notification = build(state != null ? state : "Listening", muted);

		// inForeground belongs to this instance, so a recreated service enters the foreground
		// again.
		if (inForeground) {
			getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
		} else {
			ensureChannel(this);
			// The microphone service type exists from API 30; below that, 0 declares no type.
			int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
				: 0;
			ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
			inForeground = true;
		}

		// Only the waiting state listens for the wake word.
		if (WAITING.equals(state)) {
			listen();
		} else {
			stopListening();
		}

		return START_NOT_STICKY;
	}

	/**
	 * Text: the wake prompt while waiting, "Muted" when muted outside the resting state, otherwise
	 * the state itself; "Speaking" with muted gives "Muted", but "Resting" stays "Resting".
	 * Waiting offers only Off; resting offers Carry on and End; other states offer Mute or Unmute
	 * and End.
	 */
	private Notification build(String state, boolean muted) {
		boolean resting = "Resting".equals(state);
		boolean waiting = WAITING.equals(state);

		// SINGLE_TOP reuses the activity when it is already on top instead of stacking a new one.
		Intent launch = new Intent(this, MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent open = PendingIntent.getActivity(
			this,
			0,
			launch,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_notification)
			.setColor(ContextCompat.getColor(this, R.color.divineBlue))
			.setContentTitle("Excalibur")
			.setContentText(waiting
				? "Waiting for \u201cHey Excalibur\u201d"
				: muted && !resting ? "Muted" : state)
			.setContentIntent(open)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setSilent(true)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setCategory(NotificationCompat.CATEGORY_CALL)
			.setForegroundServiceBehavior(
				NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
			);

		if (waiting) {
			builder.addAction(
				0,
				"Off",
				pressIntent("off", 1)
			);
			return builder.build();
		}

		if (resting) {
			builder.addAction(0, "Carry on", pressIntent("carryOn", 1));
		} else {
			builder.addAction(
				0,
				muted ? "Unmute" : "Mute",
				pressIntent("mute", 1)
			);
		}
		// Off, Carry on and Mute share request code 1 and differ only in extras, which intent
		// matching ignores, so each rebuild rewrites that one PendingIntent; End takes 2 to stay
		// separate.
		builder.addAction(0, "End", pressIntent("end", 2));

		return builder.build();
	}

	private PendingIntent pressIntent(String button, int request) {
		return PendingIntent.getService(
			this,
			request,
			new Intent(this, VoiceSessionService.class)
				.setAction(ACTION_PRESS)
				.putExtra(EXTRA_BUTTON, button),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);
	}

	private static void ensureChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		// Runs on every setup and is a no-op once the old channel is gone.
		manager.deleteNotificationChannel(RETIRED_CHANNEL_ID);

		// An existing channel is left untouched, so settings the user changed on it survive.
		if (manager.getNotificationChannel(CHANNEL_ID) != null) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(
			CHANNEL_ID,
			"Conversations",
			NotificationManager.IMPORTANCE_DEFAULT
		);
		channel.setSound(null, null);
		channel.enableVibration(false);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);
	}
}
