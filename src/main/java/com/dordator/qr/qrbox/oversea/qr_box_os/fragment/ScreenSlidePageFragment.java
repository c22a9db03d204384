/*
 * Shows one banner page. newInstance stores an image path and a link in the fragment arguments,
 * and onCreateView loads the image with Picasso into a button that opens the link in a browser
 * when the link is not empty.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.squareup.picasso.Picasso;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ScreenSlidePageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScreenSlidePageFragment extends Fragment {

    private String TAG = ScreenSlidePageFragment.class.getSimpleName();

    /**
     * Both values travel through the Bundle, so they are still there when the system recreates the
     * fragment.
     */
    public static ScreenSlidePageFragment newInstance(String mPathFile, String mPathLink) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putString("mPathFile", mPathFile);
        args.putString("mPathLink", mPathLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);

        try {
            ImageButton imgBanner = rootView.findViewById(R.id.img_banner);

            Log.d(TAG, "mPathFile :" + getArguments().getString("mPathFile"));
            // A null link throws here, and the catch only logs it, so the page shows with no image
            // and no click action.
            if (!getArguments().getString("mPathLink").equals("")) {
                imgBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link is read from the arguments again at click time rather than
                        // captured when the view is built.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("mPathLink")));
                        startActivity(browserIntent);
                    }
                });
            }
            Picasso.with(getActivity()).load(getArguments().getString("mPathFile")).into(imgBanner);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return rootView;
    }
}
