/*
 * Foreground service that a whole-screen feedback take needs: Android hands out a MediaProjection
 * only to a service in the foreground with the mediaProjection type. start() passes the consent
 * result in; onStartCommand enters the foreground, turns the consent into the projection and
 * hands it to the static onProjection hook that FeedbackSession sets. Stopping the service stops
 * the projection, which ends the screen share.
 */
package com.prirora.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Holds the screen recording's projection in the foreground until the take ends. */
public class FeedbackSessionService extends Service {

  interface ProjectionListener {
    void onProjection(MediaProjection projection, boolean mic);
  }

  private static final String CHANNEL_ID = "excalibur_feedback";
  private static final int NOTIFICATION_ID = 7302;
  private static final String EXTRA_RESULT_CODE = "resultCode";
  private static final String EXTRA_DATA = "data";
  private static final String EXTRA_MIC = "mic";

  /** Set by FeedbackSession; receives the projection once the service is in the foreground. */
  static volatile ProjectionListener onProjection;

  private MediaProjection projection;

  static void start(Context context, int resultCode, Intent data, boolean mic) {
    ContextCompat.startForegroundService(
        context,
        new Intent(context, FeedbackSessionService.class)
            .putExtra(EXTRA_RESULT_CODE, resultCode)
            .putExtra(EXTRA_DATA, data)
            .putExtra(EXTRA_MIC, mic));
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, FeedbackSessionService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class)
          .createNotificationChannel(
              new NotificationChannel(
                  CHANNEL_ID, "Feedback recording", NotificationManager.IMPORTANCE_LOW));
    }
    ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.divineBlue))
            .setContentTitle("Excalibur")
            .setContentText("Recording your screen")
            .setOngoing(true)
            .build(),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            : 0);
    Intent data = intent != null ? intent.getParcelableExtra(EXTRA_DATA) : null;
    // Restarted without the consent: nothing to hand on.
    if (data == null) return START_NOT_STICKY;
    // A new consent replaces the projection of an earlier take.
    if (projection != null) projection.stop();
    projection =
        getSystemService(MediaProjectionManager.class)
            .getMediaProjection(
                intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED), data);
    ProjectionListener listener = onProjection;
    if (projection != null && listener != null) {
      listener.onProjection(projection, intent.getBooleanExtra(EXTRA_MIC, false));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (projection != null) projection.stop();
    projection = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
