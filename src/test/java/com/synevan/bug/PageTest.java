/*
 * Exercises HUCNActivity, the WebView page the SDK opens: recharge addresses and the player
 * header, commands a page sends as links, the loading line, retries and the backup host after
 * failed loads, the back key and recharge result dialogs. Robolectric's WebView loads nothing, so
 * tests call the page's WebViewClient and WebChromeClient by hand. Each dialog click is followed
 * by a looper run so the work it posts takes effect.
 */
package com.synevan.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PageTest extends SdkTestBase {

    /**
     * Text of the most recently shown dialog's message.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private void openLogin() {
        startGame(new Intent());
        HUCNSdk.getInstance().manulLogin();
        openPage();
    }

    /** The WebView reports a page that could not load, or that did not finish loading within 25 s. */
    private void failLoad(boolean timeOut) {
        WebViewClient client = shadowWeb().getWebViewClient();
        client.onPageStarted(webView(), webView().getUrl(), null);
        // Without onPageFinished, 25 s of looper time lets the page's timeout fire; otherwise -2
        // is WebViewClient.ERROR_HOST_LOOKUP.
        if (timeOut) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        else client.onReceivedError(webView(), -2, "host lookup", webView().getUrl());
        // The load still finishes and reaches 100 %, so the tests also check the failure is not
        // cleared by a later finish.
        client.onPageFinished(webView(), webView().getUrl());
        shadowWeb().getWebChromeClient().onProgressChanged(webView(), 100);
    }

    /**
     * Recharge loads mango_recharge.asp with gg and rsid, adding extinfo and a notify address
     * form-encoded when given (space as +, colon and slashes as %3A and %2F); extinfo also leads
     * the header as e~.
     */
    @Test
    public void rechargeOpensPortalPageWithPlayerInfo() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s1");
        openPage();
        assertTrue(shadowWeb().getLastLoadedUrl().matches(".*/mango_recharge\\.asp\\?gg=\\d+&rsid=s1$"));
        assertTrue(shadowWeb().getLastAdditionalHttpHeaders().get("HUCN-USER-INFO").startsWith("n~"));
        HUCNSdk.getInstance().Recharge("s2", "ext a", "http://notify.example/n");
        openPage();
        assertTrue(shadowWeb().getLastLoadedUrl().endsWith("&rsid=s2&extinfo=ext+a&ntyurl=http%3A%2F%2Fnotify.example%2Fn"));
        HUCNSdk.getInstance().Recharge("s3", "e1");
        openPage();
        assertTrue(shadowWeb().getLastLoadedUrl().endsWith("&rsid=s3&extinfo=e1"));
        assertTrue(shadowWeb().getLastAdditionalHttpHeaders().get("HUCN-USER-INFO").startsWith("e~e1@n~"));

        // portal.example.cn/page begins with the host's text yet gets no header, so the match is
        // stricter than a plain prefix.
        HUCNSdk.HUCN_HOST = "http://portal.example";
        link("http://portal.example.cn/page");
        assertEquals("http://portal.example.cn/page", shadowWeb().getLastLoadedUrl());
        assertTrue(shadowWeb().getLastAdditionalHttpHeaders() == null || shadowWeb().getLastAdditionalHttpHeaders().isEmpty());
        link("http://portal.example/mango_pay.asp");
        assertTrue(shadowWeb().getLastAdditionalHttpHeaders().containsKey("HUCN-USER-INFO"));
    }

    @Test
    public void pageCommandsToastDialogSmsAndUrls() {
        openLogin();
        // The text is percent-decoded as UTF-8 before the toast shows it.
        link("toast:%E4%BD%A0%E5%A5%BD");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // An empty dialo: shows no dialog; <br/> becomes a line break.
        link("dialo:");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        link("dialo:a<br/>b");
        assertEquals("a\nb", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(page.isFinishing());
        // An sms: command without ?body= is refused with a toast; with one, the page sends an
        // SMSTO intent whose sms_body is the body.
        link("sms:abc");
        assertEquals("短信指令错误", ShadowToast.getTextOfLatestToast());
        link("sms:10086?body=cx");
        Intent sms = nextStarted();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("cx", sms.getStringExtra("sms_body"));
        link("gourl:http://other.example/a");
        assertEquals("http://other.example/a", shadowWeb().getLastLoadedUrl());
        // gtinfo is not an address: it reloads the login page with an extra mb parameter.
        link("gourl:gtinfo");
        assertTrue(shadowWeb().getLastLoadedUrl().matches(".*/mango_login\\.asp\\?gg=\\d+&cv=1&mb=.+"));
        link("openurl:http://browser.example/");
        assertEquals("http://browser.example/", nextStarted().getDataString());
        link("http://plain.example/");
        assertEquals("http://plain.example/", shadowWeb().getLastLoadedUrl());
        // With the text xbye, the same positive button that left the page open above now finishes
        // it.
        link("dialo:xbye");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        openLogin();
        link("app:close");
        assertTrue(page.isFinishing());
    }

    /**
     * start:package@version@address checks an installed app: with version 5 installed, asking for
     * 5 launches its launcher activity, and asking for 6 loads the address instead, or starts
     * HUCNDownService when the address ends in .apk.
     */
    @Test
    public void startCommandStartsInstalledAppElseDownloadsOrLoads() {
        openLogin();
        link("start:bad");
        assertEquals("格式配置错误", ShadowToast.getTextOfLatestToast());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.other.game";
        app.versionCode = 5;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        // The shadow package manager needs the activity and a MAIN/LAUNCHER filter before a launch
        // intent for the package resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);

        link("start:com.other.game@5@http://site.example/other");
        assertEquals(main, nextStarted().getComponent());
        link("start:com.other.game@6@http://site.example/other");
        assertEquals("http://site.example/other", shadowWeb().getLastLoadedUrl());
        link("start:com.other.game@6@http://site.example/other.apk");
        assertEquals(HUCNDownService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The loading line shows the progress as a percentage, hides once progress is 100 and the page
     * has finished, showing the WebView, and comes back on any lower progress.
     */
    @Test
    public void loadingLineFollowsProgress() {
        openLogin();
        ViewGroup root = (ViewGroup) webView().getParent();
        // The loading view is the second child of the WebView's parent.
        View loading = root.getChildAt(1);
        TextView text = (TextView) ((ViewGroup) loading).getChildAt(0);
        WebChromeClient chrome = shadowWeb().getWebChromeClient();
        shadowWeb().getWebViewClient().onPageStarted(webView(), webView().getUrl(), null);
        chrome.onProgressChanged(webView(), 40);
        assertEquals("正在加载...40%", text.getText().toString());
        chrome.onProgressChanged(webView(), 100);
        shadowWeb().getWebViewClient().onPageFinished(webView(), webView().getUrl());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        chrome.onProgressChanged(webView(), 30);
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    /**
     * On the login page the first failure reloads silently; the second shows the network dialog,
     * whose positive button reloads again; after a timeout the positive button moves to the backup
     * host m2; a negative answer there finishes the page and exits the game.
     */
    @Test
    public void failedLoginPageRetriesThenBackupHostOrExit() {
        openLogin();
        failLoad(false);
        assertEquals(1, shadowWeb().getReloadInvocations());
        failLoad(false);
        assertEquals("网络连接失败，请确认网络是否畅通", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowWeb().getReloadInvocations());
        failLoad(true);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowWeb().getLastLoadedUrl().startsWith("http://m2.gameportal.example/mango_login.asp?gg="));
        failLoad(false);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
        assertEquals(List.of("exitApp"), game.calls);
    }

    /**
     * Unlike the login page, a recharge page that times out shows the dialog at once without a
     * silent reload, and its negative button only closes the page, with no call to the game.
     */
    @Test
    public void timedOutRechargePageFailsAndReturnsToGame() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s1");
        openPage();
        failLoad(true);
        assertEquals(0, shadowWeb().getReloadInvocations());
        assertEquals("网络连接失败，请确认网络是否畅通", dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
        assertEquals(List.of(), game.calls);
    }

    /**
     * Back goes back in the WebView's history when it can; with no history it closes the login
     * page and reports cancelLogin, but on other pages it asks for confirmation first.
     */
    @Test
    public void backKeyGoesBackThenCancelsLoginOrAsksOnOtherPages() {
        openLogin();
        shadowWeb().setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowWeb().getGoBackInvocations());
        shadowWeb().setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertTrue(page.isFinishing());
        assertEquals(List.of("cancelLogin"), game.calls);

        HUCNSdk.getInstance().Recharge("s1");
        openPage();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("确定要关闭当前页面？", dialogMessage());
        assertFalse(page.isFinishing());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    /**
     * rechargeReceive shows its dialog only when the page's title is the waiting one; positive
     * after success reloads the recharge page, positive after failure goes back, and negative
     * closes the page.
     */
    @Test
    public void rechargeResultDialogOnlyOnTheWaitingPage() {
        startGame(new Intent());
        HUCNSdk.getInstance().Recharge("s9");
        openPage();
        HUCNSdk.getInstance().rechargeReceive(true, "ok");
        // The page's title is not the waiting one yet, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the shadow WebView reads the page's title from this field
        ReflectionHelpers.setField(shadowWeb(), "originalUrl", "等待充值结果");
        HUCNSdk.getInstance().rechargeReceive(true, "支付成功！");
        assertEquals("支付成功！", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowWeb().getLastLoadedUrl().matches(".*/mango_recharge\\.asp\\?gg=\\d+&rsid=s9$"));
        // The title is set again before the next result.
        ReflectionHelpers.setField(shadowWeb(), "originalUrl", "等待充值结果");
        shadowWeb().setCanGoBack(true);
        HUCNSdk.getInstance().rechargeReceive(false, "支付失败！");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // By this point goBack has run twice.
        assertEquals(2, shadowWeb().getGoBackInvocations());
        // A second failure's negative button closes the page.
        HUCNSdk.getInstance().rechargeReceive(false, "支付失败！");
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
    }
}
