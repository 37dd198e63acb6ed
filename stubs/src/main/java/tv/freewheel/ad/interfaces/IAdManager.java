// Stand-in for the ad server's client SDK (not served by any registry): the SDK's entry point.
package tv.freewheel.ad.interfaces;

public interface IAdManager {
    void setNetwork(int networkId);

    IAdContext newContext();
}
