/*
 * Wraps a rewarded video from the TopOn SDK behind the game's RewardVideoAd type, passing SDK
 * callbacks on to the game listener and sending load and finish reports to the backend. loadAd
 * creates the SDK object and records when the load was requested. The loaded callback sends an
 * apply report and stores the server_eid from the backend's reply, which later finish reports
 * carry. Play start and play end write timestamps into the shared AdModule, so the next play start
 * can compute gaps since the last full play. Error callbacks set a flag that stops the finish
 * report normally sent when the reward is granted.
 */
package com.valvivio.gsdk.backend.topon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.AdModule;
import com.valvivio.gsdk.ad.IRewardVideoAdListener;
import com.valvivio.gsdk.ad.RewardVideoAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponRewardVideoAd extends RewardVideoAd implements ATRewardVideoListener {

    /**
     * Recreated on every loadAd and set to null by releaseAd; showAd reads it, so loadAd must come
     * first.
     */
    private ATRewardVideoAd mRewardVideoAd;
    /**
     * Seconds since the epoch when the current play began; onReward subtracts it to get the
     * watched duration.
     */
    private long mVideoStartTime = 0;
    /**
     * Set by the click callback, cleared only by loadAd, and sent as 1 or 0 in the reward-time
     * finish report.
     */
    private boolean mVideoClick = false;
    private boolean mVideoError = false;
    /**
     * Seconds at which load() was last called, sent with the apply report. When loadAd finds an ad
     * already ready, this keeps its previous value.
     */
    private long applyTime = 0;
    /**
     * Filled from the backend's reply to an apply report in the loaded or load-failed path. It
     * stays empty until such a reply arrives and is passed unchanged in finish reports.
     */
    private String server_eid = "";

    /**
     * Seconds between this play's start and the last full play of any reward video, or -1 while
     * none is recorded; set at play start and read by onReward.
     */
    private float adTypeGapTime = -1; // 广告类型间隔
    /**
     * The same gap measured against the last full play of this adId in AdModule's per-id map; -1
     * until an entry exists.
     */
    private float adIdGapTime = -1; // 广告id间隔

    @Override
    public void loadAd() {
        // A new load starts a new ad, with no click or error of an earlier one.
        mVideoClick = false;
        mVideoError = false;
        mRewardVideoAd = new ATRewardVideoAd(AdManager.getInstance().getActivity(), adId);
        mRewardVideoAd.setAdListener(this);
        // An ad the SDK already holds is reported loaded at once with no new request, so no apply
        // report is sent and applyTime is unchanged.
        if (!mRewardVideoAd.isAdReady()) {
            mRewardVideoAd.load();
            applyTime = System.currentTimeMillis() / 1000;
        } else {
            if (listener != null) {
                listener.onAdLoaded(this);
            } else {
                Log.e("LWSDK", "TopOn激励视频listener为空");
            }
        }
    }

    /**
     * 激励视频奖励验证
     */
    @Override
    public void onReward(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn激励视频验证, Loc: " + loc);
        if (listener != null) {
            listener.onAdVerify(this, true);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
        // Rewards are counted across all ads, and each threshold test uses ==, so a report fires
        // only on the reward that reaches the threshold exactly. For example, with a register
        // threshold of 3 the third reward calls onRegister and the fourth does not. A threshold of
        // 0 or less disables that report.
        int count = LWSDK.getAdDisplayRewardViedoTimes() + 1;
        LWSDK.setAdDisplayRewardViedoTimes(count);
        if (LWSDK.getReportRegisterShowRewardAdTimesNeed() > 0 && count == LWSDK.getReportRegisterShowRewardAdTimesNeed()) {
            Log.i("LWSDK", "观看激励视频次数大于 0 进入注册");
            ChannelReporter.onRegister();
        }
        if (LWSDK.getReportBehaviorShowAdTimesNeed() > 0 && count == LWSDK.getReportBehaviorShowAdTimesNeed()) {
            Log.i("LWSDK", "次数大于 0 进入关键行为上报");
            ChannelReporter.onBehavior();
        }
        // The count is also saved in the data_cache preferences under the user's uid; apply()
        // writes it asynchronously.
        SharedPreferences prefs = LWSDK.getGameActivity().getSharedPreferences("data_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LWSDK.getUid(), count);
        editor.apply();
        // Once a play or load error has set mVideoError, no reward sends a finish report until the
        // next loadAd.
        if (!mVideoError) {
            // Seconds from play start to reward, e.g. a start at 1000 and a reward at 1030 give
            // 30, which is sent as both duration arguments.
            long videoDuration = System.currentTimeMillis() / 1000 - mVideoStartTime;
            JSONObject extra_ad_data = new JSONObject();
            Log.i("LWSDK", "atAdInfo.getNetworkFirmId:" + atAdInfo.getNetworkFirmId());
            try {
                extra_ad_data.put("real_ad_id", atAdInfo.getNetworkPlacementId());
                extra_ad_data.put("topon_network_firm_id", atAdInfo.getNetworkFirmId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChannelReporter.onGameWatchRewardVideo();
            // Carries whatever server_eid the apply reply has stored so far, together with the gap
            // values computed at play start.
            BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "reward_video", mVideoClick ? 1 : 0, videoDuration, videoDuration, server_eid, extra_ad_data, adTypeGapTime, adIdGapTime, new IAPICallListener() {
                @Override
                public void onSuccess(APIResponse response) {
                    Log.i("LWSDK", "广告结果上报成功");
                }

                @Override
                public void onFail(int code, String msg) {

                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn激励视频点击, Loc: " + loc);
        if (listener != null) {
            listener.onAdClick(this);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
        mVideoClick = true;
    }

    /**
     * 激励视频播放结束
     */
    @Override
    public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn激励视频播放完成, Loc: " + loc);
        if (listener != null) {
            listener.onAdComplete(this);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }

        // 最新观看广告时间戳
        long currentTime = System.currentTimeMillis() / 1000;
        // Records the end of this full play in seconds, for all reward videos and, when the per-id
        // map exists, for this adId; the next play start measures its gaps from these values.
        AdModule.getInstance().setRewardAdLastTime(currentTime);

        // 最新观看广告（广告ID）时间戳
        if (AdModule.getInstance().rewardAdLastTimeWithAdIDList != null) {
            AdModule.getInstance().rewardAdLastTimeWithAdIDList.put(adId, currentTime);
        }
    }

    @Override
    public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
        Log.e("LWSDK", "TopOn激励视频播放失败, Loc: " + loc + " error: " + adError.getDesc());
        adError.printStackTrace();
        // Play errors block the later reward-time finish report and are reported here instead,
        // with 1000 in the click slot, zero durations and -1 gaps.
        mVideoError = true;
        if (listener != null) {
            int errCode = -1;
            try {
                // The SDK error code is a string, so a non-numeric code reaches the listener as
                // -1.
                errCode = Integer.parseInt(adError.getCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            listener.onError(this, errCode, adError.getDesc());
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
        JSONObject extra_ad_data = new JSONObject();
        try {
            extra_ad_data.put("error_code", adError.getCode());
            extra_ad_data.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "reward_video", 1000, 0, 0, server_eid, extra_ad_data, -1, -1, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {

            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    @Override
    public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn激励视频关闭, Loc: " + loc);
        if (listener != null) {
            listener.onAdClose(this);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.i("LWSDK", "TopOn激励视频加载完成");
        JSONObject extra_ad_data = new JSONObject();
        Log.i("LWSDK", "AdId:" + adId);
        BasicAPI.reportApplyResult(loc, "top_on", adId, "reward_video", 1, applyTime, extra_ad_data, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                // Runs only when the backend replies; a reward that arrives before the reply sends
                // the previous or empty server_eid.
                JSONObject rsp_data = response.data;
                if (rsp_data != null) {
                    server_eid = rsp_data.optString("server_eid", "");
                }
                Log.i("LWSDK", "激励视频server_eid:" + server_eid);
            }

            @Override
            public void onFail(int code, String msg) {
                Log.i("LWSDK", "广告申请结果上报失败，code：" + code + "，msg：" + msg);
            }
        });
        // The listener is notified without waiting for the apply report's reply.
        if (listener != null) {
            listener.onAdLoaded(this);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
    }

    @Override
    public void onRewardedVideoAdFailed(AdError adError) {
        // 忽略错误码 2005
        if (adError.getCode().contains("2005")) {
            // Any code containing 2005 leaves the flags, the listener and the reports untouched.
            return;
        }
        Log.e("LWSDK", "TopOn激励视频加载失败, code:" + adError.getCode() + " desc: " + adError.getDesc());
        adError.printStackTrace();
        // Load failures also set mVideoError, so a reward from this object skips its finish report
        // until the next loadAd.
        mVideoError = true;
        if (listener != null) {
            int errCode = -1;
            try {
                errCode = Integer.parseInt(adError.getCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            listener.onError(this, errCode, adError.getDesc());
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }
        // rewardAdErrorList records which error codes have already been reported. The first
        // failure with a given code, e.g. "4001", reports it and marks it true; later failures
        // with that code still reach the listener but send nothing. When the map is null, every
        // failure reports.
        if (AdModule.getInstance().rewardAdErrorList != null && AdModule.getInstance().rewardAdErrorList.get(adError.getCode()) != null && AdModule.getInstance().rewardAdErrorList.get(adError.getCode())) {
            return;
        }
        if (AdModule.getInstance().rewardAdErrorList != null) {
            AdModule.getInstance().rewardAdErrorList.put(adError.getCode(), true);
        }
        JSONObject extra_ad_data = new JSONObject();
        try {
            extra_ad_data.put("error_code", adError.getCode());
            extra_ad_data.put("error_msg", adError.getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The finish report is sent only after the apply report succeeds, so it can carry the
        // server_eid from that reply. If the apply report fails, neither report is retried.
        BasicAPI.reportApplyResult(loc, "top_on", adId, "reward_video", 0, applyTime, extra_ad_data, new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse response) {
                JSONObject rsp_data = response.data;
                if (rsp_data != null) {
                    server_eid = rsp_data.optString("server_eid", "");
                }
                Log.i("LWSDK", "激励视频server_eid:" + server_eid);
                BasicAPI.reportFinishAdVideo(loc, "top_on", adId, "reward_video", 1000, 0, 0, server_eid, extra_ad_data, -1, -1, new IAPICallListener() {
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
    public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
        Log.i("LWSDK", "TopOn激励视频展示, Loc: " + loc);
        // Start time for the duration that onReward measures.
        mVideoStartTime = System.currentTimeMillis() / 1000;
        if (listener != null) {
            listener.onAdShow(this);
        } else {
            Log.e("LWSDK", "TopOn激励视频listener为空");
        }

        // 广告间隔，最新观看广告时间戳
        long currentTime = System.currentTimeMillis() / 1000;
        // A stored time of 0 means no full play yet, so adTypeGapTime keeps its old value.
        if (AdModule.getInstance().getRewardAdLastTime() != 0) {
            adTypeGapTime = currentTime - AdModule.getInstance().getRewardAdLastTime();
        }

        // 广告间隔，最新观看广告（广告id）时间戳
        if (AdModule.getInstance().rewardAdLastTimeWithAdIDList != null && AdModule.getInstance().rewardAdLastTimeWithAdIDList.get(adId) != null) {
            // For example, if this adId last finished at 5000 and this play starts at 5045,
            // adIdGapTime becomes 45; with no entry for the adId, the earlier value is kept.
            adIdGapTime = currentTime - AdModule.getInstance().rewardAdLastTimeWithAdIDList.get(adId);
        }
    }

    @Override
    public void showAd() {
        // When no ad is ready, nothing is shown and no callback fires.
        if (mRewardVideoAd.isAdReady()) {
            mRewardVideoAd.show(AdManager.getInstance().getActivity());
        }
    }

    @Override
    public void releaseAd() {
        mRewardVideoAd = null;
    }

}
