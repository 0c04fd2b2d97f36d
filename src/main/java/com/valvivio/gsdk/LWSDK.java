/*
 * Static entry point for a game SDK that keeps process-wide state in static fields (the host
 * Activity, user ids, privacy links, ad counters and flags) and hands most calls straight to
 * BasicAPI, APIInfo, DeviceInfo and ChannelReporter. init stores the Activity first and then runs
 * the privacy-consent flow in createPrivacyView. Only after consent succeeds does it initialise
 * APIInfo, DeviceInfo and UmengManager and call the caller back, so the privacy and user-agreement
 * links must be set before init. The real-name dialog sends the name and id to the server, sends
 * an "OPEN" heartbeat, and then starts the periodic heartbeat unless the server asks play to stop.
 * Lifecycle hooks send a "CLOSE" heartbeat and report active-time events, using sdkInitTime, which
 * is reset on each resume, as the enter timestamp.
 */
package com.valvivio.gsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivio.gsdk.Privacy.PrivacyDialog;
import com.valvivio.gsdk.Privacy.PrivacyPolicyDialog;
import com.valvivio.gsdk.api.APIInfo;
import com.valvivio.gsdk.api.APIResponse;
import com.valvivio.gsdk.api.BasicAPI;
import com.valvivio.gsdk.api.IAPICallListener;
import com.valvivio.gsdk.api.StatEventParam;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one copy of the state, and setters
 * take effect for every later call.
 */
public class LWSDK {

    /**
     * Returned unchanged by getVersion; nothing else here reads it.
     */
    private static String version = "4.7.0";
    //SDK初始化时间 秒级时间戳
    private static long sdkInitTime = System.currentTimeMillis() / 1000;
    /**
     * Only stored and returned by the getters below; init gives UmengManager just the application
     * context, not these values.
     */
    private static String umengAppID = "";
    private static String umengChannel = "";
    /**
     * Counters the game sets through the setters; this class never increments or resets them
     * itself.
     */
    private static int adDisplayRewardViedoTimes=0;
    private static int adDisplayViedoTimes=0;
    private static int adDisplayInterTimes=0;
    /**
     * Thresholds the game supplies and other code reads through the getters; this class only
     * stores them and never compares them with anything.
     */
    private static int reportRegisterShowRewardAdTimesNeed=0;
    private static int reportRegisterShowVideoAdTimesNeed=0;
    private static int reportRegisterShowInterAdTimesNeed=0;
    private static int reportBehaviorShowAdTimesNeed = 0;
    /**
     * Plain flag for other code to read; nothing here branches on it.
     */
    private static boolean isActiveUserReportRegister=false;
    /**
     * uid is only stored and returned, while uuid is sent with every heartbeat request, so setUUid
     * should run before any heartbeat.
     */
    private static String uid = "";
    private static String uuid = "";
    /***
     * 防沉迷认证dialog
     */
    private static AlertDialog dialog = null;
    /***
     * 主Activity
     */
    private static Activity gameActivity = null;
    /***
     * 隐私政策弹框的类型
     */
    private static int privacyType = 0;
    /***
     * 隐私政策链接
     */
    private static String privacyUrl = "";
    /***
     * 用户协议链接
     */
    private static String userAgreementUrl = "";
    /***
     * 激励视频广告不可跳过关闭
     */
    private static int skipAd = 0;

    /**
     * Both permission flags default to true and are only stored here for other code to read.
     */
    private static boolean isShowPrivacyBeforePermission = true;

    private static boolean isRequestPermissionAgainIfReject = true;

    /***
     * 是否同意隐私协议
     */
    private static boolean isAgreed = false;

    /**
     * Starts as true until setAuditStatus changes it; this class does not read the value itself.
     */
    private static boolean auditStatus  = true;

    /**
     * Holds the one active heartbeat Timer so that circulateHeartBeat can cancel it before it
     * schedules a new one.
     */
    private static Timer heartBeatTimer = null;

    public static boolean isAuditStatus(){
        return auditStatus;
    }

    public static void setAuditStatus(boolean ats){
        auditStatus = ats;
    }

    /**
     * check update
     *
     */
    static public void checkAndroidUpdate(IAPICallListener listener) {
        // Thin pass-through; the result arrives on the listener from BasicAPI.
        BasicAPI.checkAndroidUpdate( listener);
    }

