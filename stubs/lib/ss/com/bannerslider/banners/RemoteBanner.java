// Stand-in for BannerSlider 1.x's RemoteBanner (not served here): a slide loaded from a URL.
package ss.com.bannerslider.banners;

public class RemoteBanner extends Banner {
    private final String url;

    public RemoteBanner(String url) { this.url = url; }

    public String getUrl() { return url; }
}
