package com.prirora.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds Excalibur conversation notifications: a
 * {@link NotificationCompat.MessagingStyle} card per conversation, optionally
 * with an inline {@code RemoteInput} "Reply" action and a conversation
 * shortcut.
 *
 * Everything here is stateless and synchronous.
 */
final class NotificationReplyKit {
	private NotificationReplyKit() {}

	static final String CHANNEL_ID = "excalibur_default";

	/** RemoteInput key both this kit and the {@link ReplyReceiver} agree on. */
	static final String KEY_REPLY_TEXT = "excalibur_reply_text";

	/** Notification extra carrying the chat id a notification belongs to. */
	private static final String EXTRA_CHAT_ID = "com.prirora.app.CHAT_ID";

	private static final String CATEGORY_CONVERSATION = "android.shortcut.conversation";

	static final String DATA_TYPE = "type";
	static final String DATA_REPLY_TOKEN = "replyToken";
	/** Sender name for the chat card. */
	static final String DATA_SENDER_NAME = "senderName";
	/** Message body text. */
	static final String DATA_BODY = "body";
	static final String DATA_TITLE = "title";
	static final String DATA_URL = "url";
	/** Dedupe tag. */
	static final String DATA_TAG = "tag";
	/** Explicit conversation id ({@link #conversationId} prefers it). */
	static final String DATA_CONVERSATION_ID = "conversationId";
	/** Chat id a notification is scoped to. */
	static final String DATA_CHAT_ID = "chatId";

	/** Reply POST target. */
	static final String API_REPLY_URL = "https://notify-service.example/api/notifications/reply";

	/**
	 * System property that, when set (e.g. "http://127.0.0.1:8080"), takes the place of the scheme
	 * and host of the API URLs; unset, they stand as written.
	 */
	static final String API_ORIGIN_PROPERTY = "prirora.api.origin";

	private static final String LOG_TAG = "NotificationReplyKit";

	static final String DATA_DISMISS_CHAT_ID = "dismissChatId";

	/**
	 * "Sitting" window in milliseconds. When the existing conversation card's
	 * newest message is older than this, the next message starts a new thread.
	 */
	static final long THREAD_SITTING_MS = 60L * 60L * 1000L; // 1h

	/** Shortcut ids of the older scheme, ending in a date or a long timestamp. */
	private static final Pattern DATED_SHORTCUT_ID = Pattern.compile(".*-(\\d{4}-\\d{2}-\\d{2}|\\d{10,})$");

	/** Whether {@code id} is a dated shortcut id; the current dm and friend-request ids never are. */
	private static boolean isDatedShortcutId(String id) {
		// Checked first because current ids such as "excalibur-dm-1234567890" would otherwise
		// match the ten-digit branch and be pruned.
		if (id.startsWith("excalibur-dm-") || id.startsWith("excalibur-friend-req-")) return false;
		return DATED_SHORTCUT_ID.matcher(id).matches();
	}

