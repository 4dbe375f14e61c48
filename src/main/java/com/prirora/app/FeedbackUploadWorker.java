/*
 * Uploads a finished feedback take to the URL the page gave, as WorkManager work that outlives
 * the page and the process. Each session id has one file in the recorder's folder and one state
 * ("queued", "uploading", "done" or "failed") kept in SharedPreferences; the static listener
 * hears every change together with the share of the file sent so far (0 to 1).
 */
package com.prirora.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class FeedbackUploadWorker extends Worker {

  interface Listener {
    void onUpload(String id, String state, double progress);
  }

  private static final String TAG = "FeedbackUploadWorker";
  private static final String PREFS = "feedback_uploads";
  private static final String KEY_ID = "id";
  private static final String KEY_URL = "url";
  private static final int CHUNK = 64 * 1024;

  /** Set by FeedbackSession while the page is up. */
  static volatile Listener listener;

  public FeedbackUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  /** The take's file for a session id. */
  static File file(Context context, String id) {
    return new File(FeedbackRecorder.dir(context), id + ".mp4");
  }

  /** Every upload this phone knows, by session id, with its state. */
  static Map<String, String> states(Context context) {
    Map<String, String> result = new TreeMap<>();
    for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
      result.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return result;
  }

  static void enqueue(Context context, String id, String url) {
    report(context, id, "queued", 0);
    OneTimeWorkRequest request =
        new OneTimeWorkRequest.Builder(FeedbackUploadWorker.class)
            .setInputData(new Data.Builder().putString(KEY_ID, id).putString(KEY_URL, url).build())
            .build();
    WorkManager.getInstance(context)
        .enqueueUniqueWork(PREFS + "-" + id, ExistingWorkPolicy.REPLACE, request);
  }

  /** Cancels the upload, drops its state and deletes its file. */
  static void forget(Context context, String id) {
    WorkManager.getInstance(context).cancelUniqueWork(PREFS + "-" + id);
    prefs(context).edit().remove(id).commit();
    file(context, id).delete();
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    String id = getInputData().getString(KEY_ID);
    String url = getInputData().getString(KEY_URL);
    File take = file(context, id);
    report(context, id, "uploading", 0);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "video/mp4");
        long total = take.length();
        connection.setFixedLengthStreamingMode(total);
        try (InputStream in = new FileInputStream(take);
            OutputStream out = connection.getOutputStream()) {
          byte[] buffer = new byte[CHUNK];
          long sent = 0;
          for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
            sent += read;
            report(context, id, "uploading", (double) sent / total);
          }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException("upload answered " + code);
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException exc) {
      Log.w(TAG, "upload of " + id + " failed", exc);
      report(context, id, "failed", 0);
      return Result.failure();
    }
    report(context, id, "done", 1);
    return Result.success();
  }

  private static void report(Context context, String id, String state, double progress) {
    SharedPreferences prefs = prefs(context);
    // Progress within a state is only heard, not stored.
    if (!state.equals(prefs.getString(id, null))) prefs.edit().putString(id, state).commit();
    Listener current = listener;
    if (current != null) current.onUpload(id, state, progress);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
