/*
 * Stand-in for the UnionPay SDK's page base (billing), written from what the
 * card page ai and its button aj call: the order, the bank requests, the busy
 * indicator, drawables, and how a page ends (pay_result to the activity).
 */
package com.unionpay.mpay.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public abstract class x extends LinearLayout {
    protected int g_2 = 0;
    protected Order b_2;
    protected Bank f_2;
    protected final Busy c_2 = new Busy();
    protected final Res d_2 = new Res();
    protected final Context e_2;
    protected final RelativeLayout k;
    protected final RelativeLayout m;
    protected boolean j = true;

    protected x(Context context) {
        super(context);
        e_2 = context;
        setOrientation(VERTICAL);
        k = new RelativeLayout(context);
        m = new RelativeLayout(context);
        addView(k);
        addView(m);
        f_2 = new Bank(this);
        b_2 = f_2.open(((Activity) context).getIntent().getStringExtra("tn"));
    }

    /** The card page for the payment activity. */
    public static x a(Context context) {
        return new ai(context);
    }

    protected abstract void a();

    protected abstract void b();

    public abstract void a(JSONObject jsObject);

    protected abstract boolean b(String errorMessage);

    /** Back on the page. */
    public abstract void c();

    protected final void b(int page) {
        a();
        b();
    }

    protected final void c(int code) {
        switch (code) {
            case 2:
                c("数据错误，请重试");
                break;
            case 19:
                c("查询支付结果超时，请稍后查看");
                break;
            case 21:
                c("银行卡无效，请选择其它卡");
                break;
            default:
                c("交易失败（" + code + "）");
                break;
        }
    }

    protected final void c(String message) {
        Toast.makeText(e_2, message, Toast.LENGTH_LONG).show();
    }

    /** Ends the page: 8 is paid. */
    protected final void e(int code) {
        end(code == 8 ? "success" : "fail");
    }

    protected final void j() {
        c_2.b();
    }

    protected final void l() {
        m();
    }

    /** Leaves unpaid. */
    protected final void m() {
        end("cancel");
    }

    protected final boolean n() {
        return c_2.dialog != null;
    }

    protected final com.unionpay.mpay.widgets.aa b(JSONObject line) {
        return line == null ? null : new com.unionpay.mpay.widgets.aa(e_2, line);
    }

    private void end(String result) {
        j();
        Activity activity = (Activity) e_2;
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
        activity.finish();
    }

    /** The busy indicator. */
    final class Busy {
        ProgressDialog dialog;

        void a(String message) {
            if (dialog == null) dialog = ProgressDialog.show(e_2, null, message, true, false);
            else dialog.setMessage(message);
        }

        void b() {
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
    }

    /** Placeholder art: 2009 the pay button, 1017 the help icon. */
    static final class Res {
        Drawable a(int id) {
            if (id == 2009) {
                StateListDrawable button = new StateListDrawable();
                button.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(0xFF9E9E9E));
                button.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFF0D47A1));
                button.addState(new int[0], new ColorDrawable(0xFF1E88E5));
                return button;
            }
            GradientDrawable icon = new GradientDrawable();
            icon.setShape(GradientDrawable.OVAL);
            icon.setColor(0xFF43A047);
            icon.setSize(24, 24);
            return icon;
        }
    }
}
