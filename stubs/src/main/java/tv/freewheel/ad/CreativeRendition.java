// Stand-in for the ad server's client SDK (not served by any registry): the media file an ad plays.
package tv.freewheel.ad;

public class CreativeRendition {
    private final String wrapperType;
    private final String contentType;

    public CreativeRendition(String wrapperType, String contentType) {
        this.wrapperType = wrapperType;
        this.contentType = contentType;
    }

    public String getWrapperType() {
        return wrapperType;
    }

    public String getContentType() {
        return contentType;
    }
}
