/*
 * Builds one table row per user from the shared list, with a check mark on the current user and an
 * edit arrow shown in edit mode. Each row carries its MDUser as its tag, and onClick reads the
 * user back from the tag and sends it to the listener. In edit mode a tap asks for the editor, and
 * otherwise it asks for a switch unless the tapped user is already current. setCurrentUser and
 * setEditMode only store values; rows change when the table is next reloaded.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.AbstractTableAdapter;

import java.util.List;

public class ChangeUserListAdapter extends AbstractTableAdapter<MDUser> implements View.OnClickListener {


    /**
     * Implemented by the owning screen to act on row taps.
     */
    public interface ChangeUserListener {
        void userChanged(@NonNull MDUser user);

        void userEditingSelected(@NonNull MDUser user);
    }

    private ChangeUserListener listener;

    private MDUser currentUser;

    private boolean editMode;

    public ChangeUserListAdapter(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, int tableId, @NonNull List<MDUser> users) {
        super(inflater, container, tableId, users);
    }

    public void setChangeUserListener(@NonNull ChangeUserListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int pos) {
        View row = inflater.inflate(R.layout.change_user_tablerow, tableLayout, false);
        row.setClickable(true);

        MDUser user = items.get(pos);
        // A null entry yields an empty row with no tag and no click listener.
        if (user != null) {

            row.setTag(user);

            row.setOnClickListener(this);

            TextView usertitle = (TextView) row.findViewById(R.id.change_user_table_title);
            usertitle.setText(user.getFirstName() + " " + user.getLastName());

            ImageView arrow = (ImageView) row.findViewById(R.id.change_user_table_arrow);

            ImageView checkmark = (ImageView) row.findViewById(R.id.change_user_table_checkmark);

            // Identity comparison, so only the same object as the one passed to setCurrentUser
            // gets the check mark.
            if (currentUser == user) {
                checkmark.setVisibility(View.VISIBLE);
            } else {
                checkmark.setVisibility(View.INVISIBLE);
            }

            if (editMode) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.INVISIBLE);
            }

            // The last row hides its separator line.
            if (pos == items.size() - 1) {
                View separator = row.findViewById(R.id.medication_separator);
                separator.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    public void setCurrentUser(@NonNull MDUser currentUser) {
        this.currentUser = currentUser;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


    @Override
    public void onClick(View view) {
        // Taps are ignored until a listener is set.
        if (listener != null) {
            MDUser user = (MDUser) view.getTag();
            if(editMode){
                listener.userEditingSelected(user);
            }else{
                // Tapping the current user does nothing, again judged by object identity.
                if(currentUser != user){
                    listener.userChanged(user);
                }
            }
        }
    }
}
