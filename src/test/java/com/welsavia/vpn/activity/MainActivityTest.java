/*
 * Robolectric tests that drive MainActivity through fetching and caching the server list, picking
 * a server, connecting, status broadcasts, and the drawer and ads. A MockWebServer answers the
 * list requests. Binding is routed to one OpenVPNService object built here, and tests feed it
 * queued starts by hand because Robolectric only records them. Static state outlives a test, so
 * setUp resets it: the current server, the status recorded in u and the first-launch flag. Most
 * tests launch the screen with one canned list answer and wait until its loading bar is hidden
 * before asserting.
 */
package com.welsavia.vpn.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wikisoftt.speedvpn.fastvpn.vpn.speed.proxy.freevpn.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.u;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh mock server whose
     * request count starts at zero.
     */
    private final MockWebServer listServer = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final String notConnected = app.getString(R.string.server_not_connected);
    private final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();

    @Before
    public void setUp() {
        // Points the server.list.url property at this test's mock server so list requests reach
        // it.
        System.setProperty("server.list.url", listServer.url("/api.php").toString());
        // Binding to OpenVPNService returns this object's binder, so the screen and the test share
        // one service and its tunnel.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        BaseActivity.currentServer = null;
        // Marks the status in u as not connected, so a tunnel state left over from an earlier test
        // does not leak into this one.
        u.a("NOPROCESS", "", 0, u.b_2.LEVEL_NOTCONNECTED);
        // Skips the first-launch screen. firstLaunchGoesThroughStepActivity clears the preferences
        // to test that path.
        preferences.edit().putBoolean("is_first_launch", false).apply();
    }

    /**
     * countryCode is the first two letters of the name, so server("Germany", "a") gives "Ge". A
     * name shorter than two characters makes substring throw.
     */
    private static String server(String country, String config) {
        return "{\"countryName\":\"" + country + "\",\"countryCode\":\"" + country.substring(0, 2)
                + "\",\"configData\":\"" + Base64.encodeToString(config.getBytes(), 0) + "\"}";
    }

    private MainActivity launch(MockResponse answer) throws Exception {
        // Without this, a second launch reuses the cached list and sends no request, as
        // serverListIsFetchedThenCachedForTwoHours shows. The answer queued here would then never
        // be served.
        preferences.edit().remove("lastRequestTime").apply();
        listServer.enqueue(answer);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is fetched on a background thread, so the test polls until the loading bar is
        // hidden.
        waitFor(() -> !activity.loadingProgress.isShown());
        return activity;
    }

    private MainActivity launch(String... servers) throws Exception {
        // With no arguments the body is an empty "servers" array, which
        // badOrFailedAnswerShowsCsvError expects to be reported as an error.
        return launch(new MockResponse().setBody("{\"servers\":[" + String.join(",", servers) + "]}"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time for background threads and advances the paused main
        // looper by 100 ms. The 100 rounds allow about 2 s of wall time and 10 s of looper time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The final check turns a timeout into a test failure instead of a silent pass.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Taps connect as a user does, who accepts the VPN permission dialog if one comes. */
    private MainActivity tapConnect(String config) throws Exception {
        MainActivity activity = launch(server("Germany", config));
        activity.connectButton.performClick();
        // The permission request appears only after the looper has advanced, as
        // pickedServerIsShownAndOnlyADeclinedPermissionResets shows with the same 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        // Returning RESULT_OK for that request plays the user accepting the dialog.
        if (permission != null) shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
        // Every queued start is replayed on the service; a start without a profile returns without
        // running a tunnel.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 1);
        }
        return activity;
    }

    @Test
    public void firstLaunchGoesThroughStepActivity() {
        // Clearing leaves is_first_launch unset, so it reads as its default.
        preferences.edit().clear().apply();
        Robolectric.buildActivity(MainActivity.class).create();
        Intent step = shadowOf(app).getNextStartedActivity();
        // btnStart's click runs StepActivity.start, which writes the flag and starts MainActivity.
        Robolectric.buildActivity(StepActivity.class, step).setup().get().findViewById(R.id.btnStart).performClick();
        // The default here is true, so false proves the flag was written.
        assertFalse(preferences.getBoolean("is_first_launch", true));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverListIsFetchedThenCachedForTwoHours() throws Exception {
        // Either country may be shown first; the test does not fix which one.
        assertTrue(text(launch(server("Germany", "a"), server("Japan", "b")).countryText).matches("Germany|Japan"));
        // The second launch keeps lastRequestTime, so it must be served from the cache; one
        // request in total proves it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, again.serverList.size());
        assertEquals(1, listServer.getRequestCount());
    }

    @Test
    public void badOrFailedAnswerShowsCsvError() throws Exception {
        String error = app.getString(R.string.csv_file_error);
        // The body is cut off mid-JSON, so parsing fails.
        assertEquals(error, text(launch(new MockResponse().setBody("{\"servers\":")).statusText));
        assertEquals(error, text(launch().statusText));
        // A 500 answer reaches the listener as an IOException instead of a body.
        assertEquals(error, text(launch(new MockResponse().setResponseCode(500)).statusText));
    }

    @Test
    public void pickedServerIsShownAndOnlyADeclinedPermissionResets() throws Exception {
        MainActivity activity = launch(server("Germany", "a"), server("Japan", "remote b"));
        activity.serverCard.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ServerListActivity picker = Robolectric.buildActivity(ServerListActivity.class, pick).setup().get();
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Japan", text(activity.countryText));
        activity.connectButton.performClick();
        // A canceled result with the picker's intent must leave the screen connecting; only the
        // declined permission below resets it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.connecting), text(activity.connectionStatusText));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals(notConnected, text(activity.connectionStatusText));
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        // A listening local socket gives the tunnel a reachable remote; port 0 lets the system
        // pick a free port.
        try (ServerSocket remote = new ServerSocket(0)) {
            MainActivity activity = tapConnect("remote 127.0.0.1 " + remote.getLocalPort());
            waitFor(() -> text(activity.findViewById(R.id.tv_one)).equals("Your IP and network are hidden"));
            assertEquals("Connected to Germany", text(activity.connectionStatusText));
            assertTrue(preferences.getBoolean("firstConnected", false));

            // A second tap on the connect button disconnects the tunnel.
            activity.connectButton.performClick();
            assertEquals(notConnected, text(activity.connectionStatusText));
            // Closing happens on the service's background thread, so the test waits until its
            // tunnel is cleared.
            waitFor(() -> !u.c() && service.b() == null);
        }
    }

    @Test
    public void connectFailures() throws Exception {
        // A config with no remote line is expected to fail with a profile-loading toast before any
        // service start.
        tapConnect("client");
        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());

        // The port is released before use, so the connect is refused, the tunnel reports NOPROCESS
        // and the screen returns to not connected.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        MainActivity activity = tapConnect("remote 127.0.0.1 " + closed.getLocalPort());
        waitFor(() -> notConnected.equals(text(activity.connectionStatusText)));
    }

    /**
     * Records the status in u and then broadcasts it, in the same order the service reports its
     * own states. Idling the looper then lets the screen's receiver run.
     */
    private void status(String state, String message, u.b_2 level) {
        u.a(state, message, 0, level);
        app.sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS")
                .putExtra("status", level.name()).putExtra("detailstatus", state));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusBroadcastsDriveTheScreen() throws Exception {
        MainActivity activity = launch(server("Germany", "remote b"));
        // Sets the server as if a tunnel had been started for it.
        BaseActivity.currentServer = activity.selectedServer;
        status("RESOLVE", "Resolving host names", u.b_2.LEVEL_START);
        assertEquals(3, activity.serverProgress.getProgress());

        status("WAIT", "Waiting 2 s", u.b_2.LEVEL_START);
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The screen is expected to start the request with code 70 only after this delay, not at
        // once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(70, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        status("NOPROCESS", "", u.b_2.LEVEL_NOTCONNECTED);
        // The main thread is not held for the second before the check.
        assertNotEquals(notConnected, text(activity.connectionStatusText));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(notConnected, text(activity.connectionStatusText));

        // A tunnel that is up when the screen opens is shown, its server read from lastServer.
        preferences.edit().putString("lastServer", server("Japan", "b")).apply();
        // The status reads connected before the screen is created, so the new screen must show the
        // tunnel as already up.
        u.a("CONNECTED", "Connected", 0, u.b_2.LEVEL_CONNECTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connected to Japan", text(activity.connectionStatusText));
        // It drops within the second after the screen resumed.
        u.a(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(notConnected, text(activity.connectionStatusText));
    }

    private Intent select(MainActivity activity, int item) {
        // Selecting a menu item directly skips the need to open the drawer and tap it.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(getMainLooper()).idle();
        // The result is null when the item opened no activity, for example About us, which shows a
        // dialog instead.
        return shadowOf(app).getNextStartedActivity();
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerAndAds() throws Exception {
        MainActivity activity = launch(server("Germany", "a"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admob_adview).getVisibility());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The loaded native ad has only a headline, so the screen hides the body and
        // call-to-action and removes the icon.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_call_to_action).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_app_icon).getVisibility());

        assertEquals(Intent.ACTION_CHOOSER, select(activity, R.id.nav_share).getAction());
        assertEquals(Intent.ACTION_VIEW, select(activity, R.id.nav_speedtest).getAction());
        assertEquals(Intent.ACTION_VIEW, select(activity, R.id.nav_checkip).getAction());
        assertNull(select(activity, R.id.nav_aboutus));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Until firstConnected is set, the positive button only closes the dialog; once it is set,
        // the button opens the VPN settings.
        select(activity, R.id.nav_alwayson);
        clickPositive();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        preferences.edit().putBoolean("firstConnected", true).apply();
        select(activity, R.id.nav_alwayson);
        clickPositive();
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals("market", select(activity, R.id.nav_rate).getData().getScheme());
        // No app takes the market link: the web page opens in the browser.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Only the web link resolves, to a fake browser package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With this on, Robolectric throws when an intent resolves to nothing, so the market link
        // fails and the web link is used instead.
        shadowOf(app).checkActivities(true);
        assertEquals(web.getData(), select(activity, R.id.nav_rate).getData());
    }
}
