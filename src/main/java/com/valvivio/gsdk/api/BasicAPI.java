/*
 * Wraps the SDK's server endpoints: most public methods build a JSON body stamped with the current
 * time in whole seconds and the stored token. They send it through NetworkManager on a Dispatcher
 * background task and pass the outcome to an IAPICallListener on the game activity's UI thread.
 * login sets up the shared state the other calls rely on: it reuses the stored session once
 * checkSession accepts it, or falls back to innerLogin, which saves a new token and session in
 * APIInfo. A successful login also loads per-user ad counters from SharedPreferences, keeps the
 * skip_ad flag for getSkipAd, and starts either real-name verification or the heartbeat. Server
 * failures reach onFail with the server's code, and exceptions caught in a request path yield code
 * 99 with a generic message.
 */
package com.valvivio.gsdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.valvivio.gsdk.ChannelReporter;
import com.valvivio.gsdk.DeviceInfo;
import com.valvivio.gsdk.LWSDK;
import com.valvivio.gsdk.netwok.HttpMethod;
import com.valvivio.gsdk.netwok.LWHttpResponse;
import com.valvivio.gsdk.netwok.NetworkManager;
import com.valvivio.gsdk.utils.Dispatcher;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类负责 服务器上基础API 的请求,不保存数据
 * 不是必须API
 *
 */
public class BasicAPI {
    /**
     * Relative endpoint paths; each is handed as-is to NetworkManager.createLWHttpRequest, which
     * builds the request from it.
     */
    private static String userLoginUrl = "/api/auth/client/login_v2";
    private static String userLabelsUrl = "/api/user/labels";
    private static String setUserLabelUrl = "/api/user/set_labels";
    private static String getDailyCountUrl = "/api/lottery/get_daily_count";
    private static String incrDailyCountUrl = "/api/lottery/incr_daily_count";
    private static String checkSessionUrl = "/api/auth/check_session/v2";
    private static String reportEventUrl = "/api/stat/event";
    private static String checkApkUpdateUrl = "/api/update/check_apk_update";
    private static String verifyApkSignUrl = "/api/client/verify";
    private static String updateArchiveInfoUrl = "/api/user/asset/update";
    private static String getClientIpUrl = "/api/ip";
    private static String getIpAndRegionUrl = "/api/ip_region";
    private static String getServeTimeUrl = "/api/timestamp";
    private static String reportApplyResultUrl = "/api/effect/report_apply_result";
    private static String reportFinishAdVideoUrl = "/api/effect/report_result";
    private static String antiAddictionRealNameVerifyUrl = "/api/anti_addiction/real_name_verify";
    private static String antiAddictionCheckOnlineTimeUrl = "/api/anti_addiction/check_online_time";
    /**
     * Set only by a successful login from the server's skip_ad field, and 0 when that field is
     * absent; getSkipAd returns 0 until a login has succeeded.
     */
    private static int skipAd;


