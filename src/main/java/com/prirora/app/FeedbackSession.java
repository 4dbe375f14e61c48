/*
 * A Capacitor plugin that turns page calls into work on FeedbackRecorder's capture thread and
 * reports back through the "tick", "ended" and "upload" events. An in-app take starts directly
 * from begin. A whole-screen take goes through the consent screen: screenAnswered saves the call,
 * starts FeedbackSessionService, and the service's onProjection hook starts the recorder and
 * answers that saved call. Finished takes are moved into the upload worker's file for a session id
 * and queued there. Activity lifecycle callbacks pause, restart or close the recorder.
 */
package com.prirora.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Everything that touches the phone stays down here - the MediaProjection consent, the
 * MediaRecorder and the microphone.
 *
 * <p>A take goes two places only: onto this phone's disk, and through the upload worker
 * to the URL the page hands over.
 */
@CapacitorPlugin(
    name = "FeedbackSession",
    permissions = {
      @Permission(
          alias = "microphone",
          strings = {Manifest.permission.RECORD_AUDIO})
    })
public class FeedbackSession extends Plugin {
  // Created in load(); every method below posts its recorder work to recorder.handler().
  private FeedbackRecorder recorder;
  // The callback id of the whole-screen start call, saved by screenAnswered and looked up when
  // onProjection fires.
  private String startCallId;

  @Override
  public void load() {
    // Forwards recorder ticks and the end of the screen share to the page as events.
    recorder =
        new FeedbackRecorder(
            getContext(),
            new FeedbackRecorder.Listener() {
              @Override
              public void onTick(long elapsedMs, double level, boolean paused) {
                JSObject data = new JSObject();
                data.put("ms", elapsedMs);
                data.put("level", level);
                data.put("paused", paused);
                notifyListeners("tick", data);
              }

              @Override
              public void onScreenShareEnded() {
                notifyListeners("ended", new JSObject());
              }
            });
    // These static hooks link this plugin instance to the upload worker and the service;
    // handleOnDestroy clears them.
    FeedbackUploadWorker.listener =
        (id, state, progress) -> {
          JSObject data = new JSObject();
          data.put("id", id);
          data.put("state", state);
          data.put("progress", progress);
          notifyListeners("upload", data);
        };
    FeedbackSessionService.onProjection =
        (projection, mic) ->
            recorder
                .handler()
                .post(
                    () -> {
                      // If no saved call is found, the recording still starts, but no call is
                      // answered.
                      PluginCall call = getBridge().getSavedCall(startCallId);
                      try {
                        recorder.startWholeScreen(projection, mic);
                        if (call != null) call.resolve(micResult(mic));
                      } catch (IOException | RuntimeException exc) {
                        // A failed start also stops the service that was started for the
                        // projection.
                        FeedbackSessionService.stop(getContext());
                        if (call != null) call.reject("Could not start recording", exc);
                      }
                      // The call was kept alive by screenAnswered, so it is released once
                      // answered.
                      if (call != null) getBridge().releaseCall(call);
                    });
  }

  @Override
  protected void handleOnPause() {
    // appHidden runs on the capture thread and cuts only an in-app take.
    super.handleOnPause();
    // An in-app take cannot record the app while it is hidden.
    recorder.handler().post(recorder::appHidden);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    recorder
        .handler()
        .post(
            () -> {
              try {
                // A failure to restart is reported as "ended", because no call is waiting to be
                // rejected.
                recorder.appShown();
              } catch (IOException | RuntimeException exc) {
                notifyListeners("ended", new JSObject());
              }
            });
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared before closing, so later worker progress or projection callbacks no longer reach
    // this plugin.
    FeedbackUploadWorker.listener = null;
    FeedbackSessionService.onProjection = null;
    // The activity is going away: keep the take recorded so far.
    recorder.handler().post(recorder::close);
    // This is posted to no thread; the service stops right away, while close waits its turn on the
    // capture thread.
    FeedbackSessionService.stop(getContext());
  }

