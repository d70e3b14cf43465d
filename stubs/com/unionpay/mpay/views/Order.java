/*
 * Stand-in for the UnionPay SDK's order (billing): what the bank stand-in
 * answers for a tn, and what the card page reads and stores.
 */
package com.unionpay.mpay.views;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class Order {
    public List<JSONObject> K;      // bound cards
    public JSONArray L;             // title lines
    public JSONArray n;             // input fields of the chosen card
    public JSONObject I;            // agreement
    public JSONObject J;            // help link
    public String k;                // where back leads, when set
    public String v;                // the input group's own request
    public String O;                // the order number (tn)
    public String y, z, A, E, F;    // from the paid result
    public JSONObject s;            // the result
}
