/*
 * Stand-in for the device's audio output where Robolectric leaves it out: its AudioTrack takes no
 * 16-bit samples (native_write_short answers 0), so a static track never becomes ready to play.
 * Here the device takes every sample it is given. Installed through robolectric.properties.
 */
package com.prirora.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackWrites extends ShadowAudioTrack {

  @Implementation
  protected int native_write_short(short[] samples, int offset, int size, int format, boolean blocking) {
    return size;
  }
}
