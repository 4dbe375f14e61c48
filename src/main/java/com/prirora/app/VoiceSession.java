/*
 * Capacitor plugin that lets the page drive VoiceSessionService. show() starts or refreshes the
 * foreground notification, release() stops wake-word listening only, and stop() ends the service.
 * On load it installs the service's static listener, which forwards each button name to the page
 * as a "press" event.
 */
package com.prirora.app;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The conversation's notification, held by {@link VoiceSessionService} so that
 * minimising the app does not end it. Presses on its buttons reach the page as
 * "press" events.
 */
@CapacitorPlugin(name = "VoiceSession")
public class VoiceSession extends Plugin {

	@Override
	public void load() {
		// The listener is one static field, so only the most recently loaded plugin instance
		// receives presses.
		VoiceSessionService.listener = button -> {
			JSObject detail = new JSObject();
			detail.put("button", button);
			notifyListeners("press", detail);
		};
	}

	// The service ends together with the plugin.
	@Override
	protected void handleOnDestroy() {
		VoiceSessionService.listener = null;
		VoiceSessionService.stop(getContext());
	}

	@PluginMethod
	public void show(PluginCall call) {
		String state = call.getString("state");
		if (state == null) {
			call.reject("show needs a state");
			return;
		}
		// Checked first because, from API 30, the service declares microphone use when it enters
		// the foreground.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
			!= PackageManager.PERMISSION_GRANTED) {
			call.reject("The microphone is not allowed yet");
			return;
		}
		try {
			VoiceSessionService.show(
				getContext(),
				state,
				Boolean.TRUE.equals(call.getBoolean("muted", false))
			);
			call.resolve();
		} catch (IllegalStateException | SecurityException exception) {
			call.reject("Could not keep the conversation running in the background", exception);
		}
	}

	/** Stops listening for the wake word. Unlike {@link #stop}, the
	 *  conversation notification stays in place. */
	@PluginMethod
	public void release(PluginCall call) {
		VoiceSessionService.release();
		call.resolve();
	}

	@PluginMethod
	public void stop(PluginCall call) {
		VoiceSessionService.stop(getContext());
		call.resolve();
	}
}
