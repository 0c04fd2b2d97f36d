/*
 * Interaction ad event callbacks, each given the ad. onError also carries a code and a message.
 */
package com.valvivio.gsdk.ad;

public interface IInteractionAdListener 
{
    void onError(InteractionAd ad, int code, String message);

    void onAdLoaded(InteractionAd ad);

    void onAdShow(InteractionAd ad);

    void onAdClick(InteractionAd ad);

    void onAdClose(InteractionAd ad);
}
