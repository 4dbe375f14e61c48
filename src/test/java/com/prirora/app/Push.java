package com.prirora.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Pushes as Firebase hands them to the app, and the cards they leave. */
final class Push {
	private Push() {}

	static void receive(String messageId, Map<String, String> data) {
		Bundle bundle = new Bundle();
		bundle.putString("google.message_id", messageId);
		data.forEach(bundle::putString);
		Robolectric.buildService(ExcaliburMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
	}

	static StatusBarNotification[] cards() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
	}

	/** The intent a tap on {@code card} opens. */
	static Intent tap(Notification card) {
		return Shadows.shadowOf(card.contentIntent).getSavedIntent();
	}
}