  @PluginMethod
  public void available(final PluginCall call) {
    JSObject result = new JSObject();
    // API 26 matches start's check and the PixelCopy requirement of the in-app copy loop.
    result.put("available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    call.resolve(result);
  }

  /**
   * Begins the capture. In-app mode starts recording at once, with the microphone when
   * it is allowed; whole-screen mode goes through the system's screen recording consent
   * and answers once the recording has started.
   */
  @PluginMethod
  public void start(final PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      call.reject("This phone can't record a session");
      return;
    }
    // Without the permission, the request continues in micAnswered instead of starting here.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "micAnswered");
      return;
    }
    begin(call, true);
  }

  @PermissionCallback
  private void micAnswered(final PluginCall call) {
    // Goes ahead either way: a refused permission means recording without sound.
    begin(call, getPermissionState("microphone") == PermissionState.GRANTED);
  }

  private void begin(final PluginCall call, final boolean mic) {
    // wholeScreen defaults to false, giving an in-app take.
    if (Boolean.TRUE.equals(call.getBoolean("wholeScreen", false))) {
      MediaProjectionManager manager =
          getContext().getSystemService(MediaProjectionManager.class);
      // The microphone choice is kept on the call, where the activity result will find it.
      call.getData().put("mic", mic);
      // screenAnswered receives the consent result together with this same call.
      startActivityForResult(call, manager.createScreenCaptureIntent(), "screenAnswered");
      return;
    }
    // The activity is read here, on the calling thread, before the work moves to the capture
    // thread.
    Activity activity = getActivity();
    recorder
        .handler()
        .post(
            () -> {
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  recorder.startInApp(activity, mic);
                }
                call.resolve(micResult(mic));
              } catch (IOException | RuntimeException exc) {
                call.reject("Could not start recording", exc);
              }
            });
  }

  @ActivityCallback
  private void screenAnswered(final PluginCall call, final ActivityResult result) {
    // A cancelled consent, or one that returns no data, rejects with the code "refused".
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("The screen recording was not allowed", "refused");
      return;
    }
    // The call must outlive this method, because it is answered only when the service delivers the
    // projection.
    call.setKeepAlive(true);
    getBridge().saveCall(call);
    startCallId = call.getCallbackId();
    try {
      // The result code and data are passed to the service, which returns the projection through
      // onProjection.
      FeedbackSessionService.start(
          getContext(),
          result.getResultCode(),
          result.getData(),
          Boolean.TRUE.equals(call.getBoolean("mic", false)));
    } catch (IllegalStateException | SecurityException exc) {
      // The saved call is released here, because onProjection will never answer it.
      getBridge().releaseCall(call);
      call.reject("Could not start recording", exc);
    }
  }

  @PluginMethod
  public void stop(final PluginCall call) {
    recorder
        .handler()
        .post(
            () -> {
              try {
                // finish() returns null when no take and no segments were kept, which is reported
                // with the code "empty".
                File take = recorder.finish();
                if (take == null) {
                  call.reject("Nothing was recorded", "empty");
                  return;
                }
                call.resolve(describe(take));
              } catch (IOException | RuntimeException exc) {
                call.reject("Could not keep the recording", exc);
              }
            });
  }

  @PluginMethod
  public void resume(final PluginCall call) {
    recorder
        .handler()
        .post(
            () -> {
              try {
                // resume() quietly does nothing while recording or when no take is set up, and the
                // call still resolves.
                recorder.resume();
                call.resolve();
              } catch (IOException | RuntimeException exc) {
                call.reject("Could not carry on recording", exc);
              }
            });
  }

  @PluginMethod
  public void discard(final PluginCall call) {
    recorder
        .handler()
        .post(
            () -> {
              // The service is stopped as well, which ends a whole-screen projection.
              recorder.discard();
              FeedbackSessionService.stop(getContext());
              call.resolve();
            });
  }

  /**
   * Hands the stopped take to the upload worker. The page names the take by its session
   * id and never touches the file.
   */
  @PluginMethod
  public void send(final PluginCall call) {
    // Rejects when the id is not a lowercase UUID or when the url is missing.
    String id = sessionId(call);
    String url = call.getString("url");
    if (id == null || url == null) {
      call.reject("send needs the session's id and link");
      return;
    }
    Context context = getContext();
    recorder
        .handler()
        .post(
            () -> {
              File target = FeedbackUploadWorker.file(context, id);
              // An id the worker already knows is queued again only if its file is still on disk;
              // otherwise it is rejected with the code "gone".
              if (FeedbackUploadWorker.states(context).containsKey(id)) {
                // Already handed over: send it again only while its file is still here.
                if (!target.exists()) {
                  call.reject("The recording is no longer on this phone", "gone");
                  return;
                }
              } else if (!FeedbackRecorder.take(context).renameTo(target)) {
                call.reject("Could not find the recording to send");
                return;
              } else {
                // The take has already moved, so discard only ends any capture and deletes
                // leftover segments.
                recorder.discard();
                FeedbackSessionService.stop(context);
              }
              // Enqueued in every path that gets this far, whether the take is new or sent again.
              FeedbackUploadWorker.enqueue(context, id, url);
              call.resolve();
            });
  }

  /** The finished take still on the phone, if any, and the state of every upload. */
  @PluginMethod
  public void pending(final PluginCall call) {
    Context context = getContext();
    recorder
        .handler()
        .post(
            () -> {
              JSObject result = new JSObject();
              File take = FeedbackRecorder.take(context);
              // A take still being recorded is not offered.
              result.put("take", recorder.active() || !take.exists() ? null : describe(take));
              JSArray uploads = new JSArray();
              // Lists every upload the worker knows, with the worker's own state string for each.
              for (Map.Entry<String, String> entry :
                  FeedbackUploadWorker.states(context).entrySet()) {
                JSObject upload = new JSObject();
                upload.put("id", entry.getKey());
                upload.put("state", entry.getValue());
                uploads.put(upload);
              }
              result.put("uploads", uploads);
              call.resolve(result);
            });
  }

  /** Lets the upload worker forget a session's take. */
  @PluginMethod
  public void forget(final PluginCall call) {
    String id = sessionId(call);
    if (id == null) {
      call.reject("forget needs the session's id");
      return;
    }
    // Runs on the calling thread, not on the recorder's handler.
    FeedbackUploadWorker.forget(getContext(), id);
    call.resolve();
  }

  /** Only a UUID is accepted: it becomes part of a file name. */
  private static String sessionId(final PluginCall call) {
    String id = call.getString("id");
    // Only lowercase hex in 8-4-4-4-12 groups passes; uppercase letters or braces make the id
    // null.
    return id != null && id.matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        ? id
        : null;
  }

  private static JSObject micResult(final boolean mic) {
    JSObject result = new JSObject();
    result.put("mic", mic);
    return result;
  }

  private static JSObject describe(final File take) {
    JSObject result = new JSObject();
    result.put("path", take.getAbsolutePath());
    // Milliseconds become fractional seconds, so 15320 ms reports 15.32; an unreadable file
    // reports 0.
    result.put("seconds", FeedbackRecorder.durationMs(take) / 1000.0);
    result.put("bytes", take.length());
    return result;
  }
}
