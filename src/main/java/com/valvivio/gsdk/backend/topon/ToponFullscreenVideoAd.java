/*
 * Wraps an ATInterstitial as a FullScreenVideoAd. loadAd builds the library object with this class
 * as its listener, and the library's callbacks then forward events to the game's listener and
 * report to the backend through BasicAPI. The apply report on load stores the server_eid the
 * backend returns, and later finish reports send it back. Show (start time), click (flag), video
 * start (gap times) and errors (flag) all feed onInterstitialAdClose, which updates shared
 * counters in AdModule and LWSDK and sends the final report.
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
import com.valvivio.gsdk.ad.AdModule;
import com.valvivio.gsdk.ad.FullScreenVideoAd;
import com.valvivio.gsdk.ad.IFullScreenVideoAdListener;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponFullscreenVideoAd extends FullScreenVideoAd implements ATInterstitialListener {

    /**
     * Replaced on every loadAd and set to null by releaseAd, so showAd expects a loadAd since the
     * last release.
     */
    private ATInterstitial mInterstitialAd;

    @Override
    public void loadAd() {
        // A new load starts a new ad, with no click or error of an earlier one.
        mVideoClick = false;
        mVideoError = false;
        // A new object is built for the same adId on each call; when isAdReady is already true on
        // it, no load starts and applyTime keeps its earlier value.
        mInterstitialAd = new ATInterstitial(AdManager.getInstance().getActivity(), adId);
        mInterstitialAd.setAdListener(this);
        if (!mInterstitialAd.isAdReady()){
            mInterstitialAd.load();
            // Whole seconds at request time, sent with both the success and the failure apply
            // reports.
            applyTime = System.currentTimeMillis() / 1000;
        }else {
            // This branch tells the listener directly; it sends no apply report itself and leaves
            // server_eid unchanged.
            if (listener != null){
                listener.onAdLoaded(this);
            }else{
                Log.e("LWSDK", "TopOn全屏视频listener为空");
            }
        }
        Log.i("LWSDK", "全屏广告加载开始: " + adId + " " + loc + " " + mInterstitialAd.isAdReady());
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
        // Result 1 marks a fill; if the report answers only after returning, onAdLoaded below
        // fires while server_eid still holds an older or empty value.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "video", 1, applyTime, extJson, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject resultData = response.data;
                if (resultData != null) {
                    // An empty string is used when the response has no server_eid field.
                    server_eid = resultData.optString("server_eid","");
                }
                Log.i("LWSDK", "全屏广告server_eid:" + server_eid);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
            }
        });
        Log.i("LWSDK", "TopOn全屏视频加载完成");
        if (listener != null){
            listener.onAdLoaded(this);
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
    }

    @Override
    public void onInterstitialAdLoadFail(AdError adError) {
        // Codes whose text contains "2005" end handling here: no listener error, no error flag, no
        // report.
        if (adError.getCode().contains("2005")){
            return;
        }

        Log.e("LWSDK", "TopOn全屏视频加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        adError.printStackTrace();
        // Setting this flag suppresses the completion report in onInterstitialAdClose for this
        // ad; the next loadAd sets it back to false.
        mVideoError = true;
        if (listener != null){
            // Stays -1 when the code string is not a plain integer, such as a code containing
            // letters.
            int error_code = -1;
            try {
                error_code = Integer.parseInt(adError.getCode());
            }catch (NumberFormatException nfe){
                nfe.printStackTrace();
            }
            listener.onError(this, error_code, adError.getDesc());
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }

        // Each error code is reported only once
        if (AdModule.getInstance().fullScreenAdErrorList != null && AdModule.getInstance().fullScreenAdErrorList.get(adError.getCode()) != null && AdModule.getInstance().fullScreenAdErrorList.get(adError.getCode())){
            return;
        }

        // With a null map nothing is recorded and every failure is reported.
        if (AdModule.getInstance().fullScreenAdErrorList != null) {
            AdModule.getInstance().fullScreenAdErrorList.put(adError.getCode(), true);
        }

        JSONObject extJson = new JSONObject();
        try {
            extJson.put("error_code", adError.getCode());
            extJson.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Result 0 marks a failed fill; the finish report with 1000 in the click position and zero
        // durations goes out only from this success callback, so a failed apply report means no
        // finish report.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "video", 0, applyTime, extJson, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject resultData = response.data;
                if (resultData != null) {
                    server_eid = resultData.optString("server_eid","");
                }
                Log.i("LWSDK", "server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "video", 1000, 0, 0, server_eid, extJson, -1, -1, new IAPICallListener() {
                    @Override
                    public void onSuccess(APIResponse response) {}

                    @Override
                    public void onFail(int errorCode, String errorMessage) {}
                });
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onInterstitialAdShow(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn全屏视频展示, Loc: " + loc);
        // Close subtracts this from its own time to get the seconds sent as both duration values.
        mVideoStartTime = System.currentTimeMillis() / 1000;
        if (listener != null){
            listener.onAdShow(this);
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
    }

    @Override
    public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn全屏视频点击, Loc: " + loc);
        if (listener != null){
            listener.onAdClick(this);
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
        // Read only at close as the click value 1 or 0; loadAd clears it.
        mVideoClick = true;
    }

    @Override
    public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
        long now_time = System.currentTimeMillis() / 1000;
        // A stored last time of 0 means no full-screen close has been recorded, so adTypeGapTime
        // keeps -1 or the value from this object's earlier play.
        if (AdModule.getInstance().getFullAdLastTime() != 0){
            adTypeGapTime = now_time - AdModule.getInstance().getFullAdLastTime();
        }

        if (AdModule.getInstance().fullAdLastTimeWithAdIDList != null && AdModule.getInstance().fullAdLastTimeWithAdIDList.get(adId) != null){
            // This is the gap since the last close of this particular adId, while adTypeGapTime
            // is the gap since the last close of any full-screen ad.
            adIdGapTime = now_time - AdModule.getInstance().fullAdLastTimeWithAdIDList.get(adId);
        }

    }

    @Override
    public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
        // Only forwards completion; the backend report waits for close.
        Log.i("LWSDK", "TopOn全屏视频播放完成, Loc: " + loc);
        if (listener != null){
            listener.onAdComplete(this);
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
    }

    @Override
    public void onInterstitialAdVideoError(AdError adError) {
        Log.e("LWSDK", "TopOn全屏视频播放失败, Loc: " + loc + " error: " + adError.getDesc());
        adError.printStackTrace();
        // Makes the close report skip, so a failed play ends with the 1000 report below instead of
        // a duration report.
        mVideoError = true;
        if (listener != null){
            int error_code = -1;
            try {
                error_code = Integer.parseInt(adError.getCode());
            }catch (NumberFormatException nfe){
                nfe.printStackTrace();
            }
            listener.onError(this, error_code, adError.getDesc());
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
        JSONObject extJson = new JSONObject();
        try {
            extJson.put("error_code", adError.getCode());
            extJson.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the load failure path, this goes out at once with whatever server_eid the load
        // report stored, for every playback error, with no per-code filter.
        BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "video", 1000, 0, 0, server_eid, extJson, -1, -1, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {}

            @Override
            public void onFail(int errorCode, String errorMessage) {}
        });
    }

    private long mVideoStartTime = 0;
    private boolean mVideoClick = false;
    private boolean mVideoError = false;

    @Override
    public void onInterstitialAdClose(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn全屏视频关闭, Loc: " + loc);
        if (listener != null){
            listener.onAdClose(this);
        }else {
            Log.e("LWSDK", "TopOn全屏视频listener为空");
        }
        long now_time = System.currentTimeMillis() / 1000;
        // Shared last close time read by the next full-screen video start; a close at 1000 s and a
        // start at 1030 s give adTypeGapTime 30.
        AdModule.getInstance().setFullAdLastTime(now_time);

        if (AdModule.getInstance().fullAdLastTimeWithAdIDList != null) {
            AdModule.getInstance().fullAdLastTimeWithAdIDList.put(adId, now_time);
        }

        // Counts every close, failed play or not; registration fires only when the count equals
        // the configured need exactly, so a need of 3 fires on the third close and never again.
        int display_video_times = LWSDK.getAdDisplayViedoTimes() + 1;
        LWSDK.setAdDisplayViedoTimes(display_video_times);
        if (LWSDK.getReportRegisterShowVideoAdTimesNeed() > 0 && display_video_times == LWSDK.getReportRegisterShowVideoAdTimesNeed()){
            Log.i("LWSDK", "观看全屏视频次数大于 0 进入注册");
            ChannelReporter.onRegister();
        }
        String uid = LWSDK.getUid();
        // Count is persisted per user id with suffix "video"; apply writes to disk in the
        // background.
        String sp_key = uid + "video";
        SharedPreferences sharedPreferences = LWSDK.getGameActivity().getSharedPreferences("data_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(sp_key, display_video_times);
        edit.apply();

        if (!mVideoError){
            // Whole seconds on screen, e.g. shown at 100 and closed at 130 gives 30, sent as both
            // duration arguments.
            long diff = System.currentTimeMillis() / 1000 - mVideoStartTime;
            JSONObject extJson = new JSONObject();
            try {
                extJson.put("real_ad_id", atAdInfo.getNetworkPlacementId());
                extJson.put("topon_network_firm_id", atAdInfo.getNetworkFirmId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChannelReporter.onWatchAppAd();
            BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "video", mVideoClick ? 1 : 0, diff, diff, server_eid, extJson, adTypeGapTime, adIdGapTime, new IAPICallListener() {
                @Override
                public void onSuccess(APIResponse response) {
                    Log.i("LWSDK", "广告结果上报成功");
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {}
            });
        }
    }

    private long applyTime = 0;

    private String server_eid = "";

    /**
     * Stay -1, and are sent as -1, until a start finds an earlier close to measure from.
     */
    private float adTypeGapTime = -1;
    private float adIdGapTime = -1;
}
