/*
 * Speaks a message to accessibility services for a view. On Jelly Bean and later it uses the
 * platform announce call; on older releases it builds a notification event by hand and sends it.
 */
package com.galrodex.lock.pincode;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityAnnouncer {

  /**
   * On the older path the view supplies the event's source, class name, package and enabled state.
   * The message is added as the event's only text.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public static void announce(View view, CharSequence msg){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Use announceForAccessibility() for platform >= JB.
      view.announceForAccessibility(msg);
    } else {
      Context context = view.getContext();
      AccessibilityManager am = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      // sendAccessibilityEvent throws IllegalStateException while accessibility is disabled, so
      // this check has to come before building and sending the event.
      if (!am.isEnabled()) {
        // Accessibility is off.
        return;
      }
      AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
      event.setSource(view);
      event.setClassName(view.getClass().getName());
      event.setPackageName(context.getPackageName());
      event.setEnabled(view.isEnabled());

      List<CharSequence> eventText = event.getText();
      eventText.add(msg);
      am.sendAccessibilityEvent(event);
    }
  }

}
