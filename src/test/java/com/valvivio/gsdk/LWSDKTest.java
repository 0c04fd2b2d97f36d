/*
 * Robolectric tests that call the SDK's static entry points from a host activity and check what a
 * user or the log would see. They cover the first-launch consent dialog with its links, its exit
 * button and its web page, the real-name dialog and the requests it sends, analytics calls written
 * under the MobclickAgent log tag, device and channel queries, and the market intent. The
 * activity, backend, host, initSdk, login and await come from GameHost. Helpers such as
 * showConsent and showRealNameDialog bring the UI to the state a test needs. Tests use await
 * wherever the effect lands after the call returns.
 */
package com.valvivio.gsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.valvivio.gsdk.api.APIInfo;
import com.valvivio.gsdk.utils.MiitHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LWSDKTest extends GameHost {
    /**
     * The consent links are checked against these values, so both URLs are set before init builds
     * the dialog.
     */
    private static final String PRIVACY_URL = "https://example.invalid/privacy";
    private static final String AGREEMENT_URL = "https://example.invalid/agreement";

    /**
     * The URLs are set before init because init is what opens the consent dialog. The method
     * returns whatever dialog ShadowDialog saw last, so the result is the consent dialog only when
     * init actually opened one.
     */
    private Dialog showConsent(Answer answer) {
        LWSDK.setPrivacyUrl(PRIVACY_URL);
        LWSDK.setUserAgreementUrl(AGREEMENT_URL);
        LWSDK.init(initParam(), activity, answer);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The phrase must occur in the dialog text. It has to be covered by exactly one colour span,
     * which makes it look like a link, and the first ClickableSpan over the same range is returned
     * so a test can click it.
     */
    private static ClickableSpan linkAt(TextView text, String phrase) {
        Spanned spanned = (Spanned) text.getText();
        int start = spanned.toString().indexOf(phrase);
        ForegroundColorSpan[] colours = spanned.getSpans(start, start + phrase.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        // Indexing with [0] throws if the coloured phrase has no ClickableSpan.
        return spanned.getSpans(start, start + phrase.length(), ClickableSpan.class)[0];
    }

    /**
     * The messages keep their log order, so tests can compare the exact sequence of analytics
     * calls rather than only checking that they are present.
     */
    private List<String> umengLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void firstLaunchAsksForConsentOnce() {
        Answer answer = new Answer();
        Dialog dialog = showConsent(answer);
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.tv_privacy_btn);
        linkAt(text, activity.getString(R.string.sdk_privacy_tips_key));
        linkAt(text, activity.getString(R.string.sdk_userAgreement_tips_key));

        // Pressing enter before the box is ticked must only show the toast; the init answer stays
        // pending.
        dialog.findViewById(R.id.btn_enter).performClick();
        assertEquals("请查看并同意隐私政策才能进入游戏哦~", ShadowToast.getTextOfLatestToast());
        assertFalse(answer.done());

        dialog.findViewById(R.id.agree_checkbox).performClick();
        dialog.findViewById(R.id.btn_enter).performClick();
        // After the box is ticked the same button closes the dialog and completes init, and
        // APIInfo then points at the test host.
        assertFalse(dialog.isShowing());
        assertTrue(answer.done());
        assertEquals(host, APIInfo.getHost());

        // The reset clears the last-dialog record, so the null check below proves the second init
        // opened no dialog at all.
        ShadowDialog.reset();
        Answer next = new Answer();
        // A second init in the same process is answered at once, because the earlier consent was
        // kept.
        LWSDK.init(initParam(), activity, next);
        assertTrue(next.done());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void consentExitEndsTheProcess() {
        // Clearing the killed list first means wasKilled can only be true because of the exit
        // click.
        ShadowProcess.clearKilledProcesses();
        showConsent(new Answer()).findViewById(R.id.btn_exit).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aLinkOpensItsPageInTheWebDialog() {
        Dialog consent = showConsent(new Answer());
        TextView text = consent.findViewById(R.id.tv_privacy_btn);
        linkAt(text, activity.getString(R.string.sdk_userAgreement_tips_key)).onClick(text);
        // The web dialog shows up after the click returns, so the test waits until the latest
        // dialog is a different one.
        await(() -> ShadowDialog.getLatestDialog() != consent);
        Dialog web = ShadowDialog.getLatestDialog();
        FrameLayout container = web.findViewById(R.id.web_view_container);
        // The WebView is looked up as the first child of the container, which means the dialog
        // must add it there.
        WebView webView = (WebView) container.getChildAt(0);
        // The agreement phrase must load the agreement URL and not the privacy URL.
        assertEquals(AGREEMENT_URL, shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.btn_close).performClick();
        assertFalse(web.isShowing());
    }

    /**
     * Each call runs initSdk and login again, then opens the verify dialog, fills both fields and
     * submits. The dialog is returned so the caller can wait for it to close or for an error
     * dialog to appear above it.
     */
    private AlertDialog showRealNameDialog(String name, String personId) {
        initSdk();
        login();
        LWSDK.showPrivacyBeginNameVerify();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.personId)).setText(personId);
        dialog.findViewById(R.id.agree_submit).performClick();
        return dialog;
    }

    /**
     * The error comes as a newer AlertDialog, so the method waits until the latest one differs
     * from the verify dialog and then reads its message.
     */
    private static String awaitErrorMessage(AlertDialog verifyDialog) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != verifyDialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void realNameVerifiedClosesTheDialogAndStartsTheHeartbeat() {
        // Requests are cleared first, so the counts below cover only this verification and the
        // login inside showRealNameDialog.
        backend.requests.clear();
        AlertDialog dialog = showRealNameDialog("张三", "110101199003070011");
        await(() -> !dialog.isShowing());
        // Two online-time checks are expected: one is sent by that login (BasicApiTest sees one
        // per login) and one by the heartbeat started after verification.
        assertEquals(2, backend.bodiesTo("/api/anti_addiction/check_online_time").size());
        // No log line may contain the entered name or ID number.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("张三") || item.msg.contains("110101199003070011"));
        }
    }

    @Test
    public void realNameRefusedOrTooLongShowsAnError() {
        // This ID differs from the accepted one only in its last digit, and it is refused.
        AlertDialog refused = showRealNameDialog("张三", "110101199003070012");
        assertEquals("姓名未输入，身份证输入不符合规范或名字与身份证不符!", awaitErrorMessage(refused));
        // The verify dialog stays open after an error, so the user can correct the input.
        assertTrue(refused.isShowing());

        AlertDialog noName = showRealNameDialog("", "110101199003070011");
        assertEquals("姓名未输入，身份证输入不符合规范或名字与身份证不符!", awaitErrorMessage(noName));

        // Requests are cleared again so that the emptiness check below only covers the too-long
        // attempt.
        backend.requests.clear();
        // The ID is 31 characters long (18 plus 13). It is rejected on length alone: its message
        // differs from the refusal message and no verify request is sent.
        AlertDialog tooLong = showRealNameDialog("张三", "1101011990030700111101011990030");
        assertEquals("身份证输入长度过长!", awaitErrorMessage(tooLong));
        assertTrue(backend.bodiesTo("/api/anti_addiction/real_name_verify").isEmpty());
    }

    @Test
    public void channelEventsReachUmeng() {
        initSdk();
        // The log is cleared after init, so only the four calls below are compared, in the order
        // they were made.
        ShadowLog.clear();
        LWSDK.reportLevelUp();
        LWSDK.reportPurchase();
        LWSDK.onResume();
        LWSDK.onPause();
        assertEquals(List.of("onEvent level_up", "onEvent payment", "onResume", "onPause"), umengLog());
    }

    @Test
    public void loginSignsInToUmengAndReportsRegistration() {
        initSdk();
        // This setting is static and would carry over into later tests, so the test switches it
        // off again at the end.
        LWSDK.setIsActiveUserReportRegister(true);
        ShadowLog.clear();
        login();
        // Login first signs the uid in to analytics and only then reports registration.
        assertEquals(List.of("onProfileSignIn " + LWSDK.getUid(), "onEvent register"), umengLog());
        LWSDK.setIsActiveUserReportRegister(false);
    }

    @Test
    public void deviceAnswers() throws Exception {
        // The CHANNEL_CLASS meta-data is installed before initSdk so that init can read it.
        ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
        appInfo.metaData = new Bundle();
        appInfo.metaData.putString("CHANNEL_CLASS", "com.example.Channel");
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        packageInfo.applicationInfo = appInfo;
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        initSdk();
        assertEquals("wifi", LWSDK.getNetwork());
        // Clearing the active network changes the answer to "none", which shows that getNetwork
        // reads connectivity on each call instead of keeping the value from init.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", LWSDK.getNetwork());
        assertEquals("android", LWSDK.getPlatform());
        assertEquals("com.example.Channel", LWSDK.getChannelClass());
        // The device ID must be the same on repeated calls.
        assertEquals(DeviceInfo.getDeviceID(), DeviceInfo.getDeviceID());

        // OnSupport with true and a supplier must leave the helper reporting support; the callback
        // passed to the constructor does nothing here.
        MiitHelper helper = new MiitHelper(ids -> { });
        helper.OnSupport(true, new IdSupplier() {
            @Override public String getOAID() { return "oaid"; }
            @Override public String getVAID() { return ""; }
            @Override public String getAAID() { return ""; }
        });
        assertTrue(helper.getIsSupport());
    }

    @Test
    public void openMarketStartsTheMarketIntent() {
        initSdk();
        LWSDK.openMarketWithPkgName("com.example.game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());

        // With activity checking on, startActivity throws when nothing can resolve the intent.
        // openMarketWithPkgName must absorb that and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        LWSDK.openMarketWithPkgName("com.example.game");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