    /**
     * 通过api登录,如果session或token为空,则调用innerLogin方法,否则校验session
     */
    public static void login(final IAPICallListener listener) {
        // The network work runs off the UI thread; only the final result handling is posted back
        // to the game activity.
        Dispatcher.runAsync(() -> {
            APIResponse resp;
            String session = APIInfo.getSession();
            String token = APIInfo.getToken();
            // A missing or empty session or token means there is nothing to validate, so a full
            // login is done; otherwise the stored session is installed first so checkSession is
            // sent with it.
            if (session == null || session.isEmpty() || token == null || token.isEmpty()) {
                resp = innerLogin();
            } else {
                NetworkManager.getInstance().setHttpSession(session);
                // checkSession itself falls back to innerLogin when the server rejects the token,
                // so resp here is always either a valid login payload or an error.
                resp = checkSession(token);
            }

            // The game activity is read after the network call and is needed both to post to the
            // UI thread and to open the SharedPreferences below.
            Activity gameActivity = LWSDK.getGameActivity();
            gameActivity.runOnUiThread(() -> {
                //打点
                ChannelReporter.onLogin(resp);


                // Code 0 only comes from innerLogin or checkSession returning their response data,
                // so resp.data is set whenever this branch is taken.
                int code = resp.code;
                if (code == 0) {
                    String realNameStatus = resp.data.optString("real_name_status");
                    int status = resp.data.optInt("anti_addiction_status");
                    // A new 32-character hex id (a random UUID with its dashes removed) is
                    // generated on every successful login, including ones that reuse a session.
                    String uUid = UUID.randomUUID().toString().replace("-", "");
                    LWSDK.setUUid(uUid);
                    // Real-name verification is shown only when the user is unverified and
                    // anti_addiction_status is 1; in every other case the heartbeat starts
                    // instead, so the two never run together from here.
                    if (realNameStatus.equals("NOT_VERIFY") && status == 1) {
                        LWSDK.showPrivacyBeginNameVerify();
                    } else {
                        // The first heartbeat is sent with action OPEN; its reply decides whether
                        // play may continue.
                        LWSDK.heartBeat("OPEN", new IAPICallListener() {
                            @Override
                            public void onSuccess(APIResponse heartBeat) {
                                // should_stop_playing defaults to 0 when missing, so an absent
                                // field keeps the heartbeat loop running.
                                int status = heartBeat.data.optInt("should_stop_playing", 0);
                                if (status == 1) {
                                    //强制下线
                                    if (LWSDK.getGameActivity() != null) {
                                        // The dialog is not cancelable and its only button ends
                                        // the process, so the user cannot dismiss it and keep
                                        // playing.
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LWSDK.getGameActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                        alertDialogBuilder.setTitle("防沉迷提醒");
                                        alertDialogBuilder.setMessage("根据我国相关法律法规以及我司青少年保护政策，您当前时间段不可进行游戏，请下线休息");
                                        alertDialogBuilder.setPositiveButton("下线休息", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.show();
                                    }
                                } else {
                                    // Any reply other than should_stop_playing == 1 hands over to
                                    // LWSDK's repeating heartbeat.
                                    LWSDK.circulateHeartBeat();
                                }
                            }

                            // A failed first heartbeat is ignored, so the repeating heartbeat is
                            // not started in that case.
                            @Override
                            public void onFail(int errno, String errmsg) {
                            }
                        });
                    }
                    // Falls back to the literal "uid" when hashed_uid is missing, so all such
                    // users share the same cached counters.
                    String uid = resp.data.optString("hashed_uid", "uid");
                    Log.i("LWSDK", "uid:" + uid);
                    // Ad display counts are cached per user in the private "data_cache"
                    // preferences under the uid plus a suffix; for uid "abc" the keys are "abc"
                    // (rewarded video), "abcvideo" and "abcinter", each defaulting to 0.
                    SharedPreferences sp = gameActivity.getSharedPreferences("data_cache", Context.MODE_PRIVATE);
                    int num = sp.getInt(uid, 0);
                    // The uid is set before the counters so LWSDK has the current user when it
                    // receives the restored counts.
                    LWSDK.setUid(uid);
                    LWSDK.setAdDisplayRewardViedoTimes(num);
                    num = sp.getInt(uid + "video", 0);
                    LWSDK.setAdDisplayViedoTimes(num);
                    num = sp.getInt(uid + "inter", 0);
                    LWSDK.setAdDisplayInterTimes(num);

                    // Stored in the static field so later callers can read it through getSkipAd
                    // without keeping the login response.
                    skipAd = resp.data.optInt("skip_ad", 0);
                    Log.i("LWSDK", "skipAd:" + skipAd);

                    int userDayAge = resp.data.optInt("user_day_age", 0);
                    // Only a day age from 1 to 6 inclusive triggers the behavior report; for
                    // example 3 is reported as 3, while 0 or 7 is skipped.
                    if (userDayAge <= 6 && userDayAge >= 1) {
                        Log.i("LWSDK", "进入次留上报");
                        ChannelReporter.onReportAllBehavior(userDayAge);
                    }


                    // The caller's listener is told of success only after all the state above has
                    // been set up.
                    listener.onSuccess(resp);
                } else {
                    String msg = resp.message;
                    // Code 10017 never reaches the listener: the server message is shown in a
                    // dialog whose only button ends the process.
                    if (code == 10017) {
                        //不通过,弹出提示
                        Log.e("LWSDK", "code:" + code + ",msg:" + msg);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(gameActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        alertDialogBuilder.setMessage(msg);
                        alertDialogBuilder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.show();
                    } else {
                        // Any other failure, including 99 from a caught exception, is passed to
                        // the caller with the server's message.
                        listener.onFail(code, msg);
                    }
                }
            });
        });
    }


    /**
     * 调用登录接口,获取session(会话)
     */
    private static APIResponse innerLogin() {
        // The outer try turns any exception, including a missing token, session or conf in the
        // reply, into code 99 with a generic message.
        try {
            try {
                //登录接口前,最多等待1秒以获取 imei和oaid
                DeviceInfo.getCountDownLatch().await(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A wait that is interrupted or fails only prints a trace; login goes on with
                // whatever device ids are ready.
                e.printStackTrace();
            }
            // The start time is taken before the network request so the reported cost covers the
            // whole login; since both ends are whole seconds, a login from 1000 to 1002 reports
            // cost 2 and anything under a second can show 0.
            long countTime = System.currentTimeMillis() / 1000;
            String openId = DeviceInfo.getDeviceID();

            String imei = DeviceInfo.getImei();
            String oaid = DeviceInfo.getOaid();
            JSONObject requestBody = new JSONObject();
            requestBody.put("openid", openId);
            requestBody.put("imei", imei);
            requestBody.put("oaid", oaid);

            // The ad module is looked up by reflection so login still works when it is not
            // bundled; only ClassNotFoundException is swallowed here, while other reflection
            // errors reach the outer catch and fail the login with 99.
            JSONArray adPlatforms = new JSONArray();
            try {
                Class remoteClass = Class.forName("com.valvivio.gsdk.ad.AdManager");
                Method method = remoteClass.getMethod("getSupportAdPlatforms");
                String[] platforms = (String[])method.invoke(null);
                for (String platform: platforms) {
                    adPlatforms.put(platform);
                }
            }catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // An empty array is sent when the ad class is absent.
            requestBody.put("ad_platforms", adPlatforms);
            requestBody.put("android_id", DeviceInfo.getAndroidID());
            requestBody.put("attribution_mode", APIInfo.getAttributionMode());
            // A random throwaway session is installed before the login request, because the real
            // session only comes back in its reply.
            String httpSession = UUID.randomUUID().toString().replace("-", "");
            NetworkManager.getInstance().setHttpSession(httpSession);
            String data = requestBody.toString();


            HttpURLConnection urlConnection = NetworkManager.getInstance()
                    .createLWHttpRequest(userLoginUrl, data, HttpMethod.HTTP_METHOD_POST, true);
            // Unlike the other requests, this call passes a third true flag to
            // processLWHttpResponse.
            LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true, true);

            int code = resp.code;
            // On a server error the message is logged and returned with a null data object, which
            // login then passes to the listener.
            if (code != 0) {
                Log.e("LWSDK", resp.message);
                return new APIResponse(code, resp.message, null);
            }

            //埋点上报注册或登录接口
            StatEventParam param = new StatEventParam();
            // The register flag in the reply selects which action is logged, so new and returning
            // users are counted separately.
            param.action = resp.data.optBoolean("register", false) ? "sdk_init__reg" : "sdk_init__login";
            param.timestamp = System.currentTimeMillis() / 1000;
            param.ext = new JSONObject();
            param.ext.put("cost", param.timestamp - countTime);
            // res is always 0 here because non-zero codes returned earlier.
            param.ext.put("res", resp.code);
            // The timing event is sent in the background under the TIME_COST event id; its outcome
            // is only logged and does not change the login result.
            BasicAPI.reportEvent(param, "TIME_COST", new IAPICallListener() {
                @Override
                public void onSuccess(APIResponse resp) {
                    Log.i("LWSDK", param.action + " report success");
                }

                @Override
                public void onFail(int errno, String errmsg) {
                    Log.e("LWSDK", "login report err: " + errmsg);
                }
            });

            JSONObject rspData = resp.data;

            // getString throws when token or session is missing, which ends in the 99 response
            // through the outer catch.
            String token = rspData.getString("token");
            String session = rspData.getString("session");
            APIInfo.setToken(token);
            APIInfo.setSession(session);
            // The server session replaces the throwaway one, so every later request carries it.
            NetworkManager.getInstance().setHttpSession(APIInfo.getSession());

            // Any audit_status above 0 turns audit mode on; 0 or below turns it off.
            LWSDK.setAuditStatus(rspData.getJSONObject("conf").getInt("audit_status") > 0);

            /**
             * 初始化 conf
             */
            try {
                // The conf object is passed as a JSON string to the config manager's singleton,
                // reached by reflection; when that class is not bundled this step is skipped.
                Class remoteClass = Class.forName("com.valvivio.gsdk.ClassifyConfManager");
                Method methodInstance = remoteClass.getMethod("getInstance");
                Object instance = methodInstance.invoke(null);
                Method methodInitConf = remoteClass.getMethod("initConf", new Class[]{String.class});

                methodInitConf.invoke(instance, new Object[]{rspData.getJSONObject("conf").toString()});
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // The full reply data is returned so login can read its status, uid and ad fields.
            return new APIResponse(0, null, rspData);
        } catch (Exception e) {
            e.printStackTrace();
            return new APIResponse(99, "未知错误", null);
        }
    }


    /**
     * Validates the stored token with the server and, on any rejection, performs a fresh login
     * instead, so callers get a usable login result either way.
     */
    private static APIResponse checkSession(String token) {
        try {
            // Start time in seconds for the cost field of the sdk_init__cs event.
            long countTime = System.currentTimeMillis() / 1000;
            JSONObject requestBody = new JSONObject();
            // The timestamp is cast to int seconds, the same form every other request body in this
            // class uses.
            requestBody.put("t", (int)(System.currentTimeMillis() / 1000));
            requestBody.put("token", token);
            // The supported ad platforms are sent with the same reflective lookup and fallback as
            // in innerLogin.
            JSONArray adPlatforms = new JSONArray();
            try {
                Class remoteClass = Class.forName("com.valvivio.gsdk.ad.AdManager");
                Method method = remoteClass.getMethod("getSupportAdPlatforms");
                String[] platforms = (String[])method.invoke(null);
                for (String platform: platforms) {
                    adPlatforms.put(platform);
                }
            }catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            requestBody.put("ad_platforms", adPlatforms);

            HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(checkSessionUrl, requestBody.toString(),
                    HttpMethod.HTTP_METHOD_POST, true);
            LWHttpResponse httpResp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
            // Any non-zero code is treated as an invalid session and answered with a full login
            // rather than an error.
            if (httpResp.code != 0) {
                return innerLogin();
            } else {
                JSONObject rspData = httpResp.data;
                // ttl is required; a reply without it throws and becomes the 99 response.
                final int ttl = rspData.getInt("ttl");
                // A ttl of 0 or less means the session is no longer usable, so a fresh login
                // replaces it.
                if (ttl > 0) {
                    LWSDK.setAuditStatus(rspData.getJSONObject("conf").getInt("audit_status") > 0);
                    //埋点上报session校验接口
                    StatEventParam param = new StatEventParam();
                    param.action = "sdk_init__cs";
                    param.timestamp = System.currentTimeMillis() / 1000;
                    param.ext = new JSONObject();
                    param.ext.put("cost", param.timestamp - countTime);
                    // res is always 0 because only successful replies reach this point.
                    param.ext.put("res", httpResp.code);
                    BasicAPI.reportEvent(param, "TIME_COST", new IAPICallListener() {
                        @Override
                        public void onSuccess(APIResponse resp) {
                        }

                        @Override
                        public void onFail(int errno, String errmsg) {
                            Log.e("LWSDK", "login report err: " + errmsg);
                        }
                    });
                    /**
                     * 初始化 conf
                     */
                    try {
                        // Same reflective conf initialization as after a fresh login, so both
                        // paths leave the config manager set up.
                        Class remoteClass = Class.forName("com.valvivio.gsdk.ClassifyConfManager");
                        Method methodInstance = remoteClass.getMethod("getInstance");
                        Object instance = methodInstance.invoke(null);
                        Method methodInitConf = remoteClass.getMethod("initConf", new Class[]{String.class});

                        methodInitConf.invoke(instance, new Object[]{rspData.getJSONObject("conf").toString()});
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    return new APIResponse(0, null, rspData);
                } else {
                    return innerLogin();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new APIResponse(99, "未知错误", null);
        }
    }


    /**
     * 上报单个事件, 指定事件id
     */

    public static void reportEvent(StatEventParam param, String eventId, IAPICallListener listener) {
        // Wraps the single event in a one-element array under the given event id.
        reportEvent(new StatEventParam[]{param}, eventId, listener);
    }


    /**
     * 上报用户事件
     */

    public static void reportEvent(StatEventParam param, IAPICallListener listener) {

        // Single-event form that ends up using the default USER_ACTION event id.
        reportEvent(new StatEventParam[]{param}, listener);
    }

    /**
     * 上报用户事件
     */
    public static void reportEvent(StatEventParam[] params, IAPICallListener listener) {
        // USER_ACTION is the default event id for user-behavior events.
        reportEvent(params, "USER_ACTION", listener);
    }

    /**
     * 上报用户事件
     */
    public static void reportEvent(
            final StatEventParam[] params,
            final String eventId,
            final IAPICallListener listener) {
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                // Millisecond time converted to whole seconds for t; each event carries its own
                // timestamp as set by the caller.
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("event_id", eventId);
                JSONArray dataArr = new JSONArray();
                // Events are sent together in one request, in array order; an empty array still
                // sends a request with an empty data list.
                for (StatEventParam param : params) {
                    JSONObject data = new JSONObject();
                    data.put("timestamp", param.timestamp);
                    data.put("action", param.action);
                    data.put("ext", param.ext);
                    dataArr.put(data);
                }
                requestBody.put("data", dataArr);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(reportEventUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                // Needs a game activity at reply time; the result is posted to its UI thread.
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                // An exception while building or sending the request is reported as 99 from the
                // background task rather than the UI thread.
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     * 上报模块事件
     */
    public static void reportEvent(
            final ModuleEventParam[] params,
            final String eventId,
            final IAPICallListener listener) {
        // Module events use the same envelope as user events but each entry carries duration,
        // mod_session and module instead of ext.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("event_id", eventId);
                JSONArray dataArr = new JSONArray();
                for (ModuleEventParam param : params) {
                    JSONObject data = new JSONObject();
                    data.put("timestamp", param.timestamp);
                    data.put("action", param.action);
                    data.put("duration", param.duration);
                    data.put("mod_session", param.modSession);
                    data.put("module", param.module);
                    dataArr.put(data);
                }
                requestBody.put("data", dataArr);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(reportEventUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }


    /**
     * 查询某个计数器的数值
     */
    public static void getDailyCount(final String counterKey, final IAPICallListener listener) {
        // Reads a server-side counter; the server replies with a bare value in strData rather than
        // a JSON object.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                // The counter is chosen by the caller's key; nothing here checks it.
                requestBody.put("counter_key", counterKey);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(getDailyCountUrl, requestBody.toString(),
                        HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {

                        JSONObject data = new JSONObject();
                        try {
                            // The raw string is parsed to a double and wrapped as {"count":
                            // value}, so "3" becomes 3.0; a non-numeric reply throws
                            // NumberFormatException, which this catch for JSONException does not
                            // handle.
                            data.put("count", Double.parseDouble(resp.strData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The listener gets the wrapped object, not the server's data field.
                        listener.onSuccess(new APIResponse(resp.code, resp.message, data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }


    /**
     * 将持久计数器的值+1, 注意数值为浮点数, 可能需要和0比较
     */
    public static void incrDailyCount(final String counterKey, final IAPICallListener listener) {
        // Increments the counter on the server and returns the new value in the same {"count":
        // double} shape as getDailyCount.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("counter_key", counterKey);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(incrDailyCountUrl, requestBody.toString(),
                        HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {

                        JSONObject data = new JSONObject();
                        try {
                            // Compare the count as a double; an increment from 0 comes back as
                            // 1.0.
                            data.put("count", Double.parseDouble(resp.strData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onSuccess(new APIResponse(resp.code, resp.message, data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }


    /**
     * 检查版本更新
     */
    public static void checkAndroidUpdate(final IAPICallListener listener) {
        // Asks the server whether a newer build exists for this version code and channel; the
        // reply data is passed through unchanged.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                // The installed version code lets the server decide whether an update applies.
                int versionCode = DeviceInfo.getVersionCode();
                requestBody.put("version_code", versionCode);
                requestBody.put("chn", LWSDK.getChn());
                requestBody.put("token", APIInfo.getToken());
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(checkApkUpdateUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     * 验证签名代表的KeyStore是否合法
     */
    public static void verifyApkSign(final IAPICallListener listener) {
        // Sends the SHA-1 of the signing certificate so the server can accept or reject the
        // keystore; the decision is in the reply's code and data.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                String signSha1 = DeviceInfo.getSha1Sign();
                requestBody.put("keystore_sha1", signSha1);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(verifyApkSignUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }



    /**
     * 获取客户端ip
     *
     * @param listener 响应，里面的data是一个json，里面是key是“ip”, value是ip字符串
     */
    public static void getClientIp(final IAPICallListener listener) {
        // No try block here, so an exception in this task never reaches the listener.
        Dispatcher.runAsync(() -> {
            // Sent as GET with no body and without a session, so it works before login.
            HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(getClientIpUrl, null,
                    HttpMethod.HTTP_METHOD_GET, false);
            LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, false);
            LWSDK.getGameActivity().runOnUiThread(() -> {
                int code = resp.code;
                if (code == 0) {
                    JSONObject data = new JSONObject();
                    try {
                        // The server returns the address as plain text, which is wrapped as {"ip":
                        // text}.
                        data.put("ip", resp.strData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(new APIResponse(resp.code, resp.message, data));
                } else {
                    listener.onFail(code, resp.message);
                }
            });
        });
    }


    /**
     * 获取客户端ip和地区
     *
     * @param listener 响应，里面的data是服务器返回的json
     */
    public static void getClientIPAndRegion(final IAPICallListener listener) {
        // Same sessionless GET as getClientIp, but the server's JSON data is passed through
        // unchanged.
        Dispatcher.runAsync(() -> {
            HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(getIpAndRegionUrl, null,
                    HttpMethod.HTTP_METHOD_GET, false);
            LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, false);
            LWSDK.getGameActivity().runOnUiThread(() -> {
                int code = resp.code;
                if (code == 0) {
                    listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                } else {
                    listener.onFail(code, resp.message);
                }
            });
        });
    }
    /**
     * 获取服务器时间
     *
     */
    public static void getServeTime(final IAPICallListener listener){
        Dispatcher.runAsync(() -> {
            // Sessionless GET; the server time comes back as plain text in strData.
            HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(getServeTimeUrl, null,
                    HttpMethod.HTTP_METHOD_GET, false);
            LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, false);
            LWSDK.getGameActivity().runOnUiThread(() -> {
                int code = resp.code;
                if (code == 0) {
                    JSONObject data = new JSONObject();
                    try {
                        // Stored as a string, not a number, so callers must parse it; onSuccess is
                        // only called if the put succeeds.
                        data.put("timestamp", resp.strData);
                        listener.onSuccess(new APIResponse(resp.code, resp.message, data));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    listener.onFail(code, resp.message);
                }
            });
        });

    }
    /**
     * 上报广告激励申请结果
     */
    public static void reportApplyResult(String loc, String adPlatform, String adId,
                                         String adType, int applyResult, double applyTimestamp,
                                         JSONObject ext,
                                         final IAPICallListener listener) {
        // Reports whether an ad request was granted; the result is sent as a one-element
        // apply_ad_list so the server receives the same list shape for one ad.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("loc", loc);
                JSONArray applyAdList = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("ad_platform", adPlatform);
                data.put("ad_id", adId);
                data.put("ad_type", adType);
                data.put("apply_result", applyResult);
                // applyTimestamp is passed through as a double, with no conversion to seconds
                // here.
                data.put("apply_timestamp", applyTimestamp);
                // ext is left out of the entry when null.
                if (ext != null) {
                    data.put("ext", ext);
                }

                applyAdList.put(data);
                requestBody.put("apply_ad_list", applyAdList);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(reportApplyResultUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     *  上报广告, 通知广告已经播放完成
     *  adTypeGap 和 adIdGap 为 -1 时不上报
     */
    public static void reportFinishAdVideo(String loc, String adPlatform, String adId,
                                           String adType,
                                           int result, float stayTime, float displayTime, String serverEid,
                                           JSONObject ext,
                                           float adTypeGap, float adIdGap,
                                           final IAPICallListener listener) {
        // Reports a finished ad view together with how long it stayed and was displayed.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                // A new random event id without dashes is sent on each call, so every report is a
                // separate event.
                String eid = UUID.randomUUID().toString().replaceAll("-", "");
                requestBody.put("eid", eid);
                requestBody.put("ad_platform", adPlatform);
                requestBody.put("ad_id", adId);
                requestBody.put("ad_type", adType);
                requestBody.put("loc", loc);
                requestBody.put("result", result);
                requestBody.put("stay_time", stayTime);
                requestBody.put("display_time", displayTime);
                // serverEid is optional and only sent when given.
                if (serverEid != null) {
                    requestBody.put("server_eid", serverEid);
                }

                if (ext != null) {
                    requestBody.put("ext", ext);
                }
                // -1 means "not set": a gap of -1 leaves the field out, while any other value, 0
                // included, is sent.
                if (adTypeGap != -1f) {
                    requestBody.put("ad_type_gap", adTypeGap);
                }
                if (adIdGap != -1f) {
                    requestBody.put("ad_id_gap", adIdGap);
                }
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(reportFinishAdVideoUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     *  上报广告展示, 当前不做任何处理
     */
    public static void reportShowAdVideo(String adPlatform, String adId,
                                         final IAPICallListener listener) {
     }


    /**
     *  更新 统计数据
     *  localVersion 是否使用客户端上报的version
     */
    public static void updateArchiveInfo(JSONObject ext, int version, boolean localVersion,final IAPICallListener listener) {
        // Uploads the user's asset data with a version number to the update endpoint.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("ext", ext);
                requestBody.put("version", version);
                // Tells the server whether to take the version above from the client.
                requestBody.put("use_client_version", localVersion);

                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(updateArchiveInfoUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }


    /**
     * Fetches the labels stored for the current user; the server's data is passed through
     * unchanged.
     */
    public static void getUserLabels(final IAPICallListener listener) {
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(userLabelsUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }


    /**
     * 用户分层
     */
    public static void setUserLabels(final ArrayList<String> labels, final IAPICallListener listener) {
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                // Labels are sent in list order, duplicates included.
                JSONArray labelsArr = new JSONArray();
                for (String label : labels) {
                    labelsArr.put(label);
                }
                requestBody.put("labels", labelsArr);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(setUserLabelUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }
    /**
     * 新手引导打点上报 new_user_guide
     */
    public static void reportUserGuide(int guideId, final IAPICallListener listener) {
        // Builds a new_user_guide event with the guide id in ext and sends it as a USER_ACTION
        // event; only errors while building the event are reported here as 99.
        try {
            StatEventParam param = new StatEventParam();
            long timestamp = System.currentTimeMillis();
            // The event time is stored in whole seconds.
            param.timestamp = (int)(timestamp / 1000);
            param.action = "new_user_guide";
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("guide_id", guideId);
            param.ext = jsonObj;
            BasicAPI.reportEvent(param, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(99, "未知错误");
        }
    }
    /**
     * 跳过引导打点上报 skip_guide
     */
    public static void reportSkipGuide(int guideId, final IAPICallListener listener) {
        // Same as reportUserGuide but logs the skip_guide action.
        try {
            StatEventParam param = new StatEventParam();
            long timestamp = System.currentTimeMillis();
            param.timestamp = (int)(timestamp / 1000);
            param.action = "skip_guide";
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("guide_id", guideId);
            param.ext = jsonObj;
            BasicAPI.reportEvent(param, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(99, "未知错误");
        }
    }


    /**
     * 结束关卡打点上报 end_stage
     */
    public static void reportEndStage(int stage, int status, int continueTimes, int opTimes, int costTime, final IAPICallListener listener) {
        // Sends an end_stage event with the stage outcome; the counts are passed through without
        // checks.
        try {
            StatEventParam param = new StatEventParam();
            long timestamp = System.currentTimeMillis();
            param.timestamp = (int)(timestamp / 1000);
            param.action = "end_stage";
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("stage", stage);
            jsonObj.put("status", status);
            jsonObj.put("continue_times", continueTimes);
            jsonObj.put("op_times", opTimes);
            // costTime is sent under the shorter key cost_t.
            jsonObj.put("cost_t", costTime);
            param.ext = jsonObj;
            BasicAPI.reportEvent(param, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(99, "未知错误");
        }
    }



    /**
     * 进入关卡打点上报enter_stage
     * @param stage: 关卡id
     */
    public static void reportEnterStage(int stage, final IAPICallListener listener) {
        // Sends an enter_stage event with only the stage id in ext.
        try {
            StatEventParam param = new StatEventParam();
            long timestamp = System.currentTimeMillis();
            param.timestamp = (int)(timestamp / 1000);
            param.action = "enter_stage";
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("stage", stage);
            param.ext = jsonObj;
            BasicAPI.reportEvent(param, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(99, "未知错误");
        }
    }
    /**
     * Generic request for endpoints without their own method: the caller's JSON body is merged
     * into the t/token envelope and sent to the given url with the given method.
     */
    public static void request(final String url,  final String body, final HttpMethod method,
                               final boolean needSession,
                               final IAPICallListener listener) {
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long now = System.currentTimeMillis() / 1000;
                requestBody.put("t", (int)now);
                requestBody.put("token", APIInfo.getToken());
                // body must be a JSON object string; invalid JSON throws and the listener gets 99.
                JSONObject jsonBody = new JSONObject(body);
                // Caller keys are copied after t and token, so a body key named t or token
                // overrides those values.
                for (Iterator<String> iter = jsonBody.keys(); iter.hasNext();) {
                    String key = iter.next();
                    Object val = jsonBody.get(key);
                    requestBody.put(key, val);
                }
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(url,
                        requestBody.toString(), method, needSession);
                // needSession controls both building the request and handling its reply, so the
                // two stay consistent.
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, needSession);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        // Unlike the other methods this also passes the raw strData, for endpoints
                        // whose reply is not a JSON object.
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data, resp.strData));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     * Returns the flag saved by the last successful login, 0 before that.
     */
    public static int getSkipAd() {
        return skipAd;
    }

    /**
     * 防沉迷--实名验证
     */
    public static void antiAddictionRealNameVerify(String realName, String idCard,
                                                   final IAPICallListener listener) {
        // Sends the user's real name and ID number for verification; the outcome is in the reply's
        // code and data.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("real_name", realName);
                // The ID number is sent under the key id_num.
                requestBody.put("id_num", idCard);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(
                        antiAddictionRealNameVerifyUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }

    /**
     * 防沉迷--上下线打点上报
     */
    public static void antiAddictionCheckOnlineTime(String playSession, String action, final IAPICallListener listener) {
        // Reports going online or offline for anti-addiction time tracking, tagged with the
        // caller's play session.
        Dispatcher.runAsync(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                long timestamp = System.currentTimeMillis();
                requestBody.put("t", (int)(timestamp / 1000));
                requestBody.put("token", APIInfo.getToken());
                requestBody.put("play_session", playSession);
                // The action string is passed to the server unchanged.
                requestBody.put("action", action);
                HttpURLConnection urlConnection = NetworkManager.getInstance().createLWHttpRequest(
                        antiAddictionCheckOnlineTimeUrl,
                        requestBody.toString(), HttpMethod.HTTP_METHOD_POST, true);
                LWHttpResponse resp = NetworkManager.getInstance().processLWHttpResponse(urlConnection, true);
                LWSDK.getGameActivity().runOnUiThread(() -> {
                    int code = resp.code;
                    if (code == 0) {
                        listener.onSuccess(new APIResponse(code, resp.message, resp.data));
                    } else {
                        listener.onFail(code, resp.message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(99, "未知错误");
            }
        });
    }




}
