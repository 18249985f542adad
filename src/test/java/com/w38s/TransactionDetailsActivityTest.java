/*
 * Robolectric tests that open TransactionDetailsActivity by an intent id, feed it canned "api/get"
 * replies, and check the screen, the receipt rows and the server calls it makes. Each test builds
 * the activity through open(), which queues the reply bodies before setup and settles afterwards,
 * so the activity's single load request finds its answer ready. The other helpers read views in
 * either an activity or a dialog, click and then drain the main looper, and check that the screen
 * restarted itself or left with a toast. Session timestamps are set directly to reach the
 * time-based limits on complaints, testimonial edits and polling.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kuotagrosir.v2.pro1.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Transaction details, its receipt and status rules, and ContactUsActivity. */
public class TransactionDetailsActivityTest extends AppTest {
    /**
     * Fixture for a shipped product with a route, courier and awb number; delivery_status
     * 'in_transit' is expected back on screen as "IN TRANSIT".
     */
    private static final String SHIPPING = "{from: {province_id: 9, province: 'Jawa Barat', city_id: 22, city: 'Bandung'},"
        + " to: {name: 'Sari', phone: '0813', province_id: 6, province: 'DKI Jakarta', city_id: 151, city: 'Jakarta',"
        + " postal_code: '10110', address: 'Jl. Merdeka 1'}, courier: {id: 'jne', name: 'JNE REG', cost: 'Rp 9.000',"
        + " etd: '2-3'}, awb_number: 'AWB1', delivery_status: 'in_transit'}";

