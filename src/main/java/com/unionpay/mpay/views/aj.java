/*
 * Click handler for ai's pay button that does nothing while a.n() is true. Otherwise it runs q's
 * check and reports a failed result code. If z is absent or z.a() passes, it sets state 3 and
 * submits payment with b_2.O and result.b; a failing z shows the aC.as text.
 */
package com.unionpay.mpay.views;

import android.view.View;

final class aj implements View.OnClickListener {
    final ai a;

    aj(ai owner) {
        a = owner;
    }

    @Override
    public final void onClick(View view) {
        if (!a.n()) {
            a.q.c();
            com.unionpay.mpay_2.upview.b result = a.q.b();

            if (!result.a()) {
                a.c(result.b);
            }
            else if ((a.z == null) || (a.z.a())) {
                a.c_2.a(com.unionpay.mpay.languages.c.aC.X);

                a.j = false;
                a.p = 3;

                a.c_2.a(com.unionpay.mpay.languages.c.aC.X);

                a.f_2.a(a.b_2.O, "2", "yes", result.b);
            } else {
                a.c(com.unionpay.mpay.languages.c.aC.as);
            }
        }
    }
}
