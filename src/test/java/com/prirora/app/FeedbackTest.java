/*
 * Drives the FeedbackSession plugin from the page's side through Page, which posts plugin messages
 * into the bridge and reads back the results it hands the WebView. Each test gets a freshly
 * launched activity and page from launch(). Work the plugin does on its own thread is met with
 * polling: waitFor and Page.await idle the main looper and retry until an answer shows up or about
 * ten seconds pass. The tests cover availability, an in-app take with the microphone refused, a
 * whole-screen take behind the consent screen, an upload to ApiStubServer and the checks that send
 * and forget make on their input.
 */
package com.prirora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;

import com.getcapacitor.JSObject;
import com.prirora.api.ApiStubServer;
import com.prirora.host.PhoneHost;
import com.prirora.host.ScreenConsent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * J13–J16: feedback recording and upload driven from the page. Robolectric's media recorder encodes
 * nothing, so where a job needs a finished recording the test writes the bytes into the file
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Replaced before every test, so no take, listener or upload state carries from one test to
	 * the next.
	 */
	private MainActivity activity;
	private Page page;

	@Before
	public void launch() {
		activity = PhoneHost.launch(null);
		page = new Page(activity.getBridge());
	}

	/**
	 * Sends the call and waits for its first result, which for a plain method call is its resolve
	 * or reject.
	 */
	private JSObject call(String method, JSObject options) {
		return page.await(page.call("FeedbackSession", method, options));
	}

	private static JSObject options(String key, Object value) {
		JSObject options = new JSObject();
		options.put(key, value);
		return options;
	}

	private static String message(JSObject result) {
		return result.getJSObject("error").getString("message");
	}

	private static String code(JSObject result) {
		return result.getJSObject("error").getString("code");
	}

	/** Waits up to ten seconds for what the plugin's thread asks of the phone. */
	private static <T> T waitFor(Supplier<T> asked) throws InterruptedException {
		// A thousand rounds of 10 ms sleep give roughly ten seconds; the looper is idled first in
		// each round, so anything posted to the main thread runs before the question is asked
		// again.
		for (int wait = 0; wait < 1000; wait++) {
			ShadowLooper.idleMainLooper();
			T answer = asked.get();
			if (answer != null) return answer;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing was asked");
	}

	/** Starts a whole-screen take and answers the consent screen with {@code data}. */
	private String startWholeScreen(int resultCode, Intent data) throws InterruptedException {
		// The start call is not awaited here, because it settles only once the consent screen has
		// answered; its callback id is returned so the caller can await it.
		String start = page.call("FeedbackSession", "start", options("wholeScreen", true));
		// The consent activity is started from the plugin's thread, so the shadow returns null
		// until that request exists.
		ShadowActivity.IntentForResult consent = waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivityForResult());
		Shadows.shadowOf(activity).receiveResult(consent.intent, resultCode, data);
		return start;
	}

	@Test
	public void availableOnThisPhone() throws Exception {
		assertEquals(true, call("available", new JSObject()).getJSObject("data").getBoolean("available"));
	}

	@Test
	public void inAppTakeAsksForTheMicrophoneTicksPausesWhileHiddenAndStops() throws Exception {
		String ticks = page.listen("FeedbackSession", "tick");
		String start = page.call("FeedbackSession", "start", new JSObject());
		ShadowActivity.PermissionsRequest asked = waitFor(() -> Shadows.shadowOf(activity).getLastRequestedPermission());
		assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
		// A refused microphone does not stop the take: the start result is expected to report mic
		// as false.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
			new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(false, page.await(start).getJSObject("data").getBoolean("mic"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		page.await(ticks, tick -> tick.getJSObject("data").optLong("ms") >= 250);

		// Hidden, the take is cut; the time away is not counted once it carries on.
		activity.getBridge().onPause();
		page.await(ticks, tick -> tick.getJSObject("data").optBoolean("paused"));
		// The second hidden takes a snapshot of the tick count, so the wait below looks only at
		// ticks sent after resume and requires the newest one to be unpaused.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		int hidden = page.results(ticks).size();
		activity.getBridge().onResume();
		page.await(ticks, each -> {
			List<JSObject> all = page.results(ticks);
			return all.size() > hidden && !all.get(all.size() - 1).getJSObject("data").optBoolean("paused");
		});
		// 250 ms before hiding plus 250 ms after showing gives 500; the 1000 ms spent hidden must
		// not be counted, which the exact assertion below checks.
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		JSObject tick = page.await(ticks, each -> each.getJSObject("data").optLong("ms") >= 500).getJSObject("data");
		assertEquals(500, tick.getLong("ms"));
		assertFalse(tick.getBoolean("paused"));

		// The encoder's part: each segment the recorder cut (before hiding, after showing) holds a video track.
		File[] segments = FeedbackRecorder.dir(activity).listFiles((dir, name) -> name.startsWith("segment-"));
		assertEquals(2, segments.length);
		for (File segment : segments) {
			// Each segment gets one video track with a four-byte sample; stop is expected to
			// report 8 bytes and to delete both segments.
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(segment.getAbsolutePath()),
				MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 544, 960), new byte[] {1, 2, 3, 4});
		}
		JSObject take = call("stop", new JSObject()).getJSObject("data");
		assertEquals(FeedbackRecorder.take(activity).getAbsolutePath(), take.getString("path"));
		assertEquals(8, take.getInt("bytes"));
		assertFalse(segments[0].exists() || segments[1].exists());

		// After discard there is nothing left, so a second stop is rejected with the code "empty".
		assertEquals(true, call("discard", new JSObject()).getBoolean("success"));
		assertEquals("empty", code(call("stop", new JSObject())));
	}

	@Test
	public void wholeScreenTakeNeedsConsentRunsInTheServiceAndEndsWithTheShare() throws Exception {
		// Granted in advance, so no permission request comes up and the start result reports mic
		// as true.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		String ended = page.listen("FeedbackSession", "ended");
		// A cancelled consent, with null data, rejects the start with the code "refused".
		assertEquals("refused", code(page.await(startWholeScreen(Activity.RESULT_CANCELED, null))));

		String start = startWholeScreen(Activity.RESULT_OK, ScreenConsent.granted());
		// The start result is awaited only after this call, so the started service has run by
		// then.
		PhoneHost.runServices();
		assertEquals(true, page.await(start).getJSObject("data").getBoolean("mic"));
		// The share is still live, so nothing has been sent to the ended listener yet.
		assertTrue(page.results(ended).isEmpty());
		String ticks = page.listen("FeedbackSession", "tick");
		ScreenConsent.end();
		page.await(ended);
		// No tick reaches this listener between its registration and the end of the share.
		assertTrue(page.results(ticks).isEmpty());

		// The page carries the take on after the share ended: a new segment records.
		call("resume", new JSObject());
		page.await(ticks, tick -> !tick.getJSObject("data").optBoolean("paused"));
	}

	@Test
	public void sendUploadsTheTakeReportsItAndForgetDropsIt() throws Exception {
		try (ApiStubServer api = new ApiStubServer()) {
			// A finished take, as stop leaves it.
			Files.write(FeedbackRecorder.take(activity).toPath(), new byte[] {0, 0, 0, 24, 'f', 't'});
			String uploads = page.listen("FeedbackSession", "upload");
			String id = UUID.randomUUID().toString();
			JSObject send = options("id", id);
			send.put("url", api.uploadUrl(id));
			assertEquals(true, call("send", send).getBoolean("success"));

			JSObject done = page.await(uploads, upload -> "done".equals(upload.getJSObject("data").optString("state")))
				.getJSObject("data");
			assertEquals(id, done.getString("id"));
			assertEquals(1.0, done.getDouble("progress"), 0);
			// The first event is "queued", sent before the work runs, and "done" with progress 1.0
			// comes last.
			assertEquals("queued", page.results(uploads).get(0).getJSObject("data").getString("state"));
			assertEquals("200 /api/feedback/upload/" + id + " 6 bytes", api.received.get(0).toString());
			JSObject pending = call("pending", new JSObject()).getJSObject("data");
			// Once sent, no take is left waiting; the upload shows up only in the uploads list.
			assertTrue(pending.isNull("take"));
			assertEquals("done", pending.getJSONArray("uploads").getJSONObject(0).getString("state"));

			// Forget is expected to drop the upload from the list and to delete its file.
			call("forget", options("id", id));
			assertEquals(0, call("pending", new JSObject()).getJSObject("data").getJSONArray("uploads").length());
			assertFalse(FeedbackUploadWorker.file(activity, id).exists());
		}
	}

	@Test
	public void sendAndForgetRejectBadIdsMissingLinksAndGoneTakes() throws Exception {
		String id = UUID.randomUUID().toString();
		// The same id in upper case is rejected just as a missing link is, so only the lower-case
		// form passes.
		JSObject upper = options("id", id.toUpperCase());
		upper.put("url", "http://127.0.0.1:9/up");
		assertEquals("send needs the session's id and link", message(call("send", upper)));
		assertEquals("send needs the session's id and link", message(call("send", options("id", id))));
		// A braced id is rejected by forget too.
		assertEquals("forget needs the session's id", message(call("forget", options("id", "{" + id + "}"))));

		JSObject send = options("id", id);
		send.put("url", "http://127.0.0.1:9/up");
		// No take file exists yet, so a well-formed send has nothing to upload.
		assertEquals("Could not find the recording to send", message(call("send", send)));
		// Known to the worker, but its file has left the phone.
		Files.write(FeedbackRecorder.take(activity).toPath(), new byte[] {1});
		// This send registers the id with the worker; deleting its file afterwards makes the next
		// send report "gone".
		call("send", send);
		FeedbackUploadWorker.file(activity, id).delete();
		assertEquals("gone", code(call("send", send)));
	}
}