    /**
     * The bodies are queued before setup because the activity requests "api/get" while it starts;
     * the refresh test passes several bodies so that later polls get the later ones.
     */
    private TransactionDetailsActivity open(int id, String... bodies) {
        reply("api/get", bodies);
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class,
            new Intent(context, TransactionDetailsActivity.class).putExtra("id", id)).setup().get();
        // settle() runs after setup so the reply is handled and the views are filled before any
        // assertion.
        settle();
        return activity;
    }

    private TransactionDetailsActivity open(JSONObject reply) {
        return open(1001, reply.toString());
    }

    /** transactionReply() with the given fields put into its transaction results. */
    private static JSONObject with(String fields) throws JSONException {
        // Each key in fields replaces the whole value under that key in the results, so nested
        // objects such as product are swapped in full rather than merged.
        JSONObject reply = transactionReply(), more = new JSONObject(fields);
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            results(reply).put(key, more.get(key));
        }
        return reply;
    }

    /**
     * Activity and Dialog each have findViewById but share no common type, so the lookup branches
     * on the root's class.
     */
    private static View view(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static void click(Object root, int id) {
        view(root, id).performClick();
        // Idling the main looper runs any work the click posted, such as a dialog being shown,
        // before the next step looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(TransactionDetailsActivity activity) {
        List<String> rows = new ArrayList<>();
        // Each receipt body row is a label and value pair; joining them as "label=value" lets a
        // whole receipt be compared with a single list.
        for (String[] row : activity.receipt.getBody()) {
            rows.add(row[0] + "=" + row[1]);
        }
        return rows;
    }

    /** The id the activity restarted TransactionDetailsActivity with; it must be finishing. */
    private static int restartedId(Activity activity) {
        // Restarting means the activity started another TransactionDetailsActivity and finished
        // itself; the returned extra tells which transaction id the new screen opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next.getIntExtra("id", 0);
    }

    private static void assertLeft(Activity activity, String toast) {
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(toast));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensByIdWithOneCallAndPicksLayout() throws Exception {
        TransactionDetailsActivity activity = open(transactionReply());
        // Both requests travel in one "api/get" call, shown by the count of one and by both ids
        // appearing as keys of the same request.
        assertEquals(1, count("api/get"));
        assertEquals("1001", lastRequest("api/get").get("requests[transaction_details][id]"));
        assertEquals("1001", lastRequest("api/get").get("requests[testimonial][transaction_id]"));
        assertEquals("Telkomsel 10.000", text(activity, R.id.voucher));
        assertEquals("Pulsa / Telkomsel", text(activity, R.id.provider));
        View details = activity.findViewById(R.id.details);
        assertEquals("1001", ((TextView) details.findViewById(R.id.transactionId)).getText().toString());
        assertEquals("Pulsa Telkomsel 10.000", text(activity, R.id.product));
        assertEquals("SN123", text(activity, R.id.sn));

        // content_details swaps the fixed details block for a list: the block is GONE and the
        // RecyclerView's grandparent is VISIBLE.
        activity = open(with("{content_details: [['Nama', 'Budi'], ['Tagihan', 'Rp 50.000']]}"));
        assertEquals(View.GONE, view(activity, R.id.details).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).getVisibility());
        // The list has no child views until a frame lays it out, so the clock is advanced before
        // its two rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, list.getChildCount());
        assertEquals("Rp 50.000", ((TextView) list.getChildAt(1).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void failuresToastAndLeave() throws Exception {
        // An id of 0 makes the screen leave without calling the server at all, so the call count
        // stays at zero.
        assertLeft(open(0, "{}"), context.getString(R.string.transaction_not_found));
        assertEquals(0, count("api/get"));
        // A product id of 'game' leads to the generic error toast even though the reply itself
        // succeeded.
        assertLeft(open(with("{product: {id: 'game', name: 'Game'}}")), context.getString(R.string.error));
        JSONObject notFound = transactionReply().put("transaction_details", new JSONObject("{success: false}"));
        assertLeft(open(notFound), context.getString(R.string.transaction_not_found));
        assertLeft(open(1001, "{success: false, message: 'Sesi habis'}"), "Sesi habis");
        // A body that is not JSON is shown to the user as it stands, here "oops".
        assertLeft(open(1001, "oops"), "oops");
        assertLeft(open(1001, FAIL), context.getString(R.string.server_error, 500));
    }

    @Test
    public void refreshRestartsAndPendingPolls() throws Exception {
        TransactionDetailsActivity activity = open(transactionReply());
        // The refresh listener sits in a private field of SwipeRefreshLayout, which offers no
        // getter, so it is read by reflection and fired directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
            activity.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        assertEquals(1001, restartedId(activity));

        String pending = with("{status: 'Proses', is_success: false, is_in_process: true}").toString();
        // Two pending replies and then a finished one; while a transaction is still in process the
        // screen polls again instead of restarting.
        activity = open(1001, pending, pending, transactionReply().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        settle();
        assertEquals(2, count("api/get"));
        // Moving the clock from 4900 ms to 5000 ms adds exactly one call, which places a due poll
        // at that 5-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(3, count("api/get"));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        // The finished reply does not restart the screen by itself; the restart is seen only after
        // another 5 s and a fourth call.
        assertEquals(4, count("api/get"));
        assertEquals(1001, restartedId(activity));

        // Once closed, the screen neither restarts on a poll's reply nor polls again.
        activity = open(1001, pending, transactionReply().toString());
        // Once finish() has been called, a poll's reply must not start a new screen.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        reply("api/get", pending);
        ActivityController<TransactionDetailsActivity> closed = Robolectric.buildActivity(TransactionDetailsActivity.class,
            new Intent(context, TransactionDetailsActivity.class).putExtra("id", 1001)).setup();
        settle();
        int calls = count("api/get");
        // After the controller destroys the activity, five more seconds pass and the call count
        // stays the same, so no poll is left scheduled.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(calls, count("api/get"));
    }

    @Test
    public void complaintSheetPostsOnceEveryTwoMinutes() throws Exception {
        TransactionDetailsActivity activity = open(transactionReply());
        reply("api/send-feedback", "{success: true, message: 'Terkirim'}");
        // For a successful transaction the help button is GONE and help2 opens the menu of
        // complaint options.
        assertEquals(View.GONE, view(activity, R.id.help).getVisibility());
        click(activity, R.id.help2);
        click(latest(), R.id.help1);
        Dialog sheet = latest();
        ((TextView) view(sheet, R.id.bankName)).setText("BANK BCA");
        ((TextView) view(sheet, R.id.accountName)).setText("Budi");
        ((TextView) view(sheet, R.id.accountNumber)).setText("123");
        ((TextView) view(sheet, R.id.amount)).setText("10800");
        view(sheet, R.id.date).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = latest();
        // The date picker's CalendarView is reached through the dialog's private alert and view
        // fields, and its delegate's listener is fired to mimic tapping a day.
        CalendarView calendar = ReflectionHelpers.getField(ReflectionHelpers.getField(picker, "mAlert"), "mView");
        ReflectionHelpers.<CalendarView.OnDateChangeListener>getField(ReflectionHelpers.getField(calendar, "mDelegate"),
            "mOnDateChangeListener").onSelectedDayChange(calendar, 2024, 2, 5);
        assertFalse(picker.isShowing());
        click(sheet, R.id.button);
        settle();
        assertEquals("Komplain Transaksi ID: 1001 > " + context.getString(R.string.transaction_help1)
            + "\nBANK: BANK BCA\nNAMA: Budi\nNO. REK: 123\nJUMLAH: 10800\nTANGGAL: 05-03-2024",
            lastRequest("api/send-feedback").get("message"));
        // The complaint is posted with invoice_id "0" and with the transaction id written into the
        // message text.
        assertEquals("0", lastRequest("api/send-feedback").get("invoice_id"));
        assertFalse(sheet.isShowing());
        assertEquals("Terkirim", ShadowToast.getTextOfLatestToast());
        long now = System.currentTimeMillis() / 1000;
        // The last feedback time is stored in seconds, so it is compared with the current time
        // divided by 1000 and allowed a few seconds of slack.
        assertTrue(Math.abs(session.getLastFeedbackTime() - now) < 5);

        // 110 s since the last complaint is inside the two-minute limit, so a notice toast shows
        // and no sheet opens; 130 s is past it and the sheet opens.
        session.setLastFeedbackTime(now - 110);
        click(activity, R.id.help2);
        click(latest(), R.id.help2);
        assertEquals(context.getString(R.string.send_feedback_notice), ShadowToast.getTextOfLatestToast());
        // The newest dialog is still the options menu rather than a BottomSheetDialog, which
        // proves the complaint form was not shown.
        assertFalse(latest() instanceof BottomSheetDialog);
        session.setLastFeedbackTime(now - 130);
        click(activity, R.id.help2);
        click(latest(), R.id.help2);
        assertTrue(latest() instanceof BottomSheetDialog);
    }

    @Test
    public void oneTapComplaintForSuccessOnlyAndContactUs() throws Exception {
        TransactionDetailsActivity activity = open(transactionReply());
        reply("api/send-feedback", "{success: true, message: 'Terkirim'}");
        click(activity, R.id.help2);
        // help3 posts a fixed complaint at once, with no form, using the transaction_help3 text.
        click(latest(), R.id.help3);
        settle();
        assertEquals("Komplain Transaksi ID: 1001 > " + context.getString(R.string.transaction_help3),
            lastRequest("api/send-feedback").get("message"));

        click(activity, R.id.help2);
        click(latest(), R.id.help4);
        // The contact screen is built from the intent the details screen started, so it receives
        // the same provider line.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
            shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Pulsa / Telkomsel", text(contact, R.id.provider));
        ((TextView) contact.findViewById(R.id.message)).setText("Mohon dicek");
        click(contact, R.id.send);
        settle();
        assertEquals("Komplain Transaksi ID: 1001 > Mohon dicek", lastRequest("api/send-feedback").get("message"));
        assertTrue(contact.isFinishing());

        activity = open(with("{status: 'Gagal', is_success: false, sn: ''}"));
        // On a failed transaction the visible button is help, and in the menu it opens the one-tap
        // option help3 is disabled.
        click(activity, R.id.help);
        assertFalse(view(latest(), R.id.help3).isEnabled());
    }

    @Test
    public void testimonialFormPostsAndRestarts() throws Exception {
        TransactionDetailsActivity activity = open(transactionReply());
        reply("api/send-testimonial", "{success: true, message: 'Terima kasih'}");
        click(activity, R.id.testimonial);
        ((TextView) view(latest(), R.id.message)).setText("Cepat sekali");
        click(latest(), R.id.send);
        settle();
        assertEquals("Cepat sekali", lastRequest("api/send-testimonial").get("message"));
        assertEquals("1001", lastRequest("api/send-testimonial").get("transaction_id"));
        // A successful testimonial post restarts the screen on the same id so that the saved
        // testimonial is loaded.
        assertEquals(1001, restartedId(activity));
    }

    @Test
    public void testimonialEditWithinTwoDaysSendsOnlyChanges() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject reply = transactionReply().put("testimonial", new JSONObject("{success: true, results: {id: 5,"
            + " name: 'Budi', phone: '0812', is_published: true, message: 'Mantap', date: '2024-05-01'}}"));
        // 172700 s is 100 s short of two days (172800 s), so editing is still allowed; later
        // 172801 s, one second past, hides the edit button.
        JSONObject testimonial = reply.getJSONObject("testimonial").getJSONObject("results").put("timestamp", now - 172700);
        TransactionDetailsActivity activity = open(reply);
        reply("api/send-testimonial", "{success: true, message: 'Terima kasih'}");
        click(activity, R.id.testimonial);
        assertEquals("Mantap", text(latest(), R.id.message));
        click(latest(), R.id.edit);
        click(latest(), R.id.send);
        settle();
        // Sending an edit whose message has not changed makes no request at all.
        assertEquals(0, count("api/send-testimonial"));
        click(activity, R.id.testimonial);
        click(latest(), R.id.edit);
        ((TextView) view(latest(), R.id.message)).setText("Mantap sekali");
        click(latest(), R.id.send);
        settle();
        assertEquals("Mantap sekali", lastRequest("api/send-testimonial").get("message"));

        testimonial.put("timestamp", now - 172801);
        click(open(reply), R.id.testimonial);
        assertEquals(View.GONE, view(latest(), R.id.edit).getVisibility());
    }

    @Test
    public void payAgainOrdersAndOpensNewTransaction() throws Exception {
        JSONObject reply = transactionReply();
        // The product details from productReply() are attached as ppob_product, and that is what
        // makes the buy-again bar appear with the price in its label.
        results(reply).put("ppob_product",
            productReply().getJSONObject("product_details").getJSONObject("results").put("description", ""));
        TransactionDetailsActivity activity = open(reply);
        reply("api/order", "{success: true, message: 'OK', results: {id: 1002}}");
        assertEquals(View.VISIBLE, view(activity, R.id.payButtonLayout).getVisibility());
        assertEquals("Beli Lagi Rp 10.800", text(activity, R.id.payButton));
        click(activity, R.id.payButton);
        click(latest(), R.id.buttonBuy);
        settle();
        Map<String, String> order = lastRequest("api/order");
        // The order reuses the old transaction's voucher and phone with a quantity of 1, then the
        // screen restarts on the id 1002 that the order returned.
        assertEquals("11", order.get("voucher_id"));
        assertEquals("0812", order.get("phone"));
        assertEquals("1", order.get("quantity"));
        assertEquals(1002, restartedId(activity));
    }

    @Test
    public void statusInfoPrecedenceShownOnlyWhenFailed() throws Exception {
        String failed = "{status: 'Gagal', is_success: false, sn: '', ";
        // The failure note takes status_info first, then gg, then error, as the three cases show
        // by removing one field at a time.
        assertEquals("A", text(open(with(failed + "status_info: 'A', gg: 'B', error: 'C'}")), R.id.keterangan));
        assertEquals("B", text(open(with(failed + "gg: 'B', error: 'C'}")), R.id.keterangan));
        TransactionDetailsActivity activity = open(with(failed + "error: 'C'}"));
        assertEquals("C", text(activity, R.id.keterangan));
        assertEquals(View.VISIBLE, view(activity, R.id.keteranganLayout).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.snLayout).getVisibility());
        // On a successful transaction the note stays hidden even when status_info is set, and the
        // serial number row is shown instead.
        activity = open(with("{status_info: 'A'}"));
        assertEquals(View.GONE, view(activity, R.id.keteranganLayout).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.snLayout).getVisibility());
    }

    @Test
    public void unshippedReceiptRowsNameCustomerIdOnlyWithLabel() throws Exception {
        String pln = "{product: {id: 'token_pln', name: 'Token PLN'}, customer_id: '5511'}";
        TransactionDetailsActivity activity = open(with(pln));
        // The "ID Pelanggan" row appears only for the token_pln product when customer_id is not
        // empty; a customer_id on another product, or an empty one, leaves it out.
        assertEquals(List.of("ID=1001", "Produk=Telkomsel 10.000", "ID Pelanggan=5511", "Nomor HP=0812",
            "Harga={HARGA}"), rows(activity));
        assertEquals("ID Pelanggan", text(activity, R.id.customerIdLabel));
        List<String> plain = List.of("ID=1001", "Produk=Telkomsel 10.000", "Nomor HP=0812", "Harga={HARGA}");
        assertEquals(plain, rows(open(with("{customer_id: '5511'}"))));
        assertEquals(plain, rows(open(with(pln.replace("5511", "")))));
    }

    @Test
    public void shippedLayoutAndReceiptRows() throws Exception {
        TransactionDetailsActivity activity = open(with("{product: {id: 'fisik', name: 'Barang Fisik'},"
            + " voucher: {id: 41, name: 'Kaos'}, weight: '1.3 kg', quantity: 2, original_amount: 'Rp 50.000',"
            + " price_str: 'Rp 109.000', shipping: " + SHIPPING + "}"));
        assertEquals("Bandung - Jawa Barat", text(activity, R.id.shippingFrom));
        assertEquals("Estimasi 2-3 hari", text(activity, R.id.etd));
        assertEquals("IN TRANSIT", text(activity, R.id.status));
        // In a shipped receipt the address row joins address, city, province and postal code, and
        // the final row is named Total Pembayaran and holds the {HARGA} placeholder.
        assertEquals(List.of("ID=1001", "Produk=Kaos", "Harga=Rp 50.000", "Penerima=Sari", "Nomor HP=0813",
            context.getString(R.string.address) + "=Jl. Merdeka 1 Jakarta - DKI Jakarta 10110", "Berat=1.3 kg",
            "Jumlah=2", "Kurir=JNE REG", "Ongkos Kirim=Rp 9.000", "Total Pembayaran={HARGA}"), rows(activity));
        // A shipped transaction puts an empty serial number on its receipt.
        assertEquals("", activity.receipt.getSn());
    }
}
