/* Stand-in (UnionPay SDK, billing): the agreement's check box with its link. */
package com.unionpay.mpay_2.upwidget;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public final class a extends LinearLayout {
    private final CheckBox check;

    private a(Context context, String text) {
        super(context);
        check = new CheckBox(context);
        check.setText(text);
        addView(check);
    }

    public static a a(Context context, String text) {
        return new a(context, text);
    }

    public void a(b link) {
        addView(link);
    }

    /** Whether the agreement is accepted. */
    public boolean a() {
        return check.isChecked();
    }
}
