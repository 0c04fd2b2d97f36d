/*
 * Keeps one process-wide registry of ad platform backends and hands out ad objects from it. init
 * stores the activity and debug flag, and registers a ToponBackend under the key "top_on" when
 * both its app ID and key are non-empty; addAdBackend can register others. Each create method
 * looks up the backend by platform name and fetches the JSON config for the location from
 * ClassifyConfManager. It then passes the config's "ad_id" and the location to the backend factory
 * and tags the result with the platform name. A missing backend, a missing config or any exception
 * in that path yields null.
 */
package com.valvivio.gsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.valvivio.gsdk.AdInitParam;
import com.valvivio.gsdk.ClassifyConfManager;
import com.valvivio.gsdk.backend.topon.ToponBackend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 广告管理器
 */
public class AdManager {
    /**
     * init writes this into the log, so the running module version can be read there.
     */
    public static final String version = "4.0.1";

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final AdManager ourInstance = new AdManager();

    public static AdManager getInstance() {
        return ourInstance;
    }

    /**
     * Returns a new array of the names added through addAdBackend, in the order they were added;
     * the list is static, so it is shared across the whole process.
     */
    public static String[] getSupportAdPlatforms() {
        return supportAdPlatforms.toArray(new String[0]);
    }

    /**
     * Matching is exact and case-sensitive: "video" gives FULLSCREEN_VIDEO and "interstitial"
     * gives INTERACTION, while null or any other text, such as "Banner", gives UNKNOWN.
     */
    public static AdType transformAdType(String type) {
        AdType ad_type = AdType.UNKNOWN;

        if (type == null) {
            return ad_type;
        }

        if (type.equals("banner")) {
            ad_type = AdType.BANNER;
        } else if (type.equals("video")) {
            ad_type = AdType.FULLSCREEN_VIDEO;
        } else if (type.equals("reward_video")) {
            ad_type = AdType.REWARD_VIDEO;
        } else if (type.equals("splash")) {
            ad_type = AdType.SPLASH;
        } else if (type.equals("feed")) {
            ad_type = AdType.FEED;
        } else if (type.equals("interstitial")) {
            ad_type = AdType.INTERACTION;
        }
        return ad_type;
    }



    /**
     * Built lazily by getExpressContainer; init resets it to null when the activity changes, so
     * the next call attaches a new container to the new activity.
     */
    private FrameLayout expressContainer = null;

    //保存其它模块需要使用的变量
    private Activity activity;
    private boolean adDebug;

    //广告平台名到实现的map
    private HashMap<String, AdBackend> backendHashMap;
    /**
     * Static list of platform names, appended to only by addAdBackend.
     */
    private static ArrayList<String> supportAdPlatforms = new ArrayList<>();

    private AdManager() {
        backendHashMap = new HashMap<>();
    }

    /**
     * 将 dp 转换为与之相等的 px
     */
    public int dip2px(float dp) {
        // Reads the activity's screen density, so init must have run first; adding 0.5 before the
        // int cast rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public Activity getActivity() {
        return activity;
    }

    public AdBackend getAdBackend(String pf) {
        // Returns null for any name that was never registered.
        return backendHashMap.get(pf);
    }

    //是否调试模式
    public boolean getAdDebug() {
        return adDebug;
    }

