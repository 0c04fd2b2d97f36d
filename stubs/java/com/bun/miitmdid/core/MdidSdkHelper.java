/*
 * Stand-in for the MSA OAID SDK (a device's identifier service that no registry serves). It
 * answers as a device without that service does: OnSupport(false, …) with empty ids.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /** Returned by InitSdk: this device has no identifier service. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        // This always answers unsupported at once, while the real SDK asks the device's identifier
        // service.
        listener.OnSupport(false, new IdSupplier() {
            @Override
            public String getOAID() {
                return "";
            }

            @Override
            public String getVAID() {
                return "";
            }

            @Override
            public String getAAID() {
                return "";
            }
        });
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
