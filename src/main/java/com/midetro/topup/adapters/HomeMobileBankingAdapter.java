/*
 * Binds MBankingModel providers to item_mobile_banking cells, loading each logo with Glide and
 * passing taps to OnBankingClick. It keeps the caller's list and the context it was given; that
 * context inflates the cells and scopes the Glide loads, so image requests follow that context's
 * lifecycle rather than each cell's.
 */
package com.midetro.topup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.midetro.topup.R;
import com.midetro.topup.model.MBankingModel;

import java.util.ArrayList;

/**
 * Grid cells of the mobile banking sheet: a provider's logo and name. A tap hands the provider to
 * the listener.
 */
public class HomeMobileBankingAdapter
        extends RecyclerView.Adapter<HomeMobileBankingAdapter.ViewHolder> {

    /**
     * Callback for a tapped cell, given the whole provider so the receiver can read its id, name
     * and logo without a lookup.
     */
    public interface OnBankingClick {
        void onBankingClick(MBankingModel item);
    }

    private final Context context;
    private final ArrayList<MBankingModel> list;
    private final OnBankingClick listener;

    public HomeMobileBankingAdapter(Context context, ArrayList<MBankingModel> list,
                                    OnBankingClick listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_mobile_banking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MBankingModel item = list.get(position);

        // The placeholder covers both loading and a failed load, so a recycled cell never shows
        // the logo of the provider it held before.
        Glide.with(context)
                .load(item.getLogo())
                .placeholder(R.drawable.ic_flag_placeholder)
                .error(R.drawable.ic_flag_placeholder)
                .into(holder.logoIv);
        holder.nameTv.setText(item.getName());

        // Rebinding a recycled holder replaces this listener, so a tap always reports the cell's
        // current provider.
        holder.itemView.setOnClickListener(v -> listener.onBankingClick(item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logoIv;
        final TextView nameTv;

        ViewHolder(View itemView) {
            super(itemView);
            logoIv = itemView.findViewById(R.id.logoIv);
            nameTv = itemView.findViewById(R.id.nameTv);
        }
    }
}
