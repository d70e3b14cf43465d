/* Stand-in (UnionPay SDK, billing): JSON reads. */
package com.unionpay.mpay.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class f {
    /** A string member, null when absent. */
    public static String a(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    public static Object b(JSONArray array, int index) {
        return array.opt(index);
    }

    public static JSONObject c(JSONObject object, String name) {
        return object.optJSONObject(name);
    }
}
