/*
 * Loads the product list and page 1 of transactions in one request. The products are stored
 * through SessionManager and the transactions are drawn. A progress dialog that cannot be
 * cancelled covers the request, and every callback branch dismisses it first. showTransactions
 * toggles the empty view and inflates one row per result, each opening the details screen with its
 * transaction id. Network, server and parse errors all become long error toasts.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.kuotagrosir.v2.pro1.R;
import com.w38s.c.ProgressDialog;
import com.w38s.g.SessionManager;
import com.w38s.utils.ApiClient;
import com.w38s.utils.ToastUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen. One "get" call saves the product list, which the details screens read provider
 * info from, and lists the first page of the account's transactions in the server's order, newest
 * first. Each row opens TransactionDetailsActivity.
 */
public class TransactionsActivity extends BaseActivity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.transactions_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        final ProgressDialog pD = builder.build();
        pD.show();

        SessionManager session = SessionManager.getInstance(context);
        final Map<String, String> data = session.getDefaultParams();
        // Both flags ask the "get" endpoint for its products and transactions sections in the same
        // response.
        data.put("requests[products]", "1");
        data.put("requests[transactions][page]", "1");
        new ApiClient(this).post(session.getApiUrl("get"), data, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                pD.dismiss();
                ToastUtils.makeText(context, error, Toast.LENGTH_LONG, ToastUtils.ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                pD.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Products are saved before the transactions section is read. A parse
                        // error in the transactions part still leaves the products stored.
                        SessionManager.getInstance(context).saveProducts(
                            jsonObject.getJSONObject("products").getJSONArray("results"));
                        showTransactions(jsonObject.getJSONObject("transactions")
                            .getJSONArray("results"));
                    } else {
                        ToastUtils.makeText(context, jsonObject.getString("message"),
                            Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastUtils.makeText(context, e.getMessage(), Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                }
            }
        });
    }

    private void showTransactions(JSONArray results) throws JSONException {
        LinearLayout list = findViewById(R.id.list);
        // The empty view shows only when the server returns no rows.
        findViewById(R.id.empty).setVisibility(results.length() == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            // final so each row's click listener captures its own id.
            final int id = item.getInt("id");
            View row = getLayoutInflater().inflate(R.layout.transactions_item, list, false);
            ((TextView) row.findViewById(R.id.voucher)).setText(item.getString("voucher"));
            ((TextView) row.findViewById(R.id.price)).setText(item.getString("price_str"));
            ((TextView) row.findViewById(R.id.product)).setText(item.getString("product"));
            ((TextView) row.findViewById(R.id.status)).setText(item.getString("status"));
            // Id 57 with a date string D shows as "#57 · D".
            String date = "#" + id + " · " + item.getString("date");
            ((TextView) row.findViewById(R.id.date)).setText(date);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                    // The id is sent as an int, not a string.
                    intent.putExtra("id", id);
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
    }
}
