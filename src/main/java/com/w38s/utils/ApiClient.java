/*
 * Sends a form-encoded POST to a server URL and hands the reply back through a callback. post
 * queues the request on a shared background pool. request there encodes the fields, writes the
 * body, checks the status and reads the reply as UTF-8 text. The result or error message is then
 * posted to the main looper, so each callback runs on the main thread.
 */
package com.w38s.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kuotagrosir.v2.pro1.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form fields to the shop server. The request runs on a background thread and the callback
 * on the main thread.
 */
public class ApiClient {
    /**
     * Shared by every ApiClient, so requests from different instances run in the same pool.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Milliseconds, applied to the connect and the read separately.
     */
    private static final int TIMEOUT = 15000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        // Only the application context is kept, so the client holds no reference to the caller's
        // screen.
        this.context = context.getApplicationContext();
    }

    /**
     * The reply body goes to onSuccess; a non-2xx status or a network failure goes to onError.
     */
    public void post(final String url, final Map<String, String> params, final ApiCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error;
                try {
                    body = request(url, params);
                    error = null;
                } catch (IOException e) {
                    // An IOException with no message falls back to the generic connection error
                    // string.
                    error = e.getMessage() != null ? e.getMessage() : context.getString(R.string.connection_error);
                }
                final String result = body;
                final String message = error;
                // Exactly one callback runs for each post, on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(message);
                        }
                    }
                });
            }
        });
    }

    private String request(String url, Map<String, String> params) throws IOException {
        // Builds key=value pairs joined by &, each part URL-encoded, in the map's iteration order;
        // {"a":"x y"} gives "a=x+y", and a null value gives "a=".
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
            if (entry.getValue() != null) {
                form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        byte[] data = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte length is known, so the body is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int status = connection.getResponseCode();
            // Only 200 to 299 count as success; any other status becomes an IOException, and its
            // body is never read.
            if (status < 200 || status > 299) {
                throw new IOException(context.getString(R.string.server_error, status));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * Both methods run on the main thread.
     */
    public interface ApiCallback {
        void onSuccess(String response);

        void onError(String error);
    }
}
