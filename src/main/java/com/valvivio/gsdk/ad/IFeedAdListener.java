/*
 * Feed ad event callbacks, each given the ad. onError adds a code and a message.
 */
package com.valvivio.gsdk.ad;

public interface IFeedAdListener {
    void onError(FeedAd ad,int code, String message);

    void onAdLoaded(FeedAd ad);

    void onAdShow(FeedAd ad);

    void onAdClick(FeedAd ad);

    void onAdClose(FeedAd ad);
}
