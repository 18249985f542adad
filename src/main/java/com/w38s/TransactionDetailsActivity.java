/*
 * Shows one transaction, fetched by the "id" intent extra. onCreate starts loadTransactionDetails,
 * which posts one batched "get" request and parses the reply into the transaction, account,
 * receipt, product, testimonial and bank-account fields; populateDetails then fills the layout
 * and, through addMenuItems, the options menu. Later dialogs read those shared fields: share and
 * print build their output from receipt and amount, payment confirmation uses the payment id plus
 * an optional captcha, and the help and testimonial dialogs post feedback. While the transaction
 * is in process or waiting for payment, refreshHandler repeats the load every five seconds with
 * isAutoRefresh set, and any change of state restarts the activity. Bluetooth printing runs
 * through a lazily created BluetoothPrinter whose listener callbacks drive the printer dialog; it
 * is released on back or destroy.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kuotagrosir.v2.pro1.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.c.ProgressDialog;
import com.w38s.d.ReceiptAdapter;
import com.w38s.e.DialogUtils;
import com.w38s.e.OrderDialog;
import com.w38s.g.Account;
import com.w38s.g.Address;
import com.w38s.g.Courier;
import com.w38s.g.PaymentMethod;
import com.w38s.g.PpobProduct;
import com.w38s.g.ProviderInfo;
import com.w38s.g.Receipt;
import com.w38s.g.ReviewModel;
import com.w38s.g.SessionManager;
import com.w38s.g.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.BluetoothPrinter;
import com.w38s.utils.ToastUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below stay null until the first successful reply, and many dialog callbacks read
 * them directly, so those dialogs are only reachable after populateDetails has run.
 */
public class TransactionDetailsActivity extends BaseActivity {
    
    /**
     * Container that populateNoShippingView or populateShippingView appends its inflated view to;
     * nothing ever removes children from it.
     */
    LinearLayout detailsLayout;
    /**
     * Not set in onCreate; showPrinterDialog assigns it from the printer dialog, so the printer
     * callbacks null-check it before use.
     */
    ProgressBar progressBar;
    /**
     * Set to the activity itself first thing in onCreate, so every later callback and dialog uses
     * the activity as its context.
     */
    Context context;
    SessionManager session;
    ApiClient apiClient;
    SwipeRefreshLayout swipeRefresh;
    
    /**
     * Label/value pairs from "content_details"; when present and non-empty on a transaction
     * without shipping, they are shown in a RecyclerView instead of the fixed details layout.
     */
    ArrayList<String[]> contentDetails;
    /**
     * Rebuilt from scratch on every successful load, including silent polls, which is what lets
     * the poll test the fresh status flags.
     */
    Transaction transaction;
    Account account;
    /**
     * Always assigned after a parsed transaction, either from the server's "receipt" object or
     * built locally, and read by both the share and the print paths.
     */
    Receipt receipt;
    /**
     * Only created when the results contain "bank_account"; while null, populateDetails leaves the
     * bank transfer panel hidden.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * printLogo stays true unless the reply carries "print_logo". isAutoRefresh turns true at the
     * first scheduled poll and is never reset, so this instance stays silent from then on.
     */
    boolean printLogo = true, isAutoRefresh = false;
    
    PpobProduct product;
    ReviewModel testimonial;
    /**
     * reCAPTCHA site key taken from the reply; verifyAndPay skips SafetyNet entirely when it is
     * null or empty.
     */
    String recaptchaToken;
    /**
     * The menu passed to onCreateOptionsMenu, kept so addMenuItems can run later if the data
     * arrives after the menu is built.
     */
    Menu menu;
    /**
     * Set by populateDetails so onCreateOptionsMenu knows the data is ready for addMenuItems.
     */
    boolean detailsShown;
    /**
     * Looked up from the session by product id during loading; a null result aborts the screen
     * before the transaction is built.
     */
    ProviderInfo provider;
    /**
     * Created once by startPrint and reused; onBackPressed and onDestroy disconnect, release and
     * null it.
     */
    BluetoothPrinter printer;
    /**
     * Cleared in onConnecting and set in onConnected, so it holds a socket only after a connection
     * attempt has succeeded; print is enabled only while it is connected.
     */
    BluetoothSocket bluetoothSocket;
    
    ImageView arrowView;
    /**
     * Non-null while the confirm-payment countdown runs; onFinish resets it to null.
     */
    CountDownTimer countDownTimer;
    MaterialButton confirmButton;
    /**
     * The printer dialog's device field; the cancel button nulls it so late printer callbacks skip
     * it.
     */
    TextInputLayout deviceInputLayout;
    /**
     * The printer dialog's positive button, found in PrintDialogShowListener.onShow and toggled by
     * the connect callbacks.
     */
    Button printButton;
    /** Holds the pending poll, which onDestroy drops. */
    final Handler refreshHandler = new Handler();
    
    /**
     * Price text substituted for the "{HARGA}" placeholder in receipt rows. showShareDialog resets
     * it to the price string each time it opens, while showPrinterDialog keeps the last value
     * typed.
     */
    String amount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        
        // getIntExtra returns the default 0 when the extra is absent, so 0 is treated as "no
        // transaction".
        int id = getIntent().getIntExtra("id", 0);
        if (id == 0) {
            ToastUtils.makeText(context, getString(R.string.transaction_not_found),
                Toast.LENGTH_LONG, ToastUtils.ERROR).show();
            // Returns before setContentView, so none of the view lookups below run for a missing
            // id.
            onBackPressed();
            return;
        }
        setContentView(R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        session = SessionManager.getInstance(context);
        apiClient = new ApiClient(this);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh relaunches the activity with its own intent, reusing the same id extra,
        // and finishes this instance so a new one rebuilds every view.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });
        
        detailsLayout = findViewById(R.id.details);
        // Runs after detailsLayout is found, because the detail views are later appended to it.
        loadTransactionDetails(id);
    }

