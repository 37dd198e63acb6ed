// Stand-in for the ad server's client SDK (not served by any registry): an event of an ad context.
package tv.freewheel.ad.interfaces;

import java.util.Map;

public interface IEvent {
    Map<String, Object> getData();
}
