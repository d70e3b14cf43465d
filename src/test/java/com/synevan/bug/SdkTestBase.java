package com.synevan.bug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import portal.GamePortal;

/** Runs the SDK as a game does, against the portal stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** The game: records what the SDK calls back. */
    public static class GameActivity extends Activity implements HUCNSDkListener {
        public final List<String> calls = new ArrayList<>();

        public void exitApp() {
            calls.add("exitApp");
        }

        public void LoginSuccess(String account, String sign, String timestamp) {
            calls.add("LoginSuccess:" + account + "|" + sign + "|" + timestamp);
        }

        public void cancelLogin() {
            calls.add("cancelLogin");
        }
    }

    protected GamePortal portal;
    protected GameActivity game;
    protected HUCNActivity page;

    @Before
    public void startPortal() throws Exception {
        // PreferenceManager keeps its SharedPreferences in a static field: start each test on a fresh install
        Field pref = PreferenceManager.class.getDeclaredField("_pref");
        pref.setAccessible(true);
        pref.set(null, null);
        portal = new GamePortal(RuntimeEnvironment.getApplication().getCacheDir()).start();
        HUCNSdk.HUCN_HOST = portal.url();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected GameActivity startGame(Intent intent, String... channel) {
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        if (channel.length == 3) HUCNSdk.InitSdk(game, channel[0], channel[1], channel[2], game);
        else HUCNSdk.InitSdk(game, game);
        return game;
    }

    /** The next screen that was started. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen that the SDK asked for, as the system would. */
    protected HUCNActivity openPage() {
        Intent started = nextStarted();
        ActivityController<HUCNActivity> controller = Robolectric.buildActivity(HUCNActivity.class, started);
        page = controller.setup().get();
        return page;
    }

    protected WebView webView() {
        ViewGroup content = page.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    protected ShadowWebView shadowWeb() {
        return shadowOf(webView());
    }

    /** A page's link, handed to the SDK as the WebView would. */
    protected boolean link(String url) {
        boolean handled = shadowWeb().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
        return handled;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK has scheduled something on the main looper (an answer over HTTP arrived). */
    protected static void awaitScheduled() throws InterruptedException {
        await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    /** The player fills in the portal's login form: the login: address of its answer. */
    protected String portalLogin(String account, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(portal.url() + "/mango_login.asp").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("account=" + account + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("login:[^\"]+").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return m.find() ? m.group() : null;
    }

    /** Waits for an answer from another thread (HTTP, the download service), running the main looper. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
