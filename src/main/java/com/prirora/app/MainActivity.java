/*
 * Registers three plugin classes, starts the base bridge activity, turns on edge-to-edge drawing,
 * ensures the notification channel and prunes dated shortcuts; each new intent replaces the stored
 * one.
 */
package com.prirora.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, where the base class builds the bridge
		// that loads them.
		registerPlugin(ShareReceiver.class);
		registerPlugin(VoiceSession.class);
		registerPlugin(FeedbackSession.class);
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		NotificationReplyKit.ensureChannel(this);
		NotificationReplyKit.pruneLegacyShortcuts(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Notification taps arrive here through the single-top content intent, so storing it lets
		// later getIntent calls see the new extras.
		setIntent(intent);
	}
}
