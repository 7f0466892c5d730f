package tz.co.targettech.nhiftaarifa.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the strings of the given list, which the caller changes in place before calling
 * notifyDataSetChanged. An item's id is its position.
 */
public class DoctorSpinnerAdapter extends ArrayAdapter<String> {
    public DoctorSpinnerAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
