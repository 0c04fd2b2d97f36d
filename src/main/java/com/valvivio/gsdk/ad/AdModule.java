/*
 * Preloads reward and fullscreen video ads into in-memory queues keyed by platform and ad id, and
 * shows ads either from those queues or by loading them on demand. Location settings from
 * ClassifyConfManager supply each location's ad type and its ad id on each platform, and AdManager
 * creates the platform ad objects. The show methods take cached ads from the queues. When a shown
 * ad closes, a Timer schedules a new preload so the queue refills. A failed preload retries after
 * five seconds, and an on-demand video that fails moves on to the next platform that supports its
 * ad type. When LWSDK.getSkipAd() returns 1, the show methods skip loading and report the success
 * callback at once.
 */
package com.valvivio.gsdk.ad;

import android.app.Activity;
import android.util.Log;

import com.valvivio.gsdk.AdInitParam;
import com.valvivio.gsdk.ClassifyConfManager;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.utils.ArrayHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Reached through getInstance, but the constructor is public, and each instance keeps its own
 * caches and error maps.
 */
public class AdModule {
    private static final AdModule ourInstance = new AdModule();
    /**
     * Delay in milliseconds before a replacement load runs after a shown ad closes. Failed
     * preloads use a fixed 5000 ms instead.
     */
    private final int RELOAD_DELAY = 100;
    /**
     * Only read and written through the accessors below; nothing else in this class touches it.
     */
    private long rewardAdLastTime = 0;
    private long fullAdLastTime = 0;
    /**
     * Cleared each time any reward video finishes preloading. Nothing in this class adds entries.
     */
    public HashMap<String,Boolean> rewardAdErrorList = new HashMap<>();
    /**
     * Cleared each time any fullscreen video finishes preloading. Nothing in this class adds
     * entries.
     */
    public HashMap<String,Boolean> fullScreenAdErrorList = new HashMap<>();
    /**
     * Maps platform name to ad id to a FIFO queue of loaded reward ads that have not been shown
     * yet. The prepare listener fills it and innerShowRewardVideo drains it. Because the key is
     * the ad id and not the location, locations on one platform that share an ad id also share a
     * queue.
     */
    private final HashMap<String, HashMap<String, Queue<RewardVideoAd>>> rewardAdCache = new HashMap<> ();
    /**
     * Same platform to ad id to queue layout as the reward cache, but for fullscreen ads, filled
     * by prepareFullscreenVideo and drained by innerShowFullscreenVideo.
     */
    private final HashMap<String, HashMap<String, Queue<FullScreenVideoAd>>> fullscreenAdCache = new HashMap<> ();

    public static AdModule getInstance() {
        return ourInstance;
    }

    /**
     * Public per-ad-id time maps; no method in this class reads or writes them.
     */
    public HashMap<String,Long> rewardAdLastTimeWithAdIDList = new HashMap<String, Long>();
    public HashMap<String,Long> fullAdLastTimeWithAdIDList = new HashMap<String, Long>();

    /**
     * Only forwards to AdManager. The preload and show methods below rely on AdManager for
     * platform lists and ad creation.
     */
    public static void init(AdInitParam param,Activity activity) {
        AdManager.getInstance().init(param,activity);
    }

    public AdModule() {

    }

    public long getRewardAdLastTime() {
        return rewardAdLastTime;
    }

    public void setRewardAdLastTime(long rewardAdLastTime) {
        this.rewardAdLastTime = rewardAdLastTime;
    }
    public long getFullAdLastTime() {
        return fullAdLastTime;
    }

    public void setFullAdLastTime(long fullAdLastTime) {
        this.fullAdLastTime = fullAdLastTime;
    }

    /**
     * Starts preloads for every platform AdManager reports as supported, in the order of that
     * array.
     */
    public void prepareAllVideoAd() {
        prepareVideoAd(AdManager.getSupportAdPlatforms());
    }


