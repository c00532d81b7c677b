/*
 * Main screen of a VPN client: it gets a server list, lets the user connect to one server and then
 * mirrors the tunnel's state in the UI. On start it downloads the list with OkHttp, unless a
 * download in the last two hours was stored, and sends LOADING, DONE or ERROR codes through
 * uiHandler; UiMessageCallback then shows the server card and picks a random server. A connect tap
 * saves the chosen server as JSON in preferences, decodes and parses its Base64 config into
 * profile, waits 500 ms, asks for VPN permission (request 70) and hands profile to s.a in
 * onActivityResult. Status broadcasts go through VpnStatusReceiver into handleStatusIntent, and
 * the connecting flag and currentServer are shared by all these paths. Banner, interstitial and
 * native ads are loaded along the way; the native ad appears when the drawer opens.
 */
package com.welsavia.vpn.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welsavia.vpn.model.Server;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.wikisoftt.speedvpn.fastvpn.vpn.speed.proxy.freevpn.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.b_2;
import de.blinkt.openvpn.core.q;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.u;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by VpnServiceConnection when the bind in onResume completes and cleared only in
     * onServiceDisconnected. Android calls that when the connection is lost, not on unbindService,
     * so after onPause this can still hold the last service. Being static, it is shared by every
     * instance of this activity.
     */
    static OpenVPNService vpnService;
    /**
     * These codes travel in Message.arg1 to uiHandler; with MESSAGE_ERROR, arg2 carries the string
     * resource id to show as status text.
     */
    final private int MESSAGE_ERROR = 0;
    final private int MESSAGE_IDLE = 1;
    final private int MESSAGE_LOADING = 2;
    final private int MESSAGE_DONE = 3;
    final private int MESSAGE_CONNECTING = 4;
    /**
     * The JVM system property "server.list.url" overrides the default endpoint when it is set.
     */
    final private String SERVER_LIST_URL = System.getProperty("server.list.url", "https://servers.example/api.php?action=get_all_servers");
    final private String VPNGATE_URL = "https://www.vpngate.net/api/iphone/";
    /**
     * Created in the constructor, so its Looper is the main thread that builds the activity;
     * messages sent from any thread are handled there, where touching views is allowed.
     */
    Handler uiHandler;
    /**
     * True only between a successful bindService in onResume and the next onPause, so
     * unbindService is never called without a matching bind.
     */
    private boolean bound = false;
    /**
     * Set by a connect tap and by onResume while the tunnel runs; cleared by resetConnection,
     * handleVpnLevel and ConnectedDelayRunnable. With isVpnRunning it decides whether the connect
     * button connects or disconnects.
     */
    boolean connecting = false;
    private InterstitialAd interstitialAd;
    /**
     * Built by prepareProfile and read in onActivityResult for request 70, so a successful
     * prepareProfile must come before startVpn.
     */
    c.a.a.b_2 profile;
    /**
     * First chosen at random when the list loads, then replaced by the picker's result (request
     * 101); startVpn copies it into currentServer.
     */
    Server selectedServer;
    CardView warningCard;
    RelativeLayout serverCard;
    MaterialProgressBar loadingProgress, serverProgress;
    TextView statusText, countryText, connectionStatusText;
    ImageView flagImage;
    ImageButton connectButton;
    UnifiedNativeAd nativeAd;
    /**
     * Refreshed from serverRepository on each MESSAGE_DONE before the emptiness check reads it.
     */
    List<Server> serverList;
    private boolean paused;
    private BroadcastReceiver statusReceiver;
    private TextView warningTextOne, warningTextTwo;
    private ImageView securityIconOne, securityIconTwo;
    /**
     * Array position doubles as the progress value; findStateIndex returns the first entry found
     * inside the lowercased state text.
     */
    private final String[] stateNames = {
            "dummy", "building configuration", "waiting for usable network",
            "resolving host names", "connecting", "waiting for server reply",
            "authenticating", "getting client configuration", "assigning ip addresses"
    };
    /**
     * Passing the activity does nothing; the connection only writes the static vpnService.
     */
    private ServiceConnection serviceConnection = new VpnServiceConnection(this);

    /**
     * The Handler must exist before any server-list message is sent, hence its creation here
     * rather than in onCreate.
     */
    public MainActivity() {
        uiHandler = new Handler(new UiMessageCallback(this));
    }

    /**
     * Tries the store app's scheme first; if no installed app can open it,
     * ActivityNotFoundException triggers the fallback web listing for the same package. The flags
     * keep the store out of this app's history and open it as a separate task.
     */
    private void openStoreListing() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * VpnService.prepare returns an Intent only while the user has not yet granted VPN consent and
     * null once granted, so both branches end in onActivityResult with request 70. On the granted
     * path it is called directly with RESULT_OK and no data. Before the consent screen, u.a
     * receives the USER_VPN_PERMISSION key with the waiting-for-user-input level. If no activity
     * handles the consent intent, u.a receives no_vpn_support_image instead.
     */
    final void startVpn() {
        Log.i("mytag", "inside start vpn");
        currentServer = selectedServer;
        starting = true;
        final Intent intent = VpnService.prepare(this);
        if (intent != null) {
            u.a("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    u.b_2.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException e) {
                u.a(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }

    /**
     * The null checks let this run before the service binding has completed or when b() has
     * nothing to return.
     */
    final void stopVpn() {
        q.d(this);
        if (vpnService != null) {
            if (vpnService.b() != null)
                vpnService.b().a(false);
        }
    }

    /**
     * State must not be null, since toLowerCase is called on it. Example: "Authenticating" becomes
     * "authenticating", entries 0 to 5 don't appear in it and entry 6 does, so 6 is returned; text
     * matching no entry gives -1 and the caller leaves the progress bar unchanged.
     */
    private int findStateIndex(String state) {
        int index = -1;
        for (int i = 0; i < stateNames.length; i++) {
            if (state.toLowerCase().contains(stateNames[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Called only when nativeAd is non-null. A fresh ad view is inflated on every drawer opening,
     * and removeAllViews keeps earlier ad views from piling up in the placeholder.
     */
    private void loadNativeAd(View view) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_large, null);
        populateNativeAd(nativeAd, adView);
        FrameLayout frameLayout = view.findViewById(R.id.fl_adplaceholder);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Asset views are registered on adView and filled before setNativeAd, so the ad is tied to
     * views that already hold its content.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call to action becomes INVISIBLE, which keeps its layout space, while
        // a missing icon becomes GONE and collapses.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }


        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }


        adView.setNativeAd(nativeAd);
    }

    /**
     * LEVEL_CONNECTED defers the connected look by 500 ms through ConnectedDelayRunnable. Every
     * other level restores the connect icon and clears connecting; levels other than NOTCONNECTED
     * also keep the connecting progress bar visible.
     */
    private void handleVpnLevel(u.b_2 level) {
        switch (level) {
            case LEVEL_CONNECTED:
                new Handler().postDelayed(new ConnectedDelayRunnable(this), 500);
                break;
            case LEVEL_NOTCONNECTED:
                connectButton.setImageResource(R.drawable.ic_btn_connect);
                updateSecurityStatus(false);
                connecting = false;
                break;
            default:
                connectButton.setImageResource(R.drawable.ic_btn_connect);
                updateSecurityStatus(false);
                connecting = false;
                serverProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both texts and both icons always switch together, so the warning card never mixes the two
     * states.
     */
    private void updateSecurityStatus(boolean connected) {
        if (connected) {
            warningTextOne.setText("Your IP and network are hidden");
            warningTextTwo.setText("Your information is encrypted");
            securityIconOne.setImageResource(R.drawable.ic_security_on);
            securityIconTwo.setImageResource(R.drawable.ic_security_on);
        } else {
            warningTextOne.setText("Your IP and network are exposed to an unsafe server");
            warningTextTwo.setText("Your information is not encrypted");
            securityIconOne.setImageResource(R.drawable.ic_security_off);
            securityIconTwo.setImageResource(R.drawable.ic_security_off);
        }
    }

    /**
     * Returns true only when an ad was already loaded and is shown. Otherwise a new load starts
     * and nothing is shown. That load builds a new InterstitialAd, so the listener passed in does
     * not carry over to it.
     */
    private boolean showInterstitial(AdListener adListener) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(adListener);
            interstitialAd.show();
            return true;
        } else {
            loadInterstitialAd();
            return false;
        }
    }

    /**
     * Two listeners share the drawer: the toggle animates the toolbar icon, and DrawerListener
     * inserts the native ad when the drawer opens. syncState aligns the icon with the drawer's
     * current open or closed state.
     */
    private void setupDrawer(Toolbar toolbar) {
        DrawerLayout drawer =
                findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorPrimary));
        drawer.addDrawerListener(new DrawerListener(this));
        drawerToggle.syncState();
    }

    /**
     * Sends LOADING, empties serverRepository and adds each element of the "servers" array with a
     * 0 argument. It then sends DONE and stores lastRequestTime. For {"servers":[a,b]}, addServer
     * runs twice. Any exception, such as malformed JSON or a missing "servers" key, sends ERROR
     * with csv_file_error. In that case the repository keeps only the entries added before the
     * failure, and lastRequestTime is not updated, so the next onCreate downloads again.
     */
    private void parseServerList(String response) {
        try {
            Message message = new Message();
            message.arg1 = MESSAGE_LOADING;
            uiHandler.sendMessage(message);
            serverRepository.clear();
            JSONObject rootJsonObject = new JSONObject(response);
            JSONArray jsonArray = rootJsonObject.getJSONArray("servers");
            Log.i("mytag", "server array length: " + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                serverRepository.addServer(jsonObject, 0);
            }
            message = new Message();
            message.arg1 = MESSAGE_DONE;
            uiHandler.sendMessage(message);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("lastRequestTime", System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
            Message errorMsg = new Message();
            errorMsg.arg1 = MESSAGE_ERROR;
            errorMsg.arg2 = R.string.csv_file_error;
            uiHandler.sendMessage(errorMsg);
        }
    }

    /**
     * The "status" extra must hold the exact name of a u.b_2 constant, since valueOf throws for
     * anything else. The level drives the button and icons, while the text from u.a picks one of
     * three branches. A "Connected" prefix labels the country and tries an interstitial. A
     * "Waiting 2 " prefix stops and, one second later, reruns prepareVpn with the current
     * selectedServer. Any other text is shown as is and mapped to a progress step.
     */
    final void handleStatusIntent(Intent intent) {
        if (isVpnRunning()) {
            u.b_2 level = u.b_2.valueOf(intent.getStringExtra("status"));
            handleVpnLevel(level);
            String state = u.a(getApplicationContext());

            if (state.startsWith("Connected")) {
                //mark as connected
                connectionStatusText.setText("Connected to " + currentServer.getCountryName());
                showInterstitial(new ConnectedAdListener(this));
            } else if (state.startsWith("Waiting 2 ")) {
                stopVpn();
                new Handler().postDelayed(new ReconnectTask(this), 1000);
            } else {
                state = u.a(getApplicationContext());
                connectionStatusText.setText(state);
                int index = findStateIndex(state);
                if (index != -1) serverProgress.setProgress(index);
            }
        }
        // Runs whether or not the VPN counts as running.
        String detailState = intent.getStringExtra("detailstatus");
        // For NOPROCESS the UI is reset one second later, only if u.c() is still false.
        if (detailState.equals("NOPROCESS")) {
            //mark as not connected
            new Handler().postDelayed(new NotRunningCheck(this), 1000);
        }
    }

    /**
     * Not a pure query, because it can restore currentServer, reset the UI and stop the VPN. With
     * currentServer known, the answer is u.c() alone. Otherwise, when u.c() is true, the server is
     * rebuilt from the "lastServer" JSON saved by the connect tap. Without that saved value, it
     * resets and stops, then returns false. Views used by resetConnection must already be bound
     * before this is called.
     */
    final boolean isVpnRunning() {
        if (currentServer != null)
            return u.c();
        else if (u.c()) {
            String lastServer = PreferenceManager.getDefaultSharedPreferences(this).getString("lastServer", null);
            if (lastServer == null) {
                resetConnection();
                stopVpn();
                return false;
            }
            currentServer = new Gson().fromJson(lastServer, Server.class);
            return true;
        }
        return false;
    }

    /**
     * Shows the loading layout and then posts DONE at once, so UiMessageCallback displays whatever
     * serverRepository still holds, or csv_file_error when it is empty.
     */
    private void showCachedServers() {
        loadingProgress.setIndeterminate(true);
        serverCard.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        warningCard.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        Message message = new Message();
        message.arg1 = MESSAGE_DONE;
        uiHandler.sendMessage(message);
    }

    /**
     * Hides the server card, button and warning and shows the indeterminate loader until a message
     * from the download's outcome arrives. The client allows 60 seconds each for connecting,
     * reading and writing.
     */
    final void fetchServerList() {
        loadingProgress.setIndeterminate(true);
        serverCard.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        warningCard.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(Color.WHITE);

        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient().newBuilder();
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);
        okhttp3.OkHttpClient okHttpClient = builder.build();

        // The request receives the URL, the "downloadCSV" string, MEDIUM and the client.
        // ServerListCallback then receives either the response body as a string or an exception.
        b.a.a.j.a_2 request = b.a.a_2.a(SERVER_LIST_URL);
        request.a("downloadCSV");
        request.a(b.a.a.o.MEDIUM);
        request.a(okHttpClient);
        request.a().a(new ServerListCallback(this));

    }

    /**
     * nextInt(n) yields 0 to n-1, so with 5 servers the index is 0 to 4. An empty list makes
     * nextInt throw IllegalArgumentException, which is why UiMessageCallback calls this only for a
     * non-empty list.
     */
    final Server pickRandomServer() {
        List<Server> serverList = serverRepository.getServers();
        Random random = new Random();
        int index = random.nextInt(serverList.size());
        return serverList.get(index);
    }

    /**
     * The always-on item is shown only on API 24 (N) and later, matching the system VPN settings
     * that the dialog opens.
     */
    private void setupNavigationMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            navigationView.getMenu().findItem(R.id.nav_alwayson).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_alwayson).setVisible(false);
        }
    }

    private Toolbar setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarr);
        setSupportActionBar(toolbar);
        return toolbar;
    }

    /**
     * Finds every view before isVpnRunning runs, because that call may reach resetConnection,
     * which uses them. The initial button and warning look then follows the tunnel: connected
     * shows the disconnect icon, "Waiting 2 " stops the VPN, and any other state text is
     * displayed. A null state from u.a falls to the last branch.
     */
    private void bindViews() {
        loadingProgress = findViewById(R.id.number_progress_bar);
        statusText = findViewById(R.id.commentsText);
        serverCard = findViewById(R.id.CardViewShare);
        connectButton = findViewById(R.id.btnConnect);
        flagImage = findViewById(R.id.imageFlag);
        countryText = findViewById(R.id.textCountry);
        serverProgress = findViewById(R.id.serverConnectingProgress);
        connectionStatusText = findViewById(R.id.tv_connection_status);
        warningCard = findViewById(R.id.cVWarning);
        warningTextOne = findViewById(R.id.tv_one);
        warningTextTwo = findViewById(R.id.tv_two);
        securityIconOne = findViewById(R.id.iv_one);
        securityIconTwo = findViewById(R.id.iv_two);
        Toolbar toolbar = setupToolbar();
        setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setupDrawer(toolbar);
        setupNavigationMenu();
        loadInterstitialAd();
        if (isVpnRunning()) {
            connectButton.setImageResource(R.drawable.ic_btn_disconnect);
            updateSecurityStatus(true);
            String state = u.a(getApplicationContext());
            if (state != null && state.startsWith("Connected")) {
                connectionStatusText.setText(String.format("Connected to %s", currentServer.getCountryName()));
                connectButton.setVisibility(View.VISIBLE);
            } else if (state != null && state.startsWith("Waiting 2 ")) {
                stopVpn();
            } else {
                connectionStatusText.setText(state);
            }
        } else {
            connectButton.setImageResource(R.drawable.ic_btn_connect);
            updateSecurityStatus(false);
        }
    }

    /**
     * Called on each DONE with servers. The view is made visible first, and BannerAdListener hides
     * it again if loading fails.
     */
    final void loadBannerAd() {
        AdView adView = findViewById(R.id.admob_adview);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new BannerAdListener(this));
        adView.loadAd(adRequest);
    }

    /**
     * Each call builds a new InterstitialAd and starts its load. InterstitialListener reloads when
     * an ad closes, so closing one always prepares the next.
     */
    final void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new InterstitialListener(this));
    }

    /**
     * Returns false without touching profile when the config is not valid Base64 (Base64.decode
     * throws) or when the parser throws IOException or b_2.a_2. On success, profile gets the
     * server's country name in g and is passed to q.b(this).a. The bytes are read with the
     * platform default charset.
     */
    private boolean prepareProfile() {
        byte[] data;
        try {
            data = Base64.decode(selectedServer.getConfigData(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        b_2 parser = new b_2();
        InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            parser.a(in);
            profile = parser.a();
            profile.g = selectedServer.getCountryName();
            q.b(this).a(profile);
            return true;
        } catch (IOException | b_2.a_2 e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clearing currentServer makes the next isVpnRunning fall back to the saved "lastServer" path
     * whenever u.c() is true.
     */
    private void resetConnection() {
        connecting = false;
        serverProgress.setVisibility(View.INVISIBLE);
        connectionStatusText.setText(R.string.server_not_connected);
        connectButton.setImageResource(R.drawable.ic_btn_connect);
        updateSecurityStatus(false);
        currentServer = null;
    }

    /**
     * On success, startVpn runs 500 ms later through ConnectDelayRunnable. On failure, the
     * progress bar is hidden and a toast is shown, but connecting keeps the value it had.
     */
    final void prepareVpn() {
        Log.i("mytag", "prepare vpn");
        serverProgress.setVisibility(View.VISIBLE);
        if (prepareProfile()) new Handler().postDelayed(new ConnectDelayRunnable(this), 500);
        else {
            serverProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Speed test, IP check and about are posted to a Handler, so they run after this callback
     * returns. Every item closes the drawer at the end, and returning true marks the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_speedtest) {
            new Handler().post(new SpeedTestRunnable(this));
        } else if (id == R.id.nav_checkip) {
            new Handler().post(new CheckIpRunnable(this));
        } else if (id == R.id.nav_rate) {
            openStoreListing();
        } else if (id == R.id.nav_aboutus) {
            new Handler().post(new AboutRunnable(this));
        } else if (id == R.id.nav_share) {
            // Any failure while building or starting the share chooser is ignored.
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "share app");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " is world best vpn app its Super Faster Free VPN Unlimited Proxy Server lifetime free access https://play.google.com/store/apps/details?id=com.example.tunnelapp");
                startActivity(Intent.createChooser(sendIntent, "choose one"));
            } catch (Exception e) {
            }
        } else if (id == R.id.nav_alwayson) {
            // The dialog depends on "firstConnected", which onActivityResult sets after the first
            // granted request 70. Only then is a button to the system VPN settings offered.
            AlertDialog.Builder builder;
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstConnected", false)) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Always-On VPN");
                builder.setMessage("Now you can make VPN connection persistent even after reboot.\nTo do so, open system VPN Settings, tap the gear icon for " + getString(R.string.app_name) + " app and turn Always-On option on");
                builder.setPositiveButton("VPN Settings", new OpenVpnSettingsListener(this));
                builder.setNegativeButton("Close", null);
            } else {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Always-On VPN");
                builder.setMessage("Now you can make VPN connection persistent even after reboot.\nYou need to connect to VPN at least once to enable this setting.");
                builder.setPositiveButton("OK", new OkDialogListener(this));
            }
            builder.show();
        }

        DrawerLayout drawer =
                findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    // 70: VPN permission request, 101: server chosen from the server list
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 70 with RESULT_OK hands profile to s.a and records "firstConnected". Request 101
        // with data replaces selectedServer and updates the flag and country. The flag drawable
        // name is the lowercased country code, for example "DE" becomes "de"; getIdentifier
        // returns 0 when no such drawable exists.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 70) {
                s.a(profile, getBaseContext());
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firstConnected", true).apply();
            } else if (requestCode == 101 && data != null) {
                selectedServer = (Server) data.getSerializableExtra("server");
                flagImage.setImageResource(getResources().getIdentifier(selectedServer.getCountryCode().toLowerCase(), "drawable", getPackageName()));
                countryText.setText(selectedServer.getCountryName());
            }
        } else if (requestCode == 70) {
            // A declined VPN permission resets the connection; backing out of the picker does not.
            resetConnection();
        }
    }


    /**
     * While "is_first_launch" is unset or true, the activity hands over to StepActivity and
     * returns before any view, ad or receiver setup. That flag is not written here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_first_launch", true)) {
            startActivity(new Intent(this, StepActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main_2);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        bindViews();
        // lastRequestTime defaults to 0, so the first run always downloads. Later runs compare the
        // elapsed time against 120*60*1000 = 7,200,000 ms.
        long lastRequest = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastRequestTime", 0);
        // refresh the server list at most every two hours
        if (System.currentTimeMillis() - lastRequest > 120 * 60 * 1000)
            fetchServerList();
        else
            showCachedServers();
        serverCard.setOnClickListener(new ServerCardClickListener(this));
        connectButton.setOnClickListener(new ConnectClickListener(this));
        statusReceiver = new VpnStatusReceiver(this);
        // The receiver is registered only on the full onCreate path and paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(statusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the first-launch early return, no receiver was registered, and unregisterReceiver
        // throws IllegalArgumentException; the catch absorbs that.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Clearing bound first keeps a second onPause from unbinding again.
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The bind is redone on each resume; BIND_AUTO_CREATE creates the service if it isn't
        // running.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (isVpnRunning()) {
            Log.i("mytag", "check status true");
            connectionStatusText.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
            // The state is checked again one second later. If the VPN still counts as running, the
            // UI is left as set above. Otherwise the not-connected state is shown.
            connecting = true;
            new Handler().postDelayed(new NotRunningCheck(this), 1000);
            return;
        } else
            Log.i("mytag", "check status false");
        // Unlike resetConnection, this path leaves currentServer and the progress bar as they are.
        connecting = false;
        connectButton.setImageResource(R.drawable.ic_btn_connect);
        updateSecurityStatus(false);
        connectionStatusText.setText(R.string.server_not_connected);
    }

    /**
     * Shows what uiHandler's codes in Message.arg1 tell. pickRandomServer needs a server, so DONE
     * with an empty list shows csv_file_error.
     */
    static final class UiMessageCallback extends Part implements Handler.Callback {
        UiMessageCallback(MainActivity activity) {
            super(activity);
        }

        /**
         * Returning true tells Handler the message is handled, so Handler.handleMessage is not
         * called. serverList is read only on MESSAGE_DONE, after the refresh above. A DONE with
         * servers reveals the main controls, picks a random server and loads a banner and a native
         * ad. LOADING only changes the status text.
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == activity.MESSAGE_DONE) activity.serverList = activity.serverRepository.getServers();
            if (msg.arg1 == activity.MESSAGE_LOADING) {
                activity.statusText.setText(R.string.servers_loading);
            } else if (msg.arg1 == activity.MESSAGE_DONE && !activity.serverList.isEmpty()) {
                activity.loadingProgress.setVisibility(View.GONE);
                activity.statusText.setVisibility(View.GONE);
                activity.serverCard.setVisibility(View.VISIBLE);
                activity.connectButton.setVisibility(View.VISIBLE);
                activity.warningCard.setVisibility(View.VISIBLE);
                activity.selectedServer = activity.pickRandomServer();
                activity.flagImage.setImageResource(activity.getResources().getIdentifier(activity.selectedServer.getCountryCode().toLowerCase(), "drawable", activity.getPackageName()));
                activity.countryText.setText(activity.selectedServer.getCountryName());
                activity.loadBannerAd();
                new AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit))
                        .forUnifiedNativeAd(new NativeAdListener(activity)).build()
                        .loadAd(new AdRequest.Builder().build());
            } else if (msg.arg1 == activity.MESSAGE_DONE || msg.arg1 == activity.MESSAGE_ERROR) {
                activity.loadingProgress.setVisibility(View.GONE);
                // ERROR shows the resource id from arg2; DONE with an empty list always shows
                // csv_file_error.
                activity.statusText.setText(msg.arg1 == activity.MESSAGE_ERROR ? msg.arg2 : R.string.csv_file_error);
            }
            return true;
        }
    }

    /**
     * Both outcomes end in uiHandler messages, so UI updates happen on the main thread whichever
     * thread delivers the result.
     */
    static final class ServerListCallback extends Part implements b.a.a.j.b_2 {
        ServerListCallback(MainActivity activity) {
            super(activity);
        }

        @Override
        public void a(String response) {
            activity.parseServerList(response);
        }

        @Override
        public void a(Exception error) {
            Message errorMsg = new Message();
            errorMsg.arg1 = activity.MESSAGE_ERROR;
            errorMsg.arg2 = R.string.csv_file_error;
            activity.uiHandler.sendMessage(errorMsg);
        }
    }

    /**
     * The picker's reply comes back to onActivityResult as request 101.
     */
    static final class ServerCardClickListener extends Part implements View.OnClickListener {
        ServerCardClickListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(View view) {
            activity.startActivityForResult(new Intent(activity, ServerListActivity.class), 101);
        }
    }

    /**
     * Connects when idle. While connecting or connected, it disconnects.
     */
    static final class ConnectClickListener extends Part implements View.OnClickListener {
        ConnectClickListener(MainActivity activity) {
            super(activity);
        }

        /**
         * The server is saved as "lastServer" before connecting, so isVpnRunning can rebuild
         * currentServer if the activity is recreated while the tunnel runs. The else branch covers
         * both a pending connect and a running tunnel.
         */
        @Override
        public void onClick(View view) {
            if (!activity.connecting && !activity.isVpnRunning()) {
                activity.connecting = true;
                activity.connectionStatusText.setText(R.string.connecting);
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("lastServer", new Gson().toJson(activity.selectedServer)).apply();
                activity.prepareVpn();
            } else {
                activity.stopVpn();
                activity.resetConnection();
            }
        }
    }

    /**
     * Posted by prepareVpn 500 ms after the profile is prepared.
     */
    static final class ConnectDelayRunnable extends Part implements Runnable {
        ConnectDelayRunnable(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            activity.startVpn();
        }
    }

    /**
     * Posted by handleStatusIntent one second after stopVpn for a "Waiting 2 " state.
     */
    static final class ReconnectTask extends Part implements Runnable {
        ReconnectTask(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            activity.prepareVpn();
        }
    }

    /**
     * Shared by onResume and the NOPROCESS status. It resets the UI only when u.c() returns false
     * at run time, one second after posting.
     */
    static final class NotRunningCheck extends Part implements Runnable {
        NotRunningCheck(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            if (!u.c()) activity.resetConnection();
        }
    }

    /**
     * Runs 500 ms after LEVEL_CONNECTED and is the only place that sets the connected look after a
     * status broadcast.
     */
    static final class ConnectedDelayRunnable extends Part implements Runnable {
        ConnectedDelayRunnable(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            activity.connectButton.setImageResource(R.drawable.ic_btn_disconnect);
            activity.updateSecurityStatus(true);
            activity.serverProgress.setVisibility(View.INVISIBLE);
            activity.connecting = false;
        }
    }

    /**
     * Every broadcast with the status action registered in onCreate is forwarded unchanged.
     */
    static final class VpnStatusReceiver extends BroadcastReceiver {
        private final MainActivity activity;

        VpnStatusReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.handleStatusIntent(intent);
        }
    }

    /**
     * The binder must be an OpenVPNService.LocalBinder; the cast fails for any other service.
     */
    static final class VpnServiceConnection implements ServiceConnection {
        VpnServiceConnection(MainActivity activity) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    }

    /**
     * drawerView is the drawer's content, whose fl_adplaceholder receives the ad. Nothing is
     * inserted until NativeAdListener has stored an ad.
     */
    static final class DrawerListener extends DrawerLayout.SimpleDrawerListener {
        private final MainActivity activity;

        DrawerListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (activity.nativeAd != null) activity.loadNativeAd(drawerView);
        }
    }

    /**
     * Each DONE with servers starts a new native load, and every load replaces the stored ad.
     */
    static final class NativeAdListener extends Part implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        NativeAdListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
            activity.nativeAd = nativeAd;
        }
    }

    /**
     * On failure the banner is hidden, so its layout space goes away.
     */
    static final class BannerAdListener extends AdListener {
        private final MainActivity activity;

        BannerAdListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            activity.findViewById(R.id.admob_adview).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the next interstitial when one closes.
     */
    static class InterstitialListener extends AdListener {
        private final MainActivity activity;

        InterstitialListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdClosed() {
            activity.loadInterstitialAd();
        }
    }

    /**
     * Behaves exactly as InterstitialListener; it is the listener for the interstitial tried after
     * a "Connected" state.
     */
    static final class ConnectedAdListener extends InterstitialListener {
        ConnectedAdListener(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * Opens a speed-test web page in whatever app handles the view intent.
     */
    static final class SpeedTestRunnable extends Part implements Runnable {
        SpeedTestRunnable(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fast.com")));
        }
    }

    /**
     * Opens an IP lookup web page the same way.
     */
    static final class CheckIpRunnable extends Part implements Runnable {
        CheckIpRunnable(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ifconfig.me")));
        }
    }

    static final class AboutRunnable extends Part implements Runnable {
        AboutRunnable(MainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.about)
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Offered only after "firstConnected" is set; it opens the system VPN settings screen.
     */
    static final class OpenVpnSettingsListener extends Part implements DialogInterface.OnClickListener {
        OpenVpnSettingsListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        }
    }

    /**
     * The activity argument is not kept; the button only dismisses the dialog.
     */
    static final class OkDialogListener implements DialogInterface.OnClickListener {
        OkDialogListener(MainActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * The base of the helper classes below that need no other superclass.
     */
    abstract static class Part {
        /**
         * Nested static helpers reach the activity's fields and package-private methods through
         * this explicit reference rather than an implicit outer instance.
         */
        final MainActivity activity;

        Part(MainActivity activity) {
            this.activity = activity;
        }
    }
}
