/* Stand-in (UnionPay SDK, billing): what the card list tells its page. */
package com.unionpay.mpay_2.upview.listview;

import android.view.View;

public interface i {
    /** The list was opened or closed. */
    void a(View list);

    /** A card was chosen. */
    void f(int index);
}
