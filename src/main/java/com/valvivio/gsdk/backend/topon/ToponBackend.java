/*
 * Adapts the TopOn SDK to the AdBackend contract. Each create method builds the matching Topon ad
 * subclass and stamps it with the ad id and loc, and getBackendAbility lists the six ad types
 * served. init starts ATSDK from the activity held by AdManager, sets logging from its debug flag,
 * and may request permissions. A static table turns integer platform ids into short names.
 */
package com.valvivio.gsdk.backend.topon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.anythink.china.api.ATChinaSDKHandler;
import com.anythink.core.api.ATSDK;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.ad.AdBackend;
import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.ad.AdType;
import com.valvivio.gsdk.ad.BannerAd;
import com.valvivio.gsdk.ad.FeedAd;
import com.valvivio.gsdk.ad.FullScreenVideoAd;
import com.valvivio.gsdk.ad.InteractionAd;
import com.valvivio.gsdk.ad.RewardVideoAd;
import com.valvivio.gsdk.ad.SplashAd;

import java.util.HashMap;

public class ToponBackend extends AdBackend {

    /**
     * Built lazily by initPlatformTranDict; while it is null, transPlatform maps every id to
     * unknown.
     */
    private static HashMap<Integer, String> platformTranDict;

    /**
     * The null check keeps the first table on repeated calls, such as one call per init.
     */
    public static void initPlatformTranDict() {
        if (platformTranDict == null) {
            platformTranDict = new HashMap<>();
            platformTranDict.put(6, "min");
            platformTranDict.put(8, "gdt");
            platformTranDict.put(15, "tt_csj");
            platformTranDict.put(29, "sigmob");
            platformTranDict.put(100096, "ow");
        }
    }

    /**
     * For example, 8 gives gdt once the table exists, while 7, or any id before the table is
     * built, gives unknown.
     */
    public static String transPlatform(int platformID) {
        if (platformTranDict != null && platformTranDict.containsKey(platformID)) {
            return platformTranDict.get(platformID);
        }
        return "unknown";
    }

    /**
     * Only loc and ad id are assigned here; the listener is left for the caller to set.
     */
    @Override
    public BannerAd createBannerAd(String adId, String loc) {
        ToponBannerAd ad = new ToponBannerAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    @Override
    public FeedAd createFeedAd(String adId, String loc) {
        ToponFeedAd ad = new ToponFeedAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    @Override
    public FullScreenVideoAd createFullScreenVideoAd(String adId, String loc) {
        ToponFullscreenVideoAd ad = new ToponFullscreenVideoAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    @Override
    public RewardVideoAd createRewardVideoAd(String adId, String loc) {
        ToponRewardVideoAd ad = new ToponRewardVideoAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    @Override
    public SplashAd createSplashAd(String adId, String loc) {
        ToponSplashAd ad = new ToponSplashAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    @Override
    public InteractionAd createInteractionAd(String adId, String loc) {
        Log.i("LWSDK","loc:"+loc);
        ToponInterstitialAd ad = new ToponInterstitialAd();
        ad.setLoc(loc);
        ad.setAdId(adId);
        return ad;
    }

    /**
     * A new array is built on every call, so callers can change it without affecting later
     * results.
     */
    @Override
    public AdType[] getBackendAbility() {
        return new AdType[]{
                AdType.BANNER,
                AdType.FEED,
                AdType.FULLSCREEN_VIDEO,
                AdType.INTERACTION,
                AdType.REWARD_VIDEO,
                AdType.SPLASH,
        };
    }

    @Override
    public void init(String appId, String appKey) {
        // Requires AdManager to already hold an activity, since its application context is read
        // here.
        ATSDK.init(AdManager.getInstance().getActivity().getApplicationContext(), appId, appKey);
        initPlatformTranDict();

        // In debug mode, ATSDK also logs network traffic and runs its integration check.
        if (AdManager.getInstance().getAdDebug()) {
            ATSDK.setNetworkLogDebug(true);
            ATSDK.integrationChecking(AdManager.getInstance().getActivity().getApplicationContext());

        } else {
            ATSDK.setNetworkLogDebug(false);
        }


        // Runtime permissions exist only from API 23 (Android 6.0), so older devices skip this
        // block.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            Activity activity = AdManager.getInstance().getActivity();
            if (activity != null) {
                // With the LWSDK flag set, permissions are requested on every init. Otherwise the
                // data_cache flag limits the request to the first init that reaches this point.
                if (LWSDK.getIsRequestPermissionAgainIfReject()) {
                    ATChinaSDKHandler handler = new ATChinaSDKHandler();
                    handler.requestPermissionIfNecessary(AdManager.getInstance().getActivity().getApplicationContext());
                } else {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("data_cache", Context.MODE_PRIVATE);
                    boolean isShowRequestPermission = sharedPreferences.getBoolean("isShowRequestPermission", false);

                    if (!isShowRequestPermission) {
                        ATChinaSDKHandler handler = new ATChinaSDKHandler();
                        handler.requestPermissionIfNecessary(AdManager.getInstance().getActivity().getApplicationContext());

                        // The flag is stored right after the request call, whatever the user
                        // answers, so later inits skip the request even if permissions were
                        // denied.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isShowRequestPermission", true);
                        editor.apply();
                    }
                }


            }
        }
        Log.i("LWSDK", "TopOn SDK init, version: " + ATSDK. getSDKVersionName());

    }
    /**
     * A null channel becomes home, while an empty string is passed to ATSDK unchanged.
     */
    public void initTopOnChannel(String channel) {
        if (channel == null){
            ATSDK.setChannel("home");
            Log.i("渠道：", "home");
        }else {
            ATSDK.setChannel(channel);
        }

    }
}
