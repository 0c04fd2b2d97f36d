/*
 * Drives an AnyThink native ad as a FeedAd. loadAd creates an ATNative with size hints and
 * requests an ad, and the listener callbacks report load or failure, a failure going through the
 * two-step apply/finish report chain. showAd, on the UI thread, either re-shows the stored view or
 * takes the next NativeAd, wires impression, click and close listeners, renders it with
 * ToponFeedAdRender into a new ATNativeAdView in the express container, and calls onAdShow. hideAd
 * hides the view and sends the show report when due. releaseAd detaches the view and destroys the
 * rendered ad. The flags and ids shared between these methods are set by the SDK listeners and by
 * showAd.
 */
package com.valvivio.gsdk.backend.topon;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;
import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.FeedAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponFeedAd extends FeedAd implements ATNativeNetworkListener  {
    private ATNativeAdView adView;
    private ATNative mNativeFeed;
    private long mStartTime = 0;
    boolean mClick = false;
    private boolean mError = false;
    /**
     * Set by onAdImpressed. While it is empty, or the firm id is -1, hideAd sends no show report.
     */
    String real_ad_id = "";
    int topon_network_firm_id = -1;
    /**
     * True from showAd until hideAd or releaseAd. The posted show code checks it, so a hide that
     * lands first wins.
     */
    private boolean mShowingFeed = false;
    /**
     * The ad rendered into adView, kept so that releaseAd can destroy it.
     */
    private NativeAd mNativeAd;
    /**
     * Set only at request time in seconds. onNativeAdLoaded does not update it, so the show report
     * also carries the request time.
     */
    private long applyTime = 0L;
    /**
     * Overwritten by each successful apply report and used by the finish report sent from the same
     * callback.
     */
    private String server_eid = "";

    @Override
    public void hideAd() {
        // Runs on the caller's thread, unlike the banner, which posts to the UI thread. Only a hide
        // that ends a showing reports it, so a second hide sends nothing.
        boolean wasShowing = mShowingFeed;
        mShowingFeed = false;
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
            //Show Reporter.
            if (wasShowing && !mError && !real_ad_id.isEmpty() && topon_network_firm_id != -1) {
                long endTime = System.currentTimeMillis() / 1000;
                long use_time = endTime - mStartTime;
                JSONObject ext = new JSONObject();
                ChannelReporter.onWatchAppAd();
                try {
                    ext.put("real_ad_id", real_ad_id);
                    ext.put("topon_network_firm_id", topon_network_firm_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject reportExt = new JSONObject();
                // Show chain: an apply report with status 1 and empty extras. On success it sends
                // the finish report with server_eid and the real ids. A failed apply report sends
                // nothing more.
                BasicAPI.reportApplyResult(loc, "top_on", adId, "feed", 1, applyTime, reportExt,
                new IAPICallListener(){
                    @Override
                    public void onFail(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(APIResponse data) {
                        if (data.data != null)
                            server_eid = data.data.optString("server_eid", "");
                        Log.i("LWSDK", "server_eid:" + server_eid);

                        BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "feed", mClick ? 1 : 0, use_time, use_time, server_eid, ext, -1, -1,
                                new IAPICallListener(){
                                    @Override
                                    public void onFail(int code, String msg) {
                                    }
                                    @Override
                                    public void onSuccess(APIResponse data) {
                                        Log.i("LWSDK", "广告结果上报成功");
                                    }
                                });
                    }
                });
            }
        }
    }
    @Override
    public void loadAd(float width, float height) {
        applyTime = System.currentTimeMillis() / 1000;
        // Each load replaces the ATNative, and its results come back to this object's
        // onNativeAdLoaded and onNativeAdLoadFail.
        mNativeFeed = new ATNative(AdManager.getInstance().getActivity(), adId, this);
        Map<String,Object> localExtra = new HashMap<String, Object>();
        // Size hints are truncated by the int cast, so 359.9 becomes 359. The other two entries
        // are passed as given.
        localExtra.put("key_height", (int) height);
        localExtra.put("key_width", (int) width);
        localExtra.put("tt_image_height",0);
        localExtra.put("gdtad_height",-2);
        mNativeFeed.setLocalExtra(localExtra);
        mNativeFeed.makeAdRequest();
        this.width = width;
        this.height = height;
    }

    @Override
    public void onNativeAdLoadFail(AdError adError) {
        // Codes containing "2005" return silently, leaving mError unset and sending no listener
        // call or report.
        if (adError.getCode().contains("2005"))
            return;
        Log.e("LWSDK", "TopOn信息流加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        adError.printStackTrace();
        mError = true;
        if (listener != null) {
            // -1 is passed when the code does not parse as an integer.
            int code = -1;
            try {
                code = Integer.parseInt(adError.getCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            listener.onError(this, code, adError.getDesc());
        }
        else
            Log.e("LWSDK", "TopOn信息流listener为空");
        JSONObject ext = new JSONObject();
        try {
            ext.put("error_code", adError.getCode());
            ext.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same two-step chain as a show, but with status 0 and the error extras, and 1000 in the
        // click slot with zero durations.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "feed", 0, applyTime, ext,
        new IAPICallListener(){
            @Override
            public void onFail(int code, String msg) {

            }

            @Override
            public void onSuccess(APIResponse data) {
                if (data.data != null)
                    server_eid = data.data.optString("server_eid", "");
                Log.i("LWSDK", "server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "feed", 1000, 0, 0, server_eid, ext, -1, -1,
                new IAPICallListener(){
                    @Override
                    public void onFail(int code, String msg) {
                    }
                    @Override
                    public void onSuccess(APIResponse data) {
                    }
                });
            }
        });
    }

    @Override
    public void onNativeAdLoaded() {
        Log.i("LWSDK", "TopOn信息流加载完成");
        // Only notifies the listener. The ad itself is taken later by showAd through getNativeAd.
        if (listener != null)
            listener.onAdLoaded(this);
        else
            Log.e("LWSDK", "TopOn信息流listener为空");
    }

    @Override
    public void releaseAd() {
        // A feed that was never shown has no view, so this returns before clearing mShowingFeed.
        if (adView == null)
            return;
        mShowingFeed = false;
        if (adView != null) {
            if (adView.getParent() != null)
                ((ViewGroup)adView.getParent()).removeView(adView);
        }
        // Only the view and its rendered ad are dropped; mNativeFeed is kept, so the next showAd
        // renders mNativeFeed's next ad into a new view.
        adView = null;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    @Override
    public void showAd(float x, float y) {
        // loadAd must have run first, or nothing happens.
        if (mNativeFeed == null)
            return;
        mShowingFeed = true;
        mStartTime = System.currentTimeMillis() / 1000;
        mClick = false;
        AdManager.getInstance().getActivity().runOnUiThread(() -> {
            if (!mShowingFeed) {
                return;
            }
            // Reuse path: only visibility and position change, and onAdShow is not fired again. A
            // view that the close button detached is added back.
            if (adView != null) {
                if (adView.getParent() == null)
                    AdManager.getInstance().getExpressContainer().addView(adView, new FrameLayout.LayoutParams((int)width,(int)height));
                adView.setVisibility(View.VISIBLE);
                adView.setX(x);
                adView.setY(y);
                return;
            }
            // When no ad is ready this returns nothing, and then no view is made, adView stays
            // null and onAdShow is not called.
            NativeAd nativeAd = mNativeFeed.getNativeAd();
            if (nativeAd != null) {
                ATNativeAdView atNativeAdView = new ATNativeAdView(AdManager.getInstance().getActivity());
                //添加广告状态监听器
                nativeAd.setNativeEventListener(new ATNativeEventListener() {
                    @Override
                    public void onAdImpressed(ATNativeAdView atNativeAdView, ATAdInfo atAdInfo) {
                        // An impression supplies the ids that the hide report needs.
                        real_ad_id = atAdInfo.getNetworkPlacementId();
                        topon_network_firm_id = atAdInfo.getNetworkFirmId();
                    }
                    @Override
                    public void onAdClicked(ATNativeAdView atNativeAdView, ATAdInfo atAdInfo) {
                        // Read when the hide report chain runs, and cleared by the next showAd.
                        mClick = true;
                    }
                    @Override
                    public void onAdVideoStart(ATNativeAdView atNativeAdView) {

                    }

                    @Override
                    public void onAdVideoProgress(ATNativeAdView atNativeAdView, int i) {

                    }

                    @Override
                    public void onAdVideoEnd(ATNativeAdView atNativeAdView) {

                    }
                });

                //添加Dislike中的关闭按钮事件
                nativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
                    @Override
                    public void onAdCloseButtonClick(ATNativeAdView atNativeAdView, ATAdInfo atAdInfo) {
                        // The close button only detaches the view; adView still points at it, and a
                        // later showAd adds it back.
                        if (atNativeAdView.getParent() != null)
                            ((ViewGroup)atNativeAdView.getParent()).removeView(atNativeAdView);
                    }
                });

                FrameLayout container = AdManager.getInstance().getExpressContainer();

                atNativeAdView.removeAllViews();
                if (atNativeAdView.getParent() == null) {
                    // Attached before rendering, at the stored size truncated to whole pixels.
                    container.addView(atNativeAdView, new FrameLayout.LayoutParams((int)width,(int)height));
                }
                // A new renderer per show, so its click list holds only this ad's views.
                ToponFeedAdRender render = new ToponFeedAdRender(AdManager.getInstance().getActivity());
                nativeAd.renderAdView(atNativeAdView, render);
                // getClickView returns the list the renderer filled while rendering, so prepare
                // has to follow renderAdView.
                nativeAd.prepare(atNativeAdView, render.getClickView(), null);
                atNativeAdView.setX(x);
                atNativeAdView.setY(y);
                // Storing these makes later shows take the reuse path and lets releaseAd destroy
                // the ad.
                adView = atNativeAdView;
                mNativeAd = nativeAd;
                if (listener != null)
                    listener.onAdShow(this);
            }
        });
    }
}
