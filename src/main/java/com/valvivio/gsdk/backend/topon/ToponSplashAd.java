/*
 * Wraps a splash ad from the TopOn SDK behind the game's SplashAd type. loadAd records the request
 * time and starts a load unless an ad is already ready. showAd places the ad in a full-size
 * container added to AdManager's express container, and hideAd removes it. Reports go out only
 * when a load fails or the ad is dismissed: each case first sends an apply report and, once that
 * succeeds, a finish report carrying the returned server_eid.
 */
package com.valvivio.gsdk.backend.topon;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.ISplashAdListener;
import com.valvivio.gsdk.ad.SplashAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponSplashAd extends SplashAd implements ATSplashAdListener {

    private ATSplashAd mSplashAd;
    /**
     * Created anew by each showAd, and hideAd removes the one it holds last. It stays null until
     * the first show, so hideAd after an early load error does nothing.
     */
    public FrameLayout splashContainer;
    /**
     * Seconds at which the splash appeared; onAdDismiss subtracts it to get the display duration.
     */
    private long mStartTime = 0;
    private boolean mClick = false;
    /**
     * Set by a load error and never cleared in this class, so later dismissals on this object send
     * no reports.
     */
    private boolean mError = false;
    private long applyTime = 0;
    private String server_eid = "";

    public void loadAd() {
        // Recorded before the SDK call, and recorded even when a ready ad skips the load.
        applyTime = System.currentTimeMillis() / 1000;
        Activity activity = AdManager.getInstance().getActivity();
        ATSplashAd.checkSplashDefaultConfigList(activity, adId, null);
        mSplashAd = new ATSplashAd(activity, adId, this);
        Map<String, Object> localExt = new HashMap<>();
        localExt.put("key_width", -1);
        localExt.put("key_height", -1);
        mSplashAd.setLocalExtra(localExt);
        // A ready ad is reported loaded at once without calling loadAd on the SDK.
        if (mSplashAd.isAdReady()) {
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        } else {
            mSplashAd.loadAd();
        }

    }

    @Override
    public void showAd() {
        final Activity activity = AdManager.getInstance().getActivity();

        // Built from the application context and sized MATCH_PARENT, so the splash covers the
        // whole express container; the generated id gives the new view a unique id before the SDK
        // shows into it.
        splashContainer = new FrameLayout(activity.getApplicationContext());
        AdManager.getInstance().getExpressContainer().addView(splashContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashContainer.setId(View.generateViewId());
        mSplashAd.show(activity, splashContainer);
    }

    @Override
    public void hideAd() {
        if (splashContainer != null) {
            AdManager.getInstance().getExpressContainer().removeView(splashContainer);
            // The watch report is sent only when a container exists, which is the case after any
            // showAd.
            ChannelReporter.onWatchAppAd();
        }
    }

    @Override
    public void onAdLoaded(boolean b) {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdLoadTimeout() {
    }

    @Override
    public void onNoAdError(AdError adError) {
        // hideAd runs first, so a container left by an earlier show is removed before the error
        // reaches the listener.
        hideAd();
        Log.e("LWSDK", "TopOn开屏加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        Log.e("LWSDK", "TopOn开屏加载失败, platformCode:" + adError.getPlatformCode() + " platformDesc: " + adError.getPlatformMSG());
        adError.printStackTrace();
        mError = true;
        if (listener != null) {
            int errCode = -1;
            try {
                errCode = Integer.parseInt(adError.getCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            listener.onError(this, errCode, adError.getDesc());
        } else {
            Log.e("LWSDK", "TopOn开屏listener为空");
        }
        JSONObject extra_ad_data = new JSONObject();
        try {
            extra_ad_data.put("error_code", adError.getCode());
            extra_ad_data.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A failed load sends 0 as the result. After the apply reply arrives, the finish report
        // follows with 1000 in the click slot and zero durations.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "splash", 0, applyTime, extra_ad_data, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject rsp_data = response.data;
                if (rsp_data != null) {
                    server_eid = rsp_data.optString("server_eid", "");
                }
                Log.i("LWSDK", "server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "splash", 1000, 0, 0, server_eid, extra_ad_data, -1, -1, new IAPICallListener() {
                    @Override
                    public void onSuccess(APIResponse response) {

                    }

                    @Override
                    public void onFail(int code, String msg) {

                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    @Override
    public void onAdShow(ATAdInfo atAdInfo) {
        mStartTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onAdClick(ATAdInfo atAdInfo) {
        mClick = true;
    }

    @Override
    public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
        hideAd();
        Log.i("LWSDK", "TopOn开屏关闭, Loc: " + loc);
        if (listener != null) {
            listener.onAdClose(this);
        } else {
            Log.e("LWSDK", "TopOn开屏listener为空");
        }
        if (!mError) {
            // Duration is measured when the splash closes, e.g. shown at 2000 and dismissed at
            // 2005 gives 5; it is effectively final so the nested callbacks can use it.
            long splashDuration = System.currentTimeMillis() / 1000 - mStartTime;
            JSONObject extra_ad_data = new JSONObject();
            try {
                extra_ad_data.put("real_ad_id", atAdInfo.getNetworkPlacementId());
                extra_ad_data.put("topon_network_firm_id", atAdInfo.getNetworkFirmId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The success apply report is sent at dismissal rather than at load, so it includes
            // the network placement and firm ids of the shown ad. The finish report follows only
            // if this call succeeds.
            BasicAPI.reportApplyResult(loc, "top_on", adId, "splash", 1, applyTime, extra_ad_data, new IAPICallListener() {
                @Override
                public void onSuccess(APIResponse response) {
                    JSONObject rsp_data = response.data;
                    if (rsp_data != null) {
                        server_eid = rsp_data.optString("server_eid", "");
                    }
                    Log.i("LWSDK", "server_eid:" + server_eid);
                    BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "splash", mClick ? 1 : 0, splashDuration, splashDuration, server_eid, extra_ad_data, -1, -1, new IAPICallListener() {
                        @Override
                        public void onSuccess(APIResponse response) {
                            Log.i("LWSDK", "广告结果上报成功");
                        }

                        @Override
                        public void onFail(int code, String msg) {

                        }
                    });
                }

                @Override
                public void onFail(int code, String msg) {

                }
            });
        }
    }

    @Override
    public void releaseAd() {

    }

}
