package com.valvivio.gsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.IAPICallListener;
import com.valvivio.gsdk.stub.GameBackend;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The game's part in the tests: the back-end stand-in on a free loopback port, a plain activity
 * as the game's, and LWSDK set up on them.
 */
public abstract class GameHost {
    protected GameBackend backend;
    protected String host;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        backend = new GameBackend("stubs/backend/backend.json");
        // start returns the host URL that the SDK is pointed at.
        host = backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Empty privacy URLs let init answer before it returns, which initSdk relies on.
        LWSDK.setPrivacyUrl("");
        LWSDK.setUserAgreementUrl("");
        LWSDK.setumengAppID("umeng_test");
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    protected InitParam initParam() {
        InitParam param = new InitParam();
        param.chn = "test";
        param.host = host;
        // Both hosts are the same, so the results do not depend on the debug flag.
        param.debugHost = host;
        return param;
    }

    /** LWSDK.init with no privacy URLs, which succeeds at once. */
    protected void initSdk() {
        Answer answer = new Answer();
        LWSDK.init(initParam(), activity, answer);
        // There is no waiting here; the answer must already be in when init returns.
        assertTrue(answer.done());
    }

    protected APIResponse login() {
        // Fails the test unless login answered with success.
        return call(LWSDK::login).success();
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        // The limit is 10 s of wall time. Each round advances the main looper's clock by 50 ms, so
        // delayed posts run much faster than real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short sleep gives work on other threads time to post back.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Makes one call with a listener and waits for its answer. */
    protected static Answer call(Consumer<IAPICallListener> request) {
        Answer answer = new Answer();
        request.accept(answer);
        await(answer::done);
        return answer;
    }

    /** The one answer a listener gets, and the thread it came on. */
    public static class Answer implements IAPICallListener {
        public volatile APIResponse response;
        public volatile int failCode;
        public volatile String failMessage;
        public volatile boolean onMainThread;
        public volatile boolean failed;
        private volatile boolean done;

        @Override
        public void onSuccess(APIResponse response) {
            this.response = response;
            finish();
        }

        @Override
        public void onFail(int code, String message) {
            failCode = code;
            failMessage = message;
            failed = true;
            finish();
        }

        private void finish() {
            // Recorded so a test can check which thread the listener was called on.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        public boolean done() {
            return done;
        }

        public APIResponse success() {
            // A failed call fails the test and shows its code and message.
            assertTrue("failed: " + failCode + " " + failMessage, !failed);
            return response;
        }
    }
}
