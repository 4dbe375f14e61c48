/*
 * Each test starts from a fresh launch with a listener for VoiceSession press events, calls the
 * plugin from the page, then runs the requested service starts and stops through PhoneHost before
 * reading the active card. Wake-word tests replace the microphone through ShadowAudioRecord so the
 * test chooses the samples the service reads.
 */
package com.prirora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.prirora.host.PhoneHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

/** J10–J12: the voice card driven from the page, its buttons, and the wake word on a microphone fed with made samples. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private Page page;
	/**
	 * Listener id for press events, registered before each test so every press the test causes is
	 * collected.
	 */
	private String presses;

	@Before
	public void launch() {
		page = new Page(PhoneHost.launch(null).getBridge());
		presses = page.listen("VoiceSession", "press");
	}

	/**
	 * Omits state when null; runServices then applies the service start the call requested, since
	 * Robolectric only records it, so card() sees the result.
	 */
	private JSObject show(String state) throws Exception {
		JSObject options = new JSObject();
		if (state != null) options.put("state", state);
		JSObject result = page.await(page.call("VoiceSession", "show", options));
		PhoneHost.runServices();
		return result;
	}

	private static Notification card() {
		// Returns null when no active card has this id, which the tests use to show the card is
		// gone.
		for (StatusBarNotification card : Push.cards()) if (card.getId() == 7301) return card.getNotification();
		return null;
	}

	private List<String> pressed() {
		List<String> buttons = new ArrayList<>();
		for (JSObject press : page.results(presses)) buttons.add(press.getJSObject("data").getString("button"));
		return buttons;
	}

	/** A microphone that gives {@code quiet} silent samples, then samples of {@code loudness}. */
	private static void microphone(int quiet, short loudness) {
		// Counts samples across reads, so the quiet stretch spans calls: with quiet 16000 and
		// reads of 1024, the first fifteen reads are silent and the sixteenth has 640 zeros, then
		// loud samples.
		AtomicInteger given = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) samples[offset + i] = given.getAndIncrement() < quiet ? 0 : loudness;
				return size;
			}
		});
	}

	@Test
	public void showRejectsWithoutStateOrMicrophone() throws Exception {
		// No permission is granted here, so a speaking state fails and no card is posted.
		assertEquals("show needs a state", show(null).getJSObject("error").getString("message"));
		assertEquals("The microphone is not allowed yet", show("Speaking").getJSObject("error").getString("message"));
		assertNull(card());
	}

	@Test
	public void showPutsTheCardInTheForegroundAndStopEndsIt() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertEquals(true, show("Speaking").getBoolean("success"));
		assertEquals("excalibur_voice_session", card().getChannelId());
		assertEquals("Mute", card().actions[0].title);
		assertEquals("End", card().actions[1].title);

		// A second show updates the same card, changing its first action.
		show("Resting");
		assertEquals("Carry on", card().actions[0].title);

		page.await(page.call("VoiceSession", "stop", new JSObject()));
		// Stop only requests the service's end; runServices destroys the service, after which the
		// null check expects the card gone.
		PhoneHost.runServices();
		assertNull(card());
	}

	@Test
	public void cardButtonsReachThePage() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		show("Speaking");
		// actions[1] is the End button; sending its intent and running services delivers an end
		// press to the page.
		card().actions[1].actionIntent.send();
		PhoneHost.runServices();
		assertEquals(List.of("end"), pressed());
	}

	@Test
	public void waitingListensWakesOnLoudSpeechAndReportsFailures() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// 16000 silent samples, then samples at 12000, loud enough for the wake event awaited
		// below.
		microphone(16000, (short) 12000);
		show(VoiceSessionService.WAITING);
		assertEquals("Off", card().actions[0].title);
		page.await(presses, press -> "wake".equals(press.getJSObject("data").getString("button")));

		// release stops the listening but keeps the card; silence never wakes it.
		microphone(0, (short) 0);
		show(VoiceSessionService.WAITING);
		page.await(page.call("VoiceSession", "release", new JSObject()));
		assertNotNull(card());
		// Still only the first wake: the silent microphone produced none.
		assertEquals(List.of("wake"), pressed());

		// A microphone that stops with an error is reported as wakeFailed.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				// A negative count is an error result from the read.
				return -3;
			}
		});
		show(VoiceSessionService.WAITING);
		page.await(presses, press -> "wakeFailed".equals(press.getJSObject("data").getString("button")));
		// The failure is reported as wakeFailed, not as an end press.
		assertFalse(pressed().contains("end"));
	}
}
