/*
 * Feeds data pushes through Push.receive and inspects the cards that end up posted, together with
 * what ApiStubServer records from the cards' actions. Before each test a system property points
 * the API origin at a fresh stub server; after each test it is cleared and the server closed. The
 * Reply, Done and Snooze actions are handled by receivers that call the API on their own threads,
 * so their results are awaited with until(), which idles the main looper between polls. The tests
 * cover conversation threading and shortcuts, dismiss pushes, pushes handed to the push plugin,
 * inline replies and task alarms.
 */
package com.prirora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.JSObject;
import com.prirora.api.ApiStubServer;
import com.prirora.host.PhoneHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J4–J9: pushes handed to ExcaliburMessagingService, and the actions on the cards they post, against ApiStubServer. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiStubServer api;

	@Before
	public void pointAtStubServer() throws Exception {
		api = new ApiStubServer();
		System.setProperty(NotificationReplyKit.API_ORIGIN_PROPERTY, api.origin());
	}

	@After
	public void stopStubServer() {
		// Cleared after every test so that no later code reaches the closed server's origin.
		System.clearProperty(NotificationReplyKit.API_ORIGIN_PROPERTY);
		api.close();
	}

	/**
	 * Builds a conversation push whose conversation id is "c-" plus the chat id; the map is copied
	 * because Map.of cannot take the optional replyToken, which is left out on null but kept when
	 * empty.
	 */
	private static Map<String, String> chat(String chatId, String body, String replyToken) {
		Map<String, String> data = new HashMap<>(Map.of("conversationId", "c-" + chatId, "chatId", chatId,
			"senderName", "Ann", "title", "Trip", "body", body));
		if (replyToken != null) data.put("replyToken", replyToken);
		return data;
	}

	/**
	 * Finds a posted card by its title, or returns null when none has it.
	 */
	private static Notification card(String title) {
		for (StatusBarNotification card : Push.cards()) {
			Notification notification = card.getNotification();
			if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
		}
		return null;
	}

	/**
	 * A conversation's card is looked up by the notification id derived from its conversation id,
	 * "c-" plus the chat id.
	 */
	private static Notification chatCard(String chatId) {
		int id = NotificationReplyKit.notificationId("c-" + chatId);
		for (StatusBarNotification card : Push.cards()) if (card.getId() == id) return card.getNotification();
		return null;
	}

	/**
	 * Each message of the card's messaging style becomes a "sender: text" line.
	 */
	private static List<String> lines(Notification card) {
		List<String> lines = new ArrayList<>();
		for (NotificationCompat.MessagingStyle.Message message
				: NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card).getMessages()) {
			lines.add(message.getPerson().getName() + ": " + message.getText());
		}
		return lines;
	}

	/**
	 * Acts like typing into the card's Reply field: the text is filled in under KEY_REPLY_TEXT and
	 * the action's PendingIntent is sent with that fill-in, which is where ReplyReceiver reads it
	 * back.
	 */
	private void reply(Notification card, String text) throws Exception {
		Notification.Action action = card.actions[0];
		Intent fillIn = new Intent();
		Bundle results = new Bundle();
		results.putCharSequence(NotificationReplyKit.KEY_REPLY_TEXT, text);
		android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
		action.actionIntent.send(context, 0, fillIn);
	}

	private void press(Notification card, String label) throws PendingIntent.CanceledException {
		// Sends every action whose label matches; an unknown label sends nothing.
		for (Notification.Action action : card.actions) if (label.equals(action.title.toString())) action.actionIntent.send();
	}

	/** Runs the main looper until {@code done} holds, while receivers work on their own threads. */
	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls for up to about ten seconds, then asserts, so a condition that never holds fails
		// the test rather than passing silently.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void conversationPushPostsThreadedCardWithReplyAndShortcut() {
		// Both pushes share conversation c-1, so they are expected to land on one card as two
		// lines.
		Push.receive("m1", chat("1", "hello", "r1"));
		Push.receive("m2", chat("1", "are you there?", "r1"));
		Notification card = chatCard("1");
		assertEquals(List.of("Ann: hello", "Ann: are you there?"), lines(card));
		assertEquals("Trip", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card).getConversationTitle());
		assertEquals(NotificationReplyKit.CHANNEL_ID, card.getChannelId());
		assertEquals("Reply", card.actions[0].title);
		assertEquals(NotificationReplyKit.KEY_REPLY_TEXT, card.actions[0].getRemoteInputs()[0].getResultKey());
		assertEquals("c-1", card.getShortcutId());
		assertEquals("c-1", ShortcutManagerCompat.getDynamicShortcuts(context).get(0).getId());

		// The card's newest message is an hour old (the clock is the JVM's): the next one starts a fresh thread.
		NotificationCompat.MessagingStyle old = new NotificationCompat.MessagingStyle(new Person.Builder().setName("You").build())
			.addMessage("hello", System.currentTimeMillis() - NotificationReplyKit.THREAD_SITTING_MS, new Person.Builder().setName("Ann").build());
		context.getSystemService(NotificationManager.class).notify(NotificationReplyKit.notificationId("c-1"),
			new NotificationCompat.Builder(context, NotificationReplyKit.CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setStyle(old).build());
		Push.receive("m3", chat("1", "new topic", null));
		assertEquals(List.of("Ann: new topic"), lines(chatCard("1")));
		assertEquals(1, Push.cards().length);
	}

	@Test
	public void dismissPushRemovesOnlyThatChatsCard() {
		Push.receive("m1", chat("1", "hello", null));
		Push.receive("m2", chat("2", "hi", null));
		Map<String, String> dismiss = chat("1", "also a body", null);
		// Even though the push carries a body, it is expected only to remove chat 1's card and
		// leave chat 2's.
		dismiss.put("dismissChatId", "1");
		Push.receive("m3", dismiss);
		assertEquals(1, Push.cards().length);
		assertNotNull(chatCard("2"));
	}

	@Test
	public void otherPushesGoToThePushPlugin() {
		Page page = new Page(PhoneHost.launch(null).getBridge());
		String listener = page.listen("PushNotifications", "pushNotificationReceived");
		Push.receive("m1", Map.of("kind", "sync"));
		// A title without a body is expected to post no card and to reach the plugin as well.
		Push.receive("m2", Map.of("title", "Title without a body"));
		assertEquals(0, Push.cards().length);
		List<JSObject> received = page.results(listener);
		assertEquals("sync", received.get(0).getJSObject("data").getJSObject("data").getString("kind"));
		assertEquals("m2", received.get(1).getJSObject("data").getString("id"));
	}

	@Test
	public void inlineReplyShowsTheSentLineOnlyWhenTheApiTakesIt() throws Exception {
		Push.receive("m1", chat("1", "hello", "r1"));
		// The padding is trimmed before sending, so the sent line reads "You: on my way".
		reply(chatCard("1"), " on my way ");
		// The sent line is posted by the receiver's thread only after the API accepted the reply.
		until(() -> lines(chatCard("1")).size() == 2);
		assertEquals(List.of("Ann: hello", "You: on my way"), lines(chatCard("1")));
		assertEquals("/api/notifications/reply 200", api.received.get(0).path + " " + api.received.get(0).status);
		assertTrue(api.received.get(0).body.contains("\"replyToken\":\"r1\""));

		// Blank text never reaches the API; an empty token is refused by it. The card stays as it was.
		Push.receive("m2", chat("2", "hi", ""));
		reply(chatCard("2"), "  ");
		reply(chatCard("2"), "see you");
		until(() -> api.received.size() == 2);
		until(() -> Push.cards().length == 2 && lines(chatCard("2")).equals(List.of("Ann: hi")));
		ShadowLooper.idleMainLooper();
		assertEquals(400, api.received.get(1).status);
		assertEquals(List.of("Ann: hi"), lines(chatCard("2")));
	}

	@Test
	public void taskAlarmPushRingsWithDoneAndSnooze() {
		Push.receive("m1", Map.of("type", TaskAlarms.TYPE, "title", "Water the plants", "actionToken", "a1"));
		Notification alarm = card("Water the plants");
		assertEquals(TaskAlarms.CHANNEL_ID, alarm.getChannelId());
		// The alarm card keeps ringing because FLAG_INSISTENT is set.
		assertNotEquals(0, alarm.flags & Notification.FLAG_INSISTENT);
		assertEquals("Done", alarm.actions[0].title);
		assertEquals("Snooze 1 hour", alarm.actions[1].title);
		// The channel rings with the bundled raw sound, found by the id in the app's R.
		String sound = context.getSystemService(NotificationManager.class)
			.getNotificationChannel(TaskAlarms.CHANNEL_ID).getSound().getLastPathSegment();
		assertEquals("com.prirora.app:raw/task_alarm",
			context.getResources().getResourceName(Integer.parseInt(sound)));
	}

	@Test
	public void taskAlarmActionsConfirmOnSuccessAndReportRefusals() throws Exception {
		Push.receive("m1", Map.of("type", TaskAlarms.TYPE, "title", "Water the plants", "actionToken", "a1"));
		press(card("Water the plants"), "Done");
		// Once the API has taken the done action, the card with this title is expected to read
		// "Done ✓".
		until(() -> card("Water the plants") != null
			&& "Done ✓".equals(card("Water the plants").extras.getString(Notification.EXTRA_TEXT)));
		assertTrue(api.received.get(0).body.contains("\"action\":\"done\""));

		Push.receive("m2", Map.of("type", TaskAlarms.TYPE, "title", "Stretch", "actionToken", "a2"));
		press(card("Stretch"), "Snooze 1 hour");
		until(() -> card("Stretch") != null
			&& card("Stretch").extras.getString(Notification.EXTRA_TEXT, "").startsWith("Snoozed until"));

		// Without an action token the API refuses, and the alarm gives way to a failure notice.
		Push.receive("m3", Map.of("type", TaskAlarms.TYPE, "senderName", "Mum", "tag", "t3", "title", "Call mum"));
		press(card("Call mum"), "Done");
		until(() -> card("Excalibur couldn't mark it done") != null);
		assertEquals(400, api.received.get(2).status);
	}
}
