// Stand-in for BannerSlider 1.x's view (not served here): shows one banner at a time in an
// ImageView (loaded with Picasso), moves on every interval ms when there are several, and a
// click on it calls the listener with the shown position.
package ss.com.bannerslider.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.events.OnBannerClickListener;

public class BannerSlider extends FrameLayout {
    private final ImageView imageView;
    private final List<Banner> banners = new ArrayList<>();
    private OnBannerClickListener listener;
    private int position, interval = 5000;
    private final Runnable next = () -> show((position + 1) % banners.size());

    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(imageView = new ImageView(context), new LayoutParams(-1, -1)); // MATCH_PARENT
        super.setOnClickListener(v -> {
            if (listener != null && !banners.isEmpty()) listener.onClick(position);
        });
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) { this.listener = listener; }

    public void removeAllBanners() { setBanners(new ArrayList<>()); }

    public void setBanners(List<Banner> banners) {
        this.banners.clear();
        this.banners.addAll(banners);
        show(0);
    }

    public int getInterval() { return interval; }

    public void setInterval(int interval) {
        this.interval = interval;
        schedule();
    }

    private void show(int index) {
        position = index;
        Banner banner = index < banners.size() ? banners.get(index) : null;
        String url = banner instanceof RemoteBanner ? ((RemoteBanner) banner).getUrl() : null;
        Picasso.with(getContext()).cancelRequest(imageView);
        imageView.setImageDrawable(null);
        if (!TextUtils.isEmpty(url)) {
            imageView.setScaleType(banner.getScaleType());
            Picasso.with(getContext()).load(url).into(imageView);
        }
        schedule();
    }

    private void schedule() { // View.postDelayed holds it while detached
        removeCallbacks(next);
        if (banners.size() > 1) postDelayed(next, interval);
    }
}
