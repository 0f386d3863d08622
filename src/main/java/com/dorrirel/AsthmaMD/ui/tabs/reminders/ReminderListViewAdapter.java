/*
 * Supplies one ReminderView per medication for the reminder list, giving each view its medication
 * and the owning fragment.
 */
package com.dorrirel.AsthmaMD.ui.tabs.reminders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.ui.customViews.ReminderView;

import java.util.List;

public class ReminderListViewAdapter extends ArrayAdapter<MDMedication> {

    private final ReminderFragment fragment;

    public ReminderListViewAdapter(Context context, int textViewResourceId, List<MDMedication> objects, ReminderFragment fragment) {
        super(context, textViewResourceId, objects);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MDMedication med = getItem(position);
        // A new view is built for every position, and convertView is never reused.
        return new ReminderView(getContext(), med, fragment);
    }

}
