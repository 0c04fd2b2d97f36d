/*
 * Stand-in for the TopOn (AnyThink) SDK's image view (an ad service that no registry serves): it
 * fetches nothing and shows a plain grey placeholder for the image it is given.
 */
package com.anythink.nativead.api;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ATNativeImageView extends ImageView {
    public ATNativeImageView(Context context) {
        super(context);
    }

    public ATNativeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String url) {
        setImageDrawable(url == null || url.isEmpty() ? null : new ColorDrawable(0xFFB0BEC5));
    }
}
