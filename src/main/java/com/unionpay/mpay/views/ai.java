/*
 * Payment view that shows title widgets, the bound cards (or a read-only placeholder when none are
 * bound), optional inputs and a pay button. Field p records which request is in flight, and
 * a(JSONObject) dispatches the reply on it: 1 after f(int) asks for card data, 2 after a(upview.b)
 * submits, 3 after aj submits payment, and 4 while polling for the result. Polling repeats while
 * the status is "01" and retries remain. "00" stores the result fields in b_2 and calls e(8);
 * other statuses report an error. a_3 and q are created in b() and only when cards are bound.
 */
package com.unionpay.mpay.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ai extends x implements com.unionpay.mpay_2.upview.c, com.unionpay.mpay_2.upview.listview.i {

    /**
     * Request state read by a(JSONObject) and b(String): 0 none, 1 card query, 2 submit, 3
     * payment, 4 result poll.
     */
    int p = 0;
    com.unionpay.mpay_2.upview.a q = null;
    private View.OnClickListener payListener = null;
    private View.OnClickListener noCardListener = null;
    private TextView payButton = null;
    private com.unionpay.mpay_2.upview.listview.f u_2 = null;
    com.unionpay.mpay_2.upview.listview.g a_3 = null;
    LinearLayout o = null;
    /**
     * previousCard lets a failed card query roll the selection back to the card chosen before.
     */
    private int selectedCard = 0;
    private int previousCard = 0;

    private String queryNumber = "";
    /**
     * Remaining result polls: reset to 5 when a query number arrives and reduced by one on each
     * poll.
     */
    private int queryRetries = 5;

    com.unionpay.mpay_2.upwidget.a z = null;

    ai(Context context) {
        super(context);
        g_2 = 13;
        payListener = new aj(this);
        noCardListener = new ak(this);
        setBackgroundColor(0xFFFEFBFA);
        b(1);
    }

    /**
     * Adds the view that b(JSONObject) builds for each object in array; a null array adds nothing,
     * and entries giving a null view are skipped.
     */
    private void addWidgets(LinearLayout layout, JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) com.unionpay.mpay.utils.f.b(array, i);
                com.unionpay.mpay.widgets.aa view = b(obj);
                if (view != null) {
                    layout.addView(view);
                }
            }
        }
    }

    /**
     * Sets state 4 so the next JSON reply is handled as a poll result, sends the query with type
     * "02", and uses up one retry.
     */
    private void queryPayResult(String queryNumber, String queryType) {
        p = 4;
        com.unionpay.mpay.utils.g.c("uppay", "wait time=3");
        f_2.d(queryNumber, queryType);
        queryRetries -= 1;
    }

    /**
     * Both the layout in b() and the pay button's label and listener depend on whether b_2.K holds
     * any entries.
     */
    private final boolean hasBoundCards() {
        return this.b_2.K != null && this.b_2.K.size() > 0;
    }

    private void selectCard(int index) {
        selectedCard = index;
        a_3.c(selectedCard);
    }

    @Override
    protected final void a() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        String title = com.unionpay.mpay.languages.c.aC.r;

        com.unionpay.mpay.widgets.j titleView = new com.unionpay.mpay.widgets.j(e_2, title);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        k.addView(titleView, params);
    }

    @Override
    public final void a(View view) {
        if ((view != null) && (view.getVisibility() == View.GONE)) {
            selectCard(this.selectedCard);
        }
    }

    /**
     * A failed result reports result.b. A passing one clears j, shows the aC.X text through c_2,
     * sends result.b with b_2.v and sets state 2, whose reply only calls j() and q.d().
     */
    @Override
    public final void a(com.unionpay.mpay_2.upview.b result) {
        q.c();
        if (!result.a()) {
            c(result.b);
        }
        else {
            j = false;
            c_2.a(com.unionpay.mpay.languages.c.aC.X);

            f_2.b(b_2.v, result.b);
            p = 2;
        }
    }

    @Override
    public final void a(JSONObject jsObject)
    {
        switch (p) {
            case 1:
                j();
                // A zero code from the parser means the card data was accepted, so the selection
                // is reapplied and a_3.a() and q.a(b_2.n) run. Any other code is reported and the
                // selection reverts to previousCard.
                int i = com.unionpay.mpay_2.uputils.a.a(this.b_2, jsObject);
                if (i == 0) {
                    selectCard(selectedCard);
                    a_3.a();

                    q.a(b_2.n);
                }
                else {
                    c(i);
                    selectCard(previousCard);
                }
                break;
            case 2:
                j();
                q.d();
                break;
            case 3:
                // A missing "qn" reports code 2 and stops; otherwise polling starts with a fresh
                // budget of five.
                queryNumber = com.unionpay.mpay.utils.f.a(jsObject, "qn");
                if (queryNumber == null) {
                    c(2);
                } else {
                    queryRetries = 5;
                    queryPayResult(queryNumber, "02");
                }
                break;
            case 4:
                String status = com.unionpay.mpay.utils.f.a(jsObject, "status");
                // Trace: case 3 sets 5 and the first poll leaves 4. If every reply is "01", polls
                // continue down to 0 after the fifth, and the next "01" falls through to the error
                // branch with code 19.
                if ((queryRetries > 0) && (status.equalsIgnoreCase("01"))) {
                    queryPayResult(queryNumber, "02");
                } else {
                    j();
                    // "00" resets the state to 0, copies the result fields into b_2 and calls
                    // e(8). "03" shows fail_msg, where a null value is shown as the text "null".
                    // Other statuses report 19 once retries are used up and 2 otherwise.
                    if (status.equalsIgnoreCase("00")) {
                        p = 0;
                        b_2.s = com.unionpay.mpay.utils.f.c(jsObject, "result");
                        b_2.y = com.unionpay.mpay.utils.f.a(jsObject, "openupgrade_flag");
                        b_2.z = com.unionpay.mpay.utils.f.a(jsObject, "temporary_pay_flag");
                        b_2.A = com.unionpay.mpay.utils.f.a(jsObject, "temporary_pay_info");
                        b_2.E = com.unionpay.mpay.utils.f.a(jsObject, "front_url");
                        b_2.F = com.unionpay.mpay.utils.f.a(jsObject, "front_request");
                        e(8);
                    } else {
                        if (status.equalsIgnoreCase("03")) {
                            String failMsg = com.unionpay.mpay.utils.f.a(jsObject, "fail_msg");
                            c("" + failMsg);
                        } else if (queryRetries <= 0) {
                            c(19);
                        } else {
                            c(2);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void a(boolean disabled) {
        payButton.setEnabled(!disabled);
    }

    /**
     * Builds the layout top to bottom inside m: title widgets from b_2.L, the card area, optional
     * inputs, then the pay button. Each block is placed BELOW the previous one by id, which is why
     * every layout gets an id from its hashCode.
     */
    @Override
    protected final void b() {
        LinearLayout cardTitleLayout = new LinearLayout(e_2);
        cardTitleLayout.setOrientation(LinearLayout.VERTICAL);
        cardTitleLayout.setId(cardTitleLayout.hashCode());

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = com.unionpay.mpay.global.a.f;
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        m.addView(cardTitleLayout, titleParams);

        addWidgets(cardTitleLayout, b_2.L);

        LinearLayout cardListWrapperLayout = new LinearLayout(e_2);
        cardListWrapperLayout.setOrientation(LinearLayout.VERTICAL);
        cardListWrapperLayout.setId(cardListWrapperLayout.hashCode());

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        listParams.addRule(RelativeLayout.BELOW, cardTitleLayout.getId());
        m.addView(cardListWrapperLayout, listParams);

        // Without bound cards, a single read-only placeholder field is shown and a_3 and q stay
        // null; a parse error is ignored and leaves the area empty.
        if (!hasBoundCards()) {
            try {
                JSONArray arr = new JSONArray(
                        "[{\"placeholder\" : \"银行卡卡号\",\"name\" : \"pan\",\"value\" : \"您尚未绑定银行卡\",\"label\" : \"\",\"type\" : \"pan\",\"readonly\" : \"true\",\"tip\" : \"\"}]");

                com.unionpay.mpay_2.upview.a view = new com.unionpay.mpay_2.upview.a(e_2, arr, f_2.b(), this);
                cardListWrapperLayout.addView(view);
            } catch (Exception e) {
            }
        } else {
            // With bound cards, o holds the card list a_3 and q is placed below o.
            o = new LinearLayout(e_2);
            o.setOrientation(LinearLayout.VERTICAL);
            o.setId(o.hashCode());

            RelativeLayout.LayoutParams cardListLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cardListLayoutParams.addRule(RelativeLayout.BELOW, cardTitleLayout.getId());
            cardListWrapperLayout.addView(o, cardListLayoutParams);

            a_3 = new com.unionpay.mpay_2.upview.listview.g(e_2, b_2, this);
            o.addView(a_3);

            q = new com.unionpay.mpay_2.upview.a(e_2, b_2.n,
                    f_2.b(), this);
            q.setId(q.hashCode());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, o.getId());
            cardListWrapperLayout.addView(q, params);
        }

        LinearLayout submitButtonLayout = new LinearLayout(e_2);
        submitButtonLayout.setOrientation(LinearLayout.VERTICAL);
        submitButtonLayout.setId(submitButtonLayout.hashCode());

        RelativeLayout.LayoutParams submitButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        submitButtonLayoutParams.addRule(RelativeLayout.BELOW, cardListWrapperLayout.getId());
        submitButtonLayoutParams.topMargin = submitButtonLayoutParams.bottomMargin = submitButtonLayoutParams.leftMargin = com.unionpay.mpay.global.a.d;

        m.addView(submitButtonLayout, submitButtonLayoutParams);

        // z is created only when b_2.I is set and cards are bound; aj treats a null z as passing
        // its check.
        if ((b_2.I != null) && (hasBoundCards())) {
            z = com.unionpay.mpay_2.upwidget.a
                    .a(e_2, com.unionpay.mpay.languages.c.aC.D);

            com.unionpay.mpay_2.upwidget.b inputWrapper = com.unionpay.mpay_2.upwidget.b.a(e_2, b_2.I, null);
            String s1 = inputWrapper.a();

            inputWrapper.a(new al(this, s1));

            z.a(inputWrapper);
            submitButtonLayout.addView(z);
        }

        // Input built from b_2.J; when the factory returns null, nothing is added.
        com.unionpay.mpay_2.upwidget.b inputWrapper = com.unionpay.mpay_2.upwidget.b.a(e_2, b_2.J,
                d_2.a(1017));

        if (inputWrapper != null) {
            String s2 = inputWrapper.a();
            inputWrapper.a(new am(this, s2));

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = com.unionpay.mpay.global.a.f;
            submitButtonLayout.addView(inputWrapper, buttonParams);
        }

        // With cards, the button starts disabled, uses payListener, and is toggled later by
        // a(boolean); without cards, it is enabled at once and uses noCardListener.
        payButton = new TextView(e_2);
        if (hasBoundCards()) {
            payButton.setText(com.unionpay.mpay.languages.c.aC.s);
            payButton.setOnClickListener(this.payListener);
            payButton.setEnabled(false);
        } else {
            payButton.setText(com.unionpay.mpay.languages.c.aC.t);
            payButton.setOnClickListener(this.noCardListener);
            payButton.setEnabled(true);
        }

        payButton.setTextSize(22.0f);
        payButton.setTextColor(Color.WHITE);
        payButton.setGravity(Gravity.CENTER);
        payButton.setShadowLayer(1.0f, 0.0f, -2.0f, 0x66000000);

        int h = com.unionpay.mpay.global.a.m;
        Drawable d = d_2.a(2009);
        payButton.setBackgroundDrawable(d);

        submitButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
        submitButtonLayoutParams.addRule(RelativeLayout.BELOW, submitButtonLayout.getId());
        submitButtonLayoutParams.topMargin = com.unionpay.mpay.global.a.f;
        m.addView(payButton, submitButtonLayoutParams);
    }

    /**
     * Handles errors only for a card query (state 1): it reverts the selection, calls j(), shows
     * the message and returns true. Every other state returns false.
     */
    @Override
    protected final boolean b(String errorMessage) {
        if (p == 1) {
            selectCard(previousCard);
            a_3.a();

            j();
            c(errorMessage);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Stops when q exists and q.c() returns true; otherwise runs l() when b_2.k is non-empty, and
     * m() when it is null or empty.
     */
    @Override
    public final void c() {
        if (q != null) {
            if (q.c()) {
                return;
            }
        }
        if ((b_2.k != null) && (b_2.k.length() > 0))
            l();
        else {
            m();
        }
    }

    /**
     * Saves the old selection for rollback, clears j, sets state 1 and sends a request built from
     * the pan that u.a derives from b_2.K and index.
     */
    @Override
    public final void f(int index) {
        previousCard = selectedCard;
        selectedCard = index;

        String pan = u.a(b_2.K, index);

        j = false;
        p = 1;
        c_2.a(com.unionpay.mpay.languages.c.aC.X);

        f_2.c(u.a("1", pan, "1",
                "2"));
    }
}
