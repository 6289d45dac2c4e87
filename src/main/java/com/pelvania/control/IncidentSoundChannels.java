/*
 * Registers one Android notification channel per incident sound, so alerts can pick a voice, a
 * tone or silence by channel ID.
 */
package com.pelvania.control;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

final class IncidentSoundChannels {
  static void create(Context context) {
    // Notification channels exist only from Android O onward, so older versions get none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Each row holds the channel ID stem, the display name and a raw resource name; an empty
    // resource name means no sound.
    String[][] sounds = {{"accident", "사고 음성", "mcctv_accident"}, {"breakdown", "고장 음성", "mcctv_breakdown"}, {"tone", "알림음", "mcctv_tone"}, {"silent", "무음", ""}};
    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    for (String[] sound : sounds) {
      // The IDs come out as, for example, mcctv_accident_v1. Only the silent channel uses low
      // importance; the others use high.
      NotificationChannel channel = new NotificationChannel("mcctv_" + sound[0] + "_v1", "MCCTV · " + sound[1], sound[0].equals("silent") ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
      channel.setSound(sound[2].isEmpty() ? null : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound[2]), attributes);
      channel.enableVibration(!sound[0].equals("silent"));
      manager.createNotificationChannel(channel);
    }
  }
}
