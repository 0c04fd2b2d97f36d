/*
 * Holds process-wide API settings and login state in static fields. init copies the channel, debug
 * flag and hosts from InitParam and reloads session and token from the LWSDK preferences. The
 * setters change values in memory only, and saveLoginSession writes session and token back to
 * those same preferences. Before init, chn is empty, the hosts, session and token are null, and
 * debug is false.
 */
package com.valvivio.gsdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valvivio.gsdk.InitParam;

public class APIInfo {
    private static String chn = "";
    private static boolean debug;
    private static String host;
    private static String debugHost;
    private static String resourceHost;
    private static String session;
    private static String token;
    /**
     * This value is neither loaded by init nor saved, so it starts empty in each process and lasts
     * only as long as the process does.
     */
    private static String attributionMode = "";

    public static void init(InitParam params, Activity activity){
        chn = params.chn;
        debug = params.debug;
        host = params.host;
        debugHost = params.debugHost;
        resourceHost = params.resourceHost;
        SharedPreferences prefs = activity.getSharedPreferences("LWSDK", Context.MODE_PRIVATE);
        // A missing key yields an empty string, for example on first run before any
        // saveLoginSession.
        session = prefs.getString("session","");
        token = prefs.getString("token","");
    }

    public static String getChn() {
        return chn;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getHost() {
        return host;
    }

    public static String getDebugHost() {
        return debugHost;
    }

    public static String getResourceHost() {
        return resourceHost;
    }

    public static String getSession(){
        return session;
    }

    public static String getToken(){
        return token;
    }

    public static String getAttributionMode(){
        return attributionMode;
    }

    public static void setAttributionMode(String attributionMode){
        APIInfo.attributionMode = attributionMode;
    }

    public static void setSession(String session){
        APIInfo.session = session;
    }

    public static void setToken(String token){
        APIInfo.token = token;
    }

    /**
     * Persists whatever session and token are in memory at call time, so setSession and setToken
     * must run first for new values to survive a restart.
     */
    public static void saveLoginSession(Activity activity){
        SharedPreferences prefs = activity.getSharedPreferences("LWSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("session", session);
        editor.putString("token", token);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

}
