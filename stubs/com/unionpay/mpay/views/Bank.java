/*
 * Stand-in for the UnionPay payment server (billing), answering the card page's
 * requests from its own state. Every payment is unpaid (query status 03) unless a
 * test's own call sets that order's status; there is no bound card until a test's
 * own call adds one. Answers come back on the main thread, as from the network.
 */
package com.unionpay.mpay.views;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Bank {
    private static final List<String> cards = new CopyOnWriteArrayList<>();
    private static final Map<String, String> statuses = new ConcurrentHashMap<>();
    private static final Map<String, String> queries = new ConcurrentHashMap<>();

    /** A test's own call: binds a card. */
    public static void addCard(String pan) {
        cards.add(pan);
    }

    /** A test's own call: the status (00 paid, 01 pending) of an order. */
    public static void setStatus(String tn, String status) {
        statuses.put(tn, status);
    }

    public static void reset() {
        cards.clear();
        statuses.clear();
        queries.clear();
    }

    private final x page;
    private final Handler handler = new Handler(Looper.getMainLooper());

    Bank(x page) {
        this.page = page;
    }

    Order open(String tn) {
        Order order = new Order();
        order.O = tn;
        order.v = "sms";
        order.K = new ArrayList<>();
        try {
            for (String pan : cards) order.K.add(new JSONObject().put("pan", pan));
            order.L = new JSONArray().put(new JSONObject().put("label", "订单号").put("value", tn));
            order.n = rules();
            order.I = new JSONObject().put("label", "《用户协议》").put("content", "银行卡支付用户协议：支付即表示同意由发卡行扣款。");
            order.J = new JSONObject().put("label", "支付帮助").put("content", "如有疑问，请联系发卡行。");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return order;
    }

    /** The session that the input group carries. */
    public String b() {
        return "s" + page.b_2.O;
    }

    /** Chooses a card. */
    public void c(String request) {
        try {
            String pan = new JSONObject(request).getString("pan");
            if (cards.contains(pan) && luhn(pan)) answer(new JSONObject().put("resp", "00").put("rules", rules()));
            else answer(new JSONObject().put("resp", "21"));
        } catch (JSONException e) {
            fail("请求数据错误");
        }
    }

    /** The input group's own request: a verification code to the mobile number. */
    public void b(String command, String value) {
        if ("sms".equals(command) && value != null && value.matches("^1\\d{10}$")) answer(new JSONObject());
        else fail("验证码发送失败");
    }

    /** Pays the order: answers a query number. */
    public void a(String tn, String payType, String agreed, String fields) {
        String qn = "q" + tn + queries.size();
        queries.put(qn, tn);
        try {
            answer(new JSONObject().put("qn", qn));
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    /** Queries the payment's status. */
    public void d(String qn, String queryType) {
        String tn = queries.get(qn);
        if (tn == null) {
            fail("查询号不存在");
            return;
        }
        String status = statuses.getOrDefault(tn, "03");
        try {
            JSONObject result = new JSONObject().put("status", status);
            if (status.equals("03")) result.put("fail_msg", "余额不足，支付失败");
            if (status.equals("00")) result.put("result", new JSONObject().put("tn", tn).put("pay_result", "success"));
            answer(result);
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    private static JSONArray rules() throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("name", "mobile").put("label", "手机号").put("type", "mobile")
                        .put("placeholder", "银行预留手机号").put("regexp", "^1\\d{10}$"))
                .put(new JSONObject().put("name", "sms").put("label", "验证码").put("type", "text")
                        .put("placeholder", "短信验证码").put("regexp", "^\\d{6}$"));
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("^\\d{12,19}$")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) d = (d * 2 > 9 ? d * 2 - 9 : d * 2);
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void answer(final JSONObject answer) {
        handler.post(new Runnable() {
            public void run() {
                page.a(answer);
            }
        });
    }

    private void fail(final String message) {
        handler.post(new Runnable() {
            public void run() {
                if (!page.b(message)) {
                    page.j();
                    page.c(message);
                }
            }
        });
    }
}