    /**
     * Posts one batched request for the reCAPTCHA key, account, print-logo flag, payment list,
     * testimonial and transaction details, then parses each part into fields. Any missing required
     * key throws JSONException, which the catch at the end reports. The first load shows a
     * blocking progress dialog and leaves the screen on failure; polls (isAutoRefresh true) do
     * neither.
     */
    private void loadTransactionDetails(int id) {
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        // The dialog is built on every call but shown only for the visible first load, so polls
        // never block the screen.
        final ProgressDialog pD = builder.build();
        if (!isAutoRefresh) {
            pD.show();
        }
        
        // Numbered "requests[n]" entries ask for whole resources, while the keyed entries pass a
        // transaction id to the testimonial and transaction_details requests; the reply carries
        // one top-level object per request name.
        final Map<String, String> data = session.getDefaultParams();
        data.put("requests[0]", "recaptcha_key");
        data.put("requests[1]", "account");
        data.put("requests[2]", "print_logo");
        data.put("requests[3]", "payments");
        data.put("requests[testimonial][transaction_id]", String.valueOf(id));
        data.put("requests[transaction_details][id]", String.valueOf(id));
        
        apiClient.post(session.getApiUrl("get"), data, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // A failed poll does nothing, and since it schedules no further poll, polling
                // stops there.
                if (!isAutoRefresh) {
                    pD.dismiss();
                    ToastUtils.makeText(context, error, Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                    onBackPressed();
                }
            }
            
            @Override
            public void onSuccess(String response) {
                if (!isAutoRefresh) {
                    pD.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The outer flag covers the whole batch; the transaction part has its own
                    // "success" flag checked further down.
                    if (jsonObject.getBoolean("success")) {                        
                        recaptchaToken = jsonObject.getJSONObject("recaptcha_key").getString("result");
                        
                        // Account is kept for the receipt header, which falls back to the
                        // upper-cased account name when no header is typed.
                        JSONObject json = jsonObject.getJSONObject("account").getJSONObject("results");
                        account = new Account();
                        account.setId(json.getInt("id"));
                        account.setUsername(json.getString("username"));
                        account.setName(json.getString("name"));
                        account.setEmail(json.getString("email"));
                        account.setPhone(json.getString("phone"));
                        account.setBalance(json.getInt("balance"));
                        account.setBalanceStr(json.getString("balance_str"));
                        
                        JSONObject transactionJSON = jsonObject.getJSONObject("transaction_details");
                        if (transactionJSON.getBoolean("success")) {
                            // The print-logo entry is optional; without it printLogo keeps its
                            // previous value, true on the first load.
                            if (jsonObject.has("print_logo")) {
                                printLogo = jsonObject.getJSONObject("print_logo")
                                    .getBoolean("result");
                            }
                            
                            JSONObject results = transactionJSON.getJSONObject("results");
                            JSONObject payment = results.getJSONObject("payment"),
                                product = results.getJSONObject("product"),
                                provider = results.getJSONObject("provider"),
                                voucher = results.getJSONObject("voucher");
                            // The testimonial "results" may be something other than an object;
                            // only an object builds a ReviewModel. testimonial staying null later
                            // decides between the new-review form and the review view.
                            if (jsonObject.getJSONObject("testimonial").getBoolean("success")
                                    && jsonObject.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                                JSONObject testimonialJSON = jsonObject.getJSONObject("testimonial")
                                    .getJSONObject("results");
                                testimonial = new ReviewModel();
                                testimonial.setId(testimonialJSON.getInt("id"));
                                testimonial.setName(testimonialJSON.getString("name"));
                                testimonial.setPhone(testimonialJSON.getString("phone"));
                                testimonial.setPublished(testimonialJSON.getBoolean("is_published"));
                                testimonial.setMessage(testimonialJSON.getString("message"));
                                testimonial.setTimestamp(testimonialJSON.getInt("timestamp"));
                                testimonial.setDate(testimonialJSON.getString("date"));
                            }
                            
                            // Provider metadata comes from the session, keyed by product id; it
                            // supplies the customer-id label used in the details and in the
                            // locally built receipt.
                            TransactionDetailsActivity.this.provider = session.getProviderInfo(product.getString("id"));
                            if (TransactionDetailsActivity.this.provider == null) {
                                ToastUtils.makeText(context, getString(R.string.error),
                                    Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                                onBackPressed();
                                return;
                            }
                            
                            transaction = new Transaction();
                            transaction.setId(results.getInt("id"));
                            
                            // An empty image falls back to an asset URL built from the product id;
                            // a product id "x" gives "/assets/x.png" under the session's base URL.
                            String image = results.getString("image");
                            if (image.isEmpty()) {
                                transaction.setImage(session.getUrl("/assets/"
                                    + product.getString("id") + ".png"));
                            } else {
                                transaction.setImage(image);
                            }
                            
                            transaction.setProductId(product.getString("id"));
                            transaction.setProductName(product.getString("name"));
                            transaction.setProviderId(provider.getInt("id"));
                            transaction.setProviderName(provider.getString("name"));
                            transaction.setVoucherId(voucher.getInt("id"));
                            transaction.setVoucherName(voucher.getString("name"));
                            transaction.setWeight(results.getString("weight"));
                            
                            transaction.setPaymentId(payment.getString("id"));
                            transaction.setPaymentLogo(payment.getString("logo"));
                            transaction.setPaymentName(payment.getString("name"));
                            
                            transaction.setCustomerId(results.getString("customer_id"));
                            transaction.setPhone(results.getString("phone"));
                            transaction.setQuantity(results.getInt("quantity"));
                            transaction.setWeight(results.getString("weight"));
                            transaction.setOriginalAmount(results.getString("original_amount"));
                            transaction.setPriceStr(results.getString("price_str"));
                            
                            transaction.setDate(results.getString("date"));
                            transaction.setStatus(results.getString("status"));
                            transaction.setSn(results.getString("sn"));
                            // Status text is taken from the first key present among "status_info",
                            // "gg" and "error"; with none of them it stays unset, and
                            // populateNoShippingView null-checks it.
                            if (results.has("status_info")) {
                                transaction.setStatusInfo(results.getString("status_info"));
                            } else if (results.has("gg")) {
                                transaction.setStatusInfo(results.getString("gg"));
                            } else if (results.has("error")) {
                                transaction.setStatusInfo(results.getString("error"));
                            }
                            transaction.setExpiredTime(results.getString("expired_time"));
                            transaction.setSuccess(results.getBoolean("is_success"));
                            transaction.setInProcess(results.getBoolean("is_in_process"));
                            transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            transaction.setRefund(results.getBoolean("is_refund"));
                            transaction.setExpired(results.getBoolean("is_expired"));
                            // The bank account object supplies both the account number and holder
                            // name shown in the transfer panel.
                            if (results.has("bank_account")) {
                                bankAccount = new ArrayMap<>();
                                bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }
                            
                            // Only a JSON object under "shipping" sets shippingFrom; a non-null
                            // shippingFrom is what later selects the shipping layout and the
                            // shipping receipt.
                            if (results.get("shipping") instanceof JSONObject) {
                                JSONObject shipping = results.getJSONObject("shipping");
                                
                                JSONObject from = shipping.getJSONObject("from");
                                Address fromAddress = new Address();
                                fromAddress.setProvinceId(from.getInt("province_id"));
                                fromAddress.setProvince(from.getString("province"));
                                fromAddress.setCityId(from.getInt("city_id"));
                                fromAddress.setCity(from.getString("city"));
                                transaction.setShippingFrom(fromAddress);
                                
                                JSONObject to = shipping.getJSONObject("to");
                                Address toAddress = new Address();
                                toAddress.setName(to.getString("name"));
                                toAddress.setPhone(to.getString("phone"));
                                toAddress.setProvinceId(to.getInt("province_id"));
                                toAddress.setProvince(to.getString("province"));
                                toAddress.setCityId(to.getInt("city_id"));
                                toAddress.setCity(to.getString("city"));
                                toAddress.setPostalCode(to.getString("postal_code"));
                                toAddress.setAddress(to.getString("address"));
                                transaction.setShippingTo(toAddress);
                                
                                JSONObject courierJSON = shipping.getJSONObject("courier");
                                Courier courier = new Courier();
                                courier.setId(courierJSON.getString("id"));
                                courier.setName(courierJSON.getString("name"));
                                courier.setCost(courierJSON.getString("cost"));
                                courier.setEtd(courierJSON.getString("etd"));
                                transaction.setCourier(courier);
                                
                                transaction.setAwbNumber(shipping.getString("awb_number"));
                                transaction.setDeliveryStatus(shipping.getString("delivery_status"));
                            }
                            // A "ppob_product" entry fills the product field, which later shows a
                            // buy-again button and hides the share and print menu items. Its
                            // description is also saved in the session, keyed by the product id as
                            // a string.
                            if (results.has("ppob_product")) {
                                JSONObject prod = results.getJSONObject("ppob_product");
                                
                                Map<String, String> values = new HashMap<>();
                                values.put(String.valueOf(prod.getInt("id")),
                                    prod.getString("description"));
                                session.saveProductDescriptions(values);
                                
                                TransactionDetailsActivity.this.product = new PpobProduct();
                                TransactionDetailsActivity.this.product.setVoucherId(prod.getInt("id"));
                                TransactionDetailsActivity.this.product.setCode(prod.getString("code"));
                                TransactionDetailsActivity.this.product.setName(prod.getString("name"));
                                TransactionDetailsActivity.this.product.setImageThumbnail(
                                    prod.getString("image_thumbnail"));
                                TransactionDetailsActivity.this.product.setPrice(prod.getInt("price"));
                                TransactionDetailsActivity.this.product.setPriceStr(prod.getString("price_str"));
                                TransactionDetailsActivity.this.product.setShipping(prod.getInt("shipping"));
                                TransactionDetailsActivity.this.product.setWeight(prod.getInt("weight"));
                                TransactionDetailsActivity.this.product.setMinQty(prod.getInt("min_qty"));
                                TransactionDetailsActivity.this.product.setMaxQty(prod.getInt("max_qty"));
                                TransactionDetailsActivity.this.product.setProductId(prod.getString("product_id"));
                                TransactionDetailsActivity.this.product.setProviderId(
                                    prod.getJSONObject("provider").getInt("id"));
                                TransactionDetailsActivity.this.product.setProviderName(
                                    prod.getJSONObject("provider").getString("name"));
                            }
                            // A server receipt is used as is: its body rows, title, subtitle and
                            // footer come straight from the reply.
                            if (results.has("receipt")) {
                                JSONObject receiptJSON = results.getJSONObject("receipt");
                                ArrayList<String[]> data = new ArrayList<>();
                                JSONArray items = receiptJSON.getJSONArray("body");
                                // Each body entry is read as a two-element array, label at index 0
                                // and value at index 1.
                                for (int i = 0; i < items.length(); i++) {
                                    JSONArray values = items.getJSONArray(i);
                                    String[] item = new String[]{values.getString(0), values.getString(1)};
                                    data.add(item);
                                }
                                receipt = new Receipt();
                                receipt.setDate(receiptJSON.getString("date"));
                                receipt.setTitle(receiptJSON.getString("title"));
                                receipt.setSubtitle(receiptJSON.getString("subtitle"));
                                receipt.setBody(data);
                                // The serial line comes from "sn" only when it is an array of
                                // exactly two strings, label then value; otherwise the label
                                // depends on whether the product id is "token_pln" and the value
                                // is the transaction's sn.
                                if (receiptJSON.has("sn")
                                        && receiptJSON.get("sn") instanceof JSONArray
                                        && receiptJSON.getJSONArray("sn").length() == 2) {
                                    receipt.setSnLabel(receiptJSON.getJSONArray("sn").getString(0));
                                    receipt.setSn(receiptJSON.getJSONArray("sn").getString(1));
                                } else {
                                    receipt.setSnLabel(transaction.getProductId().equals("token_pln")
                                        ? getString(R.string._token_)
                                        : getString(R.string._serial_number_));
                                    receipt.setSn(transaction.getSn());
                                }
                                receipt.setFooter(receiptJSON.getString("footer"));
                            } else {
                                // Without a server receipt one is built here; rows are label/value
                                // pairs in display order.
                                ArrayList<String[]> data = new ArrayList<>();
                                data.add(new String[]{getString(R.string.id),
                                    String.valueOf(transaction.getId())});
                                data.add(new String[]{getString(R.string.product),
                                    String.valueOf(transaction.getVoucherName())});
                                if (transaction.getShippingFrom() == null) {
                                    // The customer-id row is added only when the transaction has a
                                    // customer id and the provider defines a label for it.
                                    if (!transaction.getCustomerId().isEmpty()
                                            && TransactionDetailsActivity.this.provider.getCustomerIdLabel() != null) {
                                        data.add(new String[]{TransactionDetailsActivity.this.provider.getCustomerIdLabel(),
                                            String.valueOf(transaction.getCustomerId())});
                                    }
                                    data.add(new String[]{getString(R.string.phone_number),
                                        transaction.getPhone()});
                                    // "{HARGA}" is a placeholder; writeReceipt and the share
                                    // screen replace it with amount, so the printed price can be
                                    // edited before output.
                                    data.add(new String[]{getString(R.string.price),
                                        "{HARGA}"});
                                } else {
                                    data.add(new String[]{getString(R.string.price),
                                        transaction.getOriginalAmount()});
                                    data.add(new String[]{getString(R.string.recipient),
                                        transaction.getShippingTo().getName()});
                                    data.add(new String[]{getString(R.string.phone_number),
                                        transaction.getShippingTo().getPhone()});
                                    // Address line built as "address city - province postal"; for
                                    // parts A, B, C, D the text is "A B - C D".
                                    final String addr = transaction.getShippingTo().getAddress() + " "
                                        + transaction.getShippingTo().getCity() + " - "
                                        + transaction.getShippingTo().getProvince()
                                        + " " + transaction.getShippingTo().getPostalCode();
                                    data.add(new String[]{getString(R.string.address),
                                        addr});
                                    data.add(new String[]{getString(R.string.weight),
                                        transaction.getWeight()});
                                    data.add(new String[]{getString(R.string.quantity),
                                        String.valueOf(transaction.getQuantity())});
                                    data.add(new String[]{getString(R.string.delivery_service),
                                        transaction.getCourier().getName()});
                                    data.add(new String[]{getString(R.string.shipping_amount),
                                        transaction.getCourier().getCost()});
                                    // Shipping receipts list the item price and courier cost, then
                                    // end with the editable total placeholder.
                                    data.add(new String[]{"Total Pembayaran", "{HARGA}"});
                                }
                                receipt = new Receipt();
                                receipt.setDate(transaction.getDate());
                                receipt.setTitle(getString(R.string.print_header));
                                receipt.setSubtitle("");
                                receipt.setBody(data);
                                // For non-shipping receipts the serial value is always the
                                // transaction sn; the branches differ only in the label, which is
                                // the plain serial label when the sale succeeded with an sn.
                                if (transaction.getShippingFrom() == null) {
                                    if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
                                        receipt.setSnLabel(getString(R.string._serial_number_));
                                        receipt.setSn(transaction.getSn());
                                    } else {
                                        receipt.setSnLabel(transaction.getProductId().equals("token_pln")
                                            ? getString(R.string._token_)
                                            : getString(R.string._serial_number_));
                                        receipt.setSn(transaction.getSn());
                                    }
                                } else {
                                    // Shipping receipts carry an empty sn, so writeReceipt skips
                                    // the serial block for them.
                                    receipt.setSnLabel("");
                                    receipt.setSn("");
                                }
                                receipt.setFooter(getString(R.string.print_footer));
                            }
                            
                            // Without "content_details", contentDetails keeps any earlier value,
                            // null on the first load.
                            if (results.has("content_details")) {
                                JSONArray values = results.getJSONArray("content_details");
                                contentDetails = new ArrayList<>();
                                for (int i = 0; i < values.length(); i++) {
                                    JSONArray item = values.getJSONArray(i);
                                    contentDetails.add(new String[]{item.getString(0),
                                        item.getString(1)});
                                }
                            }
                            // The payment list is cached in the session; isBankEnabled reads it to
                            // decide whether the confirm button is offered.
                            session.savePayments(jsonObject.getJSONObject("payments")
                                .getJSONArray("results"));
                            
                            // During polling nothing is redrawn. A transaction still pending
                            // schedules another poll. Any other state restarts the activity, so
                            // the finished state is rendered from scratch. populateDetails only
                            // appends views and menu items, so calling it again in place would
                            // duplicate them. A closed screen does neither.
                            if (isAutoRefresh) {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (transaction.isInProcess() || transaction.isWaitingPayment()) {
                                    scheduleAutoRefresh();
                                } else {
                                    startActivity(getIntent());
                                    finish();
                                }   
                            } else {
                                // Only the first, visible load draws the screen.
                                populateDetails();
                            }
                        } else {
                            // The batch succeeded but the transaction part did not, which is
                            // treated as "not found" and closes the screen.
                            ToastUtils.makeText(context, getString(R.string.transaction_not_found),
                                Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                            onBackPressed();    
                        }
                    } else {
                        // A poll that gets an unsuccessful batch reply ends quietly and schedules
                        // nothing.
                        if (isAutoRefresh) {
                            return;
                        }
                        ToastUtils.makeText(context, jsonObject.getString("message"),
                            Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    // Parse errors during a poll are swallowed; on the first load the exception
                    // message is shown and the screen closes.
                    if (!isAutoRefresh) {
                        ToastUtils.makeText(context, e.getMessage(),
                            Toast.LENGTH_LONG, ToastUtils.ERROR).show();
                        onBackPressed();
                    }
                }
            }
        });
    }
    
    /**
     * Builds the help menu; its click listeners are attached in onShow because the dialog's view
     * hierarchy is only ready once shown. Each option dismisses the menu before opening its next
     * step.
     */
    private void showHelpDialog() {
        View view = View.inflate(context, R.layout.transaction_help_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                view.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help1));
                    }
                });
                view.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help2));
                    }
                });
                LinearLayout layout = view.findViewById(R.id.help3);
                // The third option, a complaint sent without a form, is only active for successful
                // transactions; otherwise the row is disabled.
                if (transaction.isSuccess()) {
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            sendComplaint(getResources().getString(R.string.transaction_help3));
                        }
                    });
                } else {
                    layout.setEnabled(false);
                }
                view.findViewById(R.id.help4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // A new Transaction holding only id, image, names and status is put in the
                        // intent instead of the full object.
                        Transaction contactTransaction = new Transaction();
                        contactTransaction.setId(transaction.getId());
                        contactTransaction.setImage(transaction.getImage());
                        contactTransaction.setProductName(transaction.getProductName());
                        contactTransaction.setProviderName(transaction.getProviderName());
                        contactTransaction.setVoucherName(transaction.getVoucherName());
                        contactTransaction.setStatus(transaction.getStatus());
                        Intent intent = new Intent(context, ContactUsActivity.class);
                        intent.putExtra("transaction", contactTransaction);
                        startActivity(intent);
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Shows a bottom sheet asking for transfer details and posts them as a complaint. With last
     * feedback at 1000 s and now at 1100 s, 1000 > 980 blocks it; from 1121 s it opens. The time
     * is stamped only after a successful send.
     */
    private void showComplaintDialog(final String message) {
        // Only one feedback is allowed every two minutes
        if (session.getLastFeedbackTime() > ((System.currentTimeMillis() / 1000) - 120)) {
            ToastUtils.makeText(
                context,
                getString(R.string.send_feedback_notice),
                Toast.LENGTH_LONG,
                ToastUtils.WARNING
            ).show();
            return;
        }
        final View view = View.inflate(context, R.layout.payment_help_dialog, null);
        TextView textView = view.findViewById(R.id.message);
        textView.setText(message);
        
        final AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        final TextInputEditText accountName = view.findViewById(R.id.accountName);
        final TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        final TextInputEditText amount = view.findViewById(R.id.amount);
        final TextInputEditText date = view.findViewById(R.id.date);
        final MaterialButton button = view.findViewById(R.id.button);
        
        // Suggestions for the bank field; since it is an AutoCompleteTextView, any typed name is
        // accepted as well.
        String[] banks = new String[]{
            "BANK BRI",
            "BANK MANDIRI",
            "BANK BCA",
            "BANK BNI",
            "BANK BTN",
            "BANK CIMB NIAGA",
            "BANK OCBC NISP",
            "BANK MAYBANK",
            "BANK DANAMON",
            "BANK PERMATA",
            "BANK BJB",
            "BANK HSBC",
            "BANK DBS",
            "BANK BUKOPIN",
            "BANK MAYAPADA",
            "BANK MEGA"
        };
        bankName.setAdapter(new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,
            banks));
        // TYPE_NULL keeps the soft keyboard away, so the date can only come from the calendar
        // opened on focus.
        date.setInputType(EditorInfo.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendarView = new CalendarView(context);
                    // The maximum date is now, so a future transfer date cannot be picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    Dialog dialog = new MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.transfer_date)
                        .setView(calendarView)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface di) {
                                // Focus is cleared on dismiss so that tapping the field again
                                // refocuses it and reopens the calendar.
                                date.clearFocus();
                            }
                        })
                        .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year,
                                        int month, int dayOfMonth) {
                                    // CalendarView months are zero-based, hence month + 1; day 5
                                    // and month index 2 give "05-03-" followed by the year.
                                    String d = String.valueOf(dayOfMonth),
                                        m = String.valueOf(month + 1),
                                        y = String.valueOf(year);
                                    if (d.length() == 1) d = "0" + d;
                                    if (m.length() == 1) m = "0" + m;
                                    String formatted = d + "-" + m + "-" + y;
                                    date.setText(formatted);
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        });
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                final BottomSheetDialog d = (BottomSheetDialog) di;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Peek height is set to the content's height so the sheet opens showing the
                    // whole form rather than partly collapsed.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The complaint is plain text: the transaction id and help topic on the
                        // first line, then one line per transfer field, empty fields included.
                        String complaint = "Komplain Transaksi ID: " + transaction.getId()
                            + " > " + message + "\n"
                            + "BANK: " + bankName.getText().toString() + "\n"
                            + "NAMA: " + accountName.getText().toString() + "\n"
                            + "NO. REK: " + accountNumber.getText().toString() + "\n"
                            + "JUMLAH: " + amount.getText().toString() + "\n"
                            + "TANGGAL: " + date.getText().toString();
                        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
                        builder.setMessage(getString(R.string.processing));
                        builder.setCancelable(false);
                        final ProgressDialog pD = builder.build();
                        pD.show();
                        Map<String, String> data = session.getDefaultParams();
                        data.put("message", complaint);
                        data.put("invoice_id", "0");
                        apiClient.post(
                            session.getApiUrl("send-feedback"),
                            data,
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
                                        if (jsonObject.getBoolean("success")) {
                                            // The sheet closes only on success, so a failed send
                                            // leaves the typed details in place for a retry.
                                            dialog.dismiss();
                                            long currentTime = System.currentTimeMillis() / 1000;
                                            // Stored in seconds, the same unit the two-minute
                                            // check compares against.
                                            session.setLastFeedbackTime(currentTime);
                                            ToastUtils.makeText(
                                                context,
                                                jsonObject.getString("message"),
                                                Toast.LENGTH_LONG,
                                                ToastUtils.SUCCESS
                                            ).show();
                                        } else {
                                            DialogUtils.showMessage(context, jsonObject.getString("message"), false);
                                        }
                                    } catch (JSONException ex) {
                                        DialogUtils.showMessage(context, ex.getMessage(), false);
                                    }
                                }
                            }
                        );
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Linear scan comparing each device's address with MAC; returns true on the first match and
     * false for an empty list.
     */
    final boolean containsDeviceAddress(ArrayList<BluetoothDevice> devices, String MAC) {
        for (BluetoothDevice d: devices) {
            if (d.getAddress().equals(MAC)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Depends on the payment list saved during loading; true only when an entry has exactly this
     * id and is enabled, false when none matches or the list is empty.
     */
    private boolean isBankEnabled(String bank) {
        boolean enabled = false;
        ArrayList<PaymentMethod> methods = session.getPayments();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getId().equals(bank) && methods.get(i).isEnabled()) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }
    
    /**
     * Creates the printer and its listener once, then calls start each time; start's outcome comes
     * back through the listener as ready, disabled, or not supported. Connection callbacks update
     * the printer dialog's widgets, which is why each widget is null-checked.
     */
    private void startPrint() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new BluetoothPrinter.PrinterListener() {
                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // The failure callback switches to the UI thread before touching views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (deviceInputLayout != null) {
                                // The error is shown on the device field, and the field is
                                // re-enabled so another device can be picked.
                                deviceInputLayout.setError(
                                    getString(R.string.connecting_failed)
                                );
                                deviceInputLayout.setErrorEnabled(true);
                                deviceInputLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onBluetoothReady(BluetoothAdapter adapter) {
                    // Each time Bluetooth is ready, a new printer dialog is built from the
                    // printer's current device list.
                    showPrinterDialog(printer.getDevices());
                }

                @Override
                public void onBluetoothDisabled() {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1001 matches onActivityResult, which calls printer.start again
                    // when the user agrees to enable Bluetooth.
                    startActivityForResult(enableBT, 1001);
                }

                @Override
                public void onBluetoothNotSupported() {
                    ToastUtils.makeText(
                        context,
                        getString(R.string.bluetooth_not_supported),
                        Toast.LENGTH_SHORT,
                        ToastUtils.ERROR
                    ).show();
                }

                @Override
                public void onConnecting() {
                    // Dropping the socket first means a dialog opened or a print tapped during the
                    // attempt treats the printer as disconnected.
                    bluetoothSocket = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (deviceInputLayout != null) {
                        deviceInputLayout.setErrorEnabled(false);
                        deviceInputLayout.setEnabled(false);
                    }
                }

                @Override
                public void onConnected(final BluetoothSocket socket) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connected device's address is saved as "print_device", so the
                            // next showPrinterDialog auto-connects to it.
                            session.getPreferences().edit()
                                .putString("print_device", socket.getRemoteDevice().getAddress())
                                .apply();
                            bluetoothSocket = socket;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (printButton != null) {
                                printButton.setEnabled(true);
                            }
                            if (deviceInputLayout != null) {
                                deviceInputLayout.setErrorEnabled(false);
                                deviceInputLayout.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }
        printer.start();
    }
    
    /**
     * Fills the print form from saved preferences, lists the given devices by name or address, and
     * connects to the saved device when it is not already connected. The dialog's print and search
     * buttons are wired in PrintDialogShowListener after it shows.
     */
    private void showPrinterDialog(final ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        
        TextInputEditText price = view.findViewById(R.id.price);
        final AutoCompleteTextView paperSize = view.findViewById(R.id.paperSize);
        TextInputEditText header = view.findViewById(R.id.header);
        TextInputEditText footer = view.findViewById(R.id.footer);
        // With "print_show_form" on (the default), paper size, header and footer fields are shown;
        // each field's grandparent is its TextInputLayout.
        if (session.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) paperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        // A price edited earlier survives reopening the printer dialog; only a null or empty
        // amount falls back to the transaction's price string.
        amount = amount == null || amount.isEmpty() ? transaction.getPriceStr() : amount;
        price.setText(amount);
        
        final AutoCompleteTextView devicesView = view.findViewById(R.id.devices);
        deviceInputLayout = (TextInputLayout) devicesView.getParent().getParent();
        deviceInputLayout.setVisibility(View.VISIBLE);
        
        progressBar = view.findViewById(R.id.progressBar);
        
        String defaultDevice = session.getPreferences().getString("print_device", "");
        final String defaultPaperSize = session.getPreferences().getString("print_size", "58mm");
        String defaultHeader = session.getPreferences().getString("print_header", "");
        String defaultFooter = session.getPreferences().getString("print_footer", "");
        paperSize.setText(defaultPaperSize);
        paperSize.setAdapter(new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,
            session.getPaperSizes()));
        header.setText(defaultHeader);
        footer.setText(defaultFooter);
        
        final ArrayList<String> devicesList = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            // Devices without a name are listed by address, so every device has a label and
            // devicesList keeps the same order as devices.
            devicesList.add(devices.get(i).getName() != null ? devices.get(i).getName()
                : devices.get(i).getAddress());
            // A device already connected is only selected in the field; the saved default device
            // is selected and reconnected, after dropping any other live connection and stopping
            // discovery, which would otherwise compete with the connect.
            if (bluetoothSocket != null
                    && bluetoothSocket.isConnected()
                    && bluetoothSocket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                devicesView.setText(devicesList.get(i));
            } else if (devices.get(i).getAddress().equals(defaultDevice)) {
                devicesView.setText(devicesList.get(i));
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                    printer.disconnect();
                }
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(devices.get(i));
            }
        }
        // With no devices the field is disabled, so the only way forward is the search button.
        if (devicesList.size() == 0) deviceInputLayout.setEnabled(false);
        
        final ArrayAdapter<String> devicesAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_dropdown_item,
            devicesList);
        devicesView.setAdapter(devicesAdapter);
        devicesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressBar.setVisibility(View.VISIBLE);
                // A new adapter over the full name list replaces the current one before the chosen
                // device is connected.
                devicesView.setAdapter(new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    devicesList));
                
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(devices.get(position));
            }
        });
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setView(view);
        // Search and print get null listeners here so the builder does not auto-dismiss;
        // PrintDialogShowListener attaches their real handlers once the dialog is shown.
        builder.setNeutralButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nulling the field makes later connect callbacks skip it once the dialog is gone.
                deviceInputLayout = null;
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
            }
        });
        builder.setPositiveButton(R.string.print, null);
        
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrintDialogShowListener(this, devicesList, devicesView, view, dialog,
            devices, price, header, footer));
        dialog.show();
    }
    
    /**
     * Sends the reCAPTCHA token, empty when verification was skipped, with the payment id, and
     * expects a captcha image plus a Base64 token. The decoded token is split at ":" and its first
     * two parts become the name and value of an extra form field for confirmPayment.
     */
    private void requestPaymentCaptcha(final String token) {
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        final ProgressDialog pD = builder.build();
        pD.show();
        
        final Map<String, String> data = session.getDefaultParams();
        data.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        data.put("requests[payment_captcha][token]", token);
        apiClient.post(
            session.getApiUrl("get"),
            data,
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
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            JSONObject paymentCaptcha = json.getJSONObject("payment_captcha");
                            if (paymentCaptcha.getBoolean("success")) {
                                byte[] decodedBytes = Base64.decode(paymentCaptcha.getJSONObject("results")
                                    .getString("token"), Base64.DEFAULT);
                                // Decoded with the platform default charset; showCaptchaDialog
                                // receives parts 0 and 1 of the split.
                                String[] tokens = new String(decodedBytes).split(":");
                                showCaptchaDialog(
                                    paymentCaptcha.getJSONObject("results").getString("captcha"),
                                    tokens[0], tokens[1]
                                );
                            } else {
                                DialogUtils.showMessage(
                                    context,
                                    paymentCaptcha.getString("message"),
                                    false
                                );
                            }
                        } else {
                            DialogUtils.showMessage(context, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        DialogUtils.showMessage(context, e.getMessage(), false);
                    }
                }
            }
        );
    }
    
    /**
     * Posts a fixed complaint text for the transaction without a form. Unlike showComplaintDialog
     * no time check is made before sending, but a success still stamps the feedback time that the
     * form checks.
     */
    private void sendComplaint(final String message) {
        String complaint = "Komplain Transaksi ID: "
            + transaction.getId() + " > " + message;
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final ProgressDialog pD = builder.build();
        pD.show();
        final Map<String, String> data = session.getDefaultParams();
        data.put("message", complaint);
        data.put("invoice_id", "0");
        apiClient.post(session.getApiUrl("send-feedback"),
            data,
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
                        if (jsonObject.getBoolean("success")) {
                            long currentTime = System.currentTimeMillis() / 1000;
                            session.setLastFeedbackTime(currentTime);
                            ToastUtils.makeText(
                                context,
                                jsonObject.getString("message"),
                                Toast.LENGTH_LONG,
                                ToastUtils.SUCCESS
                            ).show();
                        } else {
                            DialogUtils.showMessage(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException ex) {
                        DialogUtils.showMessage(context, ex.getMessage(), false);
                    }
                }
            }
        );
    }
    
    /**
     * Posts a new or edited review. An unchanged message on an existing review returns before any
     * request. On success the activity relaunches with its own intent so the reloaded testimonial
     * changes the icon and dialog.
     */
    final void submitTestimonial(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) return;
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final ProgressDialog pD = builder.build();
        pD.show();

        Map<String, String> data = session.getDefaultParams();
        data.put("message", message);
        data.put("transaction_id", String.valueOf(transaction.getId()));
        // A separate ApiClient instance is created for this request rather than the shared
        // apiClient.
        new ApiClient(TransactionDetailsActivity.this).post(session.getApiUrl("send-testimonial"), data,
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
                        if (jsonObject.getBoolean("success")) {
                            ToastUtils.makeText(
                                context,
                                jsonObject.getString("message"),
                                Toast.LENGTH_LONG,
                                ToastUtils.SUCCESS
                            ).show();
                            finish();
                            startActivity(getIntent());
                        } else {
                            DialogUtils.showMessage(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException ex) {
                        DialogUtils.showMessage(context, ex.getMessage(), false);
                    }
                }
            }
        );
    }
    
    // Reloads the transaction silently after five seconds
    private void scheduleAutoRefresh() {
        // refreshHandler runs on the main thread's looper, since the activity is created there; the
        // reload happens five seconds after each call.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the call, so this load and every later one run silently:
                // no progress dialog, no error toast, no closing the screen.
                isAutoRefresh = true;
                // The poll reloads the same id; the transaction field it reads is replaced by the
                // reload itself.
                loadTransactionDetails(transaction.getId());
            }
        }, 5000);
    }
    
    /**
     * Hands the receipt, editable price and header and footer to ShareActivity; an empty header
     * becomes the upper-cased account name. Request code 543 routes the returned image back to
     * onActivityResult.
     */
    private void openShareActivity(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name",
            getString(R.string.transaction_details) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", amount);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", printLogo);
        startActivityForResult(intent, 543);
    }
    
    /**
     * Sends the rendered image to any app that accepts images, through the system chooser; the
     * read-permission flag is added on Android N and later so the receiver can open the URI.
     */
    private void shareImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 1001 answers the enable-Bluetooth prompt and retries the printer on success; code
        // 543 answers ShareActivity, and only a result carrying "image_uri" is shared.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                printer.start();
            } else {
                ToastUtils.makeText(context, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT,
                    ToastUtils.ERROR).show();
            }
        } else if (requestCode == 543) {
            if (resultCode == RESULT_OK && intent != null && intent.getStringExtra("image_uri") != null) {
                shareImage(Uri.parse(intent.getStringExtra("image_uri")));
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Besides leaving, back tears down the printer so its socket does not outlive the screen.
        super.onBackPressed();
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }
    
    /**
     * Resets amount to the transaction price, shows header and footer fields prefilled from
     * preferences, and on "next" saves non-empty entries before opening ShareActivity.
     */
    private void showShareDialog() {
        amount = transaction.getPriceStr();
        
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
            getDrawable(R.drawable.ic_share_white_24dp)
        );
        final TextInputEditText price = view.findViewById(R.id.price);
        final TextInputEditText header = view.findViewById(R.id.header);
        final TextInputEditText footer = view.findViewById(R.id.footer);
        if (session.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        price.setText(amount);
        // Puts the cursor after the prefilled price so it can be edited from the end.
        price.setSelection(amount.length());
        header.setText(session.getPreferences().getString("print_header", ""));
        footer.setText(session.getPreferences().getString("print_footer", ""));
        
        new MaterialAlertDialogBuilder(context)
            .setView(view)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            })
            .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // An emptied price field keeps the transaction's own price string as amount.
                    if (price.getText() != null && !price.getText().toString().isEmpty()) {
                        amount = price.getText().toString();
                    }
                    String headerText = "";
                    String footerText = "";
                    if (header.getText() != null && !header.getText().toString().isEmpty()) {
                        // The header is cut to 32 characters and the footer to 160; a 40-character
                        // header keeps its first 32. An empty field is neither saved nor passed
                        // on, so the saved preference keeps its previous value.
                        headerText = header.getText().length() > 32
                            ? header.getText().toString().substring(0, 32) : header.getText().toString();
                        (!headerText.isEmpty() ? session.getPreferences().edit().putString("print_header", headerText)
                                : session.getPreferences().edit().remove("print_header"))
                            .apply();
                    }
                    if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
                        footerText = footer.getText().length() > 160
                            ? footer.getText().toString().substring(0, 160) : footer.getText().toString();
                        (!footerText.isEmpty() ? session.getPreferences().edit().putString("print_footer", footerText)
                                : session.getPreferences().edit().remove("print_footer"))
                            .apply();
                    }
                    
                    openShareActivity(headerText, footerText);
                }
            })
            .show();
    }
    
    private void showCaptchaDialog(
        String image, final String tokenName, final String tokenValue
    ) {
        // Only data URIs are accepted; anything else shows a generic error and no dialog.
        if (!image.startsWith("data:image/")) {
            ToastUtils.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT,
                ToastUtils.ERROR).show();
            return;
        }
        View view = View.inflate(context, R.layout.captcha_dialog, null);
        final ImageView imageView = view.findViewById(R.id.image);
        final TextInputEditText codeView = view.findViewById(R.id.code);
        
        // The png and jpeg data-URI prefixes are stripped, leaving the Base64 payload that
        // BitmapFactory decodes.
        byte[] data = Base64.decode(image
            .replace("data:image/png;base64,", "")
            .replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        
        new MaterialAlertDialogBuilder(context)
            .setTitle(R.string.security_code)
            .setMessage(getString(R.string.security_code_message))
            .setView(view)
            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Codes shorter than three characters are refused locally; the dialog still
                    // closes, so another try needs a new captcha request.
                    if (codeView.getText() == null || codeView.getText().length() < 3) {
                        ToastUtils.makeText(context,
                            getString(R.string.incorrect_security_code),
                            Toast.LENGTH_SHORT,
                            ToastUtils.ERROR
                        ).show();
                        return;
                    }
                    confirmPayment(codeView.getText().toString(), tokenName, tokenValue);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Shows the saved review with a close button and an edit button; only reached when testimonial
     * is non-null.
     */
    private void showTestimonialDialog() {
        View view = View.inflate(context, R.layout.transaction_review_dialog, null);
        TextView user = view.findViewById(R.id.user);
        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        TextView date = view.findViewById(R.id.date);
        TextView message = view.findViewById(R.id.message);
        user.setText(testimonial.getName());
        phoneNumber.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());
        
        final MaterialButton close = view.findViewById(R.id.close);
        final MaterialButton edit = view.findViewById(R.id.edit);
        long currentTime = System.currentTimeMillis() / 1000;
        // Testimonials can only be edited within two days
        if (testimonial.getTimestamp() + (86400 * 2) < currentTime) {
            // With a timestamp of 1000, the edit button shows until now reaches 173800 and is
            // hidden from 173801 on.
            edit.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                    }
                });
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                        showEditTestimonialDialog();
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Disables the confirm button and counts down once a second in its label, then restores the
     * label and re-enables it. Callers pass 30 after a failed confirmation, or the remaining
     * seconds when the screen opens inside a lockout.
     */
    private void startPaymentCountdown(int seconds) {
        confirmButton.setEnabled(false);
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                countDownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remainder, so 29,400 ms left shows as 29.
                long seconds = millisUntilFinished / 1000;
                String text = getString(R.string.payment_confirm) + " (" + seconds + ")";
                confirmButton.setText(text);
            }
        }.start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (detailsShown) {
            addMenuItems();
        }
        
        // Returning true keeps the menu shown even while it has no items yet.
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 1 comes from requestShare; only a granted storage permission continues to
        // the share dialog, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showShareDialog();
                }
                break;
        }
    }
    
    /**
     * Opens the new-review form; TestimonialFormShowListener wires its buttons once shown, and
     * setCancelable(false) leaves close as the way out.
     */
    private void showTestimonialForm() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        final TextInputEditText message = view.findViewById(R.id.message);
        final MaterialButton close = view.findViewById(R.id.close);
        final MaterialButton send = view.findViewById(R.id.send);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new TestimonialFormShowListener(this, close, send, message));
        dialog.show();
    }
    
    /**
     * Moves the arrow down by height over 600 ms; its end listener starts animateArrowUp, and that
     * one starts this again, so the bounce runs without end.
     */
    private void animateArrowDown(final int height) {
        arrowView.animate().translationY(height)
            .alpha(1f)
            .setDuration(600)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animateArrowUp(height);
                }
            });
    }
    
    /**
     * Returns the arrow to its resting position and then hands back to animateArrowDown, forming
     * the other half of the loop.
     */
    private void animateArrowUp(final int height) {
        arrowView.animate().translationY(0f)
            .alpha(1f)
            .setDuration(600)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animateArrowDown(height);
                }
            });
    }
    
    /**
     * Shows the courier tracking page for this transaction in a WebView inside a bottom sheet.
     * shouldOverrideUrlLoading returning true stops the WebView from following any link after the
     * first page loads.
     */
    private void showDeliveryStatus() {
        View view = View.inflate(context, R.layout.delivery_status_dialog, null);
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        webView.loadUrl(session.getUrl("status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getAwbNumber()));
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                FrameLayout bottomSheet = ((BottomSheetDialog) di)
                        .findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Fills the layout for transactions without shipping and appends it to detailsLayout. The
     * product line avoids repeating names: provider "P" with voucher "P 10" stays "P 10", and
     * product "Q" then gives "Q P 10".
     */
    private void populateNoShippingView() {
        View view = View.inflate(context, R.layout.transaction_details_no_shipping, null);
        ((TextView) view.findViewById(R.id.transactionId))
                .setText(String.valueOf(transaction.getId()));
        String voucherName = transaction.getVoucherName().toLowerCase()
                .contains(transaction.getProviderName().toLowerCase())
                ? transaction.getVoucherName()
                : transaction.getProviderName() + " " + transaction.getVoucherName();
        String productName = voucherName.toLowerCase()
                .contains(transaction.getProductName().toLowerCase())
                ? voucherName
                : transaction.getProductName() + " " + voucherName;
        ((TextView) view.findViewById(R.id.product)).setText(productName);
        ((TextView) view.findViewById(R.id.price)).setText(transaction.getPriceStr());
        // The customer-id row uses the provider's label and becomes visible only when the
        // transaction has a customer id.
        if (!transaction.getCustomerId().isEmpty()) {
            ((TextView) view.findViewById(R.id.customerIdLabel))
                    .setText(provider.getCustomerIdLabel());
            ((TextView) view.findViewById(R.id.customerId))
                    .setText(transaction.getCustomerId());
            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }
        
        // A successful sale with a serial shows it; a failed one shows its status text instead
        // when there is any, so at most one of the two rows appears.
        if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
            ((TextView) view.findViewById(R.id.sn)).setText(transaction.getSn());
            view.findViewById(R.id.snLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.snDivider).setVisibility(View.VISIBLE);
        } else if (!transaction.isSuccess()
                && transaction.getStatusInfo() != null
                && !transaction.getStatusInfo().isEmpty()) {
            ((TextView) view.findViewById(R.id.keterangan))
                    .setText(transaction.getStatusInfo());
            view.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        }
        
        ((TextView) view.findViewById(R.id.phoneNumber))
                .setText(transaction.getPhone());
        ((TextView) view.findViewById(R.id.payment)).setText(transaction.getPaymentName());
        ((TextView) view.findViewById(R.id.status)).setText(transaction.getStatus());
        ((TextView) view.findViewById(R.id.date)).setText(transaction.getDate());
        detailsLayout.addView(view);
    }
    
    /**
     * Fills the layout for physical goods, with price, quantity, courier and both addresses, then
     * appends it to detailsLayout; only called when shippingFrom is set, so shipping, courier and
     * shippingTo were all parsed.
     */
    private void populateShippingView() {
        View view = View.inflate(context, R.layout.transaction_details_with_shipping, null);
        ((TextView) view.findViewById(R.id.transactionId))
                .setText(String.valueOf(transaction.getId()));
        ((TextView) view.findViewById(R.id.product)).setText(transaction.getVoucherName());
        ((TextView) view.findViewById(R.id.weight)).setText(transaction.getWeight());
        ((TextView) view.findViewById(R.id.price)).setText(transaction.getOriginalAmount());
        ((TextView) view.findViewById(R.id.quantity))
                .setText(String.valueOf(transaction.getQuantity()));
        ((TextView) view.findViewById(R.id.amount)).setText(transaction.getPriceStr());
        ((TextView) view.findViewById(R.id.payment)).setText(transaction.getPaymentName());
        ((TextView) view.findViewById(R.id.date)).setText(transaction.getDate());
        String shippingFrom = transaction.getShippingFrom().getCity() + " - "
                + transaction.getShippingFrom().getProvince();
        ((TextView) view.findViewById(R.id.shippingFrom)).setText(shippingFrom);
        ((TextView) view.findViewById(R.id.courierName)).setText(transaction.getCourier().getName());
        ((TextView) view.findViewById(R.id.shippingAmount)).setText(transaction.getCourier().getCost());
        // The "{EST}" token in the resource string is replaced by the courier's delivery estimate.
        String etd = getString(R.string.estimation_).replace("{EST}", transaction.getCourier().getEtd());
        ((TextView) view.findViewById(R.id.etd)).setText(etd);
        ((TextView) view.findViewById(R.id.awbNumber)).setText(transaction.getAwbNumber());
        // Delivery status codes become readable text; "on_process" would show as "ON PROCESS".
        String deliveryStatus = transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        ((TextView) view.findViewById(R.id.status)).setText(deliveryStatus);
        view.findViewById(R.id.viewStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeliveryStatus();
            }
        });
        ((TextView) view.findViewById(R.id.shippingReceiver))
                .setText(transaction.getShippingTo().getName());
        ((TextView) view.findViewById(R.id.shippingPhone))
                .setText(transaction.getShippingTo().getPhone());
        String shippingAddress = transaction.getShippingTo().getAddress() + " "
                + transaction.getShippingTo().getCity() + " - "
                + transaction.getShippingTo().getProvince() + " "
                + transaction.getShippingTo().getPostalCode();
        ((TextView) view.findViewById(R.id.shippingAddress)).setText(shippingAddress);
        detailsLayout.addView(view);
    }
    
    /**
     * Draws everything on the first load: header, one of three detail layouts, help and review
     * actions, the bank transfer panel and payment confirmation, then the menu items, and finally
     * starts polling for pending transactions.
     */
    private void populateDetails() {
        String[] enabledChannel = new String[]{
            "bank_bca",
            "bank_bri",
            "bank_bri2",
            "bank_bris",
            "bank_bni",
            "bank_mandiri",
            "bank_bsm",
            "bank_permata",
            "bank_muamalat",
            "bank_danamon",
            "bank_cimb",
            "bank_jatim",
            "bank_bjb"
        };
        // Unpaid transactions with other channels are handled on the website
        if (transaction.isWaitingPayment()
                && Arrays.asList(enabledChannel).indexOf(transaction.getPaymentId()) < 0) {
            // The transaction page opens on the website and this screen finishes without drawing
            // anything.
            session.openUrl(session.getUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        // Tapping the product header opens the product page prefilled with this transaction's
        // phone number and, when present, its customer id.
        findViewById(R.id.productLayout).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("phoneNumber", transaction.getPhone());
                    if (!transaction.getCustomerId().isEmpty()) {
                        intent.putExtra("customerId", transaction.getCustomerId());
                    }
                    intent.putExtra("id", transaction.getVoucherId());
                    startActivity(intent);
                }
            }
        );
        ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());
        String provider = transaction.getProductName() + " / " + transaction.getProviderName();
        ((TextView) findViewById(R.id.provider)).setText(provider);
        
        // Shipping transactions get the shipping layout; others get the fixed layout unless
        // content_details supplied rows, which go to a RecyclerView in a card (the view's
        // grandparent) while the fixed details container is hidden.
        if (transaction.getShippingFrom() != null) {
            populateShippingView();
        } else if (contentDetails == null || contentDetails.size() == 0) {
            populateNoShippingView();
        } else {
            findViewById(R.id.details).setVisibility(View.GONE);
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            ((MaterialCardView) recyclerView.getParent().getParent())
                .setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(new ReceiptAdapter(contentDetails));
        }
        
        // Successful transactions show the footer actions and move help to the footer's button;
        // otherwise the top help button opens the same help dialog.
        if (transaction.isSuccess()) {
            findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
            findViewById(R.id.help).setVisibility(View.GONE);
            findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog();
                }
            });
            // The icon changes once a review exists, and the same tap then shows it instead of the
            // empty form.
            if (testimonial != null) {
                ((ImageView) findViewById(R.id.testimonialIcon)).setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_comment_black_24dp)
                );
            }
            findViewById(R.id.testimonial).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (testimonial != null) {
                            showTestimonialDialog();
                        } else {
                            showTestimonialForm();
                        }
                    }
                }
            );
            // With a product attached, a buy-again button opens OrderDialog prefilled with this
            // phone number and customer id; a created order replaces this screen with the details
            // of the new transaction.
            if (product != null) {
                MaterialButton button = findViewById(R.id.payButton);
                button.setText(getString(R.string.pay_amount_btn)
                        .replace("{AMOUNT}", product.getPriceStr()));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderDialog dialog = new OrderDialog(TransactionDetailsActivity.this);
                        dialog.setProduct(product);
                        dialog.setPhoneNumber(transaction.getPhone());
                        dialog.setCustomerId(transaction.getCustomerId());
                        dialog.setListener(new OrderDialog.OrderDialogListener() {
                            @Override
                            public void fillPhoneNumber(TextInputEditText input) {
                                input.setText(transaction.getPhone());
                            }

                            @Override
                            public void fillCustomerId(TextInputEditText input) {
                                input.setText(transaction.getCustomerId());
                            }

                            @Override
                            public void onError(String message) {
                                DialogUtils.showMessage(context, message, false);
                            }

                            @Override
                            public void onTransactionCreated(int id) {
                                Intent intent = new Intent(context,
                                        TransactionDetailsActivity.class);
                                intent.putExtra("id", id);
                                TransactionDetailsActivity.this.startActivity(intent);
                                TransactionDetailsActivity.this.finish();
                            }
                        });
                        dialog.show();
                    }
                });
                findViewById(R.id.payButtonLayout).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog();
                }
            });
        }
        
        if (transaction.isWaitingPayment()) {
            // The transfer panel appears only for a waiting payment that came with bank details.
            if (bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());
                if (!transaction.getPaymentLogo().isEmpty()) {
                    final ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    // The logo replaces the payment name only after it loads; if loading fails,
                    // the name stays visible.
                    Picasso.get()
                        .load(transaction.getPaymentLogo())
                        .into(paymentLogo, new Callback() {
                            @Override
                            public void onError(Exception e) {
                                
                            }

                            @Override
                            public void onSuccess() {
                                paymentLogo.setVisibility(View.VISIBLE);
                                paymentName.setVisibility(View.GONE);
                            }
                        });
                }
                TextView paymentAcc = findViewById(R.id.account);
                paymentAcc.setText(bankAccount.get("account"));
                // Tapping the account number or the amount copies it to the clipboard; nothing is
                // copied when the clipboard service is unavailable.
                paymentAcc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard
                                = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(
                                getString(R.string.account_number),
                                bankAccount.get("account")
                            );
                            clipboard.setPrimaryClip(clip);
                            ToastUtils.makeText(
                                context,
                                getString(R.string.account_number_copied),
                                Toast.LENGTH_SHORT,
                                ToastUtils.SUCCESS
                            ).show();
                        }
                    }
                });
                ((TextView) findViewById(R.id.accountName)).setText(bankAccount.get("name"));
                TextView amount = findViewById(R.id.paymentAmount);
                amount.setText(transaction.getPriceStr());
                amount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard
                                = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(
                                getString(R.string.transfer_amount),
                                transaction.getPriceStr()
                            );
                            clipboard.setPrimaryClip(clip);
                            ToastUtils.makeText(
                                context,
                                getString(R.string.transfer_amount_copied),
                                Toast.LENGTH_SHORT,
                                ToastUtils.SUCCESS
                            ).show();
                        }
                    }
                });
                TextView transferHelpView = findViewById(R.id.transfer_help);
                // "{DATE}" in the help text is replaced by the transaction's expiry time.
                transferHelpView.setText(
                    getResources().getString(R.string.transfer_help)
                        .replace("{DATE}", transaction.getExpiredTime()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            // The confirm section and its bouncing arrow appear only for payment channels that are
            // enabled in the saved payment list.
            if (isBankEnabled(transaction.getPaymentId())) {
                arrowView = findViewById(R.id.arrow);
                arrowView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateArrowDown(arrowView.getHeight());
                    }
                });
                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The seven listed channel ids confirm at once with no captcha; every
                        // other id goes through verifyAndPay, which adds reCAPTCHA and an image
                        // captcha.
                        switch (transaction.getPaymentId()) {
                            case "bank_mandiri":
                            case "bank_bca":
                            case "bank_bni":
                            case "bank_bri":
                            case "bank_jatim":
                            case "bank_muamalat":
                            case "bank_danamon":
                                confirmPayment(null, null, null);
                                break;
                            default:
                                verifyAndPay();
                                break;
                        }
                    }
                });
                // Payment confirmation is limited to once every 30 seconds
                long currentTime = System.currentTimeMillis() / 1000;
                if (session.getLastPaymentConfirmTime() > currentTime - 30) {
                    // Resumes a lockout across reopening: last confirm at 1000 s and now at 1010 s
                    // gives 1000 > 980, so the countdown starts at 20 seconds.
                    int seconds = (int) (session.getLastPaymentConfirmTime() - (currentTime - 30));
                    startPaymentCountdown(seconds);
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }

        // The menu may not exist yet when the reply arrives; onCreateOptionsMenu adds the items then.
        detailsShown = true;
        if (menu != null) {
            addMenuItems();
        }
        
        // Pending transactions start the poll loop; every later cycle is rescheduled from the
        // silent load.
        if (transaction.isInProcess() || transaction.isWaitingPayment()) {
            scheduleAutoRefresh();
        }
    }
    
    private void addMenuItems() {
        // Waiting transactions get only a cancel item. Successful ones get share and print, unless
        // a buy-again product is attached or the voucher name starts with "cek", case ignored. Any
        // other state adds nothing.
        if (transaction.isWaitingPayment()) {
            // menu is the one captured in onCreateOptionsMenu; the items go in once both the menu
            // and the data are there, whichever comes second.
            MenuItem cancel = menu.add(getString(R.string.cancel_transaction));
            cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            cancel.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        confirmCancelTransaction();
                        return true;
                    }
                }
            );
        } else if (transaction.isSuccess()
                && product == null
                && !transaction.getVoucherName().toLowerCase().startsWith("cek")) {
            MenuItem shareMenu = menu.add(getString(R.string.share));
            shareMenu.setIcon(R.drawable.ic_share_white_24dp);
            shareMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    requestShare();
                    return true;
                }
            });
            MenuItem printMenu = menu.add(getString(R.string.print));
            printMenu.setIcon(R.drawable.ic_print_white_24dp);
            printMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            printMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startPrint();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Also disconnects and releases the printer here, for exits that do not pass through
        // onBackPressed.
        super.onDestroy();
        refreshHandler.removeCallbacksAndMessages(null);
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }
    
    /**
     * Asks for confirmation, then posts the cancel request; on success the screen is replaced by
     * TransactionsActivity, and on failure the message is shown while this screen stays.
     */
    private void confirmCancelTransaction() {
        new MaterialAlertDialogBuilder(context).setTitle(getString(R.string.cancel_transaction))
            .setMessage(getString(R.string.cancel_transaction_message))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
                    builder.setMessage(getString(R.string.processing));
                    builder.setCancelable(false);
                    final ProgressDialog pD = builder.build();
                    pD.show();

                    final Map<String, String> data = session.getDefaultParams();
                    data.put("id", String.valueOf(transaction.getId()));
                    apiClient.post(session.getApiUrl("cancel_transaction"), data,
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
                                    if (jsonObject.getBoolean("success")) {
                                        ToastUtils.makeText(
                                            context,
                                            jsonObject.getString("message"),
                                            Toast.LENGTH_LONG,
                                            ToastUtils.SUCCESS
                                        ).show();
                                        startActivity(new Intent(context,
                                            TransactionsActivity.class));
                                        finish();
                                    } else {
                                        DialogUtils.showMessage(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException ex) {
                                    DialogUtils.showMessage(context, ex.getMessage(), false);
                                }
                            }
                        }
                    );
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            })
            .show();
    }
    
    /**
     * Posts a payment confirmation for this transaction. captcha becomes the "captcha" field, and
     * tokenName/tokenValue are added as one extra field only when both are non-null. Every failure
     * path records the time and starts the same 30-second lockout, so a retry is always throttled.
     */
    private void confirmPayment(
        String captcha, String tokenName, String tokenValue
    ) {
        ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        ProgressDialog pD = builder.build();
        pD.show();
        Map<String, String> data = session.getDefaultParams();
        if (captcha != null) {
            data.put("captcha", captcha);
        }
        if (tokenName != null && tokenValue != null) {
            data.put(tokenName, tokenValue);
        }
        // The confirmation goes to the payment channel's own path for this transaction with
        // format=json; a success relaunches the screen so the new status is loaded and drawn.
        apiClient.post(
            session.getUrl("/payment/" + transaction.getPaymentId() + "/trx/"
                + transaction.getId() + "?format=json"),
            data,
            new ApiClient.ApiCallback() {
                @Override
                public void onError(String error) {
                    pD.dismiss();
                    session.setLastPaymentConfirmTime(System.currentTimeMillis() / 1000);
                    startPaymentCountdown(30);
                    ToastUtils.makeText(context, getString(R.string.confirm_payment_result),
                        Toast.LENGTH_LONG, ToastUtils.INFO).show();
                }
                
                @Override
                public void onSuccess(String response) {
                    pD.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            startActivity(getIntent());
                            finish();
                        } else {
                            session.setLastPaymentConfirmTime(System.currentTimeMillis() / 1000);
                            startPaymentCountdown(30);
                            ToastUtils.makeText(context, getString(R.string.confirm_payment_result),
                                Toast.LENGTH_LONG, ToastUtils.INFO).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        session.setLastPaymentConfirmTime(System.currentTimeMillis() / 1000);
                        startPaymentCountdown(30);
                        ToastUtils.makeText(context, getString(R.string.confirm_payment_result),
                            Toast.LENGTH_LONG, ToastUtils.INFO).show();
                    }
                }
            }
        );
    }
    
    /**
     * Chains reCAPTCHA, the image captcha and confirmation. Without a site key it goes straight to
     * requestPaymentCaptcha with an empty token. Listeners are registered with the activity, so
     * they are dropped when it stops.
     */
    private void verifyAndPay() {
        if (recaptchaToken == null || recaptchaToken.isEmpty()) {
            requestPaymentCaptcha("");
            return;
        }
        Task<SafetyNetApi.RecaptchaTokenResponse> task
                = SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaToken);
        task.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
            @Override
            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                // An empty getTokenResult() result counts as failed verification, and no request is sent.
                if (!response.getTokenResult().isEmpty()) {
                    requestPaymentCaptcha(response.getTokenResult());
                } else {
                    DialogUtils.showMessage(context,
                        getString(R.string.cannot_verify_request),
                        false);
                }
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                String message = e.getMessage();
                if (e instanceof ApiException) {
                    // ApiException failures get the generic "cannot verify" text; any other
                    // exception shows its own message.
                    message = getString(R.string.cannot_verify_request);
                }
                DialogUtils.showMessage(context, message, false);
            }
        });
    }
    
    /**
     * Writes the receipt as printer commands and text: centered header (the account name
     * upper-cased when header is empty) and date, bold title and optional subtitle, one "LABEL :
     * value" row per body entry, an optional large serial, then the centered footer.
     */
    final void writeReceipt(OutputStream outputStream, String header) throws IOException {
        outputStream.write(BluetoothPrinter.PrinterCommands.RESET);
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);
        if (header.isEmpty()) {
            outputStream.write(account.getName().toUpperCase().getBytes());
        } else {
            outputStream.write(header.getBytes());
        }
        outputStream.write("\n".getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.FONT_SMALL);
        outputStream.write(receipt.getDate().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.STYLE_OFF);
        outputStream.write("\n\n".getBytes());
        
        outputStream.write(BluetoothPrinter.PrinterCommands.TEXT_NORMAL);
        outputStream.write(BluetoothPrinter.PrinterCommands.BOLD);
        outputStream.write(receipt.getTitle().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.STYLE_OFF);
        if (!receipt.getSubtitle().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(receipt.getSubtitle().getBytes());
        }
        outputStream.write("\n\n".getBytes());
        
        outputStream.write(BluetoothPrinter.PrinterCommands.RESET);
        for (int i = 0; i < receipt.getBody().size(); i++) {
            // Each row starts with a 12-character label column followed by " : ", 15 characters in
            // total, which is the indent wrapText gives continuation lines.
            outputStream.write(formatLabel(receipt.getBody().get(i)[0]).getBytes());
            outputStream.write(" : ".getBytes());
            
            // The price placeholder is filled with amount before wrapping, so the edited price is
            // what gets measured and printed.
            String content = wrapText(receipt.getBody().get(i)[1].replace("{HARGA}", amount));
            if (content.contains("\n")) {
                String[] split = content.split("\n");
                for (String s: split) {
                    outputStream.write(s.getBytes());
                }
            } else {
                outputStream.write(content.getBytes());
            }
            outputStream.write("\n".getBytes());
        }
        // The serial block is printed only when sn is non-empty, which leaves it out of every
        // shipping receipt.
        if (!receipt.getSn().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.TEXT_NORMAL);
            outputStream.write(receipt.getSnLabel().getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.SIZE_LARGE);
            outputStream.write(receipt.getSn().getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.SIZE_NORMAL);
            outputStream.write("\n".getBytes());
        }
        outputStream.write("\n\n".getBytes());
        
        outputStream.write(BluetoothPrinter.PrinterCommands.TEXT_NORMAL);
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);
        outputStream.write(receipt.getFooter().getBytes());
    }
    
    /**
     * Opens the same form layout retitled for editing, prefilled with the current review and the
     * cursor at its end; EditTestimonialShowListener wires its buttons.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        ((TextView) view.findViewById(R.id.title))
            .setText(R.string.edit_testimonial);
        TextInputEditText message = view.findViewById(R.id.message);
        message.setText(testimonial.getMessage());
        message.setSelection(testimonial.getMessage().length());
        MaterialButton close = view.findViewById(R.id.close);
        MaterialButton send = view.findViewById(R.id.send);
        send.setText(R.string.save);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new EditTestimonialShowListener(this, close, send, message));
        dialog.show();
    }
    
    // Pads or cuts the label to a 12-character column
    private String formatLabel(String label) {
        // The label is padded with spaces, cut to 12 characters and upper-cased; "Harga" becomes
        // "HARGA" followed by seven spaces.
        return (label + "                                                ")
            .substring(0, 12).toUpperCase();
    }
    
    // Breaks the value into 17-character lines, indenting the following lines
    private String wrapText(String text) {
        // Text of 17 characters or fewer is returned unchanged. A 40-character value gives its
        // first 17 characters, a newline, and the trimmed remaining 23 passed to wrapIndented.
        StringBuilder result = new StringBuilder();
        if (text.length() > 17) {
            result.append(text.substring(0, 17));
            result.append("\n");
            text = wrapIndented(text.substring(17).trim());
        }
        return result.append(text).toString();
    }
    
    private String wrapIndented(String text) {
        // Each call prefixes its own piece with 15 spaces: 23 characters become 17, a newline, and
        // the last 6, each line indented by 15.
        StringBuilder result = new StringBuilder();
        if (text.length() > 17) {
            result.append(text.substring(0, 17));
            result.append("\n");
            text = wrapIndented(text.substring(17).trim());
        }
        return "               " + result.append(text).toString();
    }
    
    /**
     * On Android M and later, a missing storage permission is requested with code 1, and
     * onRequestPermissionsResult opens the share dialog once it is granted; otherwise the dialog
     * opens at once.
     */
    public void requestShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
        } else {
            showShareDialog();
        }
    }

    /**
     * Button handlers for the new-review form. Send dismisses and submits only non-empty text, and
     * refocuses the field when it is empty.
     */
    static class TestimonialFormShowListener implements DialogInterface.OnShowListener {

        final TransactionDetailsActivity activity;
        final MaterialButton close;
        final MaterialButton send;
        final TextInputEditText message;

        TestimonialFormShowListener(
            TransactionDetailsActivity activity,
            MaterialButton close,
            MaterialButton send,
            TextInputEditText message
        ) {
            this.activity = activity;
            this.close = close;
            this.send = send;
            this.message = message;
        }

        @Override
        public void onShow(final DialogInterface di) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    di.dismiss();
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.getText() != null
                            && message.getText().length() > 0) {
                        di.dismiss();
                        activity.submitTestimonial(message.getText().toString());
                    } else {
                        message.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Button handlers for the edit form, with the same rules as the new-review form;
     * submitTestimonial then ignores a message equal to the current one.
     */
    static class EditTestimonialShowListener implements DialogInterface.OnShowListener {

        final TransactionDetailsActivity activity;
        final MaterialButton close;
        final MaterialButton send;
        final TextInputEditText message;

        EditTestimonialShowListener(
            TransactionDetailsActivity activity,
            MaterialButton close,
            MaterialButton send,
            TextInputEditText message
        ) {
            this.activity = activity;
            this.close = close;
            this.send = send;
            this.message = message;
        }

        @Override
        public void onShow(final DialogInterface di) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    di.dismiss();
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.getText() != null
                            && message.getText().length() > 0) {
                        di.dismiss();
                        activity.submitTestimonial(message.getText().toString());
                    } else {
                        message.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Wires the printer dialog's print and search buttons after it shows, and implements print,
     * which saves the form settings and writes the receipt to the connected socket.
     */
    static class PrintDialogShowListener implements DialogInterface.OnShowListener {

        final TransactionDetailsActivity activity;
        final AutoCompleteTextView devicesView;
        final View view;
        final AlertDialog dialog;
        final ArrayList<BluetoothDevice> devices;
        final TextInputEditText price;
        final TextInputEditText header;
        final TextInputEditText footer;

        PrintDialogShowListener(
            TransactionDetailsActivity activity,
            ArrayList<String> deviceNames,
            AutoCompleteTextView devicesView,
            View view,
            AlertDialog dialog,
            ArrayList<BluetoothDevice> devices,
            TextInputEditText price,
            TextInputEditText header,
            TextInputEditText footer
        ) {
            this.activity = activity;
            this.devicesView = devicesView;
            this.view = view;
            this.dialog = dialog;
            this.devices = devices;
            this.price = price;
            this.header = header;
            this.footer = footer;
        }

        @Override
        public void onShow(final DialogInterface di) {
            // The dialog's buttons use the platform's standard button ids
            activity.printButton = dialog.findViewById(android.R.id.button1);
            if (activity.printButton != null) {
                // Print starts enabled only when a socket is already connected; the connect
                // callbacks enable or disable it afterwards.
                activity.printButton.setEnabled(activity.bluetoothSocket != null
                    && activity.bluetoothSocket.isConnected());
                activity.printButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        print();
                    }
                });
            }
            // The neutral button closes this dialog and restarts the printer; when Bluetooth is
            // ready, onBluetoothReady opens a new dialog with a fresh device list.
            Button searchButton = dialog.findViewById(android.R.id.button3);
            if (searchButton != null) {
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.printer.start();
                    }
                });
            }
        }

        /**
         * Settings are saved before the connection check, so they persist even when nothing is
         * printed. Without a live socket it opens the device dropdown when devices exist and
         * stops; a write failure shows a toast and keeps the dialog open.
         */
        private void print() {
            if (price.getText() != null && !price.getText().toString().isEmpty()) {
                activity.amount = price.getText().toString();
            }
            String headerText = header.getText() != null ? header.getText().toString() : "";
            // Header and footer are cut to 32 and 160 characters, the same limits the share dialog
            // uses.
            if (headerText.length() > 32) {
                headerText = headerText.substring(0, 32);
            }
            String footerText = footer.getText() != null ? footer.getText().toString() : "";
            if (footerText.length() > 160) {
                footerText = footerText.substring(0, 160);
            }
            AutoCompleteTextView paperSize = view.findViewById(R.id.paperSize);
            activity.session.getPreferences().edit()
                .putString("print_size", paperSize.getText().toString())
                .putString("print_header", headerText)
                .putString("print_footer", footerText)
                .apply();
            BluetoothSocket socket = activity.bluetoothSocket;
            if (socket == null || !socket.isConnected()) {
                if (!devices.isEmpty()) {
                    devicesView.showDropDown();
                }
                return;
            }
            try {
                activity.writeReceipt(socket.getOutputStream(), headerText);
                // The dialog closes only after the whole receipt has been written without an
                // IOException.
                dialog.dismiss();
            } catch (IOException e) {
                ToastUtils.makeText(activity.context, activity.getString(R.string.connecting_failed),
                    Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
            }
        }
    }
}
