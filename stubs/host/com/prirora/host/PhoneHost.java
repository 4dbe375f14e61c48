/*
 * Stand-in for the phone that hosts the app, run under Robolectric: it reports an installed system
 * WebView (Capacitor checks its version before loading the page) and launches MainActivity the way
 * the launcher does, with an intent when one is given, starting the manifest's content providers
 * first as the phone does; runServices() does the system's part for the
 * services the app starts and stops (Robolectric only records those requests). Run as the README's start command, it also
 * starts ApiStubServer, points the app at it (prirora.api.origin) and prints what came up; with
 * -Dshare=TEXT it launches the app with that text shared into it.
 */
package com.prirora.host;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.Bridge;
import com.prirora.api.ApiStubServer;
import com.prirora.app.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

  private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

  /** Creates, starts and destroys the app's services as the system would for the requests made so far. */
  @SuppressWarnings("unchecked")
  public static void runServices() throws ClassNotFoundException {
    ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    for (Intent stop; (stop = app.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(stop.getComponent());
      if (service != null) service.destroy();
    }
    for (Intent start; (start = app.getNextStartedService()) != null; ) {
      ServiceController<? extends Service> service = services.get(start.getComponent());
      if (service == null) {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
        services.put(start.getComponent(), service = Robolectric.buildService(type, start).create());
      }
      service.withIntent(start).startCommand(0, 1);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Launches MainActivity, with {@code intent} as its launch intent when not null. */
  public static MainActivity launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    services.clear();
    // A new app process: no WorkManager yet, and the manifest's content providers start before the
    // app's code, as the phone starts them (Robolectric starts none).
    // The last process's WorkManager database closes with that process.
    WorkManagerImpl last = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
    if (last != null) last.getWorkDatabase().close();
    WorkManagerImpl.setDelegate(null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    Robolectric.setupContentProvider(InitializationProvider.class, "com.prirora.app.androidx-startup");
    // WorkManager's start-up checks run on its task thread; the app starts once they are through.
    CountDownLatch started = new CountDownLatch(1);
    WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkTaskExecutor()
        .executeOnTaskThread(started::countDown);
    try {
      started.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException exception) {
      throw new IllegalStateException(exception);
    }
    if (intent != null) intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  @Test
  public void start() throws Exception {
    try (ApiStubServer api = new ApiStubServer()) {
      System.setProperty("prirora.api.origin", api.origin());
      String share = System.getProperty("share");
      Intent intent = null;
      if (share != null) {
        intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
      }
      MainActivity activity = launch(intent);
      Bridge bridge = activity.getBridge();
      System.out.println("APIs at " + api.origin());
      for (String name : new String[] {"ShareReceiver", "VoiceSession", "FeedbackSession", "PushNotifications"}) {
        System.out.println("plugin " + name + (bridge.getPlugin(name) != null ? " loaded" : " missing"));
      }
      NotificationChannel channel = activity.getSystemService(NotificationManager.class)
          .getNotificationChannel("excalibur_default");
      System.out.println("channel " + (channel != null ? channel.getId() + " \"" + channel.getName() + "\"" : "missing"));
      System.out.println("page loaded " + ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(bridge.getWebView())).getLastLoadedUrl());
      System.out.println("last page script " + ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(bridge.getWebView())).getLastEvaluatedJavascript());
    }
  }
}