    /**
     * Works in two passes. First it maps each configured location to a known ad type. Then, for
     * each platform in the given order, it starts one preload per distinct ad id found in that
     * platform's location config. Example: platforms [A, B] and a reward location whose ad_id is
     * the same on both, so only A preloads it and B's entry is skipped.
     */
    public void prepareVideoAd(String[] platformList) {
        HashMap<String,Boolean> container = new HashMap<>();
        HashMap<String,AdType> locAdType = new HashMap<>();
        // Locations with an empty ad_types string, or one AdManager maps to UNKNOWN, are left out
        // of locAdType and are never preloaded.
        for (Map.Entry<String, JSONObject> entry : ClassifyConfManager.getInstance().getTotalLocConfig().entrySet()) {
            String ad_types = entry.getValue().optString("ad_types");
            if (ad_types != null && !ad_types.isEmpty()) {
                AdType adType = AdManager.transformAdType(ad_types);
                if (adType != AdType.UNKNOWN) {
                    String loc = entry.getKey();
                    locAdType.put(loc, adType);
                }
            }
        }

        // The platform loop is outermost, so the order of platformList decides which platform
        // claims a shared ad id.
        for (String platform: platformList) {
            for(Map.Entry<String,AdType> item:locAdType.entrySet()){
                String loc = item.getKey();
                AdType type = item.getValue();
                JSONObject locInfo = ClassifyConfManager.getInstance().getADConfig(loc, platform);
                // A location with no config for this platform is skipped before its ad id is
                // recorded, so a later platform can still claim it.
                if (locInfo == null) {
                    continue;
                }

                String adId = locInfo.optString("ad_id");
                // The container check also dedupes across platforms. If two platforms report the
                // same ad_id, only the first platform in platformList preloads it.
                if (adId == null || container.containsKey(adId)) {
                    continue;
                }

                // The ad id is recorded before the type switch, so a location of any other known
                // type also claims its ad id, and nothing is preloaded for it.
                container.put(adId, true);
                // Only the two video types start a preload. Every other AdType matches no case and
                // does nothing here.
                switch (type) {
                    case REWARD_VIDEO:
                        prepareRewardVideo(platform, loc);
                        break;
                    case FULLSCREEN_VIDEO:
                        prepareFullscreenVideo(platform, loc);
                        break;
                }
            }
        }
    }

    /**
     * Creates one reward ad, gives it a listener that files it into rewardAdCache once loaded, and
     * starts the load. If AdManager returns null, the method returns without scheduling any retry.
     */
    private void prepareRewardVideo(final String platform, final String loc) {
        final RewardVideoAd ad = AdManager.getInstance().createRewardVideoAd(platform, loc);
        if (ad == null) {
            return;
        }
        // Only load and error are handled, because the show path swaps in its own listener before
        // calling showAd on a cached ad.
        ad.setListener(new IRewardVideoAdListener() {
            @Override
            public void onAdLoaded(RewardVideoAd loadedAd) {
                if(AdModule.getInstance().rewardAdErrorList!=null) {
                    AdModule.getInstance().rewardAdErrorList.clear();
                }
                if(!rewardAdCache.containsKey(platform)) {
                    rewardAdCache.put(platform,new HashMap<String, Queue<RewardVideoAd>>());
                }
                // The queue is created lazily and keyed by the id the loaded ad reports. The show
                // path looks it up by the config's ad_id, so the two must match for the cached ad
                // to be found.
                if (!Objects.requireNonNull(rewardAdCache.get(platform)).containsKey(loadedAd.adId)) {
                    Objects.requireNonNull(rewardAdCache.get(platform)).put(loadedAd.adId,new ArrayDeque<>());
                }
                Objects.requireNonNull(Objects.requireNonNull(rewardAdCache.get(platform)).get(loadedAd.adId)).add(loadedAd);
                Log.d("LWSDK","激励视频缓冲完成: " + platform + " adId: " + loadedAd.adId);
            }

            @Override
            public void onAdShow(RewardVideoAd ad) {

            }



            @Override
            public void onAdComplete(RewardVideoAd ad) {

            }

            @Override
            public void onAdClick(RewardVideoAd ad) {

            }

            @Override
            public void onAdVerify(RewardVideoAd ad, boolean verify) {

            }

            @Override
            public void onAdClose(RewardVideoAd ad) {

            }

            @Override
            public void onError(RewardVideoAd errorAd, int errorCode, String errorMsg) {
                Log.e("LWSDK",errorMsg);
                TimerTask task = new TimerTask(){
                    @Override
                    public void run(){
                        prepareRewardVideo(platform,loc);
                    }
                };
                Timer timer = new Timer() ;
                timer.schedule( task, 5000) ;
            }

        });
        ad.loadAd();
    }

