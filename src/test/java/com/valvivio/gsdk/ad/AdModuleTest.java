/*
 * Runs the ad module end to end through the TopOn backend and the StandInAds SDK. Before each
 * test, reflection clears the ad singletons, the report thresholds are zeroed, and both the SDK
 * and AdModule are initialised with TopOn keys. Tests then show or create ads by loc name and
 * check four things: the AdEvents sequence, the per-user counters in the data_cache preferences,
 * the MobclickAgent log, and the apply and result reports the backend recorded. Tests that need
 * extra locs add them with addLoc before logging in.
 */
package com.valvivio.gsdk.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.StandInAds;
import com.anythink.nativead.api.ATNativeAdView;
import com.valvivio.gsdk.AdInitParam;
import com.valvivio.gsdk.ClassifyConfManager;
import com.valvivio.gsdk.GameHost;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.R;
import com.valvivio.gsdk.backend.topon.ToponBackend;
import com.valvivio.gsdk.backend.topon.ToponFullscreenVideoAd;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest extends GameHost {
    /**
     * JUnit builds a new test instance for each test, so each test gets an empty listener.
     */
    private final AdEvents listener = new AdEvents();

    /**
     * The order matters: state is cleared before init so that init cannot reuse the platforms or
     * caches left by the previous test.
     */
    @Before
    public void initAds() throws Exception {
        resetAdState();
        // These thresholds are static. Zeroing them here undoes the value of 1 that
        // preloadedRewardVideoIsShownAndReplaced sets, which would otherwise carry over into later
        // tests.
        LWSDK.setReportRegisterShowRewardAdTimesNeed(0);
        LWSDK.setReportBehaviorShowAdTimesNeed(0);
        initSdk();
        AdModule.init(adParam("topon_app", "topon_key"), activity);
    }

    /** The ad singletons outlive a test in this process; each test starts with none of their state. */
    private static void resetAdState() throws Exception {
        // A null instance is passed because supportAdPlatforms is read as a static field.
        clearField(AdManager.class, null, "supportAdPlatforms");
        clearField(AdManager.class, AdManager.getInstance(), "backendHashMap");
        // The express container is a view and not a collection, so clearField cannot reset it; it
        // is set to null directly instead.
        Field container = AdManager.class.getDeclaredField("expressContainer");
        container.setAccessible(true);
        container.set(AdManager.getInstance(), null);
        clearField(AdModule.class, AdModule.getInstance(), "rewardAdCache");
        clearField(AdModule.class, AdModule.getInstance(), "fullscreenAdCache");
        AdModule.getInstance().rewardAdErrorList.clear();
        AdModule.getInstance().fullScreenAdErrorList.clear();
        // The StandInAds ready state is static and is cleared as well, so an ad loaded in one test
        // is never ready in the next.
        clearField(StandInAds.class, null, "ready");
    }

    /**
     * Pass null as instance for a static field. A Map or Collection is cleared in place; a field
     * of any other type fails the cast, and a null value throws on clear.
     */
    private static void clearField(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(instance);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }

    /**
     * Only the TopOn id and key are set. initRegistersTopOnOnlyWithItsKeys shows that an empty key
     * leaves no platform registered.
     */
    private static AdInitParam adParam(String appId, String appKey) {
        AdInitParam param = new AdInitParam();
        param.topOnAppID = appId;
        param.topOnAppKey = appKey;
        return param;
    }

    /**
     * Adds or replaces a loc under conf.locs. The platforms text is parsed as JSON, for example
     * {"top_on": {"ad_id": "", "weight": 1}}, which gives a loc whose single platform has an empty
     * ad id.
     */
    private void addLoc(String loc, String adType, String platforms) throws JSONException {
        backend.settings.getJSONObject("conf").getJSONObject("locs")
                .put(loc, new JSONObject().put("ad_types", adType).put("platforms", new JSONObject(platforms)));
    }

    /** Apply reports of an ad type with this result (1 filled, 0 failed). */
    private int applyReports(String adType, int result) {
        int count = 0;
        for (JSONObject body : backend.bodiesTo("/api/effect/report_apply_result")) {
            // Only the first entry of apply_ad_list is checked; a body without that array throws
            // here.
            JSONObject apply = body.optJSONArray("apply_ad_list").optJSONObject(0);
            if (apply.optString("ad_type").equals(adType) && apply.optInt("apply_result") == result) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts report_result bodies that have this ad type and result. In these tests the result is
     * 0 after a plain play, 1 for the banner clicked before it was hidden, and 1000 after the
     * failed load in aFailedLoadIsReportedOncePerCode.
     */
    private int finishReports(String adType, int result) {
        int count = 0;
        for (JSONObject body : backend.bodiesTo("/api/effect/report_result")) {
            if (body.optString("ad_type").equals(adType) && body.optInt("result") == result) {
                count++;
            }
        }
        return count;
    }

    /**
     * The match is exact against the message logged under the MobclickAgent tag.
     */
    private boolean umengGot(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initRegistersTopOnOnlyWithItsKeys() throws Exception {
        // Both keys were given, so top_on is the only registered platform.
        assertArrayEquals(new String[]{"top_on"}, AdManager.getSupportAdPlatforms());
        ((ToponBackend) AdManager.getInstance().getAdBackend("top_on")).initTopOnChannel(null);
        // With a null argument, the last line logged under the ATSDK tag must be "channel home".
        assertEquals("channel home", ShadowLog.getLogsForTag("ATSDK").get(ShadowLog.getLogsForTag("ATSDK").size() - 1).msg);

        // The container is created for the first activity. After re-init with another activity it
        // must hang under the new window's decor view and not the old one.
        AdManager.getInstance().getExpressContainer();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        AdModule.init(adParam("topon_app", "topon_key"), next);
        assertSame(next.getWindow().getDecorView(), AdManager.getInstance().getExpressContainer().getRootView());

        // The reset removes the registration above, so the empty key alone decides whether any
        // platform is registered.
        resetAdState();
        AdModule.init(adParam("topon_app", ""), activity);
        assertEquals(0, AdManager.getSupportAdPlatforms().length);
    }

    @Test
    public void preloadedRewardVideoIsShownAndReplaced() throws Exception {
        // Both thresholds are 1, so the single reward play below is enough to send the register
        // and key_behavior events.
        LWSDK.setReportRegisterShowRewardAdTimesNeed(1);
        LWSDK.setReportBehaviorShowAdTimesNeed(1);
        login();
        // Preloading must produce a filled apply report for both reward_video and video before
        // anything is shown.
        AdModule.getInstance().prepareAllVideoAd();
        await(() -> applyReports("reward_video", 1) == 1 && applyReports("video", 1) == 1);

        AdModule.getInstance().showRewardVideo("reward_main", listener);
        await(() -> listener.has("close"));
        assertEquals(List.of("show", "complete", "verify true", "close"), listener.events);
        // The reward counter is stored under the bare uid key and goes from 0 to 1.
        assertEquals(1, activity.getSharedPreferences("data_cache", 0).getInt(LWSDK.getUid(), 0));
        assertTrue(umengGot("onEvent register") && umengGot("onEvent key_behavior") && umengGot("onEvent watch_reward_video"));
        // After the play, a finish report with result 0 is sent and a second filled apply report
        // follows, because the cache is loaded again.
        await(() -> finishReports("reward_video", 0) == 1 && applyReports("reward_video", 1) == 2);
    }

    @Test
    public void rewardVideoLoadsOnDemandWithoutACache() throws Exception {
        login();
        // Times are whole seconds. The apply timestamp must fall between the start and the moment
        // showRewardVideo returns; for example, with started = requested = 100, it must be 100, so
        // it is stamped during the call and not when the load ends.
        long started = System.currentTimeMillis() / 1000;
        AdModule.getInstance().showRewardVideo("reward_main", listener);
        long requested = System.currentTimeMillis() / 1000;
        await(() -> listener.has("close"));
        assertEquals(List.of("show", "complete", "verify true", "close"), listener.events);
        await(() -> applyReports("reward_video", 1) == 1 && finishReports("reward_video", 0) == 1);
        long applied = backend.bodiesTo("/api/effect/report_apply_result").get(0)
                .getJSONArray("apply_ad_list").getJSONObject(0).getLong("apply_timestamp");
        assertTrue(started + " <= " + applied + " <= " + requested, started <= applied && applied <= requested);
    }

    @Test
    public void skipAdVerifiesAtOnce() throws Exception {
        backend.settings.put("skip_ad", 1);
        login();
        AdModule.getInstance().showRewardVideo("reward_main", listener);
        // With skip_ad set, verify arrives synchronously without any show. No ad is loaded and no
        // apply report is sent.
        assertEquals(List.of("verify true"), listener.events);
        assertFalse(StandInAds.isReady("b_reward_1"));
        assertTrue(backend.bodiesTo("/api/effect/report_apply_result").isEmpty());
    }

    @Test
    public void fullscreenVideoShowsAndCounts() {
        login();
        AdModule.getInstance().showFullscreenVideo("video_main", listener);
        await(() -> listener.has("close"));
        assertEquals(List.of("show", "complete", "close"), listener.events);
        // The full-screen counter key is the uid followed by "video".
        assertEquals(1, activity.getSharedPreferences("data_cache", 0).getInt(LWSDK.getUid() + "video", 0));
        await(() -> finishReports("video", 0) == 1);
    }

    @Test
    public void aReloadedFullscreenAdReportsItsOwnPlay() {
        login();
        ToponFullscreenVideoAd ad = (ToponFullscreenVideoAd) AdManager.getInstance().createFullScreenVideoAd("top_on", "video_main");
        ad.setListener(listener);
        // Init with an empty key makes the first load fail with 3001. Init is then redone with the
        // real key before the two plays.
        ATSDK.init(activity, "topon_app", "");
        ad.loadAd();
        await(() -> listener.has("error 3001"));
        ATSDK.init(activity, "topon_app", "topon_key");
        for (int play = 1; play <= 2; play++) {
            ad.loadAd();
            await(() -> listener.has("loaded"));
            ad.showAd();
            await(() -> listener.has("close"));
            // The click arrives after close. Both finish reports must still carry result 0, so a
            // late click on one play does not change the report of the next.
            ad.onInterstitialAdClicked(StandInAds.info("b_video_1"));
            listener.events.clear();
        }
        await(() -> finishReports("video", 0) == 2);
        assertEquals(0, finishReports("video", 1));
    }

    @Test
    public void interstitialShowsAndCounts() {
        login();
        AdModule.getInstance().showInteraction("inter_main", listener);
        await(() -> listener.has("close"));
        assertEquals(List.of("show", "close"), listener.events);
        // The interstitial counter key is the uid followed by "inter", and its reports use the ad
        // type "interstitial".
        assertEquals(1, activity.getSharedPreferences("data_cache", 0).getInt(LWSDK.getUid() + "inter", 0));
        await(() -> finishReports("interstitial", 0) == 1);
    }

    @Test
    public void splashShowsItsPlaceholderThenCloses() {
        login();
        AdModule.getInstance().showSplashAd("splash_main", listener);
        FrameLayout container = AdManager.getInstance().getExpressContainer();
        // The splash is drawn as one wrapper FrameLayout holding one child, and both are removed
        // from the container once the ad closes.
        await(() -> container.getChildCount() == 1 && ((FrameLayout) container.getChildAt(0)).getChildCount() == 1);
        await(() -> listener.has("close"));
        assertEquals(0, container.getChildCount());
        await(() -> applyReports("splash", 1) == 1 && finishReports("splash", 0) == 1);
        assertTrue(umengGot("onEvent watch_app_ad"));
    }

    @Test
    public void bannerLoadsShowsHidesAndIsReleased() {
        login();
        BannerAd banner = AdModule.getInstance().createBanner("banner_main", listener);
        // The loadAd arguments appear to be width and height; showAd's second argument becomes the
        // view's y, which is checked as 20 below.
        banner.loadAd(320, 50);
        await(() -> listener.has("loaded"));
        banner.showAd(10, 20);
        FrameLayout container = AdManager.getInstance().getExpressContainer();
        await(() -> container.getChildCount() == 1 && container.getChildAt(0).getVisibility() == View.VISIBLE);
        assertEquals(20f, container.getChildAt(0).getY(), 0);
        container.getChildAt(0).performClick();
        // Hiding is called twice after a click, and exactly one filled apply report and a finish
        // report with result 1 are expected.
        banner.hideAd();
        banner.hideAd();
        await(() -> finishReports("banner", 1) == 1);
        assertEquals(1, applyReports("banner", 1));
        // A hidden banner stays in the container as INVISIBLE; only releaseAd removes it.
        assertEquals(View.INVISIBLE, container.getChildAt(0).getVisibility());
        banner.releaseAd();
        await(() -> container.getChildCount() == 0);
    }

    @Test
    public void feedRendersItsAdAndReportsOnHide() {
        login();
        FeedAd feed = AdModule.getInstance().createFeed("feed_main", listener);
        feed.loadAd(300, 200);
        await(() -> listener.has("loaded"));
        feed.showAd(0, 40);
        await(() -> listener.has("show"));
        ATNativeAdView adView = (ATNativeAdView) AdManager.getInstance().getExpressContainer().getChildAt(0);
        // The rendered title carries the StandInAds ad id, and the call-to-action button reads
        // "查看".
        assertEquals("广告 b_feed_1", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("查看", ((TextView) adView.findViewById(R.id.native_ad_install_btn)).getText().toString());
        // The main looper is run until idle so that work posted during show is done before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the second child of the ad view detaches it, and a later showAd attaches the
        // same view to the express container again.
        adView.getChildAt(1).performClick();
        assertNull(adView.getParent());
        feed.showAd(0, 40);
        assertSame(AdManager.getInstance().getExpressContainer(), adView.getParent());
        feed.hideAd();
        feed.hideAd();
        await(() -> finishReports("feed", 0) == 1);
        assertEquals(1, applyReports("feed", 1));
        feed.releaseAd();
        assertNull(adView.getParent());
    }

    @Test
    public void aLocMissingFromTheConfCreatesNothing() {
        login();
        // A loc that is missing from the conf produces no callbacks and no reports, and
        // createBanner and createFeed return null.
        AdModule.getInstance().showRewardVideo("no_such_loc", listener);
        AdModule.getInstance().showInteraction("no_such_loc", listener);
        assertNull(AdModule.getInstance().createBanner("no_such_loc", listener));
        assertNull(AdModule.getInstance().createFeed("no_such_loc", listener));
        assertTrue(listener.events.isEmpty());
        assertTrue(backend.bodiesTo("/api/effect/report_apply_result").isEmpty());
    }

    @Test
    public void aFailedLoadIsReportedOncePerCode() throws Exception {
        // The only platform has an empty ad id, so the load fails with 3002 and the finish report
        // carries result 1000.
        addLoc("broken", "reward_video", "{\"top_on\": {\"ad_id\": \"\", \"weight\": 1}}");
        login();
        AdModule.getInstance().showRewardVideo("broken", listener);
        await(() -> finishReports("reward_video", 1000) == 1);
        assertEquals(List.of("error 3002"), listener.events);
        assertEquals(1, applyReports("reward_video", 0));

        // The same failure a second time still gives the listener a second error, but no second
        // failed apply report.
        AdModule.getInstance().showRewardVideo("broken", listener);
        await(() -> listener.events.size() == 2);
        assertEquals(1, applyReports("reward_video", 0));
    }

    @Test
    public void aPlatformWithoutABackendGivesAnError() throws Exception {
        addLoc("gdt_reward", "reward_video", "{\"gdt\": {\"ad_id\": \"g1\", \"weight\": 1}}");
        addLoc("gdt_video", "video", "{\"gdt\": {\"ad_id\": \"g2\", \"weight\": 1}}");
        login();
        // gdt is in the conf but has no registered backend, so each call answers "error -1" at
        // once, before the next line runs.
        AdModule.getInstance().showRewardVideo("gdt", "gdt_reward", listener);
        AdModule.getInstance().showFullscreenVideo("gdt", "gdt_video", listener);
        assertEquals(List.of("error -1", "error -1"), listener.events);
    }

    @Test
    public void aFailedPlatformFallsBackToTheNext() throws Exception {
        // A second ToponBackend under another platform name lets the test watch a fallback from
        // one platform to the next.
        ToponBackend second = new ToponBackend();
        AdManager.getInstance().addAdBackend("top_on_b", second);
        addLoc("two_platforms", "reward_video",
                "{\"top_on\": {\"ad_id\": \"\", \"weight\": 1}, \"top_on_b\": {\"ad_id\": \"b_fallback\", \"weight\": 1}}");
        login();
        // The draw starts at top_on, which fails with 3002 because of its empty ad id. The
        // listener gets that error, and then the ad from top_on_b plays in full.
        AdModule.getInstance().showRewardVideo("top_on", "two_platforms", listener);
        await(() -> listener.has("close"));
        assertEquals(List.of("error 3002", "show", "complete", "verify true", "close"), listener.events);
    }

    @Test
    public void platformsAreDrawnAmongTheRegisteredByWeight() throws Exception {
        // gdt has the larger weight but no registered backend, so all 20 draws return top_on. A
        // loc whose only weight is 0 draws nothing.
        addLoc("weighted", "banner", "{\"top_on\": {\"ad_id\": \"a\", \"weight\": 5}, \"gdt\": {\"ad_id\": \"b\", \"weight\": 500}}");
        addLoc("zero", "banner", "{\"top_on\": {\"ad_id\": \"a\", \"weight\": 0}}");
        login();
        for (int i = 0; i < 20; i++) {
            assertEquals("top_on", ClassifyConfManager.getInstance().randomLocPlatform("weighted"));
        }
        assertNull(ClassifyConfManager.getInstance().randomLocPlatform("zero"));
        // The config lookup reads the conf whether or not a platform is registered, so gdt's entry
        // is found. top_on_b is not in this loc and gives null.
        assertNotNull(ClassifyConfManager.getInstance().getBannerConfig("weighted", "gdt"));
        assertNull(ClassifyConfManager.getInstance().getBannerConfig("weighted", "top_on_b"));
    }
}
