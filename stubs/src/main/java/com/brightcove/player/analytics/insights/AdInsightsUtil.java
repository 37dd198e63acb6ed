// Stand-in for the player SDK (not served by any registry): helpers for ad insights.
package com.brightcove.player.analytics.insights;

public final class AdInsightsUtil {
    private AdInsightsUtil() {
    }

    public static double millisToSeconds(long millis) {
        return millis / 1000.0;
    }
}