    /**
     * Mirrors prepareRewardVideo for fullscreen ads: it creates one ad, queues it in
     * fullscreenAdCache on load, and retries five seconds after an error.
     */
    private void prepareFullscreenVideo(final String platform, final String loc) {
        Log.i("LWSDK:","全屏视频缓冲开始" + loc);
        final FullScreenVideoAd ad = AdManager.getInstance().createFullScreenVideoAd(platform, loc);
        if (ad == null) {
            return;
        }
        ad.setListener(new IFullScreenVideoAdListener() {

            @Override
            public void onAdLoaded(FullScreenVideoAd loadedAd) {
                // Clears the fullscreen error map on the singleton, not on this instance.
                if(AdModule.getInstance().fullScreenAdErrorList!=null) {
                    AdModule.getInstance().fullScreenAdErrorList.clear();
                }
                if(!fullscreenAdCache.containsKey(platform)) {
                    fullscreenAdCache.put(platform,new HashMap<>());
                }
                // Keyed by the loaded ad's own adId, which must match the config ad_id that
                // innerShowFullscreenVideo looks up.
                if (!Objects.requireNonNull(fullscreenAdCache.get(platform)).containsKey(loadedAd.adId)) {
                    Objects.requireNonNull(fullscreenAdCache.get(platform)).put(loadedAd.adId,new ArrayDeque<>());
                }
                Objects.requireNonNull(Objects.requireNonNull(fullscreenAdCache.get(platform)).get(loadedAd.adId)).add(loadedAd);
                Log.d("LWSDK","全屏视频缓冲完成: " + platform + " adId: " + loadedAd.adId);
            }
            @Override
            public void onAdShow(FullScreenVideoAd ad) {

            }

            @Override
            public void onAdComplete(FullScreenVideoAd ad) {

            }

            @Override
            public void onAdSkip(FullScreenVideoAd ad) {

            }

            @Override
            public void onAdClick(FullScreenVideoAd ad) {

            }

            @Override
            public void onAdClose(FullScreenVideoAd ad) {

            }

            @Override
            public void onError(FullScreenVideoAd errorAD, int errorCode, String errorMsg) {
                Log.e("LWSDK",errorMsg);
                TimerTask task = new TimerTask(){
                    @Override
                    public void run(){
                        prepareFullscreenVideo(platform,loc);
                    }
                };
                Timer timer = new Timer() ;
                timer.schedule( task, 5000) ;
            }
        });
        ad.loadAd();
    }

    /**
     * Picks a platform for the location with randomLocPlatform and delegates. With no supported
     * platforms array, it returns without any callback.
     */
    public void showRewardVideo(String loc, IRewardVideoAdListener listener) {
        if (AdManager.getSupportAdPlatforms() == null) {
            return;
        }

        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        showRewardVideo(platform, loc, listener);
    }

    /**
     * In skip mode the ad is created only so it can be passed to onAdVerify(true), possibly as
     * null; nothing is loaded or shown and the caller grants the reward at once. Otherwise each
     * request starts an empty failed-platform list that the retry chain fills.
     */
    public void showRewardVideo(String platform, String loc, IRewardVideoAdListener listener) {
        if(LWSDK.getSkipAd() == 1){
            RewardVideoAd ad = AdManager.getInstance().createRewardVideoAd(platform, loc);
            if (listener != null) {
                listener.onAdVerify(ad,true);
            }
            return;
        }

        List<String> errorPlatform = new ArrayList<>();
        innerShowRewardVideo(platform, loc, listener, errorPlatform);
    }

