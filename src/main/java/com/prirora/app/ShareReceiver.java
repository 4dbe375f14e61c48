/*
 * Capacitor plugin that hands text shared into the app (ACTION_SEND, text/plain) to the page as a
 * "share" event. BridgeActivity passes its launch intent through onNewIntent as well, so both a
 * share that starts the app and one that arrives while it runs come through handleOnNewIntent.
 * The event is kept until the page listens, since a launch share comes before the page is up.
 */
package com.prirora.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiver extends Plugin {

	@Override
	protected void handleOnNewIntent(Intent intent) {
		super.handleOnNewIntent(intent);
		if (!Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) {
			return;
		}
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// A share with no text hands nothing on.
		if (text == null || text.isEmpty()) {
			return;
		}
		JSObject data = new JSObject();
		data.put("text", text);
		notifyListeners("share", data, true);
	}
}