	/**
	 * Remove conversation shortcuts persisted by the older dated scheme (see
	 * {@link #DATED_SHORTCUT_ID}). Best-effort: a failure is logged and never
	 * breaks app start.
	 */
	static void pruneLegacyShortcuts(Context context) {
		// Runs from onCreate, so any runtime failure in the shortcut service is logged here
		// instead of crashing the launch.
		try {
			List<String> stale = new ArrayList<>();
			for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(context)) {
				if (isDatedShortcutId(shortcut.getId())) stale.add(shortcut.getId());
			}
			if (stale.isEmpty()) return;
			// The long-lived variant also drops cached copies, which setLongLived shortcuts keep
			// after leaving the dynamic list.
			ShortcutManagerCompat.removeLongLivedShortcuts(context, stale);
			Log.i(LOG_TAG, "Pruned " + stale.size() + " dated shortcut(s) from the pre-58 scheme");
		} catch (RuntimeException error) {
			Log.w(LOG_TAG, "Could not prune legacy conversation shortcuts", error);
		}
	}

	/**
	 * Stable conversation key: the explicit conversation id, else a
	 * type-scoped key for anonymous typed posts, else the tag, else a
	 * shared default.
	 */
	static String conversationId(Map<String, String> data) {
		// Order decides card identity: {type: "invite"} with no sender gives "excalibur-invite", a
		// sender plus tag "t1" gives "t1", and an empty map gives "excalibur". Empty strings count
		// as absent.
		String conversationId = data.get(DATA_CONVERSATION_ID);
		if (conversationId != null && !conversationId.isEmpty()) return conversationId;

		String senderName = data.get(DATA_SENDER_NAME);
		String type = data.get(DATA_TYPE);
		if ((senderName == null || senderName.isEmpty()) && type != null && !type.isEmpty()) {
			return "excalibur-" + type;
		}
		String tag = data.get(DATA_TAG);
		if (tag != null && !tag.isEmpty()) return tag;
		return "excalibur";
	}

	/** Stable per-conversation notification id (hashCode is Java-standard). */
	static int notificationId(String conversationId) {
		// Ids sharing a hashCode share one card and the same PendingIntent request codes.
		return conversationId.hashCode();
	}

	static void ensureChannel(Context context) {
		// Below O there are no channels and the builder ignores CHANNEL_ID.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationChannel channel = new NotificationChannel(
			CHANNEL_ID,
			"Excalibur",
			NotificationManager.IMPORTANCE_HIGH
		);
		channel.setDescription("Personalized invocations from Excalibur");
		channel.enableVibration(true);
		channel.setShowBadge(true);
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// Called on every post; for an existing channel the importance and vibration set here are
		// not re-applied.
		if (manager != null) manager.createNotificationChannel(channel);
	}

	/**
	 * Re-post the live conversation card WITHOUT adding a message. Does
	 * nothing when no such card is showing.
	 */
	static void repostUnchanged(Context context, Map<String, String> data) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) return;
		// Without a live card there is nothing to refresh, and posting would create an empty one.
		if (recoverStyle(manager, notificationId(conversationId(data))) == null) return;
		Map<String, String> stripped = new HashMap<>(data);
		// Dropping the body makes hasBody false, so no message is added, the card does not alert,
		// and the sitting window is skipped.
		stripped.remove(DATA_BODY);
		postConversation(context, null, stripped, null);
	}

	/**
	 * Post or update the conversation card for {@code data}. A non-null
	 * {@code pendingAckLine} is added as the user's own message instead of
	 * the body; a reply action is attached when the data carries a reply token.
	 */
	static void postConversation(
		Context context,
		String messageId,
		Map<String, String> data,
		@Nullable CharSequence pendingAckLine
	) {
		String conversationId = conversationId(data);
		int notificationId = notificationId(conversationId);
		CharSequence conversationTitle = data.get(DATA_TITLE);
		String bodyText = data.get(DATA_BODY);

		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) return;
		ensureChannel(context);

		Person me = new Person.Builder().setName("You").build();
		// Without a sender name the card reads as "Excalibur" with the
		// conversation avatar.
		String senderName = data.get(DATA_SENDER_NAME);
		boolean anonymousFire = senderName == null || senderName.isEmpty();
		IconCompat avatarIcon = null;
		if (anonymousFire) {
			avatarIcon = IconCompat.createWithResource(context, R.drawable.ic_conversation_avatar);
		}
		Person sender = new Person.Builder()
			.setName(anonymousFire ? "Excalibur" : senderName)
			.setIcon(avatarIcon)
			.build();
		long now = System.currentTimeMillis();
		// An empty body counts as no body.
		boolean hasBody = pendingAckLine == null && bodyText != null && !bodyText.isEmpty();

		NotificationCompat.MessagingStyle style = continuingThread(manager, notificationId, hasBody, now);
		if (style == null) {
			// No card, or the thread is sitting and this is a fresh topic.
			style = new NotificationCompat.MessagingStyle(me);
		}

		CharSequence firstBoldName = sender.getName();
		// The title is set only when it differs from the sender's name; otherwise a recovered
		// style keeps whatever title it already had.
		if (conversationTitle != null && !conversationTitle.toString().isEmpty()
				&& firstBoldName != null && !conversationTitle.toString().contentEquals(firstBoldName)) {
			style.setConversationTitle(conversationTitle);
		}
		if (pendingAckLine != null) {
			// The acknowledgement line shows as the user's own message.
			style.addMessage(pendingAckLine, now, me);
		} else if (hasBody) {
			style.addMessage(bodyText, now, sender);
		}

		// Built from the same notificationId request code with FLAG_UPDATE_CURRENT, so the tap
		// carries the latest post's extras.
		PendingIntent contentIntent = contentIntent(context, notificationId, messageId, data);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_notification)
			.setColor(ContextCompat.getColor(context, R.color.divineBlue))
			.setStyle(style)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setAutoCancel(true)
			// Only a new body message alerts again.
			.setOnlyAlertOnce(!hasBody)
			.setContentIntent(contentIntent);

		// Carry the chat id on our own extra so dismissChat can find the card.
		String targetChatId = data.get(DATA_CHAT_ID);
		if (targetChatId != null && !targetChatId.isEmpty()) {
			Bundle extras = new Bundle();
			extras.putString(EXTRA_CHAT_ID, targetChatId);
			builder.addExtras(extras);
		}

		// Any non-null token counts, including an empty string.
		if (data.get(DATA_REPLY_TOKEN) != null) {
			// Best-effort: if the shortcut is refused, the card still posts.
			CharSequence shortcutLabel = conversationTitle == null || conversationTitle.toString().isEmpty()
				? sender.getName()
				: conversationTitle;
			if (publishConversationShortcut(context, conversationId, shortcutLabel, sender, avatarIcon)) {
				builder.setShortcutId(conversationId);
			}
			builder.addAction(replyAction(context, notificationId, data));
		}

		manager.notify(notificationId, builder.build());
	}

	/**
	 * Push the sender as a long-lived conversation shortcut so the
	 * notification can be shown as a conversation. Returns whether the
	 * shortcut exists; the notification posts either way.
	 */
	private static boolean publishConversationShortcut(
		Context context,
		String conversationId,
		CharSequence convoTitle,
		Person sender,
		@Nullable IconCompat icon
	) {
		try {
			// An existing shortcut with the same id and label is left untouched.
			for (ShortcutInfoCompat existing : ShortcutManagerCompat.getDynamicShortcuts(context)) {
				if (existing.getId().equals(conversationId)) {
					// convoTitle is never null here: the caller falls back to the sender name,
					// which is always set. Same id with a new label is pushed again to update it.
					if (convoTitle.toString().contentEquals(existing.getShortLabel())) {
						return true;
					}
				}
			}
			ShortcutInfoCompat.Builder shortcut = new ShortcutInfoCompat.Builder(context, conversationId)
				.setShortLabel(convoTitle)
				.setLongLabel(convoTitle)
				.setIntent(new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW))
				.setLongLived(true)
				.setPerson(sender)
				.setCategories(Collections.singleton(CATEGORY_CONVERSATION));
			if (icon != null) {
				shortcut.setIcon(icon);
			}
			// When the dynamic-shortcut limit is reached, the push evicts the lowest-ranked
			// shortcut.
			boolean pushed = ShortcutManagerCompat.pushDynamicShortcut(context, shortcut.build());
			if (!pushed) {
				// Refusals come back as false rather than an exception.
				Log.w(LOG_TAG, "Shortcut " + conversationId + " refused (rate limited?); "
					+ "notification falls back to the header badge");
			}
			return pushed;
		} catch (RuntimeException error) {
			// Never let shortcut plumbing break notification delivery.
			Log.w(LOG_TAG, "Conversation shortcut refused; notification keeps the badge icon", error);
			return false;
		}
	}

	/** Cancel every active notification carrying {@code chatId}. */
	static void dismissChat(Context context, String chatId) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		for (StatusBarNotification sbn : manager.getActiveNotifications()) {
			// chatId must be non-null. Cards posted without the extra return null and never match.
			if (chatId.equals(sbn.getNotification().extras.getString(EXTRA_CHAT_ID))) {
				// tag+id is the exact identity the notification was posted with.
				manager.cancel(sbn.getTag(), sbn.getId());
			}
		}
	}

	/** The live conversation style behind notification [id], if any. */
	@Nullable
	private static NotificationCompat.MessagingStyle recoverStyle(
		NotificationManager manager,
		int id
	) {
		for (StatusBarNotification sbn : manager.getActiveNotifications()) {
			// Matched on id alone, because cards are posted without a tag.
			if (sbn.getId() != id) continue;
			// Returns null when the matching card has no MessagingStyle, which is then treated as
			// no card.
			return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
		}
		return null;
	}

	/**
	 * Recover the live style when its "sitting" window has not expired;
	 * [null] starts a fresh topic. Only message posts are checked against
	 * the window.
	 */
	@Nullable
	private static NotificationCompat.MessagingStyle continuingThread(
		NotificationManager manager,
		int id,
		boolean messagePost,
		long now
	) {
		NotificationCompat.MessagingStyle existing = recoverStyle(manager, id);
		if (existing != null && messagePost) {
			List<NotificationCompat.MessagingStyle.Message> priors = existing.getMessages();
			if (!priors.isEmpty()) {
				// addMessage appends, so the last message is the newest.
				long newest = priors.get(priors.size() - 1).getTimestamp();
				// With the newest message at t, a post at t + 3,600,000 starts fresh and one at t
				// + 3,599,999 continues the thread.
				if (now - newest >= THREAD_SITTING_MS) {
					// The fresh style drops the earlier messages from the card.
					existing = null; // sitting long enough: start a fresh topic
				}
			}
		}
		return existing;
	}

	static PendingIntent contentIntent(
		Context context,
		int notificationId,
		String messageId,
		Map<String, String> data
	) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP delivers the tap to a running MainActivity through
		// onNewIntent.
		intent.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		// Carry the data extras verbatim so the app can route the open.
		intent.putExtra("google.message_id", messageId != null ? messageId : "excalibur-local-" + System.currentTimeMillis());
		// Written after the message id, so a data key of the same name overrides it.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(context, notificationId, intent, flags);
	}

	private static NotificationCompat.Action replyAction(
		Context context,
		int notificationId,
		Map<String, String> data
	) {
		RemoteInput replyInput = new RemoteInput.Builder(KEY_REPLY_TEXT)
			.setLabel("Reply")
			.build();
		Intent replyIntent = new Intent(context, ReplyReceiver.class);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			replyIntent.putExtra(entry.getKey(), entry.getValue());
		}
		// Mutable so the system can fill in the RemoteInput result.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		// Shares its request code with the content intent but is a broadcast, so the two
		// PendingIntents stay separate.
		PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, notificationId, replyIntent, flags);

		return new NotificationCompat.Action.Builder(
				R.drawable.ic_notification,
				"Reply",
				replyPendingIntent
			)
			.addRemoteInput(replyInput)
			// Offer generated replies beneath the text field.
			.setAllowGeneratedReplies(true)
			.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
			.build();
	}

	/** Flatten an intent's string extras into a plain map. */
	static Map<String, String> dataFromExtras(Intent intent) {
		Map<String, String> result = new HashMap<>();
		Bundle extras = intent.getExtras();
		if (extras == null) return result;
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			// Non-String extras are dropped, and an intent without extras yields an empty map.
			if (value instanceof String) result.put(key, (String) value);
		}
		return result;
	}

	/** {@code url} on the origin {@link #API_ORIGIN_PROPERTY} names, if any. */
	static String apiUrl(String url) {
		String origin = System.getProperty(API_ORIGIN_PROPERTY);
		if (origin == null || origin.isEmpty()) return url;
		return origin + URI.create(url).getRawPath();
	}

	/** POST {@code fields} as a JSON object; true when the API answers 2xx. Blocks: off the main thread. */
	static boolean postJson(String url, Map<String, String> fields) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				return code >= 200 && code < 300;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException error) {
			Log.w(LOG_TAG, "POST to " + url + " failed", error);
			return false;
		}
	}
}
