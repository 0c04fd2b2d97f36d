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
        // Starts empty so getOaids never returns null before the callback.
        this.oaids = "";
    }

    public void InitMiit(Activity activity)  {
        miitHelper = new MiitHelper(this);
        miitHelper.CallFromReflect(activity.getApplicationContext());
    }

    @Override
    public void OnIdsAvalid(@NonNull String ids) {
        // Counts down before storing the OAID, so a thread released by the latch may still read
        // the previous value.
        DeviceInfo.getCountDownLatch().countDown();
        oaids = miitHelper.getOaid();
        Log.i("LWSDK", "OAID: " + oaids);
    }

    public String getOaids(){
        return oaids;
    }
}
