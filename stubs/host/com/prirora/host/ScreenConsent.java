/*
 * Stand-in for the phone's screen-capture consent screen and the projection service behind it,
 * which Robolectric leaves out. granted() is the screen's answer when the user allows the capture:
 * its data carries a projection token, as the system's does, that the app's MediaProjectionManager
 * turns into a MediaProjection. end() is the user ending the share from the system's UI; the app
 * stopping its projection ends it the same way.
 */
package com.prirora.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

public final class ScreenConsent {

  private static IMediaProjectionCallback callback;

  private ScreenConsent() {}

  /** The consent screen's result data when the user allows the capture. */
  public static Intent granted() {
    Binder token = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
        IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
        (self, method, args) -> {
          switch (method.getName()) {
            case "asBinder":
              return token;
            case "start":
              callback = (IMediaProjectionCallback) args[0];
              return null;
            case "stop":
              end();
              return null;
            case "isValid":
            case "canProjectVideo":
              return true;
            case "equals":
              return self == args[0];
            case "hashCode":
              return System.identityHashCode(self);
            case "applyVirtualDisplayFlags":
              return args[0];
            default:
              return method.getReturnType() == boolean.class ? false
                  : method.getReturnType() == int.class ? 0 : null;
          }
        });
    token.attachInterface(projection, "android.media.projection.IMediaProjection");
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    return new Intent().putExtras(extras);
  }

  /** The user ends the screen share. */
  public static void end() throws RemoteException {
    IMediaProjectionCallback ending = callback;
    callback = null;
    if (ending != null) ending.onStop();
  }
}
