/* Stand-in (UnionPay SDK, billing): a link of the card page that shows its text. */
package com.unionpay.mpay.views;

import android.app.AlertDialog;
import android.view.View;

class al implements View.OnClickListener {
    final ai a;
    final String text;

    al(ai owner, String text) {
        a = owner;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        new AlertDialog.Builder(a.e_2).setMessage(text).setPositiveButton("确定", null).show();
    }
}
