/* Stand-in (UnionPay SDK, billing): a link (label, content) with an optional icon. */
package com.unionpay.mpay_2.upwidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class b extends TextView {
    private final String content;

    private b(Context context, JSONObject link, Drawable icon) {
        super(context);
        setText(link.optString("label"));
        setTextColor(0xFF1565C0);
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        content = link.optString("content");
    }

    /** The link, or null without one. */
    public static b a(Context context, JSONObject link, Drawable icon) {
        return link == null ? null : new b(context, link, icon);
    }

    public String a() {
        return content;
    }

    public void a(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