    /**
     * Shows the oldest cached reward ad for this platform and ad id, or creates one and shows it
     * once it loads. A missing config or ad id ends the request with no listener callback.
     */
    private void innerShowRewardVideo(String platform, String loc, IRewardVideoAdListener listener, List<String> errorPlatform) {
        JSONObject locInfo = ClassifyConfManager.getInstance().getADConfig(loc, platform);
        if (locInfo == null) {
            return;
        }

        String adId = locInfo.optString("ad_id");
        if (adId == null) {
            return;
        }
        RewardVideoAd ad = null;

        Queue<RewardVideoAd> queue = null;
        // An empty queue counts as missing, so the code falls through to an on-demand load.
        if (rewardAdCache.containsKey(platform) && Objects.requireNonNull(rewardAdCache.get(platform)).containsKey(adId)) {
            queue = Objects.requireNonNull(Objects.requireNonNull(rewardAdCache.get(platform)).get(adId));
            if (queue != null && queue.isEmpty()) {
                queue = null;
            }
        }
        if (queue != null) {
            // remove takes the oldest ad queued for this platform and ad id; the queue now holds
            // one fewer.
            ad = queue.remove();
            // A cached ad may have been preloaded for another location that shares the ad id, so
            // it is tagged with the requested location before showing.
            ad.setLoc(loc);
            // Replaces the preload listener so that show events go to the caller instead of the
            // cache.
            ad.setListener(new IRewardVideoAdListener() {
                @Override
                public void onAdLoaded(RewardVideoAd ad) {
                    // ignore
                }

                @Override
                public void onAdShow(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdComplete(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdComplete(ad);
                    }
                }

                @Override
                public void onAdClick(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdVerify(RewardVideoAd ad, boolean verify) {
                    if (listener != null) {
                        listener.onAdVerify(ad,verify);
                    }
                }

                @Override
                public void onAdClose(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }

                    // After the caller sees the close, a replacement preload for this platform and
                    // location is scheduled RELOAD_DELAY (100 ms) later to refill the queue.
                    TimerTask task = new TimerTask(){
                        @Override
                        public void run(){
                            prepareRewardVideo(platform,loc);
                        }
                    };
                    Timer timer = new Timer() ;
                    timer.schedule( task, RELOAD_DELAY) ;
                }

                @Override
                public void onError(RewardVideoAd ad, int errorCode, String errorMsg){
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }
                }
            });
            ad.showAd();
        }else {
            //获取不到队列或队列为空，直接拉取
            ad = AdManager.getInstance().createRewardVideoAd(platform, loc);
            // A platform whose backend cannot create the ad ends the request with an error.
            if (ad == null) {
                if (listener != null) {
                    listener.onError(null, -1, "激励视频创建失败: " + platform);
                }
                return;
            }
            ad.setListener(new IRewardVideoAdListener() {
                @Override
                public void onAdLoaded(RewardVideoAd ad) {
                    // An ad loaded on demand is shown straight away and never enters the cache.
                    ad.showAd();
                }

                @Override
                public void onAdShow(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdComplete(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdComplete(ad);
                    }
                }

                @Override
                public void onAdClick(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdVerify(RewardVideoAd ad, boolean verify) {
                    if (listener != null) {
                        listener.onAdVerify(ad,verify);
                    }
                }

                @Override
                public void onAdClose(RewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }

                    // A refill is scheduled only when the cache queue for this platform and ad id
                    // is empty. If no queue exists yet, requireNonNull throws
                    // NullPointerException, the catch prints it, and no reload is scheduled.
                    try{
                        if (Objects.requireNonNull(Objects.requireNonNull(rewardAdCache.get(platform)).get(adId)).isEmpty()) {
                            TimerTask task = new TimerTask(){
                                @Override
                                public void run(){
                                    prepareRewardVideo(platform,loc);
                                }
                            };
                            Timer timer = new Timer() ;
                            timer.schedule( task, RELOAD_DELAY) ;
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onError(RewardVideoAd ad, int errorCode, String errorMsg){
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }
                    // 重试
                    errorPlatform.add(platform);
                    // Candidates are every supported platform whose backend ability lists
                    // REWARD_VIDEO, in AdManager order, minus the platforms that already failed in
                    // this request. Example: supports [A, B, C], B has no reward ability, and A
                    // failed, so remaining is [C]; if C then fails, remaining is empty and the
                    // chain stops.
                    List<String> remaining = new ArrayList<>();
                    String[] supports = AdManager.getSupportAdPlatforms();
                    for (int i=0; i<supports.length; ++i) {
                        String apf = supports[i];
                        if (ArrayHelper.ArrayContain(AdManager.getInstance().getAdBackend(apf).getBackendAbility(), AdType.REWARD_VIDEO)) {
                            remaining.add(apf);
                        }
                    }

                    for (String per : errorPlatform) {
                        remaining.remove(per);
                    }

                    if (!remaining.isEmpty()) {
                        // A failed platform is removed from remaining and added to errorPlatform,
                        // so each candidate is retried at most once. The next attempt can use that
                        // platform's cache, and a missing config there ends the chain with no
                        // callback.
                        innerShowRewardVideo(remaining.get(0), loc, listener, errorPlatform);
                    }
                }
            });
            // The ad is shown later, from onAdLoaded.
            ad.loadAd();
        }
    }

    /**
     * Picks a random configured platform for the location and delegates. With no supported
     * platforms array, it returns silently.
     */
    public void showFullscreenVideo(String loc, IFullScreenVideoAdListener listener) {
        if (AdManager.getSupportAdPlatforms() == null) {
            return;
        }
        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        showFullscreenVideo(platform, loc, listener);
    }

    /**
     * In skip mode the caller only gets onAdShow with a freshly created ad, which may be null, and
     * nothing loads. Otherwise a per-request failed-platform list bounds the fallback chain.
     */
    public void showFullscreenVideo(String platform, String loc, IFullScreenVideoAdListener listener)
    {
        if(LWSDK.getSkipAd() == 1){
            FullScreenVideoAd ad = AdManager.getInstance().createFullScreenVideoAd(platform, loc);
            if (listener != null) {
                listener.onAdShow(ad);
            }
            return;
        }

        final List<String> errorPlatform = new ArrayList<>();
        innerShowFullscreenVideo(platform, loc, listener, errorPlatform);
    }

    /**
     * Same flow as innerShowRewardVideo: use the oldest cached fullscreen ad for this platform and
     * ad id if there is one, otherwise load on demand and show once loaded, falling back across
     * platforms on error.
     */
    private void innerShowFullscreenVideo(String platform, String loc, IFullScreenVideoAdListener listener, List<String> errorPlatform) {
        JSONObject locInfo = ClassifyConfManager.getInstance().getADConfig(loc, platform);
        if (locInfo == null) {
            return;
        }
        String adId = locInfo.optString("ad_id");
        if (adId == null) {
            return;
        }

        Queue<FullScreenVideoAd> queue = null;
        if (fullscreenAdCache.containsKey(platform) && Objects.requireNonNull(fullscreenAdCache.get(platform)).containsKey(adId)) {
            queue = Objects.requireNonNull(Objects.requireNonNull(fullscreenAdCache.get(platform)).get(adId));
            // An empty queue counts as missing, so the code falls through to an on-demand load.
            if (queue != null && queue.isEmpty()) {
                queue = null;
            }
        }

        if (queue != null) {
            // Takes the oldest cached ad; the forwarding listener below replaces the one set at
            // preload time.
            FullScreenVideoAd ad = queue.remove();
            ad.setListener(new IFullScreenVideoAdListener() {
                @Override
                public void onAdLoaded(FullScreenVideoAd ad) {
                    // ignore
                }

                @Override
                public void onAdShow(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdComplete(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdComplete(ad);
                    }
                }

                @Override
                public void onAdSkip(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdSkip(ad);
                    }
                }

                @Override
                public void onAdClick(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdClose(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }

                    // Once closed, a preload for this platform and location runs 100 ms later to
                    // put another ad in the queue.
                    TimerTask task = new TimerTask(){
                        @Override
                        public void run(){
                            prepareFullscreenVideo(platform,loc);
                        }
                    };
                    Timer timer = new Timer() ;
                    timer.schedule( task, RELOAD_DELAY) ;
                }

                @Override
                public void onError(FullScreenVideoAd ad, int errorCode, String errorMsg){
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }
                }
            });
            // The location is set after the listener and just before showAd, because a cached ad
            // may have been preloaded for another location sharing the ad id.
            ad.setLoc(loc);
            ad.showAd();
        } else {
            //获取不到队列或队列为空，直接拉取
            FullScreenVideoAd ad =  AdManager.getInstance().createFullScreenVideoAd(platform, loc);
            // When the backend cannot create the ad, the caller gets onError with a null ad and
            // code -1, and no fallback is tried.
            if (ad == null) {
                if (listener != null) {
                    listener.onError(null, -1, "全屏视频创建失败: " + platform);
                }
                return;
            }
            ad.setListener(new IFullScreenVideoAdListener() {
                @Override
                public void onAdLoaded(FullScreenVideoAd ad) {
                    // An ad loaded on demand is shown directly and is not added to
                    // fullscreenAdCache.
                    ad.showAd();
                }

                @Override
                public void onAdShow(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdComplete(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdComplete(ad);
                    }
                }

                @Override
                public void onAdSkip(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdSkip(ad);
                    }
                }

                @Override
                public void onAdClick(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdClose(FullScreenVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }

                    // A reload is scheduled only when the queue exists and is empty. A missing
                    // queue throws inside requireNonNull, which the catch prints, and then no
                    // reload is scheduled.
                    try{
                        if (Objects.requireNonNull(Objects.requireNonNull(fullscreenAdCache.get(platform)).get(adId)).isEmpty()) {
                            TimerTask task = new TimerTask(){
                                @Override
                                public void run(){
                                    prepareFullscreenVideo(platform,loc);
                                }
                            };
                            Timer timer = new Timer() ;
                            timer.schedule( task, RELOAD_DELAY) ;
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(FullScreenVideoAd ad, int errorCode, String errorMsg){
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }

                    // 重试
                    errorPlatform.add(platform);
                    // Candidates are supported platforms whose backend ability lists
                    // FULLSCREEN_VIDEO, minus every platform already in errorPlatform. The first
                    // one left is tried next, so each platform fails at most once per request.
                    List<String> remaining = new ArrayList<>();
                    String[] supports = AdManager.getSupportAdPlatforms();
                    for (int i=0; i<supports.length; ++i) {
                        String apf = supports[i];
                        if (ArrayHelper.ArrayContain(AdManager.getInstance().getAdBackend(apf).getBackendAbility(), AdType.FULLSCREEN_VIDEO)) {
                            remaining.add(apf);
                        }
                    }

                    for (String per : errorPlatform) {
                        remaining.remove(per);
                    }

                    if (!remaining.isEmpty()) {
                        innerShowFullscreenVideo(remaining.get(0), loc, listener, errorPlatform);
                    }
                }
            });
            ad.loadAd();
        }
    }

