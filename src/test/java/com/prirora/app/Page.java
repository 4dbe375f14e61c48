package com.prirora.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page's side in tests: calls plugins through the bridge's message handler, as capacitor.js does, and reads the results the bridge hands back to the WebView. */
final class Page {

	/** Keeps every script the bridge evaluates (Robolectric keeps only the last). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
	private final Bridge bridge;
	private int nextId;

	Page(Bridge bridge) {
		this.bridge = bridge;
	}

	/** Calls {@code plugin.method(options)}; returns the call's callback id. */
	String call(String plugin, String method, JSObject options) {
		String callbackId = String.valueOf(++nextId);
		JSObject message = new JSObject();
		message.put("type", "message");
		message.put("callbackId", callbackId);
		message.put("pluginId", plugin);
		message.put("methodName", method);
		message.put("options", options);
		MessageHandler handler = (MessageHandler) ((ShadowWebView) Shadow.extract(bridge.getWebView()))
			.getJavascriptInterface("androidBridge");
		handler.postMessage(message.toString());
		return callbackId;
	}

	String listen(String plugin, String event) {
		JSObject options = new JSObject();
		options.put("eventName", event);
		return call(plugin, "addListener", options);
	}

	/** Every result sent back for {@code callbackId} so far, oldest first. */
	List<JSObject> results(String callbackId) {
		ShadowLooper.idleMainLooper();
		List<JSObject> results = new ArrayList<>();
		for (String script : ((RecordingWebView) Shadow.extract(bridge.getWebView())).scripts) {
			if (!script.startsWith(FROM_NATIVE)) continue;
			try {
				JSObject result = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
				if (callbackId.equals(result.getString("callbackId"))) results.add(result);
			} catch (JSONException exception) {
				throw new AssertionError(script, exception);
			}
		}
		return results;
	}

	/** Waits up to ten seconds for a result for {@code callbackId} that {@code wanted} accepts. */
	JSObject await(String callbackId, Predicate<JSObject> wanted) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < deadline) {
			for (JSObject result : results(callbackId)) {
				if (wanted.test(result)) return result;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException exception) {
				throw new AssertionError(exception);
			}
		}
		throw new AssertionError("no result for call " + callbackId + ": " + results(callbackId));
	}

	/** The first result for {@code callbackId}. */
	JSObject await(String callbackId) {
		return await(callbackId, result -> true);
	}
}
