/*
 * Stand-in (UnionPay SDK, billing): the bound cards as a drop-down list; the
 * header shows the selected card and opens or closes the list.
 */
package com.unionpay.mpay_2.upview.listview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.unionpay.mpay.views.Order;

import java.util.ArrayList;
import java.util.List;

public final class g extends LinearLayout {
    private final Order order;
    private final f header;
    private final LinearLayout list;
    private final List<f> rows = new ArrayList<>();

    public g(Context context, Order order, final i listener) {
        super(context);
        setOrientation(VERTICAL);
        this.order = order;
        header = new f(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        list.setVisibility(GONE);
        header.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                list.setVisibility(list.getVisibility() == GONE ? VISIBLE : GONE);
                listener.a(list);
            }
        });
        for (int k = 0; k < order.K.size(); k++) {
            final int index = k;
            f row = new f(context);
            row.setText(label(k));
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.f(index);
                }
            });
            rows.add(row);
            list.addView(row);
        }
        addView(header);
        addView(list);
        c(0);
    }

    /** Selects a card. */
    public void c(int index) {
        header.setText(label(index) + " ▼");
        for (int k = 0; k < rows.size(); k++) rows.get(k).setBackgroundColor(k == index ? 0xFFBBDEFB : 0xFFFFFFFF);
    }

    /** Closes the list. */
    public void a() {
        list.setVisibility(GONE);
    }

    private String label(int index) {
        String pan = order.K.get(index).optString("pan");
        return "银行卡 尾号" + pan.substring(Math.max(0, pan.length() - 4));
    }
}
