package com.w38s;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The ESC/POS bytes that writeReceipt prints from the server's receipt. */
public class ReceiptTest extends AppTest {
    static final String CENTER = "\u001b@\u001ba\u0001", LARGE = "\u001d!\u0011", INDENT = "               ";

    static JSONObject receipt(String sn) throws Exception {
        JSONObject reply = transactionReply();
        results(reply).put("sn", "").put("receipt", new JSONObject("{date: '01-05-2024', title: 'STRUK', subtitle: '',"
            + " body: [['Harga', '{HARGA}'], ['Nama Pelanggan', 'Budi'], ['Alamat', 'Jl. Melati Raya 5 Kel. Sukajadi Kota Bandung']],"
            + " footer: 'Terima kasih'" + sn + "}"));
        return reply;
    }

    String print(JSONObject reply, String header) throws Exception {
        reply("api/get", reply.toString());
        TransactionDetailsActivity a = Robolectric.buildActivity(TransactionDetailsActivity.class,
            new Intent(context, TransactionDetailsActivity.class).putExtra("id", 1001)).setup().get();
        settle();
        a.amount = "Rp 12.500";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.writeReceipt(out, header);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void headerFallbackColumnsWrapAndPrice() throws Exception {
        String out = print(receipt(""), "");
        assertTrue(out, out.startsWith(CENTER + "BUDI SANTOSO\n"));
        // Labels take 12 columns; values wrap at 17 with 15-space continuation chunks.
        assertTrue(out, out.contains("\u001b@HARGA        : Rp 12.500\nNAMA PELANGG : Budi\n"
            + "ALAMAT       : Jl. Melati Raya 5" + INDENT + "Kel. Sukajadi Kot" + INDENT + "a Bandung\n"));
        assertTrue(out, out.endsWith("Terima kasih"));
        out = print(receipt(""), "TOKO BUDI");
        assertTrue(out, out.startsWith(CENTER + "TOKO BUDI\n"));
        assertFalse(out, out.contains("BUDI SANTOSO"));
    }

    @Test
    public void snBlockPrintedLargeOnlyWhenThereIsAnSn() throws Exception {
        String out = print(receipt(", sn: ['TOKEN', '1234-5678']"), "");
        assertTrue(out, out.contains("\n\n\u001b!\u0000TOKEN\n" + LARGE + "1234-5678\u001d!\u0000\n"));
        out = print(receipt(""), "");
        assertFalse(out, out.contains(LARGE));
        assertFalse(out, out.contains("SERIAL NUMBER"));
    }
}
