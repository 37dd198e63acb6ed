// Stand-in for the player SDK (not served by any registry): measures the time the sound is off.
package com.brightcove.player.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * Adds up the milliseconds that the music stream's volume spends at zero while monitoring.
 */
public class VolumeChangeMonitor {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private final Context context;
    private final AudioManager audioManager;
    private boolean monitoring;
    // The uptime at which the volume was last seen at zero while monitoring, or -1.
    private long zeroSince = -1;
    private long volumeZeroDuration;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public VolumeChangeMonitor(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void startMonitoring() {
        if (!monitoring) {
            monitoring = true;
            context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
            update();
        }
    }

    public void stopMonitoring() {
        if (monitoring) {
            monitoring = false;
            context.unregisterReceiver(receiver);
            update();
        }
    }

    public long getVolumeZeroDuration() {
        update();
        return volumeZeroDuration;
    }

    private void update() {
        long now = SystemClock.uptimeMillis();
        if (zeroSince >= 0) {
            volumeZeroDuration += now - zeroSince;
        }
        boolean muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        zeroSince = monitoring && muted ? now : -1;
    }
}
