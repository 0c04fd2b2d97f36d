/*
 * Wraps an AnyThink ATBannerView as a BannerAd. loadAd builds the view, sets its placement and
 * layout and starts the request, and the SDK callbacks then record the load time, the filling
 * network's placement and firm ids, and clicks. showAd attaches the view to the express container
 * and marks a showing. hideAd ends it and, when the showing had known ids and no load error, sends
 * an apply report and then, using the returned server_eid, a finish report with duration and click
 * flag. Load failures go through the same two-step chain with the error in the extras. show, hide
 * and release return early until loadAd has made a view.
 */
package com.valvivio.gsdk.backend.topon;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.BannerAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponBannerAd extends BannerAd implements ATBannerListener {
    private ATBannerView mBannerView;
    /**
     * Start of the current showing in whole seconds, set by showAd and subtracted in hideAd.
     */
    private long mStartTime = 0;
    /**
     * Reset by each showAd and set by onBannerClicked, so it covers one showing only.
     */
    boolean mClick = false;
    /**
     * Set by a reported load failure. Nothing in this class clears it, so after one such failure
     * hideAd sends no show report for this object.
     */
    private boolean mError = false;
    /**
     * Auto-refresh failures are ignored: no listener call, no report, and mError is left as it
     * was.
     */
    @Override
    public void onBannerAutoRefreshFail(AdError adError) {

    }

    @Override
    public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
        // A refresh replaces the ids, so the next hide report names the network that filled the
        // refreshed banner.
        real_ad_id = atAdInfo.getNetworkPlacementId();
        topon_network_firm_id = atAdInfo.getNetworkFirmId();
    }

    @Override
    public void onBannerClicked(ATAdInfo atAdInfo) {
        mClick = true;
    }

    @Override
    public void onBannerClose(ATAdInfo atAdInfo) {
        // Hiding first sends any due show report before the listener learns of the close.
        hideAd();
        Log.i("LWSDK", "TopOn Banner 关闭, Loc: " + loc);
        if (listener != null)
            listener.onAdClose(this);
        else
            Log.e("LWSDK", "TopOn Banner listener为空");
    }

    @Override
    public void onBannerFailed(AdError adError) {
        // Any code containing "2005" as a substring returns here, with no log, no mError, no
        // listener call and no report.
        if (adError.getCode().contains("2005"))
            return;
        Log.e("LWSDK", "TopOn Banner 加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        Log.e("LWSDK", "TopOn Banner 加载失败, platformCode:" + adError.getPlatformCode() + " platformDesc: " + adError.getPlatformMSG());
        adError.printStackTrace();
        mError = true;
        if (listener != null) {
            // Stays -1 when the code is not a plain integer, so the listener still gets a call.
            int code = -1;
            try {
                code = Integer.parseInt(adError.getCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            listener.onError(this, code, adError.getDesc());
        }
        else
            Log.e("LWSDK", "TopOn Banner listener为空");
        JSONObject ext = new JSONObject();
        try {
            ext.put("error_code", adError.getCode());
            ext.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failure chain: an apply report with status 0, the request's applyTime and the error
        // extras. Only if it succeeds is the finish report sent, with 1000 where a showing passes
        // its click flag, zero durations and the same extras. If the apply report fails, nothing
        // more is sent.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "banner", 0, applyTime, ext,
        new IAPICallListener(){
            @Override
            public void onFail(int code, String msg) {

            }

            @Override
            public void onSuccess(APIResponse data) {
                // Without response data, server_eid keeps its earlier value. A response without
                // the key sets it to "".
                if (data.data != null)
                    server_eid = data.data.optString("server_eid", "");
                Log.i("LWSDK", "server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "banner", 1000, 0, 0, server_eid, ext, -1, -1,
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
    public void onBannerLoaded() {
        Log.i("LWSDK", "TopOn Banner 加载完成");
        // Overwrites the request time with the load time in seconds, so a later show report
        // carries when loading finished.
        applyTime = System.currentTimeMillis() / 1000;
        if (listener != null)
            listener.onAdLoaded(this);
        else
            Log.e("LWSDK", "TopOn Banner listener为空");
    }

    @Override
    public void onBannerShow(ATAdInfo atAdInfo) {
        real_ad_id = atAdInfo.getNetworkPlacementId();
        topon_network_firm_id = atAdInfo.getNetworkFirmId();
    }

    @Override
    public void loadAd(float width, float height) {
        // Request time in seconds, read by the failure report if the load fails.
        applyTime = System.currentTimeMillis() / 1000;
        mBannerView = new ATBannerView(AdManager.getInstance().getActivity());
        mBannerView.setPlacementId(adId);
        // In landscape the banner is pinned bottom-centre by gravity, and showAd skips setX/setY
        // there. In portrait it uses plain params and showAd places it. Sizes are rounded, so
        // 320.4 by 50.6 gives 320 by 51 pixels.
        if (AdManager.getInstance().getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mBannerView.setLayoutParams(params);
        } else {
            mBannerView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(width), Math.round(height)));
        }
        mBannerView.setBannerAdListener(this);
        mBannerView.loadAd();
        this.width = width;
        this.height = height;
    }

    @Override
    public void releaseAd() {
        if (mBannerView == null)
            return;
        // The removal is posted to the UI thread, and mBannerView is checked again inside because
        // an earlier posted release may already have cleared it.
        AdManager.getInstance().getActivity().runOnUiThread(() -> {
            if (mBannerView != null) {
                AdManager.getInstance().getExpressContainer().removeView(mBannerView);
                mBannerView.destroy();
                mBannerView = null;
            }
        });
    }

    @Override
    public void showAd(float x, float y) {
        if (mBannerView == null)
            return;
        // Adds only a detached view, because adding a child that already has a parent throws, so
        // repeated shows reuse the attachment.
        if (mBannerView.getParent() == null)
            AdManager.getInstance().getExpressContainer().addView(mBannerView);
        // The flags are set before posting. If hideAd runs before the posted code, the check below
        // keeps the banner hidden.
        mShowingBanner = true;
        mClick = false;
        mStartTime = System.currentTimeMillis() / 1000;
        AdManager.getInstance().getActivity().runOnUiThread(() -> {
            if (!mShowingBanner) {
                return;
            }
            if (AdManager.getInstance().getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mBannerView.setX(x);
                mBannerView.setY(y);
            }
            mBannerView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * True from showAd until hideAd, which onBannerClose also calls.
     */
    private boolean mShowingBanner = false;
    @Override
    public void hideAd() {
        if (mBannerView == null)
            return;
        // Only a hide that ends a showing reports it, so a second hide sends nothing.
        boolean wasShowing = mShowingBanner;
        mShowingBanner = false;
        AdManager.getInstance().getActivity().runOnUiThread(() -> {
            if (mBannerView != null) {
                mBannerView.setVisibility(View.INVISIBLE);
                //Show Reporter.
                if (wasShowing && !mError && !real_ad_id.isEmpty() && topon_network_firm_id != -1) {
                    long endTime = System.currentTimeMillis() / 1000;
                    long use_time = endTime - mStartTime;
                    JSONObject ext = new JSONObject();
                    // Called once per reported showing, before either network report.
                    ChannelReporter.onWatchAppAd();
                    try {
                        ext.put("real_ad_id", real_ad_id);
                        ext.put("topon_network_firm_id", topon_network_firm_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject reportExt = new JSONObject();
                    // The apply report for a showing uses empty extras. The real ids travel only
                    // in the finish report.
                    BasicAPI.reportApplyResult(loc, "top_on", adId, "banner", 1, applyTime, reportExt,
                    new IAPICallListener(){
                        @Override
                        public void onFail(int code, String msg) {

                        }

                        @Override
                        public void onSuccess(APIResponse data) {
                            if (data.data != null)
                                server_eid = data.data.optString("server_eid", "");
                            Log.i("LWSDK", "server_eid:" + server_eid);

                            BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "banner", mClick ? 1 : 0, use_time, use_time, server_eid, ext, -1, -1,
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
        });
    }

    /**
     * The empty string and -1 below mark ids not yet received from the SDK, which blocks the show
     * report.
     */
    private String real_ad_id = "";
    private int topon_network_firm_id = -1;
    private long applyTime = 0L;
    /**
     * Overwritten by each successful apply report and passed to the finish report that follows it.
     */
    String server_eid = "";
}
