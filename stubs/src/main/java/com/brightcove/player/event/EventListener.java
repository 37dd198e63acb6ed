// Stand-in for the player SDK (not served by any registry): a listener of player events.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
