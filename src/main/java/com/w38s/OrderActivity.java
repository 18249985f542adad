/*
 * Builds a list of vouchers for one product from a single "get" request. onCreate titles the
 * toolbar from the saved provider info. It adds the product id, plus a provider filter when one is
 * given, to the default params and posts them. The success callback hides the spinner and hands
 * each result object to addRow. addRow turns it into a PpobProduct, inflates a row and appends it.
 * Server failures, parse errors and network errors all end in showError as a short error toast.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.PpobProduct;
import com.w38s.g.ProviderInfo;
import com.w38s.g.SessionManager;
import com.w38s.utils.ApiClient;
import com.w38s.utils.ToastUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the vouchers of the product in the "id" extra, only those of one provider when
 * "provider_id" is given. Each row opens ProductDetailsActivity with the voucher as its model.
 */
public class OrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);

        SessionManager session = SessionManager.getInstance(this);
        String id = getIntent().getStringExtra("id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // When no provider info is stored for this id, the toolbar keeps the title from its
        // layout.
        ProviderInfo provider = session.getProviderInfo(id);
        if (provider != null) {
            toolbar.setTitle(provider.getTitle());
        }
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up here finishes directly, bypassing onBackPressed.
                finish();
            }
        });

        Map<String, String> params = session.getDefaultParams();
        params.put("requests[vouchers][product_id]", id);
        if (getIntent().hasExtra("provider_id")) {
            // The filter is sent only when the extra exists. For example, provider_id 5 adds
            // requests[vouchers][provider_id]=5.
            params.put("requests[vouchers][provider_id]", String.valueOf(getIntent().getIntExtra("provider_id", 0)));
        }

        new ApiClient(this).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The spinner is hidden before parsing starts, so it goes away even when the body
                // turns out to be bad.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        showError(json.getString("message"));
                        return;
                    }

                    // Rows are added in the server's order. An empty results array leaves the list
                    // empty and shows no message.
                    JSONArray vouchers = json.getJSONObject("vouchers").getJSONArray("results");
                    LinearLayout list = findViewById(R.id.list);
                    for (int i = 0; i < vouchers.length(); i++) {
                        // A voucher missing a required key throws out of addRow and stops the
                        // loop. Rows added before it stay on screen, and the error is toasted.
                        addRow(list, vouchers.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                showError(error);
            }
        });
    }

    /**
     * The model is built field by field as ProductDetailsActivity builds it from product_details.
     */
    private void addRow(LinearLayout list, JSONObject voucher) throws JSONException {
        // Each getter throws JSONException on a missing or wrongly typed key, so a voucher is
        // either complete or not shown. The model is final so the row's click listener can capture
        // it, and each row carries its own voucher.
        final PpobProduct product = new PpobProduct();
        product.setVoucherId(voucher.getInt("id"));
        product.setCode(voucher.getString("code"));
        product.setName(voucher.getString("name"));
        product.setImageThumbnail(voucher.getString("image_thumbnail"));
        product.setPrice(voucher.getInt("price"));
        product.setPriceStr(voucher.getString("price_str"));
        product.setShipping(voucher.getInt("shipping"));
        product.setShippingFrom(voucher.getString("shipping_from"));
        product.setWeight(voucher.getInt("weight"));
        product.setMinQty(voucher.getInt("min_qty"));
        product.setMaxQty(voucher.getInt("max_qty"));
        product.setProductId(voucher.getString("product_id"));
        // The provider comes as a nested object holding its own id and name.
        product.setProviderId(voucher.getJSONObject("provider").getInt("id"));
        product.setProviderName(voucher.getJSONObject("provider").getString("name"));

        // Inflating against the list gives the row the list's layout params, and attachToRoot
        // false leaves the adding to the addView call below.
        View row = getLayoutInflater().inflate(R.layout.order_activity_item, list, false);
        ((TextView) row.findViewById(R.id.name)).setText(product.getName());
        ((TextView) row.findViewById(R.id.provider)).setText(product.getProviderName());
        ((TextView) row.findViewById(R.id.price)).setText(product.getPriceStr());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderActivity.this, ProductDetailsActivity.class);
                intent.putExtra("productModel", product);
                startActivity(intent);
            }
        });
        list.addView(row);
    }

    /**
     * Used alike for the server's message, parse errors and network errors.
     */
    private void showError(String message) {
        ToastUtils.makeText(this, message, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
    }
}
