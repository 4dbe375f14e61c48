/*
 * Builds and posts the notifications for a due task: a ringing alarm with Done and Snooze actions,
 * then either a short confirmation or a failure notice in its place. All three take the same id,
 * computed from the data map through NotificationReplyKit, so a confirmation replaces the alarm
 * directly. The failure notice is posted under FAILED_TAG as well, which lets post() clear it
 * without touching the rest. Each method first fetches the NotificationManager and does nothing
 * without one. The actions carry the data map to TaskAlarmReceiver, which is expected to call
 * confirm() or fail().
 */
package com.prirora.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Map;

final class TaskAlarms {
	static final String TYPE = "task_alarm";
	static final String CHANNEL_ID = "excalibur_task_alarms";
	static final String API_URL = "https://api.example/api/notifications/task-alarm";
	static final String DATA_ACTION_TOKEN = "actionToken";
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, the one hour named on the Snooze button; within this class it
	 * only feeds the "Snoozed until" text.
	 */
	static final long SNOOZE_MS = 60L * 60L * 1000L;
	static final String ACTION_DONE = "com.prirora.app.TASK_ALARM_DONE";
	static final String ACTION_SNOOZE = "com.prirora.app.TASK_ALARM_SNOOZE";
	/**
	 * A notification is keyed by tag and id together, so the failure notice and the alarm can
	 * share an id yet be cancelled separately.
	 */
	private static final String FAILED_TAG = "task-alarm-failed";
	/** How long the confirmation notice stays before it times out. */
	private static final long CONFIRMATION_MS = 4000L;

	private TaskAlarms() {
	}

	/**
	 * Points at the bundled raw sound by package name and resource id; both the channel and the
	 * builder use it.
	 */
	private static Uri sound(Context context) {
		return Uri.parse(
			"android.resource://" + context.getPackageName() + "/" + R.raw.task_alarm
		);
	}

