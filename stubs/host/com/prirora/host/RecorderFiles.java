/*
 * Stand-in for the device's media recorder where Robolectric leaves it out: a device's MediaRecorder
 * creates its output file when it is prepared, Robolectric's creates none. Here prepare() creates
 * the (empty) file; nothing is encoded into it. Installed through robolectric.properties.
 */
package com.prirora.host;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class RecorderFiles extends ShadowMediaRecorder {

  @Implementation
  @Override
  protected void prepare() {
    super.prepare();
    try {
      new File(getOutputPath()).createNewFile();
    } catch (IOException exception) {
      throw new IllegalStateException(exception);
    }
  }
}
