/*
 * Runs a waterfall of ad sources ordered by price for one unit. startWaterfall sorts the sources,
 * moves source type 8 into a fallback pool, arms the overall load timeout and an optional fill
 * countdown, and starts the first batch of normal requests. Each request goes through
 * startAdSourceRequest, which does one of four things: sends a source whose ad is showing to the
 * show-cap pool, reuses a ready cache entry, fails the source, or hands a LoadAdapterTask to a
 * thread. Adapter answers come back through AdapterLoadListener into onAdapterLoaded or
 * onAdSourceError. These answers, and the per-source short and long timeouts, call
 * checkToRequestNext to pull the next sources from the matching waiting pool. Bid results arrive
 * separately through onBiddingResults and join the normal or header-bidding pools; callbackSent
 * guards the one developer callback, and waterfallFinished is set once all three pool-finished
 * flags hold.
 */
package com.anythink.core.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.AdError;
import com.anythink.core.api.BaseAd;
import com.anythink.core.api.ErrorCode;
import com.anythink.core.config.Placement;
import com.anythink.core.common.base.Const;
import com.anythink.core.common.base.LoadEventListener;
import com.anythink.core.common.base.TaskScheduler;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.BidResult;
import com.anythink.core.common.entity.CacheEntry;
import com.anythink.core.common.entity.CacheResult;
import com.anythink.core.common.entity.DefaultSourceConfig;
import com.anythink.core.common.entity.ShowingInfo;
import com.anythink.core.common.entity.TrackingInfo;
import com.anythink.core.common.report.EventReporter;
import com.anythink.core.common.report.StatisticsReporter;
import com.anythink.core.common.util.AdLog;
import com.anythink.core.common.util.AdSourceUtil;
import com.anythink.core.common.util.AdapterFactory;
import com.anythink.core.common.util.SdkVersionUtil;
import com.anythink.core.common.util.ShowConflictTracker;
import com.anythink.core.common.util.TrackingUtil;
import com.anythink.core.common.util.thread.ExecutorManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state-changing methods synchronize on the loader instance. onBiddingResults and
 * onBiddingFinished serialize on bidLock and take the instance lock only briefly. The pools are
 * synchronized lists, so each single call on them from timer and executor threads is atomic.
 */
public abstract class MediationAdLoader {

    /**
     * Bid results keyed by ad source id. putAdSourceById creates the map on its first call, so it
     * stays null until onBiddingResults has delivered at least one source.
     */
    ConcurrentHashMap<String, AdSource> adSourceMap;
    /**
     * Highest price passed to onBidPriceReceived, and 0 until then; onAdapterLoaded compares each
     * loaded price with it to set bidResultType.
     */
    double maxBidPrice;
    /**
     * The best loaded source, its price, and whether it came from the header-bidding pool. Only a
     * strictly higher price replaces them, so of two loads at 2.0 the first one stays best.
     */
    AdSource bestAdSource;
    double highestPrice;
    boolean bestIsBidding;

    /**
     * Local extras handed to every adapter load; LoadAdapterTask uses an empty HashMap in their
     * place while this is null.
     */
    Map<String, Object> loadExtras;

    /**
     * Delay before the fallback pool is requested. It is taken from the placement, and
     * startWaterfall forces it to 0 when nothing else can run first.
     */
    protected long defaultAdSourceDelay;
    /**
     * The pending DefaultAdSourceTask. It is null when there is no fallback pool, after the task
     * has run, or after a real load cancelled it through clearDefaultRunnable.
     */
    protected Runnable defaultAdSourceRunnable;
    /**
     * elapsedRealtime at startWaterfall; it is the base for the load cost and for each request's
     * time from the start.
     */
    long startTime;
    protected LoadEventListener eventListener;
    protected int sceneType;

    /**
     * A value used only for reports, copied into every tracking record built here. It is set
     * through setSourceType and does not choose a pool.
     */
    protected int sourceType = 0;

    /**
     * Set when the normal pool has nothing left to start after the callback, or by onTimeout; it
     * is one of the three flags tryFinishRequests needs.
     */
    boolean requestingFinished;
    final String logTag = this.getClass().getSimpleName();

    /**
     * True once the developer has heard of success or failure. Before that, empty pools end the
     * load; after it, requests continue only to top up the cache.
     */
    protected boolean callbackSent = false;
    /**
     * Set by onTimeout. Afterwards addAdSourceToRequestingPool starts nothing, short timeouts do
     * nothing, and isAlreadyHandled drops late results.
     */
    protected boolean timedOut = false;
    /**
     * True when no more bid results are expected. Until then the header-bidding side never counts
     * as empty, so isAllRequestFinished stays false and pools without work do not mark themselves
     * finished.
     */
    boolean biddingFinished = false;

    /**
     * Set by onBidPriceReceived. A successful load is reported as ended to the load handler only
     * after this is set, and onAdapterLoaded stops posting PriceNotifyRunnable once it is set.
     */
    boolean bidPriceReceived = false;

    /**
     * Held weakly so a waiting loader does not keep an Activity alive; appContext is used once the
     * Activity has been collected.
     */
    protected WeakReference<Context> contextRef;
    protected Context appContext;

    protected String placementId;
    protected Placement placementConfig;

    /**
     * Fill countdown armed by startWaterfall when the fill timeout is positive;
     * notifyLoadedToDeveloper removes it and clears the field.
     */
    protected Runnable filledCountdownRunnable = null;
    /**
     * Set by release. It stops calls to the subclass hooks startLoading, onLoadFailed and
     * onAdapterCreated, while reporting still goes on.
     */
    boolean destroyed = false;

    /**
     * Starts as a no-ad error and gathers one network message for each failed or timed-out source.
     * callbackLoadFailed reports it and passes it to onLoadFailed.
     */
    AdError lastError;

    /**
     * One RequestState per ad source id, replaced when the same source is requested again. Timers,
     * listener callbacks and onTimeout all find a request through this map.
     */
    protected Map<String, RequestState> requestStates;

    /**
     * The list passed to startWaterfall, kept in its given order; it is handed to the cache
     * manager once the load succeeds.
     */
    private List<AdSource> originalAdSources;

    /**
     * Every known source, highest price first, including fallback sources and later bid results.
     * startAdSourceRequest reads the next lower price from it for a win notice.
     */
    private List<AdSource> sortedAdSources;

    /**
     * Finished flags for the header-bidding and fallback pools; together with requestingFinished
     * they gate tryFinishRequests.
     */
    boolean hbRequestFinished;
    boolean defaultPoolFinished;

    /**
     * Outcome of the callback: true after notifyLoadedToDeveloper, false after callbackLoadFailed.
     */
    boolean loadedSuccessfully = false;
    /**
     * Count of loads and cache hits from sources outside the fallback pool. After the callback,
     * pools keep requesting only while this is below the placement's valid cache number.
     */
    int validCacheCount;
    /**
     * Lock for bid delivery and for the end of bidding. It is kept apart from the instance lock,
     * so a bidding thread waits only on other bidding work.
     */
    Object bidLock = new Object();
    /**
     * Delayed runnables for the two waits after a successful callback: first for bidding to
     * finish, then for header-bidding requests. Each clears its own field when it runs, so a
     * non-null field means that wait is pending.
     */
    Runnable waitHbBidRunnable = null;
    Runnable waitHbRequestRunnable = null;

    /**
     * The waiting lists are ordered by price, highest first. The matching requesting lists hold
     * sources whose load has started and not yet returned.
     */
    List<AdSource> waitingAdSources;
    List<AdSource> requestingAdSources;
    /**
     * Ids of timed requests that have started and have neither returned nor passed their short
     * timeout. A short or long timeout acts only while its id is still in this list.
     */
    protected List<String> requestingNoShortTimeoutIds;
    List<AdSource> hbWaitingAdSources;
    List<AdSource> hbRequestingAdSources;
    /**
     * Sources that could not load because an ad from them is showing, highest price first;
     * drainShowCapPool queues them again or drops them.
     */
    List<AdSource> showCapAdSources;
    List<AdSource> defaultWaitingAdSources;
    List<AdSource> defaultRequestingAdSources;
    /**
     * Comma-separated network firm ids of the input sources in their given order; for example,
     * firms 5, 5 and 12 give "5,5,12".
     */
    String requestIdList;
    /**
     * Set once by tryFinishRequests. After that, a late bid is not queued and is answered with a
     * notice instead.
     */
    boolean waterfallFinished;
    /**
     * Ids of the current same-price group still waiting for a result when requestNumType is 2.
     */
    List<String> samePriceAdSourceIds = new ArrayList<>(5);

    /**
     * Placement settings. requestNumType 1 starts a fixed number of sources at once, and 2 starts
     * groups of equal price capped at samePriceRequestNum. With any other value the normal pool
     * starts one source, and results and timeouts never start the next one.
     */
    int samePriceRequestNum = 1;
    int requestNumType = 1;

    /**
     * Batch size that DefaultAdSourceTask reuses for the fallback pool: the placement's request
     * number in mode 1, the same-price cap in mode 2, and 1 otherwise.
     */
    int mediationRequestNum = 1;

    /**
     * Overall load timeout. startWaterfall posts it, and it is removed once the callback is sent
     * or cancelTimeout is called.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    protected String unitId;
    protected String adSceneId = "";

    /**
     * Grows by one for each request that passes the showing check; it gives each tracking record
     * and each tp_info entry its index.
     */
    int reportIndex;


    /**
     * The constructor takes only the context. startWaterfall must run before any other call, since
     * it sets the placement, the unit id and the pools that the rest of the class reads.
     */
    public MediationAdLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.appContext = TaskScheduler.getInstance().getContext();
        // The lists are synchronized wrappers because timers, executor threads and bidding
        // callbacks all use them. Iteration still needs the list's own lock, which is why
        // tryFinishRequests takes it.
        this.waitingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.requestingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.hbWaitingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.hbRequestingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.showCapAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.defaultWaitingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.defaultRequestingAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        this.lastError = ErrorCode.getErrorCode(ErrorCode.noADError, "", "");
        this.requestStates = new ConcurrentHashMap<>();
        this.requestingNoShortTimeoutIds = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * Decides whether to hold onLoadReady for header-bidding requests: only with a positive wait
     * time, and only when the best header-bidding price is not below the best loaded price. A
     * pending bid of 2.0 against a load of 1.5 waits; 1.0 against 1.5 does not. With no
     * header-bidding source and nothing loaded, both prices are 0, and it waits.
     */
    private boolean needWaitingHbRequest() {
        if (placementConfig.getHbRequestWaitTime() <= 0) {
            return false;
        }

        return !(getHbHighestPrice() < highestPrice);
    }

    private void cancelWaitingHbBid() {
        if (waitHbBidRunnable != null) {
            AdLog.d(logTag, "cancelWaitingHBBid()");
            TaskScheduler.getInstance().remove(waitHbBidRunnable);
            waitHbBidRunnable.run();
        }

    }

    /**
     * Ends the header-bidding wait early. The delayed copy is removed and the runnable runs
     * inline, so onLoadReady happens now and only once.
     */
    private void cancelWaitingHbRequesting() {
        if (waitHbRequestRunnable != null) {
            AdLog.d(logTag, "cancelWaitingHBRequesting()");
            TaskScheduler.getInstance().remove(waitHbRequestRunnable);
            waitHbRequestRunnable.run();
        }

    }

