/*
 * Binds each CurrencyItem of a list to an item_currency row, looking up the country label, the
 * name and the BDT rate by currency code in maps the caller passes in. The adapter holds the
 * caller's list and maps by reference, so changes to them appear once the caller notifies the
 * adapter. Each bind wires the row's tap to the item at that position.
 */
package com.midetro.topup.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.midetro.topup.R;
import com.midetro.topup.model.CurrencyItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of the currency picker sheet: flag, country, currency name and the rate to BDT. A tap hands
 * the row's item to the listener.
 */
public class CurrencyBottomAdapter extends RecyclerView.Adapter<CurrencyBottomAdapter.ViewHolder> {

    /**
     * Callback for a tapped row; it receives the CurrencyItem itself, not its position.
     */
    public interface OnCurrencyClick {
        void onCurrencyClick(CurrencyItem item);
    }

    private final List<CurrencyItem> list;
    /**
     * Keyed by source currency code, then by target code; only each inner "BDT" entry is read.
     */
    private final Map<String, Map<String, Double>> exchangeRates;
    /**
     * Currency code to country label; a missing or empty entry falls back to the code.
     */
    private final Map<String, String> countryNames;
    /**
     * Currency code to display name; a missing entry passes null to setText, which shows no text.
     */
    private final Map<String, String> baseNames;
    private final OnCurrencyClick listener;

    /**
     * currencyInfo is not kept: each row's item already holds its flag.
     */
    public CurrencyBottomAdapter(List<CurrencyItem> list,
                                 Map<String, Map<String, Double>> exchangeRates,
                                 Map<String, CurrencyItem> currencyInfo,
                                 Map<String, String> countryNames,
                                 Map<String, String> baseNames,
                                 OnCurrencyClick listener) {
        this.list = list;
        this.exchangeRates = exchangeRates;
        this.countryNames = countryNames;
        this.baseNames = baseNames;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_currency, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CurrencyItem item = list.get(position);
        String code = item.getCurrencyCode();

        // The placeholder shows while the flag loads and also when the load fails, so a recycled
        // row does not keep another currency's flag.
        Glide.with(holder.itemView)
                .load(item.getFlag())
                .placeholder(R.drawable.ic_flag_placeholder)
                .error(R.drawable.ic_flag_placeholder)
                .into(holder.flagIv);

        String country = countryNames.get(code);
        // Example: {"USD": "United States"} shows "United States"; no entry or "" shows "USD".
        holder.countryTv.setText(country == null || country.isEmpty() ? code : country);
        holder.nameTv.setText(baseNames.get(code));

        // Only the direct rate, like the header: {"USD": {"BDT": 110.0}} -> "1 USD = 110.00 BDT".
        Map<String, Double> rates = exchangeRates.get(code);
        // A code absent from the outer map and a map lacking "BDT" both end in null, which shows a
        // dash.
        Double toBdt = rates == null ? null : rates.get("BDT");
        // Locale.US keeps the decimal separator a dot on any device locale: 109.5 prints as
        // 109.50.
        holder.rateTv.setText(toBdt == null ? "—"
                : String.format(Locale.US, "1 %s = %.2f BDT", code, toBdt));

        // The lambda captures this bind's item, so the tap reports the item the holder was last
        // bound to.
        holder.itemView.setOnClickListener(v -> listener.onCurrencyClick(item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flagIv;
        final TextView countryTv, nameTv, rateTv;

        ViewHolder(View itemView) {
            super(itemView);
            flagIv = itemView.findViewById(R.id.flagIv);
            countryTv = itemView.findViewById(R.id.countryTv);
            nameTv = itemView.findViewById(R.id.nameTv);
            rateTv = itemView.findViewById(R.id.rateTv);
        }
    }
}