	/** A channel's sound is fixed the moment it is created, so the alarm sound
	 *  is set here. */
	static void ensureChannel(Context context) {
		// Notification channels exist only from API 26; older devices rely on the sound and
		// priority that post() sets on the builder.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(
			CHANNEL_ID,
			"Task alarms",
			NotificationManager.IMPORTANCE_HIGH
		);
		channel.setDescription("Rings when a task is due, until you mark it done or snooze it");
		channel.setSound(
			sound(context),
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
		);
		channel.enableVibration(true);
		// The lock screen shows only the public versions that the posting methods attach.
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager != null) {
			manager.createNotificationChannel(channel);
		}
	}

	/** Posts with FLAG_INSISTENT, so the sound repeats until it is touched —
	 *  which is what makes this a reminder rather than a banner. */
	static void post(Context context, String target, Map<String, String> data) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		ensureChannel(context);
		// confirm() and fail() repeat this same derivation, which is how they find the alarm to
		// cancel.
		int id = NotificationReplyKit.notificationId(NotificationReplyKit.conversationId(data));
		Notification notification = base(
			context,
			CHANNEL_ID,
			data.get(NotificationReplyKit.DATA_TITLE),
			data.get(NotificationReplyKit.DATA_BODY)
		)
			.setCategory(NotificationCompat.CATEGORY_ALARM)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setSound(sound(context), AudioManager.STREAM_ALARM)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setPublicVersion(publicVersion(
				context,
				CHANNEL_ID,
				"A task is due",
				"Unlock to see it."
			))
			.setAutoCancel(true)
			.setContentIntent(NotificationReplyKit.contentIntent(context, id, target, data))
			.addAction(action(context, id, data, ACTION_DONE, "Done"))
			.addAction(action(context, id, data, ACTION_SNOOZE, "Snooze 1 hour"))
			.build();
		// The flag is set on the built Notification, so the sound keeps repeating until the user
		// acts on the alarm.
		notification.flags |= Notification.FLAG_INSISTENT;
		// Clears any earlier failure notice for this task.
		manager.cancel(FAILED_TAG, id);
		// Untagged, so a later alarm for the same conversation replaces this one rather than
		// stacking.
		manager.notify(id, notification);
	}

	/** Cancels the ringing and says, in words, what happened. */
	static void confirm(Context context, Map<String, String> data, String action) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		int id = NotificationReplyKit.notificationId(NotificationReplyKit.conversationId(data));
		// Cancelling first stops the insistent sound before the quiet confirmation takes the same
		// id.
		manager.cancel(id);
		String result;
		// Any other action, null included, is reported as a snooze.
		if (ACTION_DONE.equals(action)) {
			result = "Done ✓";
		} else {
			// The device's time format is used: at 14:05 the text reads "Snoozed until 15:05", or
			// "3:05 PM" in 12-hour mode.
			long at = System.currentTimeMillis() + SNOOZE_MS;
			result = "Snoozed until "
				+ DateFormat.getTimeFormat(context).format(new Date(at));
		}
		NotificationReplyKit.ensureChannel(context);
		// Silent and removed after CONFIRMATION_MS; its public version shows the result but not
		// the task title.
		manager.notify(
			id,
			base(
				context,
				NotificationReplyKit.CHANNEL_ID,
				data.get(NotificationReplyKit.DATA_TITLE),
				result
			)
				.setSilent(true)
				.setTimeoutAfter(CONFIRMATION_MS)
				.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
				.setPublicVersion(publicVersion(
					context,
					NotificationReplyKit.CHANNEL_ID,
					"Excalibur",
					result
				))
				.setAutoCancel(true)
				.setContentIntent(NotificationReplyKit.contentIntent(context, id, null, data))
				.build()
		);
	}

	/** Tells the user that the action did not go through, and points at the
	 *  app. */
	static void fail(Context context, Map<String, String> data, String action) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		NotificationReplyKit.ensureChannel(context);
		int id = NotificationReplyKit.notificationId(NotificationReplyKit.conversationId(data));
		// Any action other than ACTION_DONE is worded as a failed snooze.
		String title = ACTION_DONE.equals(action)
			? "Excalibur couldn't mark it done"
			: "Excalibur couldn't snooze it";
		// Clears the alarm or confirmation under this id; the notice then posts under FAILED_TAG,
		// so the next post() for this task removes it.
		manager.cancel(id);
		manager.notify(
			FAILED_TAG,
			id,
			base(
				context,
				NotificationReplyKit.CHANNEL_ID,
				title,
				data.get(NotificationReplyKit.DATA_TITLE)
			)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
				.setPublicVersion(
					publicVersion(context, NotificationReplyKit.CHANNEL_ID, title, "Unlock to see it.")
				)
				.setAutoCancel(true)
				.setContentIntent(NotificationReplyKit.contentIntent(context, id, null, data))
				.build()
		);
	}

	/**
	 * Shared look for visible notifications: icon, accent colour, avatar decoded anew on each
	 * call, and a title that falls back to the app name when null or empty; callers add the
	 * channel-specific behaviour.
	 */
	private static NotificationCompat.Builder base(
		Context context,
		String channel,
		String title,
		String text
	) {
		return new NotificationCompat.Builder(context, channel)
			.setSmallIcon(R.drawable.ic_notification)
			.setColor(ContextCompat.getColor(context, R.color.divineBlue))
			.setLargeIcon(
				BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.ic_conversation_avatar
				)
			)
			.setContentTitle(title == null || title.isEmpty() ? "Excalibur" : title)
			.setContentText(text);
	}

	/**
	 * A bare notification without large icon or tap action, shown in place of the real one on a
	 * secure lock screen.
	 */
	private static Notification publicVersion(
		Context context,
		String channel,
		String title,
		String text
	) {
		return new NotificationCompat.Builder(context, channel)
			.setSmallIcon(R.drawable.ic_notification)
			.setColor(ContextCompat.getColor(context, R.color.divineBlue))
			.setContentTitle(title)
			.setContentText(text)
			.build();
	}

	/** Carries every data field, token included, to the receiver. */
	private static NotificationCompat.Action action(
		Context context,
		int requestCode,
		Map<String, String> data,
		String action,
		String label
	) {
		Intent intent = new Intent(context, TaskAlarmReceiver.class).setAction(action);
		// Every entry, including DATA_ACTION_TOKEN, becomes a string extra under its own key.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		// FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
		// request code and action, so a newer alarm's data replaces the old.
		PendingIntent target = PendingIntent.getBroadcast(
			context,
			requestCode,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		return new NotificationCompat.Action.Builder(R.drawable.ic_notification, label, target).build();
	}
}
