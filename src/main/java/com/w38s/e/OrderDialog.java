/*
 * Builds a bottom-sheet order form for one product and places the order with the server. The
 * caller sets the product, the optional phone and customer id prefills and a listener, then calls
 * show. show reads those fields, fills the sheet and wires the Buy button. On Buy the input is
 * checked, a form is posted to api/order through ApiClient, and the reply becomes one listener
 * call: a transaction id on success, or a message on any failure. The listener also fills the
 * fields when their end icons are tapped.
 */
package com.w38s.e;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kuotagrosir.v2.pro1.R;
import com.w38s.c.ProgressDialog;
import com.w38s.g.PpobProduct;
import com.w38s.g.ProviderInfo;
import com.w38s.g.SessionManager;
import com.w38s.utils.ApiClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order form for one product: phone, the customer id when the provider names one, and the
 * quantity when more than one may be bought. Buy posts api/order and reports to the listener.
 */
public class OrderDialog {
    private final Context context;
    /**
     * Must be set before show, which reads its name, price, product group, quantity bounds and
     * voucher id straight away.
     */
    private PpobProduct product;
    /**
     * Prefill for the phone field; null or empty leaves the field blank and hides its fill icon.
     */
    private String phoneNumber;
    /**
     * Prefill for the customer id field, used only when the product group has a customer id label.
     */
    private String customerId;
    /**
     * Read only when an icon is tapped or a reply arrives, not when show runs, so it must be set
     * by then.
     */
    private OrderDialogListener listener;

    public OrderDialog(Context context) {
        this.context = context;
    }

    public void setProduct(PpobProduct product) {
        this.product = product;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setListener(OrderDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Fields that fail a check show their error and nothing is posted.
     */
    public void show() {
        final SessionManager session = SessionManager.getInstance(context);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.order_dialog, null);

        ((TextView) view.findViewById(R.id.productName)).setText(product.getName());
        ((TextView) view.findViewById(R.id.price)).setText(product.getPriceStr());

        final TextInputLayout phoneLayout = view.findViewById(R.id.phoneLayout);
        final TextInputEditText phone = view.findViewById(R.id.phone);
        phone.setText(phoneNumber);
        // The fill icon appears only when a non-empty prefill was given; tapping it asks the
        // listener to write into the field.
        phoneLayout.setEndIconVisible(phoneNumber != null && !phoneNumber.isEmpty());
        phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.fillPhoneNumber(phone);
            }
        });

        // Hidden and sent empty when the provider has no customer id label.
        final TextInputEditText customerIdInput = view.findViewById(R.id.customerId);
        // Looks up the product's group, not its voucher id, in the session's saved products; a
        // group missing from that list gets no customer id field.
        ProviderInfo provider = session.getProviderInfo(product.getProductId());
        if (provider != null && provider.getCustomerIdLabel() != null) {
            TextInputLayout customerIdLayout = view.findViewById(R.id.customerIdLayout);
            customerIdLayout.setHint(provider.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            customerIdInput.setText(customerId);
            customerIdLayout.setEndIconVisible(customerId != null && !customerId.isEmpty());
            customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.fillCustomerId(customerIdInput);
                }
            });
        }

        // The bounds are at least 1, so a hidden field still sends a valid quantity.
        final int minQty = Math.max(1, product.getMinQty());
        // A maximum below the minimum is raised to it, so min 3 with max 0 gives bounds 3..3.
        final int maxQty = Math.max(minQty, product.getMaxQty());
        final TextInputLayout quantityLayout = view.findViewById(R.id.quantityLayout);
        final TextInputEditText quantity = view.findViewById(R.id.quantity);
        quantity.setText(String.valueOf(minQty));
        // Tests the raw maximum: min 3 with max 0 stays hidden and sends 3, while min 0 with max 5
        // shows the field with bounds 1..5, starting at 1.
        if (product.getMaxQty() > 1) {
            quantityLayout.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first, so a field fixed since the last tap loses its
                // message.
                phoneLayout.setError(null);
                quantityLayout.setError(null);

                String phoneText = String.valueOf(phone.getText()).trim();
                // The checks stop at the first failure, so an empty phone hides any quantity error
                // until it is filled.
                if (phoneText.isEmpty()) {
                    phoneLayout.setError(context.getString(R.string.order_phone_required));
                    return;
                }

                int qty;
                try {
                    // Text that is not a number, or is too large for an int, becomes 0, which
                    // always fails the range because minQty is at least 1.
                    qty = Integer.parseInt(String.valueOf(quantity.getText()).trim());
                } catch (NumberFormatException e) {
                    qty = 0;
                }
                if (qty < minQty || qty > maxQty) {
                    quantityLayout.setError(context.getString(R.string.order_quantity_range, minQty, maxQty));
                    return;
                }

                // Each call returns a new map, so these fields do not leak into other requests.
                Map<String, String> params = session.getDefaultParams();
                params.put("voucher_id", String.valueOf(product.getVoucherId()));
                params.put("phone", phoneText);
                params.put("customer_id", String.valueOf(customerIdInput.getText()).trim());
                params.put("quantity", String.valueOf(qty));

                final ProgressDialog progress = new ProgressDialog.ProgressDialogBuilder(context)
                        .setMessage(context.getString(R.string.order_please_wait))
                        .setCancelable(false)
                        .build();
                progress.show();

                new ApiClient(context).post(session.getApiUrl("order"), params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The progress dialog is closed first on every outcome, before the reply
                        // is parsed.
                        progress.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            // On a false success flag the sheet stays open with the user's input,
                            // and only the server message is passed on.
                            if (json.getBoolean("success")) {
                                dialog.dismiss();
                                listener.onTransactionCreated(json.getJSONObject("results").getInt("id"));
                            } else {
                                listener.onError(json.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or lacks success, message or results.id,
                            // is reported through the parser's message.
                            listener.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        progress.dismiss();
                        listener.onError(error);
                    }
                });
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * The fill methods put the caller's known phone or customer id into the given field.
     */
    public interface OrderDialogListener {
        void fillPhoneNumber(TextInputEditText input);

        void fillCustomerId(TextInputEditText input);

        void onError(String message);

        void onTransactionCreated(int id);
    }
}
