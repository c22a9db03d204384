// Stand-in for BannerSlider 1.x's Banner (not served here): a slide with its image scale type.
package ss.com.bannerslider.banners;

import android.widget.ImageView.ScaleType;

public abstract class Banner {
    private ScaleType scaleType = ScaleType.CENTER_CROP;

    public Banner setScaleType(ScaleType scaleType) { this.scaleType = scaleType; return this; }

    public ScaleType getScaleType() { return scaleType; }
}
