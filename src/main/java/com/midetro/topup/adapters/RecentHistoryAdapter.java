/*
 * Shows HistoryModel entries in item_history rows, one row per list element in list order. Each
 * bind copies four string fields straight into TextViews with no formatting, so a field that was
 * never set shows as empty text.
 */
package com.midetro.topup.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midetro.topup.R;
import com.midetro.topup.model.HistoryModel;

import java.util.List;

/**
 * Rows of the home tab's recent history: type, amount, status and date as the server sends them.
 */
public class RecentHistoryAdapter extends RecyclerView.Adapter<RecentHistoryAdapter.ViewHolder> {

    /**
     * The caller's list is held, not copied; after changing it the caller has to notify the
     * adapter for the rows to update.
     */
    private final List<HistoryModel> list;

    public RecentHistoryAdapter(List<HistoryModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryModel item = list.get(position);
        holder.typeTv.setText(item.getHistory_type());
        holder.amountTv.setText(item.getAmount());
        holder.statusTv.setText(item.getStatus());
        holder.dateTv.setText(item.getCreated_at());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The four lookups run once per inflated row and are reused on every rebind.
         */
        final TextView typeTv, amountTv, statusTv, dateTv;

        ViewHolder(View itemView) {
            super(itemView);
            typeTv = itemView.findViewById(R.id.typeTv);
            amountTv = itemView.findViewById(R.id.amountTv);
            statusTv = itemView.findViewById(R.id.statusTv);
            dateTv = itemView.findViewById(R.id.dateTv);
        }
    }
}
