/* Stand-in (UnionPay SDK, billing): reads the answer to a card request into the order. */
package com.unionpay.mpay_2.uputils;

import com.unionpay.mpay.views.Order;

import org.json.JSONObject;

public final class a {
    /** 0 when the card is accepted (its input fields go to the order), else the answer's code. */
    public static int a(Order order, JSONObject answer) {
        String resp = answer.optString("resp", "2");
        if (!resp.equals("00")) return resp.matches("\\d{1,4}") ? Integer.parseInt(resp) : 2;
        order.n = answer.optJSONArray("rules");
        return 0;
    }
}
