/*
 * Backs the number-selection list: each row is a CheckBox from item_import showing one
 * PhoneNumber. Ticking a box writes that PhoneNumber's selected flag and then recomputes the
 * import button's state from the whole list. The adapter works on the PhoneNumber objects it was
 * handed, so selections made here show through getItems.
 */
package com.belrora.leonardocezary.smsimporter.activity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrora.leonardocezary.smsimporter.R;
import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;
import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;

import java.util.List;

/**
 * One row a number, with a check box that sets the number's selected flag. The import button is
 * enabled and opaque while at least one number is selected.
 */
public class ImportAdapter extends BaseAdapter {
    private ImportActivity activity;
    /**
     * Not copied: getItems returns this same list, carrying the flags that the check boxes have
     * set.
     */
    private List<PhoneNumber> items;
    private Button importButton;

    public ImportAdapter(ImportActivity activity, List<PhoneNumber> items, Button importButton) {
        this.activity = activity;
        this.items = items;
        this.importButton = importButton;
    }

    public List<PhoneNumber> getItems() {
        return items;
    }

    public void setItems(List<PhoneNumber> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids stay stable only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires item_import's root view to be a CheckBox.
        CheckBox row = (CheckBox) ((convertView != null) ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_import, parent, false));
        final PhoneNumber number = items.get(position);
        // A recycled row must not pass its old number's change on while it is set up.
        row.setOnCheckedChangeListener(null);
        row.setText(number.getNumber());
        // Runs while the listener is detached, so restoring the stored flag doesn't touch the
        // button.
        row.setChecked(number.isSelected());
        row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                number.setSelected(isChecked);
                // Scans every item rather than keeping a count, so the state is right however the
                // boxes changed; with two numbers ticked, unticking one leaves the button enabled.
                boolean anySelected = false;
                for (PhoneNumber item : items)
                    anySelected |= item.isSelected();
                importButton.setEnabled(anySelected);
                importButton.setAlpha(anySelected ? 1f : 0.7f);
            }
        });
        return row;
    }
}
