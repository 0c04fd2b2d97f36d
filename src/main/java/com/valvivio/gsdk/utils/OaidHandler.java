/*
 * Starts an identifier request through MiitHelper. When the IDs arrive, it stores the OAID and
 * counts down the DeviceInfo latch so that a waiting thread can go on. InitMiit must run before
 * the callback, because OnIdsAvalid reads miitHelper.
 */
package com.valvivio.gsdk.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valvivio.gsdk.DeviceInfo;

public class OaidHandler implements MiitHelper.AppIdsUpdater{
    private String oaids;
    private MiitHelper miitHelper;
    public OaidHandler()
    {
        // Stays empty until the callback runs, so getOaids returns "" rather than null before
        // then.
        this.oaids = "";
    }

    public void InitMiit(Activity activity)  {
        miitHelper = new MiitHelper(this);
        miitHelper.CallFromReflect(activity.getApplicationContext());
    }

    @Override
    public void OnIdsAvalid(@NonNull String ids) {
        // Stores the OAID before counting down, so a thread released by the latch reads it.
        oaids = miitHelper.getOaid();
        DeviceInfo.getCountDownLatch().countDown();
        Log.i("LWSDK", "OAID: " + oaids);
    }

    public String getOaids(){
        return oaids;
    }
}
