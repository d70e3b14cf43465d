/*
 * Checks what the SDK sets up when a game starts it: the toast and first alarm after InitSdk, the
 * player line sent with the login page, and the alarms HUCNReceiver sets on boot and on network
 * changes. Each test starts the game through SdkTestBase, which points HUCNSdk at the loopback
 * portal. Results are read back from Robolectric's shadows of the alarm manager, the toasts and
 * the WebView.
 */
package com.synevan.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class InitSdkTest extends SdkTestBase {

    /**
     * manulLogin only asks for the page; openPage must build it from the started intent before the
     * WebView's last headers hold the player line.
     */
    private String userInfoHeader() {
        HUCNSdk.getInstance().manulLogin();
        openPage();
        return shadowWeb().getLastAdditionalHttpHeaders().get("HUCN-USER-INFO");
    }

    /**
     * getNextScheduledAlarm removes the alarm it returns, so each call sees only what was set
     * since the previous call, or null when nothing was.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getNextScheduledAlarm();
    }

    /**
     * The alarm's PendingIntent is read through its shadow to get the action it will broadcast.
     */
    private static String alarmAction(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    @Test
    public void initWithoutChannelReadsManifestAndSignsDeviceLine() {
        startGame(new Intent());
        assertEquals("未正确配置appId", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals("com.synevan.bug.ALARM_3", alarmAction(alarm));
        // The trigger time is compared with now to a tolerance of one second, so 15 minutes ahead
        // passes even if setup took a moment.
        assertEquals(15 * 60 * 1000L, alarm.getTriggerAtMs() - HUCNCommon.Now(), 1000);

        // The header joins pairs with @ and keys to values with ~, as the next test's raw check
        // shows; swapping them makes a query string to match against.
        String info = userInfoHeader().replace("@", "&").replace("~", "=");
        // With no channel arguments, c, t and x take the defaults shown here.
        assertTrue(info, info.contains("a=appId&c=default&t=0&v=300&x=0&y=1&z=1.0&w="));
        // The device part after m= ends with | and a signature: the MD5 of the text before the |,
        // with the salt appended, cut to characters 7 through 18, which is 12 hex digits.
        String device = info.substring(info.indexOf("&m=") + 3);
        int sign = device.lastIndexOf('|');
        assertEquals(MessageDigestUtil.getMD5(device.substring(0, sign) + "&ps294MBINFO_SIGN_SALT").substring(7, 19),
                device.substring(sign + 1));
    }

    @Test
    public void initWithChannelTakesTheArguments() {
        // The three channel arguments become c, t and x in the header, checked here in the raw @
        // and ~ form.
        startGame(new Intent(), "shop", "123", "2");
        String info = userInfoHeader();
        assertTrue(info, info.contains("c~shop@t~123@v~300@x~2@"));
    }

    @Test
    public void receiverSetsAlarmsForBootAndNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        HUCNReceiver receiver = new HUCNReceiver();
        // A boot broadcast sets ALARM_1 one minute ahead.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm boot = alarm();
        assertEquals("com.synevan.bug.ALARM_1", alarmAction(boot));
        assertEquals(60 * 1000L, boot.getTriggerAtMs() - HUCNCommon.Now(), 1000);

        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        network.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected Wi-Fi broadcast sets no alarm, as the null after the boot alarm was taken
        // shows.
        receiver.onReceive(app, network);
        assertNull(alarm());

        network.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once Wi-Fi reports connected, ALARM_2 is set fifty seconds ahead.
        receiver.onReceive(app, network);
        ShadowAlarmManager.ScheduledAlarm online = alarm();
        assertNotNull(online);
        assertEquals("com.synevan.bug.ALARM_2", alarmAction(online));
        assertEquals(50 * 1000L, online.getTriggerAtMs() - HUCNCommon.Now(), 1000);
    }
}