    /**
     * Only creates and returns the banner; loading and showing are left to the caller. The
     * caller's listener is attached as is, not wrapped. Returns null when there are no platforms
     * or creation fails.
     */
    public BannerAd createBanner(String loc, IBannerAdListener listener){
        if (AdManager.getSupportAdPlatforms() == null) {
            return null;
        }
        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        BannerAd ad = AdManager.getInstance().createBannerAd(platform, loc);
        if (ad == null){
            return null;
        }
        ad.setListener(listener);
        return ad;
    }

    /**
     * Like createBanner: returns an unloaded feed ad with the caller's listener attached, or null
     * when there are no platforms or AdManager cannot create one.
     */
    public FeedAd createFeed(String loc, IFeedAdListener listener){
        if (AdManager.getSupportAdPlatforms() == null) {
            return null;
        }
        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        FeedAd ad = AdManager.getInstance().createFeedAd(platform, loc);
        if (ad == null){
            return null;
        }
        ad.setListener(listener);
        return ad;
    }

    /**
     * Chooses a platform with randomLocPlatform and delegates. With no supported platforms array,
     * it returns silently.
     */
    public void showInteraction(String loc, IInteractionAdListener listener) {
        if (AdManager.getSupportAdPlatforms() == null) {
            return;
        }

        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        showInteraction(platform, loc, listener);
    }

