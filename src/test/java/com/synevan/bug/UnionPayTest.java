/*
 * Drives a UnionPay card payment end to end under Robolectric: the game recharges, a link launches
 * PayActivity, and each test operates that activity by finding its views by their text. Bank's
 * static state (bound cards, order statuses, query numbers) is cleared before each test and then
 * seeded, before startPay, with what the payment server should answer. Helpers walk the view tree,
 * click and then idle, and read the pay_result extra that the activity finishes with. Toast,
 * dialog and result texts are what the assertions check.
 */
package com.synevan.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.mpay.views.Bank;
import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UnionPayTest extends SdkTestBase {
    /**
     * Goes into the link and also keys Bank.setStatus. Bank.a builds query numbers from it, so the
     * first payment after a reset gets q + TN + 0, that is q2016121700010, which Bank.d maps back
     * to TN.
     */
    private static final String TN = "201612170001";
    /**
     * Set only by startPay; text, fill and result read this activity's window, so each of them
     * needs startPay to have run first.
     */
    private PayActivity pay;

    @Before
    public void noCards() {
        // Bank keeps cards, statuses and query numbers in static collections that outlive a test.
        // Clearing them means each test starts with no bound card and every order unpaid, and
        // query numbering starts again from 0.
        Bank.reset();
    }

    /**
     * Walks depth-first, parent before children, with the root itself included, so get(0) is the
     * first match in layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Matches by prefix and returns the first hit; buttons qualify because Button extends
     * TextView. It throws instead of returning null, so a missing view fails the test at once.
     */
    private TextView text(String text) {
        for (TextView v : views(pay.getWindow().getDecorView(), TextView.class)) {
            if (v.getText().toString().startsWith(text)) return v;
        }
        throw new AssertionError("no " + text);
    }

    /** The recharge page's link starts the payment activity, which the system then shows. */
    private Intent startPay() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s1");
        openPage();
        link("unipay:tn=" + TN);
        Intent started = nextStarted();
        pay = Robolectric.buildActivity(PayActivity.class, started).setup().get();
        return started;
    }

    private void click(String text) {
        // Cleared first so that latest-toast and toast-count assertions see only what this click
        // caused; the idle() afterwards lets the answers Bank posts to the main looper arrive.
        ShadowToast.reset();
        text(text).performClick();
        idle();
    }

    private String result() {
        // Checked first so that a page that never ended fails here, not later on a missing result
        // intent.
        assertTrue(pay.isFinishing());
        return shadowOf(pay).getResultIntent().getStringExtra("pay_result");
    }

    private void fill(String mobile, String code) {
        // Relies on the field order in Bank's rules: index 0 is the mobile input and index 1 is
        // the code input.
        List<EditText> inputs = views(pay.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText(mobile);
        inputs.get(1).setText(code);
    }

    @Test
    public void onlyOrderNumbersStartThePayment() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s1");
        openPage();
        link("unipay:tn=123");
        assertNull(nextStarted());
        link("unipa2:tn=12345678901");
        Intent started = nextStarted();
        assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("12345678901", started.getStringExtra("tn"));
    }

    @Test
    public void withoutBoundCardThePageEndsUnpaid() {
        startPay();
        assertEquals("您尚未绑定银行卡", views(pay.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        click("返回");
        assertEquals("cancel", result());
    }

    @Test
    public void choosingCardSelectsItOrGoesBackToTheCardBefore() {
        Bank.addCard("4111111111111111");
        Bank.addCard("4111111111111112");
        startPay();
        // 4111111111111112 is bound but fails Bank's Luhn check. Its last digit 2 makes the sum
        // 31, where the 1111 card sums to 30, so Bank answers resp 21, the code that x shows as
        // this invalid-card toast.
        click("银行卡 尾号1111 ▼");
        click("银行卡 尾号1112");
        assertEquals("银行卡无效，请选择其它卡", ShadowToast.getTextOfLatestToast());
        assertTrue(text("银行卡 尾号1111 ▼").isShown());
        click("银行卡 尾号1111 ▼");
        // text() would also match the selector label, which starts with the same words, so the
        // list row is picked by exact text.
        List<TextView> rows = views(pay.getWindow().getDecorView(), TextView.class);
        rows.removeIf(v -> !v.getText().toString().equals("银行卡 尾号1111"));
        rows.get(0).performClick();
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(rows.get(0).isShown());
    }

    @Test
    public void payButtonChecksInputAndAgreementThenQueriesTheBank() {
        Bank.addCard("4111111111111111");
        startPay();
        assertFalse(text("确认支付").isEnabled());
        // Both inputs now have text, which is all the input group reports for the button's state;
        // the mobile regexp ^1\d{10}$ rejects 123 only when the button is clicked.
        fill("123", "1");
        assertTrue(text("确认支付").isEnabled());
        click("确认支付");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        fill("13800000000", "123456");
        click("确认支付");
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        views(pay.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        click("确认支付");
        // With no status set, Bank.d answers 03 together with this fail_msg, and the activity
        // stays open for another try.
        assertEquals("余额不足，支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        // For status 01, Bank.d answers with neither a fail_msg nor a result.
        Bank.setStatus(TN, "01");
        click("确认支付");
        assertEquals("查询支付结果超时，请稍后查看", ShadowToast.getTextOfLatestToast());
        Bank.setStatus(TN, "00");
        click("确认支付");
        assertEquals("success", result());
    }

    @Test
    public void inputGroupRequestsCodeAndBackLeavesUnpaid() {
        Bank.addCard("4111111111111111");
        startPay();
        // 12 fails the mobile field's regexp, which the code button checks before it sends any
        // request.
        fill("12", "");
        click("获取验证码");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        fill("13800000000", "");
        // A number that matches ^1\d{10}$ makes Bank.b answer, and the button then switches to its
        // sent, disabled state.
        click("获取验证码");
        assertFalse(text("验证码已发送").isEnabled());
        click("《用户协议》");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("银行卡支付用户协议"));
        pay.onBackPressed();
        assertEquals("cancel", result());
    }

    @Test
    public void payResultReturnsToTheWaitingPage() {
        Bank.addCard("4111111111111111");
        Bank.setStatus(TN, "00");
        Intent started = startPay();
        fill("13800000000", "123456");
        views(pay.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        click("确认支付");
        // the shadow WebView reads the page's title from this field
        ReflectionHelpers.setField(shadowWeb(), "originalUrl", "等待充值结果");
        // Hands the pay activity's result intent to the page as a RESULT_OK answer to the intent
        // that started it.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals("支付成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(page.isFinishing());
    }
}
