/* Stand-in (UnionPay SDK, billing): a line of the order's title ("label：value"). */
package com.unionpay.mpay.widgets;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;

public final class aa extends TextView {
    public aa(Context context, JSONObject line) {
        super(context);
        setText(line.optString("label") + "：" + line.optString("value"));
        setTextColor(0xFF333333);
    }
}
