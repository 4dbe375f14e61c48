/*
 * Each test launches MainActivity through PhoneHost with a share or push-tap intent, registers a
 * page listener, and awaits the launch's event; it then hands the running activity more intents
 * through onNewIntent and awaits their events on the same listener.
 */
package com.prirora.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.prirora.host.PhoneHost;

import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 (a tapped push opens the app) and J3 (text shared into the app), at launch and while running. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndTapTest {

	private static Intent share(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	private static String sharedText(JSObject result) {
		return result.getJSObject("data").getString("text");
	}

	@Test
	public void sharedTextReachesThePageAtLaunchAndWhileRunning() {
		MainActivity activity = PhoneHost.launch(share("from launch"));
		Page page = new Page(activity.getBridge());
		// The listener is registered only after launch, so the launch share must be held until a
		// listener appears for the await below to succeed.
		String listener = page.listen("ShareReceiver", "share");
		assertEquals("from launch", sharedText(page.await(listener)));

		// Neither the empty-text share nor the image share may produce an event: the size check
		// below expects exactly two, the launch share and the running one.
		activity.onNewIntent(share(""));
		activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "not text"));
		activity.onNewIntent(share("while running"));
		page.await(listener, result -> "while running".equals(sharedText(result)));
		assertEquals(2, page.results(listener).size());
	}

	@Test
	public void tappedCardsReachThePushPluginAtLaunchAndWhileRunning() {
		Push.receive("m-1", Map.of("chatId", "c1", "title", "Ann", "body", "hi"));
		// The push was received before launch, so its card's tap intent becomes the launch intent.
		MainActivity activity = PhoneHost.launch(Push.tap(Push.cards()[0].getNotification()));
		Page page = new Page(activity.getBridge());
		String listener = page.listen("PushNotifications", "pushNotificationActionPerformed");
		JSObject tapped = page.await(listener).getJSObject("data").getJSObject("notification");
		assertEquals("m-1", tapped.getString("id"));
		assertEquals("c1", tapped.getJSObject("data").getString("chatId"));

		Push.receive("m-2", Map.of("type", TaskAlarms.TYPE, "title", "Water the plants", "actionToken", "a1"));
		// Picked by title, since the first push's card may still be active.
		StatusBarNotification alarm = Arrays.stream(Push.cards())
			.filter(card -> card.getNotification().extras.getString("android.title", "").contains("Water")).findFirst().get();
		activity.onNewIntent(Push.tap(alarm.getNotification()));
		page.await(listener, result -> "m-2".equals(result.getJSObject("data").getJSObject("notification").getString("id")));
		// The tapped intent replaces the activity's intent, so getIntent carries the second push's
		// message id.
		assertEquals("m-2", activity.getIntent().getStringExtra("google.message_id"));
	}
}
