/*
 * Runs a game activity under Robolectric against a GamePortal on loopback and walks through one
 * login, then starts the game a second time. The portal's URL is set as the SDK host before any
 * activity is built. The first GameActivity.onCreate starts the SDK, which starts HUCNActivity;
 * the test builds that page from the started intent. The test posts the portal's login form itself
 * and hands the login: address in the answer to the page's WebViewClient. The second start then
 * polls until LoginSuccess fills in the account.
 */
package com.synevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synevan.bug.HUCNActivity;
import com.synevan.bug.HUCNSDkListener;
import com.synevan.bug.HUCNSdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.GamePortal;

/**
 * The example: a game that embeds the SDK, run under Robolectric (its host) against the
 * portal stand-in on loopback. mvn -q test -Dtest=ExampleGame -Daccount=NAME -Dpassword=PASS
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's own screen: it starts the SDK and logs in. */
    public static class GameActivity extends Activity implements HUCNSDkListener {
        /**
         * Stays null until LoginSuccess runs; the polling loop in run() watches it to tell whether
         * the second start logged in.
         */
        String account;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity passes itself as both context and listener, and calls InitSdk before
            // getInstance() is used.
            HUCNSdk.InitSdk(this, this);
            HUCNSdk.getInstance().Login();
        }

        public void LoginSuccess(String account, String sign, String timestamp) {
            this.account = account;
            System.out.println("LoginSuccess: account=" + account + " sign=" + sign + " timestamp=" + timestamp);
        }

        /**
         * Finishing the game activity is this listener's answer to the SDK's exit call.
         */
        public void exitApp() {
            System.out.println("exitApp");
            finish();
        }

        public void cancelLogin() {
            System.out.println("cancelLogin");
        }
    }

    @Test
    public void run() throws Exception {
        // start() returns the running portal, and its url() serves as both the SDK host and the
        // base of the form post below.
        GamePortal portal = new GamePortal(null).start();
        HUCNSdk.HUCN_HOST = portal.url();
        // Without -Daccount or -Dpassword the run uses player1 and secret.
        String account = System.getProperty("account", "player1");
        String password = System.getProperty("password", "secret");

        System.out.println("First start, fresh install:");
        // setup() runs onCreate, so Login has already started the page, and its intent is waiting
        // on the application shadow.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HUCNActivity page = Robolectric.buildActivity(HUCNActivity.class, login).setup().get();
        // The content frame's first child is the RelativeLayout from HUCNActivity.onCreate, and
        // its first child is the WebView, since the WebView is added before the loading overlay.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("HUCNActivity opens " + shadowOf(webView).getLastLoadedUrl());

        // The player fills in the portal's form; its answer leads the page to the login: address.
        String answer = post(portal.url() + "/mango_login.asp",
                "account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // The match runs from "login:" to just before the next double quote. For an answer
        // containing href="login:abc", group() gives login:abc.
        Matcher address = Pattern.compile("login:[^\"]+").matcher(answer);
        if (!address.find()) {
            // Without an address the answer's tags are replaced by spaces and the text is printed,
            // the portal is stopped, and the second start is skipped.
            System.out.println("The portal refused the login: " + answer.replaceAll("<[^>]+>", " ").trim());
            portal.stop();
            return;
        }
        // Calling shouldOverrideUrlLoading directly acts as if the page had navigated to the
        // address. idle() then runs the main-looper work it posted, so isFinishing reflects the
        // outcome.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, address.group());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HUCNActivity finished: " + page.isFinishing());

        System.out.println("Started again on the same install:");
        // The second activity runs in the same application and storage, so anything the first
        // login saved can be reused.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The loop makes at most 200 rounds. Each round sleeps 25 ms of real time and advances the
        // looper by 100 ms, so it waits at most about 5 s real and 20 s looper time, and stops
        // early once account is set.
        for (int i = 0; i < 200 && game.account == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        portal.stop();
    }

    /**
     * Sends form as a UTF-8 urlencoded POST body and returns the response body decoded as UTF-8.
     * HttpURLConnection.getInputStream throws for an error status, so a 4xx or 5xx answer surfaces
     * as an IOException.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream ends the request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
