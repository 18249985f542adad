/*
 * Keeps its own list of ReviewModel, which starts empty and grows only through addItem. No item is
 * ever removed or replaced. Binding copies name, phone, message and date into a
 * product_reviews_item row. The user label shows only for items where isUser is true.
 */
package com.w38s.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kuotagrosir.v2.pro1.R;
import com.w38s.g.ReviewModel;

import java.util.ArrayList;

/**
 * Rows of the reviews sheet, appended page by page. The buyer's own reviews carry the "Anda"
 * label.
 */
public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ViewHolder> {
    private final ArrayList<ReviewModel> items = new ArrayList<>();

    /**
     * Appends and reports one insertion at the new last index. With 10 items, the new one lands at
     * position 10, so only that row is bound. The growing item count is what the sheet's last-item
     * scroll check compares against.
     */
    public void addItem(ReviewModel item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_reviews_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReviewModel item = items.get(position);
        holder.name.setText(item.getName());
        holder.phone.setText(item.getPhone());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
        // Visibility is set in both directions because holders are recycled. A row reused from the
        // buyer's review would otherwise keep the label.
        holder.user.setVisibility(item.isUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final TextView message;
        final TextView date;
        final TextView user;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phone = view.findViewById(R.id.phone);
            message = view.findViewById(R.id.message);
            date = view.findViewById(R.id.date);
            user = view.findViewById(R.id.user);
        }
    }
}