    /**
     * The ad is created before the skip check, so skip mode still builds it and reports it through
     * onAdShow, possibly as null. In normal mode a null ad ends the call with no callback, and a
     * non-null one is wrapped so that it shows as soon as it loads.
     */
    public void showInteraction(String platform, String loc, IInteractionAdListener listener) {
        InteractionAd ad = AdManager.getInstance().createInteractionAd(platform, loc);
        if(LWSDK.getSkipAd() == 1){
            if (listener != null) {
                listener.onAdShow(ad);
            }
            return;
        }
        if (ad != null) {
            ad.setListener(new IInteractionAdListener() {
                @Override
                public void onAdLoaded(InteractionAd ad) {
                    ad.showAd();
                }

                @Override
                public void onAdClick(InteractionAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdShow(InteractionAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdClose(InteractionAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }
                }

                @Override
                public void onError(InteractionAd ad, int errorCode, String errorMsg) {
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }
                }
            });

            // The same two size arguments are passed on every load; showAd runs from onAdLoaded.
            ad.loadAd(200.f, 100.f);
        }
    }

    /**
     * Picks a platform for the location and delegates; returns without callback when no platforms
     * array exists.
     */
    public void showSplashAd(String loc, ISplashAdListener listener){
        if (AdManager.getSupportAdPlatforms() == null) {
            return;
        }
        String platform = ClassifyConfManager.getInstance().randomLocPlatform(loc);
        showSplashAd(platform, loc,listener);
    }

