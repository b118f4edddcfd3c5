package evvirel.commons.telephony;

import android.os.Build;

/**
 * Facts about the running device.
 */
public final class TelephonyMgr {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private TelephonyMgr() {}

    /**
     * The SDK level of the running platform.
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