    /**
     * Returns the price of the head of the in-flight header-bidding list, else the head of the
     * waiting one, else 0. Only the first entry of each list is read.
     */
    private double getHbHighestPrice() {
        AdSource adSource = null;
        if (this.hbRequestingAdSources.size() > 0) {
            adSource = hbRequestingAdSources.get(0);
        } else if (hbWaitingAdSources.size() > 0) {
            adSource = hbWaitingAdSources.get(0);
        }
        if (adSource == null) {
            return 0;
        }
        return AdSourceUtil.getPrice(adSource);
    }

    private AdSource getAdSourceById(String unitGroupId) {
        if (adSourceMap != null) {
            return adSourceMap.get(unitGroupId);
        }
        return null;
    }

    /**
     * Builds the body shared by the short and the long timeout; a value of -1 means no timer, and
     * null is returned.
     */
    private Runnable createShortTimeoutRunnable(final String adSourceId, final long shortTimeout) {
        if (shortTimeout == -1) {
            return null;
        }

        return new Runnable() {
            @Override
            public void run() {
                // The id is removed under the loader lock, so whichever of the short and long
                // timeout fires first moves the waterfall on, and the other finds nothing to
                // remove. A result also removes the id through removeFromRequesting, which makes a
                // later timer do nothing.
                synchronized (MediationAdLoader.this) {
                    if (timedOut) {
                        return;
                    }
                    boolean removed = requestingNoShortTimeoutIds.remove(adSourceId);
                    if (removed) {
                        AdLog.d(logTag, "network short timeout: " + adSourceId);
                        AdLog.i(logTag, "timeout - requestingAndNoShortTimeoutList.size: " + requestingNoShortTimeoutIds.size());
                        RequestState requestState = requestStates.get(adSourceId);
                        checkToRequestNext(adSourceId, requestState);
                    }
                }
            }
        };
    }

    /**
     * Moves up to num sources from the head of one type's waiting pool into its requesting pool
     * and starts them. Before the callback it always starts what is left, or ends the load when
     * every pool is done. After the callback it only tops up the cache or marks the pool finished.
     */
    private synchronized void addAdSourceToRequestingPool(int num, int sourceType) {
        if (timedOut) {
            return;
        }

        List<AdSource> waitingPool;
        List<AdSource> requestingPool;

        // HB and DEFAULT use their own pools; NORMAL and any unknown type use the normal ones.
        switch (sourceType) {
            case RequestSourceType.TYPE_HB:
                waitingPool = this.hbWaitingAdSources;
                requestingPool = this.hbRequestingAdSources;
                break;
            case RequestSourceType.TYPE_DEFAULT:
                waitingPool = this.defaultWaitingAdSources;
                requestingPool = this.defaultRequestingAdSources;
                break;
            case RequestSourceType.TYPE_NORMAL:
            default:
                waitingPool = this.waitingAdSources;
                requestingPool = this.requestingAdSources;
                break;
        }

        boolean isFromHBPool = isHbRequestType(sourceType);

        if (!this.callbackSent) {
            if (!isAllRequestFinished()) {

                List<AdSource> result = new ArrayList<>();
                // Takes the first min(num, size) entries: num 3 with two sources waiting starts
                // two, and num 0 starts none. Copying them before removeAll means the sublist view
                // is not read after the list changes.
                result.addAll(waitingPool.subList(0, Math.min(num, waitingPool.size())));
                waitingPool.removeAll(result);
                requestingPool.addAll(result);
                AdLog.i(logTag, "RequestFrom: " + sourceType + ", addAdSourceToRequestingPool:start to request: waiting size:" + waitingPool.size() + "; requesting size:" + requestingPool.size());
                for (AdSource adSource : result) {
                    startAdSourceRequest(adSource, false, sourceType, false);
                }
            } else {
                // Nothing is left to start anywhere, so the load ends with the unit's cache if one
                // exists, or else with a failure.
                loadOrFail();
            }
            return;
        }


        AdLog.i(logTag, "RequestFrom: " + sourceType + ", addAdSourceToRequestingPool(Has been returned):start to request: waiting size:" +
                waitingPool.size() + "; requesting size:" + requestingPool.size());
        if (waitingPool.size() > 0) {

            // After the callback, more sources start only while fewer valid caches exist than the
            // placement wants; these requests are marked as fill requests.
            if (validCacheCount < placementConfig.getValidCacheNum()) {

                List<AdSource> result = new ArrayList<>();
                result.addAll(waitingPool.subList(0, Math.min(num, waitingPool.size())));
                waitingPool.removeAll(result);
                requestingPool.addAll(result);
                AdLog.i(logTag, "Less than the number of valid caches, need to request num: " + num + ". RequestFrom: " + sourceType + ", addAdSourceToRequestingPool:start to request: waiting size:" + waitingPool.size() + "; requesting size:" + requestingPool.size());
                for (AdSource adSource : result) {
                    startAdSourceRequest(adSource, false, sourceType, true);
                }
            } else {
                // With the cache full, a header-bidding source still gets one request if it beats
                // the cached ad. A top bid of 3.0 against a cached 2.5 starts it; 2.0 does not,
                // and once bidding is over that ends the header-bidding side.
                if (isFromHBPool) {
                    AdSource adSource = waitingPool.get(0);
                    CacheEntry cacheEntry = CacheManager.getInstance().getCache(TaskScheduler.getInstance().getContext(), unitId);
                    if (cacheEntry == null || (AdSourceUtil.getPrice(adSource) > AdSourceUtil.getPrice(cacheEntry.getAdapter().getUnitGroupInfo()))) {
                        waitingPool.remove(adSource);
                        requestingPool.add(adSource);
                        startAdSourceRequest(adSource, false, sourceType, false);
                    } else {
                        if (biddingFinished) {
                            hbRequestFinished = true;
                            tryFinishRequests();
                        }
                    }

                } else {
                    // While bids may still arrive the flags stay unset, since a late bid could
                    // refill this pool.
                    if (!biddingFinished) {
                        return;
                    }
                    // Both the normal and the fallback flags are set here, whichever of the two
                    // types made the call.
                    this.requestingFinished = true;
                    this.defaultPoolFinished = true;
                    tryFinishRequests();
                }
            }
        } else {
            // The waiting pool is empty after the callback: only the calling type's flag is set,
            // and only once bidding has finished.
            if (!biddingFinished) {
                return;
            }
            if (sourceType == RequestSourceType.TYPE_NORMAL) {
                this.requestingFinished = true;
            } else if (sourceType == RequestSourceType.TYPE_HB) {
                this.hbRequestFinished = true;
            } else if (sourceType == RequestSourceType.TYPE_DEFAULT) {
                this.defaultPoolFinished = true;
            }
            tryFinishRequests();
        }
    }

    private void scheduleTimeout(long delay) {
        TaskScheduler.getInstance().postDelayed(timeoutRunnable, delay);
    }

    /**
     * Treats a source served from the unit's cache as if it had just loaded. It updates the best
     * price, leaves the in-flight lists, cancels the fallback and any header-bidding wait, records
     * the result and moves the waterfall on. No timeout tasks exist yet for this request, because
     * startAdSourceRequest checks the cache before arming them.
     */
    private synchronized void onCacheAdLoaded(ATBaseAdAdapter adapter, AdSource adSource) {

        double adSourcePrice = AdSourceUtil.getPrice(adSource);
        if (adSourcePrice > highestPrice) {
            highestPrice = adSourcePrice;
            bestAdSource = adSource;
            bestIsBidding = false;
        }
        removeFromRequesting(adSource);
        clearDefaultRunnable();

        AdLog.i(logTag, "onCacheAdLoaded: NetworkFirmId:" + adSource.getNetworkFirmId() + "---content:" + adSource.getContent());


        AdLog.d(logTag, "onCacheAdLoaded check need to CancelWaitingHBRequesting");
        if (shouldCancelHbRequesting(true)) {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:true");
            cancelWaitingHbRequesting();
        } else {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:false");
        }

        RequestState requestState = requestStates.get(adSource.getAdSourceId());
        notifyTrackingEnd(adapter.getTrackingInfo());
        setTrackingInfo(requestState, adapter.getTrackingInfo());
        // Source type 8 marks the fallback pool, as filterDefaultAdSources shows. Its loads do not
        // count toward validCacheCount, and they trigger the callback only when every pool is
        // done.
        boolean isDefaultAdSource = adSource.getSourceType() == 8;
        if (!isDefaultAdSource) {
            validCacheCount++;
        }
        boolean isCacheFinished = !isDefaultAdSource;
        if (isCacheFinished || isAllRequestFinished()) {
            if (!callbackSent) {
                // Reason 5 records that the callback came from a cache entry found for this
                // source.
                notifyLoadedToDeveloper(5);
            }
        }
        checkToRequestNext(adSource.getAdSourceId(), requestState);
    }

    private void postAdapterLoad(ATBaseAdAdapter adapter, AdSource adSource, Map<String, Object> extras) {
        if (adSource.getNetworkFirmId() == 6) {
            extras.put("tp_info", AdSourceUtil.buildTpInfo(appContext, placementId, unitId, placementConfig.getFormat(), reportIndex).toString());
        }
        Runnable loadAdapterTask = new LoadAdapterTask(this, adapter, adSource, extras);

        if (TextUtils.equals(String.valueOf(placementConfig.getFormat()), "2")) {
            TaskScheduler.getInstance().post(loadAdapterTask);
        } else {
            ExecutorManager.getInstance().executeLoad(loadAdapterTask);
        }
    }

    private void fillTrackingInfo(RequestState requestState, ATBaseAdAdapter adapter, AdSource adSource, TrackingInfo trackingInfo) {
        trackingInfo.setCostTime(SystemClock.elapsedRealtime() - requestState.startTime);
        trackingInfo.setNetworkPlacementId(adapter.getNetworkPlacementId());
        double adSourcePrice = AdSourceUtil.getPrice(adSource);
        if (adSourcePrice > highestPrice) {
            highestPrice = adSourcePrice;
            bestAdSource = adSource;
            bestIsBidding = (requestState.sourceType == RequestSourceType.TYPE_HB);
        }
        if (maxBidPrice > 0) {
            trackingInfo.bidResultType = (maxBidPrice < adSourcePrice) ? 2 : 1;
        } else {
            trackingInfo.bidResultType = 0;
        }
        if (requestState.isShortTimedOut()) {
            trackingInfo.timeoutStatus = 1;
        }
    }

    /**
     * Marking the result as returned makes isAlreadyHandled reject later callbacks for this
     * source, and keeps onTimeout from reporting it as timed out; a null state is ignored.
     */
    private static void setTrackingInfo(RequestState requestState, TrackingInfo trackingInfo) {
        if (requestState == null) {
            return;
        }
        requestState.trackingInfo = trackingInfo;
        requestState.resultReturned = true;
    }

