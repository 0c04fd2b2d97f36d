/*
 * Splash ad event callbacks, each given the ad. onError adds a code and a message.
 */
package com.valvivio.gsdk.ad;

public interface ISplashAdListener
{
    void onError(SplashAd ad,int code, String message);

    void onAdLoaded(SplashAd ad);

    void onAdShow(SplashAd ad);

    void onAdClick(SplashAd ad);

    void onAdClose(SplashAd ad);
}
