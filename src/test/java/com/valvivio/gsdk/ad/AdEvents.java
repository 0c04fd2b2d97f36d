/*
 * Test listener that implements all six ad listener interfaces and records each callback as a
 * short string ("loaded", "show", "error 3002" and so on) in arrival order. Tests compare the list
 * exactly or check for a single entry with has. All ad kinds share the same labels, so an entry
 * does not tell which kind of ad sent it. CopyOnWriteArrayList lets a test compare or iterate the
 * list while a callback appends to it.
 */
package com.valvivio.gsdk.ad;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the callbacks that the game's ad listeners get, as "show", "close", "error 3002"… */
class AdEvents implements IRewardVideoAdListener, IFullScreenVideoAdListener, IInteractionAdListener,
        ISplashAdListener, IBannerAdListener, IFeedAdListener {
    /**
     * Tests clear this list between rounds so that each await sees only new callbacks.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The match is exact: has("error 3002") is true but has("error") is not.
     */
    boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Only the code is kept and the message is dropped; for example, code 3002 becomes "error
     * 3002" and code -1 becomes "error -1".
     */
    private void error(int code) {
        events.add("error " + code);
    }

    @Override public void onError(RewardVideoAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(RewardVideoAd ad) { events.add("loaded"); }
    @Override public void onAdShow(RewardVideoAd ad) { events.add("show"); }
    @Override public void onAdClick(RewardVideoAd ad) { events.add("click"); }
    @Override public void onAdClose(RewardVideoAd ad) { events.add("close"); }
    @Override public void onAdComplete(RewardVideoAd ad) { events.add("complete"); }
    /**
     * The flag is written out, giving "verify true" or "verify false".
     */
    @Override public void onAdVerify(RewardVideoAd ad, boolean verify) { events.add("verify " + verify); }

    @Override public void onError(FullScreenVideoAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(FullScreenVideoAd ad) { events.add("loaded"); }
    @Override public void onAdShow(FullScreenVideoAd ad) { events.add("show"); }
    @Override public void onAdClick(FullScreenVideoAd ad) { events.add("click"); }
    @Override public void onAdClose(FullScreenVideoAd ad) { events.add("close"); }
    /**
     * Only the full-screen listener has a skip callback, so "skip" can come from this ad kind
     * alone.
     */
    @Override public void onAdSkip(FullScreenVideoAd ad) { events.add("skip"); }
    @Override public void onAdComplete(FullScreenVideoAd ad) { events.add("complete"); }

    @Override public void onError(InteractionAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(InteractionAd ad) { events.add("loaded"); }
    @Override public void onAdShow(InteractionAd ad) { events.add("show"); }
    @Override public void onAdClick(InteractionAd ad) { events.add("click"); }
    @Override public void onAdClose(InteractionAd ad) { events.add("close"); }

    @Override public void onError(SplashAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(SplashAd ad) { events.add("loaded"); }
    @Override public void onAdShow(SplashAd ad) { events.add("show"); }
    @Override public void onAdClick(SplashAd ad) { events.add("click"); }
    @Override public void onAdClose(SplashAd ad) { events.add("close"); }

    @Override public void onError(BannerAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(BannerAd ad) { events.add("loaded"); }
    @Override public void onAdShow(BannerAd ad) { events.add("show"); }
    @Override public void onAdClick(BannerAd ad) { events.add("click"); }
    @Override public void onAdClose(BannerAd ad) { events.add("close"); }

    @Override public void onError(FeedAd ad, int code, String message) { error(code); }
    @Override public void onAdLoaded(FeedAd ad) { events.add("loaded"); }
    @Override public void onAdShow(FeedAd ad) { events.add("show"); }
    @Override public void onAdClick(FeedAd ad) { events.add("click"); }
    @Override public void onAdClose(FeedAd ad) { events.add("close"); }
}
