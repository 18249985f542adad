/*
 * Keeps its own list of TransactionModel, which starts empty and grows only through addItem. No
 * item is ever removed or replaced. Binding fills a product_transactions_item row with name and
 * date, plus either the customer id or the phone. The user label shows only for items where isUser
 * is true.
 */
package com.w38s.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.TransactionModel;

import java.util.ArrayList;

/**
 * Rows of the sold sheet, appended page by page. A row shows the customer id when there is one,
 * else the phone; the buyer's own purchases carry the "Anda" label.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {
    private final ArrayList<TransactionModel> items = new ArrayList<>();

    /**
     * Appends and reports one insertion at the new last index. With 10 items, the new one lands at
     * position 10, so existing rows are not rebound.
     */
    public void addItem(TransactionModel item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transactions_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionModel item = items.get(position);
        // A null or empty customer id falls back to the phone. For example, a customer id of ""
        // with phone P shows P.
        boolean hasCustomerId = item.getCustomerId() != null && !item.getCustomerId().isEmpty();
        holder.name.setText(item.getName());
        holder.phone.setText(hasCustomerId ? item.getCustomerId() : item.getPhone());
        holder.date.setText(item.getDate());
        // Visibility is set in both directions because a recycled holder may carry the label from
        // an earlier row.
        holder.user.setVisibility(item.isUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final TextView date;
        final TextView user;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phone = view.findViewById(R.id.phone);
            date = view.findViewById(R.id.date);
            user = view.findViewById(R.id.user);
        }
    }
}
