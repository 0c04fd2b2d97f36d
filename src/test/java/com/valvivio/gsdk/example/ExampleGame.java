/*
 * Runs the SDK end to end under Robolectric against the in-memory GameBackend: it starts that
 * server, points the init parameters at it, clears the consent dialog, then initialises, sets up
 * ads, logs in, prepares videos and shows one reward video. Each asynchronous step is followed by
 * a GameHost.await call given a condition: either a flag that a listener raises or a count of
 * request bodies the backend has recorded. That keeps the calls in order: init, ad init, login,
 * prepare, show. Results only go to standard output, and the test asserts nothing.
 */
package com.valvivio.gsdk.example;

import android.app.Activity;
import android.app.Dialog;

import com.valvivio.gsdk.AdInitParam;
import com.valvivio.gsdk.GameHost;
import com.valvivio.gsdk.InitParam;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.R;
import com.valvivio.gsdk.ad.AdModule;
import com.valvivio.gsdk.ad.IRewardVideoAdListener;
import com.valvivio.gsdk.ad.RewardVideoAd;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.IAPICallListener;
import com.valvivio.gsdk.stub.GameBackend;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A game as the SDK's host: it starts the back-end stand-in, shows the consent dialog, logs in and
 * plays a reward video, printing each answer. Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void run() throws Exception {
        // The settings path is relative, so Paths.get resolves it against the working directory
        // the test is run from.
        GameBackend backend = new GameBackend("stubs/backend/backend.json");
        String host = backend.start();
        System.out.println("back end on " + host);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        InitParam param = new InitParam();
        param.chn = "example";
        // Both host fields get the stub's address, so requests sent through either one reach the
        // local server.
        param.host = host;
        param.debugHost = host;
        LWSDK.setumengAppID("example_umeng");
        LWSDK.setPrivacyUrl(host + "/privacy.html");
        LWSDK.setUserAgreementUrl(host + "/agreement.html");
        AtomicBoolean initDone = new AtomicBoolean();
        LWSDK.init(param, activity, new Printer("init", initDone));
        // The consent dialog is read straight after init returns, so this relies on init having
        // shown it by then; if no dialog was created, consent is null and the next line throws.
        Dialog consent = ShadowDialog.getLatestDialog();
        System.out.println("consent dialog showing: " + consent.isShowing());
        consent.findViewById(R.id.agree_checkbox).performClick();
        consent.findViewById(R.id.btn_enter).performClick();
        // Init answers through a Printer, which raises initDone only on success; a failed init
        // prints its code and message and leaves the flag false.
        GameHost.await(initDone::get);

        AdInitParam adParam = new AdInitParam();
        adParam.topOnAppID = "example_app";
        adParam.topOnAppKey = "example_key";
        AdModule.init(adParam, activity);

        AtomicBoolean loggedIn = new AtomicBoolean();
        LWSDK.login(new Printer("login", loggedIn));
        GameHost.await(loggedIn::get);
        System.out.println("uid: " + LWSDK.getUid() + ", skip_ad: " + LWSDK.getSkipAd());

        AdModule.getInstance().prepareAllVideoAd();
        // Preparing the videos should produce two report_apply_result requests; bodiesTo counts
        // what the backend has recorded at that path so far.
        GameHost.await(() -> backend.bodiesTo("/api/effect/report_apply_result").size() == 2);
        AtomicBoolean closed = new AtomicBoolean();
        AdModule.getInstance().showRewardVideo("reward_main", new IRewardVideoAdListener() {
            @Override
            public void onError(RewardVideoAd ad, int code, String message) {
                System.out.println("onError " + code + " " + message);
            }

            @Override
            public void onAdLoaded(RewardVideoAd ad) {
                System.out.println("onAdLoaded");
            }

            @Override
            public void onAdShow(RewardVideoAd ad) {
                System.out.println("onAdShow " + ad.getLoc());
            }

            @Override
            public void onAdClick(RewardVideoAd ad) {
                System.out.println("onAdClick");
            }

            @Override
            public void onAdClose(RewardVideoAd ad) {
                System.out.println("onAdClose, rewards watched: " + LWSDK.getAdDisplayRewardViedoTimes());
                // Only this callback raises closed; onError prints but leaves it false, so the
                // await below depends on a close arriving.
                closed.set(true);
            }

            @Override
            public void onAdComplete(RewardVideoAd ad) {
                System.out.println("onAdComplete");
            }

            @Override
            public void onAdVerify(RewardVideoAd ad, boolean verify) {
                System.out.println("onAdVerify " + verify);
            }
        });
        GameHost.await(closed::get);
        // After the show, the counts should reach three apply reports and one finish report, so
        // both are waited on before the line below prints them.
        GameHost.await(() -> backend.bodiesTo("/api/effect/report_apply_result").size() == 3
                && backend.bodiesTo("/api/effect/report_result").size() == 1);
        System.out.println("apply reports: " + backend.bodiesTo("/api/effect/report_apply_result").size()
                + ", finish reports: " + backend.bodiesTo("/api/effect/report_result").size());
        backend.stop();
    }

    /** Prints a call's answer; success raises done. */
    private static class Printer implements IAPICallListener {
        private final String call;
        /**
         * This flag is shared with the caller that awaits it, and AtomicBoolean makes the
         * listener's write visible to that other thread.
         */
        private final AtomicBoolean done;

        Printer(String call, AtomicBoolean done) {
            this.call = call;
            this.done = done;
        }

        @Override
        public void onSuccess(APIResponse resp) {
            System.out.println(call + " ok");
            done.set(true);
        }

        @Override
        public void onFail(int code, String message) {
            // A failure only prints, so done stays false.
            System.out.println(call + " failed: " + code + " " + message);
        }
    }
}
