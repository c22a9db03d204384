// Stand-in for BannerSlider 1.x's OnBannerClickListener (not served here).
package ss.com.bannerslider.events;

public interface OnBannerClickListener {
    void onClick(int position);
}
