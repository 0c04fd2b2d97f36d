/*
 * Banner ad event callbacks. Each passes the ad, and onError adds a code and a message.
 */
package com.valvivio.gsdk.ad;

public interface IBannerAdListener
{
    void onError(BannerAd ad,int code, String message);

    void onAdLoaded(BannerAd ad);

    void onAdShow(BannerAd ad);

    void onAdClick(BannerAd ad);

    void onAdClose(BannerAd ad);

}
