/*
 * Lists help options as rows built from item_help, each pairing an icon resource with a text.
 * ArrayAdapter holds the texts and supplies getItem and the count, while the icons sit in a
 * parallel array read by the same position.
 */
package com.belrora.leonardocezary.smsimporter.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

/**
 * One row an option: its icon beside its text. optionIcons[i] belongs to optionText[i].
 */
public class HelpAdapter extends ArrayAdapter<String> {
    /**
     * Indexed by the same position as the texts, so it needs at least as many entries as there are
     * texts.
     */
    private Integer[] optionIcons;

    public HelpAdapter(Context context, String[] optionText, Integer[] optionIcons) {
        super(context, R.layout.item_help, optionText);
        this.optionIcons = optionIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; both views are set on every call, so no old
        // icon or text survives reuse.
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_help, parent, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(optionIcons[position]);
        ((TextView) row.findViewById(R.id.item)).setText(getItem(position));
        return row;
    }
}
