/*
 * Adapts a list of CurrencyItem to a spinner using Android's stock spinner layouts, replacing the
 * toString() text in both the closed view and the open list.
 */
package com.midetro.topup.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.midetro.topup.model.CurrencyItem;

import java.util.ArrayList;

/**
 * Spinner adapter showing each currency's code. It reads the list it is given, so filling that
 * list and calling notifyDataSetChanged() updates the spinners.
 */
public class CurrencyAdapter extends ArrayAdapter<CurrencyItem> {

    public CurrencyAdapter(Context context, ArrayList<CurrencyItem> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        // The closed spinner and its open list use different stock layouts; this sets the one that
        // getDropDownView inflates.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The superclass inflates or recycles the row and writes toString(); showCode then
        // overwrites that text, so a recycled view never keeps an earlier code.
        return showCode(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return showCode(super.getDropDownView(position, convertView, parent), position);
    }

    // Both layouts are a single TextView, which ArrayAdapter fills with toString().
    private View showCode(View view, int position) {
        ((TextView) view).setText(getItem(position).getCurrencyCode());
        return view;
    }
}
