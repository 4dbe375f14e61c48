/*
 * Receives the inline Reply action of a conversation card. The typed text and the card's data
 * go to the reply API off the main thread; on success the card is reposted with the text as the
 * user's own sent line, otherwise (no text, no token, refused or unreachable) it is reposted
 * unchanged so the spinner of the reply field clears.
 */
package com.prirora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

public class ReplyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context app = context.getApplicationContext();
		Bundle input = RemoteInput.getResultsFromIntent(intent);
		CharSequence typed = input != null ? input.getCharSequence(NotificationReplyKit.KEY_REPLY_TEXT) : null;
		String text = typed != null ? typed.toString().trim() : "";
		Map<String, String> data = NotificationReplyKit.dataFromExtras(intent);
		String token = data.get(NotificationReplyKit.DATA_REPLY_TOKEN);
		if (text.isEmpty() || token == null) {
			NotificationReplyKit.repostUnchanged(app, data);
			return;
		}
		PendingResult pending = goAsync();
		new Thread(() -> {
			try {
				Map<String, String> fields = new HashMap<>();
				fields.put(NotificationReplyKit.DATA_REPLY_TOKEN, token);
				fields.put("text", text);
				if (NotificationReplyKit.postJson(NotificationReplyKit.apiUrl(NotificationReplyKit.API_REPLY_URL), fields)) {
					NotificationReplyKit.postConversation(app, null, data, text);
				} else {
					NotificationReplyKit.repostUnchanged(app, data);
				}
			} finally {
				pending.finish();
			}
		}, "excalibur-reply").start();
	}
}