    /**
     * Sends a "HEARTBEAT" action on a timer thread and watches each response for a stop-playing
     * signal from the server.
     */
    public static void circulateHeartBeat(){

        TimerTask task = new TimerTask(){
            public void run() {
                LWSDK.heartBeat("HEARTBEAT", new IAPICallListener() {
                    @Override
                    public void onSuccess(APIResponse resp) {
                        // optInt falls back to 0, so a response without the key counts as allowed
                        // to keep playing. For example, {"should_stop_playing":1} shows the
                        // notice, while {} or a value of 0 does nothing.
                        if ( resp.data.optInt("should_stop_playing", 0) == 1 ){
                            // With no Activity set, no notice is shown and the timer keeps
                            // running.
                            if(LWSDK.getGameActivity()!=null){
                                AlertDialog.Builder exitDialog = new AlertDialog.Builder(LWSDK.getGameActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                exitDialog.setTitle("防沉迷提醒");
                                exitDialog.setMessage("根据我国相关法律法规以及我司青少年保护政策，您当前时间段不可进行游戏，请下线休息");
                                exitDialog.setPositiveButton("下线休息",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //服务器退出 网页回调的接口
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                                // Not cancelable, so the back key cannot close the notice and the
                                // only way out is the button that ends the process.
                                exitDialog.setCancelable(false);
                                exitDialog.show();
                            }
                        }
                    }

                    // Failures are ignored, and the Timer simply tries again on the next period.
                    @Override
                    public void onFail(int errCode, String errMsg) {

                    }
                });
            }
        };

        // The first run is after 300 s and then every 300 s. A new call cancels the previous
        // Timer, so only one heartbeat runs.
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        // Cancelling the old Timer only stops its future runs. A fresh Timer is needed because a
        // cancelled Timer cannot take new tasks.
        heartBeatTimer = new Timer();
        // 300*1000 ms is 300000 ms, so both the delay and the period are five minutes.
        heartBeatTimer.schedule(task,300*1000,300* 1000);
    }


    /**
     * 显示隐私政策
     */
    public static void createPrivacyView(final IAPICallListener listener){
        // With no Activity set, nothing happens and the listener is never called, so init never
        // finishes.
        if(gameActivity != null){

            // The "data_cache" preferences keep the isShowPrivacy flag across launches, so the
            // consent dialog appears only until the player first agrees.
            final SharedPreferences sp = gameActivity.getSharedPreferences("data_cache",Context.MODE_PRIVATE);

            boolean isShowPrivacy = sp.getBoolean("isShowPrivacy",false);
            // The dialog is shown only when consent was never given and both links are non-empty.
            // If either link is empty, the else branch reports success with no UI.
            if(!isShowPrivacy && !privacyUrl.isEmpty() && !userAgreementUrl.isEmpty()){
                final PrivacyDialog dialog = new PrivacyDialog(gameActivity);
                TextView privacy_btn = dialog.findViewById(R.id.tv_privacy_btn);
                TextView btn_exit = dialog.findViewById(R.id.btn_exit);
                TextView btn_enter = dialog.findViewById(R.id.btn_enter);
                {
                    // The checkbox state is copied into the static isAgreed, which starts as
                    // false, and the enter button checks it.
                    CheckBox cb = dialog.findViewById(R.id.agree_checkbox);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            isAgreed = b;
                        }
                    });
                }

                // The dialog is shown before the text is styled; the spans below are set on the
                // view inside the dialog that is already showing.
                dialog.show();
                String str =  gameActivity.getResources().getString(R.string.sdk_privacy_look);
                String privacy_tips = gameActivity.getResources().getString(R.string.sdk_privacy_tips_key);
                // The key phrase is found inside the full sentence, and each span covers
                // [startIndex, startIndex + length). For example, a key of length 6 found at index
                // 10 styles characters 10 to 15.
                int startIndex = str.indexOf(privacy_tips);
                SpannableString sb = new SpannableString(str);
                // Colours the phrase blue and sets it to 14; the true argument makes
                // AbsoluteSizeSpan read the size in dip, not pixels.
                sb.setSpan(new ForegroundColorSpan(gameActivity.getResources().getColor(R.color.colorBlue)),
                        startIndex,privacy_tips.length()+startIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(new AbsoluteSizeSpan(14,true),
                        startIndex,privacy_tips.length()+startIndex,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // The empty updateDrawState replaces ClickableSpan's default drawing, which would
                // apply the link colour and an underline. The blue ForegroundColorSpan above stays
                // in effect and no underline is drawn.
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }
                    @Override
                    public void onClick(View widget) {
                        // Opens the privacy link inside the in-app WebView dialog, not in an
                        // external browser.
                        showPrivacyPolicy(gameActivity,privacyUrl);
                    }
                },startIndex,privacy_tips.length()+startIndex,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                // Same styling and click handling for the user-agreement phrase, searched again in
                // the same sentence, so the two spans use different index ranges.
                String userAgreement_tips = gameActivity.getResources().getString(R.string.sdk_userAgreement_tips_key);
                startIndex = str.indexOf(userAgreement_tips);
                sb.setSpan(new ForegroundColorSpan(gameActivity.getResources().getColor(R.color.colorBlue)),
                        startIndex,userAgreement_tips.length()+startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new AbsoluteSizeSpan(14,true),
                        startIndex,userAgreement_tips.length()+startIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }
                    @Override
                    public void onClick(View widget) {
                        showPrivacyPolicy(gameActivity,userAgreementUrl);
                    }
                },startIndex,userAgreement_tips.length()+startIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                // A transparent highlight avoids a coloured box flashing over the phrase when it
                // is tapped.
                privacy_btn.setHighlightColor(Color.TRANSPARENT);
                // Without LinkMovementMethod, the TextView does not pass taps to ClickableSpan and
                // the links would do nothing.
                privacy_btn.setMovementMethod(LinkMovementMethod.getInstance());

                privacy_btn.setText(sb);

                // The dialog is 90% of the display width. For example, a 1080 px wide display
                // gives 972 px.
                Display display = gameActivity.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = (int) (display.getWidth() * 0.9);
                dialog.getWindow().setAttributes(layoutParams);

                // Declining ends the whole process at once; the listener is not called.
                btn_exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //SDK强制结束进程
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                btn_enter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order is to close the dialog, tell the caller, and then save the
                        // flag. apply writes the preference asynchronously, so the dialog is
                        // skipped on later launches.
                        if(isAgreed){
                            dialog.dismiss();
                            listener.onSuccess(null);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("isShowPrivacy",true);
                            editor.apply();
                        }else{
                            // Without the checkbox ticked, the dialog stays open and only a short
                            // toast asks the player to agree.
                            Toast.makeText(gameActivity,"请查看并同意隐私政策才能进入游戏哦~",Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }else{
                // Reached when consent was given before or a link is missing; success is reported
                // at once, with a null response.
                listener.onSuccess(null);
            }
        }
    }

