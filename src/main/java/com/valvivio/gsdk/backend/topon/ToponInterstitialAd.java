/*
 * Wraps an ATInterstitial as an InteractionAd, following the same flow as the full-screen wrapper.
 * loadAd builds the library object with this class as listener, and the load callbacks send apply
 * results through BasicAPI and keep the returned server_eid. The close callback updates the
 * interstitial display counter, persists it and sends a finish report. Width and height are not
 * used, the video callbacks are empty, and no gap times are tracked, so the finish report sends -1
 * for both. Load failures are reported every time, with no per-code filter.
 */
package com.valvivio.gsdk.backend.topon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.IInteractionAdListener;
import com.valvivio.gsdk.ad.InteractionAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponInterstitialAd extends InteractionAd implements ATInterstitialListener {

    private ATInterstitial mInterstitialAd;

    @Override
    public void loadAd(float width, float height) {
        // Width and height are ignored; each call makes a new library object for adId.
        mInterstitialAd = new ATInterstitial(AdManager.getInstance().getActivity(), adId);
        mInterstitialAd.setAdListener(this);

        if (!mInterstitialAd.isAdReady()){
            mInterstitialAd.load();
            // Whole seconds at request time, sent in both apply reports; unchanged when the ad was
            // already ready.
            applyTime = System.currentTimeMillis() / 1000;
        }else {
            if (listener != null){
                listener.onAdLoaded(this);
            }else {
                Log.e("LWSDK", "TopOn插屏广告listener为空");
            }
        }

        Log.i("LWSDK", "插屏广告加载开始: " + adId + " " + loc + " " + mInterstitialAd.isAdReady());
    }

    @Override
    public void releaseAd() {
        mInterstitialAd = null;
    }

    @Override
    public void showAd() {
        if (mInterstitialAd.isAdReady()){
            mInterstitialAd.show(AdManager.getInstance().getActivity());
        }
    }

    @Override
    public void onInterstitialAdLoaded() {
        JSONObject extJson = new JSONObject();
        // Type "interstitial" with result 1; the server_eid kept here is what the close report
        // later sends.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "interstitial", 1, applyTime, extJson, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject resultData = response.data;
                if (resultData != null) {
                    server_eid = resultData.optString("server_eid","");
                }
                Log.i("LWSDK", "全屏广告server_eid:" + server_eid);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
            }
        });
        Log.i("LWSDK", "TopOn插屏广告加载完成");
        if (listener != null){
            listener.onAdLoaded(this);
        }else {
            Log.e("LWSDK", "TopOn插屏广告listener为空");
        }
    }

    @Override
    public void onInterstitialAdLoadFail(AdError adError) {
        // Codes containing "2005" are dropped before any listener call or report.
        if (adError.getCode().contains("2005")){
            return;
        }
        Log.e("LWSDK", "TopOn插屏广告加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        adError.printStackTrace();
        // Makes onInterstitialAdClose skip its finish report for this object.
        mVideoError = true;
        if (listener != null){
            int error_code = -1;
            try {
                // Stays -1 when the code string is not a plain integer.
                error_code = Integer.parseInt(adError.getCode());
            }catch (NumberFormatException nfe){
                nfe.printStackTrace();
            }
            listener.onError(this, error_code, adError.getDesc());
        }else {
            Log.e("LWSDK", "TopOn插屏广告listener为空");
        }

        JSONObject extJson = new JSONObject();
        try {
            extJson.put("error_code", adError.getCode());
            extJson.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reported on every failure; the finish report with 1000 in the click position follows
        // only once this apply report answers successfully.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "interstitial", 0, applyTime, extJson, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject resultData = response.data;
                if (resultData != null) {
                    server_eid = resultData.optString("server_eid","");
                }
                Log.i("LWSDK", "server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "interstitial", 1000, 0, 0, server_eid, extJson, -1, -1, new IAPICallListener() {
                    @Override
                    public void onSuccess(APIResponse response) {

                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {

                    }
                });
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void onInterstitialAdShow(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn插屏广告展示, Loc: " + loc);
        // Read at close to compute the seconds on screen.
        mVideoStartTime = System.currentTimeMillis() / 1000;
        if (listener != null){
            listener.onAdShow(this);
        }else {
            Log.e("LWSDK", "TopOn插屏广告listener为空");
        }
    }

    @Override
    public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn插屏广告点击, Loc: " + loc);
        if (listener != null){
            listener.onAdClick(this);
        }else {
            Log.e("LWSDK", "TopOn插屏广告listener为空");
        }
        // Sent at close as click value 1, or 0 when unset.
        mVideoClick = true;
    }

    /**
     * The video callbacks are left empty; the close handler alone finishes the ad.
     */
    @Override
    public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
    }

    @Override
    public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
    }

    @Override
    public void onInterstitialAdVideoError(AdError adError) {
    }

    private long mVideoStartTime = 0;
    private boolean mVideoClick = false;
    private boolean mVideoError = false;

    @Override
    public void onInterstitialAdClose(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn插屏广告关闭, Loc: " + loc);
        if (listener != null){
            listener.onAdClose(this);
        }else {
            Log.e("LWSDK", "TopOn插屏广告listener为空");
        }

        // Counted apart from full-screen videos under key suffix "inter"; registration fires only
        // on an exact match, so a need of 2 fires on the second close only.
        int display_inter_times = LWSDK.getAdDisplayInterTimes() + 1;
        LWSDK.setAdDisplayInterTimes(display_inter_times);
        if (LWSDK.getReportRegisterShowInterAdTimesNeed() > 0 && display_inter_times == LWSDK.getReportRegisterShowInterAdTimesNeed()){
            Log.i("LWSDK", "观看插屏次数大于 0 进入注册");
            ChannelReporter.onRegister();
        }
        String uid = LWSDK.getUid();
        String sp_key = uid + "inter";
        SharedPreferences sharedPreferences = LWSDK.getGameActivity().getSharedPreferences("data_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(sp_key, display_inter_times);
        edit.apply();

        if (!mVideoError){
            // E.g. shown at 200 and closed at 205 gives 5, sent as both durations, with -1 for
            // both gaps.
            long diff = System.currentTimeMillis() / 1000 - mVideoStartTime;
            JSONObject extJson = new JSONObject();
            try {
                extJson.put("real_ad_id", atAdInfo.getNetworkPlacementId());
                extJson.put("topon_network_firm_id", atAdInfo.getNetworkFirmId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChannelReporter.onWatchAppAd();
            BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "interstitial", mVideoClick ? 1 : 0, diff, diff, server_eid, extJson, -1, -1, new IAPICallListener() {
                @Override
                public void onSuccess(APIResponse response) {
                    Log.i("LWSDK", "广告结果上报成功");
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {

                }
            });
        }
    }

    private long applyTime = 0;

    private String server_eid = "";
}
