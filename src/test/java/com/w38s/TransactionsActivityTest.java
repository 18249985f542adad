package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kuotagrosir.v2.pro1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The launcher: it saves the product list and lists the transactions, each opening its details. */
public class TransactionsActivityTest extends AppTest {
    private TransactionsActivity start(String body) {
        reply("api/get", body);
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void launcherSavesProductsAndListsTransactions() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TransactionsActivity.class.getName(), launch.getComponent().getClassName());
        TransactionsActivity activity = start("{success: true, products: {results: [{id: 'game', title: 'Game',"
            + " name: 'Voucher Game', customer_id_label: 'User ID'}]}, transactions: {results: [{id: 1002,"
            + " product: 'Token PLN', voucher: 'PLN 20.000', price_str: 'Rp 20.500', status: 'Sukses', date: '2024-05-02'},"
            + " {id: 1001, product: 'Pulsa', voucher: 'Telkomsel 10.000', price_str: 'Rp 10.800', status: 'Gagal',"
            + " date: '2024-05-01'}], pages: 1}}");
        assertEquals(1, count("api/get"));
        assertEquals("1", lastRequest("api/get").get("requests[products]"));
        assertEquals("1", lastRequest("api/get").get("requests[transactions][page]"));
        assertEquals("User ID", session.getProviderInfo("game").getCustomerIdLabel());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        ViewGroup list = activity.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Telkomsel 10.000", ((TextView) row.findViewById(R.id.voucher)).getText().toString());
        assertEquals("Gagal", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals("#1001 · 2024-05-01", ((TextView) row.findViewById(R.id.date)).getText().toString());
        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("id", 0));
    }

    @Test
    public void failuresToast() {
        start("{success: false, message: 'Sesi habis'}");
        assertEquals("Sesi habis", ShadowToast.getTextOfLatestToast());
        start(FAIL);
        assertEquals(context.getString(R.string.server_error, 500), ShadowToast.getTextOfLatestToast());
        start("oops");
        assertEquals("Value oops of type java.lang.String cannot be converted to JSONObject",
            ShadowToast.getTextOfLatestToast());
    }
}
