// Stand-in for the ad server's client SDK (not served by any registry): the site section an ad request is for.
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

public class SiteSectionConfiguration {
    private final String id;

    public SiteSectionConfiguration(String id, IConstants.IdType idType) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
