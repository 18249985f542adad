package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.w38s.g.SessionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. The shop server is a small HTTP server on a free loopback port that
 * the base_url preference points at: each path answers the replies a test queued for it, in
 * order, the last one repeating, and every request is recorded with its form fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A reply that makes the server answer HTTP 500, which the app sees as a network error. */
    static final String FAIL = "!500";

    final Map<String, Deque<String>> replies = new HashMap<>();
    final List<String> paths = new ArrayList<>();
    final List<Map<String, String>> requests = new ArrayList<>();
    final AtomicInteger inFlight = new AtomicInteger();
    volatile long lastActivity;
    HttpServer server;
    Context context;
    SessionManager session;

    @Before
    public void startServer() throws IOException, JSONException {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        session = SessionManager.getInstance(context);
        session.getPreferences().edit()
            .putString("base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.kuotagrosir.v2.pro1.com.squareup.picasso");
        // The product list that the launcher saves on start.
        session.saveProducts(new JSONArray("[{id: 'pulsa', title: 'Pulsa', name: 'Operator', customer_id_label: null},"
            + "{id: 'token_pln', title: 'Token PLN', name: 'PLN', customer_id_label: 'ID Pelanggan'},"
            + "{id: 'fisik', title: 'Barang Fisik', name: 'Toko', customer_id_label: null}]"));
    }

    /**
     * An api/get reply for TransactionDetailsActivity: a successful pulsa transaction 1001 with
     * no shipping, receipt or testimonial. Tests change it through results(reply).
     */
    static JSONObject transactionReply() throws JSONException {
        return new JSONObject("{success: true, recaptcha_key: {result: ''},"
            + "account: {results: {id: 7, username: 'budi', name: 'Budi Santoso', email: 'b@x.id', phone: '0812',"
            + " balance: 1000, balance_str: 'Rp 1.000'}},"
            + "print_logo: {result: true},"
            + "payments: {results: [{id: 'bank_bca', name: 'BCA', enabled: true}, {id: 'bank_permata', name: 'Permata', enabled: true}]},"
            + "testimonial: {success: true, results: false},"
            + "transaction_details: {success: true, results: {id: 1001, image: '', product: {id: 'pulsa', name: 'Pulsa'},"
            + " provider: {id: 1, name: 'Telkomsel'}, voucher: {id: 11, name: 'Telkomsel 10.000'}, weight: '0',"
            + " payment: {id: 'saldo', logo: '', name: 'Saldo'}, customer_id: '', phone: '0812', quantity: 1,"
            + " original_amount: 'Rp 10.800', price_str: 'Rp 10.800', date: '2024-05-01 10:00', status: 'Sukses',"
            + " sn: 'SN123', expired_time: '2024-05-02 10:00', is_success: true, is_in_process: false,"
            + " is_waiting_payment: false, is_refund: false, is_expired: false, shipping: false}}}");
    }

    static JSONObject results(JSONObject reply) throws JSONException {
        return reply.getJSONObject("transaction_details").getJSONObject("results");
    }

    /**
     * An api/get reply for ProductDetailsActivity: pulsa voucher 11 with no shipping, images or
     * description, 25 buyers and 12 reviews. Tests change it through its "results".
     */
    static JSONObject productReply() throws JSONException {
        return new JSONObject("{success: true, product_details: {success: true, results: {id: 11, code: 'T10',"
            + " name: 'Telkomsel 10.000', image_thumbnail: '', price: 10800, price_str: 'Rp 10.800', shipping: 0,"
            + " shipping_from: '', weight: 0, min_qty: 1, max_qty: 1, product_id: 'pulsa',"
            + " provider: {id: 1, name: 'Telkomsel'}, images: [], total_transactions: 25, total_reviews: 12,"
            + " description: ''}}}");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String reply;
            synchronized (this) {
                paths.add(path);
                requests.add(fields);
                Deque<String> queue = replies.get(path);
                reply = queue == null ? null : queue.size() > 1 ? queue.poll() : queue.peek();
            }
            int status = reply == null ? 404 : FAIL.equals(reply) ? 500 : 200;
            byte[] bytes = (reply == null || status != 200 ? "" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            lastActivity = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    /** Queues the replies for a path such as "api/get"; the last one repeats. */
    synchronized void reply(String path, String... bodies) {
        replies.put(path, new ArrayDeque<>(List.of(bodies)));
    }

    /** The form fields of the newest request to path, or null when none came. */
    synchronized Map<String, String> lastRequest(String path) {
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    synchronized int count(String path) {
        int n = 0;
        for (String p : paths) {
            if (p.equals(path)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Runs the main looper until the network has been quiet for a while, so that replies and
     * the callbacks they post have all arrived.
     */
    void settle() {
        long start = System.currentTimeMillis();
        lastActivity = start;
        while (System.currentTimeMillis() - start < 10000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                lastActivity = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (inFlight.get() == 0 && System.currentTimeMillis() - lastActivity > 250) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
