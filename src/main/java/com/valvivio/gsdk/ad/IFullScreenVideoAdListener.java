/*
 * Full-screen video event callbacks, each given the ad. Besides the load, show, click, close and
 * error events, it adds skip and completion.
 */
package com.valvivio.gsdk.ad;

public interface IFullScreenVideoAdListener
{
    void onError(FullScreenVideoAd ad,int code, String message);

    void onAdLoaded(FullScreenVideoAd ad);

    void onAdShow(FullScreenVideoAd ad);

    void onAdClick(FullScreenVideoAd ad);

    void onAdClose(FullScreenVideoAd ad);

    void onAdSkip(FullScreenVideoAd ad);

    void onAdComplete(FullScreenVideoAd ad);
}
