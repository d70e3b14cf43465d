/* Stand-in (UnionPay SDK, billing): a row of the card list. */
package com.unionpay.mpay_2.upview.listview;

import android.content.Context;
import android.widget.TextView;

public final class f extends TextView {
    public f(Context context) {
        super(context);
        setPadding(20, 20, 20, 20);
        setTextColor(0xFF000000);
    }
}
