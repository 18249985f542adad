package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.google.android.material.textfield.TextInputLayout;
import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.Receipt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Transaction details beyond the receipt: waiting payment, confirming it, sharing, printing, tracking, the website hand-off. */
public class TransactionPaymentTest extends AppTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAAAAADRSSBWAAAAC0lEQVR4nGNg+A8AAQIBAEK+vGgAAAAASUVORK5CYII=";
    static final String CONFIRM = "Konfirmasi Pembayaran";

    TransactionDetailsActivity open(JSONObject reply, String... more) {
        String[] bodies = new String[more.length + 1];
        bodies[0] = reply.toString();
        System.arraycopy(more, 0, bodies, 1, more.length);
        reply("api/get", bodies);
        TransactionDetailsActivity a = Robolectric.buildActivity(TransactionDetailsActivity.class,
            new Intent(context, TransactionDetailsActivity.class).putExtra("id", 1001)).setup().get();
        frames();
        return a;
    }

    /** settle() that also runs frames (menu, layout), needed while ShadowChoreographer is paused. */
    void frames() {
        for (int i = 0; i < (ShadowChoreographer.isPaused() ? 3 : 1); i++) {
            settle();
            idle(50);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static JSONObject waiting(String payment) throws Exception {
        JSONObject r = transactionReply();
        results(r).put("is_success", false).put("is_waiting_payment", true).put("status", "Menunggu")
            .put("bank_account", new JSONObject("{account: '8830123456', name: 'PT Kuota Grosir'}"))
            .put("payment", new JSONObject().put("id", payment).put("name", "Bank").put("logo", ""));
        return r;
    }

    static void menu(TransactionDetailsActivity a, String title) {
        for (int i = 0; i < a.menu.size(); i++) {
            MenuItem item = a.menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuItemImpl) item).invoke();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    String clip() {
        return context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void waitingPaymentShowsAccountCopiesAndCancels() throws Exception {
        byte[] png = Base64.decode(PNG, 0);
        server.createContext("/logo/bri.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        });
        // bank_bri is not among the saved payments: no confirm button and its endless arrow animation.
        JSONObject reply = waiting("bank_bri");
        results(reply).getJSONObject("payment").put("logo", session.getUrl("logo/bri.png"));
        reply("api/cancel_transaction", "{success: true, message: 'Dibatalkan'}");
        TransactionDetailsActivity a = open(reply);
        View panel = a.findViewById(R.id.bankAccount);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("8830123456", text(panel, R.id.account));
        assertEquals("PT Kuota Grosir", text(panel, R.id.accountName));
        assertEquals("Rp 10.800", text(panel, R.id.paymentAmount));
        panel.findViewById(R.id.account).performClick();
        assertEquals("8830123456", clip());
        assertEquals("Nomor rekening disalin", toast());
        panel.findViewById(R.id.paymentAmount).performClick();
        assertEquals("Rp 10.800", clip());
        assertEquals("Jumlah transfer disalin", toast());
        // Picasso batches its results for 200 ms on the paused clock.
        for (int i = 0; i < 40 && a.findViewById(R.id.paymentLogo).getVisibility() != View.VISIBLE; i++) {
            idle(300);
            settle();
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.paymentLogo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.paymentName).getVisibility());

        menu(a, "Batalkan Transaksi");
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("1001", lastRequest("api/cancel_transaction").get("id"));
        assertEquals(TransactionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmPaymentPostsAtOnceOrThroughBothCaptchas() throws Exception {
        ShadowChoreographer.setPaused(true);
        reply("payment/bank_bca/trx/1001", "{success: true, message: 'ok'}");
        TransactionDetailsActivity a = open(waiting("bank_bca"));
        a.findViewById(R.id.confirm_button).performClick();
        frames();
        assertEquals(Map.of(), lastRequest("payment/bank_bca/trx/1001"));
        assertTrue(a.isFinishing());

        JSONObject reply = waiting("bank_permata");
        reply.getJSONObject("recaptcha_key").put("result", "site-key");
        String captcha = "{success: true, payment_captcha: {success: true, results: {token: '"
            + Base64.encodeToString("cap_tok:abc123".getBytes(), Base64.NO_WRAP) + "', captcha: 'data:image/png;base64," + PNG + "'}}}";
        reply("payment/bank_permata/trx/1001", "{success: true, message: 'ok'}");
        a = open(reply, captcha);
        for (String code : new String[] {"ab", "xk7q"}) {
            a.findViewById(R.id.confirm_button).performClick();
            frames();
            Map<String, String> get = lastRequest("api/get");
            assertEquals("bank_permata", get.get("requests[payment_captcha][payment]"));
            assertTrue(new String(Base64.decode(get.get("requests[payment_captcha][token]"), 0)).startsWith("site-key:"));
            ImageView image = dialog().findViewById(R.id.image);
            assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            type(dialog().getWindow().getDecorView(), R.id.code, code);
            press(AlertDialog.BUTTON_POSITIVE);
            frames();
        }
        assertEquals("Kode keamanan salah", toast());
        assertEquals(1, count("payment/bank_permata/trx/1001"));
        assertEquals(Map.of("captcha", "xk7q", "cap_tok", "abc123"), lastRequest("payment/bank_permata/trx/1001"));
        assertTrue(a.isFinishing());

        a = open(waiting("bank_permata"), captcha);
        a.findViewById(R.id.confirm_button).performClick();
        frames();
        assertEquals("", lastRequest("api/get").get("requests[payment_captcha][token]"));
    }

    @Test
    public void failedConfirmationLocksTheButtonForThirtySeconds() throws Exception {
        ShadowChoreographer.setPaused(true);
        reply("payment/bank_bca/trx/1001", "{success: false, message: 'belum'}", FAIL);
        TransactionDetailsActivity a = open(waiting("bank_bca"));
        TextView button = a.findViewById(R.id.confirm_button);
        assertTrue(button.isEnabled());
        for (int i = 1; i <= 2; i++) {
            long now = System.currentTimeMillis() / 1000;
            session.setLastPaymentConfirmTime(0);
            button.performClick();
            frames();
            assertEquals(i, count("payment/bank_bca/trx/1001"));
            assertFalse(button.isEnabled());
            assertTrue(button.getText().toString().matches(CONFIRM + " \\((29|30)\\)"));
            assertEquals("Pembayaran belum diterima, silakan coba lagi nanti.", toast());
            assertTrue(session.getLastPaymentConfirmTime() >= now);
            idle(30000);
            assertTrue(button.isEnabled());
            assertEquals(CONFIRM, button.getText().toString());
        }
        session.setLastPaymentConfirmTime(System.currentTimeMillis() / 1000 - 5);
        button = open(waiting("bank_bca")).findViewById(R.id.confirm_button);
        assertFalse(button.isEnabled());
        int left = Integer.parseInt(button.getText().toString().replace(CONFIRM, "").replaceAll("\\D", ""));
        assertTrue(button.getText().toString(), left >= 15 && left <= 25);
        session.setLastPaymentConfirmTime(System.currentTimeMillis() / 1000 - 30);
        assertTrue(open(waiting("bank_bca")).findViewById(R.id.confirm_button).isEnabled());
    }

    @Test
    public void shareDrawsTheReceiptAndOpensTheChooser() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionDetailsActivity a = open(transactionReply());
        menu(a, "Bagikan");
        assertEquals("Rp 10.800", text(dialog().getWindow().getDecorView(), R.id.price));
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(543, started.requestCode);
        Intent share = started.intent;
        assertEquals("Detail Transaksi-1001.png", share.getStringExtra("file_name"));
        assertEquals("BUDI SANTOSO", share.getStringExtra("header"));
        assertEquals("Rp 10.800", share.getStringExtra("harga"));
        assertEquals("SN123", ((Receipt) share.getSerializableExtra("data")).getSn());
        assertTrue(share.getBooleanExtra("print_logo", false));

        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        Uri uri = Uri.parse(result.getStringExtra("image_uri"));
        byte[] png = Files.readAllBytes(new File(context.getCacheDir(), "images/" + uri.getLastPathSegment()).toPath());
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        assertEquals(576, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        a.onActivityResult(543, Activity.RESULT_OK, result);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(a, "Bagikan");
        View v = dialog().getWindow().getDecorView();
        type(v, R.id.price, "Rp 12.000");
        type(v, R.id.header, "TOKO PULSA BUDI SANTOSO CABANG BANDUNG");
        type(v, R.id.footer, "Salam");
        press(AlertDialog.BUTTON_POSITIVE);
        share = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("TOKO PULSA BUDI SANTOSO CABANG B", share.getStringExtra("header"));
        assertEquals("Salam", share.getStringExtra("footer"));
        assertEquals("Rp 12.000", share.getStringExtra("harga"));
    }

    BluetoothAdapter bluetooth(String... addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String address : addresses) {
            devices.add(ShadowBluetoothDevice.newInstance(address));
        }
        shadowOf(adapter).setBondedDevices(devices);
        return adapter;
    }

    @Test
    public void printWritesTheReceiptToTheSavedPrinter() throws Exception {
        BluetoothAdapter adapter = bluetooth("00:11:22:33:44:01", "00:11:22:33:44:02");
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice saved = adapter.getRemoteDevice("00:11:22:33:44:02");
        // The shadow socket, one for all devices, has no remote device of its own.
        ReflectionHelpers.setField(saved.createRfcommSocketToServiceRecord(UUID.randomUUID()), "mDevice", saved);
        session.getPreferences().edit().putString("print_device", "00:11:22:33:44:02").commit();
        TransactionDetailsActivity a = open(transactionReply());
        menu(a, "Cetak");
        settle();
        View v = dialog().getWindow().getDecorView();
        assertEquals("00:11:22:33:44:02", text(v, R.id.devices));
        assertEquals("58mm", text(v, R.id.paperSize));
        assertEquals("Rp 10.800", text(v, R.id.price));
        assertEquals(View.VISIBLE, ((View) v.findViewById(R.id.footer).getParent().getParent()).getVisibility());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(v, R.id.paperSize, "80mm");
        type(v, R.id.header, "TOKO BUDI");
        type(v, R.id.footer, "Salam");
        press(AlertDialog.BUTTON_POSITIVE);
        InputStream sink = shadowOf(a.bluetoothSocket).getOutputStreamSink();
        String out = new String(sink.readNBytes(sink.available()), StandardCharsets.ISO_8859_1);
        assertTrue(out, out.startsWith("\u001b@\u001ba\u0001TOKO BUDI\n"));
        assertTrue(out, out.contains("HARGA        : Rp 10.800\n"));
        assertTrue(out, out.contains("\u001d!\u0011SN123"));
        assertFalse(dialog().isShowing());
        assertEquals("80mm", session.getPreferences().getString("print_size", ""));
        assertEquals("Salam", session.getPreferences().getString("print_footer", ""));
    }

    @Test
    public void printFailuresShowAsToastsOrOnTheDeviceField() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        menu(open(transactionReply()), "Cetak");
        assertEquals("Perangkat tidak mendukung Bluetooth", toast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = bluetooth("00:11:22:33:44:01");
        TransactionDetailsActivity a = open(transactionReply());
        menu(a, "Cetak");
        ShadowActivity.IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        a.onActivityResult(enable.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth tidak aktif", toast());
        shadowOf(adapter).setEnabled(true);
        a.onActivityResult(enable.requestCode, Activity.RESULT_OK, null);
        idle(0);
        // The socket is shared by all shadow devices; a closed one fails to connect.
        adapter.getBondedDevices().iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        AutoCompleteTextView devices = dialog().findViewById(R.id.devices);
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        devices.getOnItemClickListener().onItemClick(null, devices, 0, 0);
        settle();
        assertEquals("Gagal terhubung ke printer", ((TextInputLayout) devices.getParent().getParent()).getError().toString());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    static final String SHIPPING = "{from: {province_id: 1, province: 'Jawa Barat', city_id: 2, city: 'Bandung'},"
        + " to: {name: 'Sari', phone: '0813', province_id: 3, province: 'DKI Jakarta', city_id: 4, city: 'Jakarta',"
        + " postal_code: '10110', address: 'Jl. Melati 5'}, courier: {id: 'jne', name: 'JNE REG', cost: 'Rp 9.000',"
        + " etd: '2-3'}, awb_number: 'JNE0042', delivery_status: 'in_transit'}";

    @Test
    public void deliveryStatusLoadsTheTrackingPage() throws Exception {
        JSONObject reply = transactionReply();
        results(reply).put("product", new JSONObject("{id: 'fisik', name: 'Barang Fisik'}"))
            .put("shipping", new JSONObject(SHIPPING));
        open(reply).findViewById(R.id.viewStatus).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(session.getUrl("status-pengiriman/trx/1001/JNE0042"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unpaidOnAnUnhandledChannelOpensTheWebsite() throws Exception {
        TransactionDetailsActivity a = open(waiting("ovo"));
        Intent web = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(session.getUrl("akun/riwayat-transaksi/view/1001"), web.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void listedChannelsAndPaidTransactionsStayInTheApp() throws Exception {
        JSONObject paid = transactionReply();
        results(paid).getJSONObject("payment").put("id", "ovo");
        assertFalse(open(paid).isFinishing());
        for (String bank : ("bank_bca bank_bri bank_bri2 bank_bris bank_bni bank_mandiri bank_bsm bank_permata"
                + " bank_muamalat bank_danamon bank_cimb bank_jatim bank_bjb").split(" ")) {
            JSONObject reply = waiting(bank);
            // No confirm button, so no arrow animation.
            reply.getJSONObject("payments").put("results", new org.json.JSONArray());
            assertFalse(bank, open(reply).isFinishing());
        }
        assertNull(shadowOf((android.app.Application) context).getNextStartedActivity());
    }
}
