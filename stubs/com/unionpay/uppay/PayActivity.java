/*
 * Stand-in for the UnionPay SDK's payment activity (billing). It shows the card
 * page com.unionpay.mpay.views.ai, which returns pay_result (success, fail or cancel).
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.os.Bundle;

import com.unionpay.mpay.views.x;

public class PayActivity extends Activity {
    private x page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = x.a(this);
        setContentView(page);
    }

    @Override
    public void onBackPressed() {
        page.c();
    }
}
