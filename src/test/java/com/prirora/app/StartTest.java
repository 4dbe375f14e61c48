/*
 * Seeds two dynamic shortcuts, launches the app with no intent, and checks that four Capacitor
 * plugins are registered, the default notification channel exists and only the non-dated shortcut
 * is left.
 */
package com.prirora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.prirora.host.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startBringsUpPluginsChannelAndPrunesDatedShortcuts() {
		Context context = RuntimeEnvironment.getApplication();
		List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
		// One id is date-shaped and one is not; the final assertion expects only the date-shaped
		// one to be removed during start.
		for (String id : new String[] {"chat-2024-01-01", "excalibur-dm-1234567890"}) {
			shortcuts.add(new ShortcutInfoCompat.Builder(context, id).setShortLabel(id)
				.setIntent(new Intent(Intent.ACTION_VIEW)).build());
		}
		ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);

		MainActivity activity = PhoneHost.launch(null);

		for (String plugin : new String[] {"ShareReceiver", "VoiceSession", "FeedbackSession", "PushNotifications"}) {
			// The plugin name is the assertion message, so a failure names the missing plugin.
			assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
		}
		assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("excalibur_default"));
		List<String> left = new ArrayList<>();
		for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(context)) left.add(shortcut.getId());
		assertEquals(List.of("excalibur-dm-1234567890"), left);
	}
}
