package com.valvivio.gsdk;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.valvivio.gsdk.api.APIResponse;

/**
 * Hands the SDK's channel events to Umeng, each under an event id named for it.
 */
public class ChannelReporter {

    /**
     * After a successful login the user is signed in to Umeng; a first login is also reported as
     * a registration when the game asked for that.
     */
    public static void onLogin(APIResponse resp) {
        // A failed login, or one without data, signs nobody in and reports no registration.
        if (resp.code != 0 || resp.data == null) {
            return;
        }
        MobclickAgent.onProfileSignIn(resp.data.optString("hashed_uid"));
        // The game's switch is checked first; a reply without the register flag reads as false, so
        // it never counts as a registration.
        if (LWSDK.getIsActiveUserReportRegister() && resp.data.optBoolean("register", false)) {
            onRegister();
        }
    }

    public static void onRegister() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "register");
    }

    public static void onBehavior() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "key_behavior");
    }

    public static void onReportAllBehavior(int dayAge) {
        // The day age goes as the event's label, so 3 is sent as "3".
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "retention", String.valueOf(dayAge));
    }

    public static void onGameWatchRewardVideo() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "watch_reward_video");
    }

    public static void onWatchAppAd() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "watch_app_ad");
    }

    public static void reportLevelUp() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "level_up");
    }

    public static void reportPayment() {
        MobclickAgent.onEvent(LWSDK.getGameActivity(), "payment");
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }
}
