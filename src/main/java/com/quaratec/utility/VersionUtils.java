package com.quaratec.utility;

import android.os.Build;

public class VersionUtils {

    /** True on the Dalvik runtimes, before Lollipop (API 21). */
    public static boolean lessThanApi21() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
