/*
 * Implements AnyThink's ATNativeAdRenderer for ToponFeedAd. createView inflates native_ad_item
 * once, keeps it, and detaches it from any parent before returning it. renderAdView clears every
 * slot of the layout, then for an express ad shows only the network's media view, and otherwise
 * fills icon, choice logo, media or main image, title, description, call-to-action and source.
 * While rendering it collects the views that should take clicks in mClickView. getClickView
 * returns that live list, which ToponFeedAd passes to prepare after rendering.
 */
package com.valvivio.gsdk.backend.topon;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.api.ATNativeImageView;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.bcxgame.lw.gsdk_admodule.R;

import java.util.ArrayList;
import java.util.List;

public class ToponFeedAdRender implements ATNativeAdRenderer<CustomNativeAd> {

    /**
     * Cleared at the start of each render. Each render adds title, description and call-to-action,
     * plus any fallback icon or main image. An express render adds nothing.
     */
    List<View> mClickView = new ArrayList<View>();

    /**
     * Inflated once with no parent and reused by every createView call on this renderer.
     */
    View mDevelopView;
    int mNetworkType;
    Context mContext;

    public ToponFeedAdRender (Context context) {
        mContext = context;
    }

    @Override
    public View createView(Context context, int networkType) {
        if (mDevelopView == null) {
            mDevelopView = LayoutInflater.from(context).inflate(R.layout.native_ad_item, null);
        }
        mNetworkType = networkType;
        // Detached so that the caller can add it to its own container, since adding a child that
        // still has a parent throws.
        if (mDevelopView.getParent() != null) {
            ((ViewGroup)mDevelopView.getParent()).removeView(mDevelopView);
        }
        return mDevelopView;
    }

    public List<View> getClickView() {
        return mClickView;
    }

    @Override
    public void renderAdView(View view, CustomNativeAd ad) {
        mClickView.clear();
        TextView title = view.findViewById(R.id.native_ad_title);
        TextView detailDesc = view.findViewById(R.id.native_ad_desc);
        TextView ctaBtn = view.findViewById(R.id.native_ad_install_btn);
        TextView tvFrom = view.findViewById(R.id.native_ad_from);
        FrameLayout imageContainer = view.findViewById(R.id.native_ad_content_image_area);
        FrameLayout iconContainer =  view.findViewById(R.id.native_ad_image);
        ATNativeImageView logoView = view.findViewById(R.id.native_ad_logo);

        // Every slot is reset, so a reused layout shows nothing left over from an earlier ad.
        title.setText("");
        detailDesc.setText("");
        ctaBtn.setText("");
        tvFrom.setText("");
        title.setText("");
        imageContainer.removeAllViews();
        iconContainer.removeAllViews();
        logoView.setImageDrawable(null);

        // The width is the container's current width, which is 0 before the container has been
        // laid out.
        View mediaView = ad.getAdMediaView(imageContainer, imageContainer.getWidth());
        boolean isNativeExpress = ad.isNativeExpress();
        // Express ads draw their own content, so every other slot is hidden and only the media
        // view is added.
        if (isNativeExpress) {
            title.setVisibility(View.GONE);
            detailDesc.setVisibility(View.GONE);
            ctaBtn.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            iconContainer.setVisibility(View.GONE);
            if (mediaView.getParent() != null) {
                ((ViewGroup)mediaView.getParent()).removeView(mediaView);
            }
            imageContainer.addView(mediaView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            title.setVisibility(View.VISIBLE);
            detailDesc.setVisibility(View.VISIBLE);
            ctaBtn.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
            iconContainer.setVisibility(View.VISIBLE);
            // Icon: the network's own view, or an image loaded from the icon URL.
            View iconView = ad.getAdIconView();
            ATNativeImageView iconImage = new ATNativeImageView(mContext);

            // Only the fallback image becomes clickable. A network-supplied icon view is not added
            // to the click list.
            if (iconView == null) {
                iconContainer.addView(iconImage);
                iconImage.setImage(ad.getIconImageUrl());
                mClickView.add(iconImage);
            } else {
                iconContainer.addView(iconView);
            }

            // With no choice icon URL, the logo stays cleared from the reset above.
            if (!TextUtils.isEmpty(ad.getAdChoiceIconUrl())) {
                logoView.setImage(ad.getAdChoiceIconUrl());
            }

            //Add media view.
            if (mediaView != null) {
                if (mediaView.getParent() != null) {
                    ((ViewGroup)mediaView.getParent()).removeView(mediaView);
                }
                imageContainer.addView(mediaView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // Without a media view, the main image URL fills the whole container and is
                // clickable.
                ATNativeImageView imageView = new ATNativeImageView(mContext);
                imageView.setImage(ad.getMainImageUrl());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(layoutParams);
                imageContainer.addView(imageView, layoutParams);
                mClickView.add(imageView);
            }

            title.setText(ad.getTitle());
            detailDesc.setText(ad.getDescriptionText());
            ctaBtn.setText(ad.getCallToActionText());
            // An empty or null source hides the label, since TextUtils.isEmpty is true for both.
            if (TextUtils.isEmpty(ad.getAdFrom())) {
                tvFrom.setVisibility(View.GONE);
            } else {
                tvFrom.setText(ad.getAdFrom() != null? ad.getAdFrom() : "");
                tvFrom.setVisibility(View.VISIBLE);
            }
            mClickView.add(title);
            mClickView.add(detailDesc);
            mClickView.add(ctaBtn);
        }

    }
}
