/*
 * Requests device identifiers through MdidSdkHelper and keeps them for later reads.
 * CallFromReflect passes this object to InitSdk as the listener. The library later calls
 * OnSupport, which stores the support flag and the three IDs, sends a text summary to the optional
 * AppIdsUpdater, and logs the IDs. Each getter returns what the last callback stored, or null
 * before any supplier has arrived.
 */
package com.valvivio.gsdk.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MiitHelper implements IIdentifierListener {

    private String oaid;
    private String vaid;
    private String aaid;
    private boolean isSupport = false;

    private AppIdsUpdater _listener;

    public MiitHelper(AppIdsUpdater listener) {
        super();
        _listener = listener;
    }

    /**
     * Returns 0 without using the context.
     */
    private int DirectCall(Context context) {
        int errCode = 0;
        return errCode;
    }

    public int CallFromReflect(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // The flag is saved even when no supplier arrives, so the IDs keep their earlier values.
        this.isSupport = isSupport;
        if (idSupplier == null) {
            return;
        }
        oaid = idSupplier.getOAID();
        vaid = idSupplier.getVAID();
        aaid = idSupplier.getAAID();
        // The summary has four newline-terminated lines; a supported device gives a first line of
        // "support: true".
        String idInfo = "support: " + (isSupport ? "true" : "false") + "\n"
                + "OAID: " + oaid + "\n"
                + "VAID: " + vaid + "\n"
                + "AAID: " + aaid + "\n";
        if (_listener != null) {
            _listener.OnIdsAvalid(idInfo);
        }
        Log.d("LWBox", "receive oaid: " + oaid + " vaid: " + vaid + " aaid: " + aaid);
    }
    /**
     * Logs the DirectCall return code, which is always 0.
     */
    public void getDeviceIds(Context context) {
        long before = System.currentTimeMillis();
        int res = DirectCall(context);
        long after = System.currentTimeMillis();
        Log.d(MiitHelper.class.getSimpleName(), "return value: " + String.valueOf(res));

    }

    public boolean getIsSupport() {
        return isSupport;
    }

    public String getOaid() {
        return oaid;
    }

    public String getVaid() {
        return vaid;
    }

    public String getAaid() {
        return aaid;
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String ids);
    }
}
