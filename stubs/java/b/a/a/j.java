/* Stand-in for the fast-networking library (not served), shrunk names: runs on OkHttp. */
package b.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A request. a(listener) runs it and hands the answer to the listener on the main thread. */
public class j {
    private final Request request;
    private final OkHttpClient client;

    j(a_2 builder) {
        request = new Request.Builder().url(builder.url).tag(builder.tag).build();
        client = builder.client;
    }

    public void a(final b_2 listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                String body = response.body().string();
                mainHandler.post(() -> listener.a(body));
            } catch (IOException e) {
                mainHandler.post(() -> listener.a(e));
            }
        }).start();
    }

    /** Receives the body of a 2xx answer, or the error. */
    public interface b_2 {
        void a(String response);

        void a(Exception error);
    }

    public static class a_2 {
        final String url;
        String tag;
        o priority = o.MEDIUM;
        OkHttpClient client;

        public a_2(String url) {
            this.url = url;
        }

        public a_2 a(String tag) {
            this.tag = tag;
            return this;
        }

        public a_2 a(o priority) {
            this.priority = priority;
            return this;
        }

        public a_2 a(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public j a() {
            return new j(this);
        }
    }
}
