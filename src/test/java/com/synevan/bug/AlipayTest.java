/*
 * Robolectric tests for the recharge page's alipay: links. Each test starts the game, opens
 * recharge and follows links through SdkTestBase helpers. Without the secure-pay package the
 * install prompt appears and the plugin is handed to the installer. With it installed, bindService
 * is wired to MspService, and the result status it returns for the order decides the toast and
 * whether the page finishes. One test checks that cancelling the progress dialog raises the close
 * prompt, and the last covers Rsa signing.
 */
package com.synevan.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.alipay.android.app.MspService;
import com.synevan.bug.Alipay.AliPayInterface;
import com.synevan.bug.Alipay.Rsa;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlipayTest extends SdkTestBase {
    /**
     * Payments in these tests use this single order, and MspService statuses are set against this
     * exact text.
     */
    private static final String ORDER = "partner=\"p\"&seller=\"s\"&out_trade_no=\"7\"&total_fee=\"1\"&sign=\"x\"&sign_type=\"RSA\"";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An empty intent starts the game, and Recharge("s1") then opens the page that openPage
     * builds.
     */
    private void openRecharge() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s1");
        openPage();
    }

    /** Alipay's service app is installed, and the system binds its service. */
    private void installAlipay() {
        MspService.reset();
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        shadowOf(app.getPackageManager()).installPackage(alipay);
        // The bind intent uses the same action and package as MobileSecurePayer, so its
        // bindService receives MspService's binder.
        Intent bind = new Intent(MspService.IALIXPAY).setPackage("com.alipay.android.app");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.alipay.android.app", MspService.class.getName()),
                Robolectric.buildService(MspService.class).create().get().onBind(bind));
    }

    private void pay() throws Exception {
        ShadowToast.reset();
        link("alipay:" + URLEncoder.encode(ORDER, "UTF-8"));
        // The reply arrives from a worker thread through a handler, so the test waits for a toast
        // instead of idling once.
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void withoutAlipayAppPromptsInstallAndPaysNothing() {
        openRecharge();
        link("alipay:" + ORDER);
        assertEquals("安装提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("支付宝控件安装后请重新充值", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getCacheDir(), "alipay_plugin223_0309.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void serviceAnswersUnpaidCancelledOrPaid() throws Exception {
        openRecharge();
        installAlipay();
        // With no status set for the order, the reply gives the unpaid toast, and the progress
        // dialog is closed by then.
        pay();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在支付", shadowOf(progress).getMessage().toString());
        assertEquals("余额不足，订单未支付", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());

        // Status 6001 gives the cancel toast and keeps the page open; 9000 below gives the success
        // toast and finishes it.
        MspService.setResultStatus(ORDER, "6001");
        pay();
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        MspService.setResultStatus(ORDER, "9000");
        pay();
        assertEquals("支付成功，请稍候...", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void cancellingProgressSendsBackKey() throws Exception {
        openRecharge();
        installAlipay();
        link("alipay:" + URLEncoder.encode(ORDER, "UTF-8"));
        // Cancelling the progress dialog goes through AlixOnCancelListener, and after idle the
        // page's close confirmation is showing.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("确定要关闭当前页面？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ownOrderIsSignedAndPlaceholderKeyFails() throws Exception {
        openRecharge();
        installAlipay();
        // The SDK's own order-signing path ends in the remote-failure toast. A key text that is
        // not a valid PKCS#8 key makes sign return null.
        AliPayInterface.getInstance(page).openAlipay(10);
        assertEquals("Failure calling remote service", ShadowToast.getTextOfLatestToast());
        assertNull(Rsa.sign("content", "1111"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // DEFAULT wraps the encoded key into lines, so this checks that sign reads wrapped key
        // text and signs the UTF-8 bytes of non-ASCII content that verifies with the public key.
        String signed = Rsa.sign("订单", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));
        assertNotNull(signed);
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(pair.getPublic());
        verify.update("订单".getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.decode(signed, Base64.DEFAULT)));
    }
}