    /**
     * The ad is created before the skip check, and in skip mode it is reported through onAdShow
     * without loading. Otherwise a wrapper shows it on load and forwards events. A null ad gives
     * no callback.
     */
    public void showSplashAd(String platform, String loc, ISplashAdListener listener) {
        SplashAd ad = AdManager.getInstance().createSplashAd(platform, loc);
        if(LWSDK.getSkipAd() == 1){
            if (listener != null) {
                listener.onAdShow(ad);
            }
            return;
        }
        if (ad != null) {
            ad.setListener(new ISplashAdListener() {
                @Override
                public void onAdLoaded(SplashAd ad) {
                    ad.showAd();
                }

                @Override
                public void onAdClick(SplashAd ad) {
                    if (listener != null) {
                        listener.onAdClick(ad);
                    }
                }

                @Override
                public void onAdShow(SplashAd ad) {
                    if (listener != null) {
                        listener.onAdShow(ad);
                    }
                }

                @Override
                public void onAdClose(SplashAd ad) {
                    if (listener != null) {
                        listener.onAdClose(ad);
                    }
                }

                @Override
                public void onError(SplashAd ad, int errorCode, String errorMsg) {
                    if (listener != null) {
                        listener.onError(ad, errorCode, errorMsg);
                    }
                }
            });

            // Showing happens in onAdLoaded; errors are only forwarded, with no platform fallback
            // and no retry.
            ad.loadAd();
        }
    }
}