    /**
     * For a header-bidding source with bid source 2 and a bid result, reports through
     * notifyBidLoss that another price won. The winner is the best loaded source with its bid
     * price when there is one. Otherwise it is highestPrice when positive, and otherwise the
     * source's own bid price and network.
     */
    private void sendHbWinNotice(AdSource adSource) {
        if (adSource != null) {
            if (adSource.isHeaderBidding() && adSource.getBidSource() == 2) {
                BidResult br = adSource.getBidResult();
                if (br != null) {
                    int winNw = adSource.getNetworkFirmId();
                    double winPrice = br.price;
                    boolean fromBidding = false;
                    if (bestAdSource != null) {
                        winNw = bestAdSource.getNetworkFirmId();
                        winPrice = AdSourceUtil.getBidPrice(bestAdSource, highestPrice);
                        fromBidding = bestAdSource.isHeaderBidding();
                    } else {
                        if (highestPrice > 0) {
                            winPrice = highestPrice;
                        }
                    }
                    br.notifyBidLoss(winPrice, fromBidding, 2, TrackingUtil.createTrackingInfo(placementId, unitId, adSceneId, placementConfig, "", 1, sourceType, sceneType), adSource, winNw);
                }
            }
        }
    }

    /**
     * Queues a source that has just become available. Once the waterfall has finished, the source
     * is not queued, and only the notice from sendHbWinNotice goes out.
     */
    private synchronized void addToWaitingPool(AdSource adSource, int sourceType) {
        if (waterfallFinished) {
            sendHbWinNotice(adSource);
            return;
        }

        List<AdSource> sourcePool;
        List<AdSource> requestingPool;

        // Fallback-type sources share the normal pools here.
        switch (sourceType) {
            case RequestSourceType.TYPE_HB:
                sourcePool = this.hbWaitingAdSources;
                requestingPool = this.hbRequestingAdSources;
                break;
            case RequestSourceType.TYPE_DEFAULT:
            case RequestSourceType.TYPE_NORMAL:
            default:
                sourcePool = this.waitingAdSources;
                requestingPool = this.requestingAdSources;
                break;
        }
        int waitingSize = sourcePool.size();
        // An empty waiting pool can mean the waterfall has stalled. So the new source starts at
        // once when nothing of its type is in flight, or when the last one started has passed its
        // short timeout; otherwise the running request pulls it in later.
        if (waitingSize == 0) {
            sourcePool.add(adSource);
            boolean lastFinished = false;
            int requestingSize = requestingPool.size();
            if (requestingSize != 0) {
                AdSource requestingAdSource = requestingPool.get(requestingSize - 1);
                RequestState requestState = requestStates.get(requestingAdSource.getAdSourceId());
                if (requestState != null && requestState.isShortTimedOut()) {
                    lastFinished = true;
                }
            } else {
                lastFinished = true;
            }
            if (lastFinished) {
                addAdSourceToRequestingPool(1, sourceType);
            }
            return;
        }

        // The pool is not empty: the source is inserted in price order under the list's own lock,
        // and nothing starts now.
        synchronized (sourcePool) {
            AdSourceUtil.insertSorted(sourcePool, adSource, false);
        }
    }

    /**
     * Handles a failed source. It ends the source's timers, drops it from the in-flight lists,
     * destroys the adapter, and records and reports the error once. Then it ends the load, starts
     * the fallback pool or pulls the next source. A null adapter, used for expired bids and
     * missing adapters, skips the destroy and reporting steps.
     */
    private synchronized void onAdSourceError(final AdSource adSource, final ATBaseAdAdapter adapter, AdError error) {
        final String adSourceId = adSource.getAdSourceId();
        RequestState adSourceState = requestStates.get(adSourceId);
        if (adSourceState != null) {
            // finish removes the short and long timeout tasks, so neither can move the waterfall
            // on a second time for this source.
            adSourceState.pendingTask = null;
            adSourceState.finish();
        }
        AdLog.d(logTag, "enter onAdError(): adSourceId: " + adSourceId);
        removeFromRequesting(adSource);
        if (adapter != null) {
            // Destruction is posted to the scheduler, and any Throwable from it is only printed,
            // so a failing adapter cannot break the error path.
            TaskScheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adapter != null) {
                            adapter.destory();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            TrackingInfo trackingInfo = adapter.getTrackingInfo();
            // A result already recorded, or a fired overall timeout, ends handling here. The
            // destroy above still runs, but the waterfall is not moved on again.
            if (isAlreadyHandled(adSourceState)) {
                return;
            }
            lastError.putNetworkErrorMsg(trackingInfo.getAdSourceId(), trackingInfo.getNetworkFirmId(), adapter.getNetworkName(), error);
            // The failure time for each source id goes into NetworkErrorRecorder's errorTimeMap.
            NetworkErrorRecorder.getInstance().errorTimeMap.put(adSourceId, System.currentTimeMillis());
            if (adSourceState.isShortTimedOut()) {
                trackingInfo.timeoutStatus = 1;
            }
            if (eventListener != null) {
                eventListener.onAdSourceFail(trackingInfo, error);
            }
            setTrackingInfo(adSourceState, trackingInfo);

            AdSourceUtil.logStatus(trackingInfo, Const.LogKey.RESULT, Const.LogKey.FAIL, error.printStackTrace());

            long costTime = SystemClock.elapsedRealtime() - adSourceState.startTime;
            StatisticsReporter.reportRequestResult(trackingInfo, 0, error, costTime);
        }

        // Only a header-bidding failure can lift the header-bidding wait, and only when the best
        // remaining bid has dropped below the best loaded price.
        boolean isFromHBPool = isHbRequestType(adSourceState.sourceType);

        AdLog.d(logTag, "onAdError check need to CancelWaitingHBRequesting,isFromHBPool:" + isFromHBPool);
        if (isFromHBPool && shouldCancelHbRequesting(false)) {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:true");
            cancelWaitingHbRequesting();
        } else {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:false");
        }
        // When the tracking record is marked last and every pool is done, the load ends now
        // without trying the fallback or the next source.
        if (adapter != null && adapter.getTrackingInfo().isLast()) {
            if (this.isAllRequestFinished() && !callbackSent) {
                loadOrFail();
                return;
            }
        }
        // If the fallback is still pending but the normal and header-bidding pools are empty, the
        // fallback runs at once and this failure does not pull another source.
        if (tryRunDefaultNow()) {
            return;
        }

        if (this.isAllRequestFinished()) {
            if (!callbackSent) {
                loadOrFail();
            }
        }
        // canRequestNext lets only the first of a result or a timeout for this source start the
        // next one.
        checkToRequestNext(adSourceId, adSourceState);
    }