    /**
     * hb 接口
     */
    public static void heartBeat(String action, final IAPICallListener listener) {
        // Sends the stored uuid with the action. This class passes "OPEN", "HEARTBEAT" and
        // "CLOSE". The result is logged and then handed to the caller's listener, which must not
        // be null.
        BasicAPI.antiAddictionCheckOnlineTime(uuid, action ,new IAPICallListener() {

            @Override
            public void onFail(int code, String msg) {
                Log.i("LWSDK","code:" + code + ",msg:" + msg);
                listener.onFail(code, msg);
            }

            @Override
            public void onSuccess(APIResponse resp) {
                // 根据api响应处理业务逻辑
                Log.i("LWSDK","code:" + resp.code + ",d:" + resp.data.toString() );
                listener.onSuccess(resp);
            }

        });
    }

    /**
     * Forwards unchanged; level and isCompleteCollect go to BasicAPI as given.
     */
    public static void updateArchiveInfo(JSONObject archiveData, int level, boolean isCompleteCollect, IAPICallListener listener) {
        BasicAPI.updateArchiveInfo(archiveData, level, isCompleteCollect, listener);
    }

    /***
     * 用户登录
     * @param listener
     */
    public static void login(final IAPICallListener listener){
        // Login is handled entirely by BasicAPI; this class keeps no login state of its own.
        BasicAPI.login(listener);
    }
    /**
     * 真实姓名认证对话框
     */
    @SuppressLint("RestrictedApi")
    public static void setRealNameVerifyDialog() {
        // Builds a dialog from the real_name_verify layout that cannot be dismissed. It closes
        // only through a successful verification followed by an allowed "OPEN" heartbeat, or
        // through the exit button.
        if( gameActivity!=null ){
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(gameActivity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            //render page 渲染页面
            // 获取布局加载器

            LayoutInflater inflater = LayoutInflater.from(gameActivity);
            // 从XML获取布局
            @SuppressLint("ResourceType") View view = inflater.inflate(R.layout.real_name_verify, null);

            final EditText name = view.findViewById(R.id.name);
            final EditText personId = view.findViewById(R.id.personId);
            // The layout has two submit areas; only agree_submit gets a handler, and
            // not_agree_submit is hidden further down.
            RelativeLayout exitbtn = view.findViewById(R.id.exit);
            RelativeLayout unsubmitbtn = view.findViewById(R.id.not_agree_submit);
            RelativeLayout submitbtn = view.findViewById(R.id.agree_submit);

            // Exit ends the process; there is no way to go back to the game without verifying.
            exitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //SDK强制结束进程
                    if(gameActivity!=null){
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });

            // The builder is reused, and each show() creates a new dialog from it, so repeated
            // failed submissions can each raise the message again.
            final AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(gameActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            errorDialogBuilder.setTitle("验证错误");
            errorDialogBuilder.setMessage("姓名未输入，身份证输入不符合规范或名字与身份证不符!");
            errorDialogBuilder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

            // Used both when the verify call fails and when the following "OPEN" heartbeat fails,
            // so the player can submit again in either case.
            final AlertDialog.Builder reportErrorDialogBuilder = new AlertDialog.Builder(gameActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            reportErrorDialogBuilder.setTitle("验证错误");
            reportErrorDialogBuilder.setMessage("网络错误，请重新提交!");
            reportErrorDialogBuilder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

            submitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local checks come first. An id over 30 characters is rejected before any
                    // network call, and the server judges everything else.
                    if (personId.getText() != null) {

                        String pid = personId.getText().toString();
                        Log.i("LWSDK","" + pid.length());
                        // For example, a 31-character id shows the length error and returns, while
                        // an 18-character id goes on to the name check.
                        if(pid.length()>30){
                            AlertDialog.Builder lengthErrorDialogBuilder = new AlertDialog.Builder(gameActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            lengthErrorDialogBuilder.setTitle("验证错误");
                            lengthErrorDialogBuilder.setMessage("身份证输入长度过长!");
                            lengthErrorDialogBuilder.setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                            lengthErrorDialogBuilder.show();
                            return;
                        }

                        // Empty name or id strings are not rejected here; they are sent, and the
                        // server's answer decides.
                        if( name.getText() != null ){
                            final String nameText = name.getText().toString();

                            Log.i("LWSDK","nameText length:" + nameText.length() );
                            Log.i("LWSDK","personId length:"  + pid.length());

                            // nameText and pid are sent as typed, without trimming.
                            BasicAPI.antiAddictionRealNameVerify(nameText, pid, new IAPICallListener() {
                                @Override
                                public void onFail(int code, String msg) {
                                    Log.i("LWSDK","code:" + code + ",msg:" + msg);
                                    reportErrorDialogBuilder.show();
                                }

                                @Override
                                public void onSuccess(APIResponse resp) {
                                    // 根据api响应处理业务逻辑
                                    Log.i("LWSDK","code:" + resp.code + ",d:" + resp.data.toString() );

                                    // Only an exact "NOT_VERIFY" counts as failure. optString
                                    // gives "" for a missing key, so any other value, including
                                    // "", goes on to the "OPEN" heartbeat.
                                    if(resp.data.optString("real_name_status").equals("NOT_VERIFY")){
                                        errorDialogBuilder.show();
                                    }else {
                                        // Checks with the server, through the same heartbeat call,
                                        // that play is allowed right now before the verify dialog
                                        // closes.
                                        LWSDK.heartBeat("OPEN", new IAPICallListener() {
                                            @Override
                                            public void onSuccess(APIResponse resp) {
                                                // Same stop check as the periodic heartbeat. When
                                                // play must stop, the verify dialog stays open under
                                                // the non-cancelable notice.
                                                if ( resp.data.optInt("should_stop_playing", 0) == 1 ){
                                                    if(LWSDK.getGameActivity()!=null){
                                                        AlertDialog.Builder exitDialog = new AlertDialog.Builder(LWSDK.getGameActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                                        exitDialog.setTitle("防沉迷提醒");
                                                        exitDialog.setMessage("根据我国相关法律法规以及我司青少年保护政策，您当前时间段不可进行游戏，请下线休息");
                                                        exitDialog.setPositiveButton("下线休息",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        //服务器退出 网页回调的接口
                                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                                    }
                                                                });
                                                        // Not cancelable, so the back key cannot get round
                                                        // the notice.
                                                        exitDialog.setCancelable(false);
                                                        exitDialog.show();
                                                    }

                                                }else{
                                                    // The verify dialog is dismissed and the periodic
                                                    // heartbeat is started only when the server does not
                                                    // ask to stop play. A heartbeat failure shows the
                                                    // network error, so the player can submit again.
                                                    if(dialog!=null){
                                                        dialog.dismiss();
                                                    }
                                                    // Restarts the periodic heartbeat (see
                                                    // circulateHeartBeat).
                                                    LWSDK.circulateHeartBeat();

                                                }
                                            }

                                            @Override
                                            public void onFail(int errCode, String errMsg) {
                                                // A heartbeat failure leaves the verify dialog open,
                                                // so the player can submit again.
                                                reportErrorDialogBuilder.show();
                                            }
                                        });
                                    }

                                }
                            });
                            // Returning here stops the generic error dialog below from also
                            // appearing after a request has been sent.
                            return;
                        }
                    }
                    // Reached only when a field's getText() returned null; both paths that send a
                    // request return before this line.
                    errorDialogBuilder.show();

                }
            });

            // Only the agree_submit area is shown; the other submit area is hidden.
            submitbtn.setVisibility(View.VISIBLE);
            unsubmitbtn.setVisibility(View.GONE);
            confirmDialogBuilder.setView(view);
            // Non-cancelable, so back presses and outside taps do not close verification.
            confirmDialogBuilder.setCancelable(false);
            // Stored in the static field so that the heartbeat callback can dismiss this dialog
            // later.
            dialog = confirmDialogBuilder.show();

            Window window = dialog.getWindow();



            // Fixed size of 350 by 340 dp. For example, at density 3.0 this is 1050 by 1020 px.
            window.setLayout(dip2px(gameActivity,350),dip2px(gameActivity,340));

        }
    }

    /**
     * 数据转换方法，安卓需要将dp转换成px
     *
     * @param activity        Activity
     * @param dp         dp值
     * @return px值
     */
    public static int dip2px(Activity activity, float dp) {
        // Multiplies by the display density and adds 0.5 before truncating, which rounds positive
        // values to the nearest pixel. For example, 350 dp at density 2.625 gives 918.75 + 0.5,
        // which is 919.25, so the result is 919 px.
        float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int getAdDisplayInterTimes() {
        return adDisplayInterTimes;
    }

    public static int getAdDisplayRewardViedoTimes() {
        return adDisplayRewardViedoTimes;
    }

    public static int getAdDisplayViedoTimes() {
        return adDisplayViedoTimes;
    }

    public static String getChannelClass(){
        // Read from DeviceInfo, which init sets up only after privacy consent.
        return DeviceInfo.getChannelClass();
    }

    public static String getChn(){
        // Host and channel values come from APIInfo, which init fills in after consent.
        return APIInfo.getChn();
    }

    /***
     * 获取客户端外网IP和地区
     * @param listener
     */
    public static void getClientIPAndRegion(IAPICallListener listener){
        BasicAPI.getClientIPAndRegion(listener);
    }

    /***
     * 获取客户端外网IP
     * @param listener
     */
    public static void getClientIp(IAPICallListener listener) {
        BasicAPI.getClientIp(listener);
    }

    /***
     * 获取每日某个枚举次数
     * @param action
     * @param listener
     */
    public static void getDailyCount(String action, final IAPICallListener listener){
        BasicAPI.getDailyCount( action, listener);
    }

    public static String getDebugHost(){
        return APIInfo.getDebugHost();
    }

    /**
     * Null until init runs. The dialogs and openMarketWithPkgName rely on it.
     */
    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static String getHost(){
        return APIInfo.getHost();
    }

    public static boolean getIsActiveUserReportRegister() {
        return isActiveUserReportRegister;
    }

    public static boolean getIsRequestPermissionAgainIfReject() {
        return isRequestPermissionAgainIfReject;
    }

    public static boolean getIsShowPrivacyBeforePermission() {
        return isShowPrivacyBeforePermission;
    }

    public static String getNetwork(){
        return DeviceInfo.getNetwork();
    }

    public static String getPlatform(){
        return DeviceInfo.getPlatform();
    }

    public static int getPrivacyType() {
        return privacyType;
    }

    public static int getReportBehaviorShowAdTimesNeed() {
        return reportBehaviorShowAdTimesNeed;
    }

    public static int getReportRegisterShowInterAdTimesNeed() {
        return reportRegisterShowInterAdTimesNeed;
    }

    public static int getReportRegisterShowRewardAdTimesNeed() {
        return reportRegisterShowRewardAdTimesNeed;
    }

    public static int getReportRegisterShowVideoAdTimesNeed() {
        return reportRegisterShowVideoAdTimesNeed;
    }

    public static String getResourceHost(){
        return APIInfo.getResourceHost();
    }

    public static void getServeTime(IAPICallListener listener) {
        BasicAPI.getServeTime(listener);
    }
    /**
     * 获取观看视频跳过开关
     *
     */
    public static int getSkipAd() {
        // Reads the value from BasicAPI, not from a field of this class.
        return BasicAPI.getSkipAd();
    }

    /**
     * The same value is sent with each heartbeat request.
     */
    public static String getUUid() {
        return uuid;
    }

    /*** 获取玩家id
     * @return dq_user_id
     */
    public static String getUid() {
        return uid;
    }

    public static void getUserLabels(final IAPICallListener listener) {
        BasicAPI.getUserLabels(listener);
    }

    public static String getVersion() {
        return version;
    }

    public static String getumengAppID() {
        return umengAppID;
    }

    public static String getumengChannel() {
        return umengChannel;
    }

    /**
     * getDailyCount and incrDailyCount share the same action key on the BasicAPI side.
     */
    public static void incrDailyCount(String action, final IAPICallListener listener){
        BasicAPI.incrDailyCount( action, listener);
    }

    public static void init(final InitParam param, final Activity activity, final IAPICallListener listener){
        // Set before showPrivacy because createPrivacyView reads gameActivity and does nothing
        // when it is null.
        gameActivity = activity;
        showPrivacy(new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse resp) {
                // Runs only after consent. First APIInfo, then DeviceInfo, then Umeng with the
                // application context, and finally the caller's listener with a null response.
                APIInfo.init(param,activity);
                DeviceInfo.init(activity);
                UmengManager.init(gameActivity.getApplicationContext());
                listener.onSuccess(null);
            }
            @Override
            public void onFail(int errCode, String errMsg) {}});
    }

    public static boolean isDebug(){
        return APIInfo.isDebug();
    }

    /***
     * 客户端上报数据
     * @param eventParam
     * @param listener
     */
    public static void reportEvent(StatEventParam eventParam,IAPICallListener listener){
        // The single-event and array overloads both go to BasicAPI; the array form sends several
        // events in one call.
        BasicAPI.reportEvent(eventParam, listener);
    }

    public static void reportEvent(StatEventParam[] eventParams,IAPICallListener listener){
        BasicAPI.reportEvent(eventParams, listener);
    }

    /***
     * 上报level
     */
    public static void reportLevelUp() {
        // Goes to ChannelReporter, not BasicAPI, so no listener is taken.
        ChannelReporter.reportLevelUp();
    }

    /***
     * 上报购买
     */
    public static void reportPurchase() {
        // Calls ChannelReporter.reportPayment.
        ChannelReporter.reportPayment();
    }

    /***
     * 上报跳过引导
     * @param guideId
     * @param listener
     */
    public static void reportSkipGuide(int guideId,IAPICallListener listener){
        BasicAPI.reportSkipGuide(guideId, listener);
    }

    /***
     * 上报引导完成
     * @param guideId
     * @param listener
     */
    public static void reportUserGuide(int guideId,IAPICallListener listener) {
        BasicAPI.reportUserGuide(guideId, listener);
    }
    /**
     *设置激励视频每日游戏开发者侧触发的展示次数
     * @param adDisplayCount
     */
    public static void setAdDisplayRewardViedoTimes(int adDisplayCount) {
        // The ad count setters only store the values and do no range or sign check.
        adDisplayRewardViedoTimes = adDisplayCount;
    }
    /**
     *设置视频每日游戏开发者侧触发的展示次数
     * @param adDisplayCount
     */
    public static void setAdDisplayViedoTimes(int adDisplayCount) {
        adDisplayViedoTimes = adDisplayCount;
    }
    /**
     *设置插屏广告每日游戏开发者侧触发的展示次数
     * @param adDisplayCount
     */
    public static void setAdDisplayInterTimes(int adDisplayCount) {
        adDisplayInterTimes = adDisplayCount;
    }

    /**
     * 设置是否主动上报注册
     * @param isActiveReport
     */
    public static void setIsActiveUserReportRegister(boolean isActiveReport) {
        isActiveUserReportRegister = isActiveReport;
    }
    /**
     * 上报行为的分发广告的次数
     * @param needAdShowTimes
     */
    public static void setReportBehaviorShowAdTimesNeed(int needAdShowTimes) {
        reportBehaviorShowAdTimesNeed = needAdShowTimes;
    }
    /**
     * 上报注册需要的插屏次数
     * @param needAdShowTimes
     */
    public static void setReportRegisterShowInterAdTimesNeed(int needAdShowTimes) {
        reportRegisterShowInterAdTimesNeed = needAdShowTimes;
    }
    /**
     * 上报注册需要的激励次数
     * @param needAdShowTimes
     */
    public static void setReportRegisterShowRewardAdTimesNeed(int needAdShowTimes) {
        reportRegisterShowRewardAdTimesNeed = needAdShowTimes;
    }
    /**
     * 上报注册需要的视频次数
     * @param needAdShowTimes
     */
    public static void setReportRegisterShowVideoAdTimesNeed(int needAdShowTimes) {
        reportRegisterShowVideoAdTimesNeed = needAdShowTimes;
    }

    public static void setIsRequestPermissionAgainIfReject(boolean isRequest) {
        isRequestPermissionAgainIfReject = isRequest;
    }

    public static void setIsShowPrivacyBeforePermission(boolean isShow) {
        isShowPrivacyBeforePermission = isShow;
    }

    /**
     * Stored only; createPrivacyView does not branch on the type.
     */
    public static void setPrivacyType(int type) {
        privacyType = type;
    }

    /**
     * 设置隐私政策链接
     */
    public static void setPrivacyUrl(String url){
        // Must be non-empty, together with the user-agreement link, before init; otherwise the
        // consent dialog is skipped.
        privacyUrl = url;
    }

    /***
     * 设置用户id
     * @param uuid
     */
    public static void setUUid(String uuid) {
        // Used as the user key in every heartbeat request.
        LWSDK.uuid = uuid;
    }
    /***
     * 设置玩家id
     * @param uid
     */
    public static void setUid(String uid) {
        LWSDK.uid = uid;
    }
    /**
     * 设置用户协议链接
     */
    public static void setUserAgreementUrl(String url) {
        // An empty value here also skips the consent dialog in createPrivacyView.
        userAgreementUrl = url;
    }

    /***
     * 设置用户标签
     * @param userLabels
     */
    public static void setUserLabels(ArrayList<String> userLabels, final IAPICallListener listener) {
        // The list goes to BasicAPI as it is; the outcome arrives on the listener.
        BasicAPI.setUserLabels(userLabels, listener);
    }

    public static void setumengAppID(String id) {
        umengAppID = id;
    }

    public static void setumengChannel(String channel) {
        umengChannel = channel;
    }

    /***
     * 显示隐私政策
     * @param listener
     */
    public static void showPrivacy(final IAPICallListener listener) {
        // Both showPrivacy and showPrivacyForUnity run the same consent flow, including the
        // persisted "already agreed" check.
        createPrivacyView(listener);
    }

    public static void showPrivacyBeginNameVerify(){
        // Opens the real-name dialog directly; no privacy step comes first.
        setRealNameVerifyDialog();
    }

    public static void showPrivacyForUnity(final IAPICallListener listener) {
        createPrivacyView(listener);
    }

    /**
     * 显示隐私政策
     */
    public static void showPrivacyPolicy(Activity activity,String url) {
        // Posting to the UI thread lets this be called from any thread. When already on the UI
        // thread, the Runnable runs at once.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                        final PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity);
                        FrameLayout web_container = dialog.findViewById(R.id.web_view_container);
                        Button btn_close = dialog.findViewById(R.id.btn_close);
                        dialog.show();

                        // A new WebView is built for each call and added to the dialog's
                        // container. Setting a WebViewClient keeps navigation inside the WebView
                        // rather than handing links to a browser.
                        final WebView webView = new WebView(activity.getApplicationContext());
                        ViewGroup.LayoutParams params =
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        webView.setLayoutParams(params);
                        webView.setWebViewClient(new WebViewClient());
                        web_container.addView(webView);
                        webView.loadUrl(url);

                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing both dismisses the dialog and destroys this WebView, so
                                // each opened policy page gets its own WebView and cleanup.
                                dialog.dismiss();
                                //关闭对话框了就把显示webview的控件都销毁
                                webView.destroy();
                            }
                        });

                        Display display = activity.getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                        // The dialog is 80% of the display in each direction. For example, 1080 by
                        // 2340 px gives 864 by 1872 px.
                        layoutParams.width = (int) (display.getWidth() * 0.8);
                        layoutParams.height = (int) (display.getHeight() * 0.8);
                        dialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    /***
     * 验证签名
     * @param listener
     */
    public static void verifyApkSign(final IAPICallListener listener){
        // Signature checking happens entirely in BasicAPI; the result comes back on the listener.
        BasicAPI.verifyApkSign(listener);
    }

    public static void onPause(){
        // Saves the login session before the "CLOSE" heartbeat is sent; results of the heartbeat
        // are ignored.
        APIInfo.saveLoginSession(gameActivity);
        ChannelReporter.onPause(gameActivity);
        LWSDK.heartBeat("CLOSE", new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse resp) {}

            @Override
            public void onFail(int errCode, String errMsg) {}
        });
    }

    public static void onResume(){
        ChannelReporter.onResume(gameActivity);
        // Resets the enter timestamp, in seconds, so the next onStop or onDestroy reports the
        // current foreground span, not the time since the SDK was loaded.
        sdkInitTime = System.currentTimeMillis() / 1000;
        Log.i("LWSDK","showTime:" + sdkInitTime);
    }

    public static void onStop(){
        // Without a login token, the background event is not sent at all.
        if(APIInfo.getToken()== null || APIInfo.getToken().isEmpty()){
            Log.e("LWSDK", "token 为空，不进行上报");
            return;
        }
        final StatEventParam eventParam = new StatEventParam();
        eventParam.action = "enter_bg";
        // For example, a resume at 1000 s and a stop at 1600 s give enter_ts 1000 and leave_ts
        // 1600, which is a 600 s foreground span.
        long timeStamp = System.currentTimeMillis() / 1000;
        eventParam.timestamp = timeStamp;
        JSONObject json = new JSONObject();
        eventParam.ext = json;
        // Both values are longs under fixed keys, so org.json's put has nothing to reject here;
        // the catch only logs.
        try {
            json.put("enter_ts", sdkInitTime);
            json.put("leave_ts", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This overload also passes "ACTIVE_TIME" to BasicAPI; failures are only logged.
        BasicAPI.reportEvent(eventParam, "ACTIVE_TIME", new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse resp) {
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Log.e("LWSDK", eventParam.action + " report err: " + errMsg);
            }
        });
    }

    public static void onDestroy(){
        // Same report as onStop but with the "exit" action, and it is sent without the token
        // check.
        final StatEventParam eventParam = new StatEventParam();
        eventParam.action = "exit";
        long timeStamp = System.currentTimeMillis() / 1000;
        eventParam.timestamp = timeStamp;
        JSONObject json = new JSONObject();
        eventParam.ext = json;
        try {
            json.put("enter_ts", sdkInitTime);
            json.put("leave_ts", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BasicAPI.reportEvent(eventParam, "ACTIVE_TIME", new IAPICallListener() {
            @Override
            public void onSuccess(APIResponse resp) {

            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Log.e("LWSDK", eventParam.action + " report err: " + errMsg);
            }
        });
    }


    /**
     * 跳转应用市场
     *
     * @param pkgName
     */
    public static void openMarketWithPkgName(String pkgName) {
        final String details = "market://details?id=";
        Uri uri = Uri.parse(details + pkgName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // NEW_TASK starts the store app in its own task.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
        }
        // If no app can handle the market: scheme, nothing is opened.
        try {
            // Needs init to have set the Activity first.
            getGameActivity().startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void reportEndStage(int level, int status, int continueTimes, int opTimes, int costTime, IAPICallListener listener) {
        // All stage values are forwarded unchanged, with no local checks.
        BasicAPI.reportEndStage(level, status, continueTimes, opTimes, costTime, listener);
    }

    public static void reportEnterStage(int level, IAPICallListener listener) {
        BasicAPI.reportEnterStage(level, listener);
    }
}
