package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.PpobProduct;
import com.w38s.utils.DatabaseHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ProductDetailsActivity: product, favourite, sheets, order, voucher list, debug menu, links, and their rules. */
public class ProductDetailsActivityTest extends AppTest {
    private static PpobProduct product(String productId, String name, int shipping, int weight) {
        PpobProduct p = new PpobProduct();
        p.setVoucherId(11);
        p.setName(name);
        p.setPriceStr("Rp 10.800");
        p.setShipping(shipping);
        p.setWeight(weight);
        p.setMinQty(1);
        p.setMaxQty(5);
        p.setProductId(productId);
        p.setProviderId(1);
        p.setProviderName("Telkomsel");
        return p;
    }

    private Intent intent(PpobProduct p) {
        return new Intent(context, ProductDetailsActivity.class).putExtra("productModel", p);
    }

    private ProductDetailsActivity open(Intent intent) {
        ProductDetailsActivity a = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private ProductDetailsActivity open(String body, PpobProduct p) {
        reply("api/get", body);
        return open(intent(p));
    }

    private ProductDetailsActivity pulsa() throws Exception {
        return open(productReply().toString(), product("pulsa", "Telkomsel 10.000", 0, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JSONObject results(String... pairs) throws Exception {
        JSONObject reply = productReply();
        JSONObject r = reply.getJSONObject("product_details").getJSONObject("results");
        for (int i = 0; i < pairs.length; i += 2) {
            r.put(pairs[i], pairs[i + 1].startsWith("[") ? new JSONArray(pairs[i + 1]) : pairs[i + 1]);
        }
        return reply;
    }

    /** Opens a 3-page sheet; scrolling to its end twice at once loads page 2 once, the list then asks for page 3, and no more follow. */
    private RecyclerView pagedSheet(int row, String block, String item) throws Exception {
        ProductDetailsActivity a = pulsa();
        reply("api/get", "{success: true, " + block + ": {pages: 3, results: [" + item + "," + item + "]}}");
        a.findViewById(row).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        assertEquals(Map.of("requests[" + block + "][id]", "11", "requests[" + block + "][page]", "1"), lastRequest("api/get"));
        assertEquals(2, list.getChildCount());
        NestedScrollView sv = a.scrollView;
        NestedScrollView.OnScrollChangeListener svListener = ReflectionHelpers.getField(sv, "mOnScrollChangeListener");
        RecyclerView.OnScrollListener listListener = ((List<RecyclerView.OnScrollListener>) ReflectionHelpers.getField(list, "mScrollListeners")).get(0);
        Runnable scrollToEnd = () -> svListener.onScrollChange(sv, 0, sv.getChildAt(0).getMeasuredHeight() - sv.getMeasuredHeight(), 0, 0);
        scrollToEnd.run();
        scrollToEnd.run();
        settle();
        // The new rows leave the list's end in view, so it asks for the last page itself.
        assertEquals(List.of("1", "2", "3"), pages(block));
        scrollToEnd.run();
        listListener.onScrolled(list, 0, 1);
        settle();
        assertEquals(4, count("api/get"));
        assertEquals(6, list.getChildCount());
        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());
        return list;
    }

    private synchronized List<String> pages(String block) {
        return requests.stream().map(r -> r.get("requests[" + block + "][page]")).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private long favorites() {
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(context).getReadableDatabase(), "favorites",
            "voucher_id=11 AND product_id='pulsa' AND provider_id=1");
    }

    @Test
    public void modelShowsProductThenFetchedDetails() throws Exception {
        ProductDetailsActivity a = open(results("shipping_from", "Bandung", "images", "['http://127.0.0.1:1/a.png']",
            "description", "<b>Katun</b>").toString(), product("fisik", "Kaos Polos", 15000, 999));
        assertEquals("11", lastRequest("api/get").get("requests[product_details][id]"));
        assertEquals("Kaos Polos", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Barang Fisik|Toko|Telkomsel|Kaos Polos|Rp 10.800|999 gr|Beli|Dikirim dari Bandung|25|12",
            String.join("|", text(a, R.id.productName), text(a, R.id.labelProviderName), text(a, R.id.providerName),
                text(a, R.id.voucher), text(a, R.id.price), text(a, R.id.weight), text(a, R.id.buttonBuy),
                text(a, R.id.shippingAddress), text(a, R.id.sold), text(a, R.id.review)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.carouselView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.description).getVisibility());
        assertTrue(shadowOf(a.webView).getLastLoadDataWithBaseURL().data.contains("<b>Katun</b>"));
    }

    @Test
    public void idOnlyBuildsProductFromFetch() throws Exception {
        reply("api/get", productReply().toString());
        ProductDetailsActivity a = open(new Intent(context, ProductDetailsActivity.class).putExtra("id", 11));
        assertEquals("11", lastRequest("api/get").get("requests[product_details][id]"));
        assertEquals("Pulsa|Operator|Telkomsel|Telkomsel 10.000|Rp 10.800|25", String.join("|", text(a, R.id.productName),
            text(a, R.id.labelProviderName), text(a, R.id.providerName), text(a, R.id.voucher), text(a, R.id.price), text(a, R.id.sold)));
        assertEquals(View.GONE, a.findViewById(R.id.weight).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void heartTogglesFavoriteRow() throws Exception {
        ImageButton heart = pulsa().findViewById(R.id.buttonFavorite);
        heart.performClick();
        assertEquals("Ditambahkan ke favorit", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favorites());
        heart = pulsa().findViewById(R.id.buttonFavorite);
        assertEquals(R.drawable.ic_favorite_primary_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals("Dihapus dari favorit", ShadowToast.getTextOfLatestToast());
        assertEquals(0, favorites());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reviewsSheetPagesUntilLast() throws Exception {
        RecyclerView list = pagedSheet(R.id.layoutReview, "voucher_reviews",
            "{is_user: true, name: 'Budi', phone: '0812', message: 'Mantap', date: '2024-05-01'}");
        assertEquals("Mantap", ((TextView) list.getChildAt(5).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void soldSheetPagesUntilLast() throws Exception {
        RecyclerView list = pagedSheet(R.id.layoutSold, "voucher_transactions",
            "{is_user: false, name: 'Sari', phone: '0813', customer_id: '5512', date: '2024-05-02'}");
        assertEquals("5512", ((TextView) list.getChildAt(5).findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void buyPostsOrderThenOpensTransactionOrShowsMessage() throws Exception {
        ProductDetailsActivity a = open(productReply().toString(), product("token_pln", "PLN 20.000", 0, 0));
        reply("api/order", "{success: false, message: 'Stok habis'}", "{success: true, message: 'OK', results: {id: 1001}}");
        a.findViewById(R.id.buttonBuy).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextInputLayout customerId = d.findViewById(R.id.customerIdLayout);
        assertEquals("ID Pelanggan", customerId.getHint().toString());
        customerId.getEditText().setText("5512");
        ((TextView) d.findViewById(R.id.phone)).setText("0812");
        ((TextView) d.findViewById(R.id.quantity)).setText("2");
        d.findViewById(R.id.buttonBuy).performClick();
        settle();
        assertEquals("Stok habis", dialogMessage());
        d.findViewById(R.id.buttonBuy).performClick();
        settle();
        assertEquals(Map.of("voucher_id", "11", "phone", "0812", "customer_id", "5512", "quantity", "2"), lastRequest("api/order"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("id", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowsOpenVoucherListWhoseRowsOpenDetails() throws Exception {
        ProductDetailsActivity a = pulsa();
        ((View) a.findViewById(R.id.productName).getParent()).performClick();
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals("pulsa", all.getStringExtra("id"));
        assertFalse(all.hasExtra("provider_id"));
        ((View) a.findViewById(R.id.labelProviderName).getParent()).performClick();
        Intent one = shadowOf(a).getNextStartedActivity();
        assertEquals(1, one.getIntExtra("provider_id", 0));
        JSONObject voucher = productReply().getJSONObject("product_details").getJSONObject("results");
        reply("api/get", "{success: true, vouchers: {results: [" + voucher + "]}}");
        OrderActivity o = Robolectric.buildActivity(OrderActivity.class, one).setup().get();
        settle();
        assertEquals(Map.of("requests[vouchers][product_id]", "pulsa", "requests[vouchers][provider_id]", "1"), lastRequest("api/get"));
        assertEquals("Pulsa", ((Toolbar) o.findViewById(R.id.toolbar)).getTitle());
        View row = ((LinearLayout) o.findViewById(R.id.list)).getChildAt(0);
        assertEquals("Telkomsel 10.000|Telkomsel|Rp 10.800", String.join("|", ((TextView) row.findViewById(R.id.name)).getText(),
            ((TextView) row.findViewById(R.id.provider)).getText(), ((TextView) row.findViewById(R.id.price)).getText()));
        row.performClick();
        Intent details = shadowOf(o).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Telkomsel 10.000", ((PpobProduct) details.getSerializableExtra("productModel")).getName());
    }

    @Test
    public void debugMenuTogglesImagesAndRelaunches() throws Exception {
        String withImage = results("images", "['http://127.0.0.1:1/a.png']").toString();
        assertEquals(0, shadowOf(open(withImage, product("pulsa", "Telkomsel 10.000", 0, 0))).getOptionsMenu().size());
        session.getPreferences().edit().putBoolean("debug_mode", true).commit();
        Intent intent = intent(product("pulsa", "Telkomsel 10.000", 0, 0));
        for (String title : new String[] {"Sembunyikan gambar", "Tampilkan gambar"}) {
            ProductDetailsActivity a = open(intent);
            assertEquals(title.startsWith("S") ? View.VISIBLE : View.GONE, a.findViewById(R.id.carouselView).getVisibility());
            Menu menu = shadowOf(a).getOptionsMenu();
            assertEquals(title, menu.getItem(0).getTitle().toString());
            menu.performIdentifierAction(0, 0);
            assertEquals(!title.startsWith("S"), session.isImagesEnabled());
            intent = shadowOf(a).getNextStartedActivity();
            assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void descriptionLinksOpenInBrowser() throws Exception {
        WebView web = pulsa().webView;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://toko.id/promo"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://toko.id/promo", browser.getDataString());
    }

    @Test
    public void weightInGramsBelowThousandElseKilograms() throws Exception {
        for (String[] c : new String[][] {{"1000", "1.0 kg"}, {"1250", "1.3 kg"}, {"1249", "1.2 kg"}}) {
            assertEquals(c[1], text(open("{}", product("fisik", "Kaos", 9000, Integer.parseInt(c[0]))), R.id.weight));
        }
    }

    @Test
    public void buyLabelByProductIdBeforeName() throws Exception {
        session.saveProducts(new JSONArray("[{id: 'pulsa', title: 'Pulsa', name: 'Operator', customer_id_label: null},"
            + "{id: 'sewa_mobil', title: 'Sewa', name: 'Rental', customer_id_label: null},"
            + "{id: 'rental_alat', title: 'Rental', name: 'Rental', customer_id_label: null},"
            + "{id: 'donasi_panti', title: 'Donasi', name: 'Yayasan', customer_id_label: null}]"));
        String[][] cases = {{"sewa_mobil", "Donasi Cek", "Sewa"}, {"rental_alat", "Bayar", "Sewa"}, {"donasi_panti", "Cek Bayar", "Donasi"},
            {"pulsa", "CEK Bayar", "Cek"}, {"pulsa", "Bayar PDAM", "Bayar"}, {"pulsa", "Sewa Donasi", "Beli"}};
        for (String[] c : cases) {
            assertEquals(c[2], text(open("{}", product(c[0], c[1], 0, 0)), R.id.buttonBuy));
        }
    }

    @Test
    public void detailsErrorsToastAndLeaveOnlyOnServerFailure() throws Exception {
        ProductDetailsActivity a = open(new Intent(context, ProductDetailsActivity.class));
        assertEquals("Terjadi kesalahan", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(0, count("api/get"));
        String[][] cases = {{"{success: true, product_details: {success: false, message: 'Produk tidak ada'}}", "Produk tidak ada", "y"},
            {"{success: false, message: 'Sesi habis'}", "Sesi habis", "y"}, {"<html>", null, "n"},
            {FAIL, "Server mengembalikan kesalahan (HTTP 500)", "n"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            reply("api/get", c[0]);
            a = open(new Intent(context, ProductDetailsActivity.class).putExtra("id", 11));
            assertTrue(c[0], c[1] == null ? ShadowToast.getTextOfLatestToast() != null : c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(c[0], c[2].equals("y"), a.isFinishing());
            assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        }
        assertTrue(open("{}", product("voucher_game", "Diamond", 0, 0)).isFinishing());
    }

    @Test
    public void reviewsPageErrorsToast() throws Exception {
        ProductDetailsActivity a = pulsa();
        for (String[] c : new String[][] {{FAIL, "Server mengembalikan kesalahan (HTTP 500)"}, {"{success: false, message: 'Ulasan kosong'}", "Ulasan kosong"}}) {
            reply("api/get", c[0]);
            a.findViewById(R.id.layoutReview).performClick();
            settle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, a.progressLayout.getVisibility());
            assertFalse(a.loading);
        }
    }
}
