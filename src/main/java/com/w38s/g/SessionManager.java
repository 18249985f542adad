package com.w38s.g;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.kuotagrosir.v2.pro1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state, kept in the "session" preferences: server address, saved products, voucher
 * descriptions, payment channels, display settings and the last feedback and payment-confirm
 * times. One instance per application context.
 */
public class SessionManager {
    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * A new application context (as in each Robolectric test) replaces the stored instance.
     */
    public static synchronized SessionManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SessionManager(app);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Joins the base URL and path with exactly one slash, e.g. "/assets/x.png" and "akun/x" both
     * work. The "base_url" preference, when set, overrides the string resource.
     */
    public String getUrl(String path) {
        String base = preferences.getString("base_url", context.getString(R.string.base_url));
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }

    public String getApiUrl(String name) {
        return getUrl("api/" + name);
    }

    /**
     * A new mutable map each call, for the caller's request fields.
     */
    public Map<String, String> getDefaultParams() {
        return new HashMap<>();
    }

    /**
     * Stores the "products" results block: [{id, title, name, customer_id_label}].
     */
    public void saveProducts(JSONArray products) {
        preferences.edit().putString("products", products.toString()).apply();
    }

    /**
     * Null when the product id is not among the saved products. A JSON null label gives a null
     * customer id label.
     */
    public ProviderInfo getProviderInfo(String productId) {
        try {
            JSONArray products = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("id").equals(productId)) {
                    ProviderInfo info = new ProviderInfo();
                    info.setTitle(product.getString("title"));
                    info.setName(product.getString("name"));
                    info.setCustomerIdLabel(product.isNull("customer_id_label")
                        ? null : product.getString("customer_id_label"));
                    return info;
                }
            }
        } catch (JSONException e) {
            // A damaged list counts as no products.
        }
        return null;
    }

    /**
     * Adds the descriptions, keyed by voucher id, to the saved ones; a key already saved is
     * replaced.
     */
    public void saveProductDescriptions(Map<String, String> byVoucherId) {
        JSONObject descriptions = getDescriptions();
        try {
            for (Map.Entry<String, String> entry : byVoucherId.entrySet()) {
                descriptions.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString("descriptions", descriptions.toString()).apply();
    }

    /**
     * Descriptions are keyed by voucher id alone; productId is not part of the key. Null when
     * none was saved.
     */
    public String getVoucherDescription(String productId, int voucherId) {
        JSONObject descriptions = getDescriptions();
        String key = String.valueOf(voucherId);
        return descriptions.isNull(key) ? null : descriptions.optString(key);
    }

    private JSONObject getDescriptions() {
        try {
            return new JSONObject(preferences.getString("descriptions", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores the "payments" results block: [{id, name, enabled}].
     */
    public void savePayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    /**
     * The saved payment channels in server order; empty when none were saved.
     */
    public ArrayList<PaymentMethod> getPayments() {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        try {
            JSONArray payments = new JSONArray(preferences.getString("payments", "[]"));
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                PaymentMethod method = new PaymentMethod();
                method.setId(payment.getString("id"));
                method.setName(payment.optString("name"));
                method.setEnabled(payment.optBoolean("enabled"));
                methods.add(method);
            }
        } catch (JSONException e) {
            // The channels read before the damaged entry are kept.
        }
        return methods;
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    public boolean isDebugMode() {
        return preferences.getBoolean("debug_mode", false);
    }

    public boolean isImagesEnabled() {
        return preferences.getBoolean("images_enabled", true);
    }

    public void setImagesEnabled(boolean enabled) {
        preferences.edit().putBoolean("images_enabled", enabled).apply();
    }

    /**
     * Seconds since the epoch; 0 when no feedback was sent yet.
     */
    public long getLastFeedbackTime() {
        return preferences.getLong("last_feedback_time", 0);
    }

    public void setLastFeedbackTime(long time) {
        preferences.edit().putLong("last_feedback_time", time).apply();
    }

    /**
     * Seconds since the epoch; 0 when no payment was confirmed yet.
     */
    public long getLastPaymentConfirmTime() {
        return preferences.getLong("last_payment_confirm_time", 0);
    }

    public void setLastPaymentConfirmTime(long time) {
        preferences.edit().putLong("last_payment_confirm_time", time).apply();
    }

    /**
     * Opens the URL in the browser. The new-task flag lets the application context start it.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
