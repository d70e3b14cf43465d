/* Stand-in (UnionPay SDK, billing): the log. */
package com.unionpay.mpay.utils;

import android.util.Log;

public final class g {
    public static void c(String tag, String message) {
        Log.d(tag, message);
    }
}
