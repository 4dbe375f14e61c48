/*
 * Stand-in for the device's shortcut service where Robolectric leaves it out: its
 * removeLongLivedShortcuts does nothing, while a phone drops those shortcuts from the dynamic list
 * (and from its cache, which Robolectric does not keep). Installed for every run through
 * robolectric.properties.
 */
package com.prirora.host;

import android.content.pm.ShortcutManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;

@Implements(ShortcutManager.class)
public class LongLivedShortcuts extends ShadowShortcutManager {

  @Implementation
  @Override
  protected void removeLongLivedShortcuts(List<String> shortcutIds) {
    removeDynamicShortcuts(shortcutIds);
  }
}