    public FrameLayout getExpressContainer() {
        // The container is created once per activity and laid over the whole activity content at
        // full size, so later calls reuse the same view. This needs init() to have set the activity
        // first.
        if (null == expressContainer) {
            expressContainer = new FrameLayout(activity.getApplicationContext());
            activity.addContentView(expressContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return expressContainer;
    }

    /**
     * 广告的必要初始化在这里做
     */
    public void init(AdInitParam init, Activity act) {
        adDebug = init.debug;
        // Without this reset, a container already attached to the old activity's content would
        // keep being handed out.
        if (act != this.activity) {
            expressContainer = null;
        }
        this.activity = act;

        // If either credential is null or empty, this call registers nothing, and create calls for
        // "top_on" then fail unless an earlier init registered it.
        if ((init.topOnAppID != null && !init.topOnAppID.isEmpty() && init.topOnAppKey != null && !init.topOnAppKey.isEmpty())) {
            ToponBackend toponAd = new ToponBackend();
            toponAd.init(init.topOnAppID, init.topOnAppKey);
            // A fresh backend is created and registered on each qualifying init, replacing the
            // earlier one under the same key.
            addAdBackend("top_on", toponAd);
        }

        Log.i("LWSDK", "AdModule 初始化成功, 版本: " + version);
    }

    public void onApplicationInit(Context context, String tag) {
    }

    public void addAdBackend(String pf, AdBackend adBackend) {
        // put replaces any backend already stored under this name.
        backendHashMap.put(pf, adBackend);
        supportAdPlatforms.add(pf);
    }

    /**
     * 根据广告位创建 BannerAd
     */
    public BannerAd createBannerAd(String pf, String ID) {
        // The lookup sits outside the try, so an unknown platform is logged and returns null
        // before any config is read.
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            Log.e("LWSDK", "Banner平台支持不存在: " + pf);
            return null;
        }

        try {
            // Banners use their own config lookup by location and platform; if the config has no
            // "ad_id" field, getString throws, and the catch below turns that into null.
            JSONObject bannerConf = ClassifyConfManager.getInstance().getBannerConfig(ID, pf);
            if (null == bannerConf) {
                Log.e("LWSDK", "Banner Loc配置不存在: " + ID);
                return null;
            }
            // 传入广告ID
            BannerAd object = backend.createBannerAd(bannerConf.getString("ad_id"), ID);
            // Records on the ad which platform produced it, because the backend factory only
            // receives the ad ID and location.
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public FeedAd createFeedAd(String pf, String ID) {
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            Log.e("LWSDK", "信息流平台支持不存在: " + pf);
            return null;
        }
        try {
            // Feed ads follow the same flow as banners, with their own config lookup.
            JSONObject feedConf = ClassifyConfManager.getInstance().getFeedConfig(ID, pf);
            if (null == feedConf) {
                Log.e("LWSDK", "信息流Loc配置不存在: " + ID);
                return null;
            }
            FeedAd object = backend.createFeedAd(feedConf.getString("ad_id"), ID);
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public FullScreenVideoAd createFullScreenVideoAd(String pf, String ID) {
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            Log.e("LWSDK", "全屏视频平台支持不存在: " + pf);
            return null;
        }
        try {
            // Full-screen video and reward video both read their config through getADConfig.
            JSONObject adConf = ClassifyConfManager.getInstance().getADConfig(ID, pf);
            if (null == adConf) {
                Log.e("LWSDK", "全屏视频配置不存在: " + ID);
                return null;
            }
            FullScreenVideoAd object = backend.createFullScreenVideoAd(adConf.getString("ad_id"), ID);
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the banner, feed and video paths, a missing backend or config here returns null
     * without logging.
     */
    public InteractionAd createInteractionAd(String pf, String ID) {
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            return null;
        }
        try {
            // Interstitial ads read their config through getInterstitialAdConfig.
            JSONObject adConf = ClassifyConfManager.getInstance().getInterstitialAdConfig(ID, pf);
            if (null == adConf) {
                return null;
            }
            // 传入广告ID
            InteractionAd object = backend.createInteractionAd(adConf.getString("ad_id"), ID);
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public RewardVideoAd createRewardVideoAd(String pf, String ID) {
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            Log.e("LWSDK", "激励视频平台支持不存在: " + pf);
            return null;
        }
        try {
            JSONObject adConf = ClassifyConfManager.getInstance().getADConfig(ID, pf);
            if (null == adConf) {
                Log.e("LWSDK", "激励视频配置不存在: " + ID);
                return null;
            }
            // Same flow as full-screen video: the config's "ad_id" goes to the backend together
            // with the location key.
            RewardVideoAd object = backend.createRewardVideoAd(adConf.getString("ad_id"), ID);
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public SplashAd createSplashAd(String pf, String loc) {
        AdBackend backend = backendHashMap.get(pf);
        if (null == backend) {
            return null;
        }
        try {
            // Splash uses getInterstitialAdConfig, the same lookup as createInteractionAd, and
            // also returns null silently when the config is missing.
            JSONObject adConf = ClassifyConfManager.getInstance().getInterstitialAdConfig(loc, pf);
            if (null == adConf) {
                return null;
            }
            // 传入广告ID
            SplashAd object = backend.createSplashAd(adConf.getString("ad_id"), loc);
            object.setPlatform(pf);
            return object;
        } catch (Exception e) {
            // Exceptions thrown by the config lookup, the JSON read or the backend factory are
            // printed here, and control falls through to return null.
            e.printStackTrace();
        }

        return null;
    }
}
