/*
 * Reward video event callbacks, each given the ad. Beyond load, show, click, close and error, it
 * reports completion and a boolean verify result.
 */
package com.valvivio.gsdk.ad;

public interface IRewardVideoAdListener
{
    void onError(RewardVideoAd ad,int code, String message);

    void onAdLoaded(RewardVideoAd ad);

    void onAdShow(RewardVideoAd ad);

    void onAdClick(RewardVideoAd ad);

    void onAdClose(RewardVideoAd ad);

    void onAdComplete(RewardVideoAd ad);

    void onAdVerify(RewardVideoAd ad,boolean verify);
}
