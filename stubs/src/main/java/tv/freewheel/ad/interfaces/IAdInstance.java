// Stand-in for the ad server's client SDK (not served by any registry): one ad of a slot.
package tv.freewheel.ad.interfaces;

public interface IAdInstance {
    int getAdId();
}
