/* Stand-in (UnionPay SDK, billing): a page title. */
package com.unionpay.mpay.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public final class j extends TextView {
    public j(Context context, String title) {
        super(context);
        setText(title);
        setTextSize(20f);
        setTextColor(0xFF000000);
        setGravity(Gravity.CENTER);
    }
}
