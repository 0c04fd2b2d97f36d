/*
 * Runs a MediationAdLoader subclass through startWaterfall with scripted sources and checks
 * request order, failure and timeout handling, bidding, release, the show cap and the fallback
 * pool. ScriptedAdapter records every requested source id and answers by the source's content:
 * "fill", "fail", or any other value parks its listener in hanging so the test can answer later.
 * GameHost.await pumps the main looper until a condition over this shared static state holds.
 * setUp clears that state, and each test uses its own method name as the unit id.
 */
package com.anythink.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.BaseAd;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.base.LoadEventListener;
import com.anythink.core.common.entity.BidResult;
import com.anythink.core.common.entity.TrackingInfo;
import com.anythink.core.config.Placement;
import com.valvivio.gsdk.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediationAdLoaderTest {
    @Rule
    public TestName testName = new TestName();

    private Application app;
    private String unitId;
    /**
     * JUnit builds a fresh test instance per test method, so each test gets a new loader with
     * zeroed counters.
     */
    private final Loader loader = new Loader(RuntimeEnvironment.getApplication());

    /** An adapter whose answer its ad source's content names: fill, fail, or hang until told. */
    public static class ScriptedAdapter extends ATBaseAdAdapter {
        /**
         * Static because the loader builds adapters itself from the class named in adapter_class,
         * so the test never holds the instance.
         */
        static final List<String> loads = new CopyOnWriteArrayList<>();
        static final Map<String, ATCustomLoadListener> hanging = new ConcurrentHashMap<>();

        @Override
        public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATCustomLoadListener listener) {
            String id = getUnitGroupInfo().getAdSourceId();
            loads.add(id);
            switch (getUnitGroupInfo().getContent()) {
                case "fill":
                    listener.onAdCacheLoaded(new BaseAd() { });
                    break;
                case "fail":
                    listener.onAdLoadError("E_" + id, "no fill from " + id);
                    break;
                // Any other content, such as "hang", parks the listener under the source id until
                // the test calls it.
                default:
                    hanging.put(id, listener);
            }
        }

        @Override public boolean isAdReady() { return true; }
        @Override public String getNetworkName() { return "scripted"; }
        @Override public String getNetworkPlacementId() { return "net_" + getUnitGroupInfo().getAdSourceId(); }
        @Override public String getNetworkSDKVersion() { return "1.0"; }
        @Override public void destory() { }
    }

    /** A format loader as the SDK's formats subclass it. */
    static class Loader extends MediationAdLoader {
        /**
         * The tests wait for this to reach 1 after a fill and expect 0 when a run fails or is cut
         * off.
         */
        final AtomicInteger startLoading = new AtomicInteger();
        final List<ATBaseAdAdapter> created = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the loader sets it in a callback while await polls it.
         */
        volatile AdError failed;

        Loader(Context context) {
            super(context);
        }

        void run(String unitId, JSONObject placement, boolean biddingFinished, AdSource... sources) {
            // Placement id is "p_" plus the unit id; the sources are wrapped in an ArrayList so
            // the loader gets a resizable list rather than a fixed-size Arrays.asList view.
            startWaterfall(unitId, "p_" + unitId, new Placement(placement), new ArrayList<>(Arrays.asList(sources)), biddingFinished, 0);
        }

        @Override public void startLoading() { startLoading.incrementAndGet(); }
        @Override public void onAdapterCreated(ATBaseAdAdapter adapter) { created.add(adapter); }
        @Override public void onLoadFailed(AdError error) { failed = error; }
        @Override public void onLoadStateChanged() { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ATSDK.init(app, "app", "key");
        ScriptedAdapter.loads.clear();
        ScriptedAdapter.hanging.clear();
        // CacheManager entries are looked up by unit id, so naming it after the test keeps one
        // test's cached ad out of another.
        unitId = testName.getMethodName();
    }

    private static AdSource source(String id, double ecpm, String content, String extra) throws Exception {
        // Extra keys go in first and the fixed keys overwrite them; source("slow", 3.0, "hang",
        // "{\"short_timeout\": 1000}") gives short_timeout 1000, unit_id slow, nw_firm_id 15, ecpm
        // 3.0, content hang and the scripted adapter class.
        JSONObject settings = new JSONObject(extra == null ? "{}" : extra)
                .put("unit_id", id).put("nw_firm_id", 15).put("ecpm", ecpm).put("content", content);
        // Defaulted only when extra names no class, which is how
        // aMissingAdapterFailsThatSourceWith2002 points at a class that cannot load.
        if (!settings.has("adapter_class")) {
            settings.put("adapter_class", ScriptedAdapter.class.getName());
        }
        return new AdSource(settings);
    }

    private static AdSource bid(String id, double price, String content) throws Exception {
        // A bid source carries ecpm 0; its price comes only from the BidResult.
        AdSource source = source(id, 0, content, "{\"header_bidding\": true, \"bid_source\": 2}");
        source.setBidResult(new BidResult(price, 60000));
        return source;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String cachedSourceId() {
        // Only valid after a fill, since getCache returns null for a unit with nothing cached.
        return CacheManager.getInstance().getCache(app, unitId).getAdapter().getUnitGroupInfo().getAdSourceId();
    }

    @Test
    public void sourcesGoInPriceOrderAndAFailureMovesOn() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        loader.setEventListener(new LoadEventListener() {
            @Override public void onAdSourceStart(TrackingInfo info) { events.add("start " + info.getAdSourceId()); }
            @Override public void onAdSourceEnd(TrackingInfo info) { events.add("end " + info.getAdSourceId()); }
            @Override public void onAdSourceFail(TrackingInfo info, AdError error) { events.add("fail " + info.getAdSourceId()); }
        });
        loader.run(unitId, new JSONObject(), true,
                source("a", 1.0, "fill", null), source("b", 3.0, "fail", null), source("c", 2.0, "fill", null));
        GameHost.await(() -> loader.startLoading.get() == 1);
        assertEquals(List.of("b", "c"), ScriptedAdapter.loads);
        assertEquals(List.of("start b", "fail b", "start c", "end c"), events);
        assertEquals("c", cachedSourceId());
        assertEquals(2, loader.created.size());
        assertNull(loader.failed);
    }

    @Test
    public void requestNumSourcesStartTogether() throws Exception {
        loader.run(unitId, new JSONObject().put("request_num", 2), true,
                source("x", 3.0, "hang", null), source("y", 2.0, "hang", null), source("z", 1.0, "fill", null));
        GameHost.await(() -> ScriptedAdapter.hanging.size() == 2);
        assertEquals(Set.of("x", "y"), new HashSet<>(ScriptedAdapter.loads));
    }

    @Test
    public void everySourceFailingEndsInLoadFailed() throws Exception {
        // Both sources failing gives code 4001, carrying each source's own message under its id,
        // and startLoading is never called.
        loader.run(unitId, new JSONObject(), true, source("a", 2.0, "fail", null), source("b", 1.0, "fail", null));
        GameHost.await(() -> loader.failed != null);
        assertEquals("4001", loader.failed.getCode());
        assertTrue(loader.failed.getNetworkErrors().get("a").contains("no fill from a"));
        assertTrue(loader.failed.getNetworkErrors().get("b").contains("no fill from b"));
        assertEquals(0, loader.startLoading.get());
    }

    @Test
    public void aShortTimeoutLetsTheNextSourceStart() throws Exception {
        // After slow's short_timeout of 1000 ms, next starts while slow still hangs, and next's
        // fill finishes the run.
        loader.run(unitId, new JSONObject(), true,
                source("slow", 3.0, "hang", "{\"short_timeout\": 1000}"), source("next", 2.0, "fill", null));
        GameHost.await(() -> ScriptedAdapter.loads.size() == 1);
        GameHost.await(() -> loader.startLoading.get() == 1);
        assertEquals(List.of("slow", "next"), ScriptedAdapter.loads);
    }

    @Test
    public void theLoadTimeoutEndsTheRun() throws Exception {
        // load_timeout 2000 fails the run with 2001 for slow; a fill arriving after that must
        // neither call startLoading nor leave a cache entry, checked after letting 300 ms pass.
        loader.run(unitId, new JSONObject().put("load_timeout", 2000), true, source("slow", 3.0, "hang", null));
        GameHost.await(() -> loader.failed != null);
        assertTrue(loader.failed.getNetworkErrors().get("slow").contains("code:2001"));
        ScriptedAdapter.hanging.get("slow").onAdCacheLoaded(new BaseAd() { });
        long end = System.currentTimeMillis() + 300;
        GameHost.await(() -> System.currentTimeMillis() > end);
        assertEquals(0, loader.startLoading.get());
        assertNull(CacheManager.getInstance().getCache(app, unitId));
    }

    @Test
    public void aBidAboveTheRunningSourceIsRequestedAtOnce() throws Exception {
        // Bidding is still open while n (2.0) hangs; the 5.0 bid beats it and is requested at once
        // and cached, while the 1.0 bid is never requested.
        loader.run(unitId, new JSONObject(), false, source("n", 2.0, "hang", null));
        GameHost.await(() -> ScriptedAdapter.hanging.size() == 1);
        loader.onBiddingResults(new ArrayList<>(Arrays.asList(bid("high", 5.0, "fill"), bid("low", 1.0, "fill"))));
        GameHost.await(() -> loader.startLoading.get() == 1);
        assertEquals("high", cachedSourceId());
        loader.onBiddingFinished();
        ScriptedAdapter.hanging.get("n").onAdLoadError("E", "late");
        // The loss for low is logged only once bidding has finished and n has failed; both bid
        // prices are reported, and the load list stays n, high.
        GameHost.await(() -> logged("BidResult", "loss low"));
        assertTrue(logged("StatisticsReporter", "\"unit_id\":\"high\",\"nw_firm_id\":15,\"bidprice\":5,"));
        assertTrue(logged("StatisticsReporter", "\"unit_id\":\"low\",\"nw_firm_id\":15,\"bidprice\":1,"));
        assertEquals(List.of("n", "high"), ScriptedAdapter.loads);
        assertTrue(loader.isCallbackDone());
    }

    @Test
    public void aMissingAdapterFailsThatSourceWith2002() throws Exception {
        // An adapter class that cannot be loaded fails just that source with 2002.
        loader.run(unitId, new JSONObject(), true, source("gone", 1.0, "fill", "{\"adapter_class\": \"com.example.NoSuchAdapter\"}"));
        GameHost.await(() -> loader.failed != null);
        assertTrue(loader.failed.getNetworkErrors().get("gone").contains("code:2002"));
    }

    @Test
    public void releaseStopsTheCallbacksButFinishesTheRequest() throws Exception {
        loader.run(unitId, new JSONObject(), true, source("a", 1.0, "hang", null));
        GameHost.await(() -> ScriptedAdapter.hanging.size() == 1);
        // After release the late error reaches no onLoadFailed, yet the request is still logged as
        // finished for this unit.
        loader.release();
        ScriptedAdapter.hanging.get("a").onAdLoadError("E", "gone");
        GameHost.await(() -> logged("PlacementLoadHandler", "request finished: unit=" + unitId));
        assertNull(loader.failed);
    }

    @Test
    public void aSourceOnShowWaitsForTheShowCapDrain() throws Exception {
        // A source marked as showing is held back at first, so only other loads; once the show
        // ends and the pool drains, showing is requested and its fill becomes the cached ad.
        AdSource showing = source("showing", 3.0, "fill", null);
        ShowManager.getInstance().startShowing(unitId, showing);
        loader.run(unitId, new JSONObject(), true, showing, source("other", 1.0, "fill", null));
        GameHost.await(() -> loader.startLoading.get() == 1);
        assertEquals(List.of("other"), ScriptedAdapter.loads);
        ShowManager.getInstance().endShowing(unitId);
        loader.drainShowCapPool();
        GameHost.await(() -> ScriptedAdapter.loads.size() == 2);
        GameHost.await(() -> "showing".equals(cachedSourceId()));
    }

    @Test
    public void samePriceSourcesGoAsOneBatch() throws Exception {
        // request_num_type 2 with same_price_request_num 2 starts p and q, both at 2.0, together;
        // p failing alone starts nothing, and r starts only after q fails too.
        loader.run(unitId, new JSONObject().put("request_num_type", 2).put("same_price_request_num", 2), true,
                source("p", 2.0, "hang", null), source("q", 2.0, "hang", null), source("r", 2.0, "hang", null),
                source("s", 1.0, "fill", null));
        GameHost.await(() -> ScriptedAdapter.hanging.size() == 2);
        ScriptedAdapter.hanging.get("p").onAdLoadError("E", "p");
        GameHost.await(() -> logged("AdStatus", "fail p"));
        assertEquals(2, ScriptedAdapter.loads.size());
        ScriptedAdapter.hanging.get("q").onAdLoadError("E", "q");
        GameHost.await(() -> ScriptedAdapter.loads.size() == 3);
        assertEquals("r", ScriptedAdapter.loads.get(2));
    }

    @Test
    public void theFallbackPoolRunsOnceTheWaterfallIsEmpty() throws Exception {
        // Although default_ad_source_delay is 60000, the source_type 8 fallback is requested as
        // soon as a fails and the waterfall is empty, well inside await's ten seconds.
        loader.run(unitId, new JSONObject().put("default_ad_source_delay", 60000), true,
                source("a", 2.0, "fail", null), source("fallback", 1.0, "fill", "{\"source_type\": 8}"));
        GameHost.await(() -> loader.startLoading.get() == 1);
        assertEquals(List.of("a", "fallback"), ScriptedAdapter.loads);
        assertEquals("fallback", cachedSourceId());
    }
}
