// Stand-in for the player SDK (not served by any registry): the part of the player that shows the stream.
package com.brightcove.player.view;

public class VideoDisplayComponent {
    private boolean live;

    public boolean isLive() {
        return live;
    }

    /** Says whether the loaded stream is live; the player learns it from the stream. */
    public void setLive(boolean live) {
        this.live = live;
    }
}
