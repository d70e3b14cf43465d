/* Stand-in (UnionPay SDK, billing): the card page's button when no card is bound; it ends the payment unpaid. */
package com.unionpay.mpay.views;

import android.view.View;

final class ak implements View.OnClickListener {
    final ai a;

    ak(ai owner) {
        a = owner;
    }

    @Override
    public final void onClick(View view) {
        a.m();
    }
}
