/*
 * Robolectric tests for download: links on the login page. Before each test a 300 KiB random file
 * is written and its portal URL recorded, and GameActivity is registered as the launcher activity.
 * A test follows a link and records each title change of the panel the SDK adds over the WebView.
 * It then builds HUCNDownService from the started-service intent and runs it, waiting for a final
 * title. The tests cover progress, saving, install, resume, redownload, errors, cancel, the fixed
 * channel and reopening from the notification.
 */
package com.synevan.bug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends SdkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 300 * 1024 = 307200 bytes, which viewSize shows as "300.0K".
     */
    private final byte[] apk = new byte[300 * 1024];
    /**
     * Each entry is the title text, "|", and button 1's visibility as an int, where 0 is VISIBLE
     * and 8 is GONE.
     */
    private final List<String> progress = new ArrayList<>();
    private String url;
    private ServiceController<HUCNDownService> service;

    @Before
    public void updateFile() throws Exception {
        // Storage is mounted so the service can save to external storage; one test unmounts it
        // later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seed 1 gives the same bytes on every run. The file is written to the cache dir under the
        // same name the URL on the next line ends with.
        new Random(1).nextBytes(apk);
        Files.write(new File(app.getCacheDir(), "game_0.apk").toPath(), apk);
        url = portal.url() + "/files/game_0.apk";
        // the game's launch activity, which the notification reopens
        ComponentName main = new ComponentName(app, GameActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * The download is expected at the external storage root under the URL's last path segment.
     */
    private File saved() {
        return new File(Environment.getExternalStorageDirectory(), "game_0.apk");
    }

    private ViewGroup panel() {
        ViewGroup root = (ViewGroup) webView().getParent();
        // The panel is the root's third child, after the WebView and the loading overlay. Null
        // means no panel, for example after a confirmed cancel.
        return root.getChildCount() > 2 ? (ViewGroup) root.getChildAt(2) : null;
    }

    private TextView title() {
        return (TextView) panel().getChildAt(0);
    }

    /**
     * The buttons sit in the panel's child 2. The tests use index 1 to exit, index 2 to retry or
     * redownload, and index 3 to install.
     */
    private View button(int index) {
        return ((ViewGroup) panel().getChildAt(2)).getChildAt(index);
    }

    /** Opens the panel through a page's link, records its progress lines, and runs the service as the system would. */
    private void download(String link) throws Exception {
        link(link);
        // The watcher is added after the link has built the panel, so recording starts at the
        // first progress update.
        title().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                progress.add(s + "|" + button(1).getVisibility());
            }
        });
        runService();
    }

    private void runService() throws Exception {
        // The previous service is destroyed only if the SDK stopped it; getNextStoppedService
        // consumes that record.
        if (service != null && shadowOf(app).getNextStoppedService() != null) service.destroy();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HUCNDownService.class.getName(), started.getComponent().getClassName());
        // create and startCommand with start id 1 stand in for the system starting the service.
        service = Robolectric.buildService(HUCNDownService.class, started).create().startCommand(0, 1);
        // Waits until the title no longer starts with the waiting or progress text, meaning a
        // final message is showing.
        await(() -> !title().getText().toString().startsWith("请稍候") && !title().getText().toString().startsWith("下载进度"));
    }

    private void openLogin(String... channel) {
        startGame(new Intent(), channel);
        // manulLogin opens the login page, which openPage then builds.
        HUCNSdk.getInstance().manulLogin();
        openPage();
    }

    @Test
    public void downloadShowsProgressSavesFileAndStartsInstaller() throws Exception {
        openLogin();
        download("download:" + url);
        assertEquals("文件已经下载完成", title().getText().toString());
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        // The last entry is the done message, so the second-to-last entry holds the final
        // progress: 100% with button 1 visible (0). The first entry shows 0% with button 1 gone
        // (8).
        String last = progress.get(progress.size() - 2);
        assertEquals("下载进度：100%　300.0K/300.0K|0", last);
        assertEquals("下载进度：0%　0B/300.0K|8", progress.get(0));
        assertEquals(View.VISIBLE, button(2).getVisibility());
        assertEquals(View.VISIBLE, button(3).getVisibility());
        Intent installer = nextStarted();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(saved().getPath(), installer.getData().getPath());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is gone once the download succeeds.
        assertNull(shadowOf(nm).getNotification(1237));

        button(1).performClick();
        idle();
        assertTrue(page.isFinishing());
        assertEquals(Arrays.asList("exitApp"), game.calls);
    }

    @Test
    public void partFileResumesAndCompleteFileIsNotDownloadedAgain() throws Exception {
        // A 100 KiB partial file makes the resume start at 102400 of 307200 bytes, which is 33%.
        // The pattern allows 100.0K to 109.9K in case one chunk is already counted.
        Files.write(saved().toPath(), Arrays.copyOf(apk, 100 * 1024));
        openLogin();
        download("download:" + url);
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        assertTrue(progress.get(1), progress.get(1).matches("下载进度：33%　10\\d\\.\\dK/300\\.0K.*"));

        // Clearing started activities lets nextStarted prove that a file already complete does not
        // start the installer again.
        shadowOf(app).clearNextStartedActivities();
        openLogin();
        download("download:" + url);
        assertEquals("文件已经下载完成", title().getText().toString());
        assertNull(nextStarted());
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));

        Files.write(saved().toPath(), Arrays.copyOf(apk, 100 * 1024));
        // With Range ignored the whole file comes back, and the saved result must still equal apk,
        // with no doubled prefix.
        portal.ignoreRange();
        openLogin();
        download("download:" + url);
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void badAddressMissingFileAndNoStorageShowErrors() throws Exception {
        openLogin();
        // A non-HTTP address is rejected with a toast, and no panel or service is involved.
        link("download:ftp://files.example/game.apk");
        assertEquals("文件下载网址错误", ShadowToast.getTextOfLatestToast());
        // A missing file ends with the connection-failure title, and the retry button becomes
        // visible.
        download("download:" + portal.url() + "/files/missing.apk");
        assertEquals("连接远程服务器失败", title().getText().toString());
        assertEquals(View.VISIBLE, button(2).getVisibility());

        // The retry then runs with storage removed and ends with the no-SD-card message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        button(2).performClick();
        runService();
        assertEquals("更新失败，没有SD卡无法自动更新", title().getText().toString());
    }

    @Test
    public void cancelAsksThenStopsServiceAndRemovesPanel() throws Exception {
        openLogin();
        link("download:" + url);
        // Back during a running download only asks; the panel stays until the user confirms.
        // Confirming stops the service, removes the panel and clears isDownApkIng.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNotNull(panel());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(panel());
        assertEquals(HUCNDownService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(HUCNSdk.getInstance().isDownApkIng());
    }

    @Test
    public void redownloadAsksBeforeDeletingAndInstallWritesFixedChannel() throws Exception {
        // Passing shop, 123 and screen type 0 gives a fixed channel, which is what installing
        // writes out.
        openLogin("shop", "123", "0");
        download("download:" + url);
        // Redownload asks first; only after confirming is the file deleted, before the new service
        // run saves it again.
        button(2).performClick();
        assertEquals("确认要删除文件并重新下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved().exists());
        runService();
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));

        shadowOf(app).clearNextStartedActivities();
        button(3).performClick();
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());
        assertEquals("shop,123", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), ".hucn_channel").toPath()), "UTF-8"));
        // Reading the channel with no arguments falls back to the saved file, so the result is
        // shop/123 and not fixed.
        ChannelInfo kept = HUCNChannel.getChannelInfo(app, null, null, null);
        assertEquals("shop", kept.getName());
        assertEquals(123, kept.getId());
        assertFalse(kept.isFixed());

        // Installing with the file deleted only shows a toast.
        assertTrue(saved().delete());
        button(3).performClick();
        assertEquals("文件不存在，不能安装程序！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationReopensGameAndDownloadGoesOn() throws Exception {
        // A null activity makes the notification open the launcher activity; the test reads the
        // saved intent and checks that updates replace notification 1237.
        DownNotification notification = new DownNotification(app, "下载中", url, null);
        notification.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(shadowOf(nm).getNotification(1237).contentIntent).getSavedIntent();
        notification.notify(40, "下载进度：40%");
        assertEquals("下载进度：40%", shadowOf(shadowOf(nm).getNotification(1237)).getContentText());
        notification.close();
        assertNull(shadowOf(nm).getNotification(1237));
        assertEquals(GameActivity.class.getName(), reopen.getComponent().getClassName());

        openLogin();
        // Starting the game with the notification's intent, whose extras mark it as coming from a
        // download, makes the finished login page show the panel again. runService then completes
        // the file.
        startGame(reopen);
        HUCNSdk.getInstance().manulLogin();
        openPage();
        shadowWeb().getWebChromeClient().onProgressChanged(webView(), 100);
        shadowWeb().getWebViewClient().onPageFinished(webView(), webView().getUrl());
        assertNotNull(panel());
        runService();
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
    }
}
