/* Stand-in (UnionPay SDK, billing): the card page's request helpers. */
package com.unionpay.mpay.views;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class u {
    /** That card's number. */
    static String a(List<JSONObject> cards, int index) {
        return cards.get(index).optString("pan");
    }

    /** The card request's text. */
    static String a(String type, String pan, String mode, String version) {
        try {
            return new JSONObject().put("type", type).put("pan", pan).put("mode", mode).put("ver", version).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
