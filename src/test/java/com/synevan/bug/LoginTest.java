/*
 * Drives login end to end: auto-login from a saved session, its failures and its cancellation,
 * manual login through page links, the failure dialog, the account button, and the status reports
 * sent to the portal. Sessions persist in PreferenceManager's preferences under HucnUserInfo, so a
 * test logs in once and then starts the game again to reach the saved-session path. Portal answers
 * arrive on other threads, so tests wait with await or awaitScheduled and run the main looper so
 * the work the SDK posts can act.
 */
package com.synevan.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    /**
     * SdkTestBase clears PreferenceManager's cached preferences before each test, so this starts
     * empty in every test.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getInstance(game);
    }

    /**
     * The address is handed to the page's WebViewClient as if the page had navigated to it.
     */
    private void loginOnPage(String address) {
        HUCNSdk.getInstance().manulLogin();
        openPage();
        link(address);
    }

    /**
     * After one real login, a second start logs in from the saved session: the portal's answer
     * schedules the success three seconds later, so the game sees nothing until the looper is
     * moved on by 3 s, and no login page opens.
     */
    @Test
    public void autoLoginWithSavedSessionWaitsThreeSeconds() throws Exception {
        startGame(new Intent());
        loginOnPage(portalLogin("p1", "pw"));
        assertTrue(page.isFinishing());
        startGame(new Intent());
        // Drops the callbacks of the first login so only the auto-login's remain.
        game.calls.clear();
        HUCNSdk.getInstance().Login();
        // The scheduled task is the three-second wait; the empty list proves LoginSuccess is not
        // called early.
        awaitScheduled();
        assertEquals(List.of(), game.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(game.calls.get(0), game.calls.get(0).startsWith("LoginSuccess:p1|"));
        assertEquals("p1，欢迎回来！", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /**
     * A saved session the portal rejects shows a toast and opens HUCNActivity; an answer without a
     * login line, or no answer, opens it without any toast.
     */
    @Test
    public void autoLoginFailuresOpenTheLoginPage() throws Exception {
        startGame(new Intent());
        // The value has the account.session form the SDK writes, for an account the portal has not
        // seen.
        prefs().edit().putString("HucnUserInfo", "ghost.abcdef").commit();
        HUCNSdk.getInstance().Login();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("自动登陆失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(nextStarted().getComponent().getClassName().endsWith("HUCNActivity"));

        // With HUCN_HOST moved under /files, the auto-login request is answered with this file's
        // text, which holds no login: line.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mango_autologin.asp").toPath(), "ghost|x".getBytes());
        HUCNSdk.HUCN_HOST += "/files";
        for (boolean stopped : new boolean[] {false, true}) { // answered with no login line, then not at all
            // The second pass stops the portal, so the request cannot connect at all.
            if (stopped) portal.stop();
            startGame(new Intent());
            // Reset so the count covers only this Login call.
            ShadowToast.reset();
            HUCNSdk.getInstance().Login();
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals(0, ShadowToast.shownToastCount());
            assertTrue(nextStarted().getComponent().getClassName().endsWith("HUCNActivity"));
        }
    }

    /**
     * Tapping the positive button of the dialog shown during auto-login opens the login page, and
     * the session's answer never reaches the game, whether it arrives during the three-second wait
     * or after the tap.
     */
    @Test
    public void cancelledAutoLoginOpensThePageAndNeverLogsIn() throws Exception {
        startGame(new Intent());
        loginOnPage(portalLogin("p2", "pw"));
        for (boolean late : new boolean[] {false, true}) {
            startGame(new Intent());
            ShadowToast.reset();
            // The held connection is only used in the late pass; in the other it stays idle.
            try (Socket hold = new Socket(InetAddress.getLoopbackAddress(), new URL(portal.url()).getPort())) {
                if (late) { // the portal first takes another request and waits for its body
                    hold.getOutputStream().write("POST /mango_autologin.asp HTTP/1.1\r\nExpect: 100-continue\r\nContent-Length: 1\r\n\r\n".getBytes());
                    // The read returns once the portal answers the Expect header, so the held
                    // request is in progress before Login sends its own.
                    hold.getInputStream().read();
                }
                HUCNSdk.getInstance().Login();
                if (!late) awaitScheduled(); // the answer came within 3 s: the tap comes during the wait
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertTrue(nextStarted().getComponent().getClassName().endsWith("HUCNActivity"));
                if (late) { // the answer comes after the tap, 3 s after the request
                    // Keeps the portal busy for 3 s after the tap, then sends the one-byte body so
                    // it moves on to the SDK's request.
                    Thread.sleep(3000);
                    hold.getOutputStream().write('x');
                    // Polls for up to 600 × 25 ms, 15 s, until the answer posts work to the main
                    // looper, so the idleFor below really runs that answer.
                    for (int i = 0; i < 600 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
                    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
                }
            }
            // Runs past the three-second wait, so a late LoginSuccess, toast or page would show up
            // in the checks below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(List.of(), game.calls);
            assertEquals(0, ShadowToast.shownToastCount());
            assertNull(nextStarted());
        }
    }

    /**
     * Manual login keeps at most five sessions, newest first, and moves a repeated account to the
     * front: a1 to a6 give a6 a5 a4 a3 a2 with a1 dropped, then a3 moves ahead to give the value
     * below.
     */
    @Test
    public void manualLoginSavesSessionsNewestFirstAndRejectsBadLines() {
        startGame(new Intent());
        HUCNSdk.getInstance().Login();
        openPage();
        // The login page carries a numeric gg and cv=1.
        assertTrue(shadowWeb().getLastLoadedUrl().matches(".*/mango_login\\.asp\\?gg=\\d+&cv=1$"));
        assertTrue(shadowWeb().getLastAdditionalHttpHeaders().containsKey("HUCN-USER-INFO"));
        for (String a : Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a3")) {
            // Each line is account|session|0|1|sign|timestamp|name; the game receives account,
            // sign and timestamp, and the page closes after the first one.
            link("login:" + a + "|sess" + a + "|0|1|abc|12345|" + a);
        }
        assertEquals("a3.sessa3|a6.sessa6|a5.sessa5|a4.sessa4|a2.sessa2", prefs().getString("HucnUserInfo", ""));
        assertEquals("LoginSuccess:a1|abc|12345", game.calls.get(0));
        assertTrue(page.isFinishing());

        HUCNSdk.getInstance().manulLogin();
        openPage();
        // A line with six fields is refused with a toast, and the page stays open.
        link("login:a1|x|0|1|abc|12345");
        assertEquals("登陆信息格式错误，详情请咨询管理员", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    /**
     * The positive button of failLogin's dialog opens the login page again; the negative one makes
     * the game exit.
     */
    @Test
    public void failLoginButtonsLogInAgainOrExit() {
        startGame(new Intent());
        HUCNSdk.getInstance().failLogin(1, "帐号已在别处登录");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextStarted().getComponent().getClassName().endsWith("HUCNActivity"));
        HUCNSdk.getInstance().failLogin(1, "帐号已在别处登录");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("exitApp"), game.calls);
    }

    /**
     * The ninth field of the login line drives the account button: bbs.x shows it with the dot
     * dropped and turns on the portal's record URL, while bbs leaves getRecordUrl returning the
     * given value.
     */
    @Test
    public void accountButtonOpensForumAndRecordUrlFollowsItsName() {
        startGame(new Intent());
        Button button = new Button(game);
        button.setVisibility(View.GONE);
        HUCNSdk.getInstance().setAccountBtn(button);
        // Before any login, getRecordUrl returns the value it was given.
        assertEquals("given", HUCNSdk.getInstance().getRecordUrl("given"));
        loginOnPage("login:p3|sessp3|0|1|abc|12345|p3||bbs.x");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("bbsx", button.getText().toString());
        assertTrue(HUCNSdk.getInstance().getRecordUrl("given").startsWith(portal.url() + "/mango_record.asp?appid=appId&us=p3&ps=sessp3"));
        // The click opens the forum in a browser with ACTION_VIEW, passing account and session.
        button.performClick();
        idle();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(portal.url() + "/mango_gobbs.asp?appid=appId&account=p3&session=sessp3"));

        loginOnPage("login:p3|sessp3|0|1|abc|12345|p3||bbs");
        assertEquals("given", HUCNSdk.getInstance().getRecordUrl("given"));
    }

    /**
     * ServerLogin sends a status 1 report with the server id, a level update plus five minutes of
     * looper time sends status 2, a kicked account makes the next heartbeat exit the game, and
     * GameExit sends status 3 with the nickname.
     */
    @Test
    public void statusReportsSignedAndHeartbeatUntilKilled() throws Exception {
        startGame(new Intent());
        loginOnPage("login:p4|sessp4|0|1|abc|12345|游客p4");
        // The name in the login line does not become the nickname; getNickName stays null until
        // updateNickName.
        assertNull(HUCNSdk.getInstance().getNickName());
        HUCNSdk.getInstance().updateNickName("Bob");
        assertEquals("Bob", HUCNSdk.getInstance().getNickName());
        HUCNSdk.getInstance().ServerLogin(7);
        awaitScheduled();
        Map<String, String> login = portal.reports().get(0);
        assertEquals("1", login.get("st"));
        assertEquals("7", login.get("se"));
        // az is 32 hex digits, a dot, then digits.
        assertTrue(login.get("az").matches("[0-9a-f]{32}\\.\\d+"));
        String imei = ((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // sg is the MD5 of account, session, status, server, 300, 0, the IMEI ("null" when there
        // is none) and gg, joined with &, with the salt appended, cut to characters 9 through 20.
        assertEquals(MessageDigestUtil.getMD5("p4&sessp4&1&7&300&0&" + (imei == null ? "null" : imei) + "&" + login.get("gg")
                + "&ps294REFRESH_SIGN_SALT").substring(9, 21), login.get("sg"));

        HUCNSdk.getInstance().updateLevel((short) 12);
        // Five minutes of looper time fires the heartbeat, which sends the second report with the
        // new level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> portal.reports().size() == 2);
        assertEquals("2", portal.reports().get(1).get("st"));
        assertEquals("12", portal.reports().get(1).get("lv"));
        awaitScheduled();

        // Once the portal marks p4 as kicked, the next heartbeat's answer makes the SDK call
        // exitApp.
        portal.kick("p4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> game.calls.contains("exitApp"));

        HUCNSdk.getInstance().GameExit();
        // Index 3 counts the login, the two heartbeats and then the logout.
        Map<String, String> logout = portal.reports().get(3);
        assertEquals("3", logout.get("st"));
        assertEquals("Bob", logout.get("nk"));
    }
}
