// Stand-in for the MSA OAID SDK's MdidSdkHelper (device identifier host SDK, not rebuilt here):
// this device has no identifier service, which the listener is told.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {

    /** Error code for a device that offers no identifier service. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    /**
     * Always reports no support, whatever the device, unlike the MSA SDK, where the answer depends
     * on the device.
     */
    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        Log.i("MdidSdkHelper", "InitSdk: device not supported");
        if (listener != null) listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
