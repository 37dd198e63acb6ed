// Stand-in for the ad server's client SDK (not served by any registry): the renderer that shows an ad.
package tv.freewheel.ad;

public class AdRenderer {
    public String name;

    public AdRenderer(String name) {
        this.name = name;
    }
}
