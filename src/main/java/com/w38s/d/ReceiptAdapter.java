/*
 * Adapts a list of String arrays to receipt_item rows, taking the label from index 0 and the value
 * from index 1. The list is kept by reference, not copied. Callers that change it afterwards must
 * notify the adapter themselves.
 */
package com.w38s.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kuotagrosir.v2.pro1.R;

import java.util.ArrayList;

/**
 * Lists {label, value} pairs, one row each, such as a transaction's content details.
 */
public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.ViewHolder> {

    private final ArrayList<String[]> items;

    public ReceiptAdapter(ArrayList<String[]> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.receipt_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each array needs at least two entries, or binding it throws
        // ArrayIndexOutOfBoundsException.
        holder.label.setText(items.get(position)[0]);
        holder.value.setText(items.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView label;
        final TextView value;

        /**
         * The two views are looked up once per holder and reused each time it is bound again.
         */
        ViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }
    }
}
