/*
 * Defines what each ad platform supplies: init with app credentials, one factory per ad format
 * taking the platform ad ID and the location key, and the formats it supports.
 */
package com.valvivio.gsdk.ad;

/**
 * 广告实现后台
 * 各广告平台的实现通过继承此对象进行实现
 */
public abstract class AdBackend {

    public abstract void init(String appID, String appKey);

    public abstract BannerAd createBannerAd(String adID, String loc);

    public abstract FullScreenVideoAd createFullScreenVideoAd(String adID, String loc);

    public abstract InteractionAd createInteractionAd(String adID, String loc);

    public abstract FeedAd createFeedAd(String adID, String loc);

    public abstract SplashAd createSplashAd(String adID, String loc);

    public abstract RewardVideoAd createRewardVideoAd(String adID, String loc);

    public abstract AdType[] getBackendAbility();
}
