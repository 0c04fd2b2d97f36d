/*
 * Tests the LWSDK and BasicAPI server calls against the GameHost backend: login and session reuse,
 * blocked devices, anti-addiction checks, stat events, daily counters, update and signature
 * checks, archives and labels, the generic request, ad reports, and two failure paths. Each test
 * starts with the SDK initialised but no user logged in. A result is read from the Answer that
 * call returns, either through success() or through its failed, failCode and failMessage fields.
 * Events that reach the server after the call returns are awaited by checking the request bodies
 * the backend recorded.
 */
package com.valvivio.gsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.valvivio.gsdk.ClassifyConfManager;
import com.valvivio.gsdk.DeviceInfo;
import com.valvivio.gsdk.GameHost;
import com.valvivio.gsdk.InitParam;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.netwok.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BasicApiTest extends GameHost {

    /**
     * Only init runs here and not login, so a test decides when to log in;
     * aNonZeroCodeFailsWithTheServersMessage depends on never logging in.
     */
    @Before
    public void init() {
        initSdk();
    }

    /**
     * Collects, in request order, the action of every data entry in /api/stat/event bodies with
     * this event_id. One request can add several actions; the array of two events in
     * eventsReachTheBackEnd adds two.
     */
    private List<String> actions(String eventId) {
        List<String> actions = new ArrayList<>();
        for (JSONObject body : backend.bodiesTo("/api/stat/event")) {
            if (body.optString("event_id").equals(eventId)) {
                JSONArray data = body.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    actions.add(data.optJSONObject(i).optString("action"));
                }
            }
        }
        return actions;
    }

    @Test
    public void loginRegistersANewUserAndSetsItUp() throws Exception {
        Answer answer = call(LWSDK::login);
        // The login answer must be delivered on the main thread.
        assertTrue(answer.onMainThread);
        JSONObject data = answer.success().data;
        assertTrue(data.getBoolean("register"));
        assertEquals(data.getString("hashed_uid"), LWSDK.getUid());
        assertEquals(data.getString("token"), APIInfo.getToken());
        assertEquals(0, LWSDK.getSkipAd());
        assertFalse(LWSDK.isAuditStatus());
        assertNotNull(ClassifyConfManager.getInstance().getADConfig("reward_main", "top_on"));
        // Login opens an online-time session with the action "OPEN" and also sends the
        // sdk_init__reg time-cost event.
        await(() -> backend.bodiesTo("/api/anti_addiction/check_online_time").size() == 1);
        assertEquals("OPEN", backend.bodiesTo("/api/anti_addiction/check_online_time").get(0).getString("action"));
        await(() -> actions("TIME_COST").contains("sdk_init__reg"));
    }

    @Test
    public void loginReadsTheUsersAdCountersAndSkipAd() throws Exception {
        String uid = login().data.getString("hashed_uid");
        // The counters are written with commit so they are on disk before the second login reads
        // them under the uid, uid+"video" and uid+"inter" keys.
        activity.getSharedPreferences("data_cache", 0).edit()
                .putInt(uid, 3).putInt(uid + "video", 2).putInt(uid + "inter", 1).commit();
        backend.settings.put("skip_ad", 1);
        login();
        assertEquals(3, LWSDK.getAdDisplayRewardViedoTimes());
        assertEquals(2, LWSDK.getAdDisplayViedoTimes());
        assertEquals(1, LWSDK.getAdDisplayInterTimes());
        assertEquals(1, LWSDK.getSkipAd());
    }

    @Test
    public void nextLaunchReusesTheSessionThroughCheckSession() throws Exception {
        JSONObject first = login().data;
        // Pause followed by a new init acts as the next launch. The second login must then use
        // check_session with the first session, and login_v2 must not be sent again.
        LWSDK.onPause();
        LWSDK.init(initParam(), activity, new Answer());
        login();
        assertEquals(1, backend.bodiesTo("/api/auth/check_session/v2").size());
        assertEquals(1, backend.bodiesTo("/api/auth/client/login_v2").size());
        String checkSession = null;
        // The loop keeps the session of the last check_session request found.
        for (JSONObject request : backend.requests) {
            if (request.getString("path").equals("/api/auth/check_session/v2")) {
                checkSession = request.getString("session");
            }
        }
        assertEquals(first.getString("session"), checkSession);
        assertEquals(first.getString("token"), APIInfo.getToken());
        assertEquals(first.getString("hashed_uid"), LWSDK.getUid());
    }

    @Test
    public void anUnknownTokenFallsBackToAFullLogin() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("LWSDK", 0);
        // The stored token is unknown to the backend, so check_session is tried once and then a
        // full login replaces the token.
        prefs.edit().putString("token", "forgotten").putString("session", "old").commit();
        LWSDK.init(initParam(), activity, new Answer());
        JSONObject data = login().data;
        assertEquals(1, backend.bodiesTo("/api/auth/check_session/v2").size());
        assertEquals(1, backend.bodiesTo("/api/auth/client/login_v2").size());
        assertEquals(data.getString("token"), APIInfo.getToken());
    }

    @Test
    public void aBlockedOpenidGetsTheExitDialogAndNoAnswer() throws Exception {
        // Blocking the device ID gives a dialog showing the backend's blocked_message, and the
        // login answer is never delivered.
        backend.settings.put("blocked_openids", new JSONArray().put(DeviceInfo.getDeviceID()));
        Answer answer = new Answer();
        LWSDK.login(answer);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(backend.settings.getString("blocked_message"),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertFalse(answer.done());
    }

    @Test
    public void aVerifiedMinorIsSentOfflineByTheHeartbeat() throws Exception {
        login();
        assertEquals("VERIFIED", call(a -> BasicAPI.antiAddictionRealNameVerify("小明", "110101201501010011", a))
                .success().data.getString("real_name_status"));
        // Once the minor is verified, the heartbeat reply asks play to stop, and the next login
        // shows the "防沉迷提醒" dialog.
        assertEquals(1, call(a -> LWSDK.heartBeat("HEARTBEAT", a)).success().data.getInt("should_stop_playing"));
        login();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("防沉迷提醒", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void eventsReachTheBackEnd() throws Exception {
        login();
        StatEventParam one = new StatEventParam();
        one.action = "open_shop";
        StatEventParam two = new StatEventParam();
        two.action = "buy";
        call(a -> LWSDK.reportEvent(one, a)).success();
        // The single event and the two-event array give the three leading actions open_shop,
        // open_shop, buy.
        call(a -> LWSDK.reportEvent(new StatEventParam[]{one, two}, a)).success();
        call(a -> LWSDK.reportUserGuide(1, a)).success();
        call(a -> LWSDK.reportSkipGuide(2, a)).success();
        call(a -> LWSDK.reportEnterStage(3, a)).success();
        call(a -> LWSDK.reportEndStage(3, 1, 0, 2, 40, a)).success();
        assertEquals(Arrays.asList("open_shop", "open_shop", "buy", "new_user_guide", "skip_guide", "enter_stage", "end_stage"),
                actions("USER_ACTION"));
        LWSDK.onStop();
        LWSDK.onDestroy();
        // Stop and destroy each send one ACTIVE_TIME action. Their order is not fixed, so only
        // membership is checked.
        await(() -> actions("ACTIVE_TIME").size() == 2);
        assertTrue(actions("ACTIVE_TIME").containsAll(Arrays.asList("enter_bg", "exit")));
    }

    @Test
    public void dailyCountStartsAtZeroAndIncrementAddsOne() {
        login();
        // A counter key that was never used reads 0, and each incrDailyCount adds 1.
        assertEquals(0.0, call(a -> LWSDK.getDailyCount("spin", a)).success().data.optDouble("count"), 0);
        assertEquals(1.0, call(a -> LWSDK.incrDailyCount("spin", a)).success().data.optDouble("count"), 0);
        assertEquals(1.0, call(a -> LWSDK.getDailyCount("spin", a)).success().data.optDouble("count"), 0);
    }

    @Test
    public void updateCheckAndSignatureCheck() throws Exception {
        login();
        JSONObject update = call(LWSDK::checkAndroidUpdate).success().data;
        assertTrue(update.getBoolean("need_update"));
        assertEquals(backend.settings.getString("latest_version_url"), update.getString("url"));
        // The update reply points at the backend's latest_version_url, and the signature check
        // comes back as not valid.
        assertFalse(call(LWSDK::verifyApkSign).success().data.getBoolean("valid"));
    }

    @Test
    public void ipRegionAndServerTime() throws Exception {
        assertEquals("127.0.0.1", call(LWSDK::getClientIp).success().data.getString("ip"));
        assertEquals("127.0.0.1", call(LWSDK::getClientIPAndRegion).success().data.getString("ip"));
        long serverTime = Long.parseLong(call(LWSDK::getServeTime).success().data.getString("timestamp"));
        // No login is needed here. The server time must be within 5 seconds of the local clock in
        // whole seconds.
        assertTrue(Math.abs(serverTime - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void archiveAndLabelsAreKept() throws Exception {
        login();
        JSONObject archive = new JSONObject().put("gold", 10);
        // With true the reply keeps version 7; with false the same version argument comes back as
        // 8.
        assertEquals(7, call(a -> LWSDK.updateArchiveInfo(archive, 7, true, a)).success().data.getInt("version"));
        assertEquals(8, call(a -> LWSDK.updateArchiveInfo(archive, 7, false, a)).success().data.getInt("version"));
        call(a -> LWSDK.setUserLabels(new ArrayList<>(Arrays.asList("whale", "new")), a)).success();
        // Labels come back in the order they were set.
        assertEquals("[\"whale\",\"new\"]", call(LWSDK::getUserLabels).success().data.getJSONArray("labels").toString());
    }

    @Test
    public void genericRequestPassesTheReplyOn() throws Exception {
        login();
        APIResponse resp = call(a -> BasicAPI.request("/api/lottery/incr_daily_count", "{\"counter_key\":\"box\"}",
                HttpMethod.HTTP_METHOD_POST, true, a)).success();
        // The reply payload "1" is not a JSON object, so it arrives only as strData and data stays
        // null.
        assertEquals("1", resp.strData);
        assertNull(resp.data);
    }

    @Test
    public void adReportsReachTheBackEnd() throws Exception {
        login();
        String eid = call(a -> BasicAPI.reportApplyResult("reward_main", "top_on", "b_reward_1", "reward_video", 1, 100, null, a))
                .success().data.getString("server_eid");
        assertFalse(eid.isEmpty());
        // The server_eid from the apply report is passed on to the finish report. Of the two gap
        // arguments, -1 leaves ad_type_gap out of the body, while 30 is sent as ad_id_gap.
        call(a -> BasicAPI.reportFinishAdVideo("reward_main", "top_on", "b_reward_1", "reward_video", 0, 15, 15, eid, null, -1, 30, a)).success();
        JSONObject finish = backend.bodiesTo("/api/effect/report_result").get(0);
        assertEquals(eid, finish.getString("server_eid"));
        assertFalse(finish.has("ad_type_gap"));
        assertEquals(30, finish.getInt("ad_id_gap"));
    }

    @Test
    public void anUnreachableHostFails() {
        InitParam param = initParam();
        // The backend is stopped before init, so the request cannot connect and fails with code -1
        // and a non-null message.
        backend.stop();
        LWSDK.init(param, activity, new Answer());
        Answer answer = call(LWSDK::getServeTime);
        assertTrue(answer.failed);
        assertEquals(-1, answer.failCode);
        assertNotNull(answer.failMessage);
    }

    @Test
    public void aNonZeroCodeFailsWithTheServersMessage() {
        // No user is logged in, so the server answers with code 10001, and that code and its
        // message are passed through unchanged.
        Answer answer = call(LWSDK::getUserLabels);
        assertTrue(answer.failed);
        assertEquals(10001, answer.failCode);
        assertEquals("登录已失效，请重新登录", answer.failMessage);
    }
}
