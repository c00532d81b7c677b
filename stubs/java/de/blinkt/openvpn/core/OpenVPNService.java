/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for the tunnel: it resolves the profile's remote and holds a TCP connection to it.
 * Each state is recorded in u and broadcast as "de.blinkt.openvpn.VPN_STATUS".
 */
public class OpenVPNService extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Tunnel tunnel;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final c.a.a.b_2 profile = (c.a.a.b_2) intent.getSerializableExtra("profile");
        // A start without a profile, such as the binding's, has no tunnel to run.
        if (profile == null) return START_NOT_STICKY;
        Thread thread = new Thread(() -> run(profile));
        thread.setDaemon(true);
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Tunnel current = tunnel;
        if (current != null) current.a(false);
    }

    /** The running connection, null when there is none. */
    public Tunnel b() {
        return tunnel;
    }

    private void run(c.a.a.b_2 profile) {
        try (Socket socket = new Socket()) {
            report("VPN_GENERATE_CONFIG", "Building configuration", u.b_2.LEVEL_START);
            report("RESOLVE", "Resolving host names", u.b_2.LEVEL_START);
            InetAddress address = InetAddress.getByName(profile.host);
            report("TCP_CONNECT", "Connecting", u.b_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            socket.connect(new InetSocketAddress(address, profile.port), 10000);
            tunnel = new Tunnel(socket);
            report("CONNECTED", "Connected", u.b_2.LEVEL_CONNECTED);
            // The tunnel lasts until the remote or the user closes the connection.
            while (socket.getInputStream().read() != -1) ;
        } catch (IOException ignored) {
        }
        tunnel = null;
        report("NOPROCESS", "", u.b_2.LEVEL_NOTCONNECTED);
    }

    private void report(final String state, final String message, final u.b_2 level) {
        mainHandler.post(() -> {
            u.a(state, message, 0, level);
            sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS")
                    .putExtra("status", level.name()).putExtra("detailstatus", state));
        });
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static class Tunnel {
        private final Socket socket;

        Tunnel(Socket socket) {
            this.socket = socket;
        }

        /** Closes the connection. */
        public void a(boolean replaceConnection) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
