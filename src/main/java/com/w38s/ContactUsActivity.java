/*
 * Shows the transaction passed in the "transaction" extra and sends a typed complaint about it.
 * onCreate fills the header views from that Transaction and wires the send button. send() checks
 * the text, shows a progress dialog that cannot be cancelled, and posts the message through
 * ApiClient with the session's default params. Each callback first dismisses the dialog. It then
 * either toasts the server message and closes the screen, or shows the error in a dialog.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.kuotagrosir.v2.pro1.R;
import com.squareup.picasso.Picasso;
import com.w38s.c.ProgressDialog;
import com.w38s.e.DialogUtils;
import com.w38s.g.SessionManager;
import com.w38s.g.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.ToastUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a message about the transaction in the "transaction" extra through send-feedback, in the
 * same "Komplain Transaksi ID" form as the complaints of the details screen.
 */
public class ContactUsActivity extends BaseActivity {

    Context context;
    Transaction transaction;
    TextInputEditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the anonymous callbacks below can reach the activity, since inside
        // them "this" is the listener.
        context = this;
        // Callers must put a Transaction under "transaction", because every view filled below
        // reads from it.
        transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        setContentView(R.layout.contact_us_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's navigation icon goes through onBackPressed, the same path BaseActivity
        // gives the home item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Picasso rejects an empty path, so a transaction without image keeps the blank view.
        if (transaction.getImage() != null && !transaction.getImage().isEmpty()) {
            Picasso.get().load(transaction.getImage()).into((ImageView) findViewById(R.id.image));
        }
        ((TextView) findViewById(R.id.transactionId)).setText(String.valueOf(transaction.getId()));
        ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());
        // A product name A with provider name B shows as "A / B".
        String provider = transaction.getProductName() + " / " + transaction.getProviderName();
        ((TextView) findViewById(R.id.provider)).setText(provider);
        ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());

        message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    /**
     * An empty message only marks the field. A failed send keeps the text so it can be retried.
     */
    private void send() {
        // The null check guards getText, and the trim makes a message of only spaces count as
        // empty.
        String text = message.getText() != null ? message.getText().toString().trim() : "";
        if (text.isEmpty()) {
            message.setError(getString(R.string.trx_message_required));
            message.requestFocus();
            return;
        }
        // Clears a "required" error left by an earlier empty attempt.
        message.setError(null);
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        // The user cannot dismiss the dialog while the request runs, so only the callbacks below
        // close it.
        builder.setCancelable(false);
        final ProgressDialog pD = builder.build();
        pD.show();
        SessionManager session = SessionManager.getInstance(context);
        Map<String, String> data = session.getDefaultParams();
        // For transaction 57 with text "no credit", the message sent is "Komplain Transaksi ID: 57
        // > no credit".
        data.put("message", "Komplain Transaksi ID: " + transaction.getId() + " > " + text);
        data.put("invoice_id", "0");
        new ApiClient(context).post(session.getApiUrl("send-feedback"), data,
            new ApiClient.ApiCallback() {
                @Override
                public void onError(String error) {
                    pD.dismiss();
                    DialogUtils.showMessage(context, error, false);
                }

                @Override
                public void onSuccess(String response) {
                    pD.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A response without a "success" key throws here and lands in the catch
                        // block below.
                        if (jsonObject.getBoolean("success")) {
                            ToastUtils.makeText(context, jsonObject.getString("message"),
                                Toast.LENGTH_LONG, ToastUtils.SUCCESS).show();
                            // The screen closes only on success. On the other paths it stays open
                            // and the typed text remains.
                            finish();
                        } else {
                            DialogUtils.showMessage(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON shows the parser's message in the dialog.
                        DialogUtils.showMessage(context, e.getMessage(), false);
                    }
                }
            }
        );
    }
}