    /**
     * Starts one source. In order, it sends a source whose ad is showing to the show-cap pool,
     * sends the header-bidding win or loss notice, fails an expired bid, serves a ready cache
     * entry, and fails a missing adapter. Otherwise it arms the timeouts and hands a
     * LoadAdapterTask to a thread. isDefault skips the timeouts, and isNeedFill marks the tracking
     * as a fill request.
     */
    private void startAdSourceRequest(AdSource adSource, final boolean isDefault, int sourceType, boolean isNeedFill) {
        final boolean isFromHBPool = isHbRequestType(sourceType);
        String basicMediationRequestIds = "";
        // A header-bidding request reports only its own network firm id; other requests report the
        // whole waterfall list.
        if (isFromHBPool) {
            basicMediationRequestIds = "" + adSource.getNetworkFirmId();
        } else {
            basicMediationRequestIds = requestIdList;
        }
        final TrackingInfo trackingInfo = TrackingUtil.createTrackingInfo(this.placementId, this.unitId, this.adSceneId, placementConfig, basicMediationRequestIds,
                placementConfig.getCycleType(), sourceType, sceneType);
        long timeFromRequestToThisStep = SystemClock.elapsedRealtime() - startTime;
        trackingInfo.setTimeFromRequestStart(timeFromRequestToThisStep);
        final RequestState requestState = new RequestState(sourceType);
        final String adSourceId = adSource.getAdSourceId();
        // The state is registered before any early return, so later lookups, including the error
        // path, find this request.
        requestStates.put(adSourceId, requestState);
        ShowingInfo showingInfo = ShowManager.getInstance().getShowingInfo(unitId);
        // An ad from this source is on screen, so it cannot load now. It waits in the show-cap
        // pool for drainShowCapPool, and the next source of this type starts instead.
        if (showingInfo != null && showingInfo.isShowing(adSource)) {
            ShowConflictTracker.record(unitId, trackingInfo, "Can't Load On Showing", adSource, -1, -1);
            StatisticsReporter.reportRequestError(trackingInfo, 7,
                    ErrorCode.getErrorCode(ErrorCode.loadingOnShowingError, "", "Can't Load On Showing"));
            ShowManager.getInstance().recordLoadOnShowing(unitId, showingInfo.getShowingId(), placementId);
            int count = 0;
            // keep the show-cap pool ordered by price, highest first
            for (AdSource showSource : showCapAdSources) {
                if (AdSourceUtil.getPrice(showSource) > AdSourceUtil.getPrice(adSource)) {
                    count++;
                } else {
                    break;
                }
            }
            // The source goes before the first entry whose price is not higher: with prices [3.0,
            // 2.0, 1.0], a new 2.0 gets index 1, ahead of the existing 2.0.
            showCapAdSources.add(count, adSource);
            removeFromRequesting(adSource);
            addAdSourceToRequestingPool(1, sourceType);
            return;
        }
        AdLog.i(logTag, "startAdSourceRequest: NetworkFirmId:" + adSource.getNetworkFirmId() + "---content:" + adSource.getContent() + "----Default:" + isDefault + "-----fromHBPool:" + isFromHBPool);
        boolean isBidExpired = false;
        try {
            // A header-bidding source settles its bid first. A live bid sends a win notice priced
            // against the next lower source in sortedAdSources, and an expired one sends a loss
            // notice at its own price. Throwables from either are swallowed, so the request still
            // goes ahead.
            if (adSource.isHeaderBidding()) {
                AdLog.i(logTag, "hb request send win notice url, remove cache");
                BidResult br = adSource.getBidResult();

                if (br != null) {
                    if (br.isExpired()) {
                        isBidExpired = true;
                    } else {
                        double nextAdSourcePrice = getNextAdSourcePrice(adSource);
                        br.sendWinNotice(adSource, nextAdSourcePrice);
                    }
                }

                if (isBidExpired) {
                    try {
                        if (br != null) {
                            br.sendLossNotice(br.price, 1, trackingInfo, adSource);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
        // The index grows for every request that passes the showing check, including those that
        // then fail or hit the cache.
        reportIndex++;
        // An expired bid fails the source through onAdSourceError with no adapter, and the request
        // result is then reported separately.
        if (isBidExpired) {
            TrackingUtil.fillAdSourceInfo(trackingInfo, adSource, reportIndex, true);
            AdError adError = ErrorCode.getErrorCode(ErrorCode.noADError, "", "Bid result has expired.");
            lastError.putNetworkErrorMsg(adSourceId, adSource.getNetworkFirmId(), "", adError);
            onAdSourceError(adSource, null, adError);
            try {
                StatisticsReporter.reportRequestResult(trackingInfo, 6, adError, 0);
            } catch (Throwable e) {
            }
            return;
        }

        CacheResult cacheResult = CacheManager.getInstance().getAdSourceCache(unitId, adSource);
        CacheEntry cacheEntry = null;
        if (cacheResult != null) {
            cacheEntry = cacheResult.getCacheEntry();
        }
        // A cache hit needs an entry that is both valid and ready; it creates no adapter and no
        // timeouts.
        if (cacheEntry != null && cacheEntry.isValid() && cacheEntry.isReady()) {

            ATBaseAdAdapter adAdapter = cacheEntry.getAdapter();
            notifyTrackingStart(adAdapter.getTrackingInfo());
            onCacheAdLoaded(adAdapter, adSource);
            return;
        }

        ATBaseAdAdapter baseAdAdapter = AdapterFactory.createAdapter(adSource);
        // There is no adapter class for this source, so it fails the same way as an expired bid,
        // with an adapter-not-exist error that names the class.
        if (baseAdAdapter == null) {
            TrackingUtil.fillAdSourceInfo(trackingInfo, adSource, reportIndex, true);
            AdError adError = ErrorCode.getErrorCode(ErrorCode.adapterNotExistError, "", adSource.getAdapterClassName() + " does not exist!");
            lastError.putNetworkErrorMsg(adSourceId, adSource.getNetworkFirmId(), "", adError);
            onAdSourceError(adSource, null, adError);
            try {
                StatisticsReporter.reportRequestResult(trackingInfo, 0, adError, 0);
            } catch (Throwable e) {
            }
            return;
        }

        try {
            SdkVersionUtil.recordSdkVersion(adSource.getNetworkFirmId(), baseAdAdapter.getNetworkSDKVersion());
        } catch (Throwable e) {
        }


        TrackingInfo adapterTrackingInfo = TrackingUtil.createAdapterTrackingInfo(baseAdAdapter, trackingInfo, adSource, reportIndex);
        // Requests made after the callback only to refill the cache carry fillType 5.
        if (isNeedFill) {
            adapterTrackingInfo.fillType = 5;
        }
        EventReporter.getInstance(appContext).report(1, adapterTrackingInfo);
        AdSourceUtil.logStatus(adapterTrackingInfo, Const.LogKey.REQUEST, Const.LogKey.START, "");


        // Requests started by the delayed fallback schedule get no short or long timeout and are
        // not put in requestingNoShortTimeoutIds.
        if (!isDefault) {
            long shortTimeout = adSource.getShortTimeout();
            long longTimeout = adSource.getLongTimeout();
            // Both timers use the same body, so the long timeout moves the waterfall on only if
            // the short one did not; TimeoutTask still records the elapsed time on the tracking.
            final Runnable shortTimeoutRunnable = createShortTimeoutRunnable(adSourceId, shortTimeout);
            final Runnable longTimeoutRunnable = createShortTimeoutRunnable(adSourceId, longTimeout);
            // The id must be present before a timer can fire, since the timer's body acts only
            // when it removes the id.
            synchronized (this) {
                requestingNoShortTimeoutIds.add(adSourceId);
            }

            if (shortTimeout != -1 && shortTimeoutRunnable != null) {
                requestState.shortTimeoutTask = new ShortTimeoutTask(requestState, shortTimeoutRunnable);
                TaskScheduler.getInstance().postDelayed(requestState.shortTimeoutTask, shortTimeout);
            }

            if (longTimeout != -1 && longTimeoutRunnable != null) {
                requestState.longTimeoutTask = new TimeoutTask(requestState, longTimeoutRunnable);
                TaskScheduler.getInstance().postDelayed(requestState.longTimeoutTask, longTimeout);
            }
        }
        // Cost times are measured from here, just before the load is handed off.
        requestState.startTime = SystemClock.elapsedRealtime();
        final Context context = this.contextRef.get();
        // The adapter gets the Activity when the loader was created with one.
        if (context != null && context instanceof Activity) {
            baseAdAdapter.refreshActivityContext((Activity) context);
        }

        Map<String, Object> extras = placementConfig.getServerExtras(unitId, placementId, adSource);

        // Network firm 6 gets an extra tp_info entry, built from the placement, the unit, the
        // format and this request's index.
        if (adSource.getNetworkFirmId() == 6) {
            extras.put("tp_info", AdSourceUtil.buildTpInfo(appContext, placementId, unitId, placementConfig.getFormat(), reportIndex).toString());
        }

        Runnable loadAdapterTask = new LoadAdapterTask(this, baseAdAdapter, adSource, extras);
        // When the placement format's string form is "2", the load runs on the scheduler through
        // post; every other format runs on the load executor.
        if (TextUtils.equals(String.valueOf(placementConfig.getFormat()), "2")) {
            TaskScheduler.getInstance().post(loadAdapterTask);
        } else {
            ExecutorManager.getInstance().executeLoad(loadAdapterTask);
        }
    }


    private void notifyTrackingStart(TrackingInfo trackingInfo) {
        if (eventListener != null) {
            eventListener.onAdSourceStart(trackingInfo);
        }
    }

    private void notifyTrackingFailed(TrackingInfo trackingInfo, AdError adError) {
        if (eventListener != null) {
            eventListener.onAdSourceFail(trackingInfo, adError);
        }
    }

    /**
     * Pulls the next sources after a result or a short timeout. Header-bidding and fallback
     * requests always pull one; normal requests follow requestNumType.
     */
    private void checkToRequestNext(String adSourceId, RequestState requestState) {
        if (!requestState.canRequestNext()) {
            AdLog.i(logTag, "[" + adSourceId + "] This ad source has already initiated a request for the next ad source when it receives the result callback or a short timeout, so no processing will be done.");
            return;
        }
        int nextRequestNum = 1;
        int sourceType = requestState.sourceType;
        if (sourceType == RequestSourceType.TYPE_NORMAL) {
            switch (requestNumType) {
                case 1:
                    break;
                // Mode 2 waits for the whole same-price group. With group {A, B}, A's result
                // removes A and pulls nothing; B's result empties the group and starts the next
                // group, which countSamePriceAdSources counts.
                case 2:
                    samePriceAdSourceIds.remove(adSourceId);
                    if (samePriceAdSourceIds.size() == 0) {
                        nextRequestNum = countSamePriceAdSources();
                        AdLog.d(logTag, "checkToRequestNextAdSource: getNeedRequestNumForSamePrice: " + nextRequestNum);
                    } else {
                        AdLog.d(logTag, "checkToRequestNextAdSource: The number of ad sources with the same price that did not return results: " + samePriceAdSourceIds.size());
                        nextRequestNum = -1;
                    }
                    break;
                // Any other mode never pulls on results or timeouts.
                default:
                    nextRequestNum = -1;
                    break;
            }
        }
        if (nextRequestNum != -1) {
            addAdSourceToRequestingPool(nextRequestNum, sourceType);
        }
    }

    private void setLoadExtras(Map<String, Object> loadExtras) {
        this.loadExtras = loadExtras;
    }

    /**
     * Appends one entry to the bid report. bidprice is the eCPM only when the source has a bid
     * price, and 0 otherwise; ctype holds the price it was compared with. JSON errors drop the
     * entry silently.
     */
    private static void appendBidResult(JSONArray bidList, AdSource adSource, double winPrice, int state) {
        try {
            JSONObject bidEntry = new JSONObject();
            bidEntry.put("unit_id", adSource.getAdSourceId());
            bidEntry.put("nw_firm_id", adSource.getNetworkFirmId());
            bidEntry.put("bidprice", adSource.hasBidPrice() ? adSource.getEcpm() : 0);
            bidEntry.put("ctype", winPrice);
            bidEntry.put("result", state);
            bidList.put(bidEntry);
        } catch (Exception e) {

        }
    }

    /**
     * True after the overall timeout, or when this source has already returned; a null state
     * counts as not handled.
     */
    private boolean isAlreadyHandled(RequestState requestState) {
        if (timedOut) {
            return true;
        }
        if (requestState != null) {
            return requestState.resultReturned;
        }
        return false;
    }

    /**
     * The header-bidding wait is dropped when the best remaining bid is below the best loaded
     * price, for example 1.0 against 2.0. It is also dropped after a successful load when the best
     * load itself came from header bidding. With no pending wait, this returns false.
     */
    private boolean shouldCancelHbRequesting(boolean biddingSuccess) {
        if (waitHbRequestRunnable == null) {
            return false;
        }
        if (getHbHighestPrice() < highestPrice) {
            return true;
        }
        return biddingSuccess && bestIsBidding;
    }

    /**
     * Removes the source from all three in-flight lists, because callers do not know which pool it
     * ran in. It also removes the id, so the source's timers no longer act.
     */
    private synchronized void removeFromRequesting(AdSource adSource) {
        this.requestingAdSources.remove(adSource);
        this.hbRequestingAdSources.remove(adSource);
        this.defaultRequestingAdSources.remove(adSource);
        requestingNoShortTimeoutIds.remove(adSource.getAdSourceId());

    }

    /**
     * Used by drainShowCapPool; an unknown type adds the source to no list.
     */
    private void addToRequesting(AdSource adSource, int sourceType) {
        switch (sourceType) {
            case RequestSourceType.TYPE_NORMAL:
                this.requestingAdSources.add(adSource);
                break;
            case RequestSourceType.TYPE_HB:
                hbRequestingAdSources.add(adSource);
                break;
            case RequestSourceType.TYPE_DEFAULT:
                defaultRequestingAdSources.add(adSource);
                break;
        }
    }

    private void notifyTrackingEnd(TrackingInfo trackingInfo) {
        if (eventListener != null) {
            eventListener.onAdSourceEnd(trackingInfo);
        }
    }

    /**
     * Starts one configured source after the config's delay: the first input source whose network
     * firm id matches the fallback config. When the delay ends it runs only if no callback has
     * been sent and the source is still in the normal waiting pool. It runs with isDefault set, so
     * it gets no timeouts.
     */
    private void scheduleDefaultAdSource(List<AdSource> adSources) {
        DefaultSourceConfig defaultSourceConfig = placementConfig.getDefaultSourceConfig();
        if (defaultSourceConfig == null) {
            return;
        }
        final int ownDefaultNetworkIdFirmId = defaultSourceConfig.networkFirmId;
        AdSource unitGroupInfo = null;
        for (AdSource adSource : adSources) {
            if (adSource.getNetworkFirmId() == ownDefaultNetworkIdFirmId) {
                unitGroupInfo = adSource;
                break;
            }
        }
        if (unitGroupInfo == null) {
            return;
        }
        final AdSource defaultUnitGroupInfo = unitGroupInfo;
        defaultUnitGroupInfo.setLoadType(9);
        AdLog.i(logTag, "addDefaultAdSourceToRequestingPool: Default UnitGroupInfo:" + defaultUnitGroupInfo.getNetworkFirmId() + "--content:" + defaultUnitGroupInfo.getContent());
        AdLog.i(logTag, "addDefaultAdSourceToRequestingPool delay:" + defaultSourceConfig.delay);
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdLog.i(logTag, "addDefaultAdSourceToRequestingPool: startLoadDefaultAdSource:" + defaultUnitGroupInfo.getNetworkFirmId() + "--content:" + defaultUnitGroupInfo.getContent());
                if (!callbackSent && waitingAdSources.contains(defaultUnitGroupInfo)) {
                    waitingAdSources.remove(defaultUnitGroupInfo);
                    requestingAdSources.add(defaultUnitGroupInfo);
                    AdLog.i(logTag, "addDefaultAdSourceToRequestingPool:start to request: waiting size:" + waitingAdSources.size() + "; requesting size:" + requestingAdSources.size());
                    startAdSourceRequest(defaultUnitGroupInfo, true, RequestSourceType.TYPE_NORMAL, false);
                }
            }
        }, defaultSourceConfig.delay);
    }

    /**
     * Collects the sources of type 8 in input order; it returns null, not an empty list, when
     * there are none.
     */
    private static List<AdSource> filterDefaultAdSources(List<AdSource> sortedAdSources) {
        List<AdSource> defaultAdSources = null;
        for (AdSource adSource : sortedAdSources) {
            if (adSource.getSourceType() == 8) {
                if (defaultAdSources == null) {
                    defaultAdSources = new ArrayList<>(4);
                }
                defaultAdSources.add(adSource);
            }
        }
        return defaultAdSources;
    }

    private void putAdSourceById(AdSource adSource) {
        if (adSourceMap == null) {
            adSourceMap = new ConcurrentHashMap<>();
        }
        adSourceMap.put(adSource.getAdSourceId(), adSource);
    }

    private static boolean isHbRequestType(int requestType) {
        return requestType == RequestSourceType.TYPE_HB;
    }

    /**
     * Inserts the source before the first entry whose price is not above its own, so adding 2.0 to
     * [3.0, 2.0, 1.0] puts it at index 1. A price lower than all of them goes to the end.
     */
    private void insertSortedAdSource(AdSource adSource) {
        synchronized (sortedAdSources) {
            if (sortedAdSources != null) {
                if (sortedAdSources.size() == 0) {
                    sortedAdSources.add(adSource);
                } else {
                    double currentPrice = AdSourceUtil.getPrice(adSource);

                    for (int i = 0; i < sortedAdSources.size(); i++) {
                        AdSource p = sortedAdSources.get(i);
                        double pricePoint = AdSourceUtil.getPrice(p);
                        if (currentPrice >= pricePoint) {
                            sortedAdSources.add(i, adSource);
                            return;
                        }
                    }

                    sortedAdSources.add(adSource);
                }
            }
        }
    }

    /**
     * Returns the price of the entry just after this source in sortedAdSources, for example 1.5
     * for a 2.0 followed by 1.5. The last entry, or a source not in the list, gives its own eCPM.
     */
    private double getNextAdSourcePrice(AdSource source) {

        if (sortedAdSources != null) {
            int index = sortedAdSources.indexOf(source);
            if (index != -1 && index < sortedAdSources.size() - 1) {
                return AdSourceUtil.getPrice(sortedAdSources.get(index + 1));
            }
        }

        return source.getEcpm();
    }

    /**
     * Runs when the fill countdown ends. If the callback is still pending and the unit already has
     * a cache, the load succeeds with reason 9; otherwise the waterfall goes on untouched.
     */
    private synchronized void onFilledTimeout() {
        AdLog.i(logTag, unitId + ":filled timeup to check cache.");
        CacheEntry cacheEntry = CacheManager.getInstance().getCache(appContext, unitId);
        if (!callbackSent && cacheEntry != null) {
            AdLog.i(logTag, unitId + ":filled timeup to check cache exist.");
            notifyLoadedToDeveloper(9);
        } else {
            AdLog.i(logTag, unitId + ":filled timeup to check no cache, do nothing.");
        }
    }

    /**
     * Once all three pools have finished, marks the waterfall finished exactly once. It then sends
     * the notices for header-bidding sources still waiting in the normal and header-bidding pools,
     * taking each list's own lock because a synchronizedList does not lock its iterators.
     */
    private synchronized void tryFinishRequests() {
        if (hbRequestFinished && requestingFinished && defaultPoolFinished) {
            if (!waterfallFinished) {
                waterfallFinished = true;

                synchronized (waitingAdSources) {
                    for (AdSource adSource : waitingAdSources) {
                        if (adSource != null && adSource.isHeaderBidding()) {
                            sendHbWinNotice(adSource);
                        }
                    }
                }

                synchronized (hbWaitingAdSources) {
                    for (AdSource adSource : hbWaitingAdSources) {
                        if (adSource != null && adSource.isHeaderBidding()) {
                            sendHbWinNotice(adSource);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the head of the normal waiting pool, then the following sources of exactly equal price
     * until samePriceRequestNum ids are held, and returns that count. For example, prices [2.0,
     * 2.0, 2.0, 1.0] with a cap of 2 hold A and B and return 2. An empty pool returns 0 and adds
     * nothing; the head is always added, even with a cap of 1 or less.
     */
    private synchronized int countSamePriceAdSources() {
        int size = waitingAdSources.size();
        if (size == 0) {
            return 0;
        }
        AdSource startAdSource = waitingAdSources.get(0);
        double startAdSourcePrice = AdSourceUtil.getPrice(startAdSource);
        samePriceAdSourceIds.add(startAdSource.getAdSourceId());
        for (int i = 1; i < size; i++) {
            if (samePriceAdSourceIds.size() < samePriceRequestNum) {
                AdSource tempAdSource = waitingAdSources.get(i);
                if (AdSourceUtil.getPrice(tempAdSource) == startAdSourcePrice) {
                    samePriceAdSourceIds.add(tempAdSource.getAdSourceId());
                } else {
                    continue;
                }
            } else {
                continue;
            }

        }
        return samePriceAdSourceIds.size();
    }

    private void scheduleDefaultRunnable() {
        if (defaultAdSourceRunnable != null) {
            AdLog.i(logTag, "scheduleForDefaultAdSource: mDefaultAdSourceRequestDelay:" + defaultAdSourceDelay);
            TaskScheduler.getInstance().postDelayed(defaultAdSourceRunnable, defaultAdSourceDelay);
        }
    }

    private Runnable createDefaultRunnable() {
        return new DefaultAdSourceTask(this);
    }

    /**
     * Any real load cancels the fallback: the waiting fallback sources are dropped and the pending
     * task is removed, while fallback requests already running are left alone.
     */
    private synchronized void clearDefaultRunnable() {
        defaultWaitingAdSources.clear();
        if (defaultAdSourceRunnable != null) {
            TaskScheduler.getInstance().remove(defaultAdSourceRunnable);
            defaultAdSourceRunnable = null;
        }
    }

    /**
     * The second wait after a successful callback. If needWaitingHbRequest holds, onLoadReady is
     * delayed by the header-bidding request wait; otherwise it runs now. Only one wait is armed,
     * and its runnable clears the field before calling onLoadReady, so shouldCancelHbRequesting no
     * longer sees a wait.
     */
    private void startHbRequestOrWait() {
        if (needWaitingHbRequest()) {
            AdLog.d(logTag, "needWaitingHBAdRequest():true");

            if (waitHbRequestRunnable == null) {
                waitHbRequestRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AdLog.d(logTag, "mWaitForHBAdRequestingRunnable run");
                        waitHbRequestRunnable = null;
                        onLoadReady();
                    }
                };
                TaskScheduler.getInstance().postDelayed(waitHbRequestRunnable, placementConfig.getHbRequestWaitTime());
            }
        } else {
            AdLog.d(logTag, "needWaitingHBAdRequest():false");
            onLoadReady();
        }
    }

    /**
     * Last step of the success path. The subclass starts loading unless the loader was released,
     * and the state change and the end report happen either way.
     */
    private void onLoadReady() {
        AdLog.d(logTag, "onDevelopLoadedCall()");
        if (!destroyed) {
            startLoading();
        }
        onLoadStateChanged();
        tryReportLoaded();

    }

    /**
     * Runs the fallback now when it is still pending and both the normal and header-bidding pools
     * are empty; returns whether it ran.
     */
    private boolean tryRunDefaultNow() {
        if (defaultAdSourceRunnable != null) {
            if (isHbPoolEmpty() && isRequestPoolEmpty()) {
                TaskScheduler.getInstance().remove(defaultAdSourceRunnable);
                defaultAdSourceRunnable.run();
                defaultAdSourceRunnable = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Failure callback. It sets both flags, removes the overall timeout, reports the collected
     * error, and calls onLoadFailed unless the loader was released.
     */
    private void callbackLoadFailed() {
        callbackSent = true;
        loadedSuccessfully = false;
        if (timeoutRunnable != null) {
            TaskScheduler.getInstance().remove(timeoutRunnable);
        }

        StatisticsReporter.reportLoadFailed(TrackingUtil.createTrackingInfo(placementId, unitId, adSceneId, placementConfig, requestIdList, placementConfig.getCycleType(), sourceType, sceneType), lastError);


        if (!destroyed) {
            onLoadFailed(lastError);
        }
        onLoadStateChanged();

        tryReportLoaded();
    }

    /**
     * Ends the load: any cache for the unit makes it a success with reason 9; otherwise it fails.
     */
    private void loadOrFail() {
        CacheEntry cacheEntry = CacheManager.getInstance().getCache(appContext, unitId);
        if (cacheEntry != null) {
            notifyLoadedToDeveloper(9);
        } else {
            callbackLoadFailed();
        }
    }

    /**
     * True only when every pool, the show-cap pool included, is empty and bidding has finished,
     * since isHbPoolEmpty requires biddingFinished.
     */
    private synchronized boolean isAllRequestFinished() {
        AdLog.i(logTag, "hasFinishAllRequest:isFinishBidding: " + biddingFinished);
        AdLog.i(logTag, "hasFinishAllRequest:requestWaitingPool: " + waitingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:requestingPool: " + requestingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:hbRequestWaitingPool: " + hbWaitingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:hbRequestingPool: " + hbRequestingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:defaultRequestWaitingPool: " + defaultWaitingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:defaultRequestingPool: " + defaultRequestingAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:showCapWaitingPool: " + showCapAdSources.size());
        AdLog.i(logTag, "hasFinishAllRequest:requestingAndNoShortTimeoutList: " + requestingNoShortTimeoutIds.size());
        return isHbPoolEmpty() && isRequestPoolEmpty() && isDefaultPoolEmpty() && isShowCapPoolEmpty();
    }

    private synchronized boolean isHbPoolEmpty() {
        return this.biddingFinished && this.hbWaitingAdSources.size() == 0
                && this.hbRequestingAdSources.size() == 0;
    }

    private synchronized boolean isRequestPoolEmpty() {
        return this.waitingAdSources.size() == 0 && this.requestingAdSources.size() == 0;
    }

    private synchronized boolean isDefaultPoolEmpty() {
        return this.defaultWaitingAdSources.size() == 0 && this.defaultRequestingAdSources.size() == 0;
    }

    private synchronized boolean isShowCapPoolEmpty() {
        return this.showCapAdSources.size() == 0;
    }

    /**
     * Tells the load handler this request has ended. This needs bidding finished and the callback
     * sent, and for a success it also needs a bid price: a failure alone is enough, or a success
     * together with a price.
     */
    private void tryReportLoaded() {
        if (biddingFinished && callbackSent) {
            if ((loadedSuccessfully && bidPriceReceived) || !loadedSuccessfully) {
                ShowManager.getInstance().getLoadHandler(unitId).onRequestFinished(placementId);
            }
        }
    }

    /**
     * The first wait after a success applies only while bidding is unfinished and the bid wait
     * time is positive.
     */
    private boolean needWaitingHbBid() {
        if (biddingFinished) {
            return false;
        }
        return placementConfig.getHbBidWaitTime() > 0;
    }

    public abstract void startLoading();

    public abstract void onAdapterCreated(ATBaseAdAdapter adapter);

    protected void onAdapterError(ATBaseAdAdapter adapter, AdError adError) {
        AdSource adSource = adapter.getUnitGroupInfo();
        onAdSourceError(adSource, adapter, adError);
    }

    /**
     * Keeps the highest price seen; the first call also lets a successful load report its end.
     */
    public final void onBidPriceReceived(double adPrice) {
        bidPriceReceived = true;
        if (adPrice > maxBidPrice) {
            maxBidPrice = adPrice;
        }
        tryReportLoaded();
    }

    /**
     * Success callback. It removes the fill countdown and the overall timeout, reports the load,
     * and hands the waterfall to the cache manager. It then reaches onLoadReady either directly or
     * after up to two waits. Every caller in this class checks callbackSent first; the method
     * itself does not.
     */
    public final void notifyLoadedToDeveloper(int loadedReason) {
        if (filledCountdownRunnable != null) {
            AdLog.i(logTag, this.unitId + ":remove filled countdown.");
            TaskScheduler.getInstance().remove(filledCountdownRunnable);
            filledCountdownRunnable = null;
        }
        boolean hasCache = false;
        // Reason 5 comes from a cache hit on a requested source, 9 from finding any cache for the
        // unit, and -1 from a real adapter load; only 5 and 9 are stored on the tracking.
        switch (loadedReason) {
            case 5:
                hasCache = true;
                AdLog.i(logTag, "onLoadedCallbackToDeveloper: loadedReason: AVAIlABLE_UPSTATUS");
                break;
            case 9:
                hasCache = true;
                AdLog.i(logTag, "onLoadedCallbackToDeveloper: loadedReason: HAS_CACHE");
                break;
            default:
                hasCache = false;
                AdLog.i(logTag, "onLoadedCallbackToDeveloper: loadedReason: REAL_LOAD");
                break;
        }
        callbackSent = true;
        loadedSuccessfully = true;

        if (timeoutRunnable != null) {
            TaskScheduler.getInstance().remove(timeoutRunnable);
        }

        long costTime = SystemClock.elapsedRealtime() - startTime;

        TrackingInfo trackingInfo = TrackingUtil.createTrackingInfo(placementId, unitId, adSceneId, placementConfig, requestIdList, placementConfig.getCycleType(), sourceType, sceneType);
        trackingInfo.setLoaded(true);
        trackingInfo.setCostTime(costTime);
        if (hasCache) {
            trackingInfo.setLoadedReason(loadedReason);
        }
        EventReporter.getInstance(appContext).report(12, trackingInfo);
        PlacementLoadHandler placementLoadHandler = ShowManager.getInstance().getLoadHandler(unitId);
        if (placementLoadHandler != null) {
            placementLoadHandler.updateSetting(placementConfig.getLoadedSetting());
        }
        CacheManager.getInstance().onWaterfallLoaded(originalAdSources, unitId, placementConfig, placementId, adSceneId, requestIdList, sourceType);
        // A success found in the unit's cache skips both header-bidding waits.
        if (loadedReason == 9) {
            onLoadReady();
            return;

        }

        // While bidding is still running, the wait for bids is armed once. onBiddingFinished runs
        // it early, and it then moves on to the header-bidding request wait.
        if (needWaitingHbBid()) {
            AdLog.d(logTag, "needWaitingHBBid():true");

            if (waitHbBidRunnable == null) {
                waitHbBidRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AdLog.d(logTag, "mWaitForHBBiddingRunnable run");
                        waitHbBidRunnable = null;
                        startHbRequestOrWait();
                    }
                };
                TaskScheduler.getInstance().postDelayed(waitHbBidRunnable, placementConfig.getHbBidWaitTime());
            }
        } else {
            AdLog.d(logTag, "needWaitingHBBid():false");
            startHbRequestOrWait();
        }
    }

    /**
     * Success from an adapter. Duplicates and results after the overall timeout are dropped.
     * Otherwise the request is finished, the result is scored and cached, and the callback is sent
     * if this was a load outside the fallback pool or every pool has finished. The next source is
     * then pulled.
     */
    public final synchronized void onAdapterLoaded(ATBaseAdAdapter adapter, List<? extends BaseAd> adList) {
        String adSourceId = "";
        if (adapter != null) {
            adSourceId = adapter.getTrackingInfo().getAdSourceId();
        }
        RequestState requestState = requestStates.get(adSourceId);
        // This guard keeps a second callback from caching or counting the same source twice.
        if (isAlreadyHandled(requestState)) {
            return;
        }
        AdLog.d(logTag, "enter onAdLoaded(): adSourceId: " + adSourceId);
        requestState.finish();
        TrackingInfo trackingInfo = adapter.getTrackingInfo();

        AdSource adSource = adapter.getUnitGroupInfo();
        removeFromRequesting(adSource);
        // A real load makes the fallback pool unnecessary, so the fallback is cancelled before
        // anything else.
        clearDefaultRunnable();
        trackingInfo.setCostTime(SystemClock.elapsedRealtime() - requestState.startTime);
        trackingInfo.setNetworkPlacementId(adapter.getNetworkPlacementId());
        double adSourcePrice = AdSourceUtil.getPrice(adSource);
        if (adSourcePrice > highestPrice) {
            highestPrice = adSourcePrice;
            bestAdSource = adSource;
            bestIsBidding = (requestState.sourceType == RequestSourceType.TYPE_HB);
        }
        // bidResultType compares the load with the highest bid price received. With maxBidPrice
        // 1.5, a load at 2.0 gets 2 and one at 1.0 gets 1; with no bid price yet it is 0.
        if (maxBidPrice > 0) {
            trackingInfo.bidResultType = (maxBidPrice < adSourcePrice) ? 2 : 1;
        } else {
            trackingInfo.bidResultType = 0;
        }
        if (requestState.isShortTimedOut()) {
            trackingInfo.timeoutStatus = 1;
        }
        // The load arrived after its long timeout had fired, which TimeoutTask recorded on the
        // tracking.
        if (adSource.getLongTimeout() != -1 && trackingInfo.getLongTimeoutTime() > 0) {

            StatisticsReporter.reportLongTimeoutLoaded(trackingInfo);
        }

        notifyTrackingEnd(adapter.getTrackingInfo());


        requestState.pendingTask = null;
        setTrackingInfo(requestState, trackingInfo);

        AdLog.i(logTag, "onAdLoaded: NetworkFirmId:" + adSource.getNetworkFirmId() + "---content:" + adSource.getContent());
        EventReporter.getInstance(this.appContext).report(2, trackingInfo);
        long expiredTime = adSource.getCacheTime();

        // The adapter and its ads go into the unit's cache with the tracking level and the
        // source's cache time.
        CacheManager.getInstance().addCache(unitId, trackingInfo.getLevel(), adapter, adList, expiredTime);

        AdSourceUtil.logStatus(trackingInfo, Const.LogKey.RESULT, Const.LogKey.SUCCESS, "");

        // Until a bid price arrives, each load's price is posted to the load handler when the
        // loader is not released, a handler exists and the price notify switch is above 0.
        if (!destroyed && !bidPriceReceived) {
            PlacementLoadHandler placementLoadHandler = ShowManager.getInstance().getLoadHandler(unitId);
            if (placementLoadHandler != null && placementConfig.getPriceNotifySwitch() > 0) {
                TaskScheduler.getInstance().post(new PriceNotifyRunnable(placementLoadHandler, adapter, AdSourceUtil.getPrice(adSource), placementId));
            }
        }

        boolean isDefaultAdSource = adSource.getSourceType() == 8;
        if (!isDefaultAdSource) {
            validCacheCount++;
        }
        AdLog.d(logTag, "onAdLoaded check need to CancelWaitingHBRequesting");
        if (shouldCancelHbRequesting(true)) {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:true");
            cancelWaitingHbRequesting();
        } else {
            AdLog.d(logTag, "shouldCancelWaitingHBRequesting:false");
        }
        // A load from outside the fallback pool sends the callback at once; a fallback load does
        // so only when every pool has finished.
        boolean isCacheFinished = !isDefaultAdSource;
        if (isCacheFinished || isAllRequestFinished()) {
            if (!callbackSent) {
                notifyLoadedToDeveloper(-1);
            }
        }

        checkToRequestNext(adSourceId, requestState);
    }

    public abstract void onLoadFailed(AdError error);

    public final void setEventListener(LoadEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Entry point, which must run once before anything else. It fills and sorts the pools, builds
     * the report id list, and splits off the fallback pool. It then arms the fill countdown and
     * the overall timeout, starts the first batch of normal requests, and schedules the fallback.
     */
    protected final void startWaterfall(String unitId, final String placementId, Placement placementConfig, List<AdSource> adSources, boolean biddingFinished, int sceneType) {
        this.biddingFinished = biddingFinished;
        // When bidding is already over, the header-bidding side starts out finished.
        hbRequestFinished = biddingFinished;
        waitingAdSources.addAll(adSources);
        // Sorted with the highest price first; List.sort is stable, so equal prices keep their
        // input order.
        waitingAdSources.sort((a, b) -> Double.compare(AdSourceUtil.getPrice(b), AdSourceUtil.getPrice(a)));
        this.placementId = placementId;
        this.unitId = unitId;
        this.placementConfig = placementConfig;
        requestIdList = "";
        this.sceneType = sceneType;

        originalAdSources = adSources;
        if (sortedAdSources == null) {
            sortedAdSources = Collections.synchronizedList(new ArrayList<AdSource>());
        }
        sortedAdSources.clear();
        // Copied before the fallback split, so the price list used for win notices includes the
        // fallback sources.
        sortedAdSources.addAll(waitingAdSources);
        for (int i = 0; i < adSources.size(); i++) {
            if (i > 0) {
                requestIdList = requestIdList + ",";
            }
            requestIdList = requestIdList + adSources.get(i).getNetworkFirmId();
        }


        // Fallback sources leave the normal pool and are requested later by DefaultAdSourceTask;
        // when there are none, the fallback side counts as finished.
        List<AdSource> defaultAdSources = filterDefaultAdSources(adSources);
        if (defaultAdSources != null) {
            waitingAdSources.removeAll(defaultAdSources);
            defaultWaitingAdSources.addAll(defaultAdSources);
            defaultAdSourceDelay = this.placementConfig.getDefaultAdSourceDelay();
            // If the waiting pool and the request pool are empty and there are no adSources in the HB pool, the fallback should be executed immediately
            if (this.isRequestPoolEmpty() && this.isHbPoolEmpty()) {
                // isHbPoolEmpty needs biddingFinished, so while bids are pending the configured
                // delay is kept.
                defaultAdSourceDelay = 0;
            }
            defaultAdSourceRunnable = createDefaultRunnable();
        } else {
            defaultPoolFinished = true;
        }

        this.startTime = SystemClock.elapsedRealtime();
        AdLog.i(logTag, this.unitId + ": start waterfall.");
        long fillTime = this.placementConfig.getFillTimeout();
        // The countdown moves from the scheduler to an executor thread before onFilledTimeout
        // checks the cache.
        if (fillTime > 0) {

            filledCountdownRunnable = new Runnable() {

                @Override
                public void run() {
                    filledCountdownRunnable = null;
                    ExecutorManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            onFilledTimeout();
                        }
                    });

                }

            };
            AdLog.i(logTag, this.unitId + ": start filled count down.");
            TaskScheduler.getInstance().postDelayed(filledCountdownRunnable, fillTime);
        } else {
            AdLog.i(logTag, this.unitId + ": no filled count down.");
        }
        long timeoutTime = this.placementConfig.getLoadTimeout();
        // The overall timeout is always posted, whatever the load timeout value.
        TaskScheduler.getInstance().postDelayed(timeoutRunnable, timeoutTime);
        int needRequestNum = 1;
        requestNumType = placementConfig.getRequestNumType();
        samePriceRequestNum = placementConfig.getSamePriceRequestNum();
        // Mode 1 starts requestNum sources at once, mode 2 starts the first same-price group, and
        // any other value starts one source.
        switch (requestNumType) {
            case 1:
                needRequestNum = placementConfig.getRequestNum();
                mediationRequestNum = needRequestNum;
                break;
            case 2:
                mediationRequestNum = samePriceRequestNum;
                needRequestNum = countSamePriceAdSources();
                break;
        }
        AdLog.d(logTag, "startToRequestMediationAd: mRequestNumType: " + requestNumType + ", mRequestNumForSamePrice: " + samePriceRequestNum + ", needRequestNum: " + needRequestNum);
        // The first batch. Before the callback, this ends the load at once if bidding is over and
        // every pool is already empty.
        addAdSourceToRequestingPool(needRequestNum, RequestSourceType.TYPE_NORMAL);
        // Separately schedules the configured source, if it is in the input, to start after its
        // own delay.
        scheduleDefaultAdSource(adSources);

        // The fallback task is posted only after the first batch has been started.
        if (defaultAdSourceRunnable != null) {
            AdLog.i(logTag, "scheduleForDefaultAdSource: mDefaultAdSourceRequestDelay:" + defaultAdSourceDelay);
            TaskScheduler.getInstance().postDelayed(defaultAdSourceRunnable, defaultAdSourceDelay);
        }
    }


    /**
     * Merges a batch of bid results. Each source is recorded in sortedAdSources and adSourceMap,
     * and goes to the header-bidding pool if it beats the price to beat, or to the normal pool
     * otherwise. All of them are logged in one bid report and then queued. An empty batch does
     * nothing.
     */
    public final void onBiddingResults(List<AdSource> bidResult) {
        synchronized (bidLock) {
            if (bidResult.size() == 0) {
                return;
            }

            AdSource currentRequestingAdSource = null;
            long bidTime = 0;
            JSONArray unitList = new JSONArray();
            CacheEntry cacheEntry = null;
            synchronized (MediationAdLoader.this) {
                // Before the callback, the price to beat is that of the last normal source
                // started.
                if (requestingAdSources.size() > 0) {
                    currentRequestingAdSource = requestingAdSources.get(requestingAdSources.size() - 1);
                }
            }

            List<AdSource> addWaitingList = new ArrayList<>();
            List<AdSource> addHBWaitingList = new ArrayList<>();
            int loadStatus;
            // After the callback, a bid on a successful load must beat the unit's cached ad to go
            // to the header-bidding pool (load status 2). After a failure, every bid goes to the
            // normal pool (status 3).
            if (callbackSent) {
                if (loadedSuccessfully) {
                    loadStatus = 2;
                    cacheEntry = CacheManager.getInstance().getCache(TaskScheduler.getInstance().getContext(), unitId);
                } else {
                    loadStatus = 3;
                }
                for (AdSource adSource : bidResult) {
                    insertSortedAdSource(adSource);
                    putAdSourceById(adSource);
                    bidTime = adSource.getBidTime();

                    int result = 1;
                    double winPrice = 0;
                    if (loadedSuccessfully) {

                        if (cacheEntry != null) {
                            winPrice = AdSourceUtil.getPrice(cacheEntry.getAdapter().getUnitGroupInfo());
                            if (AdSourceUtil.getPrice(adSource) > winPrice) {
                                addHBWaitingList.add(adSource);
                                result = 1;
                            } else {
                                addWaitingList.add(adSource);
                                result = 3;
                            }
                        } else {
                            addHBWaitingList.add(adSource);
                            result = 1;
                        }
                    } else {

                        addWaitingList.add(adSource);
                        result = 3;
                    }
                    appendBidResult(unitList, adSource, winPrice, result);
                }
            } else {

                loadStatus = 1;
                // Before the callback (status 1): with 1.5 in flight, a 2.0 bid goes to the
                // header-bidding pool with result 1, and a 1.0 bid goes to the normal pool with
                // result 2. With nothing in flight, every bid goes to the header-bidding pool.
                for (AdSource adSource : bidResult) {
                    insertSortedAdSource(adSource);
                    putAdSourceById(adSource);
                    bidTime = adSource.getBidTime();
                    double maxPrice = 0;
                    int result = 1;
                    if (currentRequestingAdSource != null) {

                        if (AdSourceUtil.getPrice(adSource) > AdSourceUtil.getPrice(currentRequestingAdSource)) {
                            addHBWaitingList.add(adSource);
                            maxPrice = AdSourceUtil.getPrice(currentRequestingAdSource);
                            result = 1;
                        } else {

                            addWaitingList.add(adSource);
                            maxPrice = AdSourceUtil.getPrice(currentRequestingAdSource);
                            result = 2;
                        }
                    } else {

                        addHBWaitingList.add(adSource);
                        maxPrice = 0;
                        result = 1;
                    }


                    appendBidResult(unitList, adSource, maxPrice, result);

                }
            }
            try {
                JSONObject bidRequestLog = new JSONObject();
                bidRequestLog.put("load_status", loadStatus);
                // bid_time is the bid time of the last source in the batch.
                bidRequestLog.put("bid_time", bidTime);
                bidRequestLog.put("result_list", unitList);
                StatisticsReporter.reportBidResult(placementId, unitId, placementConfig, bidRequestLog.toString());
            } catch (Exception e) {

            }


            // Header-bidding sources are queued before normal ones, and each addToWaitingPool call
            // may start a request at once.
            for (AdSource adSource : addHBWaitingList) {
                addToWaitingPool(adSource, RequestSourceType.TYPE_HB);
            }
            for (AdSource adSource : addWaitingList) {
                addToWaitingPool(adSource, RequestSourceType.TYPE_NORMAL);
            }


        }
    }

    public abstract void onLoadStateChanged();

    public final void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public final synchronized void onAdapterDataLoaded(ATBaseAdAdapter adapter) {
        TrackingInfo trackingInfo = adapter.getTrackingInfo();
        RequestState adSourceState = requestStates.get(trackingInfo.getAdSourceId());
        if (adSourceState != null) {
            adSourceState.onDataLoaded();
            long requestStartTime = adSourceState.startTime;
            long dataLoadedCostTime = SystemClock.elapsedRealtime() - requestStartTime;
            trackingInfo.setDataLoadedTime(dataLoadedCostTime);
        }

    }

    /**
     * Overall timeout. Under the loader lock it marks every request whose result has not come back
     * as timed out, and ends the load if the callback is still pending. It also marks all pools
     * finished, so late bids are answered with notices; timedOut makes later results and timers do
     * nothing.
     */
    protected final void onTimeout() {
        synchronized (this) {
            timedOut = true;
            for (Map.Entry<String, RequestState> entry : requestStates.entrySet()) {
                RequestState adSourceState = entry.getValue();
                // pendingTask is cleared for every request, returned or not.
                adSourceState.pendingTask = null;
                if (!adSourceState.resultReturned) {
                    TrackingInfo trackingInfo = adSourceState.trackingInfo;
                    // A request whose load task has not run yet has no tracking and is skipped
                    // without a report.
                    if (trackingInfo != null) {

                        trackingInfo.timeoutStatus = 2;
                        AdError error = ErrorCode.getErrorCode(ErrorCode.timeOutError, "", "");
                        lastError.putNetworkErrorMsg(trackingInfo.getAdSourceId(), trackingInfo.getNetworkFirmId(), trackingInfo.getNetworkName(), error);
                        adSourceState.resultReturned = true;

                        AdSourceUtil.logStatus(adSourceState.trackingInfo, Const.LogKey.RESULT, Const.LogKey.FAIL, error.printStackTrace());

                        long costTime = SystemClock.elapsedRealtime() - adSourceState.startTime;
                        StatisticsReporter.reportRequestResult(trackingInfo, 1, error, costTime);
                    }

                }
            }
            if (!callbackSent) {
                // The flag is set before loadOrFail; notifyLoadedToDeveloper and
                // callbackLoadFailed each set it again.
                callbackSent = true;
                loadOrFail();
            }
            hbRequestFinished = true;
            requestingFinished = true;
            defaultPoolFinished = true;
            tryFinishRequests();
        }
    }

    /**
     * Done when the callback was sent, or when bidding is over, nothing waits in the normal or
     * header-bidding pools, and no timed request is still before its short timeout.
     */
    public final boolean isCallbackDone() {
        if (callbackSent) {
            return true;
        } else {
            return this.biddingFinished && this.waitingAdSources.size() == 0
                    && this.hbWaitingAdSources.size() == 0 && this.requestingNoShortTimeoutIds.size() == 0;
        }
    }

    public final void onBiddingFinished() {
        // If the ad source is finished initiating a loading request, it will trigger a callback for loading failed if it has not been called back and there is no cache available for display
        synchronized (bidLock) {
            AdLog.d(logTag, "notifyBiddingFinish()");
            // With bidding over, the header-bidding side can now count as empty. So the load ends
            // here if every pool is done; otherwise a pending fallback may run now.
            biddingFinished = true;
            if (!callbackSent) {
                if (isAllRequestFinished()) {
                    loadOrFail();
                } else {
                    tryRunDefaultNow();
                }
            }
            // Each pool counts as finished only when it has nothing in flight right now. Pools
            // that are still busy finish later through addAdSourceToRequestingPool.
            if (hbRequestingAdSources.size() == 0) {
                hbRequestFinished = true;
            }

            if (requestingAdSources.size() == 0) {
                requestingFinished = true;
            }
            if (isDefaultPoolEmpty()) {
                defaultPoolFinished = true;
            }
            tryFinishRequests();
            tryReportLoaded();

            // A pending bid wait from notifyLoadedToDeveloper is cut short, which moves on to the
            // header-bidding request wait.
            if (waitHbBidRunnable != null) {
                AdLog.d(logTag, "cancelWaitingHBBid()");
                TaskScheduler.getInstance().remove(waitHbBidRunnable);
                waitHbBidRunnable.run();
            }
        }
    }

    /**
     * Marks the loader released so the subclass hooks stop; if the load is already done, the load
     * handler hears of the end now.
     */
    public final void release() {
        destroyed = true;
        if (isCallbackDone()) {
            ShowManager.getInstance().getLoadHandler(unitId).onRequestFinished(placementId);
        }
    }

    /**
     * Removes only the overall timeout; the per-source timers keep running.
     */
    public void cancelTimeout() {
        if (timeoutRunnable != null) {
            TaskScheduler.getInstance().remove(timeoutRunnable);
        }

    }

    /**
     * Pool selectors: normal waterfall, header bidding and fallback.
     */
    public static final class RequestSourceType {
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_HB = 1;
        public static final int TYPE_DEFAULT = 2;
    }

    /**
     * Retries the show-capped sources. The highest one starts directly unless it is no longer
     * needed, meaning the callback was sent, the cache target is met and its price is not above
     * the best load. For example, with 2 of 2 caches and a best load of 1.5, a 1.0 source is
     * dropped. The rest are queued again through addToWaitingPool under the same test, the others
     * are dropped, and the pool is cleared.
     */
    public final void drainShowCapPool() {
        if (showCapAdSources.size() > 0) {
            AdSource showSource = showCapAdSources.remove(0);
            RequestState requestState = requestStates.get(showSource.getAdSourceId());
            // The pool comes from the earlier request's state; without one, header-bidding sources
            // go to header bidding and the rest to normal.
            int sourceType = showSource.isHeaderBidding() ? RequestSourceType.TYPE_HB : RequestSourceType.TYPE_NORMAL;
            if (requestState != null) {
                sourceType = requestState.sourceType;
            }
            if (callbackSent && validCacheCount >= placementConfig.getValidCacheNum()
                    && !(AdSourceUtil.getPrice(showSource) > highestPrice)) {
            } else {
                addToRequesting(showSource, sourceType);
                // Marked as a fill request while the cache is below target.
                startAdSourceRequest(showSource, false, sourceType, validCacheCount < placementConfig.getValidCacheNum());
            }
        }
        if (showCapAdSources.size() > 0) {
            for (AdSource showCapSource : showCapAdSources) {
                if (!callbackSent || validCacheCount < placementConfig.getValidCacheNum() || AdSourceUtil.getPrice(showCapSource) > highestPrice) {
                    RequestState state = requestStates.get(showCapSource.getAdSourceId());
                    int type = showCapSource.isHeaderBidding() ? RequestSourceType.TYPE_HB : RequestSourceType.TYPE_NORMAL;

                    if (state != null) {
                        type = state.sourceType;
                    }
                    switch (type) {
                        case RequestSourceType.TYPE_NORMAL:
                            addToWaitingPool(showCapSource, RequestSourceType.TYPE_NORMAL);
                            break;
                        case RequestSourceType.TYPE_HB:
                            addToWaitingPool(showCapSource, RequestSourceType.TYPE_HB);
                            break;
                        case RequestSourceType.TYPE_DEFAULT:
                            // addToWaitingPool maps the fallback type to the normal pools.
                            addToWaitingPool(showCapSource, RequestSourceType.TYPE_DEFAULT);
                            break;
                    }
                }
            }
        }
        showCapAdSources.clear();
    }

    /**
     * Bridge between one adapter and the loader. Each callback moves to an executor thread and
     * locks the listener. An error or a load clears owner and adapter, so only the first of them
     * reaches the loader; data-loaded does not clear them and is forwarded only before a final
     * result.
     */
    public final class AdapterLoadListener implements ATCustomLoadListener {

        MediationAdLoader owner;
        ATBaseAdAdapter adapter;

        /**
         * Created only by LoadAdapterTask, one per load.
         */
        private AdapterLoadListener(MediationAdLoader loader, ATBaseAdAdapter adapter) {
            this.owner = loader;
            this.adapter = adapter;
        }

        @Override
        public void onAdLoadError(final String code, final String message) {
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdapterLoadListener.this) {
                        if (owner != null && adapter != null) {
                            owner.onAdapterError(adapter, ErrorCode.getErrorCode(ErrorCode.noADError, code, message));
                            owner = null;
                            adapter = null;
                        }
                    }
                }
            });

        }

        @Override
        public void onAdCacheLoaded(final BaseAd... baseAdArray) {
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdapterLoadListener.this) {
                        if (owner != null && adapter != null) {
                            // A null ad array is passed on as a null list.
                            owner.onAdapterLoaded(adapter, baseAdArray != null ? Arrays.asList(baseAdArray) : null);
                            owner = null;
                            adapter = null;
                        }
                    }
                }
            });

        }

        @Override
        public void onAdDataLoaded() {
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {

                    synchronized (AdapterLoadListener.this) {
                        if (owner != null && adapter != null) {
                            owner.onAdapterDataLoaded(adapter);
                        }
                    }

                }
            });

        }
    }

    /**
     * One source's request: its pool, when its load started, its tracking, whether its result came
     * back, and its pending load and timeout tasks. Once finished, its timers do nothing.
     */
    protected static final class RequestState {
        final int sourceType;
        long startTime;
        TrackingInfo trackingInfo;
        boolean resultReturned;
        /**
         * Set by LoadAdapterTask when the load starts; cleared on a result, an error or the
         * overall timeout.
         */
        Runnable pendingTask;
        /**
         * Timers armed by startAdSourceRequest and removed by finish.
         */
        ShortTimeoutTask shortTimeoutTask;
        TimeoutTask longTimeoutTask;
        private boolean finished;
        private boolean shortTimedOut;
        private boolean dataLoaded;
        /**
         * Latched by canRequestNext.
         */
        private boolean nextRequested;

        RequestState(int sourceType) {
            this.sourceType = sourceType;
        }

        synchronized boolean isShortTimedOut() {
            return shortTimedOut;
        }

        /**
         * Removing the tasks stops timers that are still queued; the finished flag stops one that
         * is already running from acting.
         */
        synchronized void finish() {
            finished = true;
            if (shortTimeoutTask != null) {
                TaskScheduler.getInstance().remove(shortTimeoutTask);
            }
            if (longTimeoutTask != null) {
                TaskScheduler.getInstance().remove(longTimeoutTask);
            }
        }

        /**
         * True only for the first caller, so a result and a timeout of the same source move the
         * waterfall on once.
         */
        synchronized boolean canRequestNext() {
            if (nextRequested) {
                return false;
            }
            nextRequested = true;
            return true;
        }

        /**
         * The network has answered with an ad, so the short timeout no longer moves the waterfall
         * past this source.
         */
        synchronized void onDataLoaded() {
            dataLoaded = true;
        }
    }

    /**
     * Fires a source's short timeout: unless the source has finished or its data has arrived, it
     * counts as short-timed-out and the next source may start.
     */
    static final class ShortTimeoutTask implements Runnable {
        private final RequestState requestState;
        private final Runnable onShortTimeout;

        ShortTimeoutTask(RequestState requestState, Runnable onShortTimeout) {
            this.requestState = requestState;
            this.onShortTimeout = onShortTimeout;
        }

        @Override
        public void run() {
            // The flag is set under the state lock, but the callback runs after the lock is
            // released. The loader lock is therefore never requested while the state lock is held,
            // which is the reverse of onAdapterLoaded's order.
            synchronized (requestState) {
                if (requestState.finished || requestState.dataLoaded) {
                    return;
                }
                requestState.shortTimedOut = true;
            }
            onShortTimeout.run();
        }
    }

    /**
     * Fires a source's long timeout: an unfinished source records how long it had run, which a
     * later load reports, and the next source may start.
     */
    static final class TimeoutTask implements Runnable {
        private final RequestState requestState;
        private final Runnable onTimeout;

        TimeoutTask(RequestState requestState, Runnable onTimeout) {
            this.requestState = requestState;
            this.onTimeout = onTimeout;
        }

        @Override
        public void run() {
            synchronized (requestState) {
                if (requestState.finished) {
                    return;
                }
                // Tracking exists only once LoadAdapterTask has run; before that no time is
                // recorded.
                if (requestState.trackingInfo != null) {
                    requestState.trackingInfo.setLongTimeoutTime(SystemClock.elapsedRealtime() - requestState.startTime);
                }
            }
            onTimeout.run();
        }
    }

    /**
     * Requests the fallback pool, as many at a time as the waterfall requests.
     */
    static final class DefaultAdSourceTask implements Runnable {
        private final MediationAdLoader loader;

        DefaultAdSourceTask(MediationAdLoader loader) {
            this.loader = loader;
        }

        @Override
        public void run() {
            // Clears the loader's reference only if it still points to this task, so
            // tryRunDefaultNow and clearDefaultRunnable never act on a task that has already run.
            synchronized (loader) {
                if (loader.defaultAdSourceRunnable == this) {
                    loader.defaultAdSourceRunnable = null;
                }
            }
            // Starts as many fallback sources as the waterfall's batch size; after the overall
            // timeout, the call returns at once.
            loader.addAdSourceToRequestingPool(loader.mediationRequestNum, RequestSourceType.TYPE_DEFAULT);
        }
    }

    /**
     * Starts one adapter's load: the request records its tracking, the subclass and the event
     * listener hear of the adapter, and the adapter answers through an AdapterLoadListener of its
     * own. A load that throws fails that source.
     */
    static final class LoadAdapterTask implements Runnable {
        private final MediationAdLoader loader;
        private final ATBaseAdAdapter adapter;
        private final AdSource adSource;
        private final Map<String, Object> serverExtras;

        LoadAdapterTask(MediationAdLoader loader, ATBaseAdAdapter adapter, AdSource adSource, Map<String, Object> serverExtras) {
            this.loader = loader;
            this.adapter = adapter;
            this.adSource = adSource;
            this.serverExtras = serverExtras;
        }

        @Override
        public void run() {
            // Recording the tracking here lets onTimeout and TimeoutTask report this request.
            RequestState requestState = loader.requestStates.get(adSource.getAdSourceId());
            if (requestState != null) {
                synchronized (requestState) {
                    requestState.trackingInfo = adapter.getTrackingInfo();
                    requestState.pendingTask = this;
                }
            }
            // A released loader skips the subclass hook but still loads.
            if (!loader.destroyed) {
                loader.onAdapterCreated(adapter);
            }
            loader.notifyTrackingStart(adapter.getTrackingInfo());
            AdapterLoadListener listener = loader.new AdapterLoadListener(loader, adapter);
            Context context = loader.contextRef.get();
            Map<String, Object> localExtras = loader.loadExtras != null ? loader.loadExtras : new HashMap<String, Object>();
            try {
                // Falls back to the application context when the weakly held context is gone.
                adapter.loadCustomNetworkAd(context != null ? context : loader.appContext, serverExtras, localExtras, listener);
            } catch (Throwable e) {
                // A throwing load becomes an error through the listener, which hands it to
                // onAdSourceError on an executor thread.
                listener.onAdLoadError("", String.valueOf(e));
            }
        }
    }

    /**
     * Hands a loaded price to the unit's load handler.
     */
    static final class PriceNotifyRunnable implements Runnable {
        private final PlacementLoadHandler loadHandler;
        private final ATBaseAdAdapter adapter;
        private final double price;
        private final String placementId;

        PriceNotifyRunnable(PlacementLoadHandler loadHandler, ATBaseAdAdapter adapter, double price, String placementId) {
            this.loadHandler = loadHandler;
            this.adapter = adapter;
            this.price = price;
            this.placementId = placementId;
        }

        @Override
        public void run() {
            // Runs on the scheduler; onAdapterLoaded posts it.
            loadHandler.notifyPrice(placementId, adapter, price);
        }
    }
}
